package app.printing;

import android.view.ViewTreeObserver;

/** Scrolling can bring the demo on or off screen, so each scroll re-checks playback. */
public final class PrintDemoScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final PrintDemoView owner;

    public PrintDemoScrollListener(PrintDemoView owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollChanged() {
        owner.schedulePlay();
    }
}
