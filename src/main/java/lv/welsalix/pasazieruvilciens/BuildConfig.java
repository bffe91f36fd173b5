package lv.welsalix.pasazieruvilciens;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "lv.welsalix.pasazieruvilciens";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 82;
  public static final String VERSION_NAME = "2.1.7";
}
