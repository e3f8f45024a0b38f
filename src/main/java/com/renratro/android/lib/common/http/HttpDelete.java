/*
 * DELETE request that can carry a body entity through its base class.
 */
package com.renratro.android.lib.common.http;

public class HttpDelete extends HttpEntityEnclosingRequestBase
{
	public static final String METHOD_NAME = "DELETE";

	public HttpDelete(String url)
	{
		super(url);
	}

	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}
}
