package com.sankuai.ijetty.container;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sankuai.ijetty.container";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3220500;
  public static final String VERSION_NAME = "3.22.5.0";
  public static final boolean ENV_OFFLINE = false;
}
