package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * A store view that shows display units as cells through mImpl. It keeps per-index caches and
 * selection state parallel to those cells, and handles reload, paging and removal of cells.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
	public interface Delegate extends BKScrollView.Delegate {
		void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
		void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
		void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
	    void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cellView, DisplayUnit unit);
	}
	
	public interface DataSource {
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit unit);
    	ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit unit);
    	ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit unit);
    	ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit unit);
    	ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit unit);
    	ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit unit, int index);
	}
	
	protected ShowcaseToolbarView mToolbarView;
    protected StoreObjectView mAlternateToolbarOwner;
    
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    
    protected ShowcaseObjectViewImpl mImpl;
    private PapyrusImage mDividerImage;
    protected ArrayList<CellObjectView> mCellViews; // array of CellObjectView
    protected ArrayList<PapyrusObjectView> mEditViews; // array of edit buttons or check boxes
    protected ArrayList<PapyrusObjectView> mScrollFollowers; // array of PapyrusObjectView
    protected ArrayList<PapyrusButton> mPurchaseButtons; // array of purchase buttons
    protected ArrayList<PapyrusLabel> mPriceLabels; // array of price labels
    protected ArrayList<PapyrusLabel> mSelectedCountLabels; // array of selected-count labels
    
    protected ShowcasePurchasesHelper mPurchasesHelper;
    
    protected ArrayList<PapyrusObject> mObjectCache; // array of PapyrusObject
    protected ArrayList<DisplayUnit> mCachedDisplayUnits; // each element can be a DisplayUnit or null
    /**
     * mSelectedCount must equal the number of non-null entries here.
     */
    protected ArrayList<Boolean> mSelectedArray; // a non-null element marks a selected cell
    
    protected int mLoadSignature;
    protected View mReloadView;
    protected boolean mReloadingData;
    protected View mLoadMoreView;
    protected boolean mNoMoreCell;
    
    protected int mSelectedCount;

    protected IndexSet mIndexesToPrompt;

    protected BKScrollVelocity mScrollVelocity;
    protected boolean mFocusingInitially;
    protected int mFocusedIndex;
    protected DisplayUnit mDisplayUnitForSubviews;
    protected boolean mKeepsState;
    protected boolean mHasPageControl;
    
    private boolean mClearWhenReload;
    private String mFilename;
    private String mDataScript;
    private boolean mSortable;
    private boolean mDataDownloadable;
    private boolean mAutofocus;
    private boolean mLoadsMore;
    private boolean mHasToolbar;
    
    protected void performScriptWhenLongPressedForCell(ShowcaseViewCell cellView) {
        String script = getScriptWhenLongPressedForDisplayUnit(cellView.getDisplayUnit());
        if (script != null && script.length() > 0) {
            String formIdentifier = getFormWhenLongPressedForDisplayUnit(cellView.getDisplayUnit());
            if (formIdentifier != null && formIdentifier.length() > 0) {
                // Validation runs only for a non-empty form identifier. Form data is still fetched
                // with a null or empty identifier.
                if (!validateFormDataForIdentifier(formIdentifier)) {
                    // Form validation error
                    return;
                }
            }
            HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);
            performScriptForDisplayUnit(script, cellView.getDisplayUnit(), formData);
        }
    }
    
    @Override
    public void performScriptWhenReload() {
        // With no display units and an "@empty" script, only that script may run and the inherited
        // reload script is skipped. This holds even when form validation fails.
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            String script = valueForProperty("script-when-reload@empty", null);
            if (script != null) {
                String formIdentifier = valueForProperty("form-when-reload@empty", null);
                // A null identifier skips validation, but an empty one is still validated, unlike
                // the selected and long-pressed cell scripts.
                if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                    performScript(script, getFormDataForIdentifier(formIdentifier));
                }
                return;
            }
        }
        
        super.performScriptWhenReload();
    }
    
    protected void performScriptWhenSelectedForCell(ShowcaseViewCell cellView) {
        String script = getScriptWhenSelectedForDisplayUnit(cellView.getDisplayUnit());
        if (script != null && script.length() > 0) {
            String formIdentifier = getFormWhenSelectedForDisplayUnit(cellView.getDisplayUnit());
            if (formIdentifier != null && formIdentifier.length() > 0) {
                // As with long press, only a non-empty form identifier is validated before the
                // script runs.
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
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_010, "%1$d권의 도서 데이터를 제거하시겠습니까?"), indexes.size());
        // For one book the title replaces the count message. An empty set keeps the count form
        // with 0.
        if (indexes.size() == 1) {
            MyBooksItem item = getItemForDisplayUnitAtIndex(indexes.get(0));
            message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_009, "「%s」의 도서 데이터를 제거하시겠습니까?"), item.getTitle());
        }
        promptMessageWithNumber(1001, BKResources.getLocalizedString(AppResourceIds.string.alert_discard_book, "도서 데이터 제거 확인"), message, BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"), BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"), null);
        // Each new prompt replaces the indexes from the last one.
        mIndexesToPrompt = indexes;
    }
    
    protected void purgeCachedObjects() {
        // safeArray lets this run when the cache is null. Each view is deactivated before it is
        // released.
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
        super.release();
        
        releaseImage(mDividerImage);
        // mImpl is used without a null check, so it must exist for the whole life of this view.
        mImpl.release();
        if (mToolbarView != null) {
            mToolbarView.release();
        }
    }

    protected void reloadCells() {
        // The flags below are set synchronously, so by the time requestMoreCells runs about 10 ms
        // later, mReloadingData is true and mNoMoreCell is false.
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                requestMoreCells();
            }
        });
        mReloadingData = true;
        mNoMoreCell = false;
        performActionWhenReload();
        performScriptWhenReload();
    }
    
    @Override
    public void reloadData() {
        buildDisplayUnits();
        
        // Only views with downloadable, file or script data reset paging state and look up reload
        // and load-more views.
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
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
        
        // Both arrays are refilled with one null per display unit: null means not yet cached, or
        // not selected. The selected count is reset to match.
        BKArrayList.setObjectForCount(mCachedDisplayUnits, null, getNumberOfDisplayUnits());
        BKArrayList.setObjectForCount(mSelectedArray, null, getNumberOfDisplayUnits());
        mPurchasesHelper.removeAllDisplayUnits();
        mScrollVelocity.reset();
        mSelectedCount = 0;
        // 2147483646 is also what removeCellForIdentifier treats as not found.
        mFocusedIndex = 2147483646; // no focused cell
        mDisplayUnitForSubviews = getDisplayUnitForSubviews();
        mAlternateToolbarOwner = getAlternateToolbarOwner();
        // The millisecond time is cast to int and keeps only its low 32 bits, so the value can be
        // negative; it differs between reloads but is not ordered.
        mLoadSignature = (int)(new Date().getTime());
        
        // mLoadsMore also asks for more cells, even without a data source.
        if (mDataDownloadable || mFilename != null || mDataScript != null || mLoadsMore) {
            requestMoreCells();
        }
        
        if (mHasToolbar) {
            reloadToolbarView();
        }
        // The impl only reloads here when mClearWhenReload is set; otherwise its cells stay as
        // they are while more data is requested.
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
        
        // Empty and search-intro views are dropped before updateEmptyView and
        // updateSearchIntroView run, so those calls build them again for the new data.
        if (mEmptyView != null) {
            mEmptyView.removeFromSuperview();
            mEmptyView = null;
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.removeFromSuperview();
            mSearchIntroView = null;
        }
        if (mLoadMoreView != null) {
            BKView.setHidden(mLoadMoreView, true);
        }
        mKeepsState = false;
        
        updateEmptyView();
        updateSearchIntroView();
        resetControls();
        configureControls();
        
        performActionWhenLoaded();
        performScriptWhenLoaded();
        
        // Cached object views are purged last, after controls have been reset and reconfigured for
        // the new data.
        purgeCachedObjects();
    }
    
    protected void reloadDataForImpl() {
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
        // The old toolbar is unloaded first so that only one toolbar is loaded at a time.
        if (mToolbarView != null) {
            unloadToolbarView();
        }
        loadToolbarView();
    }

    public void removeCellAtIndex(int index) {
        IndexSet indexes = IndexSet.getIndexSetWithIndex(index);
        // The per-index lookups must run before the list removals below, because removing entries
        // shifts every later index and the lookups would then read the wrong cells.
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                StoreBaseView cellView = mImpl.getViewForCellAtIndex(index);
                if (cellView != null) {
                    removeDisplayUnit(cellView.getDisplayUnit());
                }
                // mSelectedCount tracks the non-null entries of mSelectedArray, so a removed
                // selected cell must lower it by one.
                if (mSelectedArray.get(index) != null) {
                	--mSelectedCount;
                }
                if (mCachedDisplayUnits.get(index) != null) {
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
                }
            }
        });
        // mCachedDisplayUnits and mSelectedArray stay parallel to the cell list, so both lose the
        // same indexes before the cells themselves are deleted.
        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    public void removeCellForIdentifier(String identifier) {
        int index = getIndexOfCellForIdentifier(identifier);
        // 2147483646 is the same value reloadData uses for "no focused cell"; any other index is
        // removed, so an unknown identifier changes nothing.
        if (index != 2147483646) {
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
    
    protected void removeDisplayUnit(DisplayUnit displayUnit) {
        // Nothing to do by default.
    }
    
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            // The scroll follower is dropped for every view, whatever its type, before the view is
            // removed from its type-specific list.
            removeScrollFollowerForObjectView(objectView);
            if (objectView instanceof PapyrusButton) {
                PapyrusButton buttonView = (PapyrusButton)objectView;
                String type = buttonView.valueForProperty("type");
                // valueForProperty("type") must not return null here, or equals throws.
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
                // A cell view is removed only if its owner is non-empty and matches this view's
                // identifier; cells owned by other views stay listed.
                if (ownerIdentifier.length() > 0 && ownerIdentifier.equals(getIdentifier())) {
                    mCellViews.remove(cellView);
                }
            }
        }
    }

    protected void removeScrollFollowerForObjectView(PapyrusObjectView objectView) {
        // Only views that follow scroll are in mScrollFollowers, so other views need no removal.
        if (objectView.followsScroll()) {
            mScrollFollowers.remove(objectView);
        }
    }
    
}
