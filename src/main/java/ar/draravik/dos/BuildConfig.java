package ar.draravik.dos;

/**
 * Class for holding the app's build time constants
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "ar.draravik.app";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "sitio";
    public final static int VERSION_CODE = 18;
    public final static String VERSION_NAME = "1.9.5";
}
