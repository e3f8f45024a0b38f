/*
 * PATCH request that can take a body through setEntity from its base class.
 */
package com.renratro.android.lib.common.http;

public class HttpPatch extends HttpEntityEnclosingRequestBase
{
	public static final String METHOD_NAME = "PATCH";

	public HttpPatch(String url)
	{
		super(url);
	}

	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}
}
