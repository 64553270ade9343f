package app.printing;

import android.view.View;

import ro.solvador.print.MainActivity;

/**
 * Opens a section: mode 0 is a tab of the navigation bar, mode 1 the back button of a header row.
 */
public final class NavClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String section;
    public final int mode;

    public NavClickListener(MainActivity activity, String section, int mode) {
        this.activity = activity;
        this.section = section;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        activity.showSection(section);
    }
}
