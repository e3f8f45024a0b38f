/*
 * Builds Intent keys by stacking prefixes. Extra.Changes names the extra through which
 * ConfigurationManager.notifyChange hands its change map to ConfigurationChangedService.
 */
package com.renratro.android.lib.common.configuration;

/**
 * Holds all the strings for Intent action/extra.
 */
@SuppressWarnings("WeakerAccess")
public class ConfigurationIntents {
    private static final String PREFIX = "com.renratro.android.lib.common.intent.configuration.";

    /**
     * Intent actions.
     */
    public static class Action {
        private static final String PREFIX = ConfigurationIntents.PREFIX + "action.";
    }

    /**
     * Intent extras
     */
    public static final class Extra {
        private static final String PREFIX = ConfigurationIntents.PREFIX + "extra.";

        /**
         * The value is the shared prefix followed by "extra.Changes".
         */
        public static final String Changes = PREFIX + "Changes";
    }
}
