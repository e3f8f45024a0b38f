/*
 * Binds one enum constant to a preference key equal to its name and routes reads and writes
 * through SettingsProvider. Values pass through an optional ValueConverter on the way in and on
 * the way out.
 */
package com.renratro.android.lib.common.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsEnumHandler
{
    private final Context mContext;
    private final SettingsProvider mSettingsProvider;
    private final Enum mEnum;
    private final Object mDefaultValue;
    private final ValueConverter mValueConverter;

    public SettingsEnumHandler(final Context context, final SharedPreferences sharedPreferences, final Enum enumClass, final Object defaultValue, final ValueConverter valueConverter)
    {
        mContext = context.getApplicationContext();
        mSettingsProvider = new SettingsProvider(sharedPreferences);
        mEnum = enumClass;
        mDefaultValue = defaultValue;
        mValueConverter = valueConverter;
    }

    @SuppressWarnings({
                              "unchecked"
                      })
    public void setValue(final Object object)
    {
        // A null value skips the converter and reaches SettingsProvider.put, which removes the
        // key.
        Object value = object;
        if(object != null && mValueConverter != null)
        {
            value = mValueConverter.serialize(mContext, object);
        }
        mSettingsProvider.put(mEnum.name(), value);
    }

    public <T extends Object> T getValue()
    {
        Object object = mSettingsProvider.get(mEnum.name(), mDefaultValue);
        // The converter runs even when nothing is stored and the default is null, so deserialize
        // must accept null.
        if(mValueConverter != null)
        {
            object = mValueConverter.deserialize(mContext, object);
        }
        @SuppressWarnings("unchecked")
        final T t = (T)object;
        return t;
    }
}
