package org.velvitia.kiosk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "org.velvitia.kiosk";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 19;

  public static final String VERSION_NAME = "0.6.0";

  public static final String SERVER_BASE_URL = "https://CHANGE-ME.invalid";
}
