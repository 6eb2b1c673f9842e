package net.jalsavo.papyrus.sbml;

import java.util.HashMap;
import java.util.Iterator;

/**
 * String-to-string property map over a private HashMap. Lookups substitute a value for a missing
 * key: an empty string for get, 0 for getFloat, or the default the caller supplies.
 */
public class PropMap {

    private final HashMap<String, String> mMap = new HashMap<String, String>();

    public PropMap() {

    }

    public PropMap(HashMap<String, String> map) {
        // putAll copies the entries, so later changes to the passed map do not reach this one.
        mMap.putAll(map);
    }

    public String get(String key) {
        String value = mMap.get(key);
        // Covers both absent keys and keys mapped to null.
        if (value == null) {
            value = "";
        }
        return value;
    }

    public String get(String key, String defaultValue) {
        String value = mMap.get(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public float getFloat(String key) {
        String value = mMap.get(key);
        if (value == null) {
            return 0;
        }
        // Float.parseFloat throws NumberFormatException on text that is not a number: "1.5" gives
        // 1.5f, but "" throws.
        return Float.parseFloat(value);
    }

    public float getFloat(String key, float defaultValue) {
        String value = mMap.get(key);
        if (value == null) {
            return defaultValue;
        }
        return Float.parseFloat(value);
    }

    public Iterator<String> keyIterator() {
        return mMap.keySet().iterator();
    }

    public void put(String key, String value) {
        mMap.put(key, value);
    }

    public void putAll(HashMap<String, String> map) {
        mMap.putAll(map);
    }

}
