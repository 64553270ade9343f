package app.printing;

import java.io.IOException;

import org.json.JSONObject;

/** A non-2xx (or unreadable) answer from the app's server: status, error code, Retry-After delay and JSON body. */
public class HttpStatusException extends IOException {
    public final int statusCode;
    public final int code;
    public final String errorCode;
    public final long retryAfter;
    public final long retryAfterMs;
    public final JSONObject body;

    public HttpStatusException(int status, String errorCode, String message) {
        this(status, errorCode, message, 0L, null);
    }

    public HttpStatusException(int status, String errorCode, String message, long retryMs, JSONObject body) {
        super(message);
        this.statusCode = this.code = status;
        this.errorCode = errorCode;
        this.retryAfter = this.retryAfterMs = retryMs;
        this.body = body;
    }

    public boolean isQuotaExceeded() {
        return statusCode == 402 && "quota_exceeded".equals(errorCode);
    }

    /** Transient states (timeouts, conflicts, rate limits, server errors, exhausted quota) that a later pass may clear. */
    public boolean isRetryable() {
        return statusCode == 0 || statusCode == 408 || statusCode == 409 || statusCode == 425 || statusCode == 429
                || statusCode >= 500 || isQuotaExceeded();
    }
}
