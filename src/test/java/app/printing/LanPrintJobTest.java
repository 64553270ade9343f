package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.security.AndroidKeyStoreProvider;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import stubs.server.AppServer;

/**
 * A PDF printed on a printer on the local network as the app joins it: the printer added by its
 * address, chosen in the picker, queued, and sent by the queue's send pass straight to the
 * stand-in printer (see LanPrinterTest) in the format that printer takes, once the replacement
 * server's begin call allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPrintJobTest {
    Application app;
    AppServer server;
    SealedStore store;
    JobStore queue;
    Network network;
    MainActivity activity;

    @Before
    public void signIn() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        network = LanPrinterTest.wifiOnPrinterLink(app);
        // The same Wi-Fi, which also reaches the server.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkCapabilities(network, capabilities);
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        store = new SealedStore(app);
        store.storeAccount(new ApiClient(server.origin, "").postJson("/v2/mobile/bootstrap",
                new JSONObject().put("proof", "cd".repeat(32)).put("name", "Phone").put("version", "1.1.1")));
        OwnerUtils.refreshPlan(store, new ApiClient(server.origin, store.getSessionInfo().getString("token")), "Phone");
        queue = KeyVerifier.getInstance(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("print.server.origin");
    }

    /** Adds the printer at path by its address, as the address dialog does (see LanPrinterTest). */
    void add(String path) throws Exception {
        new PrivateQueueTask(network, store.getSessionInfo(), null, activity).onResult(new LanCompatibilityTask(activity, null,
                "ipp://" + LanPrinterTest.PRINTER + path, null, network, store.getSessionInfo()).get());
    }

    /** Waits for the send pass that the queue was woken for (a thread of its own) to settle the entry. */
    JSONObject settled(String id) throws Exception {
        JSONObject entry = queue.getEntry(id);
        for (int wait = 0; wait < 600 && !entry.has("hold") && !JobStore.isFinalState(entry.getString("state")); wait++) {
            Thread.sleep(50);
            entry = queue.getEntry(id);
        }
        return entry;
    }

    /** Adds the printer at path, picks it for a 2-page PDF with these copies and colour, and waits for the send pass. */
    JSONObject print(String path, int copies, String color) throws Exception {
        add(path);
        int queued = queue.entries().length();
        activity.openPrinterList("picker", List.of(new PrintDocument(DocumentImportTest.share("doc.pdf", DocumentImportTest.pdf(2)), "application/pdf", null)));
        PrinterPickerDialog picker = activity.dialogHolder;
        for (JSONObject printer : picker.printers) {
            if (!printer.getJSONObject("local_route").getJSONObject("info").getString("uri").endsWith(path)) continue;
            picker.selectColorMode(color, printer);
            // A document picked in the app gets the copies row (enableCopies); the copies it sets.
            picker.copies = copies;
            picker.choosePrinter(printer);
        }
        for (int wait = 0; wait < 600 && queue.entries().length() == queued; wait++) Thread.sleep(50);
        return settled(queue.entries().getJSONObject(queued).getString("id"));
    }

    /**
     * The job the printer holds under the entry's name, with all its attributes, or null: a Get-Jobs
     * of the test's own, as the app's (IppClient.findJob) asks for the job's id and state only.
     */
    IndexedItem jobOf(String path, JSONObject entry) throws Exception {
        EndpointAddress endpoint = EndpointAddress.parse("ipp://" + LanPrinterTest.PRINTER + path);
        DirectShareClient request = IppClient.newRequest(endpoint, 1, 1, 0x000A, 1);
        request.writeStringAttribute(0x42, "requesting-user-name", "QRI");
        request.writeStringAttribute(0x44, "which-jobs", "all");
        request.writeStringAttribute(0x44, "requested-attributes", "all");
        ((DataOutputStream) request.second).writeByte(3);
        try (LanIppTransport transport = new LanIppTransport(app, network, SystemClock.elapsedRealtime() + 20_000L)) {
            for (IndexedItem job : LocalPrinterCatalog.parseIppResponse(1, transport.sendIppRequest(endpoint,
                    ((ByteArrayOutputStream) request.first).toByteArray(), null, 0, null)).items) {
                if (job.value == 2 && job.getStrings("job-name").contains("QRI-" + entry.getString("id"))) return job;
            }
        }
        return null;
    }

    /** The printer refuses a document that is not in the format it was sent as, so a job id means it took it. */
    IndexedItem assertPrinted(String path, JSONObject entry) throws Exception {
        assertEquals(entry.toString(), "delivered", entry.getString("state"));
        assertEquals("submitted", entry.getJSONObject("lan").getString("phase"));
        IndexedItem job = jobOf(path, entry);
        assertEquals(job.getInteger("job-id").intValue(), entry.getJSONObject("lan").getJSONObject("result").getInt("job_id"));
        return job;
    }

    @Test
    public void pickedPrinterGetsThePdfInTheFormatItTakesUntilTheFreePagesAreUsedUp() throws Exception {
        // A PDF printer takes it with the chosen copies and colour; raster-only ones take PWG, URF and PCLm.
        for (String[] printer : new String[][] {{"/ipp/print", "application/pdf"}, {"/ipp/raster", "image/pwg-raster"},
                {"/ipp/urf", "image/urf"}, {"/ipp/pclm", "application/PCLm"}}) {
            boolean office = printer[0].equals("/ipp/print");
            IndexedItem job = assertPrinted(printer[0], print(printer[0], office ? 2 : 1, office ? "color" : "mono"));
            assertEquals(printer[1], job.getString("document-format"));
            // The page count the printer reads from the document it got.
            assertEquals(2, job.getInteger("job-impressions").intValue());
            assertEquals(office ? "color" : "monochrome", job.getString("print-color-mode"));
            if (office) assertEquals(2, job.getInteger("copies").intValue());
        }
        server.usePages(store.getSessionInfo().getString("token"), AppServer.FREE_PAGES);
        JSONObject entry = print("/ipp/print", 1, "mono");
        assertEquals("quota", entry.getString("hold"));
        assertNull(jobOf("/ipp/print", entry));
    }

    @Test
    public void printerErrorStatusFailsTheEntry() throws Exception {
        // The raster printer takes one copy only, so it answers Print-Job with 0x040B.
        JSONObject entry = print("/ipp/raster", 2, "mono");
        assertEquals("local_failed", entry.getString("hold"));
        assertEquals("failed", entry.getJSONObject("lan").getString("phase"));
        assertNull(jobOf("/ipp/raster", entry));
        assertEquals(L10n.translate("Documentul nu a putut fi imprimat. Verifică imprimanta și opțiunile înainte de o nouă trimitere."),
                OwnerUtils.describeStatus(entry));
    }

    @Test
    public void freeTestPagePrintsToTheLocalPrinter() throws Exception {
        // Adding the printer stores the local welcome offer; then the user picks it.
        add("/ipp/print");
        JobStore.saveLastPrinter(store, store.getSessionInfo(), LocalPrinterCatalog.listPrinters(store, false).getJSONArray("printers").getJSONObject(0));
        String operation = PairingValidator.loadWelcomeOffer(store).getString("operation");
        new TestPageTask(activity, operation, 0).get();
        assertPrinted("/ipp/print", settled(operation));
    }
}
