/*
 * Serializes a request object to UTF-8 JSON with Gson. It uses the explicit Class when one is set,
 * and otherwise the generic Type, so parameterized types such as lists keep their element type.
 */
package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.gson.GsonBuilders;
import com.renratro.android.lib.common.util.IO;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;

public class JsonRequestHandler<T> implements RequestHandler<T> {

    public Class<T> resourceClass;
    public Type resourceType;
    public Gson gson;

    public JsonRequestHandler() {
    }

    public JsonRequestHandler(Class<T> resourceClass) {
        this.resourceClass = resourceClass;
    }

    public JsonRequestHandler(Type resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public void writeResource(T resource, OutputStream out) throws IOException {
        JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));

        // Without a configured Gson, a fresh one is built from GsonBuilders on every call.
        Gson tmpGson = gson != null ? gson : GsonBuilders.newBuilder().create();

        if (resourceClass != null) {
            tmpGson.toJson(resource, resourceClass, jsonWriter);
        } else {
            tmpGson.toJson(resource, resourceType, jsonWriter);
        }
        // Flushing pushes buffered characters into out; the writer isn't closed, so the caller's
        // stream stays open.
        IO.safeFlush(jsonWriter);
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

}
