/*
 * Request body for HttpExecutor, where a negative length means the size is unknown.
 */
package com.renratro.android.lib.common.http;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpEntity
{
	long getContentLength();
	String getContentType();
	void writeTo(OutputStream outStream) throws IOException;
}
