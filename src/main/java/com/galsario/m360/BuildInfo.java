/*
 * Compile-time constants for this build: a non-debug release of the googleFree flavor, with its
 * store and edition split out, plus the application id, version code and version name.
 */
package com.galsario.m360;

/**
 * BuildConfig values
 */
public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galsario.m360.tx";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googleFree";
    public static final String FLAVOR_STORE = "google";
    public static final String FLAVOR_EDITION = "free";
    public static final int VERSION_CODE = 10108010;
    public static final String VERSION_NAME = "1.1.8.1";

    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_ENABLED_ALT = true;

    public static final int BUILD_REVISION = 0;
}
