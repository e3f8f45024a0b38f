/*
 * Robolectric smoke tests showing that HubAppPackage registers its modules on a ReactHost and that
 * three of them answer through it. CarrierInfo reads the SIM operator. SecureStorage stores, reads
 * and removes a value. InAppUpdates resolves false when the factory shadow hands out a manager
 * that offers no update. setUp writes a fixed ANDROID_ID before adding the package, the same step
 * InAppUpdatesModuleTest explains for SecureStorage.
 */
package com.renratro.hubapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.facebook.react.bridge.ReadableArray;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import com.renratro.hubapp.carrierinfo.CarrierInfoModule;
import com.renratro.hubapp.inappupdate.InAppUpdatesModule;
import com.renratro.hubapp.inappupdate.ShadowAppUpdateManagerFactory;
import com.renratro.hubapp.securestorage.SecureStorageModule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class HubAppPackageTest {
  private ReactHost host;

  @Before
  public void setUp() {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
    host = new ReactHost().add(new HubAppPackage());
  }

  /**
   * Captures the arguments SecureStorage passes to its callback; the one-element array lets the
   * lambda assign. The value is read right after the call, so if the callback has not fired by
   * then the method returns null.
   */
  static Object[] get(SecureStorageModule storage, String key) {
    Object[][] answer = new Object[1][];
    storage.getSecureValue(key, args -> answer[0] = args);
    return answer[0];
  }

  @Test
  public void carrierInfoAnswersTheSim() throws InterruptedException {
    // The trailing space checks that the name is trimmed on its way to the promise.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("Acme ");
    PromiseRecorder p = new PromiseRecorder();
    host.<CarrierInfoModule>module("CarrierInfo").carrierInfo(p.promise);
    assertEquals("Acme", ((ReadableArray) p.await(1000).resolved).getMap(0).getString("name"));
  }

  @Test
  public void secureStorageStoresReadsAndRemovesAValue() {
    SecureStorageModule storage = host.module("SecureStorage");
    storage.setSecureValue("HUB_accessToken", "token-1");
    assertArrayEquals(new Object[] {"token-1"}, get(storage, "HUB_accessToken"));
    storage.removeSecureValue("HUB_accessToken");
    // After removal the callback gets a single null argument, not an empty argument list; an
    // unknown key gives the empty list, as SsoProviderTest checks.
    assertArrayEquals(new Object[] {null}, get(storage, "HUB_accessToken"));
  }

  @Test
  public void inAppUpdatesAnswersNoUpdate() throws InterruptedException {
    PromiseRecorder p = new PromiseRecorder();
    host.<InAppUpdatesModule>module("InAppUpdates").checkForUpdate(true, p.promise);
    // No ShadowAppUpdateManagerFactory.next is set here, so create() builds a fresh
    // FakeAppUpdateManager and the promise resolves false.
    assertEquals(false, p.await(2000).resolved);
  }
}
