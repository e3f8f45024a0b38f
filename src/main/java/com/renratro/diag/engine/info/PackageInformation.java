/*
 * Plain holder with public mutable fields for one installed package. Times and sizes are longs,
 * and the version code is kept as a string. Nothing here validates the fields or gives them
 * defaults, so unset strings stay null and unset numbers stay zero or false.
 */
package com.renratro.diag.engine.info;

/**
 * What PackageInfoProvider reads about one installed package.
 */
public class PackageInformation {
    public String packageName;
    public String appName;
    public String versionName;
    public String versionCode;
    public String sourceDir;
    public String publicSourceDir;
    public String nativeLibraryDir;
    public String dataDir;
    public long firstInstallTime;
    public long lastUpdateTime;
    public long dataSize;
    public long appSize;
    public long cacheSize;
    public boolean enabled;
    public boolean isSystemApp;
}
