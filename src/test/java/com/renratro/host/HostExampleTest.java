package com.renratro.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostExampleTest {
  @Test
  public void runsATypedCallAndPrintsWhatItResolves() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("Acme");
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    new ExampleSession(HostExample.host(), new PrintStream(out, true), 2000).run("CarrierInfo.carrierInfo");

    assertTrue(out.toString(), out.toString().contains("resolved [{\"name\":\"Acme\""));
  }
}
