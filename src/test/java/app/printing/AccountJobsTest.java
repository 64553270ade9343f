package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.security.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ro.solvador.print.MainActivity;
import stubs.server.AppServer;
import stubs.server.Computer;

/** The account jobs against the replacement server, through the tasks MainActivity runs: bootstrap and plan, login, refresh, first-open report. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final long DAY = 86_400_000L;
    AppServer server;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        AndroidKeyStoreProvider.install();
        // Created, not resumed: onResume would start the first-open report on its own thread.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("print.server.origin");
    }

    /** What MainMenuClickListener 9 runs for the e-mail and password form. */
    JSONObject login(String password) throws Exception {
        return new PrinterSyncTask(activity, new JSONObject().put("email", "ana@example.com").put("password", password), 1).get();
    }

    @Test
    public void bootstrapStoresTheAccountAndAFreePlan() throws Exception {
        // ensureReady's onboarding step (mode 14 takes the default branch).
        assertEquals(0, new PairingStep(activity, 14).get().length());
        assertTrue(activity.prefs.getSessionInfo().getString("token").matches("iqu_[a-f0-9]{64}"));
        EntitlementInfo plan = OwnerUtils.loadPlanSnapshot(activity.prefs);
        assertEquals(plan.installationId, activity.prefs.getSecret("installation_id", ""));
        assertEquals("free", plan.plan);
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
        assertFalse(activity.prefs.getSessionInfo().has("token"));
        login("secret");
        assertEquals(user.id, activity.prefs.getSessionInfo().getString("account_id"));
        // Kept for "Autentifică din nou același cont" once the session is lost.
        assertEquals("ana@example.com", activity.prefs.getSecret("email", ""));
    }

    @Test
    public void refreshListsBothComputersAndAppliesTheDefaultPrinter() throws Exception {
        AppServer.User user = server.addAccount("ana@example.com", "secret");
        server.addComputer(user, "Office", "Laser", "Inkjet");
        Computer home = server.addComputer(user, "Home", "Mono");
        login("secret");
        String chosen = home.printers.get(0).id;
        activity.buildCredentials().postJson("/v1/printers/default", new JSONObject().put("printer_id", chosen));
        // The pair that syncQueue runs: ContextualTask 4 fetches, PrinterSyncTask 0 applies.
        JSONObject session = activity.prefs.getSessionInfo();
        JSONObject state = new ContextualTask(activity, activity.buildCredentials(), session, 4).get();
        new PrinterSyncTask(activity, session, 0).onResult(state);
        assertEquals(2, activity.documentList2.length());
        assertEquals(3, activity.pendingFiles.size());
        assertEquals(chosen, activity.accountId);
        // The devices screen marks the printer this phone chose, and no other.
        assertFalse(activity.documentList2.getJSONObject(0).getJSONArray("printers").getJSONObject(0).getBoolean("is_qri_default"));
        assertTrue(activity.documentList2.getJSONObject(1).getJSONArray("printers").getJSONObject(0).getBoolean("is_qri_default"));
        assertEquals("iso_a4_210x297mm", activity.selectedMediaId);
    }

    @Test
    public void firstOpenIsReportedAtMostOncePerDay() throws Exception {
        new PairingStep(activity, 14).get();
        long now = System.currentTimeMillis();
        // As MainActivityTask 12 calls it, with the stored session's client.
        assertEquals(DAY, PairingCodes.observeFirstOpen(activity.prefs, activity.buildCredentials(), now));
        assertTrue(activity.prefs.getSecret("first_open_public_id", "").matches("[a-f0-9]{32}"));
        server.stop();
        // Within the day nothing is sent (the server is gone, yet no failure); after it, a failure backs off 15 s.
        assertEquals(DAY - 3_600_000L, PairingCodes.observeFirstOpen(activity.prefs, activity.buildCredentials(), now + 3_600_000L));
        assertEquals(15_000L, PairingCodes.observeFirstOpen(activity.prefs, activity.buildCredentials(), now + DAY + 1));
    }
}
