/*
 * Lists client platforms, each carrying a text label, a family number and a code number, and
 * converts incoming numbers back into constants. fromCode reads code numbers and fromLegacyCode
 * reads family-style numbers. Neither conversion round-trips every constant, because several
 * constants share a number. WEBOS and MDS_GATEWAY reuse the label "undefined" and differ from
 * UNDEFINED only by code.
 */
package com.galsario.fulong;

public enum Platform {
    UNDEFINED("undefined", 0, 65535),
    IPAD("iPad", 1, 0),
    IPHONE("iPhone", 1, 1),
    IPODTOUCH("iOS", 1, 6),
    ANDROID("android", 2, 2),
    WINDOWS_METRO("win8", 3, 10),
    WINDOWS_RT("winRT", 3, 10),
    WINDOWS_PHONE("winPhone", 3, 10),
    WINDOWS("win", 3, 5),
    MAC("mac", 4, 3),
    BLACKBERRY("bb", 5, 65535),
    LINUX("linux", 6, 4),
    CHROME("chrome", 7, 8),
    BROWSER("browser", 0, 65535),
    WEBOS("undefined", 0, 7),
    MDS_GATEWAY("undefined", 0, 9);

    public final String label;
    public final int family;
    public final int code;

    private Platform(String label, int family, int code) {
        this.label = label;
        this.family = family;
        this.code = code;
    }

    public static final int FAMILY_0 = 0;
    public static final int FAMILY_1 = 1;
    public static final int FAMILY_2 = 2;
    public static final int FAMILY_3 = 3;
    public static final int FAMILY_4 = 4;
    public static final int FAMILY_5 = 5;
    public static final int FAMILY_6 = 6;
    public static final int FAMILY_7 = 7;

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    /**
     * 0xFFFF equals 65535, the code carried by UNDEFINED, BLACKBERRY and BROWSER.
     */
    public static final int CODE_UNDEFINED = 0xFFFF;

    /**
     * Matches against the code values, so fromCode(2) gives ANDROID. Code 10 is shared by three
     * Windows constants and always yields WINDOWS_METRO. 65535 and any unlisted code fall to
     * UNDEFINED, so BLACKBERRY and BROWSER never come back from here.
     */
    public static Platform fromCode(int code) {
        switch (code) {
            case CODE_0:
                return IPAD;
            case CODE_1:
                return IPHONE;
            case CODE_6:
                return IPODTOUCH;
            case CODE_7:
                return WEBOS;
            case CODE_2:
                return ANDROID;
            case CODE_8:
                return CHROME;
            case CODE_9:
                return MDS_GATEWAY;
            case CODE_3:
                return MAC;
            case CODE_4:
                return LINUX;
            case CODE_5:
                return WINDOWS;
            case CODE_10:
                return WINDOWS_METRO;
            default:
                return UNDEFINED;
        }
    }

    /**
     * Numbers here follow the family values rather than the codes: 3 gives WINDOWS and 5 gives
     * BLACKBERRY, while 1 yields IPHONE, never IPAD or IPODTOUCH.
     */
    public static Platform fromLegacyCode(int code) {
        switch (code) {
            case 1:
                return IPHONE;
            case 2:
                return ANDROID;
            case 3:
                return WINDOWS;
            case 4:
                return MAC;
            case 5:
                return BLACKBERRY;
            case 6:
                return LINUX;
            case 7:
                return CHROME;
            default:
                return UNDEFINED;
        }
    }
};
