/*
 * Tracks one HistoryList per showcase for a catalog, but persists only the set of showcase
 * identifiers in history.xml. Loading maps each saved identifier to null. The actual list is built
 * lazily by getShowcaseHistoryForIdentifier. synchronize saves the identifier set, not the
 * contents of the lists.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;

public class CatalogHistory {
    private StoreCatalog mCatalog;
    /**
     * The key set is what gets saved; a null value marks a known showcase whose list has not been
     * opened yet.
     */
    private HashMap<String, HistoryList> mShowcases;

    public CatalogHistory(StoreCatalog catalog) {
        mCatalog = catalog;
        mShowcases = new HashMap<String, HistoryList>();
        loadData();
    }

    private String getPathForDataFile() {
        return mCatalog.getDataPathWithName("history.xml", "History");
    }

    private void loadData() {
        String path = getPathForDataFile();
        HashMap dict = BKHashMap.getDictionaryWithContentsOfFile(path);

        if (!dict.isEmpty()) {
            for (Iterator iterator = BKHashMap.getSafeArrayForKey(dict, "showcases").iterator(); iterator.hasNext();) {
                String showcaseId = (String) iterator.next();
                // A null placeholder keeps the identifier in the key set, so saveData writes it
                // back without loading its list.
                mShowcases.put(showcaseId, null);
            }
        }
    }

    private void saveData() {
        String path = getPathForDataFile();
        HashMap dict = new HashMap();

        // Only the identifiers are written; each HistoryList saves its own items through its own
        // synchronize.
        dict.put("showcases", mShowcases.keySet());
        // The write goes through the shared asynchronous writer, so the file may not be updated
        // yet when this returns.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, dict);
    }

    public void discard() {
        String path = getPathForDataFile();

        if (BKFileManager.fileExistsAtPath(path)) {
            BKFileManager.removeItemAtPath(path);
        }

        // Only the catalog-level file and map are cleared; per-showcase files under "Showcases"
        // are left in place.
        mShowcases.clear();
    }

    /**
     * The first call for an identifier creates its HistoryList under the "Showcases" data path,
     * which loads that list's own file. Later calls return the same instance. A new identifier is
     * also added to the set that the next synchronize saves.
     */
    public HistoryList getShowcaseHistoryForIdentifier(String showcaseId) {
        HistoryList history = mShowcases.get(showcaseId);

        if (history == null) {
            String basePath = mCatalog.getDataPathWithName("Showcases", "History");

            history = new HistoryList(showcaseId, basePath);
            mShowcases.put(showcaseId, history);
        }

        return history;
    }

    public void synchronize() {
        saveData();
    }
}
