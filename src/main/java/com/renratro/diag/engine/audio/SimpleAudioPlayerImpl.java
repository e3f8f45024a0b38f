/*
 * Implements SimpleAudioPlayer as a state machine over InternalState that drives a
 * PleasantAudioPlayer and an AudioSession. Client commands, session and silent-mode changes,
 * earphone plug events and inner-player callbacks all become Events posted to the main-thread
 * handler, so the FSM runs only there. Each transition posts transitionHandler to the same queue;
 * it stops the inner player when leaving a playing state, starts it when entering one, and reports
 * the new state to the client Listener. release() unregisters observers, releases the inner player
 * and drops the Listener.
 */
package com.renratro.diag.engine.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fullstory.instrumentation.InstrumentInjector;

class SimpleAudioPlayerImpl
        implements SimpleAudioPlayer, PleasantAudioPlayer.Listener {
    private static final String TAG =
            "com.renratro.diag.engine.audio.SimpleAudioPlayerImpl";

    private final PleasantAudioPlayer innerPlayer;
    private final EarphoneConnection headphoneConnectionObserver;
    private final FSM<InternalState, Event> fsm;
    private final AudioSession audioSession;
    private final AudioPort audioPort;
    /**
     * The same main-looper handler as clientQueue, so events and transition handling share one
     * ordered queue.
     */
    private final Handler fsmEventQueue;
    private SimpleAudioPlayer.Listener stateHandler;
    private final Handler clientQueue = new Handler(Looper.getMainLooper());

    /**
     * Posting rather than calling fsm.event directly lets events from any thread, including
     * MediaPlayer callbacks, reach the FSM in order on the main thread.
     */
    private void dispatch(Event event) {
        fsmEventQueue.post(() -> fsm.event(event));
    }

    SimpleAudioPlayerImpl(Context context,
                          Uri uri,
                          AudioPort port,
                          AudioSession audioSession,
                          SimpleAudioPlayer.Listener stateHandler) {

        innerPlayer = new PleasantAudioPlayer(context, uri, port);
        innerPlayer.setListener(this);
        this.audioPort = port;
        this.stateHandler = stateHandler;
        // Transitions are handed to transitionHandler through clientQueue; the second callback
        // given to FSM does nothing.
        fsm = new FSM<>(
                (from, to) -> clientQueue.post(() -> transitionHandler(from, to)),
                event -> {
                });
        fsmEventQueue = clientQueue;
        configureFSM();
        // Set up after configureFSM so the initial state has its transitions defined.
        fsm.reset(InternalState.notPlaying);

        this.audioSession = audioSession;
        // The session is configured and activated before its listener is attached.
        configureSession(audioSession);
        audioSession.setListener(new AudioSession.Listener() {
            @Override
            public void onInterruptionChange(boolean interrupted) {
                dispatch(interrupted
                                 ? Event.sessionInterrupted
                                 : Event.sessionResumed);
            }

            // Silent mode reuses the interruption events, so the client sees sessionInterrupted as
            // the reason.
            @Override
            public void onSilentModeChange(boolean silent) {
                dispatch(silent
                                 ? Event.sessionInterrupted
                                 : Event.sessionResumed);
            }
        });

        headphoneConnectionObserver = EarphoneConnection.register(
                context,
                state -> {
                    // Available when the plug state matches what the port needs. Earphone port
                    // plugged gives true == true, so available; unplugged is unavailable. For
                    // other ports, plugging in gives true == false, so unavailable, and unplugging
                    // makes the port available.
                    boolean earphoneJustConnected =
                            state == EarphoneState.plugged;
                    boolean headphonesAreCurrentlyActive =
                            port == AudioPort.earphone;
                    boolean portBecameAvailable = earphoneJustConnected
                                                          == headphonesAreCurrentlyActive;
                    dispatch(portBecameAvailable
                                     ? Event.portBecameAvailable
                                     : Event.portBecameUnavailable);
                });
    }

    /**
     * Returns at once; the resulting state reaches the Listener later, and the table defines
     * playCommand only from notPlaying.
     */
    @Override
    public void play() {
        dispatch(Event.playCommand);
    }

    @Override
    public void loop() {
        dispatch(Event.loopCommand);
    }

    @Override
    public void stop() {
        dispatch(Event.stopCommand);
    }

    private enum Event {
        playCommand,
        loopCommand,
        stopCommand,
        sessionInterrupted,
        sessionResumed,
        portBecameAvailable,
        portBecameUnavailable,
        audioDecodingError,
        audioPlaybackFinished
    }

    /**
     * Each call registers a from state, a to state and a triggering event. No transition in this
     * table leaves decodingError. An interruption from playing or looping leads back to notPlaying
     * on resume, so playback does not restart by itself.
     */
    private void configureFSM() {
        fsm.transition(InternalState.notPlaying,
                       InternalState.playing,
                       Event.playCommand);

        fsm.transition(InternalState.notPlaying,
                       InternalState.looping,
                       Event.loopCommand);

        fsm.transition(InternalState.looping,
                       InternalState.notPlaying,
                       Event.stopCommand);

        fsm.transition(InternalState.playing,
                       InternalState.notPlaying,
                       Event.stopCommand);

        fsm.transition(InternalState.looping,
                       InternalState.notPlaying,
                       Event.audioPlaybackFinished);

        fsm.transition(InternalState.playing,
                       InternalState.notPlaying,
                       Event.audioPlaybackFinished);

        fsm.transition(InternalState.looping,
                       InternalState.decodingError,
                       Event.audioDecodingError);

        fsm.transition(InternalState.playing,
                       InternalState.decodingError,
                       Event.audioDecodingError);

        fsm.transition(InternalState.looping,
                       InternalState.portUnavailable,
                       Event.portBecameUnavailable);

        fsm.transition(InternalState.playing,
                       InternalState.portUnavailable,
                       Event.portBecameUnavailable);

        fsm.transition(InternalState.notPlaying,
                       InternalState.portUnavailable,
                       Event.portBecameUnavailable);

        // Interruption and port loss combine here, and both must clear, in either order, to return
        // to notPlaying. Example: interruptedWithPortUnavailable, then sessionResumed gives
        // portUnavailable, then portBecameAvailable gives notPlaying.
        fsm.transition(InternalState.interrupted,
                       InternalState.interruptedWithPortUnavailable,
                       Event.portBecameUnavailable);

        fsm.transition(InternalState.portUnavailable,
                       InternalState.notPlaying,
                       Event.portBecameAvailable);

        fsm.transition(InternalState.interruptedWithPortUnavailable,
                       InternalState.interrupted,
                       Event.portBecameAvailable);

        fsm.transition(InternalState.looping,
                       InternalState.interrupted,
                       Event.sessionInterrupted);

        fsm.transition(InternalState.playing,
                       InternalState.interrupted,
                       Event.sessionInterrupted);

        fsm.transition(InternalState.portUnavailable,
                       InternalState.interruptedWithPortUnavailable,
                       Event.sessionInterrupted);

        fsm.transition(InternalState.notPlaying,
                       InternalState.interrupted,
                       Event.sessionInterrupted);

        fsm.transition(InternalState.interrupted,
                       InternalState.notPlaying,
                       Event.sessionResumed);

        fsm.transition(InternalState.interruptedWithPortUnavailable,
                       InternalState.portUnavailable,
                       Event.sessionResumed);
    }

    /**
     * Runs on the main thread. Audio is stopped whenever the previous state was playing or
     * looping, whatever the new state, so no state other than playing and looping leaves sound
     * running. A null from is treated as a reset and yields notPlaying(unspecified).
     */
    private void transitionHandler(InternalState from,
                                   InternalState to) {
        if (from != null) {
            InstrumentInjector.log_i(TAG, "transition from " + from + " to " + to);
        } else {
            InstrumentInjector.log_i(TAG, "resetting to " + to);
        }

        if (from == InternalState.playing
                || from == InternalState.looping) {
            innerPlayer.stop();
        }

        switch (to) {
            case playing:
                // Looping is set before play() so it applies to the playback that prepareAsync
                // starts.
                innerPlayer.setLooping(false);
                innerPlayer.play();
                notifyPlaying();
                break;
            case looping:
                innerPlayer.setLooping(true);
                innerPlayer.play();
                notifyPlaying();
                break;
            case portUnavailable:
                notifyCannotPlay(CannotPlayReason.portUnavailable);
                break;
            case interruptedWithPortUnavailable:
                // Reported as portUnavailable rather than sessionInterrupted.
                notifyCannotPlay(CannotPlayReason.portUnavailable);
                break;
            case decodingError:
                notifyCannotPlay(CannotPlayReason.decodingError);
                break;
            case interrupted:
                notifyCannotPlay(CannotPlayReason.sessionInterrupted);
                break;
            case notPlaying:
                notifyNotPlaying(notPlayingReason(from));
                break;
            default:
                break;
        }
    }

    private void notifyPlaying() {
        if (stateHandler != null) {
            stateHandler.playing();
        }
    }

    private void notifyCannotPlay(CannotPlayReason reason) {
        if (stateHandler != null) {
            stateHandler.cannotPlay(reason);
        }
    }

    private void notifyNotPlaying(NotPlayingReason reason) {
        if (stateHandler != null) {
            stateHandler.notPlaying(reason);
        }
    }

    /**
     * Example: playing or looping to notPlaying (stop or finish) gives stopped, interrupted to
     * notPlaying gives sessionJustResumed, and either port-unavailable state gives
     * portJustBecameAvailable.
     */
    private NotPlayingReason notPlayingReason(final InternalState from) {
        if (from == null) {
            return NotPlayingReason.unspecified;
        }
        switch (from) {
            case looping:
            case playing:
                return NotPlayingReason.stopped;
            case portUnavailable:
            case interruptedWithPortUnavailable:
                return NotPlayingReason.portJustBecameAvailable;
            case interrupted:
                return NotPlayingReason.sessionJustResumed;
            default:
                return NotPlayingReason.unspecified;
        }
    }

    private enum InternalState {
        notPlaying,
        playing,
        looping,
        decodingError,
        interrupted,
        portUnavailable,
        interruptedWithPortUnavailable
    }

    private void configureSession(AudioSession audioSession) {
        audioSession.configureForPlayback(audioPort);
        audioSession.activate(audioPort);
    }

    /**
     * Observers and the session listener are removed first so no new events are dispatched. Events
     * already queued may still run; they reach the released inner player, whose calls then return
     * early, and no client callback is made since stateHandler is null.
     */
    @Override
    public void release() {
        headphoneConnectionObserver.unregister();
        audioSession.deactivate();
        audioSession.setListener(null);
        innerPlayer.stop();
        innerPlayer.release();
        stateHandler = null;
    }

    @Override
    public void setVolume(float volumePercentage) {
        // Volume lives in the session per port, not in the inner player.
        audioSession.setVolume(audioPort, volumePercentage);
    }

    @Override
    public float getVolume() {
        return audioSession.getVolume(audioPort);
    }

    @Override
    public void onPlaybackCompleted() {
        // Inner-player callbacks may arrive off the main thread, so they are queued as events like
        // everything else.
        dispatch(Event.audioPlaybackFinished);
    }

    @Override
    public void onError() {
        dispatch(Event.audioDecodingError);
    }
}
