package com.renratro.android.lib.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renratro.android.lib.common.settings.DeviceSetting;

/**
 * Values read from the phone are kept in DeviceSetting, which also lets a stored value stand in for
 * one the phone no longer gives. Null when neither has it (the phone permission is missing, or IMEI
 * on Android 10 and later).
 */
public class Device
{
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei(final Context context)
    {
        String imei = DeviceSetting.DeviceImei.getValue();
        // A stored value wins, so the phone is asked only while none is stored, or while the
        // stored one is empty.
        if(TextUtils.isEmpty(imei))
        {
            try
            {
                imei = telephony(context).getDeviceId();
                // Whatever the phone returns is stored, null included; an empty result makes the
                // next call ask again.
                DeviceSetting.DeviceImei.setValue(imei);
            }
            catch(SecurityException e)
            {
                // Without the phone permission nothing is stored, and null is returned.
                return null;
            }
        }
        return imei;
    }

    @SuppressWarnings("MissingPermission")
    public static String getPhoneNumber(final Context context)
    {
        String number = DeviceSetting.PhoneNumber.getValue();
        if(TextUtils.isEmpty(number))
        {
            try
            {
                number = telephony(context).getLine1Number();
                // Stored as returned; an empty number is asked for again on the next call.
                DeviceSetting.PhoneNumber.setValue(number);
            }
            catch(SecurityException e)
            {
                return null;
            }
        }
        return number;
    }

    private static TelephonyManager telephony(final Context context)
    {
        return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
