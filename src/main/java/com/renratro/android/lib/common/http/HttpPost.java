/*
 * POST request whose optional entity HttpExecutor writes as the body.
 */
package com.renratro.android.lib.common.http;

public class HttpPost extends HttpEntityEnclosingRequestBase
{
	public static final String METHOD_NAME = "POST";

	public HttpPost(String url)
	{
		super(url);
	}

	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}
}
