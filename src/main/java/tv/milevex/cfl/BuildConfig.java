package tv.milevex.cfl;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.oneup.MobileCFL";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prerelease";
    public static final int VERSION_CODE = 20088;
    public static final String VERSION_NAME = "2.5";
}
