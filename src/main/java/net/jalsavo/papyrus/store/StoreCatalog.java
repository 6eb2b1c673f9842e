package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;
import java.io.InputStream;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import java.util.Iterator;
import java.util.Random;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import android.net.Uri;
import java.io.File;
import java.util.List;
import android.content.SharedPreferences;
import java.util.Date;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * The StoreCatalogExport contract is met by the script* methods further down, which receive plain
 * Java lists and maps that Bridge has already converted from JavaScript values.
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * Backing catalog that supplies the data dictionary, the identifier, version, paths and the
     * resource lookups every other part of this class reads from.
     */
    private PapyrusCatalog mCatalog;
    /**
     * Starts as the constructor's baseStore and is replaced by the catalog's "default-store" value
     * when one exists; it is also the store list used for non-free products that name no stores,
     * and it is handed to the DAO when the database opens.
     */
    private String mDefaultStore;
    /**
     * Set from "default-points" during loading; it stays null when the catalog names none, since
     * the field is never assigned otherwise.
     */
    private String mDefaultPoints;
    /**
     * True only when the catalog's "login-required" value is exactly "yes"; recomputed on every
     * load.
     */
    private boolean mLoginRequired;
    /**
     * Cached from "needs-network" at load time; isNetworkRequired reads a different key live from
     * the dictionary, so the two can disagree.
     */
    private boolean mNeedsNetwork;
    /**
     * Never set by loading; only setNeedsToUpdate changes it, so it starts false for each new
     * instance.
     */
    private boolean mNeedsToUpdate;
    /**
     * Product objects keyed by identifier, filled from the "products" dictionary, from DAO lookups
     * that hit, and from setProduct; a loader pass clears it first.
     */
    protected HashMap<String, StoreProduct> mProducts;
    /**
     * Series keyed by identifier; getSeriesForIdentifier adds DAO hits here, so this map grows as
     * lookups reach the database.
     */
    protected HashMap<String, StoreSeries> mSeries;
    /**
     * Items keyed by identifier; containsItem checks this map before asking the DAO.
     */
    protected HashMap<String, StoreItem> mItems;
    /**
     * Membership objects keyed by plan name, as updateMembershipsWithData uses the dictionary key
     * as the identifier.
     */
    protected HashMap<String, StoreMembership> mMemberships;
    /**
     * Points packages keyed by identifier, from "points" data, DAO hits and setPoints.
     */
    protected HashMap<String, StorePoints> mPoints;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;
    protected HashMap<String, StoreNotification> mNotifications;
    /**
     * Subview name to its raw data map; getSubViewForType scans the "type" entries of these maps.
     */
    protected HashMap<String, Object> mSubviews;
    /**
     * Subcatalog name to its data map, copied with putAll, so the inner maps are the same objects
     * as in the catalog dictionary.
     */
    protected HashMap<String, Object> mSubcatalogs;
    /**
     * Subcatalog name to a list of category data maps; a catalog giving a plain list stores it
     * under "__DEFAULT__".
     */
    protected HashMap<String, Object> mCategories;
    /**
     * Pane set name to a list of unit data maps; the list is a copy of the catalog's own list, but
     * the maps inside are shared with it.
     */
    protected HashMap<String, Object> mPanes;
    /**
     * Pane set name to a map from category name to the unit maps tagged with that category, built
     * by updateCategoryForPanesOfName from each unit's "categories" list.
     */
    protected HashMap<String, Object> mCategorizedPanes;
    /**
     * Banner name to its list of unit maps; mCategorizedBanners holds the same maps grouped by
     * category.
     */
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    /**
     * Showcase name to its list of unit maps; the legacy single "showcase" array lives here under
     * "__DEFAULT__". Sort-rule readers reorder these lists in place.
     */
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCategorizedShowcases;
    /**
     * Collection name to its list of unit maps, with mCategorizedCollections holding the category
     * grouping; both are read before the DAO is tried.
     */
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    /**
     * Type name ("items", "memberships", "points", "series") to a map from object identifier to
     * purchase data, read by the getDisplayUnitForPurchaseOf* methods.
     */
    protected HashMap<String, Object> mPurchases;
    /**
     * Same shape as mPurchases, read by the getDisplayUnitForPromoOf* methods.
     */
    protected HashMap<String, Object> mPromos;
    /**
     * Type name ("items" or "series") to identifier to reading data, read by
     * getDisplayUnitForReadingOf*.
     */
    protected HashMap<String, Object> mReadings;
    /**
     * Type name ("items", "products", "series") to identifier to extra data, read by
     * getDataDictForAuxiliaryOf* before the DAO.
     */
    protected HashMap<String, Object> mAuxiliary;
    /**
     * Identifier to DisplayUnit, filled only by cacheDisplayUnit; getDisplayUnitForIdentifier
     * returns a cached entry before searching any section, and every load empties it.
     */
    protected HashMap<String, Object> mDisplayUnitCache;
    /**
     * From "default-layout", falling back to "showcase-mode"; stays at its previous value when
     * both are absent.
     */
    private String mDefaultLayout;
    /**
     * Gate for every DAO call: even with a DAO present, nothing is sent to it while this is false.
     */
    private boolean mUsesDatabase;
    /**
     * True only for an "adult-only" value of exactly "yes".
     */
    private boolean mAdultOnly;
    /**
     * Plain flag toggled by lock and unlock; nothing in this class checks it before reading or
     * writing.
     */
    protected boolean mLocked;
    /**
     * Created on first use by getResourceLoader and dropped by resetResourceLoader, so callers
     * should go through the getter rather than the field.
     */
    protected StoreResourceLoader mResourceLoader;
    /**
     * Null while the catalog is memory-only; callers test mUsesDatabase and non-null together, and
     * most calls run inside synchronized blocks on this object so concurrent threads don't
     * interleave their queries.
     */
    protected CatalogDAO mCatalogDAO;
    /**
     * Created lazily by getHistory with this catalog as its owner.
     */
    protected CatalogHistory mHistory;

    /**
     * The loader is created here on first use if resetResourceLoader has cleared it, so this call
     * can allocate.
     */
    public String getDataPathWithName(String name) {
        return this.getResourceLoader().getDataPathWithName(name);
    }

    /**
     * Index is zero-based into the stored list for the collection; a missing collection or an
     * index at or beyond its size falls through to the DAO. Example: with 3 entries in memory,
     * index 2 returns the third entry and index 3 asks the DAO. A negative index is not checked
     * and reaches ArrayList.get, so callers must pass 0 or more.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String name) {
        DisplayUnit unit = null;

        ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>)mCollections.get(name);
        if (unitsData != null && index < unitsData.size()) {
            HashMap<String, Object> unitData = unitsData.get(index);
            // The unit's identifier is the entry's "id" value, and the unit records "collection"
            // and the collection name so later code can tell which section produced it.
            String unitId = BKHashMap.getStringForKey(unitData, "id");
            unit = new DisplayUnit(unitId, "collection", name, unitData);
            // Data from the unit named by the entry's "auxiliary" key, if any, is merged in before
            // the unit is returned.
            this.appendAuxiliaryForDisplayUnit(unit);
            return unit;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            // Holding the DAO's monitor keeps this query from running at the same time as another
            // thread's DAO call made through this class.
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

    /**
     * Reads the per-category lists that updateCategoryForCollectionOfName built from each entry's
     * "categories" list; a missing collection, missing category or out-of-range index all go to
     * the DAO with the same three arguments.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String categoryName) {
        DisplayUnit unit = null;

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

    /**
     * Filtering by item identifiers exists only in the DAO, so a memory-only catalog gets null
     * here even when the collection is loaded in memory.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> itemIdentifiers) {
        DisplayUnit unit = null;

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

    /**
     * Both the item filter and the sort rule are applied by the DAO; the in-memory lists are
     * neither read nor reordered.
     */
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

    /**
     * Series filtering is done by the DAO alone; null comes back when the database is off or the
     * DAO finds nothing at that index.
     */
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

    /**
     * The DAO applies the series filter and the sort rule together; the returned unit still gets
     * its auxiliary merge here.
     */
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

    /**
     * The stored category list is sorted in place, so later index or range reads without a sort
     * rule see this order too. Example with key "title", ascending: entries titled "b", "a", "c"
     * become "a", "b", "c", and index 0 returns the "a" entry.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String categoryName, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        HashMap<String, Object> categorizedUnitsData = (HashMap<String, Object>) mCategorizedCollections.get(collectionName);
        if (categorizedUnitsData != null) {
            // The comparator is built from the rule's sortKey and sortOrder before the list is
            // looked up; sortRule must be non-null, as its fields are read unconditionally.
            Comparator<HashMap<String, Object>> c = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>) categorizedUnitsData.get(categoryName);
            if (unitsData != null && unitsData.size() > 0) {
                Collections.sort(unitsData, c);
            }
            // The index is read from the list after sorting, so the same index can name a
            // different entry than it did before this call.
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

    /**
     * The DAO alone filters by item identifiers; memory-only catalogs always get null.
     */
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

    /**
     * Item filter and sort rule both go to the DAO; nothing in mCollections is touched.
     */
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

    /**
     * Series filtering without a category is answered only by the DAO.
     */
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

    /**
     * Series filter plus sort rule, answered by the DAO; the unit it returns gets auxiliary data
     * merged before it is handed back.
     */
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

    /**
     * Sorts the whole stored collection in place before reading the index, so the order persists
     * for later calls on the same collection. With a RANDOM rule each call builds a fresh
     * comparator with fresh keys, so two calls can see different orders.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
        DisplayUnit unit = null;

        Comparator<HashMap<String, Object>> c = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String, Object>> unitsData = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        if (unitsData != null && unitsData.size() > 0) {
            Collections.sort(unitsData, c);
        }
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

    /**
     * Showcase counterpart of the collection index lookup: the unit is typed "showcase" and named
     * after the showcase; a miss or out-of-range index goes to the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String name) {
        DisplayUnit unit = null;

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

    /**
     * Reads the category grouping built by updateCategoryForShowcaseOfName; the unit keeps the
     * showcase name, not the category, as its section name.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String categoryName) {
        DisplayUnit unit = null;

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
     * Item-identifier filtering for a showcase category exists only in the DAO.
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

    /**
     * Category, item filter and sort rule are all handled by the DAO; returns null when the
     * database is off.
     */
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

    /**
     * Series filtering for a showcase category is answered only by the DAO.
     */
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

    /**
     * A DisplayUnit placed at the specified index in the specified showcase
     * whose items in the specified category have one of the specified series identifiers
     * and are arranged in the specified sort order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // The stored showcase lists are never consulted here; without a database or with a
            // null DAO the method returns null straight away.
            synchronized (mCatalogDAO) {
                DisplayUnit dunit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, showcaseName, categoryName, seriesIdentifiers, sortRule);
                if (dunit != null) {
                    appendAuxiliaryForDisplayUnit(dunit);
                    return dunit;
                }
            }
        }

        return null;
    }

    /**
     * A DisplayUnit placed at the specified index in the specified showcase
     * whose items are of the specified category
     * and are arranged in the specified sort order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String categoryName, CatalogSortRule sortRule) {

        // Try local memory (categorized)
        HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)(mCategorizedShowcases.get(showcaseName));
        // A showcase present in the categorized map but lacking the category yields a null list,
        // which skips sorting and falls through to the DAO.
        if (categorizedShowcase != null) {
            // sortRule must be non-null because its fields are read to build the comparator.
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<Object> unit_list = (ArrayList<Object>)(categorizedShowcase.get(categoryName));
            // Sorting runs only for a non-empty list and a non-null comparator;
            // getComparatorForSortKey returns null for an order outside its branches, which leaves
            // the stored order as it was.
            if ((unit_list != null) && (unit_list.size() > 0) && (comparator != null)) {
                // Raw casts let the Object-typed list be sorted with the map comparator; every
                // element is expected to be a HashMap.
                Collections.sort((ArrayList)unit_list, (Comparator)comparator);
            }

            // The index is applied after sorting, so it addresses the newly sorted order.
            if ((unit_list != null) && (index < unit_list.size())) {
                HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(index));
                String itemId = BKHashMap.getStringForKey(storeItem, "id");
                DisplayUnit dunit = new DisplayUnit(itemId, "showcase", showcaseName, storeItem);
                appendAuxiliaryForDisplayUnit(dunit);
                return dunit;
            }
        }

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit dunit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, showcaseName, categoryName, sortRule);
                if (dunit != null) {
                    appendAuxiliaryForDisplayUnit(dunit);
                    return dunit;
                }
            }
        }

        return null;
    }

    /**
     * A DisplayUnit placed at the specified index in the specified showcase
     * for the specified set of items.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String showcaseName, ArrayList<String> itemIdentifiers) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // The item-identifier filter is applied by the DAO alone.
            synchronized (mCatalogDAO) {
                DisplayUnit dunit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, showcaseName, itemIdentifiers);
                if (dunit != null) {
                    appendAuxiliaryForDisplayUnit(dunit);
                    return dunit;
                }
            }
        }

        return null;
    }

    /**
     * A DisplayUnit placed at the specified index in the specified showcase
     * for the specified set of items and arranged in the specified order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String showcaseName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Item filter and sort rule for a whole showcase, answered by the DAO.
            synchronized (mCatalogDAO) {
                DisplayUnit dunit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, showcaseName, itemIdentifiers, sortRule);
                if (dunit != null) {
                    appendAuxiliaryForDisplayUnit(dunit);
                    return dunit;
                }
            }
        }

        return null;
    }

    /**
     * A DisplayUnit placed at the specified index in the specified showcase
     * whose items have one of the specified series identifiers.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, ArrayList<String> seriesIdentifiers) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Series filter for a whole showcase, answered by the DAO; null without a database.
            synchronized (mCatalogDAO) {
                DisplayUnit dunit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, showcaseName, seriesIdentifiers);
                if (dunit != null) {
                    appendAuxiliaryForDisplayUnit(dunit);
                    return dunit;
                }
            }
        }

        return null;
    }

    /**
     * A DisplayUnit placed at the specified index in the specified showcase
     * whose items have one of the specified series identifiers and are arranged in the specified sort order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Series filter plus sort rule, answered by the DAO; the returned unit gets its
            // auxiliary merge.
            synchronized (mCatalogDAO) {
                DisplayUnit dunit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, showcaseName, seriesIdentifiers, sortRule);
                if (dunit != null) {
                    appendAuxiliaryForDisplayUnit(dunit);
                    return dunit;
                }
            }
        }

        return null;
    }

    /**
     * A DisplayUnit placed at the specified index in the specified showcase
     * and arranged in the specified sort order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, CatalogSortRule sortRule) {

        // Try local memory
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        // The showcase list is sorted in place, so a later unsorted read of the same showcase sees
        // this order.
        ArrayList<Object> unit_list = (ArrayList<Object>)(mShowcases.get(showcaseName));
        if ((unit_list != null) && (unit_list.size() > 0) && (comparator != null)) {
            Collections.sort((ArrayList)unit_list, (Comparator)comparator);
        }

        // Index is checked after sorting; an index at or beyond the size sends the query to the
        // DAO with the same rule.
        if ((unit_list != null) && (index < unit_list.size())) {
            HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(index));
            String itemId = BKHashMap.getStringForKey(storeItem, "id");
            DisplayUnit dunit = new DisplayUnit(itemId, "showcase", showcaseName, storeItem);
            appendAuxiliaryForDisplayUnit(dunit);
            return dunit;
        }

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit dunit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, showcaseName, sortRule);
                if (dunit != null) {
                    appendAuxiliaryForDisplayUnit(dunit);
                    return dunit;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName) {

        // Try local memory
        ArrayList<Object> unit_list = (ArrayList<Object>)(mCollections.get(collectionName));
        // The range must start inside the list; a location at or past the end (or a missing
        // collection) sends the whole request to the DAO. Only the end is clipped, so a range
        // running off the end returns fewer units rather than failing.
        if ((unit_list != null) && (range.location < unit_list.size())) {
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            // Example: location 2, length 5 on a 4-entry list gives endIndex min(7, 4) = 4, so
            // units 2 and 3 are returned. The sum is taken on the Range values before the int
            // cast.
            int endIndex = Math.min((int)(range.location + range.length), unit_list.size());
            for (int i=(int)range.location; i<endIndex; i++) {
                HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(i));
                String itemId = BKHashMap.getStringForKey(storeItem, "id");
                DisplayUnit dunit = new DisplayUnit(itemId, "collection", collectionName, storeItem);
                appendAuxiliaryForDisplayUnit(dunit);
                units.add(dunit);
            }
            return units;
        }

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                // The DAO's own list is returned after each unit in it has had auxiliary data
                // merged; null means the DAO had nothing for this range.
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * whose items have the specified category.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(Range range, String collectionName, String categoryName) {

        // Try local memory (categorized)
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)(mCategorizedCollections.get(collectionName));
        // Slices the category's list exactly as the uncategorized variant slices the whole
        // collection, clipping the end to the list size.
        if (categorizedCollection != null) {
            ArrayList<Object> unit_list = (ArrayList<Object>)(categorizedCollection.get(categoryName));
            if ((unit_list != null) && (range.location < unit_list.size())) {
                ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
                int endIndex = Math.min((int)(range.location + range.length), unit_list.size());
                for (int i=(int)range.location; i<endIndex; i++) {
                    HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(i));
                    String itemId = BKHashMap.getStringForKey(storeItem, "id");
                    DisplayUnit dunit = new DisplayUnit(itemId, "collection", collectionName, storeItem);
                    appendAuxiliaryForDisplayUnit(dunit);
                    units.add(dunit);
                }
                return units;
            }
        }

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, categoryName);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * whose items in the specified category have one of the specified item identifiers.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(Range range, String collectionName, String categoryName, ArrayList<String> itemIdentifiers) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Range, category and item-identifier filters are resolved by the DAO; no in-memory
            // path exists for them.
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, categoryName, itemIdentifiers);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * whose items in the specified category have one of the specified item identifiers,
     * and which are arranged in the specified sort order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String collectionName, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // The DAO resolves the filters and sort rule and supplies the slice; each unit then
            // gets its auxiliary merge.
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, categoryName, itemIdentifiers, sortRule);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * whose items in the specified category have one of the specified series identifiers.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Series filter within a collection category, answered by the DAO alone.
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, collectionName, categoryName, seriesIdentifiers);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * whose items in the specified category have one of the specified series identifiers,
     * and which are arranged in the specified sort order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Series filter, category and sort rule for a range, all resolved by the DAO.
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, collectionName, categoryName, seriesIdentifiers, sortRule);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * whose items are of the specified category and arranged in the specified sort order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String collectionName, String categoryName, CatalogSortRule sortRule) {

        // Try local memory (categorized)
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)(mCategorizedCollections.get(collectionName));
        // Sorts the category list in place and then slices it; the sort is skipped only for a null
        // or empty list, so sortRule must be non-null.
        if (categorizedCollection != null) {
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<Object> unit_list = (ArrayList<Object>)(categorizedCollection.get(categoryName));
            if ((unit_list != null) && (unit_list.size() > 0)) {
                Collections.sort((ArrayList)unit_list, (Comparator)comparator);
            }

            // After the in-place sort, location must still fall inside the list for the memory
            // path to answer.
            if ((unit_list != null) && (range.location < unit_list.size())) {
                ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
                int endIndex = Math.min((int)(range.location + range.length), unit_list.size());
                for (int i=(int)range.location; i<endIndex; i++) {
                    HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(i));
                    String itemId = BKHashMap.getStringForKey(storeItem, "id");
                    DisplayUnit dunit = new DisplayUnit(itemId, "collection", collectionName, storeItem);
                    appendAuxiliaryForDisplayUnit(dunit);
                    units.add(dunit);
                }
                return units;
            }
        }

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, categoryName, sortRule);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * for the specified set of items.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String collectionName, ArrayList<String> itemIdentifiers) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // A range of a collection restricted to given item identifiers, answered only by the
            // DAO.
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, collectionName, itemIdentifiers);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * for the specified set of items arranged in the specified sort order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Item filter and sort rule over a range, answered by the DAO.
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, collectionName, itemIdentifiers, sortRule);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * The array of DisplayUnit at the specified range in the specified collection
     * whose items have one of the specified series identifiers.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName, ArrayList<String> seriesIdentifiers) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Series filter over a range, answered by the DAO; memory-only catalogs get null.
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, collectionName, seriesIdentifiers);
                if (units != null) {
                    for (DisplayUnit dunit : units) {
                        appendAuxiliaryForDisplayUnit(dunit);
                    }
                    return units;
                }
            }
        }

        return null;
    }

    /**
     * Series filter and sort rule over a range; no in-memory data is consulted.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, seriesIdentifiers, sortRule);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the stored collection in place, then slices it; the DAO is tried only when the
     * collection is absent from memory or the location lies past its end.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, CatalogSortRule sortRule) {
        Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String,Object>> collection = (ArrayList<HashMap<String,Object>>)mCollections.get(collectionName);
        if (collection != null && collection.size() > 0) {
            Collections.sort(collection, comparator);
        }
        if (collection != null && (range.location < collection.size())) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // Example: location 0, length 10 on 6 entries gives endIndex 6, returning all six
            // sorted entries.
            int endIndex = Math.min((int)(range.location + range.length), collection.size());
            for (int index = (int)range.location; index < endIndex; ++index) {
                HashMap<String,Object> item = collection.get(index);
                String identifier = BKHashMap.getStringForKey(item, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, item);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        } else {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, sortRule);
                    if (result != null) {
                        for (DisplayUnit displayUnit : result) {
                            appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Showcase range read: same slicing rules as collections, with units typed "showcase".
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName) {
        ArrayList<HashMap<String,Object>> showcase = (ArrayList<HashMap<String,Object>>)mShowcases.get(showcaseName);
        if (showcase != null && (range.location < showcase.size())) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            int endIndex = Math.min((int) (range.location + range.length), showcase.size());
            for (int index = (int) range.location; index < endIndex; ++index) {
                HashMap<String,Object> item = showcase.get(index);
                String identifier = BKHashMap.getStringForKey(item, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, item);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        } else {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
                    if (result != null) {
                        for (DisplayUnit displayUnit : result) {
                            appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Category slice of a showcase; the DAO is tried when either the showcase's grouping or the
     * category is missing, or the location lies past the end.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String categoryName) {
        HashMap<String,Object> categories = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
        if (categories != null) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) categories.get(categoryName);
            if (showcase != null && (range.location < showcase.size())) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
                int endIndex = Math.min((int) (range.location + range.length), showcase.size());
                for (int index = (int) range.location; index < endIndex; ++index) {
                    HashMap<String, Object> item = showcase.get(index);
                    String identifier = BKHashMap.getStringForKey(item, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, item);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, categoryName);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Showcase category filtered by item identifiers, answered by the DAO alone.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range range, String showcaseName, String categoryName, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, showcaseName, categoryName, itemIdentifiers);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Showcase category with an item filter and a sort rule, resolved by the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String showcaseName, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, showcaseName, categoryName, itemIdentifiers, sortRule);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Showcase category filtered by series identifiers, resolved by the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, showcaseName, categoryName, seriesIdentifiers);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Showcase category with series filter and sort rule, resolved by the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, showcaseName, categoryName, seriesIdentifiers, sortRule);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the stored category list in place when a comparator exists, then slices; with a null
     * comparator the list keeps its stored order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String categoryName, CatalogSortRule sortRule) {
        HashMap<String,Object> categories = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
        if (categories != null) {
            Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) categories.get(categoryName);
            if (showcase != null && showcase.size() > 0 && comparator != null) {
                Collections.sort(showcase, comparator);
            }
            if (showcase != null && (range.location < showcase.size())) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
                int endIndex = Math.min((int) (range.location + range.length), showcase.size());
                for (int index = (int) range.location; index < endIndex; ++index) {
                    HashMap<String, Object> item = showcase.get(index);
                    String identifier = BKHashMap.getStringForKey(item, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, item);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, categoryName, sortRule);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Showcase range filtered by item identifiers; only the DAO can answer.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(Range range, String showcaseName, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, showcaseName, itemIdentifiers);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Showcase range with item filter and sort rule; only the DAO can answer.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(Range range, String showcaseName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, showcaseName, itemIdentifiers, sortRule);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Showcase range filtered by series identifiers; only the DAO can answer.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, seriesIdentifiers);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Showcase range with series filter and sort rule; only the DAO can answer.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, seriesIdentifiers, sortRule);
                if (result != null) {
                    for (DisplayUnit displayUnit : result) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the stored showcase in place when the comparator is non-null, then slices; the sorted
     * order persists for later reads.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, CatalogSortRule sortRule) {
        Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String,Object>> showcase = (ArrayList<HashMap<String,Object>>)mShowcases.get(showcaseName);
        if (showcase != null && showcase.size() > 0 && comparator != null) {
            Collections.sort(showcase, comparator);
        }
        if (showcase != null && range.location < showcase.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            int endIndex = Math.min((int) (range.location + range.length), showcase.size());
            for (int index = (int) range.location; index < endIndex; ++index) {
                HashMap<String,Object> item = showcase.get(index);
                String identifier = BKHashMap.getStringForKey(item, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, item);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        } else {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, sortRule);
                    if (result != null) {
                        for (DisplayUnit displayUnit : result) {
                            appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Presence of the in-memory list decides the source: a loaded but empty collection returns 0
     * without asking the DAO. The DAO count is used only when it differs from BaseKit.NotFound;
     * otherwise, and when there is no database, the result is 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName) {
        ArrayList<Object> collection = (ArrayList<Object>)mCollections.get(collectionName);
        if (collection != null) {
            return collection.size();
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    /**
     * The DAO's answer is accepted when it is zero or more, so any negative result is treated like
     * a missing count and becomes 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName) {
        HashMap<String,Object> collectionCategories = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        if (collectionCategories != null) {
            ArrayList<Object> collection = (ArrayList<Object>)collectionCategories.get(categoryName);
            if (collection != null) {
                return collection.size();
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
                if (count >= 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    /**
     * Counts only through the DAO; without a database 0 comes back, which callers can't tell apart
     * from an empty result.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, itemIdentifiers);
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    /**
     * The rank argument is passed through to the DAO unchanged; memory holds no per-rank data, so
     * there is no in-memory path.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(final String collectionName, final String categoryName, final String rank, final ArrayList<String> entityIdentifiers) {
        // Reading the field into a local lets the null test and the lock use the same reference
        // even if another thread changes the field.
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, rank, entityIdentifiers);
                // 2147483646 comes back from the DAO in place of a count
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Series-filtered category count with a rank, from the DAO only; 0 when the DAO reports
     * BaseKit.NotFound.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(final String collectionName, final String categoryName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, rank, seriesIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Item-filtered collection count with a rank, answered by the DAO; 0 when it reports
     * BaseKit.NotFound or the database is off.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(final String collectionName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(collectionName, rank, entityIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Series-filtered collection count with a rank, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(final String collectionName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, rank, seriesIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Series-filtered category count without a rank, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(final String collectionName, final String categoryName, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, seriesIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Item-filtered collection count, from the DAO only; 0 stands for both "none" and "not found".
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(final String collectionName, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(collectionName, entityIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Series-filtered collection count, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(final String collectionName, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, seriesIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Item-filtered showcase category count with a rank, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(final String showcaseName, final String categoryName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName, categoryName, rank, entityIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Series-filtered showcase category count with a rank, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(final String showcaseName, final String categoryName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, categoryName, rank, seriesIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Item-filtered showcase category count, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(final String showcaseName, final String categoryName, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName, categoryName, entityIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Series-filtered showcase category count, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(final String showcaseName, final String categoryName, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, categoryName, seriesIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Item-filtered showcase count with a rank, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(final String showcaseName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, rank, entityIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Series-filtered showcase count with a rank, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(final String showcaseName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, rank, seriesIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Item-filtered showcase count, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(final String showcaseName, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, entityIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Series-filtered showcase count, from the DAO only.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(final String showcaseName, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = mCatalogDAO;
        if (mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, seriesIdentifiers);
                if (result != BaseKit.NotFound) {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * A showcase loaded in memory, even an empty one, is counted from its list; otherwise a DAO
     * count of zero or more is used, and anything else gives 0. updateCategoryForShowcaseOfName
     * relies on this count to walk the list.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(final String showcaseName) {
        final ArrayList<String> list = (ArrayList<String>)this.mShowcases.get(showcaseName);
        if (list != null) {
            return list.size();
        }
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final int n = this.mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
                if (n >= 0) {
                    return n;
                }
            }
        }
        return 0;
    }

    /**
     * Counts the category's list inside the showcase grouping; a missing grouping or category asks
     * the DAO, whose negative answers become 0.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(final String showcaseName, final String categoryName) {
        final HashMap<String, ArrayList<String>> collections = (HashMap<String, ArrayList<String>>)this.mCategorizedShowcases.get(showcaseName);
        if (collections != null) {
            final ArrayList<String> list = collections.get(categoryName);
            if (list != null) {
                return list.size();
            }
        }
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final int n = this.mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
                if (n >= 0) {
                    return n;
                }
            }
        }
        return 0;
    }

    /**
     * Image loading, and any caching of it, is handled by the resource loader created on demand.
     */
    public PapyrusImage getResourceImageNamed(final String name) {
        return this.getResourceLoader().loadImageNamed(name);
    }

    /**
     * Resolves a resource file path through the resource loader; the loader decides where it
     * looks.
     */
    public String getResourcePathWithName(final String itemName) {
        return this.getResourceLoader().getResourcePathWithName(itemName);
    }

    /**
     * Returns null when the name cannot be resolved to a path; nothing here closes the returned
     * stream.
     */
    public InputStream getResourceStreamWithName(final String itemName) {
        final PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        final String resourcePathWithName = resourceLoader.getResourcePathWithName(itemName);
        if (resourcePathWithName != null) {
            return resourceLoader.getStreamWithContentsOfFile(resourcePathWithName);
        }
        return null;
    }

    /**
     * Two-name form of the data path lookup, forwarded to the resource loader as given.
     */
    public String getDataPathWithName(final String dataName, final String jsonName) {
        return this.getResourceLoader().getDataPathWithName(dataName, jsonName);
    }

    /**
     * The cache flag is passed to the loader, which decides whether the image is kept.
     */
    public PapyrusImage getResourceImageNamed(final String name, final boolean cache) {
        return this.getResourceLoader().loadImageNamed(name, cache);
    }

    /**
     * The second argument is forwarded to the loader along with the name; getBgmURL passes a
     * folder name in this position.
     */
    public String getResourcePathWithName(final String name, final String extension) {
        return this.getResourceLoader().getResourcePathWithName(name, extension);
    }

    /**
     * Same as the one-argument stream lookup but resolves the path with the second argument; null
     * when no path is found.
     */
    public InputStream getResourceStreamWithName(final String name, final String extension) {
        final PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        final String resourcePathWithName = resourceLoader.getResourcePathWithName(name, extension);
        if (resourcePathWithName != null) {
            return resourceLoader.getStreamWithContentsOfFile(resourcePathWithName);
        }
        return null;
    }

    /**
     * Index lookup in a collection category filtered by item identifiers and a rank, answered by
     * the DAO; the unit gets its auxiliary merge.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(final int index, final String collectionName, final String categoryName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, collectionName, categoryName, rank, entityIdentifiers);
                if (displayUnit != null) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Adds a sort rule to the ranked, item-filtered category lookup; the DAO does all of the
     * filtering and ordering.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(final int index, final String collectionName, final String categoryName, final String rank, final ArrayList<String> entityIdentifiers, final CatalogSortRule sortRule) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, collectionName, categoryName, rank, entityIdentifiers, sortRule);
                if (displayUnit != null) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Ranked, series-filtered category index lookup, answered by the DAO only.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(final int index, final String collectionName, final String categoryName, final String rank, final ArrayList<String> seriesIdentifiers) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, collectionName, categoryName, rank, seriesIdentifiers);
                if (displayUnit != null) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Ranked, series-filtered category index lookup with a sort rule, answered by the DAO only.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(final int index, final String collectionName, final String categoryName, final String rank, final ArrayList<String> seriesIdentifiers, final CatalogSortRule sortRule) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                final DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, collectionName, categoryName, rank, seriesIdentifiers, sortRule);
                if (displayUnit != null) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Ranked, item-filtered collection index lookup; null without a database.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(final int index, final String collectionName, final String rank, final ArrayList<String> entityIdentifiers) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, collectionName, rank, entityIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Ranked, item-filtered collection index lookup with a sort rule, answered by the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(final int index, final String collectionName, final String rank, final ArrayList<String> entityIdentifiers, final CatalogSortRule sortRule) {
        final CatalogDAO catalogDAO = this.mCatalogDAO;
        if (this.mUsesDatabase && catalogDAO != null) {
            synchronized (catalogDAO) {
                DisplayUnit displayUnit = this.mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, collectionName, rank, entityIdentifiers, sortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    
    //
    // Returns an array of DisplayUnits of the given demand within a range in a collection of a category.
    //
    // Arguments:
    //  aRange: the range to fetch
    //  aDemandName: the name of demand
    //  aCollectionName: the name of collection
    //  aSubjectCategoryName: the name of category
    //  anItemIdentifiers: a list of Item identifiers
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(Range aRange, String aDemandName, String aCollectionName, String aSubjectCategoryName, ArrayList<String> anItemIdentifiers)
	{
		// No in-memory list is kept per demand name, so the DAO is the only source; when it
		// returns null or the database is off the method returns null.
		ArrayList<DisplayUnit> displayUnits;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(aRange, aDemandName, aCollectionName, aSubjectCategoryName, anItemIdentifiers);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }
		return null;
	}

    //
    // Returns an array of DisplayUnits of the given demand within a range in a collection of a category.
    //
    // Arguments:
    //  aSortRule: the sorting rule to apply
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(Range aRange, String aDemandName, String aCollectionName, String aSubjectCategoryName, ArrayList<String> anItemIdentifiers, CatalogSortRule aSortRule)
	{
		// Sorted counterpart of the demand-and-item range query; the DAO orders the units and each
		// one gets its auxiliary merge before return.
		ArrayList<DisplayUnit> displayUnits;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(aRange, aDemandName, aCollectionName, aSubjectCategoryName, anItemIdentifiers, aSortRule);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }		
		return null;
	}

	
	
    //
    // Returns an array of DisplayUnits of the given demand and given series within a range.
    //
    // Arguments:
    //  aRange: the range to fetch
    //  aDemandName: the name of demand
    //  aCollectionName: the name of collection
    //  aSubjectCategoryName: the name of category
    //  aSeriesIdentifiers: a list of Series identifiers
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range aRange, String aDemandName, String aCollectionName, String aSubjectCategoryName, ArrayList<String> aSeriesIdentifiers)
	{
		// The DAO filters by demand, collection, category and series; each returned unit gets its
		// auxiliary merge.
		ArrayList<DisplayUnit> displayUnits;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(aRange, aDemandName, aCollectionName, aSubjectCategoryName, aSeriesIdentifiers);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }
		return null;
	}


    //
    // Returns an array of DisplayUnits of the given demand and given series within a range.
    //
    // Arguments:
    //  aSortRule: the sorting rule to apply
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range aRange, String aDemandName, String aCollectionName, String aSubjectCategoryName, ArrayList<String> aSeriesIdentifiers, CatalogSortRule aSortRule)
	{
		// Adds the sort rule to the demand-and-series category range; null without a database or
		// when the DAO finds nothing.
		ArrayList<DisplayUnit> displayUnits;

		if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(aRange, aDemandName, aCollectionName, aSubjectCategoryName, aSeriesIdentifiers, aSortRule);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }
		return null;
	}

	
    //
    // Returns an array of DisplayUnits of the given demand within a range in a collection.
    //
    // Arguments:
    //  aRange: the range to fetch
    //  aDemandName: the name of demand
    //  aCollectionName: the name of collection
    //  anItemIdentifiers: a list of Item identifiers
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range aRange, String aDemandName, String aCollectionName, ArrayList<String> anItemIdentifiers)
	{
		// Demand-and-item range across the whole collection; answered by the DAO only.
		ArrayList<DisplayUnit> displayUnits;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(aRange, aDemandName, aCollectionName, anItemIdentifiers);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }
		return null;
	}


    //
    // Returns an array of DisplayUnits of the given demand within a range in a collection.
    //
    // Arguments:
    //  aRange: the range to fetch
    //  aDemandName: the name of demand
    //  aCollectionName: the name of collection
    //  anItemIdentifiers: a list of Item identifiers
    //  aSortRule: the sorting rule to apply
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range aRange, String aDemandName, String aCollectionName, ArrayList<String> anItemIdentifiers, CatalogSortRule aSortRule)
	{
		// Demand-and-item range with a sort rule; the DAO both filters and orders.
		ArrayList<DisplayUnit> displayUnits;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
			    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(aRange, aDemandName, aCollectionName, anItemIdentifiers, aSortRule);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }
		return null;
	}


    //
    // Returns an array of DisplayUnits of the given demand and given series within a range.
    //
    // Arguments:
    //  aRange: the range to fetch
    //  aDemandName: the name of demand
    //  aCollectionName: the name of collection
    //  aSeriesIdentifiers: a list of Series identifiers
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range aRange, String aDemandName, String aCollectionName, ArrayList<String> aSeriesIdentifiers)
	{
		// Demand-and-series range across a collection; answered by the DAO only.
		ArrayList<DisplayUnit> displayUnits;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(aRange, aDemandName, aCollectionName, aSeriesIdentifiers);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }
		return null;
	}

	
    //
    // Returns an array of DisplayUnits of the given demand and given series within a range.
    //
    // Arguments:
    //  aSortRule: the sorting rule to apply
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range aRange, String aDemandName, String aCollectionName, ArrayList<String> aSeriesIdentifiers, CatalogSortRule aSortRule)
	{
		// Demand-and-series range with a sort rule; the DAO both filters and orders.
		ArrayList<DisplayUnit> displayUnits;

		if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(aRange, aDemandName, aCollectionName, aSeriesIdentifiers, aSortRule);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }
        }
		return null;
	}

	
    //
    // Returns an array of DisplayUnits of the given demand within a range in a showcase of given category.
    //
    // Arguments:
    //  aRange: the range to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  aSubjectCategoryName: the name of category
    //  anItemIdentifiers: a list of Item identifiers
    //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range aRange, String aDemandName, String aShowcaseName, String aSubjectCategoryName, ArrayList<String> anItemIdentifiers)
	{
		// Demand-and-item range in a showcase category; the DAO is the only source.
		ArrayList<DisplayUnit> displayUnits;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(aRange, aDemandName, aShowcaseName, aSubjectCategoryName, anItemIdentifiers);
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }
		return null;
	}


    //
    // Returns a DisplayUnit of the given demand and given series at index in a collection.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aCollectionName: the name of collection
    //  aSeriesIdentifiers: a list of Series identifiers
    //

	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int anIndex, String aDemandName, String aCollectionName, ArrayList<String> aSeriesIdentifiers)
	{
		// Single-unit form of the demand-and-series collection query; the index is interpreted by
		// the DAO.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(anIndex, aDemandName, aCollectionName, aSeriesIdentifiers);
                if (displayUnit != null) {
            		appendAuxiliaryForDisplayUnit(displayUnit);
				    return displayUnit;
                }
            }			
        }
		return null;
	}

	
    //
    // Returns a DisplayUnit of the given demand and given series at index in a collection.
    //
    // Arguments:
    //  aSortRule: the sorting rule to apply
    //

	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int anIndex, String aDemandName, String aCollectionName, ArrayList<String> aSeriesIdentifiers, CatalogSortRule aSortRule)
	{
		// Single unit at an index under a sort rule, with demand and series filters, resolved by
		// the DAO.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(anIndex, aDemandName, aCollectionName, aSeriesIdentifiers, aSortRule);
                if (displayUnit != null) {
            		appendAuxiliaryForDisplayUnit(displayUnit);
				    return displayUnit;
                }
            }			
        }
		return null;
	}


    //
    // Returns a DisplayUnit of the given demand at index in a showcase of given category.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  aSubjectCategoryName: the name of category
    //  anItemIdentifiers: a list of Item identifiers
    //

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int anIndex, String aDemandName, String aShowcaseName, String aSubjectCategoryName, ArrayList<String> anItemIdentifiers)
	{
		// Single unit from a showcase category filtered by demand and items; DAO only.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(anIndex, aDemandName, aShowcaseName, aSubjectCategoryName, anItemIdentifiers);
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	return displayUnit;
                }
            }			
        }
		return null;
	}

	
    //
    // Returns a DisplayUnit of the given demand at index in a showcase of given category.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  aSubjectCategoryName: the name of category
    //  anItemIdentifiers: a list of Item identifiers
    //  aSortRule: the sort rule to apply
    //

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int anIndex, String aDemandName, String aShowcaseName, String aSubjectCategoryName, ArrayList<String> anItemIdentifiers, CatalogSortRule aSortRule)
	{
		// Single unit from a showcase category with demand, item filter and sort rule; DAO only.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(anIndex, aDemandName, aShowcaseName, aSubjectCategoryName, anItemIdentifiers, aSortRule);
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	return displayUnit;
                }
            }			
        }
		return null;
	}


    //
    // Returns a DisplayUnit of the given demand and given series at index in a showcase of given category.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  aSubjectCategoryName: the name of category
    //  aSeriesIdentifiers: a list of Series identifiers
    //

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int anIndex, String aDemandName, String aShowcaseName, String aSubjectCategoryName, ArrayList<String> aSeriesIdentifiers)
	{
		// Single unit from a showcase category filtered by demand and series; DAO only.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(anIndex, aDemandName, aShowcaseName, aSubjectCategoryName, aSeriesIdentifiers);
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	return displayUnit;
                }
            }			
        }
		return null;
	}

	
    //
    // Returns a DisplayUnit of the given demand and given series at index in a showcase of given category.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  aSubjectCategoryName: the name of category
    //  aSeriesIdentifiers: a list of Series identifiers
    //  aSortRule: the sort rule to apply
    //

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int anIndex, String aDemandName, String aShowcaseName, String aSubjectCategoryName, ArrayList<String> aSeriesIdentifiers, CatalogSortRule aSortRule)
	{
		// Single unit from a showcase category with demand, series filter and sort rule; DAO only.
		DisplayUnit displayUnit;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(anIndex, aDemandName, aShowcaseName, aSubjectCategoryName, aSeriesIdentifiers, aSortRule);
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	return displayUnit;
                }
            }
        }
		return null;
	}


    //
    // Returns a DisplayUnit of the given demand at index in a showcase.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  anItemIdentifiers: a list of Item identifiers
    //

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int anIndex, String aDemandName, String aShowcaseName, ArrayList<String> anItemIdentifiers)
	{
		// Single unit from a showcase filtered by demand and items; DAO only.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(anIndex, aDemandName, aShowcaseName, anItemIdentifiers);
                if (displayUnit != null) {
            		appendAuxiliaryForDisplayUnit(displayUnit);
				    return displayUnit;
                }
            }
        }
		return null;
	}

	
    //
    // Returns a DisplayUnit of the given demand at index in a showcase.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  anItemIdentifiers: a list of Item identifiers
    //  aSortRule: the sort rule to apply
    //

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int anIndex, String aDemandName, String aShowcaseName, ArrayList<String> anItemIdentifiers, CatalogSortRule aSortRule)
	{
		// Single unit from a showcase with demand, item filter and sort rule; DAO only.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(anIndex, aDemandName, aShowcaseName, anItemIdentifiers, aSortRule);
                if (displayUnit != null) {
            		appendAuxiliaryForDisplayUnit(displayUnit);
				    return displayUnit;
                }
            }			
        }
		return null;
	}

	
    //
    // Returns a DisplayUnit of the given demand and given series at index in a showcase.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  aSeriesIdentifiers: a list of Series identifiers
    //

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int anIndex, String aDemandName, String aShowcaseName, ArrayList<String> aSeriesIdentifiers)
	{
		// Single unit from a showcase filtered by demand and series; DAO only.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(anIndex, aDemandName, aShowcaseName, aSeriesIdentifiers);
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	return displayUnit;
                }
            }			
        }
		return null;
	}

	
    //
    // Returns a DisplayUnit of the given demand and given series at index in a showcase.
    //
    // Arguments:
    //  anIndex: the index to fetch
    //  aDemandName: the name of demand
    //  aShowcaseName: the name of showcase
    //  aSeriesIdentifiers: a list of Series identifiers
    //  aSortRule: the sort rule to apply
    //

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int anIndex, String aDemandName, String aShowcaseName, ArrayList<String> aSeriesIdentifiers, CatalogSortRule aSortRule)
	{
		// Single unit from a showcase with demand, series filter and sort rule; DAO only.
		DisplayUnit displayUnit;

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(anIndex, aDemandName, aShowcaseName, aSeriesIdentifiers, aSortRule);
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	return displayUnit;
                }
            }
        }
		return null;
	}

    /**
     * The catalog identifier is forwarded to the DAO untouched; the result stays null unless the
     * DAO returns a list, whose units then get their auxiliary merge.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String catalogIdentifier, String name, String categoryFilter, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, catalogIdentifier, name, categoryFilter, itemIdentifiers, sortRule);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier form of the series-filtered showcase category range; DAO only, null by
     * default.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String catalogIdentifier, String name, String categoryFilter, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, catalogIdentifier, name, categoryFilter, seriesIdentifiers);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier form with series filter and sort rule; DAO only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String catalogIdentifier, String name, String categoryFilter, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, catalogIdentifier, name, categoryFilter, seriesIdentifiers, sortRule);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier form of the item-filtered showcase range; DAO only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(Range range, String catalogIdentifier, String name, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, catalogIdentifier, name, itemIdentifiers);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier form with item filter and sort rule; DAO only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(Range range, String catalogIdentifier, String name, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, catalogIdentifier, name, itemIdentifiers, sortRule);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier form of the series-filtered showcase range; DAO only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String catalogIdentifier, String name, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, catalogIdentifier, name, seriesIdentifiers);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier form with series filter and sort rule; DAO only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String catalogIdentifier, String name, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, catalogIdentifier, name, seriesIdentifiers, sortRule);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Starts at 0 and takes the DAO's count only when it differs from BaseKit.NotFound, so a
     * memory-only catalog always reports 0 here.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String catalogIdentifier, String name) {
        int result = 0;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    int displayUnitCount = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(catalogIdentifier, name);
                    // 2147483646 marks a failed count
                    if (displayUnitCount != BaseKit.NotFound) {
                        result = displayUnitCount;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Catalog-identifier showcase count; a DAO answer below zero leaves the result at 0.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String catalogIdentifier, String name) {
        int result = 0;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    int displayUnitCount = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(catalogIdentifier, name);
                    if (displayUnitCount >= 0) {
                        result = displayUnitCount;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Catalog-identifier collection category count; negative DAO answers are ignored and 0 is
     * returned.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String catalogIdentifier, String name, String category) {
        int result = 0;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    int displayUnitCount = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(catalogIdentifier, name, category);
                    if (displayUnitCount >= 0) {
                        result = displayUnitCount;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Catalog-identifier showcase category count, same acceptance rule as the other
     * catalog-identifier counts.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String catalogIdentifier, String name, String category) {
        int result = 0;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    int displayUnitCount = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(catalogIdentifier, name, category);
                    if (displayUnitCount >= 0) {
                        result = displayUnitCount;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Catalog-identifier index lookup in a collection; the unit is returned with its auxiliary
     * merge, or null.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String catalogIdentifier, String name) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, catalogIdentifier, name);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Catalog-identifier index lookup in a showcase, answered by the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String catalogIdentifier, String name) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, catalogIdentifier, name);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Catalog-identifier index lookup in a collection category, answered by the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String catalogIdentifier, String name, String category) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, catalogIdentifier, name, category);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Catalog-identifier index lookup in a showcase category, answered by the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String catalogIdentifier, String name, String category) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, catalogIdentifier, name, category);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Catalog-identifier sorted index lookup in a collection; the DAO applies the rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String catalogIdentifier, String name, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, catalogIdentifier, name, sortRule);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Catalog-identifier sorted index lookup in a showcase; the DAO applies the rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String catalogIdentifier, String name, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, catalogIdentifier, name, sortRule);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Catalog-identifier sorted index lookup in a collection category, answered by the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String catalogIdentifier, String name, String category, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, catalogIdentifier, name, category, sortRule);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Catalog-identifier sorted index lookup in a showcase category, answered by the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String catalogIdentifier, String name, String category, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, catalogIdentifier, name, category, sortRule);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Catalog-identifier range in a collection, answered by the DAO with auxiliary data merged
     * into each unit.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String catalogIdentifier, String name) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, catalogIdentifier, name);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier range in a showcase, answered by the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String catalogIdentifier, String name) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, catalogIdentifier, name);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier range in a collection category, answered by the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(Range range, String catalogIdentifier, String name, String category) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, catalogIdentifier, name, category);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Catalog-identifier range in a showcase category, answered by the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String catalogIdentifier, String name, String category) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, catalogIdentifier, name, category);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit : displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Mapped to a column by getSortKeyForSortType: TITLE to "title", AUTHOR to "author", and both
     * RECOMMEND and RECENT to "id".
     */
    public enum ShowcaseSortType {
        RECOMMEND, RECENT, TITLE, AUTHOR
    }

    /**
     * getComparatorForSortKey treats NOORDER the same as ASCENDING, reverses the comparison for
     * DESCENDING, and assigns per-entry random keys for RANDOM.
     */
    public enum ShowcaseSortOrder {
        ASCENDING, DESCENDING, RANDOM, NOORDER
    }

    /**
     * The mode string is handed to the DAO with the range and rule; with no database the method
     * returns null without touching mCollections.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, String collectionMode, CatalogSortRule sortRule) {
        if (this.mUsesDatabase && this.mCatalogDAO != null) {
            synchronized (this.mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = this.mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, collectionMode, sortRule);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> i = displayUnits.iterator();
                    while (i.hasNext()) {
                        DisplayUnit displayUnit = i.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Mode-qualified showcase range under a sort rule, answered by the DAO; each unit gets its
     * auxiliary merge.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, String showcaseMode, CatalogSortRule sortRule) {
        if (this.mUsesDatabase && this.mCatalogDAO != null) {
            synchronized (this.mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = this.mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, showcaseMode, sortRule);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> i = displayUnits.iterator();
                    while (i.hasNext()) {
                        DisplayUnit displayUnit = i.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Mode-qualified category range with a sort rule; only the DAO is consulted, and null comes
     * back without a database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String collectionName, String collectionMode, String category, CatalogSortRule sortRule) {
        if (this.mUsesDatabase && this.mCatalogDAO != null) {
            synchronized (this.mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = this.mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, collectionMode, category, sortRule);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> i = displayUnits.iterator();
                    while (i.hasNext()) {
                        DisplayUnit displayUnit = i.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Mode-qualified showcase category range with a sort rule, answered by the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String showcaseMode, String category, CatalogSortRule sortRule) {
        if (this.mUsesDatabase && this.mCatalogDAO != null) {
            synchronized (this.mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = this.mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, showcaseMode, category, sortRule);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> i = displayUnits.iterator();
                    while (i.hasNext()) {
                        DisplayUnit displayUnit = i.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Every map has to exist before loadCatalogData runs, because loading clears and refills them
     * rather than creating them; baseStore is kept only if the catalog data names no
     * "default-store".
     */
    public StoreCatalog(String catalogIdentifier, String baseStore) {
        // The PapyrusCatalog built from the identifier supplies the data dictionary that every
        // setting and section below is read from.
        this.mCatalog = new PapyrusCatalog(catalogIdentifier);
        this.mDefaultStore = baseStore;

        this.mProducts = new HashMap<String, StoreProduct>();
        this.mSeries = new HashMap<String, StoreSeries>();
        this.mItems = new HashMap<String, StoreItem>();
        this.mMemberships = new HashMap<String, StoreMembership>();
        this.mPoints = new HashMap<String, StorePoints>();
        this.mEvents = new HashMap<String, StoreEvent>();
        this.mApps = new HashMap<String, StoreApp>();
        this.mAds = new HashMap<String, StoreAd>();
        this.mNotifications = new HashMap<String, StoreNotification>();

        this.mSubviews = new HashMap<String, Object>();
        this.mSubcatalogs = new HashMap<String, Object>();

        this.mCategories = new HashMap<String, Object>();

        this.mPanes = new HashMap<String, Object>();
        this.mCategorizedPanes = new HashMap<String, Object>();
        this.mBanners = new HashMap<String, Object>();
        this.mCategorizedBanners = new HashMap<String, Object>();
        this.mShowcases = new HashMap<String, Object>();
        this.mCategorizedShowcases = new HashMap<String, Object>();
        this.mCollections = new HashMap<String, Object>();
        this.mCategorizedCollections = new HashMap<String, Object>();
        this.mPurchases = new HashMap<String, Object>();
        this.mPromos = new HashMap<String, Object>();
        this.mReadings = new HashMap<String, Object>();
        this.mAuxiliary = new HashMap<String, Object>();

        this.mDisplayUnitCache = new HashMap<String, Object>();

        // Loading runs last, once all containers exist; it may also open the database.
        this.loadCatalogData();
    }

    /**
     * Looks up the unit named by the "auxiliary" value through getDisplayUnitForIdentifier, which
     * merges that unit's own auxiliary entry first, so chained auxiliary references are merged
     * from the far end inward. Units with no "auxiliary" key are left unchanged.
     */
    private void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit) {
        String auxiliaryIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "auxiliary");
        if (auxiliaryIdentifier != null) {
            DisplayUnit display = this.getDisplayUnitForIdentifier(auxiliaryIdentifier);
            if (display != null) {
                displayUnit.appendDataDict(display.getDataDict());
            }
        }
    }

    /**
     * Only the data-path copy of catalog.sqlite is removed; a database shipped under the resource
     * path is left in place, and nothing is done when the file is already gone.
     */
    private void discardDatabase() {
        String dbPath = this.mCatalog.getDataPathWithName("catalog.sqlite");
        if (BKFileManager.fileExistsAtPath(dbPath)) {
            BKFileManager.removeItemAtPath(dbPath);
        }
    }

    private void loadCatalogData() {

        // Each setting overwrites its field only when present, so absent keys keep earlier values
        // across reloads.
        String defaultStore = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "default-store");
        if (defaultStore != null) this.mDefaultStore = defaultStore;

        String defaultPoints = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "default-points");
        if (defaultPoints != null) this.mDefaultPoints = defaultPoints;

        // "showcase-mode" is accepted as an older name for the default layout when
        // "default-layout" is absent.
        String defaultLayout = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "default-layout");
        if (defaultLayout == null) {
            defaultLayout = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "showcase-mode");
        }
        if (defaultLayout != null) this.mDefaultLayout = defaultLayout;
        
        // Only the exact string "yes" turns the database on; any other value, or none, means
        // memory-only.
        String value = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "uses-database");
        if (value != null && value.equals("yes"))
            this.mUsesDatabase = true;
        else
            this.mUsesDatabase = false;

        // The previous DAO is released first, so switching a reloaded catalog to memory-only also
        // closes the old database.
        this.unloadDatabase();
        if (this.mUsesDatabase) {
            this.loadDatabase();
        }

        value = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "login-required");
        if (value != null && value.equals("yes"))
            this.mLoginRequired = true;
        else
            this.mLoginRequired = false;

        value = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "adult-only");
        if (value != null && value.equals("yes"))
            this.mAdultOnly = true;
        else
            this.mAdultOnly = false;

        value = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "needs-network");
        if (value != null && value.equals("yes"))
            this.mNeedsNetwork = true;
        else
            this.mNeedsNetwork = false;

        // Each map is cleared before refilling, so entries fetched from the DAO or submitted by
        // scripts since the last load are dropped too.
        HashMap<String, Object> seriesData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "series");
        this.mSeries.clear();
        if (seriesData != null) this.updateSeriesWithData(seriesData);

        HashMap<String, Object> itemsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "items");
        this.mItems.clear();
        if (itemsData != null) this.updateItemsWithData(itemsData);

        HashMap<String, Object> productsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "products");
        this.mProducts.clear();
        if (productsData != null) this.updateProductsWithData(productsData);

        HashMap<String, Object> membershipsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "memberships");
        this.mMemberships.clear();
        if (membershipsData != null) this.updateMembershipsWithData(membershipsData);

        HashMap<String, Object> pointsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "points");
        this.mPoints.clear();
        if (pointsData != null) this.updatePointsWithData(pointsData);

        HashMap<String, Object> eventsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "events");
        this.mEvents.clear();
        if (eventsData != null) this.updateEventsWithData(eventsData);

        HashMap<String, Object> appsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "apps");
        this.mApps.clear();
        if (appsData != null) this.updateAppsWithData(appsData);

        HashMap<String, Object> adsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "ads");
        this.mAds.clear();
        if (adsData != null) this.updateAdsWithData(adsData);

        HashMap<String, Object> notificationsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "notifications");
        this.mNotifications.clear();
        if (notificationsData != null) this.updateNotificationsWithData(notificationsData);

        HashMap<String, Object> subviewsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "subviews");
        this.mSubviews.clear();
        if (subviewsData != null) this.mSubviews.putAll(subviewsData);

        HashMap<String, Object> subcatalogsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "subcatalogs");
        this.mSubcatalogs.clear();
        if (subcatalogsData != null) this.mSubcatalogs.putAll(subcatalogsData);

        // Categories may arrive as a list or a map of subcatalog lists, so the raw object is
        // handed to updateCategoriesWithData to decide.
        Object categoriesData = BKHashMap.getObjectForKey(this.mCatalog.getDataDict(), "categories");
        this.mCategories.clear();
        if (categoriesData != null) this.updateCategoriesWithData(categoriesData);

        ArrayList<Object> data;
        HashMap<String, Object> paneData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "panes");
        this.mPanes.clear();
        this.mCategorizedPanes.clear();
        for (String key : paneData.keySet()) {
            data = BKHashMap.getArrayForKey(paneData, key);
            // Copying the list lets later in-place sorts and appends change this catalog's list
            // without altering the list in the catalog dictionary; the unit maps inside are still
            // shared, and categorizing removes their "categories" key.
            data = new ArrayList(data);
            this.mPanes.put(key, data);
            // Categorizing must follow the put, since updateCategoryForPanesOfName reads the list
            // back through mPanes.
            this.updateCategoryForPanesOfName(key);
        }

        HashMap<String, Object> bannerData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "banners");
        this.mBanners.clear();
        this.mCategorizedBanners.clear();
        for (String key : bannerData.keySet()) {
            data = BKHashMap.getArrayForKey(bannerData, key);
            data = new ArrayList(data);
            this.mBanners.put(key, data);
            // Same copy-then-categorize sequence for banners as for panes.
            this.updateCategoryForBannerOfName(key);
        }

        HashMap<String, Object> showcaseData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "showcases");
        this.mShowcases.clear();
        this.mCategorizedShowcases.clear();
        for (String key : showcaseData.keySet()) {
            data = BKHashMap.getArrayForKey(showcaseData, key);
            data = new ArrayList(data);
            this.mShowcases.put(key, data);
            // Same sequence for each named showcase.
            this.updateCategoryForShowcaseOfName(key);
        }

        // The single legacy "showcase" array is stored under "__DEFAULT__" after the named
        // showcases, so it replaces a named "__DEFAULT__" list if both exist.
        data = BKHashMap.getArrayForKey(this.mCatalog.getDataDict(), "showcase");
        if (data != null) {
            data = new ArrayList(data);
            this.mShowcases.put("__DEFAULT__", data);
            this.updateCategoryForShowcaseOfName("__DEFAULT__");
        }

        HashMap<String, Object> collectionData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "collections");
        this.mCollections.clear();
        this.mCategorizedCollections.clear();
        for (String key : collectionData.keySet()) {
            data = BKHashMap.getArrayForKey(collectionData, key);
            data = new ArrayList(data);
            this.mCollections.put(key, data);
            // Collections are copied and categorized exactly like showcases.
            this.updateCategoryForCollectionOfName(key);
        }

        HashMap<String, Object> purchaseData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "purchases");
        this.mPurchases.clear();
        for (String key : purchaseData.keySet()) {
            HashMap<String, Object> items = BKHashMap.getDictionaryForKey(purchaseData, key);
            // Each type's map is copied so resetPurchasesForType and
            // updatePurchasesForTypeWithData change this catalog's copy only.
            items = new HashMap<String, Object>(items);
            this.mPurchases.put(key, items);
        }

        HashMap<String, Object> promoData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "promos");
        this.mPromos.clear();
        for (String key : promoData.keySet()) {
            HashMap<String, Object> items = BKHashMap.getDictionaryForKey(promoData, key);
            // Promo maps are copied per type for the same reason.
            items = new HashMap<String, Object>(items);
            this.mPromos.put(key, items);
        }

        HashMap<String, Object> readingData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "readings");
        this.mReadings.clear();
        for (String key : readingData.keySet()) {
            HashMap<String, Object> items = BKHashMap.getDictionaryForKey(readingData, key);
            // Reading maps are copied per type so resets and merges stay local.
            items = new HashMap<String, Object>(items);
            this.mReadings.put(key, items);
        }

        HashMap<String, Object> auxiliaryData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "auxiliary");
        this.mAuxiliary.clear();
        for (String key : auxiliaryData.keySet()) {
            HashMap<String, Object> items = BKHashMap.getDictionaryForKey(auxiliaryData, key);
            // Auxiliary maps are copied per type; updateAuxiliaryForTypeWithData merges only into
            // types created here.
            items = new HashMap<String, Object>(items);
            mAuxiliary.put(key, items);
        }

        // Cached units may refer to data that no longer exists after a reload, so the cache is
        // emptied last.
        this.mDisplayUnitCache.clear();
    }

    private void loadDatabase() {
        // A catalog.sqlite shipped with the resources is preferred; the fallbacks below only run
        // when it is missing or sits under the asset path.
        String catalogPath = this.mCatalog.getResourcePathWithName("catalog.sqlite");

        String auxiliaryPath = this.mCatalog.getDataPathWithName("auxiliary.sqlite");

        // With no shipped database, the data path is used and seeded once from a bundled asset; an
        // existing file there is kept as is.
        if (catalogPath == null) {
            catalogPath = this.mCatalog.getDataPathWithName("catalog.sqlite");
            if (!BKFileManager.fileExistsAtPath(catalogPath)) {
                BKAssetManager.copyFileAtPath("Papyrus/auxiliary.sqlite", catalogPath);
            }
        }
        // A path under the asset path is replaced by a data-path copy taken once from
        // "catalogs/<identifier>/catalog.sqlite"; for an identifier of "comics" that is
        // "catalogs/comics/catalog.sqlite". Later loads reuse the copy without copying again.
        if (catalogPath.startsWith(this.mCatalog.getAssetPath())) {
            catalogPath = this.mCatalog.getDataPathWithName("catalog.sqlite");
            if (!BKFileManager.fileExistsAtPath(catalogPath)) {
                String assetPath = String.format("catalogs/%s/catalog.sqlite", this.getIdentifier());
                BKAssetManager.copyFileAtPath(assetPath, catalogPath);
            }
        }

        // The auxiliary database is copied from its template only when missing, so a file that
        // already exists is kept across reloads.
        if (!BKFileManager.fileExistsAtPath(auxiliaryPath))
            BKAssetManager.copyFileAtPath("Papyrus/auxiliary.sqlite", auxiliaryPath);

        // The DAO opens both database paths and receives the default store resolved earlier in
        // loading.
        this.mCatalogDAO = CatalogDAO.initWithResourcePath(catalogPath, auxiliaryPath, this.mDefaultStore);
    }

    /**
     * Releases the DAO before dropping it; nulling the field makes every later mCatalogDAO != null
     * test skip the database until loadDatabase runs again.
     */
    private void unloadDatabase() {
        if (this.mCatalogDAO != null) {
            this.mCatalogDAO.release();
        }
        this.mCatalogDAO = null;
    }

    /**
     * Add all category list which a specified display unit(collection, showcase, pane or banner) is belonged to.
     * @param categories
     * @param identifier
     */
    public void addCategoriesForIdentifier(ArrayList<String> categories, String identifier) {
        // Sections are searched in the order collections, showcases, panes, banners, and only the
        // first section holding the identifier gets the categories; the change itself is made
        // through the DAO.
        DisplayUnit displayUnit;
        displayUnit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (displayUnit != null) {
            this.addCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            return;
        }
        displayUnit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit != null) {
            this.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
            return;
        }
        displayUnit = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (displayUnit != null) {
            this.addCategoriesInPanesForDisplayUnit(categories, displayUnit);
            return;
        }
        displayUnit = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (displayUnit != null) {
            this.addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * 주어진 정렬 대상에 대하여, 정렬 Comparator를 구한다.
     */
    public static Comparator<HashMap<String, Object>> getComparatorForSortKey(final String key, final ShowcaseSortOrder sortOrder) {
        // The comparator reads the string value stored under the given key in each unit map; a
        // null or unmatched order falls through every branch and the method returns null.
        final Comparator<HashMap<String, Object>> comparator = null;
        // NOORDER uses the ascending comparison, so a rule parsed from an unknown order string
        // still sorts by its key.
        if (sortOrder == ShowcaseSortOrder.ASCENDING || sortOrder == ShowcaseSortOrder.NOORDER) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                    String a = BKHashMap.getStringForKey(o1, key);
                    String b = BKHashMap.getStringForKey(o2, key);
                    // Values missing from a unit arrive as null from getStringForKey and are
                    // passed to BKString.compareTo as such.
                    return BKString.compareTo(a, b);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.DESCENDING) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                    String a = BKHashMap.getStringForKey(o1, key);
                    String b = BKHashMap.getStringForKey(o2, key);
                    // Swapping the arguments reverses the ascending order: "a", "b", "c" become
                    // "c", "b", "a".
                    return BKString.compareTo(b, a);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.RANDOM) {
            return new Comparator<HashMap<String, Object>>() {
                // One Random per comparator, so each RANDOM sort call gets its own sequence.
                private final Random random = new Random();
                // Keyed by object identity rather than equals, so two units with identical
                // contents still get separate random keys.
                private final IdentityHashMap<HashMap<String, Object>, Double> keys = new IdentityHashMap<HashMap<String, Object>, Double>();

                @Override
                public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                    // Each unit draws its random key once, so the order is random but consistent
                    // within one sort.
                    return Double.compare(getKey(a), getKey(b));
                }

                // Draws the unit's key on first sight and stores it for every later comparison in
                // the same sort.
                private double getKey(HashMap<String, Object> unit) {
                    Double key = keys.get(unit);
                    if (key == null) {
                        key = random.nextDouble();
                        keys.put(unit, key);
                    }
                    return key;
                }
            };

        }
        return comparator;
    }

    /**
     * 정렬 시 사용될 컬럼 값을 구한다.
     */
    public static String getSortKeyForSortType(ShowcaseSortType sortType) {
        // Sort types other than TITLE and AUTHOR fall back to the "id" column.
        if (sortType == ShowcaseSortType.TITLE) {
            return "title";
        } else if (sortType == ShowcaseSortType.AUTHOR) {
            return "author";
        } else {
            return "id";
        }
    }

    /**
     * Units come from memory when the banner is loaded there, else from the DAO; the categories
     * are then added per unit through the DAO.
     */
    public void addCategoriesInBannerOfName(ArrayList<String> categoryList, String name) {
        List<DisplayUnit> units = getDisplayUnitsInBannerOfName(name);
        for (DisplayUnit unit : units) {
            addCategoriesInBannersForDisplayUnit(categoryList, unit);
        }
    }

    /**
     * Same as the banner-wide form, limited to the units grouped under the given category.
     */
    public void addCategoriesInBannerOfNameForCategory(ArrayList<String> categoryList, String name, String category) {
        List<DisplayUnit> units = getDisplayUnitsInBannerOfNameForCategory(name, category);
        for (DisplayUnit unit : units) {
            addCategoriesInBannersForDisplayUnit(categoryList, unit);
        }
    }

    /**
     * Category changes for banners exist only in the DAO; with no database this does nothing.
     */
    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categoryList, DisplayUnit displayUnit) {
        if (mUsesDatabase  && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInBannersForDisplayUnit(categoryList, displayUnit);
            }
        }
    }

    /**
     * Fetches the full collection by counting it first and asking for the range 0 to count, then
     * adds the categories to each unit through the DAO.
     */
    public void addCategoriesInCollectionOfName(ArrayList<String> categoryList, String name) {
        int count = getNumberOfDisplayUnitsInCollectionOfName(name);
        Range range = new Range(0, count);
        List<DisplayUnit> units = getDisplayUnitsAtRangeInCollectionOfName(range, name);
        for (DisplayUnit unit : units) {
            addCategoriesInCollectionsForDisplayUnit(categoryList, unit);
        }
    }

    /**
     * Takes a count, fetches the category's units for range 0 to that count, and adds the
     * categories to each through the DAO.
     */
    public void addCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryList, String name, String category) {
        int count = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(name, category);
        Range range = new Range(0, count);
        List<DisplayUnit> units = getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, name, category);
        for (DisplayUnit unit : units) {
            addCategoriesInCollectionsForDisplayUnit(categoryList, unit);
        }
    }

    /**
     * DAO-only write; memory-only catalogs ignore it.
     */
    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryList, DisplayUnit displayUnit) {
        if (mUsesDatabase  && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInCollectionsForDisplayUnit(categoryList, displayUnit);
            }
        }
    }

    /**
     * DAO-only write of pane categories; nothing changes in mCategorizedPanes.
     */
    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categoryList, DisplayUnit displayUnit) {
        if (mUsesDatabase  && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInPanesForDisplayUnit(categoryList, displayUnit);
            }
        }
    }

    /**
     * Reads every unit of the pane set and adds the categories to each through the DAO.
     */
    public void addCategoriesInPanesOfName(ArrayList<String> categoryList, String name) {
        List<DisplayUnit> units = getDisplayUnitsInPanesOfName(name);
        for (DisplayUnit unit : units) {
            addCategoriesInPanesForDisplayUnit(categoryList, unit);
        }
    }

    /**
     * Same per-unit addition for the units grouped under one category of the pane set.
     */
    public void addCategoriesInPanesOfNameForCategory(ArrayList<String> categoryList, String name, String category) {
        List<DisplayUnit> units = getDisplayUnitsInPanesOfNameForCategory(name, category);
        for (DisplayUnit unit : units) {
            addCategoriesInPanesForDisplayUnit(categoryList, unit);
        }
    }

    /**
     * Counts the showcase, fetches range 0 to count and adds the categories to each unit through
     * the DAO.
     */
    public void addCategoriesInShowcaseOfName(ArrayList<String> categoryList, String name) {
        int count = getNumberOfDisplayUnitsInShowcaseOfName(name);
        Range range = new Range(0, count);
        List<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfName(range, name);
        for (DisplayUnit unit : units) {
            addCategoriesInShowcasesForDisplayUnit(categoryList, unit);
        }
    }

    /**
     * Same as above for the units of a single showcase category.
     */
    public void addCategoriesInShowcaseOfNameForCategory(ArrayList<String> categoryList, String name, String category) {
        int count = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(name, category);
        Range range = new Range(0, count);
        List<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, name, category);
        for (DisplayUnit unit : units) {
            addCategoriesInShowcasesForDisplayUnit(categoryList, unit);
        }
    }

    /**
     * DAO-only write of showcase categories; the in-memory grouping is not rebuilt.
     */
    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categoryList, DisplayUnit displayUnit) {
        if (mUsesDatabase  && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInShowcasesForDisplayUnit(categoryList, displayUnit);
            }
        }
    }

    public boolean adultOnly() {
        return mAdultOnly;
    }

    /**
     * Replaces any earlier entry with the same identifier; a cached unit is returned by
     * getDisplayUnitForIdentifier before any section is searched.
     */
    public void cacheDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
    }

    /**
     * Delegates to the loader's clearCaches, which differs from the discardCaches call made by
     * discardCache.
     */
    public void clearCaches() {
        getResourceLoader().clearCaches();
    }

    /**
     * A DAO hit is reported but not added to mItems, unlike getItemForIdentifier, so repeated
     * checks reach the DAO each time.
     */
    public boolean containsItem(StoreItem item) {
        if (mItems.containsKey(item.getIdentifier())) {
            return true;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                if (mCatalogDAO.containsItem(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same two-step test for products: the map by identifier, then the DAO.
     */
    public boolean containsProduct(StoreProduct product) {
        if (mProducts.containsKey(product.getIdentifier())) {
            return true;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                if (mCatalogDAO.containsProduct(product)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Discards the catalog first, then deletes the data-path database file, then drops the
     * resource loader so no cached resources outlive the discard.
     */
    public void discard() {
        // Step 1. Discard the catalog
        mCatalog.discard();

        // Step 2. Discard the database
        discardDatabase();

        // Step 3. Discard the resource loader
        resetResourceLoader();
    }

    public void discardCache() {
        getResourceLoader().discardCaches();
    }

    /**
     * Two catalogs are equal when their identifiers are equal; for any other type the Object
     * identity check decides.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof StoreCatalog) {
            String catalogID1 = ((StoreCatalog)object).getIdentifier();
            String catalogID2 = getIdentifier();
            return catalogID1.equals(catalogID2);
        }
        else {
            return super.equals(object);
        }
    }

    /**
     * A DAO hit is stored in mAds, so later lookups for the same identifier are answered from
     * memory.
     */
    public StoreAd getAdForIdentifier(String adID) {
        StoreAd ad = mAds.get(adID);
        if (ad == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    ad = mCatalogDAO.getAdForIdentifier(adID);
                    if (ad != null) {
                        mAds.put(adID, ad);
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Lists only ads already in memory; ads held only by the DAO appear here after being fetched
     * by identifier or set.
     */
    public ArrayList<StoreAd> getAdList() {
        return new ArrayList<StoreAd>(mAds.values());
    }

    /**
     * Memory first, then the DAO, with DAO hits kept in mApps.
     */
    public StoreApp getAppForIdentifier(String appID) {
        StoreApp app = mApps.get(appID);
        if (app == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    app = mCatalogDAO.getAppForIdentifier(appID);
                    if (app != null) {
                        mApps.put(appID, app);
                    }
                }
            }
        }
        return app;
    }

    public String getAppID() {
        return mCatalog.getAppID();
    }

    /**
     * Snapshot of the in-memory apps; later changes to mApps don't alter the returned list.
     */
    public ArrayList<StoreApp> getAppList() {
        return new ArrayList<StoreApp>(mApps.values());
    }

    public String getAssetPath() {
        return mCatalog.getAssetPath();
    }

    /**
     * The autorun unit uses the fixed identifier "__AUTORUN__", type "catalog" and the catalog
     * identifier as its section name; null when the data has no "autorun" map.
     */
    public DisplayUnit getAutorun() {
        HashMap<String, Object> catalogDataDict = mCatalog.getDataDict();
        HashMap<String, Object> autorunDataDict = BKHashMap.getDictionaryForKey(catalogDataDict, "autorun");
        if (autorunDataDict != null) {
            String catalogID = mCatalog.getIdentifier();
            return new DisplayUnit("__AUTORUN__", "catalog", catalogID, autorunDataDict);
        }
        return null;
    }

    /**
     * The "bgm" name is resolved with "Audios" as the second lookup argument and turned into a
     * file URI; null when the name or the path is missing.
     */
    public Uri getBgmURL() {
        HashMap<String, Object> catalogDataDict = mCatalog.getDataDict();
        String bgmName = BKHashMap.getStringForKey(catalogDataDict, "bgm");
        if (bgmName != null) {
            String path = mCatalog.getResourcePathWithName(bgmName, "Audios");
            if (path != null) return Uri.fromFile(new File(path));
        }
        return null;
    }

    public PapyrusCatalog getCatalog() {
        return mCatalog;
    }

    /**
     * Category lists are kept only in the DAO; a memory-only catalog gets null.
     */
    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInBannersForDisplayUnit(displayUnit);
            }
        }
        return null;
    }

    /**
     * DAO-only; null without a database.
     */
    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInCollectionsForDisplayUnit(displayUnit);
            }
        }
        return null;
    }

    /**
     * DAO-only; null without a database.
     */
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInPanesForDisplayUnit(displayUnit);
            }
        }
        return null;
    }

    /**
     * DAO-only; null without a database. scriptCategoriesForKey calls this for its showcase and
     * collection branches.
     */
    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInShowcasesForDisplayUnit(displayUnit);
            }
        }
        return null;
    }

    /**
     * The default subcatalog is the "__DEFAULT__" key that updateCategoriesWithData uses for a
     * plain category list.
     */
    public DisplayUnit getCategoryAtIndex(int index) {
        return getCategoryAtIndexInSubcatalog(index, "__DEFAULT__");
    }

    /**
     * Category units are typed "category" and named after the subcatalog; an index past the
     * in-memory list goes to the DAO.
     */
    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String subcatalog) {
        ArrayList<Object> categories = (ArrayList<Object>)mCategories.get(subcatalog);
        if (categories != null && index < categories.size()) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> categoryDataDict = (HashMap<String, Object>)categories.get(index);
            String categoryID = BKHashMap.getStringForKey(categoryDataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(categoryID, "category", subcatalog, categoryDataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        } else {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getCategoryAtIndexInSubcatalog(index, subcatalog);
                    if (displayUnit != null) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }
        return null;
    }

    public DisplayUnit getCategoryForIdentifier(String categoryID) {
        return getCategoryForIdentifierInSubcatalog(categoryID, "__DEFAULT__");
    }

    /**
     * Linear scan comparing "id" values; categoryID must be non-null because equals is called on
     * it.
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryID, String subcatalog) {
        ArrayList<Object> categories = (ArrayList<Object>)mCategories.get(subcatalog);
        if (categories != null) {
            for (Object object : categories) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> categoryDataDict = (HashMap<String, Object>)object;
                if (categoryID.equals(BKHashMap.getStringForKey(categoryDataDict, "id"))) {
                    DisplayUnit displayUnit = new DisplayUnit(categoryID, "category", subcatalog, categoryDataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getCategoryForIdentifierInSubcatalog(categoryID, subcatalog);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the input order and returns each unit's data map itself, not a copy.
     */
    protected ArrayList<Object> getDataArrayFromDisplayUnits(ArrayList<DisplayUnit> displayUnits) {
        int count = displayUnits.size();
        ArrayList<Object> dataArray = new ArrayList<Object>(count);
        for (DisplayUnit displayUnit : displayUnits) {
            HashMap<String, Object> itemDataDict = displayUnit.getDataDict();
            dataArray.add(itemDataDict);
        }
        return dataArray;
    }

    public HashMap<String, Object> getDataDict() {
        return mCatalog.getDataDict();
    }

    /**
     * Looks up mAuxiliary["items"][identifier] first; when either level is missing the DAO is
     * asked.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
        HashMap<String, Object> dataDictsForItems = BKHashMap.getDictionaryForKey(mAuxiliary, "items");
        if (dataDictsForItems != null) {
            HashMap<String, Object> dataDictForItem = BKHashMap.getDictionaryForKey(dataDictsForItems, item.getIdentifier());
            if (dataDictForItem != null) {
                return dataDictForItem;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDictForItem = mCatalogDAO.getDataDictForAuxiliaryOfItem(item);
                if (dataDictForItem != null) {
                    return dataDictForItem;
                }
            }
        }
        return null;
    }

    /**
     * Same two-level lookup under "products".
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        HashMap<String, Object> dataDictsForProducts = BKHashMap.getDictionaryForKey(mAuxiliary, "products");
        if (dataDictsForProducts != null) {
            HashMap<String, Object> dataDictForProduct = BKHashMap.getDictionaryForKey(dataDictsForProducts, product.getIdentifier());
            if (dataDictForProduct != null) {
                return dataDictForProduct;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDictForProduct = mCatalogDAO.getDataDictForAuxiliaryOfProduct(product);
                if (dataDictForProduct != null) {
                    return dataDictForProduct;
                }
            }
        }
        return null;
    }

    /**
     * Same two-level lookup under "series".
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
        HashMap<String, Object> dataDictsForSeries = BKHashMap.getDictionaryForKey(mAuxiliary, "series");
        if (dataDictsForSeries != null) {
            HashMap<String, Object> dataDictForSeries = BKHashMap.getDictionaryForKey(dataDictsForSeries, series.getIdentifier());
            if (dataDictForSeries != null) {
                return dataDictForSeries;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDictForSeries = mCatalogDAO.getDataDictForAuxiliaryOfSeries(series);
                if (dataDictForSeries != null) {
                    return dataDictForSeries;
                }
            }
        }
        return null;
    }

    public String getDataPath() {
        return mCatalog.getDataPath();
    }

    public String getDefaultLayout() {
        return mDefaultLayout;
    }

    public String getDefaultPoints() {
        return mDefaultPoints;
    }

    public String getDefaultStore() {
        return mDefaultStore;
    }

    /**
     * Banner units are typed "banner"; a missing banner or out-of-range index goes to the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        ArrayList<Object> dataArray = (ArrayList<Object>)mBanners.get(bannerName);
        if (dataArray != null && index < dataArray.size()) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> bannerDataDict = (HashMap<String, Object>)dataArray.get(index);
            String bannerItemId = BKHashMap.getStringForKey(bannerDataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(bannerItemId, "banner", bannerName, bannerDataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        } else {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfName(index, bannerName);
                    if (displayUnit != null) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the category grouping built by updateCategoryForBannerOfName before trying the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String bannerName, String category) {
        HashMap<String, Object> bannerDataDict = (HashMap<String, Object>)mCategorizedBanners.get(bannerName);
        if (bannerDataDict != null) {
            ArrayList<Object> dataArray = (ArrayList<Object>)bannerDataDict.get(category);
            if (dataArray != null && index < dataArray.size()) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> bannerItemDataDict = (HashMap<String, Object>)dataArray.get(index);
                String bannerItemId = BKHashMap.getStringForKey(bannerItemDataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(bannerItemId, "banner", bannerName, bannerItemDataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfNameForCategory(index, bannerName, category);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * The DAO result is returned directly, without an auxiliary merge, and this call is made
     * without the DAO lock.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categories) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategories(index, collectionName, categories);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Sorted multi-category lookup, returned as the DAO gives it, without an auxiliary merge.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName, ArrayList<String> categories, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(index, collectionName, categories, sortRule);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Pane units are typed "panes"; an index past the stored list or a missing pane set goes to
     * the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String panesName) {
        ArrayList<Object> dataArray = (ArrayList<Object>)mPanes.get(panesName);
        if (dataArray != null) {
            if (index < dataArray.size()) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> paneDataDict = (HashMap<String, Object>)dataArray.get(index);
                String paneID = BKHashMap.getStringForKey(paneDataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(paneID, "panes", panesName, paneDataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfName(index, panesName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------

	public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, final String paneName, final String categoryName) {

		// The categorized map is cast to lists of unit maps, the shape
		// updateCategoryForPanesOfName stores.
		final HashMap<String, ArrayList<HashMap<String, Object>>> categories = (HashMap<String, ArrayList<HashMap<String, Object>>>) mCategorizedPanes.get(paneName);

		if (categories != null) {

			final ArrayList<HashMap<String, Object>> display_units = categories.get(categoryName);

			if (display_units != null) {
				if (index < display_units.size()) {

					final HashMap<String, Object> admin = display_units.get(index);
					final String identifier = BKHashMap.getStringForKey(admin, "id");
					final DisplayUnit display_unit = new DisplayUnit(identifier, "panes", paneName, admin);

					appendAuxiliaryForDisplayUnit(display_unit);

					return display_unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfNameForCategory(index, paneName, categoryName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Shortcut for the "__DEFAULT__" showcase, which holds the legacy "showcase" array.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcase(int index) {
		return getDisplayUnitAtIndexInShowcaseOfName(index, "__DEFAULT__");
	}

	/**
	 * Category lookup in the "__DEFAULT__" showcase.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategory(int index, String categoryName) {
		return getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, "__DEFAULT__", categoryName);
	}

	/**
	 * Sorted category lookup in the "__DEFAULT__" showcase; sorting reorders its stored category
	 * list.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategoryWithSortRule(int index, String categoryName, CatalogSortRule sortRule) {
		return getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, "__DEFAULT__", categoryName, sortRule);
	}

	/**
	 * Sorted lookup in the "__DEFAULT__" showcase; sorting reorders its stored list.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseWithSortRule(int index, CatalogSortRule sortRule) {
		return getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, "__DEFAULT__", sortRule);
	}

	/**
	 * Search order is cache, showcases, banners, categories, panes, collections; each section
	 * search tries memory and then the DAO before the next section is tried. A found unit is not
	 * added to the cache.
	 */
	public DisplayUnit getDisplayUnitForIdentifier(String identifier) {

		DisplayUnit display_unit;

		// 1. Display Unit Cache:
		display_unit = (DisplayUnit) mDisplayUnitCache.get(identifier);
		if (display_unit == null) {
			// 2. Showcases:
			display_unit = getDisplayUnitInShowcasesForIdentifier(identifier);
			if (display_unit == null) {
				// 3. Banners:
				display_unit = getDisplayUnitInBannersForIdentifier(identifier);
				if (display_unit == null) {
					// 4. Categories:
					display_unit = getDisplayUnitInCategoriesForIdentifier(identifier);
					if (display_unit == null) {
						// 5. Panes:
						display_unit = getDisplayUnitInPanesForIdentifier(identifier);
						if (display_unit == null) {
							// 6. Collections:
							display_unit = getDisplayUnitInCollectionsForIdentifier(identifier);
						}
					}
				}
			}
		}

		return display_unit;
	}

	/**
	 * Name-qualified lookup answered only by the DAO, so units held only in mBanners are not found
	 * here.
	 */
	public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForIdentifierInBannerOfName(identifier, bannerName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Name-qualified collection lookup answered only by the DAO.
	 */
	public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Name-qualified pane lookup answered only by the DAO.
	 */
	public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Name-qualified showcase lookup answered only by the DAO.
	 */
	public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Matches each unit's "item" value, not its "id", against the item's identifier; the first
	 * match in HashMap iteration order wins, so an item shown in several showcases may come back
	 * from any of them.
	 */
	public DisplayUnit getDisplayUnitForItem(final StoreItem item) {

		Iterator<String> key;

		// Check showcases first.
		key = mShowcases.keySet().iterator(); while (key.hasNext()) {

			final String showcase_name = key.next();
			final ArrayList<HashMap<String, Object>> display_units = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcase_name);

			for (final HashMap<String, Object> admin : display_units) {
				final String item_identifier = BKHashMap.getStringForKey(admin, "item");
				if (item_identifier != null) {
					if (item_identifier.equals(item.getIdentifier())) {

						final DisplayUnit display_unit = new DisplayUnit(item_identifier, "showcase", showcase_name, admin);

						// Do NOT append auxiliary info.

						return display_unit;
					}
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForItem(item);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * The promo entry is mPromos["items"][item identifier]; the unit is typed "promo" and named
	 * "items".
	 */
	public DisplayUnit getDisplayUnitForPromoOfItem(final StoreItem item) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPromos.get("items");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, item.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(item.getIdentifier(), "promo", "items", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPromoOfItem(item);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same two-level lookup under "memberships".
	 */
	public DisplayUnit getDisplayUnitForPromoOfMembership(final StoreMembership membership) {

		final HashMap<String, Object> memberships = (HashMap<String, Object>) mPromos.get("memberships");

		if (memberships != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(memberships, membership.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(membership.getIdentifier(), "promo", "memberships", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPromoOfMembership(membership);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same two-level lookup under "points".
	 */
	public DisplayUnit getDisplayUnitForPromoOfPoints(final StorePoints points) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPromos.get("points");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, points.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(points.getIdentifier(), "promo", "points", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPromoOfPoints(points);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same two-level lookup under "series".
	 */
	public DisplayUnit getDisplayUnitForPromoOfSeries(final StoreSeries series) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPromos.get("series");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, series.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(series.getIdentifier(), "promo", "series", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPromoOfSeries(series);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * The purchase entry is mPurchases["items"][item identifier], typed "purchase".
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfItem(final StoreItem item) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPurchases.get("items");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, item.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(item.getIdentifier(), "purchase", "items", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPurchaseOfItem(item);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup under "memberships" in mPurchases.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfMembership(final StoreMembership membership) {

		final HashMap<String, Object> memberships = (HashMap<String, Object>) mPurchases.get("memberships");

		if (memberships != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(memberships, membership.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(membership.getIdentifier(), "purchase", "memberships", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPurchaseOfMembership(membership);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup under "points" in mPurchases.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfPoints(final StorePoints points) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPurchases.get("points");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, points.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(points.getIdentifier(), "purchase", "points", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPurchaseOfPoints(points);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup under "series" in mPurchases.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfSeries(final StoreSeries series) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mPurchases.get("series");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, series.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(series.getIdentifier(), "purchase", "series", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForPurchaseOfSeries(series);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * The reading entry is mReadings["items"][item identifier], typed "reading".
	 */
	public DisplayUnit getDisplayUnitForReadingOfItem(final StoreItem item) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mReadings.get("items");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, item.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(item.getIdentifier(), "reading", "items", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForReadingOfItem(item);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup under "series" in mReadings.
	 */
	public DisplayUnit getDisplayUnitForReadingOfSeries(final StoreSeries series) {

		final HashMap<String, Object> items = (HashMap<String, Object>) mReadings.get("series");

		if (items != null) {
			final HashMap<String, Object> dictionary = BKHashMap.getDictionaryForKey(items, series.getIdentifier());
			if (dictionary != null) {

				final DisplayUnit display_unit = new DisplayUnit(series.getIdentifier(), "reading", "series", dictionary);

				// Do NOT append auxiliary info.

				return display_unit;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForReadingOfSeries(series);
				if (display_unit != null) {
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Subview units use the subview name as identifier and the fixed section name "catalog".
	 */
	public DisplayUnit getDisplayUnitForSubView(String subview) {
		final HashMap<String, Object> display_unit_admin = BKHashMap.getDictionaryForKey(mSubviews, subview);
		if (display_unit_admin != null) {

			final DisplayUnit display_unit = new DisplayUnit(subview, "subview", "catalog", display_unit_admin);

			appendAuxiliaryForDisplayUnit(display_unit);

			return display_unit;
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForSubView(subview);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Subcatalog units use the subcatalog name as identifier and the section name "catalog".
	 */
	public DisplayUnit getDisplayUnitForSubcatalog(String subcatalog) {
		final HashMap<String, Object> display_unit_admin = BKHashMap.getDictionaryForKey(mSubcatalogs, subcatalog);
		if (display_unit_admin != null) {

			final DisplayUnit display_unit = new DisplayUnit(subcatalog, "subcatalog", "catalog", display_unit_admin);

			appendAuxiliaryForDisplayUnit(display_unit);

			return display_unit;
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitForSubcatalog(subcatalog);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Scans every banner for a unit whose "id" equals the identifier, which must be non-null; the
	 * first match in HashMap order wins.
	 */
	public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier) {

		DisplayUnit display_unit = null;

		for (String banner_name : mBanners.keySet()) {

			final ArrayList<HashMap<String, Object>> admins = (ArrayList<HashMap<String, Object>>) mBanners.get(banner_name);

			for (HashMap<String, Object> admin : admins) {

				String admin_id = BKHashMap.getStringForKey(admin, "id");

				if (identifier.equals(admin_id)) {

					display_unit = new DisplayUnit(identifier, "banner", banner_name, admin);

					appendAuxiliaryForDisplayUnit(display_unit);

					return display_unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				display_unit = mCatalogDAO.getDisplayUnitInBannersForIdentifier(identifier);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * The unit's section name is the subcatalog whose list held the match.
	 */
	public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {

		for (String category_name : mCategories.keySet()) {

			final ArrayList<HashMap<String, Object>> admins = (ArrayList<HashMap<String, Object>>) mCategories.get(category_name);

			for (HashMap<String, Object> admin : admins) {

				String admin_id = BKHashMap.getStringForKey(admin, "id");

				if (identifier.equals(admin_id)) {

					final DisplayUnit display_unit = new DisplayUnit(admin_id, "category", category_name, admin);

					appendAuxiliaryForDisplayUnit(display_unit);

					return display_unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				final DisplayUnit display_unit = mCatalogDAO.getDisplayUnitInCategoriesForIdentifier(identifier);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

	/**
	 * Scans every collection in HashMap order and stops at the first "id" match before trying the
	 * DAO.
	 */
	public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {

		DisplayUnit display_unit = null;

		for (String collection_name : mCollections.keySet()) {

			final ArrayList<HashMap<String, Object>> admins = (ArrayList<HashMap<String, Object>>) mCollections.get(collection_name);

			for (HashMap<String, Object> admin : admins) {

				String admin_id = BKHashMap.getStringForKey(admin, "id");

				if (identifier.equals(admin_id)) {

					display_unit = new DisplayUnit(identifier, "collection", collection_name, admin);

					appendAuxiliaryForDisplayUnit(display_unit);

					return display_unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			synchronized (mCatalogDAO) {
				display_unit = mCatalogDAO.getDisplayUnitInCollectionsForIdentifier(identifier);
				if (display_unit != null) {
					appendAuxiliaryForDisplayUnit(display_unit);
					return display_unit;
				}
			}
		}

		return null;
	}

    /**
     * Scans every pane set for an "id" match; units from this search are returned without an
     * auxiliary merge.
     */
    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        // search memory cache
        for (String paneName : mPanes.keySet()) {
            ArrayList<HashMap> paneContents = (ArrayList<HashMap>) mPanes.get(paneName);
            for (HashMap content : paneContents) {
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                if (identifier.equals(contentIdentifier)) {
                    return new DisplayUnit(identifier, "panes", paneName, content);
                }
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit unit = mCatalogDAO.getDisplayUnitInPanesForIdentifier(identifier);
                if (unit != null) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Scans showcases for an "id" match; getDisplayUnitForIdentifier tries this search before any
     * other section.
     */
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
        // search memory cache
        for (String showcaseName : mShowcases.keySet()) {
            ArrayList<HashMap> showcaseContents = (ArrayList<HashMap>) mShowcases.get(showcaseName);
            for (HashMap content : showcaseContents) {
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                if (identifier.equals(contentIdentifier)) {
                    DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit unit = mCatalogDAO.getDisplayUnitInShowcasesForIdentifier(identifier);
                if (unit != null) {
                    appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Same slicing as the other range readers: location must lie inside the list, and the end is
     * clipped to its size.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(Range range, String name) {
        ArrayList<HashMap> bannerContents = (ArrayList<HashMap>) mBanners.get(name);
        if (bannerContents != null && range.location < bannerContents.size()) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();

            int startIndex = (int)range.location;
            int endIndex = Math.min((int)(range.location + range.length), bannerContents.size());

            for (int i = startIndex; i < endIndex; i++) {
                HashMap content = bannerContents.get(i);
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                DisplayUnit unit = new DisplayUnit(contentIdentifier, "banner", name, content);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfName(range, name);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Category slice of a banner; a missing grouping, category or too-large location goes to the
     * DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(Range range, String name, String category) {
        HashMap<String, ArrayList<HashMap>> categorizedBannerContents = (HashMap<String, ArrayList<HashMap>>) mCategorizedBanners.get(name);
        if (categorizedBannerContents != null) {
            ArrayList<HashMap> bannerContents = categorizedBannerContents.get(category);
            if (bannerContents != null && range.location < bannerContents.size()) {
                ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
                
                int startIndex = (int)range.location;
                int endIndex = Math.min((int)(range.location + range.length), bannerContents.size());

                for (int i = startIndex; i < endIndex; i++) {
                    HashMap content = bannerContents.get(i);
                    String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                    DisplayUnit unit = new DisplayUnit(contentIdentifier, "banner", name, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    results.add(unit);
                }
                return results;
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, name, category);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Multi-category range, answered by the DAO only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(Range range, String name, ArrayList<String> categories) {
        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategories(range, name, categories);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Multi-category range with a sort rule, answered by the DAO only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(Range range, String name, ArrayList<String> categories, CatalogSortRule sortRule) {
        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(range, name, categories, sortRule);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Pane range: units typed "panes", end clipped to the list size.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(Range range, String name) {
        ArrayList<HashMap> paneContents = (ArrayList<HashMap>) mPanes.get(name);
        if (paneContents != null && range.location < paneContents.size()) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();

            int startIndex = (int)range.location;
            int endIndex = Math.min((int)(range.location + range.length), paneContents.size());

            for (int i = startIndex; i < endIndex; i++) {
                HashMap content = paneContents.get(i);
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                DisplayUnit unit = new DisplayUnit(contentIdentifier, "panes", name, content);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfName(range, name);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Category slice of a pane set, falling back to the DAO on any miss.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(Range range, String name, String category) {
        HashMap<String, ArrayList<HashMap>> categorizedPaneContents = (HashMap<String, ArrayList<HashMap>>) mCategorizedPanes.get(name);
        if (categorizedPaneContents != null) {
            ArrayList<HashMap> paneContents = categorizedPaneContents.get(category);
            if (paneContents != null && range.location < paneContents.size()) {
                ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();

                int startIndex = (int)range.location;
                int endIndex = Math.min((int)(range.location + range.length), paneContents.size());
                
                for (int i = startIndex; i < endIndex; i++) {
                    HashMap content = paneContents.get(i);
                    String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                    DisplayUnit unit = new DisplayUnit(contentIdentifier, "panes", name, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    results.add(unit);
                }
                return results;
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, name, category);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Range of the "__DEFAULT__" showcase.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcase(Range range) {
        return getDisplayUnitsAtRangeInShowcaseOfName(range, "__DEFAULT__");
    }

    /**
     * Category range of the "__DEFAULT__" showcase.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategory(Range range, String category) {
        return getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, "__DEFAULT__", category);
    }

    /**
     * Sorted category range of the "__DEFAULT__" showcase; the stored list is reordered.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategoryWithSortRule(Range range, String category, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, "__DEFAULT__", category, sortRule);
    }

    /**
     * Sorted range of the "__DEFAULT__" showcase; the stored list is reordered.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseWithSortRule(Range range, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, "__DEFAULT__", sortRule);
    }

    /**
     * When any subview is in memory, only memory is used and the DAO's subviews are not added;
     * results follow HashMap iteration order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        if (mSubviews.size() > 0) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
            for (String name : mSubviews.keySet()) {
                HashMap subview = (HashMap) mSubviews.get(name);
                DisplayUnit unit = new DisplayUnit(name, "subview", "catalog", subview);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsForAllSubViews();
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Returns every unit of the banner, not a slice; an empty in-memory banner gives an empty list
     * without asking the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String name) {
        ArrayList<HashMap> bannerContents = (ArrayList<HashMap>) mBanners.get(name);
        if (bannerContents != null) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
            for (HashMap content : bannerContents) {
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                DisplayUnit unit = new DisplayUnit(contentIdentifier, "banner", name, content);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;

        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsInBannerOfName(name);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * All units grouped under one category of the banner, or the DAO's list when the grouping is
     * missing.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        HashMap<String, ArrayList<HashMap>> categorizedBannerContents = (HashMap<String, ArrayList<HashMap>>) mCategorizedBanners.get(name);
        if (categorizedBannerContents != null) {
            ArrayList<HashMap> bannerContents = categorizedBannerContents.get(category);
            if (bannerContents != null) {
                ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
                for (HashMap content : bannerContents) {
                    String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                    DisplayUnit unit = new DisplayUnit(contentIdentifier, "banner", name, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    results.add(unit);
                }
                return results;
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsInBannerOfNameForCategory(name, category);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * All units of a pane set; the hasCategoriesInPanesOfName and category add/remove helpers
     * build on this.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String name) {
        ArrayList<HashMap> paneContents = (ArrayList<HashMap>) mPanes.get(name);
        if (paneContents != null) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
            for (HashMap content : paneContents) {
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                DisplayUnit unit = new DisplayUnit(contentIdentifier, "panes", name, content);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsInPanesOfName(name);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * All units in one category of a pane set, falling back to the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String name, String category) {
        HashMap<String, ArrayList<HashMap>> categorizedPaneContents = (HashMap<String, ArrayList<HashMap>>) mCategorizedPanes.get(name);
        if (categorizedPaneContents != null) {
            ArrayList<HashMap> paneContents = categorizedPaneContents.get(category);
            if (paneContents != null) {
                ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
                for (HashMap content : paneContents) {
                    String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                    DisplayUnit unit = new DisplayUnit(contentIdentifier, "panes", name, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    results.add(unit);
                }
                return results;
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsInPanesOfNameForCategory(name, category);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * DAO hits are stored in mEvents so later lookups stay in memory.
     */
    public StoreEvent getEventForIdentifier(String identifier) {
        StoreEvent event = mEvents.get(identifier);
        if (event == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                event = mCatalogDAO.getEventForIdentifier(identifier);
                if (event != null) {
                    mEvents.put(identifier, event);
                }
            }
        }
        return event;
    }

    public ArrayList<StoreEvent> getEventList() {
        // returns shallow copy
        return new ArrayList<>(mEvents.values());
    }

    /**
     * Created on first call with this catalog as its owner and reused afterwards.
     */
    public CatalogHistory getHistory() {
        if (mHistory == null) {
            mHistory = new CatalogHistory(this);
        }
        return mHistory;
    }

    public String getIdentifier() {
        return mCatalog.getIdentifier();
    }

    /**
     * Memory first, then the DAO; a DAO hit is stored in mItems so containsItem later finds it in
     * memory.
     */
    public StoreItem getItemForIdentifier(String identifier) {
        StoreItem item = mItems.get(identifier);
        if (item == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                item = mCatalogDAO.getItemForIdentifier(identifier);
                if (item != null) {
                    mItems.put(identifier, item);
                }
            }
        }
        return item;
    }

    public ArrayList<StoreItem> getItemList() {
        // returns shallow copy
        return new ArrayList<>(mItems.values());
    }

    /**
     * The key embeds the catalog identifier, e.g. "StoreCatalog:abc:LastUpdatedDate" for
     * identifier "abc"; with nothing stored the epoch (time 0) is returned.
     */
    public Date getLastUpdatedDate() {
        String settingKey = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
        SharedPreferences userDefaults = BaseKit.getSharedPreferences("StoreCatalog");
        long lastUpdatedDateInterval = userDefaults.getLong(settingKey, new Date(0).getTime());
        return new Date(lastUpdatedDateInterval);
    }

    public int getMajorVersion() {
        return mCatalog.getMajorVersion();
    }

    /**
     * DAO hits are stored in mMemberships.
     */
    public StoreMembership getMembershipForIdentifier(String identifier) {
        StoreMembership membership = mMemberships.get(identifier);
        if (membership == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                membership = mCatalogDAO.getMembershipForIdentifier(identifier);
                if (membership != null) {
                    mMemberships.put(identifier, membership);
                }
            }
        }
        return membership;
    }

    public ArrayList<StoreMembership> getMembershipList() {
        // returns shallow copy
        return new ArrayList<>(mMemberships.values());
    }

    public int getMinorVersion() {
        return mCatalog.getMinorVersion();
    }

    public String getName() {
        return mCatalog.getName();
    }

    /**
     * DAO hits are stored in mNotifications.
     */
    public StoreNotification getNotificationForIdentifier(String identifier) {
        StoreNotification notification = mNotifications.get(identifier);
        if (notification == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                notification = mCatalogDAO.getNotificationForIdentifier(identifier);
                if (notification != null) {
                    mNotifications.put(identifier, notification);
                }
            }
        }
        return notification;
    }

    public ArrayList<StoreNotification> getNotificationList() {
        // returns shallow copy
        return new ArrayList<>(mNotifications.values());
    }

    public int getNumberOfCategories() {
        return getNumberOfCategoriesInSubcatalog("__DEFAULT__");
    }

    /**
     * The same "__DEFAULT__" key also names the default subcatalog and the legacy showcase, and is
     * written as a literal elsewhere in this class.
     */
    public static final String DEFAULT_SHOWCASENAME = "__DEFAULT__";

    /**
     * A subcatalog loaded in memory is counted from its list; otherwise a DAO count of zero or
     * more is used, else 0.
     */
    public int getNumberOfCategoriesInSubcatalog(String subcatalogName) {
        ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>) mCategories.get(subcatalogName);
        if (categories != null) {
            return categories.size();
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfCategoriesInSubcatalog(subcatalogName);
                if (count >= 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    /**
     * In-memory banner counts win; updateCategoryForBannerOfName uses this count to walk the list.
     */
    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        ArrayList<HashMap<String, Object>> bannerUnits = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        if (bannerUnits != null) {
            return bannerUnits.size();
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfName(bannerName);
                if (count >= 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    /**
     * Counts the category's banner units, then asks the DAO when the grouping or category is
     * missing.
     */
    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        HashMap<String, ArrayList<HashMap<String, Object>>> bannerUnitsForCategory = (HashMap<String, ArrayList<HashMap<String, Object>>>) mCategorizedBanners.get(bannerName);
        if (bannerUnitsForCategory != null) {
            ArrayList<HashMap<String, Object>> bannerUnits = bannerUnitsForCategory.get(categoryName);
            if (bannerUnits != null) {
                return bannerUnits.size();
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
                if (count >= 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    /**
     * Multi-category count taken from the DAO without its lock; BaseKit.NotFound becomes 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categories) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, categories);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * updateCategoryForPanesOfName relies on this count matching the stored list size.
     */
    public int getNumberOfDisplayUnitsInPanesOfName(String paneName) {
        ArrayList<HashMap<String, Object>> paneUnits = (ArrayList<HashMap<String, Object>>) mPanes.get(paneName);
        if (paneUnits != null) {
            return paneUnits.size();
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfName(paneName);
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    /**
     * DAO counts are accepted unless they equal BaseKit.NotFound.
     */
    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String paneName, String categoryName) {
        HashMap<String, ArrayList<HashMap<String, Object>>> paneUnitsForCategory = (HashMap<String, ArrayList<HashMap<String, Object>>>) mCategorizedPanes.get(paneName);
        if (paneUnitsForCategory != null) {
            ArrayList<HashMap<String, Object>> paneUnits = paneUnitsForCategory.get(categoryName);
            if (paneUnits != null) {
                return paneUnits.size();
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcase() {
        return getNumberOfDisplayUnitsInShowcaseOfName(DEFAULT_SHOWCASENAME);
    }

    public int getNumberOfDisplayUnitsInShowcaseForCategory(String categoryName) {
        return getNumberOfDisplayUnitsInShowcaseOfNameForCategory(DEFAULT_SHOWCASENAME, categoryName);
    }

    /**
     * A single string value is wrapped into a one-element list; otherwise the stored array is
     * returned, or null when absent.
     */
    public ArrayList<String> getOrientations() {
        String orientations = BKHashMap.getStringForKey(mCatalog.getDataDict(), "orientations");
        if (orientations != null) {
            return BKArrayList.getArrayWithObjects(new String[]{orientations});
        }
        return BKHashMap.getArrayForKey(mCatalog.getDataDict(), "orientations");
    }

    /**
     * DAO hits are stored in mPoints.
     */
    public StorePoints getPointsForIdentifier(String identifier) {
        StorePoints points = mPoints.get(identifier);
        if (points == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                points = mCatalogDAO.getPointsForIdentifier(identifier);
                if (points != null) {
                    mPoints.put(identifier, points);
                }
            }
        }
        return points;
    }

    public ArrayList<StorePoints> getPointsList() {
        return new ArrayList<>(mPoints.values());
    }

    public String getPrivacyVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "privacy-version");
    }

    /**
     * DAO hits are stored in mProducts, so setProduct later merges into that same object.
     */
    public StoreProduct getProductForIdentifier(String identifier) {
        StoreProduct product = mProducts.get(identifier);
        if (product == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                product = mCatalogDAO.getProductForIdentifier(identifier);
                if (product != null) {
                    mProducts.put(identifier, product);
                }
            }
        }
        return product;
    }

    public ArrayList<StoreProduct> getProductList() {
        return new ArrayList<>(mProducts.values());
    }

    /**
     * Expects [location, length]; a list of any other size leaves the Range as its no-argument
     * constructor made it. Example: [4, 10] reads ten units starting at index 4. values must be
     * non-null.
     */
    protected Range getRangeFromValues(ArrayList<Object> values) {
        Range range = new Range();

        if (values.size() == 2) {
            range.location = BKArrayList.getNumberAtIndex(values, 0).longValue();
            range.length = BKArrayList.getNumberAtIndex(values, 1).longValue();
        }

        return range;
    }

    public String getRecentAppVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "recent-app-version");
    }

    /**
     * A single string is wrapped into a one-element list, otherwise the stored array is returned.
     */
    public ArrayList<String> getRelatedCatalogs() {
        String relatedCatalog = BKHashMap.getStringForKey(mCatalog.getDataDict(), "related-catalogs");
        if (relatedCatalog != null) {
            return BKArrayList.getArrayWithObjects(new String[]{relatedCatalog});
        }
        return BKHashMap.getArrayForKey(mCatalog.getDataDict(), "related-catalogs");
    }

    public String getRequiredAppVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "required-app-version");
    }

    /**
     * Creates the loader on first use; resetResourceLoader nulls the field so the next call builds
     * a new one.
     */
    public StoreResourceLoader getResourceLoader() {
        if (mResourceLoader == null) {
            mResourceLoader = new StoreResourceLoader(this);
        }
        return mResourceLoader;
    }

    public String getResourcePath() {
        return mCatalog.getResourcePath();
    }

    /**
     * DAO hits are stored in mSeries.
     */
    public StoreSeries getSeriesForIdentifier(String identifier) {
        StoreSeries series = mSeries.get(identifier);
        if (series == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                series = mCatalogDAO.getSeriesForIdentifier(identifier);
                if (series != null) {
                    mSeries.put(identifier, series);
                }
            }
        }
        return series;
    }

    public ArrayList<StoreSeries> getSeriesList() {
        return new ArrayList<>(mSeries.values());
    }

    /**
     * value must be non-null since equals is called on it; anything other than "ascending",
     * "descending" or "random" maps to NOORDER, which sorts ascending.
     */
    protected ShowcaseSortOrder getSortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return ShowcaseSortOrder.ASCENDING;
        } else if (value.equals("descending")) {
            return ShowcaseSortOrder.DESCENDING;
        } else if (value.equals("random")) {
            return ShowcaseSortOrder.RANDOM;
        } else {
            return ShowcaseSortOrder.NOORDER;
        }
    }

    /**
     * Expects [key, order]; ["title", "descending"] gives sortKey "title" and DESCENDING. Any
     * other size leaves the rule's fields as the constructor set them.
     */
    protected CatalogSortRule getSortRuleFromValues(ArrayList<Object> values) {
        CatalogSortRule sortRule = new CatalogSortRule();

        if (values.size() == 2) {
            sortRule.sortKey = BKArrayList.getStringAtIndex(values, 0);
            sortRule.sortOrder = getSortOrderForValue(BKArrayList.getStringAtIndex(values, 1));
        }

        return sortRule;
    }

    /**
     * State parameters are stored only in the DAO; memory-only catalogs get null.
     */
    public HashMap<String, Object> getStateParamsForIdentifier(String stateIdentifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getStateParamsForIdentifier(stateIdentifier);
            }
        }
        return null;
    }

    /**
     * Returns the first subview whose "type" equals the argument; with several matches the HashMap
     * order decides which. Memory is searched before the DAO.
     */
    public String getSubViewForType(String type) {
        for (String name : mSubviews.keySet()) {
            String valueType = BKHashMap.getStringForKey(BKHashMap.getDictionaryForKey(mSubviews, name), "type");
            if (valueType != null && valueType.equals(type)) {
                return name;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                String name = mCatalogDAO.getSubViewForType(type);
                if (name != null)
                    return name;
            }
        }
        return null;
    }

    /**
     * Matches the category unit's identifier against "id" values in every subcatalog list before
     * asking the DAO.
     */
    public String getSubcatalogContainsCategory(DisplayUnit category) {
        for (String subcatalogName : mCategories.keySet()) {
            ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>) mCategories.get(subcatalogName);
            for (HashMap<String, Object> config : categories) {
                String identifier = BKHashMap.getStringForKey(config, "id");
                if (category.getIdentifier().equals(identifier)) {
                    return subcatalogName;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                String subcatalogName = mCatalogDAO.getSubcatalogContainsCategory(category);
                if (subcatalogName != null)
                    return subcatalogName;
            }
        }
        return null;
    }

    public String getTitle() {
        return mCatalog.getTitle();
    }

    /**
     * Falls back to the catalog identifier when "track-code" is absent.
     */
    public String getTrackCode() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "track-code", mCatalog.getIdentifier());
    }

    /**
     * Joins identifier and version with a colon, so a new version gives a new key.
     */
    public String getUniqueKey() {
        return String.format("%s:%s", mCatalog.getIdentifier(), mCatalog.getVersion());
    }

    public String getVersion() {
        return mCatalog.getVersion();
    }

    /**
     * Sections are tried in the order collections, showcases, panes, banners; the first section
     * holding the identifier alone decides the answer.
     */
    public boolean hasCategoriesForIdentifier(ArrayList<String> categories, String identifier) {
        DisplayUnit unit;

        unit = getDisplayUnitInCollectionsForIdentifier(identifier);
        if (unit != null) {
            return hasCategoriesInCollectionsForDisplayUnit(categories, unit);
        }

        unit = getDisplayUnitInShowcasesForIdentifier(identifier);
        if (unit != null) {
            return hasCategoriesInShowcasesForDisplayUnit(categories, unit);
        }

        unit = getDisplayUnitInPanesForIdentifier(identifier);
        if (unit != null) {
            return hasCategoriesInPanesForDisplayUnit(categories, unit);
        }

        unit = getDisplayUnitInBannersForIdentifier(identifier);
        if (unit != null) {
            return hasCategoriesInBannersForDisplayUnit(categories, unit);
        }

        return false;
    }

    /**
     * Units come from memory when the banner is loaded, else from the DAO; the category test
     * itself is always answered by the DAO.
     */
    public boolean hasCategoriesInBannerOfName(ArrayList<String> categories, String bannerName) {
        ArrayList<DisplayUnit> units = getDisplayUnitsInBannerOfName(bannerName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInBannersForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String categoryName) {
        ArrayList<DisplayUnit> units = getDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInBannersForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    /**
     * Answered only by the DAO; false without a database.
     */
    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInBannersForDisplayUnit(categories, unit);
            }
        }
        return false;
    }

    /**
     * Fetches the whole collection as range 0 to its count before testing; the test itself goes to
     * the DAO.
     */
    public boolean hasCategoriesInCollectionOfName(ArrayList<String> categories, String collectionName) {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInCollectionOfName(new Range(0, numberOfDisplayUnits), collectionName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInCollectionsForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInCollectionOfNameForCategory(ArrayList<String> categories, String collectionName, String categoryName) {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInCollectionOfNameForCategory(new Range(0, numberOfDisplayUnits), collectionName, categoryName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInCollectionsForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    /**
     * DAO-only test; false without a database.
     */
    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInCollectionsForDisplayUnit(categories, unit);
            }
        }
        return false;
    }

    /**
     * DAO-only test; false without a database.
     */
    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInPanesForDisplayUnit(categories, unit);
            }
        }
        return false;
    }

    public boolean hasCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        ArrayList<DisplayUnit> units = getDisplayUnitsInPanesOfName(paneName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInPanesForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String categoryName) {
        ArrayList<DisplayUnit> units = getDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInPanesForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    /**
     * Fetches the whole showcase as range 0 to its count, then tests through the DAO.
     */
    public boolean hasCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfName(new Range(0, numberOfDisplayUnits), showcaseName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInShowcasesForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String categoryName) {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
        ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(new Range(0, numberOfDisplayUnits), showcaseName, categoryName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInShowcasesForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    /**
     * DAO-only test; false without a database.
     */
    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInShowcasesForDisplayUnit(categories, unit);
            }
        }
        return false;
    }

    /**
     * Each check asks only the DAO, so units held only in memory are not found and a memory-only
     * catalog always gets false.
     */
    public boolean hasDisplayUnitForIdentifier(String identifier) {
        if (hasDisplayUnitForIdentifierInCollections(identifier)) {
            return true;
        }

        if (hasDisplayUnitForIdentifierInShowcases(identifier)) {
            return true;
        }

        if (hasDisplayUnitForIdentifierInPanes(identifier)) {
            return true;
        }

        if (hasDisplayUnitForIdentifierInBanners(identifier)) {
            return true;
        }

        return false;
    }

    /**
     * The identifier and banner name are what the DAO receives.
     */
    public boolean hasDisplayUnitForIdentifierInBannerOfName(DisplayUnit unit, String identifier, String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInBannerOfName(identifier, bannerName);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInBanners(identifier);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInCollections(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInCollections(identifier);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInPanes(identifier);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String name) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInPanesOfName(identifier, name);
            }
        }

        return false;
    }

    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
            }
        }

        return false;
    }

    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInShowcases(identifier);
            }
        }

        return false;
    }

    /**
     * Read live from the dictionary; only the exact value "yes" counts.
     */
    public boolean hasNewNotices() {
        String str = BKHashMap.getStringForKey(mCatalog.getDataDict(), "has-new-notices");
        if ((str == null) || !str.equals("yes"))
            return false;
        else
            return true;
    }

    public boolean isEmbeded()
    {
        return mCatalog.isEmbedded();
    }

    public boolean isLocked() {
        return mLocked;
    }

    public boolean isLoginRequired() {
        return mLoginRequired;
    }

    /**
     * Reads "network-required" live, unlike needsNetwork, which returns "needs-network" as cached
     * at load.
     */
    public boolean isNetworkRequired() {
        String str = BKHashMap.getStringForKey(mCatalog.getDataDict(), "network-required");
        if ((str == null) || !str.equals("yes"))
            return false;
        else
            return true;
    }

    // A date is "newly" when it lies within the catalog's "newly-days" window (7 days by default).
    public boolean isNewlyDate(Date date) {
        // Example: with the default "7", the limit is 60*60*24*7 = 604800 seconds; a date 3 days
        // old (259200 seconds) is newly, 8 days old (691200) is not.
        boolean isNewly = false;
        String str = BKHashMap.getStringForKey(mCatalog.getDataDict(), "newly-days", "7");
        int newlyDays = BKString.getIntegerValue(str);
        Date now = new Date();
        if (date == null) {
            isNewly = false;
        } else {
            // Elapsed time is truncated to whole seconds; a date in the future gives a negative
            // value, which is always below the limit.
            long elapsedSeconds = (now.getTime() - date.getTime()) / 1000L;
            isNewly = elapsedSeconds < 60 * 60 * 24 * newlyDays;
        }

        return isNewly;
    }

    /**
     * The catalog type must be non-null, as equals is called on it.
     */
    public boolean isQuiz() {
        String type = mCatalog.getType();
        if(type.equals("quiz")) {
            return true;
        }

        return false;
    }

    public void lock() {
        mLocked = true;
    }

    public boolean needsNetwork() {
        return mNeedsNetwork;
    }

    public boolean needsToUpdate() {
        return mNeedsToUpdate;
    }

    /**
     * The catalog reloads first, then the data-path database is deleted so loadCatalogData reopens
     * a fresh copy, and the loader is reset last so resources are resolved against the reloaded
     * catalog.
     */
    public void reloadData() {
        mCatalog.reloadData();

        discardDatabase();
        loadCatalogData();
        resetResourceLoader();
    }

    /**
     * Tries collections, showcases, panes and banners in turn and removes the categories only from
     * the first section holding the identifier.
     */
    public void removeCategoriesForIdentifier(ArrayList<String> categories, String _name) {
        DisplayUnit displayUnit = getDisplayUnitInCollectionsForIdentifier(_name);
        if (displayUnit != null) {
            removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        } else {
            displayUnit = getDisplayUnitInShowcasesForIdentifier(_name);
            if (displayUnit != null) {
                removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
            } else {
                displayUnit = getDisplayUnitInPanesForIdentifier(_name);
                if (displayUnit != null) {
                    removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
                } else {
                    displayUnit = getDisplayUnitInBannersForIdentifier(_name);
                    if (displayUnit != null) {
                        removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
                    }
                }
            }
        }
    }

    /**
     * Removes the categories from every unit of the banner, one DAO call per unit.
     */
    public void removeCategoriesInBannerOfName(ArrayList<String> categories, String bannerName) {
        List<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);
        Iterator iter = displayUnits.iterator();
        while(iter.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iter.next();
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String categoryName) {
        List<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
            }
        }
    }

    /**
     * Fetches the whole collection as range 0 to its count, then removes the categories per unit
     * through the DAO.
     */
    public void removeCategoriesInCollectionOfName(ArrayList<String> categories, String collectionName) {
        int count = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        Range range = new Range(0L, count);
        List<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInCollectionOfNameForCategory(ArrayList<String> categories, String collectionName, String categoryName) {
        int count = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        Range range = new Range(0L, count);
        List<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, categoryName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * DAO-only removal; in-memory groupings are unchanged.
     */
    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            }
        }
    }

    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
            }
        }
    }

    /**
     * Removes the categories from every unit of the pane set through the DAO.
     */
    public void removeCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        List<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(paneName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String categoryName) {
        List<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * Fetches the whole showcase as range 0 to its count and removes the categories per unit.
     */
    public void removeCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        int count = getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        Range range = new Range(0L, count);
        List<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String categoryName) {
        int count = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
        Range range = new Range(0L, count);
        List<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, categoryName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * DAO-only removal; mCategorizedShowcases is not rebuilt.
     */
    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categoriesToRemove, DisplayUnit displayUnit) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInShowcasesForDisplayUnit(categoriesToRemove, displayUnit);
            }
        }
    }

    /**
     * Deletes from the DAO only; mBanners keeps the unit if it was loaded from catalog data.
     */
    public void removeDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInBannerOfName(identifier, bannerName);
            }
        }
    }

    /**
     * Deletes from the DAO only; mCollections is unchanged.
     */
    public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
            }
        }
    }

    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) { if(mUsesDatabase && mCatalogDAO != null) {
        synchronized (mCatalogDAO) {
            mCatalogDAO.removeDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
        }
    }
    }

    /**
     * Deletes from the DAO only; mShowcases is unchanged.
     */
    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
            }
        }
    }

    /**
     * Clears the banner in the DAO; resetBannerOfName does the in-memory counterpart.
     */
    public void removeDisplayUnitsInBannerOfName(String bannerName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInBannerOfName(bannerName);
            }
        }
    }

    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
            }
        }
    }

    /**
     * Clears the collection in the DAO; resetCollectionOfName handles memory.
     */
    public void removeDisplayUnitsInCollectionOfName(String collectionName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInCollectionOfName(collectionName);
            }
        }
    }

    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
            }
        }
    }

    public void removeDisplayUnitsInPanesOfName(String paneName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInPanesOfName(paneName);
            }
        }
    }

    public void removeDisplayUnitsInPanesOfNameForCategory(String paneName, String categoryName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
            }
        }
    }

    /**
     * Clears the showcase in the DAO; resetShowcaseOfName handles memory.
     */
    public void removeDisplayUnitsInShowcaseOfName(String showcaseName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInShowcaseOfName(showcaseName);
            }
        }
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String categoryName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
            }
        }
    }

    /**
     * Clears state parameters for all identifiers, in the DAO only.
     */
    public void resetAllStateParams() {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.resetAllStateParams();
            }
        }
    }

    /**
     * Clears the type's map in place, so the key stays and updateAuxiliaryForTypeWithData can
     * still merge into it.
     */
    public void resetAuxiliaryForType(String type) {
        HashMap<String,Object> auxiliary = (HashMap<String,Object>)mAuxiliary.get(type);
        if(auxiliary != null) {
            auxiliary.clear();
        }
    }

    /**
     * Clears the list and its grouping in place rather than removing the keys, so counts for this
     * banner now read 0 from memory instead of reaching the DAO.
     */
    public void resetBannerOfName(String bannerName) {
        ArrayList<DisplayUnit> banners = (ArrayList<DisplayUnit>)mBanners.get(bannerName);
        if(banners != null) {
            banners.clear();
        }

        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedBanners.get(bannerName);
        if(sectionDict != null) {
            sectionDict.clear();
        }
    }

    /**
     * Empties one category's list inside the pane grouping; the uncategorized mPanes list keeps
     * its units.
     */
    public void resetCategoriezedPanesOfName(String paneName, String categoryName) {
        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedPanes.get(paneName);
        if(sectionDict != null) {
            ArrayList<DisplayUnit> panes = (ArrayList<DisplayUnit>)sectionDict.get(categoryName);
            if(panes != null) {
                panes.clear();
            }
        }
    }

    /**
     * Empties one category's banner list; the full banner list keeps its units.
     */
    public void resetCategorizedBannerOfName(String bannerName, String categoryName) {
        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedBanners.get(bannerName);
        if(sectionDict != null) {
            ArrayList<DisplayUnit> banners = (ArrayList<DisplayUnit>)sectionDict.get(categoryName);
            if(banners != null) {
                banners.clear();
            }
        }
    }

    /**
     * Empties one category's collection list in place.
     */
    public void resetCategorizedCollectionOfName(String collectionName, String categoryName) {
        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        if(sectionDict != null) {
            ArrayList<DisplayUnit> collections = (ArrayList<DisplayUnit>)sectionDict.get(categoryName);
            if(collections != null) {
                collections.clear();
            }
        }
    }

    /**
     * Empties one category's showcase list in place.
     */
    public void resetCategorizedShowcaseOfName(String showcaseName, String categoryName) {
        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
        if(sectionDict != null) {
            ArrayList<DisplayUnit> showcases = (ArrayList<DisplayUnit>)sectionDict.get(categoryName);
            if(showcases != null) {
                showcases.clear();
            }
        }
    }

    /**
     * Clears both the collection list and its grouping in place; the keys stay, so memory keeps
     * answering with empty results.
     */
    public void resetCollectionOfName(String collectionName) {
        ArrayList<DisplayUnit> collections = (ArrayList<DisplayUnit>)mCollections.get(collectionName);
        if(collections != null) {
            collections.clear();
        }

        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        if(sectionDict != null) {
            sectionDict.clear();
        }
    }

    /**
     * Clears the pane list and its grouping in place.
     */
    public void resetPanesOfName(String paneName) {
        ArrayList<DisplayUnit> panes = (ArrayList<DisplayUnit>)mPanes.get(paneName);
        if(panes != null) {
            panes.clear();
        }

        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedPanes.get(paneName);
        if(sectionDict != null) {
            sectionDict.clear();
        }
    }

    /**
     * Empties the promo map for the type if it exists; unknown types are ignored.
     */
    public void resetPromosForType(String type) {
        HashMap<String,Object> promos = (HashMap<String,Object>)mPromos.get(type);
        if(promos != null) {
            promos.clear();
        }
    }

    /**
     * Empties the purchase map for the type if it exists.
     */
    public void resetPurchasesForType(String type) {
        HashMap<String,Object> purchases = (HashMap<String,Object>)mPurchases.get(type);
        if(purchases != null) {
            purchases.clear();
        }
    }

    public void resetReadingsForType(String type) {
        HashMap<String,Object> readings = (HashMap<String,Object>)mPurchases.get(type);
        if(readings != null) {
            readings.clear();
        }
    }

    /**
     * The loader's cache is cleared before the reference is dropped; getResourceLoader makes a new
     * loader on next use.
     */
    public void resetResourceLoader() {
        if(mResourceLoader != null) {
            mResourceLoader.clearCache();
        }

        mResourceLoader = null;
    }

    /**
     * Clears the showcase list and its grouping in place, so later counts read 0 from memory.
     */
    public void resetShowcaseOfName(String showcaseName) {
        ArrayList<DisplayUnit> showcases = (ArrayList<DisplayUnit>)mShowcases.get(showcaseName);
        if(showcases != null) {
            showcases.clear();
        }

        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
        if(sectionDict != null) {
            sectionDict.clear();
        }
    }

    /**
     * DAO-only reset of one identifier's state parameters.
     */
    public void resetStateParamsForIdentifier(String identifier) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.resetStateParamsForIdentifier(identifier);
            }
        }
    }

    /**
     * Each branch finds the unit by identifier within the named section through the DAO, then asks
     * the DAO for its categories; an unknown section type returns null.
     */
    @Override
    public ArrayList<String> scriptCategoriesForKey(BKScriptContext scriptContext, String sectionType, String sectionName, String identifier) {
        if(sectionType.equals("showcase")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInShowcaseOfName(identifier, sectionName);
            if(displayUnit != null) {
                return getCategoriesInShowcasesForDisplayUnit(displayUnit);
            } else {
                return null;
            }
        } else if(sectionType.equals("collection")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInCollectionOfName(identifier, sectionName);
            if(displayUnit != null) {
                return getCategoriesInShowcasesForDisplayUnit(displayUnit);
            } else {
                return null;
            }
        } else if(sectionType.equals("panes")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInPanesOfName(identifier, sectionName);
            if(displayUnit != null) {
                return getCategoriesInPanesForDisplayUnit(displayUnit);
            } else {
                return null;
            }
        } else if(sectionType.equals("banner")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInBannerOfName(identifier, sectionName);
            if(displayUnit != null) {
                return getCategoriesInBannersForDisplayUnit(displayUnit);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * With a unit identifier, the unit is found across all sections of the type and sectionName is
     * not used; without one, every unit of the named section is updated. Additions run before
     * removals, so a category in both lists ends up removed.
     */
    @Override
    public void scriptCategorizeForKey(BKScriptContext context, String keyPath, String sectionName, String unitIdentifier, ArrayList<Object> addCategories, ArrayList<Object> removeCategories) {
        if (keyPath.equals("showcase")) {
            if (unitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInShowcasesForIdentifier(unitIdentifier);
                if (displayUnit != null) {
                    if (addCategories != null) addCategoriesInShowcasesForDisplayUnit((ArrayList) addCategories, displayUnit);
                    if (removeCategories != null) removeCategoriesInShowcasesForDisplayUnit((ArrayList) removeCategories, displayUnit);
                }
            } else {
                if (addCategories != null) addCategoriesInShowcaseOfName((ArrayList) addCategories, sectionName);
                if (removeCategories != null) removeCategoriesInShowcaseOfName((ArrayList) removeCategories, sectionName);
            }
        } else if (keyPath.equals("collection")) {
            if (unitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInCollectionsForIdentifier(unitIdentifier);
                if (displayUnit != null) {
                    if (addCategories != null) addCategoriesInCollectionsForDisplayUnit((ArrayList) addCategories, displayUnit);
                    if (removeCategories != null) removeCategoriesInCollectionsForDisplayUnit((ArrayList) removeCategories, displayUnit);
                }
            } else {
                if (addCategories != null) addCategoriesInCollectionOfName((ArrayList) addCategories, sectionName);
                if (removeCategories != null) removeCategoriesInCollectionOfName((ArrayList) removeCategories, sectionName);
            }
        } else if (keyPath.equals("panes")) {
            if (unitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInPanesForIdentifier(unitIdentifier);
                if (displayUnit != null) {
                    if (addCategories != null) addCategoriesInPanesForDisplayUnit((ArrayList) addCategories, displayUnit);
                    if (removeCategories != null) removeCategoriesInPanesForDisplayUnit((ArrayList) removeCategories, displayUnit);
                }
            } else {
                if (addCategories != null) addCategoriesInPanesOfName((ArrayList) addCategories, sectionName);
                if (removeCategories != null) removeCategoriesInPanesOfName((ArrayList) removeCategories, sectionName);
            }
        } else if (keyPath.equals("banner")) {
            if (unitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInBannersForIdentifier(unitIdentifier);
                if (displayUnit != null) {
                    if (addCategories != null) addCategoriesInBannersForDisplayUnit((ArrayList) addCategories, displayUnit);
                    if (removeCategories != null) removeCategoriesInBannersForDisplayUnit((ArrayList) removeCategories, displayUnit);
                }
            } else {
                if (addCategories != null) addCategoriesInBannerOfName((ArrayList) addCategories, sectionName);
                if (removeCategories != null) removeCategoriesInBannerOfName((ArrayList) removeCategories, sectionName);
            }
        }
    }

    /**
     * A non-null category selects the categorized count; an unknown section type returns 0.
     */
    @Override
    public int scriptCountForKey(BKScriptContext context, String keyPath, String sectionName, String category, String sortRule) {
        if (keyPath.equals("showcase")) {
            if (category != null) return getNumberOfDisplayUnitsInShowcaseOfNameForCategory(sectionName, category);
            else return getNumberOfDisplayUnitsInShowcaseOfName(sectionName);
        } else if (keyPath.equals("collection")) {
            if (category != null) return getNumberOfDisplayUnitsInCollectionOfNameForCategory(sectionName, category);
            else return getNumberOfDisplayUnitsInCollectionOfName(sectionName);
        } else if (keyPath.equals("panes")) {
            if (category != null) return getNumberOfDisplayUnitsInPanesOfNameForCategory(sectionName, category);
            else return getNumberOfDisplayUnitsInPanesOfName(sectionName);
        } else if (keyPath.equals("banner")) {
            if (category != null) return getNumberOfDisplayUnitsInBannerOfNameForCategory(sectionName, category);
            else return getNumberOfDisplayUnitsInBannerOfName(sectionName);
        }

        return 0;
    }

    /**
     * Removal goes to the DAO only, for the four display section types; other types do nothing.
     */
    @Override
    public void scriptRemoveForKey(BKScriptContext context, String keyPath, String sectionName, String unitIdentifier) {
        if (keyPath.equals("showcase")) {
            removeDisplayUnitForIdentifierInShowcaseOfName(unitIdentifier, sectionName);
        } else if (keyPath.equals("collection")) {
            removeDisplayUnitForIdentifierInCollectionOfName(unitIdentifier, sectionName);
        } else if (keyPath.equals("panes")) {
            removeDisplayUnitForIdentifierInPanesOfName(unitIdentifier, sectionName);
        } else if (keyPath.equals("banner")) {
            removeDisplayUnitForIdentifierInBannerOfName(unitIdentifier, sectionName);
        }
    }

    /**
     * Display-unit types are written to the DAO through the set* methods; store-object types are
     * built from the data map and merged into memory and the DAO.
     */
    @Override
    public void scriptSubmitForKey(BKScriptContext context, String keyPath, String sectionName, String unitIdentifier, HashMap<String, Object> data) {
        if (keyPath.equals("showcase")) {
            DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "showcase", sectionName, data);
            setDisplayUnitInShowcaseOfName(displayUnit, sectionName);
        } else if (keyPath.equals("collection")) {
            DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "collection", sectionName, data);
            setDisplayUnitInCollectionOfName(displayUnit, sectionName);
        } else if (keyPath.equals("panes")) {
            DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "panes", sectionName, data);
            setDisplayUnitInPanesOfName(displayUnit, sectionName);
        } else if (keyPath.equals("banner")) {
            DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "banner", sectionName, data);
            setDisplayUnitInBannerOfName(displayUnit, sectionName);
        } else if (keyPath.equals("product")) {
            ArrayList stores = BKHashMap.getArrayForKey(data, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(data, "free-of-charge");
            ArrayList<String> shoppingItems = BKHashMap.getArrayForKey(data, "items");

            if (stores == null || stores.size() == 0) {
                // A product with no stores gets a single store: a fixed built-in store name when
                // free of charge, otherwise mDefaultStore.
                stores = BKArrayList.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : mDefaultStore});
            }

            StoreProduct product = new StoreProduct(unitIdentifier, stores, freeOfCharge, shoppingItems, data);
            setProduct(product);
        } else if (keyPath.equals("series")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreSeries series = new StoreSeries(unitIdentifier, title, data);
            setSeries(series);
        } else if (keyPath.equals("item")) {
            String title = BKHashMap.getStringForKey(data, "title");
            ArrayList<String> series = BKHashMap.getArrayForKey(data, "series");
            StoreItem item = new StoreItem(unitIdentifier, title, series, data);
            setItem(item);
        } else if (keyPath.equals("membership")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreMembership membership = new StoreMembership(unitIdentifier, title, data);
            setMembership(membership);
        } else if (keyPath.equals("points")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StorePoints points = new StorePoints(unitIdentifier, title, data);
            setPoints(points);
        } else if (keyPath.equals("event")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreEvent event = new StoreEvent(unitIdentifier, title, data);
            setEvent(event);
        } else if (keyPath.equals("app")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreApp app = new StoreApp(unitIdentifier, title, data);
            setApp(app);
        } else if (keyPath.equals("ad")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreAd ad = new StoreAd(unitIdentifier, title, data);
            setAd(ad);
        } else if (keyPath.equals("notification")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreNotification notification = new StoreNotification(unitIdentifier, title, data);
            setNotification(notification);
        }
    }

    /**
     * Appends the units to the section and regroups by category; earlier units already had their
     * "categories" key removed, so only the appended ones add to the groups. A null list resets
     * the section instead.
     */
    @Override
    public void scriptUpdateForKey(BKScriptContext context, String keyPath, String sectionName,  ArrayList<Object> units) {
        if (keyPath.equals("showcase")) {
            if (units != null) {
                updateShowcaseOfNameWithData(sectionName, units);
                updateCategoryForShowcaseOfName(sectionName);
            } else {
                resetShowcaseOfName(sectionName);
            }
        }

        if (keyPath.equals("collection")) {
            if (units != null) {
                updateCollectionOfNameWithData(sectionName, units);
                updateCategoryForCollectionOfName(sectionName);
            } else {
                resetCollectionOfName(sectionName);
            }
        }

        if (keyPath.equals("panes")) {
            if (units != null) {
                updatePanesOfNameWithData(sectionName, units);
                updateCategoryForPanesOfName(sectionName);
            } else {
                resetPanesOfName(sectionName);
            }
        }

        if (keyPath.equals("banner")) {
            if (units != null) {
                updateBannerOfNameWithData(sectionName, units);
                updateCategoryForBannerOfName(sectionName);
            } else {
                resetBannerOfName(sectionName);
            }
        }
    }

    /**
     * The key path "null" searches every section through getDisplayUnitForIdentifier; other types
     * use name-qualified or identifier lookups and return the data map, or null.
     */
    @Override
    public Object scriptValueForKey(BKScriptContext context, String keyPath, String sectionName, String unitIdentifier) {
        if (keyPath.equals("null")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(unitIdentifier);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("showcase")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInShowcaseOfName(unitIdentifier, sectionName);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("collection")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInCollectionOfName(unitIdentifier, sectionName);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("panes")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInPanesOfName(unitIdentifier, sectionName);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("banner")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInBannerOfName(unitIdentifier, sectionName);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("product")) {
            StoreProduct product = getProductForIdentifier(unitIdentifier);
            return product != null ? product.getDataDict() : null;
        } else if (keyPath.equals("series")) {
            StoreSeries series = getSeriesForIdentifier(unitIdentifier);
            return series != null ? series.getDataDict() : null;
        } else if (keyPath.equals("item")) {
            StoreItem item = getItemForIdentifier(unitIdentifier);
            return item != null ? item.getDataDict() : null;
        } else if (keyPath.equals("membership")) {
            StoreMembership membership = getMembershipForIdentifier(unitIdentifier);
            return membership!= null ? membership.getDataDict() : null;
        } else if (keyPath.equals("points")) {
            StorePoints points = getPointsForIdentifier(unitIdentifier);
            return points != null ? points.getDataDict() : null;
        } else if (keyPath.equals("event")) {
            StoreEvent event = getEventForIdentifier(unitIdentifier);
            return event != null ? event.getDataDict() : null;
        } else if (keyPath.equals("app")) {
            StoreApp app = getAppForIdentifier(unitIdentifier);
            return app != null ? app.getDataDict() : null;
        } else if (keyPath.equals("ad")) {
            StoreAd ad = getAdForIdentifier(unitIdentifier);
            return ad != null ? ad.getDataDict() : null;
        } else if (keyPath.equals("notification")) {
            StoreNotification notification = getNotificationForIdentifier(unitIdentifier);
            return notification != null ? notification.getDataDict() : null;
        }

        return null;
    }

    /**
     * range is read as [location, length] and sort as [key, order]; range must be non-null. Pane
     * and banner requests ignore sort, and null results pass through as null.
     */
    @Override
    public ArrayList<Object> scriptValuesForKey(BKScriptContext context, String keyPath, String sectionName, String category, String sortRule, ArrayList<Object> range, ArrayList<Object> sort) {
        if (keyPath.equals("showcase")) {
            ArrayList<DisplayUnit> units;

            if (category != null) {
                if (sort != null) {
                    units = getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(getRangeFromValues(range), sectionName, category, getSortRuleFromValues(sort));
                } else {
                    units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(getRangeFromValues(range), sectionName, category);
                }
            } else {
                if (sort != null) {
                    units = getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(getRangeFromValues(range), sectionName, getSortRuleFromValues(sort));
                } else {
                    units = getDisplayUnitsAtRangeInShowcaseOfName(getRangeFromValues(range), sectionName);
                }
            }

            return units != null ? getDataArrayFromDisplayUnits(units) : null;
        } else if (keyPath.equals("collection")) {
            ArrayList<DisplayUnit> units;

            if (category != null) {
                if (sort != null) {
                    units = getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(getRangeFromValues(range), sectionName, category, getSortRuleFromValues(sort));
                } else {
                    units = getDisplayUnitsAtRangeInCollectionOfNameForCategory(getRangeFromValues(range), sectionName, category);
                }
            } else {
                if (sort != null) {
                    units = getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(getRangeFromValues(range), sectionName, getSortRuleFromValues(sort));
                } else {
                    units = getDisplayUnitsAtRangeInCollectionOfName(getRangeFromValues(range), sectionName);
                }
            }

            return units != null ? getDataArrayFromDisplayUnits(units) : null;
        } else if (keyPath.equals("panes")) {
            ArrayList<DisplayUnit> units;

            if (category != null) {
                units = getDisplayUnitsAtRangeInPanesOfNameForCategory(getRangeFromValues(range), sectionName, category);
            } else {
                units = getDisplayUnitsAtRangeInPanesOfName(getRangeFromValues(range), sectionName);
            }

            return units != null ? getDataArrayFromDisplayUnits(units) : null;
        } else if (keyPath.equals("banner")) {
            ArrayList<DisplayUnit> units;

            if (category != null) {
                units = getDisplayUnitsAtRangeInBannerOfNameForCategory(getRangeFromValues(range), sectionName, category);
            } else {
                units = getDisplayUnitsAtRangeInBannerOfName(getRangeFromValues(range), sectionName);
            }

            return units != null ? getDataArrayFromDisplayUnits(units) : null;
        }
        
        return null;
    }

    //
    // Ads
    //

    public void setAd(StoreAd ad) {
        // An existing ad is updated in place so references already handed out see the change; the
        // DAO receives the incoming ad, not the merged object.
        StoreAd oldAd = mAds.get(ad.getIdentifier());
        if (oldAd != null) {
            oldAd.updateWithAd(ad);
        } else {
            mAds.put(ad.getIdentifier(), ad);
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setAd(ad);
            }
        }
    }

    //
    // Apps
    //

    public void setApp(StoreApp app) {
        // Same merge-or-insert, then DAO write, as setAd.
        StoreApp oldApp = mApps.get(app.getIdentifier());
        if (oldApp != null) {
            oldApp.updateWithApp(app);
        } else {
            mApps.put(app.getIdentifier(), app);
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setApp(app);
            }
        }
    }

    //
    // Display Units
    //

    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String sectionName) {
        // Writes only to the DAO; dropping the cache entry keeps getDisplayUnitForIdentifier from
        // returning the earlier cached unit.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInBannerOfName(displayUnit, sectionName);
            }
        }
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * DAO write plus cache removal, as for banners.
     */
    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String sectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInCollectionOfName(displayUnit, sectionName);
            }
        }
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * DAO write plus cache removal for pane units.
     */
    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String sectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInPanesOfName(displayUnit, sectionName);
            }
        }
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * DAO write plus cache removal for showcase units.
     */
    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String sectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInShowcaseOfName(displayUnit, sectionName);
            }
        }
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    public enum ShowcaseMode {
        THUMBNAIL, LIST
    }

    /**
     * Methods exposed to scripts; arguments typed JSValue are converted by Bridge before reaching
     * the script* methods.
     */
    public interface Export {
        void categorize(String type, String name, JSValue key, JSValue categories, JSValue values);
        int count(String type, String name, JSValue key, JSValue value);
        ArrayList<String> categories(String type, String name, String key);
        ArrayList<Object> values(String type, String name, JSValue key, JSValue categories, JSValue fields, JSValue values);
        Object value(String type, String name, String key);
        void update(String type, String name, JSValue keyArray);
        void submit(String type, String name, String key, JSValue params);
        void remove(String type, String name, String key);
    }

    /**
     * Passing Export.class to the JSObject constructor selects the methods scripts can call; every
     * call is forwarded to the wrapped catalog with the JavaScript context cast to
     * BKScriptContext.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreCatalog mCatalog;

        public Bridge(BKScriptContext ctx, StoreCatalog catalog) {
            super(ctx, Export.class);
            mCatalog = catalog;
        }

        /**
         * Only JavaScript strings convert; numbers, booleans, objects and undefined become null.
         */
        private String toString(JSValue value) {
            return (value != null && value.isString()) ? value.toString() : null;
        }

        /**
         * Null stays null; any other value is converted by JSValueUtils.
         */
        private ArrayList<Object> toArray(JSValue value) {
            return value != null ? JSValueUtils.toArray(value) : null;
        }

        private HashMap<String, Object> toDictionary(JSValue value) {
            return value != null ? JSValueUtils.toDictionary(value) : null;
        }

        /**
         * Forwards key as the unit identifier, categories as the list to add and values as the
         * list to remove.
         */
        @Override
        public void categorize(String type, String name, JSValue key, JSValue categories, JSValue values) {
            mCatalog.scriptCategorizeForKey((BKScriptContext) context, type, name, toString(key), toArray(categories), toArray(values));
        }

        /**
         * key becomes the category and value the sort rule string.
         */
        @Override
        public int count(String type, String name, JSValue key, JSValue value) {
            return mCatalog.scriptCountForKey((BKScriptContext) context, type, name, toString(key), toString(value));
        }

        @Override
        public ArrayList<String> categories(String type, String name, String key) {
            return mCatalog.scriptCategoriesForKey((BKScriptContext)context, type, name, key);
        }

        /**
         * key becomes the category, categories the sort rule string, fields the [location, length]
         * range and values the [key, order] sort.
         */
        @Override
        public ArrayList<Object> values(String type, String name, JSValue key, JSValue categories, JSValue fields, JSValue values) {
            return mCatalog.scriptValuesForKey((BKScriptContext)context, type, name, toString(key), toString(categories), toArray(fields), toArray(values));
        }

        @Override
        public Object value(String type, String name, String key) {
            return mCatalog.scriptValueForKey((BKScriptContext)context, type, name, key);
        }

        @Override
        public void update(String type, String name, JSValue keyArray) {
            // A null or undefined keyArray becomes null, which makes scriptUpdateForKey reset the
            // section.
            mCatalog.scriptUpdateForKey((BKScriptContext)context, type, name, toArray(keyArray));
        }

        @Override
        public void submit(String type, String name, String key, JSValue params) {
            // params becomes the data map for the submitted object or unit.
            mCatalog.scriptSubmitForKey((BKScriptContext)context, type, name, key, toDictionary(params));
        }

        @Override
        public void remove(String type, String name, String key) {
            mCatalog.scriptRemoveForKey((BKScriptContext)context, type, name, key);
        }
    }

    /**
     * Existing events are updated in place; the incoming event is what the DAO stores.
     */
    public void setEvent(StoreEvent event) {
        StoreEvent storedEvent = mEvents.get(event.getIdentifier());
        if (storedEvent != null) {
            storedEvent.updateWithEvent(event);
        } else {
            mEvents.put(event.getIdentifier(), event);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setEvent(event);
            }
        }
    }

    /**
     * Existing items are updated in place; the incoming item is what the DAO stores.
     */
    public void setItem(StoreItem item) {
        StoreItem storedItem = mItems.get(item.getIdentifier());
        if (storedItem != null) {
            storedItem.updateWithItem(item);
        } else {
            mItems.put(item.getIdentifier(), item);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setItem(item);
            }
        }
    }

    /**
     * Writes under the same key format getLastUpdatedDate reads; apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public void setLastUpdatedDate(Date date) {
        SharedPreferences preferences = BaseKit.getSharedPreferences("StoreCatalog");
        String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, date.getTime());
        editor.apply();
    }

    /**
     * Merge-or-insert by identifier, then a DAO write.
     */
    public void setMembership(StoreMembership membership) {
        StoreMembership storedMembership = mMemberships.get(membership.getIdentifier());
        if (storedMembership != null) {
            storedMembership.updateWithMembership(membership);
        } else {
            mMemberships.put(membership.getIdentifier(), membership);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setMembership(membership);
            }
        }
    }

    public void setNeedsToUpdate(boolean needsToUpdate) {
        mNeedsToUpdate = needsToUpdate;
    }

    /**
     * Merge-or-insert by identifier, then a DAO write.
     */
    public void setNotification(StoreNotification notification) {
        StoreNotification storedNotification = mNotifications.get(notification.getIdentifier());
        if (storedNotification != null) {
            storedNotification.updateWithNotification(notification);
        } else {
            mNotifications.put(notification.getIdentifier(), notification);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setNotification(notification);
            }
        }
    }

    /**
     * Merge-or-insert by identifier, then a DAO write.
     */
    public void setPoints(StorePoints points) {
        StorePoints storedPoints = mPoints.get(points.getIdentifier());
        if (storedPoints != null) {
            storedPoints.updateWithPoints(points);
        } else {
            mPoints.put(points.getIdentifier(), points);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setPoints(points);
            }
        }
    }

    /**
     * Merge-or-insert by identifier, then a DAO write.
     */
    public void setProduct(StoreProduct product) {
        StoreProduct storedProduct = mProducts.get(product.getIdentifier());
        if (storedProduct != null) {
            storedProduct.updateWithProduct(product);
        } else {
            mProducts.put(product.getIdentifier(), product);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setProduct(product);
            }
        }
    }

    /**
     * Merge-or-insert by identifier, then a DAO write.
     */
    public void setSeries(StoreSeries series) {
        StoreSeries storedSeries = mSeries.get(series.getIdentifier());
        if (storedSeries != null) {
            storedSeries.updateWithSeries(series);
        } else {
            mSeries.put(series.getIdentifier(), series);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setSeries(series);
            }
        }
    }

    /**
     * State parameters are stored only in the DAO; memory-only catalogs drop them.
     */
    public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setStateParamsForIdentifier(params, identifier);
            }
        }
    }

    /**
     * Removes by the unit's identifier, whichever unit object is passed.
     */
    public void uncacheDisplayUnit(DisplayUnit unit) {
        mDisplayUnitCache.remove(unit.getIdentifier());
    }

    public void unlock() {
        mLocked = false;
    }

    /**
     * Builds a new object per entry and replaces any existing one, unlike setAd, which merges into
     * it; the title comes from "title".
     */
    public void updateAdsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> adData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(adData, "title");
            StoreAd storeAd = new StoreAd(identifier, title, adData);
            mAds.put(identifier, storeAd);
        }
    }

    /**
     * New app objects replace existing entries with the same identifier.
     */
    public void updateAppsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> appData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(appData, "title");
            StoreApp storeApp = new StoreApp(identifier, title, appData);
            mApps.put(identifier, storeApp);
        }
    }

    /**
     * Merges only into a type that already exists; unknown types are not created.
     */
    public void updateAuxiliaryForTypeWithData(String type, HashMap<String, Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mAuxiliary.get(type);
        if (dict != null) {
            dict.putAll(data);
        }
    }

    /**
     * Appends to the existing list, creating it if absent; existing entries are kept.
     */
    public void updateBannerOfNameWithData(String name, ArrayList<Object> data) {
        ArrayList<Object> dst = (ArrayList<Object>)mBanners.get(name);
        if (dst == null) {
            dst = new ArrayList<>();
            mBanners.put(name, dst);
        }
        dst.addAll(data);
    }

    /**
     * Entries from a map are stored per subcatalog and replace earlier lists with the same key.
     */
    public void updateCategoriesWithData(Object data) {
        // A plain list is stored as the default category set
        if (data instanceof ArrayList<?>) {
            mCategories.put("__DEFAULT__", data);
        } else if (data instanceof HashMap<?, ?>) {
            HashMap<String, Object> hash = (HashMap<String, Object>)data;
            for (String key : hash.keySet()) {
                mCategories.put(key, hash.get(key));
            }
        }
    }

    /**
     * Appends to the category list inside the banner grouping, creating both levels as needed.
     */
    public void updateCategorizedBannerOfNameWithData(String name, String category, ArrayList<Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedBanners.get(name);
        if (dict == null) {
            dict = new HashMap<>();
            mCategorizedBanners.put(name, dict);
        }
        ArrayList<Object> dst = (ArrayList<Object>)dict.get(category);
        if (dst == null) {
            dst = new ArrayList<>();
            dict.put(category, dst);
        }
        dst.addAll(data);
    }

    /**
     * Appends to one category of a collection grouping, creating both levels as needed.
     */
    public void updateCategorizedCollectionOfNameWithData(String name, String category, ArrayList<Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedCollections.get(name);
        if (dict == null) {
            dict = new HashMap<>();
            mCategorizedCollections.put(name, dict);
        }
        ArrayList<Object> dst = (ArrayList<Object>)dict.get(category);
        if (dst == null) {
            dst = new ArrayList<>();
            dict.put(category, dst);
        }
        dst.addAll(data);
    }

    /**
     * Appends to one category of a pane grouping.
     */
    public void updateCategorizedPanesOfNameWithData(String name, String category, ArrayList<Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedPanes.get(name);
        if (dict == null) {
            dict = new HashMap<>();
            mCategorizedPanes.put(name, dict);
        }
        ArrayList<Object> dst = (ArrayList<Object>)dict.get(category);
        if (dst == null) {
            dst = new ArrayList<>();
            dict.put(category, dst);
        }
        dst.addAll(data);
    }

    /**
     * Appends to one category of a showcase grouping.
     */
    public void updateCategorizedShowcaseOfNameWithData(String name, String category, ArrayList<Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedShowcases.get(name);
        if (dict == null) {
            dict = new HashMap<>();
            mCategorizedShowcases.put(name, dict);
        }
        ArrayList<Object> dst = (ArrayList<Object>)dict.get(category);
        if (dst == null) {
            dst = new ArrayList<>();
            dict.put(category, dst);
        }
        dst.addAll(data);
    }

    // Groups each unit's data under its "categories" entries, then strips that key from the data
    public void updateCategoryForBannerOfName(String name) {
        // Example: a unit {id: "a", categories: ["x", "y"]} is added to the lists for "x" and "y",
        // then loses its "categories" key, so a second pass over the same units adds nothing.
        HashMap<String, Object> categorizedBanners = (HashMap<String, Object>)mCategorizedBanners.get(name);
        if (categorizedBanners == null) {
            categorizedBanners = new HashMap<>();
            mCategorizedBanners.put(name, categorizedBanners);
        }

        int displayUnitCount = getNumberOfDisplayUnitsInBannerOfName(name);
        for (int idx = 0; idx < displayUnitCount; ++idx) {
            // Reading through getDisplayUnitAtIndexInBannerOfName returns the stored map itself,
            // so the removal below changes the unit in mBanners as well.
            DisplayUnit displayUnit = getDisplayUnitAtIndexInBannerOfName(idx, name);
            HashMap<String, Object> unitData = displayUnit.getDataDict();
            ArrayList<String> unitCategories = BKHashMap.getSafeArrayForKey(unitData, "categories");
            for(String unitCategory : unitCategories) {
                ArrayList<Object> categorizedBanner = (ArrayList<Object>) categorizedBanners.get(unitCategory);
                if (categorizedBanner == null) {
                    categorizedBanner = new ArrayList<>();
                    categorizedBanners.put(unitCategory, categorizedBanner);
                }
                categorizedBanner.add(unitData);
            }
            unitData.remove("categories");
        }
    }

    /**
     * Same grouping for collections; a unit is added once per category it lists.
     */
    public void updateCategoryForCollectionOfName(String name) {
        HashMap<String, Object> categorizedCollections = (HashMap<String, Object>)mCategorizedCollections.get(name);
        if (categorizedCollections == null) {
            categorizedCollections = new HashMap<>();
            mCategorizedCollections.put(name, categorizedCollections);
        }

        int displayUnitCount = getNumberOfDisplayUnitsInCollectionOfName(name);
        for (int idx = 0; idx < displayUnitCount; ++idx) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInCollectionOfName(idx, name);
            HashMap<String, Object> unitData = displayUnit.getDataDict();
            ArrayList<String> unitCategories = BKHashMap.getSafeArrayForKey(unitData, "categories");
            for(String unitCategory : unitCategories) {
                ArrayList<Object> categorizedBanner = (ArrayList<Object>)categorizedCollections.get(unitCategory);
                if (categorizedBanner == null) {
                    categorizedBanner = new ArrayList<>();
                    categorizedCollections.put(unitCategory, categorizedBanner);
                }
                categorizedBanner.add(unitData);
            }
            unitData.remove("categories");
        }
    }

    /**
     * Same grouping for pane sets.
     */
    public void updateCategoryForPanesOfName(String name) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(name);
        if (categorizedPanes == null) {
            categorizedPanes = new HashMap<>();
            mCategorizedPanes.put(name, categorizedPanes);
        }

        int displayUnitCount = getNumberOfDisplayUnitsInPanesOfName(name);
        for (int idx = 0; idx < displayUnitCount; ++idx) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInPanesOfName(idx, name);
            HashMap<String, Object> unitData = displayUnit.getDataDict();
            ArrayList<String> unitCategories = BKHashMap.getSafeArrayForKey(unitData, "categories");
            for(String unitCategory : unitCategories) {
                ArrayList<Object> categorizedPane = (ArrayList<Object>)categorizedPanes.get(unitCategory);
                if (categorizedPane == null) {
                    categorizedPane = new ArrayList<>();
                    categorizedPanes.put(unitCategory, categorizedPane);
                }
                categorizedPane.add(unitData);
            }
            unitData.remove("categories");
        }
    }

    /**
     * Same grouping for showcases; loadCatalogData and scriptUpdateForKey both call it after
     * storing the list.
     */
    public void updateCategoryForShowcaseOfName(String name) {
        HashMap<String, Object> categorizedShowcases = (HashMap<String, Object>)mCategorizedShowcases.get(name);
        if (categorizedShowcases == null) {
            categorizedShowcases = new HashMap<>();
            mCategorizedShowcases.put(name, categorizedShowcases);
        }

        int displayUnitCount = getNumberOfDisplayUnitsInShowcaseOfName(name);
        for (int idx = 0; idx < displayUnitCount; ++idx) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInShowcaseOfName(idx, name);
            HashMap<String, Object> unitData = displayUnit.getDataDict();
            ArrayList<String> unitCategories = BKHashMap.getSafeArrayForKey(unitData, "categories");
            for(String unitCategory : unitCategories) {
                ArrayList<Object> categorizedShowcase = (ArrayList<Object>)categorizedShowcases.get(unitCategory);
                if (categorizedShowcase == null) {
                    categorizedShowcase = new ArrayList<>();
                    categorizedShowcases.put(unitCategory, categorizedShowcase);
                }
                categorizedShowcase.add(unitData);
            }
            unitData.remove("categories");
        }
    }

    /**
     * Appends to the collection, creating it if absent.
     */
    public void updateCollectionOfNameWithData(String name, ArrayList<Object> data) {
        ArrayList<Object> dst = (ArrayList<Object>)mCollections.get(name);
        if (dst == null) {
            dst = new ArrayList<>();
            mCollections.put(name, dst);
        }
        dst.addAll(data);
    }

    /**
     * New event objects replace existing entries.
     */
    public void updateEventsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> eventData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(eventData, "title");
            StoreEvent storeEvent = new StoreEvent(identifier, title, eventData);
            mEvents.put(identifier, storeEvent);
        }
    }

    /**
     * Each item's "series" list is passed to the StoreItem along with its title.
     */
    public void updateItemsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> itemData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(itemData, "title");
            ArrayList<String> series = BKHashMap.getArrayForKey(itemData, "series");
            StoreItem storeItem = new StoreItem(identifier, title, series, itemData);
            mItems.put(identifier, storeItem);
        }
    }

    /**
     * The dictionary key, named a plan here, becomes the membership identifier.
     */
    public void updateMembershipsWithData(HashMap<String, Object> data) {
        for (String planName : data.keySet()) {
            HashMap<String, Object> planData = BKHashMap.getDictionaryForKey(data, planName);
            String title = BKHashMap.getStringForKey(planData, "title");
            StoreMembership storeMembership = new StoreMembership(planName, title, planData);
            mMemberships.put(planName, storeMembership);
        }
    }

    /**
     * The notification's "title" value is what the constructor receives as its message.
     */
    public void updateNotificationsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> notificationData = BKHashMap.getDictionaryForKey(data, identifier);
            String message = BKHashMap.getStringForKey(notificationData, "title");
            StoreNotification storeNotification = new StoreNotification(identifier, message, notificationData);
            mNotifications.put(identifier, storeNotification);
        }
    }

    public void updatePanesOfNameWithData(String name, ArrayList<Object> data) {
        ArrayList<Object> dst = (ArrayList<Object>)mPanes.get(name);
        if (dst == null) {
            dst = new ArrayList<>();
            mPanes.put(name, dst);
        }
        dst.addAll(data);
    }

    public void updatePointsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> pointsData = BKHashMap.getDictionaryForKey(data, identifier);
            String name = BKHashMap.getStringForKey(pointsData, "title");
            StorePoints storePoints = new StorePoints(identifier, name, pointsData);
            mPoints.put(identifier, storePoints);
        }
    }

    /**
     * Products with no stores get one default store: a fixed built-in name when free of charge,
     * otherwise mDefaultStore.
     */
    public void updateProductsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> productData = BKHashMap.getDictionaryForKey(data, identifier);

            ArrayList<String> stores = BKHashMap.getArrayForKey(productData, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(productData, "free-of-charge");
            ArrayList<String> items = BKHashMap.getArrayForKey(productData, "items");

            if (stores == null || stores.size() == 0) {
                String defaultStore = freeOfCharge ? "jalsavo" : mDefaultStore;
                stores = BKArrayList.getArrayWithObjects(new String[]{defaultStore});
            }

            StoreProduct storeProduct = new StoreProduct(identifier, stores, freeOfCharge, items, productData);
            mProducts.put(identifier, storeProduct);
        }
    }

    /**
     * Merges only into an existing promo type.
     */
    public void updatePromosForTypeWithData(String type, HashMap<String, Object> data) {
        HashMap<String, Object> dst = (HashMap<String, Object>)mPromos.get(type);
        if (dst != null) {
            dst.putAll(data);
        }
    }

    /**
     * Merges only into an existing purchase type.
     */
    public void updatePurchasesForTypeWithData(String type, HashMap<String, Object> data) {
        HashMap<String, Object> dst = (HashMap<String, Object>)mPurchases.get(type);
        if (dst != null) {
            dst.putAll(data);
        }
    }

    public void updateReadingsForTypeWithData(String type, HashMap<String, Object> data) {
        HashMap<String, Object> dst = (HashMap<String, Object>)mPurchases.get(type);
        if (dst != null) {
            dst.putAll(data);
        }
    }

    /**
     * New series objects replace existing entries.
     */
    public void updateSeriesWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> seriesData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(seriesData, "title");
            StoreSeries storeSeries = new StoreSeries(identifier, title, seriesData);
            mSeries.put(identifier, storeSeries);
        }
    }

    /**
     * Appends to the showcase, creating it if absent.
     */
    public void updateShowcaseOfNameWithData(String name, ArrayList<Object> data) {
        ArrayList<Object> dst = (ArrayList<Object>)mShowcases.get(name);
        if (dst == null) {
            dst = new ArrayList<>();
            mShowcases.put(name, dst);
        }
        dst.addAll(data);
    }

    /**
     * The DAO is released before the catalog replaces its files, then the data-path database is
     * deleted and everything reloads, with the loader reset last.
     */
    public void updateWithZippedFile(String tempFile) {
        unloadDatabase();
        mCatalog.updateWithZippedFile(tempFile);
        discardDatabase();
        loadCatalogData();
        resetResourceLoader();
    }

    /**
     * Reflects the last load; a reload can switch it either way.
     */
    public boolean usesDatabase() {
        return mUsesDatabase;
    }
}
