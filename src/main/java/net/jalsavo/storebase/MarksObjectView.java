/*
 * Builds a showcase list from a bookcase of books, either one entry per book or one entry per mark
 * (bookmarks, highlights, memos, clips, questions), narrowed by a filter key. Each entry becomes a
 * DisplayUnit of kind "marks", which is cached. setObject chooses the bookcase, filter and
 * preview-hiding flag. buildDisplayUnits then fills mItemList (book identifiers) or mMarkList
 * (records pairing a book with one of its marks) and sets the other to null. The count, index and
 * range accessors dispatch on which list is non-null. performAction handles open, preview and
 * filter actions, and a filter change reloads the view only while it is activated.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class MarksObjectView extends ShowcaseObjectView {

	/**
	 * Chosen in setObject. An unknown identifier falls back to the storage's default bookcase.
	 */
	protected MyBooksItemList mBookcase;
	/**
	 * Each record holds the book under "item" and the PapyrusMark under "mark". It is null
	 * whenever the book-identifier list is in use.
	 */
	protected ArrayList<HashMap<String, Object>> mMarkList;
	/**
	 * Assigned only when the "item" property is present, and later read by
	 * getDisplayUnitForSubviews.
	 */
	protected MyBooksItem mItem;
	protected ArrayList<String> mItemList;
	protected MyBooksGroup mSeries;

	/**
	 * Filter key, defaulting to "reading" in setObject. The filter checks call equals on it, so it
	 * must be set before units are built.
	 */
	private String mFilter;
	/**
	 * When true, books of type "preview" are rejected before any filter key is tested.
	 */
	private boolean mHidesPreviewItems;

	public MarksObjectView(Context context, Rect bounds) {
		super(context, bounds);
	}

	@Override
	protected void buildDisplayUnits() {
		HistoryList historyList = mHistoryList;
		// Series mode uses the history's identifier to find the series. The "unfolds-marks"
		// property then decides between a mark list and a book list.
		if (isSeriesMode() == true && historyList != null) {
			mSeries = getSeriesForIdentifier(historyList.getIdentifier(), mBookcase);
			if (this.boolValueForProperty("unfolds-marks", false)) {
				mMarkList = getMarkListForSeries(mSeries, mFilter);
				mItemList = null;
			} else {
				mItemList = getItemListForSeries(mSeries, mFilter);
				mMarkList = null;
			}
		} else {
			// Outside series mode, an "item" property narrows the view to that one book's marks.
			// Without it, the whole bookcase is listed.
			String itemIdentifier = valueForProperty("item", null);
			if (itemIdentifier != null) {
				mItem = getItemForIdentifierInBookcase(itemIdentifier, mBookcase);
				mMarkList = getMarkListForItem(mItem, mFilter);
				mItemList = null;
			} else if (this.boolValueForProperty("unfolds-marks", false)) {
				mMarkList = getMarkListForBookcase(mBookcase, mFilter);
				mItemList = null;
			} else {
				mItemList = getItemListForBookcase(mBookcase, mFilter);
				mMarkList = null;
			}
		}
	}

	@Override
	public void reloadReadingsView() {
		super.reloadReadingsView();
		// The list and its counts follow the books' marks: marks read or synced rebuild the units.
		discardCachedDisplayUnits();
		// Cached units are dropped first, because getDisplayUnitForItem and getDisplayUnitForMark
		// return a cached unit when one exists. Otherwise the reload would show stale counts.
		scheduleToReload();
	}

	@Override
	protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
		MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
		if (bookcase == null)
			bookcase = getBookcaseStorage().getDefaultBookcase();
		return bookcase;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index) {
		// Whichever list buildDisplayUnits left non-null decides how an index is read.
		if (mItemList != null)
			return getDisplayUnitAtIndexForItemList(index, mItemList);
		return getDisplayUnitAtIndexForMarkList(index, mMarkList);
	}
	
	@Override
	protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemList) {
		// Only the view named "__DEFAULT__" builds its own book units here. Other names defer to
		// the superclass.
		if (getName().equals("__DEFAULT__") == true) {
			String identifier = itemList.get(index);
			MyBooksItem item;
			// The book is resolved through the books storage rather than the bookcase, so the
			// identifier need not belong to mBookcase.
			item = mBooksStorage.getItemForIdentifier(identifier);
			return getDisplayUnitForItem(item);
		}
		return super.getDisplayUnitAtIndexForItemList(index, itemList);
	}

	protected DisplayUnit getDisplayUnitAtIndexForMarkList(int index, ArrayList<HashMap<String, Object>> markList) {
		// Records come from getMarkListForItem, which always stores both keys.
		HashMap record = BKArrayList.getDictionaryAtIndex(markList, index);
		MyBooksItem item = (MyBooksItem) record.get("item");
		PapyrusMark mark = (PapyrusMark) record.get("mark");
		return getDisplayUnitForMark(mark, item);
	}
	
	protected DisplayUnit getDisplayUnitForItem(MyBooksItem item) {
		DisplayUnit displayUnit;
		HashMap <String, Object> properties = new HashMap<String, Object>();
		// The cache key is per book, so a book keeps the same unit, and the same counts, until the
		// cache is discarded.
		String identifier = String.format("MARKS:%s", item.getIdentifier());
		displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null) {
			return displayUnit;
		}
		properties.put("id", identifier);
		properties.put("item", item.getIdentifier());
		if (item.getTitle() != null) properties.put("title", item.getTitle());
		if (item.getAuthor() != null) properties.put("author", item.getAuthor());
		// Progress is scaled to a percentage only when the volume is known. For example, progress
		// 0.5 with volume above zero gives "50.0", while volume 0 gives "UNDEFINED".
		properties.put("reading-progress", item.getVolume() > 0 ? String.valueOf(item.getReadingProgress() * 100.0f) : "UNDEFINED");
		properties.put("bookmark-count", String.valueOf(item.getNumberOfBookmarks()));
		properties.put("highlight-count", String.valueOf(item.getNumberOfHighlights()));
		properties.put("memo-count", String.valueOf(item.getNumberOfMemos()));
		properties.put("clip-count", String.valueOf(item.getNumberOfClipMarks()));
		properties.put("question-count", String.valueOf(item.getNumberOfQuestionMarks()));
		displayUnit = new DisplayUnit(identifier, "showcase", "marks", properties);
		this.cacheDisplayUnit(displayUnit);
		return displayUnit;
	}
	
	protected DisplayUnit getDisplayUnitForMark(PapyrusMark mark, MyBooksItem item) {
		DisplayUnit displayUnit;
		HashMap <String, Object> properties = new HashMap<String, Object>();
		// The mark's identity hash, in hex, separates marks of the same book. For example, book
		// "B1" with identity 0x1a2b gives "MARK:B1:1a2b".
		String identifier = String.format("MARK:%s:%x", item.getIdentifier(), System.identityHashCode(mark));
		displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null) {
			return displayUnit;
		}
		properties.put("id", identifier);
		properties.put("item", item.getIdentifier());
		// Type and template start as the mark's own type. A highlight carrying a note overrides
		// both below.
		properties.put("type", mark.getType());
		properties.put("template", mark.getType());
		properties.put("created-at", this.getStringFromDate(mark.getMarkedTime()));
		properties.put("location", String.valueOf(mark.getLocation()));
		properties.put("length", String.valueOf(mark.getLength()));
		properties.put("contents", mark.getPreviewText());
		// Position is the mark's location as a percentage of the book's volume. For example,
		// location 250 in volume 1000 gives "25.0". It is omitted when the volume is 0.
		if (item.getVolume() > 0) {
			properties.put("position", String.valueOf((float) mark.getLocation() / item.getVolume() * 100.0f));
		}
		if (mark instanceof PapyrusReadingMark) {
			if (mark instanceof PapyrusHighlight) {
				PapyrusHighlight highlight = (PapyrusHighlight) mark;
				// The zero-based color index is exposed one-based, so index 0 becomes "1".
				properties.put("color", String.valueOf(highlight.getColorIndex() + 1));
				// A highlight with note text is shown as a memo, which matches the split
				// isMarkFiltered makes between "highlight" and "memo".
				if (highlight.getNoteText().length() > 0) {
					properties.put("type", "memo");
					properties.put("template", "memo");
					properties.put("memo", highlight.getNoteText());
				}
			}
		}
		if (mark instanceof PapyrusInputMark) {
			PapyrusInputMark inputMark = (PapyrusInputMark) mark;
			// Input marks also expose their score, and whether the answer was right as "yes" or
			// "no".
			properties.put("points", String.valueOf(inputMark.getPoints()));
			properties.put("right-answer", inputMark.isRightAnswer() ? "yes" : "no");
		}
		displayUnit = new DisplayUnit(identifier, "showcase", "marks", properties);
		this.cacheDisplayUnit(displayUnit);
		return displayUnit;
	}
	
	@Override
	protected DisplayUnit getDisplayUnitForSubviews() {
		// In single-book mode, the surrounding subviews share that book's summary unit.
		if (mItem != null) {
			return getDisplayUnitForItem(mItem);
		}
		return super.getDisplayUnitForSubviews();
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
		// Same dispatch as getDisplayUnitAtIndex, applied to a range.
		if (mItemList != null)
			return getDisplayUnitsAtRangeForItemList(range, mItemList);
		return getDisplayUnitsAtRangeForMarkList(range, mMarkList);
	}
	
	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(Range range, ArrayList<String> itemList) {
		if (getName().equals("__DEFAULT__") == true) {
			ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
			// Walks from range.location up to, but not including, range.getMax(), resolving each
			// identifier through the books storage.
			for (int i = (int)range.location; i < range.getMax(); i++) {
				String identifier = itemList.get(i);
				MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
				displayUnits.add(this.getDisplayUnitForItem(item));
			}
			return displayUnits;
		}
		return super.getDisplayUnitsAtRangeForItemList(range, itemList);
	}
	
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForMarkList(Range range, ArrayList<HashMap<String, Object>> markList) {
		ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
		// Same bounds as the book-list loop. Each record yields its cached or newly built mark
		// unit.
		for (int i = (int)range.location; i < range.getMax(); i++) {
			HashMap record = BKArrayList.getDictionaryAtIndex(markList, i);
			MyBooksItem item = (MyBooksItem) record.get("item");
			PapyrusMark mark = (PapyrusMark) record.get("mark");
			displayUnits.add(this.getDisplayUnitForMark(mark, item));
		}
		return displayUnits;
	}

	@Override
	public HashMap<String, String> getEnvironment() {
		HashMap<String, String> environment = super.getEnvironment();
		if (environment == null)
			environment = new HashMap<String, String>();
		// The current filter key is exposed to the environment as FILTER, added to whatever the
		// superclass returns.
		environment.put("FILTER", mFilter);
		return environment;
	}

	@Override
	public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
		if (environment == null)
			environment = new HashMap<String, String>();
		return environment;
	}

	@Override
	protected MyBooksItem getItemForIdentifierInBookcase(String identifier, MyBooksItemList bookcase) {
		// A book missing from the bookcase is looked up in the books storage instead.
		MyBooksItem item = bookcase.getItemForIdentifier(identifier);
		if (item == null)
			item = mBooksStorage.getItemForIdentifier(identifier);
		return item;
	}
	
	protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
		ArrayList<String> itemList = new ArrayList<String>();
		// When "unfolds-series" is set, each group is replaced by its filtered members. Otherwise
		// a group is filtered as a single book.
		boolean unfoldsSeries = this.boolValueForProperty("unfolds-series", false);
		for (MyBooksItem item : bookcase.getItems()) {
			if (item instanceof MyBooksGroup && unfoldsSeries) {
				itemList.addAll(getItemListForSeries((MyBooksGroup) item, filter));
			} else if (isItemFiltered(item, filter)) {
				itemList.add(item.getIdentifier());
			}
		}
		return itemList;
	}

	protected ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
		ArrayList<String> itemList = new ArrayList<String>();
		for (MyBooksItem item : series.getItems()) {
			if (isItemFiltered(item, filter)) {
				itemList.add(item.getIdentifier());
			}
		}
		return itemList;
	}

	protected ArrayList<HashMap<String, Object>> getMarkListForBookcase(MyBooksItemList bookcase, String filter) {
		ArrayList<HashMap<String, Object>> marks = new ArrayList<HashMap<String,Object>>();
		for (MyBooksItem item : bookcase.getItems()) {
			// In mark lists, groups are always expanded into their members' marks, regardless of
			// "unfolds-series".
			if (item instanceof MyBooksGroup) {
				marks.addAll(getMarkListForSeries((MyBooksGroup) item, filter));
			} else if (isItemFiltered(item, filter)) {
				marks.addAll(getMarkListForItem(item, filter));
			}
		}
		return marks;
	}

	protected ArrayList<HashMap<String, Object>> getMarkListForItem(MyBooksItem item, String filter) {
		ArrayList<HashMap<String, Object>> markList = new ArrayList<HashMap<String, Object>>();
		// Every mark of the book is wrapped in a record. Only those passing isMarkFiltered are
		// kept, in the book's mark order.
		for (int i = 0, count = item.getNumberOfMarks(); i < count; i++) {
			HashMap<String, Object> record = new HashMap<String, Object>();
			PapyrusMark mark = item.getMarkAtIndex(i);
			record.put("item", item);
			record.put("mark", mark);
			if (isMarkFiltered(mark, filter)) {
				markList.add(record);
			}
		}
		return markList;
	}
	
	protected ArrayList<HashMap<String, Object>> getMarkListForSeries(MyBooksGroup series, String filter) {
		ArrayList<HashMap<String, Object>> marks = new ArrayList<HashMap<String,Object>>();
		for (MyBooksItem item : series.getItems()) {
			// A book must pass the book-level filter before its marks are examined one by one.
			if (isItemFiltered(item, filter)) {
				marks.addAll(getMarkListForItem(item, filter));
			}
		}
		return marks;
	}

	@Override
	protected int getNumberOfDisplayUnits() {
		// Mirrors the other accessors, so the count and the indices always refer to the same list.
		if (mItemList != null)
			return getNumberOfDisplayUnitsForItemList(mItemList);
		return getNumberOfDisplayUnitsForMarkList(mMarkList);
	}

	@Override
	protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemList) {
		if (getName().equals("__DEFAULT__") == true) {
			return itemList.size();
		}
		return super.getNumberOfDisplayUnitsForItemList(itemList);
	}
	
	protected int getNumberOfDisplayUnitsForMarkList(ArrayList<HashMap<String, Object>> markList) {
		return markList.size();
	}

	protected MyBooksGroup getSeriesForIdentifier(String identifier, MyBooksItemList bookcase) {
		// A series identifier not found in the bookcase as a group yields a new MyBooksGroup built
		// from that identifier and the main store.
		MyBooksItem item = bookcase.getItemForIdentifier(identifier);
		if (item instanceof MyBooksGroup)
			return (MyBooksGroup) item;
		MyBooksGroup series = new MyBooksGroup(identifier, getMainStore());
		return series;
	}

	protected String getStringFromDate(Date date) {
		// The fixed pattern gives text such as "2000-01-31 13:05:09" for the "created-at"
		// property.
		DateFormatter formatter = new DateFormatter();
		formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.getStringFromDate(date);
	}
	
	@Override
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = super.getTemplateVariables();
		if (variables != null) {
			return variables;
		}
		return null;
	}

	@Override
	public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
		// An empty map stands in for a null result from the superclass.
		if (variables == null)
			variables = new HashMap<String, String>();
		return variables;
	}

	protected boolean isItemFiltered(MyBooksItem item, String filter) {
		// Preview books are rejected first, whatever the filter key.
		if (mHidesPreviewItems && item.getType().equals("preview"))
			return false;

		// "reading" accepts a book only if it has reading marks. Otherwise control falls through
		// to the final false, as does any unrecognised key.
		if (filter.equals("reading")) {
			if (item.hasReadingMarks())
				return true;
		} else if (filter.equals("memo")) {
			return item.getNumberOfMemos() > 0;
		} else if (filter.equals("highlight")) {
			return item.getNumberOfHighlights() > 0;
		} else if (filter.equals("bookmark")) {
			return item.getNumberOfBookmarks() > 0;
		} else if (filter.equals("clip")) {
			return item.getNumberOfClipMarks() > 0;
		} else if (filter.equals("question")) {
			return item.getNumberOfQuestionMarks() > 0;
		} else if (filter.equals("all")) {
			return true;
		}
		return false;
	}

	protected boolean isMarkFiltered(PapyrusMark mark, String filter) {
		if (filter.equals("reading")) {
			// "reading" keeps only marks whose type is "bookmark" or "highlight".
			for (String type : BKArrayList.getArrayWithObjects(new String[]{"bookmark", "highlight"})) {
				if (mark.getType().equals(type)) {
					return true;
				}
			}
			return false;
		} else if (filter.equals("highlight")) {
			// "highlight" and "memo" split highlights by whether note text is empty, so no
			// highlight matches both.
			return (mark instanceof PapyrusHighlight) && ((PapyrusHighlight) mark).getNoteText().length() == 0;
		} else if (filter.equals("memo")) {
			return (mark instanceof PapyrusHighlight) && ((PapyrusHighlight) mark).getNoteText().length() > 0;
		} else if (filter.equals(mark.getType())) {
			return true;
		} else if (filter.equals("all")) {
			return true;
		}
		return false;
	}
	
	@Override
	public void performAction(String action, PapyrusActionParams params) {
		if (action.equals("open") == true) {
			String identifier = params.valueForProperty("item");
			if (identifier != null) {
				MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
				// The book's recent location is set to the requested "location", or to its current
				// recent location when none is given, before the action fires.
				int location = params.intValueForProperty("location", (int) item.getRecentLocationForEpisode(null));
				item.setRecentLocationForEpisode(location, item.getVolume(), null, new Date());
				params.setValueForProperty("item", item.getIdentifier());
				this.didFireAction(action, params);
			}
		} else if (action.equals("preview") == true) {
			String identifier = params.valueForProperty("item");
			if (identifier != null) {
				MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
				int location = params.intValueForProperty("location", (int) item.getRecentLocationForEpisode(null));
				item.setRecentLocationForEpisode(location, item.getVolume(), null, new Date());
				params.setValueForProperty("item", item.getIdentifier());
				// A preview is upgraded to "open" when the store item belongs to a purchased
				// product. An item the store does not know stays a preview.
				StoreItem storeItem = this.getMainStore().getItemForIdentifier(item.getIdentifier());
				StoreProduct product = storeItem != null ? this.getPurchasedProductContainsItem(storeItem) : null;
				if (product != null)
					action = "open";
				this.didFireAction(action, params);
			}
		} else if (action.equals("filter") == true) {
			String filter = params.valueForProperty("filter");
			// A missing "filter" value leaves the current filter unchanged.
			if (filter != null)
				this.setFilter(filter);
		} else {
			super.performAction(action, params);
		}
	}
	
	@Override
	protected void removeDisplayUnit(DisplayUnit displayUnit) {
		super.removeDisplayUnit(displayUnit);
	}
	
	public void setFilter(String filter) {
		mFilter = filter;
		// When the view is not activated, only the field changes, and the new filter applies at
		// the next build.
		if (this.activated() == true) {
			this.disappearSubviews();
			this.reloadData();
		}
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		// The bookcase defaults to "__DEFAULT__", the filter to "reading" and preview hiding to
		// off. These must be set before buildDisplayUnits reads them.
		mBookcase = getBookcaseForIdentifier(valueForProperty("bookcase", "__DEFAULT__"));
		mFilter = valueForProperty("filter", "reading");
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
	}
}
