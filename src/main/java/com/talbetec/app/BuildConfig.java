package com.talbetec.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talbetec.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 450;
    public static final String VERSION_NAME = "2.6.145";
    public static final String UTSVersion = "483533353831343643";
    public static final String OAK = "YOUR_OAK";
}
