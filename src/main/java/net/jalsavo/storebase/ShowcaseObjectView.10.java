package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

/**
 * Showcase of display units from a StoreCatalog, shown through mImpl (a tile or grid view). It
 * handles paged loading of more cells, keyword search, cell selection, pull-to-reload and toolbar
 * hiding while scrolling.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Supplies the cell and the auxiliary views for each display unit. A null return from a getter
     * is left to the caller to handle.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit, int index);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
    }

    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView view, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView view, ShowcaseViewCell cell, DisplayUnit unit);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
    }

    private String mDataScript;
    private String mFilename;
    private StoreCatalog mCatalog;
    private String mName;
    private boolean mLoadsMore;                 // if YES, displays automatically load-more view.
    protected MainStore mMainStore;
    private int mFirstCell, mMoreCount;
    private boolean mClearWhenSearch;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    private boolean mSearchMode;
    protected boolean mSearchingKeyword;
    protected boolean mCancelSearching;
    protected String mKeywordToSearch;
    protected ArrayList<Boolean> mSelectedArray;
    protected boolean mNoMoreCell;              // if YES, display units are exhausted.
    protected boolean mLoadingCells;
    protected boolean mFocusingInitially;
    protected View mLoadMoreView, mReloadView;
    protected boolean mNeedsReloading;
    private boolean mPagingEnabled;
    protected BKPageControl mPageControl;
    protected boolean mHasPageControl;
    protected ShowcaseObjectViewImpl mImpl;
    protected ArrayList<PapyrusObjectView> mEditViews;
    protected ArrayList<PapyrusButton> mPurchaseButtons;
    protected ArrayList<PapyrusLabel> mPriceLabels;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    protected ArrayList<CellObjectView> mCellViews;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected int mActualNumberOfCells;
    protected boolean mReloadingData;
    private boolean mAutoHidesToolbar;
    protected ShowcaseToolbarView mToolbarView;
    protected StoreObjectView mAlternateToolbarOwner;
    protected float mLastScrollOffsetY;
    protected boolean mScrollsToForward;
    protected BKScrollVelocity mScrollVelocity;
    private String mDataPath;
    private DisplayUnit mCategory;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    protected boolean mUsesCollection;
    protected int mSelectedCount;
    CatalogSortRule mSortRule;

    /**
     * Collects every index whose selection entry is non-null and removes those units from the
     * cache, the selection list and the view as one batch.
     */
    public void removeSelectedCells() {
        IndexSet indexes = new IndexSet();

        for (int i = 0, size = mSelectedArray.size(); i < size; i++) {
            if (mSelectedArray.get(i) != null) {
                indexes.add(i);
            }
        }

        // This runs before the list removals because the indexes refer to positions before
        // anything is removed. Removing first would shift them.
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

        // Both lists are cut at the same indexes so they stay parallel, one selection entry per
        // cached unit.
        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * In keyword search with no local file, the next batch comes from a search. When search clears
     * the list, loading goes through loadMoreCells. Otherwise the next batch of display units is
     * fetched.
     */
    protected void requestMoreCells() {
        if (mSearchMode && mKeywordToSearch != null && mFilename == null) {
            final int fromIndex = mReloadingData ? 0 : getNumberOfSearchResults();
            // The second Range value is a count. With mFirstCell 20 and mMoreCount 10, the first
            // request is (0, 30), and with 30 loaded the next is (30, 10).
            final int toIndex = fromIndex == 0 ? mFirstCell + mMoreCount : mMoreCount;
            final Range range = new Range(fromIndex, toIndex);

            searchDisplayUnitsForRange(range, new RunBlock() {
                @Override
                public void run(Object param) {
                    final ArrayList<DisplayUnit> displayUnits = (ArrayList<DisplayUnit>) param;
                    didSearchDisplayUnits(displayUnits, range);
                }
            });
            // scrollViewDidScroll checks this flag and stops requesting again until the handler
            // finishes.
            mLoadingCells = true;
        } else if (mSearchMode && mClearWhenSearch) {
            loadMoreCells();
        } else {
            // A reload always starts from 0 and asks for the initial batch size again.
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

    protected void resetControls() {
        mEditViews.clear();
        mPurchaseButtons.clear();
        mPriceLabels.clear();
        mSelectedCountLabels.clear();
        mCellViews.clear();
        mScrollFollowers.clear();
    }

    /**
     * The cache and the selection are emptied before reloadDataForImpl, so the view reloads
     * against an empty list.
     */
    protected void resetMoreCells() {
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        reloadDataForImpl();
        // Over 200 ms the content view goes back to the identity transform. Only after that is the
        // reload view returned to its idle "reload" state.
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

        // Cleared last, so a drag during the reset cannot start another pull-to-reload.
        mReloadingData = false;
    }

    protected void resetMoreData() {
        if (mUsesCollection) {
            mCatalog.resetCollectionOfName(mName);
        } else {
            mCatalog.resetShowcaseOfName(mName);
        }
    }

    @Override
    public void resumeSubviews() {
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

        // Every visible cell must be a ShowcaseViewCell, or the cast throws.
        for (View view : mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) view).didResume();
        }
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object defaultData) {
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

            // Walks every position in mSelectedArray and skips units that have no data dict.
            for (int i = 0, size = mSelectedArray.size(); i < size; i++) {
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (displayUnit != null) {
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
        // For a cell key with a null or unknown identifier, this returns null and does not fall
        // back to the superclass.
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
        final int index = getIndexOfFocusedCell();

        // 2147483646 marks that no cell is focused
        if (index != 2147483646 && !mImpl.isScrolling()) {
            // Any value other than top, bottom or center falls through to scrolling just enough to
            // make the cell visible.
            String position = valueForProperty("position-when-focus", "auto");
            boolean animated = boolValueForProperty("animates-when-focus", true);

            // The "@start" setting applies only to the first focus. The flag is cleared so later
            // focuses use the normal setting.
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
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());

        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());
        }

        // A pull-to-reload marked in scrollViewDidEndDragging is carried out here, once the scroll
        // has settled. The flag is cleared whether or not a reload ran.
        if (mNeedsReloading) {
            reloadCells();
        }
        mNeedsReloading = false;
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
        if (mLoadsMore && !mReloadingData && mReloadView != null) {
            // Fires only when the content is pulled down past the top by more than the reload
            // view's height. For a 60 px reload view, the offset must fall below -60.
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
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());

        if (mAutoHidesToolbar) {
            final float offsetY = scrollView.getScrollY();
            final float deltaY = Math.abs(mLastScrollOffsetY - offsetY);
            final float maxOffsetY = scrollView.getContentSize().height - scrollView.getBounds().height;

            // The toolbar reacts only after a move of more than 10 dp, and only strictly inside
            // the scrollable range, so bounces at either end are ignored. The last offset is saved
            // only when this threshold passes, so small moves add up until they cross it.
            if (deltaY > DisplayUtils.DP2PX(10.0f) && offsetY > 0 && offsetY < maxOffsetY) {
                StoreObjectView owner = (mAlternateToolbarOwner != null) ?  mAlternateToolbarOwner : this;

                // Offset growing means moving down the content. mScrollsToForward makes each
                // direction change toggle the toolbar once instead of on every event.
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
            // More cells are requested only at the bottom, when no load is running and the units
            // are not exhausted.
            if (!mLoadingCells && !mNoMoreCell && scrollView.reachesToBottom()) {
                requestMoreCells();
            }
        }

        if (mPagingEnabled) {
            // Paging is switched off at the bottom or while the footer is visible, so that area
            // scrolls freely.
            boolean pagingEnabled = scrollView.reachesToBottom();

            if (mImpl.getFooterView() != null && BKView.isVisible(mImpl.getFooterView())) {
                pagingEnabled = true;
            }

            mImpl.setPagingEnabled(!pagingEnabled);
        }

        if (mScrollFollowers.size() > 0) {
            // The offset is clamped to [0, content - bounds] so followers ignore overscroll. With
            // content 1000 and bounds 400, -30 becomes 0 and 650 becomes 600.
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
        if (mUsesCollection) {
            mMainStore.searchCollectionOfName(type, keyword, sortType, range, sortRule, catalog, handler);
        } else {
            mMainStore.searchShowcaseOfName(type, keyword, sortType, range, sortRule, catalog, handler);
        }
    }

    /**
     * With a data script, the named JS function is called on the script context's queue, with the
     * keyword arguments plus a callback that passes the result to the handler as an array. If the
     * view is destroyed, there is no context, or there is no such function, the handler is never
     * called.
     */
    protected void searchDataWithHandler(final String keyword, final Range range, final CatalogSortRule sortRule, final RunBlock handler) {
        if (mDataScript != null) {
            BKScriptContext context = destroyed() ? null : getScriptContext();
            if (context != null) {
                final BKScriptContext context2 = context;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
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
            // Without a script, the URL is fetched and parsed on the calling thread. A top-level
            // array is used as is. A dictionary is read at mDataPath. Anything else gives the
            // handler null.
            Object parsedObject = BKJsonParser.parseContentsOfURL(getDataURLForKeyword(mKeywordToSearch, range, mSortRule));
            ArrayList<Object> objects = null;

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
     * Filters the loaded units by the space-separated words of mKeywordToSearch, which must be
     * non-null. Each match is appended as a new cell.
     */
    protected void searchDisplayUnits() {
        ArrayList<String> keywordArray = BKArrayList.getArrayWithObjects(mKeywordToSearch.split(" "));
        final int actualNumberOfDisplayUnits = getNumberOfDisplayUnits();
        int index = 0;

        while (!mCancelSearching && actualNumberOfDisplayUnits > index) {
            int count = Math.min(mMoreCount, actualNumberOfDisplayUnits - index);
            ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRange(new Range(index, count));

            for (final DisplayUnit displayUnit : BKArrayList.safeArray(displayUnits)) {
                if (displayUnit.containsKeywords(keywordArray)) {
                    // All list and view changes are posted to the main thread. mCancelSearching is
                    // checked again there, because blocks queued before a cancel may still run
                    // after it.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mCancelSearching) {
                                mSearchResults.add(displayUnit);
                                mCachedDisplayUnits.add(displayUnit);
                                // A null entry keeps mSelectedArray parallel with the cache and
                                // marks the new cell as unselected.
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

        // Queued after all match blocks, so it runs once every match has been inserted.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                int diff = getNumberOfEmptyCellsForActualCount(mSearchResults.size());
                if (diff > 0) {
                    // Empty padding cells are added only for tile views, after the last result.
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
}
