/*
 * Turns a password into an AES key by copying its UTF-8 bytes into a zeroed array of keySize/8
 * bytes. It then uses one shared Cipher to encrypt strings into Base64 text and to decrypt Base64
 * text back into strings. The constructor must build both the key and the cipher; if either step
 * fails the fields stay null, the error is only logged, and every later encrypt or decrypt returns
 * null. Each call re-initializes the cipher in its own mode before doFinal, so encrypt and decrypt
 * calls can alternate on one instance.
 */
package com.galsario.fulong;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides AES providing encrypt/decrypt method. AES is initialized using password
 * (pre-shared key) and key size.
 */
public class AesCipher {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");
    private SecretKeySpec key;
    private Cipher cipher;
    private int keySize;

    /**
     * keySize is in bits, so 256 yields a 32-byte key; failures here are logged and never thrown
     * to the caller.
     */
    public AesCipher(String password, int keySize) {
        this.keySize = keySize;
        try {
            key = deriveKey(password, keySize);
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            logger.error("Failed to get cipher instance\n", e);
        } catch (Exception e) {
            logger.error("Failed to get cipher instance\n", e);
        }
    }

    private byte[] padToBlock(byte[] array, int keySize) {
        byte[] output;
        int blockSize = keySize / 8;
        // Rounds the length up to a multiple of keySize/8 bytes: 20 bytes with keySize 128 gives
        // blockSize 16 and totalSize 32, with the last 12 bytes left zero.
        int totalSize = ((array.length + blockSize - 1) / blockSize) * blockSize;
        output = new byte[totalSize];
        Arrays.fill(output, (byte) 0);
        System.arraycopy(array, 0, output, 0, Math.min(array.length, totalSize));
        return output;
    }

    public String decryptString(String inputString) {
        String outputString = null;
        try {
            // Null input makes Base64.decode throw NullPointerException, which is caught so the
            // method returns null; text that is not valid Base64 throws IllegalArgumentException,
            // which is not caught here.
            byte[] decryptedText = decryptBytes(Base64.decode(inputString, Base64.NO_WRAP));
            if (decryptedText != null) {
                // trim drops leading and trailing characters up to U+0020, so whitespace or
                // control characters at either end of the plain text are lost.
                outputString = new String(decryptedText, "UTF-8").trim();
            }
        } catch (NullPointerException e) {
            //ignore
        } catch (UnsupportedEncodingException e) {
            logger.warn("Failed to convert plain text", e);
        }
        return outputString;
    }

    /**
     * Any failure, such as a wrong key, bad padding, null input or a cipher that was never
     * created, returns null instead of throwing.
     */
    public byte[] decryptBytes(byte[] input) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(input);
            return decrypted;
        } catch (Exception e) {
            return null;
        }
    }

    public String encryptString(String inputString) {
        String result = null;

        try {
            byte[] plainText = inputString.getBytes("UTF-8");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS7 padding always adds 1 to 16 bytes, so 5 bytes of text become one 16-byte block
            // and 24 Base64 characters.
            byte[] encryptedText = cipher.doFinal(plainText);
            result = Base64.encodeToString(encryptedText, Base64.NO_WRAP);

        } catch (InvalidKeyException e) {
            logger.warn("Cipher init failed, if the specified key can not be used to initialize this cipher instance", e);
        } catch (IllegalBlockSizeException e) {
            logger.warn("Cipher doFinal failed, if the size of the resulting bytes is not a multiple of the cipher block size", e);
        } catch (BadPaddingException e) {
            logger.warn("Cipher doFinal failed, if the padding of the data does not match the padding scheme", e);
        } catch (IllegalStateException e) {
            logger.warn("Cipher doFinal failed, if this cipher instance is not initialized for encryption or decryption", e);
        } catch (UnsupportedEncodingException e) {
            logger.warn("Failed to encode BASE64", e);
        } catch (Exception e) {
            logger.warn("Failed to encrypt", e);
        }
        return result;
    }


    /**
     * Short passwords are padded with zero bytes and long ones are cut: "abc" with keySize 128
     * becomes a, b, c followed by 13 zeros, and only the first 16 bytes of a longer password
     * count. A null password throws NullPointerException, which the constructor catches and logs.
     */
    public SecretKeySpec deriveKey(String password, int keySize) throws UnsupportedEncodingException {
        byte[] originBytes = password.getBytes("UTF-8");
        byte[] bytesKey = new byte[keySize / 8];
        Arrays.fill(bytesKey, (byte) 0);
        System.arraycopy(originBytes, 0, bytesKey, 0, (originBytes.length < bytesKey.length ? originBytes.length : bytesKey.length));
        SecretKeySpec spec = new SecretKeySpec(bytesKey, "AES");
        return spec;
    }
}
