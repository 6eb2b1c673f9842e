package net.jalsavo.storebase;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusUtil;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Shows a catalog's display units as cells and serves as data source and delegate for both tile
 * and grid layouts.
 */
public class ShowcaseObjectView extends StoreObjectView implements
        BKTileView.DataSource,
        BKTileView.Delegate,
        BKGridView.DataSource,
        BKGridView.Delegate {
    protected ShowcaseObjectViewImpl mImpl;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private String mSubcatalog;
    private boolean mAutofocus;
    private String mFilename;
    private Uri mDataURL;
    private boolean mHistoryEnabled;
    protected ArrayList<Integer> mSortedArray;
    protected ArrayList<DisplayUnit> mDisplayUnits;
    private boolean mSearchMode;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected RecentBookList mRecentBooks;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected HashMap<String,DisplayUnit> mDisplayUnitCache;
    protected ArrayList<PapyrusObject> mObjectCache;
    private String mAlternateName;
    protected HistoryList mHistoryList;
    private String mAppearance;
    private ArrayList<Drawable> mCellBackgroundColors;
    private boolean mExtendsData;
    protected int mFocusedIndex;

    /**
     * Removes local data for each book, drops it from the download queue and the recent list, then
     * reports the count.
     */
    protected void discardBookForItemsInBookcase(ArrayList<MyBooksItem> books) {
        for (MyBooksItem book : books) {
            // Downloading is cancelled before the book leaves the queue.
            if (mBooksStorage.containsItemInDownloadQueue(book)) {
                mBooksStorage.cancelDownloading();
            }
            mBooksStorage.removeItemInDownloadQueue(book);
            book.discardBook();
            book.synchronize();
            mRecentBooks.removeItem(book);
        }
        // Queue and recent list are saved once after the loop, not per book.
        mBooksStorage.saveDownloadQueue();
        mRecentBooks.synchronize();
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다."), books.size());
        // Exactly one book gets the singular message. Any other count, zero included, gets the
        // formatted count.
        showMessage(books.size() == 1 ? BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.") : message);
    }

    /**
     * Books already queued are skipped so the queue holds no duplicates. The queue is saved once.
     */
    protected void downloadItemsInBookcase(ArrayList<MyBooksItem> books) {
        for (MyBooksItem book : books) {
            if (!mBooksStorage.containsItemInDownloadQueue(book)) {
                mBooksStorage.addItemToDownloadQueue(book);
            }
        }
        mBooksStorage.saveDownloadQueue();
        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_data_004, "다운로드가 예약되었습니다."));
    }

    /**
     * Uncaches each unit from the catalog, then empties the map under its own lock, the same lock
     * getCachedDisplayUnitForIdentifier takes.
     */
    protected void discardCachedDisplayUnits() {
        for (DisplayUnit unit : mDisplayUnitCache.values()) {
            mCatalog.uncacheDisplayUnit(unit);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.clear();
        }
    }

    /**
     * Lookup order is the unit's action-when-selected, the unit's action, the template-specific
     * property, then the view's general property. An empty string counts as missing.
     */
    protected String getActionWhenSelectedForDisplayUnit(DisplayUnit unit) {
        String action = BKHashMap.getStringForKey(unit.getDataDict(), "action-when-selected");
        if (action == null || action.length() == 0) {
            action = BKHashMap.getStringForKey(unit.getDataDict(), "action");
        }
        if (action == null || action.length() == 0) {
            String templateName = getTemplateForDisplayUnit(unit);
            if (templateName != null && templateName.length() > 0) {
                action = valueForProperty(String.format("action-when-selected@%s", templateName), null);
            }
            if (action == null || action.length() == 0) {
                action = valueForProperty("action-when-selected", null);
            }
        }
        return action;
    }

    /**
     * Unlike selection, there is no fallback to the unit's plain action key.
     */
    protected String getActionWhenLongPressedForDisplayUnit(DisplayUnit unit) {
        String action = BKHashMap.getStringForKey(unit.getDataDict(), "action-when-long-pressed");
        if (action == null || action.length() == 0) {
            String templateName = getTemplateForDisplayUnit(unit);
            if (templateName != null && templateName.length() > 0) {
                action = valueForProperty(String.format("action-when-long-pressed@%s", templateName), null);
            }
            if (action == null || action.length() == 0) {
                action = valueForProperty("action-when-long-pressed", null);
            }
        }
        return action;
    }

    /**
     * Same fallback order as the selected action. An empty map counts as missing.
     */
    protected HashMap<String,Object> getAnalyticsEventWhenSelectedForDisplayUnit(DisplayUnit unit) {
        HashMap<String,Object> event = BKHashMap.getParamsForKey(unit.getDataDict(), "analytics-event-when-selected");
        if (event == null || event.size() == 0) {
            event = BKHashMap.getParamsForKey(unit.getDataDict(), "analytics-event");
        }
        if (event == null || event.size() == 0) {
            String templateName = getTemplateForDisplayUnit(unit);
            if (templateName != null && templateName.length() > 0) {
                event = paramsForProperty(String.format("analytics-event-when-selected@%s", templateName));
            }
            if (event == null || event.size() == 0) {
                event = paramsForProperty("analytics-event-when-selected");
            }
        }
        return event;
    }

    /**
     * No fallback to the unit's plain analytics-event key.
     */
    protected HashMap<String,Object> getAnalyticsEventWhenLongPressedForDisplayUnit(DisplayUnit unit) {
        HashMap<String,Object> event = BKHashMap.getParamsForKey(unit.getDataDict(), "analytics-event-when-long-pressed");
        if (event == null || event.size() == 0) {
            String templateName = getTemplateForDisplayUnit(unit);
            if (templateName != null && templateName.length() > 0) {
                event = paramsForProperty(String.format("analytics-event-when-long-pressed@%s", templateName));
            }
            if (event == null || event.size() == 0) {
                event = paramsForProperty("analytics-event-when-long-pressed");
            }
        }
        return event;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    protected MyBooksItemList getCurrentBookcase() {
        return mBookcaseStorage.getDefaultBookcase();
    }

    /**
     * Creates and registers a bookcase when none exists, so it never returns null.
     */
    protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase == null) {
            bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseStorage.addBookcase(bookcase);
        }
        return bookcase;
    }

    /**
     * Joins with & if the data URL already has a query, else with ?. So list?cat=5 gets &, and
     * list gets ?.
     */
    protected Uri getDataURLForKeyword(String keyword, Range range, CatalogSortRule sortRule) {
        String queryString = getQueryStringAtRange(range, keyword, sortRule);
        String token = mDataURL.getQuery() != null ? "&" : "?";
        Uri dataURL = URLUtils.getURLWithString(String.format("%s%s%s", mDataURL.toString(), token, queryString));
        return dataURL;
    }

    /**
     * When mFilename is set, data never comes from the network query.
     */
    protected Uri getDataURLForRange(Range range, CatalogSortRule sort) {
        if (mFilename != null) {
            String path = mCatalog.getResourcePathWithName(mFilename, "Texts");
            if (path != null) {
                // A local data file only serves the first range
                if (range.location == 0) {
                    return URLUtils.getFileURLWithPath(path);
                }
            }
            // Returned when the resource file is absent or the range does not start at 0.
            return URLUtils.getURLWithString("file://");
        }
        return getDataURLForKeyword(null, range, sort);
    }

    /**
     * Returns null only when params have no category. The main catalog is searched first, then the
     * subcatalog. If neither has the category, a unit with its own sbml is synthesized. It is
     * tagged with the subcatalog id whenever one is given, else the catalog id.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("category");
        if (identifier != null) {
            DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
            String subcatalog = params.valueForProperty("subcatalog");
            String categoryId = mCatalog.getIdentifier();
            if (category == null && subcatalog != null) {
                category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
                categoryId = subcatalog;
            }
            if (category == null) {
                final String _identifier = identifier;
                category = new DisplayUnit(identifier, "category", categoryId, new HashMap<String, Object>() {
                    {
                        put("id", _identifier);
                        put("has-own-sbml", "yes");
                    }
                });
            }
            return category;
        }
        return null;
    }

    /**
     * Same resolution as getCategoryForParams, but it never returns null.
     */
    protected DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
        String categoryId = mCatalog.getIdentifier();
        if (category == null && subcatalog != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            categoryId = subcatalog;
        }
        if (category == null) {
            final String _identifier = identifier;
            category = new DisplayUnit(identifier, "category", categoryId, new HashMap<String, Object>() {
                {
                    put("id", _identifier);
                    put("has-own-sbml", "yes");
                }
            });
        }
        return category;
    }

    /**
     * Null when the property is unset or the named view is not a StoreObjectView.
     */
    protected StoreObjectView getAlternateToolbarOwner() {
        String owner = valueForProperty("alternate-toolbar-owner", null);
        if (owner != null) {
            PapyrusObjectView toolbarOwner = getDelegate().objectViewGetObjectViewForIdentifier(this, owner);
            if (toolbarOwner instanceof StoreObjectView) {
                return (StoreObjectView) toolbarOwner;
            }
        }
        return null;
    }

    /**
     * Later puts win. The unit's data dict can override display-unit, catalog and category, and
     * params override everything. The subcatalog key is written only when a category is set.
     */
    protected HashMap<String,Object> getDataDictForActionParams(HashMap<String,Object> params, DisplayUnit unit) {
        HashMap<String,Object> dict = new HashMap<String,Object>();
        dict.put("display-unit", unit.getIdentifier());
        dict.put("catalog", mCatalog.getIdentifier());
        if (mCategory != null) {
            if (mSubcatalog != null) {
                dict.put("subcatalog", mSubcatalog);
            }
            dict.put("category", mCategory.getIdentifier());
        }
        if (mAlternateName != null) {
            dict.put("alternate-name", mAlternateName);
        }
        dict.putAll(unit.getDataDict());
        if (params != null) {
            dict.putAll(params);
        }
        return dict;
    }

    /**
     * Reads cell-background-1, -2, … and stops at the first missing number. A value that resolves
     * to no color is skipped without stopping. With 1, 2 and 4 set, only 1 and 2 are read.
     */
    protected ArrayList<Drawable> getCellBackgroundColorsWithHelper(PapyrusObjectHelper objectHelper) {
        ArrayList<Drawable> colors = new ArrayList<Drawable>();
        for (int i = 1;; i++) {
            String propertyName = String.format("cell-background-%d", i);
            String value = valueForProperty(propertyName, null);
            if (value != null) {
                Drawable color = getColorForValue(value);
                if (color != null) {
                    colors.add(color);
                }
            }
            else {
                break;
            }
        }
        return colors;
    }

    /**
     * A value starting with # is parsed as a color. Anything else is looked up as an image name.
     * Null if no image is found.
     */
    protected Drawable getColorForValue(String value) {
        if (value.startsWith("#")) {
            Drawable colorSelector = new ColorDrawable(PapyrusUtil.getColorFromString(value));
            return colorSelector;
        }
        PapyrusImage image = getImageNamed(value, false);
        if (image != null) {
            return image.getDrawable();
        }
        return null;
    }

    public boolean extendsData() {
        return mExtendsData;
    }

    public String getAppearance() {
        return mAppearance;
    }

    /**
     * The owner must be a StoreBaseView, or the cast throws ClassCastException.
     */
    public DataSource getDataSource() {
        return (StoreBaseView) getOwner();
    }

    public Uri getDataURL() {
        return mDataURL;
    }

    public ArrayList<Drawable> getCellBackgroundColors() {
        return mCellBackgroundColors;
    }

    /**
     * Colors repeat cyclically. With 3 colors, cell 4 gets color 1. Null when no colors are
     * configured.
     */
    public Drawable getBackgroundColorForCellAtIndex(int cellIndex) {
        if (mCellBackgroundColors != null && mCellBackgroundColors.size() > 0) {
            int index = cellIndex % mCellBackgroundColors.size();
            return mCellBackgroundColors.get(index);
        }
        return null;
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        // Fills with nulls but keeps the size, so cell indices stay valid and
        // getDisplayUnitAtIndexForImpl reloads each entry on demand.
        BKArrayList.setObjectForCount(mCachedDisplayUnits, null, mCachedDisplayUnits.size());
        unloadOffscreenCells();
    }

    @Override
    public void discardCachesForSubViews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).discardCaches();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).discardCaches();
        }
        if (mToolbarView != null) {
            mToolbarView.discardCaches();
        }
        if (mEmptyView != null) {
            mEmptyView.discardCaches();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.discardCaches();
        }
        // Every visible cell must be a ShowcaseViewCell, or the cast throws.
        for (View cell : mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cell).discardCaches();
        }
    }

    /**
     * Linear scan that acts on the first matching identifier. Nothing changes when none matches.
     * History is recorded only when enabled and a list exists. Scrolling happens only with
     * autofocus.
     */
    public void focusCellForIdentifier(String identifier) {
        for (int i = 0; i < getNumberOfDisplayUnits(); i++) {
            DisplayUnit unit = getDisplayUnitAtIndexForCell(i);
            if (unit.getIdentifier().equals(identifier)) {
                if (mHistoryEnabled && mHistoryList != null) {
                    mHistoryList.recordItem(identifier);
                    mHistoryList.synchronize();
                }
                mFocusedIndex = i;
                if (mAutofocus) {
                    scrollToFocusedCell();
                }
                break;
            }
        }
    }

    /**
     * Same as focusCellForIdentifier but by index. The index is not range-checked here.
     */
    public void focusCellAtIndex(int cellIndex) {
        DisplayUnit unit = getDisplayUnitAtIndexForCell(cellIndex);
        if (mHistoryEnabled && mHistoryList != null) {
            mHistoryList.recordItem(unit.getIdentifier());
            mHistoryList.synchronize();
        }
        mFocusedIndex = cellIndex;
        if (mAutofocus) {
            scrollToFocusedCell();
        }
    }

    public Class getClassForCellAtIndex(int cellIndex) {
        return ShowcaseViewCell.class;
    }

    public Size getCellSize() {
        return mImpl.getCellSize();
    }

    protected DisplayUnit getCachedDisplayUnitForIdentifier(String identifier) {
        synchronized (mDisplayUnitCache) {
            return mDisplayUnitCache.get(identifier);
        }
    }

    protected View getCellForDisplayUnitAtIndex(DisplayUnit unit, int index) {
        return getDataSource().showcaseViewGetCellForDisplayUnit(this, unit, index);
    }

    /**
     * indexOf yields the first equal entry, which is the one matched here.
     */
    protected ShowcaseViewCell getCellForIdentifier(String identifier) {
        ShowcaseViewCell viewCell = null;
        for (DisplayUnit unit : mCachedDisplayUnits) {
            if (unit != null && identifier.equals(unit.getIdentifier())) {
                int index = mCachedDisplayUnits.indexOf(unit);
                viewCell = (ShowcaseViewCell) mImpl.getViewForCellAtIndex(index);
                break;
            }
        }
        return viewCell;
    }

    /**
     * Iterates over a copy because a match is removed from mObjectCache inside the loop. A cached
     * view is handed out at most once: it takes the new object and leaves the cache.
     */
    public PapyrusObjectView getCachedViewForObject(PapyrusObject object) {
        ArrayList<PapyrusObject> objectsCopy = new ArrayList<PapyrusObject>(BKArrayList.safeArray(mObjectCache));
        for (PapyrusObject cacheObject : objectsCopy) {
            if (cacheObject.getType().equals(object.getType())) {
                PapyrusObjectView view = (PapyrusObjectView) cacheObject.getView();
                if (view != null && view.isEqualToObject(object)) {
                    view.replaceObject(object);
                    mObjectCache.remove(cacheObject);
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Search mode bypasses the cache. A cached unit is reused. When background loading is needed,
     * a transient placeholder is returned without caching it, so a later call still loads the real
     * unit. A null unit is never cached.
     */
    protected DisplayUnit getDisplayUnitAtIndexForImpl(int index) {
        DisplayUnit unit = null;
        if (mSearchMode) {
            unit = getSearchResultAtIndex(index);
        }
        else {
            if (mCachedDisplayUnits.get(index) != null) {
                unit = mCachedDisplayUnits.get(index);
            }
            else {
                if (needsBackgroundLoading()) {
                    unit = DisplayUnit.getTransient();
                    return unit;
                }
                unit = getDisplayUnitAtIndex(index);
                if (unit != null) {
                    mCachedDisplayUnits.set(index, unit);
                }
            }
        }
        return unit;
    }

    /**
     * Cells read units directly and never touch mCachedDisplayUnits.
     */
    protected DisplayUnit getDisplayUnitAtIndexForCell(int index) {
        if (mSearchMode) {
            return getSearchResultAtIndex(index);
        }
        return getDisplayUnitAtIndex(index);
    }

    /**
     * Precedence: an explicit unit list, then mSortedArray mapping a display index to a catalog
     * index, then plain catalog order. For example, mSortedArray [2, 0] shows catalog unit 2 at
     * index 0.
     */
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mDisplayUnits != null) {
            return mDisplayUnits.get(index);
        }
        if (mSortedArray != null) {
            return getDisplayUnitAtIndexInCatalog(mSortedArray.get(index));
        }
        return getDisplayUnitAtIndexInCatalog(index);
    }

    /**
     * Supplies the views for each part of the showcase. getDataSource resolves it to the owning
     * StoreBaseView.
     */
    public interface DataSource {
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int cellIndex);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    /**
     * Receives cell selection, display, long-press and update-request events.
     */
    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);
    }
}
