package print.options;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** A PWG raster stream (PWG 5102.4): the sync word, then each page's header and rows. */
public final class RasterOutputStream extends DataOutputStream {
    /** The sync word that starts a PWG raster file. */
    public static final byte[] MAGIC = "RaS2".getBytes(StandardCharsets.US_ASCII);
    public final RasterHeader header;
    /** Gives the header written for each page; it writes the header as built. */
    public final RasterPageRenderer headerFactory;

    public RasterOutputStream(OutputStream out, RasterHeader header) {
        super(out);
        this.header = header;
        this.headerFactory = new RasterPageRenderer(1, this, null);
    }
}
