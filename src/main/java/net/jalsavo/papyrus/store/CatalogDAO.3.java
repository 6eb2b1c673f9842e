package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units of one collection as DisplayUnit objects of type "collection", optionally
 * narrowed by category, by item or series identifiers, and ordered by a sort rule. Queries that
 * mention aux need a schema of that name attached to mDatabase. Every method returns null if
 * anything throws, and an empty list when no row matches.
 */
public class CatalogDAO
{
	// MARK: - Database Objects
	
	protected	SQLiteDatabase		mDatabase;
	
	
	// MARK: - Displays
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(Range range, String collectionName, String categoryName)
	{
		try
		{
			// The first branch takes every matching id from the main collections table and
			// left-joins its aux row, so attr2 is null when aux has none. The second branch adds
			// ids found only in aux; WHERE b.id is NULL drops ids the first branch already
			// returned. Each id therefore appears once, and main entries come before aux-only
			// ones. Category membership is read from both collection_to_category tables.
			String sql =
				"SELECT id, attr1, attr2 FROM (" +
					"SELECT a.id AS id, attr1, attr2 FROM (" +
						"SELECT id,  attr AS attr1 FROM collections WHERE id IN (" +
							"SELECT id FROM (" +
									"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
							")" +
						") ORDER BY rowid) a " +
						"LEFT JOIN (" +
							"SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
								"SELECT id FROM (" +
										"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
								")" +
							") ORDER BY rowid) b ON a.id = b.id " +
						"UNION ALL " +
						"SELECT a.id AS id, attr1, attr2 FROM (" +
							"SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
								"SELECT id FROM (" +
										"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
								")" +
							") ORDER BY rowid) a " +
							"LEFT JOIN (" +
								"SELECT id, attr AS attr1 FROM collections WHERE id IN (" +
									"SELECT id FROM (" +
											"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
											"UNION ALL " +
											"SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
									")" +
								") ORDER BY rowid) b ON a.id = b.id WHERE b.id is NULL" +
				") LIMIT ?, ?";
			
			// Placeholders are bound by position. The eight collection/category pairs follow the
			// order of the subqueries in the SQL text, and the two LIMIT values come last. Adding
			// or removing a subquery means adding or removing a pair here.
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);

			params.add(collectionName);
			params.add(categoryName);

			params.add(collectionName);
			params.add(categoryName);

			params.add(collectionName);
			params.add(categoryName);

			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			// LIMIT ?, ? takes the offset first and then the count. A location of 20 and a length
			// of 10 return the 21st through 30th rows. The casts drop any fractional part.
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));

			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr1 = getDictionaryWithUTF8String(cs.getString(1));
					HashMap<String, Object> unitAttr2 = getDictionaryWithUTF8String(cs.getString(2));
					
					// The aux attributes are put second, so when both maps hold the same key, the
					// aux value wins.
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr1);
					attributes.putAll(unitAttr2);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();

			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(Range range, String collectionName, String categoryName, ArrayList<String> identifiers)
	{
		try
		{
			// The identifier list is spliced into the SQL text rather than bound. Because of that,
			// params holds only the collection/category pair and the two LIMIT values.
			String inClause = getInClauseForIdentifiers(identifiers);
			
			// Only the main tables are read here. Entries that exist only in aux, or category
			// links stored only in aux, are not returned, unlike the unfiltered category query.
			String sql =
				"SELECT id, attr FROM collections WHERE id IN (" +
					"SELECT id FROM (" +
						"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
					")" +
				") AND item IN (" + inClause + ")" +
				" LIMIT ?, ?";

			ArrayList<String> params = new ArrayList<String>();

			params.add(collectionName);
			params.add(categoryName);
			
			// Offset and count, as in the other queries; they must stay the last two values.
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));

			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr = getDictionaryWithUTF8String(cs.getString(1));

					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String collectionName, String categoryName, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		try
		{
			String inClause = getInClauseForIdentifiers(identifiers);
			// The sort clause is spliced into the SQL text as well, so the placeholder count is
			// unchanged: two for the pair and two for LIMIT.
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			
			String sql =
				"SELECT id, attr FROM collections WHERE id IN (" +
					"SELECT id FROM (" +
						"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
					")" +
				") AND item IN (" + inClause + ")" +
				" ORDER BY " + orderClause +
				" LIMIT ?, ?";

			ArrayList<String> params = new ArrayList<String>();
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));

			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr = getDictionaryWithUTF8String(cs.getString(1));

					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String collectionName, String categoryName, ArrayList<String> identifiers)
	{
		try
		{
			// Same shape as the item query, but the identifiers are matched against the series
			// column.
			String inClause = getInClauseForIdentifiers(identifiers);
			
			String sql =
				"SELECT id, attr FROM collections WHERE id IN (" +
					"SELECT id FROM (" +
						"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
					")" +
				") AND series IN (" + inClause + ")" +
				" LIMIT ?, ?";
			
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));
			
			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr = getDictionaryWithUTF8String(cs.getString(1));
					
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String collectionName, String categoryName, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		try
		{
			String inClause = getInClauseForIdentifiers(identifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			
			String sql =
				"SELECT id, attr FROM collections WHERE id IN (" +
					"SELECT id FROM (" +
						"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
					")" +
				") AND series IN (" + inClause + ")" +
				" ORDER BY " + orderClause +
				" LIMIT ?, ?";
			
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));
			
			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr = getDictionaryWithUTF8String(cs.getString(1));
					
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String collectionName, String categoryName, CatalogSortRule sortRule)
	{
		try
		{
			// The clause built with false orders the main branch. The clause built with true
			// orders the aux-only branch. These two calls differ only in that flag.
			String orderClause1 = getOrderClauseForSortRule(sortRule, false);
			String orderClause2 = getOrderClauseForSortRule(sortRule, true);
			
			// Same structure as the unsorted category query, except that each outer branch is
			// ordered by the sort clause instead of by rowid. The joined-in b subqueries carry no
			// ORDER BY because only the outer branch decides the order.
			String sql =
				"SELECT id, attr1, attr2 FROM (" +
					"SELECT a.id AS id, attr1, attr2 FROM (" +
						"SELECT id,  attr AS attr1 FROM collections WHERE id IN (" +
							"SELECT id FROM (" +
									"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
							")" +
						") ORDER BY " + orderClause1 + ") a " +
						"LEFT JOIN (" +
							"SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
								"SELECT id FROM (" +
										"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
								")" +
							")) b ON a.id = b.id " +
						"UNION ALL " +
						"SELECT a.id AS id, attr1, attr2 FROM (" +
							"SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
								"SELECT id FROM (" +
										"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
								")" +
							") ORDER BY " + orderClause2 + ") a " +
							"LEFT JOIN (" +
								"SELECT id, attr AS attr1 FROM collections WHERE id IN (" +
									"SELECT id FROM (" +
											"SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
											"UNION ALL " +
											"SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
									")" +
								")) b ON a.id = b.id WHERE b.id is NULL" +
				") LIMIT ?, ?";
			
			// Sixteen collection/category values, as in the unsorted query. The ORDER BY clauses
			// add no placeholders.
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(collectionName);
			params.add(categoryName);
			
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));
			
			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr1 = getDictionaryWithUTF8String(cs.getString(1));
					HashMap<String, Object> unitAttr2 = getDictionaryWithUTF8String(cs.getString(2));
					
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr1);
					attributes.putAll(unitAttr2);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String collectionName, ArrayList<String> identifiers)
	{
		try
		{
			String inClause = getInClauseForIdentifiers(identifiers);
			
			// No category filter here: the collection column is matched directly, and only the
			// main table is read.
			String sql =
				"SELECT id, attr FROM collections WHERE collection = ? " +
				"AND item IN (" + inClause + ")" +
				" LIMIT ?, ?";
			
			ArrayList<String> params = new ArrayList<String>();
			
			// One placeholder for the collection, then the LIMIT pair.
			params.add(collectionName);
			
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));
			
			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr = getDictionaryWithUTF8String(cs.getString(1));
					
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		try
		{
			String inClause = getInClauseForIdentifiers(identifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			
			String sql =
				"SELECT id, attr FROM collections WHERE collection = ? " +
				"AND item IN (" + inClause + ")" +
				" ORDER BY " + orderClause +
				" LIMIT ?, ?";
			
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(collectionName);
			
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));
			
			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr = getDictionaryWithUTF8String(cs.getString(1));
					
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName, ArrayList<String> identifiers)
	{
		try
		{
			String inClause = getInClauseForIdentifiers(identifiers);
			
			// Series variant of the collection-only query, reading only the main table.
			String sql =
				"SELECT id, attr FROM collections WHERE collection = ? " +
				"AND series IN (" + inClause + ")" +
				" LIMIT ?, ?";
			
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(collectionName);
			
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));
			
			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr = getDictionaryWithUTF8String(cs.getString(1));
					
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		try
		{
			String inClause = getInClauseForIdentifiers(identifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			
			String sql =
				"SELECT id, attr FROM collections WHERE collection = ? " +
				"AND series IN (" + inClause + ")" +
				" ORDER BY " + orderClause +
				" LIMIT ?, ?";
			
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(collectionName);
			
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));
			
			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr = getDictionaryWithUTF8String(cs.getString(1));
					
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, CatalogSortRule sortRule)
	{
		try
		{
			String orderClause1 = getOrderClauseForSortRule(sortRule, false);
			String orderClause2 = getOrderClauseForSortRule(sortRule, true);
			
			// Same main-then-aux-only union as the category queries, but filtered on the
			// collection column alone, with no category subqueries.
			String sql =
				"SELECT id, attr1, attr2 FROM (" +
					"SELECT a.id AS id, attr1, attr2 FROM (" +
						"SELECT id,  attr AS attr1 FROM collections WHERE collection = ? ORDER BY " + orderClause1 + ") a " +
						"LEFT JOIN (" +
							"SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?) b ON a.id = b.id " +
						"UNION ALL " +
						"SELECT a.id AS id, attr1, attr2 FROM (" +
							"SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ORDER BY " + orderClause2 + ") a " +
							"LEFT JOIN (" +
								"SELECT id, attr AS attr1 FROM collections WHERE collection = ?) b ON a.id = b.id WHERE b.id is NULL" +
				") LIMIT ?, ?";
			
			ArrayList<String> params = new ArrayList<String>();
			
			// Bound in SQL order: the main branch, its aux join, the aux-only branch, then its
			// main join used for exclusion.
			params.add(collectionName);
			params.add(collectionName);
			params.add(collectionName);
			params.add(collectionName);
			
			// Offset and count, bound after the four collection values.
			params.add(String.format("%d", (int) range.location));
			params.add(String.format("%d", (int) range.length));
			
			Cursor cs = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
			
			if (cs.moveToFirst())
			{
				while (!cs.isAfterLast())
				{
					String displayId = cs.getString(0);
					HashMap<String, Object> unitAttr1 = getDictionaryWithUTF8String(cs.getString(1));
					HashMap<String, Object> unitAttr2 = getDictionaryWithUTF8String(cs.getString(2));
					
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(unitAttr1);
					attributes.putAll(unitAttr2);
					
					DisplayUnit unit = new DisplayUnit(displayId, "collection", collectionName, attributes);
					
					units.add(unit);
					
					cs.moveToNext();
				}
			}
			
			cs.close();
			
			return units;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
