package buzz.getcoco.media;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "buzz.getcoco.media";
  public static final String BUILD_TYPE = "staging";
}
