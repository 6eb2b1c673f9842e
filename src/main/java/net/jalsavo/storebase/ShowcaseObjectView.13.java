package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewBase;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StorePoints;

/**
 * Showcase view that hands scrolling and cells to mImpl and fans every refresh call out in a fixed
 * order: header, footer, toolbar, empty view, search intro view, then visible cells. Header and
 * footer are only reached when they are the showcase subclasses; other view types are skipped.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
    private StoreCatalog mCatalog;
    private boolean mDecodesHtml;
    private String mName;
    protected boolean mUsesCollection;
    private boolean mClearWhenSearch;
    protected MainStore mMainStore;
    protected ShowcaseObjectViewImpl mImpl;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    protected BKPageControl mPageControl;
    protected ArrayList<CellObjectView> mCellViews;
    protected int mSelectedCount;
    protected DisplayUnit mDisplayUnitForSubviews;
    protected DisplayUnit mDisplayUnitForSlaveCell;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;

    @Override
    public void updateExpiryLabels() {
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
            // Every visible cell must be a ShowcaseViewCell; any other View type here throws
            // ClassCastException.
            ShowcaseViewCell visibleCell = (ShowcaseViewCell) view;
            visibleCell.updateExpiryLabels();
        }
    }

    @Override
    public void updateLayout() {
        // The toolbar is laid out before mImpl updates its own layout.
        if (mToolbarView != null) {
            layoutToolbarView();
        }
        mImpl.updateLayout();
    }

    @Override
    public void updateMediaViews() {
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
        // Hidden for both 0 and 1 pages, since a single page needs no indicator.
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);

        layoutPageControl();
    }

    protected void updatePriceLabel(final PapyrusLabel priceLabel) {
        String pproductKey = priceLabel.valueForProperty("product-key", "product");

        String pointsId = priceLabel.valueForProperty("points", null);
        StorePoints points = (pointsId != null) ? mMainStore.getPointsForIdentifier(pointsId) : null;

        final boolean ignoreCache = priceLabel.boolValueForProperty("ignore-cache", false);

        // The handler can run after the label is destroyed, so the text is only set while it is
        // still alive.
        mPurchasesHelper.queryPriceForProductKeyWithHandler(pproductKey, points, ignoreCache, new RunBlock() {
            @Override
            public void run(Object param) {
                String price = (String) param;

                String format = priceLabel.formatForProperty("format", "#_");
                // A null price becomes empty. With format "Price: #_" the label shows "Price: "
                // instead of the text "null".
                if (price == null) {
                    price = "";
                }

                if (!priceLabel.destroyed()) {
                    // replace substitutes every "#_" in the format. With the default format the
                    // label shows just the price, for example "1,000".
                    priceLabel.setText(format.replace("#_", price));
                    priceLabel.stopActivityIndicator();
                }
            }
        });
    }

    protected void updatePurchaseButton(final PapyrusButton purchaseButton) {
        String productKey = purchaseButton.valueForProperty("product-key", "product");

        String pointsId = purchaseButton.valueForProperty("points", null);
        StorePoints points = (pointsId != null) ? mMainStore.getPointsForIdentifier(pointsId) : null;

        boolean ignoreCache = purchaseButton.boolValueForProperty("ignore-cache", false);

        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {
            @Override
            public void run(Object param) {
                String price = (String) param;
                // A null price leaves the button as it was, with its activity indicator still
                // running.
                if (price != null) {
                    if (!purchaseButton.destroyed()) {

                        // A non-empty price makes the button purchasable. An empty price means the
                        // item is already bought, so the button shows the localized purchase-done
                        // label and is disabled.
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
        // The intro view exists only while a search is pending and mClearWhenSearch is set. In
        // every other state it is torn down.
        if (isWaitingToSearch() && mClearWhenSearch) {
            if (mSearchIntroView == null) {
                ShowcaseSearchIntroView searchIntroView = getDataSource().showcaseViewGetSearchIntroViewForDisplayUnit(this, getSearchIntroDisplayUnit());

                // The intro view is attached only when it has no catalog or has valid contents. It
                // is stored either way, so later calls take the reloadData branch instead of
                // asking the data source again.
                if (searchIntroView.getCatalog() == null || searchIntroView.hasValidContents()) {
                    // Inserted directly after mImpl in child order, so it draws above the showcase
                    // content.
                    addView(searchIntroView, indexOfChild((View) mImpl) + 1);
                    // The toolbar stays hidden while the intro view is attached and is shown again
                    // when the intro view is removed.
                    if (mToolbarView != null)
                        mToolbarView.setHidden(true);
                }

                mSearchIntroView = searchIntroView;

                // didAppear needs both a parent and a catalog, so an intro view that was not
                // attached never receives it.
                if (mSearchIntroView.getParent() != null && mSearchIntroView.getCatalog() != null) {
                    mSearchIntroView.didAppear();
                }
            } else {
                mSearchIntroView.reloadData();
            }

        } else {
            if (mSearchIntroView != null) {
                // didDisappear runs before removal and release, so the view still has its parent
                // during teardown.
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
        selectedCountLabel.setText(format.replace("#_", String.valueOf(mSelectedCount)));
    }

    protected void updateShowcaseOfName(String showcaseName, ArrayList<Object> data, String categoryName, Range range, StoreCatalog catalog) {
        if (categoryName != null) {
            // Location 0 marks a fresh load, so the stored showcase is cleared first. Any other
            // offset appends to what is already there.
            if (range.location == 0) {
                catalog.resetCategorizedShowcaseOfName(showcaseName, categoryName);
            }
            catalog.updateCategorizedShowcaseOfNameWithData(showcaseName, categoryName, data);
        } else {
            if (range.location == 0) {
                catalog.resetShowcaseOfName(showcaseName);
            }
            catalog.updateShowcaseOfNameWithData(showcaseName, data);
            // Only the uncategorized path refreshes the showcase's category after the data is
            // written.
            catalog.updateCategoryForShowcaseOfName(showcaseName);
        }
    }

    protected void updateSlaveCellsWithDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        for (CellObjectView cellView : mCellViews) {
            // All slave cell views share the single unit taken from this index.
            cellView.setDisplayUnit(displayUnit);
        }

        mDisplayUnitForSlaveCell = displayUnit;
    }

    @Override
    public void updateStatus() {
        // The superclass updates first. updateControls runs last, after every subview and cell has
        // refreshed.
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
            // Selection and focus are only recomputed for cells that have a display unit. Status
            // and subviews refresh for all cells.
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
        // prependDataDict changes the subview's existing unit in place. The incoming unit only
        // replaces it when the subview had none.
        if (mergedDisplayUnit != null) {
            mergedDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = mergedDisplayUnit;
        }

        // The disappear, set and appear cycle lets the subview's lifecycle hooks see the changed
        // unit.
        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    protected void updateSubviewsWithDisplayUnit(DisplayUnit displayUnit) {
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

        // Stores the unit as passed in, not the merged unit each subview now holds.
        mDisplayUnitForSubviews = displayUnit;
    }

    @Override
    public void updateTimeViews() {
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

    protected void updateWithData(ArrayList<Object> data, String categoryName, Range range) {
        // Identifiers are assigned to the raw array before any HTML decoding. The decoded result
        // then replaces data for the rest of the method.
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
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            // Returns at the first failing view, so later views and the superclass check are not
            // consulted.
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

        // The superclass is only asked once every subview and visible cell has passed.
        return super.validateFormDataForIdentifier(identifier);
    }

    protected String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        } else {
            // Any value outside the three named orders, null included, maps to "noorder".
            return "noorder";
        }
    }

    /** Listener */

    public interface Delegate extends BKScrollView.Delegate {

        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);

        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);

        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);

        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    /** DataSource */

    public interface DataSource {

        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);

        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    /**
     * Operations the showcase expects from its scrolling implementation. Header and footer are
     * plain Views here, which is why callers check their type before casting.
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
