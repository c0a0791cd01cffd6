package de.zalretor.tresen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.zalretor.tresen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direkt";
  public static final int VERSION_CODE = 1019;
  public static final String VERSION_NAME = "0.9.0";
}
