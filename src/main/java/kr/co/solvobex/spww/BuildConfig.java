package kr.co.solvobex.spww;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.solvobex.spww.pilot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pilot";
  public static final int VERSION_CODE = 201909231;
  public static final String VERSION_NAME = "1.1";
  // Fields from product flavor: pilot
  public static final boolean IS_PILOT = true;
}
