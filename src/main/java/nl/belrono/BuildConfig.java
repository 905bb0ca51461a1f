package nl.belrono;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "nl.belrono";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 71805;

    public static final String VERSION_NAME = "7.18.5";
}
