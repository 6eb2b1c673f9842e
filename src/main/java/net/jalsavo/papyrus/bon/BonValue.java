/*
 * Holds one BON node whose data is a String, a BonArray or a BonMap, and converts between such
 * trees and plain Java objects. fromNative walks ArrayList and HashMap input recursively into
 * BonArray and BonMap; toNative walks back. The is* checks drive the to* accessors, toString and
 * the inner JSON writer, each of which yields null, or the literal null in JSON, for data of
 * another kind.
 */
package net.jalsavo.papyrus.bon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//////////////////////////////////////////////////////////////////////////
public final class BonValue {

    /**
     * Any object can be stored through the constructor; only String, BonArray and BonMap are
     * recognized by the checks below, and anything else, including null, counts as none of them.
     */
    private Object mData;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public BonValue(Object data) {
        mData = data;
    }

    /**
     * Builds a tree from parser output: String, ArrayList and HashMap are converted recursively,
     * and any other object, including null, becomes an empty-string value rather than null, so
     * every element and entry gets a non-null BonValue.
     */
    public static BonValue fromNative(Object nativeValue) {
        if (nativeValue instanceof String) {
            return new BonValue(nativeValue);
        }
        else if (nativeValue instanceof ArrayList) {
            BonArray bonArray = new BonArray();
            for (Object element : (ArrayList)nativeValue) {
                bonArray.add(fromNative(element));
            }
            return new BonValue(bonArray);
        }
        else if (nativeValue instanceof HashMap) {
            BonMap bonMap = new BonMap();
            Set<Map.Entry<Object, Object>> entrySet = ((HashMap)nativeValue).entrySet();
            for (Map.Entry<Object, Object> entry : entrySet) {
                // Entries whose key is not a String are dropped; for example a map holding "a" and
                // the Integer 1 as keys keeps only "a".
                if (entry.getKey() instanceof String) {
                    bonMap.put((String)entry.getKey(), fromNative(entry.getValue()));
                }
            }
            return new BonValue(bonMap);
        }
        return new BonValue("");
    }

    //////////////////////////////////////////////////////////////////////////
    // 데이터 얻기
    //////////////////////////////////////////////////////////////////////////
    public Object getData() {
        return mData;
    }

    //////////////////////////////////////////////////////////////////////////
    // 데이터 판단
    //////////////////////////////////////////////////////////////////////////
    public boolean isArray() {
        return (mData instanceof BonArray);
    }

    public boolean isMap() {
        return (mData instanceof BonMap);
    }

    public boolean isString() {
        return (mData instanceof String);
    }

    //////////////////////////////////////////////////////////////////////////
    // 간단한 타입 변환
    //////////////////////////////////////////////////////////////////////////
    public BonArray toArray() {
        // Returns null, not an empty array, when the data is a string or a map.
        return isArray() ? (BonArray)mData : null;
    }

    //////////////////////////////////////////////////////////////////////////
    // JSON 빌더
    //////////////////////////////////////////////////////////////////////////
    private class JSONBuilder {

        /**
         * Accumulates output across the recursive appendValue calls; toJSON makes a fresh builder
         * per call.
         */
        private StringBuilder sb = new StringBuilder();

        private void appendRaw(char str) {
            sb.append(str);
        }

        private void appendRaw(String str) {
            sb.append(str);
        }

        /**
         * Wraps the text in double quotes and escapes only the quote, the backslash and the b, f,
         * n, r and t controls; every other character, including other control characters and
         * non-ASCII, is copied as is, so a tab becomes a backslash followed by t.
         */
        public void appendText(String str) {
            int ch;
            String escaped;

            appendRaw("\"");
            for (int i = 0; i<str.length(); i++) {
                ch = str.charAt(i);
                switch (ch) {
                    case '"':  escaped = "\\\""; break;
                    case '\\': escaped = "\\\\"; break;
                    case '\b': escaped = "\\b";  break;
                    case '\f': escaped = "\\f";  break;
                    case '\n': escaped = "\\n";  break;
                    case '\r': escaped = "\\r";  break;
                    case '\t': escaped = "\\t";  break;
                    default:
                        escaped = null;
                        break;
                }
                if (escaped != null)
                    appendRaw(escaped);
                else
                    appendRaw((char)ch);
            }
            appendRaw("\"");
        }

        public void appendValue(BonValue value) {
            // Map keys come out in HashMap iteration order, which is not sorted and can differ
            // between maps holding the same entries.
            if (value.isMap()) {
                appendRaw("{");

                BonMap dict = value.toMap();
                Iterator<String> keys = dict.keyIterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    appendText(key);
                    appendRaw(":");
                    appendValue(dict.get(key));
                    // A comma is written only when another key follows, so there is no trailing
                    // comma and an empty map yields {}.
                    if (keys.hasNext())
                        appendRaw(",");
                }

                appendRaw("}");
            }
            else if (value.isArray()) {
                appendRaw("[");

                BonArray array = value.toArray();
                for (int i = 0; i < array.size(); i++) {
                    appendValue(array.get(i));
                    // Same separator rule as for maps: an array of "x" and "y" gives ["x","y"], an
                    // empty one [].
                    if (i < array.size() - 1) {
                        appendRaw(",");
                    }
                }

                appendRaw("]");
            }
            else if (value.isString()) {
                appendText(value.toString());
            }
            else {
                // Data that is none of the three kinds, such as null, is written as the JSON
                // literal null.
                appendRaw("null");
            }
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    /**
     * Example: a map holding key a with an array containing the string x serializes as
     * {"a":["x"]}.
     */
    public String toJSON() {
        JSONBuilder builder = new JSONBuilder();
        builder.appendValue(this);
        return builder.toString();
    }

    //////////////////////////////////////////////////////////////////////////
    // 변환
    //////////////////////////////////////////////////////////////////////////
    public BonMap toMap() {
        return isMap() ? (BonMap)mData : null;
    }

    /**
     * Reverses fromNative, rebuilding arrays and maps into fresh ArrayList and HashMap objects and
     * returning a string as the same object; since fromNative turns unrecognized input into an
     * empty string, a round trip yields "" rather than the original object.
     */
    public Object toNative() { // String, ArrayList, HashMap 중 하나, 그 외에는 null이다.
        if (isString()) {
            return mData;
        }
        else if (isArray()) {
            ArrayList<Object> objects = new ArrayList<>();
            ArrayList<BonValue> values = toArray().values();
            for (int i=0; i<values.size(); i++) {
                BonValue value = values.get(i);
                objects.add(value.toNative());
            }
            return objects;
        }
        else if (isMap()) {
            HashMap<Object, Object> objects = new HashMap<>();
            BonMap valueMap = toMap();
            Iterator<String> keys = valueMap.keyIterator();
            while (keys.hasNext()) {
                String key = keys.next();
                BonValue value = valueMap.get(key);
                objects.put(key, value.toNative());
            }
            return objects;
        }
        return null;
    }

    @Override
    public String toString() {
        // Returns null for arrays and maps, which is what lets BonMap.getStringForKey and its
        // typed getters treat non-string values as missing.
        return isString() ? (String)mData : null;
    }
}
