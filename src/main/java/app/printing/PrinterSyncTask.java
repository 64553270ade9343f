/*
 * Does the background and result work for two main-screen requests. get() either logs in, refusing
 * a different account than the one already stored on the phone, or refreshes the connection and
 * hides printers unused for 30 days before building the UI state. onResult takes that state,
 * records sync times, rebuilds the list of printers, picks the remembered printer and its default
 * media, and redraws only when something changed. Both share the activity and the request given at
 * construction.
 */
package app.printing;

import android.os.SystemClock;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PrinterSyncTask implements JsonCallback, JsonSupplier {
    public final int action;
    public final MainActivity activity;
    public final JSONObject request;

    public PrinterSyncTask(MainActivity activity, JSONObject request, int action) {
        this.action = action;
        this.activity = activity;
        this.request = request;
    }

    /**
     * Action 1 is the login path; every other value is the refresh path.
     */
    @Override
    public JSONObject get() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (this.action) {
            case 1: {
                MainActivity mainActivity = this.activity;
                // The login is posted to the stored origin, or to the server default when none is
                // stored, with an empty token because no session exists yet.
                JSONObject response = new DirectShareClient(mainActivity.prefs.getSecret("origin", ServerConfig.origin()), "").postJson("/v1/auth/login", this.request);
                String secret = mainActivity.prefs.getSecret("account_id", "");
                // A phone already bound to an account may only log in to that same account.
                if (!secret.isEmpty() && !secret.equals(response.getJSONObject("user").getString("id"))) {
                    throw new IOException(L10n.translate("Folosește același cont pentru a păstra identitatea și planul acestui telefon."));
                }
                // Saved only after the account check passes, so a refused login leaves the stored
                // session as it was.
                mainActivity.prefs.saveLogin(response);
                return response;
            }
            default: {
                MainActivity mainActivity = this.activity;
                // The first buildUiState result is thrown away; the state is built again at the
                // end so it reflects any printers hidden below.
                JobStore.verifyConnection(this.request, mainActivity.prefs.getSessionInfo());
                mainActivity.buildUiState();
                JSONObject catalog = LocalPrinterCatalog.listPrinters(mainActivity.prefs, true);
                JSONArray printers = catalog == null ? null : catalog.optJSONArray("printers");
                // A null catalog or a missing printers array skips the loop.
                for (int i = 0; printers != null && i < printers.length(); i++) {
                    if (printers.getJSONObject(i).optBoolean("unused_30_days")) {
                        PrinterUtils.hidePrinterAliases(mainActivity.prefs, printers.getJSONObject(i));
                    }
                }
                return mainActivity.buildUiState();
            }
        }
    }

    @Override
    public void onResult(final JSONObject state) throws JSONException {
        MainActivity mainActivity = this.activity;
        ArrayList arrayList = mainActivity.pendingFiles;
        // The comparison runs before the new key is stored, which is why the order of these two
        // lines matters; a missing _ui_key counts as "".
        boolean uiKeyChanged = !mainActivity.scanResult.equals(state.optString("_ui_key"));
        mainActivity.scanResult = state.optString("_ui_key");
        mainActivity.lastRefreshTime = SystemClock.elapsedRealtime();
        mainActivity.documentList2 = state.optJSONArray("devices");
        boolean forceSync = mainActivity.busy2;
        JSONObject session = this.request;
        // Syncs with the server when busy2 is set or when at least one local printer is stored.
        if (forceSync || LocalPrinterCatalog.loadPrinterList(mainActivity.prefs).length() > 0) {
            mainActivity.syncWithServer(session, mainActivity.documentList2);
        }
        mainActivity.lastSyncMillis = System.currentTimeMillis();
        // Built from the request, e.g. origin o and account 42 give phone-ui:o:42.
        mainActivity.lastSignature = "phone-ui:" + session.optString("origin") + ":" + session.optString("account_id");
        state.optJSONArray("jobs");
        // The non-short-circuit | makes applyQueueSnapshot run even when the UI key has already
        // changed.
        boolean changed = uiKeyChanged | mainActivity.applyQueueSnapshot(state.optJSONObject("local_queue"));
        // pendingFiles is rebuilt from scratch with one PrinterEntry for each non-null printer, in
        // device order then printer order.
        arrayList.clear();
        for (int i = 0; i < mainActivity.documentList2.length(); i++) {
            JSONObject device = mainActivity.documentList2.optJSONObject(i);
            if (device != null) {
                JSONArray devicePrinters = device.optJSONArray("printers");
                if (devicePrinters != null) {
                    for (int j = 0; j < devicePrinters.length(); j++) {
                        JSONObject printer = devicePrinters.optJSONObject(j);
                        if (printer != null) {
                            String printerId = printer.optString("id");
                            printer.optString("name");
                            device.optString("name");
                            if (device.optBoolean("online")) {
                                printer.optBoolean("online", true);
                            }
                            printer.optBoolean("is_qri_default");
                            printer.optBoolean("is_virtual");
                            JSONObject capabilities = printer.optJSONObject("capabilities");
                            arrayList.add(new PrinterEntry(printerId, capabilities));
                        }
                    }
                }
            }
        }
        // accountId holds the selected printer id here; the old value is kept to tell whether the
        // selection changed.
        String previousPrinterId = mainActivity.accountId;
        SealedStore sealedStore = mainActivity.prefs;
        // With no last printer the id becomes "", and the loop then picks the first entry whose id
        // equals it.
        JSONObject lastPrinter = JobStore.lastPrinter(sealedStore, LocalPrinterCatalog.listPrinters(sealedStore, true));
        mainActivity.accountId = lastPrinter == null ? "" : lastPrinter.optString("id");
        PrinterEntry selected = null;
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            PrinterEntry entry = (PrinterEntry) it.next();
            if (entry.id.equals(mainActivity.accountId)) {
                selected = entry;
                break;
            }
        }
        if (selected != null) {
            JSONObject capabilities = selected.capabilities;
            // Take the printer's default media when the selected printer changed or media is on auto.
            if (capabilities != null && (!previousPrinterId.equals(mainActivity.accountId) || "auto".equals(mainActivity.selectedMediaId))) {
                // A capabilities object without defaults, media_id, color or duplex throws
                // JSONException out of onResult, before the render and the follow-up post.
                JSONObject defaults = capabilities.getJSONObject("defaults");
                mainActivity.selectedMediaId = defaults.getString("media_id");
                defaults.getString("color");
                defaults.getString("duplex");
            }
        }
        // A pending cancel clears the status message and forces a redraw.
        if (mainActivity.cancelled) {
            mainActivity.statusMessage = "";
            mainActivity.cancelled = false;
            changed = true;
        }
        // Redraws only on a change and never while busy.
        if (changed && !mainActivity.busy) {
             mainActivity.renderScreen();
        }
        // The print-service hint (task 4) runs 150 ms after every result that gets this far.
        mainActivity.mainHandler.postDelayed(new MainActivityTask(mainActivity, 4), 150);
    }
}
