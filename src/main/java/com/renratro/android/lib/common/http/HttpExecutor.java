/*
 * Sends one HttpRequestBase over HttpURLConnection and turns the response into a result through a
 * ResponseHandler. execute opens the connection, copies headers, streams any entity body and reads
 * the status. It then either passes the stream to readResponse or, on a non-2xx status with a
 * retry strategy, goes through handleRetry. A blocking retry waits a randomized delay and runs
 * execute again on the same request, and other retries are scheduled through HttpRetryManager or
 * an existing HttpRetry.
 */
package com.renratro.android.lib.common.http;

import android.os.Build;
import android.text.TextUtils;

import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.common.http.rest.HttpStatusException;
import com.renratro.android.lib.common.http.retry.HttpRetries;
import com.renratro.android.lib.common.http.retry.HttpRetry;
import com.renratro.android.lib.common.http.retry.HttpRetryManager;
import com.renratro.android.lib.common.http.retry.HttpRetryStrategy;
import com.renratro.android.lib.common.util.Connections;
import com.renratro.android.lib.common.util.IO;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpExecutor
{
	private final Logger mLogger = LoggerFactory.getLogger(HttpExecutor.class);

	public <T> T execute(HttpRequestBase request, ResponseHandler<T> responseHandler) throws IOException
	{
		mLogger.debug(request.getMethod() + " " + request.getUrl());
		URL url = new URL(request.getUrl());
		HttpURLConnection conn = null;
		try
		{
			conn = Connections.openConnection(url, request.getProxy());
			conn.setRequestMethod(request.getMethod());

			// addRequestProperty keeps earlier values of the same name, so a header added twice is
			// sent twice.
			for (Header header : request.getHeaders())
			{
				conn.addRequestProperty(header.getName(), header.getValue());
			}

			if (request instanceof HttpEntityEnclosingRequestBase)
			{
				HttpEntity entity = ((HttpEntityEnclosingRequestBase)request).getEntity();
				if (entity != null)
				{
					conn.setDoOutput(true);
					long length = entity.getContentLength();
					// A negative length leaves streaming mode unset, and lengths up to
					// Integer.MAX_VALUE use the int overload. Larger bodies, e.g. 3,000,000,000
					// bytes, use the long overload on KITKAT and later, and older releases only
					// get a Content-Length header.
					if (length > -1)
					{
						if (length <= Integer.MAX_VALUE)
						{
							conn.setFixedLengthStreamingMode((int)length);
						}
						else
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							{
								conn.setFixedLengthStreamingMode(length);
							}
							else
							{
								conn.setRequestProperty("Content-Length", Long.toString(entity.getContentLength()));
							}
						}
					}
					// A null content type is sent as an empty Content-Type header rather than left
					// out.
					String contentType = entity.getContentType() == null ? "" : entity.getContentType();
					conn.setRequestProperty("Content-Type", contentType);
					writeRequestBody(conn, entity);
				}

			}

			int responseCode = conn.getResponseCode();
			// With no handler the body is never read: a status of 200 to 299 returns null, and any
			// other status throws HttpStatusException with the code.
			if (responseHandler == null)
			{
				if (responseCode >= 200 && responseCode < 300)
				{
					return null;
				}
				throw new HttpStatusException(responseCode);
			}

			Header[] headers = getHeaders(conn.getHeaderFields());
			HttpRetryStrategy strategy = null;
			HttpRetry httpRetry = null;
			// Retry state is consulted only when "EnableHttpRetry" is true (default false). The
			// handler's strategy for this response wins, and if it gives none, the strategy of the
			// retry already in progress is reused.
			if (ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false))
			{
				httpRetry = responseHandler.getCurrentRetry();
				strategy = responseHandler.getRetryStrategy(responseCode, headers);
				if (strategy == null && httpRetry != null)
				{
					strategy = httpRetry.getStrategy();
				}
			}

			if ((responseCode < 200 || responseCode >= 300) && strategy != null)
			{
				// Only a first attempt with a blocking strategy closes the connection before the
				// delayed re-execute. conn then being null marks the retry's result as the answer.
				if (httpRetry == null && strategy.isBlockingRetry())
				{
					// allow network connection close
					IO.safeClose(conn);
					conn = null;
				}

				mLogger.debug("HttpRetry... Handling retry for failed response code[%d] and url: %s", responseCode, url);
				T result = handleRetry(request, responseHandler, httpRetry, strategy);
				if (conn == null)
				{
					return result;
				}

				// non-blocking retry: still hand the original failed response to the handler
				return readResponse(conn, responseHandler, responseCode, headers);
			}

			// A success, or a failure with no strategy, cancels any retry in progress.
			if (httpRetry != null)
			{
				httpRetry.cancel();
			}

			return readResponse(conn, responseHandler, responseCode, headers);
		}
		finally
		{
			IO.safeClose(conn);
		}
	}

	private void writeRequestBody(HttpURLConnection conn, HttpEntity entity) throws IOException
	{
		OutputStream output = null;
		try
		{
			output = conn.getOutputStream();
			output = new BufferedOutputStream(output);
			entity.writeTo(output);
			IO.safeFlush(output);
		}
		finally
		{
			IO.safeClose(output);
		}
	}

	/**
	 * Codes 200 to 299 go to readResource with the input stream, and all others go to handleError
	 * with the error stream, or an empty stream when there is none. The stream is closed once the
	 * handler returns, so the handler must read it before then.
	 */
	private <T> T readResponse(HttpURLConnection conn, ResponseHandler<T> handler, int responseCode, Header[] headers) throws IOException
	{
		InputStream input = null;
		if (responseCode >= 200 && responseCode < 300)
		{
			try
			{
				input = new BufferedInputStream(conn.getInputStream());
				return handler.readResource(responseCode, headers, input);
			}
			finally
			{
				IO.safeClose(input);
			}
		}

		try
		{
			input = new BufferedInputStream(conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0]));
			return handler.handleError(responseCode, headers, input);
		}
		finally
		{
			IO.safeClose(input);
		}
	}

	/**
	 * Flattens the header map into one Header per value, so a name with two values becomes two
	 * entries. The status line's null key from HttpURLConnection is kept as a header with a null
	 * name.
	 */
	private Header[] getHeaders(Map<String, List<String>> headerFields)
	{
		if (headerFields == null)
		{
			return new Header[0];
		}

		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
		{
			String key = entry.getKey();
			for (String value : entry.getValue())
			{
				headers.add(new BasicHeader(key, value));
			}
		}

		return headers.toArray(new Header[headers.size()]);
	}

	/**
	 * Runs the blocking retry only on a first attempt with a blocking strategy. A first attempt is
	 * scheduled when the strategy names a processor, and an existing retry is rescheduled while
	 * shouldRetry holds and cancelled otherwise. An IOException from the blocking attempt is
	 * rethrown only after this scheduling.
	 */
	private <T> T handleRetry(final HttpRequestBase request, final ResponseHandler<T> responseHandler, HttpRetry retry, HttpRetryStrategy strategy) throws IOException
	{
		IOException exception = null;
		T result = null;
		if (retry == null && strategy.isBlockingRetry())
		{
			mLogger.debug("HttpRetry... Retry strategy should block, and this is the first attempt");
		}
		else if (strategy.isBlockingRetry())
		{
			mLogger.debug("HttpRetry... Retry strategy specified blocking attempt, but has already been tried");
		}
		else
		{
			mLogger.debug("HttpRetry... Retry strategy does not specify a blocking attempt");
		}

		if (retry == null && strategy.isBlockingRetry())
		{
			try
			{
				result = handleBlockingRetry(request, responseHandler, retry, strategy);
			}
			catch (IOException e)
			{
				exception = e;
			}
		}

		if (retry == null)
		{
			if (!TextUtils.isEmpty(strategy.getProcessor()))
			{
				HttpRetryManager.getInstance().schedule(strategy);
			}
		}
		else if (retry.shouldRetry())
		{
			retry.reschedule(strategy);
		}
		else
		{
			retry.cancel();
		}

		if (exception != null)
		{
			throw exception;
		}

		return result;
	}

	private <T> T handleBlockingRetry(final HttpRequestBase request, final ResponseHandler<T> responseHandler, HttpRetry retry, HttpRetryStrategy strategy) throws IOException
	{
		long delayMillis = HttpRetries.getRandomizedInterval(strategy.getBlockingRetryDelay(), strategy.getRandomizationFactor());
		mLogger.debug("HttpRetry... Handling blocking retry with delay of %d seconds (%d)", TimeUnit.MILLISECONDS.toSeconds(delayMillis), delayMillis);
		waitMinimumDuration(delayMillis);
		mLogger.debug("HttpRetry... Blocking retry delay complete");
		// The wrapper returns null for both retry hooks, so the nested execute takes no retry
		// path.
		return execute(request, new ResponseHandler<T>()
		{
			@Override
			public T readResource(int responseCode, Header[] headers, InputStream inputStream) throws IOException
			{
				mLogger.debug("HttpRetry... Blocking retry was successful");
				return responseHandler.readResource(responseCode, headers, inputStream);
			}

			@Override
			public T handleError(int responseCode, Header[] headers, InputStream errorStream) throws IOException
			{
				mLogger.debug("HttpRetry... Blocking retry was not successful");
				return responseHandler.handleError(responseCode, headers, errorStream);
			}

			@Override
			public HttpRetry getCurrentRetry()
			{
				return null;
			}

			@Override
			public HttpRetryStrategy getRetryStrategy(int responseCode, Header[] headers) throws IOException
			{
				return null;
			}
		});
	}

	/**
	 * Sleeps until at least delayMillis have passed by the wall clock, and after an early wake
	 * sleeps again for the rest; e.g. for 2000 ms, an interrupt at 500 ms leads to another sleep
	 * of about 1500 ms. A zero or negative delay returns at once.
	 */
	private void waitMinimumDuration(long delayMillis)
	{
		if (delayMillis <= 0)
		{
			return;
		}

		long startTime = System.currentTimeMillis();
		while (true)
		{
			long delta = System.currentTimeMillis() - startTime;
			if (delta >= delayMillis)
			{
				break;
			}
			try
			{
				Thread.sleep(delayMillis - delta);
			}
			catch (InterruptedException e)
			{
				// ignore interruptions
			}
		}
	}
}
