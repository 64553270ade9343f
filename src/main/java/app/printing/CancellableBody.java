/*
 * Serves a byte array as an OkHttp request body of type application/jose. It writes the array in
 * 64 KiB slices and checks the shared cancel flag with TransferSupport.throwIfCancelled before
 * each slice, so a cancelled transfer stops between slices.
 */
package app.printing;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/** The encrypted envelope as an upload body, written in 64 KiB steps that stop once the transfer is cancelled. */
public final class CancellableBody extends RequestBody {
    public final byte[] data;
    public final AtomicBoolean cancelled;

    public CancellableBody(byte[] data, AtomicBoolean cancelled) {
        this.data = data;
        this.cancelled = cancelled;
    }

    @Override
    public MediaType contentType() {
        return MediaType.get("application/jose");
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A 150000-byte array goes out as 65536, 65536 and 18928 bytes; an empty array writes
        // nothing and never checks the flag.
        for (int offset = 0; offset < data.length; offset += 65536) {
            TransferSupport.throwIfCancelled(cancelled);
            sink.write(data, offset, Math.min(65536, data.length - offset));
        }
    }
}
