package com.renratro.hubapp.inappupdate;

import android.content.Context;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store behind Play core: the factory hands out Play core's own FakeAppUpdateManager, which
 * answers that no update is available; a test offers one on the manager it puts in {@link #next}.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
  /** Handed out by the next create() only. */
  public static FakeAppUpdateManager next;

  @Implementation
  protected static AppUpdateManager create(Context context) {
    FakeAppUpdateManager manager = next != null ? next : new FakeAppUpdateManager(context);
    // The field is static, so it is cleared to keep a later create(), in this or another test,
    // from reusing this manager.
    next = null;
    return manager;
  }
}
