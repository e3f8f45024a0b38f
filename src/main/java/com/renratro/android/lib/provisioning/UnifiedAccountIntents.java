/*
 * Builds namespaced prefixes for provisioning intent names; the nested Extra and Action classes
 * each add their own segment to the shared base.
 */
package com.renratro.android.lib.provisioning;

public class UnifiedAccountIntents {
    private static final String PREFIX = "com.renratro.android.lib.common.intent.provisioning.";

    public static final class Extra {
        /**
         * Qualified with the outer class name because this field hides the outer PREFIX inside
         * Extra.
         */
        private static final String PREFIX = UnifiedAccountIntents.PREFIX + "extra.";
    }

    public static class Action {
        private static final String PREFIX = UnifiedAccountIntents.PREFIX + "action.";
    }
}
