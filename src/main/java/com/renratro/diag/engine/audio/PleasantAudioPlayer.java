/*
 * Wraps one MediaPlayer with play, stop, looping and release under the instance lock, reporting
 * completion and errors to a single Listener. Each play() stops current playback, sets
 * isStartPending and calls prepareAsync. The prepared callback starts playback only if that flag
 * is still set, so a stop() before preparation finishes cancels the start. After an error the
 * player is reset and given its data source again so a later play() can prepare anew.
 */
package com.renratro.diag.engine.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.fullstory.instrumentation.InstrumentInjector;

/**
 * A MediaPlayer that prepares asynchronously and starts itself once prepared; after release()
 * play() reports an error and every other public call does nothing.
 */
class PleasantAudioPlayer {

    //region interface Listener
    public interface Listener {
        void onPlaybackCompleted();

        void onError();
    }
    //endregion

    private static final String TAG =
            "com.renratro.diag.engine.audio.PleasantAudioPlayer";
    private final Uri uri;
    private final MediaPlayer player;
    private final Context context;
    private final AudioPort port;
    /**
     * Also set when initialize() could not set the data source.
     */
    private boolean isReleased;
    /**
     * True from play() until stop(); read by the prepared callback to decide whether to start.
     */
    private boolean isStartPending;
    private Listener listener;

    PleasantAudioPlayer(Context context, Uri uri, AudioPort port) {
        this.context = context;
        this.uri = uri;
        this.port = port;
        player = new MediaPlayer();
        initialize();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    synchronized void setLooping(boolean isLooping) {
        if (isReleased)
            return;
        player.setLooping(isLooping);
    }

    private void initialize() {
        if (isReleased) {
            return;
        }

        // reset returns the player to idle, the only state from which listeners, attributes and a
        // data source can all be set again.
        player.reset();
        player.setOnErrorListener(errorListener);
        player.setOnCompletionListener(completionListener);
        player.setOnPreparedListener(preparedListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(port.mediaPlayerAudioAttributes());
        } else {
            player.setAudioStreamType(port.audioStreamType());
        }

        try {
            player.setDataSource(context, uri);
        } catch (Exception exception) {
            release();
            InstrumentInjector.log_e(TAG,
                    "Cannot set data source for: " + uri);
        }
    }

    private void notifyError() {
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Stopping after completion moves the player to the stopped state, from which play()'s
     * prepareAsync is allowed; this happens only when a listener is set.
     */
    private void notifyCompleted() {
        if (listener != null) {
            listener.onPlaybackCompleted();
            player.stop();
        }
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call the completion
     * listener; initialize() then readies the player for another play().
     */
    private final MediaPlayer.OnErrorListener errorListener =
            (mediaPlayer, i, i1) -> {
                if (isReleased) {
                    return false;
                }

                notifyError();

                initialize();
                return true;
            };

    synchronized void play() {
        if (isReleased) {
            // Also the case when the data source could not be set: nothing can play.
            notifyError();
            return;
        }
        // Clears any pending start and halts current audio before preparing again; the lock is
        // reentrant, so this nested call does not block.
        stop();
        isStartPending = true;
        try {
            player.prepareAsync();
        } catch (IllegalStateException ignore) {
            // Trying to prepare after it's already prepared leads to IllegalStateException
        }
    }

    synchronized void stop() {
        if (isReleased) {
            return;
        }
        // Cleared before stopping, so a preparation still in flight ends stopped instead of
        // starting.
        isStartPending = false;
        if (player.isPlaying()) {
            player.stop();
        }
    }

    synchronized void release() {
        if (isReleased) {
            return;
        }
        player.release();
        isReleased = true;
    }

    private final MediaPlayer.OnCompletionListener completionListener = mediaPlayer -> {
        if (isReleased) {
            return;
        }
        notifyCompleted();
    };

    private final MediaPlayer.OnPreparedListener preparedListener = mediaPlayer -> {
        // Holds the same lock as play() and stop(), so reading isStartPending and starting cannot
        // interleave with them.
        synchronized (PleasantAudioPlayer.this) {
            if (isReleased) {
                return;
            }
            if (!isStartPending) {
                // Stopped while preparing: back to stopped, so that the next play() can prepare
                // again.
                mediaPlayer.stop();
                return;
            }
            mediaPlayer.start();
        }
    };
}
