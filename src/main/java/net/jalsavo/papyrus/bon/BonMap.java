/*
 * Wraps a HashMap of string keys to BonValue nodes and reads entries back as typed values. Every
 * typed getter goes through getStringForKey or a BonValue conversion, so a missing key and a value
 * of the wrong kind both yield null, false, 0 or the given default. Mutators act directly on the
 * one backing map.
 */
package net.jalsavo.papyrus.bon;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

//////////////////////////////////////////////////////////////////////////
public final class BonMap {

    private final HashMap<String, BonValue> mValueMap;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public BonMap() {
        mValueMap = new HashMap<>();
    }

    /**
     * Copies the entries of valueMap into a fresh map, so later puts or removes on either map do
     * not affect the other; the BonValue objects themselves are shared.
     */
    public BonMap(HashMap<String, BonValue> valueMap) {
        mValueMap = new HashMap<>();
        mValueMap.putAll(valueMap);
    }

    //////////////////////////////////////////////////////////////////////////
    // HashMap 처리
    //////////////////////////////////////////////////////////////////////////
    public boolean getBoolForKey(String key) {
        String string = getStringForKey(key);
        // Only the exact lowercase string "yes" counts as true; "YES", "true", a map or array
        // value, or a missing key all give false.
        return string != null && string.equals("yes");
    }

    /**
     * Unlike the one-argument form, falls back to defaultValue unless the string is exactly "yes"
     * or "no"; for example "maybe" with defaultValue true returns true.
     */
    public boolean getBoolForKey(String key, boolean defaultValue) {
        String string = getStringForKey(key);
        if (string != null) {
            if (string.equals("yes"))
                return true;
            else if (string.equals("no"))
                return false;
        }

        return defaultValue;
    }

    public void clear() {
        mValueMap.clear();
    }

    public BonValue get(String key) {
        return mValueMap.get(key);
    }

    public BonArray getArrayForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toArray() : null;
    }

    /**
     * Reads the string as whole seconds since the epoch and scales it to milliseconds, so "1500"
     * becomes new Date(1500000). A missing or non-string value gives null, and non-numeric text
     * throws NumberFormatException from Long.parseLong.
     */
    public Date getDateForKey(String key) {
        Date date = null;
        String string = getStringForKey(key);

        if (string != null) {
            long millis = 0;
            // An empty string skips parsing and leaves millis at 0, the epoch itself.
            if (string.length() > 0)
                millis = Long.parseLong(string);

            date = new Date(millis * 1000);
        }

        return date;
    }

    /**
     * Missing or non-string values give 0, but a present string must be a decimal int or
     * Integer.parseInt throws NumberFormatException; unlike getDateForKey, an empty string throws
     * too.
     */
    public int getIntForKey(String key) {
        int intValue = 0;

        String string = getStringForKey(key);
        if (string != null)
            intValue = Integer.parseInt(string);

        return intValue;
    }

    public BonMap getMapForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toMap() : null;
    }

    public String getStringForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toString() : null;
    }

    public boolean hasKey(String key) {
        // Tests the stored value rather than calling containsKey, so a key explicitly put with a
        // null value reports false.
        return mValueMap.get(key) != null;
    }

    public Iterator<String> keyIterator() {
        return mValueMap.keySet().iterator();
    }

    /**
     * Returns the HashMap's live key view: removing through it removes entries here, and a put or
     * remove while iterating keyIterator fails fast with ConcurrentModificationException.
     */
    public Set<String> keySet() {
        return mValueMap.keySet();
    }
    public void put(String key, BonValue value) {
        mValueMap.put(key, value);
    }

    public void remove(String key) {
        mValueMap.remove(key);
    }

    public int size() {
        return mValueMap.size();
    }

    @SuppressWarnings("unused")
    public HashMap<String, BonValue> toMap() {
        // Hands out the backing map itself, not a copy, so changes made through it show up in this
        // BonMap.
        return mValueMap;
    }
}
