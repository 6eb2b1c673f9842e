// Stand-in for Realm's io.realm.RealmSchema: the stored classes of a stand-in Realm.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {
	private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

	public RealmObjectSchema get(String className) {
		return classes.computeIfAbsent(className, RealmObjectSchema::new);
	}
}
