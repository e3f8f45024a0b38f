/*
 * Lookup matches keys against the constant names themselves, ignoring case, so "headphones" yields
 * HEADPHONES; anything else gives null.
 */
package com.renratro.hekarn.constants

enum class MicrophonePosition {
    DEFAULTMIC,
    HEADPHONES;

    companion object {
        fun valueOfIgnoreCase(key: String?): MicrophonePosition? {
            return values().find { it.name.equals(key, true) }
        }
    }
}
