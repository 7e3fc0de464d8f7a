package com.garvevik.habitx;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garvevik.habitx";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9.3";
  public static final int VERSION_CODE = 4;
}
