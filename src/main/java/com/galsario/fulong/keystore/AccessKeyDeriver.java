/*
 * Turns a password into a Base64 string of a PBE-derived 256-bit key and returns null when
 * derivation yields no key. Because the salt and the iteration count are fixed, the same password
 * always maps to the same string.
 */
package com.galsario.fulong.keystore;

import android.util.Base64;

import java.security.Key;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessKeyDeriver {
    private static final Logger log      = LoggerFactory.getLogger("ST-Fulong");

    private final static String ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";

    private static final byte[] salt     = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00 };

    public static String deriveAccessKey(String password) {
        String accessKey = null;
        try {
            // Passes 1024 iterations and a 256-bit key length to PbeKeyProvider. A null password
            // throws NullPointerException here, which is not caught.
            KeyProvider keyProvider = new PbeKeyProvider(password.toCharArray(), salt, 1024, 256)
                    .setAlgorithm(ALGORITHM);
            Key secret = keyProvider.getKey();
            if (secret != null) {
                accessKey = Base64.encodeToString(secret.getEncoded(), Base64.NO_WRAP);
            }
        } catch (AssertionError e) {
            log.error("Exception\n", e);
        }


        // Logs only whether a key was produced, never the key itself.
        log.debug("getKeyStoreAccessKey:{}", accessKey != null);

        return accessKey;
    }
}
