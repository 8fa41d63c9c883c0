/*
 * A contract for getting Cipher objects for encryption and decryption; either call may throw
 * GeneralSecurityException.
 */
package com.galsario.fulong.keystore;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Hands out ciphers set up for one key.
 */
public interface CipherProvider {
    Cipher encryptCipher() throws GeneralSecurityException;

    Cipher decryptCipher() throws GeneralSecurityException;
}
