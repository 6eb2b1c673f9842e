package net.jalsavo.storebase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * This view shows display units in a tile or grid view and is configured from the properties of a
 * Papyrus object. It serves as data source and delegate for both kinds of inner view.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
    /**
     * This supplies the header, footer, toolbar, empty, search-intro and cell views for a display
     * unit.
     */
    public interface DataSource {
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);

        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);

        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);

        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);

        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int cellIndex);
    }

    /**
     * This is told when cells are about to be shown, selected, long-pressed, or need an update.
     */
    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell view, DisplayUnit displayUnit);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
    }

    @SuppressWarnings("unchecked")
    protected void searchDisplayUnitsForRange(final Range range, final RunBlock block) {
        // The identifier is read here, before any thread hop, so the background search uses the
        // category current at call time.
        final String categoryIdentifier;
        if (mCategory != null) {
            categoryIdentifier = mCategory.getIdentifier();
        } else {
            categoryIdentifier = null;
        }
        // Only data-url and data-script sources go through searchDisplayUnitsAtRangeInCatalog. All
        // others go through searchDataOfNameWithHandler with the name, keyword, sort rule and
        // catalog.
        if (mDataURL != null || mDataScript != null) {
            // Data coming from a data url or a data script is searched off the main thread.
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    block.run(searchDisplayUnitsAtRangeInCatalog(range, categoryIdentifier));
                }
            });
        } else {
            searchDataOfNameWithHandler(mName, mKeywordToSearch, categoryIdentifier, range, mSortRule, mCatalog, block);
        }
    }

    /**
     * This returns an empty list here. Subclasses supply the results.
     */
    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForSeriesList(Range range, String categoryIdentifier, ArrayList<String> seriesIdentifiers) {
        return new ArrayList<>();
    }

    /**
     * This returns an empty list here. Subclasses supply the results.
     */
    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForItemList(Range range, String categoryIdentifier, ArrayList<String> itemIdentifiers) {
        return new ArrayList<>();
    }

    /**
     * This returns an empty list here. Subclasses supply the results.
     */
    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeInCatalog(Range range, String categoryIdentifier) {
        return new ArrayList<>();
    }

    protected void sendAnalyticsEventWhenLongPressedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> analyticsEvent = getAnalyticsEventWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        // A null or empty map sends nothing. Otherwise the category, action, label and value keys
        // are passed to analytics.
        if (analyticsEvent != null && analyticsEvent.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value"));
        }
    }

    protected void sendAnalyticsEventWhenSelectedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> analyticsEvent = getAnalyticsEventWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        if (analyticsEvent != null && analyticsEvent.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value"));
        }
    }

    public void setAppearance(String appearance) {
        mAppearance = appearance;
        // mKeepsState is set only on this path, not by setCategory or setEditing. In search mode
        // the keyword search is rerun instead of a plain reload.
        if (activated()) {
            mKeepsState = true;
            if (mSearchMode) {
                searchKeyword(mKeywordToSearch);
            } else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    /**
     * Changing the category reruns the current search in search mode, or else clears and reloads
     * the cells. Nothing happens until the view is activated.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;
        if (activated()) {
            if (mSearchMode) {
                searchKeyword(mKeywordToSearch);
            } else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    @Override
    public void setEditing(boolean editing) {
        mEditing = editing;
        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }

    /**
     * Only cells visible now are updated here.
     */
    public void setExpiryLabelsHidden(boolean expiryLabelsHidden) {
        mExpiryLabelsHidden = expiryLabelsHidden;
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.setExpiryLabelsHidden(mExpiryLabelsHidden);
        }
    }

    /**
     * The layout change is applied to the owner, which must be a StoreBaseView. The owner is taken
     * through disappear, reload and appear in that order.
     */
    public void setLayout(String layout) {
        StoreBaseView storeBaseView = (StoreBaseView) getOwner();
        storeBaseView.setLayout(layout);
        storeBaseView.didDisappear();
        storeBaseView.reloadData();
        storeBaseView.didAppear();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalogIdentifier = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String categoryIdentifier = valueForProperty("category", null);
        String membership = valueForProperty("membership", null);
        // Strip the "@collection" suffix and remember that it was given.
        if (name.endsWith("@collection")) {
            name = name.replace("@collection", "");
            mUsesCollection = true;
        }
        mName = name;
        mAlternateName = alternateName;
        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }
        mSubcatalog = subcatalog;
        mCategory = null;
        if (categoryIdentifier != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
        }
        mMembership = membership;
        mHasHeader = boolValueForProperty("has-header", false);
        mHasFooter = boolValueForProperty("has-footer", false);
        mHasToolbar = boolValueForProperty("has-toolbar", false);
        mHasPageControl = boolValueForProperty("has-page-control", false);
        mSortable = boolValueForProperty("sortable", false);
        mSelectable = boolValueForProperty("selectable", false);
        mSearchMode = boolValueForProperty("search-mode", false);
        mTransientMode = boolValueForProperty("transient-mode", false);
        mEditing = boolValueForProperty("editing", false);
        mPagingEnabled = boolValueForProperty("page-enabled", false);
        mEagerLoading = boolValueForProperty("eager-loading", false);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        // The property is inverted: lazy-loading defaults to true, so nothing is loaded at the end
        // of setObject unless lazy-loading is false.
        mLoadsImmediately = boolValueForProperty("lazy-loading", true) == false;
        mExtendsData = boolValueForProperty("extends-data", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mClearWhenSearch = boolValueForProperty("clear-when-search", true);
        mClearWhenReload = boolValueForProperty("clear-when-reload", true);
        mDecodesHtml = boolValueForProperty("decodes-html", false);
        mMaxCellCount = intValueForProperty("max-cell-count", 0);
        // The property is one-based.
        mFirstCell = intValueForProperty("first-cell", 1) - 1;
        mSeriesMode = boolValueForProperty("series-mode", false);
        mHistoryEnabled = boolValueForProperty("history-enabled", false);
        mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);
        mAutoMinimizesToolbar = boolValueForProperty("auto-minimizes-toolbar", false);
        mAnimatesToolbar = boolValueForProperty("animates-toolbar", true);
        mClipsCellBounds = boolValueForProperty("clips-cell-bounds", false);
        mHiddenHeaderColor = colorForProperty("hidden-header-color", 0);
        mHiddenFooterColor = colorForProperty("hidden-footer-color", 0);
        mHiddenHeaderImage = imageForProperty("hidden-header-image", false);
        mHiddenFooterImage = imageForProperty("hidden-footer-image", false);
        mExpiryLabelsHidden = boolValueForProperty("expiry-labels-hidden", true);
        // Sizes are only resolved when the matching part is enabled. Otherwise the fields keep
        // whatever they held before.
        if (mHasHeader) {
            mHeaderWidth = helper.resolveLengthForProperty("header-width");
            mHeaderHeight = helper.resolveLengthForProperty("header-height");
        }
        if (mHasFooter) {
            mFooterWidth = helper.resolveLengthForProperty("footer-width");
            mFooterHeight = helper.resolveLengthForProperty("footer-height");
        }
        if (mHasToolbar) {
            mToolbarHeight = helper.resolveLengthForProperty("toolbar-height");
            mToolbarPosition = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
        }
        // The value is in seconds and stored in milliseconds. The default 0.3 gives 300, and the
        // cast drops any fraction of a millisecond.
        if (mAnimatesToolbar) {
            // The property is given in seconds.
            mToolbarAnimateDuration = (long) (floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000.0f);
        }
        if (mHasPageControl) {
            mInnerPageControl = boolValueForProperty("inner-page-control", false);
            mPageControlHeight = helper.resolveLengthForProperty("page-control-height");
            mPageControlPosition = gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = helper.resolveSideForProperty("page-control-margin");
            mPageDotSize = helper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = helper.resolveLengthForProperty("page-dot-spacing");
            mPageControl.setActivePageDot(drawableForProperty("active-page-dot"));
            mPageControl.setInactivePageDot(drawableForProperty("inactive-page-dot"));
            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }
        // Visibility is set on every call, so turning has-page-control off hides a control shown
        // by an earlier object.
        mPageControl.setHidden(mHasPageControl == false);
        // mSortRule is only replaced when sortable. A non-sortable object leaves any earlier rule
        // in place.
        if (mSortable) {
            mSortKey = valueForProperty("sortkey", null);
            mSortOrder = sortOrderForProperty("sortorder");
            CatalogSortRule sortRule = new CatalogSortRule();
            mSortRule = sortRule;
            sortRule.sortKey = mSortKey;
            sortRule.sortOrder = mSortOrder;
        }
        if (mSelectable) {
            mSelectedColor = colorForProperty("selected-color", 0);
        }
        if (mDataDownloadable) {
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
            // The "__DEFAULT__" sentinel makes an explicit name win. Without one, data-url is
            // tried first, then filename, then data-script. For example, giving only filename "a"
            // and data-script "b" yields the name "a".
            if (mDataURL != null && mName.equals("__DEFAULT__")) {
                mName = mDataURL.toString();
            }
        }
        if (mSearchMode) {
            mKeywordToSearch = valueForProperty("keyword", null);
            // Downloadable data is not flagged for searching here. searchKeyword takes the
            // reloadCells path for it.
            if (mKeywordToSearch != null && mDataDownloadable == false) {
                mNeedsSearching = true;
            }
        }
        mFilename = valueForProperty("filename", null);
        if (mFilename != null && mName.equals("__DEFAULT__")) {
            mName = mFilename;
        }
        mDataScript = valueForProperty("data-script", null);
        if (mDataScript != null && mName.equals("__DEFAULT__")) {
            mName = mDataScript;
        }
        mLoadsMore = boolValueForProperty("loads-more", false);
        mMoreCount = intValueForProperty("more-count", 0);
        mAppearance = valueForProperty("appearance", null);
        mFocusedCell = valueForProperty("focused-cell", null);
        mAutofocus = boolValueForProperty("autofocus", false);
        // The key is checked for presence first, so an absent focus-when-loading keeps the
        // autofocus value instead of resetting it to false.
        if (valueForProperty("focus-when-loading", null) != null) {
            mAutofocus = boolValueForProperty("focus-when-loading", mAutofocus);
        }
        if (mSeriesMode) {
            String seriesIdentifier = valueForProperty("series", null);
            if (seriesIdentifier != null) {
                mHistoryList = mReadingHistory.getSeriesHistoryForIdentifier(seriesIdentifier);
            }
        }
        // This runs after the series branch, so when both modes give an identifier the showcase
        // history replaces the series history.
        if (mHistoryEnabled) {
            String historyIdentifier = valueForProperty("history", null);
            if (historyIdentifier != null) {
                // This uses mCatalog as chosen above, which is the catalog property's catalog when
                // one is given.
                mHistoryList = mCatalog.getHistory().getShowcaseHistoryForIdentifier(historyIdentifier);
            }
        }
        // The old divider image is released before the new one is retained, so repeated setObject
        // calls keep one retain per image.
        releaseImage(mDividerImage);
        mDividerImage = retainImage(imageForProperty("divider-image", false));
        mTransientScrollThreshold = floatValueForProperty("transient-scroll-threshold", 2000.0f);
        loadImplForObject(object, helper);
        // This runs after loadImplForObject so the page control stays above the views that call
        // adds.
        bringChildToFront(mPageControl);
        mImpl.setHeaderView(null);
        mImpl.setFooterView(null);
        mCellBackgroundColors = getCellBackgroundColorsWithHelper(helper);
        if (mLoadsImmediately) {
            if (mNeedsSearching) {
                searchKeyword(mKeywordToSearch);
            } else {
                reloadData();
            }
        }
    }

    /**
     * The keyword is trimmed, and then results, cache and selection are cleared before the reload,
     * so cells do not show units from the previous search.
     */
    public void searchKeyword(String keyword) {
        if (keyword != null) {
            keyword = BKString.getStringByTrimmingWhitespaces(keyword);
        }
        mKeywordToSearch = keyword;
        mSearchResults = new ArrayList<>();
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();
        mSearchingKeyword = true;
        mCancelSearching = false;
        disappearSubviews();
        reloadData();
        // File, script and downloadable sources are refreshed through reloadCells. Other sources
        // are searched on a background thread.
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            reloadCells();
        } else {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    ShowcaseObjectView.this.searchDisplayUnits();
                }
            });
        }
    }

    /**
     * Visible cells without a display unit are left unselected, but every slot in mSelectedArray
     * is still set.
     */
    public void selectAllCells() {
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            if (cell.getDisplayUnit() != null) {
                cell.setSelected(true);
            }
        }
        int count = mSelectedArray.size();
        for (int i = 0; i < count; i++) {
            mSelectedArray.set(i, true);
        }
        // The signature is captured now so that lookups which finish after mLoadSignature has
        // changed, or after the view is destroyed, are dropped instead of writing into lists that
        // belong to a newer load.
        final int lastSignature = mLoadSignature;
        // The helper is locked before the background pass and committed only by the block queued
        // at its end. Each addDisplayUnit call therefore falls between the lock and the commit.
        mPurchasesHelper.lock();
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // This runs off the main thread. Cache and selection writes are only done inside
                // the main-thread blocks, after the signature check.
                for (int i = 0; i < mSelectedArray.size(); i++) {
                    final int finalI = i;
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                    if (displayUnit != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (destroyed() == false && lastSignature == mLoadSignature) {
                                    mCachedDisplayUnits.set(finalI, displayUnit);
                                    // A null entry in mSelectedArray means "not selected". A unit
                                    // is only handed to the purchases helper if its cell is still
                                    // selected when the block runs.
                                    if (mSelectedArray.get(finalI) != null) {
                                        mPurchasesHelper.addDisplayUnit(displayUnit);
                                    }
                                }
                            }
                        });
                    }
                }
                // This block is queued after every per-cell block of this pass, so the commit
                // follows their additions.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
        // Every slot now holds true, so the count equals the array size. For example, 12 slots
        // give 12 even if 3 were already selected.
        mSelectedCount = mSelectedArray.size();
    }

    public void selectCellAtIndex(final int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell != null) {
            if (cell.getDisplayUnit() != null) {
                cell.setSelected(true);
            }
        }
        // The count only grows when the slot was null. Selecting the same index twice leaves it
        // unchanged.
        if (mSelectedArray.get(index) == null) {
            mSelectedCount++;
        }

        // The index must be below mSelectedArray.size(), or ArrayList.set throws. The same bound
        // applies to mCachedDisplayUnits in the block below.
        mSelectedArray.set(index, true);
        // This has the same stale-load guard and lock/commit pairing as selectAllCells, for a
        // single index.
        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                if (displayUnit != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed() == false && lastSignature == mLoadSignature) {
                                mCachedDisplayUnits.set(index, displayUnit);
                                if (mSelectedArray.get(index) != null) {
                                    mPurchasesHelper.addDisplayUnit(displayUnit);
                                }
                            }
                        }
                    });
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
    }

    public boolean selectable() {
        return mSelectable;
    }

    private String mAlternateName;

    private boolean mAnimatesToolbar;

    private String mAppearance;

    private boolean mAutoHidesToolbar;

    private boolean mAutoMinimizesToolbar;

    private boolean mAutofocus;

    private boolean mBackgroundLoading;

    protected ArrayList<DisplayUnit> mCachedDisplayUnits;

    protected boolean mCancelSearching;

    private StoreCatalog mCatalog;

    private DisplayUnit mCategory;

    private ArrayList<Drawable> mCellBackgroundColors;

    private boolean mClearWhenReload;

    private boolean mClearWhenSearch;

    private boolean mClipsCellBounds;

    private boolean mDataDownloadable;

    private String mDataKey;

    private String mDataPath;

    private String mDataScript;

    private Uri mDataURL;

    private boolean mDecodesHtml;

    private PapyrusImage mDividerImage;

    private boolean mEagerLoading;

    private boolean mEditing;

    private boolean mExpiryLabelsHidden;

    private boolean mExtendsData;

    private String mFilename;

    private int mFirstCell;

    private String mFocusedCell;

    private float mFooterHeight;

    private float mFooterWidth;

    private boolean mHasFooter;

    private boolean mHasHeader;

    protected boolean mHasPageControl;

    private boolean mHasToolbar;

    private float mHeaderHeight;

    private float mHeaderWidth;

    private int mHiddenFooterColor;

    private PapyrusImage mHiddenFooterImage;

    private int mHiddenHeaderColor;

    private PapyrusImage mHiddenHeaderImage;

    private boolean mHistoryEnabled;

    protected HistoryList mHistoryList;

    protected ShowcaseObjectViewImpl mImpl;

    protected boolean mInnerPageControl;

    protected boolean mKeepsState;

    protected String mKeywordToSearch;

    /**
     * This is compared by the async selection blocks to drop results from an outdated load.
     */
    protected int mLoadSignature;

    private boolean mLoadsImmediately;

    private boolean mLoadsMore;

    protected MainAnalytics mMainAnalytics;

    private int mMaxCellCount;

    private String mMembership;

    private int mMoreCount;

    private String mName;

    protected boolean mNeedsSearching;

    protected BKPageControl mPageControl;

    protected float mPageControlHeight;

    protected Side mPageControlMargin;

    protected BKGeometry.BKGravity mPageControlPosition;

    protected Size mPageDotSize;

    protected float mPageDotSpacing;

    private boolean mPagingEnabled;

    protected ShowcasePurchasesHelper mPurchasesHelper;

    protected ReadingHistory mReadingHistory;

    private boolean mSearchMode;

    protected ArrayList<DisplayUnit> mSearchResults;

    protected boolean mSearchingKeyword;

    private boolean mSelectable;

    /**
     * One slot per cell: true when selected, null when not.
     */
    protected ArrayList<Boolean> mSelectedArray;

    private int mSelectedColor;

    // A variable to maintain current number of selected cells.
    protected int mSelectedCount;

    // For series mode
    protected boolean mSeriesMode;

    private String mSortKey;

    private StoreCatalog.ShowcaseSortOrder mSortOrder;

    CatalogSortRule mSortRule;

    private boolean mSortable;

    private String mSubcatalog;

    protected long mToolbarAnimateDuration;

    private float mToolbarHeight;

    protected BKGeometry.BKGravity mToolbarPosition;

    private boolean mTransientMode;

    protected float mTransientScrollThreshold;

    // When name ends with "@collection" it is set to true.
    protected boolean mUsesCollection;

}
