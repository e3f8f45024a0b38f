/*
 * Lazily created singleton that keeps provisioning settings in a SecuredSharedPreferences file
 * named "unified_provisioning_settings". Typed reads and writes go through a SettingsProvider
 * built over those same preferences. The Context is read from ConfigurationInstanceManager under
 * "AppContext" on the first getInstance, so the first call relies on that entry.
 */
package com.renratro.android.lib.provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.persistence.SecuredSharedPreferences;
import com.renratro.android.lib.common.settings.SettingsProvider;

import java.util.Map;

public class UnifiedProvisioningSetting {

    //region variables

    private static UnifiedProvisioningSetting sInstance;

    private final SharedPreferences mSharedPreferences;
    private final SettingsProvider mSettingsProvider;

    //endregion variables

    //region method

    public static synchronized UnifiedProvisioningSetting getInstance() {
        // Synchronized and built once; the Context taken on the first call is kept for the life of
        // the process.
        if (sInstance == null) {
            Context context = (Context) ConfigurationInstanceManager.getInstance().get("AppContext");

            sInstance = new UnifiedProvisioningSetting(context);
        }

        return sInstance;
    }


    private UnifiedProvisioningSetting(Context context) {
        // Both fields wrap the same preferences, so values written through the provider show up in
        // getAll.
        mSharedPreferences = new SecuredSharedPreferences(context, "unified_provisioning_settings");
        mSettingsProvider = new SettingsProvider(mSharedPreferences);
    }


    public void setValue(String key, Object value) {
        mSettingsProvider.put(key, value);
    }


    public <T> T getValue(String key) {
        // Null is passed as the default, so a missing key returns null; T is inferred at the call
        // site without a check.
        return mSettingsProvider.get(key, null);
    }


    public Map<String, ?> getAll() {
        // Reads the preferences directly, bypassing SettingsProvider.
        return mSharedPreferences.getAll();
    }

    //endregion method

}
