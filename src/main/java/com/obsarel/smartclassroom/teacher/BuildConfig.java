package com.obsarel.smartclassroom.teacher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obsarel.smartclassroom.teacher";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.2.9";
  public static final String DEFAULT_SERVER_URL = "https://classroom.example";
}
