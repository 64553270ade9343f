/*
 * Loads a PDF from a content URI or an open descriptor fully into memory and checks it. The bytes
 * pass through a header check and a page count done by PdfRenderer over an in-memory proxy
 * descriptor. The result is returned as a SecretKeyHolder holding the page count, name and bytes.
 * runImport runs the loading callable through taskRunner with a cancel hook. On failure it marks
 * the shared CancelState cancelled, discards any result already offered to its queue, and tries to
 * hand a second CancelTask to backgroundExecutor. Intermediate byte buffers are zeroed on both the
 * success and the failure path.
 */
package app.printing;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.printing.ContextImportCallable;
import ro.solvador.print.L10n;

public abstract class PdfImporter {
    public static final FileStore taskRunner = new FileStore(1);
    /**
     * No core threads and at most one thread, which stops after 5 idle seconds; with a
     * SynchronousQueue, execute throws RejectedExecutionException while that thread is busy.
     */
    public static final ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS, new SynchronousQueue(),
            new NamedThreadFactory(7));

    /**
     * Reads the stream in 32 KiB chunks and checks for cancellation before each chunk. The result
     * is offered to cancel.queue before returning, so runImport can claim it, or discard it if the
     * import failed or was abandoned. The returned holder keeps its own byte array unwiped.
     */
    public static SecretKeyHolder readPdf(Context context, String fileName, final CancelState cancel, InputStream inputStream) throws Exception {
        SecureOutputBuffer secureOutputBuffer = new SecureOutputBuffer(1);
        byte[] privateKey = null;
        SecretKeyHolder result;
        try {
            try (InputStream stream = inputStream) {
                cancel.checkCancelled();
                byte[] chunk = new byte[32768];
                try {
                    while (true) {
                        int read = stream.read(chunk);
                        if (read == -1) {
                            break;
                        }
                        cancel.checkCancelled();
                        // The cap is 20971520 bytes (20 MiB): with 20971000 bytes buffered, a full
                        // 32768-byte read would exceed it and fail with code 6.
                        if (secureOutputBuffer.size() + read > 20971520) {
                            throw new PdfImportException(6);
                        }
                        secureOutputBuffer.write(chunk, 0, read);
                    }
                } finally {
                    Arrays.fill(chunk, (byte) 0);
                }
            } catch (Exception e) {
                // Every failure while reading, including the size-limit error above, passes
                // through ErrorMapper.wrap before reaching the cleanup below.
                throw ErrorMapper.wrap(e);
            }
            privateKey = secureOutputBuffer.toByteArray();
            // The buffer is wiped as soon as its contents are copied out, so only privateKey still
            // holds the document during the page count.
            secureOutputBuffer.wipeAndReset();
            cancel.checkCancelled();
            int pdfPageCount = countPages(context, privateKey);
            cancel.checkCancelled();
            result = new SecretKeyHolder(pdfPageCount, fileName, privateKey);
            cancel.queue.offer(result);
        } catch (Throwable e) {
            // wipe every copy of the document before failing
            secureOutputBuffer.wipeAndReset();
            if (privateKey != null) {
                Arrays.fill(privateKey, (byte) 0);
            }
            try {
                if (cancel.descriptor != null) {
                    cancel.descriptor.close();
                }
            } catch (Exception ignored) {
            }
            throw e;
        }
        secureOutputBuffer.wipeAndReset();
        try {
            if (cancel.descriptor != null) {
                cancel.descriptor.close();
            }
        } catch (Exception ignored) {
        }
        // The descriptor, if any, is closed on success too, since the caller cannot close it once
        // its stream is consumed.
        return result;
    }

    public static int countPages(Context context, byte[] document) throws PdfImportException {
        // the data must start with the "%PDF-" header
        if (document.length < 5 || document[0] != '%' || document[1] != 'P' || document[2] != 'D' || document[3] != 'F' || document[4] != '-') {
            throw new PdfImportException(8);
        }

        // The proxy's read callbacks run on this thread's looper; quitSafely in finally stops it
        // on every exit path.
        HandlerThread renderThread = new HandlerThread("print-private-pdf-memory");
        try {
            renderThread.start();
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null) throw new PdfImportException(5);
            // serves the bytes from memory so the document never lands in a file
            ByteArrayProxyCallback proxyCallback = new ByteArrayProxyCallback(1, document);
            try (ParcelFileDescriptor proxy = storageManager.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY,
                    proxyCallback, new Handler(renderThread.getLooper()))) {
                if (proxy == null) throw new PdfImportException(5);
                int pages;

                try (PdfRenderer renderer = new PdfRenderer(proxy)) {
                    pages = renderer.getPageCount();
                    // Documents with no pages or more than 200 pages are refused with code 7.
                    if (pages < 1 || pages > 200) throw new PdfImportException(7);
                } catch (PdfImportException e) {
                    // Re-thrown with the same code, so the catch-all branches below do not remap
                    // it.
                    throw new PdfImportException(e.code);
                } catch (SecurityException e) {
                    throw new PdfImportException(3);
                } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
                    throw new PdfImportException(5);
                } catch (Exception e) {
                    throw new PdfImportException(4);
                }
                return pages;
            }
        } catch (PdfImportException e) {
            throw new PdfImportException(e.code);
        } catch (Exception e) {
            // Any failure not already mapped, such as opening the proxy, ends as code 5.
            throw new PdfImportException(5);
        } finally {
            renderThread.quitSafely();
        }
    }

    public static SecretKeyHolder importUri(Context context, Uri uri) throws Exception {
        // Only content URIs whose string form is at most 4096 characters are accepted; null, other
        // schemes and longer strings fail before any reading.
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme()) || uri.toString().length() > 4096) {
            throw new IOException(L10n.translate("Alege un singur PDF din Fi\u0219iere."));
        }
        CancelState cancel = new CancelState();
        return runImport(new ContextImportCallable(context, uri, cancel, 1), cancel);
    }

    public static SecretKeyHolder importDescriptor(Context context, ParcelFileDescriptor descriptor, String fileName) throws Exception {
        if (descriptor == null) throw new IOException(L10n.translate("Documentul Android nu este disponibil."));
        CancelState cancel = new CancelState();
        // Storing the descriptor lets readPdf close it on both success and failure.
        cancel.descriptor = descriptor;
        return runImport(new DocumentLoader(context, fileName, cancel, new ParcelFileDescriptor.AutoCloseInputStream(descriptor)), cancel);
    }

    public static String sanitizeFileName(String value) {
        // A null or blank name becomes Document.pdf. Control characters, slashes and backslashes
        // each become an underscore. Names over 150 characters keep their first 146 characters
        // plus ".pdf", so a 200-character name ends up exactly 150 long.
        String safeName = value == null || value.trim().isEmpty() ? "Document.pdf" : value;
        safeName = safeName.replaceAll("[\\p{Cntrl}/\\\\]", "_");
        if (safeName.length() > 150) {
            safeName = safeName.substring(0, 146) + ".pdf";
        }
        return safeName;
    }

    public static SecretKeyHolder runImport(Callable importTask, CancelState cancel) throws Exception {
        try {
            SecretKeyHolder result = (SecretKeyHolder) taskRunner.runWithTimeout(importTask, new CancelTask(cancel, 0));
            // Claiming the result from the queue tells the loader side it was taken, so it is not
            // discarded.
            cancel.queue.claim(result);
            return result;
        } catch (Exception e) {
            cancel.cancelled = true;
            cancel.queue.discard();
            try {
                // A busy background thread makes execute reject this follow-up cancel; that is
                // ignored, and the original error is still thrown.
                backgroundExecutor.execute(new CancelTask(cancel, 1));
            } catch (RejectedExecutionException ignored) {
            }
            throw e;
        }
    }

}
