/*
 * Keeps, per identifier, a reference-counted list of the books that have reading marks, sorted
 * newest read first. A static map holds one instance per key, and null maps to "__MAIN__" and the
 * library's Books directory. Each get locks a reference and releaseMainList gives it back;
 * didRelease drops the map entry. On construction the instance reads the identifiers in
 * reading-notes.xml and resolves them through that identifier's storage. updateList rebuilds the
 * list from storage in memory, synchronize writes it only after such a change, and resetItems
 * writes an empty list at once.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class ReadingNoteList extends BKSingleInstance
{
    //------------------------------------------------------------------------
    //  Singleton
    //------------------------------------------------------------------------

    private static HashMap<String, ReadingNoteList> sMainLists;

    //------------------------------------------------------------------------
    //  Member Variables
    //------------------------------------------------------------------------

    private String mBasePath;
    /**
     * Null for the main list; it selects both the storage and the registry key.
     */
    private String mIdentifier;

    //------------------------------------------------------------------------
    //  Properties
    //------------------------------------------------------------------------

    protected ArrayList<MyBooksItem> mItemList;
    /**
     * True after updateList until the next save or load; it decides whether synchronize writes.
     */
    protected boolean mItemsAltered;
    /**
     * Storage for the same identifier as this list, so each identifier's notes come from its own
     * books.
     */
    protected MyBooksStorage mBooksStorage;

    //------------------------------------------------------------------------
    //  Singleton Methods
    //------------------------------------------------------------------------

    public static ReadingNoteList getMainList() {
        // Null selects the "__MAIN__" key, the Books directory and the main storage.
        return ReadingNoteList.getMainListForIdentifier(null);
    }

    public static ReadingNoteList getMainListForIdentifier(String identifier) {
        if (sMainLists == null) {
            sMainLists = new HashMap<String, ReadingNoteList>();
        }
        // didRelease must derive this key the same way to remove the entry later.
        String key = identifier != null ? identifier : "__MAIN__";

        ReadingNoteList mainList = sMainLists.get(key);
        if (mainList == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String booksPath = BKString.getStringByAppendingPathComponent(libraryPath, "Books");
            // Identifier "x" gives the library path plus "x"; null gives the library path plus
            // "Books".
            String basePath = identifier != null ? BKString.getStringByAppendingPathComponent(libraryPath, identifier) : booksPath;
            mainList = new ReadingNoteList(basePath, identifier);
            sMainLists.put(key, mainList);
        }

        // Every call, including one that reuses an instance, needs a matching releaseMainList.
        mainList.lockRef();
        return mainList;
    }

    public static void releaseMainList(ReadingNoteList inst) {
        inst.unlockRef();
    }

    //------------------------------------------------------------------------
    //  Constructor
    //------------------------------------------------------------------------

    public ReadingNoteList(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // Ensures the directory exists before reading-notes.xml is written.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Must be assigned before loadItemList, which resolves identifiers through it.
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);

        this.loadItemList();
    }

    //------------------------------------------------------------------------
    //  Private Methods
    //------------------------------------------------------------------------

    private String getPathForItemList() {
        String fileName = "reading-notes.xml";
        return BKString.getStringByAppendingPathComponent(mBasePath, fileName);
    }

    private void loadItemList() {
        // The file stores only identifier strings, in their saved order.
        ArrayList<String> identifiers = BKArrayList.getArrayWithContentsOfFile(this.getPathForItemList());
        mItemList = new ArrayList<MyBooksItem>();
        for (String identifier : identifiers) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            // Unknown identifiers are dropped in memory and disappear from the file only at the
            // next save.
            if (item != null) {
                mItemList.add(item);
            }
        }

        // Freshly loaded content needs no write.
        mItemsAltered = false;
    }

    private void saveItemList() {
        ArrayList<String> identifiers = new ArrayList<String>();
        for (MyBooksItem item : mItemList) {
            identifiers.add(item.getIdentifier());
        }
        // Items are saved by identifier in the current list order.
        BKArrayList.writeArrayToFile(identifiers, this.getPathForItemList());
        mItemsAltered = false;
    }

    //------------------------------------------------------------------------
    //  Methods
    //------------------------------------------------------------------------

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public ArrayList<MyBooksItem> getItems() {
        // Returns a copy, so callers cannot change the held list.
        return new ArrayList<MyBooksItem>(mItemList);
    }

    public void resetItems() {
        mItemList.clear();
        // Persisted immediately instead of waiting for synchronize.
        this.saveItemList();
    }

    public void synchronize() {
        // Without a preceding updateList this does nothing.
        if (mItemsAltered) {
            this.saveItemList();
        }
    }

    //------------------------------------------------------------------------
    //  Update
    //------------------------------------------------------------------------

    public void updateList() {
        // The list is rebuilt entirely from storage, not merged with what was loaded.
        mItemList.clear();
        for (MyBooksItem item : mBooksStorage.getItems()) {
            if (item.hasReadingMarks()) {
                mItemList.add(item);
            }
        }

        Collections.sort(mItemList, new Comparator<MyBooksItem>() {
            public int compare(MyBooksItem item1, MyBooksItem item2) {
                // Arguments are reversed to sort in descending date order, so the most recently
                // read item comes first.
                return BKDate.compareTo(item2.getLastReadingDate(), item1.getLastReadingDate());
            }
        });

        // Set on every rebuild, even when nothing differs from disk.
        mItemsAltered = true;
    }

    //------------------------------------------------------------------------
    //  BKSingleInstance
    //------------------------------------------------------------------------

    public void didRelease() {
        super.didRelease();
        synchronized (sMainLists) {
            // Locks the shared map and removes this key so a later request reloads from disk.
            String key = mIdentifier == null ? "__MAIN__" : mIdentifier;
            sMainLists.remove(key);
        }
    }

}
