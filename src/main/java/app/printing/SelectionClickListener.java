/*
 * Handles a click on one step index by making it the diagram's current step and holding that
 * choice for 10 seconds of elapsedRealtime through stepUntil. It then tells the diagram's listener
 * and requests a redraw.
 */
package app.printing;

import android.os.SystemClock;
import android.view.View;

public final class SelectionClickListener implements View.OnClickListener {
  public final PairingHelpView owner;
  public final int index;

  public SelectionClickListener(PairingHelpView owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override // android.view.View.OnClickListener
  public final void onClick(View view) {
    PairingHelpView pairingHelpView = this.owner;
    SetupStepsView diagramView = pairingHelpView.diagram;
    int i = this.index;
    diagramView.step = i;
    diagramView.stepUntil = SystemClock.elapsedRealtime() + 10000;
    diagramView.lastStep = i;
    diagramView.listener.accept(i);
    diagramView.invalidate();
  }
}
