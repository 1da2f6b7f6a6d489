package com.zennora.smartswitch.smartswitchpro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zennora.smartswitch.smartswitchpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SmartSwitchPro";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.6";
}
