package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Resolves which catalog display units fill the showcase and serves them to either a tile view or
 * a grid view. The same lookup rules apply whichever view is attached.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    private StoreCatalog mCatalog;
    private DisplayUnit  mCategory;
    /**
     * The catalog is asked to sort only when this is set and no presorted order is held in
     * mSortedArray.
     */
    private boolean      mSortable;

    protected boolean    mUsesCollection;
    private String       mName;
    private String       mMembership;
    protected ArrayList<DisplayUnit> mDisplayUnits;
    protected boolean    mSeriesMode;
    /**
     * When non-null, the catalog lookups drop their sort rule even if mSortable is set.
     */
    protected ArrayList<Integer> mSortedArray;
    protected HistoryList mHistoryList;

    /**
     * Package-visible. getDisplayUnitAtIndexInCatalog reads this field directly, while the
     * item-list and series-list lookups go through getSortRule().
     */
    CatalogSortRule mSortRule;


    /**
     * Every method is keyed by a display unit rather than an index.
     */
    public interface DataSource {
        public ShowcaseViewCell   showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit, int recycleId);
        public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        public ShowcaseEmptyView   showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
    }
    
    /**
     * Because this extends the scroll delegate, an implementer also receives scroll callbacks.
     * Cell callbacks carry an index, except the update request, which carries the cell and its
     * display unit.
     */
    public interface Delegate extends BKScrollView.Delegate {
        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);
        public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
        public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView view, int index);
        public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView view, ShowcaseViewCell cell, DisplayUnit displayUnit);
    }

    /**
     * Looks up one unit among the given item identifiers. The flags are checked in a fixed order:
     * sorting, then category, then collection versus showcase, then membership. Each of the
     * sixteen combinations maps to exactly one catalog overload, so a new option has to be
     * threaded through every leaf. The series, catalog and range methods repeat this same tree.
     */
    protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemIdentifiers) {
        // A presorted array suppresses the catalog sort rule even when sorting is enabled.
        if (mSortable && mSortedArray == null) {
            // With no category, the lookup covers the whole named showcase or collection instead
            // of filtering by category identifier.
            if (mCategory != null) {
                // mUsesCollection picks the collection lookups over the showcase lookups, both
                // under the same name mName.
                if (mUsesCollection) {
                    // A null membership selects the overload that takes no membership argument,
                    // rather than passing null through.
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

    /**
     * Same dispatch as getDisplayUnitAtIndexForItemList, but over series identifiers. Keep the two
     * trees in step when changing either.
     */
    protected DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesIdentifiers) {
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

    /**
     * Looks up over the whole named showcase or collection, with no identifier list. Unlike the
     * list variants, it passes mSortRule itself, so an override of getSortRule() does not reach
     * these lookups.
     */
    protected DisplayUnit getDisplayUnitAtIndexInCatalog(int index) {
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

    /**
     * Returns the unit for the most recent item in the history list. Returns null when there is no
     * history list or it has no recent item yet.
     */
    protected DisplayUnit getDisplayUnitForFocusedCell() {
        if (mHistoryList != null && mHistoryList.getRecentItem() != null) {
            return getDisplayUnitForIdentifier(mHistoryList.getRecentItem());
        }
        return null;
    }

    /**
     * Never returns null. An identifier the catalog does not know yields a fresh "showcase" unit
     * under mName, marked "has-own-sbml".
     */
    protected DisplayUnit getDisplayUnitForIdentifier(final String identifier) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String,Object> metrics;
            // The anonymous map subclass reads identifier from the enclosing method, which
            // requires the parameter to be final or effectively final.
            metrics = new HashMap<String,Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            // The fallback is built anew on every call, so two calls for the same unknown
            // identifier give distinct objects.
            displayUnit = new DisplayUnit(identifier, "showcase", mName, metrics);
        }
        return displayUnit;
    }

    /**
     * Builds a unit named "series" whose "id" and "series" metrics both hold the history list's
     * identifier.
     */
    protected DisplayUnit getDisplayUnitForSeries(HistoryList series) {
        HashMap<String,Object> metrics = new HashMap<String,Object>();

        metrics.put("id", series.getIdentifier());
        metrics.put("series", series.getIdentifier());
        // When there is no recent item, the key is left out rather than set to null.
        if (series.getRecentItem() != null) {
            metrics.put("recent-item", series.getRecentItem());
        }
        return new DisplayUnit(series.getIdentifier(), "showcase", "series", metrics);
    }

    /**
     * Only series mode with a history list yields a unit for subviews; every other case returns
     * null.
     */
    protected DisplayUnit getDisplayUnitForSubviews() {
        if (mSeriesMode && mHistoryList != null) {
            return getDisplayUnitForSeries(mHistoryList);
        }
        return null;
    }

    /**
     * A preloaded mDisplayUnits list takes precedence over the catalog, and the range is then
     * applied to that list alone.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        if (mDisplayUnits != null) {
            // The range becomes an index set so the list can be sliced in one call.
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            return BKArrayList.getObjectsAtIndexes(mDisplayUnits, indexes);
        }
        return getDisplayUnitsAtRangeInCatalog(range);
    }

    /**
     * Range version of getDisplayUnitAtIndexForItemList. It checks the flags in the same order and
     * follows the same rule that a presorted array turns off the catalog sort.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(Range range, ArrayList<String> itemIdentifiers) {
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
}
