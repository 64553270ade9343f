/*
 * Opens QrCaptureActivity from the intent MainActivity.startQrScan starts. The test checks that a
 * typed pairing code is refused while it holds a character outside the alphabet, and is then
 * returned normalised with RESULT_OK.
 */
package ro.solvador.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;

import app.security.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scanner screen as MainActivity.startQrScan opens it. */
@RunWith(RobolectricTestRunner.class)
public class QrCaptureActivityTest {
    /** Opens the scanner with the intent that MainActivity.startQrScan starts. */
    public static QrCaptureActivity open() {
        // The keystore provider is installed before MainActivity is built.
        AndroidKeyStoreProvider.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startQrScan();
        // The scanner is built from the intent MainActivity recorded as its next started activity.
        return Robolectric.buildActivity(QrCaptureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void typedCodeGoesBackToTheCaller() {
        QrCaptureActivity activity = open();
        assertTrue(activity.codeInput.isShown());
        // "1" is outside the computer's alphabet: the field keeps it and shows an error.
        activity.codeInput.setText("abcd-efgh-jkm1");
        activity.codeInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(activity.isFinishing());
        assertNotNull(activity.codeInput.getError());
        // Spaces and dashes are dropped and letters upper-cased: "abcd efgh-jkmn" comes back as
        // "ABCDEFGHJKMN".
        activity.codeInput.setText("abcd efgh-jkmn");
        activity.codeInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ABCDEFGHJKMN", shadowOf(activity).getResultIntent().getStringExtra("qri_manual_pairing_code"));
    }
}
