package com.rentevio.smartclass.teaapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sddkt.smartclass.teacher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sddkt";
  public static final int VERSION_CODE = 309;
  public static final String VERSION_NAME = "5.7.9";
  public static final boolean ENABLE_RECORDER = true;
  public static final boolean ENABLE_AUTO_MIRACAST = false;
  public static final boolean ENABLE_MICRO_COURSE = false;
  public static final String ESCHOOLBAG_NAME = "";
  public static final String ESCHOOLBAG_URL = "";
  public static final String WORKING_DIRECTORY = "EasyClass";
  public static final String UPGRADE_URL = "";
  public static final boolean ENABLE_BROADCAST_FOLLOW_MIRACAST = false;
  public static final boolean IS_MEETING_MODERATOR = false;
}
