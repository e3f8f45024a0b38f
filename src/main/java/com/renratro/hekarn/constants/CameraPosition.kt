/*
 * Maps the keys "front" and "rear" to camera positions; lookup ignores case and gives null when
 * unmatched.
 */
package com.renratro.hekarn.constants

enum class CameraPosition(val key: String) {
    FRONT("front"),
    REAR("rear");

    companion object {
        fun valueOfIgnoreCase(key: String?): CameraPosition? {
            return values().find { it.key.equals(key, true) }
        }
    }
}
