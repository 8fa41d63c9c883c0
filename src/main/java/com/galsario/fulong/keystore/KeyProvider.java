/*
 * Source of a SecretKey. The implementations shown return null when no key can be made.
 */
package com.galsario.fulong.keystore;

import javax.crypto.SecretKey;

public interface KeyProvider {
    SecretKey getKey();
}
