/*
 * Tests CarrierInfoModule on its own, without a package. carrierInfo is called on a module built
 * with a fresh ReactHost's context, and the test then inspects what its promise recorded. The
 * shadowed TelephonyManager supplies the SIM operator name and country. A set name resolves to a
 * one-element array of maps, while a null name rejects.
 */
package com.renratro.hubapp.carrierinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarrierInfoModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private PromiseRecorder carrierInfo() {
    PromiseRecorder recorder = new PromiseRecorder();
    // The recorder is read without awaiting, so these tests need carrierInfo to settle the promise
    // before it returns.
    new CarrierInfoModule(new ReactHost().context).carrierInfo(recorder.promise);
    return recorder;
  }

  @Test
  public void resolvesTheSimOperatorTrimmedAndItsCountry() {
    TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    // Both leading and trailing spaces must be stripped: "  Acme Mobile " has to come back as
    // "Acme Mobile".
    shadowOf(telephony).setSimOperatorName("  Acme Mobile ");
    shadowOf(telephony).setSimCountryIso("fi");

    ReadableArray carriers = (ReadableArray) carrierInfo().resolved;

    assertEquals(1, carriers.size());
    ReadableMap carrier = carriers.getMap(0);
    assertEquals("Acme Mobile", carrier.getString("name"));
    assertEquals("fi", carrier.getString("country"));
  }

  @Test
  public void rejectsWhenTheSimHasNoOperatorName() {
    shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName(null);

    assertNotNull(carrierInfo().rejected);
  }
}
