package uk.ac.mitedor.vikingspoi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.ac.mitedor.vikingspoi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 314;
  public static final String VERSION_NAME = "1.0.1";
}
