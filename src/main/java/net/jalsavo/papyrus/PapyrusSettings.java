/*
 * Reads typed values, addressed by path strings, out of a tree of maps and lists parsed from JSON;
 * BKHashMap.getObjectAtPath resolves each path. The shared instance is loaded from the
 * Settings.json resource on the first getSharedSettings call. If parsing yields null, nothing is
 * cached, and each later call retries the load and returns null. Scalar getters accept either a
 * native JSON value or a string, and fall back to zero, false or the given default.
 */
package net.jalsavo.papyrus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.JsonParser;

public class PapyrusSettings {
	/**
	 * Root of the parsed tree; every path lookup starts here.
	 */
	private HashMap<String, Object> mDataDict;
	
	private static PapyrusSettings sSharedSettings;	
	
	/**
	 * A Boolean is returned as is; a string is true only when it is exactly "yes", so "true" or
	 * "YES" give false. Any other type, or a missing value, gives false.
	 */
	public boolean getBoolValueAtPath(String path) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof Boolean) {
			return ((Boolean) object).booleanValue();
		} else if (object instanceof String) {
			return ((String) object).equals("yes") ? true : false;
		}
		return false;
	}
	
	public float getFloatValueAtPath(String path) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof Number) {
			return ((Number) object).floatValue();
		} else if (object instanceof String) {
			return BKString.getFloatValue((String) object);
		}
		return 0.0f;
	}

	/**
	 * A Number is truncated, so 2.9 gives 2.
	 */
	public int getIntValueAtPath(String path) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof Number) {
			return ((Number) object).intValue();
		} else if (object instanceof String) {
			return BKString.getIntegerValue((String) object);
		}
		return 0;
	}
	
	/**
	 * The default is used only for a missing value or one of another type; a string such as "no"
	 * gives false, not the default.
	 */
	public boolean getBoolValueAtPath(String path, boolean defaultValue) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof Boolean) {
			return ((Boolean) object).booleanValue();
		} else if (object instanceof String) {
			return ((String) object).equals("yes") ? true : false;
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * A Number such as 3 gives 3.0f; strings are parsed by BKString.getFloatValue rather than
	 * falling back to the default.
	 */
	public float getFloatValueAtPath(String path, float defaultValue) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof Number) {
			return ((Number) object).floatValue();
		} else if (object instanceof String) {
			return BKString.getFloatValue((String) object);
		} else {
			return defaultValue;
		}
	}

	public int getIntValueAtPath(String path, int defaultValue) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof Number) {
			return ((Number) object).intValue();
		} else if (object instanceof String) {
			return BKString.getIntegerValue((String) object);
		} else {
			return defaultValue;
		}
	}
	
	public PapyrusSettings(final HashMap<String, Object> dataDict) {
		mDataDict = dataDict;
	}
	
	/**
	 * Lazy load, with no locking around the check and the assignment.
	 */
	public static PapyrusSettings getSharedSettings() {
		if (sSharedSettings == null) {
			InputStream stream = BKFileManager.getResourceStreamWithName("Settings.json");
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> jsonDict = (HashMap<String, Object>) JsonParser.parseStream(stream);
			// A null parse result leaves the cache empty, so the next call reads the file again.
			if (jsonDict != null) {
				sSharedSettings = new PapyrusSettings(jsonDict);
			}
		}
		return sSharedSettings;
	}	
	
	/**
	 * Returns the stored list itself, so changes a caller makes to it change the settings; it is
	 * null when the value is absent or not a list.
	 */
	public ArrayList<Object> getArrayAtPath(String path) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof ArrayList<?>) {
			return (ArrayList<Object>) object;
		} else {
			return null;
		}
	}
	
	public HashMap<String, Object> getDictionaryAtPath(String path) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof HashMap<?,?>) {
			return (HashMap<String, Object>) object;
		} else {
			return null;
		}
	}

	public Object getObjectAtPath(String path) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		return (object != null) ? object : null;
	}

	/**
	 * Only the list type is checked, not the type of its elements.
	 */
	public ArrayList<String> getStringArrayAtPath(String path) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof ArrayList<?>) {
			return (ArrayList<String>) object;
		} else {
			return null;
		}
	}	

	/**
	 * Null for a missing value or a non-string; numbers are not converted.
	 */
	public String getStringAtPath(String path) {
		Object object = BKHashMap.getObjectAtPath(mDataDict, path);
		if (object instanceof String) {
			return (String) object;
		} else {
			return null;
		}
	}	
}
