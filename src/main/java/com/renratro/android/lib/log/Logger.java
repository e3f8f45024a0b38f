/*
 * Each level method funnels into log, which returns early for a disabled level before any
 * formatting, so disabled calls never run String.format. The tag is fixed and truncated once, at
 * construction.
 */
package com.renratro.android.lib.log;

import android.util.Log;

/**
 * Writes to android.util.Log under the class's tag. Messages are printf patterns, formatted only when
 * arguments are given; a level is enabled when android.util.Log.isLoggable allows it for the tag.
 */
public class Logger
{
    /**
     * Tags longer than this make Log.isLoggable throw IllegalArgumentException on older Android
     * versions.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private final String mTag;

    Logger(final String tag)
    {
        // A 30-character class name keeps only its first 23 characters.
        mTag = tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public boolean isDebugEnabled()
    {
        return Log.isLoggable(mTag, Log.DEBUG);
    }

    public Level getEffectiveLevel()
    {
        // Scans from VERBOSE upward and returns the lowest level isLoggable allows, or FATAL when
        // it allows none.
        for(final Level level : Level.values())
        {
            if(Log.isLoggable(mTag, level.mPriority))
            {
                return level;
            }
        }
        return Level.FATAL;
    }

    public void debug(final String message, final Object... args)
    {
        log(Level.DEBUG, message, null, args);
    }

    public void debug(final String message, final Throwable throwable, final Object... args)
    {
        log(Level.DEBUG, message, throwable, args);
    }

    public void info(final String message, final Object... args)
    {
        log(Level.INFO, message, null, args);
    }

    public void warn(final String message, final Object... args)
    {
        log(Level.WARN, message, null, args);
    }

    public void warn(final String message, final Throwable throwable, final Object... args)
    {
        log(Level.WARN, message, throwable, args);
    }

    public void error(final String message, final Throwable throwable, final Object... args)
    {
        log(Level.ERROR, message, throwable, args);
    }

    private void log(final Level level, final String message, final Throwable throwable, final Object... args)
    {
        if(!Log.isLoggable(mTag, level.mPriority))
        {
            return;
        }
        // Without arguments the message is printed verbatim, so a literal % needs no escaping.
        final String text = args.length > 0 ? String.format(message, args) : message;
        // println takes the priority as a parameter, so one call serves every level.
        Log.println(level.mPriority, mTag, throwable == null ? text : text + '\n' + Log.getStackTraceString(throwable));
    }
}
