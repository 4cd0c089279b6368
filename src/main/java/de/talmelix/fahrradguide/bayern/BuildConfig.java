package de.talmelix.fahrradguide.bayern;

/**
 * 
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.talmelix.fahrradguide.bayern";
  public static final String BUILD_TYPE = "playStore";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "";
  @Deprecated
  public static final String PACKAGE_NAME = "de.talmelix.fahrradguide.bayern";
}
