/*
 * Runs a cancellation in two stages on one shared CancelState. Kind 0 sets the flag and empties
 * the result slot at once, then queues a kind-1 task on the background executor. That task cancels
 * the signal and closes the descriptor and the stream.
 */
package app.printing;

import java.util.concurrent.RejectedExecutionException;

public final class CancelTask implements Runnable {
        public final int kind;
        public final CancelState state;

        public CancelTask(CancelState state, int kind) {
            this.kind = kind;
            this.state = state;
        }

        @Override
        public final void run() {
            switch (kind) {
                case 0: {
                    CancelState s = state;
                    s.cancelled = true;
                    s.queue.discard();
                    // If the executor rejects the cleanup task, the flag set above still makes
                    // checkCancelled throw.
                    try { PdfImporter.backgroundExecutor.execute(new CancelTask(s, 1)); } catch (RejectedExecutionException ignored) {}
                    break;
                }
                default: {
                    CancelState s = state;
                    // Each release has its own try, so a failure in one still lets the later ones
                    // run.
                    try { s.signal.cancel(); } catch (Exception ignored) {}
                    try { if (s.descriptor != null) s.descriptor.close(); } catch (Exception ignored) {}
                    try { if (s.stream != null) s.stream.close(); } catch (Exception ignored) {}
                    break;
                }
            }
        }
    }
