/*
 * Checks ExampleSession end to end on the host HostExample.host builds. Each test runs its lines
 * through a session that prints to an in-memory stream, then searches the printed text for
 * expected fragments. The third constructor argument is the per-call timeout in milliseconds, as
 * in HostExample.run. The first test makes one module call and expects the carrier name
 * Phone.setUp gives the SIM. The second mixes module calls with inputs the phone receives: key
 * presses, a view, touches, a sensor reading and speech.
 */
package com.renratro.host;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostExampleTest {
  @Test
  public void runsATypedCallAndPrintsWhatItResolves() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    new ExampleSession(HostExample.host(), new PrintStream(out, true), 2000).run("CarrierInfo.carrierInfo");

    // The whole output is the failure message, so a miss shows everything that was printed.
    assertTrue(out.toString(), out.toString().contains("resolved [{\"name\":\"Acme Mobile\""));
  }

  @Test
  public void theUserAllowsPressesTouchesCoversTheLightAndSpeaksToThePhone() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // The lines run in list order, so the button scan starts before the key press, and the view
    // exists before the touch reaches it.
    new ExampleSession(HostExample.host(), new PrintStream(out, true), 500).run(Arrays.asList(
        "PermissionModule.requestPermission \"camera\"",
        "HardwareButtonModule.startScan {\"hardwareButtonKeys\":[\"VOLUMEUPKEY\"]}",
        "key VOLUME_UP",
        "view MultiTouchScreenView {\"pattern\":{\"format\":[\"11\"]},\"timeout\":5}",
        "touch 10,100 300,100",
        "sensor light 5",
        "AutonomousModule.startTest {\"name\":\"ambientLight\",\"timeout\":1,\"configuration\":{\"moreThan\":10,\"lessThan\":1000}}",
        "SpeechRecognizerModule.startService {\"microphonePosition\":\"defaultMic\",\"language\":\"en-US\"}",
        "SpeechRecognizerModule.startRecognizing {}",
        "say hello phone"));

    // Each fragment is checked on its own with contains, so their order in the output, and any
    // text between them, does not matter.
    for (String printed : new String[] {"resolved {\"permissionStatus\":\"ALLOWED\"}",
        "event HardwareButtonChanged {\"hardwareButtonKey\":\"VOLUMEUPKEY\"}", "event multiTouchScreenDone {\"status\":\"PASS\"}",
        "resolved {\"result\":\"PASS\",\"test\":\"ambientLight\"}", "\"candidates\":[\"hello phone\"]"}) {
      assertTrue(out.toString(), out.toString().contains(printed));
    }
  }
}
