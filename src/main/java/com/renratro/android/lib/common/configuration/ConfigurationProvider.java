package com.renratro.android.lib.common.configuration;

/**
 * A <tt>ConfigurationProvider</tt> will provide access to retrieve name and values.
 */
public interface ConfigurationProvider {
    /**
     * Gets the item value that matches the specified name or null if name does not exist.
     *
     * @param name - configuration name
     * @return configuration value.
     * @throws Exception when get operation failed
     */
    Object get(String name) throws Exception;

    /**
     * Refreshes the data provider.
     */
    void refresh();
}
