/*
 * Wraps the platform speech recognizer so a test can listen through the device microphone or a
 * headset's microphone. The factories check that recognition exists. start creates the platform
 * recognizer and looks at the connected inputs to decide the next step: listen at once, wait for a
 * Bluetooth SCO link, or report that no headset is there. The outcome comes back through the
 * listener. startListening runs one recognition with partial results, and the inner Listener
 * forwards results and errors. stop undoes what start set up, including SCO.
 */
package com.renratro.diag.engine.speechRecognizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Speech recognition on android.speech.SpeechRecognizer, from the main microphone or a headset's.
 * Every call must be made on the main thread.
 */
public class SpeechRecognizer {

    /**
     * headsetUnavailable covers both no headset input and an SCO error. headsetDisconnected is
     * sent only after an SCO link that had connected drops.
     */
    public enum CannotListenReason {
        headsetUnavailable, headsetDisconnected
    }

    private final Context context;
    private final SpeechRecognizerListener listener;
    private final String language;
    private final Interval minimumUtteranceDuration;
    private final boolean headset;
    private final AudioManager audioManager;
    /**
     * Bound to the main looper whatever thread builds the object, so posted callbacks always run
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before start and after stop. startListening relies on it to detect a call made before
     * start.
     */
    private android.speech.SpeechRecognizer recognizer;
    /**
     * Non-null only while a Bluetooth SCO link was requested. stop uses it as the sign that SCO
     * must be turned off.
     */
    private BroadcastReceiver scoReceiver;

    private SpeechRecognizer(Context context, SpeechRecognizerListener listener, String language,
                             Interval minimumUtteranceDuration, boolean headset, AudioManager audioManager) {
        this.context = context;
        this.listener = listener;
        this.language = language;
        this.minimumUtteranceDuration = minimumUtteranceDuration;
        this.headset = headset;
        this.audioManager = audioManager;
    }

    public static Result<SpeechRecognizer> mainSpeechRecognizer(Context context, SpeechRecognizerListener listener,
                                                                String language, Interval minimumUtteranceDuration) {
        return create(context, listener, language, minimumUtteranceDuration, false);
    }

    /**
     * Listens through a wired, USB or Bluetooth headset's microphone.
     */
    public static Result<SpeechRecognizer> headsetSpeechRecognizer(Context context, SpeechRecognizerListener listener,
                                                                   String language, Interval minimumUtteranceDuration) {
        return create(context, listener, language, minimumUtteranceDuration, true);
    }

    private static Result<SpeechRecognizer> create(Context context, SpeechRecognizerListener listener, String language,
                                                   Interval minimumUtteranceDuration, boolean headset) {
        // Checked first, so both factories fail with the same message when no recognition service
        // is present.
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(context)) {
            return Result.failure("Speech recognition is not available");
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the headset path uses the audio manager. A main-microphone recognizer is built even
        // when the service lookup returns null.
        if (headset && audioManager == null) {
            return Result.failure("No audio service");
        }
        return Result.success(new SpeechRecognizer(context, listener, language, minimumUtteranceDuration,
                headset, audioManager));
    }

    /**
     * Prepares the recognizer; ends in readyToListen, or in cannotListen when no headset is there, reported on the
     * main thread after start returns, as the platform recognizer reports.
     */
    public void start() {
        // Created here rather than in the factory, so calling stop and then start gives a fresh
        // platform recognizer.
        recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new Listener());
        if (!headset) {
            mainHandler.post(listener::readyToListen);
            return;
        }
        boolean bluetooth = false;
        // A wired or USB headset ends the scan at once, while a Bluetooth SCO device is only
        // noted. So wired wins whatever the order: inputs listed as [Bluetooth SCO, wired headset]
        // give readyToListen with no SCO setup.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    // the system records from a wired headset's microphone by itself
                    mainHandler.post(listener::readyToListen);
                    return;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    bluetooth = true;
                    break;
            }
        }
        // With no headset-type input the listener gets headsetUnavailable. The recognizer created
        // above stays alive until stop.
        if (bluetooth) {
            startBluetoothSco();
        } else {
            mainHandler.post(() -> listener.cannotListen(CannotListenReason.headsetUnavailable));
        }
    }

    @SuppressWarnings("deprecation")
    private void startBluetoothSco() {
        // The connected flag makes readyToListen fire once per connection and headsetDisconnected
        // fire only after a connection. An ERROR state reports headsetUnavailable every time it
        // arrives.
        scoReceiver = new BroadcastReceiver() {
            private boolean connected;

            @Override
            public void onReceive(Context context, Intent intent) {
                // An update without the state extra counts as an SCO error.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && !connected) {
                    connected = true;
                    listener.readyToListen();
                } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                    listener.cannotListen(CannotListenReason.headsetUnavailable);
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && connected) {
                    connected = false;
                    listener.cannotListen(CannotListenReason.headsetDisconnected);
                }
            }
        };
        // Registered before SCO is started, so the connected update has a receiver when it
        // arrives.
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        // Both SCO calls are deprecated platform APIs, hence the suppression. stop reverses them
        // in the opposite order.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    @SuppressWarnings("deprecation")
    public void stop() {
        // SCO teardown runs only when startBluetoothSco ran. The wired and main-microphone paths
        // skip it.
        if (scoReceiver != null) {
            context.unregisterReceiver(scoReceiver);
            scoReceiver = null;
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    /**
     * Throws when start was not called.
     */
    public void startListening() {
        if (recognizer == null) {
            throw new IllegalStateException("Speech recognizer is not started");
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        // With partial results on, onPartialResults fires during speech and the listener sees
        // hasMore set to true.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // The Interval is given in milliseconds, the unit this platform extra expects.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, minimumUtteranceDuration.milliseconds());
        recognizer.startListening(intent);
    }

    /**
     * Does nothing before start or after stop, unlike startListening, which throws.
     */
    public void stopListening() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    private class Listener implements RecognitionListener {
        /**
         * Level, buffer and boundary events are not passed on; only errors and results reach the
         * listener.
         */
        @Override public void onReadyForSpeech(Bundle params) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEndOfSpeech() { }
        @Override public void onEvent(int eventType, Bundle params) { }

        @Override
        public void onError(int error) {
            // The platform error code is passed on unchanged inside the exception.
            listener.didError(new SpeechRecognizerException(error));
        }

        @Override
        public void onResults(Bundle results) {
            listener.recognizedUtterances(candidates(results), false);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            listener.recognizedUtterances(candidates(partialResults), true);
        }

        /**
         * Gives an empty list when the bundle or its recognition entry is missing, so
         * recognizedUtterances never receives null.
         */
        private List<String> candidates(Bundle results) {
            ArrayList<String> list = results == null ? null
                    : results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
            return list == null ? Collections.emptyList() : list;
        }
    }
}
