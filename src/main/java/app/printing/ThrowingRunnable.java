/*
 * A task like Runnable whose body may throw any exception.
 */
package app.printing;

public interface ThrowingRunnable {
    void run() throws Exception;
}
