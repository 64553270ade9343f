package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.security.AndroidKeyStoreProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.AppServer;
import stubs.server.Computer;

/** The account jobs against the replacement server: bootstrap and plan, login, refresh, first-open report. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final long DAY = 86_400_000L;
    AppServer server;
    SealedStore store;

    @Before
    public void start() throws Exception {
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        AndroidKeyStoreProvider.install();
        store = new SealedStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("print.server.origin");
    }

    DirectShareClient client() {
        JSONObject session = store.getSessionInfo();
        return new DirectShareClient(session.optString("origin"), session.optString("token"));
    }

    void bootstrap() throws Exception {
        store.storeAccount(client().postJson("/v2/mobile/bootstrap", new JSONObject()
                .put("proof", LocalIntakeUtils.generateToken()).put("name", "Pixel").put("version", "1.1.1")));
    }

    JSONObject login(String password) throws Exception {
        return client().postJson("/v1/auth/login", new JSONObject().put("email", "ana@example.com").put("password", password));
    }

    @Test
    public void bootstrapStoresTheAccountAndAFreePlan() throws Exception {
        bootstrap();
        OwnerUtils.activatePlan(store, client());
        EntitlementInfo plan = OwnerUtils.refreshPlan(store, client(), "Pixel");
        assertEquals(plan.installationId, store.getSecret("installation_id", ""));
        assertEquals("free", OwnerUtils.loadPlanSnapshot(store).plan);
        QuotaStatus quota = PrinterUtils.evaluateQuota(plan, System.currentTimeMillis());
        assertTrue(quota.known);
        assertEquals(AppServer.FREE_PAGES, quota.remaining);
    }

    @Test
    public void wrongPasswordIsTheServersErrorAndNothingIsStored() throws Exception {
        AppServer.User user = server.addAccount("ana@example.com", "secret");
        HttpStatusException error = assertThrows(HttpStatusException.class, () -> login("wrong"));
        // The JDK's HttpURLConnection drops a 401 body in streaming mode, so only the status is seen here.
        assertEquals(401, error.statusCode);
        assertFalse(store.getSessionInfo().has("token"));
        store.saveLogin(login("secret"));
        assertEquals(user.id, store.getSessionInfo().getString("account_id"));
    }

    @Test
    public void refreshListsBothComputersAndAppliesTheDefaultPrinter() throws Exception {
        AppServer.User user = server.addAccount("ana@example.com", "secret");
        server.addComputer(user, "Office", "Laser", "Inkjet");
        Computer home = server.addComputer(user, "Home", "Mono");
        store.saveLogin(login("secret"));
        String chosen = home.printers.get(0).id;
        client().postJson("/v1/printers/default", new JSONObject().put("printer_id", chosen));
        JSONArray devices = client().getJson("/v1/devices").getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals(2, devices.getJSONObject(0).getJSONArray("printers").length());
        LocalPrinterCatalog.saveSnapshot(store, store.getSessionInfo(), client().getJson("/v1/printers/default"), 0);
        JSONObject applied = JobStore.lastPrinter(store, LocalPrinterCatalog.listPrinters(store, true));
        assertEquals(chosen, applied.getString("id"));
        assertEquals("iso_a4_210x297mm", applied.getJSONObject("capabilities").getJSONObject("defaults").getString("media_id"));
    }

    @Test
    public void firstOpenIsReportedAtMostOncePerDay() throws Exception {
        bootstrap();
        long now = System.currentTimeMillis();
        assertEquals(DAY, PairingCodes.observeFirstOpen(store, client(), now));
        assertTrue(store.getSecret("first_open_public_id", "").matches("[a-f0-9]{32}"));
        server.stop();
        // Within the day nothing is sent (the server is gone, yet no failure); after it, a failure backs off 15 s.
        assertEquals(DAY - 3_600_000L, PairingCodes.observeFirstOpen(store, client(), now + 3_600_000L));
        assertEquals(15_000L, PairingCodes.observeFirstOpen(store, client(), now + DAY + 1));
    }
}
