package com.renratro.diag.engine.audio;

public interface SimpleAudioPlayer {
    /**
     * Transient reasons sent through cannotPlay.
     */
    enum CannotPlayReason {
        sessionInterrupted,
        decodingError,
        portUnavailable
    }

    /**
     * Reasons sent through notPlaying when the player returns to the not playing state.
     */
    enum NotPlayingReason {
        unspecified,

        // playback stopped or finished, nothing's wrong or interesting
        stopped,

        // requires user to do something in UI
        portJustBecameAvailable,

        // you don't need to do anything in UI, device has returned
        // to normal state and playback is now possible
        sessionJustResumed
    }

    //region interface Listener

    /**
     * This interface is the basic means of communicating
     * a player's state to the client.
     *
     * Call SimpleAudioPlayer methods like {@link SimpleAudioPlayer#play()} to
     * change a player's state. Implement this interface to update the user interface.
     *
     * The Listener interface guarantees that state changes are sequential.
     *
     * Summary of rules for when methods are called from this interface:
     * <li>One of playing, cannotPlay, or notPlaying will be called immediately when
     * player state changes.
     * <li>One of cannotPlay or notPlaying will be called immediately
     *     after a playing state is exited.
     * <li>Do not display the playing indication unless playing method is called.
     * <li>Do not display the reason for not playing unless notPlaying is called.
     */
    interface Listener {
        /**
         * Audio player is now playing, and will tell us when playback is finished.
         */
        void playing();

        /**
         * Tell the user why playing is not possible.
         *
         * There are several reasons playback is not possible.
         * Some of them may require permanent changes to the UI
         * (see reasons enumerated in {@link NotPlayingReason}), and others may require a transient
         * message to be displayed to the user (see {@link CannotPlayReason}).
         *
         * This method will be called with {@link NotPlayingReason} as often as
         * state transitions happen to this state.
         *
         * Note that sometimes you'll get both {@link #cannotPlay} and {@link #notPlaying}
         * to indicate why the unit may be temporarily unable to play. In such cases, please
         * pay attention primarily to the {@link NotPlayingReason}, as it may represent a
         * persistent state of the UI (such as the Play button not being available). For
         * example, notification that the session was just resumed could remove a message
         * that was previously displayed to the user.
         *
         * @param reason what kind of change was made regarding its availability to play
         */
        void notPlaying(NotPlayingReason reason);

        /**
         * Tell the user why playing is not possible, but only right now this very moment.
         *
         * Users may want to show transient messages (such as Toasts) based on the reason.
         *
         * This method will be called with {@link CannotPlayReason} as often as
         * state transitions happen to this state.
         *
         * Note that sometimes you'll get both {@link #cannotPlay} and {@link #notPlaying}
         * to indicate why the unit may be temporarily unable to play. In such cases, please
         * pay attention primarily to the {@link NotPlayingReason}, as it may represent a
         * persistent state of the UI (such as the Play button not being available). For
         * example, notification that the session was just resumed could remove a message
         * that was previously displayed to the user.
         *
         * @param reason what kind of change was made regarding its availability to play
         */
        void cannotPlay(CannotPlayReason reason);
    }
    //endregion

    /**
     * Play a sound wherever audio was defined.
     * <p>
     * It's okay to call this method if player is already playing (it will be noop).
     */
    void play();

    /**
     * Repeatedly play a sound wherever audio was defined.
     * <p>
     * Continue to loop the sound until {@link #stop()} is called.
     * <p>
     * In most cases clients should expect {@link Listener#playing} state callback
     * immediately following the {@link #loop()} call. However, this is not guaranteed, and
     * there are cases where {@link Listener#playing} would not be called. For example,
     * repeated {@link #play()} calls may result in only one following {@link Listener#playing}
     * call (and repeated {@link #loop()} may similarly result in only one following
     * {@link Listener#playing} call).
     * <p>
     * When {@link #loop()} has been called, a following call to {@link #play()}
     * will not stop looping.
     * If you want to play a sound and not loop it, call {@link #stop} after you are done
     * with the looping sound.
     * <p>
     * If the sound was set to loop, play won't stop the playback. Call {@link #stop} to stop.
     */
    void loop();

    /**
     * Stop a currently playing sound.
     * <p>
     * Calling {@link #stop} stops the sound immediately.
     * <p>
     * After a call to {@link #stop()}, future calls to {@link #play()} or {@link #loop()}
     * should result in {@link SimpleAudioPlayer.Listener#playing} callback (but this is not
     * guaranteed).
     */
    void stop();

    /**
     * Release resources.
     * <p>
     * Clients <strong>will</strong> need to release these resources.
     */
    void release();

    /**
     * Adjust the sound's volume.
     * <p>
     * The values are relative. Percentage of total audio volume available.
     * Values less than 0 or more than 1 produce undefined results.
     *
     * @param volumePercentage percentage that SimpleAudioPlayer should adjust to: 0 - 1
     * @see #getVolume()
     */
    void setVolume(float volumePercentage);

    /**
     * Get player volume.
     * <p>
     * Returns volume as a percentage between 0 and 1 relative to the total audio volume
     * available. If setVolume is running at the same time this result may not match
     * last value passed to setVolume.
     *
     * @return percentage volume that SimpleAudioPlayer thinks is currently set: 0 - 1
     * @see #setVolume
     */
    float getVolume();
}
