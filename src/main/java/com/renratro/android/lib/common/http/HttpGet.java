/*
 * GET request with no body, so HttpExecutor sends only its URL and headers.
 */
package com.renratro.android.lib.common.http;

public class HttpGet extends HttpRequestBase
{
	public static final String METHOD_NAME = "GET";

	public HttpGet(String url)
	{
		super(url);
	}

	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}
}
