/*
 * Maps string keys to biometric types; lookup ignores case and yields null when nothing matches.
 */
package com.renratro.hekarn.constants

enum class BiometricsType(val key: String) {
    FINGERPRINT("fingerprint"),;

    companion object {
        fun valueOfIgnoreCase(key: String?): BiometricsType? {
            return values().find { it.key.equals(key, true) }
        }
    }
}
