/*
 * Groups a key with a label and page count so that a try-with-resources block overwrites the key
 * bytes with zeros on close; the array passed in is stored without copying, so the caller's
 * reference sees the zeros too.
 */
package app.printing;

import java.util.Arrays;

public final class SecretKeyHolder
        implements AutoCloseable {
    public final byte[] key;
    public final String label;
    public final int pageCount;

    public SecretKeyHolder(int pageCount, String label, byte[] key) {
        this.key = key;
        this.label = label;
        this.pageCount = pageCount;
    }

    @Override
    public final void close() {
        Arrays.fill(this.key, (byte)0);
    }
}
