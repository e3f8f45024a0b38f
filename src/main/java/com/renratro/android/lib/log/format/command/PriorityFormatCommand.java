/*
 * Format command that outputs the entry's level through its toString.
 */
package com.renratro.android.lib.log.format.command;

import com.renratro.android.lib.log.Level;

public class PriorityFormatCommand implements FormatCommandInterface
{
	public void init(String preFormatString) {}
	
	@Override
	public String execute(String clientId, String tag, long time, Level level, Object msg, Throwable throwable)
	{
		// A null level gives an empty string rather than the text "null" or an exception.
		if (level == null)
		{
			return "";
		}else
		{
			return level.toString();
		}
	}
}
