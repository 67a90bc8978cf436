package co.belvirex.app;

/**
 * Build constants the Android Gradle plugin would generate, written by hand for the Maven build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "co.belvirex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 150;
    public static final String VERSION_NAME = "3.0.0";
    public static final String APP_ID = "WrtfFKDUNp";
    public static final String PARSE_SERVER_URL = "https://api.belvirex.co/parse/";
    public static final String PARSE_APPLICATION_ID = "belvirex";
    public static final String ACTIVITY_NAME_NOTIFICATIONS_SCREEN = "Notifications";

    private BuildConfig() {
    }
}
