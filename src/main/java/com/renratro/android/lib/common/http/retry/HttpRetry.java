/*
 * Serializable record of one pending retry: its id, timing state and strategy. HttpRetryManager
 * persists it and HttpRetryService reads it back, and its cancel and reschedule calls delegate to
 * the manager singleton.
 */
package com.renratro.android.lib.common.http.retry;

import java.io.Serializable;

public class HttpRetry implements Serializable {
	private static final long serialVersionUID = 5002117443710376875L;

	String retryId;
	long startTime;
	long lastTime;
	long interval;
	boolean scheduled;
	HttpRetryStrategy strategy;

	/**
	 * True while fewer than maxElapsedTime ms have passed since startTime; HttpRetryService
	 * deletes records for which this turns false.
	 */
	public boolean shouldRetry() {
		final long elapsed = System.currentTimeMillis() - startTime;
		return elapsed < strategy.maxElapsedTime;
	}

	public void cancel() {
		HttpRetryManager.getInstance().cancel(this);
	}

	public void reschedule() {
		reschedule(strategy);
	}

	public void reschedule(final HttpRetryStrategy strategy) {
		HttpRetryManager.getInstance().reschedule(this, strategy);
	}

	/**
	 * Identity rests on retryId alone, so copies loaded from the same persisted record are equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		HttpRetry httpRetry = (HttpRetry) o;
		return retryId.equals(httpRetry.retryId);
	}

	@Override
	public int hashCode() {
		return retryId.hashCode();
	}

	public final HttpRetryStrategy getStrategy() {
		return strategy;
	}

	public final String getRetryId() {
		return retryId;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final long getLastTime() {
		return lastTime;
	}

	public final long getInterval() {
		return interval;
	}
}
