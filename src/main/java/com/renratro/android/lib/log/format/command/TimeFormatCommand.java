/*
 * Outputs the entry time as a plain decimal number with no date formatting; for example, time 1500
 * becomes "1500".
 */
package com.renratro.android.lib.log.format.command;

import com.renratro.android.lib.log.Level;

public class TimeFormatCommand implements FormatCommandInterface
{
	public void init(String preFormatString) {}
	
	@Override
	public String execute(String clientId, String tag, long time, Level level, Object msg, Throwable throwable)
	{
		return Long.toString(time);
	}
}
