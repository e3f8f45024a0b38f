/*
 * Wraps a SharedPreferences so values can be written and read as plain Objects. On write, the
 * typed SharedPreferences call is chosen from the runtime class of the value; on read, it is
 * chosen from the runtime class of the default. Only String, Integer, Long, Float, Boolean and Set
 * are handled. Any other class, such as Double, raises UnsupportedOperationException.
 */
package com.renratro.android.lib.common.settings;

import android.content.SharedPreferences;

import com.renratro.android.lib.common.configuration.ConfigurationValueConverter;

import java.util.Set;

public class SettingsProvider
{
    private final SharedPreferences mSharedPreferences;

    public SettingsProvider(final SharedPreferences sharedPreferences)
    {
        mSharedPreferences = sharedPreferences;
    }

    /**
     * Opens an editor, applies the single change and writes it synchronously with commit, so the
     * value is persisted when the method returns.
     */
    public void put(final String key, final Object value)
    {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        put(editor, key, value);
        editor.commit();
    }

    /**
     * Only stages the change on the caller's editor and returns it, so several puts can share one
     * commit. A null value removes the key instead of storing anything.
     */
    @SuppressWarnings("unchecked")
    public SharedPreferences.Editor put(final SharedPreferences.Editor editor, final String key, final Object value)
    {
        if(value == null)
        {
            editor.remove(key);
        }
        else if(value instanceof String)
        {
            editor.putString(key, (String)value);
        }
        else if(value instanceof Integer)
        {
            editor.putInt(key, ((Integer)value).intValue());
        }
        else if(value instanceof Long)
        {
            editor.putLong(key, ((Long)value).longValue());
        }
        else if(value instanceof Float)
        {
            editor.putFloat(key, ((Float)value).floatValue());
        }
        else if(value instanceof Boolean)
        {
            editor.putBoolean(key, ((Boolean)value).booleanValue());
        }
        else if(value instanceof Set)
        {
            // The cast is unchecked, so the set is taken to hold only Strings.
            editor.putStringSet(key, (Set<String>)value);
        }
        else
        {
            throw new UnsupportedOperationException("Unknown type could not be handled.");
        }

        return editor;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final String key, final Object defaultValue)
    {
        // The default's type picks the getter. If the stored value has another type, the typed
        // SharedPreferences getters throw ClassCastException; for example, a key written with
        // putLong and read with an Integer default fails.
        if(defaultValue == null)
        {
            // With no default there is no type to dispatch on. The raw map from getAll returns the
            // stored object as written, or null when the key is absent.
            final Object object = mSharedPreferences.getAll().get(key);
            // Return value or null
            return (T)(object == null ? null : object);
        }
        else if(defaultValue instanceof String)
        {
            final String convertedDefaultValue = ConfigurationValueConverter.convert(defaultValue, String.class);
            return (T)mSharedPreferences.getString(key, convertedDefaultValue);
        }
        else if(defaultValue instanceof Integer)
        {
            final Integer convertedDefaultValue = ConfigurationValueConverter.convert(defaultValue, Integer.class);
            return (T)(Integer)mSharedPreferences.getInt(key, convertedDefaultValue.intValue());
        }
        else if(defaultValue instanceof Long)
        {
            final Long convertedDefaultValue = ConfigurationValueConverter.convert(defaultValue, Long.class);
            return (T)(Long)mSharedPreferences.getLong(key, convertedDefaultValue.longValue());
        }
        else if(defaultValue instanceof Float)
        {
            final Float convertedDefaultValue = ConfigurationValueConverter.convert(defaultValue, Float.class);
            return (T)(Float)mSharedPreferences.getFloat(key, convertedDefaultValue.floatValue());
        }
        else if(defaultValue instanceof Boolean)
        {
            final Boolean convertedDefaultValue = ConfigurationValueConverter.convert(defaultValue, Boolean.class);
            return (T)(Boolean)mSharedPreferences.getBoolean(key, convertedDefaultValue.booleanValue());
        }
        else if(defaultValue instanceof Set)
        {
            final Set<String> convertedDefaultValue = ConfigurationValueConverter.convert(defaultValue, Set.class);
            return (T)mSharedPreferences.getStringSet(key, convertedDefaultValue);
        }
        else
        {
            throw new UnsupportedOperationException("Unknown preference type could not be handled: " + defaultValue.getClass().getComponentType());
        }
    }
}
