package ru.privador.admin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "ru.privador.admin.debug";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "0.2.0";

  public static final String API_URL = "https://api.devicehub.example";
}
