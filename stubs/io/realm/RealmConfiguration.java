// Stand-in for Realm's io.realm.RealmConfiguration: names the file that holds a stand-in Realm, the schema version
// the app's model has, and the migration that brings an older file up to it.
package io.realm;

import java.io.File;

public class RealmConfiguration {
	private final File realmFile;
	private final long schemaVersion;
	private final RealmMigration migration;

	RealmConfiguration(File realmFile) {
		this(realmFile, 0, null);
	}

	private RealmConfiguration(File realmFile, long schemaVersion, RealmMigration migration) {
		this.realmFile = realmFile;
		this.schemaVersion = schemaVersion;
		this.migration = migration;
	}

	public String getPath() {
		return realmFile.getPath();
	}

	File getRealmFile() {
		return realmFile;
	}

	public long getSchemaVersion() {
		return schemaVersion;
	}

	RealmMigration getMigration() {
		return migration;
	}

	public static class Builder {
		private final File realmFile;
		private long schemaVersion;
		private RealmMigration migration;

		public Builder() {
			realmFile = Realm.defaultRealmFile();
		}

		public Builder schemaVersion(long schemaVersion) {
			if (schemaVersion < 0) {
				throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
			}
			this.schemaVersion = schemaVersion;
			return this;
		}

		public Builder migration(RealmMigration migration) {
			this.migration = migration;
			return this;
		}

		public RealmConfiguration build() {
			return new RealmConfiguration(realmFile, schemaVersion, migration);
		}
	}
}
