/*
 * Notifies every NetworkChangedHandler registered with ProviderManager under
 * "NetworkChangedHandler" whenever a broadcast with an action arrives. The action and extras are
 * not inspected and handlers receive only the context, so they must query connectivity themselves.
 */
package com.renratro.android.lib.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.lib.common.configuration.ProviderManager;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.util.List;

public class NetworkChangedReceiver extends BroadcastReceiver
{
    public interface NetworkChangedHandler
    {
        void onNetworkChanged(Context context);
    }

    private final Logger mLogger;

    public NetworkChangedReceiver()
    {
        mLogger = LoggerFactory.getLogger(NetworkChangedReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null || intent.getAction() == null)
        {
            return;
        }

        List<NetworkChangedHandler> handlers = ProviderManager.getInstance().get("NetworkChangedHandler");

        for(NetworkChangedHandler handler : handlers)
        {
            // Each call is wrapped on its own. A handler that throws is logged with its class
            // name, and the loop still reaches the handlers after it.
            try
            {
                mLogger.debug("Notifying network change handler %s", handler.getClass().getName());
                handler.onNetworkChanged(context);
            }
            catch(Exception e)
            {
                mLogger.error("Unable to handle network change using %s", e, handler.getClass().getName());
            }
        }
    }
}
