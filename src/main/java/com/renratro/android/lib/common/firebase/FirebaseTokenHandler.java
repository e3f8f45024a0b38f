package com.renratro.android.lib.common.firebase;

import android.content.Context;

import java.io.IOException;

/**
 * Use this interface to define a handler for processing a firebase token refresh.
 * You must register your implementation using the {@link com.renratro.android.lib.common.configuration.ProviderManager}
 * using a key of "FirebaseTokenHandler".
 */
public interface FirebaseTokenHandler
{
	/**
	 * Implementors will override this method to handle firebase refresh token events.
	 * @param context used to access the system and other services
	 * @param token that has refreshed
	 */
	void onTokenRefresh(Context context, String token) throws IOException;
}
