package com.renratro.diag.engine.speechRecognizer;

import java.util.List;

/**
 * Callbacks of a SpeechRecognizer, on the main thread.
 */
public interface SpeechRecognizerListener {
    void readyToListen();

    /**
     * Can follow readyToListen, when a Bluetooth headset's SCO link drops.
     */
    void cannotListen(SpeechRecognizer.CannotListenReason reason);

    /**
     * hasMore is true for partial results of an utterance still being spoken.
     */
    void recognizedUtterances(List<String> candidates, boolean hasMore);

    void didError(SpeechRecognizerException exception);
}
