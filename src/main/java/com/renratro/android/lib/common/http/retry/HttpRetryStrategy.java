package com.renratro.android.lib.common.http.retry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * Immutable once built, since there are no setters outside Builder. It is serialized inside each
 * persisted retry.
 */
public final class HttpRetryStrategy implements Serializable {
	private static final long serialVersionUID = 4150354578391805950L;

	double backoffMultiplier;
	String processor;
	boolean blockingRetry;
	long blockingRetryDelay;
	long maxElapsedTime;
	long startDelay;
	long initialInterval;
	long maxInterval;
	double randomizationFactor;
	Map<String, Serializable> extras;

	public final boolean isBlockingRetry() {
		return blockingRetry;
	}

	public final long getBlockingRetryDelay() {
		return blockingRetryDelay;
	}

	public final String getProcessor() {
		return processor;
	}

	public final Map<String, Serializable> getExtras() {
		return extras;
	}

	public final double getRandomizationFactor() {
		return randomizationFactor;
	}

	public final double getBackoffMultiplier() {
		return backoffMultiplier;
	}

	public final long getMaxInterval() {
		return maxInterval;
	}

	public final long getInitialInterval() {
		return initialInterval;
	}

	public final long getStartDelay() {
		return startDelay;
	}

	public final long getMaxElapsedTime() {
		return maxElapsedTime;
	}

	/**
	 * Builds a retry strategy.  Two different strategies can be built, a blocking retry strategy, or a non-blocking retry strategy.
	 * A blocking retry strategy will attempt the handler immediately and then cause the thread to sleep until the next retry attempt (using a short delay)
	 * A non-blocking retry strategy will schedule the retry to occur in the future.
	 * <p/>
	 * The following attributes are required to build a retry strategy:
	 * <p/>
	 * blockingRetry.....Default is false.  When true a retry will be attempted immediately and subsequently after the blockingRetryDelay.
	 * <p/>
	 * blockingRetryDelay.....Default is (0).  Ignored when blockingRetry is false.
	 * <p/>
	 * When blockingRetry is false:
	 * processor.....This is the bean that will be created and should handle the retry. This bean must implement the HttpRetryProcessor interface
	 * and be registered with the BeanFactory for creation.
	 * <p/>
	 * initialInterval.....The initial amount of time to wait after the startDelay in milliseconds.  This is the average amount of time that will be used,
	 * as the interval will be randomized. This value must be greater than 0.
	 * <p/>
	 * maxInterval.....The maximum amount of time to wait between retries. This value must be greater than 0.
	 * <p/>
	 * maxElapsedTime.....The maximum total amount of time to attempt to retry before discarding the retry in milliseconds.
	 * <p/>
	 * The Following attributes are Optional:
	 * <p/>
	 * startDelay.....The amount of time to wait before the initial retry. Default is initialInterval.
	 * <p/>
	 * backoffMultiplier.....The growth rate for each interval: Default is 2.
	 * <p/>
	 * randomizationFactor.....The randomization factor where 0 is none and 1 is 100%.
	 */
	public static final class Builder {
		private final HttpRetryStrategy mHolder;

		public Builder() {
			mHolder = new HttpRetryStrategy();
			mHolder.backoffMultiplier = 2D;
		}

		public final Builder setBlockingRetry(final boolean blockingRetry) {
			mHolder.blockingRetry = blockingRetry;
			return this;
		}

		public final Builder setBlockingRetryDelay(final long blockingRetryDelay) {
			mHolder.blockingRetryDelay = blockingRetryDelay;
			return this;
		}

		public final Builder setProcessor(final String processor) {
			mHolder.processor = TextUtils.isEmpty(processor) ? null : processor;
			return this;
		}

		public final Builder setExtras(final Map<String, Serializable> extras) {
			mHolder.extras = extras == null || extras.isEmpty() ? null : extras;
			return this;
		}

		public final Builder setMaxElapsedTime(final long maxElapsedTime) {
			mHolder.maxElapsedTime = maxElapsedTime;
			return this;
		}

		public final Builder setStartDelay(final long startDelay) {
			mHolder.startDelay = startDelay;
			return this;
		}

		public final Builder setInitialInterval(final long initialInterval) {
			mHolder.initialInterval = initialInterval;
			return this;
		}

		public final Builder setMaxInterval(final long maxInterval) {
			mHolder.maxInterval = maxInterval;
			return this;
		}

		public final Builder setBackoffMultiplier(final double backoffMultiplier) {
			mHolder.backoffMultiplier = backoffMultiplier;
			return this;
		}

		public final Builder setRandomizationFactor(final double randomizationFactor) {
			mHolder.randomizationFactor = randomizationFactor;
			return this;
		}

		public final HttpRetryStrategy build() {
			// A factor of 1 is rejected, so the minimum multiplier 1 - f stays above 0.
			if (mHolder.randomizationFactor < 0 || mHolder.randomizationFactor >= 1) {
				throw new IllegalStateException("Randomization factor must be between 0 and 1");
			}
			if (mHolder.blockingRetry) {
				// A delay of 0 is allowed despite the message, and negative values are rejected.
				if (mHolder.blockingRetryDelay < 0) {
					throw new IllegalStateException("Blocking delay must be greater than 0");
				}
				if (mHolder.blockingRetryDelay > 30000) {
					throw new IllegalStateException("Blocking delay must be 30 seconds or less");
				}
				// A blocking strategy without a processor keeps only its blocking fields and
				// randomization. Intervals and maxElapsedTime stay 0, so it cannot be scheduled.
				if (mHolder.processor == null) {
					final HttpRetryStrategy strategy = new HttpRetryStrategy();
					strategy.blockingRetry = mHolder.blockingRetry;
					strategy.blockingRetryDelay = mHolder.blockingRetryDelay;
					strategy.randomizationFactor = mHolder.randomizationFactor;
					return strategy;
				}
			}
			if (mHolder.processor == null) {
				throw new IllegalStateException("Processor must not be null unless this is a blocking retry");
			}
			if (mHolder.initialInterval <= 0) {
				throw new IllegalStateException("Initial interval must be greater than 0");
			}
			if (mHolder.maxInterval <= 0) {
				throw new IllegalStateException("Max interval must be greater than 0");
			}
			if (mHolder.initialInterval > mHolder.maxInterval) {
				throw new IllegalStateException("Initial interval must be lower than max interval");
			}
			if (mHolder.maxElapsedTime <= 0) {
				throw new IllegalStateException("Max elapsed time must be greater than 0");
			}
			// Zero means unset, so the first attempt defaults to initialInterval after scheduling.
			if (mHolder.startDelay == 0) {
				mHolder.startDelay = mHolder.initialInterval;
			}
			return mHolder;
		}
	}
}
