/*
 * Wraps an AES cipher in ECB mode with no cipher padding, so every input must already be a whole
 * number of blocks. The key, and on encryption the plaintext, are zero-filled up to a multiple of
 * keySizeBits / 8 bytes, and decryptToString strips that trailing fill with trim. Failures in
 * creating the cipher, encrypting or decrypting are logged and produce a null result instead of an
 * exception.
 */
package com.galsario.m360.security;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesCipher {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * Reinitialized at the start of every encrypt and decrypt call, so the mode set by one call
     * never carries over to the next.
     */
    private Cipher cipher;

    private final SecretKeySpec keySpec;
    private final int keySizeBits;

    @SuppressLint("GetInstance")
    public AesCipher(byte[] key, int keySizeBits) {
        this.keySizeBits = keySizeBits;
        // The key takes the padded length. For example, a 20-byte key with keySizeBits 128 grows
        // to 32 bytes, which AES treats as a 256-bit key.
        this.keySpec = new SecretKeySpec(padToBlockSize(key, this.keySizeBits), "AES");
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (Exception ex) {
            logger.warn("Failed to create cipher\n", ex);
        }
    }

    // Zero-pads data up to the next multiple of (length / 8) bytes
    private byte[] padToBlockSize(byte[] data, int length) {
        byte[] newData;
        int blockSize = length / 8;
        // Ceiling division: with blockSize 16, 20 bytes gives (20 + 15) / 16 * 16 = 32, 16 bytes
        // stays 16, and an empty array gives 0.
        int newDataSize = ((data.length + blockSize - 1) / blockSize) * blockSize;
        newData = new byte[newDataSize];
        System.arraycopy(data, 0, newData, 0, Math.min(data.length, newData.length));
        return newData;
    }

    public String decryptToString(String data) {
        try {
            // NO_WRAP matches encryptToBase64. trim removes the zero bytes added by padding, and
            // also any leading or trailing whitespace in the text itself.
            return new String(decrypt(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8).trim();
        } catch (Exception ex) {
            logger.warn("Failed to convert plain text to string\n", ex);
            return null;
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec);
            return this.cipher.doFinal(data);
        } catch (Exception ex) {
            logger.warn("Failed to decrypt\n", ex);
            return null;
        }
    }

    public String encryptToBase64(String data) {
        return Base64.encodeToString(encrypt(data.getBytes()), Base64.NO_WRAP);
    }

    public byte[] encrypt(byte[] data) {
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec);
            // Because encrypt pads its input, callers may pass any length. decrypt adds no
            // padding, so its input must already be block-aligned.
            return this.cipher.doFinal(padToBlockSize(data, this.keySizeBits));
        } catch (Exception ex) {
            logger.warn("Failed to encrypt\n", ex);
            return null;
        }
    }
}
