package pt.selvonex.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "pt.selvonex.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean DEMO_ADS = false;
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "0.8.0";
}
