package fi.welnelor.piirturi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String FLAVOR = "";
    public final static String PACKAGE_NAME = "fi.welnelor.piirturi";
    public final static String VERSION_NAME = "";
    public final static int VERSION_CODE = 11;
    public final static String BUILD_TYPE = "debug";
}
