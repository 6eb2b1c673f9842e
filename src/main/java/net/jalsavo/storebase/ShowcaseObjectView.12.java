package net.jalsavo.storebase;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseObjectView extends StoreObjectView
		implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

	public interface DataSource {
		ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView sender, DisplayUnit unit, int index);
		ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView sender, DisplayUnit unit);
		ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView sender, DisplayUnit unit);
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView sender, DisplayUnit unit);
		ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView sender, DisplayUnit unit);
		ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView sender, DisplayUnit unit);
	}

	public interface Delegate extends BKScrollView.Delegate {
		void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView sender, int index);
		void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView sender, int index);
		void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView sender, int index);
		void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView sender, ShowcaseViewCell cell, DisplayUnit unit);
	}

	protected MainStore mMainStore;
	protected MainAnalytics mMainAnalytics;
	protected MyBooksStorage mBooksStorage;
	protected BookcaseStorage mBookcaseStorage;
	protected RecentBookList mRecentBooks;
	protected ReadingHistory mReadingHistory;

	protected String mKeywordToSearch;
	protected ArrayList<DisplayUnit> mCachedDisplayUnits;
	protected HashMap<String,DisplayUnit> mDisplayUnitCache;
	protected ArrayList<PapyrusObjectView> mEditViews;
	protected ArrayList<PapyrusButton> mPurchaseButtons;
	protected ArrayList<PapyrusLabel> mPriceLabels;
	protected ArrayList<PapyrusLabel> mSelectedCountLabels;
	protected BKScrollVelocity mScrollVelocity;
	protected boolean mUsesCollection;
	protected int mLoadSignature;
	protected ArrayList<Integer> mSortedArray;

	@Override
	public void setScrollsToTop(boolean scrollsToTop) {
		mImpl.setScrollsToTop(scrollsToTop);
	}

	@Override
	public void setOwner(View owner) {
		super.setOwner(owner);
		// Clearing the owner keeps the previously fetched stores instead of nulling them.
		mMainStore = owner != null ? getMainStore() : mMainStore;
		mMainAnalytics = owner != null ? getMainAnalytics() : mMainAnalytics;
		mBooksStorage = owner != null ? getBooksStorage() : mBooksStorage;
		mBookcaseStorage = owner != null ? getBookcaseStorage() : mBookcaseStorage;
		mRecentBooks = owner != null ? getRecentBooks() : mRecentBooks;
		mReadingHistory = owner != null ? getReadingHistory() : mReadingHistory;
	}

	@Override
	public void setProperties(HashMap<String,Object> properties) {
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
		String subcatalog = BKHashMap.getStringForKey(params, "subcatalog");
		String category = BKHashMap.getStringForKey(params, "category");
		// The subcatalog is always replaced, even by null. The category only changes when given,
		// and is resolved against the new subcatalog.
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
		// If the flag is absent, the current setting is kept.
		mExpiryLabelsHidden = BKHashMap.getBoolForKey(params, "expiryLabelsHidden", mExpiryLabelsHidden);
	}

	protected float mTransientScrollThreshold;
	private boolean mTransientMode;

	private boolean mLoadsImmediately;

	private String mName;
	private String mAlternateName;
	private String mFilename;
	private String mDataScript;
	private Uri mDataURL;
	private String mSubcatalog;
	private DisplayUnit mCategory;
	private StoreCatalog mCatalog;

	private int mFirstCell;
	private int mMaxCellCount;

	private boolean mExpiryLabelsHidden;

	protected int mActualNumberOfCells;

	private boolean mEditing;
	
	/* Variables related to sorting */

	private boolean mSortable;
	CatalogSortRule mSortRule;

	private boolean mSearchMode;
	protected ArrayList<DisplayUnit> mDisplayUnits;
	protected ArrayList<DisplayUnit> mSearchResults;

	protected ShowcaseObjectViewImpl mImpl;

	protected ShowcaseToolbarView mToolbarView;
	protected ShowcaseEmptyView mEmptyView;
	protected BKGeometry.BKGravity mToolbarPosition;
	private boolean mAnimatesToolbar;
	protected long mToolbarAnimateDuration;

	protected ShowcaseSearchIntroView mSearchIntroView;

	protected StoreCatalog.ShowcaseSortOrder sortOrderForProperty(String key) {
		String value = valueForProperty(key, null);
		if (value != null)
			return sortOrderForValue(value);
		return StoreCatalog.ShowcaseSortOrder.NOORDER;
	}

	/**
	 * Matching is exact and case-sensitive. Any other value means no order.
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

	protected void sortDisplayUnits() {
		int count;

		// A database-backed catalog without a file is read on demand. Units are only loaded into
		// memory when a category is sorted randomly.
		if (mFilename == null && mCatalog.usesDatabase()) {
			if (mCategory == null || mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.RANDOM) {
				// Random order without a category shuffles positions instead of units. With count
				// 4, [0, 1, 2, 3] becomes a permutation such as [2, 0, 3, 1].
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
		mSearchMode = searchMode;
		// Results from the previous mode are discarded on every switch, even if the mode did not
		// change.
		mSearchResults = null;
	}

	public void setToolbarHidden(boolean hidden) {
		if (mToolbarView != null)
			mToolbarView.setHidden(hidden);
	}

	@Override
	public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		// This uses the same velocity threshold as the cell factory, so a cell is not displayed
		// while it would only hold a placeholder.
		return !mTransientMode && !mScrollVelocity.isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
	}

	@Override
	public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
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
		// Tiles past mActualNumberOfCells get a null unit. Real tiles get the placeholder, which
		// is replaced below when not transient.
		DisplayUnit unit = index < mActualNumberOfCells ? DisplayUnit.getTransient() : null;
		// The unit is looked up at the offset position. With mFirstCell 2, tile 0 shows unit 2.
		return getCellForDisplayUnitAtIndex(!bTransient && index < mActualNumberOfCells
				? getDisplayUnitAtIndexForImpl(mFirstCell + index) : unit, index + mFirstCell);
	}

	protected void uncacheDisplayUnit(DisplayUnit unit) {
		// Removal holds the cache's own lock. The catalog keeps its own copy, which is evicted
		// separately.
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
		ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
		if (cell != null)
			cell.didDisappear();
	}

	@Override
	public void suspendSubviews() {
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
		// The toolbar is told it disappears before it is detached. Nulling the field makes later
		// null checks skip it.
		mToolbarView.didDisappear();
		mToolbarView.removeFromSuperview();
		mToolbarView.release();
		mToolbarView = null;
	}

	@Override
	public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
		ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
		final int index = tileView.getIndexForTileAtIndexPath(indexPath);

		// A transient placeholder is matched by identity with the shared instance, so only cells
		// built while scrolling fast or in transient mode get their real unit fetched here.
		if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
			// The load signature is captured before the background fetch. If the data is reloaded
			// meanwhile, the signature no longer matches and the late result is dropped.
			final int n = mLoadSignature;
			BaseKit.performBlockInBackground(new Runnable() {
				public void run() {
					final DisplayUnit unit = getDisplayUnitAtIndexForCell(index + mFirstCell);
					if (unit != null) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							public void run() {
								// The result is dropped if the view was destroyed or the data
								// reloaded while the fetch ran. Otherwise it would be written into
								// a cache of a different size.
								if (destroyed() || n != mLoadSignature)
									return;
								// The cache is indexed by absolute position, so mFirstCell is
								// added, while the cell update below takes the tile index. With
								// mFirstCell 3 and tile 0, slot 3 is filled.
								mCachedDisplayUnits.set(index + mFirstCell, unit);
								updateDisplayUnitForCellAtIndex(unit, index);
							}
						});
					}
				}
			});
		}

		if (getOwner() instanceof Delegate)
			((Delegate)getOwner()).showcaseViewWillDisplayCellAtIndex(this, index);
	}

	public void sortBySortKey(String sortKey, StoreCatalog.ShowcaseSortOrder sortOrder) {
		mSortRule.sortKey = sortKey;
		mSortRule.sortOrder = sortOrder;

		// When not activated, only the rule is stored and takes effect on the next load.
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
			// A bottom toolbar is pinned to the view's lower edge. With a view height of 800 and a
			// toolbar of 56, y is 744.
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
		// Destroyed controls are skipped but remain in the lists.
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
		// Cells that are extending are left untouched.
		if (cell != null && !cell.isExtending() && getOwner() instanceof Delegate) {
			((Delegate)getOwner()).showcaseViewDidRequestToUpdateCell(this, cell, unit);
		}
	}

	protected void updateEmptyView() {
		// A pending search counts as non-empty, so the empty view does not flash before results
		// arrive.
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
				// The view is attached just above the tile view in child order. It is attached
				// only if it has no catalog or its contents are valid. It is stored either way, so
				// it is not requested again.
				if (view.getCatalog() == null || view.hasValidContents())
					addView(view, indexOfChild((View) mImpl) + 1);
				mEmptyView = view;
				// didAppear is sent only when the view was actually attached and has a catalog.
				if (mEmptyView.getParent() != null && mEmptyView.getCatalog() != null)
					mEmptyView.didAppear();
			} else {
				mEmptyView.reloadData();
			}
		}
	}

	protected void updateCollectionOfName(String collectionName, ArrayList<Object> identifiers, String category, Range range, StoreCatalog catalog) {
		if (category != null) {
			// A request starting at location 0 resets the collection first, so the first page
			// replaces old data and later pages append.
			if (range.location == 0)
				catalog.resetCategorizedCollectionOfName(collectionName, category);
			catalog.updateCategorizedCollectionOfNameWithData(collectionName, category, identifiers);
		} else {
			if (range.location == 0)
				catalog.resetCollectionOfName(collectionName);
			catalog.updateCollectionOfNameWithData(collectionName, identifiers);
			// Only uncategorized collections refresh their category afterwards.
			catalog.updateCategoryForCollectionOfName(collectionName);
		}
	}

	protected void updateDataOfNameWithHandler(String name, String category, Range range, CatalogSortRule rule, StoreCatalog catalog, RunBlock handler) {
		// mUsesCollection chooses between the store's collection and showcase requests. The
		// arguments are the same.
		if (mUsesCollection)
			mMainStore.updateCollectionOfName(name, category, range, rule, catalog, handler);
		else
			mMainStore.updateShowcaseOfName(name, category, range, rule, catalog, handler);
	}

	protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {
		final String category = mCategory != null ? mCategory.getIdentifier() : null;

		// File, script and URL sources are parsed in the background. The handler still runs on the
		// main thread even when no identifiers came back.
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
}
