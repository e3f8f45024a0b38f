/*
 * Renders a throwable's stack trace as text through android.util.Log.
 */
package com.renratro.android.lib.common.util;

import android.util.Log;

public class Exceptions
{
    public static String getStackTraceAsString(final Throwable throwable)
    {
        return Log.getStackTraceString(throwable);
    }
}
