/*
 * Access-point lifecycle states passed to tethering state-change callbacks.
 */
package com.renratro.hekarn.core.constants

enum class WifiAPState {
    STARTING, ON, STOPPING, OFF, FAILED, UNKNOWN
}
