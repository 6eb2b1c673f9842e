package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Every lookup here follows one pattern. It queries mCatalogDAO only when mUsesDatabase is set and
 * the DAO is present. It returns null in every other case, so callers cannot tell "database off"
 * from "nothing found". Each unit that is returned has first been passed through
 * appendAuxiliaryForDisplayUnit.
 */
public class StoreCatalog implements StoreCatalogExport {

	/**
	 * This object is the monitor that every lookup below locks. All reads made through this
	 * catalog on the same DAO therefore run one at a time.
	 */
	protected CatalogDAO mCatalogDAO;
	
	/**
	 * When false, every lookup returns null without touching mCatalogDAO.
	 */
	private boolean mUsesDatabase;

    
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
		// Result of the DAO query, returned as the same list object once every unit has had the
		// append step.
		ArrayList<DisplayUnit> displayUnits;
		
        // Both conditions must hold. A null DAO is handled like database use being off and yields
        // null, not a NullPointerException.
        if (mUsesDatabase && mCatalogDAO != null) {
            // The lock covers both the query and the append step. Another thread on the same DAO
            // cannot run between fetching the units and appending to them.
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(aRange, aDemandName, aCollectionName, aSubjectCategoryName, anItemIdentifiers);
                // A null list means no result. An empty list is returned as it is, and the loop
                // does nothing.
                if (displayUnits != null) {
                	for (DisplayUnit aDisplayUnit : displayUnits) {
                		// Runs while the lock is still held. A unit is never handed out before
                		// this step.
                		appendAuxiliaryForDisplayUnit(aDisplayUnit);
                    }
				    return displayUnits;
                }
            }			
        }
		// Reached when the database is off, the DAO is null, or the DAO returned null.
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
		// Same gate, lock and append step as the unsorted category lookup. aSortRule is passed to
		// the DAO unchanged.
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
		// Series variant of the category lookup. aSeriesIdentifiers goes to the DAO in place of
		// item identifiers, with the same null rules.
		ArrayList<DisplayUnit> displayUnits;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(aRange, aDemandName, aCollectionName, aSubjectCategoryName, aSeriesIdentifiers);
                // An empty list skips the loop and is returned, not turned into null.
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
		// Sorted series variant. Only the extra aSortRule separates it from the unsorted series
		// lookup.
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
		// Collection lookup with no category argument. Otherwise it keeps the same gate, lock and
		// null rules.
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
		// Sorted form of the collection lookup. aSortRule reaches the DAO unchanged.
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
		// Series form of the collection lookup without a category. It returns null under the same
		// three conditions.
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
		// Sorted series form. The lock is held until every unit has had the append step.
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
		// Showcase counterpart of the category lookup. aShowcaseName takes the place of a
		// collection name.
		ArrayList<DisplayUnit> displayUnits;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
    	        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(aRange, aDemandName, aShowcaseName, aSubjectCategoryName, anItemIdentifiers);
                // Null from the DAO falls through to the null return below. Only a non-null list
                // gets the append step.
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
		// Single-unit lookup. anIndex is passed to the DAO without a range check here.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(anIndex, aDemandName, aCollectionName, aSeriesIdentifiers);
                // A null unit is returned as null without the append step, so callers must handle
                // null for an index that yields nothing.
                if (displayUnit != null) {
            		// Done under the lock, as for the list lookups, before the unit is returned.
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
		// Sorted form of the single-unit series lookup. anIndex is read against the order the DAO
		// applies for aSortRule.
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
		// Single unit from a category in a showcase. It returns null when the database is off, the
		// DAO is null, or the DAO yields nothing.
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
		// Sorted form. The same anIndex can name a different unit here than in the unsorted lookup
		// whenever the DAO orders by aSortRule.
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
		// Series counterpart of the showcase category lookup by index.
		DisplayUnit displayUnit;
		
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(anIndex, aDemandName, aShowcaseName, aSubjectCategoryName, aSeriesIdentifiers);
                // The append step runs only on a non-null unit.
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
		// Sorted series lookup by index in a category of a showcase. The lock spans the query and
		// the append step.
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
		// Showcase lookup by index with no category argument. anIndex goes to the DAO unchecked.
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
		// Sorted form of the showcase lookup by index. aSortRule reaches the DAO unchanged.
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
		// Series form of the showcase lookup by index. A null DAO result gives a null return.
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
		// Sorted series form. As in every method here, the unit only leaves the lock after the
		// append step.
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

}
