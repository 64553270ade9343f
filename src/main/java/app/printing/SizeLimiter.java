package app.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ro.solvador.print.L10n;

/** Imports a picked or shared Uri (PDF or image) and turns an image into a one-page PDF. */
public final class SizeLimiter {
    /** Runs the Uri import; kept apart from PdfImporter.taskRunner, which a PDF Uri uses inside. */
    public static final FileStore importRunner = new FileStore(1);
    /** Releases a cancelled image import's descriptor; one thread, no backlog. */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS, new SynchronousQueue(),
            new NamedThreadFactory(6));

    /** Images are read whole into memory, so they get the same 20 MiB cap as PDFs. */
    public static void checkLimit(long total) throws IOException {
        if (total > 20971520L) throw new LocalImportException(L10n.translate("Imaginea depășește 20 MiB."));
    }

    /**
     * Imports the Uri within the 20 s import deadline. The result is claimed from the
     * cancellation's slot; on a timeout or failure the slot wipes whatever arrives.
     */
    public static SecretKeyHolder open(Context context, Uri uri, String mime) throws Exception {
        ImportCancellation cancellation = new ImportCancellation();
        try {
            SecretKeyHolder result = (SecretKeyHolder) importRunner.runWithTimeout(new DocumentLoader(cancellation, mime, context, uri),
                    new StreamCloseRunnable(cancellation, 0));
            cancellation.buffer.claim(result);
            return result;
        } catch (Exception e) {
            new StreamCloseRunnable(cancellation, 0).run();
            throw e;
        }
    }

    /**
     * Decodes the image (turned upright by its EXIF orientation, at most 4096 px on the longer
     * side), fits it into an A4 page of its orientation and writes it as a JPEG inside a one-page
     * PDF. With imagePage the page is just the image's fitted box, so page coordinates are image
     * coordinates (the studio crops in those); otherwise the image is centred on the A4 sheet.
     */
    public static SecretKeyHolder wrap(byte[] image, String name, ImportCancellation cancellation, boolean imagePage) throws IOException {
        cancellation.throwIfCancelled();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (options.outWidth < 1 || options.outHeight < 1) throw unreadable();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longer / options.inSampleSize > 4096) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (decoded == null) throw unreadable();
        int degrees = 0;
        try {
            switch (new ExifInterface(new ByteArrayInputStream(image)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: break;
            }
        } catch (IOException | RuntimeException ignored) {
            // No readable EXIF: the image is taken as it is stored.
        }
        boolean turned = degrees == 90 || degrees == 270;
        int width = turned ? decoded.getHeight() : decoded.getWidth();
        int height = turned ? decoded.getWidth() : decoded.getHeight();
        Bitmap upright;
        try {
            cancellation.throwIfCancelled();
            // Drawn on white, so transparent pixels do not turn black in the JPEG.
            upright = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            matrix.postTranslate(degrees == 90 || degrees == 180 ? width : 0, degrees == 180 || degrees == 270 ? height : 0);
            Canvas canvas = new Canvas(upright);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(decoded, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        } finally {
            decoded.recycle();
        }
        try (SecureOutputBuffer jpeg = new SecureOutputBuffer(3); SecureOutputBuffer pdf = new SecureOutputBuffer(3)) {
            if (!upright.compress(Bitmap.CompressFormat.JPEG, 92, jpeg)) throw unreadable();
            cancellation.throwIfCancelled();
            boolean landscape = width > height;
            double sheetWidth = landscape ? 841.88976 : 595.27559;
            double sheetHeight = landscape ? 595.27559 : 841.88976;
            double scale = Math.min(sheetWidth / width, sheetHeight / height);
            double drawWidth = width * scale;
            double drawHeight = height * scale;
            double pageWidth = imagePage ? drawWidth : sheetWidth;
            double pageHeight = imagePage ? drawHeight : sheetHeight;
            String content = String.format(Locale.ROOT, "q\n%.5f 0 0 %.5f %.5f %.5f cm\n/Im0 Do\nQ\n", drawWidth, drawHeight,
                    (pageWidth - drawWidth) / 2, (pageHeight - drawHeight) / 2);
            long[] offsets = new long[6];
            PdfSheetBuilder.writeAscii(pdf, "%PDF-1.4\n%QRI\n");
            offsets[1] = pdf.size();
            PdfSheetBuilder.writeAscii(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
            offsets[2] = pdf.size();
            PdfSheetBuilder.writeAscii(pdf, "2 0 obj\n<< /Type /Pages /Count 1 /Kids [3 0 R] >>\nendobj\n");
            offsets[3] = pdf.size();
            PdfSheetBuilder.writeAscii(pdf, String.format(Locale.ROOT, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.5f %.5f] /Resources << /XObject << /Im0 5 0 R >> >> /Contents 4 0 R >>\nendobj\n",
                    pageWidth, pageHeight));
            offsets[4] = pdf.size();
            PdfSheetBuilder.writeAscii(pdf, "4 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "endstream\nendobj\n");
            offsets[5] = pdf.size();
            // The JPEG goes in unchanged (DCTDecode), so its size is the stream length.
            PdfSheetBuilder.writeAscii(pdf, "5 0 obj\n<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
            jpeg.writeTo(pdf);
            PdfSheetBuilder.writeAscii(pdf, "\nendstream\nendobj\n");
            long xref = pdf.size();
            PdfSheetBuilder.writeAscii(pdf, "xref\n0 6\n0000000000 65535 f \n");
            for (int i = 1; i < 6; i++) PdfSheetBuilder.writeAscii(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
            PdfSheetBuilder.writeAscii(pdf, "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            return new SecretKeyHolder(1, PdfImporter.sanitizeFileName(name), pdf.toByteArray());
        } catch (IllegalStateException e) {
            // SecureOutputBuffer(3) refuses to grow past 20 MiB.
            throw new LocalImportException(L10n.translate("Imaginea depășește 20 MiB."));
        } finally {
            upright.recycle();
        }
    }

    private static IOException unreadable() {
        return new LocalImportException(L10n.translate("Fișierul nu poate fi pregătit pentru printare."));
    }
}
