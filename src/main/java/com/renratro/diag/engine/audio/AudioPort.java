package com.renratro.diag.engine.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.util.Pair;

import com.renratro.diag.engine.util.Rule;

import java.util.ArrayList;
import java.util.List;

public enum AudioPort {
    /**
     * Plays audio in a sound receiver typically used for phone calls.
     */
    receiver,

    /**
     * Plays audio in a sound speaker typically used for listening internet radio, etc.
     */
    speaker,

    /**
     * Plays audio on Earphones.
     */
    earphone;

    /**
     * Per-device overrides of the usage attribute for earphone playback. When no rule matches,
     * USAGE_MEDIA is used.
     */
    private static final List<Pair<Rule, Integer>> earphoneStereoPlaybackUsage = new ArrayList<>();
    static {
        // AudioAttributes and its usage constants exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            earphoneStereoPlaybackUsage.add(Pair.create(Rule.model("HW-01K"),
                                                        AudioAttributes.USAGE_VOICE_COMMUNICATION));
        }
    }
    
    /**
     * The receiver port always uses voice communication. The earphone port uses media unless a
     * device rule says otherwise.
     */
    AudioAttributes mediaPlayerAudioAttributes() {
        int usage;

        switch (this) {
            case earphone:
                usage = usageAudioAttributeForEarphonesStereoPlayback();
                break;
            case receiver:
                usage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
                break;
            default:
                usage = AudioAttributes.USAGE_MEDIA;
                break;
        }

        return new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(usage)
                .build();
    }

    /**
     * The receiver uses the voice-call stream. The earphone uses it only when a device rule
     * selects voice communication usage, and the music stream otherwise.
     */
    int audioStreamType() {
        switch (this) {
            case earphone:
                return usageAudioAttributeForEarphonesStereoPlayback()
                        == AudioAttributes.USAGE_VOICE_COMMUNICATION
                        ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            case receiver:
                return AudioManager.STREAM_VOICE_CALL;
            default:
                return AudioManager.STREAM_MUSIC;
        }
    }

    private int usageAudioAttributeForEarphonesStereoPlayback() {
        return Rule.behaviorFromListOfRules(earphoneStereoPlaybackUsage,
                                            Rule.DeviceSpec.fromBuild(),
                                            AudioAttributes.USAGE_MEDIA);
    }
}
