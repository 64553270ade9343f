/*
 * Drives PrintStudioActivity under Robolectric with native graphics, the way a user would. The
 * Files provider serves PDF and JPEG bytes made by the test as the picker's documents, and
 * JpegCamera hands the test's JPEG to the camera callback. find and click locate views by their
 * exact text and press them. Every step that can start work ends in settle, which alternates the
 * activity's executor and the main looper until busy is false on both sides. Checks read the page
 * queue, the screen text and the crop corners, and for the result they read the PDF fetched once
 * from SessionRegistry by the returned token, rendered with PDFBox.
 */
package ro.solvador.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.printing.DocumentEntry;
import app.printing.PerspectiveCropView;
import app.printing.SecretKeyHolder;
import app.printing.SessionRegistry;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** The print studio's jobs, run through the activity as the user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrintStudioTest.JpegCamera.class)
public class PrintStudioTest {
    /**
     * Opaque colours, each led by one channel, so centre can still name a rendered pixel after
     * JPEG or PDF rendering shifts it slightly: RED 0xFFE00000 has r 224, g 0 and b 0.
     */
    static final int RED = 0xFFE00000, GREEN = 0xFF00C000, BLUE = 0xFF0000E0;

    /** Robolectric's camera hands over an empty picture; this one hands over the test's JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow itself; a test sets it before pressing the
         * shutter, and while it is null the clone below throws NullPointerException.
         */
        static byte[] jpeg;
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback done) {
            // Only the final JPEG callback is answered, and the shutter and raw callbacks are
            // ignored; a clone is passed so the activity never holds the test's own array.
            done.onPictureTaken(jpeg.clone(), null);
        }
    }

    /** The picker's documents: content://studio.test/NAME. */
    public static class Files extends ContentProvider {
        static final HashMap<String, byte[]> files = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            // The type depends on the suffix alone: "two.pdf" gives application/pdf, while
            // "photo.jpg" or any other name gives image/jpeg.
            return uri.getPath().endsWith(".pdf") ? "application/pdf" : "image/jpeg";
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Whatever projection is asked for, the cursor has one _display_name column and one
            // row holding the last path segment, e.g. "three.pdf".
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // A ParcelFileDescriptor needs a real file, so the stored bytes are copied to a
                // new temporary file that is opened read-only. A name never put in files gives
                // null, and write then throws NullPointerException, which the catch below does not
                // take.
                File file = File.createTempFile("studio", ".bin");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(files.get(uri.getLastPathSegment()));
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile here declares no checked exception, so a failed temporary file surfaces
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
        /**
         * Writes are not supported: insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    PrintStudioActivity studio;

    @Before public void open() {
        // The provider is registered under studio.test before the activity is built, so the
        // content URIs that pick hands over resolve to Files. setup() takes the activity through
        // create, start and resume.
        Robolectric.setupContentProvider(Files.class, "studio.test");
        studio = Robolectric.buildActivity(PrintStudioActivity.class).setup().get();
    }

    @Test public void opensOnItsFirstScreen() {
        assertTrue(text(studio.contentLayout).contains("Alege ce vrei să printezi"));
        assertNotNull(find(studio.contentLayout, "Adaugă PDF"));
    }

    @Test public void pdfAndPhotoMakeThreePagesAndTwoPerSheetMakeTwoSheets() throws Exception {
        Files.files.put("two.pdf", pdf(RED, BLUE));
        Files.files.put("photo.jpg", jpeg(GREEN));
        pick("two.pdf", "photo.jpg");
        // The two PDF pages and the photo each count as one source page: 2 + 1 = 3.
        assertEquals(3, studio.documentQueue.pages.size());
        assertTrue(text(studio.contentLayout).contains("3 pagini sursă → 3 foi A4"));
        // With two source pages per sheet, the three pages need ceil(3 / 2) = 2 sheets, which the
        // summary line now reports.
        click("2");
        assertTrue(text(studio.contentLayout).contains("3 pagini sursă → 2 foi A4"));
    }

    @Test public void cameraPhotoIsCroppedWithAValidQuadOnly() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        // Camera 0 reports orientation 90, and the camera permission is granted before the scan
        // screen opens.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(studio.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JpegCamera.jpeg = jpeg(GREEN);
        click("Scanează document");
        // Robolectric makes no preview surface, so the test reports a 640×480 one itself; the
        // camera has to be open after this, before Fotografiază is pressed.
        studio.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 640, 480);
        assertNotNull(studio.camera);
        click("Fotografiază");
        // The picture from JpegCamera becomes the single page in the queue.
        assertEquals(1, studio.documentQueue.pages.size());
        // A null label makes find return the crop view rather than a labelled one.
        PerspectiveCropView crop = (PerspectiveCropView) find(studio.contentLayout, null);
        // The view is measured, laid out and drawn at 800×800 before any touch, since drag maps
        // corner fractions through view.bounds.
        crop.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        crop.layout(0, 0, 800, 800);
        crop.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)));
        drag(crop, 0, 0.1f, 0.1f);      // top-left inwards: still convex, taken
        drag(crop, 2, 0.05f, 0.05f);    // bottom-right over top-left: crossed, refused
        // corners holds four x, y fractions: top-left, top-right, bottom-right, bottom-left. Only
        // the first drag moved a corner, to (0.1, 0.1). Bottom-right stays at (1, 1) because its
        // crossing move was refused.
        float[] quad = {0.1f, 0.1f, 1, 0, 1, 1, 0, 1};
        assertArrayEquals(quad, crop.corners, 0.01f);
        // Aplică copies the corners onto the queued page's cropCorners.
        click("Aplică");
        DocumentEntry page = studio.documentQueue.pages.get(0);
        assertArrayEquals(quad, page.cropCorners, 0.01f);
    }

    @Test public void reorderAndRemoveFollowTheUser() throws Exception {
        Files.files.put("three.pdf", pdf(RED, GREEN, BLUE));
        pick("three.pdf");
        click("Selectează / ordonează paginile");
        // Page numbers are 1-based and ranges expand: "3, 1-2" gives pages 3, 1, 2, stored as the
        // 0-based pageIndex values {2, 0, 1}.
        AlertDialog order = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(order).getView()).setText("3, 1-2");
        order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertArrayEquals(new int[]{2, 0, 1}, pageOrder());
        // The row labelled "2 · three.pdf" is the second in the queue, pageIndex 0. Item 4 of its
        // dialog takes it out, leaving {2, 1}.
        click("2 · three.pdf");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        settle();
        assertArrayEquals(new int[]{2, 1}, pageOrder());
    }

    @Test public void continueHandsBackATokenForThePdfInPageOrder() throws Exception {
        Files.files.put("two.pdf", pdf(RED, BLUE));
        pick("two.pdf");
        click("Selectează / ordonează paginile");
        AlertDialog order = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(order).getView()).setText("2,1");
        order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After "2,1" the queue holds BLUE then RED; Continuă ends the activity with RESULT_OK and
        // a studio_token extra.
        click("Continuă la imprimantă");
        assertEquals(Activity.RESULT_OK, shadowOf(studio).getResultCode());
        String token = shadowOf(studio).getResultIntent().getStringExtra("studio_token");
        // take resolves the token to the prepared PDF bytes in key and their page count.
        SecretKeyHolder result = SessionRegistry.take(token);
        assertEquals(2, result.pageCount);
        try (PDDocument pdf = Loader.loadPDF(result.key)) {
            // Rendering at scale 0.2 keeps the images small; only the centre pixel is compared, so
            // page 1 must be BLUE and page 2 RED.
            assertEquals(BLUE, centre(new PDFRenderer(pdf).renderImage(0, 0.2f)));
            assertEquals(RED, centre(new PDFRenderer(pdf).renderImage(1, 0.2f)));
        }
        try {
            SessionRegistry.take(token);
            fail("a token resolves once");
        } catch (IOException expected) {
        }
    }

    /**
     * Plays the picker's multiple-selection result: the first URI starts a ClipData with an empty
     * label, and each further name is added as an item. names must not be empty, or names[0]
     * throws ArrayIndexOutOfBoundsException.
     */
    void pick(String... names) throws Exception {
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://studio.test/" + names[0]));
        for (int i = 1; i < names.length; i++) clip.addItem(new ClipData.Item(Uri.parse("content://studio.test/" + names[i])));
        data.setClipData(clip);
        // The result goes straight into onActivityResult, and settle lets the import finish before
        // any check.
        studio.onActivityResult(2462, Activity.RESULT_OK, data);
        settle();
    }

    void click(String label) throws Exception {
        // A label that is not on screen makes find return null, and performClick then throws
        // NullPointerException.
        find(studio.contentLayout, label).performClick();
        settle();
    }

    /** Runs the studio's worker and the main thread until no step is left. */
    void settle() throws Exception {
        // At most 200 rounds. Each round waits up to 60 seconds for a no-op queued behind any
        // executor work, then runs what the main looper holds.
        for (int i = 0; i < 200; i++) {
            studio.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            // busy is read both on the main thread and from a task on the executor. settle returns
            // only when both say false and busy is still false after one more idle, so work handed
            // back and forth between the threads is not missed.
            if (!studio.busy && studio.executor.submit(() -> studio.busy).get(60, TimeUnit.SECONDS) == Boolean.FALSE) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!studio.busy) return;
            }
        }
        fail("studio still busy");
    }

    int[] pageOrder() {
        int[] order = new int[studio.documentQueue.pages.size()];
        // The pageIndex of each entry in queue order, e.g. {2, 0, 1} after three pages are
        // reordered as 3, 1, 2.
        for (int i = 0; i < order.length; i++) order[i] = studio.documentQueue.pages.get(i).pageIndex;
        return order;
    }

    static void drag(PerspectiveCropView view, int corner, float x, float y) {
        // Corner c sits at corners[2c], corners[2c + 1], as fractions of bounds: with bounds
        // 0..800 on both axes, (0.1, 0.1) maps to (80, 80). The press starts on the corner's
        // current place so the view can pick that corner, then moves and releases at the target.
        float left = view.bounds.left, top = view.bounds.top, w = view.bounds.width(), h = view.bounds.height();
        touch(view, MotionEvent.ACTION_DOWN, left + w * view.corners[corner * 2], top + h * view.corners[corner * 2 + 1]);
        touch(view, MotionEvent.ACTION_MOVE, left + w * x, top + h * y);
        touch(view, MotionEvent.ACTION_UP, left + w * x, top + h * y);
    }

    static void touch(View view, int action, float x, float y) {
        // The down time and event time are both 0 and no meta state is set; the event goes back to
        // the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The first view whose text is label, or with a null label the crop view. */
    static View find(View view, String label) {
        // Searches depth-first, parent before children, and returns the first match. The text must
        // equal label exactly, and buttons and edit fields count because they are TextViews.
        if (label == null ? view instanceof PerspectiveCropView
                : view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View view) {
        StringBuilder all = new StringBuilder();
        // Each TextView's text is followed by a newline, depth-first, so contains can find a
        // phrase anywhere on screen but not one split across two views.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * One page per colour, each filled edge to edge; new PDPage() uses PDFBox's default US Letter
     * media box.
     */
    static byte[] pdf(int... colors) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int color : colors) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    // java.awt.Color(int) takes only the RGB bits, so the alpha byte is dropped.
                    content.setNonStrokingColor(new java.awt.Color(color));
                    content.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    content.fill();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    static byte[] jpeg(int color) {
        // A 400×300 bitmap of one colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The centre pixel, rounded to the nearest of the three test colours. */
    static int centre(BufferedImage image) {
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        // The largest channel wins: (220, 8, 10) gives RED. A tie between red and another channel
        // falls through to the green-or-blue test, and g equal to b gives BLUE.
        return r > g && r > b ? RED : g > b ? GREEN : BLUE;
    }
}
