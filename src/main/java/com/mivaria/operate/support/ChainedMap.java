package com.mivaria.operate.support;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A HashMap filled by chained calls; it keeps the order of insertion.
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * Each entry formatted with entryFormat (key, then value), joined by separator, e.g.
     * string("%s=%s", "\n").
     */
    public String string(String entryFormat, String separator) {
        StringBuilder text = new StringBuilder();
        String sep = "";
        for (Map.Entry<K, V> entry : entrySet()) {
            text.append(sep).append(String.format(entryFormat, entry.getKey(), entry.getValue()));
            // The separator goes before every entry but the first, so there is none at either end;
            // an empty map gives "".
            sep = separator;
        }
        return text.toString();
    }
}
