/*
 * Exposes stored provisioning settings as configuration values. get reads all settings on every
 * call and returns the value of the first key matching the name, ignoring case, or null if none
 * matches. refresh does nothing because no values are held between calls.
 */
package com.renratro.android.lib.provisioning.configuration;

import com.renratro.android.lib.common.configuration.ConfigurationProvider;
import com.renratro.android.lib.provisioning.UnifiedProvisioningSetting;

import java.util.Map;

public final class UnifiedProvisioningConfigurationProvider implements ConfigurationProvider {

    @Override
    public void refresh() {
    }

    @Override
    public Object get(String name) throws Exception {
        Map<String, ?> settings = UnifiedProvisioningSetting.getInstance().getAll();

        for (Map.Entry<String, ?> setting : settings.entrySet()) {
            // If two keys differ only in case, such as "Url" and "URL", the one returned depends
            // on the map's iteration order.
            if (name.equalsIgnoreCase(setting.getKey())) {
                return setting.getValue();
            }
        }

        return null;
    }
}
