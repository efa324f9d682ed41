package com.vallalix.android.dragon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallalix.android.dragon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "multiarch";
  public static final int VERSION_CODE = 980011;
  public static final String VERSION_NAME = "9.80.1+gn";
}
