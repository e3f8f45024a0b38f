package com.renratro.diag.engine.audio;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * This class brings together multiple information of an audio session from an AudioManager.
 */
/*package*/ class AudioSession {

    public interface Listener {
        /** Silent Mode may change any time by user. */
        public void onSilentModeChange(boolean nowSilent);

        /** Audio focus may be lost or regained at any time. */
        public void onInterruptionChange(boolean nowInterrupted);
    }

    private final AudioManager audioManager;
    private final int originalAudioMode;
    private final boolean wasSpeakerPhoneOn;
    private final CompositeSilenceTracker silentMode;

    /*package*/ static AudioSession create(Context context,
                                           AudioManager audioManager,
                                           boolean checkSilenceModes) {
        // Ringer mode is tracked only on request. With neither contributor, the tracker always
        // reports not silent.
        List<ContributorFromIntent<Silent>> contributors = new ArrayList<>();
        if (checkSilenceModes) {
            contributors.add(new RingerModeTracker(audioManager.getRingerMode()));
        }
        // The interruption filter and its change broadcast exist only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                contributors.add(new DoNotDisturbTracker(notificationManager));
            }
        }

        // The tracker registers its broadcast receiver immediately, in its constructor.
        CompositeSilenceTracker silentMode = new CompositeSilenceTracker(context, contributors);
        return new AudioSession(audioManager, silentMode);
    }

    private AudioSession(AudioManager audioManager, CompositeSilenceTracker silentMode) {
        this.audioManager = audioManager;
        this.silentMode = silentMode;

        //
        // Saving original states for later restoration.
        //
        this.originalAudioMode = audioManager.getMode();
        // The mode and speakerphone state are captured once, at construction. restoreMode returns
        // to these values, not to any state set later.
        this.wasSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
    }

    /*package*/ void configureForPlayback(AudioPort port) {
        // Both branches change device-wide audio settings. Only deactivate restores them.
        switch (port) {
            case receiver:
            case earphone:
                //
                // For Headphones or Receiver, force audio mode to MODE_IN_COMMUNICATION.
                //
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                //
                // Prevent audio from being played through speaker
                //
                audioManager.setSpeakerphoneOn(false);
                break;

            // For the speaker port the audio mode is left as it is.
            case speaker:
                //
                // For speaker we just turn the speakerphone on
                //
                audioManager.setSpeakerphoneOn(true);
                break;
        }
    }

    /*package*/ void setListener(Listener listener) {
        // Passing null also unregisters the silence tracker's receiver. Passing a listener reports
        // the current silent state at once and registers again.
        this.listener = listener;
        if (this.listener == null) {
          this.silentMode.setListener(null);
        } else {
          this.silentMode.setListener(silentModeListener);
        }
    }

    /**
     * Sets the volume of audio in the session.
     *
     * @param port the port from which to retrieve the volume, if needed.
     * @param volume must be a float between 0.0f and 1.0f.
     */
    /*package*/ void setVolume(AudioPort port, float volume) {
        volume = clampVolume(volume);
        int maxVolume = audioManager.getStreamMaxVolume(port.audioStreamType());
        // Example: with a max of 15 and a volume of 0.5, the stream is set to round(7.5) = 8.
        // Flags of 0 mean no volume UI and no sound.
        int newSystemVolume = Math.round(maxVolume * volume);
        audioManager.setStreamVolume(port.audioStreamType(), newSystemVolume, 0);
    }

    /*package*/ float getVolume(final AudioPort port) {
        int stream = port.audioStreamType();
        int maxVolume = audioManager.getStreamMaxVolume(stream);
        // Guards the division for a stream that has no volume steps.
        if (maxVolume == 0)
            return 0.0f;

        int volume = audioManager.getStreamVolume(stream);
        return clampVolume((float)volume / (float)maxVolume);
    }

    private float clampVolume(float volume) {
        return Math.max(0.0f, Math.min(1.0f, volume));
    }

    /** Returns true if success because audio focus is given. */
    /*package*/ boolean activate(AudioPort port) {
        // Focus is requested on the port's stream. hasFocus is seeded from the result so that
        // later callbacks report only real changes.
        boolean allowed = audioManager.requestAudioFocus(audioFocusChangeListener,
                                                         port.audioStreamType(),
                                                         AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        audioFocusChangeListener.hasFocus = allowed;
        return allowed;
    }

    /** Restores the audio mode and returns true if audio focus was abandoned. */
    /*package*/ boolean deactivate() {
        // The mode is restored even when abandoning focus fails.
        restoreMode();
        return audioManager.abandonAudioFocus(audioFocusChangeListener) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private Listener listener;

    private final CompositeSilenceTracker.Listener silentModeListener =
        new CompositeSilenceTracker.Listener() {
            @Override
            public void onChange(boolean isSilent) {
                notifySilentModeChange(isSilent);
            }
    };

    private final AudioFocusContributor audioFocusChangeListener = new AudioFocusContributor();

    private class AudioFocusContributor implements AudioManager.OnAudioFocusChangeListener {
        private boolean hasFocus = false;

        @Override
        public void onAudioFocusChange(int focusChange) {
            //
            // If focus state changes
            //
            boolean isFocused = focusChange == AudioManager.AUDIOFOCUS_GAIN;
            // Repeating the same focus state produces no callback.
            if (isFocused != this.hasFocus) {
                this.hasFocus = isFocused;
                //
                // Notify interruption state change
                //
                notifyInterruptionChange(!this.hasFocus);
            }
        }
    }

    private void notifySilentModeChange(boolean isSilent) {
        if (this.listener != null) {
            this.listener.onSilentModeChange(isSilent);
        }
    }

    private void notifyInterruptionChange(boolean isInterrupted) {
        if (this.listener != null) {
            this.listener.onInterruptionChange(isInterrupted);
        }
    }

    private void restoreMode() {
        audioManager.setMode(originalAudioMode);
        audioManager.setSpeakerphoneOn(wasSpeakerPhoneOn);
    }
}
