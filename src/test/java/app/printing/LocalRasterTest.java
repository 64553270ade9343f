/*
 * Renders a two-page A4 PDF into each format a LAN printer is sent and checks the resulting bytes.
 * convert builds 72 dpi capabilities, runs Checks.writeDocument through a PdfStripRenderer into a
 * counted pipe, and returns the whole output. The tests reload image PDF and PCLm with PDFBox and
 * render them. They decode PWG raster and URF by hand: file magic, one header per page, then
 * rows() for the pixels, with nothing left after the second page. A format the writer does not
 * produce ends in an IOException.
 */
package app.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PDF a LAN printer gets, in each format the app writes: image PDF, PWG raster, URF, PCLm. */
@RunWith(RobolectricTestRunner.class)
public class LocalRasterTest {
    /** Two A4 pages, each with a black square at its top left. */
    static byte[] pdf() throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // PDF coordinates start at the bottom left, so y 742 plus 100 reaches the A4
                    // height of 842 points and puts the square at the very top of the page.
                    content.addRect(0, 742, 100, 100);
                    content.fill();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Converts at 72 dpi (595x842 pixels a page), as the converter thread does. */
    static byte[] convert(String format, String color, String duplex, String back) throws Exception {
        PrinterCapabilities2 caps = new PrinterCapabilities2(format, 72, "color".equals(color), 64, back,
                new double[] {595.2755905511812, 841.8897637795276});
        JSONObject options = new JSONObject().put("color", color).put("duplex", duplex);
        // The pipe's 8 MiB buffer must hold the whole output, because this thread writes
        // everything before it reads; a write into a full pipe would wait for a reader that never
        // runs.
        PipedInputStream in = new PipedInputStream(1 << 23);
        // A Long.MAX_VALUE limit never trips, so the wrapper here only counts bytes in written.
        SizeLimitedOutputStream out = new SizeLimitedOutputStream(new PipedOutputStream(in), Long.MAX_VALUE);
        try (PdfStripRenderer renderer = new PdfStripRenderer(Long.MAX_VALUE,
                new ApiClient(RuntimeEnvironment.getApplication(), null), caps, options, pdf())) {
            Checks.writeDocument(renderer, caps, options, out);
        }
        // Closing the pipe's writing end lets readAllBytes reach end of stream instead of waiting
        // for more data.
        out.out.close();
        byte[] bytes = in.readAllBytes();
        assertEquals(out.written, bytes.length);
        return bytes;
    }

    /** Decodes a page of PWG/URF rows: line repeat byte, then runs (0..127) and literals (129..255). */
    static byte[] rows(DataInputStream in, int width, int height, int unit) throws IOException {
        byte[] image = new byte[width * height * unit];
        for (int y = 0; y < height; ) {
            // The stored byte is the repeat count minus one, so 0 means the row appears once; line
            // is the offset of row y in the image.
            int repeat = in.readUnsignedByte() + 1, line = y * width * unit;
            for (int x = 0; x < width; ) {
                int n = in.readUnsignedByte();
                if (n > 128) {
                    // A count byte n above 128 is followed by 257 - n literal pixels, so 255 gives
                    // 2 pixels and 129 gives 128.
                    in.readFully(image, line + x * unit, (257 - n) * unit);
                    x += 257 - n;
                } else {
                    // Otherwise a single pixel follows and is repeated n times more, so 0 gives
                    // one pixel and 127 gives 128.
                    in.readFully(image, line + x * unit, unit);
                    for (int i = 1; i <= n; i++) System.arraycopy(image, line + x * unit, image, line + (x + i) * unit, unit);
                    x += n + 1;
                }
            }
            // Copies the decoded row onto the rows below it; for example, a repeat byte of 99
            // fills 100 identical rows.
            for (int i = 1; i < repeat; i++) System.arraycopy(image, line, image, line + i * width * unit, width * unit);
            y += repeat;
        }
        return image;
    }

    static String text(byte[] bytes, int length) {
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void imagePdfAndPclmHoldTheRenderedPages() throws Exception {
        for (String format : new String[] {"application/pdf", "application/PCLm"}) {
            byte[] bytes = convert(format, "color", "simplex", "normal");
            // The failure message shows the first 20 bytes, so a wrong header can be read
            // directly.
            assertTrue(text(bytes, 20), text(bytes, 20).startsWith(format.endsWith("pdf") ? "%PDF-1.4\n%" : "%PDF-1.7\n%PCLm 1.0\n"));
            try (PDDocument document = Loader.loadPDF(bytes)) {
                assertEquals(2, document.getNumberOfPages());
                // A4 is 841.89 points high, so the 0.5 tolerance accepts the page rounded to 842.
                assertEquals(842, document.getPage(1).getMediaBox().getHeight(), 0.5);
                // renderImage defaults to 72 dpi, so one pixel equals one point; index 1 is the
                // second page.
                var image = new PDFRenderer(document).renderImage(1);
                // The square is drawn inside the 5 mm margins, at the top left.
                assertEquals(0xFF000000, image.getRGB(30, 30));
                assertEquals(0xFFFFFFFF, image.getRGB(300, 400));
            }
        }
    }

    @Test
    public void pwgRasterHasAHeaderPerPageAndTurnsTheBackSide() throws Exception {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(
                convert("image/pwg-raster", "mono", "long_edge", "rotated")));
        assertEquals("RaS2", text(in.readNBytes(4), 4));
        for (int page = 0; page < 2; page++) {
            // Each page starts with a fixed 1796-byte header, and its pixel rows follow straight
            // after it.
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(1796));
            assertEquals("PwgRaster\0", text(header.array(), 10));
            // HWResolution, Width, Height, BitsPerPixel, ColorSpace (18 = sGray), Duplex.
            assertArrayEquals(new int[] {72, 72, 595, 842, 8, 18, 1}, new int[] {header.getInt(276), header.getInt(280),
                    header.getInt(372), header.getInt(376), header.getInt(388), header.getInt(400), header.getInt(272)});
            // The back of the sheet is turned half a turn, as pwg-raster-document-sheet-back "rotated" asks.
            int turn = page == 0 ? 1 : -1;
            // The two ints at offsets 456 and 460 read 1 on the front page and -1 on the turned
            // back page.
            assertArrayEquals(new int[] {turn, turn}, new int[] {header.getInt(456), header.getInt(460)});
            byte[] image = rows(in, 595, 842, 1);
            // On the back page, the square shows up at the bottom right (row 812, column 565) and
            // the top left is white.
            assertEquals(page == 0 ? 0 : (byte) 0xFF, image[30 * 595 + 30]);
            assertEquals(page == 0 ? (byte) 0xFF : 0, image[(842 - 30) * 595 + 595 - 30]);
        }
        assertEquals(0, in.available());
    }

    @Test
    public void urfHasItsMagicPageCountAndPageHeaders() throws Exception {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(convert("image/urf", "color", "simplex", "normal")));
        // The magic is followed by a big-endian page count, which DataInputStream.readInt reads.
        assertEquals("UNIRAST\0", text(in.readNBytes(8), 8));
        assertEquals(2, in.readInt());
        for (int page = 0; page < 2; page++) {
            // URF page headers are 32 bytes long; ByteBuffer reads its ints big-endian by default.
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(32));
            // 24 bits a pixel, sRGB, one-sided; width, height and resolution.
            assertArrayEquals(new int[] {24, 1, 1, 595, 842, 72}, new int[] {header.get(0), header.get(1), header.get(2),
                    header.getInt(12), header.getInt(16), header.getInt(20)});
            // With 3 bytes a pixel, this is the red byte of pixel (30, 30), which lies inside the
            // black square.
            assertEquals(0, rows(in, 595, 842, 3)[(30 * 595 + 30) * 3]);
        }
        assertEquals(0, in.available());
        assertThrows(IOException.class, () -> convert("image/jpeg", "color", "simplex", "normal"));
    }
}
