/*
 * Checks that WakeLockManager counts acquisitions per key: a key acquired twice gives back a lock
 * that stays held after the first release and drops only on the second.
 */
package com.renratro.android.lib.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;
import com.renratro.android.lib.common.Common;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeLockManagerTest {
  @Test
  public void aKeyAcquiredTwiceStaysHeldUntilReleasedTwice() {
    // Common is initialized with the Robolectric application before the manager's getInstance is
    // called.
    Common.initialize(RuntimeEnvironment.getApplication());
    WakeLockManager manager = WakeLockManager.getInstance();

    WakeLockManager.WakeLock lock = manager.acquire("upload", PowerManager.PARTIAL_WAKE_LOCK);
    manager.acquire("upload", PowerManager.PARTIAL_WAKE_LOCK);
    manager.release("upload");
    assertTrue(lock.isHeld());

    manager.release("upload");
    assertFalse(lock.isHeld());
  }
}
