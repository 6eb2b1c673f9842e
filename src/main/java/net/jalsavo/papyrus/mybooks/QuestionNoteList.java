/*
 * Tracks which books have question marks and keeps one reference-counted instance per identifier
 * in a static map. A null identifier uses the key "__MAIN__" and the library's Books directory.
 * getMainListForIdentifier builds or reuses an instance and locks a reference, which the caller
 * gives back through releaseMainList. didRelease drops the map entry, so the next request builds a
 * fresh instance from disk. The list is stored as a file of item identifiers, and storage resolves
 * each one to an item on load. updateList rebuilds the list in memory, and synchronize writes it
 * only after such a change.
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

public class QuestionNoteList extends BKSingleInstance
{
    //------------------------------------------------------------------------
    //  Singleton
    //------------------------------------------------------------------------

    private static HashMap<String, QuestionNoteList> sMainLists;

    //------------------------------------------------------------------------
    //  Member Variables
    //------------------------------------------------------------------------

    private String mBasePath;
    /**
     * Null for the main list; didRelease uses it to recompute the same map key that creation used.
     */
    private String mIdentifier;

    //------------------------------------------------------------------------
    //  Properties
    //------------------------------------------------------------------------

    protected ArrayList<MyBooksItem> mItemList;
    /**
     * Set by updateList and cleared by every load or save, so synchronize skips the write when
     * nothing has changed since the file was last read or written.
     */
    protected boolean mItemsAltered;
    /**
     * Always the main storage, whatever the identifier; it turns saved identifiers back into items
     * and supplies the candidates for updateList.
     */
    protected MyBooksStorage mBooksStorage;

    //------------------------------------------------------------------------
    //  Singleton Methods
    //------------------------------------------------------------------------

    public static QuestionNoteList getMainList() {
        // Passing null selects the "__MAIN__" key and the Books directory.
        return QuestionNoteList.getMainListForIdentifier(null);
    }

    public static QuestionNoteList getMainListForIdentifier(String identifier) {
        // The map is created on first use, and every lookup after that shares it.
        if (sMainLists == null) {
            sMainLists = new HashMap<String, QuestionNoteList>();
        }
        String key = identifier != null ? identifier : "__MAIN__";

        QuestionNoteList mainList = sMainLists.get(key);
        if (mainList == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String booksPath = BKString.getStringByAppendingPathComponent(libraryPath, "Books");
            // With identifier "x" the base path is the library path plus "x"; with null it is the
            // library path plus "Books".
            String basePath = identifier != null ? BKString.getStringByAppendingPathComponent(libraryPath, identifier) : booksPath;
            mainList = new QuestionNoteList(basePath, identifier);
            sMainLists.put(key, mainList);
        }

        // Every call adds a reference, whether the instance is new or reused, so each call must be
        // matched by one releaseMainList.
        mainList.lockRef();
        return mainList;
    }

    public static void releaseMainList(QuestionNoteList inst) {
        inst.unlockRef();
    }

    //------------------------------------------------------------------------
    //  Constructor
    //------------------------------------------------------------------------

    public QuestionNoteList(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // Creates the base directory up front so that a later save of the list file has a
        // directory to write into.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mBooksStorage = MyBooksStorage.getMainStorage();

        // Must come after mBooksStorage is set, because loading resolves each saved identifier
        // through it.
        loadItemList();
    }

    //------------------------------------------------------------------------
    //  Private Methods
    //------------------------------------------------------------------------

    private String getPathForItemList() {
        String fileName = "question-notes.xml";
        return BKString.getStringByAppendingPathComponent(mBasePath, fileName);
    }

    private void loadItemList() {
        // The file holds only identifier strings; the items themselves live in storage.
        ArrayList<String> identifiers = BKArrayList.getArrayWithContentsOfFile(this.getPathForItemList());
        mItemList = new ArrayList<MyBooksItem>();
        for (String identifier : identifiers) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            // Identifiers that storage no longer knows are skipped, and they vanish from the file
            // only at the next save.
            if (item != null) {
                mItemList.add(item);
            }
        }

        // The in-memory list now matches what was read, so nothing needs writing yet.
        mItemsAltered = false;
    }

    private void saveItemList() {
        ArrayList<String> identifiers = new ArrayList<String>();
        for (MyBooksItem item : mItemList) {
            identifiers.add(item.getIdentifier());
        }
        BKArrayList.writeArrayToFile(identifiers, this.getPathForItemList());
        mItemsAltered = false;
    }

    //------------------------------------------------------------------------
    //  Methods
    //------------------------------------------------------------------------

    public ArrayList<MyBooksItem> getItems() {
        // Returns a copy, so callers cannot reorder or change the list held here.
        return new ArrayList<MyBooksItem>(mItemList);
    }

    public void resetItems() {
        mItemList.clear();
        // Unlike updateList, a reset is written at once instead of waiting for synchronize.
        this.saveItemList();
    }

    public void synchronize() {
        if (mItemsAltered) {
            this.saveItemList();
        }
    }

    //------------------------------------------------------------------------
    //  Update
    //------------------------------------------------------------------------

    public void updateList() {
        // Rebuilds from scratch on every call, so the loaded order is thrown away.
        mItemList.clear();
        for (MyBooksItem item : mBooksStorage.getItems()) {
            if (item.hasQuestionMarks()) {
                mItemList.add(item);
            }
        }

        Collections.sort(mItemList, new Comparator<MyBooksItem>() {
            public int compare(MyBooksItem item1, MyBooksItem item2) {
                // The arguments are swapped to sort newest first: an item read more recently comes
                // before one read earlier.
                return BKDate.compareTo(item2.getLastReadingDate(), item1.getLastReadingDate());
            }
        });

        // Marked as altered on every call, even when the result equals the saved list.
        mItemsAltered = true;
    }

    //------------------------------------------------------------------------
    //  BKSingleInstance
    //------------------------------------------------------------------------

    public void didRelease() {
        super.didRelease();
        // Locks the shared map while removing the entry; the key is derived exactly as in
        // getMainListForIdentifier.
        synchronized (sMainLists) {
            String key = mIdentifier == null ? "__MAIN__" : mIdentifier;
            sMainLists.remove(key);
        }
    }

}
