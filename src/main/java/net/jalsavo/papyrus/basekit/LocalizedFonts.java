/*
 * Reads font and colour settings from the Fonts.json resource into a nested map that is loaded
 * once and shared through getLocalizedFonts. Each lookup builds a slash-separated path such as
 * section/key/fontName. Most resolve it in getObjectAtPath, which descends one map level per
 * segment, and the getters then convert or test the value found.
 */
package net.jalsavo.papyrus.basekit;

import android.util.Log;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizedFonts {

    private static LocalizedFonts sLocalizedFonts = null;
    private HashMap<String, Object> mDict;

    private LocalizedFonts(InputStream is) {
        // The parsed result is cast to a map, so the resource should hold a top-level object.
        mDict = (HashMap<String, Object>)BKJsonParser.parseStream(is);
    }

    public static LocalizedFonts getLocalizedFonts() {
        // The instance is made on the first call. While the resource stream is missing, null is
        // returned and the next call tries again.
        if(sLocalizedFonts == null) {
            InputStream is = BKFileManager.getResourceStreamWithName("Fonts.json");

            if(is != null) {
                sLocalizedFonts = new LocalizedFonts(is);
            }
        }

        return sLocalizedFonts;
    }

    public String getFontName(String section, String key) {
        return (String)BKHashMap.getObjectAtPath(mDict, section + "/" + key + "/fontName");
    }

    public Integer getFontSize(String section, String key) {
        Integer value = null;
        Object rawData;

        // Tablets read "fontSize-p" and other devices "fontSize-f", falling back to plain
        // "fontSize". On a phone, section "Title" and key "Body" try Title/Body/fontSize-f and
        // then Title/Body/fontSize.
        if (BaseKit.isTablet()) {
            rawData = getObjectAtPath(section + "/" + key + "/fontSize-p");
        } else {
            rawData = getObjectAtPath(section + "/" + key + "/fontSize-f");
        }

        if (rawData == null) {
            rawData = getObjectAtPath(section + "/" + key + "/fontSize");
        }

        if (rawData != null) {
            Log.e("value", ">>> " + rawData);
            // A value that doesn't parse leaves the result null, the same as a missing key.
            try {
                // Fonts.json is read as BON, whose leaves are text. The number is truncated toward
                // zero, e.g. "14.7" becomes 14.
                value = (int)Double.parseDouble(rawData.toString());
            } catch (NumberFormatException e) {

            }
        }

        return value;
    }

    public String getHighlightColor(String section, String key) {
        // The value is cast to String, so it must be text or absent.
        return (String)getObjectAtPath(section + "/" + key + "/highlightColor");
    }

    public String getTextColor(String section, String key) {
        return (String)getObjectAtPath(section + "/" + key + "/textColor");
    }

    public String getSelectedColor(String section, String key) {
        return (String)getObjectAtPath(section + "/" + key + "/selectedColor");
    }

    public boolean getBoolValueAtPath(String keyPath) {
        return getBoolValueAtPath(keyPath, false);
    }

    public boolean getBoolValueAtPath(String keyPath, boolean defaultValue) {
        boolean boolValue = defaultValue;
        Object rawData = getObjectAtPath(keyPath);

        // Only "yes" and "no", in any case, change the result; "true" or a number keeps
        // defaultValue.
        if (rawData != null && (rawData instanceof String)) {
            String stringValue = (String) rawData;

            if (stringValue.equalsIgnoreCase("yes")) {
                boolValue = true;
            } else if (stringValue.equalsIgnoreCase("no")) {
                boolValue = false;
            }
        }

        return boolValue;
    }

    public float getFloatValueAtPath(String keyPath) {
        float floatValue = 0;
        Object rawData = getObjectAtPath(keyPath);

        if (rawData != null && (rawData instanceof Number)) {
            Number numberValue = (Number) rawData;
            floatValue = numberValue.floatValue();
        }

        return floatValue;
    }

    public int getIntValueAtPath(String keyPath) {
        int intValue = 0;
        String stringValue = getStringAtPath(keyPath);

        if (stringValue != null && stringValue.length() > 0) {
            // Missing or empty text gives 0, but text such as "12.5" makes parseInt throw
            // NumberFormatException to the caller.
            intValue = Integer.parseInt(stringValue);
        }

        return intValue;
    }

    public JSONObject getDictionaryAtPath(String keyPath) {
        JSONObject dictionary = null;
        Object rawData = getObjectAtPath(keyPath);

        // A plain Map is wrapped in a new JSONObject, so callers get an org.json type for either
        // form.
        if (rawData instanceof JSONObject) {
            dictionary = (JSONObject) rawData;
        } else if (rawData instanceof Map) {
            dictionary = new JSONObject((Map<?, ?>) rawData);
        }

        return dictionary;
    }

    public JSONArray getArrayAtPath(String keyPath) {
        JSONArray array = null;
        Object rawData = getObjectAtPath(keyPath);

        if (rawData instanceof JSONArray) {
            array = (JSONArray) rawData;
        } else if (rawData instanceof Collection) {
            array = new JSONArray((Collection<?>) rawData);
        }

        return array;
    }

    public String getStringAtPath(String keyPath) {
        String str = null;
        Object rawData = getObjectAtPath(keyPath);

        if (rawData instanceof String) {
            str = (String) rawData;
        }

        return str;
    }

    public Object getObjectAtPath(String keyPath) {
        Object object = null;
        // "Title/Body/fontName" splits into three keys: the first two descend through nested maps
        // and the last is read with get. A one-segment path reads mDict directly.
        String[] keyArray = keyPath.split("/");

        try {
            HashMap<String, Object> dictionary = mDict;

            for (int i = 0; i < keyArray.length; i++) {
                String key = keyArray[i];

                if (i == keyArray.length - 1) {
                    object = dictionary.get(key);
                } else {
                    dictionary = BKHashMap.getDictionaryForKey(dictionary, key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }



}
