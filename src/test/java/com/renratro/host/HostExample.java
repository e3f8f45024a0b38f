package com.renratro.host;

import com.renratro.hubapp.inappupdate.ShadowAppUpdateManagerFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example: plays React Native's host for the packages a host app adds, and runs the calls of a file, one a line
 * (see ExampleSession), printing what each resolves, rejects, passes to a callback or emits. Run it with
 * {@code mvn -B test -Dtest=HostExample -Dexample.calls=example/calls.txt} (-Dexample.timeout: milliseconds a call
 * may take to settle, 5000 by default). The phone is the example's {@link Phone}, the Play Store the tests' stand-in.
 * Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the Play Store answers "no update"; the phone's camera and recorder write what they take
@Config(shadows = {ShadowAppUpdateManagerFactory.class, Phone.ShadowPhoneCamera.class, Phone.ShadowPhoneRecorder.class})
public class HostExample {
  /** The host app's package list, on the example's Phone. */
  static ReactHost host() throws ReflectiveOperationException {
    // a device has an ANDROID_ID (SecureStorage keys its encryption on it); Robolectric's has none
    android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
    Phone.setUp();
    ReactHost host = new ReactHost();
    Phone.display(host.activity);
    return host
        .add(new com.renratro.hekarn.HekaRnPackage())
        .add(new com.renratro.hubapp.HubAppPackage())
        .add(new com.renratro.hubapp.networkscan.NetworkScanPackage());
  }

  @Test
  public void run() throws Exception {
    // NetworkScan's cloud and the LAN are the stand-ins the tests use: a Wi-Fi network whose gateway is this machine
    com.renratro.standin.WixiCloud cloud = new com.renratro.standin.WixiCloud();
    // Set before the host is built and before any line runs, so every call sees these URLs.
    System.setProperty("ai.milera.sdk.baseUrl", cloud.baseUrl());
    System.setProperty("ndt7.locate.url", cloud.baseUrl() + "ndt7/locate");
    Lan.wifi("127.0.0.66");
    ExampleSession session =
        new ExampleSession(host(), System.out, Long.getLong("example.timeout", 5000));
    // The calls file comes from -Dexample.calls and is read relative to the working directory.
    session.run(Files.readAllLines(Paths.get(System.getProperty("example.calls", "example/calls.txt"))));
    cloud.stop();
  }
}
