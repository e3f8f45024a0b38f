package com.renratro.diag.engine.speechRecognizer;

/**
 * A recognition error; the code is one of android.speech.SpeechRecognizer's ERROR_* values.
 */
public class SpeechRecognizerException extends RuntimeException {
    private final int errorCode;

    /**
     * The message carries the code: 7 gives "Speech recognition error 7".
     */
    public SpeechRecognizerException(int errorCode) {
        super("Speech recognition error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
