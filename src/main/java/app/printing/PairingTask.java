/*
 * Performs one queue change for a document off the main thread and always posts the outcome to the
 * owner's main handler. The check against owner.safeScope() runs before the queue is opened, and a
 * grouped task dismisses whatever its action is.
 */
package app.printing;

import java.io.IOException;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;

public final class PairingTask implements Runnable {
  public final MainActivity owner;
  public final String scope;
  public final int action;
  public final boolean group;
  public final String target;
  public final JSONObject refresh;

  public PairingTask(MainActivity o, String s, boolean grouped, String documentId, JSONObject u, int kind) {
    owner = o;
    scope = s;
    group = grouped;
    target = documentId;
    refresh = u;
    action = kind;
  }

  @Override
  public void run() {
    JobStore q = null;
    JSONObject state = null;
    boolean done = false;
    Exception failed = null;
    long generation = 0L;
    try {
      if (scope.isEmpty() || !scope.equals(owner.safeScope())) {
        throw new IOException(L10n.translate("Identitatea telefonului s-a schimbat. Documentul rămâne păstrat."));
      }
      q = KeyVerifier.openQueue(owner.getApplicationContext());
      // Action 3 reprints; any other ungrouped action cancels.
      if (group) q.dismiss(target, refresh); else if (action == 3) q.reprint(target, refresh); else q.cancel(target, refresh);
      done = true;
      generation = MainActivity.generationCounter.incrementAndGet();
      PrivateQueueService.acquireWake(owner.getApplicationContext());
      state = owner.buildUiState();
    } catch (Exception e) {
      failed = e;
      // After a failed reprint the UI state is still rebuilt when possible, and a failure there is
      // ignored so that the first error is the one reported.
      if (action == 3) try { state = owner.buildUiState(); } catch (Exception ignored) {}
    }
    // If the queue call failed, done is false and generation 0; a later failure leaves done true
    // alongside the error.
    owner.mainHandler.post(new OperationResultTask(owner, scope, done, group, target, generation, state, failed, action));
  }
}
