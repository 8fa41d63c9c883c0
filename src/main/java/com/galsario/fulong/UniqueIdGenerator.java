/*
 * Hashes the device's ANDROID_ID string with MD5 and returns the 16-byte digest as 32 lowercase
 * hex characters, or null after logging when the ID cannot be read or hashed.
 */
package com.galsario.fulong;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueIdGenerator {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    public static String createUniqueId(Context context){
        String uniqueID = null;
        String androidID = null;
        try {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null ANDROID_ID throws NullPointerException here, which the catch turns into a
            // null result.
            md.update(androidID.getBytes());
            byte[] md5 = md.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i=0;i < md5.length;i++) {
                // %02x prints a byte as two unsigned hex digits, so (byte) -1 becomes "ff" and 10
                // becomes "0a".
                stringBuffer.append(String.format(Locale.US, "%02x", md5[i]));
            }
            uniqueID = stringBuffer.toString();
        } catch (Exception e) {
            logger.error("Generate uniqueId failed, androidId:{}", androidID);
            logger.error("Exception\n", e);
        }
        return uniqueID;
    }
}
