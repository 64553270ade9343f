/*
 * Drives billing, access codes, the legal dialog and printer reports through a real MainActivity
 * against an AppServer instance. Before each test, signIn starts the server, publishes its origin,
 * installs the keystore provider and builds the activity. It then bootstraps an account with an
 * empty token and stores it in activity.prefs, so every test starts signed in on the free plan.
 * settle pumps PurchaseManager's executor and the main looper so asynchronous billing results are
 * applied before the test asserts. stop removes any installed PaidPlayStore, so a paid store never
 * leaks into the next test.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import app.legal.LegalDocs;
import app.security.AndroidKeyStoreProvider;
import com.android.billingclient.api.PaidPlayStore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import ro.solvador.print.MainActivity;
import stubs.server.AppServer;

/** Plan, Play purchase and restore, access code, legal documents and printer report against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    AppServer server;
    MainActivity activity;
    PurchaseManager billing;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bootstrap proof is 64 hex characters ("ab" repeated 32 times), and the answer
        // becomes the stored session that later calls read their token from.
        activity.prefs.storeAccount(new ApiClient(server.origin, "").postJson("/v2/mobile/bootstrap",
                new JSONObject().put("proof", "ab".repeat(32)).put("name", "Android · test").put("version", "1.1.1")));
        billing = activity.getPrinterHelper();
    }

    @After
    public void stop() {
        PaidPlayStore.uninstall();
        server.stop();
        System.clearProperty("print.server.origin");
    }

    /** Lets the billing worker and the main thread run until both are idle. */
    void settle() throws Exception {
        // Each round waits until a no-op submitted to the billing executor has run, then runs
        // whatever is queued on the main looper. Twenty rounds let work that passes back and forth
        // between the two threads finish several hand-offs.
        for (int i = 0; i < 20; i++) {
            PurchaseManager.EXECUTOR.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    EntitlementInfo plan() {
        return OwnerUtils.loadPlanSnapshot(activity.prefs);
    }

    @Test
    public void unpaidPlanCheckEndsFreeAndUnavailable() throws Exception {
        // With no PaidPlayStore installed, the check has no product to offer, so it must fall back
        // to the free plan with a limit of 10.
        billing.verifySubscription(false, false);
        settle();
        assertEquals("free", plan().plan);
        assertEquals(10, plan().limit);
        assertFalse(billing.productDetails.available);
        assertEquals(PurchaseManager.errorMessage(3), billing.statusText);
        // Buying while unpaid launches nothing: no product, so the plan and the message stay.
        new ActionClickListener(activity, 17).onClick(null);
        assertFalse(billing.connecting);
        assertEquals(PurchaseManager.errorMessage(3), billing.statusText);
        assertFalse(plan().isPremium());
    }

    @Test
    public void paidPurchaseIsVerifiedByTheServerWhichRefusesIt() throws Exception {
        PaidPlayStore play = PaidPlayStore.install();
        play.owned.add(PaidPlayStore.purchase("play-token-1", 1));
        billing.verifySubscription(false, false);
        settle();
        // The server refuses the owned purchase. No token may stay pending, so nothing is retried
        // later and the plan stays free.
        assertEquals(ErrorMessages.forCode("billing_purchase_invalid"), billing.statusText);
        assertTrue(billing.pendingTokens.isEmpty());
        assertFalse(plan().isPremium());
    }

    @Test
    public void restoreWithoutPurchaseSaysSoAndARefusedRestoreShowsWhy() throws Exception {
        PaidPlayStore play = PaidPlayStore.install();
        // A restore with an empty store ends with the verifySubscription flag cleared and the
        // billing_unavailable message.
        billing.verifySubscription(true, true);
        settle();
        assertFalse(billing.verifySubscription);
        assertEquals(ErrorMessages.forCode("billing_unavailable"), billing.statusText);
        // Adding an owned purchase to the same store makes the second restore reach the server,
        // which refuses it. The restoring flag must still be cleared.
        play.owned.add(PaidPlayStore.purchase("play-token-2", 1));
        billing.verifySubscription(true, true);
        settle();
        assertFalse(billing.restoring);
        assertEquals(ErrorMessages.forCode("billing_purchase_invalid"), billing.statusText);
        assertFalse(plan().isPremium());
    }

    @Test
    public void accessCodeIsCheckedLocallyThenByTheServer() throws Exception {
        AccessCodeState request = new AccessCodeState();
        request.store = activity.prefs;
        request.client = new ApiClient(server.origin, activity.prefs.getSessionInfo().getString("token"));
        request.deviceName = "Android · test";
        request.session = activity.prefs.getSessionInfo();
        try {
            request.submitAccessCode("0123456789abcdef");
            fail();
        } catch (IllegalArgumentException tooShortSoNoRequest) {
            // A 16-character code fails the local check with IllegalArgumentException, so no
            // request is made. Its message names the required length of 32.
            assertTrue(AccessCodeState.errorMessage(tooShortSoNoRequest).contains("32"));
        }
        assertTrue(request.checkAvailability());
        try {
            // 32 characters in mixed case pass the local check, so this one does reach the server.
            request.submitAccessCode("0123456789abcdef0123456789ABCDEF");
            fail();
        } catch (HttpStatusException refused) {
            // The server makes no codes, so it answers each as a wrong one (403).
            assertEquals(403, refused.statusCode);
        }
        // A fresh plan fetch after the refused code must still report a plan that is not premium.
        assertFalse(OwnerUtils.refreshPlan(activity.prefs, (ApiClient) request.client, "Android · test").isPremium());
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals text exactly. It returns
     * the first match in child order, or null when no view matches.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            Button found = button(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void legalDialogOpensOnlyPublishedDocuments() throws Exception {
        activity.showTermsDialog();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Button terms = button(root, "Termeni și condiții");
        // The documents are fetched from /v1/legal on the dialog's own worker.
        for (int i = 0; i < 100 && terms.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        terms.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://print.example/terms", opened.getDataString());
        // isDocumentUrl refuses plain http, a host that only starts with print.example, and a URL
        // carrying user info before the host.
        assertFalse(LegalDocs.isDocumentUrl("http://print.example/terms"));
        assertFalse(LegalDocs.isDocumentUrl("https://print.example.evil.test/terms"));
        assertFalse(LegalDocs.isDocumentUrl("https://someone@print.example/terms"));
    }

    @Test
    public void printerReportReachesTheServer() throws Exception {
        JSONObject report = new JSONObject().put("report_id", "r1").put("diagnostic", new JSONObject().put("failure", "lan_timeout"));
        // reportSending is raised as if a send were in progress. run() executes on this thread and
        // must lower it again when it finishes.
        activity.reportSending.set(true);
        new DispatchTask(activity, report, activity.prefs.getSessionInfo(), 3).run();
        assertFalse(activity.reportSending.get());
        assertEquals(1, server.reports.size());
        // The server's stored report carries a 32-character lowercase hex id, not the "r1" put in
        // the report, while the diagnostic arrives unchanged.
        assertTrue(server.reports.get(0).getString("report_id").matches("[a-f0-9]{32}"));
        assertEquals("lan_timeout", server.reports.get(0).getJSONObject("diagnostic").getString("failure"));
    }
}
