/*
 * Exercises the microphone, speaker, audio loopback, speech recognizer, camera and video modules
 * through a host built for each test instance. Most tests pair a rejected call with a working
 * path. Robolectric shadows supply microphone input, capture audio track output and drive the
 * speech recognizer. Phone helpers register a recognition service or a camera before the modules
 * look for one.
 */
package com.renratro.hekarn.modules;

import static com.renratro.hekarn.modules.Heka.advance;
import static com.renratro.hekarn.modules.Heka.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.Phone;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MediaModulesTest {
  private final ReactHost host = Heka.host();

  @Test
  public void microphoneResolvesTheFileWhenStoppedAndRejectsABadPosition() throws Exception {
    MicrophoneModule module = host.module("MicrophoneModule");
    // "elbow" is no known microphone position, so start rejects.
    assertNotNull(settle(p -> module.startRecording(JavaOnlyMap.of("microphonePosition", "elbow"), p)).rejected);
    // This recording promise stays pending until stopRecording. It is made directly because settle
    // would block on it for 500 ms.
    PromiseRecorder recording = new PromiseRecorder();
    module.startRecording(JavaOnlyMap.of("microphonePosition", "DEFAULTMIC"), recording.promise);
    settle(module::stopRecording);
    // The promise from startRecording resolves only once recording stops, with the path of an .m4a
    // file.
    assertTrue(((ReadableMap) recording.await(500).resolved).getString("filePath").endsWith(".m4a"));
  }

  @Test
  public void speakerPortNeedsAHeadsetForHeadphonesAndPlayNeedsASound() throws Exception {
    SpeakerModule module = host.module("SpeakerModule");
    // No headset is attached here, so SPEAKER resolves while HEADPHONES rejects. play also rejects
    // when the options name a port but no sound.
    assertNull(settle(p -> module.isPortAvailable(JavaOnlyMap.of("port", "SPEAKER"), p)).rejected);
    assertNotNull(settle(p -> module.isPortAvailable(JavaOnlyMap.of("port", "HEADPHONES"), p)).rejected);
    assertNotNull(settle(p -> module.play(JavaOnlyMap.of("port", "SPEAKER"), p)).rejected);
  }

  @Test
  public void audioLoopbackPlaysTheMicrophoneUntilStoppedAndRejectsHeadphonesWithoutAHeadset() throws Exception {
    AudioLoopbackModule module = host.module("AudioLoopbackModule");
    // Loopback follows the same headset rule as the speaker before it opens the microphone.
    assertNotNull(settle(p -> module.startRecording(JavaOnlyMap.of("audioOutput", "HEADPHONES"), p)).rejected);
    // Every microphone read fills the buffer with 7s, so any track write starting with 7 must have
    // come from the microphone.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
        return sizeInBytes;
      }
    });
    CountDownLatch heard = new CountDownLatch(1);
    // The latch opens on the first track write that carries the microphone's bytes.
    ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> {
      if (audioData.length > 0 && audioData[0] == 7) heard.countDown();
    });
    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    // The lowercase "speaker" is accepted. While looping back, the audio mode is communication;
    // stopping restores MODE_NORMAL.
    assertNull(settle(p -> module.startRecording(JavaOnlyMap.of("audioOutput", "speaker"), p)).rejected);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    // This waits in real time rather than advancing the looper, so audio written off the main
    // thread can arrive.
    assertTrue(heard.await(2, TimeUnit.SECONDS));
    assertNull(settle(module::stopRecording).rejected);
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }

  @Test
  public void speechRecognizerEmitsWhatItHearsAndRejectsWithoutAHeadsetOrAService() throws Exception {
    SpeechRecognizerModule module = host.module("SpeechRecognizerModule");
    ReadableMap mainMic = JavaOnlyMap.of("microphonePosition", "DEFAULTMIC", "language", "en-US");
    // No recognition service is registered yet, so startService rejects.
    assertNotNull(settle(p -> module.startService(mainMic, p)).rejected);
    Phone.recognitionService();

    // With no headset, asking for the headphone microphone rejects with exactly this message.
    assertEquals("Microphone is not available", settle(p -> module.startService(
        JavaOnlyMap.of("microphonePosition", "HEADPHONES", "language", "en-US"), p)).rejected.getString("message"));
    assertResolved(settle(p -> module.startService(mainMic, p)));
    // A null argument means no recognition options.
    assertResolved(settle(p -> module.startRecognizing(null, p)));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello", "yellow")));
    // Final results are pushed into the newest recognizer. The advance lets the posted event reach
    // the host.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    advance(10);
    ReadableMap heard = (ReadableMap) host.emitted("SpeechRecognizerUtterancesChanges").get(0);
    // Every result string is passed on in order as a candidate, and final results carry hasMore
    // false.
    assertEquals(Arrays.asList("hello", "yellow"), heard.getArray("candidates").toArrayList());
    assertFalse(heard.getBoolean("hasMore"));
    assertResolved(settle(module::stopRecognizing));
    assertResolved(settle(module::stopService));
  }

  @Test
  public void speechRecognizerStopServiceDestroysTheRecognizerAfterRecognizing() throws Exception {
    SpeechRecognizerModule module = host.module("SpeechRecognizerModule");
    Phone.recognitionService();
    // The service starts and recognizing begins before stopService, so the recognizer exists when
    // the service stops.
    assertResolved(settle(p -> module.startService(JavaOnlyMap.of("microphonePosition", "DEFAULTMIC", "language", "en-US"), p)));
    assertResolved(settle(p -> module.startRecognizing(null, p)));
    assertResolved(settle(module::stopService));
    // Stopping the service must destroy a recognizer that was still recognizing.
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
  }

  /**
   * A promise that never settled also has a null rejection, so settled is checked first.
   */
  private static void assertResolved(PromiseRecorder promise) {
    assertTrue(promise.settled);
    assertNull(promise.rejected);
  }

  @Test
  public void cameraAndVideoReportTheRearCameraAndNoFrontCamera() throws Exception {
    // The camera system feature is on, and Phone registers one back-facing camera with id 0.
    shadowOf(host.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    Phone.camera(0, CameraMetadata.LENS_FACING_BACK, false);
    CameraModule camera = host.module("CameraModule");
    VideoModule video = host.module("VideoModule");
    // Both modules agree: rear is supported and front is not, as only a back lens exists.
    assertTrue(((ReadableMap) settle(p -> camera.isSupported(JavaOnlyMap.of("location", "rear"), p)).resolved).getBoolean("isSupported"));
    assertTrue(((ReadableMap) settle(p -> video.isSupported(JavaOnlyMap.of("location", "rear"), p)).resolved).getBoolean("isSupported"));
    assertFalse(((ReadableMap) settle(p -> camera.isSupported(JavaOnlyMap.of("location", "front"), p)).resolved).getBoolean("isSupported"));
    assertFalse(((ReadableMap) settle(p -> video.isSupported(JavaOnlyMap.of("location", "front"), p)).resolved).getBoolean("isSupported"));
  }
}
