/*
 * Runs one of several click behaviours, picked by the action code given at construction, and casts
 * the stored object to the type that code expects. Codes 0 to 6 toggle a text bubble, run a
 * legal-docs check, forward the click, open the web print page, dismiss a banner, restart a demo,
 * or stop a picker countdown. A code paired with the wrong object type fails with
 * ClassCastException when clicked, not when built.
 */
package app.printing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;
    public final Object liveView;

    public ActionClickListener2(int action, Object liveView) {
        this.action = action;
        this.liveView = liveView;
    }

    @Override
    public final void onClick(View v) {
        int ic = action;
        Object liveView = this.liveView;
        int i = 0;
        switch (ic) {
            case 0: {
                TextView bubble = (TextView) liveView;
                // i starts at 0, which is View.VISIBLE, so a visible bubble becomes GONE and any
                // other state becomes visible again.
                i = bubble.getVisibility() == 0 ? View.GONE : i;
                 bubble.setVisibility(i);
                return;
            }
            case 1: {
                LegalDocsCheckTask task = (LegalDocsCheckTask) liveView;
                task.run();
                return;
            }
            case 2:
                // Ignore clicks while another action is still running.
                if (!MainActivity.actionRunning.get()) {
                    ((View.OnClickListener) liveView).onClick(v);
                }
                return;
            case 3: {
                PairingHelpView pairingHelpView = (PairingHelpView) liveView;
                try {
                     // Opens the server origin plus /print/ in any app that handles VIEW; when no
                     // such app exists, a long toast points the user to the page instead.
                     pairingHelpView.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ServerConfig.origin() + "/print/")));
                } catch (ActivityNotFoundException unused) {
                    Toast.makeText( pairingHelpView.getContext(), L10n.translate("Deschide printhub.example/print pe calculator."), 1).show();
                }
                return;
            }
            case 4:
                ((BannerController) liveView).dismiss();
                return;
            case 5: {
                PrintDemoView printDemoView = (PrintDemoView) liveView;
                PlaybackState demoState = printDemoView.playback;
                boolean canPlay = printDemoView.canPlay();
                // An ended or unplayable demo ignores the click; otherwise playback is marked
                // wanted and rewound to 0 before the old player is released, so startPlayback
                // begins from the start.
                if (demoState.ended || !canPlay) {
                    return;
                } else {
                    demoState.requested = true;
                    demoState.wanted = true;
                    demoState.positionMs = 0;
                    printDemoView.releasePlayer(false);
                    printDemoView.startPlayback();
                    return;
                }
            }
            case 6: {
                PrinterPickerDialog p = (PrinterPickerDialog) liveView;
                p.touchExploration = true;
                p.stopCountdown();
                return;
            }
            // Every code above 6, and any negative code, lands here and must carry a
            // MainActivityTask.
            default:
                ((MainActivityTask) liveView).run();
        }
    }
}
