/*
 * Creates daemon threads whose name is chosen by an integer kind fixed at construction, so a
 * single factory class can serve several executors with distinct, readable thread names. Kinds 0
 * through 6 each map to their own name. Because every thread is a daemon, none of them keeps the
 * process alive on its own.
 */
package app.printing;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
  /**
   * Read on every newThread call to pick the name; it is never changed after construction.
   */
  public final int threadKind;

  public NamedThreadFactory(int i) {
    this.threadKind = i;
  }

  @Override // java.util.concurrent.ThreadFactory
  public final Thread newThread(Runnable runnable) {
    switch (this.threadKind) {
      case 0: {
        Thread thread = new Thread(runnable, "qri-measurement");
        thread.setDaemon(true);
        return thread;
      }
      case 1: {
        Thread thread = new Thread(runnable, "qri-envelope-cancellation");
        thread.setDaemon(true);
        return thread;
      }
      case 2: {
        Thread thread = new Thread(runnable, "qri-pdf-import");
        thread.setDaemon(true);
        return thread;
      }
      case 3: {
        Thread thread = new Thread(runnable, "qri-lan-deadline");
        thread.setDaemon(true);
        return thread;
      }
      case 4: {
        Thread thread = new Thread(runnable, "qri-lan-discovery");
        thread.setDaemon(true);
        return thread;
      }
      case 5: {
        Thread thread = new Thread(runnable, "qri-local-recovery");
        thread.setDaemon(true);
        return thread;
      }
      case 6: {
        Thread thread = new Thread(runnable, "qri-image-import-cancel");
        thread.setDaemon(true);
        return thread;
      }
      // Any kind outside 0 to 6, including negative values, gets this name.
      default: {
        Thread thread = new Thread(runnable, "qri-private-import-cancel");
        thread.setDaemon(true);
        return thread;
      }
    }
  }
}
