/*
 * Wraps a MediaRecorder set up in one of three ways. It can record from the legacy Camera with a
 * camcorder profile, from an input surface with a profile, or from a surface with fixed MPEG-4,
 * H.264 and AAC settings at 30 fps and a given size. Each static from checks the orientation,
 * builds the recorder and prepares it, so callers receive a recorder ready for getSurface and
 * start. Callers then stop it and finally release it.
 */
package com.renratro.diag.engine.camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;

import com.renratro.diag.engine.util.Size;

import java.io.IOException;

public class VideoRecorder {
    private MediaRecorder recorder;
    /**
     * The target frame rate the camera2 record request is built around: the profile's
     * videoFrameRate, or the fixed 30.
     */
    private final int frameRate;

    /**
     * The legacy camera is handed to the recorder directly and the given surface shows the
     * preview. Sources are set before setProfile because the profile also sets the output format
     * and encoders.
     */
    private VideoRecorder(Camera camera, int recordRotation, Surface surface, String finalVideoLocation, CamcorderProfile profile) {
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setProfile(profile);
        recorder.setOutputFile(finalVideoLocation);
        recorder.setPreviewDisplay(surface);
        recorder.setOrientationHint(recordRotation);

        this.frameRate = profile.videoFrameRate;
    }

    /**
     * With the SURFACE source, frames arrive through getSurface, which the camera session must
     * target.
     */
    private VideoRecorder(int recordRotation, String finalVideoLocation, CamcorderProfile profile) {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setProfile(profile);
        recorder.setOutputFile(finalVideoLocation);
        recorder.setOrientationHint(recordRotation);

        this.frameRate = profile.videoFrameRate;
    }

    /**
     * Example: a 1920x1080 size gives an MPEG-4 file with H.264 video at 10,000,000 bits per
     * second and 30 fps, plus AAC audio. The output format is set before the encoders and the
     * size.
     */
    private VideoRecorder(int recordRotation, String finalVideoLocation, Size videoSize) {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(finalVideoLocation);

        int fps = 30;

        recorder.setVideoEncodingBitRate(10000000);
        recorder.setVideoFrameRate(fps);
        recorder.setVideoSize(videoSize.width, videoSize.height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOrientationHint(recordRotation);

        this.frameRate = fps;
    }

    public Surface getSurface() {
        // For a SURFACE source this works only after prepare, which each factory has already done.
        return this.recorder.getSurface();
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    static VideoRecorder from(Camera camera, int orientation, Surface recorderSurface, String finalVideoLocation, CamcorderProfile camcorderProfile) throws IllegalArgumentException {
        // Example: 270 passes, while 360 or -90 throws before any MediaRecorder is created.
        if (orientation < 0 || orientation >= 360) throw new IllegalArgumentException("Recording orientation must be between greater than or equal to 0 and less than 360");
        VideoRecorder recorder = new VideoRecorder(camera, orientation, recorderSurface, finalVideoLocation, camcorderProfile);
        prepare(recorder);

        return recorder;
    }

    static VideoRecorder from(int orientation, String finalVideoLocation, CamcorderProfile camcorderProfile) throws IllegalArgumentException {
        if (orientation < 0 || orientation >= 360) throw new IllegalArgumentException("Recording orientation must be between greater than or equal to 0 and less than 360");
        VideoRecorder recorder = new VideoRecorder(orientation, finalVideoLocation, camcorderProfile);
        prepare(recorder);

        return recorder;
    }

    static VideoRecorder from(int orientation, String finalVideoLocation, Size captureSize) throws IllegalArgumentException {
        if (orientation < 0 || orientation >= 360) throw new IllegalArgumentException("Recording orientation must be between greater than or equal to 0 and less than 360");
        VideoRecorder recorder = new VideoRecorder(orientation, finalVideoLocation, captureSize);
        prepare(recorder);

        return recorder;
    }

    /**
     * If prepare fails, the recorder is released and an IllegalArgumentException is thrown, so no
     * unprepared recorder is returned.
     */
    private static void prepare(VideoRecorder videoRecorder) {

        try {
            videoRecorder.recorder.prepare();
        } catch (IllegalStateException | IOException e) {
            videoRecorder.release();
            throw new IllegalArgumentException("Recorder could not be prepared", e);
        }
    }

    void start() {
        recorder.start();
    }

    void stop() {
        // MediaRecorder.stop can throw a RuntimeException when the output cannot be finalized;
        // VideoCamera2 catches it on every path.
        recorder.stop();
    }

    void release() {
        // Reset comes before release, and nulling the field makes a repeat call do nothing.
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }
}
