/*
 * Compares two longs, giving negative, zero or positive as Long.compare does.
 */
package com.renratro.android.lib.common.util;

public class LongCompat
{
    public static int compare(final long lhs, final long rhs)
    {
        return Long.compare(lhs, rhs);
    }
}
