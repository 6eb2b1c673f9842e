/*
 * Stores string settings for an action and reads them back typed, as URLs, booleans, dates,
 * numbers, locales, parameter maps, time intervals or comma-separated lists. Every typed getter
 * goes through valueForProperty, which first prepends the optional prefix. Setting a prefix
 * therefore scopes all reads to keys that start with it. Writes store the key exactly as given,
 * without the prefix. An absent key yields null, the caller's default, zero or an empty map,
 * depending on the getter.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusActionParams {
    protected HashMap<String, String> mExtraDict;

    private String mPrefix;
    private DisplayUnit mDisplayUnit;

    public PapyrusActionParams() {
        mExtraDict = new HashMap<String, String>();
    }

    public String valueForProperty(String inKey) {
        String key = getActualProperty(inKey);
        String value = mExtraDict.get(key);
        // The value comes back unchanged, so the result is null when the key is absent or was
        // stored with a null value.
        return (value != null) ? value : null;
    }

    public String valueForProperty(String inKey, String defaultValue) {
        String value = valueForProperty(inKey);
        return (value != null) ? value : defaultValue;
    }

    public Uri URLForProperty(String key) {
        String value = valueForProperty(key);
        return (value != null) ? URLUtils.getURLWithString(value) : null;
    }

    public boolean boolValueForProperty(String key, boolean defaultValue) {
        String value = valueForProperty(key);
        return (value != null) ? PapyrusObject.boolForValue(value) : defaultValue;
    }

    public Date dateForProperty(String key) {
        String value = valueForProperty(key);
        if (value != null) {
            // The pattern and locale keys are read through the prefix as well, so with prefix "x-"
            // the pattern comes from "x-date-format".
            String dateFormat = valueForProperty("date-format", "yyyy-MM-dd");
            Locale dateLocale = localeForProperty("date-locale");
            if (dateLocale == null) {
                dateLocale = Locale.getDefault();
            }
            DateFormat df = new SimpleDateFormat(dateFormat, dateLocale);
            Date date = null;
            try {
                // SimpleDateFormat parses from the start of the string, so text trailing after a
                // valid date does not make the parse fail.
                date = df.parse(value);
            } catch (Exception ex) {
                // unparsable dates yield null
            }
            return date;
        }
        return null;
    }

    public float floatValueForProperty(String key, float defaultValue) {
        String value = valueForProperty(key);
        return (value != null) ? PapyrusObject.floatForValue(value) : defaultValue;
    }

    public String getActualProperty(String key) {
        // With prefix "ad-" and key "vendor", the lookup key becomes "ad-vendor".
        return (mPrefix != null) ?
                String.format("%s%s", mPrefix, key) :
                key;
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    public String getPrefix() {
        return mPrefix;
    }

    /**
     * With a prefix, only keys beginning with it are returned, and the prefix is kept in each
     * returned key; without one, every key is returned. The order follows the HashMap and is
     * unspecified.
     */
    public ArrayList<String> getProperties() {
        ArrayList<String> props = null;
        if (mPrefix != null) {
            props = new ArrayList<String>();
            for (String key : mExtraDict.keySet()) {
                if (key.indexOf(mPrefix) == 0) {
                    props.add(key);
                }
            }
        } else {
            props = new ArrayList<String>(mExtraDict.keySet());
        }
        return props;
    }

    /**
     * Each key is looked up through the prefix, and the method stops at the first non-null value;
     * an empty list returns false.
     */
    public boolean hasValueForProperties(ArrayList<String> props) {
        for (String key : props) {
            String value = valueForProperty(key);
            if (value != null) {
                return true;
            }
        }
        return false;
    }

    public int intValueForProperty(String key, int defaultValue) {
        String value = valueForProperty(key);
        return (value != null) ? PapyrusObject.intForValue(value) : defaultValue;
    }

    public Locale localeForProperty(String key) {
        Locale locale = null;

        String lang = valueForProperty(key);
        if (lang != null) {
            // Only a value with exactly two parts, such as "en_US", yields a locale; "en" or
            // "en_US_POSIX" give null.
            String[] tokens = lang.split("_");
            if (tokens.length == 2) {
                locale = new Locale(tokens[0], tokens[1]);
            }
        }

        return locale;
    }

    public HashMap<String, Object> paramsForProperty(String key) {
        String value = valueForProperty(key);
        return (value != null) ? BKString.toParams(value) : new HashMap<String, Object>();
    }

    public void setDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnit = displayUnit;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    /**
     * Unlike the reads, the key is not prefixed here, so callers pass the full key.
     */
    public void setValueForProperty(String key, String value) {
        mExtraDict.put(key, value);
    }

    public long timeIntervalForProperty(String key) {
        String value = valueForProperty(key);
        // An absent key gives 0 rather than a default chosen by the caller.
        return (value != null) ? BKString.toTimeInterval(value) : 0L;
    }

    /**
     * For example " a, ,b " gives [a, b]; an absent key gives null rather than an empty list.
     */
    public ArrayList<String> valuesForProperty(String key) {
        ArrayList<String> list = null;

        String value = valueForProperty(key);
        if (value != null) {
            list = new ArrayList<String>();
            String[] tokens = value.split(",");
            for (String token : tokens) {
                String element = token.trim();
                if (element.length() > 0) {
                    list.add(element);
                }
            }
        }

        return list;
    }
}
