package com.renratro.android.lib.common.firebase;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Use this interface to define a handler for processing a firebase message.
 * You must register your implementation using the {@link com.renratro.android.lib.common.configuration.ProviderManager}
 * using a key of "FirebaseMessageProcessor".
 */
public interface FirebaseMessageProcessor
{
	/**
	 * Implementors will override this method to parse and handle a firebase message.
	 * @param context where the handler is running
	 * @param message from firebase to process
	 */
	void handleFirebaseMessage(Context context, RemoteMessage message);
}
