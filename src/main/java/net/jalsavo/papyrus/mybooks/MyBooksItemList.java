/*
 * Keeps one named bookcase of MyBooksItem entries, persisted as a dictionary file under the
 * storage base path, and exposes it to scripts through the nested Bridge. Items that belong to
 * series are folded into MyBooksGroup entries when the file is read, and are expanded back into
 * plain identifiers when it is written. Two lists share the work: mBookcaseItems holds the user's
 * manual order, and mItemList holds what callers see, which is either that order or a copy
 * re-sorted by a comparator. Mutators mark mDataAltered, and nothing reaches disk until
 * synchronize() is called.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreSeries;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * Invariant: while mSortType is BOOKCASE, mItemList is the live manual order and mBookcaseItems
 * may be stale. It is refreshed by synchronize() or by leaving BOOKCASE. In any other mode,
 * mutators update both lists.
 */
public class MyBooksItemList implements MyBooksItemListExport {
    protected boolean mDataAltered;
    /**
     * Cache of top-level identifiers kept parallel to mItemList. It is dropped to null on every
     * re-sort, and while it is non-null the mutators below keep it index-aligned.
     */
    protected ArrayList<String> mItemIdentifiers;
    private String mIdentifier;
    private String mBasePath;
    protected MyBooksStorage mBooksStorage;
    protected MainStore mMainStore;
    private String mTitle;
    private MyBooksItem.MyBooksSortType mSortType;
    private MyBooksItem.MyBooksSortOrder mSortOrder;
    protected ArrayList<MyBooksItem> mBookcaseItems;
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * Series identifier to the top-level group that represents it, so series membership can be
     * resolved without scanning mItemList.
     */
    protected HashMap<String,MyBooksGroup> mSeriesList;
    /**
     * Free-form key/value settings, saved under the "dataDict" key and read or written by scripts
     * through scriptValueForKey.
     */
    protected HashMap<String, Object> mDataDict;

    static public interface Export {
        int count();
        Object item(int index);
        void sort(String sortKey, boolean ascending);
        void synchronize();
        Object value(String name, JSValue value);
    }

    /**
     * Script-facing object whose methods each forward to the matching script* method of the
     * wrapped list, passing this object's context as a BKScriptContext.
     */
    static public class Bridge extends JSObject implements Export {
        private MyBooksItemList mItemList;

        public Bridge(BKScriptContext scriptContext, MyBooksItemList itemList) {
            super(scriptContext, Export.class);
            mItemList = itemList;
        }

        @Override
        public int count() {
            return mItemList.scriptNumberOfItems((BKScriptContext)context);
        }

        @Override
        public Object item(int index) {
            return mItemList.scriptItemAtIndex((BKScriptContext)context, index);
        }

        @Override
        public void sort(String sortType, boolean ascending) {
            mItemList.scriptSortItemsBySortKey((BKScriptContext)context, sortType, ascending);
        }

        @Override
        public void synchronize() {
            mItemList.scriptSynchronize((BKScriptContext)context);
        }

        @Override
        public Object value(String name, JSValue value) {
            return mItemList.scriptValueForKey((BKScriptContext)context, name, value);
        }
    }

    /**
     * Starts as an empty, untitled list in BOOKCASE order, and is then overwritten by loadData()
     * if a saved file with content exists. booksStorage must be non-null because its path and
     * identifier are read first.
     */
    public MyBooksItemList(String identifier, MyBooksStorage booksStorage) {
        super();
        mIdentifier = identifier;
        mBasePath = booksStorage.getBasePath();
        mBooksStorage = booksStorage;
        mMainStore = MainStore.getMainStoreForIdentifier(booksStorage.getIdentifier());
        mTitle = "__UNTITLED__";
        mSortType = MyBooksItem.MyBooksSortType.BOOKCASE;
        mSortOrder = MyBooksItem.MyBooksSortOrder.NOORDER;
        mBookcaseItems = new ArrayList<MyBooksItem>();
        mItemList = new ArrayList<MyBooksItem>();
        mSeriesList = new HashMap<String,MyBooksGroup>();
        mDataDict = new HashMap<String,Object>();
        // 카탈로그 데이터 읽기
        loadData();
    }

    /**
     * Builds a group for a series id. Title, author, publisher and date are copied from the
     * default main store's series when one is found. Otherwise the group carries only its
     * identifier.
     */
    private MyBooksGroup createSeriesForIdentifier(String seriesIdentifier) {
        MyBooksGroup series = new MyBooksGroup(seriesIdentifier, mMainStore);
        StoreSeries storeSeries = MainStore.getMainStore().getSeriesForIdentifier(seriesIdentifier);
        if (storeSeries != null) {
            series.setTitle(storeSeries.getTitle());
            series.setAuthor(storeSeries.getAuthor());
            series.setPublisher(storeSeries.getPublisher());
            series.setPublicationDate(storeSeries.getPublicationDate());
        }
        return series;
    }

    /**
     * Returns a comparator for the given sort type. Only DESCENDING reverses the order, so
     * ASCENDING and NOORDER sort the same way. BOOKCASE and any type not listed get null, and
     * callers treat that as "leave the order as it is".
     */
    static public Comparator<MyBooksItem> getComparatorForSortType(MyBooksItem.MyBooksSortType sortType, final MyBooksItem.MyBooksSortOrder sortOrder) {
        Comparator<MyBooksItem> comparator;

        if (sortType == MyBooksItem.MyBooksSortType.TITLE) {
            comparator = new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    if (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING) {
                        return BKString.compareTo(item2.getTitle(), item1.getTitle());
                    } else {
                        return BKString.compareTo(item1.getTitle(), item2.getTitle());
                    }
                }
            };
        }
        else if (sortType == MyBooksItem.MyBooksSortType.AUTHOR) {
            comparator = new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    if (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING) {
                        return BKString.compareTo(item2.getAuthor(), item1.getAuthor());
                    } else {
                        return BKString.compareTo(item1.getAuthor(), item2.getAuthor());
                    }
                }
            };
        }
        else if (sortType == MyBooksItem.MyBooksSortType.DATE) {
            comparator = new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    if (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING) {
                        return BKDate.compareTo(item2.getPublicationDate(), item1.getPublicationDate());
                    } else {
                        return BKDate.compareTo(item1.getPublicationDate(), item2.getPublicationDate());
                    }
                }
            };
        }
        else if (sortType == MyBooksItem.MyBooksSortType.IDENTIFIER) {
            comparator = new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    if (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING) {
                        return BKString.compareTo(item2.getIdentifier(), item1.getIdentifier());
                    } else {
                        return BKString.compareTo(item1.getIdentifier(), item2.getIdentifier());
                    }
                }
            };
        }
        else if (sortType == MyBooksItem.MyBooksSortType.READING) {
            comparator = new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    Date comparisonDate1 = (item1.getLastReadingDate() != null) ?
                            item1.getLastReadingDate() : new Date(0);
                    Date comparisonDate2 = (item2.getLastReadingDate() != null) ?
                            item2.getLastReadingDate() : new Date(0);
                    if (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING) {
                        return BKDate.compareTo(comparisonDate2, comparisonDate1);
                    } else {
                        return BKDate.compareTo(comparisonDate1, comparisonDate2);
                    }
                }
            };
        }
        else if (sortType == MyBooksItem.MyBooksSortType.EXPIRED) {
            comparator = new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    Date comparisonDate1 = (item1.getExpiredDate() != null) ?
                            item1.getExpiredDate() : new Date(0);
                    Date comparisonDate2 = (item2.getExpiredDate() != null) ?
                            item2.getExpiredDate() : new Date(0);
                    if (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING) {
                        return BKDate.compareTo(comparisonDate2, comparisonDate1);
                    } else {
                        return BKDate.compareTo(comparisonDate1, comparisonDate2);
                    }
                }
            };
        }
        else if (sortType == MyBooksItem.MyBooksSortType.DOWNLOAD) {
            comparator = new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    Date comparisonDate1 = (item1.getDownloadDate() != null) ?
                            item1.getDownloadDate() : new Date(0);
                    Date comparisonDate2 = (item2.getDownloadDate() != null) ?
                            item2.getDownloadDate() : new Date(0);
                    if (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING) {
                        return BKDate.compareTo(comparisonDate2, comparisonDate1);
                    } else {
                        return BKDate.compareTo(comparisonDate1, comparisonDate2);
                    }
                }
            };
        }
        else {
            comparator = null;
        }

        return comparator;
    }

    /**
     * Flattens a list for saving: a group contributes its members' identifiers and not its own. An
     * item in two series is listed twice, so [book A, group{B, C}] yields [A, B, C].
     */
    private ArrayList<String> getIdentifiersForItemList(ArrayList<MyBooksItem> itemList) {
        int count = itemList.size();
        ArrayList<String> identifiers = new ArrayList<String>(count);
        Iterator<MyBooksItem> iterator = itemList.iterator();
        while (iterator.hasNext()) {
            MyBooksItem item = iterator.next();
            if (item instanceof MyBooksGroup) {
                MyBooksGroup series = (MyBooksGroup)item;
                Iterator<MyBooksItem> i = series.getItems().iterator();
                while (i.hasNext()) {
                    MyBooksItem innerItem = i.next();
                    identifiers.add(innerItem.getIdentifier());
                }
            }
            else {
                identifiers.add(item.getIdentifier());
            }
        }
        return identifiers;
    }

    /**
     * Rebuilds top-level entries from saved identifiers. Each series group is created once, at the
     * position of its first member, and every later member is appended to it. For example, [A(s1),
     * B, C(s1)] gives [group s1{A, C}, B]. An item with several series joins each of those groups.
     */
    private ArrayList<MyBooksItem> getItemListForIdentifiers(ArrayList<String> identifiers) {
        ArrayList<MyBooksItem> items = new ArrayList<MyBooksItem>();
        HashMap<String, MyBooksGroup> series = new HashMap<String, MyBooksGroup>();
        Iterator<String> iterator = identifiers.iterator();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            // The storage is expected to return an item for every saved identifier, because the
            // result is dereferenced at once.
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item.hasSeries()) {
                Iterator<String> i = item.getSeries().iterator();
                while (i.hasNext()) {
                    String seriesIdentifier = i.next();
                    MyBooksGroup myGroup = series.get(seriesIdentifier);
                    if (myGroup == null) {
                        myGroup = createSeriesForIdentifier(seriesIdentifier);
                        series.put(seriesIdentifier, myGroup);
                        items.add(myGroup);
                    }
                    myGroup.addItem(item);
                }
            }
            else {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The default bookcase, named "__DEFAULT__" or "Default", uses bookcase.xml. Any other
     * identifier such as "kids" maps to bookcase_kids.xml under the base path.
     */
    private String getPathForDataFile() {
        String pathComponent = String.format("bookcase_%s.xml", mIdentifier);
        if (mIdentifier.equals("__DEFAULT__") || mIdentifier.equals("Default")) {
            pathComponent = "bookcase.xml";
        }
        return BKString.getStringByAppendingPathComponent(mBasePath, pathComponent);
    }

    private HashMap<String,MyBooksGroup> getSeriesListForItemList(ArrayList<MyBooksItem> itemList) {
        HashMap<String, MyBooksGroup> seriesList = new HashMap<String, MyBooksGroup>();
        Iterator<MyBooksItem> iterator = itemList.iterator();
        while (iterator.hasNext()) {
            MyBooksItem item = iterator.next();
            if (item instanceof MyBooksGroup) {
                seriesList.put(item.getIdentifier(), (MyBooksGroup)item);
            }
        }
        return seriesList;
    }

    /**
     * Reads the saved dictionary. If the file gives an empty dictionary, the defaults set in the
     * constructor are kept. Otherwise title, sort settings, settings dictionary and items are all
     * replaced.
     */
    private void loadData() {
        HashMap<String, Object> dataDict = BKHashMap.getDictionaryWithContentsOfFile(getPathForDataFile());
        if (!dataDict.isEmpty()) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            mTitle = title;
            Number sortType = BKHashMap.getNumberForKey(dataDict, "sortType");
            // The stored number is used as an index into the enum's values(), so it must be a
            // valid ordinal of the current enum.
            mSortType = MyBooksItem.MyBooksSortType.values()[sortType.intValue()];
            Number sortOrder = BKHashMap.getNumberForKey(dataDict, "sortOrder");
            mSortOrder = MyBooksItem.MyBooksSortOrder.values()[sortOrder.intValue()];
            HashMap<String, Object> s_dataDict = BKHashMap.getDictionaryForKey(dataDict, "dataDict");
            if (s_dataDict != null) {
                mDataDict = new HashMap<String, Object>(s_dataDict);
            }

            ArrayList<MyBooksItem> items = getItemListForIdentifiers(
                    BKHashMap.getArrayForKey(dataDict, "items"));
            HashMap<String, MyBooksGroup> seriesList = getSeriesListForItemList(items);
            // Both lists start from the same grouped order. The sort below then rearranges
            // mItemList only, and mBookcaseItems keeps the file order.
            mBookcaseItems = new ArrayList<MyBooksItem>(items);
            mItemList = new ArrayList<MyBooksItem>(items);
            mSeriesList = new HashMap<String, MyBooksGroup>(seriesList);
            sortItemsBySortType(mSortType, mSortOrder);
        }
        // Cleared last, because the sort above marks the list altered even though nothing differs
        // from the file.
        mDataAltered = false;
    }

    /**
     * Writes a fresh dictionary whose keys match those read by loadData. Items come from
     * mBookcaseItems, so the manual order is what persists, whatever sort is showing.
     */
    private void saveData() {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();

        ArrayList<String> identifiers = getIdentifiersForItemList(mBookcaseItems);
        dataDict.put("title", mTitle);
        dataDict.put("sortType", mSortType.ordinal());
        dataDict.put("sortOrder", mSortOrder.ordinal());
        dataDict.put("dataDict", mDataDict);
        dataDict.put("items", identifiers);
        BKHashMap.writeDictionaryToFile(dataDict, getPathForDataFile());

        mDataAltered = false;
    }

    /**
     * Adds the item to each of its series groups. A group missing from the list is created and
     * inserted at index 0, which is recomputed if the list is sorted. The item is never added to
     * the top level itself.
     */
    public void addItemToSeries(MyBooksItem item) {
        Iterator<String> iterator = BKArrayList.safeArray(item.getSeries()).iterator();
        while (iterator.hasNext()) {
            String seriesIdentifier = iterator.next();
            MyBooksGroup series = mSeriesList.get(seriesIdentifier);
            if (series == null) {
                series = createSeriesForIdentifier(seriesIdentifier);
                insertItem(series, 0);
            }
            series.addItem(item);
        }
        mDataAltered = true;
    }

    /**
     * Checks the top-level entries only, so a book that sits inside a group is not found here. Use
     * containsItemInSeries for that.
     */
    public boolean containsItem(MyBooksItem item) {
        return mItemList.contains(item);
    }

    public boolean containsItemInSeries(MyBooksItem item) {
        Iterator<String> iterator = BKArrayList.safeArray(item.getSeries()).iterator();
        while (iterator.hasNext()) {
            String seriesIdentifier = iterator.next();
            MyBooksGroup series = mSeriesList.get(seriesIdentifier);
            if (series != null && series.containsItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes only the saved file. The in-memory state is left as it is, and a later synchronize()
     * with altered data would write the file again.
     */
    public void discard() {
        String path = getPathForDataFile();
        if (BKFileManager.fileExistsAtPath(path)) {
            BKFileManager.removeItemAtPath(path);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public boolean getBoolForKey(String key) {
        return BKHashMap.getBoolForKey(mDataDict, key);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getIndexOfItem(MyBooksItem item) {
        return mItemList.indexOf(item);
    }

    public MyBooksItem getItemAtIndex(int index) {
        return mItemList.get(index);
    }

    /**
     * Linear scan of the top-level entries by identifier. A group matches on its series id, and
     * books inside groups are not searched. Returns null when nothing matches.
     */
    public MyBooksItem getItemForIdentifier(String identifier) {
        MyBooksItem item = null;
        Iterator<MyBooksItem> iterator = mItemList.iterator();
        while (iterator.hasNext()) {
            MyBooksItem i = iterator.next();
            if (i.getIdentifier().equals(identifier)) {
                item = i;
                break;
            }
        }
        return item;
    }

    /**
     * Returns a copy, so callers can iterate it while the list changes.
     */
    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<MyBooksItem>(mItemList);
    }

    public int getNumberOfItems() {
        return mItemList.size();
    }

    /**
     * Counts top-level entries for which hasValidBook() is true. A group counts at most once,
     * whatever its size.
     */
    public int getNumberOfValidBooks() {
        int n = 0;
        Iterator<MyBooksItem> iterator = mItemList.iterator();
        while (iterator.hasNext()) {
            MyBooksItem item = iterator.next();
            if (item.hasValidBook()) {
                n += 1;
            }
        }
        return n;
    }

    public Object getObjectForKey(String key) {
        return mDataDict.get(key);
    }

    public MyBooksItem.MyBooksSortOrder getSortOrder() {
        return mSortOrder;
    }

    public MyBooksItem.MyBooksSortType getSortType() {
        return mSortType;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * True when at least one top-level entry has an expiry date and has not yet expired. Entries
     * with no expiry date never count.
     */
    public boolean hasExpiryItems() {
        for (MyBooksItem item : mItemList) {
            Date expiredDate = item.getExpiredDate();
            if (expiredDate != null && !item.expired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * In a sorted mode, the index is honoured in the manual order, but the visible position is
     * recomputed so mItemList stays sorted. In BOOKCASE mode, only mItemList changes, and
     * mBookcaseItems picks the change up later.
     */
    public void insertItem(MyBooksItem item, int index) {
        if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
            mBookcaseItems.add(index, item);
        }

        if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
            Comparator<MyBooksItem> comparator = getComparatorForSortType(mSortType, mSortOrder);
            if (comparator != null) {
                index = BKArrayList.getIndexOfObjectForSortedArray(mItemList, item, comparator);
            }
        }
        mItemList.add(index, item);

        if (item instanceof MyBooksGroup) {
            mSeriesList.put(item.getIdentifier(), (MyBooksGroup)item);
        }
        if (mItemIdentifiers != null) {
            // Uses the final, possibly recomputed, index so the cache stays aligned with
            // mItemList.
            mItemIdentifiers.add(index, item.getIdentifier());
        }

        mDataAltered = true;
    }

    /**
     * In BOOKCASE mode, mBookcaseItems is left alone here, and the next synchronize() or mode
     * change copies the now-empty mItemList over it.
     */
    public void removeAllItems() {
        if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
            mBookcaseItems.clear();
        }

        mItemList.clear();
        mSeriesList.clear();
        if (mItemIdentifiers != null) {
            mItemIdentifiers.clear();
        }

        mDataAltered = true;
    }

    /**
     * Removes by object equality from each structure. The identifier cache is also removed by
     * value, which removes the first matching identifier.
     */
    public void removeItem(MyBooksItem item) {
        if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
            mBookcaseItems.remove(item);
        }

        mItemList.remove(item);

        if (item instanceof MyBooksGroup) {
            mSeriesList.remove(item.getIdentifier());
        }
        if (mItemIdentifiers != null) {
            mItemIdentifiers.remove(item.getIdentifier());
        }

        mDataAltered = true;
    }

    /**
     * Looks the item up before removing it so that its identity can be used for the manual list
     * and the series map. The cache is removed by position.
     */
    public void removeItemAtIndex(int index) {
        MyBooksItem item = mItemList.get(index);

        if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
            mBookcaseItems.remove(item);
        }

        mItemList.remove(index);

        if (item instanceof MyBooksGroup) {
            mSeriesList.remove(item.getIdentifier());
        }
        if (mItemIdentifiers != null) {
            mItemIdentifiers.remove(index);
        }

        mDataAltered = true;
    }

    /**
     * Detaches the item from each of its series. A group left with no members is removed from the
     * list entirely through removeItem.
     */
    public void removeItemInSeries(MyBooksItem item) {
        Iterator<String> iterator = BKArrayList.safeArray(item.getSeries()).iterator();
        while (iterator.hasNext()) {
            String seriesIdentifier = iterator.next();
            MyBooksGroup series = mSeriesList.get(seriesIdentifier);
            if (series != null) {
                series.removeItem(item);
                if (series.getNumberOfItems() == 0) {
                    removeItem(series);
                }
            }
        }
        mDataAltered = true;
    }

    public void removeObjectForKey(String key) {
        mDataDict.remove(key);
        mDataAltered = true;
    }

    @Override
    public Object scriptItemAtIndex(BKScriptContext scriptContext, int index) {
        return getItemAtIndex(index);
    }

    @Override
    public int scriptNumberOfItems(BKScriptContext scriptContext) {
        return getNumberOfItems();
    }

    /**
     * Maps the script sort keys "id", "date", "title", "author", "reading", "expired" and
     * "download" to sort types. Any other string selects BOOKCASE, the manual order, still with
     * the requested direction.
     */
    @Override
    public void scriptSortItemsBySortKey(BKScriptContext scriptContext, String sortType, boolean ascending) {
        MyBooksItem.MyBooksSortOrder sortOrder;
        if (ascending) {
            sortOrder = MyBooksItem.MyBooksSortOrder.ASCENDING;
        }
        else {
            sortOrder = MyBooksItem.MyBooksSortOrder.DESCENDING;
        }

        if (sortType.equals("id")) {
            setSortType(MyBooksItem.MyBooksSortType.IDENTIFIER, sortOrder);
        }
        else if (sortType.equals("date")) {
            setSortType(MyBooksItem.MyBooksSortType.DATE, sortOrder);
        }
        else if (sortType.equals("title")) {
            setSortType(MyBooksItem.MyBooksSortType.TITLE, sortOrder);
        }
        else if (sortType.equals("author")) {
            setSortType(MyBooksItem.MyBooksSortType.AUTHOR, sortOrder);
        }
        else if (sortType.equals("reading")) {
            setSortType(MyBooksItem.MyBooksSortType.READING, sortOrder);
        }
        else if (sortType.equals("expired")) {
            setSortType(MyBooksItem.MyBooksSortType.EXPIRED, sortOrder);
        }
        else if (sortType.equals("download")) {
            setSortType(MyBooksItem.MyBooksSortType.DOWNLOAD, sortOrder);
        }
        else {
            setSortType(MyBooksItem.MyBooksSortType.BOOKCASE, sortOrder);
        }
    }

    @Override
    public void scriptSynchronize(BKScriptContext scriptContext) {
        synchronize();
    }

    /**
     * Acts as a getter when value is null and as a setter otherwise. "title" is read-only from
     * scripts: a value given for it is ignored and null is returned. Other keys go to the settings
     * dictionary, and setting one returns null.
     */
    @Override
    public Object scriptValueForKey(BKScriptContext scriptContext, String key, Object value) {
        Object retval = null;
        if (key.equals("title")) {
            if (value != null) {
                // nothing
            }
            else {
                retval = mTitle;
            }
        }
        else {
            if (value != null) {
                setObjectForKey(key, value);
            }
            else {
                retval = getObjectForKey(key);
            }
        }
        return retval;
    }

    public void setBoolForKey(String key, boolean aBool) {
        mDataDict.put(key, aBool);
        mDataAltered = true;
    }

    public void setObjectForKey(String key, Object object) {
        mDataDict.put(key, object);
        mDataAltered = true;
    }

    /**
     * Does nothing if neither the type nor the order changes. When leaving BOOKCASE, the current
     * visible order is captured first so the manual arrangement survives sorting.
     */
    public void setSortType(MyBooksItem.MyBooksSortType sortType, MyBooksItem.MyBooksSortOrder sortOrder) {
        if (mSortType != sortType || mSortOrder != sortOrder) {
            if (mSortType == MyBooksItem.MyBooksSortType.BOOKCASE) {
                mBookcaseItems = new ArrayList<MyBooksItem>(mItemList);
            }
            mSortType = sortType;
            mSortOrder = sortOrder;
            sortItemsBySortType(sortType, sortOrder);
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        mDataAltered = true;
    }

    /**
     * BOOKCASE restores the visible list from the saved manual order. Other types sort mItemList
     * in place, and a null comparator leaves it untouched. Either way the identifier cache is
     * dropped, because positions may have moved.
     */
    public void sortItemsBySortType(MyBooksItem.MyBooksSortType sortType, MyBooksItem.MyBooksSortOrder sortOrder) {
        if (sortType == MyBooksItem.MyBooksSortType.BOOKCASE) {
            mItemList = new ArrayList<MyBooksItem>(mBookcaseItems);
        }
        else {
            Comparator<MyBooksItem> comparator = getComparatorForSortType(sortType, sortOrder);
            if (comparator != null) {
                Collections.sort(mItemList, comparator);
            }
        }
        mItemIdentifiers = null;
        mDataAltered = true;
    }

    /**
     * Call this to persist changes. In BOOKCASE mode, it first copies the live order into
     * mBookcaseItems, since saveData writes that list. It writes only when something has been
     * marked altered.
     */
    public void synchronize() {
        if (mSortType == MyBooksItem.MyBooksSortType.BOOKCASE) {
            mBookcaseItems = new ArrayList<MyBooksItem>(mItemList);
        }
        if (mDataAltered) {
            saveData();
        }
    }
}
