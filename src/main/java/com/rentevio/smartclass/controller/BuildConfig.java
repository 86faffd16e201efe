package com.rentevio.smartclass.controller;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    @Deprecated
    public static final String APPLICATION_ID = "com.rentevio.smartclass.controller";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String MICRO_COURSE_PACKAGE_NAME = "com.rentevio.microcoursefactory";
    public static final int MICRO_COURSE_VERSION_CODE = 7;
    public static final String LIBRARY_PACKAGE_NAME = "com.rentevio.smartclass.controller";
}
