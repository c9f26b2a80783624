package se.torrorex.karta;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "se.torrorex.karta";
    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "0.48.0";

    public static final boolean DEFAULT_ANGLE_DEGREES = false;
    public static final String DEFAULT_COORDS = "mgrs";

    public static final String FLAVOR = "torrorex";

    public static final String INVITE_SCHEME = "hvkarta";
    public static final String QR_PREFIX = "UPK";
    public static final String APP_FEED = "app";
    public static final String REPORT_URL = "https://reports.example/";
    public static final String SHARE_URL = "https://maps.example/app";
}
