package com.renratro.diag.engine.connectivity.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.android.dx.stock.ProxyBuilder;
import com.renratro.diag.statistic.DiagLogger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;

/**
 * Helper class for {@link WifiManager} to check whether the device is configured as
 * hotspot.
 */
public class WifiManagerHelper
{
    private WifiManager wifiManager;

    private WeakReference<Context> context;

    public enum RunState{
        NOT_STARTED,
        INITIALISING,
        TESTING,
        CLEANUP,
        FINISHED
    }

    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    private WifiManagerHelper()
    {
    }

    /**
     * Init method to create a new object of ['WifiManagerHelper']
     *
     * @param context Application context, required to access {@link WifiManager}
     * @return new {@link WifiManagerHelper} object otherwise null
     */
    @SuppressLint("WifiManagerPotentialLeak")
    public static WifiManagerHelper init(Context context)
    {
        WifiManagerHelper wifiManagerHelper = new WifiManagerHelper();
        // A null context or a missing WifiManager both make init return null, so callers must
        // check the result before use.
        if (context != null)
        {
            wifiManagerHelper.context = new WeakReference<>(context);
            // The service is taken from the application context, while only a weak reference to
            // the caller's context is kept.
            wifiManagerHelper.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManagerHelper.wifiManager == null)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
        return wifiManagerHelper;
    }

    /**
     * This method is used to get the current state of the WIFI as a DEFINED STATE (Int)
     *
     * @return Returns an int representing the current state of the Wifi, this integer refers to the WIFI_AP_STATE_ constants of this class.
     */
    public int getWifiApState()
    {
        // The helper returns null on any error, which is reported here as WIFI_AP_STATE_FAILED.
        Integer state = executeReflectionMethodNoParam(wifiManager, "getWifiApState", Integer.class);
        return state != null ? state : WIFI_AP_STATE_FAILED;
    }

    /**
     * This method is used to check if the WIFI is in hotspot or not.
     *
     * @return Returns false if the WIFI is not in hotspot mode and True if the WIFI is active as a hotspot.
     */
    public boolean isWifiApEnabled()
    {
        boolean isWifiApEnabled = false;
        try
        {
            // The try only helps if unboxing fails: a null Boolean from the helper throws
            // NullPointerException, which is logged and leaves the result false.
            isWifiApEnabled = executeReflectionMethodNoParam(wifiManager, "isWifiApEnabled", Boolean.class);
        }
        catch (Exception e)
        {
            DiagLogger.throwable(e);
        }
        return isWifiApEnabled;
    }

    /**
     * Enables or disables wifi tethering through reflection.
     * @param enable TRUE to enable. FALSE to disable.
     */
    public void changeWiFiTetheringState(boolean enable) {
        // From Android O onward tethering goes through ConnectivityManager; older releases use the
        // WifiManager setWifiApEnabled path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setTetheringState(enable, new TetheringCallback());
        } else {
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = "1234567890abcdef";
            // Open authentication with WPA2-PSK key management (KeyMgmt.WPA2_PSK is 4, hidden
            // from the SDK) under a random passphrase, so no one nearby can join.
            wifiConfiguration.allowedAuthAlgorithms.set(0);
            wifiConfiguration.allowedKeyManagement.set(4);
            wifiConfiguration.preSharedKey = UUID.randomUUID().toString();
            wifiConfiguration.hiddenSSID = true;
            setWifiApEnabled(enable, wifiConfiguration);
        }
    }
    /**
     * Invoke setWifiApEnabled method by reflection to setup a wifi tethering.
     * @param enable TRUE to enable. FALSE to disable.
     * @param wifiConfiguration wifi configuration for the access point.
     */
    private boolean setWifiApEnabled(boolean enable, WifiConfiguration wifiConfiguration) {
        // The network is added before the call so that it can be removed again when disabling or
        // when the call fails.
        int temporaryNetworkId = wifiManager.addNetwork(wifiConfiguration);
        try {
            Method setWifiApMethod = Objects.requireNonNull(wifiManager).getClass().
                    getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (boolean) setWifiApMethod.invoke(wifiManager, wifiConfiguration, enable);

        } catch (Exception e) {
            // On failure the temporary network is removed; when enable is false the finally block
            // removes it a second time.
            DiagLogger.throwable(e);
            wifiManager.removeNetwork(temporaryNetworkId);
            wifiManager.saveConfiguration();
        } finally {
            // When enabling succeeds, the added network stays saved on the device.
            if (!enable) {
                wifiManager.removeNetwork(temporaryNetworkId);
                wifiManager.saveConfiguration();
            }
        }
        return false;
    }

    /**
     * Invokes a method without parameters by reflection
     * @param object whose method is to be invoked
     * @param methodName name of the target method
     * @param clazz resulting value type
     * @return the returned value cast to clazz, or null if it could not be obtained
     */
    private static <T> T executeReflectionMethodNoParam(final Object object, final String methodName, final Class<T> clazz) {
        T resultValue = null;
        try {
            // getDeclaredMethod only finds methods declared on the runtime class itself, not
            // inherited ones.
            Method method = Objects.requireNonNull(object).getClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            final Object returnValue = method.invoke(object);
            // A null return value or a null clazz both yield null rather than an exception.
            if (returnValue != null && clazz != null) {
                resultValue = clazz.cast(returnValue);
            }
        } catch (Exception e) {
            DiagLogger.throwable(e);
        }
        return resultValue;
    }

    private boolean setTetheringState(boolean on, TetheringCallback tetheringCallback) {
        ConnectivityManager connectivityManager =
                context.get().getApplicationContext().getSystemService(ConnectivityManager.class);
        try {
            if (on) {
                Method startTetheringMethod = connectivityManager.getClass().getDeclaredMethod("startTethering",
                        int.class, boolean.class, classOnStartTetheringCallback(), Handler.class);
                if (startTetheringMethod == null) {
                    DiagLogger.e("startTetheringMethod is null");
                    // getDeclaredMethod throws rather than returning null, so this branch is not
                    // expected to run.
                    return true;
                }

                Object onStartTetheringCallback = null;
                // The dynamic proxy is generated into the code cache directory.
                File cacheDir = context.get().getCodeCacheDir();
                try {
                    onStartTetheringCallback =
                            ProxyBuilder
                                    .forClass(classOnStartTetheringCallback())
                                    .dexCache(cacheDir).handler((proxy, method, args) -> {
                                switch (method.getName()) {
                                    case "onTetheringStarted":
                                        tetheringCallback.onTetheringStarted();
                                        break;
                                    case "onTetheringFailed":
                                        tetheringCallback.onTetheringFailed();
                                        break;
                                    default:
                                        ProxyBuilder.callSuper(proxy, method, args);
                                }
                                return null;
                            })
                                    .build();
                } catch (IOException e) {
                    DiagLogger.throwable(e);
                }
                // The handler argument is passed as null.
                startTetheringMethod.invoke(connectivityManager, ConnectivityManager.TYPE_MOBILE, false, onStartTetheringCallback, null /* handler */);
            } else {
                Method stopTetheringMethod = connectivityManager.getClass().getDeclaredMethod("stopTethering", int.class);
                if (stopTetheringMethod == null) {
                    DiagLogger.e("stopTethering is null");
                    return true;
                }
                stopTetheringMethod.invoke(connectivityManager, ConnectivityManager.TYPE_MOBILE);
            }
            // true means only that the call was issued; the tethering outcome arrives through the
            // callback.
            return true;
        } catch (NoSuchMethodException e) {
            DiagLogger.throwable(e);
        } catch (IllegalAccessException e) {
            DiagLogger.throwable(e);
        } catch (InvocationTargetException e) {
            DiagLogger.throwable(e);
        }
        return false;
    }

    private Class classOnStartTetheringCallback() {
        try {
            // The class is looked up by name at run time because it is a hidden inner class of
            // ConnectivityManager.
            return Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
        } catch (ClassNotFoundException e) {
            DiagLogger.throwable(e);
            return null;
        }
    }

    public static class TetheringCallback {
        /**
         * Callback that notifies when tethering has been enabled.
         * Note that, when tethering fails, {@link #onTetheringFailed()}
         * is called instead.
         */
        public void onTetheringStarted() {
        }

        /**
         * Callback that notifies when tethering has failed.
         */
        public void onTetheringFailed() {
        }
    }
}
