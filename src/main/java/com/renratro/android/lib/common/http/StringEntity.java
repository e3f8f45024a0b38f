/*
 * Byte body made from a string in the given charset, UTF-8 by default, and labelled "text/plain;
 * charset=<name>".
 */
package com.renratro.android.lib.common.http;

import java.io.UnsupportedEncodingException;

public class StringEntity extends ByteArrayEntity
{
	public StringEntity(String content) throws UnsupportedEncodingException
	{
		this(content, "UTF-8");
	}

	public StringEntity(String content, String charset) throws UnsupportedEncodingException
	{
		super(content.getBytes(charset), "text/plain; charset=" + charset);
	}
}
