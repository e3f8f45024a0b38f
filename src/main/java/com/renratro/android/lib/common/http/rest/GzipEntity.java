/*
 * Wraps another HTTP entity so its body is gzip-compressed as it is written, keeping the inner
 * entity's content type and reporting an unknown length (-1) because the compressed size isn't
 * known ahead.
 */
package com.renratro.android.lib.common.http.rest;

import com.renratro.android.lib.common.http.HttpEntity;
import com.renratro.android.lib.common.util.IO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipEntity implements HttpEntity {

    private HttpEntity mHttpEntity;

    public GzipEntity(HttpEntity httpEntity) {
        mHttpEntity = httpEntity;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        GZIPOutputStream gzip = null;
        try {
            // Closing the gzip stream in the finally block writes the gzip trailer, and per
            // GZIPOutputStream it also closes the passed output stream.
            gzip = new GZIPOutputStream(out);
            mHttpEntity.writeTo(gzip);
        } finally {
            IO.safeClose(gzip);
        }
    }

    @Override
    public String getContentType() {
        return mHttpEntity.getContentType();
    }

    @Override
    public long getContentLength() {
        // gzip length is unknown
        return -1;
    }

}
