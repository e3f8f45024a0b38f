package com.renratro.hubapp.networkscan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.renratro.hubapp.networkscan";
  public static final String BUILD_TYPE = "release";
  public static final String ENVIRONMENT = "Prod";
}
