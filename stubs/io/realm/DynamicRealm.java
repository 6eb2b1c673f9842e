// Stand-in for Realm's io.realm.DynamicRealm: the schema view a migration works on.
package io.realm;

public class DynamicRealm {
	private final RealmSchema schema;

	DynamicRealm(RealmSchema schema) {
		this.schema = schema;
	}

	public RealmSchema getSchema() {
		return schema;
	}
}
