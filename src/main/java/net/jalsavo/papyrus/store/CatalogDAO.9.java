package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units for showcases and collections by merging the main tables with same-named
 * tables in an attached schema called aux. A row can exist in main only, in aux only, or in both.
 * When it is in both, the aux attributes are layered over the main ones.
 */
public class CatalogDAO {

    /**
     * Every query names aux.* tables, so this handle must have aux attached before any call.
     * Otherwise each query throws, and the methods return null or 2147483646.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Returns the page of a showcase's units selected by range, with no category filter. Returns
     * null if anything throws, and an empty list if the page is past the end.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName, String membershipName) {
        try {
            // Values are bound to the ? marks strictly in order, so this list must follow the SQL
            // text. The order is: showcases, membership showcase, membership, aux overlay,
            // aux-only rows, main anti-join, then offset and count.
            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(membershipName);
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(showcaseName);

            // rawQuery binds only strings, so offset and count are passed as decimal text. For
            // example, location 20 and length 10 give "LIMIT 20, 10": skip 20 rows and return at
            // most 10.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            // The first branch takes main rows that pass the membership filter and attaches any
            // aux row with the same id. The second branch takes aux rows whose id has no main row
            // in this showcase. The membership filter therefore applies only to main rows;
            // aux-only rows are included whatever the membership.
            Cursor cursor = this.mDatabase.rawQuery("SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN " +
                    "( " +
                    "SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) " +
                    ") " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                    ") b " +
                    "ON a.id = b.id " +

                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?", (String[]) params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            // moveToFirst is false on an empty result, so no rows gives an empty list rather than
            // null.
            if (cursor.moveToFirst()) {
                while (! cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    // attr1 is NULL for rows found only in aux, and attr2 is NULL for main rows
                    // without an aux match. Both columns are passed to getDictionaryWithUTF8String
                    // exactly as read.
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    // The aux attributes are put in second, so on a shared key the aux value wins
                    // over the main one.
                    attr.putAll(dict1);
                    attr.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Counts a collection's units in one category that the membership can see. Returns 2147483646
     * when the query throws or yields no row.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName, String membershipName) {
        try {
            // There are 18 values in SQL order. The first six feed the main subquery: the category
            // pair for main, the category pair for aux, then collection and membership. The
            // remaining twelve are three more (collection, category) pairs for each of the other
            // three subqueries.
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(membershipName);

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

            // The category test takes the UNION ALL of the main and aux category links. Because it
            // is used inside IN, an id linked in both tables still counts once. COUNT(id) runs
            // over the merged main-plus-aux-only set, so each id is counted once per branch it
            // comes from.
            Cursor cursor = this.mDatabase.rawQuery("SELECT COUNT(id) FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                    ") " +
                    ") " +
                    "AND id IN " +
                    "( " +
                    "SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") ORDER BY rowid " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +

                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ")", (String[]) params.toArray(new String[0]));

            // The same sentinel is used for an empty cursor and for a thrown exception, so callers
            // cannot tell a failure from this case.
            if (cursor.getCount() == 0) {
                cursor.close();
                return 2147483646;
            }

            cursor.moveToFirst();

            int total = cursor.getInt(0);

            cursor.close();

            return total;
        } catch (Exception e) {
        }

        // Any exception in the query or the read lands here.
        return 2147483646;
    }

    /**
     * This is the showcase counterpart of the collection count above. It uses the same 18-value
     * binding order and returns the same 2147483646 on failure.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String categoryName, String membershipName) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(membershipName);

            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);

            Cursor cursor = this.mDatabase.rawQuery("SELECT COUNT(id) FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") " +
                    "AND id IN " +
                    "( " +
                    "SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) " +
                    ") ORDER BY rowid " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +

                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ")", (String[]) params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return 2147483646;
            }

            cursor.moveToFirst();

            int total = cursor.getInt(0);

            cursor.close();

            return total;
        } catch (Exception e) {
        }

        return 2147483646;
    }

    /**
     * Returns a page of a collection's units, ordered by the sort rule. Returns null if anything
     * throws.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, String membershipName, CatalogSortRule sortRule) {
        try {
            // The two %s slots are filled by String.format before binding, so the ORDER BY text is
            // part of the SQL, not a bound value. The main subquery gets the clause built with
            // false, and the aux-only subquery gets the one built with true. The result has no
            // outer ORDER BY.
            String query = String.format("SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") ORDER BY %s " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? " +
                    ") b " +
                    "ON a.id = b.id " +

                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ORDER BY %s " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM collections WHERE collection = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?", getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));

            // There are five name values, then offset and count: collection and membership for the
            // main rows, then collection for the aux overlay, the aux-only rows and the main
            // anti-join.
            ArrayList<String> params = new ArrayList<String>();

            params.add(collectionName);
            params.add(membershipName);

            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);

            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            // The main branch filters collections only through collection_to_membership. The aux
            // branches filter on the collection column of aux.collections itself.
            Cursor cursor = this.mDatabase.rawQuery(query, (String[]) params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst()) {
                while (! cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(dict1);
                    attr.putAll(dict2);

                    // Each unit is tagged with the kind "collection" and the collection name it
                    // was fetched under.
                    DisplayUnit displayUnit = new DisplayUnit(id, "collection", collectionName, attr);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * This is the showcase counterpart of the sorted collection page. It uses the same binding
     * order, the same ORDER BY substitution and the same null-on-failure behaviour.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, String membershipName, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) " +
                    ") ORDER BY %s " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                    ") b " +
                    "ON a.id = b.id " +

                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?" , getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));

            ArrayList<String> params = new ArrayList<String>();

            params.add(showcaseName);
            params.add(membershipName);

            params.add(showcaseName);
            params.add(showcaseName);
            params.add(showcaseName);

            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            Cursor cursor = this.mDatabase.rawQuery(query, (String[]) params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst()) {
                while (! cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(dict1);
                    attr.putAll(dict2);

                    // Each unit is tagged with the kind "showcase" and the showcase name it was
                    // fetched under.
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the single unit at a zero-based position in the merged category list. Returns null
     * when the index is past the end or anything throws.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String categoryName, String membershipName) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(membershipName);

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

            // The index is the LIMIT offset, and the count is fixed at 1. For example, index 0
            // gives "LIMIT 0, 1", which is the first row, and index 5 skips five rows.
            params.add(String.format("%d", index));

            // The filters match the category count query, so an index below the count returned
            // there names an existing row. Both queries read the same data between calls, and no
            // outer ORDER BY fixes which row sits at a given offset.
            Cursor cursor = this.mDatabase.rawQuery("SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                    ") " +
                    ") " +
                    "AND id IN " +
                    "( " +
                    "SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") ORDER BY rowid " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +

                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1", (String[]) params.toArray(new String[0]));

            // An empty result means the offset is past the last row. That is reported as null, the
            // same as a failure.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String id = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Attributes are merged the same way as in the list methods: aux values replace main
            // values on shared keys.
            HashMap<String, Object> attr = new HashMap<String, Object>();
            attr.putAll(dict1);
            attr.putAll(dict2);

            DisplayUnit displayUnit = new DisplayUnit(id, "collection", collectionName, attr);

            cursor.close();
            return displayUnit;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * This is the showcase counterpart of the indexed collection lookup. It uses the same 19 bound
     * values and the same merge and null rules.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String categoryName, String membershipName) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(membershipName);

            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);
            params.add(showcaseName);
            params.add(categoryName);

            params.add(String.format("%d", index));

            Cursor cursor = this.mDatabase.rawQuery("SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") " +
                    "AND id IN " +
                    "( " +
                    "SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) " +
                    ") ORDER BY rowid " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +

                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +

                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN " +
                    "( " +
                    "SELECT id FROM " +
                    "( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1", (String[]) params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String id = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> attr = new HashMap<String, Object>();
            attr.putAll(dict1);
            attr.putAll(dict2);

            DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

            cursor.close();
            return displayUnit;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * This is the indexed lookup with a sort rule. The main subquery and the aux-only subquery
     * take their ORDER BY from getOrderClauseForSortRule. The overlay and anti-join subqueries
     * keep ORDER BY rowid.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String categoryName, String membershipName, CatalogSortRule sortRule) {
        try {
            // Here the category UNION ALL sits directly inside IN with no extra derived table. It
            // matches the same ids as the nested form used in the other methods.
            String query = String.format("SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +

                    "(SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                    "( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) " +
                    "AND id IN " +
                    "( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") ORDER BY %s " +
                    ") a " +

                    "LEFT JOIN " +
                    "(SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                    "( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ORDER BY rowid ) b " +
                    "ON a.id = b.id " +

                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                    "( SELECT id FROM " +
                    "collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) " +
                    "ORDER BY %s " +
                    ") a " +

                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                    "( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ORDER BY rowid ) b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1", getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));

            // There are 18 values followed by the index. The binding order is identical to
            // getDisplayUnitAtIndexInCollectionOfNameForCategory, because the ? marks appear in
            // the same sequence once the %s slots are filled.
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(membershipName);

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

            params.add(String.format("%d", index));

            Cursor cursor = this.mDatabase.rawQuery(query, (String[]) params.toArray(new String[0]));

            // As in the unsorted lookup, an index past the end gives null.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String id = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> attr = new HashMap<String, Object>();
            attr.putAll(dict1);
            attr.putAll(dict2);

            DisplayUnit displayUnit = new DisplayUnit(id, "collection", collectionName, attr);

            cursor.close();

            return displayUnit;
        } catch (Exception e) {
        }

        return null;
    }

}
