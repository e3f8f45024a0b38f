/*
 * Decodes a UTF-8 JSON response body into T with Gson, choosing resourceClass when it is set and
 * otherwise resourceType. On an error status it attempts the same decoding, but any failure leaves
 * the body null. It then always throws HttpStatusException with the status and whatever was
 * decoded. The retry settings are public fields passed back unchanged.
 */
package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.gson.GsonBuilders;
import com.renratro.android.lib.common.http.Header;
import com.renratro.android.lib.common.http.ResponseHandler;
import com.renratro.android.lib.common.http.retry.HttpRetry;
import com.renratro.android.lib.common.http.retry.HttpRetryStrategy;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class JsonResponseHandler<T> implements ResponseHandler<T> {

    public Class<T> resourceClass;
    public Type resourceType;
    public Gson gson;
    public HttpRetryStrategy retryStrategy;
    public HttpRetry currentRetry;

    public JsonResponseHandler() {
    }

    public JsonResponseHandler(Class<T> resourceClass) {
        this.resourceClass = resourceClass;
    }

    public JsonResponseHandler(Type resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public T readResource(int statusCode, Header[] headers, InputStream inputStream) throws IOException {
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        // Falls back to a new Gson from GsonBuilders on each call when none was supplied, so a
        // custom Gson must be assigned before reading.
        Gson tmpGson = gson != null ? gson : GsonBuilders.newBuilder().create();
        if (resourceClass != null) {
            return tmpGson.fromJson(jsonReader, resourceClass);
        } else {
            return tmpGson.fromJson(jsonReader, resourceType);
        }
    }

    @Override
    public T handleError(int statusCode, Header[] headers, InputStream inputStream) throws IOException {
        T result = null;
        // Error bodies need not match T; catching Exception means an unparseable body, such as an
        // HTML error page, still yields HttpStatusException, with a null body.
        try {
            result = readResource(statusCode, headers, inputStream);
        } catch (Exception ignored) {
        }
        throw new HttpStatusException(statusCode, result);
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
