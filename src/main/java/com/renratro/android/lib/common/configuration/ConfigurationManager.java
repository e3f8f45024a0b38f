package com.renratro.android.lib.common.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;

import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a singleton object that is responsible for retrieving the configurations that has been distributed via the
 * {@link ProviderManager}.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public final class ConfigurationManager {
    private static ConfigurationManager sInstance;

    private final Logger mLogger = LoggerFactory.getLogger(ConfigurationManager.class);
    // Ensures the missing R class is warned about only once, not on every lookup.
    private boolean mResourceLookupWarned;

    /**
     * Gets the instance of the configuration manager.
     *
     * @return configuration manager
     */
    public static synchronized ConfigurationManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigurationManager();
        }
        return sInstance;
    }

    private ConfigurationManager() {

    }

    /**
     * Sets the required {@link R} reference for resource lookups. Optional, but recommended if
     * {@link Context#getPackageName()} does not contain the desired resources.
     *
     * @param r The {@link R} reference
     */
    public static void setR(Class<?> r) {
        BeanFactory.getInstance().put("AppR", r);
    }

    /**
     * Sets the provider prioritizer.
     *
     * @param prioritizer - provider prioritizer
     */
    public void setPrioritizer(ProviderPrioritizer<ConfigurationProvider> prioritizer) {
        ProviderManager.getInstance().setPrioritizer("ConfigurationManagerProviders", prioritizer);
    }

    /**
     * This will add a ConfigurationProvider that will provides access to read values. Order of providers is handled
     * through the ProviderPrioritizer.
     *
     * @param provider - provider
     */
    public void addProvider(ConfigurationProvider provider) {
        // The provider is refreshed before it becomes visible, so its first reads already see
        // loaded data.
        provider.refresh();
        ProviderManager.getInstance().add("ConfigurationManagerProviders", provider);
    }

    /**
     * Clears the data providers.
     */
    public void clearProviders() {
        ProviderManager.getInstance().clear("ConfigurationManagerProviders");
    }

    /**
     * This will automatically get the item from the data providers and convert the value to the specified class type.
     *
     * @param name - configuration name
     * @param type - class type
     * @param <T>  - object type
     * @return object
     */
    private <T> T get(String name, Class<T> type) {
        // A null name returns null, and the public get then falls back to resources or the
        // default.
        if (name == null) {
            return null;
        }

        List<ConfigurationProvider> providers = ProviderManager.getInstance().get("ConfigurationManagerProviders");

        // Providers are tried in prioritizer order; the first non-null value wins, even if
        // converting it fails.
        for (ConfigurationProvider provider : providers) {
            try {
                Object result = provider.get(name);
                if (result != null) {
                    // A conversion failure is caught below, and the lookup continues with the next
                    // provider.
                    return ConfigurationValueConverter.convert(result, type);
                }
            } catch (Exception ex) {
                // A throwing provider is logged and skipped instead of failing the whole lookup.
                mLogger.warn("Getting value from configuration provider failed [provider: %s, key: %s]", ex, provider.getClass().getSimpleName(), name);
            }
        }

        return null;
    }

    /**
     * Gets a configuration of the specified class type.
     * <p>
     * First, it will look up the data providers.
     * Second, it will look up using the resource id.
     * Finally, it will return the default value if not found on previous attempts.
     *
     * @param name         - configuration name
     * @param type         - class type
     * @param defaultValue - optional default value
     * @param <T>          - object type
     * @return object
     */
    public <T> T get(String name, Class<T> type, T defaultValue) {
        // Lookup order: providers, then app resources, then defaultValue.
        T value = get(name, type);
        if (value != null) {
            return value;
        }

        // Since value is not available in the data providers, use the context resources value which value was
        // embedded inside strings.xml.
        Resources res = ConfigurationInstanceManager.getInstance().<Context>get("AppContext").getResources();
        int resId = getResourceId(name, type);
        // An id of 0 means neither the exact-case nor the case-insensitive lookup found the
        // resource.
        if (resId == 0) {
            return defaultValue;
        }

        value = type.isArray() ? getStringArray(res, resId, type) : getString(res, resId, type);

        return value != null ? value : defaultValue;
    }

    private <T> T getString(Resources res, int resId, Class<T> type) {
        TypedValue val = new TypedValue();
        // Resolving references with true means a string pointing to another resource returns the
        // final value.
        res.getValue(resId, val, true);

        return ConfigurationValueConverter.convert(val.coerceToString().toString(), type);
    }

    @SuppressWarnings("unchecked")
    private <T> T getStringArray(Resources res, int resId, Class<T> type) {
        String[] values = res.getStringArray(resId);
        if (values == null) {
            return null;
        }

        Class<?> componentType = type.getComponentType();
        // The array is built with the real component type so the cast to T holds. This fails for
        // primitive arrays such as int[].
        Object[] converted = (Object[]) Array.newInstance(componentType, values.length);
        for (int i = 0; i < converted.length; i++) {
            converted[i] = ConfigurationValueConverter.convert(values[i], componentType);
        }

        return (T) converted;
    }

    /**
     * Gets the resource identifier of the specified resource name and class type.
     *
     * @param name - configuration name or resource name
     * @param type - class type
     * @param <T>  - object type
     * @return resource id
     */
    public <T> int getResourceId(String name, Class<T> type) {
        Context context = ConfigurationInstanceManager.getInstance().get("AppContext");

        Resources resources = context.getResources();
        // Array types are looked up as "array" resources; all other types as "string" resources.
        String resourceType = !type.isArray() ? "string" : "array";
        String packageName = context.getPackageName();

        // Case-sensitive lookup first; the reflective fallback runs only when this returns 0.
        int resId = resources.getIdentifier(name, resourceType, packageName);
        if (resId == 0) {
            resId = getResourceIdentifierIgnoreCase(name, resourceType, packageName);
        }

        return resId;
    }

    @SuppressWarnings("unchecked")
    private int getResourceIdentifierIgnoreCase(String name, String resourceType, String packageName) {
        // setR overrides the package-derived R class, which is needed when the application id
        // differs from the R package.
        Class<?> r = BeanFactory.getInstance().opt("AppR");
        String className;
        if (r == null) {
            // For example, package "a.b" with type "string" gives "a.b.R$string".
            className = String.format("%s.R$%s", packageName, resourceType);
        } else {
            className = String.format("%s$%s", r.getName(), resourceType);
        }

        try {
            Class<?> clazz = Class.forName(className);
            for (Field field : clazz.getFields()) {
                if (name.equalsIgnoreCase(field.getName())) {
                    try {
                        // The first field whose name matches ignoring case wins.
                        return field.getInt(clazz);
                    } catch (IllegalAccessException e) {
                        break;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            if (!mResourceLookupWarned) {
                mResourceLookupWarned = true;
                mLogger.warn("Class not found: `%s`... This could be due to changing the ApplicationId during build " +
                                "time. Please set a reference using `ConfigurationManager.setR(R.class)` and update " +
                                "Proguard if necessary:\n" +
                                "-keep public class com.example.app.R$string { <fields>; }\n" +
                                "-keep public class com.example.app.R$array { <fields>; }",
                        className);
            }
        }

        return 0;
    }

    /**
     * Refreshes the items stored within the data providers.
     */
    public void refresh() {
        List<ConfigurationProvider> providers = ProviderManager.getInstance().get("ConfigurationManagerProviders");
        // ProviderManager.get returns an empty list, never null, so this check never triggers.
        if (providers == null) {
            return;
        }

        for (ConfigurationProvider provider : providers) {
            try {
                provider.refresh();
            } catch (Exception ex) {
                mLogger.error("Failed to refresh data provider provider: %s", ex, provider.getClass().getSimpleName());
            }
        }
    }

    /**
     * This method will publish out any application configuration change.
     *
     * @param context  - context
     * @param name     - configuration name
     * @param oldValue - old value
     * @param newValue - new value
     */
    public void notifyChange(Context context, String name, String oldValue, String newValue) {
        // Wraps the single change in the same [old, new] map format that the batch overload sends.
        Map<String, String[]> changes = new HashMap<>(1);
        changes.put(name, new String[]{oldValue, newValue});
        notifyChange(context, changes);
    }

    /**
     * This method will publish out any application configuration change(s).
     *
     * @param context - context
     * @param changes - changes <name, [old value, new value]>
     */
    public void notifyChange(Context context, Map<String, String[]> changes) {
        Intent intent = new Intent(context, ConfigurationChangedService.class);
        // The cast requires the map passed in to be Serializable, such as a HashMap.
        intent.putExtra(ConfigurationIntents.Extra.Changes, (Serializable) changes);
        context.startService(intent);
    }
}
