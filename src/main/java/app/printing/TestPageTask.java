/*
 * Supplies UI state after one of two queue actions, chosen by mode. Mode 0 enqueues the free
 * welcome test page for a pairing offer after checking the operation, the printer, the desktop
 * app's version and the owner. It then clears the stored offer. The default mode resumes an
 * existing queued operation under the current session. Both modes wake the private queue service
 * and return the activity's rebuilt UI state.
 */
package app.printing;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;

public final class TestPageTask implements JsonSupplier {
    public final int mode;
    public final MainActivity activity;
    public final String operation;

    public TestPageTask(MainActivity activity, String operation, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.operation = operation;
    }

    @Override
    public JSONObject get() throws Exception {
        return switch (mode) {
            default -> {
                MainActivity activity = this.activity;
                String operation = this.operation;
                int actionRed = MainActivity.ACCENT_RED;
                JobStore queue = KeyVerifier.store(activity);
                queue.getEntry(operation);
                queue.resume(operation, activity.prefs.getSessionInfo());
                PrivateQueueService.acquireWake(activity);
                yield activity.buildUiState();
            }
            case 0 -> {
                MainActivity activity = this.activity;
                String operation = this.operation;
                // The offer must still be stored and must name this operation. Otherwise the test
                // page is reported as no longer available.
                JSONObject offer = PairingValidator.loadWelcomeOffer(activity.prefs);
                if (offer == null || !operation.equals(offer.optString("operation"))) {
                    throw new IOException(L10n.translate("Pagina de test nu mai este disponibilă pentru această asociere."));
                }
                JobStore queue = KeyVerifier.store(activity);
                // If a queue entry already matches the offer, the enqueue block is skipped and
                // only the offer is cleared below. A repeated tap therefore does not queue a
                // second test page.
                if (!PairingValidator.matchesPendingOperation(offer, queue.entries())) {
                    SealedStore prefs = activity.prefs;
                    JSONObject printer = JobStore.findLastPrinter(prefs, LocalPrinterCatalog.listPrinters(prefs, true));
                    if (!PairingValidator.matchesDevice(offer, printer)) {
                        throw new IOException(L10n.translate("Apasă Schimbă imprimanta, alege imprimanta calculatorului nou, apoi reia testul."));
                    }
                    JSONObject stored = activity.prefs.getSessionInfo();
                    // The desktop version check runs only for non-local routes, through the
                    // session's origin and token.
                    if (!"local".equals(offer.optString("route"))) {
                        ApiClient client = new ApiClient(stored.optString("origin"), stored.optString("token"));
                        if (!PairingValidator.hasSupportedVersion(client.getJson("/v1/devices").getJSONArray("devices"), offer.optString("device_id"))) {
                            throw new IOException(L10n.translate("Actualizează aplicația Windows de pe vendor.example/print pentru pagina de test gratuită."));
                        }
                    }
                    Context context = L10n.appContext;
                    Locale locale = context == null ? Locale.getDefault() : Locale.forLanguageTag(L10n.resolveLanguage(context));
                    String languageCode = locale == null ? "en" : locale.getLanguage();
                    // The asset name comes from the UI language. For example, ro gives
                    // qri-welcome-test.pdf, de gives qri-welcome-test-de.pdf, and an unlisted ja
                    // falls back to qri-welcome-test-en.pdf.
                    String assetName = "ro".equals(languageCode) ? "qri-welcome-test.pdf" : "qri-welcome-test-" + (Arrays.asList("en", "fr", "it", "es", "pt", "hu", "bg", "cs", "de", "pl", "da", "sv", "ru").contains(languageCode) ? languageCode : "en") + ".pdf";
                    // Only the Romanian test page is accepted.
                    if (!"qri-welcome-test.pdf".equals(assetName)) {
                        throw new IOException(L10n.translate("Pagina de test nu este disponibilă."));
                    }
                    // The same cancel state is given to the asset reader and to runImport so both
                    // see one cancellation.
                    CancelState cancelState = new CancelState();
                    // The imported key holder is closed by try-with-resources when the block ends,
                    // including when a check below throws.
                    try (SecretKeyHolder holder = PdfImporter.runImport(new ContextImportCallable((Context) activity, cancelState, assetName), cancelState)) {
                        if (holder.pageCount != 1) throw new IOException(L10n.translate("Pagina de test nu poate fi verificată."));
                        // The owner is checked after the import as well, so a pairing change
                        // during the import stops the enqueue.
                        if (!OwnerUtils.sameOwner(offer.optJSONObject("owner"), activity.prefs.getSessionInfo())) {
                            throw new IOException(L10n.translate("Conectarea s-a schimbat. Verifică noua asociere."));
                        }
                        JSONObject binding = LocalPrinterCatalog.buildDefaultSettings(printer);
                        binding.put("copies", 1);
                        // The job is always one copy, queued under a translated welcome file name,
                        // with the picker as source and the printer's default settings attached.
                        // A local offer also carries the LAN route of the printer's catalog entry,
                        // as the picker's direct intake does, so the send pass prints it there.
                        queue.enqueue(operation, holder.key, L10n.translate("Bun venit - Remote print.pdf"), 1, LocalPrinterCatalog.buildBinding(printer), OwnerUtils.buildDocumentSource("picker", stored, binding),
                                "local".equals(offer.optString("route")) ? LocalPrinterCatalog.buildPrinterRecord(printer.getJSONObject("local_route"), binding) : null);
                    }
                }
                // The offer is cleared even when an existing entry already matched, so it is
                // consumed at most once.
                activity.prefs.putValue("welcome_test_offer_v1", null);
                PrivateQueueService.acquireWake(activity);
                yield activity.buildUiState();
            }
        };
    }
}
