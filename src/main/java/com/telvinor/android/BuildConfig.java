package com.telvinor.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.pizza.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pizza_fr";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "4.15.1.1";
  // Fields from build type: release
  public static final boolean IS_LIVE = true;
  public static final boolean DEBUG_URL = false;
}
