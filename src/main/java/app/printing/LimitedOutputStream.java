/*
 * Wraps a SecureOutputBuffer so each write first aborts if the import was cancelled. It then
 * rejects data that would push the buffer past SizeLimiter's limit, and only then stores the
 * bytes.
 */
package app.printing;

import java.io.IOException;
import java.io.OutputStream;

public final class LimitedOutputStream extends OutputStream {
    public final ImportCancellation guard;
    public final SecureOutputBuffer buffer;
    public LimitedOutputStream(ImportCancellation guard, SecureOutputBuffer buffer) {
        this.guard = guard;
        this.buffer = buffer;
    }

    @Override
    public final void write(int value) throws IOException {
        guard.throwIfCancelled();
        SizeLimiter.checkLimit((long)buffer.size() + 1);
        buffer.write(value);
    }

    @Override
    public final void write(byte[] data, int offset, int length) throws IOException {
        guard.throwIfCancelled();
        // Summing as long keeps a large length from overflowing int.
        SizeLimiter.checkLimit((long)buffer.size() + (long)length);
        buffer.write(data, offset, length);
    }
}
