/*
 * Shows the reader's recent books or reading history as showcase display units, filtered and
 * sorted by the catalog's settings. buildDisplayUnits picks one of three sources (one series'
 * history, all series, or recent books), runs it through the filter, and stores the result in
 * exactly one of two identifier lists. The count, single-unit and range methods then read
 * whichever list is non-null, building units on demand and caching them by a "READINGS:" key.
 * sortDisplayUnits reorders that list in place, and the removal methods delete entries both from
 * the backing history or recent-books store and from the local list. setObject must run before
 * buildDisplayUnits, because the filter string is compared with equals.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortOrder;
import net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class ReadingsObjectView extends ShowcaseObjectView
{
	/**
	 * After buildDisplayUnits exactly one of these lists is non-null, and that one decides whether
	 * the series path or the item path is taken by every count, index and range method.
	 */
	protected ArrayList<String> mSeriesList;
	protected ArrayList<String> mItemList;

	/**
	 * Expected to be "complete", "incomplete" or "all". Any other value makes both filter methods
	 * return false, so the view shows nothing.
	 */
	private String mFilter;
	
	/**
	 * Read from object properties in setObject (default false). isItemFiltered checks them before
	 * the filter, so they hide items even when the filter is "all".
	 */
	private boolean mHidesExpiredItems;
	private boolean mHidesPreviewItems;
	
	public ReadingsObjectView(Context context, Rect frame)
	{
		super(context, frame);
	}

	@Override
	public void buildDisplayUnits()
	{
		// Series mode with an open series history lists that series' items; series mode without
		// one lists the series themselves; otherwise the recent books are listed.
		if (this.isSeriesMode()) {
			if (mHistoryList != null) {
				mItemList = getItemListForIdentifiers(mHistoryList.getItems(), mFilter);
				mSeriesList = null;
			} else {
				mSeriesList = getSeriesListForIdentifiers(mReadingHistory.getSeriesList(), mFilter);
				mItemList = null;
			}
		}
		else {
			mItemList = getItemListForIdentifiers(mRecentBooks.getItemIdentifiers(), mFilter);
			mSeriesList = null;
		}
	}

	/**
	 * Compares identifiers by looking up both items in the books storage on every call. It
	 * delegates to the MyBooksItemList comparator for the sort type and order taken from the rule.
	 */
	protected Comparator<String> getComparatorForItemWithSortRule(CatalogSortRule sortRule)
	{
		final MyBooksSortType ST = this.getSortTypeForSortRule(sortRule);
		final MyBooksSortOrder SO = this.getSortOrderForSortRule(sortRule);
		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String identifier1, String identifier2) {
				MyBooksItem item1 = mBooksStorage.getItemForIdentifier(identifier1);
				MyBooksItem item2 = mBooksStorage.getItemForIdentifier(identifier2);
				return MyBooksItemList.getComparatorForSortType(ST, SO).compare(item1, item2);
			}
		};
		return comparator;
	}
	
	/**
	 * Series are ranked by their most recent item. A series with no recent item is passed to the
	 * item comparator as null.
	 */
	protected Comparator<String> getComparatorForSeriesWithSortRule(CatalogSortRule sortRule)
	{
		final MyBooksSortType ST = this.getSortTypeForSortRule(sortRule);
		final MyBooksSortOrder SO = this.getSortOrderForSortRule(sortRule);
		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String identifier1, String identifier2) {
				Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(ST, SO);
				HistoryList hl1 = mReadingHistory.getSeriesHistoryForIdentifier(identifier1);
				HistoryList hl2 = mReadingHistory.getSeriesHistoryForIdentifier(identifier2);
				MyBooksItem item1 = hl1.getRecentItem() != null ? mBooksStorage.getItemForIdentifier(hl1.getRecentItem()) : null;
				MyBooksItem item2 = hl2.getRecentItem() != null ? mBooksStorage.getItemForIdentifier(hl2.getRecentItem()) : null;
				return comparator.compare(item1, item2);
			}
		};
		return comparator;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index)
	{
		// The series list is checked first because buildDisplayUnits nulls it in the item cases.
		if (mSeriesList != null) return getDisplayUnitAtIndexForSeriesList(index, mSeriesList);
		return getDisplayUnitAtIndexForItemList(index, mItemList);
	}
	
	@Override
	protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemList)
	{
		// Only a view named "__DEFAULT__" builds its units here from the storage lookups; any
		// other name falls back to the showcase superclass.
		if (getName().equals("__DEFAULT__")) {
			String identifier = itemList.get(index);
			return getDisplayUnitForItem(mBooksStorage.getItemForIdentifier(identifier));
		}
		else {
			return super.getDisplayUnitAtIndexForItemList(index, itemList);
		}
	}

	@Override
	protected DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesList)
	{
		if (getName().equals("__DEFAULT__")) {
			String identifier = seriesList.get(index);
			return getDisplayUnitForSeries(mReadingHistory.getSeriesHistoryForIdentifier(identifier));
		}
		else {
			return super.getDisplayUnitAtIndexForSeriesList(index, seriesList);
		}
	}
	
	protected DisplayUnit getDisplayUnitForItem(MyBooksItem item)
	{
		// An item "abc" gets the id "READINGS:abc". A cached unit is returned as is, so its data
		// keeps the title, author and product from when it was first built. Title, author and
		// product are stored only when non-null.
		String unitId = String.format("READINGS:%s", item.getIdentifier());
		DisplayUnit unit = getCachedDisplayUnitForIdentifier(unitId);
		if (unit != null) {
			return unit;
		}

		HashMap<String,Object> dataDict = new HashMap<String,Object>();
		dataDict.put("id", unitId);
		dataDict.put("item", item.getIdentifier());
		dataDict.put("template", item.getType());
		if (item.getTitle() != null) {
			dataDict.put("title", item.getTitle());
		}
		if (item.getAuthor() != null) {
			dataDict.put("author", item.getAuthor());
		}
		if (item.getProduct() != null) {
			dataDict.put("product", item.getProduct());
		}

		unit = new DisplayUnit(unitId, "showcase", "readings", dataDict);
		cacheDisplayUnit(unit);
		
		return unit;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitForSeries(HistoryList seriesHistory)
	{
		// Series units use the same "READINGS:" prefix, with template "series". They carry
		// "recent-item" only when the series has one.
		String unitId = String.format("READINGS:%s", seriesHistory.getIdentifier());
		DisplayUnit unit = getCachedDisplayUnitForIdentifier(unitId);
		if (unit != null) {
			return unit;
		}
		
		HashMap<String,Object> dataDict = new HashMap<String,Object>();
		dataDict.put("id", unitId);
		dataDict.put("series", seriesHistory.getIdentifier());
		dataDict.put("template", "series");
		if (seriesHistory.getRecentItem() != null) {
			dataDict.put("recent-item", seriesHistory.getRecentItem());
		}
		
		unit = new DisplayUnit(unitId, "showcase", "readings", dataDict);
		cacheDisplayUnit(unit);
		
		return unit;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitForSubviews()
	{
		// While one series is open in series mode, the subview unit is that series' own unit
		// rather than the superclass default.
		if (this.isSeriesMode()) {
			if (mHistoryList != null) {
				return getDisplayUnitForSeries(mHistoryList);
			}
		}
		return super.getDisplayUnitForSubviews();
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
	{
		if (mSeriesList != null) return getDisplayUnitsAtRangeForSeriesList(range, mSeriesList);
		return getDisplayUnitsAtRangeForItemList(range, mItemList);
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(Range range, ArrayList<String> itemList)
	{
		if (getName().equals("__DEFAULT__")) {
			ArrayList<DisplayUnit> seriesUnits = new ArrayList<DisplayUnit>();
			// Covers indices from location up to getMax, exclusive. For example, location 2 with
			// max 5 builds units for indices 2, 3 and 4. The range must lie inside the list.
			for (int i = (int)range.location; i < range.getMax(); i++) {
				String identifier = itemList.get(i);
				seriesUnits.add(getDisplayUnitForItem(mBooksStorage.getItemForIdentifier(identifier)));
			}
			return seriesUnits;
		}
		else {
			return super.getDisplayUnitsAtRangeForItemList(range, itemList);
		}
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(Range range, ArrayList<String> seriesList)
	{
		if (getName().equals("__DEFAULT__")) {
			ArrayList<DisplayUnit> seriesUnits = new ArrayList<DisplayUnit>();
			// Same index walk as the item version, resolving each identifier to its series history
			// before building the unit.
			for (int i = (int)range.location; i < range.getMax(); i++) {
				String identifier = seriesList.get(i);
				seriesUnits.add(getDisplayUnitForSeries(mReadingHistory.getSeriesHistoryForIdentifier(identifier)));
			}
			return seriesUnits;
		}
		else {
			return super.getDisplayUnitsAtRangeForSeriesList(range, seriesList);
		}
	}

	/**
	 * Keeps the input order and returns a new list, even when it is empty. Every identifier must
	 * resolve to a stored item, since the item is used without a null check.
	 */
	protected ArrayList<String> getItemListForIdentifiers(ArrayList<String> identifiers, String filter)
	{
		ArrayList<String> filteredIdentifiers = new ArrayList<String>();
		for (String identifier : identifiers) {
			MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
			if (this.isItemFiltered(item, filter)) filteredIdentifiers.add(item.getIdentifier());
		}
		return filteredIdentifiers;
	}

	@Override
	public int getNumberOfDisplayUnits()
	{
		if (mSeriesList != null) return this.getNumberOfDisplayUnitsForSeriesList(mSeriesList);
		return this.getNumberOfDisplayUnitsForItemList(mItemList);
	}

	@Override
	protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemList)
	{
		if (getName().equals("__DEFAULT__")) {
			// With the default name the count is simply the filtered list's size.
			return itemList.size();
		}
		else {
			return super.getNumberOfDisplayUnitsForItemList(itemList);
		}
	}

	@Override
	protected int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesList)
	{
		if (getName().equals("__DEFAULT__")) {
			return seriesList.size();
		}
		else {
			return super.getNumberOfDisplayUnitsForSeriesList(seriesList);
		}
	}

	/**
	 * Only "all" lets series through, so with "complete" or "incomplete" the series list comes out
	 * empty.
	 */
	protected ArrayList<String> getSeriesListForIdentifiers(ArrayList<String> identifiers, String filter)
	{
		ArrayList<String> filteredIdentifiers = new ArrayList<String>();
		for (String identifier : identifiers) {
			HistoryList seriesHistory = mReadingHistory.getSeriesHistoryForIdentifier(identifier);
			if (isSeriesFiltered(seriesHistory, filter)) filteredIdentifiers.add(seriesHistory.getIdentifier());
		}
		return filteredIdentifiers;
	}

	protected MyBooksSortOrder getSortOrderForSortRule(CatalogSortRule sortRule)
	{
		// Any sort order other than ascending or descending maps to NOORDER.
		MyBooksSortOrder sortOrder = MyBooksSortOrder.NOORDER;
		if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) sortOrder = MyBooksSortOrder.ASCENDING;
		else if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) sortOrder = MyBooksSortOrder.DESCENDING;
		return sortOrder;
	}
	
	protected MyBooksSortType getSortTypeForSortRule(CatalogSortRule sortRule)
	{
		// A null key is treated as empty, and any unknown key falls back to BOOKCASE. For example,
		// "title" gives TITLE and "price" gives BOOKCASE.
		MyBooksSortType sortType = MyBooksSortType.BOOKCASE;
		String sortKey = sortRule.sortKey != null ? sortRule.sortKey : "";
		if (sortKey.equals("id")) sortType = MyBooksSortType.IDENTIFIER;
		else if (sortKey.equals("date")) sortType = MyBooksSortType.DATE;
		else if (sortKey.equals("title")) sortType = MyBooksSortType.TITLE;
		else if (sortKey.equals("author")) sortType = MyBooksSortType.AUTHOR;
		else if (sortKey.equals("reading")) sortType = MyBooksSortType.READING;
		else if (sortKey.equals("expired")) sortType = MyBooksSortType.EXPIRED;
		else if (sortKey.equals("download")) sortType = MyBooksSortType.DOWNLOAD;
		return sortType;
	}
	
	@Override
	protected String getTemplateForDisplayUnit(DisplayUnit displayUnit)
	{
		// The superclass template wins. Only when it is null is the type of the item named by the
		// unit's "item" entry used, and it stays null if no such item exists.
		String template = super.getTemplateForDisplayUnit(displayUnit);
		String identifier;
		MyBooksItem item;
		
		if (template == null) {
			identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
			item = identifier != null ? mBooksStorage.getItemForIdentifier(identifier) : null;
			if (item != null) {
				template = item.getType();
			}
		}

		return template;
	}

	protected boolean isItemFiltered(MyBooksItem item, String filter)
	{
		if (mHidesExpiredItems && item.expired()) return false;
		if (mHidesPreviewItems && item.getType().equals("preview")) return false;
			
		if (filter.equals("complete")) {
			// Complete means progress exactly 1.0f, so an item at 0.99f counts as incomplete.
			return item.getReadingProgress() == 1.0f ? true : false;
		}
		else if (filter.equals("incomplete")) {
			return item.getReadingProgress() < 1.0f ? true : false;
		}
		else if (filter.equals("all")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	protected boolean isSeriesFiltered(HistoryList seriesHistory, String filter)
	{
		if (filter.equals("all")) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void performAction(String name, PapyrusActionParams params)
	{
		// "open" is passed on unchanged. "preview" is turned into "open" when a purchased product
		// contains the store item, so previewing a bought book opens it. Otherwise it stays
		// "preview".
		if (name.equals("open")) {
			this.didFireAction(name, params);
		}
		else if (name.equals("preview")) {
			String identifier = params.valueForProperty("item");
			StoreItem item = identifier != null ? this.getMainStore().getItemForIdentifier(identifier) : null;
			StoreProduct product = item != null ? this.getPurchasedProductContainsItem(item) : null;
			this.didFireAction(product != null ? "open" : name, params);
		}
		else {
			super.performAction(name, params);
		}
	}

	@Override
	public void reloadReadingsView()
	{
		super.reloadReadingsView();
		// The list follows the recent books and reading history, so a reading rebuilds it.
		scheduleToReload();
	}

	@Override
	public void removeCellForIdentifier(String unitId)
	{
		// Takes the part after the first colon, so "READINGS:abc" gives "abc"; a colon inside the
		// identifier would cut it short. The store and the local list are both updated before the
		// superclass removes the cell, so the count stays consistent without a rebuild.
		String identifier = unitId.split(":")[1];

		if (this.isSeriesMode()) {
			if (mHistoryList != null) {
				mHistoryList.removeItem(identifier);
				mItemList.remove(identifier);
			} else {
				mReadingHistory.removeSeriesForIdentifier(identifier);
				mSeriesList.remove(identifier);
			}
		}
		else {
			MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
			if (item != null) {
				mRecentBooks.removeItem(item);
				mItemList.remove(identifier);
			}
		}
		
		super.removeCellForIdentifier(unitId);
	}

	@Override
	public void removeDisplayUnit(DisplayUnit unit)
	{
		// Series units carry "series" and item units carry "item", so each branch reads the key
		// that matches the current mode. Unlike removeCellForIdentifier, this method does not call
		// the superclass.
		String seriesId = BKHashMap.getStringForKey(unit.getDataDict(), "series");
		String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "item");

		if (this.isSeriesMode()) {
			if (mHistoryList != null) {
				mHistoryList.removeItem(identifier);
				mItemList.remove(identifier);
			} else {
				mReadingHistory.removeSeriesForIdentifier(seriesId);
				mSeriesList.remove(seriesId);
			}
		}
		else {
			MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
			if (item != null) {
				mRecentBooks.removeItem(item);
				mItemList.remove(identifier);
			}
		}
	}

	@Override
	public void removeSelectedCells()
	{
		// Walks the selection backwards so that removing an entry does not shift the indices still
		// to be visited. With selections at 1 and 3, index 3 is removed first and index 1 still
		// names the same unit.
		for (int i = mSelectedArray.size() - 1; i >= 0; i--) {
			if (mSelectedArray.get(i) != null) {
				DisplayUnit unit = getDisplayUnitAtIndex(i);
				String seriesId = BKHashMap.getStringForKey(unit.getDataDict(), "series");
				String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "item");
				if (this.isSeriesMode()) {
					if (mHistoryList != null) {
						mHistoryList.removeItem(identifier);
						mItemList.remove(identifier);
					} else {
						mReadingHistory.removeSeriesForIdentifier(seriesId);
						mSeriesList.remove(seriesId);
					}
				}
				else {
					MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
					if (item != null) {
						mRecentBooks.removeItem(item);
						mItemList.remove(identifier);
					}
				}
			}
		}
		super.removeSelectedCells();
	}
	
	public void setFilter(String filter)
	{
		mFilter = filter;
		// When the view is not active the new filter is only stored and takes effect at the next
		// build.
		if (this.activated()) {
			this.disappearSubviews();
			this.reloadData();
		}
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
	{
		super.setObject(object, helper);
		// The defaults are an "all" filter and no hiding.
		mFilter = this.valueForProperty("filter", "all");
		mHidesExpiredItems = this.boolValueForProperty("hides-expired-items", false);
		mHidesPreviewItems = this.boolValueForProperty("hides-preview-items", false);
	}

	@Override
	public void sortDisplayUnits()
	{
		// Only the default-named view sorts. The sorted list replaces the current one, and series
		// are ordered by their most recent item.
		if (getName().equals("__DEFAULT__")) {
			if (mSeriesList != null) {
				Comparator<String> comparator = getComparatorForSeriesWithSortRule(getSortRule());
				mSeriesList = BKArrayList.getSortedArray(mSeriesList, comparator);
			}
			else {
				Comparator<String> comparator = getComparatorForItemWithSortRule(getSortRule());
				mItemList = BKArrayList.getSortedArray(mItemList, comparator);
			}
		}
	}
}
