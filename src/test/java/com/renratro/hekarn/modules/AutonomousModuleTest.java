/*
 * Runs AutonomousModule tests by name through a shared Heka host. start sends each test a 1-unit
 * timeout and a threshold configuration that one signal can satisfy. result reads the outcome from
 * a resolve or a reject, since both carry a result string. The accelerometer passes from one
 * sensor event, unknown names and a missing permission give SKIP, every String constant in
 * DiagnosticKeys settles, and stopTest ends a running test with SKIP after a duplicate start is
 * refused.
 */
package com.renratro.hekarn.modules;

import static com.renratro.hekarn.modules.Heka.advance;
import static com.renratro.hekarn.modules.Heka.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.PromiseRecorder;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AutonomousModuleTest {
  /**
   * Looks the module up from the host returned by Heka.host().
   */
  private final AutonomousModule module = Heka.host().module("AutonomousModule");

  private PromiseRecorder start(String name) {
    PromiseRecorder recorder = new PromiseRecorder();
    // moreThan 0.0, lessThan 1e6 and numberOfSignals 1 mean one reading between those bounds is
    // enough.
    module.startTest(JavaOnlyMap.of("name", name, "timeout", 1, "configuration",
        JavaOnlyMap.of("moreThan", 0.0, "lessThan", 1e6, "numberOfSignals", 1)), recorder.promise);
    return recorder;
  }

  /** The result a test settled with: resolved {test, result} or rejected with userInfo {name, result}. */
  private static String result(PromiseRecorder recorder, String name) {
    if (recorder.resolved != null) {
      assertEquals(name, ((ReadableMap) recorder.resolved).getString("test"));
      return ((ReadableMap) recorder.resolved).getString("result");
    }
    assertNotNull(name + " did not settle", recorder.rejected);
    return recorder.rejected.getMap("userInfo").getString("result");
  }

  @Test
  public void accelerometerPassesOnASignalUnderItsOwnName() throws Exception {
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    PromiseRecorder recorder = start("accelerometer");
    // Lets the started test register its listener before the event is sent, so the event is not
    // lost.
    advance(100);
    // Values 1, 2 and 3 lie between 0 and 1e6, so this single signal meets the configuration.
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
    assertEquals("PASS", result(recorder.await(500), "accelerometer"));
  }

  @Test
  public void unknownNameAndMissingPermissionSkip() throws Exception {
    // "teleporter" is no known name; "location" is refused for lack of permission; both settle
    // with SKIP.
    assertEquals("SKIP", result(start("teleporter").await(500), "teleporter"));
    assertEquals("SKIP", result(start("location").await(500), "location"));
  }

  @Test
  public void everyTestNameSettles() throws Exception {
    Map<String, PromiseRecorder> running = new LinkedHashMap<>();
    // Starts a test for each public String constant in DiagnosticKeys, read through reflection,
    // keyed by its value in insertion order.
    for (Field key : Class.forName("com.renratro.hekarn.core.constants.DiagnosticKeys").getFields()) {
      if (key.getType() == String.class) running.put((String) key.get(null), start((String) key.get(null)));
    }
    // Twenty-nine names are expected, so adding or removing a key makes this count fail.
    assertEquals(29, running.size());
    // Thirty steps of advance(100) before checking that each recorder settled with PASS, FAIL or
    // SKIP.
    for (int i = 0; i < 30; i++) advance(100);
    running.forEach((name, recorder) -> assertTrue(name, result(recorder, name).matches("PASS|FAIL|SKIP")));
  }

  @Test
  public void stopTestRejectsTheRunningTestAndADuplicateIsRefused() throws Exception {
    shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
        .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    PromiseRecorder running = start("gyroscope");
    // A second start of the same name while the first is running is rejected within 100 ms.
    assertNotNull(start("gyroscope").await(100).rejected);
    assertTrue(settle(module::stopTest).settled);
    // Stopping settles the running gyroscope test, which reports SKIP.
    assertEquals("SKIP", result(running.await(100), "gyroscope"));
  }
}
