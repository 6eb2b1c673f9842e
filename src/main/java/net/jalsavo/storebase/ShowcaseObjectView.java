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

/**
 * Serves as data source and delegate for both tile and grid layouts. mImpl may be either kind.
 */
public class ShowcaseObjectView extends StoreObjectView implements
    BKTileView.DataSource, BKTileView.Delegate,
    BKGridView.DataSource, BKGridView.Delegate

{
    private static HashMap<String, Class> sClassMap;
    protected int mActualNumberOfCells;
    private String mAlternateName;
    protected StoreObjectView mAlternateToolbarOwner;
    private boolean mAnimatesToolbar;
    private String mAppearance;
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    private boolean mAutofocus;
    private boolean mBackgroundLoading;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected boolean mCancelSearching;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private ArrayList<Drawable> mCellBackgroundColors;
    protected ArrayList<CellObjectView> mCellViews;
    private boolean mClearWhenReload;
    private boolean mClearWhenSearch;
    private boolean mClipsCellBounds;
    private boolean mDataDownloadable;
    private String mDataKey;
    private String mDataPath;
    private String mDataScript;
    private Uri mDataURL;
    private boolean mDecodesHtml;
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    protected DisplayUnit mDisplayUnitForSlaveCell;
    protected DisplayUnit mDisplayUnitForSubviews;
    protected ArrayList<DisplayUnit> mDisplayUnits;
    private PapyrusImage mDividerImage;
    private boolean mEagerLoading;
    protected ArrayList<PapyrusObjectView> mEditViews;
    private boolean mEditing;
    protected ShowcaseEmptyView mEmptyView;
    private boolean mExpiryLabelsHidden;
    private boolean mExtendsData;
    private String mFilename;
    private int mFirstCell;
    private String mFocusedCell;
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
    protected IndexSet mIndexesToPrompt;
    protected boolean mInnerPageControl;
    protected boolean mKeepsState;
    protected String mKeywordToSearch;
    protected float mLastScrollOffsetY;
    protected View mLoadMoreView;
    protected int mLoadSignature;
    protected boolean mLoadingCells;
    protected RunBlock mLoadingHandler;
    private boolean mLoadsImmediately;
    private boolean mLoadsMore;
    protected boolean mLockBackgroundLoading;
    protected MainAnalytics mMainAnalytics;
    protected MainStore mMainStore;
    private int mMaxCellCount;
    private String mMembership;
    private int mMoreCount;
    private String mName;
    protected boolean mNeedsReloading;
    protected boolean mNeedsSearching;
    protected boolean mNoMoreCell;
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
    protected boolean mReloadingData;
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    protected BKScrollVelocity mScrollVelocity;
    protected boolean mScrollsToForward;
    protected ShowcaseSearchIntroView mSearchIntroView;
    private boolean mSearchMode;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected boolean mSearchingKeyword;
    private boolean mSelectable;
    protected ArrayList<Boolean> mSelectedArray;
    private int mSelectedColor;
    protected int mSelectedCount;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;
    protected boolean mSeriesMode;
    private String mSortKey;
    private StoreCatalog.ShowcaseSortOrder mSortOrder;
    CatalogSortRule mSortRule;
    private boolean mSortable;
    protected ArrayList<Integer> mSortedArray;
    private String mSubcatalog;
    protected long mToolbarAnimateDuration;
    private float mToolbarHeight;
    protected BKGeometry.BKGravity mToolbarPosition;
    protected ShowcaseToolbarView mToolbarView;
    private boolean mTransientMode;
    protected float mTransientScrollThreshold;
    protected boolean mUsesCollection;

    public ShowcaseObjectView(Context context, Rect rect)
    {
        super(context, rect);
    }

    public static Class getObjectClassForType(String type)
    {
        // Returns null before any registration or for an unknown type.
        if (sClassMap != null)
            return sClassMap.get(type);

        return null;
    }

    public static void registerObjectClassForType(Class objectClass, String type)
    {
        // The registry is created on first registration. Registering a type again replaces its
        // class.
        if (sClassMap == null)
            sClassMap = new HashMap<>();

        sClassMap.put(type, objectClass);
    }

    @Override
    protected void didDeactivate()
    {
        super.didDeactivate();

        // The impl is either a tile view or a grid view. Its data source and delegate are detached
        // so it stops calling back into a deactivated view.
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

        // The cached units and the selection flags are cleared together because they are
        // index-aligned.
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        discardCachedDisplayUnits();
        resetControls();
        purgeCachedObjects();
    }

    @Override
    protected void didMoveToSuperview()
    {
        super.didMoveToSuperview();

        // The page control is added to the parent as a sibling, not to this view, so it is laid
        // out outside the scrolling content.
        if (getParent() instanceof ViewGroup)
            ((ViewGroup)getParent()).addView(mPageControl);
    }

    @SuppressWarnings("unchecked")
    protected void assignIdentifierToDataArray(ArrayList<Object> dataObjects)
    {
        // Generated ids continue numbering after the cells already shown. With 5 cells, the first
        // object lacking an id becomes "name:6", the next "name:7". The counter also advances when
        // the data key supplies the id, so numbers can skip.
        int index = mImpl.getNumberOfCells() + 1;

        // Data objects without an id get one from the data key or from the name and a running number
        for (HashMap data: (ArrayList<HashMap>)(ArrayList)dataObjects)
        {
            if (BKHashMap.getStringForKey(data, "id") == null)
            {
                String identifier = String.format("%s:%d", mName, index);

                // A non-null value under the data key takes precedence over the generated
                // name:number id.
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
    	// Wraps the single view in a list to reuse the configuration path. A slave cell gets the
    	// unit for slave cells if one has been set.
    	ArrayList<PapyrusObjectView> objectViews = BKArrayList.getArrayWithObjects(new PapyrusObjectView[] { objectView });
    	configureControlsForObjectViews(objectViews);
    	
    	if (objectView instanceof CellObjectView)
    	{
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

    protected void buildDisplayUnits()
    {
        // The unit list and its sort order are dropped together so they never refer to different
        // data.
        mDisplayUnits = null;
        mSortedArray = null;
    }

    protected void cacheDisplayUnit(DisplayUnit displayUnit)
    {
        // Writes to the identifier cache are guarded by the map's own lock.
        synchronized (mDisplayUnitCache)
        {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
        }

        // The unit is cached both locally and in the catalog.
        mCatalog.cacheDisplayUnit(displayUnit);
    }

    protected void cacheObjects()
    {
        // Replaces any earlier cache. Each leased object's view is detached so it can be
        // reattached elsewhere.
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

    public void cancelSearching()
    {
        mKeywordToSearch = null;
        mSearchResults = null;
        mSearchingKeyword = false;
        // Keyword and results are cleared before reloadData so the reload shows the regular data,
        // not the search.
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

    protected void configureControls()
    {
        String identifier = getIdentifier();

        // An empty identifier means no controls can name this view as owner, so none are looked
        // up.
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
                    // Purchase buttons start disabled. Buttons without a label show an activity
                    // indicator until a label is set.
                    String label = button.valueForProperty("label", null);
                    mPurchaseButtons.add(button);
                    button.setEnabled(false);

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
                    // Price labels without text show an activity indicator until a price is filled
                    // in.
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

                // Only cell views whose owner is this view's identifier are collected. An empty
                // owner never matches.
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

    public void deselectAllCells()
    {
        ShowcaseViewCell cell;

        for (View view: mImpl.getVisibleCells())
        {
            cell = (ShowcaseViewCell)view;
            if (cell.getDisplayUnit() != null)
                cell.setSelected(false);
        }

        // Entries are set to null rather than removed, so the list stays index-aligned with
        // mCachedDisplayUnits. A null entry means unselected.
        for (int i = 0; i < mSelectedArray.size(); i++)
            mSelectedArray.set(i, null);

        mPurchasesHelper.removeAllDisplayUnits();
        mSelectedCount = 0;
    }

    public void deselectCellAtIndex(int index)
    {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);

        if ((cell != null) && (cell.getDisplayUnit() != null))
            cell.setSelected(false);

        // The count drops only if the entry was set, so deselecting an already unselected index
        // leaves mSelectedCount unchanged.
        if (mSelectedArray.get(index) != null)
            mSelectedCount -= 1;
        mSelectedArray.set(index, null);

        // The purchases helper is updated only when a display unit is cached at that index.
        if (mCachedDisplayUnits.get(index) != null)
            mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
    }

    @Override
    public void detachSlaveView(PapyrusObjectView objectView)
    {
    	// Wraps the single view in a list to reuse the removal path for controls.
    	ArrayList<PapyrusObjectView> objectViews = BKArrayList.getArrayWithObjects(new PapyrusObjectView[] { objectView });
    	removeControlsForObjectViews(objectViews);
    }

    @Override
    protected void didActivate()
    {
        super.didActivate();

     	// When data is not loaded immediately, loading waits until activation. A pending search
     	// takes precedence over a plain reload.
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
            // Answer to the discard prompt. Button 1 confirms and discards the books at the
            // prompted indexes. Any other button cancels the pending done action and script. The
            // prompted indexes are cleared either way.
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
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                }

                mIndexesToPrompt = null;
            } break;
        }
    }

    protected void didLongPressCellAtIndex(int cellIndex)
    {
    	final ShowcaseViewCell cell = (ShowcaseViewCell)mImpl.getViewForCellAtIndex(cellIndex);

    	if (mSelectable && (cell.getDisplayUnit() != null) && cell.getDisplayUnit().selectable())
    	{
            // Actions and scripts run after a short delay, while the analytics event below is sent
            // at once. The event therefore always precedes the actions.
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

        // The owner is notified even when the cell is not selectable or selection is off.
        if (getOwner() instanceof Delegate)
            ((Delegate)getOwner()).showcaseViewDidLongPressCellAtIndex(this, cellIndex);
    }

    protected void didSearchDisplayUnits(ArrayList<DisplayUnit> results, Range cellRange)
    {
        // A reload replaces all earlier results. Otherwise new results are appended as a further
        // page.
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
            // Pads the selection list with one null per new result, keeping it the same length as
            // mCachedDisplayUnits.
            BKArrayList.addObjectForCount(mSelectedArray, null, results.size());
        }

        // The loading flag is cleared before loadMoreCells so the next batch can be requested.
        this.mLoadingCells = false;

        if (! destroyed())
        {
            loadMoreCells();

            if (mLoadingHandler != null)
                mLoadingHandler.run(null);
        }

        // The handler is one-shot. It is dropped even when the view was destroyed and the handler
        // never ran.
        mLoadingHandler = null;
    }

    protected void didSelectCellAtIndex(int cellIndex)
    {
        final ShowcaseViewCell cell = (ShowcaseViewCell)mImpl.getViewForCellAtIndex(cellIndex);

        if (mSelectable && (cell.getDisplayUnit() != null) && cell.getDisplayUnit().selectable())
        {
            if (! mEditing)
            {
                // Same deferred run as for long press. Analytics is sent first, then the item is
                // recorded in history.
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
                    mHistoryList.recordItem(cell.getDisplayUnit().getIdentifier());
                    mHistoryList.synchronize();
                }

                mFocusedIndex = cellIndex;
            }
            else
            {
                // In editing mode a tap toggles selection instead of running actions. The
                // selection list stores true or null, never false.
                cell.setSelected(! cell.isSelected());

                if (cell.isSelected())
                    mSelectedArray.set(cellIndex, true);
                else
                    mSelectedArray.set(cellIndex, null);
            }

            if (! destroyed())
                updateSlaveCellsWithDisplayUnitAtIndex(cellIndex);

            // Background loading stays locked only for the duration of this updateStatus call.
            mLockBackgroundLoading = true;
            updateStatus();
            mLockBackgroundLoading = false;
        }

        if (getOwner() instanceof Delegate)
            ((Delegate)getOwner()).showcaseViewDidSelectCellAtIndex(this, cellIndex);
    }

    protected void didUpdateDisplayUnits(Range cellRange)
    {
        // Only a batch starting at cell 0 is sorted, so pages appended later do not reorder cells
        // already shown.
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

            // Autofocus applies only to the first batch. mFocusingInitially is set before
            // scrolling so the scroll can be told apart from a user scroll.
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

    @Override
    public void disappearSubviews()
    {
        // Objects are leased and detached from the visible cells first. The header, footer,
        // toolbar and cells are then told they disappeared.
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
     * Supplies the cells and the supporting views for each display unit.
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
     * Receives the selection, long-press, update and display events of a showcase view.
     */
    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }
}
