/*
 * Tests the sensor modules by adding Robolectric sensors to the SensorManager, starting a module
 * and pushing readings to registered listeners. Each test then reads the last event the host
 * recorded. A sensor is added before its host is built and started, so the module finds it at
 * start. The proximity test also shows that start rejects when no such sensor exists.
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
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.ReactHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorModulesTest {
  /**
   * The application's own SensorManager, the one the modules reach through the host's context.
   */
  private final SensorManager sensors =
      (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

  /**
   * Registers a new sensor of this type with the shadow manager, so the modules can look it up.
   */
  private Sensor sensor(int type) {
    Sensor sensor = ShadowSensor.newInstance(type);
    shadowOf(sensors).addSensor(sensor);
    return sensor;
  }

  /**
   * Builds one event for this sensor with these values and delivers it to the manager's registered
   * listeners.
   */
  private void send(Sensor sensor, float... values) {
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
  }

  /**
   * Fails with the event's name as its message when nothing was emitted; otherwise gives the
   * latest payload.
   */
  private static ReadableMap last(ReactHost host, String event) {
    assertTrue(event, !host.emitted(event).isEmpty());
    return (ReadableMap) host.emitted(event).get(host.emitted(event).size() - 1);
  }

  @Test
  public void accelerometerEmitsSampledVectors() throws Exception {
    Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
    ReactHost host = Heka.host();
    // With a 50 ms interval, advancing 100 ms after the event covers at least one sampling period,
    // so a sample is emitted.
    assertTrue(settle(p -> host.<AccelerometerModule>module("AccelerometerModule").start(JavaOnlyMap.of("interval", 50), p)).settled);
    send(accelerometer, 1f, 2f, 3f);
    advance(100);
    ReadableArray vector = last(host, "AccelerometerChanged").getArray("vectorValue");
    // Index 2 of the vector is the third value sent, 3.
    assertEquals(3.0, vector.getDouble(2), 0.0);
  }

  @Test
  public void ambientLightEmitsLux() throws Exception {
    Sensor light = sensor(Sensor.TYPE_LIGHT);
    ReactHost host = Heka.host();
    settle(p -> host.<AmbientLightModule>module("AmbientLightModule").start(p));
    send(light, 42f);
    advance(10);
    // The light sensor's first value, 42, is reported as luxUnits.
    assertEquals(42.0, last(host, "AmbientLightChanged").getDouble("luxUnits"), 0.0);
  }

  @Test
  public void proximityEmitsNearAndRejectsWithoutSensor() throws Exception {
    // This host is built before any proximity sensor exists, so start rejects.
    assertNotNull(settle(p -> Heka.host().<ProximityModule>module("ProximityModule").start(p)).rejected);
    Sensor proximity = sensor(Sensor.TYPE_PROXIMITY);
    ReactHost host = Heka.host();
    settle(p -> host.<ProximityModule>module("ProximityModule").start(p));
    // A reading of 0 is reported as NEAR.
    send(proximity, 0f);
    advance(10);
    assertEquals("NEAR", last(host, "ProximityChanged").getString("proximityStatus"));
  }
}
