/*
 * Sets an audio stream's volume as a fraction of its maximum, and can save and later restore the
 * previous level.
 */
package com.renratro.diag.engine.camera;

import android.media.AudioManager;

public class StreamVolumeControl {
    private final AudioManager audioManager;
    private final int stream;
    /**
     * Stays 0 until saveMediaVolume is called.
     */
    private int currentStreamVolume;

    public StreamVolumeControl(AudioManager audioManager, int stream) {
        this.audioManager = audioManager;
        this.stream = stream;
    }

    /**
     * Clamps the fraction to the range 0 to 1 and truncates the scaled result. Example: a maximum
     * of 15 and a fraction of 0.5 give 7.5, which becomes 7; a fraction of 2 gives 15.
     */
    public void setMediaVolume(float max) {
        if (max < 0) {
            max = 0;
        } else {
            max = Math.min(max, 1.0f);
        }

        int targetVolume = (int) (audioManager.getStreamMaxVolume(stream) * max);
        setMediaVolume(targetVolume);
    }

    private void setMediaVolume(int targetVolume) {
        audioManager.setStreamVolume(stream, targetVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void saveMediaVolume() {
        currentStreamVolume = audioManager.getStreamVolume(stream);
    }

    public void restoreMediaVolume() {
        setMediaVolume(currentStreamVolume);
    }
}
