/*
 * Request body held as an in-memory byte array, with an optional content type. Its length is the
 * array length, and writeTo sends the whole array in one write, then flushes.
 */
package com.renratro.android.lib.common.http;

import com.renratro.android.lib.common.util.IO;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayEntity implements HttpEntity
{
	private final byte[] mContent;
	/**
	 * Left null by the one-argument constructor, and HttpExecutor then sends an empty
	 * Content-Type.
	 */
	private String mContentType;

	public ByteArrayEntity(byte[] content)
	{
		mContent = content;
	}

	public ByteArrayEntity(byte[] content, String contentType)
	{
		mContent = content;
		mContentType = contentType;
	}

	@Override
	public long getContentLength()
	{
		return mContent.length;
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
	public void writeTo(OutputStream outstream) throws IOException
	{
		outstream.write(mContent);
		IO.safeFlush(outstream);
	}
}
