/*
 * Checks that LanHintUtil.fetchPrinters returns the LAN printers a paired computer reports through
 * the AppServer instance, and returns none once that computer's answer is forged. The test builds
 * its setup in order: keystore provider, boot count, server and origin property, a computer with
 * one printer, and a phone paired to it with a refreshed plan. Then it makes an active Wi-Fi
 * network that is not a VPN. Last, it fetches the device list that fetchPrinters receives. stop
 * shuts the server and clears the property after the test.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.security.AndroidKeyStoreProvider;
import stubs.server.AppServer;
import stubs.server.Computer;

/** The printers a paired computer sees, asked through the replacement server's /v2/lan/hints. */
@RunWith(RobolectricTestRunner.class)
public class LanHintTest {
    AppServer server;

    @After
    public void stop() {
        server.stop();
        System.clearProperty("print.server.origin");
    }

    @Test
    public void computerPrintersAreFetchedAndAForgedAnswerIsRefused() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        Computer pc = server.addComputer(null, "PC Birou", "Office Laser");
        // printer_key is 64 hex characters. The uuid, make_model and media_default fields are
        // present with JSON null values, not left out.
        pc.lanPrinters.put(new JSONObject().put("printer_key", "ab".repeat(32)).put("name", "Office").put("address", "10.77.0.2")
                .put("uri", "ipp://10.77.0.2:631/ipp/print").put("printer_uuid", JSONObject.NULL).put("make_model", JSONObject.NULL)
                .put("media_default", JSONObject.NULL));
        // pairPhone returns the phone's store, whose session token authorizes the calls below.
        SealedStore store = PrivateQueueTest.pairPhone(app, server, pc);
        OwnerUtils.refreshPlan(store, new ApiClient(server.origin, store.getSessionInfo().getString("token")), "Phone");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Robolectric's Wi-Fi network, made the active one: the default one's handle is 0, which no real network has.
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        // The network's capabilities report Wi-Fi transport and no VPN, and they are attached to
        // the active network on the next lines.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The device list is fetched with the paired session's token, so it includes the computer
        // added above.
        JSONArray devices = new ApiClient(server.origin, store.getSessionInfo().getString("token")).getJson("/v1/devices").getJSONArray("devices");
        // It runs on a worker thread only.
        assertEquals("Office", CompletableFuture.supplyAsync(() -> LanHintUtil.fetchPrinters(app, store, devices)).get()
                .getJSONObject(0).getString("name"));
        // A new request (the mailbox forgotten) answered under another key: nothing is taken.
        store.put2("local_hint_mailbox_v1", "{}");
        // The computer now answers under another key. The expected empty array shows that a
        // refused answer yields no printers rather than an exception.
        pc.forgeHints = true;
        // Run through supplyAsync again, so the call stays off the test thread.
        assertEquals(0, CompletableFuture.supplyAsync(() -> LanHintUtil.fetchPrinters(app, store, devices)).get().length());
    }
}
