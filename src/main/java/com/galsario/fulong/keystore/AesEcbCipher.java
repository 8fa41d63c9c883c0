/*
 * Encrypts and decrypts strings and byte arrays as Base64 text with AES. The AES key is built
 * directly from the password bytes. PasswordKeyProvider builds the key, AesCipherProvider turns it
 * into one encrypt and one decrypt Cipher, and CipherUtils runs doFinal plus the Base64 and UTF-8
 * conversions. Both Cipher objects are created once in the constructor and shared by all later
 * calls, so one instance carries cipher state across calls. Every public method logs failures and
 * returns null instead of throwing.
 */
package com.galsario.fulong.keystore;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesEcbCipher {
    private static final Logger log = LoggerFactory.getLogger("ST-Fulong");

    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    /**
     * If cipher creation fails, both fields stay null. Each later call then throws inside
     * CipherUtils, the generic catch logs it, and the call returns null.
     */
    public AesEcbCipher(String password, int keySize) {
        AesCipherProvider provider = new AesCipherProvider(password, keySize);
        Cipher encryptCipher = null;
        Cipher decryptCipher = null;
        try {
            encryptCipher = provider.encryptCipher();
            decryptCipher = provider.decryptCipher();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            log.warn("Failed to create AESCBC ciphers\n", e);
        }
        this.encryptCipher = encryptCipher;
        this.decryptCipher = decryptCipher;
    }

    private byte[] padToBlockSize(byte[] data, int keySize) {
        int blockSize = keySize / 8;
        int blocks = (data.length + blockSize - 1) / blockSize;
        int targetLength = blocks * blockSize;
        byte[] padded = new byte[targetLength];
        Arrays.fill(padded, (byte) 0x0);
        System.arraycopy(data, 0, padded, 0, Math.min(data.length, targetLength));
        return padded;
    }

    /**
     * Expects Base64 text without line wrapping, the form encryptBytes and encryptString produce.
     * Wrong key or damaged input gives null.
     */
    public byte[] decryptBytes(String cipherText) {
        try {
            return CipherUtils.decryptBase64(decryptCipher, cipherText);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            log.warn("Failed to decrypt\n", e);
        } catch (Exception e) {
            log.warn("Failed to decrypt\n", e);
        }

        return null;
    }

    /**
     * Same as decryptBytes, but the plaintext bytes are read as UTF-8.
     */
    public String decryptString(String cipherText) {
        try {
            return CipherUtils.decryptToString(decryptCipher, cipherText);
        } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            log.warn("Failed to decrypt\n", e);
        } catch (Exception e) {
            log.warn("Failed to decrypt\n", e);
        }

        return null;
    }

    /**
     * The string is encoded as UTF-8 before encryption, so decryptString is its exact reverse.
     */
    public String encryptString(String data) {
        try {
            return CipherUtils.encryptString(encryptCipher, data);
        } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            log.warn("Failed to encrypt\n", e);
        } catch (Exception e) {
            log.warn("Failed to encrypt\n", e);
        }

        return null;
    }

    public String encryptBytes(byte[] data) {
        try {
            return CipherUtils.encryptToBase64(encryptCipher, data);
        } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            log.warn("Failed to encrypt\n", e);
        } catch (Exception e) {
            log.warn("Failed to encrypt\n", e);
        }

        return null;
    }

    public static class AesCipherProvider implements CipherProvider {
        /**
         * ECB mode with PKCS7 padding needs no IV, so init takes only the key.
         */
        public static final String TRANSFORMATION = "AES/ECB/PKCS7Padding";

        private SecretKey          key;

        /**
         * @param keySize  key size in bits; the key is keySize / 8 bytes long
         */
        public AesCipherProvider(String password, int keySize) {
            // keySize is in bits. For example, 128 gives a 16-byte key taken from the password.
            KeyProvider passwordKeyProvider = new PasswordKeyProvider(password, keySize);
            key = passwordKeyProvider.getKey();
        }

        @Override
        public Cipher decryptCipher() throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher;
        }

        @Override
        public Cipher encryptCipher() throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        }
    }

    public static class PasswordKeyProvider implements KeyProvider {
        private final String password;
        private final int    keySize;

        /**
         * @param keySize  key size in bits; the key is keySize / 8 bytes long, filled from the
         *                 password bytes and zero padded
         */
        public PasswordKeyProvider(String password, int keySize) {
            this.password = password;
            this.keySize = keySize;
        }

        @Override
        public SecretKey getKey() {
            // Example: keySize 128 gives 16 bytes. The password "abc" fills the first 3 bytes and
            // the other 13 stay 0. A password over 16 UTF-8 bytes is cut at 16, which can split a
            // multi-byte character.
            int keyLength = keySize / 8;
            byte[] key = new byte[keyLength];
            Arrays.fill(key, (byte) 0x0);

            try {
                byte[] passwordBytes = password.getBytes("UTF-8");
                System.arraycopy(passwordBytes, 0, key, 0,
                        passwordBytes.length < keyLength ? passwordBytes.length : keyLength);
                // A keySize below 8 gives an empty key array, which SecretKeySpec rejects with
                // IllegalArgumentException.
                return new SecretKeySpec(key, "");
            } catch (UnsupportedEncodingException e) {
                log.error("Exception\n", e);
            }

            return null;
        }
    }


}
