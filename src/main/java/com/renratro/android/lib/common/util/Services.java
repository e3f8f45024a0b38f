/*
 * Inspects and stops this app's own services. isServiceRunning scans the activity manager's
 * running-service list for an entry whose class name, package and started flag all match.
 * stopServices reads the services this package declares and asks the system to stop each one with
 * an explicit intent. Lookup failures are logged and end the call without throwing.
 */
package com.renratro.android.lib.common.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;

import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.util.List;

public class Services
{

    private static final Logger sLogger = LoggerFactory.getLogger(Services.class);

    public static boolean isServiceRunning(Context context, Class<?> cls)
    {
        String className = cls.getCanonicalName();

        sLogger.info("Looking for " + className);

        ActivityManager am = SystemServices.getSystemService(context, Context.ACTIVITY_SERVICE);

        if (am != null)
        {
            // Integer.MAX_VALUE asks for the list with no practical size limit.
            List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);

            if (serviceList != null)
            {
                for (RunningServiceInfo serviceInfo : serviceList)
                {
                    // A service that is only bound, not started, does not count as running, and a
                    // class of the same name from another package is ignored.
                    if (className.equals(serviceInfo.service.getClassName()) && serviceInfo.started
                            && context.getPackageName().equals(serviceInfo.service.getPackageName()))
                    {
                        sLogger.info(className + " is running.");
                        return true;
                    }
                }
            }

        }

        sLogger.info(className + " is not running.");
        return false;
    }

    public static void stopServices(Context context)
    {
        String packageName = context.getPackageName();
        PackageInfo packageInfo;

        try
        {
            PackageManager pm = context.getPackageManager();
            int flags = PackageManager.GET_SERVICES;
            packageInfo = pm.getPackageInfo(packageName, flags);
        }
        catch (NameNotFoundException e)
        {
            sLogger.warn("Cannot stop services for package: " + packageName);
            return;
        }

        // The GET_SERVICES flag fills this array; it is null when the package declares no
        // services.
        ServiceInfo[] serviceInfos = packageInfo.services;

        if (serviceInfos == null || serviceInfos.length == 0)
        {
            return;
        }

        for (ServiceInfo serviceInfo : serviceInfos)
        {
            try
            {
                sLogger.info("Stopping service: " + serviceInfo.name);
                // Each declared class must load by name in this process; one that does not is
                // logged, and the loop moves on to the next.
                Class<?> service = Class.forName(serviceInfo.name);
                // stopService returns false when the service was not running, so only real stops
                // are logged.
                boolean stopped = context.stopService(new Intent(context, service));

                if (stopped)
                {
                    sLogger.info("Stopped service: " + serviceInfo.name);
                }
            }
            catch (ClassNotFoundException e)
            {
                sLogger.warn("Cannot stop service: " + serviceInfo.name);
            }
        }
    }
}
