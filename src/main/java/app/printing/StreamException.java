/*
 * IOException subclass carrying only a caller-supplied message.
 */
package app.printing;

import java.io.IOException;

public final class StreamException extends IOException {
    public StreamException(String message) {
        super(message);
    }
}
