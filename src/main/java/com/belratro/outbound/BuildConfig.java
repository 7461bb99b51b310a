package com.belratro.outbound;

/** Fields from the variant, buildType, and defaultConfig. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.belratro.outbound";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "2.0.23";
  public static final int VERSION_CODE = 47;
}
