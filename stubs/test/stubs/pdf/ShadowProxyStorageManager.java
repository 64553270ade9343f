package stubs.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.FutureTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * Stand-in for StorageManager.openProxyFileDescriptor, which needs the device's FUSE service.
 * It reads the whole document through the callback on the caller's Handler, as the device would,
 * and hands back a read-only descriptor of a copy in a temporary file that is unlinked at once.
 */
@Implements(StorageManager.class)
public class ShadowProxyStorageManager extends ShadowStorageManager {
    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback, Handler handler)
            throws IOException {
        if (mode != ParcelFileDescriptor.MODE_READ_ONLY) throw new IOException("read-only proxies only");
        FutureTask<byte[]> read = new FutureTask<>(() -> {
            byte[] data = new byte[(int) callback.onGetSize()];
            for (int done = 0, n; done < data.length; done += n) {
                byte[] chunk = new byte[Math.min(65536, data.length - done)];
                n = callback.onRead(done, chunk.length, chunk);
                if (n <= 0) throw new IOException("short proxy read");
                System.arraycopy(chunk, 0, data, done, n);
            }
            callback.onRelease();
            return data;
        });
        if (handler.getLooper() == Looper.myLooper()) read.run();
        else handler.post(read);
        byte[] data;
        try {
            data = read.get();
        } catch (Exception e) {
            throw new IOException(e);
        }
        File copy = File.createTempFile("proxy", ".bin");
        try {
            try (FileOutputStream out = new FileOutputStream(copy)) {
                out.write(data);
            }
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            copy.delete();
        }
    }
}
