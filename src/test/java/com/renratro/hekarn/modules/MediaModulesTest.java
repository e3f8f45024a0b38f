package com.renratro.hekarn.modules;

import static com.renratro.hekarn.modules.Heka.advance;
import static com.renratro.hekarn.modules.Heka.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MediaModulesTest {
  private final ReactHost host = Heka.host();

  @Test
  public void microphoneResolvesTheFileWhenStoppedAndRejectsABadPosition() throws Exception {
    MicrophoneModule module = new MicrophoneModule(host.context);
    assertNotNull(settle(p -> module.startRecording(JavaOnlyMap.of("microphonePosition", "elbow"), p)).rejected);
    PromiseRecorder recording = new PromiseRecorder();
    module.startRecording(JavaOnlyMap.of("microphonePosition", "DEFAULTMIC"), recording.promise);
    settle(module::stopRecording);
    assertTrue(((ReadableMap) recording.await(500).resolved).getString("filePath").endsWith(".m4a"));
  }

  @Test
  public void speakerPortNeedsAHeadsetForHeadphonesAndPlayNeedsASound() throws Exception {
    SpeakerModule module = new SpeakerModule(host.context);
    assertNull(settle(p -> module.isPortAvailable(JavaOnlyMap.of("port", "SPEAKER"), p)).rejected);
    assertNotNull(settle(p -> module.isPortAvailable(JavaOnlyMap.of("port", "HEADPHONES"), p)).rejected);
    assertNotNull(settle(p -> module.play(JavaOnlyMap.of("port", "SPEAKER"), p)).rejected);
  }

  @Test
  public void audioLoopbackRejectsHeadphonesWithoutAHeadset() throws Exception {
    assertNotNull(settle(p -> new AudioLoopbackModule(host.context).startRecording(JavaOnlyMap.of("audioOutput", "HEADPHONES"), p)).rejected);
  }

  @Test
  public void speechRecognizerEmitsWhatItHearsAndRejectsWithoutAHeadsetOrAService() throws Exception {
    SpeechRecognizerModule module = new SpeechRecognizerModule(host.context);
    ReadableMap mainMic = JavaOnlyMap.of("microphonePosition", "DEFAULTMIC", "language", "en-US");
    assertNotNull(settle(p -> module.startService(mainMic, p)).rejected);
    ResolveInfo service = new ResolveInfo();
    service.serviceInfo = new ServiceInfo();
    service.serviceInfo.packageName = "recognizer";
    service.serviceInfo.name = "recognizer.Service";
    shadowOf(host.context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);

    assertEquals("Microphone is not available", settle(p -> module.startService(
        JavaOnlyMap.of("microphonePosition", "HEADPHONES", "language", "en-US"), p)).rejected.getString("message"));
    assertResolved(settle(p -> module.startService(mainMic, p)));
    assertResolved(settle(p -> module.startRecognizing(null, p)));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello", "yellow")));
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    advance(10);
    ReadableMap heard = (ReadableMap) host.emitted("SpeechRecognizerUtterancesChanges").get(0);
    assertEquals(Arrays.asList("hello", "yellow"), heard.getArray("candidates").toArrayList());
    assertFalse(heard.getBoolean("hasMore"));
    assertResolved(settle(module::stopRecognizing));
    assertResolved(settle(module::stopService));
  }

  private static void assertResolved(PromiseRecorder promise) {
    assertTrue(promise.settled);
    assertNull(promise.rejected);
  }

  @Test
  public void cameraAndVideoReportNoFrontCamera() throws Exception {
    assertFalse(((ReadableMap) settle(p -> new CameraModule(host.context).isSupported(JavaOnlyMap.of("location", "front"), p)).resolved).getBoolean("isSupported"));
    assertFalse(((ReadableMap) settle(p -> new VideoModule(host.context).isSupported(JavaOnlyMap.of("location", "front"), p)).resolved).getBoolean("isSupported"));
  }
}
