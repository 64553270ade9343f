package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.security.AndroidKeyStoreProvider;

/**
 * Adding a printer by its address, against the stand-in printer (stubs/test/stubs/printer), which
 * .ci/lan-printer runs in a network namespace of its own; the app sees a Wi-Fi network on its /24.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPrinterTest {
    /** The stand-in printer "address:port", and this side's link address "address/prefix". */
    static final String PRINTER = System.getenv("QRI_LAN_PRINTER"), LINK = System.getenv("QRI_LAN_LINK");
    Context context;
    Network network;

    /** A Wi-Fi network whose link address is on the printer's /24, as the phone would have. */
    public static Network wifiOnPrinterLink(Context context) throws IOException {
        assertNotNull("the LAN printer tests run through .ci/lan-printer, which starts the stand-in printer", PRINTER);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(77);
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
        context = RuntimeEnvironment.getApplication();
        network = wifiOnPrinterLink(context);
    }

    PrinterCapabilities ask(String uri) throws IOException {
        try (LanIppTransport transport = new LanIppTransport(context, network, Long.MAX_VALUE)) {
            return new IppClient(transport, null).getPrinterInfo(EndpointAddress.parse(uri));
        }
    }

    @Test
    public void printerAddedByAddressIsSavedInTheCatalog() throws Exception {
        JSONObject info = ask("ipp://" + PRINTER + "/ipp/print").toJson();
        assertTrue(info.getBoolean("verified") && info.getBoolean("direct_supported"));
        assertEquals("Stand-in Office Printer", info.getString("name"));
        JSONObject capabilities = info.getJSONObject("capabilities");
        assertEquals("[\"mono\",\"color\"]", capabilities.getJSONArray("color_modes").toString());
        assertEquals("[\"simplex\",\"long_edge\"]", capabilities.getJSONArray("duplex_modes").toString());
        assertEquals(99, capabilities.getInt("copies_max"));

        SealedStore store = new SealedStore(context);
        JSONObject owner = store.getSessionInfo();
        String id = LocalPrinterCatalog.upsertPrinter(network.getNetworkHandle(), store, info, null, owner).getString("id");
        LocalPrinterCatalog.addPrinter(store, id, null);
        // A new store over the same preferences still holds it; removing and restoring it work.
        SealedStore again = new SealedStore(context);
        assertTrue(LocalPrinterCatalog.findPrinterById(again, id).getBoolean("added"));
        LocalPrinterCatalog.ignorePrinters(again, new JSONArray().put(id));
        assertFalse(LocalPrinterCatalog.findPrinterById(again, id).getBoolean("added"));
        LocalPrinterCatalog.restoreRemovedPrinters(again);
        JSONObject restored = LocalPrinterCatalog.findPrinterById(new SealedStore(context), id);
        assertTrue(restored.getBoolean("added") && !restored.getBoolean("ignored"));
        assertEquals(info.getString("uri"), restored.getJSONObject("info").getJSONObject("endpoint").getString("uri"));
    }

    @Test
    public void printerWithoutA4IsRefused() throws Exception {
        PrinterCapabilities printer = ask("ipp://" + PRINTER + "/ipp/letter");
        // No colour mode works without A4 paper, so the capabilities list none.
        assertEquals(0, printer.toJson().getJSONObject("capabilities").getJSONArray("color_modes").length());
        try {
            PrinterCapabilities2.selectFormat(printer, new JSONObject().put("color", "mono").put("duplex", "simplex"));
            fail();
        } catch (PrintException expected) {
            assertEquals("lan_media_unsupported", expected.detail);
        }
    }

    @Test
    public void addressOutsideTheNetworkIsRefusedBeforeAnyPacket() throws Exception {
        // The same private /16, one /24 further: not on the link, so no socket is opened for it.
        byte[] outside = InetAddress.getByName(PRINTER.split(":")[0]).getAddress();
        outside[2]++;
        try {
            ask("ipp://" + InetAddress.getByAddress(outside).getHostAddress() + ":631/ipp/print");
            fail();
        } catch (IOException expected) {
            assertEquals("lan_address_outside_network", expected.getMessage());
        }
        assertEquals(0, shadowOf(network).boundSocketCount());
        try {
            EndpointAddress.parse("ipp://127.0.0.1:631/ipp/print");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("lan_endpoint_rejected", expected.getMessage());
        }
    }
}
