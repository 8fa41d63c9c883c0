/*
 * Reduces the device's ANDROID_ID to exactly 12 characters. Longer IDs keep their first 12,
 * shorter ones overwrite the front of defaultAddress, and a missing ID or any failure gives
 * defaultAddress itself.
 */
package com.galsario.fulong;

import android.content.Context;
import android.provider.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HwAddressProvider {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");
    public static final String defaultAddress = "000000000000";
    /**
     * A failed lookup leaves androidId null, which toHwAddress turns into defaultAddress through
     * its catch.
     */
    public static String getHwAddress(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch(Exception e) {
            logger.error("Get Settings.Secure string failed\n", e);
        }
        return toHwAddress(androidId);
    }

    public static String toHwAddress(String androidId) {
        String result = null;
        try {
            //make sure result has length 12, otherwise padding with 0
            if (androidId.length() > 12) {
                result = androidId.substring(0, 12);
            } else {
                StringBuffer stringBuffer = new StringBuffer(defaultAddress);
                // For "abc123" the first six zeros are replaced, giving "abc123000000"; an ID of
                // exactly 12 characters replaces them all.
                stringBuffer.replace(0, androidId.length(), androidId);
                result = stringBuffer.toString();
            }
        } catch (Exception e) {
            logger.error("Generate HW address failed, androidId:{}", androidId);
            logger.error("Exception\n", e);
            result = defaultAddress;
        }
        return result;
    }
}
