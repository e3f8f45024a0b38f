/*
 * Format command that outputs the client id exactly as given, null included; init ignores its
 * argument, so instances hold no state.
 */
package com.renratro.android.lib.log.format.command;

import com.renratro.android.lib.log.Level;

public class ClientIdFormatCommand implements FormatCommandInterface
{
	public void init(String preFormatString) {}
	
	@Override
	public String execute(String clientId, String tag, long time, Level level, Object msg, Throwable throwable)
	{
		return clientId;
	}
}
