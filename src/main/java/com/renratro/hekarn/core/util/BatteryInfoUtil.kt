/*
 * Holds the config key for charging sources and the accepted source names.
 */
package com.renratro.hekarn.core.util

object BatteryInfoUtil {
    const val CONFIG_SOURCES = "sources"
    const val CONFIG_SOURCE_AC = "ac"
    const val CONFIG_SOURCE_USB = "usb"
    const val CONFIG_SOURCE_WIRELESS = "wireless"
}
