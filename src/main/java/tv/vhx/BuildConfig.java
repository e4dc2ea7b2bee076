package tv.vhx;

/**
 * The build's constants, as the Android build would generate them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.vhx";
    public static final String BUILD_TYPE = "release";
}
