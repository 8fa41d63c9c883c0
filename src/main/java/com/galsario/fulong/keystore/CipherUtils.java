/*
 * Wraps a single Cipher.doFinal call with conversions: strings are encoded as UTF-8 and ciphertext
 * is carried as Base64 with no line wraps. The caller supplies a Cipher already set for the right
 * mode.
 */
package com.galsario.fulong.keystore;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CipherUtils {
    private static final String CHARSET = "UTF-8";

    public static byte[] decryptBase64(Cipher cipher, String strToDecrypt)
            throws BadPaddingException, IllegalBlockSizeException {
        // doFinal resets the cipher to its initialized state, which lets the same Cipher serve the
        // next call.
        return cipher.doFinal(Base64.decode(strToDecrypt, Base64.NO_WRAP));
    }

    public static String decryptToString(Cipher cipher, String strToDecrypt)
            throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        return new String(decryptBase64(cipher, strToDecrypt), CHARSET);
    }

    public static String encryptString(Cipher cipher, String strToEncrypt)
            throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        return encryptToBase64(cipher, strToEncrypt.getBytes(CHARSET));
    }

    public static String encryptToBase64(Cipher cipher, byte[] dataToEncrypt)
            throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        return Base64.encodeToString(cipher.doFinal(dataToEncrypt), Base64.NO_WRAP);
    }

}
