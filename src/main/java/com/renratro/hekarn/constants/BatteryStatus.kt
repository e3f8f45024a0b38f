/*
 * Fixed set of four battery states, one of them UNKNOWN.
 */
package com.renratro.hekarn.constants

enum class BatteryStatus {
    CHARGING,
    FULL,
    UNPLUGGED,
    UNKNOWN,
}
