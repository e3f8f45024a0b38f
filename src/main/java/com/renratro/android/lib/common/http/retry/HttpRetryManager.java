/*
 * Owns the persisted set of retries: schedule creates a record, reschedule grows its interval, and
 * the cancel methods remove records. Each change ends by starting HttpRetryService when retries
 * are enabled, so the service recomputes its next wake-up. Records are stored through
 * ObjectPersister under type "httpretry", keyed by retryId, and read back one file at a time by
 * processFiles, which the service also uses. Every non-private instance method is synchronized on
 * the singleton, so reads and writes from the app and the service do not interleave.
 */
package com.renratro.android.lib.common.http.retry;

import android.content.Context;
import android.text.TextUtils;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.common.persistence.objects.ObjectPersister;
import com.renratro.android.lib.common.persistence.objects.ObjectPersisterConfig;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class HttpRetryManager {

	/**
	 * Callback given each record that loads, along with its file; implementations may delete that
	 * file, because the file list is fetched before the loop.
	 */
	interface PersistedFileProcessor {
		void processFile(final File file, final HttpRetry retry);
	}

	private static HttpRetryManager sInstance;

	private final Logger mLogger;
	private final Context mContext;
	private boolean mLoaded;

	private HttpRetryManager(final Context context) {
		mLogger = LoggerFactory.getLogger(HttpRetryManager.class);
		mContext = context.getApplicationContext();
	}

	/**
	 * Built lazily from the "AppContext" instance, which must be registered before the first call.
	 */
	public static synchronized HttpRetryManager getInstance() {
		if (sInstance == null) {
			final Context context = (Context)ConfigurationInstanceManager.getInstance().get("AppContext");
			sInstance = new HttpRetryManager(context);
		}
		return sInstance;
	}

	/**
	 * Returns null and stores nothing when "EnableHttpRetry" is false, so callers must handle a
	 * null retry. The first run is due at startTime + startDelay, because lastTime stays 0.
	 */
	public synchronized HttpRetry schedule(final HttpRetryStrategy strategy) {
		final boolean enabled = ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false);
		if (!enabled) {
			return null;
		}

		final HttpRetry retry = new HttpRetry();
		retry.strategy = strategy;
		retry.retryId = UUID.randomUUID().toString();
		retry.startTime = System.currentTimeMillis();
		retry.interval = strategy.initialInterval;
		add(retry);

		HttpRetries.scheduleService(mContext);

		return retry;
	}

	/**
	 * Reached through HttpRetry.reschedule; throws IllegalStateException once maxElapsedTime has
	 * passed.
	 */
	synchronized void reschedule(final HttpRetry retry, final HttpRetryStrategy strategy) {
		final boolean enabled = ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false);
		if (!enabled) {
			return;
		}

		if (!retry.shouldRetry()) {
			throw new IllegalStateException("Retry should not be attempted based on the requirements given.");
		}

		mLogger.debug("HttpRetry... Re-Scheduling retry[%s] for processor: %s", retry.retryId, strategy.processor);

		// Example: interval 4000, multiplier 2 and factor 0.5 give 8000, randomized to between
		// 4000 and 11999, then capped at maxInterval; the cap applies after randomizing.
		final long nextInterval = HttpRetries.getRandomizedInterval((long)(retry.interval * strategy.backoffMultiplier), strategy.randomizationFactor);
		retry.strategy = strategy;
		retry.interval = Math.min(nextInterval, strategy.maxInterval);
		// A non-zero lastTime makes the service time the next run from lastTime + interval instead
		// of startDelay.
		retry.lastTime = System.currentTimeMillis();
		add(retry);

		HttpRetries.scheduleService(mContext);
	}

	/**
	 * Setting scheduled to true here is what lets the service pick the record up again after
	 * processRetry cleared it.
	 */
	private void add(final HttpRetry retry) {
		final HttpRetryStrategy strategy = retry.strategy;
		final String processor = strategy.processor;
		if (TextUtils.isEmpty(retry.retryId)) {
			throw new IllegalStateException("Retry ID must not be null");
		} else if (strategy == null) {
			throw new IllegalStateException("Retry strategy must not be null");
		} else if (TextUtils.isEmpty(processor)) {
			throw new IllegalStateException("Processor must not be null");
		}

		retry.scheduled = true;
		mLogger.debug("HttpRetry... Scheduling retry[%s] for processor: %s", retry.retryId, processor);
		final ObjectPersisterConfig<HttpRetry> config = newObjectPersisterConfig();
		config.objectId = retry.retryId;
		final ObjectPersister<HttpRetry> persister = new ObjectPersister<HttpRetry>();
		persister.persist(config, retry);
	}

	/**
	 * Restarting the service after the delete lets it recompute or drop its next wake-up.
	 */
	synchronized void cancel(final HttpRetry retry) {
		final HttpRetryStrategy strategy = retry.strategy;
		mLogger.debug("HttpRetry... Cancelling retry[%s] for processor: %s", retry.retryId, strategy.processor);

		delete(retry);

		final boolean enabled = ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false);
		if (enabled) {
			HttpRetries.scheduleService(mContext);
		}
	}

	public synchronized void cancelProcessor(final String processor) {
		mLogger.debug("HttpRetry... Cancelling all retries for processor: %s", processor);
		processFiles(new PersistedFileProcessor() {
			@Override
			public void processFile(final File file, final HttpRetry retry) {
				final HttpRetryStrategy strategy = retry.strategy;
				// Processor names match case-insensitively; only the file is deleted, without
				// going through delete().
				if (processor.equalsIgnoreCase(strategy.processor)) {
					file.delete();
				}
			}
		});

		final boolean enabled = ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false);
		if (enabled) {
			HttpRetries.scheduleService(mContext);
		}
	}

	public synchronized void cancelAll() {
		mLogger.debug("HttpRetry... Cancelling all retries");
		final ObjectPersisterConfig<HttpRetry> config = newObjectPersisterConfig();
		final ObjectPersister<HttpRetry> persister = new ObjectPersister<HttpRetry>();
		persister.delete(config);

		final boolean enabled = ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false);
		if (enabled) {
			HttpRetries.scheduleService(mContext);
		}
	}

	/**
	 * Removes one record by its retryId without restarting the service; processRetry uses it when
	 * a processor bean is missing.
	 */
	synchronized void delete(final HttpRetry retry) {
		final ObjectPersisterConfig<HttpRetry> config = newObjectPersisterConfig();
		config.objectId = retry.retryId;
		final ObjectPersister<HttpRetry> persister = new ObjectPersister<HttpRetry>();
		persister.delete(config);
	}

	/**
	 * HttpRetryService builds the same config; the two must stay identical or they would read
	 * different records.
	 */
	private ObjectPersisterConfig<HttpRetry> newObjectPersisterConfig() {
		final ObjectPersisterConfig<HttpRetry> config = new ObjectPersisterConfig<HttpRetry>();
		config.objectType = "httpretry";
		config.objectName = HttpRetry.class.getSimpleName();
		return config;
	}

	synchronized void processFiles(final PersistedFileProcessor processor) {
		final ObjectPersisterConfig<HttpRetry> config = newObjectPersisterConfig();
		final ObjectPersister<HttpRetry> persister = new ObjectPersister<HttpRetry>();
		final List<File> files = persister.loadFiles(config);
		for (final File file : files) {
			final HttpRetry retry = persister.load(file);
			// Files that fail to load as a retry are skipped, not deleted.
			if (retry == null) {
				continue;
			}
			processor.processFile(file, retry);
		}
	}

}
