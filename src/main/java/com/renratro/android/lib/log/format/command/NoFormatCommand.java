/*
 * Outputs fixed text. init stores the given string, and every later execute returns it and ignores
 * all entry fields.
 */
package com.renratro.android.lib.log.format.command;

import com.renratro.android.lib.log.Level;

public class NoFormatCommand implements FormatCommandInterface
{
	/**
	 * Starts empty, so execute called before init returns "" rather than null.
	 */
	private String mPreFormatString = "";
	
	@Override
	public void init(String preFormatString)
	{
		mPreFormatString = preFormatString;
	}
	
	@Override
	public String execute(String clientId, String tag, long time, Level level, Object msg, Throwable throwable)
	{
		return mPreFormatString;
	}
}
