/*
 * Plays one audio URI through a MediaPlayer routed to a chosen AudioPort. It adjusts the device's
 * stream volume, audio mode and speakerphone for that port, and it reports outcomes through the
 * AudioState handler rather than by throwing. The constructor builds and prepares the player, then
 * registers an AudioInterruption receiver for ringer, headset-plug and (API 23+)
 * interruption-filter broadcasts. play() checks port and do-not-disturb conditions before it
 * requests audio focus. When those checks fail, or a broadcast makes them fail during playback,
 * the static sessionInterrupted flag is set, and a later broadcast that does not pause playback
 * clears it and reports availability. clear() restores mode and volume and unregisters the
 * receiver.
 */
package com.renratro.diag.engine.audio;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.statistic.DiagLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

class LegacyAudioPlayer implements AudioPlayer, AudioInterruption.InterruptionListener {

    private static final boolean LOOPING = true;
    private static final boolean NO_LOOP = !LOOPING;
    /**
     * Settings.Global key read in validateAudioSettings; the read can fail, and that case is
     * handled there.
     */
    private static final String ZEN_MODE = "zen_mode";

    /**
     * Build.DEVICE values for which speaker playback also requires the normal ringer mode.
     */
    private static final Set<String> SPECIAL_MODEL = new HashSet<>();
    /**
     * Static, so it is shared by every instance; each constructor resets it to false.
     */
    private static boolean sessionInterrupted = false;

    private final Uri audioUri;
    private final int audioStreamType;
    private final Action1<AudioState> stateHandler;
    private final Context context;
    private final AudioManager audioManager;
    private final NotificationManager notificationManager;
    private final AudioPort port;
    private final boolean isLooping;
    /**
     * When true, clear() puts back the stream volume saved in mUserVolSetting.
     */
    private final boolean restoreDeviceVolume;

    private MediaPlayer mMediaPlayer = null;
    /**
     * Stream volume read before initMediaPlayer overwrote it.
     */
    private int mUserVolSetting;
    /**
     * Saved and restored only for the receiver and earphone ports, the same ports whose mode
     * initMediaPlayer changes.
     */
    private int originalMode;
    private AudioInterruption audioInterruption;

    static {
        SPECIAL_MODEL.add("F04J");
        SPECIAL_MODEL.add("F03K");
        SPECIAL_MODEL.add("F06F");
    }

    LegacyAudioPlayer(Context context, Uri audioUri, AudioPort port, boolean isLooping, boolean restoreDeviceVolume, Action1<AudioState> stateHandler) {
        this.port = port;
        this.audioStreamType = port.audioStreamType();
        this.audioUri = audioUri;
        this.isLooping = isLooping;
        this.restoreDeviceVolume = restoreDeviceVolume;
        this.stateHandler = stateHandler;
        this.context = context;
        sessionInterrupted = false;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing service is reported but not fatal: construction goes on to build the player.
        if (audioManager == null) {
            stateHandler.execute(AudioState.audioServiceUnavailable);
        }
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        initMediaPlayer();
        initAudioInterruption();
    }

    private void initAudioInterruption() {
        // Guards against registering a second receiver.
        if (audioInterruption == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            } else {
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
            }

            // Broadcasts matching the filter arrive in interrupted().
            audioInterruption = new AudioInterruption(context, this);
            audioInterruption.register(intentFilter);
        }
    }

    /**
     * Creates the prepared player, saves the user's stream volume, then sets a port-specific
     * fraction of the maximum. For a maximum of 15, receiver and earphone get 15 / 4 = 3 (integer
     * division) and speaker gets 15 / 3 = 5. Any RuntimeException on the way is reported as
     * decodingError.
     */
    private void initMediaPlayer() {
        try {
            mMediaPlayer = MediaPlayerFactory.create(context, audioUri, port);
            if (isLooping) {
                mMediaPlayer.setLooping(LOOPING);
            } else {
                mMediaPlayer.setLooping(NO_LOOP);
                // Only non-looping playback can complete, so only then is completion turned into a
                // stopped report.
                mMediaPlayer.setOnCompletionListener(
                        player -> stateHandler.execute(AudioState.stopped));
            }
            final int deviceMaxVol = audioManager.getStreamMaxVolume(audioStreamType);
            mUserVolSetting = audioManager.getStreamVolume(audioStreamType);
            if (port == AudioPort.receiver || port == AudioPort.earphone) {
                audioManager.setStreamVolume(audioStreamType, deviceMaxVol / 4, 0);
                // Mode is saved before switching so clear() can restore it.
                originalMode = audioManager.getMode();
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
            } else if (port == AudioPort.speaker) {
                audioManager.setStreamVolume(audioStreamType, deviceMaxVol / 3, 0);
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (final RuntimeException exception) {
            stateHandler.execute(AudioState.decodingError);
        }
    }

    /**
     * Checks port conditions first, then do-not-disturb state. Each failing path reports its own
     * state and returns, so one call reports at most one state. For example, the speaker port with
     * a wired headset plugged in reports portUnavailable, as does the earphone port with none
     * plugged in.
     */
    private boolean isAudioSettingsValid() {
        final int ringMode = audioManager.getRingerMode();
        final boolean isHeadsetOn = audioManager.isWiredHeadsetOn();
        if ((port == AudioPort.receiver || port == AudioPort.speaker)) {
            if (isHeadsetOn) {
                stateHandler.execute(AudioState.portUnavailable);
                return false;
            } else if (SPECIAL_MODEL.contains(Build.DEVICE) && port == AudioPort.speaker
                    && ringMode != AudioManager.RINGER_MODE_NORMAL) {
                stateHandler.execute(AudioState.ringModeRequired);
                return false;
            }
        }

        if (port == AudioPort.earphone && !isHeadsetOn) {
            stateHandler.execute(AudioState.portUnavailable);
            return false;
        }

        return validateAudioSettings();
    }

    /**
     * On API 23+ the result starts as "stream not muted and interruption filter not NONE"; on
     * every version the zen_mode setting can then force it to false. A missing setting or read
     * failure is logged and leaves the earlier result unchanged.
     */
    private boolean validateAudioSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean isStreamMute = audioManager.isStreamMute(audioStreamType);
            final int interruptionFilter = notificationManager
                    .getCurrentInterruptionFilter();
            result = interruptionFilter != NotificationManager.INTERRUPTION_FILTER_NONE &&
                    !isStreamMute;
        }
        try {
            final int zenMode = Settings.Global
                    .getInt(context.getContentResolver(), ZEN_MODE);
            // zen mode 2 blocks all interruptions
            if (zenMode == 2) {
                result = false;
            }
        } catch (final Exception e) {
            DiagLogger.e(e.getMessage());
        }

        // Every failure found here is reported as ringModeRequired.
        if (!result) {
            stateHandler.execute(AudioState.ringModeRequired);
        }
        return result;
    }

    /**
     * Runs for each registered broadcast, and re-running the checks may itself report
     * portUnavailable or ringModeRequired. A playing player with failing checks is paused and
     * flagged. Otherwise a flagged session is cleared and the broadcast action picks the
     * availability state to report. This pause calls MediaPlayer directly, so no paused state is
     * reported and audio focus is not abandoned.
     */
    @Override
    public void interrupted(final Intent intent) {
        final boolean valid = isAudioSettingsValid();
        if (mMediaPlayer != null) {
            if (Objects.requireNonNull(mMediaPlayer).isPlaying() && !valid) {
                sessionInterrupted = true;
                Objects.requireNonNull(mMediaPlayer).pause();
            } else {
                if (sessionInterrupted) {
                    sessionInterrupted = false;
                    checkAction(intent);
                }
            }
        }
    }

    /**
     * Maps the broadcast action to an availability state; unknown actions report nothing, and a
     * null action throws.
     */
    private void checkAction(final Intent intent) {
        switch (Objects.requireNonNull(intent.getAction())) {
            case AudioManager.RINGER_MODE_CHANGED_ACTION:
                stateHandler.execute(AudioState.ringModeAvailable);
                break;
            case Intent.ACTION_HEADSET_PLUG:
                stateHandler.execute(AudioState.portJustBecameAvailable);
                break;
            case NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED:
                stateHandler.execute(AudioState.ringModeAvailable);
                break;
            default:
                break;
        }
    }

    @Override
    public void setVolume(final float volumePercentage) {
        // Example: a maximum of 15 at 0.5 gives Math.round(7.5) = 8; values outside 0 to 1 go
        // unclamped to setStreamVolume.
        final int absoluteVolume =
                Math.round(audioManager.getStreamMaxVolume(audioStreamType) * volumePercentage);
        audioManager.setStreamVolume(audioStreamType, absoluteVolume, 0);
    }

    @Override
    public void play() {
        if (isAudioSettingsValid()) {
            playSound();
        } else {
            // Flagged so that the next qualifying broadcast reports when playback becomes
            // possible.
            sessionInterrupted = true;
        }
    }

    private void playSound() {
        try {
            // No player (creation failed or cleared) or already playing means nothing to do and
            // nothing reported.
            if (mMediaPlayer == null || mMediaPlayer.isPlaying()) {
                return;
            }
            // Focus is requested with a null listener, so no focus-change callbacks are received.
            final int audioFocusRequestResult = audioManager
                    .requestAudioFocus(null, audioStreamType, AudioManager.AUDIOFOCUS_GAIN);
            if (audioFocusRequestResult
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Objects.requireNonNull(mMediaPlayer).start();
                stateHandler.execute(AudioState.playing);
            } else {
                stateHandler.execute(AudioState.audioFocusRejected);
            }
        } catch (final IllegalStateException e) {
            stateHandler.execute(AudioState.unspecified);
            DiagLogger.throwable(e);
        } catch (final RuntimeException e) {
            stateHandler.execute(AudioState.unspecified);
            DiagLogger.throwable(e);
        }
    }

    @Override
    public void pause() {
        // Pausing a player that is not playing reports nothing.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            return;
        }

        mMediaPlayer.pause();
        stateHandler.execute(AudioState.paused);
        audioManager.abandonAudioFocus(null);
    }

    @Override
    public void stop() {
        // Only a playing player is stopped, so stopping a paused player reports nothing.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            return;
        }

        try {
            // reset, setDataSource and prepare bring the player back to a prepared state so play()
            // can start it again; reset clears looping, so looping is set again.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(context, audioUri);
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(isLooping ? LOOPING : NO_LOOP);

            stateHandler.execute(AudioState.stopped);
            audioManager.abandonAudioFocus(null);
        } catch (final IOException e) {
            // On failure, unspecified is reported and audio focus is kept.
            stateHandler.execute(AudioState.unspecified);
        }
    }

    @Override
    public void clear() {

        if (mMediaPlayer != null) {
            // Detached first so the released player can no longer reach the state handler.
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Nulling makes later play, pause, stop and broadcast handling return early.
            mMediaPlayer = null;
        }

        if (audioManager != null) {
            if (port == AudioPort.receiver || port == AudioPort.earphone) {
                // Undoes the speakerphone and mode changes that initMediaPlayer made for these
                // ports.
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(originalMode);
                audioManager.abandonAudioFocus(null);
            }
            if (restoreDeviceVolume) {
                audioManager.setStreamVolume(audioStreamType, mUserVolSetting, 0);
            }
        }

        if (audioInterruption != null) {
            audioInterruption.unregister();
        }
    }
}
