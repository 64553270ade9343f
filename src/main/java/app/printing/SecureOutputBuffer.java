/*
 * Any mode other than 2 or 3 behaves exactly like ByteArrayOutputStream; wipeAndReset zeroes the
 * backing array on demand in every mode.
 */
package app.printing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Output buffer that can wipe its bytes; mode 3 caps the output at 20 MiB, modes 2 and 3 wipe on close. */
public final class SecureOutputBuffer extends ByteArrayOutputStream {
    public final int mode;

    @Override
    public void write(int b) {
        switch (mode) {
            case 3:
                synchronized (this) {
                    // count is widened to long so the sum cannot wrap, and the check runs before
                    // the write, so the buffer never grows past 20971520 bytes (20 × 1024 × 1024).
                    if ((long) count + 1 > 20971520L) {
                        throw new IllegalStateException("studio_output_limit");
                    }
                    super.write(b);
                }
                return;
            default:
                super.write(b);
                return;
        }
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        switch (mode) {
            case 3:
                synchronized (this) {
                    // A negative length is also rejected as a limit error, and the check covers
                    // the whole chunk, so a write that would cross the cap adds nothing.
                    if (length < 0 || (long) count + length > 20971520L) {
                        throw new IllegalStateException("studio_output_limit");
                    }
                    super.write(bytes, offset, length);
                }
                return;
            default:
                super.write(bytes, offset, length);
                return;
        }
    }

    public SecureOutputBuffer(int mode) {
        super();
        this.mode = mode;
    }

    public void wipeAndReset() {
        // Fills the entire backing array, including capacity beyond count, then sets count to 0;
        // the array itself is kept.
        Arrays.fill(buf, (byte) 0);
        reset();
    }

    @Override
    public void close() throws IOException {
        switch (mode) {
            case 2:
                Arrays.fill(buf, (byte) 0);
                reset();
                return;
            case 3:
                Arrays.fill(buf, (byte) 0);
                reset();
                return;
            default:
                // Closing never disables the buffer: the base close does nothing, and modes 2 and
                // 3 only wipe and reset.
                super.close();
                return;
        }
    }
}
