/*
 * Pairs a byte array with a shared AtomicBoolean cancel flag; size() returns the array length as a
 * long.
 */
package app.printing;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancellableBytes {
    public final byte[] data;
    public final AtomicBoolean cancelled;

    public CancellableBytes(byte[] data, AtomicBoolean cancelled) {
        this.data = data;
        this.cancelled = cancelled;
    }

    public final long size() {
        return data.length;
    }
}
