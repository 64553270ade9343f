/*
 * Executor that posts each command to the LanDiscovery handler, so commands run in post order on
 * that handler's thread.
 */
package app.printing;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final LanDiscovery host;

    public MainThreadExecutor(LanDiscovery scanner) {
        host = scanner;
    }

    @Override
    public final void execute(Runnable command) {
        host.handler.post(command);
    }
}
