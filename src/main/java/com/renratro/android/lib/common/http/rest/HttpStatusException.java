/*
 * An IOException that carries the HTTP status code and an optional body, whose type depends on
 * which response handler built it.
 */
package com.renratro.android.lib.common.http.rest;

import java.io.IOException;

public class HttpStatusException extends IOException {

    private static final long serialVersionUID = -8607370343006215482L;

    private int mStatus;
    private Object mBody;

    public HttpStatusException(int status) {
        this(status, null);
    }

    public HttpStatusException(int status, Object body) {
        super("Invalid status code received from server: " + status);
        mStatus = status;
        mBody = body;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getBody() {
        return (T)mBody;
    }

}
