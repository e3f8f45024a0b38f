/*
 * Background worker that runs due retries. Each run deletes expired records and hands each due
 * record to the processor bean named in its strategy. It then arranges the next run from the
 * remaining records: a main-thread Handler for waits under 15 minutes, otherwise an AlarmManager
 * alarm that restarts the service. HttpRetries.scheduleService starts it whenever retries change,
 * and it stops itself and its alarm when "EnableHttpRetry" is false.
 */
package com.renratro.android.lib.common.http.retry;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renratro.android.lib.common.Common;
import com.renratro.android.lib.common.configuration.BeanFactory;
import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.common.persistence.objects.ObjectPersister;
import com.renratro.android.lib.common.persistence.objects.ObjectPersisterConfig;
import com.renratro.android.lib.common.util.SystemServices;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class HttpRetryService extends IntentService {

	/**
	 * Main-looper handler that posts short wake-ups; sAlarmRunnable tracks the latest one so that
	 * a newer run replaces it.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static WeakReference<Runnable> sAlarmRunnable;

	private final Logger mLogger;

	public HttpRetryService() {
		super(HttpRetryService.class.getSimpleName());
		mLogger = LoggerFactory.getLogger(HttpRetryService.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// An alarm may start this process before the app initialized the library.
		Common.initialize(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final boolean enabled = ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false);
		if (!enabled) {
			mLogger.debug("HttpRetry... Unscheduling HttpRetryService Service.");
			HttpRetries.unscheduleService(this);
			return;
		}

		mLogger.debug("HttpRetry... Starting HttpRetryService Service.");
		cancelExpiredRetries();

		processRetries();

		scheduleService(this);
	}

	private void cancelExpiredRetries() {
		HttpRetryManager.getInstance().processFiles(new HttpRetryManager.PersistedFileProcessor() {
			@Override
			public void processFile(final File file, final HttpRetry retry) {
				// Expiry follows shouldRetry, measured from startTime however many attempts have
				// run.
				if (retry.shouldRetry()) {
					return;
				}

				final HttpRetryStrategy strategy = retry.strategy;
				mLogger.debug("HttpRetry... Cancelling expired retry[%s] for processor: %s", retry.retryId, strategy.processor);
				file.delete();
			}
		});
	}

	private void processRetries() {
		HttpRetryManager.getInstance().processFiles(new HttpRetryManager.PersistedFileProcessor() {
			@Override
			public void processFile(final File file, final HttpRetry retry) {
				if (shouldProcessNow(retry)) {
					processRetry(retry);
				}
			}
		});
	}

	/**
	 * When a strategy's processor bean cannot be created, its record is deleted instead of being
	 * retried.
	 */
	private void processRetry(final HttpRetry retry) {
		final String processor = retry.strategy.processor;
		final HttpRetryProcessor obj = (HttpRetryProcessor)BeanFactory.getInstance().optCreate(processor);
		if (obj == null) {
			mLogger.debug("HttpRetry... Processor[%s] is missing, cannot process %s", processor, retry.retryId);
			HttpRetryManager.getInstance().delete(retry);
			return;
		}

		// The record is saved unscheduled before the processor runs. It is not picked again unless
		// the processor calls reschedule (add sets scheduled back to true); otherwise it stays
		// idle until it expires.
		retry.scheduled = false;
		mLogger.debug("HttpRetry... Processor[%s] will process %s", processor, retry.retryId);
		final ObjectPersisterConfig<HttpRetry> config = newObjectPersisterConfig();
		config.objectId = retry.retryId;
		final ObjectPersister<HttpRetry> persister = new ObjectPersister<HttpRetry>();
		persister.persist(config, retry);
		obj.handleRetry(retry);
		mLogger.debug("HttpRetry... Processor[%s] has processed %s", processor, retry.retryId);
	}

	/**
	 * Due means the trigger time is at most 15 seconds away. Example: startTime T, startDelay
	 * 60000, lastTime 0 and now T + 50000 give trigger T + 60000 and timeUntil 10000, so the retry
	 * runs now.
	 */
	private boolean shouldProcessNow(final HttpRetry retry) {
		if (!retry.scheduled) {
			return false;
		}

		// If we test for 0 then an exact match for the delay would be missed.
		// So we will flag here if the delay is within 15 seconds
		final long thresh = TimeUnit.SECONDS.toMillis(15);
		final long compareTo = System.currentTimeMillis();
		final long trigger;
		if (retry.lastTime == 0) {
			trigger = retry.startTime + retry.strategy.startDelay;
		} else {
			trigger = retry.lastTime + retry.interval;
		}
		final long timeUntil = trigger - compareTo;
		return timeUntil <= thresh;
	}

	/**
	 * A null delay means there are no scheduled records, so no Handler post or alarm is set and
	 * the service stays idle until it is started again.
	 */
	private void scheduleService(final Context context) {
		final Long nextDelay = getNextScheduledDelay();
		if (nextDelay == null) {
			mLogger.debug("HttpRetry... There are 0 retries to schedule.");
			return;
		}

		if (mLogger.isDebugEnabled()) {
			final double minutes = nextDelay / 60000.0;
			if (minutes < 1) {
				mLogger.debug("HttpRetry... Scheduling next run in %d seconds (%d)", nextDelay / 1000, nextDelay);
			} else {
				mLogger.debug("HttpRetry... Scheduling next run in %.1f minutes (%d)", minutes, nextDelay);
			}
		}

		// Anything less than 15 minutes we can use the handler
		if (nextDelay < 15 * 60 * 1000) {
			mLogger.debug("HttpRetry... Scheduled delay is less than 15 minutes, starting Handler");
			// Drops the previous pending runnable so that only one short wake-up is queued at a
			// time.
			final Runnable cachedAlarmRunnable = sAlarmRunnable == null ? null : sAlarmRunnable.get();
			if (cachedAlarmRunnable != null) {
				sHandler.removeCallbacks(cachedAlarmRunnable);
				sAlarmRunnable = null;
			}
			final Runnable alarmRunnable = new Runnable() {
				@Override
				public void run() {
					// Acts only if this is still the latest runnable; the Handler's queue holds it
					// strongly until the post fires, which keeps the weak reference alive.
					if (sAlarmRunnable != null && sAlarmRunnable.get() == this) {
						mLogger.debug("HttpRetry... Scheduled handler has been triggered, restarting service");
						final Context appContext = (Context)ConfigurationInstanceManager.getInstance().get("AppContext");
						HttpRetries.scheduleService(appContext);
					}
				}
			};
			sHandler.postDelayed(alarmRunnable, nextDelay);
			sAlarmRunnable = new WeakReference<Runnable>(alarmRunnable);
			return;
		}

		mLogger.debug("HttpRetry... Scheduled delay will be handled by the AlarmManager");
		final Class<?> clazz = BeanFactory.getInstance().get("HttpRetryService");

		final Intent intent = new Intent(context, clazz);
		// The request code matches HttpRetries.unscheduleService, so that method cancels this
		// alarm; AlarmManager.set with an equal PendingIntent replaces any earlier alarm.
		final PendingIntent pi = PendingIntent.getService(context, -1173257291, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final AlarmManager alarmManager = (AlarmManager)SystemServices.getSystemService(context, Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nextDelay, pi);
	}

	private ObjectPersisterConfig<HttpRetry> newObjectPersisterConfig() {
		final ObjectPersisterConfig<HttpRetry> config = new ObjectPersisterConfig<HttpRetry>();
		config.objectType = "httpretry";
		config.objectName = HttpRetry.class.getSimpleName();
		return config;
	}

	private Long getNextScheduledDelay() {
		// The AtomicLong is a mutable holder the anonymous callback can update; Long.MAX_VALUE
		// marks that no scheduled record was seen.
		final AtomicLong delay = new AtomicLong(Long.MAX_VALUE);
		HttpRetryManager.getInstance().processFiles(new HttpRetryManager.PersistedFileProcessor() {
			@Override
			public void processFile(final File file, final HttpRetry retry) {
				final Long next = calculateRetryDelay(retry, delay.get());
				if (next != null) {
					delay.set(next);
				}
			}
		});
		if (delay.get() == Long.MAX_VALUE) {
			return null;
		}
		// Floored at 15 seconds. Example: records due in 40 s and 5 s give 40000 and then 0, so
		// the next run comes in 15000 ms.
		return Math.max(delay.get(), TimeUnit.SECONDS.toMillis(15));
	}

	/**
	 * Returns null for unscheduled records, 0 for one due within 15 seconds, and otherwise the
	 * smaller of its delay and currentDelay. Once 0 is returned, later records keep it at 0,
	 * because min(delay, 0) is 0.
	 */
	private Long calculateRetryDelay(final HttpRetry retry, final long currentDelay) {
		if (!retry.scheduled) {
			return null;
		}

		final long compareTo = System.currentTimeMillis();
		final long trigger;
		if (retry.lastTime == 0) {
			trigger = retry.startTime + retry.strategy.startDelay;
		} else {
			trigger = retry.lastTime + retry.interval;
		}

		final long delay = trigger - compareTo;
		// If less then 15 seconds we want to lower the delay so the periodic handler is used
		// Return 0 which will trigger the next retry
		if (delay <= TimeUnit.SECONDS.toMillis(15)) {
			return 0L;
		}
		// Otherwise keep the smallest delay seen so far
		return Math.min(delay, currentDelay);
	}

}
