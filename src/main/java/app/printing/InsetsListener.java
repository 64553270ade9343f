/*
 * Pads a view by its system-bar insets on top of the padding it had when insets first arrived, so
 * repeated inset passes do not add up.
 */
package app.printing;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Keeps the view's own padding and adds the system bars' insets to it. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final Activity activity;
    private int[] basePadding;

    public InsetsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // The base is captured once. Rereading it would include the bars added last time: a 16 px
        // base with a 24 px bar would grow to 64 px on the next pass.
        if (basePadding == null) {
            basePadding = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
        }
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(basePadding[0] + bars.left, basePadding[1] + bars.top, basePadding[2] + bars.right, basePadding[3] + bars.bottom);
        // The insets are returned unchanged, not consumed.
        return insets;
    }
}
