/*
 * Keeps header pairs in a LinkedHashMap, so they stay in insertion order. Callers fill in pairs
 * through the live map that getKeyValueMap returns.
 */
package com.galsario.fulong.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra HTTP headers sent with every request, each as its own header and all together on one line.
 */
public class FulongCustomHttpHeader {
    private final Map<String, String> keyValueMap = new LinkedHashMap<>();

    public Map<String, String> getKeyValueMap() {
        return keyValueMap;
    }

    /**
     * The headers as "name=value" pairs joined by "; ".
     */
    public String toSingleLineString() {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
            // A separator goes only between entries. {a=1, b=2} gives "a=1; b=2", and an empty map
            // gives an empty string.
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
