/*
 * Enum of device-level settings, each backed by a SettingsEnumHandler that stores the value under
 * the constant's name in one shared SecuredSharedPreferences file. The constants build their
 * handlers during class initialization, so an "AppContext" entry must be in
 * ConfigurationInstanceManager before the enum is first used.
 */
package com.renratro.android.lib.common.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.persistence.SecuredSharedPreferences;

public enum DeviceSetting
{
    /**
     * A null default sends reads through the raw getAll lookup, so the stored object comes back in
     * whatever type it was written with, or null when unset.
     */
    DeviceImei(null),
    PhoneNumber(null)
    ;

    /**
     * Has no initializer. Enum constants are constructed before other static initializers run, so
     * an explicit "= null" here would discard the instance the constructors already created.
     */
    private static SharedPreferences sSharedPreferences;

    private final SettingsEnumHandler mEnumHandler;

    private DeviceSetting(final Object defaultValue)
    {
        this(defaultValue, null);
    }

    private DeviceSetting(final Object defaultValue, final ValueConverter<?> valueConverter)
    {
        final Context context = (Context)ConfigurationInstanceManager.getInstance().get("AppContext");
        mEnumHandler = new SettingsEnumHandler(context, getSharedPreferences(), this, defaultValue, valueConverter);
    }

    public void setValue(final Object value)
    {
        mEnumHandler.setValue(value);
    }

    @SuppressWarnings({
                              "unchecked"
                      })
    public <T extends Object> T getValue()
    {
        return (T)mEnumHandler.getValue();
    }

    private static SharedPreferences getSharedPreferences()
    {
        if(sSharedPreferences == null)
        {
            final Context context = (Context)ConfigurationInstanceManager.getInstance().get("AppContext");
            sSharedPreferences = new SecuredSharedPreferences(context, "common_device_settings");
        }
        return sSharedPreferences;
    }
}
