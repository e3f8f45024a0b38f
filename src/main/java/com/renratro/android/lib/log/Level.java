package com.renratro.android.lib.log;

import android.util.Log;

/**
 * Log levels; each int value is the threshold value that webkit console levels are compared with.
 */
public enum Level
{
    VERBOSE(0, Log.VERBOSE),
    DEBUG(1, Log.DEBUG),
    INFO(2, Log.INFO),
    /**
     * From WARN up each value is a distinct bit: 4, 8, 16.
     */
    WARN(4, Log.WARN),
    ERROR(8, Log.ERROR),
    /**
     * FATAL maps to Log.ASSERT, the highest android.util.Log priority.
     */
    FATAL(16, Log.ASSERT);

    private final int mValue;
    final int mPriority;

    Level(final int value, final int priority)
    {
        mValue = value;
        mPriority = priority;
    }

    public int toInt()
    {
        return mValue;
    }
}
