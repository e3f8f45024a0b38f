/*
 * HEAD request with no body entity, using only its URL, headers and proxy.
 */
package com.renratro.android.lib.common.http;

public class HttpHead extends HttpRequestBase
{
	public static final String METHOD_NAME = "HEAD";

	public HttpHead(String url)
	{
		super(url);
	}

	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}
}
