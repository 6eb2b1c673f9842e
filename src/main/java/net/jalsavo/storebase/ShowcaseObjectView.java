package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import android.graphics.drawable.ColorDrawable;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusUtil;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import java.util.Set;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import org.liquidplayer.javascript.JSValue;
import android.graphics.Color;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import org.liquidplayer.javascript.JSFunction;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import java.util.Date;
import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.basekit.BKViewBase;
import net.jalsavo.papyrus.store.StorePoints;

/**
 * Implements both the tile and the grid data-source and delegate interfaces, so whichever
 * container loadImplForObject installs can call back into this same object for counts, cells,
 * header and footer views, and touch events.
 */
public class ShowcaseObjectView extends StoreObjectView implements
    BKTileView.DataSource, BKTileView.Delegate,
    BKGridView.DataSource, BKGridView.Delegate

{
    /**
     * Registry from a type name to a class, shared by every instance. It stays null until the
     * first registration, so lookups made before then return null.
     */
    private static HashMap<String, Class> sClassMap;
    /**
     * Count of real cells, not counting the padding cells added to fill a tile page. It excludes
     * the units skipped by mFirstCell and is capped by mMaxCellCount. loadMoreCells grows it,
     * getNumberOfTilesInTileView and searchDisplayUnits overwrite it, and it is published as
     * CELL_COUNT.
     */
    protected int mActualNumberOfCells;
    private String mAlternateName;
    /**
     * Set from the alternate-toolbar-owner property on every reloadData. When it is non-null,
     * scroll-driven toolbar hide and show in scrollViewDidScroll act on that view instead of this
     * one.
     */
    protected StoreObjectView mAlternateToolbarOwner;
    private boolean mAnimatesToolbar;
    private String mAppearance;
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    private boolean mAutofocus;
    private boolean mBackgroundLoading;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    /**
     * One slot per unit index, counted from the first catalog unit, so mFirstCell offsets apply to
     * it. A slot is null until the unit has been fetched. Every clear, pad or removal is mirrored
     * on mSelectedArray, so that index i means the same cell in both lists.
     */
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    /**
     * Volatile because searchDisplayUnits reads it on a background thread while cancelSearching
     * and searchKeyword set it on the main thread. Both the search loop and the inserts it posts
     * check it.
     */
    protected volatile boolean mCancelSearching;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private ArrayList<Drawable> mCellBackgroundColors;
    protected ArrayList<CellObjectView> mCellViews;
    private boolean mClearWhenReload;
    private boolean mClearWhenSearch;
    private boolean mClipsCellBounds;
    private boolean mDataDownloadable;
    /**
     * Name of the key whose value becomes an entry's "id" when downloaded data has none; see
     * assignIdentifierToDataArray.
     */
    private String mDataKey;
    /**
     * Key of the array to take from a JSON response whose top level is an object. Without it,
     * object responses yield no data.
     */
    private String mDataPath;
    /**
     * Name of a script function. When set, loading and searching call it through the script
     * context instead of reading a URL or a file.
     */
    private String mDataScript;
    private Uri mDataURL;
    private boolean mDecodesHtml;
    /**
     * Units cached by identifier. Access is synchronized on the map itself, and each entry is also
     * registered with mCatalog, so removals must go through uncacheDisplayUnit or
     * discardCachedDisplayUnits to keep both in step.
     */
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    /**
     * Last unit pushed to slave cell views by updateSlaveCellsWithDisplayUnitAtIndex.
     * attachSlaveView hands it to cells that attach later, so they show the current selection.
     */
    protected DisplayUnit mDisplayUnitForSlaveCell;
    /**
     * Unit whose data is prepended to the header, footer, toolbar, empty and search-intro units.
     * reloadData recomputes it, and in series mode it describes the series.
     */
    protected DisplayUnit mDisplayUnitForSubviews;
    /**
     * Materialized unit list built by sortDisplayUnits. While it is non-null it replaces the
     * catalog for counts, single lookups and range lookups.
     */
    protected ArrayList<DisplayUnit> mDisplayUnits;
    private PapyrusImage mDividerImage;
    private boolean mEagerLoading;
    protected ArrayList<PapyrusObjectView> mEditViews;
    private boolean mEditing;
    protected ShowcaseEmptyView mEmptyView;
    private boolean mExpiryLabelsHidden;
    private boolean mExtendsData;
    private String mFilename;
    /**
     * Zero-based number of leading units that are never shown as cells. The first-cell property is
     * one-based, so its default of 1 gives 0.
     */
    private int mFirstCell;
    private String mFocusedCell;
    /**
     * Index of the focused cell. reloadData resets it to BaseKit.NotFound, and selecting or
     * focusing a cell sets it.
     */
    protected int mFocusedIndex;
    protected boolean mFocusingInitially;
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
    /**
     * Indexes held between promptToDiscardBooksAtIndexes and the answer in didClickButtonAtIndex,
     * which cleans them up.
     */
    protected IndexSet mIndexesToPrompt;
    protected boolean mInnerPageControl;
    protected boolean mKeepsState;
    protected String mKeywordToSearch;
    protected float mLastScrollOffsetY;
    protected View mLoadMoreView;
    /**
     * Stamped from the clock in reloadData. Background fetches capture it and drop their result if
     * it changed in the meantime, so results from an older load never land in the new lists.
     */
    protected int mLoadSignature;
    /**
     * True while a page request is in flight. While set, it blocks scroll-triggered requests and
     * the delayed request in reloadCells. didSearchDisplayUnits and didUpdateDisplayUnits clear
     * it.
     */
    protected boolean mLoadingCells;
    /**
     * Callback run once after a page of units has been handled, then set to null whether or not it
     * ran.
     */
    protected RunBlock mLoadingHandler;
    private boolean mLoadsImmediately;
    private boolean mLoadsMore;
    /**
     * Raised around updateStatus in didSelectCellAtIndex so that needsBackgroundLoading ignores
     * the background-loading setting for that refresh.
     */
    protected boolean mLockBackgroundLoading;
    protected MainAnalytics mMainAnalytics;
    protected MainStore mMainStore;
    private int mMaxCellCount;
    private String mMembership;
    private int mMoreCount;
    private String mName;
    /**
     * Set when a drag ends pulled past the reload view. scrollViewDidEndDecelerating consumes it,
     * starting the reload only after the scroll has settled.
     */
    protected boolean mNeedsReloading;
    protected boolean mNeedsSearching;
    /**
     * Set when loadMoreCells finds nothing new. It stops scroll-triggered page requests until
     * reloadData or reloadCells clears it.
     */
    protected boolean mNoMoreCell;
    /**
     * Objects leased from visible cells before a reload. getCachedViewForObject hands their views
     * to new cells for reuse, and purgeCachedObjects releases whatever is left at the end of
     * reloadData.
     */
    protected ArrayList<PapyrusObject> mObjectCache;
    protected BKPageControl mPageControl;
    protected float mPageControlHeight;
    protected Side mPageControlMargin;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    private boolean mPagingEnabled;
    protected ArrayList<PapyrusLabel> mPriceLabels;
    protected ArrayList<PapyrusButton> mPurchaseButtons;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    protected ReadingHistory mReadingHistory;
    protected RecentBookList mRecentBooks;
    protected View mReloadView;
    /**
     * True from the start of a reload until resetMoreCells runs. It makes the next page request
     * start at index 0 and makes the arriving page replace the cached lists instead of extending
     * them.
     */
    protected boolean mReloadingData;
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    protected BKScrollVelocity mScrollVelocity;
    protected boolean mScrollsToForward;
    protected ShowcaseSearchIntroView mSearchIntroView;
    private boolean mSearchMode;
    /**
     * Null means search mode with no search started, which isWaitingToSearch reports.
     * searchKeyword replaces it with an empty list that matches are appended to.
     */
    protected ArrayList<DisplayUnit> mSearchResults;
    protected boolean mSearchingKeyword;
    private boolean mSelectable;
    /**
     * Per-cell selection: Boolean.TRUE means selected and null means not. Entries are set to null
     * rather than removed, so the length always tracks mCachedDisplayUnits.
     */
    protected ArrayList<Boolean> mSelectedArray;
    private int mSelectedColor;
    /**
     * Number of selected cells shown in selected-count labels. It is adjusted by select, deselect
     * and remove, and reset by reloadData and deselectAllCells.
     */
    protected int mSelectedCount;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;
    protected boolean mSeriesMode;
    private String mSortKey;
    private StoreCatalog.ShowcaseSortOrder mSortOrder;
    CatalogSortRule mSortRule;
    private boolean mSortable;
    /**
     * Shuffled list of catalog indexes, used only for random order without a category on database
     * catalogs. getDisplayUnitAtIndex maps each cell index through it.
     */
    protected ArrayList<Integer> mSortedArray;
    private String mSubcatalog;
    protected long mToolbarAnimateDuration;
    private float mToolbarHeight;
    protected BKGeometry.BKGravity mToolbarPosition;
    protected ShowcaseToolbarView mToolbarView;
    private boolean mTransientMode;
    /**
     * Scroll speed threshold in dp, default 2000. It is converted to pixels before being compared
     * with mScrollVelocity to decide whether cells get placeholder units.
     */
    protected float mTransientScrollThreshold;
    protected boolean mUsesCollection;

    public ShowcaseObjectView(Context context, Rect rect)
    {
        super(context, rect);
    }

    /**
     * Returns null both when nothing was ever registered and when the type is unknown.
     */
    public static Class getObjectClassForType(String type)
    {
        if (sClassMap != null)
            return sClassMap.get(type);

        return null;
    }

    /**
     * Registering a type a second time replaces the class stored for it earlier.
     */
    public static void registerObjectClassForType(Class objectClass, String type)
    {
        if (sClassMap == null)
            sClassMap = new HashMap<>();

        sClassMap.put(type, objectClass);
    }

    /**
     * Detaches this view from the container, of whichever type, so it stops calling back. It then
     * drops per-cell state, the cached units (also unregistered from the catalog), the tracked
     * controls and the leased cell objects.
     */
    @Override
    protected void didDeactivate()
    {
        super.didDeactivate();

        if (mImpl instanceof BKTileView)
        {
            ((BKTileView)mImpl).setDataSource(null);
            ((BKTileView)mImpl).setDelegate(null);
        }

        if (mImpl instanceof BKGridView)
        {
            ((BKGridView)mImpl).setDataSource(null);
            ((BKGridView)mImpl).setDelegate(null);
        }

        // Both lists are cleared together to keep the per-cell indexes parallel.
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        discardCachedDisplayUnits();
        resetControls();
        purgeCachedObjects();
    }

    @Override
    protected void didMoveToSuperview()
    {
        // The page control is added to the parent, not to this view, so it can sit outside this
        // view's bounds. This is why layoutPageControl adds getFrame() to its offsets.
        super.didMoveToSuperview();

        if (getParent() instanceof ViewGroup)
            ((ViewGroup)getParent()).addView(mPageControl);
    }

    /**
     * Gives every downloaded entry without an "id" one, so catalog storage can key it.
     */
    @SuppressWarnings("unchecked")
    protected void assignIdentifierToDataArray(ArrayList<Object> dataObjects)
    {
        // Numbering continues after the cells already shown: with 5 cells and name "list", the
        // first entry lacking an id becomes "list:6" and the next "list:7".
        int index = mImpl.getNumberOfCells() + 1;

        // Data objects without an id get one from the data key or from the name and a running number
        for (HashMap data: (ArrayList<HashMap>)(ArrayList)dataObjects)
        {
            if (BKHashMap.getStringForKey(data, "id") == null)
            {
                String identifier = String.format("%s:%d", mName, index);

                // A value under the configured data key wins over the generated id, but the
                // running number still advances for that entry.
                if ((mDataKey != null) && (BKHashMap.getStringForKey(data, mDataKey) != null))
                    identifier = BKHashMap.getStringForKey(data, mDataKey);

                data.put("id", identifier);
                index++;
            }
        }
    }

    @Override
    public void attachSlaveView(PapyrusObjectView objectView)
    {
    	// Wraps the single view in a list so the same classification used for a full control scan
    	// applies.
    	ArrayList<PapyrusObjectView> objectViews = BKArrayList.getArrayWithObjects(new PapyrusObjectView[] { objectView });
    	configureControlsForObjectViews(objectViews);
    	
    	if (objectView instanceof CellObjectView)
    	{
    		// A cell view that attaches after a selection still shows the unit that was last
    		// pushed to slave cells.
    		if (mDisplayUnitForSlaveCell != null)
    			((CellObjectView)objectView).setDisplayUnit(mDisplayUnitForSlaveCell);
    	}
    }

    public boolean autoHidesToolbar()
    {
        return mAutoHidesToolbar;
    }

    public boolean autofocus()
    {
        return mAutofocus;
    }

    /**
     * Resets the materialized list and the permutation, so lookups fall back to the catalog until
     * sortDisplayUnits builds them again.
     */
    protected void buildDisplayUnits()
    {
        mDisplayUnits = null;
        mSortedArray = null;
    }

    protected void cacheDisplayUnit(DisplayUnit displayUnit)
    {
        // The map is locked only for the put; registering with the catalog happens outside the
        // lock.
        synchronized (mDisplayUnitCache)
        {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
        }

        mCatalog.cacheDisplayUnit(displayUnit);
    }

    /**
     * Leases the objects out of every visible cell and detaches their views. A reload can then
     * rebuild cells that reuse those views through getCachedViewForObject instead of creating new
     * ones. disappearSubviews calls this before reloadData, which purges what was not reused.
     */
    protected void cacheObjects()
    {
        mObjectCache = new ArrayList<PapyrusObject>();

        for (View cell: mImpl.getVisibleCells())
        {
            for (PapyrusObject object: ((ShowcaseViewCell)cell).leaseObjects())
            {
                mObjectCache.add(object);

                if (object.getView() != null)
                    BKView.removeFromSuperview(object.getView());
            }
        }
    }

    /**
     * Clears the keyword and results and raises mCancelSearching, which stops a running background
     * search and any inserts it has already posted. The list is then rebuilt from the unfiltered
     * source.
     */
    public void cancelSearching()
    {
        mKeywordToSearch = null;
        mSearchResults = null;
        mSearchingKeyword = false;
        mCancelSearching = true;

        disappearSubviews();
        reloadData();
    }

    public boolean clearWhenReload()
    {
        return mClearWhenReload;
    }

    public boolean clearWhenSearch()
    {
        return mClearWhenSearch;
    }

    public boolean clipsCellBounds()
    {
        return mClipsCellBounds;
    }

    /**
     * Collects the object views that name this view as their owner and registers them as controls.
     * An empty identifier skips the lookup.
     */
    protected void configureControls()
    {
        String identifier = getIdentifier();

        if (identifier.length() > 0)
        {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (objectViews.size() > 0)
                configureControlsForObjectViews(objectViews);
        }
    }

    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews)
    {
        for (PapyrusObjectView objectView: objectViews)
        {
            // Every view is checked for scroll following, whatever its type.
            configureScrollFollowerForObjectView(objectView);

            if (objectView instanceof PapyrusButton)
            {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");

                if (type.equals("edit"))
                {
                    mEditViews.add(button);
                }
                else if (type.equals("purchase"))
                {
                    String label = button.valueForProperty("label", null);
                    mPurchaseButtons.add(button);
                    // A purchase button starts disabled and becomes usable only when
                    // updatePurchaseButton receives a non-empty price.
                    button.setEnabled(false);

                    // The activity indicator is shown only when the button has no fixed label of
                    // its own.
                    if (label == null)
                        button.startActivityIndicator();
                }
            }
            else if (objectView instanceof PapyrusCheckBox)
            {
                PapyrusObjectView checkBox = (PapyrusCheckBox)objectView;

                if (checkBox.valueForProperty("type").equals("edit"))
                    mEditViews.add(checkBox);
            }
            else if (objectView instanceof PapyrusLabel)
            {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String type = label.valueForProperty("type");

                if (type.equals("price"))
                {
                    mPriceLabels.add(label);
                    // A price label with no static text spins until updatePriceLabel fills it in.
                    if (label.valueForProperty("text", null) == null)
                        label.startActivityIndicator();
                }
                else if (type.equals("selected-count"))
                {
                    mSelectedCountLabels.add(label);
                }
            }
            else if (objectView instanceof CellObjectView)
            {
                PapyrusObjectView cellObject = (CellObjectView)objectView;
                String owner = cellObject.valueForProperty("owner");

                // Only cell views whose owner is exactly this view's identifier are tracked; an
                // empty owner is ignored.
                if ((owner.length() > 0) && (owner.equals(getIdentifier())))
                    mCellViews.add((CellObjectView)cellObject);
            }
        }
    }

    protected void configureScrollFollowerForObjectView(PapyrusObjectView objectView)
    {
        if (objectView.followsScroll())
            mScrollFollowers.add(objectView);
    }

    public void deleteCellAtIndex(int index, boolean animated)
    {
        mImpl.deleteCellAtIndex(index, animated);
    }

    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated)
    {
        mImpl.deleteCellsAtIndexes(indexes, animated);
    }

    /**
     * Clears the selection on visible cells and in every slot. Cells scrolled into view later read
     * mSelectedArray through isSelectedCellForDisplayUnit, so they come up deselected too.
     */
    public void deselectAllCells()
    {
        ShowcaseViewCell cell;

        for (View view: mImpl.getVisibleCells())
        {
            cell = (ShowcaseViewCell)view;
            if (cell.getDisplayUnit() != null)
                cell.setSelected(false);
        }

        // Slots are set to null rather than removed, so the list length stays parallel to
        // mCachedDisplayUnits.
        for (int i = 0; i < mSelectedArray.size(); i++)
            mSelectedArray.set(i, null);

        mPurchasesHelper.removeAllDisplayUnits();
        mSelectedCount = 0;
    }

    /**
     * Deselects one cell. The count drops only if the slot was selected, so deselecting the same
     * index twice changes mSelectedCount once. The purchases helper is told only when the unit is
     * already cached.
     */
    public void deselectCellAtIndex(int index)
    {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);

        if ((cell != null) && (cell.getDisplayUnit() != null))
            cell.setSelected(false);

        if (mSelectedArray.get(index) != null)
            mSelectedCount -= 1;
        mSelectedArray.set(index, null);

        if (mCachedDisplayUnits.get(index) != null)
            mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
    }

    @Override
    public void detachSlaveView(PapyrusObjectView objectView)
    {
    	ArrayList<PapyrusObjectView> objectViews = BKArrayList.getArrayWithObjects(new PapyrusObjectView[] { objectView });
    	removeControlsForObjectViews(objectViews);
    }

    @Override
    protected void didActivate()
    {
        super.didActivate();

     	// With the default lazy-loading of true, mLoadsImmediately is false, so the first load
     	// happens here on activation instead of inside setObject. A keyword given in setObject
     	// turns that load into a search.
     	if (! mLoadsImmediately)
    	{
    		if (mNeedsSearching)
    			searchKeyword(mKeywordToSearch);
    		else
    			reloadData();
    	}
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int identifier)
    {
        switch (identifier)
        {
            // 1001 is the number promptToDiscardBooksAtIndexes passes with the discard prompt.
            // Button index 1 runs the discard for the indexes stored with the prompt, refreshes
            // the view and runs the scheduled follow-up action and script with a null result.
            case 1001: {
                if (buttonIndex == 1)
                {
                    discardBookForItemsInBookcase(getItemsInBookcaseAtIndexes(mIndexesToPrompt));
                    updateCatalogView();
                    performActionWhenDoneWithResult(null);
                    performScriptWhenDoneWithResult(null);
                }
                else
                {
                    // Any other button cancels the follow-up action and script that performAction
                    // scheduled before prompting.
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                }

                // The stored indexes are dropped on either answer.
                mIndexesToPrompt = null;
            } break;
        }
    }

    protected void didLongPressCellAtIndex(int cellIndex)
    {
    	final ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(cellIndex);

    	// Long-press handling applies only when the view is selectable and the cell's unit is a
    	// real, selectable unit.
    	if (mSelectable && (cell.getDisplayUnit() != null) && cell.getDisplayUnit().selectable())
    	{
            // The action and script run 10 ms later, outside the touch callback, while the
            // analytics event below is sent at once.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    performActionWhenLongPressedForCell(cell);
                    performScriptWhenLongPressedForCell(cell);
                }
            });

            sendAnalyticsEventWhenLongPressedForCell(cell);

            boolValueForProperty("vibrate-when-long-pressed", false);
    	}

        // The owner is told about every long press, even when the cell is not selectable.
        if (getOwner() instanceof Delegate)
            ((Delegate)getOwner()).showcaseViewDidLongPressCellAtIndex(this, cellIndex);
    }

    /**
     * Completion of a keyword search page requested by requestMoreCells.
     */
    protected void didSearchDisplayUnits(ArrayList<DisplayUnit> results, Range cellRange)
    {
        // During a reload the first page replaces the results and both per-cell lists instead of
        // appending to them, and resetMoreCells ends the reload state.
        if (mReloadingData)
        {
            mSearchResults.clear();
            mCachedDisplayUnits.clear();
            mSelectedArray.clear();

            if (! destroyed())
                resetMoreCells();
        }

        if (results != null)
        {
            mSearchResults.addAll(results);
            mCachedDisplayUnits.addAll(results);
            // Selection slots are padded with nulls so that mSelectedArray stays as long as
            // mCachedDisplayUnits.
            BKArrayList.addObjectForCount(mSelectedArray, null, results.size());
        }

        // Cleared before loadMoreCells so that the next scroll to the bottom may request another
        // page.
        this.mLoadingCells = false;

        if (! destroyed())
        {
            loadMoreCells();

            if (mLoadingHandler != null)
                mLoadingHandler.run(null);
        }

        // The handler is cleared even when the view was destroyed and the handler never ran.
        mLoadingHandler = null;
    }

    /**
     * Handles a tap on the cell at the given index.
     */
    protected void didSelectCellAtIndex(int cellIndex)
    {
        final ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(cellIndex);

        // As with long presses, only selectable units on a selectable view react.
        if (mSelectable && (cell.getDisplayUnit() != null) && cell.getDisplayUnit().selectable())
        {
            if (! mEditing)
            {
                // The action and script are deferred 10 ms, and the analytics event and history
                // record happen immediately.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        performActionWhenSelectedForCell(cell);
                        performScriptWhenSelectedForCell(cell);
                    }
                });

                sendAnalyticsEventWhenSelectedForCell(cell);

                if (mHistoryEnabled && (mHistoryList != null))
                {
                    // The tapped unit becomes the most recent history item and the history is
                    // saved at once.
                    mHistoryList.recordItem(cell.getDisplayUnit().getIdentifier());
                    mHistoryList.synchronize();
                }

                // Outside edit mode the tapped cell becomes the focused cell.
                mFocusedIndex = cellIndex;
            }
            else
            {
                // In edit mode a tap toggles the cell's selection and mirrors it into
                // mSelectedArray.
                cell.setSelected(! cell.isSelected());

                if (cell.isSelected())
                    mSelectedArray.set(cellIndex, true);
                else
                    mSelectedArray.set(cellIndex, null);
            }

            if (! destroyed())
                updateSlaveCellsWithDisplayUnitAtIndex(cellIndex);

            // With the lock raised, needsBackgroundLoading ignores the background-loading setting,
            // so the status refresh that follows is not steered to placeholder units by that
            // setting.
            mLockBackgroundLoading = true;
            updateStatus();
            mLockBackgroundLoading = false;
        }

        // The owner is notified of every tap, whether or not the cell reacted.
        if (getOwner() instanceof Delegate)
            ((Delegate)getOwner()).showcaseViewDidSelectCellAtIndex(this, cellIndex);
    }

    /**
     * Completion of a data page requested through updateDisplayUnitsForRange.
     */
    protected void didUpdateDisplayUnits(Range cellRange)
    {
        // A first page may bring new data, so a sortable view rebuilds its sorted list before
        // cells are added.
        if (cellRange.location == 0 && this.mSortable)
        {
            sortDisplayUnits();
        }

        if (mReloadingData)
        {
            if (! destroyed())
                resetMoreCells();
        }

        mLoadingCells = false;

        if (! destroyed())
        {
            loadMoreCells();

            // Autofocus scrolls only after the first page, and the scroll counts as the initial
            // one, which uses the @start animation setting.
            if ((cellRange.location == 0) && mAutofocus)
            {
                mFocusingInitially = true;
                scrollToFocusedCell();
            }

            if (mLoadingHandler != null)
                mLoadingHandler.run(null);
        }

        mLoadingHandler = null;
    }

    /**
     * Leases the cell objects first, while the cells still hold them, then tells the header,
     * footer, toolbar, empty view, search intro and every visible cell that they disappeared.
     */
    @Override
    public void disappearSubviews()
    {
        cacheObjects();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
            ((ShowcaseHeaderView)mImpl.getHeaderView()).didDisappear();
        if (mImpl.getFooterView() instanceof ShowcaseFooterView)
            ((ShowcaseFooterView)mImpl.getFooterView()).didDisappear();

        if (mToolbarView != null)
            mToolbarView.didDisappear();
        if (mEmptyView != null)
            mEmptyView.didDisappear();
        if (mSearchIntroView != null)
            mSearchIntroView.didDisappear();

        for (View cell: mImpl.getVisibleCells())
            ((ShowcaseViewCell)cell).didDisappear();
    }

    /**
     * Factory for the cell and subview instances. getDataSource takes it from the owner, which
     * must be a StoreBaseView.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit, int index);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
    }

    /**
     * Callbacks for the owner, sent only when the owner implements this interface.
     */
    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    /**
     * Removes the downloaded data of each book and keeps the download queue and the recent-books
     * list consistent with the removal.
     */
    protected void discardBookForItemsInBookcase(ArrayList<MyBooksItem> books) {
        for (MyBooksItem book : books) {
            // A running download is cancelled only when this book is in the queue.
            if (mBooksStorage.containsItemInDownloadQueue(book)) {
                mBooksStorage.cancelDownloading();
            }
            mBooksStorage.removeItemInDownloadQueue(book);
            book.discardBook();
            book.synchronize();
            mRecentBooks.removeItem(book);
        }
        // The queue and the recent-books list are saved once, after the loop.
        mBooksStorage.saveDownloadQueue();
        mRecentBooks.synchronize();
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다."), books.size());
        // A single book gets the singular message. Any other count, zero included, uses the count
        // message, so three books produce the count message with 3.
        showMessage(books.size() == 1 ? BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.") : message);
    }

    /**
     * Books already in the download queue are skipped, so a repeated request adds no duplicates.
     * The queue is saved even when nothing was added.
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
     * Unregisters every cached unit from the catalog, then empties the map under its lock.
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
     * Looks up the action in this order: the unit's "action-when-selected", the unit's "action",
     * this view's "action-when-selected@<template>", then its "action-when-selected". An empty
     * string counts as missing, so a unit with template "banner" and no action of its own uses
     * "action-when-selected@banner".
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
     * Same chain as for selection, except that the unit has no generic "action" fallback for long
     * presses.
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
     * Resolves the analytics event for a tap: the unit's "analytics-event-when-selected", the
     * unit's "analytics-event", then the templated and plain view properties. An empty map counts
     * as missing.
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
     * Long-press counterpart of the event chain, without the unit-level generic fallback.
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
     * Returns the bookcase with this identifier. A missing one is created and registered with
     * bookcase storage, so later calls return the same list.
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
     * Appends the paging query to the data URL. A URL that already carries a query gets "&",
     * otherwise "?", so existing parameters are kept.
     */
    protected Uri getDataURLForKeyword(String keyword, Range range, CatalogSortRule sortRule) {
        String queryString = getQueryStringAtRange(range, keyword, sortRule);
        String token = mDataURL.getQuery() != null ? "&" : "?";
        Uri dataURL = URLUtils.getURLWithString(String.format("%s%s%s", mDataURL.toString(), token, queryString));
        return dataURL;
    }

    protected Uri getDataURLForRange(Range range, CatalogSortRule sort) {
        // A local data file is resolved among the catalog's "Texts" resources.
        if (mFilename != null) {
            String path = mCatalog.getResourcePathWithName(mFilename, "Texts");
            if (path != null) {
                // A local data file only serves the first range
                if (range.location == 0) {
                    return URLUtils.getFileURLWithPath(path);
                }
            }
            // Requests past the first range, or a filename that cannot be resolved, get a bare
            // file URL with no path.
            return URLUtils.getURLWithString("file://");
        }
        return getDataURLForKeyword(null, range, sort);
    }

    /**
     * Resolves the "category" parameter. The main catalog is tried first, then the given
     * subcatalog. If neither has it, a placeholder unit is made, marked "has-own-sbml", and owned
     * by the catalog or subcatalog that was searched last. Without a "category" parameter the
     * result is null.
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
     * Same resolution as getCategoryForParams, with the identifier and subcatalog passed directly.
     * It never returns null.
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
     * Looks up the view named by alternate-toolbar-owner. Null when the property is unset or names
     * anything other than a StoreObjectView.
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
     * Builds the parameters for an action. It starts with the unit, catalog, category, subcatalog
     * and alternate name; the unit's data overwrites those keys and the explicit params overwrite
     * everything. The subcatalog is included only when a category is set.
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
     * Reads "cell-background-1", "cell-background-2", … until the first missing property. A value
     * that resolves to no drawable is skipped without ending the scan.
     */
    protected ArrayList<Drawable> getCellBackgroundColorsWithHelper(PapyrusObjectHelper objectHelper) {
        ArrayList<Drawable> colors = new ArrayList<Drawable>();
        for (int i = 1;; i++) {
            String propertyName = "cell-background-" + i;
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
     * A value starting with "#" is parsed as a color. Any other value is treated as an image name,
     * and null is returned when no such image exists.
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

    public DataSource getDataSource() {
        // The owner is cast to StoreBaseView, so this view only works inside one.
        return (StoreBaseView) getOwner();
    }

    public Uri getDataURL() {
        return mDataURL;
    }

    public ArrayList<Drawable> getCellBackgroundColors() {
        return mCellBackgroundColors;
    }

    public Drawable getBackgroundColorForCellAtIndex(int cellIndex) {
        // Backgrounds cycle through the configured list: with 2 colors, cell 5 gets color 5 % 2 =
        // 1.
        if (mCellBackgroundColors != null && mCellBackgroundColors.size() > 0) {
            int index = cellIndex % mCellBackgroundColors.size();
            return mCellBackgroundColors.get(index);
        }
        return null;
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        // Nulls every cached unit but keeps the list length, so cells stay parallel to
        // mSelectedArray and units are fetched again on demand. Selection is not touched.
        BKArrayList.setObjectForCount(mCachedDisplayUnits, null, mCachedDisplayUnits.size());
        unloadOffscreenCells();
    }

    @Override
    public void discardCachesForSubViews() {
        // Passes the discard on to every subview and visible cell.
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
        for (View cell : mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cell).discardCaches();
        }
    }

    /**
     * Scans units in index order (search results in search mode) and focuses the first one whose
     * identifier matches. With no match, focus and history stay unchanged.
     */
    public void focusCellForIdentifier(String identifier) {
        for (int i = 0; i < getNumberOfDisplayUnits(); i++) {
            DisplayUnit unit = getDisplayUnitAtIndexForCell(i);
            if (unit.getIdentifier().equals(identifier)) {
                // Focusing by identifier also records the item in history when history is enabled.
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

    public void focusCellAtIndex(int cellIndex) {
        // Focuses by index without checking for a match; the index must be inside the current unit
        // count.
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
        // The same cell class is used for every index here.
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
     * Finds the cell showing a unit with this identifier. Only units already fetched into
     * mCachedDisplayUnits can match, and the result is null when that cell is not loaded in the
     * container.
     */
    protected ShowcaseViewCell getCellForIdentifier(String identifier) {
        ShowcaseViewCell viewCell = null;
        for (DisplayUnit unit : mCachedDisplayUnits) {
            if (unit != null && identifier.equals(unit.getIdentifier())) {
                int index = mCachedDisplayUnits.indexOf(unit);
                viewCell = mImpl.getViewForCellAtIndex(index);
                break;
            }
        }
        return viewCell;
    }

    /**
     * Iterates over a copy, because a match is removed from mObjectCache inside the loop. A cached
     * view is reused only when its object has the same type and the view reports an equal object;
     * it then takes the new object and leaves the cache, so each leased view is reused at most
     * once.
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
     * Unit lookup for building cells. Search mode reads search results. Otherwise a cached slot is
     * used, and a missing one is fetched and cached.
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
                // While background loading is needed, a shared transient placeholder is returned
                // and not cached. tileViewWillDisplayCellAtIndexPath later fetches the real unit
                // off the main thread.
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
     * Resolves the unit for a cell index without consulting or filling the per-cell cache, except
     * through getSearchResultAtIndex.
     */
    protected DisplayUnit getDisplayUnitAtIndexForCell(int index) {
        if (mSearchMode) {
            return getSearchResultAtIndex(index);
        }
        return getDisplayUnitAtIndex(index);
    }

    /**
     * Lookup order: a materialized list, then the random permutation, then the catalog directly.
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

    protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemIdentifiers) {
        // Picks one of sixteen catalog lookups restricted to the given item identifiers. A
        // sortable view without a local permutation asks the catalog to apply the sort rule;
        // category, collection flag and membership then select the exact catalog method.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, itemIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, itemIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), itemIdentifiers);
                    }
                } else {
                    if (mMembership!=null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), itemIdentifiers);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, itemIdentifiers);
                    }
                } else {
                    if (mMembership!=null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, itemIdentifiers);
                    }
                }
            }
        }
    }

    protected DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesIdentifiers) {
        // Same sixteen-way choice as the item-list lookup, restricted to series identifiers.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, seriesIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, seriesIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                } else {
                    if (mMembership!=null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, seriesIdentifiers);
                    }
                } else {
                    if (mMembership!=null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, seriesIdentifiers);
                    }
                }
            }
        }
    }

    protected DisplayUnit getDisplayUnitAtIndexInCatalog(int index) {
        // Same sixteen-way choice without an identifier filter. The sort-rule variants are used
        // only when the view is sortable and no local permutation exists.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mSortRule);
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName);
                    }
                }
            }
        }
    }

    protected DisplayUnit getDisplayUnitForFocusedCell() {
        // The focused unit is the most recent item of the history list, or null when there is no
        // history or it is empty.
        if (mHistoryList != null && mHistoryList.getRecentItem() != null) {
            return getDisplayUnitForIdentifier(mHistoryList.getRecentItem());
        }
        return null;
    }

    protected DisplayUnit getDisplayUnitForIdentifier(final String identifier) {
        // Falls back to a placeholder unit of type "showcase" owned by mName and marked
        // "has-own-sbml" when the catalog does not know the identifier.
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String,Object> metrics;
            metrics = new HashMap<String,Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            displayUnit = new DisplayUnit(identifier, "showcase", mName, metrics);
        }
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForSeries(HistoryList series) {
        // Builds a fresh unit for a series on every call, carrying the series identifier and, when
        // present, its most recent item.
        HashMap<String,Object> metrics = new HashMap<String,Object>();

        metrics.put("id", series.getIdentifier());
        metrics.put("series", series.getIdentifier());
        if (series.getRecentItem() != null) {
            metrics.put("recent-item", series.getRecentItem());
        }
        return new DisplayUnit(series.getIdentifier(), "showcase", "series", metrics);
    }

    protected DisplayUnit getDisplayUnitForSubviews() {
        // Subviews get a series unit only in series mode with a history list; otherwise they get
        // none.
        if (mSeriesMode && mHistoryList != null) {
            return getDisplayUnitForSeries(mHistoryList);
        }
        return null;
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // A materialized list answers range requests by slicing; otherwise the catalog is asked.
        if (mDisplayUnits != null) {
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            return BKArrayList.getObjectsAtIndexes(mDisplayUnits, indexes);
        }
        return getDisplayUnitsAtRangeInCatalog(range);
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(Range range, ArrayList<String> itemIdentifiers) {
        // Range counterpart of the item-list lookup, with the same sixteen-way choice.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
                    }
                } else {
                    if (mMembership!=null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, itemIdentifiers);
                    }
                } else {
                    if (mMembership!=null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, itemIdentifiers);
                    }
                }
            }
        }
    }

    public int getHiddenHeaderColor() {
        return mHiddenHeaderColor;
    }

    public int getHiddenFooterColor() {
        return mHiddenFooterColor;
    }

    public PapyrusImage getHiddenHeaderImage() {
        return mHiddenHeaderImage;
    }

    public PapyrusImage getHiddenFooterImage() {
        return mHiddenFooterImage;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        // Adds this view's state as environment variables, on top of the superclass environment or
        // an empty map.
        HashMap<String,String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String,String>();
        }
        if (mSubcatalog != null) {
            environment.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            environment.put("CATEGORY", mCategory.getIdentifier());
        }
        if (mAppearance != null) {
            environment.put("APPEARANCE", mAppearance);
        }
        if (mSortable) {
            if (mSortRule.sortKey != null) {
                environment.put("SORT_KEY", mSortRule.sortKey);
            }
            // A sortable view always exports SORT_ORDER, as "noorder" when no order is set.
            environment.put("SORT_ORDER", valueForSortOrder(mSortRule.sortOrder));
        }
        if (mSearchMode) {
            environment.put("SEARCH_MODE", "yes");
        }
        if (mEditing) {
            environment.put("EDITING", "yes");
        }
        if (mLoadingCells) {
            environment.put("LOADING", "yes");
        }
        if (mSearchingKeyword) {
            environment.put("SEARCHING", "yes");
        }
        // CELL_COUNT is the real cell count and excludes padding cells.
        environment.put("CELL_COUNT", String.valueOf(mActualNumberOfCells));
        return environment;
    }

    @Override
    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        // Guarantees a non-null map for callers.
        HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        return environment;
    }

    protected DisplayUnit getHeaderDisplayUnit() {
        // Resolves the header unit in this order: the unit named by header-display-unit, then the
        // current category, then the subview unit. Prepending the subview data modifies the
        // returned unit's own data dict, including the category's, on every call.
        String displayUnitIdentifier = valueForProperty("header-display-unit", null);
        DisplayUnit displayUnit;
        if (displayUnitIdentifier != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        return mDisplayUnitForSubviews;
    }

    protected DisplayUnit getFooterDisplayUnit() {
        // Footer counterpart of getHeaderDisplayUnit, using footer-display-unit.
        String displayUnitIdentifier = valueForProperty("footer-display-unit", null);
        DisplayUnit displayUnit;
        if (displayUnitIdentifier != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        return mDisplayUnitForSubviews;
    }

    protected DisplayUnit getEmptyDisplayUnit() {
        // Empty-view counterpart of getHeaderDisplayUnit, using empty-display-unit.
        String displayUnitIdentifier = valueForProperty("empty-display-unit", null);
        DisplayUnit displayUnit;
        if (displayUnitIdentifier != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        return mDisplayUnitForSubviews;
    }

    public float getHeaderWidth() {
        return mHeaderWidth;
    }

    public float getHeaderHeight() {
        return mHeaderHeight;
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCatalog(Range range) {
        // Range counterpart of getDisplayUnitAtIndexInCatalog, with the same sixteen-way choice.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mSortRule);
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName);
                    }
                }
            }
        }
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(Range range, ArrayList<String> seriesIdentifiers) {
        // Range counterpart of the series-list lookup.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
                    }
                }
            }
        }
    }

    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        // Asks the header, footer, toolbar, empty view, search intro and visible cells in that
        // order. The first non-null form data wins, and the superclass is asked last.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            HashMap<String,Object> argument = ((ShowcaseHeaderView)mImpl.getHeaderView()).getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            HashMap<String,Object> argument = ((ShowcaseFooterView)mImpl.getFooterView()).getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        if (mToolbarView != null) {
            HashMap<String,Object> argument = mToolbarView.getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        if (mEmptyView != null) {
            HashMap<String,Object> argument = mEmptyView.getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        if (mSearchIntroView != null) {
            HashMap<String,Object> argument = mSearchIntroView.getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        for (View cell : mImpl.getVisibleCells()) {
            HashMap<String,Object> argument = ((ShowcaseViewCell)cell).getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        return super.getFormDataForIdentifier(identifier);
    }

    protected ArrayList<Object> getHTMLDecodedDataArray(ArrayList<Object> dataArray) {
        // Returns new maps with every value read as a string and HTML-decoded. The input list and
        // its maps are left unchanged.
        int objectCount = dataArray.size();
        ArrayList<Object> result = new ArrayList<Object>(objectCount);
        for (int j = 0; j < objectCount; j++) {
            HashMap<String,String> oldDataDict = (HashMap<String, String>)dataArray.get(j);
            HashMap<String,String> newDataDict = new HashMap<String, String>();
            Set<String> keys = oldDataDict.keySet();
            for (String key : keys) {
                String string = BKHashMap.getStringForKey(oldDataDict, key);
                string = BKString.HTMLDecodedString(string);
                newDataDict.put(key, string);
            }
            result.add(newDataDict);
        }
        return result;
    }

    /**
     * Resolves the form for a tap: the unit's "form-when-selected", its "form", then the templated
     * and plain view properties.
     */
    protected String getFormWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String form = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form-when-selected");
        if (form == null || form.length() == 0) {
            form = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form");
        }
        if (form == null || form.length() == 0) {
            String templateName = getTemplateForDisplayUnit(displayUnit);
            if (templateName != null && templateName.length() > 0) {
                form = valueForProperty(String.format("form-when-selected@%s", templateName), null);
            }
            if (form == null || form.length() == 0) {
                form = valueForProperty("form-when-selected", null);
            }
        }
        return form;
    }

    /**
     * Long-press form chain, without the unit-level "form" fallback.
     */
    protected String getFormWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String form = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form-when-long-pressed");
        if (form == null || form.length() == 0) {
            String templateName = getTemplateForDisplayUnit(displayUnit);
            if (templateName != null && templateName.length() > 0) {
                form = valueForProperty(String.format("form-when-long-pressed@%s", templateName), null);
            }
            if (form == null || form.length() == 0) {
                form = valueForProperty("form-when-long-pressed", null);
            }
        }
        return form;
    }

    public String getFocusedCell() {
        return mFocusedCell;
    }

    public int getFirstCell() {
        return mFirstCell;
    }

    public float getFooterWidth() {
        return mFooterWidth;
    }

    public float getFooterHeight() {
        return mFooterHeight;
    }

    @Override
    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        // Downloadable data puts a freshly built reload view into the hidden header area and keeps
        // it in mReloadView for the pull-to-reload checks. Otherwise the hidden header comes from
        // the getHiddenHeaderView hook.
        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        } else {
            return getHiddenHeaderView();
        }
    }

    @Override
    public View getHiddenViewForHeaderInGridView(BKGridView gridView) {
        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        } else {
            return null;
        }
    }

    @Override
    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return getHiddenFooterView();
    }

    @Override
    public View getHiddenViewForFooterInGridView(BKGridView gridView) {
        return null;
    }

    /**
     * Hook for subclasses; this class provides no hidden header or footer.
     */
    protected View getHiddenHeaderView() {
        return null;
    }

    protected View getHiddenFooterView() {
        return null;
    }

    protected View getHeaderViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetHeaderViewForDisplayUnit(this, displayUnit);
    }

    protected View getFooterViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetFooterViewForDisplayUnit(this, displayUnit);
    }

    // MARK: - StoreObjectView

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        // Searches the header, footer, toolbar, empty view, search intro and visible cells in that
        // order while holding this view's lock, and falls back to the superclass.
        synchronized (this) {
            StoreBaseView hostView;

            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView header = (ShowcaseHeaderView) mImpl.getHeaderView();

                if ((hostView = header.getHostViewForObjectView(objectView)) != null) {
                    return hostView;
                }
            }

            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footer = (ShowcaseFooterView) mImpl.getFooterView();

                if ((hostView = footer.getHostViewForObjectView(objectView)) != null) {
                    return hostView;
                }
            }

            if (mToolbarView != null) {
                if ((hostView = mToolbarView.getHostViewForObjectView(objectView)) != null) {
                    return hostView;
                }
            }

            if (mEmptyView != null) {
                if ((hostView = mEmptyView.getHostViewForObjectView(objectView)) != null) {
                    return hostView;
                }
            }

            if (mSearchIntroView != null) {
                if ((hostView = mSearchIntroView.getHostViewForObjectView(objectView)) != null) {
                    return hostView;
                }
            }

            for (View view : mImpl.getVisibleCells()) {
                ShowcaseViewCell cell = (ShowcaseViewCell) view;

                if ((hostView = cell.getHostViewForObjectView(objectView)) != null) {
                    return hostView;
                }
            }
        }

        return super.getHostViewForObjectView(objectView);
    }

    protected String getIdentifierForCurrentItem() {
        // Only series mode has a current item: the most recent entry in the series history.
        if (mSeriesMode && mHistoryList != null) {
            return mHistoryList.getRecentItem();
        }

        return null;
    }

    protected int getIndexOfCell(ShowcaseViewCell cell) {
        // A cell the container does not report (not found) falls back to the index the cell stored
        // itself.
        int index = mImpl.getIndexOfCell(cell);
        if (index != BaseKit.NotFound) {
            return index;
        }
        return cell.getIndex();
    }

    protected int getIndexOfCellForIdentifier(String identifier) {
        // In search mode the results are searched first, then the per-cell cache, skipping null
        // slots. The first match wins, and units that were never fetched cannot be found.
        if (mSearchMode && mSearchResults != null) {
            for (DisplayUnit displayUnit : mSearchResults) {
                if (identifier.equals(displayUnit.getIdentifier())) {
                    return mSearchResults.indexOf(displayUnit);
                }
            }
        }

        // Cached display units may contain null entries.
        for (DisplayUnit displayUnit : mCachedDisplayUnits) {
            if (displayUnit != null && identifier.equals(displayUnit.getIdentifier())) {
                return mCachedDisplayUnits.indexOf(displayUnit);
            }
        }

        return BaseKit.NotFound;
    }

    public int getIndexOfFocusedCell() {
        // mFocusedIndex may not be set to index of cell
        if (mFocusedIndex == BaseKit.NotFound && (mFocusedCell != null || mHistoryEnabled)) {
            for (int i = 0 ; i < getNumberOfDisplayUnits() ; i++) {
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (isFocusedCellForDisplayUnit(null, displayUnit)) {
                    return i;
                }
            }
        }

        return mFocusedIndex;
    }

    protected IndexSet getIndexesForActionWithParams(PapyrusActionParams actionParams) {
        // A "display-unit" parameter targets that single cell, or nothing when it is not found.
        // Without it, the action applies to every selected cell.
        String target = actionParams.valueForProperty("display-unit");
        if (target != null) {
            int index = getIndexOfCellForIdentifier(target);
            if (index != BaseKit.NotFound) {
                return IndexSet.getIndexSetWithIndex(index);
            } else {
                return new IndexSet();
            }
        } else {
            return getIndexesForSelectedCells();
        }
    }

    protected IndexSet getIndexesForSelectedCells() {
        IndexSet indexes = new IndexSet();
        for (int i = 0 ; i < mSelectedArray.size() ; i++) {
            if (mSelectedArray.get(i) != null) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    protected MyBooksItem getItemForDisplayUnit(DisplayUnit displayInfo) {
        String itemIdentifier;

        // A unit points to its book by "item", or by "series" when it has no item. The current
        // bookcase is searched first, then the whole books storage.
        if ((itemIdentifier = BKHashMap.getStringForKey(displayInfo.getDataDict(), "item")) == null) {
            itemIdentifier = BKHashMap.getStringForKey(displayInfo.getDataDict(), "series");
        }

        return getItemForIdentifierInBookcase(itemIdentifier, getCurrentBookcase());
    }

    protected MyBooksItem getItemForDisplayUnitAtIndex(int index) {
        DisplayUnit displayInfo = getDisplayUnitAtIndexForCell(index);
        String itemIdentifier;

        // Same resolution as getItemForDisplayUnit, starting from a cell index.
        if ((itemIdentifier = BKHashMap.getStringForKey(displayInfo.getDataDict(), "item")) == null) {
            itemIdentifier = BKHashMap.getStringForKey(displayInfo.getDataDict(), "series");
        }

        return getItemForIdentifierInBookcase(itemIdentifier, getCurrentBookcase());
    }

    @SuppressWarnings("WeakerAccess")
    protected MyBooksItem getItemForIdentifierInBookcase(String itemIdentifier, MyBooksItemList bookcase) {
        // Items missing from the bookcase are looked up in books storage, so a result can exist
        // outside the bookcase.
        MyBooksItem item = bookcase.getItemForIdentifier(itemIdentifier);
        if (item == null) {
            item = mBooksStorage.getItemForIdentifier(itemIdentifier);
        }
        return item;
    }

    protected String getItemIdentifierAtIndex(int index) {
        DisplayUnit displayInfo = getDisplayUnitAtIndexForCell(index);
        return BKHashMap.getStringForKey(displayInfo.getDataDict(), "item");
    }

    protected ArrayList<MyBooksItem> getItemsInBookcaseAtIndexes(IndexSet indexes) {
        final ArrayList<MyBooksItem> items = new ArrayList<>();

        // A series group expands into its member books, so a discard or download at that index
        // covers the whole series.
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                MyBooksItem item = getItemForDisplayUnitAtIndex(index);
                if (item instanceof MyBooksGroup) {
                    MyBooksGroup group = (MyBooksGroup) item;
                    items.addAll(group.getItems());
                } else {
                    items.add(item);
                }
            }
        });

        return items;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    protected View getLoadMoreView() {
        // Builds a new "loadmore" footer view on each call. The delegate comes from the owning
        // StoreBaseView.
        ShowcaseMoreView loadMoreView = new ShowcaseMoreView(getContext(), getBounds());
        loadMoreView.setDelegate(((StoreBaseView) getOwner()).getDelegate());
        loadMoreView.setOwner(this);
        loadMoreView.setType("loadmore", mCatalog);
        loadMoreView.sizeToFit();
        loadMoreView.didAppear();
        return loadMoreView;
    }

    public int getMaxCellCount() {
        return mMaxCellCount;
    }

    public int getMoreCount() {
        return mMoreCount;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getNavibarTitle() {
        DisplayUnit displayInfo = getDisplayUnitForFocusedCell();
        String title;

        // The focused unit's "navibar-title" is used, falling back to its "title" when that is
        // missing or empty. Without a focused unit the superclass title applies.
        if (displayInfo != null) {
            // Use navibar-title
            if ((title = BKHashMap.getStringForKey(displayInfo.getDataDict(), "navibar-title")) == null || (title != null && title.length() == 0)) {
                // Or just use title
                title = BKHashMap.getStringForKey(displayInfo.getDataDict(), "title");
            }
        } else {
            title = super.getNavibarTitle();
        }

        return title;
    }

    // MARK: - BKGridViewDataSource

    @Override
    public int getNumberOfBoxesInGridView(BKGridView gridView) {
        // Grid box count: units minus the skipped leading units, capped by max-cell-count. Unlike
        // the tile count, it adds no padding cells and does not update mActualNumberOfCells.
        int numberOfDisplayUnits = getNumberOfDisplayUnitsForImpl();

        if (mFirstCell > 0 && numberOfDisplayUnits >= mFirstCell) {
            numberOfDisplayUnits = numberOfDisplayUnits - mFirstCell;
        }

        if (mMaxCellCount > 0) {
            numberOfDisplayUnits = Math.min(mMaxCellCount, numberOfDisplayUnits);
        }

        return numberOfDisplayUnits;
    }

    public int getNumberOfCells() {
        return mImpl.getNumberOfCells();
    }

    protected int getNumberOfDisplayUnits() {
        // Total units from the current source: the materialized list, the permutation, or the
        // catalog.
        if (mDisplayUnits != null) {
            return mDisplayUnits.size();
        } else if (mSortedArray != null) {
            return mSortedArray.size();
        } else {
            return getNumberOfDisplayUnitsInCatalog();
        }
    }

    protected int getNumberOfDisplayUnitsForImpl() {
        // Outside search mode this counts the per-cell slots created so far, not the catalog
        // total.
        if (mSearchMode) {
            return getNumberOfSearchResults();
        } else {
            return mCachedDisplayUnits.size();
        }
    }

    protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemIdentifiers) {
        // Counting does not depend on sort order, so only category, collection flag and membership
        // pick the catalog method.
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), itemIdentifiers);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), itemIdentifiers);
                }
            }
        } else {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, mMembership, itemIdentifiers);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, itemIdentifiers);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, mMembership, itemIdentifiers);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, itemIdentifiers);
                }
            }
        }
    }

    protected int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesIdentifiers) {
        // Series counterpart of the item-list count.
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), seriesIdentifiers);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), seriesIdentifiers);
                }
            }
        } else {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(mName, mMembership, seriesIdentifiers);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(mName, seriesIdentifiers);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(mName, mMembership, seriesIdentifiers);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(mName, seriesIdentifiers);
                }
            }
        }
    }

    protected int getNumberOfDisplayUnitsInCatalog() {
        // Unfiltered catalog count, chosen by category, collection flag and membership.
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier(), mMembership);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, mCategory.getIdentifier(), mMembership);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, mCategory.getIdentifier());
                }
            }
        } else {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName, mMembership);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName, mMembership);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName);
                }
            }
        }
    }

    /**
     * Padding that fills the last tile page. With only rows set, 3 rows and 7 cells: 7 % 3 = 1, so
     * 2 empty cells. With 2 rows and 3 columns a page holds 6, so 8 cells give 8 % 6 = 2 and 4
     * empty cells. Grid containers and tile views without rows or columns get none.
     */
    protected int getNumberOfEmptyCellsForActualCount(int actualCellCount) {
        int numberOfEmptyCells;
        if (mImpl instanceof BKTileView) {
            BKTileView tileView = (BKTileView) mImpl;
            if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() == 0) {
                int count = actualCellCount % tileView.getNumberOfRows();
                if (count > 0) {
                    numberOfEmptyCells = tileView.getNumberOfRows() - count;
                } else {
                    numberOfEmptyCells = 0;
                }
            } else if (tileView.getNumberOfColumns() > 0 && tileView.getNumberOfRows() == 0) {
                int count = actualCellCount % tileView.getNumberOfColumns();
                if (count > 0) {
                    numberOfEmptyCells = tileView.getNumberOfColumns() - count;
                } else {
                    numberOfEmptyCells = 0;
                }
            } else if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() > 0) {
                int cellsPerPage = tileView.getNumberOfRows() * tileView.getNumberOfColumns();
                int count = actualCellCount % cellsPerPage;
                if (count > 0) {
                    numberOfEmptyCells = cellsPerPage - count;
                } else {
                    numberOfEmptyCells = 0;
                }
            } else {
                numberOfEmptyCells = 0;
            }
        } else {
            numberOfEmptyCells = 0;
        }
        return numberOfEmptyCells;
    }

    protected int getNumberOfSearchResults() {
        // With no results yet, clear-when-search shows nothing; otherwise every unit is shown
        // until a search runs.
        if (mSearchResults != null) {
            return mSearchResults.size();
        } else {
            if (mClearWhenSearch) {
                return 0;
            } else {
                return getNumberOfDisplayUnits();
            }
        }
    }

    // MARK: - BKTileViewDataSource

    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        // Tile count: units, minus the skipped leading units, capped by max-cell-count, then
        // padded. With 10 units, first-cell 3 (mFirstCell 2) and max 5: 10 − 2 = 8, min(5, 8) = 5,
        // and with 4 columns 3 padding tiles, 8 in total.
        int numberOfDisplayUnits = getNumberOfDisplayUnitsForImpl();

        if (mFirstCell > 0 && numberOfDisplayUnits >= mFirstCell) {
            numberOfDisplayUnits = numberOfDisplayUnits - mFirstCell;
        }

        if (mMaxCellCount > 0) {
            numberOfDisplayUnits = Math.min(mMaxCellCount, numberOfDisplayUnits);
        }

        mActualNumberOfCells = numberOfDisplayUnits;

        return numberOfDisplayUnits + getNumberOfEmptyCellsForActualCount(numberOfDisplayUnits);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Lookup order is the header, footer, toolbar, empty view, search intro, then visible
        // cells, under this view's lock. The superclass is asked only when none of them has the
        // identifier.
        synchronized (this) {
            // Impl.
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView header = (ShowcaseHeaderView) mImpl.getHeaderView();

                PapyrusObjectView objectView;
                if ((objectView = header.getObjectViewForIdentifier(identifier)) != null) {
                    return objectView;
                }
            }

            // Impl.
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footer = (ShowcaseFooterView) mImpl.getFooterView();

                PapyrusObjectView objectView;
                if ((objectView = footer.getObjectViewForIdentifier(identifier)) != null) {
                    return objectView;
                }
            }

            // Self
            if (mToolbarView != null) {
                PapyrusObjectView objectView;
                if ((objectView = mToolbarView.getObjectViewForIdentifier(identifier)) != null) {
                    return objectView;
                }
            }

            // Self
            if (mEmptyView != null) {
                PapyrusObjectView objectView;
                if ((objectView = mEmptyView.getObjectViewForIdentifier(identifier)) != null) {
                    return objectView;
                }
            }

            // Self
            if (mSearchIntroView != null) {
                PapyrusObjectView objectView;
                if ((objectView = mSearchIntroView.getObjectViewForIdentifier(identifier)) != null) {
                    return objectView;
                }
            }

            // Self
            for (View view : mImpl.getVisibleCells()) {
                ShowcaseViewCell cell = (ShowcaseViewCell) view;
                PapyrusObjectView objectView;
                if ((objectView = cell.getObjectViewForIdentifier(identifier)) != null) {
                    return objectView;
                }
            }
        }

        // Owner
        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupId) {
        // Unlike the identifier lookup, this collects matches from the superclass and every
        // subview and visible cell.
        ArrayList<PapyrusObjectView> answer = super.getObjectViewsForGroup(groupId);

        synchronized (this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
                answer.addAll(headerView.getObjectViewsForGroup(groupId));
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
                answer.addAll(footerView.getObjectViewsForGroup(groupId));
            }
            if (mToolbarView != null) {
                answer.addAll(mToolbarView.getObjectViewsForGroup(groupId));
            }
            if (mEmptyView != null) {
                answer.addAll(mEmptyView.getObjectViewsForGroup(groupId));
            }
            if (mSearchIntroView != null) {
                answer.addAll(mSearchIntroView.getObjectViewsForGroup(groupId));
            }

            for (View cellView : mImpl.getVisibleCells()) {
                if (cellView instanceof ShowcaseViewCell) {
                    ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) cellView;
                    answer.addAll(showcaseViewCell.getObjectViewsForGroup(groupId));
                }
            }
        }

        return answer;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        // Collects owned views from the superclass and every subview and visible cell.
        ArrayList<PapyrusObjectView> answer = super.getObjectViewsForOwner(ownerId);

        synchronized (this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
                answer.addAll(headerView.getObjectViewsForOwner(ownerId));
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
                answer.addAll(footerView.getObjectViewsForOwner(ownerId));
            }
            if (mToolbarView != null) {
                answer.addAll(mToolbarView.getObjectViewsForOwner(ownerId));
            }
            if (mEmptyView != null) {
                answer.addAll(mEmptyView.getObjectViewsForOwner(ownerId));
            }
            if (mSearchIntroView != null) {
                answer.addAll(mSearchIntroView.getObjectViewsForOwner(ownerId));
            }

            for (View cellView : mImpl.getVisibleCells()) {
                if (cellView instanceof ShowcaseViewCell) {
                    ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell)cellView;
                    answer.addAll(showcaseViewCell.getObjectViewsForOwner(ownerId));
                }
            }
        }

        return answer;
    }

    protected ArrayList<PapyrusObjectView> getObjectViewsForSubview(ShowcaseBaseView sv) {
        // Keeps only objects that have a view and whose owner is "self". The result is null when
        // the subview has no object list at all.
        ArrayList<PapyrusObject> objects = sv.getObjects();
        if (objects != null) {
            ArrayList<PapyrusObjectView> objectViews = new ArrayList<>();
            for (PapyrusObject papyrusObject : objects) {
                PapyrusObjectView objectView = (PapyrusObjectView)papyrusObject.getView();
                if (objectView != null && papyrusObject.getOwner().equals("self")) {
                    objectViews.add(objectView);
                }
            }
            return objectViews;
        }
        return null;
    }

    protected HashMap<String, Object> getParamsWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        // Long-press params chain, without the unit-level generic "params" fallback.
        HashMap<String, Object> params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params-when-long-pressed");
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                params = paramsForProperty(String.format("params-when-long-pressed@%s", template));
            }
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-long-pressed");
            }
        }

        return params;
    }

    protected HashMap<String, Object> getParamsWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        // Tap params chain: the unit's "params-when-selected", its "params", then the templated
        // and plain view properties.
        HashMap<String, Object> params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params-when-selected");
        if (params == null || params.size() == 0) {
            params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params");
        }
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                params = paramsForProperty(String.format("params-when-selected@%s", template));
            }
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-selected");
            }
        }

        return params;
    }

    /**
     * Builds the paging query: range (0, 20), keyword "a b" and an ascending rule on "title" give
     * "location=0&length=20&keyword=<encoded>&sortkey=title&sortorder=ascending". The
     * valueForSortOrder shown here returns a value for every order, so a non-null rule always adds
     * sortorder.
     */
    protected String getQueryStringAtRange(Range range, String keyword, CatalogSortRule sortRule) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("location=%d", range.location));
        sb.append("&");
        sb.append(String.format("length=%d", range.length));

        if (keyword != null) {
            sb.append("&");
            String urlEncodedKeyword = BKString.URLEncodedString(keyword);
            sb.append(String.format("keyword=%s", urlEncodedKeyword));
        }

        if (sortRule != null) {
            sb.append("&");
            sb.append(String.format("sortkey=%s", sortRule.sortKey));

            String sortOrderString = valueForSortOrder(sortRule.sortOrder);
            if (sortOrderString != null) {
                sb.append("&");
                sb.append(String.format("sortorder=%s", sortOrderString));
            }
        }

        return sb.toString();
    }

    protected View getReloadView() {
        // Builds a new "reload" view on each call. reloadData and getHiddenViewForHeaderInTileView
        // replace mReloadView with it.
        ShowcaseMoreView moreView = new ShowcaseMoreView(getContext(), getBounds());
        moreView.setDelegate(((StoreBaseView)getOwner()).getDelegate());
        moreView.setOwner(this);
        moreView.setType("reload", mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();
        return moreView;
    }

    /**
     * Arguments for the data script, in order: keyword, location, length, sort key, sort order. A
     * null keyword, sort key or rule is passed as a new JSValue of the context; the caller appends
     * the completion callback.
     */
    protected ArrayList<Object> getScriptArgumentsForKeyword(BKScriptContext context, String keyword, Range range, CatalogSortRule sortRule) {
        ArrayList<Object> arguments = new ArrayList<>();

        Object keywordArg = (keyword == null ? new JSValue(context) : keyword);
        arguments.add(keywordArg);

        arguments.add(range.location);
        arguments.add(range.length);

        if (sortRule != null) {
            Object sortKeyArg = (sortRule.sortKey == null ? new JSValue(context) : sortRule.sortKey);
            arguments.add(sortKeyArg);

            Object sortOrderArg = valueForSortOrder(sortRule.sortOrder);
            arguments.add(sortOrderArg);
        } else {
            arguments.add(new JSValue(context));
            arguments.add(new JSValue(context));
        }

        return arguments;
    }

    protected String getScriptWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        // Long-press script chain, without the unit-level generic "script" fallback.
        String script = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script-when-long-pressed");
        if (script == null || script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                script = valueForProperty(String.format("script-when-long-pressed@%s", template), null);
            }
            if (script == null || script.length() == 0) {
                script = valueForProperty("script-when-long-pressed", null);
            }
        }

        return script;
    }

    protected String getScriptWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        // Tap script chain: the unit's "script-when-selected", its "script", then the templated
        // and plain view properties.
        String script = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script-when-selected");
        if (script == null || script.length() == 0) {
            script = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script");
        }
        if (script == null || script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                script = valueForProperty(String.format("script-when-selected@%s", template), null);
            }
            if (script == null || script.length() == 0) {
                script = valueForProperty("script-when-selected", null);
            }
        }

        return script;
    }

    protected DisplayUnit getSearchIntroDisplayUnit() {
        // Search-intro unit, resolved like the header unit from search-intro-display-unit, the
        // category, then the subview unit.
        String displayUnitIdentifier = valueForProperty("search-intro-display-unit", null);
        if (displayUnitIdentifier != null) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        } else if (mCategory != null) {
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return mCategory;
        } else {
            return mDisplayUnitForSubviews;
        }
    }

    protected DisplayUnit getSearchResultAtIndex(int index) {
        // With no result list yet, the index is resolved against the full source and the unit is
        // cached in its slot. The caller must stay inside the slot count.
        if (mSearchResults != null) {
            return mSearchResults.get(index);
        } else {
            DisplayUnit found = getDisplayUnitAtIndex(index);
            if (found != null) {
                mCachedDisplayUnits.set(index, found);
            }
            return found;
        }
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    protected MyBooksGroup getSeriesForIdentifierInBookcase(String seriesIdentifier, MyBooksItemList bookcase) {
        // find a series in a bookcase. if not found, return a new group for it.
        MyBooksItem findObject = bookcase.getItemForIdentifier(seriesIdentifier);
        if (findObject instanceof MyBooksGroup) {
            MyBooksGroup group = (MyBooksGroup)findObject;
            return group;
        }
       return new MyBooksGroup(seriesIdentifier, mMainStore);
    }

    public Size getSizeForCellAtIndex(int index) {
        return mImpl.getSizeForCellAtIndex(index);
    }

    public String getSortKey() {
        return mSortKey;
    }

    public StoreCatalog.ShowcaseSortOrder getSortOrder() {
        return mSortOrder;
    }

    protected StoreCatalog.ShowcaseSortOrder getSortOrderForParams(PapyrusActionParams paramsWhenSelected) {
        // Without a "sortorder" parameter the order is NOORDER.
        String sortOrderString = paramsWhenSelected.valueForProperty("sortorder");
        if (sortOrderString != null) {
            return sortOrderForValue(sortOrderString);
        } else {
            return StoreCatalog.ShowcaseSortOrder.NOORDER;
        }
    }

    public CatalogSortRule getSortRule() {
        return mSortRule;
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Captures the category, subcatalog, sort settings and expiry-label state so that
        // setStateParams can restore them.
        HashMap<String, Object> params = new HashMap<>();

        if (mSubcatalog != null) {
            params.put("subcatalog", mSubcatalog);
        }

        if (mCategory != null) {
            params.put("category", mCategory.getIdentifier());
        }

        if (mSortable) {
            String sortKey = mSortRule.sortKey;
            if (sortKey != null) {
                params.put("sortKey", sortKey);
            }

            StoreCatalog.ShowcaseSortOrder sortOrder = mSortRule.sortOrder;
            if (sortOrder != StoreCatalog.ShowcaseSortOrder.NOORDER) {
                // The order is stored as its enum ordinal, and setStateParams maps it back through
                // values(), so the enum order must stay stable. NOORDER is not stored.
                params.put("sortOrder", new Integer(sortOrder.ordinal()));
            }
        }

        // Stored as "yes" or "no".
        params.put("expiryLabelsHidden", (mExpiryLabelsHidden ? "yes" : "no"));

        return params;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        // Returns the first store view found in the header, footer, toolbar, empty view, search
        // intro or visible cells, then falls back to the superclass.
        synchronized (this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
                StoreBaseView storeView = headerView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
                StoreBaseView storeView = footerView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            if (mToolbarView != null) {
                StoreBaseView storeView = mToolbarView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            if (mEmptyView != null) {
                StoreBaseView storeView = mEmptyView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            if (mSearchIntroView != null) {
                StoreBaseView storeView = mSearchIntroView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            for (View cellView : mImpl.getVisibleCells()) {
                ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell)cellView;
                StoreBaseView storeView = showcaseViewCell.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    protected String getSubcatalogForParams(PapyrusActionParams params) {
        String result = params.valueForProperty("subcatalog");
        if (result != null) {
            return result;
        }
        return null;
    }

    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
        // The unit's "template" value selects the templated variants of the property lookups.
        return BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // Adds the category, subcatalog, keyword and real cell count to the template variables.
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = new HashMap<String, String>();
        }
        if (mSubcatalog != null) {
            variables.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            variables.put("CATEGORY", mCategory.getIdentifier());
        }
        if (mKeywordToSearch != null) {
            variables.put("KEYWORD", mKeywordToSearch);
        }

        variables.put("CELL_COUNT", String.valueOf(mActualNumberOfCells));

        return variables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null) {
            variables = new HashMap<String, String>();
        }

        return variables;
    }

    protected DisplayUnit getToolbarDisplayUnit() {
        // Toolbar unit, resolved like the header unit from toolbar-display-unit, the category,
        // then the subview unit.
        String displayUnitIdentifier = valueForProperty("toolbar-display-unit", null);
        if (displayUnitIdentifier != null) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        } else if (mCategory != null) {
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return mCategory;
        } else {
            return mDisplayUnitForSubviews;
        }
    }

    public float getToolbarHeight() {
        return mToolbarHeight;
    }

    @Override
    public String getValue() {
        // The focused unit's "value" takes precedence over the superclass value.
        DisplayUnit displayUnitForFocusedCell = getDisplayUnitForFocusedCell();
        if (displayUnitForFocusedCell != null) {
            String value = BKHashMap.getStringForKey(displayUnitForFocusedCell.getDataDict(), "value", null);
            if (value != null)
                return value;
        }
        return super.getValue();
    }

    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        return mImpl.getViewForCellAtIndex(index);
    }

    @Override
    public View getViewForFooterInGridView(BKGridView gridView) {
        if (mHasFooter) {
            return getFooterViewForDisplayUnit(getFooterDisplayUnit());
        } else {
            return null;
        }
    }

    @Override
    public View getViewForFooterInTileView(BKTileView tv) {
        // In a tile view a load-more footer replaces the configured footer.
        if (mLoadsMore)
            return mLoadMoreView;
        if (mHasFooter)
            return getFooterViewForDisplayUnit(getFooterDisplayUnit());
        return null;
    }

    @Override
    public View getViewForHeaderInGridView(BKGridView gv) {
        if (mHasHeader)
            return getHeaderViewForDisplayUnit(getHeaderDisplayUnit());
        return null;
    }

    @Override
    public View getViewForHeaderInTileView(BKTileView gv) {
        if (mHasHeader)
            return getHeaderViewForDisplayUnit(getHeaderDisplayUnit());
        return null;
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    // =====================
    // MARK:- View Lifecycle
    // =====================

    @Override
    protected void initAttributes()
    {
        // Creates the per-cell lists, control lists and helpers that later methods use without
        // null checks, and sets the defaults.
        super.initAttributes();

        mCachedDisplayUnits = new ArrayList<>();
        mSelectedArray = new ArrayList<>();
        mDisplayUnitCache = new HashMap<>();
        mEditViews = new ArrayList<>();
        mPurchaseButtons = new ArrayList<>();
        mPriceLabels = new ArrayList<>();
        mSelectedCountLabels = new ArrayList<>();
        mCellViews = new ArrayList<>();
        mScrollFollowers = new ArrayList<>();
        mPurchasesHelper = new ShowcasePurchasesHelper(this);
        mScrollVelocity = new BKScrollVelocity();

        mSelectedColor = Color.TRANSPARENT;
        mPageControlMargin = new Side(0, 0, 0, 0);
        mPageDotSize = new Size(0, 0);
        mLastScrollOffsetY = 0;
        mScrollsToForward = false;

        // Lets children draw outside this view's bounds.
        setClipChildren(false);
    }

    @Override
    protected void initSubviews()
    {
        super.initSubviews();

        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(0);
        // Hidden until setObject enables the page control.
        mPageControl.setHidden(true);
    }

    public void insertCellAtIndex(int index, boolean animated)
    {
        mImpl.insertCellAtIndex(index, animated);
    }

    public void insertCellsAtIndexes(IndexSet indexes, boolean animated)
    {
        mImpl.insertCellsAtIndexes(indexes, animated);
    }

    public boolean isBackgroundLoading()
    {
        return mBackgroundLoading;
    }

    public boolean isDataDownloadable()
    {
        return mDataDownloadable;
    }

    public boolean isEagerLoading()
    {
        return mEagerLoading;
    }

    @Override
    public boolean isEditing()
    {
        return mEditing;
    }

    @Override
    public boolean isEqualToObjectView(StoreObjectView objectView)
    {
        // Two showcases are equal when the name and the catalog instance match. Alternate name,
        // subcatalog and category are compared only when both sides set them, so an unset value
        // matches anything.
        if (objectView instanceof ShowcaseObjectView) {
            ShowcaseObjectView showcaseObjectView = (ShowcaseObjectView)objectView;

            if (!mName.equals(showcaseObjectView.getName())) {
                return false;
            }

            if (mAlternateName != null && showcaseObjectView.getAlternateName() != null &&
                !mAlternateName.equals(showcaseObjectView.getAlternateName()))
            {
                return false;
            }

            // Catalogs are compared by reference, not by identifier.
            if (mCatalog != showcaseObjectView.mCatalog) {
                return false;
            }

            if (mSubcatalog != null && showcaseObjectView.getSubcatalog() != null &&
                    !mSubcatalog.equals(showcaseObjectView.getSubcatalog()))
            {
                return false;
            }

            if (mCategory != null && showcaseObjectView.mCategory != null &&
                    !mCategory.getIdentifier().equals(showcaseObjectView.mCategory.getIdentifier()))
            {
                return false;
            }

            return true;
        }

        return false;
    }

    public boolean isExpiryLabelsHidden()
    {
        return mExpiryLabelsHidden;
    }

    /**
     * No cell is focused in edit mode. Otherwise a cell is focused when it is the most recent
     * history item, or the recent series item, or at the focused index, or named by focused-cell.
     */
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit)
    {
        if (mEditing) {
            return false;
        }

        if (mHistoryEnabled && mHistoryList != null) {
            if (mHistoryList.isRecentItem(displayUnit.getIdentifier())) {
                return true;
            }
        }

        if (mSeriesMode && mHistoryList != null) {
            HashMap<String, Object> dataDict = displayUnit.getDataDict();
            String item = BKHashMap.getStringForKey(dataDict, "item");
            if (mHistoryList.isRecentItem(item)) {
                return true;
            }
        }

        // 2147483646 marks "no index"
        if (mFocusedIndex != BaseKit.NotFound && mFocusedIndex == getIndexOfCell(cell)) {
            return true;
        }
        else if (mFocusedCell != null && mFocusedCell.equals(displayUnit.getIdentifier())) {
            return true;
        }

        return false;
    }

    public boolean isHistoryEnabled()
    {
        return mHistoryEnabled;
    }

    public boolean isPagingEnabled()
    {
        return mPagingEnabled;
    }

    public boolean isSearchMode()
    {
        return mSearchMode;
    }

    public boolean isSelectedCellAtIndex(int index)
    {
        return mSelectedArray.get(index) != null;
    }

    /**
     * In edit mode, selection comes from mSelectedArray, using the cell's own index when the
     * container does not report one. Otherwise a cell counts as selected when its unit or its item
     * appears anywhere in the history list.
     */
    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit)
    {
        if (mEditing) {
            int index = mImpl.getIndexOfCell(cell);
            if (index == BaseKit.NotFound) {
                index = cell.getIndex();
            }
            if (mSelectedArray.get(index) != null) {
                return true;
            }
        }
        else {
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.containsItem(displayUnit.getIdentifier())) {
                    return true;
                }
            }
            if (mSeriesMode && mHistoryList != null) {
                HashMap<String, Object> dataDict = displayUnit.getDataDict();
                String item = BKHashMap.getStringForKey(dataDict, "item");
                if (mHistoryList.containsItem(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isSeriesMode()
    {
        return mSeriesMode;
    }

    public boolean isSortable()
    {
        return mSortable;
    }

    public boolean isToolbarHidden()
    {
        // Without a toolbar, the toolbar counts as hidden.
        if (mToolbarView != null) {
            return mToolbarView.isHidden();
        }
        return true;
    }

    @Override
    public boolean isToolbarVisible()
    {
        // Visible means shown and with its top edge inside this view, so a toolbar slid off by
        // hideToolbarAnimated reports false.
        if (mToolbarView != null) {
            return mToolbarView.isVisible()
                    && mToolbarView.getFrame().y >= 0 && mToolbarView.getFrame().y < getBounds().height;
        }
        return false;
    }

    /**
     * True after entering search mode and before searchKeyword creates the result list.
     */
    protected boolean isWaitingToSearch()
    {
        return mSearchMode && mSearchResults == null;
    }

    protected void layoutPageControl()
    {
        Size pageDotSize;
        // A page-dot size of zero means the active dot image decides the size.
        if (mPageDotSize.equals(new Size(0, 0))) {
            pageDotSize = ImageUtils.getImageSize(mPageControl.getActivePageDot());
        }
        else {
            pageDotSize = mPageDotSize;
        }

        // Width of all dots plus the gaps between them: 3 pages of 10 px dots with 5 px spacing
        // give 3 × 10 + 5 × 2 = 40.
        float W = mPageControl.getNumberOfPages() * pageDotSize.width +
                mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0);
        float H = (mPageControlHeight != 0 ? mPageControlHeight : pageDotSize.height);
        H += mPageControlMargin.top + mPageControlMargin.bottom;
        float x = (getBounds().width - W) / 2;
        // By default the control is centered below the view's bottom edge. An inner control moves
        // up by its full height to sit inside the view.
        float y = getBounds().height + (H - pageDotSize.height) / 2;
        if (mInnerPageControl) {
            y -= H;
        }
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            // Top gravity centers the control above the top edge; an inner one moves down by its
            // height to sit inside.
            y = -(pageDotSize.height + H) / 2;
            if (mInnerPageControl) {
                y += H;
            }
        }
        // Left and right gravity replace the centered x with the margin-based position.
        if (BKGeometry.BKGravity.isLeft(mPageControlPosition)) {
            x = mPageControlMargin.left;
        }
        if (BKGeometry.BKGravity.isRight(mPageControlPosition)) {
            x = getBounds().width - (mPageControlMargin.right + W);
        }
        // Converted to the parent's coordinates, because the control lives in the parent.
        mPageControl.setFrame(new Rect(getFrame().x + x, getFrame().y + y, W, pageDotSize.height));
    }

    @Override
    protected void layoutSubviews()
    {
        super.layoutSubviews();

        if (mHasPageControl) {
            layoutPageControl();
        }
    }

    /**
     * Places the toolbar at the top (y 0) or the bottom (height minus toolbar height). With height
     * 800 and toolbar 100 at the bottom, the toolbar gets y 700.
     */
    protected void layoutToolbarView()
    {
        boolean topAligned = BKGeometry.BKGravity.isTop(mToolbarPosition);
        float height = mToolbarView != null ? mToolbarView.getBounds().height : mToolbarHeight;
        float y = (topAligned ? 0 : getBounds().height - height);
        float W = getBounds().width;
        float H = height;

        if (mToolbarView != null) {
            mToolbarView.setFrame(new Rect(0, y, W, H));
        }

        // A fixed toolbar shrinks the container to the remaining space, (0, 0, W, 700) in that
        // example. An auto-hiding toolbar overlays the content instead.
        if (!mAutoHidesToolbar) {
            float y1 = (topAligned ? height : 0);
            float W1 = getBounds().width;
            float H1 = getBounds().height - height;
            mImpl.setFrame(new Rect(0, y1, W1, H1));
        }
    }

    /**
     * Fetches one range of raw data and hands it to the handler. Script sources run asynchronously
     * in the script context; URL or file sources are parsed synchronously on the calling thread.
     */
    protected void loadDataWithHandler(final Range range, final CatalogSortRule sortRule, final RunBlock handler)
    {
        if (mDataScript != null) {
            BKScriptContext scriptContext = null;
            if (!destroyed()) {
                scriptContext = getScriptContext();
            }
            if (scriptContext != null) {
                final BKScriptContext context = scriptContext;
                // The call is queued on the script context, so the handler runs later, from the
                // script's completion callback.
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        JSValue dataScript = context.getObjectForKeyedSubscript(mDataScript);
                        // Without a function of that name the operation returns early and the
                        // handler is not called.
                        if (dataScript == null) {
                            return;
                        }

                        ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, null, range, sortRule);
                        JSFunction completionHandler = new JSFunction(context, "function") {
                            public void function(JSValue jsValue) {
                                handler.run(JSValueUtils.toArray(jsValue));
                            }
                        };
                        arguments.add(completionHandler);

                        context.callWithArguments(dataScript, arguments);
                    }
                });
            }
        }
        else {
            // JSON parsing is synchronous; updateDisplayUnitsForRange calls this from a background
            // block.
            Uri dataURL = getDataURLForRange(range, mSortRule);
            Object json = BKJsonParser.parseContentsOfURL(dataURL);
            ArrayList<Object> data = null;

            // An array response is used directly. An object response needs data-path to pick its
            // array; any other result leaves data null.
            if (json instanceof ArrayList) {
                data = (ArrayList)json;
            }
            if (json instanceof HashMap) {
                if (mDataPath != null) {
                    HashMap<String, Object> dict = (HashMap)json;
                    data = BKHashMap.getArrayForKey(dict, mDataPath);
                }
            }
            // A null result is passed on unchanged; updateDisplayUnitsForRange skips storing it.
            handler.run(data);
        }
    }

    protected void loadGridViewWithHelper(PapyrusObjectHelper helper)
    {

    }

    protected void loadImplForObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        // "grid" uses the grid hook; any other value, the default "tile" included, builds a tile
        // view.
        String displayType = helper.valueForProperty("display-type", "tile");
        if (displayType.equals("grid")) {
            loadGridViewWithHelper(helper);
        }
        else {
            loadTileViewWithHelper(helper);
        }
    }

    /**
     * Rebuilds the load-more view for another type ("loadmore" or "nomore") by cycling it through
     * disappear, setType, sizeToFit and appear.
     */
    protected void loadLoadMoreViewForType(String type)
    {
        ShowcaseMoreView moreView = (ShowcaseMoreView)mLoadMoreView;
        moreView.didDisappear();
        moreView.setType(type, mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();
    }

    /**
     * Adds cells for units that exist in the source but are not shown yet, keeping the per-cell
     * lists in step, and refreshes the page control, empty view and search intro.
     */
    protected void loadMoreCells()
    {
        int totalCells = mSearchMode ? getNumberOfSearchResults() : getNumberOfDisplayUnits();
        int moreCells;
        int maxCellCount = mMaxCellCount;
        if (maxCellCount > 0) {
            totalCells = Math.min(maxCellCount, totalCells);
        }
        moreCells = totalCells - mActualNumberOfCells;
        // Skipped units are subtracted only when the container is still empty. With 22 units, no
        // cells and mFirstCell 2, cells 0–19 are inserted.
        if (mImpl.getNumberOfCells() == 0) {
            moreCells -= mFirstCell;
        }

        if (moreCells > 0) {
            IndexSet moreCellsIndexSet = IndexSet.getIndexSetWithIndexesInRange(new Range(mActualNumberOfCells, moreCells));
            mActualNumberOfCells += moreCells;
            // Both per-cell lists are padded before the insert, so the cells created next find
            // their slots.
            BKArrayList.addObjectForCount(mCachedDisplayUnits, null, moreCells);
            BKArrayList.addObjectForCount(mSelectedArray, null, moreCells);
            mImpl.insertCellsAtIndexes(moreCellsIndexSet, false);
        }
        else {
            // When nothing is new, the no-more state stops further scroll-triggered page requests.
            if (mLoadsMore) {
                loadLoadMoreViewForType("nomore");
            }
            mNoMoreCell = true;
        }

        if (mHasPageControl) {
            updatePageControl();
        }
        updateEmptyView();
        updateSearchIntroView();
    }

    /**
     * Switches the reload view between "reload" and "loading" the same way the load-more view is
     * switched.
     */
    protected void loadReloadViewForType(String type)
    {
        ShowcaseMoreView reloadView = (ShowcaseMoreView)mReloadView;
        reloadView.didDisappear();
        reloadView.setType(type, mCatalog);
        reloadView.sizeToFit();
        reloadView.didAppear();
    }

    @Override
    public void gridViewDidSelectCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        // Reports the box index to the delegate only; grid taps run no actions here.
        int index = gridView.getIndexForBoxAtIndexPath(indexPath);
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ShowcaseObjectView.Delegate delegate = (ShowcaseObjectView.Delegate)getOwner();
            delegate.showcaseViewDidSelectCellAtIndex(this, index);
        }
    }

    @Override
    public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int index) {
        // The box index is offset by the skipped leading units before the unit is looked up.
        DisplayUnit displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + index);
        return getCellForDisplayUnitAtIndex(displayUnit, mFirstCell + index);
    }

    @Override
    public void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {

    }

    @Override
    public boolean handleBackPressed()
    {
        // Offers the back press to the header, footer, toolbar, empty view, search intro and
        // visible cells in that order. The first one that handles it ends the search, and the
        // superclass is asked last.
        Object subview;

        subview = mImpl.getHeaderView();
        if (subview instanceof ShowcaseHeaderView) {
            if (((ShowcaseHeaderView)subview).handleBackPressed()) {
                return true;
            }
        }

        subview = mImpl.getFooterView();
        if (subview instanceof ShowcaseFooterView) {
            if (((ShowcaseFooterView)subview).handleBackPressed()) {
                return true;
            }
        }

        if (mToolbarView != null) {
            if (mToolbarView.handleBackPressed()) {
                return true;
            }
        }

        if (mEmptyView != null) {
            if (mEmptyView.handleBackPressed()) {
                return true;
            }
        }

        if (mSearchIntroView != null) {
            if (mSearchIntroView.handleBackPressed()) {
                return true;
            }
        }

        for (View cell : mImpl.getVisibleCells()) {
            if (((ShowcaseViewCell)cell).handleBackPressed()) {
                return true;
            }
        }

        return super.handleBackPressed();
    }

    public boolean hasFooter()
    {
        return mHasFooter;
    }

    public boolean hasHeader()
    {
        return mHasHeader;
    }

    public boolean hasToolbar()
    {
        return mHasToolbar;
    }

    @Override
    public void hideToolbarAnimated(boolean animated)
    {
        // Slides the toolbar just outside the view: above the top for top gravity, below the
        // bottom edge otherwise. Width and x are kept.
        if (mToolbarView == null) {
            return;
        }

        boolean topAligned = BKGeometry.BKGravity.isTop(mToolbarPosition);
        final float x = mToolbarView.getFrame().x;
        final float y = (topAligned ? -(mToolbarView.getBounds().height) : getBounds().height);
        final float W = mToolbarView.getBounds().width;
        final float H = mToolbarView.getBounds().height;

        // Animates only when both the caller and animates-toolbar allow it.
        if (animated && mAnimatesToolbar) {
            BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                @Override
                public void run() {
                    mToolbarView.setFrame(new Rect(x, y, W, H));
                }
            });
        }
        else {
            mToolbarView.setFrame(new Rect(x, y, W, H));
        }
    }

    /**
     * Builds the tile container from the view's properties and makes this view its data source and
     * delegate.
     */
    protected void loadTileViewWithHelper(PapyrusObjectHelper helper)
    {
        ShowcaseTileView tileView
                = new ShowcaseTileView(getContext(), getBounds());

        tileView.setNumberOfRows(intValueForProperty("row-count", 0));
        tileView.setNumberOfColumns(intValueForProperty("column-count", 0));
        tileView.setTileSize(helper.resolveSizeForProperty("cell-size"));
        tileView.setTileSpacing(helper.resolveLengthForProperty("cell-spacing"));
        tileView.setHeaderSpacing(helper.resolveLengthForProperty("header-spacing"));
        tileView.setFooterSpacing(helper.resolveLengthForProperty("footer-spacing"));
        tileView.setMargin(helper.resolveSideForProperty("content-margin"));
        tileView.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        tileView.setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        tileView.setHeaderFloating(boolValueForProperty("header-floating", false));
        tileView.setFooterFloating(boolValueForProperty("footer-floating", false));
        tileView.setDividerImage(mDividerImage != null ? mDividerImage.getDrawable() : null);
        tileView.setDividerSize(helper.resolveSizeForProperty("divider-size"));
        tileView.setDividerGravity(gravityForProperty("divider-gravity", BKGeometry.BKGravity.Center));
        tileView.setKeepsOffscreenTiles(boolValueForProperty("keeps-offscreen-cells", false));
        tileView.setBounces(boolValueForProperty("bounces", true));

        // Paging turns bounces off, overriding the bounces property.
        if (mPagingEnabled) {
            tileView.setPagingEnabled(true);
            tileView.setBounces(false);
        }

        if (mEagerLoading)
            tileView.setEagerLoading(true);

        // A more-count of 0 (the property default) takes the tile view's default page size.
        if (mMoreCount == 0)
            mMoreCount = tileView.getDefaultMoreCount();

        // 이벤트 설정
        tileView.setDataSource(this);
        tileView.setDelegate(this);

        // 서브 뷰 설정
        this.addView(tileView);

        // From here on every mImpl call goes to this tile view.
        mImpl = tileView;
    }

    protected void loadToolbarView()
    {
        // The toolbar comes from the owner's data source for the toolbar unit, and its own size
        // decides its frame.
        ShowcaseToolbarView toolbarView = getDataSource().showcaseViewGetToolbarViewForDisplayUnit(this, getToolbarDisplayUnit());

        // 프레임 설정
        float originY = BKGeometry.BKGravity.isTop(mToolbarPosition) ? 0 : getBounds().height - toolbarView.getBounds().height;
        float width = toolbarView.getBounds().width;
        float height = toolbarView.getBounds().height;

        // 틀 설정
        Rect toolbarFrame = new Rect(0, originY, width, height);

        toolbarView.setFrame(toolbarFrame);

        // Contents 프레임 설정
        if (!mAutoHidesToolbar) {
            // As in layoutToolbarView, a fixed toolbar shrinks the container and an auto-hiding
            // one overlays it.
            originY = BKGeometry.BKGravity.isTop(mToolbarPosition) ? toolbarView.getBounds().height : 0;
            width = getBounds().width;
            height = getBounds().height - toolbarView.getBounds().height;
            Rect coreViewFrame = new Rect(0, originY, width, height);
            mImpl.setFrame(coreViewFrame);
        }

        // Inserted right above the container so it draws over the cells.
        addView(toolbarView, indexOfChild((View)mImpl) + 1);

        // 툴바
        mToolbarView = toolbarView;
        // didAppear is sent only to a toolbar that has a catalog.
        if (mToolbarView.getCatalog() != null)
            mToolbarView.didAppear();
    }

    public boolean loadsImmediately()
    {
        return mLoadsImmediately;
    }

    public boolean loadsMore()
    {
        return mLoadsMore;
    }

    protected void moveToNextPage()
    {
        // Stops at the last page, so "next-page" on the last page does nothing.
        int numberOfPages = mImpl.getNumberOfPages();
        int currentPage = mImpl.getCurrentPage();

        if (currentPage < numberOfPages - 1)
            mImpl.moveToPageAtIndex(currentPage + 1, true);
    }

    protected void moveToPrevPage()
    {
        int currentPage = mImpl.getCurrentPage();

        if (currentPage > 0)
            mImpl.moveToPageAtIndex(currentPage - 1, true);
    }

    @Override
    public boolean needsBackgroundLoading()
    {
        // Background loading applies while the view is configured for it and not locked, and
        // always while the container is scrolling.
        if ((mBackgroundLoading && !mLockBackgroundLoading) || mImpl.isScrolling())
            return true;

        return super.needsBackgroundLoading();
    }

    @Override
    public boolean needsInquiringPoints()
    {
        // 헤더/푸터가 준비되었는지 확인합니다.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            // True as soon as the header, footer, toolbar, empty view, search intro or any visible
            // cell still needs points.
            if (((ShowcaseHeaderView)mImpl.getHeaderView()).needsInquiringPoints())
                return true;
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            if (((ShowcaseFooterView) mImpl.getFooterView()).needsInquiringPoints())
                return true;
        }

        // 툴바가 준비되었는지 확인합니다.
        if (mToolbarView != null && mToolbarView.needsInquiringPoints())
            return true;

        // 빈 뷰가 준비되었는지 확인합니다.
        if (mEmptyView != null && mEmptyView.needsInquiringPoints())
            return true;

        // 검색 뷰가 준비되었는지 확인합니다.
        if (mSearchIntroView != null && mSearchIntroView.needsInquiringPoints())
            return true;

        // 자식 뷰들이 준비되었는지 확인합니다.
        for (View child : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)child;

            if (cell.needsInquiringPoints())
                return true;
        }

        return false;
    }

    @Override
    public void performAction(String action, PapyrusActionParams params)
    {
        // Dispatches a named action. Names not handled here go to the superclass. Category, sort,
        // layout and appearance changes save state afterwards when mSavesState is set.
        if (action.equals("category")) {
            String subcatalogIdentifier = getSubcatalogForParams(params);
            setCategory(getCategoryForParams(params), subcatalogIdentifier);

            if (mSavesState)
                saveState();
        } else if (action.equals("search")) {
            String keyword = params.valueForProperty("keyword");

            // 키워드를 체크합니다.
            String format = params.valueForProperty("valid-format", null);
            // When valid-format is given and the keyword does not match it, the
            // message-when-invalid text (or an empty string) is alerted and no search starts.
            if (format != null) {
                if (!BKString.matchesStringWithPattern(keyword, format)) {
                    String message = params.valueForProperty("message-when-invalid", null);
                    alertMessage(message != null ? message : "");

                    return;
                }
            }

            // Search mode is entered even without a keyword, which leaves the view waiting for
            // one.
            setSearchMode(true);
            if (keyword != null)
                searchKeyword(keyword);
        } else if (action.equals("search-cancel")) {
            // Leaving search mode first means the cancel rebuilds the normal list.
            setSearchMode(false);
            cancelSearching();
        } else if (action.equals("sort")) {
            String key = params.valueForProperty("sortkey");
            // A missing sortorder gives NOORDER.
            StoreCatalog.ShowcaseSortOrder order = getSortOrderForParams(params);
            sortBySortKey(key, order);

            if (mSavesState)
                saveState();
        } else if (action.equals("layout") || action.equals("mode")) {
            // "layout" is read first, then "mode".
            String layout = params.valueForProperty("layout");
            if (layout == null)
                layout = params.valueForProperty("mode");
            setLayout(layout);

            if (mSavesState)
                saveState();
        } else if (action.equals("appearance")) {
            String appearance = params.valueForProperty("appearance");
            setAppearance(appearance);

            // The appearance change already reloads when activated; updateCatalogView follows
            // regardless.
            updateCatalogView();

            if (mSavesState)
                saveState();
        } else if (action.equals("next-page")) {
            moveToNextPage();
        } else if (action.equals("prev-page")) {
            moveToPrevPage();
        } else if (action.equals("top")) {
            mImpl.scrollToTop();
        } else if (action.equals("bottom")) {
            mImpl.scrollToBottom();
        } else if (action.equals("edit")) {
            setEditing(true);
            updateCatalogView();
        } else if (action.equals("edit-done")) {
            setEditing(false);
            updateCatalogView();
        } else if (action.equals("select")) {
            String identifier = params.valueForProperty("display-unit");

            if (identifier != null) {
                int index = getIndexOfCellForIdentifier(identifier);

                if (index != BaseKit.NotFound) {
                    selectCellAtIndex(index);
                    updateStatus();
                }
            } else {
                // "number" is one-based: number 3 selects index 2, and 0 means the parameter is
                // absent.
                int number = params.intValueForProperty("number", 0);

                if (number != 0) {
                    selectCellAtIndex(number - 1);
                    updateStatus();
                }
            }
        } else if (action.equals("deselect")) {
            String identifier = params.valueForProperty("display-unit");

            if (identifier != null) {
                int index = getIndexOfCellForIdentifier(identifier);

                if (index != BaseKit.NotFound) {
                    deselectCellAtIndex(index);
                    updateStatus();
                }
            } else {
                int number = params.intValueForProperty("number", 0);

                if (number != 0) {
                    deselectCellAtIndex(number - 1);
                    updateStatus();
                }
            }
        } else if (action.equals("select-all")) {
            selectAllCells();
            updateStatus();
        } else if (action.equals("deselect-all")) {
            deselectAllCells();
            updateStatus();
        } else if (action.equals("remove")) {
            // Removal uses the identifier if given, otherwise a one-based number, otherwise every
            // selected cell.
            String identifier = params.valueForProperty("display-unit");

            if (identifier != null) {
                removeCellForIdentifier(identifier);
                updateStatus();
            } else {
                int number = params.intValueForProperty("number", 0);

                if (number != 0) {
                    removeCellAtIndex(number - 1);
                    updateStatus();
                } else {
                    removeSelectedCells();
                    updateStatus();
                }
            }
        } else if (action.equals("focus")) {
            // Focusing always scrolls. Without an identifier or a number, it only scrolls to the
            // current focus.
            String identifier = params.valueForProperty("display-unit");

            if (identifier != null) {
                focusCellForIdentifier(identifier);
                scrollToFocusedCell();
                updateStatus();
            } else {
                int number = params.intValueForProperty("number", 0);

                if (number != 0) {
                    focusCellAtIndex(number - 1);
                    scrollToFocusedCell();
                    updateStatus();
                } else {
                    scrollToFocusedCell();
                }
            }
        } else if (action.equals("show-expiry")) {
            setExpiryLabelsHidden(false);
        } else if (action.equals("hide-expiry")) {
            setExpiryLabelsHidden(true);
        } else if (action.equals("purchase")) {
            // 상품 키를 가져온다. 지정되지 않은 경우 기본 값을 사용하도록 한다.
            String productKey = params.valueForProperty("product-key", "product");

            // Fetches the products for the key, adds their identifiers to the params as one
            // comma-joined string, then fires the action.
            mPurchasesHelper.queryProductListForProductKeyWithHandler(productKey, false, new RunBlock() {
                @Override
                public void run(Object result) {
                    ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)result;

                    // 상품 식별자 목록을 구성합니다.
                    ArrayList<String> identifiers = new ArrayList<>();

                    for (StoreProduct product: products)
                        identifiers.add(product.getIdentifier());

                    // Products "a" and "b" give "products" = "a,b".
                    params.setValueForProperty("products", StringUtils.joinValues(identifiers, ","));
                    didFireAction(action, params);
                }
            });
        } else if (action.equals("open")) {
            String identifier = params.valueForProperty("display-unit");

            // Without an identifier, the current series item is opened, and nothing happens
            // outside series mode.
            if (identifier == null) {
                String currentItemIdentifier = getIdentifierForCurrentItem();
                if (currentItemIdentifier != null) {
                    params.setValueForProperty("item", currentItemIdentifier);
                    didFireAction(action, params);
                }
            } else if (identifier.equals("next")) {
                String currentItemIdentifier = getIdentifierForCurrentItem();
                if (currentItemIdentifier != null) {
                    // "next" and "prev" ask the store for the current item and fire only when a
                    // neighbour exists.
                    mMainStore.queryItemForIdentifier(currentItemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            StoreItem item = (StoreItem)result;
                            if (item.getNextItem() != null) {
                                params.setValueForProperty("item", item.getNextItem());
                                didFireAction(action, params);
                            }
                        }
                    });
                }
            } else if (identifier.equals("prev")) {
                String currentItemIdentifier = getIdentifierForCurrentItem();
                if (currentItemIdentifier != null) {
                    mMainStore.queryItemForIdentifier(currentItemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            StoreItem item = (StoreItem)result;
                            if (item.getPrevItem() != null) {
                                params.setValueForProperty("item", item.getPrevItem());
                                didFireAction(action, params);
                            }
                        }
                    });
                }
            } else {
                // A named unit opens its book; a series group opens its last item.
                DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);
                MyBooksItem item = displayUnit != null ? getItemForDisplayUnit(displayUnit) : null;

                if (item instanceof MyBooksGroup)
                    item = ((MyBooksGroup)item).getLastItem();

                if (item != null) {
                    params.setValueForProperty("item", item.getIdentifier());

                    // Preview items fire "preview" instead of the requested action.
                    if (item.getType().equals("preview"))
                        didFireAction("preview", params);
                    else
                        didFireAction(action, params);
                }
            }
        } else if (action.equals("discard-book")) {
            // Discarding with no target cells alerts the user and stops.
            IndexSet indexes = getIndexesForActionWithParams(params);

            if (indexes.size() == 0) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                return;
            }

            boolean prompts = params.boolValueForProperty("prompts", true);

            // With prompting (the default), the follow-up action and script are scheduled now and
            // run or cancelled in didClickButtonAtIndex. Without it, they run at once after the
            // discard.
            if (prompts) {
                promptToDiscardBooksAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            } else {
                ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
                discardBookForItemsInBookcase(items);
                deselectAllCells();
                updateCatalogView();

                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
        } else if (action.equals("download")) {
            // Queues downloads for the target cells and runs the follow-up action and script at
            // once.
            IndexSet indexes = getIndexesForActionWithParams(params);

            if (indexes.size() == 0) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                return;
            }

            ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
            downloadItemsInBookcase(items);
            updateCatalogView();

            scheduleActionWhenDoneWithParams(params);
            performActionWhenDoneWithResult(null);
            scheduleScriptWhenDoneWithParams(params);
            performScriptWhenDoneWithResult(null);
        } else
            super.performAction(action, params);
    }

    // 셀의 액션을 처리합니다.
    protected void performActionForCell(final String action, ShowcaseViewCell cell, final PapyrusActionParams params)
    {
        // 타겟이 오너인지 체크한다.
        if (isOwnerTargetedForParams(params))
            performAction(action, params);
        else
            didFireAction(action, params);
    }

    @Override
    public void performActionWhenLoaded()
    {
        // 빈 액션은 별도 처리한다.
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            // With no units, an action-when-loaded@empty replaces the normal loaded action.
            String action = valueForProperty("action-when-loaded@empty", null);
            if (action != null) {
                HashMap<String, Object> actionParams = paramsForProperty("params-when-loaded@empty");
                didFireAction(action, new PapyrusDataActionParams(actionParams));
                return;
            }
        }

        super.performActionWhenLoaded();
    }

    /**
     * Long-press counterpart of performActionWhenSelectedForCell.
     */
    protected void performActionWhenLongPressedForCell(ShowcaseViewCell cell)
    {
        // 액션을 가져옵니다.
        String action = getActionWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        HashMap params = getParamsWhenLongPressedForDisplayUnit(cell.getDisplayUnit());

        params = getDataDictForActionParams(params, cell.getDisplayUnit());

        // 액션을 수행한다.
        PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
        actionParams.setDisplayUnit(cell.getDisplayUnit());

        // 타겟이 오너인지 체크한다.
        if (isOwnerTargetedForParams(actionParams))
            performActionForCell(action, cell, actionParams);
        else {
            // An action fired outside this view is marked "ignore-post-action" before it leaves.
            actionParams.setValueForProperty("ignore-post-action", "yes");
            didFireAction(action, actionParams);
        }

        // 액션 이후의 처리를 수행합니다.
        performPostActionForCell(cell, actionParams);

        // 스크립트 이후의 처리를 수행합니다.
        performPostScriptForCell(cell, actionParams);
    }

    @Override
    public void performActionWhenReload()
    {
        // 빈 액션은 별도 처리한다.
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            // With no units, an action-when-reload@empty replaces the normal reload action.
            String action = valueForProperty("action-when-reload@empty", null);
            if (action != null) {
                HashMap<String, Object> actionParams = paramsForProperty("params-when-reload@empty");
                didFireAction(action, new PapyrusDataActionParams(actionParams));
                return;
            }
        }

        super.performActionWhenReload();
    }

    /**
     * Resolves the action and params for the tapped unit and merges in the unit's data. It runs
     * the action here when the owner is targeted, otherwise fires it outward, then runs any post
     * action and post script.
     */
    protected void performActionWhenSelectedForCell(ShowcaseViewCell cell)
    {
        String action = getActionWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        HashMap params = getParamsWhenSelectedForDisplayUnit(cell.getDisplayUnit());

        params = getDataDictForActionParams(params, cell.getDisplayUnit());

        // 액션을 수행한다.
        PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
        actionParams.setDisplayUnit(cell.getDisplayUnit());

        // 타겟이 오너인지 체크한다.
        if (isOwnerTargetedForParams(actionParams))
            performActionForCell(action, cell, actionParams);
        else {
            actionParams.setValueForProperty("ignore-post-action", "yes");
            didFireAction(action, actionParams);
        }

        // 액션 이후의 처리를 수행합니다.
        performPostActionForCell(cell, actionParams);

        // 스크립트 이후의 처리를 수행합니다.
        performPostScriptForCell(cell, actionParams);
    }

    protected void performPostActionForCell(ShowcaseViewCell cell, PapyrusActionParams params)
    {
        // 계속 액션을 처리한다.
        String postAction = params.valueForProperty("post-action");
        // A "post-action" runs with "post-params" merged with the unit's data, targeted the same
        // way as the main action.
        if (postAction != null) {
            HashMap postActionParams = params.paramsForProperty("post-params");
            postActionParams = getDataDictForActionParams(postActionParams, cell.getDisplayUnit());

            PapyrusActionParams postParams = new PapyrusDataActionParams(postActionParams);
            postParams.setDisplayUnit(cell.getDisplayUnit());

            // 타겟이 오너인지 체크한다.
            if (isOwnerTargetedForParams(postParams))
                performActionForCell(postAction, cell, postParams);
            else {
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(postAction, postParams);
            }
        }
    }

    protected void performPostScriptForCell(ShowcaseViewCell cell, PapyrusActionParams params)
    {
        // 계속 실행할 스크립트가 존재하는지 확인합니다.
        String postScript = params.valueForProperty("post-script");

        if (postScript != null) {
            // 폼 데이터를 수집합니다.
            String formIdentifier = params.valueForProperty("post-form");
            // A "post-form", when given, must validate before the post script runs, and its data
            // is passed to the script.
            if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap formDict = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;

                // 스크립트를 수행합니다.
                performScriptForDisplayUnit(postScript, cell.getDisplayUnit(), formDict);
            }
        }
    }

    @Override
    public void performScriptWhenLoaded()
    {
        // 빈 스크립트 및 폼 데이터는 별도 처리합니다.
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            // With no units, a script-when-loaded@empty replaces the normal loaded script. Once
            // that property exists, the superclass script is skipped even when its form fails
            // validation.
            String resultScript = valueForProperty("script-when-loaded@empty", null);

            if (resultScript != null) {
                // 폼 데이터를 수집합니다.
                String formIdentifier = valueForProperty("form-when-loaded@empty", null);
                if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                    HashMap formDict = getFormDataForIdentifier(formIdentifier);

                    // 스크립트를 수행합니다.
                    performScript(resultScript, formDict);
                }

                return;
            }
        }

        super.performScriptWhenLoaded();
    }

    
    /**
     * Runs the long-press script when one resolves. A failing form aborts it.
     */
    protected void performScriptWhenLongPressedForCell(ShowcaseViewCell cellView) {
        String script = getScriptWhenLongPressedForDisplayUnit(cellView.getDisplayUnit());
        if (script != null && script.length() > 0) {
            String formIdentifier = getFormWhenLongPressedForDisplayUnit(cellView.getDisplayUnit());
            if (formIdentifier != null && formIdentifier.length() > 0) {
                if (!validateFormDataForIdentifier(formIdentifier)) {
                    // Form validation error
                    return;
                }
            }
            // The form identifier may be null here when no form was configured.
            HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);
            performScriptForDisplayUnit(script, cellView.getDisplayUnit(), formData);
        }
    }

    
    @Override
    public void performScriptWhenReload() {
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            // Same @empty override for the reload script, again skipping the superclass once the
            // property exists.
            String script = valueForProperty("script-when-reload@empty", null);
            if (script != null) {
                String formIdentifier = valueForProperty("form-when-reload@empty", null);
                if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                    performScript(script, getFormDataForIdentifier(formIdentifier));
                }
                return;
            }
        }
        
        super.performScriptWhenReload();
    }

    
    /**
     * Tap counterpart of the long-press script handling.
     */
    protected void performScriptWhenSelectedForCell(ShowcaseViewCell cellView) {
        String script = getScriptWhenSelectedForDisplayUnit(cellView.getDisplayUnit());
        if (script != null && script.length() > 0) {
            String formIdentifier = getFormWhenSelectedForDisplayUnit(cellView.getDisplayUnit());
            if (formIdentifier != null && formIdentifier.length() > 0) {
                if (!validateFormDataForIdentifier(formIdentifier)) {
                    // Form validation error
                    return;
                }
            }
            HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);
            performScriptForDisplayUnit(script, cellView.getDisplayUnit(), formData);
        }
    }

    protected void promptToDiscardBooksAtIndexes(IndexSet indexes) {
        // One book gets a prompt with its title; several get the count prompt.
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_010, "%1$d권의 도서 데이터를 제거하시겠습니까?"), indexes.size());
        if (indexes.size() == 1) {
            MyBooksItem item = getItemForDisplayUnitAtIndex(indexes.get(0));
            message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_009, "「%s」의 도서 데이터를 제거하시겠습니까?"), item.getTitle());
        }
        promptMessageWithNumber(1001, BKResources.getLocalizedString(AppResourceIds.string.alert_discard_book, "도서 데이터 제거 확인"), message, BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"), BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"), null);
        // Kept until the answer arrives in didClickButtonAtIndex.
        mIndexesToPrompt = indexes;
    }

    
    protected void purgeCachedObjects() {
        // Deactivates and releases every leased view that no new cell reused, then drops the
        // cache.
        for (PapyrusObject object : BKArrayList.safeArray(mObjectCache)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.deactivate();
                objectView.release();
            }
        }
        mObjectCache = null;
    }

    @Override
    public void release() {
        // Also releases the divider image, the container and the toolbar, which this view owns.
        super.release();
        
        releaseImage(mDividerImage);
        mImpl.release();
        if (mToolbarView != null) {
            mToolbarView.release();
        }
    }

    protected void reloadCells() {
        // The flags below are set synchronously, so by the time requestMoreCells runs about 10 ms
        // later, mReloadingData is true and mNoMoreCell is false. Cells that reloadData has asked
        // for already (as a search does) are not asked for again, whether they are still loading
        // or have come, which ends the reload.
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                if (mReloadingData && !mLoadingCells)
                    requestMoreCells();
            }
        });
        mReloadingData = true;
        mNoMoreCell = false;
        // The reload action and script run right away, before the new page arrives, so their
        // @empty checks see the current count.
        performActionWhenReload();
        performScriptWhenReload();
    }

    
    @Override
    public void reloadData() {
        // Rebuilds the list from the configured source and resets every per-load state. It also
        // recreates the empty and search-intro views and the control lists, runs the loaded action
        // and script, and releases the cell objects that were not reused.
        buildDisplayUnits();
        
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            // Clear-when-reload wipes the catalog's stored data for this name. Otherwise the
            // reload flags make the first arriving page replace the cached lists.
            if (mClearWhenReload) {
                resetMoreData();
            }
            else {
                mReloadingData = true;
                mNoMoreCell = false;
            }
            mLoadMoreView = getLoadMoreView();
            mReloadView = getReloadView();
        }
        
        if (mSortable) {
            sortDisplayUnits();
        }
        
        // Both per-cell lists are sized to the full unit count, filled with nulls.
        BKArrayList.setObjectForCount(mCachedDisplayUnits, null, getNumberOfDisplayUnits());
        BKArrayList.setObjectForCount(mSelectedArray, null, getNumberOfDisplayUnits());
        mPurchasesHelper.removeAllDisplayUnits();
        mScrollVelocity.reset();
        mSelectedCount = 0;
        mFocusedIndex = BaseKit.NotFound; // no focused cell
        mDisplayUnitForSubviews = getDisplayUnitForSubviews();
        mAlternateToolbarOwner = getAlternateToolbarOwner();
        // Only needs to differ from the previous load; the int cast keeps the low bits of the
        // time.
        mLoadSignature = (int)(new Date().getTime());
        
        // Paged sources start fetching their first page right away.
        if (mDataDownloadable || mFilename != null || mDataScript != null || mLoadsMore) {
            requestMoreCells();
        }
        
        if (mHasToolbar) {
            reloadToolbarView();
        }
        // The container reloads its cells here only with clear-when-reload.
        if (mClearWhenReload) {
            reloadDataForImpl();
        }
        if (mAutofocus) {
            mFocusingInitially = true;
            scrollToFocusedCell();
        }
        if (mHasPageControl) {
            updatePageControl();
        }
        
        // The empty and search-intro views are discarded so updateEmptyView and
        // updateSearchIntroView rebuild them for the new data.
        if (mEmptyView != null) {
            mEmptyView.removeFromSuperview();
            mEmptyView = null;
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.removeFromSuperview();
            mSearchIntroView = null;
        }
        // The load-more view stays hidden until resetMoreCells shows it.
        if (mLoadMoreView != null) {
            BKView.setHidden(mLoadMoreView, true);
        }
        mKeepsState = false;
        
        updateEmptyView();
        updateSearchIntroView();
        // Controls are cleared and collected again, because the reload may have replaced them.
        resetControls();
        configureControls();
        
        performActionWhenLoaded();
        performScriptWhenLoaded();
        
        // Runs last, so that cells built during the reload had their chance to reuse leased views.
        purgeCachedObjects();
    }

    
    protected void reloadDataForImpl() {
        // Reloads the container, then sends didAppear to header and footer views that have a
        // catalog.
        mImpl.reloadData();
        
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
            if (headerView.getCatalog() != null) {
                headerView.didAppear();
            }
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
            if (footerView.getCatalog() != null) {
                footerView.didAppear();
            }
        }
    }

    
    @Override
    public void reloadMyBooksView() {
        // Passes the refresh on to every subview and visible cell; the toolbar only updates its
        // expiry labels.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).reloadMyBooksView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).reloadMyBooksView();
        }
        
        if (mToolbarView != null) {
            mToolbarView.updateExpiryLabels();
        }
        
        if (mEmptyView != null) {
            mEmptyView.reloadMyBooksView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadMyBooksView();
        }
        
        // Update visible cell views.
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cellView = (ShowcaseViewCell)view;
            cellView.reloadMyBooksView();
        }
    }

    
    @Override
    public void reloadPurchasesView() {
        // Same propagation for purchase changes.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).reloadPurchasesView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).reloadPurchasesView();
        }
        
        if (mToolbarView != null) {
            mToolbarView.updateExpiryLabels();
        }
        
        if (mEmptyView != null) {
            mEmptyView.reloadPurchasesView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadPurchasesView();
        }
        
        // Update visible cell views.
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cellView = (ShowcaseViewCell)view;
            cellView.reloadPurchasesView();
        }
    }

    
    @Override
    public void reloadReadingsView() {
        // Same propagation for reading changes.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).reloadReadingsView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).reloadReadingsView();
        }
        
        if (mToolbarView != null) {
            mToolbarView.updateExpiryLabels();
        }
        
        if (mEmptyView != null) {
            mEmptyView.reloadReadingsView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadReadingsView();
        }
        
        // Update visible cell views.
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cellView = (ShowcaseViewCell)view;
            cellView.reloadReadingsView();
        }
    }

    
    protected void reloadSubviews() {
        // Reloads the header, footer, toolbar, empty view and search intro, but not the cells.
        if (mImpl.getHeaderView() instanceof ShowcaseBaseView) {
            ((ShowcaseBaseView)mImpl.getHeaderView()).reloadData();
        }
        if (mImpl.getFooterView() instanceof ShowcaseBaseView) {
            ((ShowcaseBaseView)mImpl.getFooterView()).reloadData();
        }
        
        if (mToolbarView != null) {
            mToolbarView.reloadData();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadData();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadData();
        }
    }

    
    protected void reloadToolbarView() {
        // An existing toolbar is released before the new one is built.
        if (mToolbarView != null) {
            unloadToolbarView();
        }
        loadToolbarView();
    }

    /**
     * Removes one cell. Its selection count, purchase entry and removal hook are handled while the
     * index still refers to it, and only then are the parallel lists and the container shortened.
     */
    public void removeCellAtIndex(int index) {
        IndexSet indexes = IndexSet.getIndexSetWithIndex(index);
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                StoreBaseView cellView = mImpl.getViewForCellAtIndex(index);
                if (cellView != null) {
                    removeDisplayUnit(cellView.getDisplayUnit());
                }
                if (mSelectedArray.get(index) != null) {
                	--mSelectedCount;
                }
                if (mCachedDisplayUnits.get(index) != null) {
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
                }
            }
        });
        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Same as removeCellAtIndex, for the cell found by identifier. Nothing happens when the
     * identifier is not found.
     */
    public void removeCellForIdentifier(String identifier) {
        int index = getIndexOfCellForIdentifier(identifier);
        if (index != BaseKit.NotFound) {
            IndexSet indexes = IndexSet.getIndexSetWithIndex(index);
            indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int index, BooleanPtr stop) {
                    StoreBaseView cellView = mImpl.getViewForCellAtIndex(index);
                    if (cellView != null) {
                        removeDisplayUnit(cellView.getDisplayUnit());
                    }
                    if (mSelectedArray.get(index) != null) {
                    	--mSelectedCount;
                    }
                    if (mCachedDisplayUnits.get(index) != null) {
                        mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
                    }
                }
            });
            BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
            BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);
            mImpl.deleteCellsAtIndexes(indexes, true);
        }
    }

    
    /**
     * Multi-index form. All bookkeeping runs before any list shifts, so every index still names
     * its original cell.
     */
    public void removeCellsAtIndexes(IndexSet indexes) {
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                StoreBaseView cellView = mImpl.getViewForCellAtIndex(index);
                if (cellView != null) {
                    removeDisplayUnit(cellView.getDisplayUnit());
                }
                if (mSelectedArray.get(index) != null) {
                	--mSelectedCount;
                }
                if (mCachedDisplayUnits.get(index) != null) {
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
                }
            }
        });
        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    
    /**
     * Hook called for each removed cell whose view is loaded.
     */
    protected void removeDisplayUnit(DisplayUnit displayUnit) {
        // Nothing to do by default.
    }

    
    /**
     * Mirrors configureControlsForObjectViews, dropping a detached view from whichever control
     * list holds it.
     */
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            removeScrollFollowerForObjectView(objectView);
            if (objectView instanceof PapyrusButton) {
                PapyrusButton buttonView = (PapyrusButton)objectView;
                String type = buttonView.valueForProperty("type");
                if (type.equals("edit")) {
                    mEditViews.remove(buttonView);
                }
                else if (type.equals("purchase")) {
                    mPurchaseButtons.remove(buttonView);
                }
            }
            else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBoxView = (PapyrusCheckBox)objectView;
                String type = checkBoxView.valueForProperty("type");
                if (type.equals("edit")) {
                    mEditViews.remove(checkBoxView);
                }
            }
            else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel labelView = (PapyrusLabel)objectView;
                String type = labelView.valueForProperty("type");
                if (type.equals("price")) {
                    mPriceLabels.remove(labelView);
                }
                else if (type.equals("selected-count")) {
                	mSelectedCountLabels.remove(labelView);
                }
            }
            else if (objectView instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView)objectView;
                String ownerIdentifier = cellView.valueForProperty("owner");
                if (ownerIdentifier.length() > 0 && ownerIdentifier.equals(getIdentifier())) {
                    mCellViews.remove(cellView);
                }
            }
        }
    }

    protected void removeScrollFollowerForObjectView(PapyrusObjectView objectView) {
        if (objectView.followsScroll()) {
            mScrollFollowers.remove(objectView);
        }
    }

    public void removeSelectedCells() {
        // Collects the selected indexes first, then removes them the same way as
        // removeCellsAtIndexes.
        IndexSet indexes = new IndexSet();

        for (int i = 0, size = mSelectedArray.size(); i < size; i++) {
            if (mSelectedArray.get(i) != null) {
                indexes.add(i);
            }
        }

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                StoreBaseView view = mImpl.getViewForCellAtIndex(index);

                if (view != null) {
                    removeDisplayUnit(view.getDisplayUnit());
                }
                if (mSelectedArray.get(index) != null) {
                    mSelectedCount--;
                }
                if (mCachedDisplayUnits.get(index) != null) {
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
                }
            }
        });

        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Requests the next page. In a reload it starts at 0; the first page also covers the skipped
     * leading units. With first-cell 3 (mFirstCell 2) and more-count 20, the first range is (0,
     * 22) and later ones (count, 20).
     */
    protected void requestMoreCells() {
        // A keyword search on a non-file source is requested page by page.
        if (mSearchMode && mKeywordToSearch != null && mFilename == null) {
            final int fromIndex = mReloadingData ? 0 : getNumberOfSearchResults();
            final int toIndex = fromIndex == 0 ? mFirstCell + mMoreCount : mMoreCount;
            final Range range = new Range(fromIndex, toIndex);

            searchDisplayUnitsForRange(range, new RunBlock() {
                @Override
                public void run(Object param) {
                    final ArrayList<DisplayUnit> displayUnits = (ArrayList<DisplayUnit>) param;
                    didSearchDisplayUnits(displayUnits, range);
                }
            });
            // Raised after the request is made, to block further requests until the page is
            // handled.
            mLoadingCells = true;
        } else if (mSearchMode && mClearWhenSearch) {
            // With clear-when-search there is nothing to fetch, so only the cell count is brought
            // up to date.
            loadMoreCells();
        } else {
            final int fromIndex = mReloadingData ? 0 : getNumberOfDisplayUnits();
            final int toIndex = fromIndex == 0 ? mFirstCell + mMoreCount : mMoreCount;
            final Range range = new Range(fromIndex, toIndex);

            updateDisplayUnitsForRange(range, new RunBlock() {
                @Override
                public void run(Object param) {
                    didUpdateDisplayUnits(range);
                }
            });
            mLoadingCells = true;
        }
    }

    /**
     * Empties every control list; configureControls fills them again.
     */
    protected void resetControls() {
        mEditViews.clear();
        mPurchaseButtons.clear();
        mPriceLabels.clear();
        mSelectedCountLabels.clear();
        mCellViews.clear();
        mScrollFollowers.clear();
    }

    /**
     * Ends a reload: empties the per-cell lists, reloads the container and animates its content
     * back to identity over 200 ms. The reload view returns to "reload" when the animation
     * completes, and the load-more view returns to "loadmore" and is shown.
     */
    protected void resetMoreCells() {
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        reloadDataForImpl();
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mImpl.getContentView().setTransform(AffineTransform.identity());
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                if (mLoadsMore) {
                    loadReloadViewForType("reload");
                }
            }
        });

        if (mLoadsMore) {
            loadLoadMoreViewForType("loadmore");
        }

        if (mLoadMoreView != null) {
            BKView.setHidden(mLoadMoreView, false);
        }

        // Cleared last, so the next page request appends again instead of starting over.
        mReloadingData = false;
    }

    protected void resetMoreData() {
        // Clears the catalog's stored data for this name in the store that this view reads from.
        if (mUsesCollection) {
            mCatalog.resetCollectionOfName(mName);
        } else {
            mCatalog.resetShowcaseOfName(mName);
        }
    }

    @Override
    public void resumeSubviews() {
        // Passes the resume on to every subview and visible cell.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).didResume();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).didResume();
        }
        if (mToolbarView != null) {
            mToolbarView.didResume();
        }
        if (mEmptyView != null) {
            mEmptyView.didResume();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.didResume();
        }

        for (View view : mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) view).didResume();
        }
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object defaultData) {
        // Script data: the category's data dict, the keyword, or the data dicts of the selected
        // cells.
        if (key.equals("category")) {
            if (mCategory != null) {
                return mCategory.getDataDict();
            }
            return null;
        } else if (key.equals("keyword")) {
            if (mKeywordToSearch != null) {
                return mKeywordToSearch;
            }
            return null;
        } else if (key.equals("selected-cells")) {
            ArrayList<Object> array = new ArrayList<>();

            // Walks every position in mSelectedArray and skips unselected positions and units that
            // have no data dict.
            for (int i = 0, size = mSelectedArray.size(); i < size; i++) {
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (mSelectedArray.get(i) != null && displayUnit != null) {
                    if (displayUnit.getDataDict() != null) {
                        array.add(displayUnit.getDataDict());
                    }
                }
            }

            return array;
        } else {
            return super.scriptDataForKey(context, key, defaultData);
        }
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String identifier) {
        // Wraps the header, footer or a cell for scripts. A cell must have a fetched unit and a
        // loaded view.
        if (key.equals("header")) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
                return new StoreBaseView.Bridge(context, headerView);
            }
        }
        if (key.equals("footer")) {
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
                return new StoreBaseView.Bridge(context, footerView);
            }
        }
        if (key.equals("cell")) {
            ShowcaseViewCell cell = null;
            if (identifier != null) {
                cell = getCellForIdentifier(identifier);
            }
            if (cell != null) {
                return new StoreBaseView.Bridge(context, cell);
            }
            return null;
        }
        return super.scriptViewForKey(context, key, identifier);
    }

    protected void scrollToFocusedCell() {
        // Scrolls only when a focused index exists and the container is not already scrolling.
        final int index = getIndexOfFocusedCell();

        // 2147483646 marks that no cell is focused
        if (index != BaseKit.NotFound && !mImpl.isScrolling()) {
            // "top", "bottom" and "center" pick that alignment. Any other value, the default
            // "auto" included, scrolls just enough to make the cell visible.
            String position = valueForProperty("position-when-focus", "auto");
            boolean animated = boolValueForProperty("animates-when-focus", true);

            // The first scroll after a load uses animates-when-focus@start once; the flag is then
            // cleared.
            if (mFocusingInitially) {
                animated = boolValueForProperty("animates-when-focus@start", true);
                mFocusingInitially = false;
            }

            if (position.equals("top")) {
                mImpl.scrollCellAtIndexToTop(index, animated);
                return;
            }
            if (position.equals("bottom")) {
                mImpl.scrollCellAtIndexToBottom(index, animated);
                return;
            }
            if (position.equals("center")) {
                mImpl.scrollCellAtIndexToCenter(index, animated);
                return;
            }

            mImpl.scrollCellAtIndexToVisible(index, animated);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        // Records the final offset for the velocity estimate and updates the page indicator.
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());

        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());
        }

        // A pull-to-reload armed during the drag starts here, after the scroll has settled.
        if (mNeedsReloading) {
            reloadCells();
        }
        mNeedsReloading = false;
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
        // When the content is pulled past the full height of the reload view (below −60 for a 60
        // px view), the view switches to "loading" and a reload is armed for the end of
        // deceleration.
        if (mLoadsMore && !mReloadingData && mReloadView != null) {
            if (scrollView.getContentOffset().y < -BKView.getBounds(mReloadView).height) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                loadReloadViewForType("loading");
                mNeedsReloading = true;
            }
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());

        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());
        }
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        // Tracks velocity, auto-hides the toolbar, requests more cells at the bottom, toggles
        // paging near the end, moves scroll followers, and forwards the scroll to the owner.
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());

        if (mAutoHidesToolbar) {
            final float offsetY = scrollView.getScrollY();
            final float deltaY = Math.abs(mLastScrollOffsetY - offsetY);
            final float maxOffsetY = scrollView.getContentSize().height - scrollView.getBounds().height;

            // Direction is judged only after more than 10 dp of movement, and not at either end of
            // the content, so bounces and jitter don't toggle the toolbar.
            if (deltaY > DisplayUtils.DP2PX(10.0f) && offsetY > 0 && offsetY < maxOffsetY) {
                StoreObjectView owner = (mAlternateToolbarOwner != null) ?  mAlternateToolbarOwner : this;

                // Moving toward larger offsets hides the toolbar only if the previous judged move
                // went the other way; moving back shows it only if the previous move went forward.
                // Each change of direction triggers at most one call.
                if (mLastScrollOffsetY < offsetY) {
                    if (mScrollsToForward && owner.isToolbarVisible()) {
                        owner.hideToolbarAnimated(true);
                    }
                    mScrollsToForward = false;
                } else if (mLastScrollOffsetY > offsetY) {
                    if (!mScrollsToForward && !owner.isToolbarVisible()) {
                        owner.showToolbarAnimated(true);
                    }
                    mScrollsToForward = true;
                }

                mLastScrollOffsetY = offsetY;
            }
        }

        if (mLoadsMore) {
            // Reaching the bottom requests the next page unless one is in flight or the source is
            // exhausted.
            if (!mLoadingCells && !mNoMoreCell && scrollView.reachesToBottom()) {
                requestMoreCells();
            }
        }

        if (mPagingEnabled) {
            // Paging is switched off at the bottom, or while the footer is visible, so the last
            // stretch scrolls freely; it is switched back on elsewhere.
            boolean pagingEnabled = scrollView.reachesToBottom();

            if (mImpl.getFooterView() != null && BKView.isVisible(mImpl.getFooterView())) {
                pagingEnabled = true;
            }

            mImpl.setPagingEnabled(!pagingEnabled);
        }

        if (mScrollFollowers.size() > 0) {
            // Offsets are clamped to the scrollable range: with content 2000 and bounds 800, y
            // stays in [0, 1200], so an overscroll of −50 is reported as 0.
            final float contentOffsetX = Math.min(Math.max(scrollView.getContentOffset().x, 0.0f), Math.max(scrollView.getContentSize().width - scrollView.getBounds().width, 0.0f));
            final float contentOffsetY = Math.min(Math.max(scrollView.getContentOffset().y, 0.0f), Math.max(scrollView.getContentSize().height - scrollView.getBounds().height, 0.0f));
            for (PapyrusObjectView objectView : mScrollFollowers) {
                objectView.followScrollOffset(new Point(contentOffsetX, contentOffsetY));
            }
        }

        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ((ShowcaseObjectView.Delegate) getOwner()).scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {

    }

    @Override
    public boolean scrollsToTop() {
        return mImpl.scrollsToTop();
    }

    protected void searchDataOfNameWithHandler(String type, String keyword, String sortType, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        // Chooses the collection or showcase search of the main store.
        if (mUsesCollection) {
            mMainStore.searchCollectionOfName(type, keyword, sortType, range, sortRule, catalog, handler);
        } else {
            mMainStore.searchShowcaseOfName(type, keyword, sortType, range, sortRule, catalog, handler);
        }
    }

    protected void searchDataWithHandler(final String keyword, final Range range, final CatalogSortRule sortRule, final RunBlock handler) {
        // Script sources are searched asynchronously through the script context; otherwise the
        // data URL is fetched and parsed synchronously.
        if (mDataScript != null) {
            BKScriptContext context = destroyed() ? null : getScriptContext();
            if (context != null) {
                final BKScriptContext context2 = context;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        // Without a function of that name, the handler is not called.
                        JSValue function = context2.getObjectForKeyedSubscript(mDataScript);
                        if (function != null) {
                            ArrayList<Object> args = getScriptArgumentsForKeyword(context2, keyword, range, sortRule);
                            args.add(new JSFunction(context2, "function") {
                                @SuppressWarnings("unused")
                                public void function(JSValue result) {
                                    handler.run(JSValueUtils.toArray(result));
                                }
                            });
                            context2.callWithArguments(function, args);
                        }
                    }
                });
            }
        } else {
            Object parsedObject = BKJsonParser.parseContentsOfURL(getDataURLForKeyword(mKeywordToSearch, range, mSortRule));
            ArrayList<Object> objects = null;

            // As in loadDataWithHandler, an object response needs data-path to yield an array.
            if (parsedObject instanceof ArrayList) {
                objects = (ArrayList<Object>) parsedObject;
            } else if (parsedObject instanceof HashMap) {
                if (mDataPath != null) {
                    objects = BKHashMap.getArrayForKey((HashMap<String, Object>)parsedObject, mDataPath);
                }
            }

            handler.run(objects);
        }
    }

    /**
     * Filters the local source on a background thread. Reading ranges of mMoreCount units, every
     * unit containing all the space-separated keywords is posted to the main thread and appended
     * as a cell.
     */
    protected void searchDisplayUnits() {
        ArrayList<String> keywordArray = BKArrayList.getArrayWithObjects(mKeywordToSearch.split(" "));
        final int actualNumberOfDisplayUnits = getNumberOfDisplayUnits();
        int index = 0;

        while (!mCancelSearching && actualNumberOfDisplayUnits > index) {
            // With 45 units and more-count 20, the ranges read are (0, 20), (20, 20) and (40, 5).
            int count = Math.min(mMoreCount, actualNumberOfDisplayUnits - index);
            ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRange(new Range(index, count));

            for (final DisplayUnit displayUnit : BKArrayList.safeArray(displayUnits)) {
                if (displayUnit.containsKeywords(keywordArray)) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Matches posted before a cancel are dropped when they run.
                            if (!mCancelSearching) {
                                mSearchResults.add(displayUnit);
                                mCachedDisplayUnits.add(displayUnit);
                                mSelectedArray.add(null);
                                mActualNumberOfCells = mSearchResults.size();
                                mImpl.insertCellAtIndex(mSearchResults.size() - 1, true);

                                updateEmptyView();
                            }
                        }
                    });
                }

                index++;
            }
        }

        // Runs after all match posts, which were queued before it, so the padding and page count
        // see the final result.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                int diff = getNumberOfEmptyCellsForActualCount(mSearchResults.size());
                if (diff > 0) {
                    if (mImpl instanceof BKTileView) {
                        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(new Range(mSearchResults.size(), diff));
                        mImpl.insertCellsAtIndexes(indexes, true);
                    }
                }
                mSearchingKeyword = false;

                reloadSubviews();
                if (mHasPageControl) {
                    updatePageControl();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected void searchDisplayUnitsForRange(final Range range, final RunBlock block) {
        final String categoryIdentifier;
        if (mCategory != null) {
            categoryIdentifier = mCategory.getIdentifier();
        } else {
            categoryIdentifier = null;
        }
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

    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForSeriesList(Range range, String categoryIdentifier, ArrayList<String> seriesIdentifiers) {
        // The implementations in this class return a new empty list.
        return new ArrayList<>();
    }

    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForItemList(Range range, String categoryIdentifier, ArrayList<String> itemIdentifiers) {
        return new ArrayList<>();
    }

    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeInCatalog(Range range, String categoryIdentifier) {
        return new ArrayList<>();
    }

    protected void sendAnalyticsEventWhenLongPressedForCell(ShowcaseViewCell cell) {
        // Sends the long-press event when one resolves, using its category, action, label and
        // value.
        HashMap<String, Object> analyticsEvent = getAnalyticsEventWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (analyticsEvent != null && analyticsEvent.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value"));
        }
    }

    protected void sendAnalyticsEventWhenSelectedForCell(ShowcaseViewCell cell) {
        // Sends the tap event the same way.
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
        // Changes take effect right away only while activated: search mode repeats the search,
        // otherwise the list reloads.
        mAppearance = appearance;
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

    public void setCategory(DisplayUnit category, String subcatalog) {
        // Same reload rule as setAppearance, with no state flag.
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
        // Edit mode changes cell rendering, so an activated view always reloads.
        mEditing = editing;
        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }

    public void setExpiryLabelsHidden(boolean expiryLabelsHidden) {
        mExpiryLabelsHidden = expiryLabelsHidden;
        // Only loaded cells are updated directly here.
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.setExpiryLabelsHidden(mExpiryLabelsHidden);
        }
    }

    public void setLayout(String layout) {
        // Re-lays the owning store view and reloads it between disappear and appear.
        StoreBaseView storeBaseView = (StoreBaseView) getOwner();
        storeBaseView.setLayout(layout);
        storeBaseView.didDisappear();
        storeBaseView.reloadData();
        storeBaseView.didAppear();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Reads every property, resolves catalog and category, builds the container and, unless
        // loading is lazy, loads or searches at once. It must run before any load.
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
            // A name "books@collection" becomes "books" and routes all storage calls to
            // collections.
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
        // lazy-loading defaults to true, so by default loading waits for didActivate.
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
        // The page control is shown only when configured.
        mPageControl.setHidden(mHasPageControl == false);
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
            // An unnamed downloadable showcase takes its data URL as its name. The filename and
            // the script do the same below, and the first of them to apply wins.
            if (mDataURL != null && mName.equals("__DEFAULT__")) {
                mName = mDataURL.toString();
            }
        }
        if (mSearchMode) {
            mKeywordToSearch = valueForProperty("keyword", null);
            // Downloadable data is not flagged for searching here: in search mode reloadData
            // requests its cells as a search.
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
        // An explicit focus-when-loading overrides autofocus.
        if (valueForProperty("focus-when-loading", null) != null) {
            mAutofocus = boolValueForProperty("focus-when-loading", mAutofocus);
        }
        if (mSeriesMode) {
            String seriesIdentifier = valueForProperty("series", null);
            if (seriesIdentifier != null) {
                mHistoryList = mReadingHistory.getSeriesHistoryForIdentifier(seriesIdentifier);
            }
        }
        // History is read after series history, so history-enabled with a history identifier
        // replaces the series list.
        if (mHistoryEnabled) {
            String historyIdentifier = valueForProperty("history", null);
            if (historyIdentifier != null) {
                mHistoryList = mCatalog.getHistory().getShowcaseHistoryForIdentifier(historyIdentifier);
            }
        }
        releaseImage(mDividerImage);
        mDividerImage = retainImage(imageForProperty("divider-image", false));
        mTransientScrollThreshold = floatValueForProperty("transient-scroll-threshold", 2000.0f);
        // Builds the container after all flags are read, since its setup depends on them.
        loadImplForObject(object, helper);
        bringChildToFront(mPageControl);
        // The container starts without a header or footer.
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
     * Starts a search for the trimmed keyword. The result list becomes empty (so isWaitingToSearch
     * turns false), the per-cell lists are cleared, and the list is rebuilt. Paged sources fetch
     * results through reloadCells; local sources are filtered on a background thread.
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
     * Marks every slot selected at once. Units are then fetched in the background and handed to
     * the purchases helper on the main thread between lock and commit.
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
        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mSelectedArray.size(); i++) {
                    final int finalI = i;
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                    if (displayUnit != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A result is applied only if no reload happened since, and only
                                // when its slot is still selected.
                                if (destroyed() == false && lastSignature == mLoadSignature) {
                                    mCachedDisplayUnits.set(finalI, displayUnit);
                                    if (mSelectedArray.get(finalI) != null) {
                                        mPurchasesHelper.addDisplayUnit(displayUnit);
                                    }
                                }
                            }
                        });
                    }
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
        // The count covers every slot, loaded or not.
        mSelectedCount = mSelectedArray.size();
    }

    /**
     * Selects one cell. The count rises only when the slot was not selected yet; the purchases
     * helper receives the unit in the background under the same reload guard.
     */
    public void selectCellAtIndex(final int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell != null) {
            if (cell.getDisplayUnit() != null) {
                cell.setSelected(true);
            }
        }
        if (mSelectedArray.get(index) == null) {
            mSelectedCount++;
        }

        mSelectedArray.set(index, true);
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

	@Override
	public void setScrollsToTop(boolean scrollsToTop) {
		mImpl.setScrollsToTop(scrollsToTop);
	}

	@Override
	public void setOwner(View owner) {
		// A non-null owner supplies the store, analytics, books storage, bookcases, recent books
		// and reading history. A null owner keeps the previous ones.
		super.setOwner(owner);
		mMainStore = owner != null ? getMainStore() : mMainStore;
		mMainAnalytics = owner != null ? getMainAnalytics() : mMainAnalytics;
		mBooksStorage = owner != null ? getBooksStorage() : mBooksStorage;
		mBookcaseStorage = owner != null ? getBookcaseStorage() : mBookcaseStorage;
		mRecentBooks = owner != null ? getRecentBooks() : mRecentBooks;
		mReadingHistory = owner != null ? getReadingHistory() : mReadingHistory;
	}

	@Override
	public void setProperties(HashMap<String,Object> properties) {
		// Applies runtime property changes to the name, alternate name, subcatalog and category.
		// The category is resolved against mSubcatalog as it stands when that key is reached.
		super.setProperties(properties);
		for (Object o : properties.keySet()) {
			String k = (String)o;
			String v = BKHashMap.getStringForKey(properties, k);
			if (k.equals("name"))
				mName = v;
			else if (k.equals("alternate-name"))
				mAlternateName = v;
			else if (k.equals("subcatalog"))
				mSubcatalog = v;
			else if (k.equals("category"))
				mCategory = getCategoryForIdentifierInSubcatalog(v, mSubcatalog);
		}
	}

	@Override
	public void setStateParams(HashMap<String,Object> params) {
		// Restores what getStateParams saved. A missing subcatalog clears it, while a missing
		// category, sort key or order keeps the current one.
		String subcatalog = BKHashMap.getStringForKey(params, "subcatalog");
		String category = BKHashMap.getStringForKey(params, "category");
		mSubcatalog = subcatalog;
		if (category != null)
			mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
		if (mSortable) {
			String sortKey = BKHashMap.getStringForKey(params, "sortKey");
			if (sortKey != null)
				mSortRule.sortKey = sortKey;
			Number sortOrder = BKHashMap.getNumberForKey(params, "sortOrder");
			if (sortOrder != null)
				mSortRule.sortOrder = StoreCatalog.ShowcaseSortOrder.values()[sortOrder.intValue()];
		}
		mExpiryLabelsHidden = BKHashMap.getBoolForKey(params, "expiryLabelsHidden", mExpiryLabelsHidden);
	}

	protected StoreCatalog.ShowcaseSortOrder sortOrderForProperty(String key) {
		String value = valueForProperty(key, null);
		if (value != null)
			return sortOrderForValue(value);
		return StoreCatalog.ShowcaseSortOrder.NOORDER;
	}

	/**
	 * Any other value, "noorder" included, gives NOORDER.
	 */
	protected StoreCatalog.ShowcaseSortOrder sortOrderForValue(String value) {
		if (value.equals("ascending"))
			return StoreCatalog.ShowcaseSortOrder.ASCENDING;
		if (value.equals("descending"))
			return StoreCatalog.ShowcaseSortOrder.DESCENDING;
		if (value.equals("random"))
			return StoreCatalog.ShowcaseSortOrder.RANDOM;
		return StoreCatalog.ShowcaseSortOrder.NOORDER;
	}

	/**
	 * Decides how sorting is done. Database catalogs sort in their queries, except random order
	 * without a category, which builds a shuffled index list. Other sources, and random order
	 * within a category, materialize the units into mDisplayUnits.
	 */
	protected void sortDisplayUnits() {
		int count;

		if (mFilename == null && mCatalog.usesDatabase()) {
			if (mCategory == null || mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.RANDOM) {
				if (mCategory == null && mSortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
					count = getNumberOfDisplayUnitsInCatalog();

					ArrayList<Integer> array = new ArrayList<Integer>(count);
					for (int i = 0; i < count; i++) {
						array.add(Integer.valueOf(i));
					}
					mSortedArray = new ArrayList<Integer>(BKArrayList.getArrayBySortingRandomly(array));
				}
				return;
			}
		}

		int nunits = getNumberOfDisplayUnitsInCatalog();

		count = nunits;
		if (mMaxCellCount > 0)
			count = Math.min(mMaxCellCount + mFirstCell, nunits);

		ArrayList<DisplayUnit> a = getDisplayUnitsAtRangeInCatalog(new Range(0, count));
		mDisplayUnits = new ArrayList<DisplayUnit>(BKArrayList.safeArray(a));
	}

	public void setSearchMode(boolean searchMode) {
		// Resetting the results puts search mode into its waiting state until searchKeyword runs.
		mSearchMode = searchMode;
		mSearchResults = null;
	}

	public void setToolbarHidden(boolean hidden) {
		if (mToolbarView != null)
			mToolbarView.setHidden(hidden);
	}

	@Override
	public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		// Cells are not displayed in transient mode or while the scroll velocity is above the
		// threshold, so fast flings skip building content.
		return !mTransientMode && !mScrollVelocity.isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
	}

	@Override
	public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		// Cells appear as they load only when loading is immediate and the cell has a catalog.
		if (mLoadsImmediately) {
			ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
			if (cell != null && cell.getCatalog() != null)
				cell.didAppear();
		}
	}

	@Override
	public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		didLongPressCellAtIndex(tileView.getIndexForTileAtIndexPath(indexPath));
	}

	@Override
	public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		didSelectCellAtIndex(tileView.getIndexForTileAtIndexPath(indexPath));
	}

	@Override
	public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
		// While scrolling fast or in transient mode, cells get a placeholder unit instead of real data
		boolean bTransient = mTransientMode || mScrollVelocity.isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
		// Real cell indexes get the transient placeholder while scrolling fast; padding indexes
		// get null.
		DisplayUnit unit = index < mActualNumberOfCells ? DisplayUnit.getTransient() : null;
		return getCellForDisplayUnitAtIndex(!bTransient && index < mActualNumberOfCells
				? getDisplayUnitAtIndexForImpl(mFirstCell + index) : unit, index + mFirstCell);
	}

	protected void uncacheDisplayUnit(DisplayUnit unit) {
		// Removed from the map under its lock, then unregistered from the catalog.
		synchronized (mDisplayUnitCache) {
			mDisplayUnitCache.remove(unit.getIdentifier());
		}
		mCatalog.uncacheDisplayUnit(unit);
	}

	public void unloadOffscreenCells() {
		mImpl.unloadOffscreenCells();
	}

	@Override
	public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		// Cells leaving the container are told they disappeared.
		ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
		if (cell != null)
			cell.didDisappear();
	}

	@Override
	public void suspendSubviews() {
		// Passes the suspend on to every subview and visible cell.
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
			((ShowcaseHeaderView)mImpl.getHeaderView()).didSuspend();
		if (mImpl.getFooterView() instanceof ShowcaseFooterView)
			((ShowcaseFooterView)mImpl.getFooterView()).didSuspend();
		if (mToolbarView != null)
			mToolbarView.didSuspend();
		if (mEmptyView != null)
			mEmptyView.didSuspend();
		if (mSearchIntroView != null)
			mSearchIntroView.didSuspend();
		for (View v : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)v;
			cell.didSuspend();
		}
	}

	protected void unloadToolbarView() {
		// Disappears, detaches and releases the toolbar, then forgets it.
		mToolbarView.didDisappear();
		mToolbarView.removeFromSuperview();
		mToolbarView.release();
		mToolbarView = null;
	}

	@Override
	public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
		final int index = tileView.getIndexForTileAtIndexPath(indexPath);

		// A cell built with the placeholder fetches its real unit in the background. The result is
		// stored at the offset slot and pushed to the cell unless a reload happened since.
		if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
			final int n = mLoadSignature;
			BaseKit.performBlockInBackground(new Runnable() {
				public void run() {
					final DisplayUnit unit = getDisplayUnitAtIndexForCell(index + mFirstCell);
					if (unit != null) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							public void run() {
								if (destroyed() || n != mLoadSignature)
									return;
								mCachedDisplayUnits.set(index + mFirstCell, unit);
								updateDisplayUnitForCellAtIndex(unit, index);
							}
						});
					}
				}
			});
		}

		// The owner is told about every cell about to be shown.
		if (getOwner() instanceof Delegate)
			((Delegate)getOwner()).showcaseViewWillDisplayCellAtIndex(this, index);
	}

	public void sortBySortKey(String sortKey, StoreCatalog.ShowcaseSortOrder sortOrder) {
		// Assumes a sort rule exists, which setObject creates only for sortable views. An
		// activated view re-searches or reloads at once.
		mSortRule.sortKey = sortKey;
		mSortRule.sortOrder = sortOrder;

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
	public void showToolbarAnimated(boolean animated) {
		if (mToolbarView != null) {
			final ShowcaseToolbarView view = mToolbarView;
			boolean bTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
			final float x = view.getFrame().x;
			// Returns the toolbar to its docked position at the top or bottom edge.
			final float y = bTop ? 0 : getBounds().height - view.getBounds().height;
			final float width = view.getBounds().width;
			final float height = view.getBounds().height;
			if (animated && mAnimatesToolbar) {
				BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
					public void run() {
						mToolbarView.setFrame(new Rect(x, y, width, height));
					}
				});
			} else {
				view.setFrame(new Rect(x, y, width, height));
			}
		}
	}

	@Override
	public void updateDateLabels() {
		// Passes the update on to every subview and visible cell.
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
			((ShowcaseHeaderView)mImpl.getHeaderView()).updateDateLabels();
		if (mImpl.getFooterView() instanceof ShowcaseFooterView)
			((ShowcaseFooterView)mImpl.getFooterView()).updateDateLabels();
		if (mToolbarView != null)
			mToolbarView.updateDateLabels();
		if (mEmptyView != null)
			mEmptyView.updateDateLabels();
		if (mSearchIntroView != null)
			mSearchIntroView.updateDateLabels();
		for (View v : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)v;
			cell.updateDateLabels();
		}
	}

	protected void updateControls() {
		// Brings every tracked control in line with the current state; destroyed controls are
		// skipped.
		for (PapyrusObjectView view : mEditViews) {
			if (view instanceof PapyrusButton) {
				PapyrusButton b = (PapyrusButton)view;
				if (!b.destroyed())
					b.setSelected(mEditing);
			} else if (view instanceof PapyrusCheckBox) {
				PapyrusCheckBox cb = (PapyrusCheckBox)view;
				if (!cb.destroyed())
					cb.setSelected(mEditing);
			}
		}

		for (PapyrusButton button : mPurchaseButtons) {
			if (!button.destroyed())
				updatePurchaseButton(button);
		}

		for (PapyrusLabel label : mPriceLabels) {
			if (!label.destroyed())
				updatePriceLabel(label);
		}

		for (PapyrusLabel label : mSelectedCountLabels) {
			if (!label.destroyed())
				updateSelectedCountLabel(label);
		}
	}

	protected void updateDisplayUnitForCellAtIndex(DisplayUnit unit, int index) {
		ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
		// Asks the owner to refresh the cell, unless the cell is not loaded, is extending, or the
		// owner is not a Delegate.
		if (cell != null && !cell.isExtending() && getOwner() instanceof Delegate) {
			((Delegate)getOwner()).showcaseViewDidRequestToUpdateCell(this, cell, unit);
		}
	}

	protected void updateEmptyView() {
		// The empty view is removed whenever there are units or a search is pending. Otherwise it
		// is created once and later only reloaded.
		if (getNumberOfDisplayUnitsForImpl() != 0 || isWaitingToSearch()) {
			if (mEmptyView != null) {
				mEmptyView.didDisappear();
				mEmptyView.removeFromSuperview();
				mEmptyView.release();
				mEmptyView = null;
			}
		} else {
			if (mEmptyView == null) {
				ShowcaseEmptyView view = getDataSource().showcaseViewGetEmptyViewForDisplayUnit(this, getEmptyDisplayUnit());
				// A view with a catalog but no valid contents is kept as mEmptyView without being
				// added, so it is not created again.
				if (view.getCatalog() == null || view.hasValidContents())
					addView(view, indexOfChild((View) mImpl) + 1);
				mEmptyView = view;
				if (mEmptyView.getParent() != null && mEmptyView.getCatalog() != null)
					mEmptyView.didAppear();
			} else {
				mEmptyView.reloadData();
			}
		}
	}

	protected void updateCollectionOfName(String collectionName, ArrayList<Object> identifiers, String category, Range range, StoreCatalog catalog) {
		// The first range resets the stored collection, so a reload replaces the data instead of
		// appending to it.
		if (category != null) {
			if (range.location == 0)
				catalog.resetCategorizedCollectionOfName(collectionName, category);
			catalog.updateCategorizedCollectionOfNameWithData(collectionName, category, identifiers);
		} else {
			if (range.location == 0)
				catalog.resetCollectionOfName(collectionName);
			catalog.updateCollectionOfNameWithData(collectionName, identifiers);
			catalog.updateCategoryForCollectionOfName(collectionName);
		}
	}

	protected void updateDataOfNameWithHandler(String name, String category, Range range, CatalogSortRule rule, StoreCatalog catalog, RunBlock handler) {
		// Chooses the collection or showcase update of the main store.
		if (mUsesCollection)
			mMainStore.updateCollectionOfName(name, category, range, rule, catalog, handler);
		else
			mMainStore.updateShowcaseOfName(name, category, range, rule, catalog, handler);
	}

	protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {
		// Loads one page. Custom sources fetch and store their data in the background, then run
		// the handler on the main thread, even when no data came back.
		final String category = mCategory != null ? mCategory.getIdentifier() : null;

		if (mDataURL != null || mFilename != null || mDataScript != null) {
			BaseKit.performBlockInBackground(new Runnable() {
				public void run() {
					loadDataWithHandler(range, mSortRule, new RunBlock() {
						public void run(Object result) {
							ArrayList<Object> identifiers = (ArrayList<Object>)result;
							if (identifiers != null)
								updateWithData(identifiers, category, range);
							BaseKit.performBlockOnMainThread(new Runnable() {
								public void run() {
									handler.run(null);
								}
							});
						}
					});
				}
			});
		} else {
			updateDataOfNameWithHandler(mName, category, range, mSortRule, mCatalog, handler);
		}
	}

    @Override
    public void updateExpiryLabels() {
        // Passes the expiry-label update on to every subview and visible cell.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateExpiryLabels();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView)
            ((ShowcaseFooterView) mImpl.getFooterView()).updateExpiryLabels();

        if (mToolbarView != null)
            mToolbarView.updateExpiryLabels();

        if (mEmptyView != null)
            mEmptyView.updateExpiryLabels();

        if (mSearchIntroView != null)
            mSearchIntroView.updateExpiryLabels();

        ArrayList<View> cells = mImpl.getVisibleCells();
        for (View view : cells) {
            ShowcaseViewCell visibleCell = (ShowcaseViewCell) view;
            visibleCell.updateExpiryLabels();
        }
    }

    @Override
    public void updateLayout() {
        if (mToolbarView != null) {
            layoutToolbarView();
        }
        mImpl.updateLayout();
    }

    @Override
    public void updateMediaViews() {
        // Passes the media update on to every subview and visible cell.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateMediaViews();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView)
            ((ShowcaseFooterView) mImpl.getFooterView()).updateMediaViews();

        if (mToolbarView != null)
            mToolbarView.updateMediaViews();

        if (mEmptyView != null)
            mEmptyView.updateMediaViews();

        if (mSearchIntroView != null)
            mSearchIntroView.updateMediaViews();

        ArrayList<View> cells = mImpl.getVisibleCells();
        for (View view : cells) {
            ShowcaseViewCell visibleCell = (ShowcaseViewCell) view;
            visibleCell.updateMediaViews();
        }
    }

    protected void updatePageControl() {
        mPageControl.setNumberOfPages(mImpl.getNumberOfPages());
        mPageControl.setCurrentPage(mImpl.getCurrentPage());
        // The control is hidden when there is one page or none.
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);

        layoutPageControl();
    }

    protected void updatePriceLabel(final PapyrusLabel priceLabel) {
        // Fills the label's format, replacing "#_" with the price: "Price: #_" and "1,000" give
        // "Price: 1,000". A null price becomes an empty string.
        String pproductKey = priceLabel.valueForProperty("product-key", "product");

        String pointsId = priceLabel.valueForProperty("points", null);
        StorePoints points = (pointsId != null) ? mMainStore.getPointsForIdentifier(pointsId) : null;

        final boolean ignoreCache = priceLabel.boolValueForProperty("ignore-cache", false);

        mPurchasesHelper.queryPriceForProductKeyWithHandler(pproductKey, points, ignoreCache, new RunBlock() {
            @Override
            public void run(Object param) {
                String price = (String) param;

                String format = priceLabel.formatForProperty("format", "#_");
                if (price == null) {
                    price = "";
                }

                if (!priceLabel.destroyed()) {
                    priceLabel.setText(format.replace("#_", price));
                    priceLabel.stopActivityIndicator();
                }
            }
        });
    }

    protected void updatePurchaseButton(final PapyrusButton purchaseButton) {
        // A non-empty price enables the button with the price as its label. An empty price shows
        // the purchase-done label and disables it, and a null price leaves the button as it was.
        String productKey = purchaseButton.valueForProperty("product-key", "product");

        String pointsId = purchaseButton.valueForProperty("points", null);
        StorePoints points = (pointsId != null) ? mMainStore.getPointsForIdentifier(pointsId) : null;

        boolean ignoreCache = purchaseButton.boolValueForProperty("ignore-cache", false);

        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {
            @Override
            public void run(Object param) {
                String price = (String) param;
                if (price != null) {
                    if (!purchaseButton.destroyed()) {

                        if (price.length() > 0) {
                            purchaseButton.setLabel(price);
                            purchaseButton.setEnabled(true);
                        } else {
                            purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_purchase_done, "구매 완료"));
                            purchaseButton.setEnabled(false);
                        }

                        purchaseButton.stopActivityIndicator();
                    }

                }
            }
        });
    }

    protected void updateSearchIntroView() {
        // The search intro is shown only while a search is pending with clear-when-search. The
        // toolbar is hidden while it is added and shown again when it is removed.
        if (isWaitingToSearch() && mClearWhenSearch) {
            if (mSearchIntroView == null) {
                ShowcaseSearchIntroView searchIntroView = getDataSource().showcaseViewGetSearchIntroViewForDisplayUnit(this, getSearchIntroDisplayUnit());

                if (searchIntroView.getCatalog() == null || searchIntroView.hasValidContents()) {
                    addView(searchIntroView, indexOfChild((View) mImpl) + 1);
                    if (mToolbarView != null)
                        mToolbarView.setHidden(true);
                }

                mSearchIntroView = searchIntroView;

                if (mSearchIntroView.getParent() != null && mSearchIntroView.getCatalog() != null) {
                    mSearchIntroView.didAppear();
                }
            } else {
                mSearchIntroView.reloadData();
            }

        } else {
            if (mSearchIntroView != null) {
                mSearchIntroView.didDisappear();
                mSearchIntroView.removeFromSuperview();
                if (mToolbarView != null)
                    mToolbarView.setHidden(false);
                mSearchIntroView.release();
                mSearchIntroView = null;
            }
        }
    }

    protected void updateSelectedCountLabel(PapyrusLabel selectedCountLabel) {
        String format = selectedCountLabel.formatForProperty("format", "#_");
        // "#_ selected" with 3 selected cells gives "3 selected".
        selectedCountLabel.setText(format.replace("#_", String.valueOf(mSelectedCount)));
    }

    protected void updateShowcaseOfName(String showcaseName, ArrayList<Object> data, String categoryName, Range range, StoreCatalog catalog) {
        // Same reset-on-first-range rule as updateCollectionOfName, for showcases.
        if (categoryName != null) {
            if (range.location == 0) {
                catalog.resetCategorizedShowcaseOfName(showcaseName, categoryName);
            }
            catalog.updateCategorizedShowcaseOfNameWithData(showcaseName, categoryName, data);
        } else {
            if (range.location == 0) {
                catalog.resetShowcaseOfName(showcaseName);
            }
            catalog.updateShowcaseOfNameWithData(showcaseName, data);
            catalog.updateCategoryForShowcaseOfName(showcaseName);
        }
    }

    protected void updateSlaveCellsWithDisplayUnitAtIndex(int index) {
        // Pushes the unit at this index to every slave cell view and remembers it for cells
        // attached later.
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        for (CellObjectView cellView : mCellViews) {
            cellView.setDisplayUnit(displayUnit);
        }

        mDisplayUnitForSlaveCell = displayUnit;
    }

    @Override
    public void updateStatus() {
        // Refreshes every subview, recomputes the selected and focused state of visible cells that
        // have a unit, then updates the controls.
        super.updateStatus();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
            headerView.updateStatus();
            headerView.updateSubviews();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
            footerView.updateStatus();
            footerView.updateSubviews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateStatus();
            mToolbarView.updateSubviews();
        }

        if (mEmptyView != null) {
            mEmptyView.updateStatus();
            mEmptyView.updateSubviews();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.updateStatus();
            mSearchIntroView.updateSubviews();
        }

        ArrayList<View> cells = mImpl.getVisibleCells();
        for (View view : cells) {
            ShowcaseViewCell visibleCell = (ShowcaseViewCell) view;
            if (visibleCell.getDisplayUnit() != null) {
                visibleCell.setSelected(isSelectedCellForDisplayUnit(visibleCell, visibleCell.getDisplayUnit()));
                visibleCell.setFocused(isFocusedCellForDisplayUnit(visibleCell, visibleCell.getDisplayUnit()));
            }

            visibleCell.updateStatus();
            visibleCell.updateSubviews();
        }

        updateControls();
    }

    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        // Merge the new data into the subview's existing display unit, if it has one.
        DisplayUnit mergedDisplayUnit = subview.getDisplayUnit();
        if (mergedDisplayUnit != null) {
            mergedDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = mergedDisplayUnit;
        }

        // The subview is cycled through disappear and appear so it rebuilds with the merged unit.
        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    protected void updateSubviewsWithDisplayUnit(DisplayUnit displayUnit) {
        // Merges the unit into each subview and keeps it as mDisplayUnitForSubviews for subviews
        // created later.
        if (mImpl.getHeaderView() instanceof ShowcaseBaseView) {
            updateSubviewWithDisplayUnit((ShowcaseBaseView) mImpl.getHeaderView(), displayUnit);
        }

        if (mImpl.getFooterView() instanceof ShowcaseBaseView) {
            updateSubviewWithDisplayUnit((ShowcaseBaseView) mImpl.getFooterView(), displayUnit);
        }

        if (mToolbarView != null) {
            updateSubviewWithDisplayUnit(mToolbarView, displayUnit);
        }

        if (mEmptyView != null) {
            updateSubviewWithDisplayUnit(mEmptyView, displayUnit);
        }

        if (mSearchIntroView != null) {
            updateSubviewWithDisplayUnit(mSearchIntroView, displayUnit);
        }

        mDisplayUnitForSubviews = displayUnit;
    }

    @Override
    public void updateTimeViews() {
        // Passes the time update on to every subview and visible cell.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateTimeViews();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView)
            ((ShowcaseFooterView) mImpl.getFooterView()).updateTimeViews();

        if (mToolbarView != null)
            mToolbarView.updateTimeViews();

        if (mEmptyView != null)
            mEmptyView.updateTimeViews();

        if (mSearchIntroView != null)
            mSearchIntroView.updateTimeViews();

        ArrayList<View> cells = mImpl.getVisibleCells();
        for (View view : cells) {
            ShowcaseViewCell visibleCell = (ShowcaseViewCell) view;
            visibleCell.updateTimeViews();
        }
    }

    /**
     * Prepares downloaded data (ids first, then optional HTML decoding) and stores it for this
     * name in the catalog.
     */
    protected void updateWithData(ArrayList<Object> data, String categoryName, Range range) {
        assignIdentifierToDataArray(data);

        if (mDecodesHtml) {
            data = getHTMLDecodedDataArray(data);
        }

        if (mUsesCollection) {
            updateCollectionOfName(mName, data, categoryName, range, mCatalog);
        } else {
            updateShowcaseOfName(mName, data, categoryName, range, mCatalog);
        }
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Every subview and visible cell must accept the form; the first refusal stops the check
        // before the superclass is asked.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            if (!((ShowcaseHeaderView) mImpl.getHeaderView()).validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            if (!((ShowcaseFooterView) mImpl.getFooterView()).validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        if (mToolbarView != null) {
            if (!mToolbarView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        if (mEmptyView != null) {
            if (!mEmptyView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        if (mSearchIntroView != null) {
            if (!mSearchIntroView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        ArrayList<View> cells = mImpl.getVisibleCells();
        for (View view : cells) {
            ShowcaseViewCell visibleCell = (ShowcaseViewCell) view;
            if (!visibleCell.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        return super.validateFormDataForIdentifier(identifier);
    }

    protected String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        // Inverse of sortOrderForValue, so the strings round-trip.
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        } else {
            return "noorder";
        }
    }

    /**
     * Operations this view needs from its cell container. ShowcaseTileView provides them here, and
     * every mImpl call goes through this interface.
     */
    public interface ShowcaseObjectViewImpl extends BKViewBase {

        boolean bounces();

        void deleteCellAtIndex(int index, boolean animated);

        void deleteCellsAtIndexes(IndexSet indexSet, boolean animated);

        Size getCellSize();

        BKView getContentView();

        int getCurrentPage();

        int getDefaultMoreCount();

        View getFooterView();

        View getHeaderView();

        int getIndexOfCell(ShowcaseViewCell cell);

        int getNumberOfCells();

        int getNumberOfPages();

        Size getSizeForCellAtIndex(int index);

        ShowcaseViewCell getViewForCellAtIndex(int index);

        ArrayList<View> getVisibleCells();

        void insertCellAtIndex(int index, boolean animated);

        void insertCellsAtIndexes(IndexSet indexSet, boolean animated);

        boolean isEagerLoading();

        boolean isFooterFloating();

        boolean isHeaderFloating();

        boolean isPagingEnabled();

        boolean isScrolling();

        void moveToPageAtIndex(int pageIndex, boolean animated);

        @Override
        void release();

        void reloadData();

        void scrollCellAtIndexToBottom(int index, boolean animated);

        void scrollCellAtIndexToCenter(int index, boolean animated);

        void scrollCellAtIndexToTop(int index, boolean animated);

        void scrollCellAtIndexToVisible(int index, boolean animated);

        void scrollToBottom();

        void scrollToTop();

        boolean scrollsToTop();

        void setBounces(boolean bounces);

        void setEagerLoading(boolean eagerLoading);

        void setFooterFloating(boolean floating);

        void setFooterView(View footerView);

        void setHeaderFloating(boolean floating);

        void setHeaderView(View headerView);

        void setPagingEnabled(boolean pagingEnabled);

        void setScrollsToTop(boolean scrollsToTop);

        void unloadOffscreenCells();

        void updateLayout();
    }
}
