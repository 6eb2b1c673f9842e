/*
 * Action parameters backed by a map that keeps only non-empty strings and numbers, with numbers
 * turned into strings; lookups try the inherited extra map before it.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class PapyrusDataActionParams extends PapyrusActionParams {
	private HashMap<String,Object> mDataDict;

	/**
	 * For example {a:"x", b:"", c:3, d:true} keeps a as "x" and c as "3"; b is empty and d is
	 * neither type.
	 */
	public PapyrusDataActionParams(HashMap<String, Object> dataDict) {
		super();

		// Keep only non-empty strings and numbers, stored as strings
		HashMap<String,Object> tempDict = new HashMap<String,Object>(dataDict.size());
		for (String key : dataDict.keySet()) {
            Object value = dataDict.get(key);
			if (value instanceof String) {
				if (((String)value).length() > 0) {
					tempDict.put(key, value);
				}
			} else if (value instanceof Number) {
				String string = value.toString();
				if (string.length() > 0) {
					tempDict.put(key, string);
				}
			}
		}

		mDataDict = new HashMap<String, Object>(tempDict);
	}

	@Override
	public ArrayList<String> getProperties() {
		// With a prefix, only keys starting with it are listed, so "q." keeps "q.1" but not
		// "aq.1".
		if (getPrefix() != null) {
            ArrayList<String> properties = new ArrayList<String>();
			for (String key : mDataDict.keySet()) {
				if (key.indexOf(getPrefix()) == 0) {
					properties.add(key);
				}
			}
            return properties;
		} else {
            return new ArrayList<String>(mDataDict.keySet());
		}
	}
	
	@Override
	public String valueForProperty(String key) {
		key = getActualProperty(key);
		
		String value = BKHashMap.getStringForKey(mExtraDict, key);
		if (value != null) {
			return value;
		}

		return BKHashMap.getStringForKey(mDataDict, key);
	}
}
