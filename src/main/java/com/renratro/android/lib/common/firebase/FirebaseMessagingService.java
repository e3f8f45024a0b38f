/*
 * Receives Firebase Messaging callbacks and hands them to handlers registered with
 * ProviderManager. Token refreshes go to each entry under "FirebaseTokenHandler", and received
 * messages go to each entry under "FirebaseMessageProcessor". Each handler call sits in its own
 * try/catch, so an exception from one is logged and the loop goes on to the next. The remaining
 * callbacks call the superclass and log.
 */
package com.renratro.android.lib.common.firebase;

import android.text.TextUtils;

import com.renratro.android.lib.common.configuration.ProviderManager;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
	private final Logger mLogger = LoggerFactory.getLogger(FirebaseMessagingService.class);

	@Override
	public void onNewToken(String token)
	{
		mLogger.info("Firebase notified device that token has refreshed.");

		List<FirebaseTokenHandler> handlers = ProviderManager.getInstance().get("FirebaseTokenHandler");
		if (handlers.isEmpty())
		{
			return;
		}

		for (FirebaseTokenHandler handler : handlers)
		{
			try
			{
				// The service itself is passed as the handler's Context.
				handler.onTokenRefresh(this, token);
			}
			catch (Exception e)
			{
				mLogger.error("Firebase: Failed to handle token refresh: %s", e, handler.getClass().getName());
			}
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		String from = message.getFrom();
		// The payload dump is built only when debug logging is on, so the formatting costs nothing
		// otherwise. It lists the sent time, the TTL and then each data key with its value, e.g.
		// "google.sent_time[...] google.ttl[60] id[7]".
		if (mLogger.isDebugEnabled())
		{
			Map<String, String> data = message.getData();
			StringBuilder builder = new StringBuilder();
			builder.append(String.format("google.sent_time[%s]", message.getSentTime()));
			builder.append(String.format(" google.ttl[%s]", message.getTtl()));
			for (String key : data.keySet())
			{
				builder.append(String.format(" %s[%s]", key, data.get(key).toString()));
			}
			mLogger.debug("Firebase message from %s, received: %s", from, builder.toString());
		}

		// A message with a null or empty sender is still logged above but goes to no processor.
		if (TextUtils.isEmpty(from))
		{
			return;
		}

		List<FirebaseMessageProcessor> processors = ProviderManager.getInstance().get("FirebaseMessageProcessor");
		for (FirebaseMessageProcessor processor : processors)
		{
			try
			{
				mLogger.debug("Giving Firebase message to processor %s", processor.getClass().getName());
				processor.handleFirebaseMessage(this, message);
			}
			catch (Exception e)
			{
				mLogger.error("Unable to process Firebase message using %s", e, processor.getClass().getName());
			}
		}
	}

	@Override
	public void onDeletedMessages()
	{
		super.onDeletedMessages();
		mLogger.debug("Delete messages called");
	}

	@Override
	public void onMessageSent(String messageId)
	{
		super.onMessageSent(messageId);
		mLogger.debug("Sent message: " + messageId);
	}

	@Override
	public void onSendError(String messageId, Exception e)
	{
		super.onSendError(messageId, e);
		mLogger.debug("Send error messageId{%s}", e, messageId);
	}
}
