/*
 * Static helpers read typed values out of string-keyed maps, converting loosely typed entries on
 * the way. Each getter first fetches the raw entry through getObjectForKey, which tolerates a null
 * map or key. It then accepts the wanted type directly or parses its String form, and otherwise
 * falls back to null, zero, false or a caller-given default. Other helpers merge maps with key
 * prefixes, walk nested maps by a slash path, and save or load a whole map with Java object
 * serialization.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class BKHashMap
{
    /**
     * Only a Boolean or the exact string "yes" gives true. "YES", "true" or "1" give false, as do
     * a missing key and any other type.
     */
    public static boolean getBoolForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Boolean)
        {
            return ((boolean)value);
        }
        else if (value instanceof String)
        {
            return (value.equals("yes") ? true : false);
        }
        return false;
    }
    
    /**
     * Unlike the one-argument form, the default is used only when the entry is neither a Boolean
     * nor a String. Any String other than "yes" still returns false rather than the default.
     */
    public static boolean getBoolForKey(HashMap<String,?> map, String key, boolean defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Boolean)
        {
            return ((boolean)value);
        }
        else if (value instanceof String)
        {
            return (value.equals("yes") ? true : false);
        }
        return defaultValue;
    }

    /**
     * Numbers and numeric strings are taken as seconds and scaled to milliseconds, so 90 or "90"
     * becomes a Date 90000 ms after the epoch. A string Long.parseLong rejects, such as "12.5",
     * falls through to null.
     */
    public static Date getDateForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Date)
        {
            return (Date)value;
        }
        else if (value instanceof Number)
        {
            return (new Date(((Number)value).longValue() * 1000L));
        }
        else if (value instanceof String)
        {
            try
            {
                return (new Date(Long.parseLong((String)value) * 1000L));
            }
            catch (Exception ex) {}
        }
        return null;
    }
    
    /**
     * Same conversion as above, but returns defaultValue for a missing entry, another type, or a
     * string Long.parseLong rejects.
     */
    public static Date getDateForKey(HashMap<String,?> map, String key, Date defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Date)
        {
            return (Date)value;
        }
        else if (value instanceof Number)
        {
            return (new Date(((Number)value).longValue() * 1000L));
        }
        else if (value instanceof String)
        {
            try
            {
                return (new Date(Long.parseLong((String)value) * 1000L));
            }
            catch (Exception ex) {}
        }
        return defaultValue;
    }

    public static String getDigitsForKey(HashMap<String, ?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof String)
        {
            // Keeps only digits and dots, so "$1,234.50" becomes "1234.50". A string with none of
            // them yields an empty string, not null.
            return (((String)value).replaceAll("[^\\.0123456789]", ""));
        }
        return null;
    }
    
    public static String getDigitsForKey(HashMap<String,?> map, String key, String defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof String)
        {
            return (((String)value).replaceAll("[^\\.0123456789]", ""));
        }
        return defaultValue;
    }

    /**
     * Number entries are narrowed with floatValue. A string Float.parseFloat rejects gives 0.0f,
     * as do the other non-matching cases, so a stored zero and a missing key look the same.
     */
    public static float getFloatForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Number)
        {
            return (((Number)value).floatValue());
        }
        else if (value instanceof String)
        {
            try
            {
                return (Float.parseFloat((String)value));
            }
            catch (Exception ex) {}
        }
        return 0.0f;
    }
    
    /**
     * Every failing path, including a bad string, returns defaultValue.
     */
    public static float getFloatForKey(HashMap<String,?> map, String key, float defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Number)
        {
            return (((Number)value).floatValue());
        }
        else if (value instanceof String)
        {
            try
            {
                return (Float.parseFloat((String)value));
            }
            catch (Exception ex)
            {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A Number is truncated by intValue, so 3.9 gives 3. The string "3.9", however, is rejected by
     * Integer.parseInt and gives 0.
     */
    public static int getIntegerForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Number)
        {
            return (((Number)value).intValue());
        }
        else if (value instanceof String)
        {
            try
            {
                return (Integer.parseInt((String)value));
            }
            catch (Exception ex) {}
        }
        return 0;
    }
    
    /**
     * Same conversion as above, with defaultValue in place of 0 on every failing path.
     */
    public static int getIntegerForKey(HashMap<String,?> map, String key, int defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Number)
        {
            return (((Number)value).intValue());
        }
        else if (value instanceof String)
        {
            try
            {
                return (Integer.parseInt((String)value));
            }
            catch (Exception ex)
            {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A stored Number is returned as it is, while a string is always parsed as a Double. So "7"
     * comes back as 7.0 rather than as an Integer.
     */
    public static Number getNumberForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Number)
        {
            return (Number)value;
        }
        else if (value instanceof String)
        {
            try
            {
                return (Double.parseDouble((String)value));
            }
            catch (Exception ex) {}
        }
        return null;
    }
    
    public static Number getNumberForKey(HashMap<String,?> map, String key, Number defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Number)
        {
            return (Number)value;
        }
        else if (value instanceof String)
        {
            try
            {
                return (Double.parseDouble((String)value));
            }
            catch (Exception ex) {}
        }
        return defaultValue;
    }

    /**
     * This overload returns java.net.URL and builds one from a string. It uses defaultValue when
     * the URL constructor throws or the entry is some other type.
     */
    public static URL getURLForKey(HashMap<String,?> map, String key, URL defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof URL)
        {
            return (URL)value;
        }
        else if (value instanceof String)
        {
            try
            {
                return (new URL((String)value));
            }
            catch (Exception ex) {}
        }
        return defaultValue;
    }
    
    /**
     * Unlike the overload with a default, this one yields an android.net.Uri, and null when
     * nothing matches.
     */
    public static Uri getURLForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof Uri)
        {
            return (Uri)value;
        }
        else if (value instanceof String)
        {
            try
            {
                return (Uri.parse((String)value));
            }
            catch (Exception ex) {}
        }
        return null;
    }

    /**
     * Only string entries are converted, through BKString.toParams. Anything else gives a new
     * empty map on each call, never null.
     */
    public static <T> HashMap<String,T> getParamsForKey(HashMap<String, ?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof String)
        {
            return (BKString.toParams((String)value));
        }
        return new HashMap<String, T>();
    }
    
    public static <T> HashMap<String,T> getParamsForKey(HashMap<String, ?> map, String key, HashMap<String,T> defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof String)
        {
            return (BKString.toParams((String)value));
        }
        return defaultValue;
    }

    /**
     * Returns the entry only when it is a String. A number stored under the key gives null, not
     * its text.
     */
    public static String getStringForKey(HashMap<String, ?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof String)
        {
            return (String)value;
        }
        return null;
    }
    
    /**
     * For an element of a parsed list, which comes as an Object: null unless it is a map.
     */
    @SuppressWarnings("unchecked")
    public static String getStringForKey(Object map, String key)
    {
        return (map instanceof HashMap) ? getStringForKey((HashMap<String, ?>)map, key) : null;
    }

    public static String getStringForKey(HashMap<String,?> map, String key, String defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof String)
        {
            return (String)value;
        }
        return defaultValue;
    }

    /**
     * A string entry is split at commas by BKString, and each piece is trimmed; pieces left empty
     * are dropped. The result is a fresh list of Strings, so the unchecked cast means T should be
     * String. Non-string entries give null.
     */
    public static <T> ArrayList<T> getValuesForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof String)
        {
            ArrayList<T> values = new ArrayList<T>();
            for (String component : BKString.getComponentsSeparatedByString((String)value, ","))
            {
                component = BKString.getStringByTrimmingWhitespaces(component);
                if (component.length() > 0)
                {
                    values.add((T)component);
                }
            }
            return values;
        }
        return null;
    }
    
    public static <T> ArrayList<T> getValuesForKey(HashMap<String,?> map, String key, ArrayList<T> defaultValue)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof String)
        {
            ArrayList<T> values = new ArrayList<T>();
            for (String component : BKString.getComponentsSeparatedByString((String)value, ","))
            {
                component = BKString.getStringByTrimmingWhitespaces(component);
                if (component.length() > 0)
                {
                    values.add((T)component);
                }
            }
            return values;
        }
        return defaultValue;
    }

    /**
     * Copies every entry of b into a with prefix placed before its key, so prefix "user." and key
     * "id" store under "user.id". Existing keys in a are overwritten and b is left unchanged. The
     * prefixed copy is built first and then merged with one putAll.
     */
    public static <T> void addEntriesFromDictionary(HashMap<String,T> a, HashMap<String,T> b, String prefix)
    {
        HashMap<String,T> _b = new HashMap<String,T>(b.size());
        Iterator<String> it = b.keySet().iterator();
        while (it.hasNext())
        {
            String key = it.next();
            _b.put(String.format("%s%s", prefix, key), b.get(key));
        }
        a.putAll(_b);
    }
    
    /**
     * Only an ArrayList is returned, cast without checking its element type. Other list classes
     * and other types give null.
     */
    public static <T> ArrayList<T> getArrayForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof ArrayList)
        {
            return (ArrayList<T>)value;
        }
        return null;
    }
    
    /**
     * Returns a new map holding a's entries overlaid by b's, so b wins on shared keys. Neither
     * argument is modified.
     */
    public static <T> HashMap<String,T> getDictionaryByAddingEntriesFromDictionary(HashMap<String,T> a, HashMap<String,T> b)
    {
        HashMap<String,T> _a = new HashMap<String,T>(a);
        _a.putAll(b);
        return _a;
    }
    
    /**
     * Returns the entry only if it is a HashMap, cast without checking its key or value types;
     * otherwise null.
     */
    public static <T> HashMap<String,T> getDictionaryForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof HashMap<?, ?>)
        {
            return (HashMap<String,T>)value;
        }
        return null;
    }
    
    /**
     * Reads a map written by writeDictionaryToFile with Java serialization. Any failure, such as a
     * missing file, an unknown class or an I/O error, and also a null object, yields a new empty
     * map instead of null. Callers therefore can't tell a missing file from an empty one.
     */
    @SuppressWarnings("unchecked")
	public static <T> HashMap<String,T> getDictionaryWithContentsOfFile(String path)
    {
        try
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try
            {
                fis = new FileInputStream(path);
                ois = new ObjectInputStream(fis);
                HashMap<String,T> dictionary = (HashMap<String,T>)ois.readObject();
                ois.close();
                if (dictionary != null)
                {
                    return dictionary;
                }
            }
            finally
            {
                // The nested finally blocks make sure the file stream is closed even if closing
                // the object stream throws.
                try
                {
                    if (ois != null)
                    {
                        ois.close();
                    }
                }
                finally
                {
                    if (fis != null)
                    {
                        fis.close();
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        return new HashMap<String,T>();
    }
    
    /**
     * Walks nested maps one slash-separated component at a time: for "a/b/c" it reads a, then b
     * inside it, and returns c's value. It returns null as soon as a component is missing or a
     * non-final step is not a HashMap. Because String.split drops trailing empty strings, "a/"
     * behaves like "a", and a leading slash looks up an empty key first.
     */
    public static Object getObjectAtPath(HashMap<String, ?> map, String path)
    {
        String[] components = path.split("/");
        for (int i = 0; i < components.length; i++)
        {
            Object value = map.get(components[i]);
            if (value == null)
            {
                return null;
            }
            
            if (i == (components.length - 1))
            {
                return value;
            }
            
            if (!(value instanceof HashMap))
            {
                return null;
            }

            map = (HashMap<String, ?>)value;
        }
        // Reached only when split yields no components, as for the path "/".
        return null;
    }
    
    /**
     * Shared entry point for every getter: a null map or key gives null instead of throwing. A key
     * that maps to null is indistinguishable from an absent key.
     */
    @SuppressWarnings("unchecked")
    public static <T> Object getObjectForKey(HashMap<String,?> map, String key)
    {
        if ((map != null) && (key != null))
        {
            return ((HashMap<String,T>)map).get(key);
        }
        return null;
    }
    
    /**
     * Never returns null: entries that are not an ArrayList give the shared BKArrayList.EMPTY, the
     * same instance for every caller.
     */
    public static <T> ArrayList<T> getSafeArrayForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof ArrayList)
        {
            return (ArrayList<T>)value;
        }
        return ((ArrayList<T>)BKArrayList.EMPTY);
    }
    
    /**
     * Never returns null; it falls back to the shared EMPTY map below, which every caller
     * receives.
     */
    public static <T> HashMap<String,T> getSafeDictionaryForKey(HashMap<String,?> map, String key)
    {
        Object value = getObjectForKey(map, key);
        if (value instanceof HashMap<?, ?>)
        {
            return (HashMap<String,T>)value;
        }
        return ((HashMap<String,T>)EMPTY);
    }
    
    /**
     * Single instance handed out by getSafeDictionaryForKey and safeDictionary. Callers must leave
     * it empty, since every fallback returns this same map.
     */
    public static final HashMap<String,?> EMPTY = new HashMap<String,Object>();
    
    /**
     * True only when the entry exists and its equals accepts value, so a stored Integer 5 never
     * equals the string "5".
     */
    public static boolean isEqualForKey(HashMap<String,?> map, String key, String value)
    {
        Object value2 = getObjectForKey(map, key);
        return ((value2 != null) && value2.equals(value));
    }
    
    /**
     * Removes each listed key; keys not present are ignored. Both arguments must be non-null.
     */
    public static void removeObjectsForKeys(HashMap<String,?> map, Collection<String> keys)
    {
        for (String key : keys)
        {
            map.remove(key);
        }
    }

    public static <T> HashMap<String,T> safeDictionary(HashMap<String,T> map)
    {
        return (map != null ? map : ((HashMap<String,T>)EMPTY));
    }
    
    /**
     * Stores value under prefix followed by key. String.format renders a null prefix as the text
     * "null".
     */
    public static <T> void setValueForKey(HashMap<String,T> map, T value, String key, String prefix)
    {
        map.put(String.format("%s%s", prefix, key), value);
    }

    /**
     * Copies only entries whose value is a String, dropping numbers, nested maps and lists, so
     * every value in the result is plain text.
     */
    public static HashMap<String,String> toVariables(HashMap<String,?> map)
    {
        HashMap<String,String> variables = new HashMap<String,String>();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext())
        {
            String key = it.next();
            Object value = map.get(key);
            if ((value instanceof String))
            {
                variables.put(key, (String)value);
            }
        }
        return variables;
    }

    /**
     * Creates the parent directory when the file does not exist yet, then serializes the whole
     * map, so every value inside must be Serializable. Returns true only if writing and closing
     * succeed. An exception from a close in the finally block replaces the pending return and ends
     * in false.
     */
    public static boolean writeDictionaryToFile(HashMap<String,?> map, String path)
    {
        try
        {
            if (!BKFileManager.fileExistsAtPath(path))
            {
                BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(path), true);
            }
            
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try
            {
                fos = new FileOutputStream(path);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(map);
                oos.flush();
                oos.close();
                return true;
            }
            finally
            {
                try
                {
                    if (oos != null)
                    {
                        oos.close();
                    }
                }
                finally
                {
                    if (fos != null)
                    {
                        fos.close();
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        return false;
    }
}
