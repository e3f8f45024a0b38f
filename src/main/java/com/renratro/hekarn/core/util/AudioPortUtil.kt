/*
 * Parses a port name, ignoring case, into an AudioPort, or returns null for unknown names.
 */
package com.renratro.hekarn.core.util

import com.renratro.diag.engine.audio.AudioPort
import java.util.Locale

object AudioPortUtil {
    /**
     * Locale.ROOT keeps upper-casing independent of the device language.
     */
    fun fromString(value: String): AudioPort? = when (value.toUpperCase(Locale.ROOT)) {
        "RECEIVER" -> AudioPort.receiver
        "HEADPHONES" -> AudioPort.earphone
        "SPEAKER" -> AudioPort.speaker
        else -> null
    }
}
