package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKHashMap;

/**
 * Resolves display units for named collections and showcases. Units held in the in-memory maps
 * take precedence; the CatalogDAO is consulted only when mUsesDatabase is set and a DAO exists,
 * and every lookup yields null when neither source has the unit.
 */
public class StoreCatalog implements StoreCatalogExport {

    private PapyrusCatalog mCatalog;
    private String mDefaultStore;
    private String mDefaultPoints;
    private boolean mLoginRequired;
    private boolean mNeedsNetwork;
    private boolean mNeedsToUpdate;
    protected HashMap<String, StoreProduct> mProducts;
    protected HashMap<String, StoreSeries> mSeries;
    protected HashMap<String, StoreItem> mItems;
    protected HashMap<String, StoreMembership> mMemberships;
    protected HashMap<String, StorePoints> mPoints;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;
    protected HashMap<String, StoreNotification> mNotifications;
    protected HashMap<String, Object> mSubviews;
    protected HashMap<String, Object> mSubcatalogs;
    protected HashMap<String, Object> mCategories;
    protected HashMap<String, Object> mPanes;
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCategorizedShowcases;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String, Object> mPurchases;
    protected HashMap<String, Object> mPromos;
    protected HashMap<String, Object> mReadings;
    protected HashMap<String, Object> mAuxiliary;
    protected HashMap<String, Object> mDisplayUnitCache;
    private String mDefaultLayout;
    private boolean mUsesDatabase;
    private boolean mAdultOnly;
    protected boolean mLocked;
    protected StoreResourceLoader mResourceLoader;
    protected CatalogDAO mCatalogDAO;
    protected CatalogHistory mHistory;

    public String getDataPathWithName(String name) {
        return this.getResourceLoader().getDataPathWithName(name);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String name) {
        DisplayUnit unit = null;

        // Values in mCollections are expected to be lists of unit maps; any other value type fails
        // this cast with a ClassCastException.
        ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>)mCollections.get(name);
        // The index must be non-negative: a negative value passes this bound check and get()
        // throws. An index at or past the end is not an error; with 3 cached units, index 3 falls
        // through to the database lookup.
        if (unitsData != null && index < unitsData.size()) {
            HashMap<String, Object> unitData = unitsData.get(index);
            String unitId = BKHashMap.getStringForKey(unitData, "id");
            // The unit type string is "collection" here and "showcase" for showcase lookups, and
            // the collection name is carried along so the unit records where it came from.
            unit = new DisplayUnit(unitId, "collection", name, unitData);
            // Auxiliary data is attached on every path that returns a unit, whether it came from
            // memory or from the DAO.
            this.appendAuxiliaryForDisplayUnit(unit);
            return unit;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            // Locking on the DAO serializes all queries made through it by catalog lookups, and
            // the auxiliary data is appended before the lock is released.
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, name);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String categoryName) {
        DisplayUnit unit = null;

        // Categorized collections are nested two levels: collection name, then category name, then
        // the list of unit maps.
        HashMap<String, Object> categorizedUnitsData = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedUnitsData != null) {
            ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>)categorizedUnitsData.get(categoryName);
            if (unitsData != null && index < unitsData.size()) {
                HashMap<String, Object> unitData = unitsData.get(index);
                String unitId = BKHashMap.getStringForKey(unitData, "id");
                unit = new DisplayUnit(unitId, "collection", collectionName, unitData);
                this.appendAuxiliaryForDisplayUnit(unit);
                return unit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, categoryName);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> itemIdentifiers) {
        DisplayUnit unit = null;

        // The identifier-filtered variants have no in-memory path. They return null whenever the
        // database is not in use.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, collectionName, categoryName, itemIdentifiers);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, collectionName, categoryName, itemIdentifiers, sortRule);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, collectionName, categoryName, seriesIdentifiers);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, collectionName, categoryName, seriesIdentifiers, sortRule);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String categoryName, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        HashMap<String, Object> categorizedUnitsData = (HashMap<String, Object>) mCategorizedCollections.get(collectionName);
        if (categorizedUnitsData != null) {
            // sortRule is dereferenced only after the categorized collection is found, so a null
            // rule fails here only when cached data exists. With no cached data, it is passed to
            // the DAO unchanged.
            Comparator<HashMap<String, Object>> c = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>) categorizedUnitsData.get(categoryName);
            if (unitsData != null && unitsData.size() > 0) {
                // The sort is in place on the cached category list, so later unsorted index
                // lookups for this category see the order left by the last sort rule applied.
                Collections.sort(unitsData, c);
            }
            // An empty category list skips the sort above and then fails this check, so the lookup
            // continues to the database.
            if (unitsData != null && index < unitsData.size()) {
                HashMap<String, Object> unitData = unitsData.get(index);
                String unitId = BKHashMap.getStringForKey(unitData, "id");
                unit = new DisplayUnit(unitId, "collection", collectionName, unitData);
                this.appendAuxiliaryForDisplayUnit(unit);
                return unit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, collectionName, categoryName, sortRule);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, ArrayList<String> itemIdentifiers) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, collectionName, itemIdentifiers);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, collectionName, itemIdentifiers, sortRule);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, seriesIdentifiers);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, seriesIdentifiers, sortRule);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        // The comparator is built before the collection is looked up, so sortRule must be non-null
        // even when the collection is not cached.
        Comparator<HashMap<String, Object>> c = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        if (unitsData != null && unitsData.size() > 0) {
            // The cached collection list is reordered in place. Later calls to
            // getDisplayUnitAtIndexInCollectionOfName return units in this sorted order rather
            // than the loaded order.
            Collections.sort(unitsData, c);
        }
        // After sorting, the index refers to the sorted position. With three units sorted
        // descending by a key, index 0 is the unit with the largest key.
        if (unitsData != null && index < unitsData.size()) {
            HashMap<String, Object> unitData = unitsData.get(index);
            String unitId = BKHashMap.getStringForKey(unitData, "id");
            unit = new DisplayUnit(unitId, "collection", collectionName, unitData);
            this.appendAuxiliaryForDisplayUnit(unit);
            return unit;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, sortRule);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String name) {
        DisplayUnit unit = null;

        // Showcases use the same lookup order as collections: the cached list first, then the DAO.
        // An out-of-range index behaves the same way.
        ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>)mShowcases.get(name);
        if (unitsData != null && index < unitsData.size()) {
            HashMap<String, Object> unitData = unitsData.get(index);
            String unitId = BKHashMap.getStringForKey(unitData, "id");
            unit = new DisplayUnit(unitId, "showcase", name, unitData);
            this.appendAuxiliaryForDisplayUnit(unit);
            return unit;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, name);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String categoryName) {
        DisplayUnit unit = null;

        // Categorized showcases are nested showcase name, then category name, then the list of
        // unit maps. A missing showcase or category falls through to the DAO.
        HashMap<String, Object> categorizedUnitsData = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
        if (categorizedUnitsData != null) {
            ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>)categorizedUnitsData.get(categoryName);
            if (unitsData != null && index < unitsData.size()) {
                HashMap<String, Object> unitData = unitsData.get(index);
                String unitId = BKHashMap.getStringForKey(unitData, "id");
                unit = new DisplayUnit(unitId, "showcase", showcaseName, unitData);
                this.appendAuxiliaryForDisplayUnit(unit);
                return unit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, categoryName);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    /**
     * The showcase variants filtered by item or series identifiers are served only by the DAO.
     * They return null when the database is not in use or the DAO finds no unit at the index.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName, String categoryName, ArrayList<String> itemIdentifiers) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, showcaseName, categoryName, itemIdentifiers);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String showcaseName, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, showcaseName, categoryName, itemIdentifiers, sortRule);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit unit = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized(mCatalogDAO) {
                unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, showcaseName, categoryName, seriesIdentifiers);
                if (unit != null) {
                    this.appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        return null;
    }

}
