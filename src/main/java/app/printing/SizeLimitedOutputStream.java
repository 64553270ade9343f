/*
 * Wraps the converter's pipe output, checking a deadline and a running byte total before every
 * write. The total is capped at 268435456 bytes (256 MiB). Writes that pass the check go straight
 * to the wrapped stream.
 */
package app.printing;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;

public final class SizeLimitedOutputStream extends OutputStream {
    public long written;
    public final OutputStream out;
    public final long limit;

    public SizeLimitedOutputStream(PipedOutputStream destination, long deadline) {
        this.out = destination;
        // Despite the field name, this value is used as the deadline passed to
        // ApiClient.checkDeadline, not as the byte cap.
        this.limit = deadline;
    }

    @Override
    public void write(int value) throws IOException {
        this.checkLimit((int)1);
        if (this.out != null) this.out.write(value);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        this.checkLimit((int)length);
        if (this.out != null) this.out.write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        if (this.out != null) this.out.flush();
    }

    /**
     * The count is added before the write happens, so a write that later fails still counts toward
     * the cap. A negative length, or one that would push the total past 256 MiB, throws without
     * changing the total.
     */
    public void checkLimit(int n) throws IOException {
        ApiClient.checkDeadline(this.limit);
        if (n < 0 || this.written + (long)n > 268435456L) throw new IOException("lan_conversion_size_limit");
        this.written += (long)n;
    }
}
