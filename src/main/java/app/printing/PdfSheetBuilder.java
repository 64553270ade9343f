/*
 * Collects pages from PDF sources held as in-memory bytes and renders them onto A4-proportioned
 * sheet bitmaps, pagesPerSheet pages to a sheet. addSource takes ownership of a source and adds
 * one DocumentEntry per page. The synchronized methods share the pages, sources and totalBytes
 * state. removeUnusedSources and close release sources and keep totalBytes in step with the
 * sources still held. renderSheet draws each page of a sheet by calling renderPage, which
 * rasterises it with PdfRenderer, then cropPage, which straightens and rotates it, and then scales
 * the result into its grid cell. writeAscii and writeObjectStart emit PDF object headers into a
 * SecureOutputBuffer and record where each object starts.
 */
package app.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import ro.solvador.print.L10n;

public final class PdfSheetBuilder implements AutoCloseable {
    /**
     * One entry per page, in print order; entries of one source may be spread out or removed
     * independently.
     */
    public final ArrayList<DocumentEntry> pages = new ArrayList<>();
    /**
     * Every source whose bytes have been counted in totalBytes; each is closed by this builder.
     */
    public final ArrayList<SecretKeyHolder> sources = new ArrayList<>();
    public int pagesPerSheet = 1;
    /**
     * Sum of key lengths of the sources held, checked against the 40 MiB limit in addSource.
     */
    public long totalBytes;

    public int size() { return pages.size(); }
    public int pageCount() {
        // Sheet count, bounding renderSheet's sheet argument; an empty builder reports 0 without
        // calling computeGridRows.
        return pages.isEmpty() ? 0 : LocalIntakeUtils.computeGridRows(pages.size(), pagesPerSheet);
    }
    /**
     * The source's key holds its PDF bytes. The limits are 200 pages
     * and 41,943,040 bytes in total. A rejected source is closed here, and an accepted one is
     * owned by this builder.
     */
    public synchronized void addSource(SecretKeyHolder source) throws IOException {
        // Both limits count what is already held plus the new source, so a 150-page builder
        // rejects a 51-page source but accepts a 50-page one.
        if (pages.size() + source.pageCount > 200 || totalBytes + source.key.length > 40L * 1024 * 1024) {
            source.close();
            throw new IOException(L10n.f("Maximum 200 de pagini și 40 MiB în pregătire."));
        }
        sources.add(source);
        totalBytes += source.key.length;
        // A 3-page source appends entries for page indexes 0, 1 and 2 of that source.
        for (int i = 0; i < source.pageCount; i++) pages.add(new DocumentEntry(source, i));
    }
    @Override public synchronized void close() {
        // Closes every owned source, then empties the lists and the byte total so the builder can
        // be filled again from zero.
        for (SecretKeyHolder source : sources) source.close();
        sources.clear();
        pages.clear();
        totalBytes = 0;
    }
    /**
     * Drops sources that no page entry refers to any more, compared by identity, and subtracts
     * their bytes so later addSource limits count only sources still in use.
     */
    public synchronized void removeUnusedSources() {
        Iterator<SecretKeyHolder> source = sources.iterator();
        while (source.hasNext()) {
            SecretKeyHolder holder = source.next();
            boolean used = false;
            for (DocumentEntry entry : pages)
                used |= entry.source == holder;
            if (!used) {
                totalBytes -= holder.key.length;
                holder.close();
                source.remove();
            }
        }
    }
    public synchronized Bitmap renderSheet(Context context, int sheet, int outputWidth) throws IOException {
        throwIfInterrupted();
        if (sheet < 0 || sheet >= pageCount()) throw new IllegalArgumentException();
        // Height follows the A4 ratio 297:210, so an outputWidth of 1000 gives round(1414.29) =
        // 1414.
        int outputHeight = Math.round(outputWidth * 297f / 210f);
        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        try {
            for (int i = 0; i < pagesPerSheet; i++) {
                // Pages fill sheets in order; with 4 per sheet, sheet 2 holds pages 8 to 11, and
                // the break stops early on a partly filled last sheet.
                int pageIndex = sheet * pagesPerSheet + i;
                if (pageIndex >= pages.size()) break;
                throwIfInterrupted();
                Bitmap raw = null, cropped = null;
                try {
                    DocumentEntry entry = pages.get(pageIndex);
                    // The page is rendered with its longer side at least 800 px, or as large as
                    // the sheet height if that is bigger.
                    raw = renderPage(context, entry, Math.max(800, outputHeight));
                    cropped = cropPage(raw, entry);
                    int cells = pagesPerSheet;
                    double sheetWidth = outputWidth, sheetHeight = outputHeight;
                    if (i < 0 || i >= cells) throw new IllegalArgumentException("studio_cell");
                    LocalIntakeUtils.computeGridRows(1, cells);
                    int columns = cells == 9 ? 3 : cells == 4 ? 2 : 1;
                    // Cells other than 9 or 4 use one column, so the rows equal the cell count.
                    int rows = cells / columns;
                    // Sheet is A4 (210 mm wide): 12 mm margins and 4 mm gaps between grid cells
                    double margin = 12.0 * sheetWidth / 210.0;
                    double gap = 4.0 * sheetWidth / 210.0;
                    // For width 1000 and 4 cells: margin 57.14, gap 19.05, cellWidth (1000 -
                    // 114.29 - 19.05) / 2 = 433.33 and cellHeight (1414 - 114.29 - 19.05) / 2 =
                    // 640.33; cell 3 then starts at left 509.52, top 716.52.
                    double cellWidth = (sheetWidth - 2.0 * margin - (columns - 1) * gap) / columns;
                    double cellHeight = (sheetHeight - 2.0 * margin - (rows - 1) * gap) / rows;
                    double left = (cellWidth + gap) * (i % columns) + margin;
                    double top = (cellHeight + gap) * (i / columns) + margin;
                    RectF cell = new RectF((float) left, (float) top, (float) (left + cellWidth), (float) (top + cellHeight));
                    Matrix matrix = new Matrix();
                    // CENTER keeps the cropped page's aspect ratio and centres it inside the cell,
                    // leaving white bands on the shorter axis.
                    matrix.setRectToRect(new RectF(0.0F, 0.0F, cropped.getWidth(), cropped.getHeight()), cell, Matrix.ScaleToFit.CENTER);
                    canvas.drawBitmap(cropped, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                } finally {
                    // Intermediate bitmaps are freed after every page, even when drawing fails, so
                    // only one page's rasters are held at a time.
                    if (raw != null) raw.recycle();
                    if (cropped != null) cropped.recycle();
                }
            }
            return output;
        } catch (Throwable error) {
            // On any failure, including cancellation through throwIfInterrupted, the half-drawn
            // sheet is recycled before the error is rethrown.
            output.recycle();
            throw error;
        }
    }
    /**
     * Serves the source's bytes through a proxy file descriptor, so PdfRenderer can read them
     * without a file. Each call starts its own HandlerThread, and the proxy callback runs on that
     * thread's looper; the finally block closes the renderer, then the descriptor, then stops the
     * thread.
     */
    public static Bitmap renderPage(Context context, DocumentEntry entry, int renderWidth) throws IOException {
        throwIfInterrupted();
        HandlerThread thread = new HandlerThread("qri-studio-memory");
        thread.start();
        ParcelFileDescriptor parcel = null;
        PdfRenderer renderer = null;
        try {
            byte[] content = entry.source.key;
            StorageManager storage = context.getSystemService(StorageManager.class);
            parcel = storage.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, new ByteArrayProxyCallback(2, content), new android.os.Handler(thread.getLooper()));
            renderer = new PdfRenderer(parcel);
            try (PdfRenderer.Page page = renderer.openPage(entry.pageIndex)) {
                // Scales so the longer page side equals renderWidth; a 595 x 842 point page at
                // 1414 gets scale 1.679 and a 999 x 1414 bitmap.
                float scale = renderWidth / (float) Math.max(page.getWidth(), page.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)), Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                try {
                    // The bitmap is filled white first, so unpainted areas of the page come out
                    // white rather than transparent.
                    bitmap.eraseColor(Color.WHITE);
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    return bitmap;
                } catch (Throwable error) {
                    bitmap.recycle();
                    throw error;
                }
            }
        } finally {
            if (renderer != null) renderer.close();
            if (parcel != null) parcel.close();
            thread.quitSafely();
        }
    }
    /**
     * Straightens the quadrilateral in entry.cropCorners into a rectangle, then applies
     * entry.rotation. The corners are four x,y pairs, mapped in order to top-left, top-right,
     * bottom-right and bottom-left.
     */
    public static Bitmap cropPage(Bitmap source, DocumentEntry entry) {
        if (!LocalIntakeUtils.isValidQuad(entry.cropCorners)) throw new IllegalArgumentException("studio_crop");
        float[] quad = entry.cropCorners.clone();
        // Crop corners are stored relative to the page size
        for (int i = 0; i < 8; i++) quad[i] *= i % 2 == 0 ? source.getWidth() : source.getHeight();
        // Width is the longer of the top edge (corner 0 to 1) and the bottom edge (corner 3 to 2),
        // and height is the longer of the left and right edges. The full-page quad
        // {0,0,1,0,1,1,0,1} on a 1000 x 1414 bitmap gives 1000 x 1414.
        int width = Math.max(1, Math.round((float) Math.max(Math.hypot(quad[2]-quad[0], quad[3]-quad[1]), Math.hypot(quad[4]-quad[6], quad[5]-quad[7]))));
        int height = Math.max(1, Math.round((float) Math.max(Math.hypot(quad[6]-quad[0], quad[7]-quad[1]), Math.hypot(quad[4]-quad[2], quad[5]-quad[3]))));
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        canvas.drawColor(Color.WHITE);
        Matrix matrix = new Matrix();
        // setPolyToPoly returns false when no transform maps the quad onto the rectangle; the new
        // bitmap is freed before the error is thrown.
        if (!matrix.setPolyToPoly(quad, 0, new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4)) {
            cropped.recycle();
            throw new IllegalArgumentException("studio_crop");
        }
        canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (entry.rotation == 0) return cropped;
        Matrix rotate = new Matrix();
        rotate.setRotate(entry.rotation);
        // createBitmap may hand back the same bitmap, so the unrotated copy is recycled only when
        // a new one was made.
        Bitmap rotated = Bitmap.createBitmap(cropped, 0, 0, width, height, rotate, true);
        if (rotated != cropped) cropped.recycle();
        return rotated;
    }
    public static void throwIfInterrupted() throws IOException {
        // Reads the interrupt flag without clearing it, and turns cancellation into an IOException
        // that callers' cleanup paths already handle.
        if (Thread.currentThread().isInterrupted()) throw new IOException("studio_cancelled");
    }
    public static void writeAscii(SecureOutputBuffer output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.US_ASCII));
    }
    public static void writeObjectStart(SecureOutputBuffer output, ArrayList<Integer> offsets, int objectNumber) throws IOException {
        // Records the byte offset at which object objectNumber starts, as a PDF cross-reference
        // table needs; the offsets list must already have that index because set does not grow it.
        offsets.set(objectNumber, output.size());
        writeAscii(output, objectNumber + " 0 obj\n");
    }
}
