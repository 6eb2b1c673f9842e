package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

@SuppressWarnings("unused")
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
    // Internal
    protected MyBooksStorage mBooksStorage;
    private StoreCatalog mCatalog;

    // View
    protected ShowcaseObjectViewImpl mImpl;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    private boolean mSearchMode;
    private boolean mClearWhenSearch;
    private boolean mHistoryEnabled;
    private int mFirstCell;
    private int mMaxCellCount;

    protected boolean mSeriesMode;
    protected boolean mUsesCollection;

    protected int mFocusedIndex; // 2147483646 while unset
    protected ArrayList<Boolean> mSelectedArray;
    protected int mActualNumberOfCells;

    private int mMoreCount;

    // Data
    private String mName;
    private String mMembership;
    private DisplayUnit mCategory;
    private String mFocusedCell;

    protected HistoryList mHistoryList;

    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected ArrayList<DisplayUnit> mDisplayUnits;
    protected ArrayList<Integer> mSortedArray;

    // MARK: - StoreObjectView

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        // Children are searched in a fixed order: header, footer, toolbar, empty view, search
        // intro, then visible cells. The first non-null host wins. Only when none answers does the
        // lookup go to the superclass, outside the lock.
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
                // Every visible cell is assumed to be a ShowcaseViewCell; any other view type
                // fails the cast.
                ShowcaseViewCell cell = (ShowcaseViewCell) view;

                if ((hostView = cell.getHostViewForObjectView(objectView)) != null) {
                    return hostView;
                }
            }
        }

        return super.getHostViewForObjectView(objectView);
    }

    protected String getIdentifierForCurrentItem() {
        // Only series mode with a history list has a current item; otherwise this is null.
        if (mSeriesMode && mHistoryList != null) {
            return mHistoryList.getRecentItem();
        }

        return null;
    }

    protected int getIndexOfCell(ShowcaseViewCell cell) {
        // The impl's own index is preferred. The cell's stored index is used only when the impl
        // reports 2147483646.
        int index = mImpl.getIndexOfCell(cell);
        if (index != 2147483646) {
            return index;
        }
        return cell.getIndex();
    }

    /**
     * Returns 2147483646 when nothing matches, the same value callers compare against. The
     * identifier must be non-null, and mCachedDisplayUnits must be set.
     */
    protected int getIndexOfCellForIdentifier(String identifier) {
        // In search mode the search results are tried first. A miss there falls through to the
        // cached units, so the index may refer to the cached list.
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

        return 2147483646;
    }

    public int getIndexOfFocusedCell() {
        // mFocusedIndex may not be set to index of cell
        if (mFocusedIndex == 2147483646 && (mFocusedCell != null || mHistoryEnabled)) {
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
        String target = actionParams.valueForProperty("display-unit");
        // A named display unit that cannot be found yields an empty set. It does not fall back to
        // the selection.
        if (target != null) {
            int index = getIndexOfCellForIdentifier(target);
            if (index != 2147483646) {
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
        // An entry counts as selected whenever it is non-null; its Boolean value is not read.
        // Indexes follow positions in mSelectedArray.
        for (int i = 0 ; i < mSelectedArray.size() ; i++) {
            if (mSelectedArray.get(i) != null) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    protected MyBooksItem getItemForDisplayUnit(DisplayUnit displayInfo) {
        String itemIdentifier;

        // The "item" key takes precedence, and "series" is used only when "item" is absent.
        if ((itemIdentifier = BKHashMap.getStringForKey(displayInfo.getDataDict(), "item")) == null) {
            itemIdentifier = BKHashMap.getStringForKey(displayInfo.getDataDict(), "series");
        }

        return getItemForIdentifierInBookcase(itemIdentifier, getCurrentBookcase());
    }

    protected MyBooksItem getItemForDisplayUnitAtIndex(int index) {
        DisplayUnit displayInfo = getDisplayUnitAtIndexForCell(index);
        String itemIdentifier;

        if ((itemIdentifier = BKHashMap.getStringForKey(displayInfo.getDataDict(), "item")) == null) {
            itemIdentifier = BKHashMap.getStringForKey(displayInfo.getDataDict(), "series");
        }

        return getItemForIdentifierInBookcase(itemIdentifier, getCurrentBookcase());
    }

    @SuppressWarnings("WeakerAccess")
    protected MyBooksItem getItemForIdentifierInBookcase(String itemIdentifier, MyBooksItemList bookcase) {
        // The current bookcase is looked up first, and the whole storage only on a miss. The
        // result may still be null.
        MyBooksItem item = bookcase.getItemForIdentifier(itemIdentifier);
        if (item == null) {
            item = mBooksStorage.getItemForIdentifier(itemIdentifier);
        }
        return item;
    }

    protected String getItemIdentifierAtIndex(int index) {
        DisplayUnit displayInfo = getDisplayUnitAtIndexForCell(index);
        // Unlike the item lookups, there is no "series" fallback here, so a series-only unit gives
        // null.
        return BKHashMap.getStringForKey(displayInfo.getDataDict(), "item");
    }

    protected ArrayList<MyBooksItem> getItemsInBookcaseAtIndexes(IndexSet indexes) {
        final ArrayList<MyBooksItem> items = new ArrayList<>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                // A group is expanded into its member items rather than added itself. An index
                // with no matching item adds a null entry.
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
        // The owner must be a StoreBaseView, or the cast fails. The view is sized only after its
        // type and catalog are set, then told it has appeared before being returned.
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

        if (displayInfo != null) {
            // Use navibar-title
            if ((title = BKHashMap.getStringForKey(displayInfo.getDataDict(), "navibar-title")) == null || (title != null && title.length() == 0)) {
                // Or just use title
                title = BKHashMap.getStringForKey(displayInfo.getDataDict(), "title");
            }
        } else {
            // Without a focused display unit, the owner's title is used.
            title = super.getNavibarTitle();
        }

        return title;
    }

    // MARK: - BKGridViewDataSource

    @Override
    public int getNumberOfBoxesInGridView(BKGridView gridView) {
        // Same skip-and-cap rule as the tile path, but grid boxes get no empty padding and
        // mActualNumberOfCells is left untouched.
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
        // Explicit display units win over the sorted index list, which wins over a count from the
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
        // While searching, only search results are counted; otherwise the cached units are.
        if (mSearchMode) {
            return getNumberOfSearchResults();
        } else {
            return mCachedDisplayUnits.size();
        }
    }

    protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemIdentifiers) {
        // The catalog call is chosen by three switches: a category narrows the query,
        // mUsesCollection selects collection or showcase, and a membership adds a filter when set.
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
     * Pads the last row, column or page so the tile grid ends on a full boundary. A view that is
     * neither a BKTileView nor has a row or column count adds no padding. Example: with 3 columns
     * and no rows, 7 cells give 7 % 3 = 1, so 2 empty cells and 9 tiles. With 2 rows and 3
     * columns, a page holds 6, so 7 cells give 5 empty cells.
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
        if (mSearchResults != null) {
            return mSearchResults.size();
        } else {
            // Before any results exist, mClearWhenSearch decides between showing nothing and
            // showing every display unit.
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
        // Same count as the grid path, but it also records the unpadded count and appends the
        // empty filler tiles. Example: 10 units, first cell 3, max 5 gives 10 - 3 = 7, then 5 real
        // tiles.
        int numberOfDisplayUnits = getNumberOfDisplayUnitsForImpl();

        // The leading cells are dropped only when there are at least mFirstCell units. With fewer,
        // the full count is kept rather than going negative.
        if (mFirstCell > 0 && numberOfDisplayUnits >= mFirstCell) {
            numberOfDisplayUnits = numberOfDisplayUnits - mFirstCell;
        }

        if (mMaxCellCount > 0) {
            numberOfDisplayUnits = Math.min(mMaxCellCount, numberOfDisplayUnits);
        }

        // Holds the real cell count before padding, so callers can tell filler tiles from real
        // ones.
        mActualNumberOfCells = numberOfDisplayUnits;

        return numberOfDisplayUnits + getNumberOfEmptyCellsForActualCount(numberOfDisplayUnits);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Uses the same search order as the host lookup and returns the first match. The owner is
        // asked only after the lock is released.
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

    /**
     * Supplies the cell and the optional header, footer, toolbar, empty and search intro views for
     * a display unit.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayInfo, int index);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayInfo);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayInfo);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayInfo);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayInfo);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayInfo);
    }

    /**
     * Receives cell update, display, selection and long-press events by cell index, in addition to
     * the scroll delegate events.
     */
    public interface Delegate extends BKScrollView.Delegate {
        public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayInfo);
        public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }
}
