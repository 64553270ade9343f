/*
 * Runs a PDF-to-raster conversion on a background daemon thread and streams the output through a
 * pipe to the caller. open starts the thread and returns the reading stream. close stops the
 * thread and erases the document bytes. The error reference is the state the two sides share, and
 * RasterInputStream reads it when the pipe runs dry.
 */
package app.printing;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class LocalRasterConverter
implements AutoCloseable {
    public Thread thread;
    public PipedInputStream pipe;
    public volatile boolean closed;
    public final ApiClient settings;
    public final long timeout;
    public final byte[] data;
    public final PrinterCapabilities2 profile;
    public final JSONObject job;
    /**
     * Holds the conversion failure, if any, that RasterInputStream rethrows once the pipe is
     * exhausted.
     */
    public final AtomicReference error;

    public LocalRasterConverter(long timeout, ApiClient settings, PrinterCapabilities2 profile, JSONObject job, byte[] pdf) {
        this.settings = settings;
        this.timeout = timeout;
        this.data = pdf;
        this.profile = profile;
        this.job = job;
        this.error = new AtomicReference();
    }

    public synchronized RasterInputStream open() throws IOException {
        // Each converter can be opened only once. A second open, or any open after close, is
        // rejected.
        if (this.thread != null || this.closed) throw new IOException("lan_conversion_closed");
        // The pipe buffers 64 KiB, so the writer blocks whenever the reader falls that far behind.
        this.pipe = new PipedInputStream(65536);
        PipedOutputStream destination = new PipedOutputStream(this.pipe);
        this.thread = new Thread(new PdfConversionTask(this, destination, this.data, this.profile, this.job, this.timeout), "qri-local-raster");
        // As a daemon thread, the converter never keeps the process alive on its own.
        this.thread.setDaemon(true);
        this.thread.start();
        return new RasterInputStream(this, this.pipe);
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
        // Closing the read end makes the writer's next pipe write fail, which stops a writer
        // blocked on a full buffer. The interrupt covers the other waits.
        if (this.pipe != null) this.pipe.close();
        if (this.thread != null) {
            this.thread.interrupt();
            try {
                // The wait is capped at three seconds so close cannot hang on a thread that
                // ignores the interrupt.
                this.thread.join(3_000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        // The document bytes are wiped only once the converter thread no longer reads them.
        if (this.thread == null || !this.thread.isAlive()) Arrays.fill(this.data, (byte) 0);
    }
}
