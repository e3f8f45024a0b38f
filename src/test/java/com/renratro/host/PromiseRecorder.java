package com.renratro.host;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;

/** React Native's own PromiseImpl, its two callbacks keeping what the module settled it with. */
public final class PromiseRecorder {
  public Object resolved;
  public ReadableMap rejected;
  public boolean settled;
  public final Promise promise = new PromiseImpl(
      args -> { resolved = args.length > 0 ? args[0] : null; settled = true; },
      args -> { rejected = (ReadableMap) args[0]; settled = true; });

  /** Runs the main looper (and its clock) until the promise settles or the time has passed. */
  public PromiseRecorder await(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!settled && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
      if (!settled) Thread.sleep(10);
    }
    return this;
  }
}
