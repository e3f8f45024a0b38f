package com.renratro.diag.engine.audio;

/**
 * Whether the device is silenced, by the ringer mode or by Do Not Disturb.
 */
enum Silent {
    /**
     * Package-private, so only the audio package reads this value.
     */
    silent, notSilent
}
