/*
 * Captures a response as raw data: the status code, the headers and the whole body read into a
 * byte array. Error responses are read the same way and then thrown inside an HttpStatusException,
 * so callers can still inspect the failed body. The retry strategy and current retry are plain
 * public fields returned unchanged.
 */
package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.retry.HttpRetry;
import com.renratro.android.lib.common.http.retry.HttpRetryStrategy;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HttpResponseHandler implements ResponseHandler<HttpResponseHandler.HttpResponse> {

    public static class HttpResponse {
        public int statusCode;
        public Header[] headers;
        public byte[] bytes;
    }

    public HttpRetryStrategy retryStrategy;
    public HttpRetry currentRetry;

    @Override
    public HttpResponse readResource(int statusCode, Header[] headers, InputStream inputStream) throws IOException {
        HttpResponse httpResponse = new HttpResponse();
        httpResponse.statusCode = statusCode;
        httpResponse.headers = headers;
        // Reads the stream to its end into memory, so a very large body takes that much heap.
        httpResponse.bytes = IOUtils.toByteArray(inputStream);
        return httpResponse;
    }

    @Override
    public HttpResponse handleError(int statusCode, Header[] headers, InputStream inputStream) throws IOException {
        // The body is read first so the exception carries a full HttpResponse; if that read fails,
        // its IOException propagates instead.
        HttpResponse httpResponse = readResource(statusCode, headers, inputStream);
        throw new HttpStatusException(statusCode, httpResponse);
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
