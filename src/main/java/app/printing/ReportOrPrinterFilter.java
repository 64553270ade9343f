/*
 * Matches one value against a stored key: action 0 treats it as a JSON object whose report_id must
 * equal the key string, a missing report_id being read as ""; any other action compares a
 * PrinterInfo's PrinterId with the key.
 */
package app.printing;

import android.print.PrinterId;
import android.print.PrinterInfo;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class ReportOrPrinterFilter implements Predicate {
    public final int action;
    public final Object reportId;

    public ReportOrPrinterFilter(int action, Object reportId) {
        this.action = action;
        this.reportId = reportId;
    }

    @Override
    public final boolean test(Object obj) {
        switch (action) {
            case 0:
                return ((String) reportId).equals(((JSONObject) obj).optString("report_id"));
            default:
                return ((PrinterInfo) obj).getId().equals((PrinterId) reportId);
        }
    }
}
