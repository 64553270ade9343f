package app.printing;

/**
 * The demo's posted jobs: kind 0 starts playback; kind 1 runs when a player has not prepared
 * within the fallback delay, and then the poster stays instead of the video.
 */
public final class PrintDemoTask implements Runnable {
    public final PrintDemoView view;
    public final int kind;

    public PrintDemoTask(PrintDemoView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            view.startPlayback();
        } else if (view.player != null && !view.prepared) {
            view.resetPlayback();
        }
    }
}
