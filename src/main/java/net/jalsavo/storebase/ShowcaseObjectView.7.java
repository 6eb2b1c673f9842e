package net.jalsavo.storebase;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate
{
    public interface Delegate extends BKScrollView.Delegate
    {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView objectView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView objectView, ShowcaseViewCell cell, DisplayUnit displayUnit);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView objectView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView objectView, int index);
    }

    public interface DataSource
    {
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit, int index);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
    }

    // =====================
    // MARK:- View Lifecycle
    // =====================

    @Override
    protected void initAttributes()
    {
        super.initAttributes();

        // Collections start empty, not null, so later code indexes and appends without null
        // checks.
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
        // No autoresizing: layoutPageControl sets the frame explicitly on every layout.
        mPageControl.setAutoresizingMask(0);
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
        if (objectView instanceof ShowcaseObjectView) {
            ShowcaseObjectView showcaseObjectView = (ShowcaseObjectView)objectView;

            // Names must always match; the alternate name, subcatalog and category are compared
            // only when both views have one, so a missing value on either side never makes the
            // views differ.
            if (!mName.equals(showcaseObjectView.getName())) {
                return false;
            }

            if (mAlternateName != null && showcaseObjectView.getAlternateName() != null &&
                !mAlternateName.equals(showcaseObjectView.getAlternateName()))
            {
                return false;
            }

            // Catalogs are compared by reference, not by equals.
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

    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit)
    {
        // Editing suppresses all focus highlighting, even for recent history items.
        if (mEditing) {
            return false;
        }

        if (mHistoryEnabled && mHistoryList != null) {
            if (mHistoryList.isRecentItem(displayUnit.getIdentifier())) {
                return true;
            }
        }

        // In series mode history is matched on the "item" value of the unit's data, not on the
        // unit's own identifier.
        if (mSeriesMode && mHistoryList != null) {
            HashMap<String, Object> dataDict = displayUnit.getDataDict();
            String item = BKHashMap.getStringForKey(dataDict, "item");
            if (mHistoryList.isRecentItem(item)) {
                return true;
            }
        }

        // 2147483646 marks "no index"
        if (mFocusedIndex != 2147483646 && mFocusedIndex == getIndexOfCell(cell)) {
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
        // Throws if index is past the cells added so far, since mSelectedArray grows only in
        // loadMoreCells.
        return mSelectedArray.get(index) != null;
    }

    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit)
    {
        if (mEditing) {
            // When the impl cannot place the cell (2147483646), the cell's own index is used
            // instead; either way the index must be within mSelectedArray.
            int index = mImpl.getIndexOfCell(cell);
            if (index == 2147483646) {
                index = cell.getIndex();
            }
            // Any non-null entry counts as selected, whatever its Boolean value; null means
            // unselected.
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
        // Without a toolbar view this reports hidden, and isToolbarVisible reports not visible.
        if (mToolbarView != null) {
            return mToolbarView.isHidden();
        }
        return true;
    }

    @Override
    public boolean isToolbarVisible()
    {
        if (mToolbarView != null) {
            return mToolbarView.isVisible();
        }
        return false;
    }

    protected boolean isWaitingToSearch()
    {
        // An empty result list is not waiting; only a null one is.
        return mSearchMode && mSearchResults == null;
    }

    protected void layoutPageControl()
    {
        Size pageDotSize;
        // A zero dot size means none was set, so the active dot image decides the size.
        if (mPageDotSize.equals(new Size(0, 0))) {
            pageDotSize = ImageUtils.getImageSize(mPageControl.getActivePageDot());
        }
        else {
            pageDotSize = mPageDotSize;
        }

        // Dots plus the gaps between them, e.g. 3 pages of 8-wide dots with spacing 4 give 3*8 +
        // 4*2 = 32; the max keeps W at 0 when there are no pages.
        float W = mPageControl.getNumberOfPages() * pageDotSize.width +
                mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0);
        float H = (mPageControlHeight != 0 ? mPageControlHeight : pageDotSize.height);
        H += mPageControlMargin.top + mPageControlMargin.bottom;
        float x = (getBounds().width - W) / 2;
        // By default the control sits below this view's bottom edge, centred vertically within the
        // reserved height H.
        float y = getBounds().height + (H - pageDotSize.height) / 2;
        // An inner control is pulled back up by H so it overlaps the content instead.
        if (mInnerPageControl) {
            y -= H;
        }
        // Top gravity replaces the bottom placement entirely, putting the control above the view
        // unless it is inner.
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            y = -(pageDotSize.height + H) / 2;
            if (mInnerPageControl) {
                y += H;
            }
        }
        if (BKGeometry.BKGravity.isLeft(mPageControlPosition)) {
            x = mPageControlMargin.left;
        }
        if (BKGeometry.BKGravity.isRight(mPageControlPosition)) {
            x = getBounds().width - (mPageControlMargin.right + W);
        }
        // The frame is offset by this view's own origin, so the control is positioned in the
        // parent's coordinates.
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

    protected void layoutToolbarView()
    {
        boolean topAligned = BKGeometry.BKGravity.isTop(mToolbarPosition);
        // A loaded toolbar's real height wins over the configured mToolbarHeight.
        float height = mToolbarView != null ? mToolbarView.getBounds().height : mToolbarHeight;
        float y = (topAligned ? 0 : getBounds().height - height);
        float W = getBounds().width;
        float H = height;

        if (mToolbarView != null) {
            mToolbarView.setFrame(new Rect(0, y, W, H));
        }

        // With auto-hide the content keeps its frame and the toolbar overlays it; otherwise the
        // content is shrunk to leave room for the toolbar.
        if (!mAutoHidesToolbar) {
            float y1 = (topAligned ? height : 0);
            float W1 = getBounds().width;
            float H1 = getBounds().height - height;
            mImpl.setFrame(new Rect(0, y1, W1, H1));
        }
    }

    /**
     * With a data script the load is queued on the script context and handler runs only if the
     * script calls the completion function; nothing runs when the view is destroyed or the script
     * name does not resolve.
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
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        JSValue dataScript = context.getObjectForKeyedSubscript(mDataScript);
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
            // The URL path is synchronous and always calls handler, with null when the JSON is
            // neither an array nor a dictionary, or is a dictionary with no data path.
            Uri dataURL = getDataURLForRange(range, mSortRule);
            Object json = BKJsonParser.parseContentsOfURL(dataURL);
            ArrayList<Object> data = null;

            if (json instanceof ArrayList) {
                data = (ArrayList)json;
            }
            if (json instanceof HashMap) {
                if (mDataPath != null) {
                    HashMap<String, Object> dict = (HashMap)json;
                    data = BKHashMap.getArrayForKey(dict, mDataPath);
                }
            }
            handler.run(data);
        }
    }

    protected void loadGridViewWithHelper(PapyrusObjectHelper helper)
    {

    }

    protected void loadImplForObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        // Any display type other than "grid", including a missing one, gives a tile view.
        String displayType = helper.valueForProperty("display-type", "tile");
        if (displayType.equals("grid")) {
            loadGridViewWithHelper(helper);
        }
        else {
            loadTileViewWithHelper(helper);
        }
    }

    protected void loadLoadMoreViewForType(String type)
    {
        ShowcaseMoreView moreView = (ShowcaseMoreView)mLoadMoreView;
        moreView.didDisappear();
        moreView.setType(type, mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();
    }

    protected void loadMoreCells()
    {
        // Cells to add are the units not yet shown, capped by a positive max count, e.g. 50 units,
        // max 30 and 10 shown give 20 more.
        int totalCells = getNumberOfDisplayUnits();
        int moreCells;
        int maxCellCount = mMaxCellCount;
        if (maxCellCount > 0) {
            totalCells = Math.min(maxCellCount, totalCells);
        }
        moreCells = totalCells - mActualNumberOfCells;
        // On the first load the leading mFirstCell units are skipped, matching the mFirstCell
        // offset used when cells are built.
        if (mImpl.getNumberOfCells() == 0) {
            moreCells -= mFirstCell;
        }

        if (moreCells > 0) {
            IndexSet moreCellsIndexSet = IndexSet.getIndexSetWithIndexesInRange(new Range(mActualNumberOfCells, moreCells));
            // The count and the placeholder lists grow before the insert, so data source calls
            // made during insertion can index them.
            mActualNumberOfCells += moreCells;
            BKArrayList.addObjectForCount(mCachedDisplayUnits, null, moreCells);
            BKArrayList.addObjectForCount(mSelectedArray, null, moreCells);
            mImpl.insertCellsAtIndexes(moreCellsIndexSet, false);
        }
        else {
            if (mLoadsMore) {
                loadLoadMoreViewForType("nomore");
            }
            // Nothing left to add marks the end; the "nomore" view is shown only when loading more
            // is enabled.
            mNoMoreCell = true;
        }

        if (mHasPageControl) {
            updatePageControl();
        }
        updateEmptyView();
        updateSearchIntroView();
    }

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
        int index = gridView.getIndexForBoxAtIndexPath(indexPath);
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ShowcaseObjectView.Delegate delegate = (ShowcaseObjectView.Delegate)getOwner();
            delegate.showcaseViewDidSelectCellAtIndex(this, index);
        }
    }

    @Override
    public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int index) {
        // Box indexes are shifted by mFirstCell to reach the matching display unit.
        DisplayUnit displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + index);
        return getCellForDisplayUnitAtIndex(displayUnit, mFirstCell + index);
    }

    @Override
    public void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {

    }

    @Override
    public boolean handleBackPressed()
    {
        Object subview;

        // Header, footer, toolbar, empty view, search intro and visible cells get the back press
        // in this order, and the first one that handles it stops the rest.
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
            // Every visible cell is assumed to be a ShowcaseViewCell.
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
        if (mToolbarView == null) {
            return;
        }

        boolean topAligned = BKGeometry.BKGravity.isTop(mToolbarPosition);
        final float x = mToolbarView.getFrame().x;
        // The toolbar is moved just past the top or bottom edge rather than hidden, keeping its x
        // and size.
        final float y = (topAligned ? -(mToolbarView.getBounds().height) : getBounds().height);
        final float W = mToolbarView.getBounds().width;
        final float H = mToolbarView.getBounds().height;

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

    protected int mActualNumberOfCells;
    private String mAlternateName;
    private boolean mAnimatesToolbar;
    private boolean mAutoHidesToolbar;
    private boolean mBackgroundLoading;
    /**
     * Null entries are units not fetched yet.
     */
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    protected ArrayList<CellObjectView> mCellViews;
    private boolean mDataDownloadable;
    private String mDataPath;
    private String mDataScript;
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    private boolean mEagerLoading;
    protected ArrayList<PapyrusObjectView> mEditViews;
    private boolean mEditing;
    protected ShowcaseEmptyView mEmptyView;
    private boolean mExpiryLabelsHidden;
    private int mFirstCell;
    private String mFocusedCell;
    /**
     * 2147483646 here means no focused index.
     */
    protected int mFocusedIndex;
    private boolean mHasFooter;
    private boolean mHasHeader;
    protected boolean mHasPageControl;
    private boolean mHasToolbar;
    private boolean mHistoryEnabled;
    protected HistoryList mHistoryList;
    protected ShowcaseObjectViewImpl mImpl;
    protected boolean mInnerPageControl;
    protected float mLastScrollOffsetY;
    protected View mLoadMoreView;
    private boolean mLoadsMore;
    private int mMaxCellCount;
    private String mName;
    protected boolean mNoMoreCell;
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
    protected View mReloadView;
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    protected BKScrollVelocity mScrollVelocity;
    protected boolean mScrollsToForward;
    protected ShowcaseSearchIntroView mSearchIntroView;
    private boolean mSearchMode;
    protected ArrayList<DisplayUnit> mSearchResults;
    /**
     * One entry per loaded cell, kept the same length as mCachedDisplayUnits; null entries are
     * unselected.
     */
    protected ArrayList<Boolean> mSelectedArray;
    private int mSelectedColor;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;
    protected boolean mSeriesMode;
    CatalogSortRule mSortRule;
    private boolean mSortable;
    private String mSubcatalog;
    protected long mToolbarAnimateDuration;
    private float mToolbarHeight;
    protected BKGeometry.BKGravity mToolbarPosition;
    protected ShowcaseToolbarView mToolbarView;
}
