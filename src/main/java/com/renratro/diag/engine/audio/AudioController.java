package com.renratro.diag.engine.audio;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;

/**
 * Collects resources needed for playback and recording.
 * Every simple function related to sound and call this static convenience method functions.
 */
public interface AudioController {

    /**
     * Creates an audio player which is non-blocking. If silent mode is on, it won't play anything.
     *
     * @param port selects the port from which the audio will play.
     *
     * @return a non-blocking audio player that obeys silent mode, or a Result.failure if it cannot
     *         be created.
     */
    public static Result<SimpleAudioPlayer> simpleAudioPlayer(Context context,
                                                              Uri audioUri,
                                                              AudioPort port,
                                                              SimpleAudioPlayer.Listener listener) {
        // Without the audio service no session can be built, so the caller gets a failure result
        // instead of an exception.
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return Result.failure("Cannot create " + SimpleAudioPlayer.class.getName() +
                                  ": no audio manager.");

        // With false, the session does not track ringer mode. It still tracks Do Not Disturb on
        // API 23 and above.
        boolean obeyManner = false;
        AudioSession session = AudioSession.create(context, audioManager, obeyManner);
        return Result.success((SimpleAudioPlayer)new SimpleAudioPlayerImpl(context,
                                                                           audioUri,
                                                                           port,
                                                                           session,
                                                                           listener));
    }

    /**
     * Creates an audio player which is non-blocking. If silent mode is on, it won't play anything.
     *
     * @param port selects the port from which the audio will play.
     *
     * @return a non-blocking audio player that obeys silent mode, or a Result.failure if it cannot
     *         be created.
     */
    public static Result<SimpleAudioPlayer> simpleAudioPlayerObeyingMannerMode(
            Context context,
            Uri audioUri,
            AudioPort port,
            SimpleAudioPlayer.Listener listener) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return Result.failure("Cannot create " + SimpleAudioPlayer.class.getName() +
                                  ": no audio manager.");

        // With true, ringer mode is tracked as well as Do Not Disturb.
        boolean obeyManner = true;
        AudioSession session = AudioSession.create(context, audioManager, obeyManner);
        return Result.success((SimpleAudioPlayer)new SimpleAudioPlayerImpl(context,
                                                                           audioUri,
                                                                           port,
                                                                           session,
                                                                           listener));
    }

    /**
     * Constructs an audio player mechanism that can play a file.
     *
     * @param port specifies the audio output port to use.
     * @param audioUri specifies the audio file to play.
     * @param loop if playback loops indefinitely.
     * @param restoreNormalPort restores the audio player to its original settings after handling the
     * sound file.
     * @param stateHandler a listener for status of actions.
     */
    public static AudioPlayer constructAudioPlayer(final Context context,
                                                   final Uri audioUri,
                                                   final AudioPort port,
                                                   final boolean loop,
                                                   final boolean restoreNormalPort,
                                                   final Action1<AudioState> stateHandler) {
        // No audio manager lookup or session is created here, so this never fails at construction.
        return new LegacyAudioPlayer(context,
                                     audioUri,
                                     port,
                                     loop,
                                     restoreNormalPort,
                                     stateHandler);
    }

    /**
     * Constructs an audio recording mechanism that can record audio into a file.
     *
     * @param audioFile specifies the file to be used for storing the recording.
     * @param stateHandler a listener for actions state.
     */
    public static AudioRecorder constructAudioRecorder(final Uri audioFile,
                                                       final Action1<RecorderState> stateHandler) {
        return new SimpleAudioRecorder(audioFile, stateHandler);
    }

    /**
     * Only the wired headset is checked; Bluetooth headsets are not considered. The result is
     * unspecified only when the audio service is unavailable.
     */
    public static EarphoneState areEarphonesConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if(audioManager.isWiredHeadsetOn()) {
                return EarphoneState.plugged;
            }else {
                return EarphoneState.unplugged;
            }
        }

        return EarphoneState.unspecified;
    }

    public static EarphoneConnection constructEarphoneConnection(
            Context context,
            Action1<EarphoneState> listener) {
        // Registration happens inside the tracker's constructor, so broadcasts can arrive as soon
        // as this returns.
        return new SimpleEarphoneConnection(context, listener);
    }
}
