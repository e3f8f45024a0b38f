/*
 * Format command that outputs a throwable's full stack trace as text, or nothing when the entry
 * has none.
 */
package com.renratro.android.lib.log.format.command;

import com.renratro.android.lib.common.util.Exceptions;
import com.renratro.android.lib.log.Level;

public class ThrowableFormatCommand implements FormatCommandInterface
{
	public void init(String preFormatString) {}
	
	@Override
	public String execute(String clientId, String tag, long time, Level level, Object msg, Throwable throwable)
	{
		// Entries logged without a throwable are the common case; they contribute an empty string
		// to the line.
		if (throwable == null)
		{
			return "";
		}else
		{
			return Exceptions.getStackTraceAsString(throwable);
		}
	}
}
