package app.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.solvador.print.L10n;

/** Import of a shared PDF, an image and an Office file through content Uris. */
@RunWith(RobolectricTestRunner.class)
public class DocumentImportTest {
    static final Map<String, byte[]> FILES = new HashMap<>();

    /** Serves FILES under content://docs.test/NAME, as a sharing app would. */
    public static class Files extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), FILES.get(uri.getLastPathSegment()).length});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                File file = File.createTempFile("shared", ".bin");
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(FILES.get(uri.getLastPathSegment())); }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) { throw new java.io.FileNotFoundException(e.getMessage()); }
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    public static Uri share(String name, byte[] data) {
        Robolectric.setupContentProvider(Files.class, "docs.test");
        FILES.put(name, data);
        return Uri.parse("content://docs.test/" + Uri.encode(name));
    }

    public static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(out);
            return out.toByteArray();
        }
    }

    final Context context = RuntimeEnvironment.getApplication();

    /** The importer's one worker takes no second task until it is idle again; the next import waits for it. */
    @After
    public void waitForImportWorker() throws InterruptedException {
        for (int i = 0; i < 250 && PdfImporter.backgroundExecutor.getActiveCount() > 0; i++) Thread.sleep(20);
    }

    @Test
    public void importsSharedPdfAndRefusesOtherBytes() throws Exception {
        byte[] bytes = pdf(3);
        try (SecretKeyHolder document = PdfImporter.importUri(context, share("Raport\u0007 mai.pdf", bytes))) {
            assertEquals(3, document.pageCount);
            assertEquals("Raport_ mai.pdf", document.label);
            assertArrayEquals(bytes, document.key);
        }
        waitForImportWorker();
        try {
            PdfImporter.importUri(context, share("notes.pdf", "hello, not a PDF".getBytes(StandardCharsets.US_ASCII)));
            fail();
        } catch (PdfImportException e) {
            assertEquals(8, e.code);
        }
    }

    @Test
    public void imageBecomesOnePagePdf() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        try (SecretKeyHolder document = SizeLimiter.open(context, share("photo.jpg", jpeg.toByteArray()), "image/jpeg")) {
            assertEquals(1, document.pageCount);
            assertEquals(1, PdfImporter.countPages(context, document.key));
        }
    }

    @Test
    public void officeFileIsSentToSystemPrint() throws Exception {
        try {
            SizeLimiter.open(context, share("letter.docx", new byte[]{'P', 'K'}),
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            fail();
        } catch (IOException e) {
            assertEquals(L10n.translate("Pentru documente Office, alege Imprimare \u2192 QRI \u00een aplica\u021bia care le deschide."), e.getMessage());
        }
    }
}
