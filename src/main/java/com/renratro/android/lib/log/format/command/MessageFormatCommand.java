/*
 * Format command that outputs the log message as text.
 */
package com.renratro.android.lib.log.format.command;

import com.renratro.android.lib.log.Level;

public class MessageFormatCommand implements FormatCommandInterface
{
	public void init(String preFormatString) {}
	
	@Override
	public String execute(String clientId, String tag, long time, Level level, Object msg, Throwable throwable)
	{
		// A null message gives an empty string instead of the text "null", so the line has no
		// placeholder word.
		if (msg == null)
    	{
    		return "";
    	}else
    	{
    		return msg.toString();
    	}
	}
}
