package com.renratro.host;

import android.os.Handler;
import android.os.Looper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's UI manager without React's renderer: UI blocks run on the main looper against the host's views. */
@Implements(UIManagerModule.class)
public class ShadowUIManagerModule {
  /**
   * Read when a block runs, not when it is posted, so it may be set after addUIBlock is called.
   */
  static NativeViewHierarchyManager hierarchy;

  @Implementation
  protected void __constructor__(ReactApplicationContext context, List<ViewManager> viewManagers, int minTimeLeftInFrameMs) {}

  @Implementation
  protected void addUIBlock(UIBlock block) {
    // Posting means a block never runs inside addUIBlock; it runs only when the test idles the
    // main looper.
    new Handler(Looper.getMainLooper()).post(() -> block.execute(hierarchy));
  }
}
