/*
 * Rasterizes an in-memory PDF at the printer's resolution, one horizontal strip of a page at a
 * time, and packs the pixels as gray or RGB bytes. The constructor converts the page size from
 * points to pixels, opens the PDF through a proxy file descriptor served on a private handler
 * thread, and checks the page count. renderStrip keeps one page, bitmap and pixel buffer open
 * between calls, and close releases them and stops the thread.
 */
package app.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

import app.flow.ColorSpace;
import app.flow.StripSource;

public final class PdfStripRenderer extends StripSource implements AutoCloseable {
    public final long sourceId;
    public final PrinterCapabilities2 settings;
    public final PdfRenderer renderer;
    public final HandlerThread renderThread;
    public final boolean forceGray;
    public final int pageCount;
    public final int stripWidth;
    public final int pageHeight;
    public Bitmap stripBitmap;
    public int[] pixelBuffer;
    public PdfRenderer.Page currentPage;
    public int currentPageIndex = -1;

    public PdfStripRenderer(long sourceId, ApiClient socketHandler, PrinterCapabilities2 settings, JSONObject options, byte[] otherData) throws IOException {
        this.settings = settings;
        this.sourceId = sourceId;
        // Any value other than "color", a missing key included, forces gray output whatever color
        // space a strip asks for.
        forceGray = !"color".equals(options.optString("color"));

        // Points are 1/72 inch, so a 612-point width at 300 dpi gives 612 * 300 / 72 = 2550
        // pixels.
        stripWidth = (int)Math.round((double)settings.pageWidth * settings.resolution / 72.0);
        pageHeight = (int)Math.round((double)settings.pageHeight * settings.resolution / 72.0);
        if (stripWidth < 1 || pageHeight < 1 || stripWidth > 20000 || pageHeight > 20000)
            throw new IOException("lan_conversion_dimensions");

        renderThread = new HandlerThread("qri-pdf-memory");
        renderThread.start();
        PdfRenderer localRenderer = null;
        ParcelFileDescriptor descriptor = null;

        try {
            StorageManager storage = ((Context)socketHandler.storage).getSystemService(StorageManager.class);
            if (storage == null)
                throw new IOException("lan_conversion_unavailable");

            // The read-only proxy descriptor serves the PDF bytes from memory, and its callbacks
            // run on the render thread's looper.
            descriptor = storage.openProxyFileDescriptor(
                    ParcelFileDescriptor.MODE_READ_ONLY,
                    new ByteArrayProxyCallback(0, otherData),
                    new Handler(renderThread.getLooper()));
            localRenderer = new PdfRenderer(descriptor);
            // Cleared once the renderer owns the descriptor, so the catch block closes it only
            // when the renderer was never built.
            descriptor = null;
            pageCount = localRenderer.getPageCount();
            if (pageCount < 1 || pageCount > 200)
                throw new IOException("lan_conversion_page_limit");

            renderer = localRenderer;
        } catch (Exception e) {
            if (localRenderer != null) localRenderer.close();
            if (descriptor != null) descriptor.close();
            renderThread.quitSafely();
            throw e;
        }
    }

    @Override
    public Iterator iterator() {
        return new ElementIterator(this);
    }

    @Override
    public int getDpi() {
        return settings.resolution;
    }

    public static void renderStrip(
            PdfStripRenderer renderer,
            int pageIndex,
            int top,
            int rows,
            ColorSpace mode,
            byte[] out
    ) throws IOException {
        PrinterCapabilities2 settings = renderer.settings;
        int pageHeight = renderer.pageHeight;
        int stripWidth = renderer.stripWidth;
        DirectShareClient.checkDeadline(renderer.sourceId);

        // A strip is 1 to 1024 rows lying wholly inside the page, and out must hold exactly width
        // times rows times the mode's bytes per pixel.
        if (rows < 1 || rows > 1024 || top < 0 || top + rows > pageHeight
                || out.length != stripWidth * rows * mode.bytesPerPixel)
            throw new IOException("lan_conversion_strip_invalid");
        // PdfRenderer allows only one open page, so the current page stays open across strips and
        // is replaced only when another index is requested.
        if (renderer.currentPageIndex != pageIndex) {
            if (renderer.currentPage != null) renderer.currentPage.close();
            renderer.currentPage = renderer.renderer.openPage(pageIndex);
            renderer.currentPageIndex = pageIndex;
        }
        // Bitmap and buffer are reused while the row count stays the same, and a new height
        // replaces both.
        if (renderer.stripBitmap == null || renderer.stripBitmap.getHeight() != rows) {
            if (renderer.stripBitmap != null) renderer.stripBitmap.recycle();
            renderer.stripBitmap = Bitmap.createBitmap(stripWidth, rows, Bitmap.Config.ARGB_8888);
            renderer.pixelBuffer = new int[stripWidth * rows];
        }
        // The bitmap is reused, so it is painted white first to keep an earlier strip from showing
        // through blank areas.
        renderer.stripBitmap.eraseColor(Color.WHITE);
        double scale = settings.resolution / 72.0;
        double pageWidth = renderer.currentPage.getWidth();
        double pageHeightPts = renderer.currentPage.getHeight();
        double drawableWidth = stripWidth;
        double drawableHeight = pageHeight;
        // Margins are in points and are scaled to pixels like the page size, and the drawable area
        // must exceed each pair of opposite margins.
        double left = settings.margins[0] * scale;
        double top0 = settings.margins[1] * scale;
        double right = settings.margins[2] * scale;
        double bottom = settings.margins[3] * scale;
        if (!(pageWidth > 0 && pageHeightPts > 0 && drawableWidth > left + right
                && drawableHeight > top0 + bottom))
            throw new IllegalArgumentException("lan_conversion_dimensions");
        boolean landscape = pageWidth > pageHeightPts;
        double sourceWidth = landscape ? pageHeightPts : pageWidth;
        double sourceHeight = landscape ? pageWidth : pageHeightPts;
        // The smaller ratio fits the page inside the margins and keeps its aspect; for a
        // 612x792-point page on 2550x3300 pixels with no margins, both ratios are about 4.167 and
        // both offsets are 0.
        double scaleFactor = Math.min(
                (drawableWidth - left - right) / sourceWidth,
                (drawableHeight - top0 - bottom) / sourceHeight);
        double offsetX = left + ((drawableWidth - left - right) - sourceWidth * scaleFactor) / 2.0;
        double offsetY = top0 + ((drawableHeight - top0 - bottom) - sourceHeight * scaleFactor) / 2.0;
        // In landscape x' = -s*y + offsetX + pageHeight*s and y' = s*x + offsetY, so the page
        // turns a quarter turn: its top edge lands on the right and its left edge at the top.
        double[] matrix = landscape
                ? new double[]{0, -scaleFactor, offsetX + pageHeightPts * scaleFactor, scaleFactor, 0, offsetY}
                : new double[]{scaleFactor, 0, offsetX, 0, scaleFactor, offsetY};
        Matrix drawMatrix = new Matrix();
        // Subtracting top shifts the page up, so strip row 0 is page row top.
        drawMatrix.setValues(new float[]{
                (float)matrix[0], (float)matrix[1], (float)matrix[2],
                (float)matrix[3], (float)matrix[4], (float)matrix[5] - top, 0, 0, 1
        });
        renderer.currentPage.render(renderer.stripBitmap, null, drawMatrix,
                PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        renderer.stripBitmap.getPixels(renderer.pixelBuffer, 0, renderer.stripWidth, 0, 0,
                renderer.stripWidth, rows);
        int output = 0;
        for (int argb : renderer.pixelBuffer) {
            int r = (argb >> 16) & 0xff;
            int g = (argb >> 8) & 0xff;
            int b = argb & 0xff;
            if (renderer.forceGray || mode == ColorSpace.Grayscale) {
                // Weighted luminance with +500 to round to nearest: pure red 255 gives (76245 +
                // 500) / 1000 = 76.
                int gray = (r * 299 + g * 587 + b * 114 + 500) / 1000;
                r = gray;
                g = gray;
                b = gray;
            }
            // The first byte is written for every mode, and green and blue follow only for Rgb, so
            // forced gray in Rgb mode yields three equal bytes.
            out[output++] = (byte)r;
            if (mode == ColorSpace.Rgb) {
                out[output++] = (byte)g;
                out[output++] = (byte)b;
            }
        }
    }

    @Override
    public void close() {
        // Pages must be closed before their renderer, and the thread quits last so the proxy
        // descriptor is still served while the renderer closes it.
        if (currentPage != null) currentPage.close();
        if (stripBitmap != null) stripBitmap.recycle();
        if (pixelBuffer != null) Arrays.fill(pixelBuffer, 0);
        renderer.close();
        renderThread.quitSafely();
    }

}
