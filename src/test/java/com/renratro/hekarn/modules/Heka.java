package com.renratro.hekarn.modules;

import com.facebook.react.bridge.Promise;
import com.renratro.hekarn.HekaRnPackage;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import java.time.Duration;
import java.util.function.Consumer;
import org.robolectric.shadows.ShadowLooper;

/** Test support: a host whose package list has HekaRnPackage, as a host app's has. */
final class Heka {
  /**
   * Each call builds a new host, so modules and emitted events never carry over from an earlier
   * call.
   */
  static ReactHost host() {
    return new ReactHost().add(new HekaRnPackage());
  }

  /** Calls a module method with a recorded promise and waits for it to settle. */
  static PromiseRecorder settle(Consumer<Promise> call) throws InterruptedException {
    PromiseRecorder recorder = new PromiseRecorder();
    call.accept(recorder.promise);
    recorder.await(500);
    advance(10); // runs what settling posted, as await stops once settled
    return recorder;
  }

  /**
   * Moves the main looper's clock on by this many milliseconds and runs everything posted or
   * delayed up to then.
   */
  static void advance(long millis) {
    ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
  }
}
