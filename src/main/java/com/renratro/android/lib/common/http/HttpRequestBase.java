/*
 * Holds what HttpExecutor needs for any request: a fixed URL, a mutable header list and an
 * optional proxy, with each subclass giving the method name.
 */
package com.renratro.android.lib.common.http;

import com.renratro.android.lib.common.util.Headers;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpRequestBase
{
	private final String mUrl;
	private final List<Header> mHeaders;
	private Proxy mProxy;

	protected HttpRequestBase(String url)
	{
		mUrl = url;
		mHeaders = new ArrayList<Header>();
	}

	public String getUrl()
	{
		return mUrl;
	}

	/**
	 * Returns the live list, so changes made through it change the request.
	 */
	public List<Header> getHeaders()
	{
		return mHeaders;
	}

	/**
	 * Appends even when the name already exists, while setHeader replaces through
	 * Headers.replaceHeader and ignores null.
	 */
	public void addHeader(String name, String value)
	{
		mHeaders.add(new BasicHeader(name, value));
	}

	public void setHeader(Header header)
	{
		if (header == null)
		{
			return;
		}

		Headers.replaceHeader(mHeaders, header);
	}

	public abstract String getMethod();

	public Proxy getProxy()
	{
		return mProxy;
	}

	public void setProxy(Proxy proxy)
	{
		mProxy = proxy;
	}
}
