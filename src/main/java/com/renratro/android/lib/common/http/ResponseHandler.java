/*
 * Callback HttpExecutor uses to turn a response into a result: readResource for 2xx and
 * handleError otherwise. Two more hooks supply retry state when retries are enabled.
 */
package com.renratro.android.lib.common.http;

import com.renratro.android.lib.common.http.retry.HttpRetry;
import com.renratro.android.lib.common.http.retry.HttpRetryStrategy;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseHandler<T>
{
	T readResource(int responseCode, Header[] headers, InputStream inputStream) throws IOException;
	T handleError(int responseCode, Header[] headers, InputStream errorStream) throws IOException;

	HttpRetry getCurrentRetry();
	HttpRetryStrategy getRetryStrategy(int responseCode, Header[] headers) throws IOException;
}
