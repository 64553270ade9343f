package app.printing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Kind 0: battery saver changed, which turns the demo's animation off or on. */
public final class StateBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final PrintDemoView owner;

    public StateBroadcastReceiver(int kind, PrintDemoView owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.updateReplayButton();
        owner.schedulePlay();
    }
}
