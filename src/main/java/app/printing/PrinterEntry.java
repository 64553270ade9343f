/*
 * Pairs a printer id with its capabilities JSON, which may be null.
 */
package app.printing;

import org.json.JSONObject;

public final class PrinterEntry {
    public final String id;

    public final JSONObject capabilities;

    public PrinterEntry(String id, JSONObject capabilities) {
        super();
        this.id = id;
        this.capabilities = capabilities;
    }
}
