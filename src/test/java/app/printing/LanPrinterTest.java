package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.security.AndroidKeyStoreProvider;
import ro.solvador.print.MainActivity;
import stubs.server.AppServer;

/**
 * Adding a printer by its address, as the address dialog runs it (LanCompatibilityTask checks,
 * PrivateQueueTask saves), against the stand-in printer (stubs/test/stubs/printer), which
 * .ci/lan-printer runs in a network namespace of its own; the app sees a Wi-Fi network on its /24.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPrinterTest {
    /** The stand-in printer "address:port", and this side's link address "address/prefix". */
    public static final String PRINTER = System.getenv("QRI_LAN_PRINTER"), LINK = System.getenv("QRI_LAN_LINK");
    AppServer server;
    MainActivity activity;
    Network network;

    /** A Wi-Fi network whose link address is on the printer's /24, as the phone would have. */
    public static Network wifiOnPrinterLink(Context context) throws IOException {
        assertNotNull("the LAN printer tests run through .ci/lan-printer, which starts the stand-in printer", PRINTER);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Robolectric's Wi-Fi network, made the active one.
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(LINK.split("/")[0]), Integer.parseInt(LINK.split("/")[1])));
        shadowOf(connectivity).setLinkProperties(network, link);
        return network;
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        network = wifiOnPrinterLink(activity);
        // A printer is added only once the phone has its identity (printOnLocalNetwork onboards first).
        new PairingStep(activity, 14).get();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("print.server.origin");
    }

    /** DialogClickListener3's "add by address": no known printer, so one query to the uri. */
    JSONObject ask(String uri) throws Exception {
        return new LanCompatibilityTask(activity, null, uri, null, network, activity.prefs.getSessionInfo()).get();
    }

    @Test
    public void printerAddedByAddressIsSavedInTheCatalog() throws Exception {
        JSONObject result = ask("ipp://" + PRINTER + "/ipp/print"), info = result.getJSONObject("info");
        assertTrue(info.getBoolean("verified") && info.getBoolean("direct_supported"));
        assertEquals("Stand-in Office Printer", info.getString("name"));
        JSONObject capabilities = info.getJSONObject("capabilities");
        assertEquals("[\"mono\",\"color\"]", capabilities.getJSONArray("color_modes").toString());
        assertEquals("[\"simplex\",\"long_edge\"]", capabilities.getJSONArray("duplex_modes").toString());
        assertEquals(99, capabilities.getInt("copies_max"));

        new PrivateQueueTask(network, activity.prefs.getSessionInfo(), null, activity).onResult(result);
        assertEquals("local_printers", activity.currentScreen);
        String id = LocalPrinterCatalog.loadPrinterList(activity.prefs).getJSONObject(0).getString("id");
        // A new store over the same preferences still holds it; removing and restoring it work.
        SealedStore again = new SealedStore(activity);
        assertTrue(LocalPrinterCatalog.findPrinterById(again, id).getBoolean("added"));
        LocalPrinterCatalog.ignorePrinters(again, new JSONArray().put(id));
        assertFalse(LocalPrinterCatalog.findPrinterById(again, id).getBoolean("added"));
        LocalPrinterCatalog.restoreRemovedPrinters(again);
        JSONObject restored = LocalPrinterCatalog.findPrinterById(new SealedStore(activity), id);
        assertTrue(restored.getBoolean("added") && !restored.getBoolean("ignored"));
        assertEquals(info.getString("uri"), restored.getJSONObject("info").getJSONObject("endpoint").getString("uri"));
    }

    @Test
    public void printerWithoutA4IsRefused() throws Exception {
        JSONObject printer = ask("ipp://" + PRINTER + "/ipp/letter");
        // No colour mode works without A4 paper, so the capabilities list none, and no job paper can be chosen.
        assertEquals(0, printer.getJSONObject("info").getJSONObject("capabilities").getJSONArray("color_modes").length());
        PrintException refused = assertThrows(PrintException.class,
                () -> LocalPrinterCatalog.resolveIppOptions(printer, new JSONObject().put("paper", "a4")));
        assertEquals("lan_media_unsupported", refused.detail);
    }

    @Test
    public void addressOutsideTheNetworkIsRefusedBeforeAnyPacket() throws Exception {
        // The same private /16, one /24 further: not on the link, so no socket is opened for it.
        byte[] outside = InetAddress.getByName(PRINTER.split(":")[0]).getAddress();
        outside[2]++;
        String uri = "ipp://" + InetAddress.getByAddress(outside).getHostAddress() + ":631/ipp/print";
        assertEquals("lan_address_outside_network", assertThrows(IOException.class, () -> ask(uri)).getMessage());
        assertEquals(0, shadowOf(network).boundSocketCount());
        assertEquals("lan_endpoint_rejected",
                assertThrows(IllegalArgumentException.class, () -> ask("ipp://127.0.0.1:631/ipp/print")).getMessage());
    }
}
