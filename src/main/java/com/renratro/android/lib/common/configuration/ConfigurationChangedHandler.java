package com.renratro.android.lib.common.configuration;

import android.content.Context;

/**
 * Understands how to handle configuration changes.
 */
public interface ConfigurationChangedHandler {

    /**
     * Called whenever any configuration changes.
     *
     * @param context  - context
     * @param name     - configuration name
     * @param oldValue - old value
     * @param newValue - new value
     */
    void onConfigurationChanged(Context context, String name, String oldValue, String newValue);
}
