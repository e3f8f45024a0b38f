/*
 * IOException for provisioning reset failures. Beyond the usual message and cause forms, one
 * constructor records a server status code and response body for callers to read back.
 */
package com.renratro.android.lib.provisioning;

import java.io.IOException;

public class UnifiedAccountResetException extends IOException {
    private static final long serialVersionUID = 3099525326999828178L;
    private int mStatus;
    private Object mBody;

    public UnifiedAccountResetException() {
        super();
    }

    public UnifiedAccountResetException(String message) {
        super(message);
    }

    public UnifiedAccountResetException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnifiedAccountResetException(Throwable cause) {
        // Takes its message from the cause's toString, or null when the cause is null.
        super(cause == null ? null : cause.toString(), cause);
    }

    public UnifiedAccountResetException(int status, Object body) {
        super("Invalid status code received from server: " + status);

        // Only this constructor sets these; the others leave the status at 0 and the body null.
        mStatus = status;
        mBody = body;
    }

    public int getStatus() {
        return mStatus;
    }

    @SuppressWarnings("unchecked")
    public <T> T getBody() {
        // The cast is unchecked: T is chosen by the caller, so a wrong type fails with
        // ClassCastException where the result is assigned, not here.
        return (T) mBody;
    }
}
