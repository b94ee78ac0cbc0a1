package com.brilabex.aura;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final boolean USE_INTERNAL_DIR = false;
    public static final boolean IS_LIBRARY = Boolean.parseBoolean("true");
    public static final boolean DOWNLOADER = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.brilabex.aura";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "embedded";
    public static final String VERSION_NAME = "140";
    public static final boolean IS_B2B = Boolean.parseBoolean("true");
    public static final String ABI = "[armeabi-v7a, arm64-v8a, x86, x86_64]";
}
