/*
 * Debug flag, true only for a "debug" build type, in any letter case.
 */
package buzz.getcoco.media;

class Config {
  public static final boolean DEBUG = BuildConfig.BUILD_TYPE.equalsIgnoreCase("debug");
}
