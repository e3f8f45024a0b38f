package com.renratro.host;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The JVM can't load libreactnativejni: React Native's native maps and arrays start without it. */
@Implements(ReactBridge.class)
public class ShadowReactBridge {
  /**
   * Empty, so the native map and array classes initialize without loading the library.
   */
  @Implementation
  protected static void staticInit() {}
}
