/*
 * Handles both ends of token sharing. create answers an incoming request from locally stored
 * settings, and apply asks the packages listed by Packages.getPackagesWithSharedSignature for
 * theirs, returning the first non-null result. fetch binds to a package's SingleSignOnService and
 * blocks on a TimeoutLock until the connection callback has made the binder call; it unbinds in
 * every case afterwards. Both sides read the key from configuration under "UnifiedSsoApiKey" and
 * compare it ignoring case.
 */
package com.renratro.android.lib.provisioning.sso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.common.util.Packages;
import com.renratro.android.lib.common.util.TimeoutLock;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;
import com.renratro.android.lib.provisioning.UnifiedSsoSetting;

import java.util.List;

public class SingleSignOnProvider {
	private static final Logger sLogger = LoggerFactory.getLogger(SingleSignOnProvider.class);

	/**
	 * Returns null when the caller's key differs from the configured one, ignoring case. Otherwise
	 * it copies the six stored token settings into a new SingleSignOn.
	 */
	public SingleSignOn create(String apiKey) {
		ConfigurationManager config = ConfigurationManager.getInstance();
		String key = config.get("UnifiedSsoApiKey", String.class, null);
		if (!key.equalsIgnoreCase(apiKey))
			return null;

		SingleSignOn sso = new SingleSignOn();
		sso.HUB_accessToken = (String) UnifiedSsoSetting.HUB_accessToken.getValue();
		sso.HUB_refreshToken = (String) UnifiedSsoSetting.HUB_refreshToken.getValue();
		sso.accessToken = (String) UnifiedSsoSetting.accessToken.getValue();
		sso.refreshToken = (String) UnifiedSsoSetting.refreshToken.getValue();
		sso.PHOTOS_accessToken = (String) UnifiedSsoSetting.PHOTOS_accessToken.getValue();
		sso.PHOTOS_refreshToken = (String) UnifiedSsoSetting.PHOTOS_refreshToken.getValue();
		return sso;
	}

	public SingleSignOn apply(Context context) {
		List<String> packages = Packages.getPackagesWithSharedSignature(context);
		if (packages.isEmpty())
			return null;

		// A package that returns null or throws is skipped, and the exception is only logged, so
		// one failing package does not stop the search.
		for (String pkg : packages) {
			try {
				SingleSignOn sso = fetch(context, pkg);
				if (sso == null)
					continue;

				return sso;

			} catch (Exception e) {
				sLogger.warn("Unable to fetch authentication data from %s", e, pkg);
			}
		}

		return null;
	}

	private SingleSignOn fetch(Context context, String pkg) throws Exception {
		// Connection callbacks are delivered on the main thread, so waiting for them there would
		// block them. This fails fast instead.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new NetworkOnMainThreadException();

		// One-element arrays let the anonymous callback hand its result or exception back to this
		// frame.
		final Exception[] failure = new Exception[1];
		final SingleSignOn[] result = new SingleSignOn[1];
		final TimeoutLock lock = new TimeoutLock();

		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Releasing the lock on disconnect stops await from waiting on a service that went
				// away before answering.
				lock.signal();
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder bind) {
				try {
					ISingleSignOnInterface i = ISingleSignOnInterface.Stub.asInterface(bind);
					ConfigurationManager config = ConfigurationManager.getInstance();
					String apiKey = config.get("UnifiedSsoApiKey", String.class, null);
					result[0] = i.create(apiKey);
				} catch (Exception e) {
					failure[0] = e;
				} finally {
					// Signals in finally so the waiting thread wakes whether create returned a
					// value, returned null or threw.
					lock.signal();
				}
			}
		};

		try {
			Intent i = new Intent();
			// Targets SingleSignOnService by class name inside the partner package rather than
			// through an intent action.
			i.setClassName(pkg, SingleSignOnService.class.getName());
			if (context.bindService(i, conn, Context.BIND_AUTO_CREATE)) {
				lock.await();

				// An exception captured on the callback thread is rethrown here so that apply logs
				// it against this package.
				if (failure[0] != null)
					throw failure[0];

				return result[0];
			}

			return null;

		} finally {
			try {
				// unbindService throws when the connection was never registered. That exception is
				// swallowed so cleanup cannot replace the result.
				context.unbindService(conn);
			} catch (Exception e) {
			}
		}
	}
}
