/*
 * Looks up a pending scheduled job by id through the scheduler service of the context stored under
 * "AppContext". It returns null when no job has that id.
 */
package com.renratro.android.lib.common.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.util.SystemServices;

public class JobSchedulers
{
	public static JobInfo getPendingJob(int id)
	{
		JobScheduler scheduler = (JobScheduler) SystemServices.getSystemService(
				(Context) ConfigurationInstanceManager.getInstance().get("AppContext"), Context.JOB_SCHEDULER_SERVICE);
		// getPendingJob(int) exists only from API level N, so older versions scan
		// getAllPendingJobs and take the first matching id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			return scheduler.getPendingJob(id);
		}
		else
		{
			JobInfo pendingJob = null;
			for (JobInfo candidateJob : scheduler.getAllPendingJobs())
			{
				if (candidateJob.getId() == id)
				{
					pendingJob = candidateJob;
					break;
				}
			}
			return pendingJob;
		}
	}
}
