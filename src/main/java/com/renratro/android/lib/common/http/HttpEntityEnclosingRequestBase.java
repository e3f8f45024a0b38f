/*
 * Request type that may carry a body, which HttpExecutor writes only when an entity is set.
 */
package com.renratro.android.lib.common.http;

public abstract class HttpEntityEnclosingRequestBase extends HttpRequestBase
{
	private HttpEntity mEntity;

	public HttpEntityEnclosingRequestBase(String url)
	{
		super(url);
	}

	public HttpEntity getEntity()
	{
		return mEntity;
	}

	public void setEntity(HttpEntity entity)
	{
		mEntity = entity;
	}
}
