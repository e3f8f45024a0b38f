/*
 * Each constant persists one account value through its own SettingsEnumHandler, and all of them
 * share one SecuredSharedPreferences file created on first use. Both the constants and the
 * preferences take the application context from ConfigurationInstanceManager under AppContext, so
 * that context must be registered before this enum is first touched. Values are written through
 * setValue and read back through getValue; Contract is converted to and from JSON.
 */
package com.renratro.android.lib.provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.gson.GsonBuilders;
import com.renratro.android.lib.common.persistence.SecuredSharedPreferences;
import com.renratro.android.lib.common.settings.SettingsEnumHandler;
import com.renratro.android.lib.common.settings.ValueConverter;

/**
 * The account identifiers and tokens the provisioning server hands out, in secured preferences.
 * Typed defaults keep the stored Long and Boolean values typed when read back.
 */
public enum UnifiedAccountSetting {

    AccountId(null),
    ApplicationId(null),
    AssetId(null),
    CustomerId(null),
    ReportingId(null),

    /**
     * These flags default to false rather than null.
     */
    NewAccount(Boolean.FALSE),
    NewAsset(Boolean.FALSE),
    NewApplication(Boolean.FALSE),

    IdToken(null),
    IdTokenExpiration(0L),
    RefreshToken(null),
    RefreshTokenExpiration(0L),

    Contract(null, new ContractConverter());

    /**
     * Has no initializer, so the instance set while the constants are built is not reset to null
     * when the static fields initialise after them.
     */
    private static SharedPreferences sSharedPreferences;

    private final SettingsEnumHandler mEnumHandler;

    UnifiedAccountSetting(Object value) {
        this(value, null);
    }

    /**
     * Runs once for each constant as the enum class initialises, so AppContext is read at that
     * point, not on every call.
     */
    UnifiedAccountSetting(Object value, ValueConverter valueConverter) {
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
     * Unchecked: the caller's target type must match the stored type, or a ClassCastException
     * arises at the assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) mEnumHandler.getValue();
    }

    private static SharedPreferences getSharedPreferences() {
        if (sSharedPreferences == null) {
            Context context = (Context) ConfigurationInstanceManager.getInstance()
                    .get("AppContext");
            sSharedPreferences = new SecuredSharedPreferences(context, "unified_account_settings");
        }

        return sSharedPreferences;
    }

    /**
     * Stores the contract as JSON text.
     */
    private static final class ContractConverter implements ValueConverter<UnifiedAccountContract> {
        @Override
        public Object serialize(Context context, UnifiedAccountContract value) {
            return GsonBuilders.newBuilder().create().toJson(value);
        }

        @Override
        public UnifiedAccountContract deserialize(Context context, Object value) {
            // A null stored value gives a null contract instead of being parsed.
            return value == null ? null : GsonBuilders.newBuilder().create().fromJson((String) value, UnifiedAccountContract.class);
        }
    }
}
