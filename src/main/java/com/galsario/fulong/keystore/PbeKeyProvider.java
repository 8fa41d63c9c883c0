/*
 * Derives a SecretKey from a password with a named SecretKeyFactory algorithm. The salt, iteration
 * count and key length are fixed at construction. setAlgorithm must be called before getKey,
 * because the algorithm starts null and SecretKeyFactory.getInstance throws NullPointerException
 * for a null name, which is not caught. Lookup and derivation failures are logged and give a null
 * key.
 */
package com.galsario.fulong.keystore;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PbeKeyProvider implements KeyProvider {
    private static final Logger log = LoggerFactory.getLogger("ST-Fulong");

    private final KeySpec keySpec;
    private String algorithm;

    public PbeKeyProvider(char[] password, byte[] salt, int iterations, int keyLength) {
        // keyLength is in bits. PBEKeySpec keeps its own copies of the password and salt arrays.
        this.keySpec = new PBEKeySpec(password, salt, iterations, keyLength);
    }

    /**
     * Returns this, so it can be chained onto the constructor.
     */
    public PbeKeyProvider setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    @Override
    public SecretKey getKey() {
        if (keySpec == null) return null;

        SecretKey secret = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            secret = factory.generateSecret(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            log.error("Exception\n", e);
        }

        return secret;
    }
}
