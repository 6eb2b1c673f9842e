/*
 * Records which reading series were read, keeping series identifiers ordered from most to least
 * recent. One history per identifier is cached in a static map with reference counting; null maps
 * to "__MAIN__" and the library's History directory. The ordered series list lives in
 * series-list.xml and is queued for writing on the shared async writer. Each series also gets a
 * HistoryList for its items, built on first request and cached. recordReadingItem passes the item
 * to every series' HistoryList, saves that list at once and moves the series to the front. The
 * series list itself is written only by synchronize or resetHistory.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.HistoryList;

public class ReadingHistory extends BKSingleInstance
{
    //------------------------------------------------------------------------
    //  Singleton
    //------------------------------------------------------------------------

    private static HashMap<String, ReadingHistory> sMainHistories;

    //------------------------------------------------------------------------
    //  Member Variables
    //------------------------------------------------------------------------

    private String mBasePath;
    /**
     * Null for the main history; didRelease rebuilds the registry key from it.
     */
    private String mIdentifier;

    //------------------------------------------------------------------------
    //  Properties
    //------------------------------------------------------------------------

    protected HashMap<String, HistoryList> mSeriesCache;
    /**
     * Index 0 is the series read most recently, and each series appears at most once because
     * recordReadingItem removes it before inserting.
     */
    protected ArrayList<String> mSeriesList;
    /**
     * Set by recordReadingItem and removeSeriesForIdentifier; synchronize writes only while it is
     * true.
     */
    protected boolean mSeriesAltered;

    //------------------------------------------------------------------------
    //  Singleton Methods
    //------------------------------------------------------------------------

    public static ReadingHistory getMainHistory() {
        // Null selects the "__MAIN__" key and the History directory.
        return ReadingHistory.getMainHistoryForIdentifier(null);
    }

    public static ReadingHistory getMainHistoryForIdentifier(String identifier) {
        if (sMainHistories == null) {
            sMainHistories = new HashMap<String, ReadingHistory>();
        }
        // The same key rule appears in didRelease, and the two must stay in step or released
        // instances would stay in the map.
        String key = identifier != null ? identifier : "__MAIN__";

        ReadingHistory mainHistory = sMainHistories.get(key);
        if (mainHistory == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String historyPath = BKString.getStringByAppendingPathComponent(libraryPath, "History");
            // With identifier "x" the base is the library path plus "x"; otherwise it is the
            // History subdirectory.
            String basePath = identifier != null ? BKString.getStringByAppendingPathComponent(libraryPath, identifier) : historyPath;
            mainHistory = new ReadingHistory(basePath, identifier);
            sMainHistories.put(key, mainHistory);
        }

        // Each call takes a reference that must be returned through releaseMainHistory.
        mainHistory.lockRef();
        return mainHistory;
    }

    public static void releaseMainHistory(ReadingHistory inst) {
        inst.unlockRef();
    }

    //------------------------------------------------------------------------
    //  Constructor
    //------------------------------------------------------------------------

    public ReadingHistory(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // The directory must exist before series-list.xml and the HistoryList files under this
        // base are written.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // The cache starts empty, and entries appear only when getSeriesHistoryForIdentifier is
        // first asked for a series.
        mSeriesCache = new HashMap<String, HistoryList>();

        this.loadSeriesList();
    }

    //------------------------------------------------------------------------
    //  Private Methods
    //------------------------------------------------------------------------

    private String getPathForSeriesList() {
        String fileName = "series-list.xml";
        return BKString.getStringByAppendingPathComponent(mBasePath, fileName);
    }

    private void loadSeriesList() {
        ArrayList<String> seriesList = BKArrayList.getArrayWithContentsOfFile(this.getPathForSeriesList());
        // Copies into a list owned by this object, sized to the loaded count, so later changes
        // don't touch the list that was returned.
        mSeriesList = new ArrayList<String>(seriesList.size());
        if (!seriesList.isEmpty()) {
            mSeriesList.addAll(seriesList);
        }

        mSeriesAltered = false;
    }

    private void saveSeriesList() {
        // The write is queued on the shared async writer, and the flag is cleared right after
        // queuing rather than after the write finishes.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(this.getPathForSeriesList(), mSeriesList);
        mSeriesAltered = false;
    }

    //------------------------------------------------------------------------
    //  Methods
    //------------------------------------------------------------------------

    public boolean containsSeriesForIdentifier(String identifier) {
        // Matches with equals against the ordered series list; series present only in the cache
        // are not counted.
        if (mSeriesList.contains(identifier)) {
            return true;
        }
        return false;
    }

    //------------------------------------------------------------------------
    //  Accessors
    //------------------------------------------------------------------------

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public HistoryList getSeriesHistoryForIdentifier(String identifier) {
        HistoryList list = mSeriesCache.get(identifier);
        if (list == null) {
            // On a miss, builds a HistoryList from the series identifier and this base path, and
            // keeps it so every later call returns the same instance.
            list = new HistoryList(identifier, mBasePath);
            mSeriesCache.put(identifier, list);
        }
        return list;
    }

    public ArrayList<String> getSeriesList() {
        return new ArrayList<String>(mSeriesList);
    }

    public boolean isRecentSeriesForIdentifier(String identifier) {
        // True only when the identifier is first in the list; an empty list gives false. The
        // identifier must not be null, since equals is called on it.
        return (mSeriesList.size() > 0 && identifier.equals(mSeriesList.get(0)));
    }

    //------------------------------------------------------------------------
    //  Update
    //------------------------------------------------------------------------

    public void recordReadingItem(MyBooksItem item) {
        // For an item in series C with the list [A, B, C], the list becomes [C, A, B]; an item in
        // several series puts the last one visited first.
        for (String series : BKArrayList.safeArray(item.getSeries())) {
            HistoryList list = this.getSeriesHistoryForIdentifier(series);
            list.recordItem(item.getIdentifier());
            // Each HistoryList is saved right away, while the series order waits for synchronize.
            list.synchronize();

            // Removing before inserting at the front keeps the list free of duplicates.
            mSeriesList.remove(series);
            mSeriesList.add(0, series);
            mSeriesAltered = true;
        }
    }

    public void removeSeriesForIdentifier(String identifier) {
        // Only the order entry goes; any cached HistoryList for the series stays in the cache.
        mSeriesList.remove(identifier);
        mSeriesAltered = true;
    }

    public void resetHistory() {
        for (HistoryList list : mSeriesCache.values()) {
            // Only HistoryLists already in the cache are discarded; others under the base path are
            // not touched here.
            list.discard();
        }
        mSeriesCache.clear();
        mSeriesList.clear();
        // The emptied list is queued for writing at once instead of waiting for synchronize.
        this.saveSeriesList();
    }

    public void synchronize() {
        if (mSeriesAltered) {
            this.saveSeriesList();
        }
    }

    //------------------------------------------------------------------------
    //  BKSingleInstance
    //------------------------------------------------------------------------

    public void didRelease() {
        super.didRelease();
        // Locks the shared map while removing this instance's key, so the next request creates a
        // new history.
        synchronized (sMainHistories) {
            String key = mIdentifier == null ? "__MAIN__" : mIdentifier;
            sMainHistories.remove(key);
        }
    }

}
