/*
 * Builds a MediaPlayer for a URI, using the port's audio attributes on API 21+ or its legacy
 * stream type otherwise, and prepares it synchronously. IllegalStateException and IOException from
 * setting the source or preparing are only logged, so the returned player may be unprepared; other
 * runtime exceptions reach the caller.
 */
package com.renratro.diag.engine.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.renratro.diag.statistic.DiagLogger;

import java.io.IOException;

class MediaPlayerFactory {
    static MediaPlayer create(final Context context, final Uri uri,
            final AudioPort port) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(port.mediaPlayerAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(port.audioStreamType());
        }
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
        } catch (final IllegalStateException e) {
            DiagLogger.throwable(e);
        } catch (final IOException e) {
            DiagLogger.throwable(e);
        }
        return mediaPlayer;
    }
}
