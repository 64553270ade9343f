/*
 * Starts MainActivity against an AppServer and checks the first-run choice, the signed-in send
 * screen with its navigation bar, and switching the UI language. start() installs the keystore
 * provider and points the app at the server, and signedIn() saves a login for an account with one
 * computer before building the activity. texts, await and click read the shown TextViews and idle
 * the main looper for up to 20 s. The controller is kept, because the language test needs the
 * recreated activity that it returns.
 */
package ro.solvador.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.printing.ApiClient;
import app.printing.SealedStore;
import app.security.AndroidKeyStoreProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.AppServer;

/** MainActivity as the app starts: the first screens, the navigation bar and the UI language. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    AppServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        server = new AppServer(0);
        System.setProperty("print.server.origin", server.origin);
        AndroidKeyStoreProvider.install();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("print.server.origin");
    }

    /**
     * Collects TextViews depth-first in layout order. isShown() leaves out any view that has a
     * hidden ancestor.
     */
    static List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView && view.isShown()) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The texts on screen once the text is among them (background work given up to 20 s). */
    static List<String> await(MainActivity activity, String text) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // Re-reads all shown texts every 50 ms, because background work may post screens later. A
        // text matches only if it is exactly equal, not a substring.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            shown.clear();
            for (TextView t : texts(activity.getWindow().getDecorView(), new ArrayList<>())) shown.add(t.getText().toString());
            if (shown.contains(text)) return shown;
        }
        // After 20 s the error names the missing text, the current screen and the texts last seen.
        throw new AssertionError("no " + text + " in " + activity.currentScreen + " " + shown);
    }

    /**
     * Clicks the first TextView whose text is exactly equal, or its nearest ancestor with a click
     * listener, then drains the looper once.
     */
    static void click(MainActivity activity, String text) throws InterruptedException {
        await(activity, text);
        for (TextView t : texts(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().equals(text)) {
                View v = t;
                while (!v.hasOnClickListeners()) v = (View) v.getParent();
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
    }

    /**
     * The login must be saved before setup() so the activity starts signed in. The controller is
     * kept for recreate() and for reading the recreated activity.
     */
    MainActivity signedIn() throws Exception {
        server.addComputer(server.addAccount("ana@example.com", "secret"), "PC Birou", "Office Laser");
        new SealedStore(RuntimeEnvironment.getApplication()).saveLogin(new ApiClient(server.origin, "").postJson("/v1/auth/login",
                new JSONObject().put("email", "ana@example.com").put("password", "secret")));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void firstStartOffersThreeChoicesAndLaterOpensThePrivateQueue() throws Exception {
        // With no login stored, the first screen asks how to print and offers three choices.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = await(activity, "Cum vrei să printezi?");
        assertTrue(shown.containsAll(List.of("Direct la imprimantă", "Prin calculator", "Mai târziu")));
        // Mai târziu opens the private queue without any pairing.
        click(activity, "Mai târziu");
        assertEquals("private_queue", activity.currentScreen);
        click(activity, "Înapoi la conectare");
        await(activity, "Cum vrei să printezi?");
        // Closing a pairing in progress drops the saved request, and the choice is back.
        activity.prefs.put2("pending_pairing", "{}");
        // Changing prefs does not redraw the screen, so renderScreen() is called to show the
        // pairing-in-progress state.
        activity.renderScreen();
        click(activity, "Închide asocierea");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity, "Cum vrei să printezi?");
    }

    @Test
    public void sendScreenShowsThePrinterCardAndTheNavigationBarMoves() throws Exception {
        MainActivity activity = signedIn();
        List<String> shown = await(activity, "Office Laser");
        assertTrue(shown.containsAll(List.of("PC Birou", "Calculator conectat")));
        // The connection detail's full sentence is found by tag and read from its content
        // description.
        assertEquals("Calculator conectat. Totul este pregătit pentru printare.",
                activity.getWindow().getDecorView().findViewWithTag("connection-detail").getContentDescription());
        activity.getWindow().getDecorView().findViewWithTag("nav-history").performClick();
        await(activity, "Documentele tale și starea trimiterii.");
        activity.getWindow().getDecorView().findViewWithTag("nav-settings").performClick();
        await(activity, "Limba aplicației");
        // The component licences come from the app's assets.
        click(activity, "Licențe componente");
        // Joins the text of every shown TextView in the licence dialog, so both names can be found
        // anywhere in it.
        StringBuilder notices = new StringBuilder();
        for (TextView t : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) notices.append(t.getText());
        assertTrue(notices.indexOf("ZXing Android Embedded") >= 0 && notices.indexOf("Apache License") >= 0);
        ShadowDialog.getLatestDialog().dismiss();
        activity.getWindow().getDecorView().findViewWithTag("nav-send").performClick();
        await(activity, "Office Laser");
    }

    @Test
    public void languageChoiceRedrawsTheScreen() throws Exception {
        // Opens settings from the navigation bar before choosing a language.
        signedIn().getWindow().getDecorView().findViewWithTag("nav-settings").performClick();
        choose("Limba aplicației", "de");
        // The activity is recreated: the new one shows the choice, translated resources in German
        // (the app ships no German qri_ translations, the framework's strings stand in) and the
        // source text where no translation exists.
        MainActivity redrawn = controller.get();
        assertTrue(await(redrawn, "Deutsch").containsAll(List.of("Limba aplicației", "Setări")));
        assertEquals("de", L10n.effectiveLanguage(redrawn));
        assertEquals("Abbrechen", L10n.localizedResources(redrawn).getString(android.R.string.cancel));
        assertEquals("Calculatoare", L10n.t("Calculatoare"));
        // English ships its texts and plurals, and the choice outlives a recreated activity.
        choose("Limba aplicației", "en");
        // Recreating the activity again must keep English, which shows that the choice is stored
        // rather than held by the activity.
        assertTrue(await(controller.recreate().get(), "Settings").contains("App language"));
        // With English chosen, three pages use the English plural; after switching back to
        // Romanian, the same call gives "3 pagini".
        assertEquals("3 pages", L10n.plural(" pagini", R.plurals.pages, 3));
        choose("App language", "ro");
        assertTrue(await(controller.get(), "Setări").contains("Limba aplicației"));
        assertEquals("3 pagini", L10n.plural(" pagini", R.plurals.pages, 3));
    }

    void choose(String row, String language) throws InterruptedException {
        click(controller.get(), row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, Arrays.asList(L10n.languageCodes).indexOf(language), 0);
        ShadowLooper.idleMainLooper();
    }
}
