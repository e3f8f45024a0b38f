/*
 * Callback that the processor bean named in a strategy implements to run one due retry.
 */
package com.renratro.android.lib.common.http.retry;

public interface HttpRetryProcessor {
	void handleRetry(final HttpRetry retry);
}
