/*
 * Handles two jobs for the main screen, chosen by which constructor built the instance: get()
 * imports a PDF into an encrypted private queue bound to the phone's account, and onResult() saves
 * a discovered LAN printer into the local list. The fields are typed Object and cast per path, so
 * get() works only on an instance from the String and Uri constructor and onResult() only on one
 * from the Network and JSON constructor; the other pairing throws ClassCastException. Both paths
 * check the account or scope again after slow steps, so a switch of identity mid-way discards the
 * work.
 */
package app.printing;

import android.net.Network;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import app.security.KeyMaterial;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PrivateQueueTask implements JsonSupplier, JsonCallback {
    /**
     * Network route for onResult, or the PDF Uri for get().
     */
    public final Parcelable source;
    /**
     * Account JSON for onResult, or the expected queue scope string for get().
     */
    public final Object identity;
    /**
     * Pairing witness JSON for onResult, or the option string passed to enqueue by get().
     */
    public final Object options;
    public final MainActivity activity;

    public PrivateQueueTask(Network source, JSONObject identity, JSONObject options,
            MainActivity activity) {
        this.activity = activity;
        this.identity = identity;
        this.options = options;
        this.source = source;
    }

    public PrivateQueueTask(MainActivity activity, String identity, Uri source,
            String options) {
        this.activity = activity;
        this.identity = identity;
        this.source = source;
        this.options = options;
    }

    @Override
    public JSONObject get() throws Exception {
        String scope = (String) identity;
        Uri source = (Uri) this.source;
        String option = (String) options;
        MainActivity activity = this.activity;
        String currentScope = activity.buildScope();
        // The scope captured at construction must still match the activity's current scope, or
        // nothing is imported.
        if (!scope.equals(currentScope)) {
            throw new IOException(L10n.translate(
                    "Identitatea telefonului s-a schimbat. PDF-ul nu va fi importat în altă coadă."));
        }
        JSONObject info = activity.prefs.getSessionInfo();
        String origin = info.optString("origin");
        String accountId = info.optString("account_id");
        if (accountId == null || accountId.isEmpty()) {
            throw new IOException(L10n.translate("Conectează telefonul înainte de a folosi coada privată."));
        }
        LocalPrinterCatalog.normalizeServerUrl(origin);
        // The session scope is the SHA-256 hex of the configured origin, a newline and the account
        // id; a mismatch with the captured scope throws, so no queue is written for another server
        // or account.
        String sessionScope = JobStore.sha256Hex(
                (ServerConfig.origin() + "\n").concat(accountId).getBytes(StandardCharsets.UTF_8));
        if (!scope.equals(sessionScope)) throw new IOException(L10n.translate(
                "Identitatea telefonului s-a schimbat. Coada nu va fi înlocuită."));
        // Each scope gets its own directory under the no-backup files dir, which keeps queues of
        // different accounts apart and outside Android backups.
        File queueDirectory = new File(new File(activity.getNoBackupFilesDir(),
                "private-outbox-v1"), sessionScope);
        if (!queueDirectory.isDirectory() && !queueDirectory.mkdirs()) {
            throw new IOException(L10n.translate("Coada criptată nu poate fi creată."));
        }
        JobStore store = new JobStore(new FileStore(queueDirectory),
                new KeyMaterial(6), sessionScope);
        // The holder from importUri is closed when this block ends, after enqueue has used its
        // key; the scope is checked again because it can change while the PDF is imported.
        try (SecretKeyHolder key = PdfImporter.importUri(activity, source)) {
            if (!scope.equals(activity.buildScope())) {
                throw new IOException(L10n.translate("Identitatea telefonului s-a schimbat."));
            }
            store.enqueue(option, key.key, key.label, key.pageCount, null, null, null);
        }
        // Returns the scope together with the store's entry list.
        return new JSONObject().put("scope", scope).put("entries", store.entries());
    }

    @Override
    public void onResult(JSONObject result) {
        JSONObject info = (JSONObject) identity;
        JSONObject witness = (JSONObject) options;
        Network route = (Network) source;
        MainActivity activity = this.activity;
        // Results that arrive after an account switch are dropped silently.
        if (!activity.isSameAccount(info)) {
            return;
        }
        JSONObject printer = result.optJSONObject("info");
        // A diagnostics report is saved only when printer info exists; in both failing cases the
        // user sees the unsupported-format message.
        if (printer == null || !PrinterCapabilities2.isPrintable(printer)) {
            if (printer != null) {
                PrinterDiagnostics.saveReport("add_printer", printer,
                        new PrintException(-1, "lan_pdf_not_supported", false), 0L);
            }
            activity.setStatusMessage(L10n.translate("Imprimanta nu anunță un format compatibil. O poți folosi prin Windows."), true);
            return;
        }
        JSONObject pairing;
        try {
            pairing = witness;
            JSONObject existing = null;
            // With a pairing witness, a snapshot printer is linked only if exactly one entry has
            // the witness printer key and, when the witness has a device id, that same device id.
            if (pairing != null) {
                JSONObject snapshot = LocalPrinterCatalog.loadSnapshot(activity.prefs);
                String key = pairing.optString("windows_printer_key");
                String deviceId = pairing.optString("windows_device_id");
                if (!key.isEmpty() && snapshot != null) {
                    JSONArray items = snapshot.optJSONArray("printers");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item == null || !key.equals(item.optString("printer_key"))
                                    || (!deviceId.isEmpty() && !deviceId.equals(item.optString("device_id")))) continue;
                            // More than one match is ambiguous, so no printer is linked.
                            if (existing != null) {
                                existing = null;
                                break;
                            }
                            existing = item;
                        }
                    }
                }
            }
            // A change during discovery (account, usable network, or a linked printer with no
            // matching stored job) throws into the catch below, which shows the list-update error.
            if (!activity.isSameAccount(info) || !route.equals(LanIppTransport.findUsableNetwork(activity))
                    || existing != null && activity.findMatchingStoredJob(existing) == null) {
                throw new IOException();
            }
            if (pairing == null && existing != null) {
                JSONObject capabilities = existing.optJSONObject("capabilities");
                JSONObject defaults = capabilities == null ? null : capabilities.optJSONObject("defaults");
                JSONArray mediaSizes = capabilities == null ? null : capabilities.optJSONArray("media_sizes");
                if (mediaSizes != null && defaults != null) {
                    for (int i = 0; i < mediaSizes.length(); i++) {
                        JSONObject size = mediaSizes.optJSONObject(i);
                        if (size != null && defaults.optString("media_id").equals(size.optString("id"))) {
                            pairing = new JSONObject().put("media_default", new JSONObject(size.toString()));
                        }
                    }
                }
            }
            // Null from upsert means the printer was not saved and also ends in the catch.
            JSONObject saved = LocalPrinterCatalog.upsertPrinter(route.getNetworkHandle(), activity.prefs, printer, pairing, info);
            if (saved == null) {
                throw new IOException();
            }
            boolean added = saved.optBoolean("added");
            LocalPrinterCatalog.addPrinter(activity.prefs, saved.getString("id"), existing);
            // Only a printer not linked to an existing entry is unhidden, and it is offered the
            // local welcome only when the upsert did not flag it as added.
            if (existing == null) PrinterUtils.unhidePrinter(activity.prefs, saved.getString("id"));
            if (!added && existing == null) {
                try {
                    PairingValidator.sendLocalWelcomeOffer(activity.prefs, saved.getString("id"));
                } catch (Exception ignored) {
                    // The local welcome offer is best-effort after saving the printer.
                }
            }
            AdsConsent.recordFirstConnection(activity, "lan");
            // A pending onboarding flag of "1" hands the new printer id to onboarding; otherwise
            // the local printer screen is shown with a success message.
            if ("1".equals(activity.prefs.getSecret("onboarding_pending_v2", ""))) {
                activity.continueOnboarding(saved.getString("id"));
            } else {
                activity.currentScreen = "local_printers";
                activity.statusMessage = L10n.translate("Imprimanta locală a fost adăugată.");
                activity.cancelled = false;
                activity.renderScreen();
            }
        } catch (Exception ignored) {
            // JSON errors from getString also land here, so every failure after the printability
            // check shows this one message.
            activity.setStatusMessage(L10n.translate("Lista locală nu poate fi actualizată."), true);
        }
    }
}
