package app.printing;

import java.util.function.ToIntFunction;

import org.json.JSONObject;

/**
 * Maps an object to an int according to mode: mode 0 scores a printer entry, mode 1 gives an
 * Integer's distance from 300, and any other mode returns the entry's "usage_30_days" count.
 */
public final class PrinterScoreFunction
        implements ToIntFunction {
    public final int mode;

    public PrinterScoreFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public final int applyAsInt(Object object) {
        switch (this.mode) {
            default: {
                return ((JSONObject)object).optInt("usage_30_days");
            }
            case 1: {
                // For example 250 and 350 both give 50, so sorting by this value puts numbers
                // nearest 300 first.
                return Math.abs((Integer)object - 300);
            }
            case 0: 
        }
        JSONObject entry = (JSONObject)object;
        JSONObject info = entry.optJSONObject("info");
        if (info == null) {
            // Entries without "info" score -1, below any entry that has it, since the lowest score
            // with info is 0.
            return -1;
        }
        // Additive score: verified 100, printable 40, endpoint domain 20, secure endpoint 5,
        // custom name 2, added 10, IPv4 host 3; an entry meeting all of them scores 180.
        int n = info.optBoolean("verified") ? 100 : 0;
        if (PrinterCapabilities2.isPrintable(info)) {
            n += 40;
        }
        if (!LocalIntakeUtils.getEndpointDomain(info).isEmpty()) {
            n += 20;
        }
        try {
            if (LocalIntakeUtils.endpointOf(info).isSecure()) {
                n += 5;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        String name = info.optString("name");
        // No bonus for a name equal to the host or starting with the "Imprimantă " prefix.
        if (!name.equals(LocalIntakeUtils.getPrinterHost(info)) && !name.startsWith("Imprimant\u0103 ")) {
            n += 2;
        }
        if (entry.optBoolean("added")) {
            n += 10;
        }
        try {
            // A parsed host of 4 bytes is IPv4; hosts that fail to parse just miss this bonus.
            if (EndpointAddress.parseAddress(LocalIntakeUtils.getPrinterHost(info)).length == 4) {
                n += 3;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return n;
    }
}
