/*
 * Moves a document still waiting locally to a printer chosen from a list and resets its print
 * options to that printer's defaults, then wakes the private queue and returns fresh UI state. The
 * destination binding and the options are built outside JobStore.lock. Reading the manifest,
 * checking the entry and saving it all happen under the lock, so writers that also take
 * JobStore.lock cannot interleave.
 */
package app.printing;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;

public final class RetargetTask implements JsonSupplier {
    public final MainActivity activity;
    public final String docId;
    /**
     * The selectable printers as JSON objects; index picks one and must be in range.
     */
    public final ArrayList items;
    public final int index;

    public RetargetTask(MainActivity activity, String docId, ArrayList items, int index) {
        this.activity = activity;
        this.docId = docId;
        this.items = items;
        this.index = index;
    }

    @Override
    public JSONObject get() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        final JobStore queue = Base64Url.queueFor(activity);
        final JSONObject destination = LocalPrinterCatalog.buildBinding((JSONObject) items.get(index));
        final JSONObject sender = activity.prefs.getSessionInfo();
        // Options come from the chosen printer's defaults, not from the document's current
        // options.
        final JSONObject requestedOptions = LocalPrinterCatalog.buildDefaultSettings((JSONObject) items.get(index));
        synchronized (JobStore.lock) {
            final JSONObject queueData = queue.loadManifest();
            final JSONObject manifest = JobStore.findEntry(docId, queueData);
            // Only an entry waiting locally, with no attempt, request, remote copy or pending
            // move, may be retargeted. getString throws a JSONException if state is missing.
            if (!"waiting_local".equals(manifest.getString("state"))
                    || manifest.has("attempt_id") || manifest.has("request")
                    || manifest.has("remote") || manifest.has("pending_target_move")) {
                throw new IOException(L10n.translate(
                        "Verifică mai întâi cererea originală; destinația nu poate fi schimbată."));
            }
            final JSONObject cardOptions = manifest.optJSONObject("input");
            // Requires an input owned by the current session, checked before the save, so the
            // target and the options change together.
            if (cardOptions == null
                    || !OwnerUtils.sameOwner(cardOptions.optJSONObject("owner"), sender)) {
                throw new IOException(L10n.translate(
                        "Opțiunile nu pot fi schimbate pentru această încercare."));
            }
            manifest.put("target", JobStore.routeKey(destination));
            cardOptions.put("options", OwnerUtils.buildPrintOptions(requestedOptions));
            // The whole manifest read under this lock is written back, carrying both the new
            // target and the new options.
            queue.saveManifest(queueData);
        }
        // The queue is woken only after the save has succeeded.
        PrivateQueueService.acquireWake(activity);
        return activity.buildUiState();
    }
}
