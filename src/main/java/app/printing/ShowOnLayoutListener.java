/*
 * Forwards every global layout pass of the observed view tree to schedulePlay() on the owning
 * PrintDemoView; it does not unregister itself.
 */
package app.printing;

import android.view.ViewTreeObserver;

public final class ShowOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PrintDemoView owner;

    public ShowOnLayoutListener(PrintDemoView owner) {
        this.owner = owner;
    }

    @Override
    public final void onGlobalLayout() {
        owner.schedulePlay();
    }
}
