package com.renratro.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example: plays React Native's host for the packages a host app adds, and runs the calls of a file, one a line
 * (see ExampleSession), printing what each resolves, rejects, passes to a callback or emits. Run it with
 * {@code mvn -B test -Dtest=HostExample -Dexample.calls=example/calls.txt} (-Dexample.timeout: milliseconds a call
 * may take to settle, 5000 by default). Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
  /** The host app's package list. */
  static ReactHost host() {
    return new ReactHost().add(new com.facebook.react.ReactPackage() {
      @Override
      public java.util.List<com.facebook.react.bridge.NativeModule> createNativeModules(
          com.facebook.react.bridge.ReactApplicationContext context) {
        return java.util.Collections.singletonList(new com.renratro.hubapp.carrierinfo.CarrierInfoModule(context));
      }

      @Override
      public java.util.List<com.facebook.react.uimanager.ViewManager> createViewManagers(
          com.facebook.react.bridge.ReactApplicationContext context) {
        return java.util.Collections.emptyList();
      }
    });
  }

  @Test
  public void run() throws Exception {
    ExampleSession session =
        new ExampleSession(host(), System.out, Long.getLong("example.timeout", 5000));
    session.run(Files.readAllLines(Paths.get(System.getProperty("example.calls", "example/calls.txt"))));
  }
}
