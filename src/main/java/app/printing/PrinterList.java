package app.printing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catalog entries that stand for one physical printer. */
public final class PrinterList {
    public final ArrayList<JSONObject> printers = new ArrayList<>();

    /** The added entry with this id, else the first added entry, else null. */
    public JSONObject findPrinter(String printerId) {
        JSONObject first = null;
        for (JSONObject printer : printers) {
            if (!printer.optBoolean("added")) continue;
            if (printer.optString("id").equals(printerId)) return printer;
            if (first == null) first = printer;
        }
        return first;
    }

    /** Whether an added entry is already bound to a computer's printer. */
    public boolean hasAddedBindings() {
        for (JSONObject printer : printers) {
            JSONArray bindings = printer.optJSONArray("bindings");
            if (printer.optBoolean("added") && bindings != null && bindings.length() > 0) return true;
        }
        return false;
    }

    /** The first name in the group that is not a host name, the selected entry's first. */
    public String displayName(JSONObject selected) {
        ArrayList<JSONObject> order = new ArrayList<>(printers);
        order.remove(selected);
        order.add(0, selected);
        for (JSONObject printer : order) {
            String name = printer.optString("saved_display_name");
            if (name.isEmpty()) name = LocalPrinterCatalog.printerDisplayName(printer.optJSONObject("info"));
            if (!LocalPrinterCatalog.isLocalHostName(name)) return name;
        }
        return LocalPrinterCatalog.printerDisplayName(selected.optJSONObject("info"));
    }

    public JSONArray printerIds() {
        JSONArray ids = new JSONArray();
        for (JSONObject printer : printers) ids.put(printer.optString("id"));
        return ids;
    }
}
