package app.flow;

import java.util.ArrayList;

/** A document whose pages can be laid out on sheets. */
public abstract class PageSequence extends StripSource {

    /**
     * The pages as they go on sheets: a two-sided document with an odd page count gets a blank
     * back for its last sheet when padding is allowed.
     */
    public PageSequence layoutPages(PrintSettings settings, boolean allowPadding) {
        ArrayList<RenderedPage> pages = new ArrayList<>();
        for (RenderedPage page : this) pages.add(page);
        if (allowPadding && !"one-sided".equals(settings.sides) && pages.size() % 2 == 1) {
            pages.add(pages.get(pages.size() - 1).blank());
        }
        return new PageSource(this, document -> pages);
    }
}
