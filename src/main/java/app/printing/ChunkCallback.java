package app.printing;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * {@link app.flow.RenderedPage} 回调：将请求渲染委托给 {@link PdfStripRenderer}。
 */
public final class ChunkCallback extends app.flow.RenderedPage {
    public final ElementIterator parent;
    public final int pageIndex;

    public ChunkCallback(ElementIterator parent, int stripWidth, int stripHeight, int pageIndex) {
        // Each callback renders one page, with the strip size fixed at construction.
        super(stripWidth, stripHeight);
        this.parent = parent;
        this.pageIndex = pageIndex;
    }

    @Override
    public final void renderRows(int scale, int ty, app.flow.ColorSpace matrixCols, byte[] stripRow) {
        try {
            // `parent` must be a kind-0 iterator, whose source is a PdfStripRenderer. The
            // IOException is rethrown unchecked so it propagates out of renderRows.
            PdfStripRenderer.renderStrip((PdfStripRenderer) parent.source, pageIndex, scale, ty, matrixCols, stripRow);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
