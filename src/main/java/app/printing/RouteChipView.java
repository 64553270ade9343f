/*
 * Builds a small rounded label chip for a printer route. Routes 1, 2 and 3 each get their own
 * label, text colour, fill colour, icon name and view tag. Any other value reaches a throw null,
 * which raises NullPointerException from the constructor.
 */
package app.printing;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import labels.Strings;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class RouteChipView extends TextView {
    public RouteChipView(MainActivity activity, int route) {
        super(activity);
        setText(L10n.translate(Strings.routeLabel(route)));
        setTextSize(11);
        final int color = switch (route) {
            case 1 -> 0xFF195CBA;
            case 2 -> 0xFF007782;
            case 3 -> 0xFF6745A2;
            default -> throw null;
        };
        setTextColor(color);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setMaxLines(2);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(8), dp(4), dp(8), dp(4));
        final GradientDrawable background = new GradientDrawable();
        final int fill = switch (route) {
            case 1 -> 0xFFE9F1FF;
            case 2 -> 0xFFE4F6F4;
            case 3 -> 0xFFF0EAFB;
            default -> throw null;
        };
        background.setColor(fill);
        background.setCornerRadius(dp(14));
        setBackground(background);
        final String icon = switch (route) {
            case 1 -> "computer";
            case 2 -> "wifi";
            case 3 -> "hybrid";
            default -> throw null;
        };
        // The icon is tinted with the same colour as the text and sized to 17 dp.
        setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(icon, color, dp(17)), null, null, null);
        setCompoundDrawablePadding(dp(5));
        setContentDescription(L10n.translate(Strings.routeLabel(route)));
        // The tag carries an upper-case route name, for example printer-route-DIRECT for route 2.
        setTag("printer-route-" + switch (route) {
            case 1 -> "WINDOWS";
            case 2 -> "DIRECT";
            case 3 -> "HYBRID";
            default -> throw null;
        });
    }

    /**
     * Converts dp to pixels with rounding; for example, dp(17) at density 1.5 gives 25.5, which
     * rounds to 26.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
