/*
 * One piece of a formatted log line: init receives a fixed string, and execute renders the piece
 * from one entry's fields.
 */
package com.renratro.android.lib.log.format.command;

import com.renratro.android.lib.log.Level;

public interface FormatCommandInterface
{
	public void init(String preFormatSring);
	
	public String execute(String clientId, String tag, long time, Level level, Object msg, Throwable throwable);
}
