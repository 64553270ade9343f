package app.printing;

/**
 * Unchecked exception that only wraps a cause, so checked errors can pass through methods that do
 * not declare them.
 */
public final class StudioException extends RuntimeException {
    public StudioException(Throwable cause) {
        super(cause);
    }
}
