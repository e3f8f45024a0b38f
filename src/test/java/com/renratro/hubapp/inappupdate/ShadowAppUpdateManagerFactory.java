package com.renratro.hubapp.inappupdate;

import android.content.Context;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the Play Store behind Play core: the factory hands out Play core's own FakeAppUpdateManager, which
 * answers that no update is available unless a test offers one on {@link #manager}.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
  public static FakeAppUpdateManager manager;

  @Implementation
  protected static AppUpdateManager create(Context context) {
    if (manager == null) manager = new FakeAppUpdateManager(context);
    return manager;
  }

  @Resetter
  public static void reset() {
    manager = null;
  }
}
