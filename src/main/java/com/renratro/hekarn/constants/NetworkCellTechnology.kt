/*
 * Cellular generations, each paired with a string key like "4G".
 */
package com.renratro.hekarn.constants

enum class NetworkCellTechnology(val key: String) {
    SECONDGEN("2G"),
    THIRDGEN("3G"),
    FOURTHGEN("4G"),
    FIFTHGEN("5G"),
    UNKNOWN("UNKNOWN")
}
