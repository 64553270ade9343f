/*
 * Wraps the read end of a local raster converter's pipe. When the pipe reports end of stream and
 * the converter has recorded an error, the read throws that error instead of returning -1. A
 * reader therefore cannot mistake a failed conversion for a complete, shorter document.
 */
package app.printing;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PipedInputStream;

public final class RasterInputStream extends FilterInputStream {
    public final LocalRasterConverter localConverter;

    public RasterInputStream(LocalRasterConverter converter, PipedInputStream input) {
        super(input);
        this.localConverter = converter;
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        // The error is checked only at end of stream, so data the converter wrote before failing
        // can still be read normally.
        if (value < 0 && this.localConverter.error.get() != null) throw (IOException) this.localConverter.error.get();
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        if (count < 0 && this.localConverter.error.get() != null) throw (IOException) this.localConverter.error.get();
        return count;
    }
}
