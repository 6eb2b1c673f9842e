package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Answers showcase and collection lookups by first checking the in-memory maps and then falling
 * back to mCatalogDAO. Lookups filtered by item or series identifiers have no in-memory path, so
 * they are answered only from the database. Every method returns null when neither source yields a
 * result.
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * Also the lock for every database fallback, so all DAO calls made through this catalog run
     * one at a time.
     */
    protected CatalogDAO mCatalogDAO;

    /**
     * Gates every database fallback. When false, the database-only lookups always return null.
     */
    private boolean mUsesDatabase;
    protected HashMap<String, Object> mShowcases;           // Arrays of hash map of item info
    protected HashMap<String, Object> mCategorizedShowcases; // Dictionary of array of hash map of item info
    protected HashMap<String, Object> mCollections;          // Arrays of hash map of item info
    protected HashMap<String, Object> mCategorizedCollections; // Dictionary of array of hash map of item info

    /**
     * A DisplayUnit placed at the specified index in the specified showcase
     * whose items in the specified category have one of the specified series identifiers
     * and are arranged in the specified sort order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // appendAuxiliaryForDisplayUnit runs while the DAO lock is still held, so auxiliary
            // data is attached before any other thread can reach the DAO.
            synchronized (mCatalogDAO) {
                DisplayUnit dunit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, showcaseName, categoryName, seriesIdentifiers, sortRule);
                if (dunit != null) {
                    appendAuxiliaryForDisplayUnit(dunit);
                    return dunit;
                }
            }
        }

        // Null means the database was off, the DAO was null, or the DAO found no unit.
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
        if (categorizedShowcase != null) {
            // When the sort key gives no comparator, the list keeps whatever order it already
            // holds, which may be the order left by an earlier sorted call.
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<Object> unit_list = (ArrayList<Object>)(categorizedShowcase.get(categoryName));
            if ((unit_list != null) && (unit_list.size() > 0) && (comparator != null)) {
                // Sorts the cached list in place. The entry in mCategorizedShowcases keeps this
                // order for every later lookup on the same category, including lookups made with
                // another sort rule or none.
                Collections.sort((ArrayList)unit_list, (Comparator)comparator);
            }

            // The index counts positions in the order just produced. Only the upper bound is
            // checked, so callers pass an index of zero or more. A missing category or an index
            // past the end falls through to the database instead of returning null at once.
            if ((unit_list != null) && (index < unit_list.size())) {
                HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(index));
                String itemId = BKHashMap.getStringForKey(storeItem, "id");
                // The unit records the kind "showcase", the showcase name, the item's "id" value
                // and the item map itself.
                DisplayUnit dunit = new DisplayUnit(itemId, "showcase", showcaseName, (HashMap<String, Object>)storeItem);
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
            // Lookups by item identifiers have no in-memory path and are answered only by the DAO.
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
        // mShowcases is read without a null check, so it must be non-null here. A showcase missing
        // from it falls through to the database.
        ArrayList<Object> unit_list = (ArrayList<Object>)(mShowcases.get(showcaseName));
        if ((unit_list != null) && (unit_list.size() > 0) && (comparator != null)) {
            // Sorts the list stored in mShowcases in place, so the new order persists for all
            // later reads of this showcase.
            Collections.sort((ArrayList)unit_list, (Comparator)comparator);
        }

        // A list that exists but is shorter than index + 1 does not end the lookup; the database
        // is tried next.
        if ((unit_list != null) && (index < unit_list.size())) {
            HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(index));
            String itemId = BKHashMap.getStringForKey(storeItem, "id");
            DisplayUnit dunit = new DisplayUnit(itemId, "showcase", showcaseName, (HashMap<String, Object>)storeItem);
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
        // A location at or past the end of the list, including any location on an empty list,
        // falls through to the database rather than returning an empty result.
        if ((unit_list != null) && (range.location < unit_list.size())) {
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            // Clamps the end to the list size. For example, location 8 and length 5 on a 10-item
            // list give endIndex 10, so units 8 and 9 are returned.
            int endIndex = Math.min((int)(range.location + range.length), unit_list.size());
            for (int i=(int)range.location; i<endIndex; i++) {
                HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(i));
                String itemId = BKHashMap.getStringForKey(storeItem, "id");
                DisplayUnit dunit = new DisplayUnit(itemId, "collection", collectionName, (HashMap<String, Object>)storeItem);
                appendAuxiliaryForDisplayUnit(dunit);
                units.add(dunit);
            }
            // A non-null local result may hold fewer than range.length units, but never zero,
            // because location was checked against the size.
            return units;
        }

        // Try database
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
                // A null from the DAO makes this method return null. An empty list from the DAO is
                // returned as it is.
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
        // A collection present in mCategorizedCollections but lacking this category still falls
        // through to the database.
        if (categorizedCollection != null) {
            ArrayList<Object> unit_list = (ArrayList<Object>)(categorizedCollection.get(categoryName));
            // When the category list is missing or the location is past its end, no empty list is
            // returned here; the database is tried instead.
            if ((unit_list != null) && (range.location < unit_list.size())) {
                ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
                int endIndex = Math.min((int)(range.location + range.length), unit_list.size());
                for (int i=(int)range.location; i<endIndex; i++) {
                    HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(i));
                    String itemId = BKHashMap.getStringForKey(storeItem, "id");
                    DisplayUnit dunit = new DisplayUnit(itemId, "collection", collectionName, (HashMap<String, Object>)storeItem);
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
        if (categorizedCollection != null) {
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<Object> unit_list = (ArrayList<Object>)(categorizedCollection.get(categoryName));
            if ((unit_list != null) && (unit_list.size() > 0)) {
                Collections.sort((ArrayList)unit_list, (Comparator)comparator);
            }

            // The range is applied after the in-place sort, so location counts positions in the
            // sorted order, and the cached category list keeps that order afterwards.
            if ((unit_list != null) && (range.location < unit_list.size())) {
                ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
                int endIndex = Math.min((int)(range.location + range.length), unit_list.size());
                for (int i=(int)range.location; i<endIndex; i++) {
                    HashMap<String, Object> storeItem = (HashMap<String, Object>)(unit_list.get(i));
                    String itemId = BKHashMap.getStringForKey(storeItem, "id");
                    DisplayUnit dunit = new DisplayUnit(itemId, "collection", collectionName, (HashMap<String, Object>)storeItem);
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

}
