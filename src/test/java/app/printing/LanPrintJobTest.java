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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.security.AndroidKeyStoreProvider;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;
import stubs.server.AppServer;

/**
 * A queued document with a LAN route, sent by the queue's send pass straight to the stand-in
 * printer (see LanPrinterTest) in the format that printer takes, once the replacement server's
 * begin call allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPrintJobTest {
    Application app;
    AppServer server;
    SealedStore store;
    JobStore queue;
    Network network;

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
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("print.server.origin");
    }

    /** Queues a 2-page PDF with the route the picker records for the printer at path, then runs a send pass. */
    JSONObject print(String path, int copies, String color) throws Exception {
        LocalPrinterCatalog.refreshNetworkState(app, network);
        JSONObject info;
        try (LanIppTransport transport = new LanIppTransport(app, network, SystemClock.elapsedRealtime() + 20_000L)) {
            info = new IppClient(transport, null).getPrinterInfo(EndpointAddress.parse("ipp://" + LanPrinterTest.PRINTER + path)).toJson();
        }
        JSONObject options = new JSONObject().put("copies", copies).put("paper", "auto").put("color", color).put("duplex", "simplex");
        JSONObject printer = new JSONObject().put("id", "lan1").put("network", network.getNetworkHandle())
                .put("boot_marker", LocalPrinterCatalog.bootCount).put("info", info);
        String id = UUID.randomUUID().toString();
        queue.startTransfer(id, LocalRasterTest.pdf(), "doc.pdf", 2, new JSONObject().put("printer_id", "lan1").put("device_id", "local_network"),
                OwnerUtils.buildDocumentSource("picker", store.getSessionInfo(), options), LocalPrinterCatalog.buildPrinterRecord(printer, options));
        PrintJobTransfer.processQueue(app, new AtomicBoolean());
        return queue.getEntry(id);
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
    public void pdfPrinterTakesTheDocumentWithTheChosenOptions() throws Exception {
        IndexedItem job = assertPrinted("/ipp/print", print("/ipp/print", 2, "color"));
        assertEquals("application/pdf", job.getString("document-format"));
        assertEquals(2, job.getInteger("job-impressions").intValue());
        assertEquals(2, job.getInteger("copies").intValue());
        assertEquals("color", job.getString("print-color-mode"));
        assertEquals("iso_a4_210x297mm", job.getString("media"));
    }

    @Test
    public void rasterOnlyPrintersGetPwgUrfAndPclm() throws Exception {
        for (String path : new String[] {"/ipp/raster", "/ipp/urf", "/ipp/pclm"}) assertPrinted(path, print(path, 1, "mono"));
    }

    @Test
    public void refusedBeginSendsNothingAndHoldsTheEntry() throws Exception {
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

    /** Only the Romanian test page ships (TestPageTask), so the UI runs in Romanian. */
    @Test
    @Config(qualifiers = "ro")
    public void freeTestPagePrintsToTheLocalPrinter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Adding the printer (see LanPrinterTest) stores the local welcome offer; then the user picks it.
        new PrivateQueueTask(network, store.getSessionInfo(), null, activity).onResult(new LanCompatibilityTask(activity, null,
                "ipp://" + LanPrinterTest.PRINTER + "/ipp/print", null, network, store.getSessionInfo()).get());
        JobStore.saveLastPrinter(store, store.getSessionInfo(), LocalPrinterCatalog.listPrinters(store, false).getJSONArray("printers").getJSONObject(0));
        String operation = PairingValidator.loadWelcomeOffer(store).getString("operation");
        new TestPageTask(activity, operation, 0).get();
        // The task wakes the queue: a send pass on a thread of its own.
        for (int wait = 0; wait < 600 && PrivateQueueService.wakeToken.get() != null; wait++) Thread.sleep(50);
        assertPrinted("/ipp/print", queue.getEntry(operation));
    }
}
