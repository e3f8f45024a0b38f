/*
 * Names settings pages by camelCase string keys.
 */
package com.renratro.hekarn.constants

enum class SettingsPage(val key: String) {
    ROOT("root"),
    BATTERY("battery"),
    BIOMETRICS("biometrics"),
    CELLULAR("cellular"),
    REGULATORY_INFO("regulatoryInfo"),
    DISPLAY("display"),
    ABOUT("about"),
    WIFI("wifi"),
    LOCATION("location");

    companion object {
        /**
         * Searches every page ignoring case, so "WIFI" or "Wifi" both return WIFI; an unknown or
         * null key gives null.
         */
        fun valueOfIgnoreCase(key: String?): SettingsPage? {
            return values().find { it.key.equals(key, true) }
        }
    }
}
