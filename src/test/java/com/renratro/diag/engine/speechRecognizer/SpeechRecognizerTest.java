/*
 * Tests the SpeechRecognizer wrapper against Robolectric's ShadowSpeechRecognizer, recording each
 * listener callback as a string in calls so the order can be compared. Creation fails unless
 * Phone.recognitionService() has been called first. The main recognizer's intent carries the
 * language and the interval, and results, partial results and errors are passed on to the
 * listener. The headset recognizer reports cannotListen after the looper runs when no headset is
 * present.
 */
package com.renratro.diag.engine.speechRecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;

import com.renratro.diag.execution.Interval;
import com.renratro.host.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback adds a readable line: utterance lists are followed by their hasMore flag, and
     * errors by their platform code.
     */
    private final SpeechRecognizerListener listener = new SpeechRecognizerListener() {
        @Override public void readyToListen() { calls.add("ready"); }
        @Override public void cannotListen(SpeechRecognizer.CannotListenReason reason) { calls.add("cannot " + reason); }
        @Override public void recognizedUtterances(List<String> candidates, boolean hasMore) { calls.add(candidates + " " + hasMore); }
        @Override public void didError(SpeechRecognizerException exception) { calls.add("error " + exception.getErrorCode()); }
    };

    /**
     * Packs candidate strings under RESULTS_RECOGNITION, the key the platform recognizer uses for
     * both partial and final results.
     */
    private static Bundle results(String... candidates) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        return bundle;
    }

    @Test
    public void failsWithoutARecognitionService() {
        // map turns a created recognizer into false, so getOrDefault(true) is true only when
        // creation failed.
        assertTrue(SpeechRecognizer.mainSpeechRecognizer(app, listener, "en-US", Interval.seconds(2))
                .map(r -> false).getOrDefault(true));
    }

    @Test
    public void mainRecognizerListensInTheLanguageAndReportsUtterancesAndErrors() {
        Phone.recognitionService();
        SpeechRecognizer recognizer = SpeechRecognizer.mainSpeechRecognizer(app, listener, "fi-FI", Interval.seconds(2))
                .throwOnFailure().getOrDefault(null);
        recognizer.start();
        recognizer.startListening();
        // Work posted by start and startListening only runs once the main looper idles, and
        // readyToListen comes from that work.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowSpeechRecognizer shadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent intent = shadow.getLastRecognizerIntent();
        assertEquals("fi-FI", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Interval.seconds(2) reaches the intent as a minimum speech length of 2000 ms.
        assertEquals(2000L, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0));
        // Partial results are passed on with hasMore true and final results with hasMore false, as
        // the expected calls show.
        shadow.triggerOnPartialResults(results("hel"));
        shadow.triggerOnResults(results("hello", "yellow"));
        shadow.triggerOnError(android.speech.SpeechRecognizer.ERROR_NO_MATCH);

        assertEquals(Arrays.asList("ready", "[hel] true", "[hello, yellow] false",
                "error " + android.speech.SpeechRecognizer.ERROR_NO_MATCH), calls);
        recognizer.stop();
        // Stopping the wrapper destroys the platform recognizer it created.
        assertTrue(shadow.isDestroyed());
    }

    @Test
    public void headsetRecognizerCannotListenWithoutAHeadset() {
        Phone.recognitionService();
        SpeechRecognizer.headsetSpeechRecognizer(app, listener, "en-US", Interval.seconds(2))
                .throwOnFailure().getOrDefault(null).start();
        // The cannotListen report is posted rather than sent at once, so nothing is recorded until
        // the looper idles.
        assertEquals(Arrays.asList(), calls);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("cannot headsetUnavailable"), calls);
    }
}
