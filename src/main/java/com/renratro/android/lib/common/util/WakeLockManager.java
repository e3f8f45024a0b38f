/*
 * Hands out one reference-counted wake lock per string key from a lazily created singleton. The
 * platform lock is created on the first acquire, and its map entry is dropped once releases leave
 * it unheld. acquire and release are synchronized on the manager, so the key map changes under
 * that lock. The nested wrapper forwards calls to a PowerManager.WakeLock and counts them for its
 * log lines.
 */
package com.renratro.android.lib.common.util;

import android.content.Context;
import android.os.PowerManager;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper over Android WakeLocks that enables reference counting 
 * per key, and counts the number of acquire and release calls.
 */
public final class WakeLockManager
{
    private static WakeLockManager sInstance = null;

    private final Logger mLogger = LoggerFactory.getLogger(WakeLock.class);

    private final Map<String, WakeLock> mLocks = new HashMap<>();

    private WakeLockManager()
    {
        // private ctor
    }

    public static synchronized WakeLockManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new WakeLockManager();
        }

        return sInstance;
    }

    /**
     * Every call adds one reference, which one release call takes back. levelAndFlags only
     * applies when the lock is first created.
     */
    public synchronized WakeLock acquire(String key, int levelAndFlags)
    {
        // The PowerManager comes from the context stored under "AppContext" in the configuration
        // instance manager, so that entry must be set before the first acquire.
        PowerManager pm = SystemServices.getSystemService((Context) ConfigurationInstanceManager.getInstance().get("AppContext"), Context.POWER_SERVICE);

        WakeLock retval = mLocks.get(key);

        if (retval == null)
        {
            retval = new WakeLock(pm, levelAndFlags, key);
            // With reference counting on, the platform lock stays held until every acquire has a
            // matching release.
            retval.setReferenceCounted(true);
            mLocks.put(key, retval);
        }

        retval.acquire();

        return retval;
    }

    /**
     * Like acquire, this method is synchronized, so it touches the HashMap under the
     * manager's lock. An unknown key is only logged.
     */
    public synchronized void release(String key)
    {
        WakeLock lock = mLocks.get(key);

        if (lock == null)
        {
            mLogger.info("MonitoredWakeLock was null for key:" + key);
            return;
        }

        if (lock.isHeld())
        {
            lock.release();
        }

        // Two acquires on a key followed by one release leave the lock held and the entry in
        // place. The second release makes isHeld false and removes the entry, so a later acquire
        // builds a new lock with its own levelAndFlags.
        if (!lock.isHeld())
        {
            mLocks.remove(key);
        }
    }

    public static final class WakeLock
    {
        private boolean mIsReferenceCounted;
        private final Logger mLogger = LoggerFactory.getLogger(WakeLock.class);
        private PowerManager.WakeLock mWakeLock;
        /**
         * Counts the acquires minus the releases made through this wrapper; it is used only in log
         * output.
         */
        private int mReferences;
        private String mKey;

        public WakeLock(PowerManager pm, int levelAndFlags, String key)
        {
            mWakeLock = pm.newWakeLock(levelAndFlags, key);
            mReferences = 0;
            mKey = key;
        }

        public void acquire()
        {
            mWakeLock.acquire();
            mReferences++;
            mLogger.info("WakeLock acquire, key:" + mKey + ", References:" + mReferences + ", IsReferenceCounted:" + mIsReferenceCounted);
        }

        public void release()
        {
            mWakeLock.release();
            mReferences--;

            mLogger.info("WakeLock release, key:" + mKey + ", References:" + mReferences + ", IsReferenceCounted:" + mIsReferenceCounted);
        }

        public void setReferenceCounted(boolean value)
        {
            mWakeLock.setReferenceCounted(value);
            mIsReferenceCounted = value;
        }

        public boolean getReferenceCounted()
        {
            return mIsReferenceCounted;
        }

        public boolean isHeld()
        {
            return mWakeLock.isHeld();
        }
    }
}
