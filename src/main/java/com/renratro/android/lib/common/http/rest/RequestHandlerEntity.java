/*
 * Adapts a RequestHandler and the object it should write into an HttpEntity, so RestClient can
 * attach typed objects as request bodies. The content type comes from the handler, and the length
 * is reported as unknown (-1).
 */
package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.http.HttpEntity;
import com.renratro.android.lib.common.util.IO;

import java.io.IOException;
import java.io.OutputStream;

public class RequestHandlerEntity<T> implements HttpEntity {

    private T mRequestObj;
    private RequestHandler<T> mRequestHandler;

    public RequestHandlerEntity(T requestObj, RequestHandler<T> requestHandler) {
        mRequestObj = requestObj;
        mRequestHandler = requestHandler;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        mRequestHandler.writeResource(mRequestObj, out);
        // Flushing after the handler writes moves buffered bytes into out even when the handler
        // didn't flush.
        IO.safeFlush(out);
    }

    @Override
    public String getContentType() {
        return mRequestHandler.getContentType();
    }

    @Override
    public long getContentLength() {
        // Content length is unknown
        return -1;
    }

}
