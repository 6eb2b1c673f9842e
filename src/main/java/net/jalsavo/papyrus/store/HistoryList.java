/*
 * Records when each item identifier was last recorded, and which item was recorded most recently.
 * Both are persisted in "<identifier>.xml" under the base path. The constructor makes sure the
 * directory exists and loads that file. Later changes stay in memory until synchronize writes them
 * asynchronously, while discard deletes the file at once.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;

public class HistoryList {
    private String mIdentifier;
    private String mBasePath;
    /**
     * Maps each item identifier to the time of its latest recordItem call.
     */
    protected HashMap<String, Date> mItems;
    private String mRecentItem;

    public HistoryList(String identifier, String basePath){
        mIdentifier = identifier;
        mBasePath = basePath;

        // Created before loadData so the data file has a directory to live in on later saves.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        mItems = new HashMap<String, Date>();
        loadData();
    }

    private String getPathForDataFile() {
        String filename;
        // Identifier "s7" gives "s7.xml" inside the base path.
        filename = String.format("%s.xml", mIdentifier);
        return BKString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private void loadData() {
        String path = getPathForDataFile();
        HashMap dict = BKHashMap.getDictionaryWithContentsOfFile(path);

        // An empty result means there is no saved data, and the fresh empty state is kept. Items
        // are replaced only when an "items" map exists, while "recent" is read on its own.
        if (!dict.isEmpty()) {
            HashMap itemDict = BKHashMap.getDictionaryForKey(dict, "items");
            if (itemDict != null) {
                mItems.clear();
                mItems.putAll(itemDict);
            }
            mRecentItem = BKHashMap.getStringForKey(dict, "recent");
        }
    }

    private void saveData() {
        String path = getPathForDataFile();
        HashMap dict = new HashMap();

        dict.put("items", mItems);

        // Left out when null, so a later load reads it back as null.
        if (mRecentItem != null) {
            dict.put("recent", mRecentItem);
        }

        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, dict);
    }

    public boolean containsItem(String identifier) {
        if (mItems.containsKey(identifier)) {
            return true;
        }
        return false;
    }

    public void discard() {
        String path = getPathForDataFile();

        if (BKFileManager.fileExistsAtPath(path)) {
            BKFileManager.removeItemAtPath(path);
        }

        mItems.clear();
        mRecentItem = null;
    }

    public Date getDateForItem(String identifier) {
        return mItems.get(identifier);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns a copy in HashMap order, so changing it does not touch the history.
     */
    public ArrayList<String> getItems() {
        return new ArrayList<String>(mItems.keySet());
    }

    public String getRecentItem() {
        return mRecentItem;
    }

    public boolean isRecentItem(String identifier) {
        if (mRecentItem != null && mRecentItem.equals(identifier)) {
            return true;
        }
        return false;
    }

    /**
     * Recording an existing item moves its timestamp to now and makes it the recent item.
     */
    public void recordItem(String identifier) {
        mItems.put(identifier, new Date());
        mRecentItem = identifier;
    }

    public void removeItem(String identifier) {
        mItems.remove(identifier);

        // Removing the recent item clears the recent marker without choosing another item.
        if (mRecentItem != null && mRecentItem.equals(identifier)) {
            mRecentItem = null;
        }
    }

    public void synchronize() {
        saveData();
    }
}
