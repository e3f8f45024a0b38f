package com.renratro.diag.engine.audio;

/**
 * Playback controls for one audio source. Instances come from
 * AudioController.constructAudioPlayer.
 */
public interface AudioPlayer {

    /** Plays the currently assigned audio file. */
    public void play();

    /** Pauses playback. */
    public void pause();

    /** Stops the current audio file from playing. */
    public void stop();

    /** Clears the player. */
    public void clear();

    /** Sets volume for the player. */
    public void setVolume(float volume);
}
