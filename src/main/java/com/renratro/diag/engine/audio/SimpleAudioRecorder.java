/*
 * Drives a MediaRecorder through one recording for each start and stop pair and reports each
 * outcome to the state handler. Every path that ends a recording, whether an error callback, a
 * setup exception, a failed stop or a clean stop, releases the recorder and clears the field
 * before reporting.
 */
package com.renratro.diag.engine.audio;

import android.media.MediaRecorder;
import android.net.Uri;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.statistic.DiagLogger;

/**
 * Records the microphone as AAC in an MPEG-4 file.
 */
class SimpleAudioRecorder implements AudioRecorder {
    private final Uri audioFile;
    private final Action1<RecorderState> stateHandler;
    private MediaRecorder recorder;

    SimpleAudioRecorder(Uri audioFile, Action1<RecorderState> stateHandler) {
        this.audioFile = audioFile;
        this.stateHandler = stateHandler;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void start() {
        // Releases any recorder left from an earlier start, so a second start does not leak the
        // first one.
        release();
        recorder = new MediaRecorder();
        recorder.setOnErrorListener((mr, what, extra) -> {
            release();
            stateHandler.execute(RecorderState.encodingError);
        });
        try {
            // MediaRecorder requires this order: source, then output format, then encoder and
            // file, then prepare before start. A setter called out of order throws, and the catch
            // below reports unspecified.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            DiagLogger.throwable(e);
            release();
            stateHandler.execute(RecorderState.unspecified);
            return;
        }
        stateHandler.execute(RecorderState.recording);
    }

    @Override
    public void stop() {
        // With no recorder running, or after an error has already released it, stop does nothing
        // and reports nothing.
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing valid was recorded
            DiagLogger.throwable(e);
            release();
            stateHandler.execute(RecorderState.unspecified);
            return;
        }
        release();
        stateHandler.execute(RecorderState.stopped);
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
