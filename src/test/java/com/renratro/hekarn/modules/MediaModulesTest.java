package com.renratro.hekarn.modules;

import static com.renratro.hekarn.modules.Heka.settle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
  public void speechRecognizerRejectsWithoutARecognitionService() throws Exception {
    assertNotNull(settle(p -> new SpeechRecognizerModule(host.context)
        .startService(JavaOnlyMap.of("microphonePosition", "DEFAULTMIC", "language", "en-US"), p)).rejected);
  }

  @Test
  public void cameraAndVideoReportNoFrontCamera() throws Exception {
    assertFalse(((ReadableMap) settle(p -> new CameraModule(host.context).isSupported(JavaOnlyMap.of("location", "front"), p)).resolved).getBoolean("isSupported"));
    assertFalse(((ReadableMap) settle(p -> new VideoModule(host.context).isSupported(JavaOnlyMap.of("location", "front"), p)).resolved).getBoolean("isSupported"));
  }
}
