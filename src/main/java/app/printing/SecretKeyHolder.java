package app.printing;

import java.util.Arrays;

public final class SecretKeyHolder
        implements AutoCloseable {
    public final byte[] key;
    public final String label;
    public final int keyId;

    public SecretKeyHolder(int n, String additivePrime, byte[] key) {
        this.key = key;
        this.label = additivePrime;
        this.keyId = n;
    }

    /**
     * Zeroes the array passed to the constructor, so the caller's copy is wiped too.
     */
    @Override
    public final void close() {
        Arrays.fill(this.key, (byte)0);
    }
}
