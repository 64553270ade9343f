package app.printing;

import android.view.View;

/** Runs an action on click: kind 0 for a button, kind 1 for the whole card around it. */
public final class ClickAction implements View.OnClickListener {
    public final Runnable action;
    public final int kind;

    public ClickAction(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        action.run();
    }
}
