/*
 * Reports whether the global automatic-time setting is on; a missing setting counts as off.
 */
package com.renratro.android.lib.common.util;

import android.content.Context;
import android.provider.Settings;

public class Network
{
    public static boolean isAutomaticNetworkTimeOn(final Context context)
    {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }
}
