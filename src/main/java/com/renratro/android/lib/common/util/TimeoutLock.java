/*
 * A one-shot gate: a thread waits until another calls signal or until a timer fires after
 * mTimeout. signal sets mTimeoutId to zero, which ends the wait loop. await then stores a fresh
 * id, so the next await blocks again. A signal that arrives before await makes that await return
 * at once.
 */
package com.renratro.android.lib.common.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TimeoutLock
{
    private static long sTimeoutIdGenerator = System.currentTimeMillis();

    private final ReentrantLock mLock;
    private final Condition mCondition;
    private final Timer mTimer;

    private long mTimeout = 2 * 60 * 1000L; // 2 minutes
    private long mTimeoutId = sTimeoutIdGenerator;

    public TimeoutLock()
    {
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
        mTimer = new Timer();
    }

    public void await() throws InterruptedException
    {
        try
        {
            mLock.lock();

            if (mTimeoutId != 0L)
            {
                doAwait(mTimeoutId);
            }
        }
        finally
        {
            mTimeoutId = sTimeoutIdGenerator++;
            mLock.unlock();
        }
    }

    private void doAwait(final long timeoutId) throws InterruptedException
    {
        final boolean[] interrupted = new boolean[1];

        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // The task acts only while the wait it was made for is still pending, so a late
                // timer cannot end a later wait. When it fires, await throws InterruptedException
                // to report the timeout.
                if (timeoutId == mTimeoutId)
                {
                    interrupted[0] = true;
                    signal();
                }
            }
        };

        mTimer.schedule(task, mTimeout);

        try
        {
            while (timeoutId == mTimeoutId)
            {
                try
                {
                    // Thread interrupts are swallowed here, so only signal or the timer can end
                    // the wait.
                    mCondition.await();
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }
        finally
        {
            task.cancel();
        }

        if (interrupted[0])
        {
            throw new InterruptedException();
        }
    }

    public void signal()
    {
        mLock.lock();
        mTimeoutId = 0L;
        mCondition.signalAll();
        mLock.unlock();
    }

    public void setTimeout(long timeout)
    {
        mTimeout = timeout;
    }
}
