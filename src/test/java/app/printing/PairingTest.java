package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.security.AndroidKeyStoreProvider;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.QrCaptureActivity;
import ro.solvador.print.QrCaptureActivityTest;
import stubs.server.AppServer;
import stubs.server.Computer;

/** Pairing with a computer of the replacement server, by QR and by typed code, through MainActivity's scan result. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    AppServer server;
    Computer computer;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        computer = server.addComputer(null, "Birou", "HP LaserJet");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // The sync that an approval starts ends here, not in the next test, whose setup its redraw would meet.
        for (ExecutorService worker : new ExecutorService[] {
                MainActivity.backgroundExecutor, MainActivity.diskExecutor, MainActivity.statusExecutor, MainActivity.loginExecutor}) {
            worker.submit(() -> { }).get();
        }
        ShadowLooper.idleMainLooper();
        server.stop();
        System.clearProperty("print.server.origin");
    }

    /** The phone's own setup (what "Conectează PC" runs first), then the scanner that startQrScan opens. */
    QrCaptureActivity openScanner() throws Exception {
        new PairingStep(activity, 14).get();
        return QrCaptureActivityTest.open();
    }

    /** Hands the scanner's answer to MainActivity and waits for the pairing to end one way or the other. */
    void deliver(QrCaptureActivity scanner) throws Exception {
        activity.onActivityResult(49374, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle();
    }

    void settle() throws Exception {
        // The confirmation polls on MainActivity's handler (PairingStep mode 2, PrintPollTask): the
        // looper's clock moves a second per round.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (!activity.busy && !activity.hasPendingPairing() && !activity.statusMessage.isEmpty()) return;
        }
        throw new AssertionError("still pairing: " + activity.statusMessage);
    }

    void assertPaired() throws Exception {
        assertEquals(L10n.translate("Telefon conectat."), activity.statusMessage);
        JSONObject session = activity.prefs.getSessionInfo();
        AppServer.Session phone = server.session(session.getString("token"));
        assertEquals(phone.user.id, session.getString("account_id"));
        assertTrue(activity.prefs.getSecret("private_pins_v1", "").contains(computer.id));
        JSONArray devices = new ApiClient(server.origin, phone.token).getJson("/v1/devices").getJSONArray("devices");
        assertEquals(computer.id, devices.getJSONObject(0).getString("id"));
    }

    @Test
    public void pairsByScannedQr() throws Exception {
        QrCaptureActivity scanner = openScanner();
        new FileStore(scanner).barcodeResult(new BarcodeResult(new Result(computer.startPairing().qr, null, null, BarcodeFormat.QR_CODE), null));
        deliver(scanner);
        assertPaired();
    }

    /** A qri-print://pair link on a phone not set up yet runs the setup first, as "Conectează PC" does. */
    @Test
    public void pairsANewPhoneByLink() throws Exception {
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(computer.startPairing().qr)));
        settle();
        assertPaired();
    }

    @Test
    public void pairsByTypedCode() throws Exception {
        String code = computer.startPairing().code;
        QrCaptureActivity scanner = openScanner();
        scanner.codeInput.setText(code.substring(0, 6).toLowerCase() + "-" + code.substring(6));
        scanner.codeInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        deliver(scanner);
        assertPaired();
    }

    @Test
    public void refusesAnExpiredQrAndStoresNothing() throws Exception {
        String qr = computer.startPairing().qr.replaceFirst("exp=\\d+", "exp=" + (System.currentTimeMillis() / 1000 - 60));
        QrCaptureActivity scanner = openScanner();
        new FileStore(scanner).barcodeResult(new BarcodeResult(new Result(qr, null, null, BarcodeFormat.QR_CODE), null));
        deliver(scanner);
        assertEquals(L10n.translate("Cod QR privat invalid, expirat sau de la alt server. Generează un cod nou în Windows."), activity.statusMessage);
        assertEquals("", activity.prefs.getSecret("pending_pairing", ""));
        assertEquals("", activity.prefs.getSecret("private_pins_v1", ""));
    }
}
