package com.jalsano.jalsano;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalsano.Eurovia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Eurovia_et_moi";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.53";
}
