package com.renratro.diag.engine.audio;

/**
 * What an AudioRecorder reports: recording after a start, stopped after a clean stop,
 * encodingError from the recorder and unspecified when it fails otherwise.
 */
public enum RecorderState {
    /**
     * SimpleAudioRecorder sends unspecified both when start fails and when stop throws.
     */
    recording, stopped, unspecified, encodingError
}
