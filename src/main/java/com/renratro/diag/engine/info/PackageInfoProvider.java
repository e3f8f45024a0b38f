package com.renratro.diag.engine.info;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.storage.StorageManager;

import com.renratro.diag.statistic.DiagLogger;

import java.io.File;

public class PackageInfoProvider {
    /** The context to use to access the package manager */
    private final Context context;

    /**
     * Creates an object to retrieve a package specifications
     * @param context the context to use to access the package manager
     */
    public PackageInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Gets the specification of a package, including the size of the code, data and cache
     * @param packageName name of the package to get the specs of
     * @param listener callback to call with the data is ready
     * @param errorCallback callback to call if there is an error while getting the package
     */
    public void getFor(String packageName, GetPackageInfoCallback listener, GetPackageErrorCallback errorCallback) {
        PackageInfo packageInfo;
        // check if the package exists and get the specifications
        try {
            // Errors other than a missing package propagate to the caller.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // if the package has not been found, tell the caller the package was not found
            if (errorCallback != null){
                // With no error callback, a missing package results in neither callback being
                // called.
                errorCallback.onError(e, packageName);
            }
            return;
        }

        // get the size of the package
        if (!getPackageSize(packageInfo, listener)) {
            // Fallback.
            fallback(packageInfo, listener);
        }
    }

    /**
     * Gets a package most common info
     * @param pi the package to get the info from
     * @return the common package info
     */
    private PackageInformation preparePackageInformation(PackageInfo pi) {
        PackageInformation info = new PackageInformation();
        info.packageName = pi.packageName;
        info.appName = pi.applicationInfo.loadLabel(context.getPackageManager()).toString();
        info.versionName = pi.versionName;
        // if OS is Android 9 and greater, we need to get a the version code as a long value
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P onward the long version code includes the major part, which the int
            // field drops.
            info.versionCode = String.valueOf(pi.getLongVersionCode());
        } else {
            info.versionCode = String.valueOf(pi.versionCode);
        }
        info.firstInstallTime = pi.firstInstallTime;
        info.lastUpdateTime = pi.lastUpdateTime;
        info.sourceDir = pi.applicationInfo.sourceDir;
        info.publicSourceDir = pi.applicationInfo.publicSourceDir;
        info.nativeLibraryDir = pi.applicationInfo.nativeLibraryDir;
        info.dataDir = pi.applicationInfo.dataDir;
        info.enabled = pi.applicationInfo.enabled;
        // Only the FLAG_SYSTEM bit is tested; updated system apps also count as system apps.
        info.isSystemApp = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        return info;
    }

    /**
     * Gets size info from the specification of a package
     * @param pi the package to get the data from
     * @param listener callback to call when the data has been got
     * @return true if the process started successfully, false if it was not possible to get specification
     */
    private boolean getPackageSize(PackageInfo pi, GetPackageInfoCallback listener) {
        // get the size of a package from the android version currently running on the device
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return getPackageSizeForLessThanOreo(context, pi, listener);
        } else {
            return getPackageSizeForOreo(context, pi, listener);
        }
    }

    /**
     * Gets the specification of a package for Android 8 and later
     * @param context the app context
     * @param pi the package specification
     * @param listener the callback to call when the data has been got
     * @return true if the package specification was got, false if it was not got
     */
    private boolean getPackageSizeForOreo(Context context, PackageInfo pi, GetPackageInfoCallback listener) {
        StorageStatsManager stat = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        if (stat == null) {
            return false;
        }
        try {
            // Statistics are per uid, so apps that share a uid report combined sizes.
            StorageStats storageStats = stat.queryStatsForUid(StorageManager.UUID_DEFAULT, pi.applicationInfo.uid);
            PackageInformation info = preparePackageInformation(pi);
            info.dataSize = storageStats.getDataBytes();
            info.appSize = storageStats.getAppBytes();
            info.cacheSize = storageStats.getCacheBytes();
            // If the listener throws, the result is false and fallback calls it again.
            listener.onComplete(info);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Gets the specification of a package for lower than Android 8
     * @param context the app context
     * @param pi the package specification
     * @param listener the callback to call when the data has been got
     * @return true if the package specification was got, false if it was not got
     */
    private boolean getPackageSizeForLessThanOreo(Context context, PackageInfo pi, GetPackageInfoCallback listener) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // get package stats
            packageManager
                    .getClass()
                    .getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                    .invoke(packageManager, pi.packageName, new PackageStatsRetriever(listener));
            // true means only that the request was sent; results arrive asynchronously in
            // PackageStatsRetriever.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Default getter for package specification when data size and cache size are missing
     * @param packageInfo the package specification
     * @param listener the callback to call when the data has been got
     */
    private void fallback(PackageInfo packageInfo, GetPackageInfoCallback listener) {
        PackageInformation info = preparePackageInformation(packageInfo);
        info.packageName = packageInfo.packageName;
        // File.length on a directory is not its content size, so the directory sizes are rough;
        // cacheSize is left unset.
        info.appSize = getFileSize(packageInfo.applicationInfo.sourceDir);
        info.dataSize = getFileSize(packageInfo.applicationInfo.dataDir);
        // If a size is -1 it is still added, so the sum can be off by one or negative.
        info.dataSize += getPackageDeviceProtectedDataDirSize(packageInfo);
        listener.onComplete(info);
    }

    /**
     * Gets the size of the package's device protected data directory
     * @param packageInfo the package specification
     * @return the size of the device protected data directory, 0 before Android 7
     */
    private long getPackageDeviceProtectedDataDirSize(PackageInfo packageInfo) {
        long val = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val = getFileSize(packageInfo.applicationInfo.deviceProtectedDataDir);
        }

        return val;
    }

    /**
     * Gets the size of a file given its path
     * @param path the file to get the size of
     * @return the file size, -1 if it could not be read
     */
    private static long getFileSize(String path) {
        try {
           // A missing file gives 0, not -1; -1 comes only from an exception such as a null path.
           return new File(path).length();
        }catch (Exception e) {
            return -1;
        }
    }

    /**
     * Callback to call when the information of a package has been got
     */
    @FunctionalInterface
    public interface GetPackageInfoCallback {
        /**
         * Method to call when the data has been got
         * @param pi the package specification
         */
        void onComplete(PackageInformation pi);
    }

    /**
     * Callback to call when it was not possible to get the package specification
     */
    @FunctionalInterface
    public interface GetPackageErrorCallback {
        /**
         * Method to call when there has been an error
         * @param throwable the error that has occurred
         * @param packageName the package that has not been found
         */
        void onError(Throwable throwable, String packageName);
    }

    /**
     * Object that gets the package specifications for Android older than 8.0
     */
    class PackageStatsRetriever extends IPackageStatsObserver.Stub {
        /** The observer/listener to call when the data has been got */
        GetPackageInfoCallback listener;

        /**
         * Retrieves a package specification
         * @param listener the listener to use to report result
         */
        PackageStatsRetriever(GetPackageInfoCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            PackageManager packageManager = context.getPackageManager();
            try {
                //check if the package was found
                PackageInfo packageInfo = packageManager.getPackageInfo(pStats.packageName, PackageManager.GET_ACTIVITIES);

                //get the most commonly used data
                PackageInformation info = preparePackageInformation(packageInfo);
                //get the data the app stores
                info.dataSize = pStats.dataSize + pStats.externalDataSize;
                // A reported size of zero is treated as unavailable and replaced by the file-based
                // estimate.
                if (info.dataSize == 0) {
                    // fallback (preinstalled similar)
                    info.dataSize = getFileSize(packageInfo.applicationInfo.dataDir);
                    info.dataSize += getPackageDeviceProtectedDataDirSize(packageInfo);
                }
                //get the size of the code running application
                info.appSize = pStats.codeSize + pStats.externalCodeSize;
                if (info.appSize == 0) {
                    // fallback
                    info.appSize = getFileSize(packageInfo.applicationInfo.sourceDir);
                }
                //get the size of the data stored temporarily by the app
                info.cacheSize = pStats.cacheSize + pStats.externalCacheSize;
                //call the listener
                if (listener != null) {
                    listener.onComplete(info);
                }

            } catch (PackageManager.NameNotFoundException e) {
                // If the package disappears meanwhile, the listener is never called.
                DiagLogger.throwable(e);
            }

        }
    }

}
