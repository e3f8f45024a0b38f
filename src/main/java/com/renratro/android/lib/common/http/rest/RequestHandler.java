/*
 * Writes a typed request object as a body to a stream and names its content type.
 */
package com.renratro.android.lib.common.http.rest;

import java.io.IOException;
import java.io.OutputStream;

public interface RequestHandler<T> {

    void writeResource(T resource, OutputStream out) throws IOException;

    String getContentType();
}
