package print.options;

import java.util.ArrayList;
import java.util.function.Function;

import app.flow.RenderedPage;
import app.flow.StripSource;

/**
 * Kind 0 lays a document's pages out for PWG raster: each page is turned as its header's feed
 * transforms say. Kind 1 builds the header written for a page.
 */
public final class RasterPageRenderer implements Function<Object, Object> {
    public final int kind;
    public final RasterOutputStream out;
    public final StripSource document;

    public RasterPageRenderer(int kind, RasterOutputStream out, StripSource document) {
        this.kind = kind;
        this.out = out;
        this.document = document;
    }

    @Override
    public Object apply(Object source) {
        ArrayList<RenderedPage> pages = new ArrayList<>();
        int index = 0;
        for (RenderedPage page : (StripSource) source) {
            RasterPageHeader header = out.header.describePage(document, page, index++);
            pages.add(page.transform(header.crossFeedTransform, header.feedTransform));
        }
        return pages;
    }

    /** The header as written for page: the one the settings give. */
    public Object build(RenderedPage page, RasterPageHeader header) {
        return header;
    }
}
