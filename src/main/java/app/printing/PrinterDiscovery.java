/*
 * Provides the Android print framework's printer discovery session from the app's local printer
 * catalog. Start and validation callbacks all go through startDiscovery. While started is false,
 * it refreshes network state, publishes the catalog's printers and hands a polling task to the
 * network executor. updatePrinters first marks every listed printer unavailable, then re-adds each
 * non-virtual entry from the catalog. A listener registered with PrivateQueueService in the
 * constructor is removed in onDestroy.
 */
package app.printing;

import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.PrivateQueueService;
import ro.solvador.print.QriPrintService;

public final class PrinterDiscovery extends PrinterDiscoverySession {
	public final QriPrintService service;
	public final PrinterPollTask stopRunnable = new PrinterPollTask(this, 1);
	public boolean started;
	public final PrinterPollTask queueListener;

	public PrinterDiscovery(final QriPrintService service) {
		this.queueListener = new PrinterPollTask(this, 2);
		this.service = service;
		// The session registers itself as a queue listener as soon as it is created; onDestroy is
		// the only place shown that removes it.
		PrivateQueueService.listeners.add(this.queueListener);
	}

	@Override
	public final void onStartPrinterDiscovery(final List<PrinterId> ids) {
		refreshPrinter(null);
		startDiscovery();
	}

	@Override
	public final void onStopPrinterDiscovery() {
		// Only the pending stopRunnable callback is cancelled; the started flag is left as it is.
		this.service.handler.removeCallbacks(this.stopRunnable);
	}

	@Override
	public final void onValidatePrinters(final List<PrinterId> ids) {
		startDiscovery();
	}

	@Override
	public final void onStartPrinterStateTracking(final PrinterId id) {
		refreshPrinter(id);
		startDiscovery();
	}

	@Override
	public final void onStopPrinterStateTracking(final PrinterId id) {
		// Intentionally empty
	}

	@Override
	public final void onDestroy() {
		this.service.handler.removeCallbacks(this.stopRunnable);
		PrivateQueueService.removeListener(this.queueListener);
	}

    public final void updatePrinters(JSONObject state) {
        List<PrinterInfo> merged = new ArrayList<>();
        for (PrinterInfo old : getPrinters()) {
            // Printers that are no longer in the catalog stay listed, but with unavailable status.
            merged.add(new PrinterInfo.Builder(old).setStatus(PrinterInfo.STATUS_UNAVAILABLE).build());
        }

        JSONArray discovered = state == null ? null : state.optJSONArray("printers");
        for (int i = 0; discovered != null && i < discovered.length(); i++) {
            try {
                JSONObject entry = discovered.optJSONObject(i);
                // Null and virtual entries are skipped. A bad entry that throws is dropped alone,
                // so the remaining entries are still processed.
                if (entry == null || entry.optBoolean("is_virtual")) {
                    continue;
                }
                String localId = entry.getString("id");
                PrinterId id = service.generatePrinterId(localId);
				PrinterInfo.Builder builder = new PrinterInfo.Builder(id, "Remote print - QR inteligente · " + entry.getString("name"), PrinterInfo.STATUS_UNAVAILABLE)
                        .setDescription(entry.getString("name") + " • " + entry.optString("device_name") +
                                (entry.has("local_route") ? L10n.translate(" • direct LAN") : "") +
                                L10n.translate(" • coadă pe telefon"));
                // The builder starts as unavailable and becomes idle only after capabilities were
                // set without error.
                try {
					builder.setCapabilities(LocalIntakeUtils.buildPrinterCapabilities(id, entry.getJSONObject("capabilities")));
                    builder.setStatus(PrinterInfo.STATUS_IDLE);
                } catch (Exception error) {
                    // Keep the printer listed, unavailable, when its capabilities cannot be built.
                }
                // Replace any stale entry with same id
                merged.removeIf(p -> p.getId().equals(id));
                merged.add(builder.build());
            } catch (Exception e) {
                // Ignore malformed printer entry
            }
        }
        addPrinters(merged);
	}

    public final void refreshPrinter(final PrinterId id) {
        QriPrintService s = service;
        try {
            JSONObject state = LocalPrinterCatalog.listPrinters(s.store, true);
            // With no id, the last used printer is chosen; otherwise the id's local part is
            // matched against printer ids and aliases.
            JSONObject printer = id == null ? JobStore.findLastPrinter(s.store, state) : LocalPrinterCatalog.findPrinterByIdOrAlias(id.getLocalId(), state);
            if (printer != null && printer.has("local_route")) {
                JSONArray mediaSizes = printer.optJSONObject("capabilities") == null ? null : printer.optJSONObject("capabilities").optJSONArray("media_sizes");
                // Only printers with a local route get a direct send. The flag is true when the
                // capabilities have no media sizes or an empty list.
                DirectRouteDispatcher.sendDirect(s, LocalPrinterCatalog.buildBinding(printer), mediaSizes == null || mediaSizes.length() == 0);
            }
        } catch (Exception error) {
            // Best effort; failures are ignored.
        }
    }

    public final void startDiscovery() {
		// started makes repeat calls do nothing, so a session that is already started does not
		// refresh again or queue another polling task.
		if (!isDestroyed() && !started) {
			LocalPrinterCatalog.refreshNetworkState(service, LanIppTransport.findUsableNetwork(service));
			updatePrinters(LocalPrinterCatalog.listPrinters(service.store, true));
			started = true;
			QriPrintService.networkExecutor.execute(new PrinterPollTask(this, 0));
		}
	}
}
