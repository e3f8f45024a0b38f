/*
 * Decides whether a WebView console message should be logged. It maps the message level to an int
 * and compares that with the logger's effective level.
 */
package com.renratro.android.lib.log.webkit;

import android.webkit.ConsoleMessage;

import com.renratro.android.lib.log.Logger;

public class WebkitMessages
{
	public static boolean isEnabledForLevel(Logger logger, ConsoleMessage.MessageLevel messageLevel)
	{
		int webKitLevel = getWebKitLevelForMessageLevel(messageLevel);
		return webKitLevel >= logger.getEffectiveLevel().toInt();
	}
	
	// Maps console message levels onto logger level values
	private static int getWebKitLevelForMessageLevel(ConsoleMessage.MessageLevel messageLevel)
	{
		// ERROR gives 8, WARNING gives 4 and anything else gives 1, so a WARNING passes only when
		// the effective level's int is 4 or less; a null level throws at the switch.
		switch(messageLevel)
		{
			case ERROR:
				return 8;
		
			case WARNING:
				return 4;
			
			default:
				return 1;
		}
	}
}
