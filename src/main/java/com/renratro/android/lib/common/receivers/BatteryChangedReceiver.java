/*
 * Receives battery and power broadcasts and passes each one to every BatteryChangedHandler
 * registered with ProviderManager under the key "BatteryChangedHandler". onReceive reads the
 * intent's action and calls the one handler method that matches it. The original context and
 * intent go through unchanged, so handlers read extras such as the battery level themselves.
 */
package com.renratro.android.lib.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renratro.android.lib.common.configuration.ProviderManager;

import java.util.List;

public class BatteryChangedReceiver extends BroadcastReceiver
{

    /**
     * Concrete base class whose methods do nothing, so a subclass overrides only the callbacks it
     * needs and the rest stay silent.
     */
    public static class BatteryChangedHandler
    {

        public void onBatteryChanged(Context context, Intent intent)
        {
            // do nothing
        }

        public void onBatteryLevelLow(Context context, Intent intent)
        {
            // do nothing
        }

        public void onBatteryLevelOkay(Context context, Intent intent)
        {
            // do nothing
        }

        public void onBatteryPowerConnected(Context context, Intent intent)
        {
            // do nothing
        }

        public void onBatteryPowerDisconnected(Context context, Intent intent)
        {
            // do nothing
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null)
        {
            return;
        }

        String action = intent.getAction();
        if(TextUtils.isEmpty(action))
        {
            return;
        }

        // The handler list is looked up again on every broadcast rather than cached. A handler
        // that throws ends the loop, so the handlers after it are not called, and the exception
        // leaves onReceive.
        List<BatteryChangedHandler> handlers = ProviderManager.getInstance().get("BatteryChangedHandler");

        for(BatteryChangedHandler handler : handlers)
        {
            // An action outside these five matches no branch, and no handler method is called for
            // it.
            if(Intent.ACTION_POWER_CONNECTED.equals(action))
            {
                handler.onBatteryPowerConnected(context, intent);
            }
            else if(Intent.ACTION_POWER_DISCONNECTED.equals(action))
            {
                handler.onBatteryPowerDisconnected(context, intent);
            }
            else if(Intent.ACTION_BATTERY_LOW.equals(action))
            {
                handler.onBatteryLevelLow(context, intent);
            }
            else if(Intent.ACTION_BATTERY_OKAY.equals(action))
            {
                handler.onBatteryLevelOkay(context, intent);
            }
            else if(Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
                handler.onBatteryChanged(context, intent);
            }
        }
    }
}
