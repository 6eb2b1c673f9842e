// Stand-in for Realm's io.realm.RealmObjectSchema: the field names of one stored class.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {
	private final String className;
	private final Map<String, Class<?>> fields = new LinkedHashMap<>();

	RealmObjectSchema(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Takes any type here, unlike Realm, which rejects unsupported field types.
	 */
	public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
		if (fields.containsKey(fieldName)) {
			throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
		}
		fields.put(fieldName, fieldType);
		return this;
	}

	java.util.Set<String> getFieldNames() {
		return fields.keySet();
	}
}
