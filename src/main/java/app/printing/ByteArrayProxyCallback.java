/*
 * Serves a byte array as the content of a read-only proxy file descriptor. Its size is the array
 * length, and each read copies from the requested offset into the caller's buffer, starting at
 * buffer index 0. The mode picks one of three read branches, which pass different tags to
 * ErrnoException, and release frees nothing.
 */
package app.printing;

import android.os.ProxyFileDescriptorCallback;
import android.system.ErrnoException;
import android.system.OsConstants;

// 以内存字节数组为数据源的只读代理文件回调
public final class ByteArrayProxyCallback extends ProxyFileDescriptorCallback {
    public final byte[] data;
    /**
     * Selects the branch in each callback; for getting the size, 0, 1 and any other value all
     * return the same length.
     */
    public final int mode;

    public ByteArrayProxyCallback(int mode, byte[] data) {
        this.mode = mode;
        // The array is stored by reference, not copied, so later changes the caller makes to it
        // show up in reads.
        this.data = data;
    }

    @Override
    public final long onGetSize() {
        switch (mode) {
            case 0: {
                return data.length;
            }
            case 1: {
                return data.length;
            }
            default: {
                return data.length;
            }
        }
    }

    @Override
    public final int onRead(long offset, int size, byte[] buffer) throws ErrnoException {
        /* 只读：从静态字节缓冲区复制数据 */
        switch (mode) {
            case 0: {
                if (offset < 0 || offset > data.length) // 边界检查拒绝负偏移与越尾读取
                    throw new ErrnoException("qri-pdf", OsConstants.EINVAL);
                // With 10 bytes of data, offset 8, size 4096 and a larger buffer, this gives
                // min(4096, buffer length, 2) = 2. At offset 10 it gives 0, so reading at the end
                // returns no bytes instead of throwing.
                int read = (int) Math.min(Math.min(size, buffer.length), data.length - offset); // 本次可读取的字节数
                System.arraycopy(data, (int) offset, buffer, 0, read);
                return read;
            }
            case 1: {
                if (offset < 0 || offset > data.length)
                    throw new ErrnoException("read", OsConstants.EINVAL);
                // With 10 bytes, offset 4 and size 3, this copies 3 bytes; with size 100, it
                // copies the 6 bytes that remain.
                int read = Math.min(size, data.length - (int) offset);
                System.arraycopy(data, (int) offset, buffer, 0, read);
                return read;
            }
            default: {
                if (offset < 0 || offset > data.length)
                    throw new ErrnoException("studio", OsConstants.EINVAL);
                int read = (int) Math.min(Math.min(size, buffer.length), data.length - offset);
                System.arraycopy(data, (int) offset, buffer, 0, read);
                return read;
            }
        }
    }

    @Override
    public final void onRelease() {
        switch (mode) {
            case 0:
                return;
            case 1:
                return;
            default:
                return;
        }
    }

    private void flushOutput() { }

    private void releaseBuffer() { }

    private void closeStream() { }
}
