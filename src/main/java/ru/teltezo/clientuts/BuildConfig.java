package ru.teltezo.clientuts;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.teltezo.clientuts";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.36";
  public static final int VERSION_CODE = 36;
}
