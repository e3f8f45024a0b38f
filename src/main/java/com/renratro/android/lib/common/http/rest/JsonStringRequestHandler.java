/*
 * Sends a string that already holds JSON as the body unchanged, labeled application/json.
 */
package com.renratro.android.lib.common.http.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class JsonStringRequestHandler implements RequestHandler<String> {

    @Override
    public void writeResource(String resource, OutputStream out) throws IOException {
        // Encodes with the platform default charset, not a fixed UTF-8, so the bytes sent follow
        // the device's default.
        IOUtils.write(resource, out, Charset.defaultCharset());
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

}
