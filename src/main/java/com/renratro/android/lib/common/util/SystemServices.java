/*
 * Fetches a system service from the application context and casts it to the type the caller
 * assigns.
 */
package com.renratro.android.lib.common.util;

import android.content.Context;

public class SystemServices {
    @SuppressWarnings("unchecked")
    public static <T> T getSystemService(Context context, String service) {
        return (T) context.getApplicationContext().getSystemService(service);
    }
}
