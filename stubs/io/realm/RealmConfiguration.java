// Stand-in for Realm's io.realm.RealmConfiguration: names the file that holds a stand-in Realm.
package io.realm;

import java.io.File;

public class RealmConfiguration {
	private final File realmFile;

	RealmConfiguration(File realmFile) {
		this.realmFile = realmFile;
	}

	public String getPath() {
		return realmFile.getPath();
	}

	File getRealmFile() {
		return realmFile;
	}
}
