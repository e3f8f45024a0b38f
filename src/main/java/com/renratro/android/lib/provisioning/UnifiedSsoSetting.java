/*
 * Defines the single sign-on token settings, each starting with a null default, stored through a
 * SettingsEnumHandler in one shared SecuredSharedPreferences file. Every constant looks up the app
 * Context under "AppContext" in ConfigurationInstanceManager while the enum is being initialized,
 * so that context must be registered before the first use of the enum.
 */
package com.renratro.android.lib.provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.persistence.SecuredSharedPreferences;
import com.renratro.android.lib.common.settings.SettingsEnumHandler;
import com.renratro.android.lib.common.settings.ValueConverter;

public enum UnifiedSsoSetting {

    HUB_accessToken(null),
    HUB_refreshToken(null),

    accessToken(null),
    refreshToken(null),

    PHOTOS_accessToken(null),
    PHOTOS_refreshToken(null);

    /**
     * Created lazily by getSharedPreferences. It is only reached from the constructor during enum
     * class initialization, which the JVM runs once, so all six constants share one instance.
     */
    private static SharedPreferences sSharedPreferences;

    private final SettingsEnumHandler mEnumHandler;

    UnifiedSsoSetting(Object value) {
        this(value, null);
    }

    UnifiedSsoSetting(Object value, ValueConverter valueConverter) {
        Context context = (Context) ConfigurationInstanceManager.getInstance()
                .get("AppContext");
        mEnumHandler = new SettingsEnumHandler(
                context,
                getSharedPreferences(),
                this,
                value,
                valueConverter);
    }

    public void setValue(Object value) {
        mEnumHandler.setValue(value);
    }

    /**
     * The cast is unchecked, so a stored value of another type fails with ClassCastException where
     * the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) mEnumHandler.getValue();
    }

    private static SharedPreferences getSharedPreferences() {
        if (sSharedPreferences == null) {
            Context context = (Context) ConfigurationInstanceManager.getInstance()
                    .get("AppContext");
            sSharedPreferences = new SecuredSharedPreferences(context, "asurionid_sso_settings");
        }

        return sSharedPreferences;
    }
}
