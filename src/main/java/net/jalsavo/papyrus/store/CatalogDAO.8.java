package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units from the catalog tables through mDatabase. Every query method catches all
 * exceptions and returns null, so callers must treat null as a failure and an empty list as "no
 * matching rows".
 */
public class CatalogDAO {

	/**
	 * Several queries read aux.collections and aux.showcases, so this connection must have a
	 * second database attached under the schema name aux.
	 */
	protected SQLiteDatabase mDatabase;

	/**
	 * Returns one page of collection rows in the membership whose series is in seriesIdentifiers,
	 * sorted by sortRule. The result is an empty list when nothing matches.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collection, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String strQuery = "SELECT id, attr FROM collections WHERE collection = ? "
					+ "AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) "
					+ "AND series IN (%s) "
					+ "ORDER BY %s "
					+ "LIMIT ?, ?";

			// String.format fills the %s slots before SQLite sees the text. The identifier list
			// and the order clause become literal SQL, while the '?' values are bound below. Any
			// literal '%' added to this SQL must be written '%%'.
			strQuery = String.format(strQuery, getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));
			ArrayList<String> listBindings = new ArrayList<String>();

			// collection is bound twice: once for collections.collection and once for the
			// membership subquery.
			listBindings.add(collection);
			listBindings.add(collection);
			listBindings.add(membership);
			// SQLite reads "LIMIT ?, ?" as offset then count. Location 20 with length 10 skips 20
			// rows and returns rows 21 to 30.
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					// The parsed entries are copied into a new map, so each DisplayUnit gets its
					// own map.
					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "collection", collection, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			// A failure returns null here, not an empty list.
			return null;
		}
	}

	/**
	 * This query has no ORDER BY, so the rows that fall in a given range depend on SQLite's scan
	 * order.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range range, String showcase, String category, String membership, ArrayList<String> itemIdentifiers) {
		try {
			String strQuery =
					"SELECT id, attr FROM showcases WHERE "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND "
							+ "item IN (%s) "
							+ "LIMIT ?, ?";

			strQuery = String.format(strQuery, getInClauseForIdentifiers(itemIdentifiers));

			ArrayList<String> listBindings = new ArrayList<String>();

			// The bindings match the '?' order: the category subquery (showcase, category), then
			// the membership subquery (showcase, membership), then the offset and count.
			listBindings.add(showcase);
			listBindings.add(category);
			listBindings.add(showcase);
			listBindings.add(membership);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "showcase", showcase, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same as the item-identifier variant but filters on series, again with no ORDER BY.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String showcase, String category, String membership, ArrayList<String> seriesIdentifiers) {
		try {
			String strQuery =
					"SELECT id, attr FROM showcases WHERE "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND "
							+ "series IN (%s) "
							+ "LIMIT ?, ?";

			strQuery = String.format(strQuery, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> listBindings = new ArrayList<String>();

			listBindings.add(showcase);
			listBindings.add(category);
			listBindings.add(showcase);
			listBindings.add(membership);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "showcase", showcase, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns one sorted page of showcase rows in the membership whose item is in itemIdentifiers.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(Range range, String showcase, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
		try {
			String strQuery =
					"SELECT id, attr FROM showcases WHERE "
							+ "showcase = ? AND "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND "
							+ "item IN (%s) "
							+ "ORDER BY %s "
							+ "LIMIT ?, ?";

			strQuery = String.format(strQuery, getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
			ArrayList<String> listBindings = new ArrayList<String>();

			// showcase is bound twice: for showcases.showcase and for the membership subquery.
			listBindings.add(showcase);
			listBindings.add(showcase);
			listBindings.add(membership);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "showcase", showcase, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Series counterpart of the method above, with the same binding order.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcase, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String strQuery =
					"SELECT id, attr FROM showcases WHERE "
							+ "showcase = ? AND "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND "
							+ "series IN (%s) "
							+ "ORDER BY %s "
							+ "LIMIT ?, ?";

			strQuery = String.format(strQuery, getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));
			ArrayList<String> listBindings = new ArrayList<String>();

			listBindings.add(showcase);
			listBindings.add(showcase);
			listBindings.add(membership);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "showcase", showcase, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns one sorted page of collection rows that are in both the category and the membership
	 * and whose item is in itemIdentifiers.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String collection, String category, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
		try {
			String strQuery =
					"SELECT id, attr FROM collections WHERE "
							+ "id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND "
							+ "id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND "
							+ "item IN (%s) "
							+ "ORDER BY %s "
							+ "LIMIT ?, ?";

			strQuery = String.format(strQuery, getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
			ArrayList<String> listBindings = new ArrayList<String>();

			// Bindings: category subquery (collection, category), membership subquery (collection,
			// membership), then the offset and count.
			listBindings.add(collection);
			listBindings.add(category);
			listBindings.add(collection);
			listBindings.add(membership);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "collection", collection, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Series counterpart of the category-and-membership collection query above.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String collection, String category, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String strQuery =
					"SELECT id, attr FROM collections WHERE "
							+ "id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND "
							+ "id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND "
							+ "series IN (%s) "
							+ "ORDER BY %s "
							+ "LIMIT ?, ?";

			strQuery = String.format(strQuery, getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));
			ArrayList<String> listBindings = new ArrayList<String>();

			listBindings.add(collection);
			listBindings.add(category);
			listBindings.add(collection);
			listBindings.add(membership);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "collection", collection, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Showcase counterpart of the category-and-membership item query, with the same binding
	 * layout.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String showcase, String category, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
		try {
			String strQuery =
					"SELECT id, attr FROM showcases WHERE "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND "
							+ "item IN (%s) "
							+ "ORDER BY %s "
							+ "LIMIT ?, ?";

			strQuery = String.format(strQuery, getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
			ArrayList<String> listBindings = new ArrayList<String>();

			listBindings.add(showcase);
			listBindings.add(category);
			listBindings.add(showcase);
			listBindings.add(membership);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "showcase", showcase, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Showcase counterpart of the category-and-membership series query.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String showcase, String category, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String strQuery =
					"SELECT id, attr FROM showcases WHERE "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND "
							+ "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND "
							+ "series IN (%s) "
							+ "ORDER BY %s "
							+ "LIMIT ?, ?";

			strQuery = String.format(strQuery, getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));
			ArrayList<String> listBindings = new ArrayList<String>();

			listBindings.add(showcase);
			listBindings.add(category);
			listBindings.add(showcase);
			listBindings.add(membership);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));
			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);
					String attrValue = cursor.getString(1);

					HashMap<String, Object> dictionary = getDictionaryWithUTF8String(attrValue);
					HashMap<String, Object> attr = new HashMap<String, Object>();

					attr.putAll(dictionary);
					units.add(new DisplayUnit(itemId, "showcase", showcase, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the single unit at a zero-based position in a combined list. The list is built from
	 * two parts. First come the main rows in the membership, each left-joined to its aux row if
	 * one exists. After them come the aux rows whose id has no main row. The result is null when
	 * the index is past the end or when any exception occurs.
	 */
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collection, String membership, CatalogSortRule sortRule) {
		try {
			String strQuery =
					"SELECT id, attr1, attr2 FROM "
					+ "( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) b ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id WHERE b.id is NULL "
					+ ") "
					+ "LIMIT ?, 1";

			// The two order clauses fill the two ORDER BY slots in order. The one built with false
			// goes to the main-table branch, and the one built with true goes to the aux-only
			// branch.
			strQuery = String.format(strQuery, getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));
			ArrayList<String> listBindings = new ArrayList<String>();

			// Bindings must follow the order of the '?' marks in the query: membership subquery
			// (collection, membership), aux join, aux-only branch, its main-table join, then the
			// offset.
			listBindings.add(collection);
			listBindings.add(membership);
			listBindings.add(collection);
			listBindings.add(collection);
			listBindings.add(collection);
			// "LIMIT ?, 1" skips index rows and returns one, so index 0 gives the first row and
			// index 5 gives the sixth.
			listBindings.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));

			// No row means the index is beyond the combined list.
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();
			String itemId = cursor.getString(0);
			// Because of the left joins, attr1 is null for aux-only rows and attr2 is null for
			// main rows that have no aux row.
			HashMap<String, Object> dictionary1 = getDictionaryWithUTF8String(cursor.getString(1));
			HashMap<String, Object> dictionary2 = getDictionaryWithUTF8String(cursor.getString(2));
			HashMap<String, Object> attr = new HashMap<String, Object>();

			// attr2 is merged last, so when both dictionaries hold the same key, the aux value
			// wins.
			attr.putAll(dictionary1);
			attr.putAll(dictionary2);

			DisplayUnit unit = new DisplayUnit(itemId, "collection", collection, attr);
			cursor.close();

			return unit;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same two-part lookup as the collection version, but over showcases and
	 * showcase_to_membership.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcase, String membership, CatalogSortRule sortRule) {
		try {
			String strQuery =
					"SELECT id, attr1, attr2 FROM "
							+ "( "
							+ "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id "
							+ "UNION ALL "
							+ "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL "
							+ ") "
							+ "LIMIT ?, 1";

			strQuery = String.format(strQuery, getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));
			ArrayList<String> listBindings = new ArrayList<String>();

			// Binding order mirrors the '?' order: showcase, membership, showcase three times,
			// then the offset.
			listBindings.add(showcase);
			listBindings.add(membership);
			listBindings.add(showcase);
			listBindings.add(showcase);
			listBindings.add(showcase);
			listBindings.add(String.format("%d", index));

			Cursor cursor = mDatabase.rawQuery(strQuery, listBindings.toArray(new String[0]));

			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			cursor.moveToFirst();
			String itemId = cursor.getString(0);
			HashMap<String, Object> dictionary1 = getDictionaryWithUTF8String(cursor.getString(1));
			HashMap<String, Object> dictionary2 = getDictionaryWithUTF8String(cursor.getString(2));
			HashMap<String, Object> attr = new HashMap<String, Object>();

			attr.putAll(dictionary1);
			attr.putAll(dictionary2);

			DisplayUnit unit = new DisplayUnit(itemId, "showcase", showcase, attr);
			cursor.close();

			return unit;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Pages through the same two-part list as the index lookup, but neither branch has an ORDER
	 * BY. Main rows must also match collection by name here.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collection, String membership) {
		try {
			ArrayList<String> listBindings = new ArrayList<String>();

			listBindings.add(collection);
			listBindings.add(collection);
			listBindings.add(membership);
			// Three more collection bindings follow: the aux join, the aux-only branch, and that
			// branch's main-table join. The offset and count come last, for eight values in total.
			listBindings.add(collection);
			listBindings.add(collection);
			listBindings.add(collection);
			listBindings.add(String.format("%d", (int)range.location));
			listBindings.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(
					"SELECT id, attr1, attr2 FROM "
							+ "( "
							+ "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) b ON a.id = b.id "
							+ "UNION ALL "
							+ "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id WHERE b.id is NULL "
							+ ") "
							+ "LIMIT ?, ?",
					listBindings.toArray(new String[0])
			);

			ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

			if (cursor.moveToFirst() == true) {
				while (cursor.isAfterLast() == false) {
					String itemId = cursor.getString(0);

					HashMap<String, Object> dictionary1 = getDictionaryWithUTF8String(cursor.getString(1));
					HashMap<String, Object> dictionary2 = getDictionaryWithUTF8String(cursor.getString(2));
					HashMap<String, Object> attr = new HashMap<String, Object>();

					// attr2 is merged after attr1, so aux values override main values for the same
					// key.
					attr.putAll(dictionary1);
					attr.putAll(dictionary2);
					units.add(new DisplayUnit(itemId, "collection", collection, attr));

					cursor.moveToNext();
				}
			}

			cursor.close();
			return units;
		} catch (Exception e) {
			return null;
		}
	}

}
