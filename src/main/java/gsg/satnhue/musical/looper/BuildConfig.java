package gsg.satnhue.musical.looper;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gsg.satnhue.musical.rockdrumslooper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rockdrumslooper";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
