/*
 * Request body read from a stream supplied by the caller, with its length given up front. writeTo
 * pipes the stream into the connection through IO.pipeStreams with that declared length.
 */
package com.renratro.android.lib.common.http;

import com.renratro.android.lib.common.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamEntity implements HttpEntity
{
	private final InputStream mInputStream;
	/**
	 * HttpExecutor uses this value for fixed-length streaming, so it must equal the bytes actually
	 * written, and a negative value leaves streaming mode unset.
	 */
	private final long mContentLength;
	private String mContentType;

	public InputStreamEntity(InputStream inputStream, long contentLength)
	{
		mInputStream = inputStream;
		mContentLength = contentLength;
	}

	@Override
	public long getContentLength()
	{
		return mContentLength;
	}

	@Override
	public String getContentType()
	{
		return mContentType;
	}

	public void setContentType(String contentType)
	{
		mContentType = contentType;
	}

	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		IO.pipeStreams(mInputStream, output, mContentLength);
	}
}
