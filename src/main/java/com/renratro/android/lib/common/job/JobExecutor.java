/*
 * Runs jobs on an executor bound to the application context, by default one worker thread with an
 * unbounded queue, so jobs run one at a time in submission order. submitAndWait wraps a runnable
 * so the caller blocks until it has finished.
 */
package com.renratro.android.lib.common.job;

import android.content.Context;

import com.renratro.android.lib.common.util.UninterruptibleLock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JobExecutor
{
	protected final Context mContext;
	protected final ExecutorService mExecutorService;

	public JobExecutor(Context context)
	{
		this(context, new SingleThreadExecutor());
	}

	public JobExecutor(Context context, ExecutorService executor)
	{
		// Keeping the application context avoids holding on to a shorter-lived context such as an
		// activity.
		mContext = context.getApplicationContext();
		mExecutorService = executor;
	}

	public final ExecutorService getExecutorService()
	{
		return mExecutorService;
	}

	public synchronized void submit(Runnable runnable)
	{
		mExecutorService.submit(runnable);
	}

	public void submitAndWait(final Runnable runnable)
	{
		final UninterruptibleLock lock = new UninterruptibleLock();
		submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					runnable.run();
				} finally
				{
					// Signalling in finally releases the waiting caller even if the runnable
					// throws.
					lock.signal();
				}
			}
		});
		// Blocks the caller without holding this object's monitor, so the job and other callers
		// can still submit while it runs.
		lock.await();
	}

	private static final class SingleThreadExecutor extends ThreadPoolExecutor
	{
		public SingleThreadExecutor()
		{
			super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
	}
}
