/*
 * Keeps a per-identifier list of store items, newest first, stored as an array of item identifiers
 * in wishlist.xml under a base directory. getMainListForIdentifier caches one list per identifier
 * and takes a reference on it; releaseMainList gives that reference back. didRelease removes the
 * cache entry and releases the MainStore the list borrowed. Edits change only memory and set
 * mItemAltered, and synchronize writes the file when that flag is set.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class WishList extends BKSingleInstance {
	
	/**
	 * Cache of shared lists keyed by identifier, with "__MAIN__" standing for a null identifier.
	 * It is created on first use.
	 */
	private static HashMap<String,WishList> sMainLists = null;
	
	protected boolean mItemAltered;
	protected ArrayList<StoreItem> mItemList;
	protected MainStore mMainStore;
	private String mBasePath;
	private String mIdentifier;
	
	public WishList(String basePath, String identifier) {
		mBasePath = basePath;
        mIdentifier = identifier;
		if (!BKFileManager.directoryExistsAtPath(basePath)) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}
		mMainStore = MainStore.getMainStoreForIdentifier(identifier);
		loadItemList();
	}
	
	public static WishList getMainList() {
		return getMainListForIdentifier(null);
	}
	
	public static WishList getMainListForIdentifier(String identifier) {
		if (sMainLists==null) {
			sMainLists = new HashMap<String, WishList>();
		}
        // A null identifier uses the key "__MAIN__" and the directory "<library>/Store". Any other
        // identifier, for example "kids", uses "<library>/kids" as both key source and directory.
        String hashKey = identifier!=null ? identifier : "__MAIN__";
		WishList wishList = sMainLists.get(hashKey);
		if (wishList==null) {
            String libPath = BaseKit.getPathForLibraryDirectory();
            String storeBasePath = BKString.getStringByAppendingPathComponent(libPath,"Store");
			String listBasePath = identifier!=null ? BKString.getStringByAppendingPathComponent(libPath,identifier) : storeBasePath;
			wishList = new WishList(listBasePath,identifier);
			sMainLists.put(hashKey, wishList);
		}
		// Every call takes a reference, including calls that hit the cache, so each one needs a
		// matching releaseMainList.
		wishList.lockRef();
		return wishList;
	}
	
	private String getPathForItemList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "wishlist.xml");
	}

	private void loadItemList() {
		ArrayList<String> array = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
		mItemList = new ArrayList<StoreItem>(array.size());
		// Identifiers the MainStore no longer resolves are skipped silently. Because the flag is
		// then reset to false, those entries stay in the file until some later edit causes a save.
		for (String identifier : array) {
			StoreItem item = mMainStore.getItemForIdentifier(identifier);
			if (item!=null) {
				mItemList.add(item);
			}
		}
		mItemAltered = false;
	}
	
	public static void releaseMainList(WishList wishList) {
		wishList.unlockRef();
	}
	
	private void saveItemList() {
		ArrayList<String> array = new ArrayList<String>();
		for (StoreItem item : mItemList) {
			array.add(item.getIdentifier());
		}
		BKArrayList.writeArrayToFile(array, getPathForItemList());
	}
	
	/**
	 * Moves an existing item to the front instead of duplicating it: adding B to [A, B, C] gives
	 * [B, A, C].
	 */
	public void addItem(StoreItem item) {
		if (mItemList.contains(item)) {
			mItemList.remove(item);
		}
		mItemList.add(0, item);
		mItemAltered = true;
	}
	
	public boolean containsItem(StoreItem item) {
		return mItemList.contains(item) ? true : false;
	}

    @Override
    public void didRelease() {
        super.didRelease();
        MainStore.releaseMainStore(mMainStore);
        synchronized (sMainLists) {
            String hashKey = mIdentifier!=null ? mIdentifier : "__MAIN__";
            sMainLists.remove(hashKey);
        }
    }

    public String getBasePath() {
		return mBasePath;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	/**
	 * Returns a copy, so a caller cannot change the list behind mItemAltered.
	 */
	public ArrayList<StoreItem> getItems() {
		return new ArrayList<StoreItem>(mItemList);
	}
	
	public void removeAllItems() {
		mItemList.clear();
		mItemAltered = true;
	}
	
	public void removeItem(StoreItem item) {
		mItemList.remove(item);
		mItemAltered = true;
	}
	
	/**
	 * Unlike removeAllItems, this writes the empty list to disk immediately and leaves
	 * mItemAltered unchanged.
	 */
	public void resetItems() {
		mItemList.clear();
		saveItemList();
	}
	
	public void synchronize() {
		if (mItemAltered) {
			saveItemList();
		}
	}
	
}
