/*
 * Drives MainActivity signed in to an AppServer account that owns one computer with a printer. The
 * main looper is paused, so UI work runs only when a step idles it. signIn() marks the network
 * online, points the app at the server and saves a login before any activity is built. waitFor,
 * find, until and click poll the view tree and drain the looper for up to 20 s per step. The tests
 * walk the screens from their buttons, queue a shared PDF and follow its notification, list
 * printers reported through NSD, and send a studio document with its copies and duplex.
 */
package ro.solvador.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.ext.SdkExtensions;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import app.printing.ApiClient;
import app.printing.DocumentImportTest;
import app.printing.JobStore;
import app.printing.KeyVerifier;
import app.printing.LanPrinterTest;
import app.printing.PrivateQueueTest;
import app.printing.SealedStore;
import app.printing.SecretKeyHolder;
import app.printing.SessionRegistry;
import app.security.AndroidKeyStoreProvider;
import stubs.server.AppServer;
import stubs.server.Computer;

/**
 * The app as it starts, signed in to the replacement server with a computer on the account: each
 * screen opens from its button, and a shared PDF reaches the printer picker and the queue.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityScreensTest {
    AppServer server;
    Computer pc;
    /**
     * Set by each test once it builds the activity. waitFor reads it for the fallback view tree
     * and for currentScreen in its failure message.
     */
    MainActivity activity;

    @Before
    public void signIn() throws Exception {
        AndroidKeyStoreProvider.install();
        // Without the internet capability on the active network, the phone would not appear online
        // to the app.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        pc = server.addComputer(server.addAccount("ana@example.com", "secret"), "PC Birou", "Office Laser");
        // The login response is saved before the activity is built, so the activity starts signed
        // in and fetches this account's computer.
        new SealedStore(RuntimeEnvironment.getApplication()).saveLogin(new ApiClient(server.origin, "").postJson("/v1/auth/login",
                new JSONObject().put("email", "ana@example.com").put("password", "secret")));
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("print.server.origin");
    }

    /** Waits until a view of the activity or of the open dialog shows the text, and returns it. */
    View waitFor(String text) throws InterruptedException {
        // Collects the labels seen on the last pass only, so a timeout message lists what was on
        // screen at the end.
        StringBuilder shown = new StringBuilder();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // An open dialog is searched instead of the activity, so texts under a dialog are not
            // matched while it is showing.
            View found = find(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), text, shown.delete(0, shown.length()));
            if (found != null) return found;
        }
        // After 20 s without a match, the message names the text, the current screen and the
        // labels last seen.
        throw new AssertionError("not shown: " + text + " on " + activity.currentScreen + shown);
    }

    /**
     * Depth-first search that returns the first visible view whose text plus content description
     * contains the text. An invisible view hides its whole subtree.
     */
    static View find(View view, String text, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : "";
        if ((label + "" + view.getContentDescription()).contains(text)) return view;
        // Only non-matching TextViews are recorded, separated by " | ".
        if (view instanceof TextView) shown.append(" | ").append(label);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, shown);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Checks the condition before each idle and fails the test with an assertion once 20 s have
     * passed without it holding.
     */
    void until(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.call(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The matched view may be a label inside a row, so the click goes to its nearest ancestor with
     * a click listener, and the looper is then drained.
     */
    void click(String text) throws InterruptedException {
        View view = waitFor(text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachScreenOpensFromItsButton() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The printer card on the start screen leads to the printer list.
        click("Office Laser");
        waitFor("Imprimantele tale");
        waitFor("Office Laser");
        click("Setări");
        waitFor("Limba aplicației");
        click("Termeni și confidențialitate");
        waitFor("Consultă documentele publicate");
        waitFor("Termeni și condiții");
        // The terms dialog must be closed, or waitFor would keep searching it instead of the
        // activity.
        ShadowDialog.getLatestDialog().dismiss();
        click("Calculatoare");
        waitFor("PC Birou");
        waitFor("Office Laser");
        click("Înapoi");
        click("Planul meu");
        waitFor("Plan Free");
        // A new account shows its full allowance, for example 50 / 50 if FREE_PAGES were 50, and
        // 47 / 50 after the three pages used below.
        waitFor("Pagini rămase: " + AppServer.FREE_PAGES + " / " + AppServer.FREE_PAGES);
        // Pages used since show at once after "Actualizează utilizarea".
        server.usePages(activity.prefs.getSessionInfo().getString("token"), 3);
        click("Actualizează utilizarea");
        waitFor("Pagini rămase: " + (AppServer.FREE_PAGES - 3) + " / " + AppServer.FREE_PAGES);
        click("Înapoi");
        click("Imprimante în rețeaua locală");
        waitFor("Căutarea se oprește automat după 20 secunde.");
        click("Înapoi");
        click("Setări");
        click("Cum funcționează");
        waitFor("1. Conectează calculatorul");
    }

    @Test
    public void sharedPdfIsQueuedForTheChosenPrinter() throws Exception {
        // The permission lets the queue post the notification that the end of the test follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        waitFor("Office Laser");
        // A share intent with a two-page PDF stream reaches the running activity as a new intent,
        // which opens the printer choice.
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, DocumentImportTest.share("Raport.pdf", DocumentImportTest.pdf(2))));
        click("Printează aici");
        // Queuing happens off the main thread, so the test polls until the entry exists.
        until(() -> KeyVerifier.getInstance(activity).entries().length() > 0);
        JSONArray queued = KeyVerifier.getInstance(activity).entries();
        assertEquals(1, queued.length());
        assertEquals("Raport.pdf", queued.getJSONObject(0).getString("name"));
        // The target records the id of the computer's first printer.
        assertEquals(pc.printers.get(0).id, queued.getJSONObject(0).getJSONObject("target").getString("printer_id"));
        // The queue's notification opens the private queue, which lists the document.
        ShadowNotificationManager notices = shadowOf(activity.getSystemService(NotificationManager.class));
        until(() -> notices.size() > 0);
        // The notification's content intent is replayed as a new intent, and it must lead to the
        // private_queue screen listing the document.
        app.newIntent(shadowOf(notices.getAllNotifications().get(0).contentIntent).getSavedIntent());
        waitFor("Raport.pdf");
        assertEquals("private_queue", activity.currentScreen);
    }

    /**
     * A LAN search finds two of the stand-in printers (see LanPrinterTest) through NSD, as on a phone
     * with extension 3, and keeps them listed, each with its "Folosește", once the search ends.
     */
    @Test
    public void printersFoundByTheLanSearchStayListed() throws Exception {
        // Sets up Wi-Fi on the printer's link as LanPrinterTest does, so the search has a local
        // network to run on.
        LanPrinterTest.wifiOnPrinterLink(RuntimeEnvironment.getApplication());
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        // Together with BOOT_COUNT above, this gives the run extension level 3, as the test's
        // description calls for.
        ReflectionHelpers.setStaticField(SdkExtensions.class, "T_EXTENSION_INT", 3);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click("Office Laser");
        click("Caută imprimante");
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(NsdManager.class));
        // Two services on the same host and port, told apart only by their rp attribute, ipp/print
        // and ipp/raster.
        for (String path : new String[] {"print", "raster"}) {
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName(path);
            service.setServiceType("_ipp._tcp.");
            // LanPrinterTest.PRINTER is host:port; the two halves fill the service's host and
            // port.
            service.setHost(InetAddress.getByName(LanPrinterTest.PRINTER.split(":")[0]));
            service.setPort(Integer.parseInt(LanPrinterTest.PRINTER.split(":")[1]));
            service.setAttribute("rp", "ipp/" + path);
            // Each service goes through the first discovery listener for _ipp._tcp. and is then
            // resolved through its own resolve listener, as NSD would report it.
            nsd.getDiscoveryListeners("_ipp._tcp.").get(0).onServiceFound(service);
            nsd.getResolveListeners(service).get(0).onServiceResolved(service);
        }
        until(() -> activity.lanDiscovery.found.size() == 2);
        // Advances the paused looper's clock by 20 s, so the search's automatic stop runs and the
        // list must survive it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("Imprimante găsite: 2");
        ArrayList<View> use = new ArrayList<>();
        // One Folosește button per found printer proves both rows stayed after the search ended.
        activity.getWindow().getDecorView().findViewsWithText(use, "Folosește", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, use.size());
    }

    /** A document made in the studio is a manual choice: sent with 2 copies, two-sided, the computer's job has both. */
    @Test
    public void studioDocumentReachesTheComputerWithItsCopiesAndSides() throws Exception {
        // Pairs this phone to the account's computer and clears pending_pairing, since a null
        // value removes the stored entry.
        PrivateQueueTest.pairPhone(RuntimeEnvironment.getApplication(), server, pc).put2("pending_pairing", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("Office Laser");
        // Delivers the studio result as a token from SessionRegistry for a registered two-page
        // document, as the studio screen would hand it back.
        activity.onActivityResult(2461, Activity.RESULT_OK, new Intent().putExtra("studio_token",
                SessionRegistry.register(new SecretKeyHolder(2, "Studio.pdf", DocumentImportTest.pdf(2)))));
        // One click on Mai multe exemplare yields the 2 copies asserted at the end. The duplex
        // view is then clicked directly.
        click("Mai multe exemplare");
        waitFor("Față-verso").performClick();
        click("Printează aici");
        JobStore queue = KeyVerifier.getInstance(activity);
        // Polls until the first entry is delivered, so its remote record holds the job as the
        // computer received it.
        until(() -> queue.entries().length() > 0 && "delivered".equals(queue.entries().getJSONObject(0).getString("state")));
        JSONObject job = queue.entries().getJSONObject(0).getJSONObject("remote");
        // The copies count and the duplex value are checked in one string, for example "2
        // long_edge".
        assertEquals("2 long_edge", job.getInt("copies") + " " + job.getString("duplex"));
        assertEquals(1, pc.printed.size());
    }
}
