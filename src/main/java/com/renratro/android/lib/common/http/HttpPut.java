/*
 * PUT request whose optional entity HttpExecutor streams as the body.
 */
package com.renratro.android.lib.common.http;

public class HttpPut extends HttpEntityEnclosingRequestBase
{
	public static final String METHOD_NAME = "PUT";

	public HttpPut(String url)
	{
		super(url);
	}

	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}
}
