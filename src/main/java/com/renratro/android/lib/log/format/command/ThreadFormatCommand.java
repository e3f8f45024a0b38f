/*
 * Outputs the name of whichever thread calls execute, not a thread recorded with the entry; every
 * passed field is ignored.
 */
package com.renratro.android.lib.log.format.command;

import com.renratro.android.lib.log.Level;

public class ThreadFormatCommand implements FormatCommandInterface
{
	public void init(String preFormatString) {}
	
	@Override
	public String execute(String clientId, String tag, long time, Level level, Object msg, Throwable throwable)
	{
		return Thread.currentThread().getName();
	}
}
