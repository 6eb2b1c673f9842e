package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Read-side wrapper over CatalogDAO. A lookup runs only when mUsesDatabase is set and a DAO is
 * present. Otherwise unit lookups return null and counts return 0. Each DAO call, and the
 * auxiliary step after it, runs while holding the DAO's monitor, so callers sharing that DAO are
 * serialized.
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * May be null. Every method checks for null before use and then falls back to the empty
     * result.
     */
    protected CatalogDAO mCatalogDAO;
    /**
     * When false, no method touches the DAO at all, even if one is set.
     */
    private boolean mUsesDatabase;

    /**
     * Returns the requested slice of the showcase, filtered by category and item identifiers and
     * ordered by sortRule. It returns null when the database is off, the DAO is absent, or the DAO
     * itself returns null. Null is distinct from an empty list, so callers must handle both.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String catalogIdentifier, String name, String categoryFilter, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase) {
            // The field is read once so that the null check and the monitor refer to the same
            // object.
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, catalogIdentifier, name, categoryFilter, itemIdentifiers, sortRule);
                    if (displayUnits != null) {
                        // This loop runs under the same lock as the query, so every returned unit
                        // has already passed through appendAuxiliaryForDisplayUnit. An empty list
                        // comes back as an empty list.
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
     * Like the category and item variant, but filtered by series identifiers and with no sort rule
     * passed to the DAO.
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
     * Series-filtered slice ordered by sortRule. It returns null under the same three conditions
     * as the item variant.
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
     * Item-filtered slice with neither a category filter nor a sort rule.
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
     * Item-filtered slice ordered by sortRule, with no category filter.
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
     * Series-filtered slice with neither a category filter nor a sort rule.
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
     * Series-filtered slice ordered by sortRule, with no category filter.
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
     * Counts the units in the named collection. It returns 0 when the database is off or the DAO
     * is absent, so a 0 does not prove the collection is empty.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String catalogIdentifier, String name) {
        int result = 0;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    int displayUnitCount = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(catalogIdentifier, name);
                    // 2147483646 marks a failed count
                    if (displayUnitCount != 2147483646) {
                        result = displayUnitCount;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Negative counts from the DAO collapse to 0; for example, -1 becomes 0. Callers therefore
     * cannot tell a failed count from an empty showcase or a disabled database.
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
     * Any negative value from the DAO is reported as 0, the same as when the database is off.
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
     * Any negative value from the DAO is reported as 0, the same as when the database is off.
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
     * Returns the unit at index in the named collection. It returns null if the database is off,
     * the DAO is absent, or the DAO finds nothing. The index goes to the DAO without any bounds
     * check here.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String catalogIdentifier, String name) {
        DisplayUnit displayUnit = null;
        if (mUsesDatabase) {
            CatalogDAO database = mCatalogDAO;
            if (database != null) {
                synchronized (database) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, catalogIdentifier, name);
                    // Auxiliary data is appended only to a unit that was actually found.
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Showcase counterpart of the collection lookup by index, with the same null cases.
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
     * Index lookup within one category of the collection. It returns null in the same cases.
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
     * Index lookup within one category of the showcase. It returns null in the same cases.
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
     * The index refers to the order produced by sortRule, not the unsorted order.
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
     * The index refers to the order produced by sortRule within the showcase.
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
     * Combines the category filter with sortRule; the index counts within that filtered, sorted
     * sequence.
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
     * Combines the category filter with sortRule; the index counts within that filtered, sorted
     * showcase sequence.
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
     * Slice of the collection with no filter or sort rule. It returns null rather than an empty
     * list when nothing can be queried.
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
     * Slice of the showcase with no filter or sort rule. It returns null under the same
     * conditions.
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
     * Category-filtered slice of the collection. Each unit gets auxiliary data before the list is
     * returned.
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
     * Category-filtered slice of the showcase. Each unit gets auxiliary data before the list is
     * returned.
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

}
