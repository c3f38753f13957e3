package com.aldeto.androidtv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.aldeto.androidtv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 347;
  public static final String VERSION_NAME = "34.7";
}
