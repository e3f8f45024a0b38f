/*
 * Makes a Logger tagged with the class's simple name, truncated to 23 characters.
 */
package com.renratro.android.lib.log;

public class LoggerFactory
{
    public static Logger getLogger(final Class<?> clazz)
    {
        return new Logger(clazz.getSimpleName());
    }
}
