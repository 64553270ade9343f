/*
 * Counts down a delay that starts at 5000 ms, shows the seconds left in the picker's status line,
 * and prints with the selected printer when it reaches zero. tick reschedules itself through a
 * DelayedActionRunnable on the picker's main handler. version guards against stale ticks: pause,
 * cancel and finishing each increment it and drop the pending runnable. A tick whose
 * expectedVersion no longer matches returns without doing anything.
 */
package app.printing;

import android.os.SystemClock;

import org.json.JSONObject;

import ro.solvador.print.L10n;

public final class CountdownTimer {
  public final DialogHolder host;
  public final DialogHolder ui;
  public long durationMillis = 5000;
  public long startTime;
  public long version;
  public boolean running;
  public boolean finished;
  public DelayedActionRunnable pending;

  public CountdownTimer(app.security.KeyMaterial keyMaterial, DialogHolder host, DialogHolder ui) {
    this.host = host;
    this.ui = ui;
  }

  public final void cancel() {
    if (finished) return;
    // The remaining time is stored before running is cleared, because remainingMillis only
    // subtracts elapsed time while running.
    durationMillis = remainingMillis();
    finished = true;
    running = false;
    version++;
    if (pending != null) host.picker.mainHandler.removeCallbacks(pending);
    pending = null;
  }

  public final void pause() {
    if (!running || finished) return;
    durationMillis = remainingMillis();
    running = false;
    version++;
    if (pending != null) host.picker.mainHandler.removeCallbacks(pending);
    pending = null;
  }

  /**
   * While running, elapsed time since startTime is subtracted and clamped at zero; for example, a
   * duration of 5000 with 1200 ms elapsed gives 3800.
   */
  public final long remainingMillis() {
    if (!running) return durationMillis;
    long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startTime);
    return Math.max(0, durationMillis - elapsed);
  }

  public final void tick(long expectedVersion) {
    PrinterPickerDialog picker = ui.picker;
    if (!running || finished || version != expectedVersion) return;
    pending = null;
    long remaining = remainingMillis();
    long totalSeconds = remaining / 1000;
    long remainder = remaining % 1000;
    // Rounds up to whole seconds: 3800 ms gives 3 + 1 = 4, while exactly 3000 ms gives 3.
    int seconds = (int) (totalSeconds + (remainder == 0 ? 0 : 1));
    if (picker.selectedPrinter != null) {
      picker.statusView.setText(
          L10n.translate("Se adaugă în coadă în ")
              + L10n.getPlural(
                  seconds == 1 ? " secundă" : " secunde", 2131427330, seconds)
              + " → "
              + picker.selectedPrinter.optString("name", L10n.translate("Imprimanta selectată")));
    }
    if (!running || finished || version != expectedVersion) return;
    // At zero the timer becomes finished and bumps version, so no older scheduled tick can fire a
    // second print.
    if (remaining == 0) {
      durationMillis = 0;
      running = false;
      finished = true;
      version++;
      JSONObject selected = picker.selectedPrinter;
      if (selected != null) picker.printWith(selected);
      return;
    }
    // Waits until the next whole-second boundary: 3800 ms left waits 800 ms so the next tick shows
    // 3; 3000 ms left waits a full 1000 ms.
    long next = remainder == 0 ? 1000 : remainder;
    // The new runnable carries the same expectedVersion, so a pause or cancel in between turns it
    // into a no-op.
    pending = new DelayedActionRunnable(this, expectedVersion, 1);
    host.picker.mainHandler.postDelayed(pending, next);
  }
}
