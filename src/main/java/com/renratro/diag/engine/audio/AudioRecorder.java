package com.renratro.diag.engine.audio;

/**
 * Records from the microphone into a file. Instances come from
 * AudioController.constructAudioRecorder.
 */
public interface AudioRecorder {

    /** Starts recording. */
    void start();

    /** Stops recording and finishes the file. */
    void stop();
}
