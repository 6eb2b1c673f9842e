package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Serves display units from the in-memory showcase and collection maps when they hold the
 * requested slice. Otherwise it asks mCatalogDAO, but only while mUsesDatabase is set and a DAO
 * exists. Every unit returned, from either source, passes through appendAuxiliaryForDisplayUnit
 * first.
 */
public class StoreCatalog implements StoreCatalogExport {
    protected CatalogDAO mCatalogDAO;
    private boolean mUsesDatabase;
    /**
     * Showcases map a name to a list of item maps. The categorized maps go from a name to a map
     * from category name to such a list.
     */
    protected HashMap<String,Object> mShowcases;
    protected HashMap<String,Object> mCategorizedShowcases;
    protected HashMap<String,Object> mCollections;
    protected HashMap<String,Object> mCategorizedCollections;

    /**
     * Database only: returns null when the database is off, the DAO is absent, or the DAO itself
     * returns null.
     */
    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            // Every DAO call locks on the DAO object, so queries from different threads through
            // this catalog never run against it at the same time.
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

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, CatalogSortRule sortRule) {
        // The comparator is built before the collection lookup, so sortRule must be non-null even
        // when the collection is not cached.
        Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String,Object>> collection = (ArrayList<HashMap<String,Object>>)mCollections.get(collectionName);
        if (collection != null && collection.size() > 0) {
            // Sorts the cached list in place. The new order stays in mCollections and is what
            // later calls on the same collection see.
            Collections.sort(collection, comparator);
        }
        // An empty cached list, or a range starting at or past its end, goes to the DAO instead of
        // yielding an empty slice.
        if (collection != null && (range.location < collection.size())) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // The slice is clipped to the list. Location 10 and length 20 over 25 items gives
            // indices 10 to 24, so 15 units.
            int endIndex = Math.min((int)(range.location + range.length), collection.size());
            for (int index = (int)range.location; index < endIndex; ++index) {
                HashMap<String,Object> item = (HashMap<String,Object>) collection.get(index);
                String identifier = BKHashMap.getStringForKey(item, "id");
                // In-memory units carry the kind, the collection name and the item map they came
                // from.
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
            // Reached when the slice is not cached and either the database is off or the DAO has
            // no answer.
            return null;
        }
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName) {
        // Unsorted: the slice follows whatever order an earlier sorted call left in the cached
        // list.
        ArrayList<HashMap<String,Object>> showcase = (ArrayList<HashMap<String,Object>>)mShowcases.get(showcaseName);
        if (showcase != null && (range.location < showcase.size())) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            int endIndex = Math.min((int) (range.location + range.length), showcase.size());
            for (int index = (int) range.location; index < endIndex; ++index) {
                HashMap<String,Object> item = (HashMap<String,Object>) showcase.get(index);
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

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String categoryName) {
        // A missing showcase, a missing category, or a range past the end of the cached list all
        // fall through to the DAO below.
        HashMap<String,Object> categories = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
        if (categories != null) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) categories.get(categoryName);
            if (showcase != null && (range.location < showcase.size())) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
                int endIndex = Math.min((int) (range.location + range.length), showcase.size());
                for (int index = (int) range.location; index < endIndex; ++index) {
                    HashMap<String, Object> item = (HashMap<String, Object>) showcase.get(index);
                    String identifier = BKHashMap.getStringForKey(item, "id");
                    // Tagged with the showcase name only; the category does not appear on the
                    // unit.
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
     * Item-identifier and series-identifier queries are never answered from memory. Each goes
     * straight to the DAO and yields null when it cannot answer.
     */
    @Override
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

    @Override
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

    @Override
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

    @Override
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

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String categoryName, CatalogSortRule sortRule) {
        HashMap<String,Object> categories = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
        if (categories != null) {
            // A null comparator skips sorting, and the slice then keeps the list's current order.
            Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) categories.get(categoryName);
            if (showcase != null && showcase.size() > 0 && comparator != null) {
                // Reorders the list stored in mCategorizedShowcases, which affects later unsorted
                // reads of this category.
                Collections.sort(showcase, comparator);
            }
            if (showcase != null && (range.location < showcase.size())) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
                int endIndex = Math.min((int) (range.location + range.length), showcase.size());
                for (int index = (int) range.location; index < endIndex; ++index) {
                    HashMap<String, Object> item = (HashMap<String, Object>) showcase.get(index);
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

    @Override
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

    @Override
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

    @Override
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

    @Override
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

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, CatalogSortRule sortRule) {
        Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String,Object>> showcase = (ArrayList<HashMap<String,Object>>)mShowcases.get(showcaseName);
        if (showcase != null && showcase.size() > 0 && comparator != null) {
            // Same in-place sort on mShowcases, so getDisplayUnitsAtRangeInShowcaseOfName
            // afterwards returns items in this order.
            Collections.sort(showcase, comparator);
        }
        if (showcase != null && range.location < showcase.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            int endIndex = Math.min((int) (range.location + range.length), showcase.size());
            for (int index = (int) range.location; index < endIndex; ++index) {
                HashMap<String,Object> item = (HashMap<String,Object>) showcase.get(index);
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

    @Override
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName) {
        // A cached collection answers with its size even when that is 0, and the DAO is not asked.
        // The list lookups differ: they go to the DAO for an empty cached list.
        ArrayList<Object> collection = (ArrayList<Object>)mCollections.get(collectionName);
        if (collection != null) {
            return collection.size();
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
                // Only this exact DAO value is turned into 0. Any other count, negative included,
                // is returned as is.
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        // Also 0 when the database is off or the DAO is absent.
        return 0;
    }

    @Override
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
                // Here any negative DAO count falls back to 0 instead.
                if (count >= 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    @Override
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, itemIdentifiers);
                // Same rule as the uncategorized count: only that one value maps to 0, and
                // everything else is passed through.
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        return 0;
    }

}
