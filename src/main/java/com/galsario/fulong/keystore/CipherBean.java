/*
 * Pairs a key with its alias "method,index". A bean is built from a full "method,index,key" config
 * line, or from an alias/key pair read back from the key store. toConfigString yields exactly the
 * alias form the entry constructor parses, which lets keys be stored under that alias and later
 * rebuilt. The factory returns null on any parse failure.
 */
package com.galsario.fulong.keystore;

import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cipher bean with serial formatter
 */
public class CipherBean {
    private static final Logger log = LoggerFactory.getLogger("ST-Fulong");

    private String method;
    private Integer index;
    private String key;
    /**
     * No code shown here assigns this field, so every bean reports the same transformation.
     */
    private String algorithm = "AES/ECB/PKCS7Padding";

    public String getAlgorithm() {
        return algorithm;
    }

    public Integer getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    /**
     * Leaves out the key and the algorithm. For example, method "aes" and index 3 give "aes,3".
     */
    public String toConfigString() {
        if (!isValid()) {
            return null;
        }
        return method + "," + index;
    }

    public String getMethod() {
        return method;
    }

    /**
     * A bean needs a non-empty method, a non-empty key and an index before it can be stored or
     * turned into config text.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(method)) {
            return false;
        }

        if (TextUtils.isEmpty(key)) {
            return false;
        }

        if (index == null) {
            return false;
        }

        return true;
    }

    @Override
    public String
    toString() {
        return "FulongCipherBean{" +
                "method='" + method + '\'' +
                ", index=" + index +
                ", key='" + key + '\'' +
                ", algorithm='" + algorithm + '\'' +
                '}';
    }

    /**
     * A null source throws. An empty source leaves every field null. Example: "a,1,k" gives method
     * a, index 1, key k. Items past the third are ignored. split drops trailing empty items, so
     * "a,1," yields two items and sets no field. A non-numeric index throws NumberFormatException,
     * which the factory catches.
     */
    private CipherBean(String source) throws PatternSyntaxException {
        if (source == null) throw new IllegalArgumentException();
        if (TextUtils.isEmpty(source)) {
            return;
        }

        String[] items = source.split(",");
        if (items != null && items.length > 2) {
            method = items[0];
            index = Integer.valueOf(items[1]);
            key = items[2];
        }
    }

    /**
     * The key is always taken from the value, even when the alias is empty or cannot be parsed.
     */
    private CipherBean(AbstractMap.SimpleEntry<String, String> entry) throws PatternSyntaxException {
        if (entry == null) throw new IllegalArgumentException();
        key = entry.getValue();

        String alias = entry.getKey();
        if (TextUtils.isEmpty(alias)) {
            return;
        }

        String[] items = alias.split(",");

        if (items != null && items.length > 1) {
            method = items[0];
            index = Integer.valueOf(items[1]);
        }
    }

    /**
     * Both methods turn any exception, including a null argument, into a logged null result.
     */
    public static class CipherBeanFactory {
        public CipherBeanFactory() {
        }

        public CipherBean parse(String source) {
            try {
                return new CipherBean(source);
            } catch (Exception e) {
                log.error("Exception\n", e);
            }

            return null;
        }

        public CipherBean fromEntry(AbstractMap.SimpleEntry<String, String> entry) {
            try {
                return new CipherBean(entry);
            } catch (Exception e) {
                log.error("Exception\n", e);
            }

            return null;
        }
    }
}
