package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads showcase and collection display units from the main database and from a schema attached as
 * aux. The merged queries fail without that attachment, and the failure is swallowed into a null
 * result.
 */
public class CatalogDAO {

	protected SQLiteDatabase mDatabase;

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(
			int index, String showcaseName, String categoryName) {
		try {
			// This emulates a full outer join of showcases and aux.showcases. The first branch
			// keeps every main row, with its aux twin if there is one. The second adds aux rows
			// whose id has no main row (b.id is NULL), so no id appears twice. With 3 main ids and
			// 2 aux-only ids there are 5 rows, and an index of 5 or higher yields null.
			String SQL = ""
					+ "SELECT id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT id,  attr AS attr1 "
					+ "FROM showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + "UNION ALL " + "SELECT id "
					+ "FROM aux.showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + ") " + ") " + "ORDER BY rowid "
					+ ") a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 "
					+ "FROM aux.showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + "UNION ALL " + "SELECT id "
					+ "FROM aux.showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + ") " + ") " + "ORDER BY rowid "
					+ ") b "
					+ "ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT id, attr AS attr2 "
					+ "FROM aux.showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + "UNION ALL " + "SELECT id "
					+ "FROM aux.showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + ") " + ") " + "ORDER BY rowid "
					+ ") a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 "
					+ "FROM showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + "UNION ALL " + "SELECT id "
					+ "FROM aux.showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + ") " + ") " + "ORDER BY rowid "
					+ ") b "
					+ "ON a.id = b.id "
					+ "WHERE b.id is NULL " + ") " + "LIMIT ?, 1";

			// Arguments are bound by position: eight showcase/category pairs, one per "showcase =
			// ? AND category = ?" in the SQL, then the offset. Adding or removing a placeholder
			// means changing this list to match.
			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			// rawQuery takes only strings, so the offset goes in as decimal text. It must stay
			// last to line up with LIMIT ?, 1.
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			// No row exists at this offset, so this returns null. Callers cannot tell this apart
			// from a query failure, which also gives null.
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));
			HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(cursor.getString(2));

			// attributes2 is applied last, so for a key present in both schemas the aux value
			// wins.
			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);
			attributes.putAll(attributes2);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(
			int index, String showcaseName, String categoryName, ArrayList<String> itemIdentifiers) {
		try {
			// The identifier list is spliced into the SQL text, so only showcase, category and
			// index are bound. Any literal percent sign added to this SQL must be written as %%
			// for String.format. Only the main showcases table is read, so aux rows are never
			// returned here.
			String SQL = String
					.format("SELECT id, attr "
							+ "FROM showcases "
							+ "WHERE id IN ( "
							+ "SELECT id "
							+ "FROM ( "
							+ "SELECT id "
							+ "FROM showcase_to_category "
							+ "WHERE showcase = ? AND category = ? "
							+ ") "
							+ ") "
							+ "AND item IN (%s) "
							+ "LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers));

			// Three placeholders in order: showcase, category, offset.
			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(categoryName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
			int index, String showcaseName, String categoryName,
			ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
		try {
			// The format arguments are the IN list, then the order clause, matching the two %s in
			// that order.
			String SQL = String.format("SELECT id, attr "
					+ "FROM showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? "
					+ ") "
					+ ") "
					+ "AND item IN (%s) "
					+ "ORDER BY %s "
					+ "LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers),
					getOrderClauseForSortRule(sortRule, false));

			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(categoryName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(
			int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
		try {
			String SQL = String
					.format("SELECT id, attr "
							+ "FROM showcases "
							+ "WHERE id IN ( "
							+ "SELECT id "
							+ "FROM ( "
							+ "SELECT id "
							+ "FROM showcase_to_category "
							+ "WHERE showcase = ? AND category = ? "
							+ ") "
							+ ") "
							+ "AND series IN (%s) "
							+ "LIMIT ?, 1", getInClauseForIdentifiers(seriesIdentifiers));

			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(categoryName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(
			int index, String showcaseName, String categoryName,
			ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String SQL = String.format("SELECT id, attr "
					+ "FROM showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? "
					+ ") "
					+ ") "
					+ "AND series IN (%s) "
					+ "ORDER BY %s "
					+ "LIMIT ?, 1", getInClauseForIdentifiers(seriesIdentifiers),
					getOrderClauseForSortRule(sortRule, false));

			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(categoryName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index,
			String showcaseName, String categoryName, CatalogSortRule sortRule) {
		try {
			// The first %s orders the main-schema rows and receives
			// getOrderClauseForSortRule(sortRule, false). The second orders the aux-only rows and
			// receives the same rule with true. Swapping the format arguments swaps these.
			String SQL = String.format("SELECT id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 "
					+ "FROM ("
					+ "SELECT id, attr AS attr1 "
					+ "FROM showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + "UNION ALL " + "SELECT id "
					+ "FROM aux.showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + ") "
					+ "ORDER BY %s "
					+ ") a "
					+ "LEFT JOIN ("
					+ "SELECT id, attr AS attr2 "
					+ "FROM aux.showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + "UNION ALL " + "SELECT id "
					+ "FROM aux.showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + ") "
					+ ") b "
					+ "ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT id, attr AS attr2 "
					+ "FROM aux.showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + "UNION ALL " + "SELECT id "
					+ "FROM aux.showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + ") "
					+ "ORDER BY %s "
					+ ") a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 "
					+ "FROM showcases "
					+ "WHERE id IN ( "
					+ "SELECT id "
					+ "FROM showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + "UNION ALL " + "SELECT id "
					+ "FROM aux.showcase_to_category "
					+ "WHERE showcase = ? AND category = ? " + ") "
					+ ") b "
					+ "ON a.id = b.id "
					+ "WHERE b.id is NULL "
					+ ") " + "LIMIT ?, 1", getOrderClauseForSortRule(sortRule, false),
					getOrderClauseForSortRule(sortRule, true));

			// Binding matches the unsorted variant: eight showcase/category pairs, then the
			// offset. The ORDER BY text is formatted into the SQL and takes no argument.
			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(showcaseName);
			arg.add(categoryName);

			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));
			HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(cursor.getString(2));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);
			attributes.putAll(attributes2);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
			// Unlike the other lookups, this one prints the failure before returning null.
			exception.printStackTrace();
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index,
			String showcaseName, ArrayList<String> itemIdentifiers) {
		try {
			// Filters by showcase only, with no category table and no aux schema involved.
			String SQL = String.format("SELECT id, attr "
					+ "FROM showcases "
					+ "WHERE showcase = ? "
					+ "AND item IN (%s) "
					+ "LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers));

			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(
			int index, String showcaseName, ArrayList<String> itemIdentifiers,
			CatalogSortRule sortRule) {
		try {
			String SQL = String.format("SELECT id, attr "
					+ "FROM showcases "
					+ "WHERE showcase = ? "
					+ "AND item IN (%s) "
					+ "ORDER BY %s "
					+ "LIMIT ?, 1",
					getInClauseForIdentifiers(itemIdentifiers),
					getOrderClauseForSortRule(sortRule, false));

			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index,
			String showcaseName, ArrayList<String> seriesIdentifiers) {
		try {
			String SQL = String.format("SELECT id, attr "
					+ "FROM showcases "
					+ "WHERE showcase = ? "
					+ "AND series IN (%s) "
					+ "LIMIT ?, 1", getInClauseForIdentifiers(seriesIdentifiers));

			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(
			int index, String showcaseName, ArrayList<String> seriesIdentifiers,
			CatalogSortRule sortRule) {
		try {
			String SQL = String.format("SELECT id, attr "
					+ "FROM showcases "
					+ "WHERE showcase = ? "
					+ "AND series IN (%s) "
					+ "ORDER BY %s "
					+ "LIMIT ?, 1",
					getInClauseForIdentifiers(seriesIdentifiers),
					getOrderClauseForSortRule(sortRule, false));

			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index,
			String showcaseName, CatalogSortRule sortRule) {
		try {
			// This uses the same outer-join merge as the category queries but filters only on
			// showcase, so four placeholders come before the offset. The format arguments give the
			// main-side order first, then the aux-side one.
			String SQL = String.format("SELECT id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT id,  attr AS attr1 "
					+ "FROM showcases "
					+ "WHERE showcase = ? "
					+ "ORDER BY %s "
					+ ") a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 "
					+ "FROM aux.showcases "
					+ "WHERE showcase = ? "
					+ ") b "
					+ "ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT id, attr AS attr2 "
					+ "FROM aux.showcases "
					+ "WHERE showcase = ? "
					+ "ORDER BY %s "
					+ ") a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 "
					+ "FROM showcases "
					+ "WHERE showcase = ? "
					+ ") b "
					+ "ON a.id = b.id "
					+ "WHERE b.id is NULL "
					+ ") "
					+ "LIMIT ?, 1",
					getOrderClauseForSortRule(sortRule, false),
					getOrderClauseForSortRule(sortRule, true));

			// One showcase name per "showcase = ?", in SQL order, then the offset.
			ArrayList<String> arg = new ArrayList<String>();
			arg.add(showcaseName);
			arg.add(showcaseName);
			arg.add(showcaseName);
			arg.add(showcaseName);
			arg.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();

			String identifier = cursor.getString(0);

			HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));
			HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(cursor.getString(2));

			HashMap<String, Object> attributes = new HashMap<String, Object>();
			attributes.putAll(attributes1);
			attributes.putAll(attributes2);

			DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase",
					showcaseName, attributes);

			cursor.close();

			return displayUnit;
		}
		catch (Exception exception) {
		}

		return null;
	}

	/**
	 * Returns up to range.length merged collection rows starting at range.location. The result is
	 * an empty list when nothing matches, or null if the query throws.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range,
			String collectionName) {
		try {
			// This is the same main-plus-aux-only union as the showcase queries, over collections
			// and without any ORDER BY.
			String SQL = ""
					+ "SELECT id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT id,  attr AS attr1 "
					+ "FROM collections "
					+ "WHERE collection = ? "
					+ ") a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 "
					+ "FROM aux.collections "
					+ "WHERE collection = ? "
					+ ") b "
					+ "ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 "
					+ "FROM ( "
					+ "SELECT id, attr AS attr2 "
					+ "FROM aux.collections "
					+ "WHERE collection = ? "
					+ ") a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 "
					+ "FROM collections "
					+ "WHERE collection = ? "
					+ ") b "
					+ "ON a.id = b.id "
					+ "WHERE b.id is NULL "
					+ ") "
					+ "LIMIT ?, ?";

			ArrayList<String> arg = new ArrayList<String>();
			arg.add(collectionName);
			arg.add(collectionName);
			arg.add(collectionName);
			arg.add(collectionName);
			// Both Range fields are narrowed to int before formatting; LIMIT takes the offset
			// first, then the count. For location 10 and length 5 the bound values are "10" and
			// "5", selecting rows 10 to 14.
			arg.add(String.format("%d", (int) range.location));
			arg.add(String.format("%d", (int) range.length));

			Cursor cursor = mDatabase.rawQuery(SQL, arg.toArray(new String[0]));

			ArrayList<DisplayUnit> displayUnitArray = new ArrayList<DisplayUnit>();

			// moveToFirst is false on an empty result, so the loop is skipped and the empty list
			// is returned.
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					String identifier = cursor.getString(0);

					HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));
					HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(cursor.getString(2));

					HashMap<String, Object> attributes = new HashMap<String, Object>();
					attributes.putAll(attributes1);
					attributes.putAll(attributes2);

					DisplayUnit displayUnit = new DisplayUnit(identifier,
							"collection", collectionName, attributes);

					displayUnitArray.add(displayUnit);

					// Advancing at the end of the body keeps isAfterLast as the loop's only exit.
					cursor.moveToNext();
				}
			}
			cursor.close();
			return displayUnitArray;
		}
		catch (Exception exception) {
		}

		return null;
	}
}
