/*
 * Shows the books of one bookcase, or of one series inside it, as a showcase of display units, and
 * carries out remove, copy, move, bookcase-switch and filter actions on them. buildDisplayUnits
 * turns the bookcase or series into mItemList, a list of item identifiers that pass the current
 * filter, and sortDisplayUnits reorders that list. The display-unit getters then turn each
 * identifier into a cached DisplayUnit whose data map feeds the environment and template-variable
 * methods. Storage objects come from setOwner, and the bookcase and filter come from setObject or
 * setStateParams. Changing the bookcase or filter while the view is activated hides the subviews
 * and reloads the data.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Showcase subclass whose rows are bookcase items; most overrides take the "__DEFAULT__" branch,
 * where units are built here directly, and otherwise defer to the superclass item-list helpers fed
 * with mItemList.
 */
public class BookcaseObjectView extends ShowcaseObjectView {
	/**
	 * The bookcase being shown; getEnvironment and updateControls read it without a null check, so
	 * it must be set before they run.
	 */
	protected MyBooksItemList mBookcase;
    /**
     * Filter keyword that isItemFiltered matches, such as "all", "download" or "marks"; setObject
     * defaults it to "all".
     */
    private String mFilter;
    /**
     * Set by setBookcase so that getStateParams saves the chosen bookcase identifier for
     * setStateParams to restore later.
     */
    protected boolean mSavesBookcase;
    private boolean mHidesExpiredItems;
    private boolean mHidesPreviewItems;
    /**
     * Identifiers of the units in display order; buildDisplayUnits rebuilds it and
     * sortDisplayUnits replaces it with a sorted copy.
     */
    protected ArrayList<String> mItemList;
    /**
     * Series resolved from the history list in series mode; getDisplayUnitForSubviews uses it for
     * the header unit.
     */
    protected MyBooksGroup mSeries;
    /**
     * Counts taken from mItemList when it is built, then exposed as ITEM_COUNT and
     * VALID_BOOK_COUNT.
     */
    protected int mNumberOfItems;
    protected int mNumberOfValidBooks;
    
    /**
     * Control views whose "type" property is "title"; updateControls writes the bookcase title
     * into each of them.
     */
    protected ArrayList<PapyrusObjectView> mTitleViews;
	
	public BookcaseObjectView(Context context, Rect rect)
	{
		super(context, rect);
	}
    
    @Override
    protected void buildDisplayUnits()
    {
        // Series mode lists only the items of the series that the history list identifies;
        // otherwise the whole bookcase is listed.
        if (isSeriesMode() && mHistoryList != null) {
            mSeries = getSeriesForIdentifierInBookcase(mHistoryList.getIdentifier(), mBookcase);
            mItemList = getItemListForSeries(mSeries, mFilter);
        } else {
            mItemList = getItemListForBookcase(mBookcase, mFilter);
        }

        // The counts are cached here, so they stay stale until the next rebuild even if storage
        // changes in between.
        mNumberOfItems       = mItemList.size();
        mNumberOfValidBooks  = getNumberOfValidBooksInItemList(mItemList);
    }
    
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> views)
    {
        // The superclass wires the controls first; this loop only adds title-type views to the
        // list that updateControls relabels.
        super.configureControlsForObjectViews(views);
        
        for (PapyrusObjectView view : views) {
            if (view instanceof PapyrusObjectView) {
                if (view.valueForProperty("type").equals("title")) {
                    mTitleViews.add(view);
                }
            }
        }
    }
    
    /**
     * Adds each item to the target bookcase unless it is already there, then shows a localized
     * confirmation.
     */
    protected void copyItemsToBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase)
    {
        for (MyBooksItem item : items) {
            if ( !mBookcaseStorage.containsItemInBookcase(item, bookcase) ) {
                mBookcaseStorage.addItemToBookcase(item, bookcase);
            }
        }
        
        // The plural message counts every item passed in, including any that were already in the
        // bookcase and so were skipped.
        String message = String.format(BKResources
                                       .getLocalizedString(AppResourceIds.string.msg_mybooks_014, "%d권의 도서가 ‘%s’ 책장에 복사되었습니다."), items.size(), bookcase.getTitle());
        
        // For exactly one item, the text is replaced with the singular form, which names only the
        // bookcase.
        if (items.size() == 1) {
            message = String.format(BKResources
                                    .getLocalizedString(AppResourceIds.string.msg_mybooks_013, "도서가 ‘%s’ 책장에 복사되었습니다."), bookcase.getTitle());
        }
        
        showMessage(message);
    }
    
    /**
     * Handles the answer to the delete prompt raised by promptToRemoveItemsAtIndexes; other alert
     * ids go to the superclass.
     */
    protected void didClickButtonAtIndex(int buttonIndex, int alertId)
    {
        // 2001: delete confirmation prompt
        if (alertId == 2001) {
            // Index 1 confirms the removal. The follow-up action and script scheduled in
            // performAction run with a null result, and any other index cancels them instead.
            if (buttonIndex == 1) {
                removeItemsInBookcase(getItemsInBookcaseAtIndexes(mIndexesToPrompt));
                removeCellsAtIndexes(mIndexesToPrompt);
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            } else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
            
            // The pending index set is cleared whichever button was chosen, so a later prompt
            // starts from nothing.
            mIndexesToPrompt = null;
            return;
        }
        
        super.didClickButtonAtIndex(buttonIndex, alertId);
    }
    
    /**
     * Looks up the bookcase named by the "bookcase" parameter and returns null when that parameter
     * is missing.
     */
    protected MyBooksItemList getBookcaseForParams(PapyrusActionParams params)
    {
        String identifier = params.valueForProperty("bookcase");
        return ( identifier != null ) ? mBookcaseStorage.getBookcaseForIdentifier(identifier) : null;
    }
    
    /**
     * Builds a comparator over identifiers that maps each identifier to its item in mBookcase and
     * compares the items with the sort type and order derived from the rule.
     */
    protected Comparator<String> getComparatorForSortRule(CatalogSortRule sortRule)
    {
        final MyBooksItem.MyBooksSortType sortType = getSortTypeForSortRule(sortRule);
        final MyBooksItem.MyBooksSortOrder sortOrder = getSortOrderForSortRule(sortRule);
        
        return new Comparator<String>() {
            @Override
            public int compare(String identifier1, String identifier2) {
            	// The item comparator is fetched on every compare call; the sort type and order
            	// are captured once when the comparator is created.
            	Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
                return comparator.compare(getItemForIdentifierInBookcase(identifier1, mBookcase),
                                          getItemForIdentifierInBookcase(identifier2, mBookcase));
            }
        };
    }
    
    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        // The default-named view resolves the identifier itself and chooses a series unit for
        // groups and an item unit for everything else.
        if (getName().equals("__DEFAULT__")) {
            String identifier = mItemList.get(index);
            MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);
            
            if (item instanceof MyBooksGroup) {
                return getDisplayUnitForSeries((MyBooksGroup)item);
            } else {
                return getDisplayUnitForItem(item);
            }
        } else {
            return getDisplayUnitAtIndexForItemList(index, mItemList);
        }
    }
    
    /**
     * Returns the cached unit when there is one, so the data map is filled only the first time an
     * identifier is seen in a given prefix mode.
     */
    protected DisplayUnit getDisplayUnitForItem(MyBooksItem item)
    {
        HashMap<String,Object> data = new HashMap<String,Object>();
        
        // The key gets the prefix "BOOKCASE:SERIES" in series mode and "BOOKCASE" otherwise. An
        // item "A1" becomes "BOOKCASE:A1" or "BOOKCASE:SERIES:A1", so the two modes never share a
        // cached unit.
        String identifier = String.format("%s:%s", isSeriesMode() ? "BOOKCASE:SERIES" : "BOOKCASE", item.getIdentifier());
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(identifier);
        
        if (unit != null) {
            return unit;
        }
        
        data.put("id", identifier);
        data.put("item", item.getIdentifier());
        data.put("type", item.getType());
        // The item type is used both as the unit type and as its template name.
        data.put("template", item.getType());
        
        if (item.getTitle() != null) {
            data.put("title", item.getTitle());
        }
        
        if (item.getAuthor() != null) {
            data.put("author", item.getAuthor());
        }
        
        if (item.getProduct() != null) {
            data.put("product", item.getProduct());
        }
        
        // Progress is stored as a percentage string: a progress of 0.5f becomes "50.0".
        data.put("reading-progress", String.valueOf(item.getReadingProgress() * 100.0f));
        data.put("bookmark-count",   String.valueOf(item.getNumberOfBookmarks()));
        data.put("highlight-count",  String.valueOf(item.getNumberOfHighlights()));
        data.put("memo-count",       String.valueOf(item.getNumberOfMemos()));
        data.put("clip-count",       String.valueOf(item.getNumberOfClipMarks()));
        data.put("question-count",   String.valueOf(item.getNumberOfQuestionMarks()));
        
        // The unit is cached before it is returned, so later calls with the same identifier return
        // this same instance.
        unit = new DisplayUnit(identifier, "showcase", "bookcase", data);
        cacheDisplayUnit(unit);
        
        return unit;
    }
    
    /**
     * Builds the unit for a series group with the same prefix and caching scheme as item units,
     * typed and templated as "series".
     */
    protected DisplayUnit getDisplayUnitForSeries(MyBooksGroup series)
    {
        HashMap<String,Object> data = new HashMap<String,Object>();
        
        String identifier = String.format("%s:%s", isSeriesMode() ? "BOOKCASE:SERIES" : "BOOKCASE", series.getIdentifier());
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(identifier);
        
        if (unit != null) {
            return unit;
        }
        
        data.put("id", identifier);
        data.put("series", series.getIdentifier());
        data.put("type", "series");
        data.put("template", "series");
        
        if (series.getTitle() != null) {
            data.put("title", series.getTitle());
        }
        
        if (series.getAuthor() != null) {
            data.put("author", series.getAuthor());
        }
        
        // A series unit also carries its last item under "item". Because of this, the per-item
        // blocks in getEnvironmentForDisplayUnit and getTemplateVariablesForDisplayUnit run for
        // series units too, using that last item.
        if (series.getLastItem() != null) {
            data.put("last-item", series.getLastItem().getIdentifier());
            data.put("item", series.getLastItem().getIdentifier());
        }
        
        unit = new DisplayUnit(identifier, "showcase", "bookcase", data);
        cacheDisplayUnit(unit);
        
        return unit;
    }
    
    /**
     * In series mode the subview header describes the current series; otherwise the superclass
     * decides.
     */
    protected DisplayUnit getDisplayUnitForSubviews()
    {
        if (isSeriesMode() && mSeries != null) {
            return getDisplayUnitForSeries(mSeries);
        }
        
        return super.getDisplayUnitForSubviews();
    }
    
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
    {
        if (getName().equals("__DEFAULT__")) {
            // Walks each index in the range in order and builds units in the same way as
            // getDisplayUnitAtIndex, so the indexes must be valid positions in mItemList.
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            final ArrayList<DisplayUnit> units = new ArrayList<>();
            
            indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int index, BooleanPtr stop) {
                    String identifier = mItemList.get(index);
                    MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);
                    
                    if (item instanceof MyBooksGroup) {
                        units.add(getDisplayUnitForSeries((MyBooksGroup)item));
                    } else {
                        units.add(getDisplayUnitForItem(item));
                    }
                }
            });
            
            return units;
        } else {
            return getDisplayUnitsAtRangeForItemList(range, mItemList);
        }
    }
    
    /**
     * Adds bookcase-level values on top of the superclass environment, or on top of an empty map
     * when the superclass returns null.
     */
    public HashMap<String,String> getEnvironment()
    {
        HashMap<String,String> environment = super.getEnvironment();
        if (environment == null) environment = new HashMap<String,String>();
        
        environment.put("BOOKCASE",         mBookcase.getIdentifier());
        environment.put("FILTER",           mFilter);
        
        // HAS_RECENT_EXPIRY is present only when the bookcase flag is set; it is never written as
        // "no".
        if (mBookcase.getBoolForKey("hasRecentExpiry")) {
            environment.put("HAS_RECENT_EXPIRY", "yes");
        }
        
        // These counts come from the last buildDisplayUnits, not from a fresh scan.
        environment.put("ITEM_COUNT",       String.valueOf(mNumberOfItems));
        environment.put("VALID_BOOK_COUNT", String.valueOf(mNumberOfValidBooks));
        
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit unit) {
        HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(unit);
        if (environment == null) environment = new HashMap<String,String>();
        
        // Series units get IS_SERIES, their own item count and valid-book count, and
        // HAS_UNREAD_ITEMS only when the series has unread items.
        if (BKHashMap.getStringForKey(unit.getDataDict(), "series") != null) {
            MyBooksGroup series = getSeriesForIdentifierInBookcase(BKHashMap.getStringForKey(unit.getDataDict(), "series"), mBookcase);
            
            environment.put("IS_SERIES",         "yes");
            
            if (series.hasUnreadItems()) {
                environment.put("HAS_UNREAD_ITEMS",  "yes");
            }
            
            environment.put("ITEM_COUNT",        String.valueOf(series.getNumberOfItems()));
            environment.put("VALID_BOOK_COUNT",  String.valueOf(series.getNumberOfValidBooks()));
        }
        
        // Item units, and series units that carry a last item, get IS_UNREAD and HAS_VALID_BOOK
        // only when those flags hold; absent keys mean false.
        if (BKHashMap.getStringForKey(unit.getDataDict(), "item") != null) {
            MyBooksItem item = getItemForIdentifierInBookcase(BKHashMap.getStringForKey(unit.getDataDict(), "item"), mBookcase);
            
            if (item.isUnread()) {
                environment.put("IS_UNREAD", "yes");
            }
            
            if (item.hasValidBook()) {
                environment.put("HAS_VALID_BOOK", "yes");
            }
        }
        
        return environment;
    }
    
    /**
     * Collects the identifiers of the bookcase items that pass the filter. With the
     * "unfolds-series" property set, each group is replaced by its own filtered members, and the
     * group identifier itself is not tested or added.
     */
    protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter)
    {
        ArrayList<String> itemList = new ArrayList<String>();
        boolean unfoldsSeries = boolValueForProperty("unfolds-series", false);
        
        for (MyBooksItem item: BKArrayList.safeArray(bookcase.getItems())) {
            // Without unfolding, a group passes through isItemFiltered like any single item.
            if ( item instanceof MyBooksGroup && unfoldsSeries == true ) {
                itemList.addAll(getItemListForSeries((MyBooksGroup)item, filter));
            } else if (isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }
        
        return itemList;
    }
    
    /**
     * Returns the identifiers of the series members that pass the filter, in the order the series
     * holds them.
     */
    protected ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter)
    {
        ArrayList<String> itemList = new ArrayList<String>();
        
        for (MyBooksItem item: BKArrayList.safeArray(series.getItems())) {
            if (isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }
        
        return itemList;
    }
    
    @Override
    public String getNavibarTitle()
    {
        // With history disabled, the navigation title is simply the bookcase title, or null when
        // no bookcase is set.
        if (isHistoryEnabled() == false) {
            return this.mBookcase != null ? this.mBookcase.getTitle() : null;
        }
        
        return super.getNavibarTitle();
    }
    
    /**
     * The default-named view has one unit per listed identifier; other names let the superclass
     * count from the same list.
     */
    protected int getNumberOfDisplayUnits()
    {
        if (getName().equals("__DEFAULT__")) {
            return mItemList.size();
        } else {
            return getNumberOfDisplayUnitsForItemList(mItemList);
        }
    }
    
    /**
     * Adds up valid books: a group adds its own valid-book count, and a single item adds one when
     * it has a valid book. A group with 3 valid books plus one valid item gives 4.
     */
    protected int getNumberOfValidBooksInItemList(ArrayList<String> itemList)
    {
        int count = 0;
        
        for (String identifier : itemList) {
            // Identifiers are resolved through the books storage here, not through the bookcase.
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            
            if (item instanceof MyBooksGroup) {
                count += ((MyBooksGroup)item).getNumberOfValidBooks();
            } else if (item.hasValidBook()) {
                count += 1;
            }
        }
        
        return count;
    }
    
    /**
     * Maps the catalog sort order onto the item sort order; anything other than ascending or
     * descending becomes NOORDER.
     */
    protected MyBooksItem.MyBooksSortOrder getSortOrderForSortRule(CatalogSortRule sortRule)
    {
        StoreCatalog.ShowcaseSortOrder sortOrder = sortRule.sortOrder;
        
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return MyBooksItem.MyBooksSortOrder.ASCENDING;
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return MyBooksItem.MyBooksSortOrder.DESCENDING;
        }
        
        return MyBooksItem.MyBooksSortOrder.NOORDER;
    }
    
    /**
     * Maps the rule's sort key onto an item sort type. A null or unrecognised key, such as "",
     * falls back to BOOKCASE order.
     */
    protected MyBooksItem.MyBooksSortType getSortTypeForSortRule(CatalogSortRule sortRule)
    {
        String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";
        
        if (sortKey.equals("id")) {
            return MyBooksItem.MyBooksSortType.IDENTIFIER;
        } else if (sortKey.equals("date")) {
            return MyBooksItem.MyBooksSortType.DATE;
        } else if (sortKey.equals("title")) {
            return MyBooksItem.MyBooksSortType.TITLE;
        } else if (sortKey.equals("author")) {
            return MyBooksItem.MyBooksSortType.AUTHOR;
        } else if (sortKey.equals("reading")) {
            return MyBooksItem.MyBooksSortType.READING;
        } else if (sortKey.equals("expired")) {
            return MyBooksItem.MyBooksSortType.EXPIRED;
        } else if (sortKey.equals("download")) {
            return MyBooksItem.MyBooksSortType.DOWNLOAD;
        }
        
        return MyBooksItem.MyBooksSortType.BOOKCASE;
    }
    
    /**
     * Copies the superclass state and adds the bookcase identifier only after setBookcase has
     * chosen one, so the default bookcase is not saved.
     */
    public HashMap<String, Object> getStateParams()
    {
        HashMap<String,Object> params = new HashMap<String,Object>(super.getStateParams());
        
        if (mBookcase != null && mSavesBookcase) {
            params.put("bookcase", mBookcase.getIdentifier());
        }
        
        return params;
    }
    
    /**
     * When the superclass gives no template, the template falls back to the type of the unit's
     * "item" from the books storage, or null if there is no such item.
     */
    protected String getTemplateForDisplayUnit(DisplayUnit unit)
    {
        String template = super.getTemplateForDisplayUnit(unit);
        
        if (template == null) {
            String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "item");
            MyBooksItem item = (identifier != null) ? mBooksStorage.getItemForIdentifier(identifier) : null;
            template = (item != null) ? item.getType() : null;
        }
        
        return template;
    }
    
    public HashMap<String, String> getTemplateVariables()
    {
        HashMap<String,String> variables = super.getTemplateVariables();
        if (variables == null) variables = new HashMap<String,String>();
        
        // Exposes the counts cached by buildDisplayUnits to templates.
        variables.put("ITEM_COUNT", String.valueOf(mNumberOfItems));
        variables.put("VALID_BOOK_COUNT", String.valueOf(mNumberOfValidBooks));
        
        return variables;
    }
    
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit unit)
    {
        HashMap<String,String> variables = super.getTemplateVariablesForDisplayUnit(unit);
        if (variables == null) variables = new HashMap<String,String>();
        
        if (BKHashMap.getStringForKey(unit.getDataDict(), "series") != null) {
            MyBooksGroup series = getSeriesForIdentifierInBookcase(BKHashMap.getStringForKey(unit.getDataDict(), "series"), mBookcase);
            
            variables.put("ITEM_COUNT", String.valueOf(series.getNumberOfItems()));
            // Storage size is shown in megabytes with one decimal: 3145728 bytes becomes "3.0".
            variables.put("STORAGE_SIZE", String.format("%.1f", series.getStorageSize() / 1048576.0f));
        }
        
        // This runs after the series block. For a series unit that has a last item, STORAGE_SIZE
        // is rewritten with that item's size.
        if (BKHashMap.getStringForKey(unit.getDataDict(), "item") != null) {
            MyBooksItem item = getItemForIdentifierInBookcase(BKHashMap.getStringForKey(unit.getDataDict(), "item"), mBookcase);
            variables.put("STORAGE_SIZE", String.format("%.1f", item.getStorageSize() / 1048576.0f));
        }
        
        return variables;
    }
    
    protected void initAttributes()
    {
        super.initAttributes();
        // The title-view list is created here, before any controls are configured, because the
        // configure and remove methods add to it and take from it.
        mTitleViews = new ArrayList<PapyrusObjectView>();
    }
    
    /**
     * Marks the filters whose results depend on reading state; reloadReadingsView reloads only for
     * these ("download", "reading-done", "marks").
     */
    protected boolean isFilterForReading(String filter)
    {
        if (filter.equals("download")) {
            return true;
        } else if (filter.equals("reading-done")) {
            return true;
        } else if (filter.equals("marks")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Outside editing, a series unit is focused when the reading history lists it as a recent
     * series. An item unit is checked against the history list in series mode and against recent
     * books otherwise.
     */
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit unit)
    {
        if (isEditing()) {
            return super.isFocusedCellForDisplayUnit(cell, unit);
        }
        
        // The series key is tested first, so a series unit that also has an "item" never reaches
        // the item branch.
        if (BKHashMap.getStringForKey(unit.getDataDict(), "series") != null) {
            String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "series");
            
            if (mReadingHistory.isRecentSeriesForIdentifier(identifier)) {
                return true;
            } else {
                return false;
            }
        }
        
        if (BKHashMap.getStringForKey(unit.getDataDict(), "item") != null) {
            String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "item");
            
            if (isSeriesMode() && mHistoryList != null) {
                if (mHistoryList.isRecentItem(identifier)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Outside series mode, the item object is taken from the bookcase storage before
                // it is checked against recent books.
                MyBooksItem item = mBookcaseStorage.getItemForIdentifier(identifier);
                
                if (mRecentBooks.isRecentItem(item)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        
        return super.isFocusedCellForDisplayUnit(cell, unit);
    }
    
    /**
     * Decides whether an item is listed. The hide flags drop expired and preview items first,
     * whatever the filter.
     */
    protected boolean isItemFiltered(MyBooksItem item, String filter)
    {
        if (mHidesExpiredItems && item.expired()) {
            return false;
        }
        
        if (mHidesPreviewItems && item.getType().equals("preview")) {
            return false;
        }
        
        // Each known keyword tests one condition, for example "download" needs a valid book that
        // is not being read.
        if (filter.equals("download")) {
            return item.hasValidBook() && item.isNotReading();
        } else if (filter.equals("downloading")) {
            return mBooksStorage.containsItemInDownloadQueue(item);
        } else if (filter.equals("reading-done")) {
            return item.isReadingDone();
        } else if (filter.equals("expired")) {
            return item.expired();
        } else if (filter.equals("marks")) {
            return item.hasReadingMarks();
        }
        
        // "all" lets through anything not hidden above; any unknown filter keyword lists nothing.
        return filter.equals("all") ? true : false;
    }

    /**
     * Mirrors isFocusedCellForDisplayUnit but tests plain membership in the reading history,
     * history list or recent books instead of recency.
     */
    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit unit)
    {
        if (isEditing()) {
            return super.isSelectedCellForDisplayUnit(cell, unit);
        }
        
        if (BKHashMap.getStringForKey(unit.getDataDict(), "series") != null) {
            String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "series");
            if (mReadingHistory.containsSeriesForIdentifier(identifier)) return true;
            return false;
        }
        
        if (BKHashMap.getStringForKey(unit.getDataDict(), "item") != null) {
            String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "item");
            
            if (isSeriesMode() && mHistoryList != null) {
                if (mHistoryList.containsItem(identifier)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Here the item is taken from the books storage, unlike the focus check, which
                // uses the bookcase storage.
                MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                
                if (mRecentBooks.containsItem(item)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        
        return super.isSelectedCellForDisplayUnit(cell, unit);
    }
    
    /**
     * Adds each item to the target bookcase when it is missing there, and always removes it from
     * the current bookcase, then shows a singular or plural message.
     */
    protected void moveItemsToBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase)
    {
        for (MyBooksItem item : items) {
            if ( !mBookcaseStorage.containsItemInBookcase(item, bookcase) ) {
                mBookcaseStorage.addItemToBookcase(item, bookcase);
            }
            
            mBookcaseStorage.removeItemInBookcase(item, mBookcase);
        }
        
        String message = String.format(BKResources
                .getLocalizedString(AppResourceIds.string.msg_mybooks_016, "%d권의 도서가 ‘%s’ 책장으로 이동되었습니다."), items.size(), bookcase.getTitle());
        
        if (items.size() == 1) {
            message = String.format(BKResources
                    .getLocalizedString(AppResourceIds.string.msg_mybooks_015, "도서가 ‘%s’ 책장으로 이동되었습니다."), bookcase.getTitle());
        }
        
        showMessage(message);
    }
    
    /**
     * Handles bookcase actions. "remove", "copy", "move" and "bookcase" return without calling the
     * superclass, while "filter" applies the new filter and then still passes the action on to it.
     */
    public void performAction(String action, PapyrusActionParams params)
    {
        if (action.equals("remove")) {
            // An empty selection only raises an alert; nothing is removed and no follow-up is
            // scheduled.
            IndexSet indexes = getIndexesForActionWithParams(params);
            
            if (indexes.size() == 0) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_022,
                        "선택된 도서가 없습니다."));
                return;
            }
            
            // Prompting is on unless "prompts" is false. The follow-ups are only scheduled here,
            // and didClickButtonAtIndex runs or cancels them once the user answers.
            if (params.boolValueForProperty("prompts", true)) {
                promptToRemoveItemsAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
                return;
            }

            // Without a prompt, the data is removed first and the cells afterwards, then each
            // follow-up is scheduled and run at once with a null result.
            removeItemsInBookcase(getItemsInBookcaseAtIndexes(indexes));
            removeCellsAtIndexes(indexes);
            
            scheduleActionWhenDoneWithParams(params);
            performActionWhenDoneWithResult(null);
            
            scheduleScriptWhenDoneWithParams(params);
            performScriptWhenDoneWithResult(null);
            
            return;
        } else if (action.equals("copy")) {
            MyBooksItemList bookcase = getBookcaseForParams(params);
            
            // A missing or unknown target bookcase makes copy a silent no-op.
            if (bookcase != null) {
                IndexSet indexes = getIndexesForActionWithParams(params);
                
                if (indexes.size() == 0) {
                    alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                    return;
                }
                
                copyItemsToBookcase(getItemsInBookcaseAtIndexes(indexes), bookcase);
                // After copying, editing mode is left and the catalog view is refreshed before the
                // follow-ups run.
                setEditing(false);
                updateCatalogView();
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
            
            return;
        } else if (action.equals("move")) {
            MyBooksItemList bookcase = getBookcaseForParams(params);
            
            if (bookcase != null) {
                IndexSet indexes = getIndexesForActionWithParams(params);
                
                if (indexes.size() == 0) {
                    alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                    return;
                }
                
                moveItemsToBookcase(getItemsInBookcaseAtIndexes(indexes), bookcase);
                setEditing(false);
                updateCatalogView();
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
            
            return;
        } else if (action.equals("bookcase")) {
            // Switches to the named bookcase; setBookcase reloads when the view is active, and the
            // catalog view is then refreshed.
            MyBooksItemList bookcase = getBookcaseForParams(params);
            
            if (bookcase != null) {
                setBookcase(bookcase);
                updateCatalogView();
            }
            
            return;
        } else if (action.equals("filter")) {
            String filter = params.valueForProperty("filter");
            if (filter != null) setFilter(filter);
        }
        
        super.performAction(action, params);
    }

    /**
     * Asks for confirmation under alert id 2001. A single selection is named by its title, and
     * several are given as a count.
     */
    protected void promptToRemoveItemsAtIndexes(IndexSet indexes)
    {
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_005, "%d권의 도서를 삭제하시겠습니까?"), indexes.size());

        if (indexes.size() == 1) {
            MyBooksItem item = getItemForDisplayUnitAtIndex(indexes.get(0));
            message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_004, "「%s」 도서를 삭제하시겠습니까?"), item.getTitle());
        }

        promptMessageWithNumber(
                2001,
                BKResources.getLocalizedString(AppResourceIds.string.alert_delete_item, "도서 삭제 확인"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"),
                null
        );

        // The indexes are stored so the alert answer in didClickButtonAtIndex knows which rows to
        // remove.
        mIndexesToPrompt = indexes;
    }
    
    /**
     * Any change in My Books schedules a reload of this view.
     */
    public void reloadMyBooksView()
    {
        super.reloadMyBooksView();
        scheduleToReload();
    }
    
    public void reloadReadingsView()
    {
        super.reloadReadingsView();
        
        if (isFilterForReading(mFilter)) {
            scheduleToReload();
        }
    }
    
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> views)
    {
        super.removeControlsForObjectViews(views);
        
        for (PapyrusObjectView view : views) {
            if (view instanceof PapyrusObjectView) {
                if (view.valueForProperty("type").equals("title")) {
                    mTitleViews.remove(view);
                }
            }
        }
    }
    
    /**
     * For each item, cancels its download or sync if it is the active one and drops it from those
     * queues. It then discards the item's data and book and removes it from the bookcase and
     * recent books.
     */
    protected void removeItemsInBookcase(ArrayList<MyBooksItem> items)
    {
        for (MyBooksItem item : items) {
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                if (mBooksStorage.isDownloadingItem(item)) {
                    mBooksStorage.cancelDownloading();
                }
                
                mBooksStorage.removeItemInDownloadQueue(item);
            }
            
            if (mBooksStorage.containsItemInSyncQueue(item)) {
                if (mBooksStorage.isSyncingItem(item)) {
                	mBooksStorage.cancelSyncing();
                }
            	
                mBooksStorage.removeItemInSyncQueue(item);
            }
            
            item.discard();
            item.discardBook();
            
            mBookcaseStorage.removeItemInBookcase(item, mBookcase);
            mRecentBooks.removeItem(item);
        }
        
        // Persisting happens once after the loop: series left empty are purged, both queues are
        // saved and both stores are synchronized.
        mBookcaseStorage.purgeEmptySeries();
                
        mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
        
        mBookcaseStorage.synchronize();
        mRecentBooks.synchronize();
        
        String message = String.format(
                BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_007, "%d권의 도서가 삭제되었습니다."),
                items.size()
        );
        
        // For exactly one item, the counted message is replaced with the singular text.
        if (items.size() == 1) {
            message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_006, "도서가 삭제되었습니다.");
        }
        
        showMessage(message);
    }

    protected void resetControls()
    {
        super.resetControls();
        // Clears the title views together with the superclass controls, so updateControls does not
        // touch views that have been discarded.
        mTitleViews.clear();
    }
    
    /**
     * Stores the bookcase, reloads only when activated, and marks it to be saved in state.
     */
    public void setBookcase(MyBooksItemList bookcase)
    {
        mBookcase = bookcase;
        
        if (activated()) {
            disappearSubviews();
            reloadData();
        }
        
        mSavesBookcase = true;
    }
    
    /**
     * Stores the filter and reloads only when activated; otherwise the new filter takes effect on
     * the next build.
     */
    public void setFilter(String filter)
    {
        mFilter = filter;
        
        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }
    
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);
        
        // The bookcase identifier defaults to "__DEFAULT__" and the filter to "all"; both hide
        // flags default to off.
        mBookcase           = getBookcaseForIdentifier(valueForProperty("bookcase", "__DEFAULT__"));
        mFilter             = valueForProperty("filter", "all");
        mHidesExpiredItems  = boolValueForProperty("hides-expired-items", false);
        mHidesPreviewItems  = boolValueForProperty("hides-preview-items", false);
    }

    @Override
    public void setOwner(View owner)
    {
        super.setOwner(owner);
        
        // A null owner keeps the storage references already held instead of clearing them.
        mBooksStorage    = (owner != null) ? getBooksStorage()    : mBooksStorage;
        mBookcaseStorage = (owner != null) ? getBookcaseStorage() : mBookcaseStorage;
        mRecentBooks     = (owner != null) ? getRecentBooks()     : mRecentBooks;
        mReadingHistory  = (owner != null) ? getReadingHistory()  : mReadingHistory;
    }

    public void setStateParams(HashMap<String, Object> params)
    {
        super.setStateParams(params);
        String identifier = BKHashMap.getStringForKey(params, "bookcase");
        // Restores a saved bookcase, if there is one, without setting mSavesBookcase and without
        // reloading.
        if (identifier != null) mBookcase = getBookcaseForIdentifier(identifier);
    }
    
    @Override
    protected void sortDisplayUnits()
    {
        // Only the default-named view sorts here, replacing mItemList with a sorted copy that uses
        // the rule's comparator.
        if (getName().equals("__DEFAULT__")) {
            Comparator<String> comparator = getComparatorForSortRule(getSortRule());
            ArrayList<String> sortedArray = BKArrayList.getSortedArray(mItemList, comparator);
            mItemList = new ArrayList<String>(sortedArray);
        }
    }

    protected void updateControls()
    {
        super.updateControls();
        
        // Writes the bookcase title into each collected title view, according to its kind: a
        // button or checkbox gets a label, and a text label gets its text.
        for (PapyrusObjectView view : mTitleViews) {
            if (view instanceof PapyrusButton) {
                ((PapyrusButton)view).setLabel(mBookcase.getTitle());
            } else if (view instanceof PapyrusCheckBox) {
                ((PapyrusCheckBox)view).setLabel(mBookcase.getTitle());
            } else if (view instanceof PapyrusLabel) {
                ((PapyrusLabel)view).setText(mBookcase.getTitle());
            }
        }
    }
}
