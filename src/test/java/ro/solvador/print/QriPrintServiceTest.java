/*
 * Runs QriPrintService against a stubs.server AppServer holding one paired computer. The service
 * is reached through its IPrintService binder, and spooler() builds a reflective
 * IPrintServiceClient that plays the print spooler. The jobs map is the spooler's record, so the
 * state and tag changes the service makes land in the same PrintJobInfo objects the test holds,
 * and listed collects discovered printers. Each call into the binder is followed by settle, which
 * drains QriPrintService.networkExecutor and the main looper in turn. connect() does its steps in
 * this order: server, origin property, keystore, service, pairing, binder, client, discovery.
 */
package ro.solvador.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.printing.JobStore;
import app.printing.KeyVerifier;
import app.printing.MainActivityTask;
import app.printing.PrintJobTransfer;
import app.printing.PrivateQueueTest;
import app.security.AndroidKeyStoreProvider;
import stubs.server.AppServer;
import stubs.server.Computer;

/** The print service driven through its binder, as the print spooler would, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class QriPrintServiceTest {
    AppServer server;
    Computer pc;
    QriPrintService service;
    IPrintService binder;
    /**
     * Jobs by id in queue order; getPrintJobInfo, setPrintJobState and setPrintJobTag read and
     * change these entries directly.
     */
    final Map<PrintJobId, PrintJobInfo> jobs = new LinkedHashMap<>();
    /**
     * Printers reported through onPrintersAdded, keyed by id, so a printer reported again replaces
     * its earlier info.
     */
    final Map<PrinterId, PrinterInfo> listed = new LinkedHashMap<>();
    /**
     * The document bytes the spooler hands to the service; queueJob sets them.
     */
    byte[] pdf;

    /** The spooler's side: keeps job states and tags, serves the document, records listed printers. */
    @SuppressWarnings("unchecked")
    IPrintServiceClient spooler() {
        return (IPrintServiceClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IPrintServiceClient.class}, (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "getPrintJobInfos":
                            List<PrintJobInfo> active = new ArrayList<>();
                            // Every state numbered up to STATE_FAILED (6), from created through
                            // completed and failed, is returned; only STATE_CANCELED (7) is left
                            // out.
                            for (PrintJobInfo info : jobs.values()) if (info.getState() <= PrintJobInfo.STATE_FAILED) active.add(info);
                            return active;
                        case "getPrintJobInfo": return jobs.get(a[0]);
                        case "setPrintJobState": jobs.get(a[0]).setState((Integer) a[1]); return true;
                        case "setPrintJobTag": jobs.get(a[0]).setTag((String) a[1]); return true;
                        case "writePrintJobData":
                            // The service's descriptor receives the test PDF. Closing the stream
                            // closes the descriptor, so the reader sees end of file.
                            try (FileOutputStream out = new FileOutputStream(((ParcelFileDescriptor) a[0]).getFileDescriptor())) {
                                out.write(pdf);
                            }
                            return null;
                        case "onPrintersAdded":
                            for (PrinterInfo p : ((ParceledListSlice<PrinterInfo>) a[0]).getList()) listed.put(p.getId(), p);
                            return null;
                        // Any other call answers false if it returns boolean, and null otherwise.
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    @Before
    public void connect() throws Exception {
        server = new AppServer(0);
        // The origin is set before the service is created and cleared again in stop().
        System.setProperty("print.server.origin", server.origin);
        AndroidKeyStoreProvider.install();
        service = Robolectric.buildService(QriPrintService.class).create().get();
        pc = server.addComputer(null, "PC Birou", "HP LaserJet", "Microsoft Print to PDF");
        // The phone is paired with pc before binding, so discovery has the account's printers to
        // list.
        PrivateQueueTest.pairPhone(service.getApplication(), server, pc);
        binder = IPrintService.Stub.asInterface(service.onBind(new Intent("android.printservice.PrintService")));
        // The client is set before discovery starts, since onPrintersAdded reaches listed only
        // through it; settle then lets the server's answer arrive before any test runs.
        binder.setClient(spooler());
        binder.createPrinterDiscoverySession();
        binder.startPrinterDiscovery(new ArrayList<>());
        settle();
    }

    @After
    public void stop() throws Exception {
        // wakeToken is static, so it is reset for the next test. The session and client are
        // dropped and the main looper is idled before the server stops.
        PrivateQueueService.wakeToken.set(null);
        binder.destroyPrinterDiscoverySession();
        binder.setClient(null);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        System.clearProperty("print.server.origin");
    }

    void settle() throws Exception {
        // Ten rounds, because one step can queue the next on the other thread: each round waits
        // for the network executor's queued work, then runs the main looper.
        for (int i = 0; i < 10; i++) {
            QriPrintService.networkExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void discoveryListsTheAccountsPrintersWithTheirCapabilities() {
        // One printer is listed for this account.
        assertEquals(1, listed.size());
        PrinterInfo printer = listed.values().iterator().next();
        assertEquals("Remote print - QR inteligente · HP LaserJet", printer.getName());
        assertEquals(PrinterInfo.STATUS_IDLE, printer.getStatus());
        assertTrue(printer.getDescription().startsWith("HP LaserJet • PC Birou"));
        PrinterCapabilitiesInfo caps = printer.getCapabilities();
        assertEquals("iso_a4_210x297mm", caps.getDefaults().getMediaSize().getId());
        // A4's width in thousandths of an inch: 210 mm / 25.4 × 1000 = 8267.7, rounded to 8268.
        assertEquals(8268, caps.getDefaults().getMediaSize().getWidthMils());
        // Masks: COLOR (2) | MONOCHROME (1) = 3, and NONE (1) | LONG_EDGE (2) = 3, so short-edge
        // duplex is not offered.
        assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE, caps.getDuplexModes());
    }

    /** A two-page job for the listed printer, as the spooler queues it. */
    PrintJobInfo queueJob() throws Exception {
        // A two-page PDF to print twice on A4, in colour, with long-edge duplex.
        pdf = PrivateQueueTest.pdf(2);
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        PrinterInfo printer = listed.values().iterator().next();
        info.setPrinterId(printer.getId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(2);
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(printer.getCapabilities().getDefaults().getMediaSize())
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("Raport.pdf").build());
        // The job goes into jobs before onPrintJobQueued, so the service can look it up and write
        // its state and tag back.
        jobs.put(info.getId(), info);
        binder.onPrintJobQueued(info);
        settle();
        return info;
    }

    @Test
    public void systemJobIsQueuedAndFollowsItsEntry() throws Exception {
        PrivateQueueService.wakeToken.set(new AtomicBoolean()); // a queue pass "runs": the test sends by itself
        PrintJobInfo info = queueJob();
        JobStore queue = KeyVerifier.jobStore(service);
        // The service keeps a JSON record under the job's tag in its store; the record's
        // private_operation field is the id of the queue entry.
        String id = new JSONObject(service.store.getString(info.getTag(), "")).getString("private_operation");
        JSONObject entry = queue.getEntry(id);
        assertEquals(2, entry.getInt("pages"));
        assertEquals("Raport.pdf", entry.getString("name"));
        JSONObject options = entry.getJSONObject("input").getJSONObject("options");
        // The Android job's options reach the entry as "2 iso_a4_210x297mm color long_edge".
        assertEquals("2 iso_a4_210x297mm color long_edge", options.getInt("copies") + " " + options.getString("paper")
                + " " + options.getString("color") + " " + options.getString("duplex"));
        assertEquals(PrintJobInfo.STATE_STARTED, info.getState());

        // The entry stops retrying: the job fails; restarting it from Android resumes the entry.
        queue.scheduleFailure(id, System.currentTimeMillis(), 0, "retry_limit");
        // Waking the listeners after the entry is marked failed with reason retry_limit makes the
        // service fail the Android job.
        PrivateQueueService.runListeners();
        settle();
        assertEquals(PrintJobInfo.STATE_FAILED, info.getState());
        info.setState(PrintJobInfo.STATE_QUEUED);
        binder.onPrintJobQueued(info);
        settle();
        // optString gives "" when the field is missing, so an empty hold means the entry is no
        // longer held.
        assertEquals("", queue.getEntry(id).optString("hold"));
        assertEquals(PrintJobInfo.STATE_STARTED, info.getState());

        // The send pass delivers the entry to the computer: the job completes.
        PrintJobTransfer.processQueue(service, new AtomicBoolean());
        PrivateQueueService.runListeners();
        settle();
        // After the send pass run by hand, the computer has received the exact PDF bytes, and the
        // job's store record is now gone or empty.
        assertArrayEquals(pdf, pc.printed.get(0));
        assertEquals(PrintJobInfo.STATE_COMPLETED, info.getState());
        assertEquals("", service.store.getString(info.getTag(), ""));

        // Cancelling another job in Android cancels its entry, and the job ends cancelled.
        info = queueJob();
        id = new JSONObject(service.store.getString(info.getTag(), "")).getString("private_operation");
        // Cancelling through the binder marks the entry cancelled, ends the job cancelled and
        // empties its store record.
        binder.requestCancelPrintJob(info);
        settle();
        assertEquals("cancelled", queue.getEntry(id).getString("state"));
        assertEquals(PrintJobInfo.STATE_CANCELED, info.getState());
        assertEquals("", service.store.getString(info.getTag(), ""));
    }

    @Test
    public void printSetupHintOnlyWhileTheServiceIsDisabled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // signed in by connect()
        ShadowToast.reset();
        PrintManager printManager = activity.getSystemService(PrintManager.class);
        // Printing is reported as a present feature. PrintManager's mService is replaced by a
        // proxy that answers isPrintServiceEnabled with enabled[0], and only for QriPrintService's
        // component; every other call gives null.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        boolean[] enabled = {true};
        ReflectionHelpers.setField(printManager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IPrintManager.class}, (p, m, a) -> "isPrintServiceEnabled".equals(m.getName())
                        ? enabled[0] && QriPrintService.class.getName().equals(((android.content.ComponentName) a[0]).getClassName()) : null));
        // While the service is enabled, the task shows no toast and leaves print_setup_seen empty.
        new MainActivityTask(activity, 4).run();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.prefs.getSecret("print_setup_seen", ""));
        enabled[0] = false;
        // Once the service is disabled, the same task shows the translated setup hint and records
        // print_setup_seen.
        new MainActivityTask(activity, 4).run();
        assertEquals(L10n.translate("Pentru meniul Android Imprimare, activează serviciul din Setări. Distribuirea PDF "
                + "funcționează deja."), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.prefs.getSecret("print_setup_seen", "").isEmpty());
    }
}
