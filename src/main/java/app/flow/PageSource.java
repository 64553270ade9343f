package app.flow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/** The pages that a function makes of a document, kept at the document's resolution. */
public final class PageSource extends PageSequence {
    public final int dpi;
    public final List<RenderedPage> pages = new ArrayList<>();

    /** transform takes the document and gives an Iterable of its new pages. */
    @SuppressWarnings("unchecked")
    public PageSource(StripSource document, Function<Object, Object> transform) {
        dpi = document.getDpi();
        for (RenderedPage page : (Iterable<RenderedPage>) transform.apply(document)) pages.add(page);
    }

    @Override
    public int getDpi() {
        return dpi;
    }

    @Override
    public Iterator<RenderedPage> iterator() {
        return pages.iterator();
    }
}
