package com.renratro.android.lib.common.util;

/**
 * A Lock that swallows InterruptedException, so waiting cannot be interrupted.
 */
public class UninterruptibleLock
{
    private final boolean[] lock = new boolean[1];

    public void await()
    {
        while (!lock[0])
        {
            synchronized (lock)
            {
                if (!lock[0])
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // we don't care.
                    }
                }
                else
                {
                    break;
                }
            }
        }
    }

    /**
     * The flag stays set, so every later await() returns at once. Every waiter is woken and
     * rechecks the flag in its loop.
     */
    public void signal()
    {
        synchronized (lock)
        {
            lock[0] = true;
            lock.notifyAll();
        }
    }
}
