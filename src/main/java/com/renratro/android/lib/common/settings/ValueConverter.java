/*
 * Converts a setting between its in-app type and a storable preference value.
 */
package com.renratro.android.lib.common.settings;

import android.content.Context;

public interface ValueConverter<T extends Object>
{
    Object serialize(Context context, T value);

    T deserialize(Context context, Object value);
}
