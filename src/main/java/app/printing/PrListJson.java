/*
 * Holds printer records as JSON objects and answers lookups over them: their ids, the best added
 * network printer for an id, whether any added printer has bindings, and a display name that
 * avoids bare local host names.
 */
package app.printing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrListJson {
    public final ArrayList<JSONObject> printers = new ArrayList<>();

    public final JSONArray printerIds() {
        JSONArray ids = new JSONArray();
        // A record without an id contributes an empty string.
        for (JSONObject item : printers) ids.put(item.optString("id"));
        return ids;
    }
    public final JSONObject findPrinter(String id) {
        JSONObject found = null;
        for (JSONObject item : printers) {
            if (!item.optBoolean("added")
                    || !LocalPrinterCatalog.isNetworkPrinter(item)) continue;
            // An exact id match beats any other record, and a later exact match replaces an
            // earlier one. Without a match, the printer with the greatest last_seen wins and ties
            // keep the earlier one. The result is null when no added network printer exists.
            if (found == null
                    || item.optString("id").equals(id)
                    || (!found.optString("id").equals(id)
                    && item.optLong("last_seen")
                    > found.optLong("last_seen")))
                found = item;
        }
        return found;
    }

    public final boolean hasAddedBindings() {
        for (JSONObject item : printers) {
            if (item.optBoolean("added") && item.optJSONArray("bindings") != null
                    && item.optJSONArray("bindings").length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Dacă numele este doar un nume de host local, folosește primul nume salvat care nu este. */
    public final String displayName(JSONObject saved) {
        String name = LocalPrinterCatalog.printerDisplayName(
                saved.optJSONObject("info"));
        if (LocalPrinterCatalog.isLocalHostName(name)) {
            for (JSONObject item : printers) {
                // saved_display_name takes precedence over the name in info, and the scan covers
                // every record, not only the saved one.
                String real = item.optString("saved_display_name",
                        LocalPrinterCatalog.printerDisplayName(
                                item.optJSONObject("info")));
                if (!LocalPrinterCatalog.isLocalHostName(real)) return real;
            }
        }
        return name;
    }
}
