package ai.milera.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "ai.milera.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.24.5";
    public static final String VERSION_CODE = "57";
    public static final String HTTP_LOG_LEVEL = "NONE";
    public static final boolean LOG_DEBUG_MODE = false;
}
