/*
 * Reads the whole response body into a String. Error statuses throw HttpStatusException without
 * reading the body, and the retry settings are public fields returned as set.
 */
package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.retry.HttpRetry;
import com.renratro.android.lib.common.http.retry.HttpRetryStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class StringResponseHandler implements ResponseHandler<String> {

    public HttpRetryStrategy retryStrategy;
    public HttpRetry currentRetry;

    @Override
    public String readResource(int statusCode, Header[] headers, InputStream inputStream) throws IOException {
        // Decodes with the platform default charset; the headers, including any Content-Type
        // charset, are not consulted.
        return IOUtils.toString(inputStream, Charset.defaultCharset());
    }

    @Override
    public String handleError(int statusCode, Header[] headers, InputStream inputStream) throws IOException {
        // The body stream is left unread, so callers get only the status code, not the server's
        // error text.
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
