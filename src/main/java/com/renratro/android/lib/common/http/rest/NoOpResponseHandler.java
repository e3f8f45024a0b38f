/*
 * Ignores the response body and reports only whether the status was successful; error statuses
 * throw HttpStatusException with no body.
 */
package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.retry.HttpRetry;
import com.renratro.android.lib.common.http.retry.HttpRetryStrategy;

import java.io.IOException;
import java.io.InputStream;

public class NoOpResponseHandler implements ResponseHandler<Boolean> {

    public HttpRetryStrategy retryStrategy;
    public HttpRetry currentRetry;

    @Override
    public Boolean readResource(int statusCode, Header[] headers, InputStream inputStream) throws IOException {
        // True only for 200 through 299; for example, 204 gives true and 304 gives false. The
        // stream isn't read.
        return statusCode >= 200 && statusCode < 300;
    }

    @Override
    public Boolean handleError(int statusCode, Header[] headers, InputStream inputStream) throws IOException {
        // Unlike the body-reading handlers, this leaves the stream unread, so the exception's body
        // is null.
        throw new HttpStatusException(statusCode);
    }

    @Override
    public HttpRetryStrategy getRetryStrategy(int statusCode, Header[] headers) throws IOException {
        return retryStrategy;
    }

    @Override
    public HttpRetry getCurrentRetry() {
        return currentRetry;
    }
}
