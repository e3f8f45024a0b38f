/*
 * Reads this app's version name and version code from its own package entry. Both go through
 * getPackageInfo, which rethrows NameNotFoundException as an unchecked IllegalStateException, so
 * callers need no checked catch.
 */
package com.renratro.android.lib.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class App
{
    public static String getVersionName(final Context context)
    {
        return getPackageInfo(context).versionName;
    }

    /**
     * versionCode is deprecated but is still read here.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(final Context context)
    {
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(final Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
