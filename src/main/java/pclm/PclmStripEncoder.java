/*
 * Encodes one strip when PclmWriter.addObject calls apply with the strip's object number. It
 * renders the strip's rows into a byte buffer, checks whether every byte is 0xFF, deflates the
 * buffer into writer.stream and returns an image dictionary whose Length matches that stream. The
 * buffer and the first-strip flag are held in refs passed in by the caller, so they outlast a
 * single strip.
 */
package pclm;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import app.flow.ColorSpace;
import app.flow.RenderedPage;
import kotlin.jvm.internal.Ref;

/**
 * Writes one strip of a page as a Flate image XObject of 8-bit DeviceRGB or DeviceGray pixels.
 * A strip other than the page's first that is all white is named WhiteStrip.
 */
public final class PclmStripEncoder implements java.util.function.Function<Object, Object> {
    public final PclmWriter writer;
    public final RenderedPage page;
    public final PclmStrip strip;
    public final Ref.BooleanRef firstStrip;
    public final int width;
    /** The row buffer, kept for the next strip of the same size. */
    public final Ref.ObjectRef<byte[]> rows;

    public PclmStripEncoder(PclmWriter writer, RenderedPage page, PclmStrip strip, Ref.BooleanRef firstStrip, int width, Ref.ObjectRef rows) {
        this.writer = writer;
        this.page = page;
        this.strip = strip;
        this.firstStrip = firstStrip;
        this.width = width;
        this.rows = rows;
    }

    @Override
    public Object apply(Object objectNumber) {
        ColorSpace colorSpace = writer.layout.settings.colorSpace;
        // One byte per colour component: 4 rows of a 100-pixel-wide RGB page take 4*100*3 = 1200
        // bytes.
        int size = strip.height * width * colorSpace.bytesPerPixel;
        // The buffer is reused only when the size matches exactly, so a shorter last strip gets a
        // fresh array.
        if (rows.element == null || rows.element.length != size) rows.element = new byte[size];
        byte[] pixels = rows.element;
        page.renderRows(strip.yOffset, strip.height, colorSpace, pixels);
        boolean white = !firstStrip.element;
        // The loop stops at the first byte that is not 0xFF; a first strip never counts as white.
        for (int i = 0; white && i < size; i++) white = pixels[i] == (byte) 0xFF;
        Deflater deflater = new Deflater();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try {
            deflater.setInput(pixels);
            deflater.finish();
            // finish() lets finished() turn true once all input is out; each deflate call fills at
            // most one 16 KiB chunk.
            byte[] chunk = new byte[16384];
            while (!deflater.finished()) encoded.write(chunk, 0, deflater.deflate(chunk));
        } finally {
            // end() releases the deflater's native memory even if compression throws.
            deflater.end();
        }
        // addObject writes this stream after the dictionary, so Length must be its compressed
        // size.
        writer.stream = encoded.toByteArray();
        return "/Type /XObject\n/Subtype /Image\n/Width " + width + "\n/Height " + strip.height
                + "\n/ColorSpace /" + (colorSpace == ColorSpace.Rgb ? "DeviceRGB" : "DeviceGray")
                + "\n/BitsPerComponent 8\n/Filter /FlateDecode\n/Length " + writer.stream.length
                + "\n/Name /" + (white ? "WhiteStrip" : "ColorStrip") + "\n";
    }
}
