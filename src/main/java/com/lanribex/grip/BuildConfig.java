package com.lanribex.grip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanribex.grip";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23130004;
  public static final String VERSION_NAME = "5.0.4";
}
