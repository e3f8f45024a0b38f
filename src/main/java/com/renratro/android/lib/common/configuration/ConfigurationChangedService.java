package com.renratro.android.lib.common.configuration;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.lib.common.Common;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the provided <i>changes</i> a blueprint of <b>name</b> mapped to <b>old</b> and <b>new</b> values:
 * <pre>Map&lt;String, String[]&gt; changes
 * changes[name][0] = old value;
 * changes[name][1] = new value;</pre>
 */
public class ConfigurationChangedService extends IntentService {
    private final Logger mLogger = LoggerFactory.getLogger(ConfigurationChangedService.class);

    /**
     * Creates a service that handles the configuration change.
     */
    public ConfigurationChangedService() {
        super(ConfigurationChangedService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handlers are registered by the library's initialization.
        Common.initialize(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        // The extra is the map built by ConfigurationManager.notifyChange, with each value holding
        // [old, new].
        Map<String, String[]> changes = (Map<String, String[]>) intent.getSerializableExtra(ConfigurationIntents.Extra.Changes);
        if (changes == null || changes.isEmpty()) {
            return;
        }

        // Handler classes registered through ProviderManager are instantiated on this first
        // lookup.
        List<ConfigurationChangedHandler> handlers = ProviderManager.getInstance().get("ConfigurationChangedHandler");
        if (handlers.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String[]> entry : changes.entrySet()) {
            String name = entry.getKey();
            String[] values = entry.getValue();

            for (ConfigurationChangedHandler handler : handlers) {
                try {
                    // Every value array must hold at least two entries, or this throws
                    // ArrayIndexOutOfBoundsException outside the try, which ends processing of the
                    // remaining entries.
                    handler.onConfigurationChanged(this, name, values[0], values[1]);
                } catch (Exception ex) {
                    // A failing handler is logged and skipped, so one bad handler does not block
                    // the others or the remaining changes.
                    mLogger.error("Unable to handle configuration change using %s", ex, handler.getClass().getName());
                }
            }
        }
    }
}
