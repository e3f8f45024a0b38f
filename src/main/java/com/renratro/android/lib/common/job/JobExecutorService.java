/*
 * Runs scheduled jobs on a subclass-supplied executor and reports completion to the scheduler.
 * onStartJob stamps each job with the current uptime as its execution id. onStopJob records a
 * cancel time and purges the queue, so a queued job stamped at or before that time finishes
 * without running.
 */
package com.renratro.android.lib.common.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class JobExecutorService extends JobService
{
	private long mCancelledAt;

	@Override
	public synchronized boolean onStartJob(final JobParameters jobParameters)
	{
		final long executionId = SystemClock.uptimeMillis();
		getExecutorService().submit(new Runnable()
		{
			@Override
			public void run()
			{
				if (isCancelled(executionId))
				{
					jobFinished(jobParameters, false);
					return;
				}

				try
				{
					doInBackground(jobParameters, executionId);
					jobFinished(jobParameters, false);
				}
				catch (Exception e)
				{
					// An exception asks the scheduler to reschedule the job, through the true
					// flag.
					jobFinished(jobParameters, true);
				}
			}
		});
		// Returning true keeps the job active until jobFinished is called from the worker.
		return true;
	}

	@Override
	public synchronized boolean onStopJob(JobParameters jobParameters)
	{
		mCancelledAt = SystemClock.uptimeMillis();

		// Notify the executor of a purge to make sure the dead jobs
		// will get knocked out of the work queue.
		ExecutorService executor = getExecutorService();
		if (executor instanceof ThreadPoolExecutor)
		{
			((ThreadPoolExecutor) executor).purge();
		}

		return true; // reschedule
	}

	protected boolean isCancelled(long executionId)
	{
		// Example: a job started at 1000 and stopped at 1500 is cancelled, while a job started at
		// 1600 runs.
		return (executionId <= mCancelledAt);
	}

	protected abstract ExecutorService getExecutorService();

	protected abstract void doInBackground(JobParameters jobParameters, long executionId) throws Exception;
}
