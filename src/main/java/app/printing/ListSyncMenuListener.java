/*
 * Applies a pending update to the locally stored printer list when a menu item is chosen. It
 * proceeds only if the account and network captured when the menu was built are still current. It
 * then resets scan state, checks both again, merges the update's members with the ids of upserted
 * aliases, marks that set as not new and redraws. Failures end in an error status, and every path
 * reports the click as consumed.
 */
package app.printing;

import android.net.Network;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class ListSyncMenuListener implements MenuItem.OnMenuItemClickListener {
    public final MainActivity activity;
    public final JSONObject localList;
    public final Network network;
    public final JSONObject updateJson;

    public ListSyncMenuListener(Network network, JSONObject localList, JSONObject updateJson, MainActivity mainActivity) {
        this.activity = mainActivity;
        this.localList = localList;
        this.network = network;
        this.updateJson = updateJson;
    }

    @Override // android.view.MenuItem.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem item) {
        MainActivity mainActivity = this.activity;
        JSONObject localList = this.localList;
        JSONObject updateJson = this.updateJson;
        int accent = MainActivity.ACCENT_RED;
        try {
            // A menu left over from another account is ignored silently, but an exception during
            // the check is reported.
            if (!mainActivity.isSameAccount(localList)) {
                return true;
            }
        } catch (Exception unused) {
            mainActivity.setStatusMessage(L10n.translate("Lista locală nu poate fi actualizată."), true);
            return true;
        }
        Network network = this.network;
        // Without a captured network there is nothing to match, so the click does nothing.
        if (network == null) {
            return true;
        }
        try {
            // If the device has moved to another usable network, the update no longer applies and
            // is ignored.
            if (!network.equals(LanIppTransport.findUsableNetwork(mainActivity))) {
                return true;
            }
            mainActivity.resetScanState();
            // The account and network may have changed while the scan state was reset.
            if (mainActivity.isSameAccount(localList) && network.equals(LanIppTransport.findUsableNetwork(mainActivity))) {
                // Parsing the members text gives a separate array, so appending alias ids below
                // leaves updateJson unchanged.
                JSONArray members = new JSONArray(updateJson.getJSONArray("members").toString());
                JSONArray aliases = updateJson.optJSONArray("aliases");
                for (int index = 0; aliases != null && index < aliases.length(); index++) {
                    SealedStore prefs = mainActivity.prefs;
                    JSONObject alias = aliases.getJSONObject(index);
                    // When upsertPrinter returns null for an alias, that alias adds no id to the
                    // set.
                    JSONObject printer = LocalPrinterCatalog.upsertPrinter(network.getNetworkHandle(), prefs, alias, null, localList);
                    if (printer != null) {
                        members.put(printer.getString("id"));
                    }
                }
                // The set passed here is the update's members plus the ids of the aliases accepted
                // above.
                LocalPrinterCatalog.ignoreNewPrinters(mainActivity.prefs, members);
                mainActivity.renderScreen();
            }
            return true;
        } catch (Exception unused) {
        }
        mainActivity.setStatusMessage(L10n.translate("Lista locală nu poate fi actualizată."), true);
        return true;
    }
}
