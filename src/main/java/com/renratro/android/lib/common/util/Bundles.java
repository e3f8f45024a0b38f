/*
 * Case-insensitive lookups in a Bundle. Each method scans every key and returns the value of the
 * first one that matches, or null when none does.
 */
package com.renratro.android.lib.common.util;

import android.os.Bundle;

import java.util.Set;

public class Bundles
{
    public static Object getIgnoreCase(final Bundle bundle, final String key)
    {
        final Set<String> keys = bundle.keySet();

        for(final String bundleKey : keys)
        {
            if(key.equalsIgnoreCase(bundleKey))
            {
                return bundle.get(bundleKey);
            }
        }
        return null;
    }


    public static String getStringIgnoreCase(final Bundle bundle, final String key)
    {
        final Set<String> keys = bundle.keySet();

        for(final String bundleKey : keys)
        {
            if(key.equalsIgnoreCase(bundleKey))
            {
                // Bundle.getString returns null when the matched value is not a String.
                return bundle.getString(bundleKey);
            }
        }
        return null;
    }
}
