package ch.plugin.csmaisonnex;

/**
 * Automatic generated class.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ch.plugin.csmaisonnex";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "5.2.2";
}
