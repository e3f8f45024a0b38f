/*
 * Plays a recorded file in a loop on a TextureView. playVideo only registers a texture listener.
 * The MediaPlayer is created and prepared once the view reports a surface, and its prepared
 * listener starts playback and fires the one-shot callback. An IOException during setup reports
 * failure instead. Later texture callbacks reuse the player and rebind it only when the
 * SurfaceTexture instance changes. Destroying the texture or calling stop releases the player.
 * Once the video size is known, the view transform fits the video centered with its aspect ratio
 * kept.
 */
package com.renratro.diag.engine.camera;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.statistic.DiagLogger;

import java.io.File;
import java.io.IOException;

public class VideoPlayer {

    private final VideoSurfaceTextureListener mVideoPlaybackSurfaceListener = new VideoSurfaceTextureListener();
    private final File file;
    private final TextureView view;
    private MediaPlayer mMediaPlayer;
    private SurfaceTexture mSurfaceTexture;
    /**
     * One-shot: cleared after the first notification, so later prepares report nothing.
     */
    private Action1<Result<Boolean>> playbackStartCallback;

    public VideoPlayer(File file, TextureView textureView) {
        this.file = file;
        this.view = textureView;
    }

    /**
     * Runs synchronously on whichever thread raised the event, at most once per playVideo call.
     */
    private void notifyPlaybackStarted(final Result<Boolean> successOrFailure) {
        if (this.playbackStartCallback != null) {
            playbackStartCallback.execute(successOrFailure);
            this.playbackStartCallback = null;
        }
    }

    public void playVideo(Action1<Result<Boolean>> whenStarted) {
        // A missing path or a directory fails at once and registers no listener; otherwise the
        // callback waits for the texture.
        if (this.file.exists() && !this.file.isDirectory()) {
            // need the texture view to exist for the media player to start
            this.view.setSurfaceTextureListener(mVideoPlaybackSurfaceListener);
            this.playbackStartCallback = whenStarted;
        } else {
            whenStarted.execute(Result.failure("error_video_rec"));
        }
    }

    public void pause() {
        // Does nothing without a player or when it is not playing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        releaseMediaPlayer();
    }

    /**
     * Reached from every texture callback, including each frame update. When a player exists it
     * only compares the texture and rebinds the surface if it changed.
     */
    private void startMediaPlayback(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer == null) {
            try {
                // just make one and keep it going
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(file.getPath());
                mMediaPlayer.setSurface(new Surface(surfaceTexture));
                mSurfaceTexture = surfaceTexture;
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.setLooping(true);

                mMediaPlayer.setOnPreparedListener(mp -> {
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    notifyPlaybackStarted(Result.success(true));
                });

                mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                    // Sizes come from the player itself rather than the callback arguments.
                    resizeForVideoPlayback(mp.getVideoWidth(), mp.getVideoHeight());
                });

                mMediaPlayer.prepare();
            } catch (IOException ioe) {
                // The half-built player is released and nulled, so a later texture callback tries
                // again with a new one.
                mMediaPlayer.release();
                mMediaPlayer = null;
                notifyPlaybackStarted(Result.failure(ioe));
                DiagLogger.throwable(ioe);
            }
        } else if (surfaceTexture != mSurfaceTexture) {
            mMediaPlayer.setSurface(new Surface(surfaceTexture));
            mSurfaceTexture = surfaceTexture;
        }
    }

    private void releaseMediaPlayer() {
        // Nulling the player makes a repeat call do nothing and lets a later texture callback
        // build a new one.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Example: a 1080x1920 view showing 1920x1080 video gives maxScale = min(0.5625, 1.78) =
     * 0.5625. The pre-scale undoes the view's stretch back to 1920x1080, and the translate of
     * (-420, 420) centers that rectangle. The post-scale about the view center then shrinks it to
     * 1080x607.5, so it fills the width and sits centered vertically.
     */
    private void resizeForVideoPlayback(int actualWidth, int actualHeight)
    {
        float maxScale = Math.min(
            (float) view.getWidth() / actualWidth,
            (float) view.getHeight() / actualHeight
        );

        Matrix matrix = new Matrix();

        // Center the video within the view.
        matrix.preTranslate(
            (view.getWidth() - actualWidth) / 2.0f,
            (view.getHeight() - actualHeight) / 2.0f
        );

        matrix.preScale(
            (float) actualWidth / view.getWidth(),
            (float) actualHeight / view.getHeight()
        );

        matrix.postScale(
            maxScale,
            maxScale,
            view.getWidth() / 2.0f,
            view.getHeight() / 2.0f
        );

        view.setTransform(matrix);
        view.postInvalidate();

    }

    private class VideoSurfaceTextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            startMediaPlayback(surfaceTexture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            startMediaPlayback(surfaceTexture);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            releaseMediaPlayer();
            // Returning false means the view does not release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Runs on each new frame; with a player already bound to this texture it does nothing.
            startMediaPlayback(surfaceTexture);
        }
    }
}
