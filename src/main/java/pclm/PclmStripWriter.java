package pclm;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import app.flow.RenderedPage;
import app.flow.StripSource;

/**
 * Made with the writer first, it writes a page object that names the page's strips; made with
 * the document first, the page's content stream, which draws each strip in its place. Sizes are
 * in points (1/72 in), so a page of W pixels at D dpi is W*72/D points wide.
 */
public final class PclmStripWriter implements Function<Object, Object> {
    public final boolean contents;
    public final PclmWriter writer;
    public final List<PclmStrip> strips;
    public final RenderedPage page;
    public final StripSource document;

    public PclmStripWriter(PclmWriter writer, List<PclmStrip> strips, RenderedPage page, StripSource document) {
        this(false, writer, strips, page, document);
    }

    public PclmStripWriter(StripSource document, List<PclmStrip> strips, RenderedPage page, PclmWriter writer) {
        this(true, writer, strips, page, document);
    }

    private PclmStripWriter(boolean contents, PclmWriter writer, List<PclmStrip> strips, RenderedPage page, StripSource document) {
        this.contents = contents;
        this.writer = writer;
        this.strips = strips;
        this.page = page;
        this.document = document;
    }

    @Override
    public Object apply(Object objectNumber) {
        int dpi = document.getDpi();
        if (!contents) {
            StringBuilder images = new StringBuilder();
            for (PclmStrip strip : strips) {
                images.append("/Image").append(strip.index).append(' ').append(strip.objectNumber).append(" 0 R\n");
            }
            // The page's contents are the next object.
            return "/Type /Page\n/Parent 2 0 R\n/Resources <<\n/XObject <<\n" + images + ">>\n>>\n"
                    + "/MediaBox [ 0 0 " + page.width * 72 / dpi + " " + page.height * 72 / dpi + " ]\n"
                    + "/Contents [ " + ((Integer) objectNumber + 1) + " 0 R ]\n";
        }
        // Pixels are scaled to points once; PDF counts y from the bottom, so a strip y rows from
        // the top sits at height - y - rows.
        StringBuilder text = new StringBuilder("q\n" + 72.0 / dpi + " 0 0 " + 72.0 / dpi + " 0 0 cm\n");
        for (PclmStrip strip : strips) {
            text.append("q ").append(page.width).append(" 0 0 ").append(strip.height).append(" 0 ")
                    .append(page.height - strip.yOffset - strip.height).append(" cm /Image")
                    .append(strip.index).append(" Do Q\n");
        }
        writer.stream = text.append("Q\n").toString().getBytes(StandardCharsets.US_ASCII);
        return "/Length " + writer.stream.length + "\n";
    }
}
