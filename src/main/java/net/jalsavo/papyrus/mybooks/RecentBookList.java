/*
 * Keeps a newest-first list of books for one library identifier and stores it in recentbooks.xml
 * under its base path as a list of item identifiers. getMainListForIdentifier caches one instance
 * per key and locks a reference on each call, and each lock needs a matching releaseMainList.
 * didRelease releases the shared books storage and settings and removes the cache entry, so the
 * next lookup builds a fresh instance from the file. Edits only mark the list as altered, and
 * synchronize writes it back only when something changed; resetItems writes at once.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;

public class RecentBookList extends BKSingleInstance {

	protected MyBooksStorage mBooksStorage;
	protected AppSettings mAppSettings;
	
	private String mBasePath;
	private String mIdentifier;
	protected ArrayList<MyBooksItem> mItemList;
	protected boolean mItemsAltered;

	/**
	 * Shared instances by key; a null identifier is stored under "__MAIN__", so getMainList and
	 * getMainListForIdentifier(null) return the same object.
	 */
	private static HashMap<String,RecentBookList> sMainLists;

	public static RecentBookList getMainList() {
		return getMainListForIdentifier(null);
	}
	
	public static RecentBookList getMainListForIdentifier(String identifier) {
		if ( sMainLists == null )
			sMainLists = new HashMap<String,RecentBookList>();

		String key = (identifier != null) ? identifier : "__MAIN__";
		RecentBookList instance = sMainLists.get(key);
		if ( instance == null ) {
			String libraryPath = BaseKit.getPathForLibraryDirectory();
			// The main list lives in <library>/Books, but a named identifier replaces Books rather
			// than nesting under it, so identifier "x" uses <library>/x.
			String basePath = BKString.getStringByAppendingPathComponent(libraryPath, "Books");
			if ( identifier != null )
				basePath = BKString.getStringByAppendingPathComponent(libraryPath, identifier);
			instance = new RecentBookList(basePath, identifier);
			sMainLists.put(key, instance);
		}
		// Every lookup, including a cache hit, adds a reference that the caller must balance with
		// releaseMainList.
		instance.lockRef();
		return instance;
	}
	
	public static void releaseMainList(RecentBookList instance) {
		instance.unlockRef();
	}

	@Override
	public void didRelease() {
		super.didRelease();
		
		MyBooksStorage.releaseMainStorage(mBooksStorage);
		AppSettings.releaseMainSettings(mAppSettings);
		
		synchronized (sMainLists) {
			// The key is derived the same way as in getMainListForIdentifier, so the entry this
			// instance was cached under is the one removed.
			String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
			sMainLists.remove(key);
		}
	}

	public RecentBookList(String basePath, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;
		
		// The directory must exist before the first saveItemList can write recentbooks.xml into
		// it.
		if ( BKFileManager.directoryExistsAtPath(mBasePath) == false )
			BKFileManager.createDirectoryAtPath(mBasePath, true);
		
		// Both are held for the instance's lifetime and released in didRelease.
		mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(mIdentifier);
		mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier);
		
		loadItemList();
	}
	
	private String getPathForItemList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "recentbooks.xml");
	}

	private void loadItemList() {
		// File order is list order, so index 0 stays the newest book; each identifier is resolved
		// to its item through the books storage.
		ArrayList<String> identiferList = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
		mItemList = new ArrayList<MyBooksItem>(identiferList.size());
		for ( String identifier : identiferList ) {
			MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
			mItemList.add(item);
		}
		// Trimming here lets a lowered MaxCount shrink a stored list, yet the flag is cleared so
		// loading alone never triggers a write.
		truncateExtraItems();
		mItemsAltered = false;
	}
	
	private void saveItemList() {
		ArrayList<String> identiferList = new ArrayList<String>(mItemList.size());
		for ( MyBooksItem item : mItemList )
			identiferList.add(item.getIdentifier());
		BKArrayList.writeArrayToFile(identiferList, getPathForItemList());
		mItemsAltered = false;
	}
	
	private void truncateExtraItems() {
		// Keeps only the first maxCount items, with 100 as the default; zero or a negative value
		// turns trimming off. With 120 items and a max of 100, the range starts at 100 and spans
		// 20, which drops the oldest 20; with 80 items the range is empty.
		int maxCount = mAppSettings.getIntValueAtPath("Recent/MaxCount", 100);
		if ( maxCount > 0 ) {
			int length = Math.min(mItemList.size(), maxCount);
			Range range = new Range(length, mItemList.size() - length);
			BKArrayList.removeObjectsInRange(mItemList, range);
		}
	}

	public String getBasePath() {
		return mBasePath;
	}
		
	public String getIdentifier() {
		return mIdentifier;
	}

	public ArrayList<String> getItemIdentifiers() {
		ArrayList<String> identiferList = new ArrayList<String>();
		for ( MyBooksItem item : mItemList )
			identiferList.add(item.getIdentifier());
		return identiferList;
	}

	public ArrayList<MyBooksItem> getItems() {
		// Returns a copy, so callers cannot reorder or edit the internal list.
		return new ArrayList<MyBooksItem>(mItemList);
	}

	public MyBooksItem getLatestItem() {
		return mItemList.size() > 0 ? mItemList.get(0) : null;
	}

	public boolean isRecentItem(MyBooksItem item) {
		// True only for the newest entry, not for every item in the list.
		return mItemList.indexOf(item) == 0;
	}

	public void addItem(MyBooksItem item) {
		// An item that is already present moves to the front instead of appearing twice; contains
		// and remove match through equals.
		if ( mItemList.contains(item) )
			mItemList.remove(item);
		mItemList.add(0, item);
		truncateExtraItems();
		mItemsAltered = true;
	}
	
	public boolean containsItem(MyBooksItem item) {
		boolean contains = mItemList.contains(item);
		return contains;
	}

	public void removeAllItems() {
		mItemList.clear();
		mItemsAltered = true;
	}

	public void removeItem(MyBooksItem item) {
		if ( mItemList.contains(item) )
			mItemList.remove(item);
		mItemsAltered = true;
	}

	public void resetItems() {
		mItemList.clear();
		// Writes immediately instead of waiting for synchronize, so the file is emptied even when
		// nothing else changes.
		saveItemList();
	}

	public void synchronize() {
		if ( mItemsAltered )
			saveItemList();
	}
}
