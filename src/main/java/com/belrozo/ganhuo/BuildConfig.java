package com.belrozo.ganhuo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.belrozo.ganhuo";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 302;
  public static final String VERSION_NAME = "0.30.2";
  /** Base URL of the server API. */
  public static final String API_BASE = "https://wms-server.example/api";
}
