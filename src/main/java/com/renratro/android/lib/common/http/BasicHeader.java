/*
 * Immutable name-value pair for Header; both parts are stored and returned exactly as given, null
 * included.
 */
package com.renratro.android.lib.common.http;

public class BasicHeader implements Header
{
	private final String mName;
	private final String mValue;

	public BasicHeader(String name, String value)
	{
		mName = name;
		mValue = value;
	}

	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public String getValue()
	{
		return mValue;
	}
}
