package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units and their counts for named showcases and collections. It combines a main
 * database with one attached as aux, optionally narrowed by category, membership, item or series.
 */
public class CatalogDAO {

    /**
     * The queries name tables in the aux schema, so this connection needs a second database
     * attached as aux with tables of the same names and columns.
     */
    protected SQLiteDatabase mDatabase;

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcase, CatalogSortRule sortRule) {
        try {
            // Merges showcases with aux.showcases by id. The first half keeps every main row and
            // joins in the aux attributes when an aux row has the same id. The second half adds
            // only aux rows whose id has no main row (b.id is NULL), so an id in both tables
            // appears once. The first order clause goes into the main subquery, and the one built
            // with true goes into the aux subquery. LIMIT ?, ? is SQLite's offset-then-count form.
            String query = String.format("SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, ?", getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));
            ArrayList<String> args = new ArrayList<String>();
            // The four showcase values fill the placeholders in query order: main, aux join, aux,
            // main join. Location and length follow. For example, location 40 and length 20 skip
            // 40 merged rows and return up to 20, rows 41 through 60.
            args.add(showcase); args.add(showcase); args.add(showcase); args.add(showcase);
            // Both range values are narrowed to int and passed as decimal text, because rawQuery
            // takes its arguments as strings.
            args.add(String.format("%d", (int)range.location)); args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if ( cursor.moveToFirst() ) {
                while ( !cursor.isAfterLast() ) {
                    String displayUnitIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attributes = new HashMap<String, Object>();
                    // attrs2 is added after attrs1, so on a shared key the aux value replaces the
                    // main value.
                    attributes.putAll(attrs1);
                    attributes.putAll(attrs2);
                    // Each unit records "showcase" as its source kind along with the showcase
                    // name, whichever table its row came from.
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitIdentifier, "showcase", showcase, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        }
        catch ( Exception ex ) {
            // Any failure yields null rather than an empty list, so callers must tell "no units"
            // apart from "query failed".
            return null;
        }
    }

    /**
     * Counts the merged collection set: main rows plus aux rows whose id has no main row, each id
     * once. No ordering or limit applies to a count.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collection) {
        try {
            String query = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM collections WHERE collection = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection); args.add(collection); args.add(collection); args.add(collection);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                // Integer.MAX_VALUE - 1, that is 2147483646, stands for an unknown count both when
                // no row comes back and on any exception. Every count method in this class returns
                // this same value, so a caller checking for failure must compare against exactly
                // this number.
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collection, String category) {
        try {
            // Each of the four inner subqueries limits ids to those mapped to this collection and
            // category in either the main or the aux collection_to_category table. UNION ALL may
            // list an id twice, but IN ignores repeats. The query has 16 placeholders, filled as
            // eight collection/category pairs in the order they appear.
            String query = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ) b ON a.id = b.id WHERE b.id is NULL )";
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection); args.add(category);   // 1-2
            args.add(collection); args.add(category);   // 3-4
            args.add(collection); args.add(category);   // 5-6
            args.add(collection); args.add(category);   // 7-8
            args.add(collection); args.add(category);   // 9-10
            args.add(collection); args.add(category);   // 11-12
            args.add(collection); args.add(category);   // 13-14
            args.add(collection); args.add(category);   // 15-16
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collection, String category, ArrayList<String> identifiers) {
        try {
            // Only the main collections and collection_to_category tables are read here, so aux
            // rows are not counted. The identifier list is written into the query text by
            // getInClauseForIdentifiers, which leaves collection and category as the only bound
            // values.
            String query = String.format("SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection); args.add(category);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collection, String category, ArrayList<String> identifiers) {
        try {
            // Same as the item identifier count, but matched on the series column.
            String query = String.format("SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection); args.add(category);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collection, ArrayList<String> identifiers) {
        try {
            // Reads the main collections table only. The collection name is the one bound value.
            String query = String.format("SELECT COUNT(id) FROM collections WHERE collection = ? AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collection, ArrayList<String> identifiers) {
        try {
            // Reads the main collections table only and matches on series. The collection name is
            // the one bound value.
            String query = String.format("SELECT COUNT(id) FROM collections WHERE collection = ? AND series IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * This is the count counterpart of getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule. Keep
     * its inner query in step with that one so the count matches the number of rows that method
     * can page through.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcase) {
        try {
            String query = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcase); args.add(showcase); args.add(showcase); args.add(showcase);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Showcase form of the category count. Its 16 placeholders take eight showcase/category pairs
     * drawn from showcase_to_category in both the main and aux schemas.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcase, String category) {
        try {
            String query = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) ) b ON a.id = b.id WHERE b.id is NULL )";
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcase); args.add(category); // 1-2
            args.add(showcase); args.add(category); // 3-4
            args.add(showcase); args.add(category); // 5-6
            args.add(showcase); args.add(category); // 7-8
            args.add(showcase); args.add(category); // 9-10
            args.add(showcase); args.add(category); // 11-12
            args.add(showcase); args.add(category); // 13-14
            args.add(showcase); args.add(category); // 15-16
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcase, String category, ArrayList<String> identifiers) {
        try {
            // Reads the main showcases and showcase_to_category tables only, so aux rows are not
            // counted. Showcase and category are the only bound values.
            String query = String.format("SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcase); args.add(category);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcase, String category, ArrayList<String> identifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcase); args.add(category);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcase, ArrayList<String> identifiers) {
        try {
            // Reads the main showcases table only. The showcase name is the one bound value.
            String query = String.format("SELECT COUNT(id) FROM showcases WHERE showcase = ? AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcase);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcase, ArrayList<String> identifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM showcases WHERE showcase = ? AND series IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcase);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * This overload differs from the two-argument one by the membership parameter. Collection is
     * bound twice, first for the collections filter and then inside the collection_to_membership
     * lookup, followed by membership.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collection, String membership, ArrayList<String> identifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection); args.add(collection);
            args.add(membership);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collection, String membership, ArrayList<String> identifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection); args.add(collection);
            args.add(membership);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcase, String membership, ArrayList<String> identifiers) {
        try {
            // Showcase is bound twice, once for the showcases filter and once inside the
            // showcase_to_membership lookup, followed by membership.
            String query = String.format("SELECT COUNT(id) FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcase); args.add(showcase);
            args.add(membership);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcase, String membership, ArrayList<String> identifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcase); args.add(showcase);
            args.add(membership);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * The membership filter applies only to rows from the main collections table. Aux-only rows
     * are counted for the whole collection whatever their membership, and the aux side of the
     * first join is filtered by collection alone.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collection, String membership) {
        try {
            String query = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection); args.add(collection);
            args.add(membership);                       // 1-3
            args.add(collection); args.add(collection); // 4-5
            args.add(collection);                       // 6
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * An id must be mapped to the category and also to the membership within the same collection.
     * The arguments pair collection with category, then collection with membership, matching the
     * two subqueries in order.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collection, String category, String membership, ArrayList<String> identifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> args = new ArrayList<String>();
            args.add(collection); args.add(category);
            args.add(collection); args.add(membership);
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        catch ( Exception ex ) {
            return Integer.MAX_VALUE - 1;
        }
    }

}
