/*
 * Keeps one shared storage object per identifier, each tied to a directory under the library
 * directory. getMainStorageForIdentifier builds instances and caches them in a static map, and
 * calls lockRef on every one it hands out. releaseMainStorage calls unlockRef. didRelease removes
 * the map entry, so a later lookup builds a fresh instance.
 */
package net.jalsavo.papyrus.playlist;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PlaylistStorage extends BKSingleInstance {
	
	private static HashMap<String, PlaylistStorage> sMainStorages = null;
	
	private String mBasePath;
	private String mIdentifier;
	
	/*
	 * Constructor
	 */
	
	public PlaylistStorage(String path, String identifier) {
		mBasePath = path;
        mIdentifier = identifier;
		
		// The directory is created on construction, so code using mBasePath can assume it exists.
		if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
			BKFileManager.createDirectoryAtPath(mBasePath, true);
		}
	}
	
	/*
	 * Class methods
	 */

	public static PlaylistStorage getMainStorage() {
		return getMainStorageForIdentifier(null);
	}

	public static synchronized PlaylistStorage getMainStorageForIdentifier(String identifier) {
		PlaylistStorage storage = null;

		if (sMainStorages == null) {
			sMainStorages = new HashMap<String, PlaylistStorage>();
		}

		// A null identifier uses the "__MAIN__" key, which didRelease rebuilds from mIdentifier,
		// so the two must stay in step.
		String key = identifier != null ? identifier : "__MAIN__";
		storage = sMainStorages.get(key);
		if (storage == null) {

			String basePath = BaseKit.getPathForLibraryDirectory();
			String path = BKString.getStringByAppendingPathComponent(basePath, "Books");
			// A named identifier replaces "Books" and sits directly under the library directory:
			// identifier "x" gives <library>/x, not <library>/Books/x.
			if (identifier != null) {
				path = BKString.getStringByAppendingPathComponent(basePath, identifier);
			}

			storage = new PlaylistStorage(path, identifier);
			sMainStorages.put(key, storage);
		}

		// Cached or new, the instance is locked once per call, so each call should be paired with
		// releaseMainStorage.
		storage.lockRef();
		return storage;
	}

	public static synchronized void releaseMainStorage(PlaylistStorage storage) {
		storage.unlockRef();
	}

	@Override
	public void didRelease() {
		super.didRelease();

		synchronized (PlaylistStorage.class) {
			String key = mIdentifier;
			if (key == null) {
				key = "__MAIN__";
			}

			sMainStorages.remove(key);
		}
	}
	
}
