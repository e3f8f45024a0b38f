package com.renratro.android.lib.common.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages essential instances that are mapped by key.
 */
public final class ConfigurationInstanceManager {
    private static ConfigurationInstanceManager sInstance;

    /**
     * A plain HashMap with no locking; writes are expected during startup, before concurrent
     * reads.
     */
    private final Map<String, Object> mInstances = new HashMap<>();

    /**
     * Gets the instance of the instance manager.
     *
     * @return instance manager
     */
    public static synchronized ConfigurationInstanceManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigurationInstanceManager();
        }
        return sInstance;
    }

    private ConfigurationInstanceManager() {
    }

    /**
     * Sets an instance that is accessible by key.
     *
     * @param key      - key
     * @param instance - instance to set
     */
    public void put(String key, Object instance) {
        mInstances.put(key, instance);
    }

    /**
     * Gets the instance of the specified type.
     *
     * @param key - key
     * @param <T> - instance type
     * @return instance
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked; a wrong T only fails later at the caller's assignment.
        T instance = (T) mInstances.get(key);

        // A null value is treated the same as an absent key and throws.
        if (instance == null) {
            throw new IllegalArgumentException(String.format("The requested key (%s) is not available. Please make " +
                    "sure it has been mapped correctly.", key));
        }

        return instance;
    }

    /**
     * Gets the instance of the specified type or null.
     *
     * @param key - key
     * @param <T> - instance type
     * @return instance
     */
    @SuppressWarnings("unchecked")
    public <T> T opt(String key) {
        // Returns null for a missing key instead of throwing.
        return (T) mInstances.get(key);
    }
}
