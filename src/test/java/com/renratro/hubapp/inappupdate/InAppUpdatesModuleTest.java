package com.renratro.hubapp.inappupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import com.renratro.hubapp.HubAppPackage;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class InAppUpdatesModuleTest {
  private ReactHost host;

  @Before
  public void setUp() {
    // SecureStorage, created by the same package, keys its encryption on the device's ANDROID_ID.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
    host = new ReactHost().add(new HubAppPackage());
  }

  private PromiseRecorder offeredUpdate(boolean preferImmediate) throws InterruptedException {
    ShadowAppUpdateManagerFactory.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
    ShadowAppUpdateManagerFactory.manager.setUpdateAvailable(2);
    PromiseRecorder p = new PromiseRecorder();
    host.<InAppUpdatesModule>module("InAppUpdates").checkForUpdate(preferImmediate, p.promise);
    return p.await(2000);
  }

  @Test
  public void startsTheImmediateFlowWhenPreferred() throws InterruptedException {
    assertEquals(true, offeredUpdate(true).resolved);
    assertTrue(ShadowAppUpdateManagerFactory.manager.isImmediateFlowVisible());
  }

  @Test
  public void startsTheFlexibleFlowOtherwise() throws InterruptedException {
    assertEquals(true, offeredUpdate(false).resolved);
    assertTrue(ShadowAppUpdateManagerFactory.manager.isConfirmationDialogVisible());
  }
}
