/*
 * Runs the private print queue against an AppServer that has one computer with one printer,
 * pairing the phone again before every test. pair() installs the keystore provider, points the app
 * at the server through the print.server.origin property, pairs through pairPhone and opens the
 * JobStore. enqueue() adds one two-page PDF for the computer's first printer, and send() runs one
 * queue pass and reads the entry back. The tests check the sealed copy on disk, delivery direct
 * and over the relay, the quota hold, retry backoff, the document actions, and the notification
 * with its foreground service. stop() clears the static wake token and the system properties so
 * that no test inherits another's settings.
 */
package app.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.security.AndroidKeyStoreProvider;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;
import ro.solvador.print.QueueForegroundService;
import stubs.server.AppServer;
import stubs.server.Computer;

/** The private queue against the replacement server, with a phone paired to its computer. */
@RunWith(RobolectricTestRunner.class)
public class PrivateQueueTest {
    Application app;
    AppServer server;
    Computer pc;
    SealedStore store;
    JobStore queue;
    byte[] pdf;

    @Before
    public void pair() throws Exception {
        // This must run before any SealedStore is built: SealedStoreTest shows that without the
        // AndroidKeyStore provider the store's constructor throws IllegalStateException.
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        server = new AppServer(0);
        // The app's requests go to this server's origin through the property, and stop() clears it
        // again after each test.
        System.setProperty("print.server.origin", server.origin);
        pc = server.addComputer(null, "PC Birou", "Office Laser");
        store = pairPhone(app, server, pc);
        queue = KeyVerifier.getInstance(app);
        pdf = pdf(2);
    }

    /** A phone online and paired to the computer, as the QR scan and the confirmation (PairingConfirmTask) leave it. */
    public static SealedStore pairPhone(Application app, AppServer server, Computer pc) throws Exception {
        // Gives the active network the internet capability, so the phone counts as online for
        // whatever checks connectivity before it talks to the server.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        SealedStore store = new SealedStore(app);
        store.storeAccount(new ApiClient(server.origin, "").postJson("/v2/mobile/bootstrap",
                new JSONObject().put("proof", "ab".repeat(32)).put("name", "Phone").put("version", "1.1.1")));
        FileStore pairing = new FileStore(store);
        // Scanning the computer's pairing QR leaves a pending pairing, whose payload and
        // auth_token drive the next two requests.
        pairing.pairFromQr(pc.startPairing().qr, "Phone", new FirstHandoffStore(app, 0));
        JSONObject pending = pairing.getPendingPairing(), payload = pending.getJSONObject("payload");
        // The request is signed with the pending pairing's own auth_token. Its pairing_id and the
        // payload's client_nonce then let mobile-poll fetch the approval.
        JSONObject request = new ApiClient(server.origin, pending.getString("auth_token")).postJson("/v1/pairing/request", payload);
        JSONObject approved = new ApiClient(server.origin, "").postJson("/v1/pairing/mobile-poll",
                new JSONObject().put("pairing_id", request.getString("pairing_id")).put("client_nonce", payload.getString("client_nonce")));
        // The request's response is written into the pending pairing before buildPinApproval runs,
        // because that method receives the pending object together with the approval.
        pending.put("response", request);
        JSONObject pin = OwnerUtils.buildPinApproval(pending, approved);
        store.storeAccount(approved);
        OwnerUtils.savePrivatePin(store, store.getSessionInfo(), pin);
        return store;
    }

    @After
    public void stop() {
        // wakeToken is static, so the value that cancelReprintAndDismiss sets would outlive that
        // test and make later actions act as if a pass were already running.
        PrivateQueueService.wakeToken.set(null);
        server.stop();
        System.clearProperty("print.server.origin");
        System.clearProperty("print.server.relay");
    }

    public static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Queues one job under a fresh random id for the first printer, with one mono, simplex, A4
     * copy. The page count of 2 matches the pdf field, and the id is returned so the test can look
     * the job up.
     */
    String enqueue() throws Exception {
        String id = UUID.randomUUID().toString();
        Computer.Printer printer = pc.printers.get(0);
        JSONObject options = new JSONObject().put("copies", 1).put("color", "mono").put("duplex", "simplex").put("paper", "iso_a4_210x297mm");
        queue.enqueue(id, pdf, "doc.pdf", 2, new JSONObject().put("printer_id", printer.id).put("device_id", pc.id),
                OwnerUtils.buildDocumentSource("picker", store.getSessionInfo(), options), null);
        return id;
    }

    JSONObject send(String id) throws Exception {
        // The assertions rely on the pass finishing before processQueue returns, so the entry read
        // afterwards already shows the outcome.
        PrintJobTransfer.processQueue(app, new AtomicBoolean());
        return queue.getEntry(id);
    }

    @Test
    public void enqueueKeepsTheDocumentEncrypted() throws Exception {
        String id = enqueue();
        // The queue keeps the document under the no-backup directory, in private-outbox-v1, then
        // the queue's scope, then the job id with the .qpdf extension.
        File copy = new File(new File(app.getNoBackupFilesDir(), "private-outbox-v1"), queue.scope + "/" + id + ".qpdf");
        // ISO-8859-1 maps every byte to one char, so the markers below can be searched for in
        // arbitrary stored bytes without any decoding error.
        String onDisk = new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1");
        // Neither the PDF header nor a page dictionary may appear in the stored file, yet
        // readDocument must still return the exact original bytes.
        assertFalse(onDisk.contains("%PDF-") || onDisk.contains("/Type /Page"));
        assertArrayEquals(pdf, (byte[]) queue.readDocument(id, in -> in.readAllBytes()));
        assertEquals("waiting_local", queue.getEntry(id).getString("state"));
    }

    @Test
    public void sendPassDeliversThroughTheComputer() throws Exception {
        JSONObject entry = send(enqueue());
        assertEquals("delivered", entry.getString("state"));
        assertEquals("submitted", entry.getJSONObject("remote").getString("status"));
        assertArrayEquals(pdf, pc.printed.get(0));
    }

    @Test
    public void relayRouteDeliversThroughTheWebSocket() throws Exception {
        // The value startRelay returns becomes the relay property, and this test alone sets it.
        // The pass must then still deliver the same bytes to the computer.
        System.setProperty("print.server.relay", server.startRelay());
        JSONObject entry = send(enqueue());
        assertEquals("delivered", entry.getString("state"));
        assertArrayEquals(pdf, pc.printed.get(0));
    }

    @Test
    public void quotaExceededHoldsTheJob() throws Exception {
        // Uses the whole FREE_PAGES allowance on this session's token first. The two-page job is
        // then held with hold "quota" and nothing is printed.
        server.usePages(store.getSessionInfo().getString("token"), AppServer.FREE_PAGES);
        JSONObject entry = send(enqueue());
        assertEquals("quota", entry.getString("hold"));
        assertTrue(pc.printed.isEmpty());
    }

    @Test
    public void serverErrorIsRetriedWithBackoff() throws Exception {
        // While outage is set, the server answers 503. The pass records this as a retry and does
        // not set a hold.
        server.outage = 503;
        JSONObject entry = send(enqueue());
        assertEquals("", entry.optString("hold"));
        assertEquals(1, entry.getInt("retry_failures"));
        // The first backoff is 30 s. For example, last_checked_at 1,000,000,000 and retry_at
        // 1,000,030,000 differ by exactly 30000.
        assertEquals(30_000L, entry.getLong("retry_at") - entry.getLong("last_checked_at"));
        server.outage = 0;
        // Even with the server back, the job is not retryable until retry_at has passed, so a
        // check at the current time finds none.
        assertEquals(0, Checks.getRetryableJobs(queue.entries(), store.getSessionInfo(), System.currentTimeMillis()).length());
    }

    /** A document action as its menu runs it (DocumentActionListener), to its result on screen. */
    static void act(MainActivity activity, String id, int mode) throws Exception {
        // Mode 1 cancels and mode 3 reprints, as the assertions in cancelReprintAndDismiss show.
        activity.runDocumentOperation(id, mode);
        // Waits for an empty task on documentExecutor to complete, then drains the main looper, so
        // results posted back to the UI are applied before the caller asserts.
        MainActivity.documentExecutor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelReprintAndDismiss() throws Exception {
        JSONObject owner = store.getSessionInfo();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // A pass counts as running, so the actions start none and send() alone sends.
        PrivateQueueService.wakeToken.set(new AtomicBoolean());
        String waiting = enqueue();
        act(activity, waiting, 1);
        assertEquals("cancelled", queue.getEntry(waiting).getString("state"));
        // This second job is delivered by send(), so the reprint below has a finished job to copy.
        // Its id is taken from the returned entry.
        String done = send(enqueue()).getString("id");
        // The second action of the run goes through as well.
        act(activity, done, 3);
        JSONArray entries = queue.entries();
        // The reprint is appended as the newest entry, so it is read from the end of the list. It
        // holds its own stored copy of the same bytes.
        JSONObject copy = entries.getJSONObject(entries.length() - 1);
        assertEquals(done, copy.getString("reprint_of"));
        assertEquals("waiting_local", copy.getString("state"));
        assertArrayEquals(pdf, (byte[]) queue.readDocument(copy.getString("id"), in -> in.readAllBytes()));
        // After dismissal the entry can still be read by id, and it carries dismissed set to true.
        queue.dismiss(done, owner);
        assertTrue(queue.getEntry(done).getBoolean("dismissed"));
    }

    @Test
    public void notificationAndForegroundService() throws Exception {
        // Granting POST_NOTIFICATIONS lets the posted notification be read back from the shadow
        // manager.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        enqueue();
        enqueue();
        ForegroundNotification status = TransferNotifier.computeQueueStatus(app);
        assertEquals(2, status.count);
        TransferNotifier.postNotification(app, status);
        // Reads back the notification posted under the id the test looks up. With both jobs still
        // waiting, its title begins with the count 2.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5329486);
        assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).startsWith("2"));

        // Starting the service with flags 0 and startId 1 must put it in the foreground with a
        // notification straight away.
        ServiceController<QueueForegroundService> controller = Robolectric.buildService(QueueForegroundService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // Polls for up to 60 s, idling the main looper every 50 ms, until the service stops
        // itself. By then both waiting jobs must have reached the computer.
        for (long end = System.currentTimeMillis() + 60_000; !shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(2, pc.printed.size());
    }
}
