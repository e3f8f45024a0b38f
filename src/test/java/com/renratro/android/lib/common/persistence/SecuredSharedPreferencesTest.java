/*
 * Writes through the encrypting preferences wrapper and then inspects the plain preferences file
 * of the same name. Neither the key nor the value may appear there as text, while the wrapper and
 * a fresh instance both read them back.
 */
package com.renratro.android.lib.common.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import com.renratro.android.lib.common.Common;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecuredSharedPreferencesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private SecuredSharedPreferences prefs;

  @Before
  public void setUp() {
    // The device ID is fixed before Common.initialize and the wrapper are set up, so each test
    // starts from the same ID.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
    Common.initialize(app);
    prefs = new SecuredSharedPreferences(app, "secured_test");
  }

  @Test
  public void storesKeysAndValuesEncryptedAndReadsThemBack() {
    prefs.edit().putString("token", "secret-value").putInt("count", 3).commit();

    String stored = app.getSharedPreferences("secured_test", Context.MODE_PRIVATE).getAll().toString();
    assertFalse(stored.contains("token") || stored.contains("secret-value"));
    assertEquals("secret-value", prefs.getString("token", null));
    assertEquals(3, prefs.getInt("count", 0));
    // A fresh instance reading the value shows that it does not depend on state held by the first
    // instance.
    assertEquals("secret-value", new SecuredSharedPreferences(app, "secured_test").getAll().get("token"));
  }

  @Test
  public void overwritesAValueAfterReadingOne() {
    prefs.edit().putString("k", "kv").commit();
    assertEquals("kv", prefs.getString("k", null));
    prefs.edit().putString("k", "v").commit();
    // Overwriting has to replace the stored entry, so a new instance reads the latest value.
    assertEquals("v", new SecuredSharedPreferences(app, "secured_test").getString("k", null));
  }
}
