package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units for collections and showcases from SQLite. Every method returns null on any
 * exception, so a null result can mean either no match or a failed query.
 */
public class CatalogDAO
{
    /**
     * The merge queries in getDisplayUnitAtIndexInCollectionOfName and
     * getDisplayUnitAtIndexInShowcaseOfName name tables as aux.collections and aux.showcases. They
     * therefore need a database attached under the schema name aux on this connection.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Picks one collection row by position after sorting. The collection is constrained only
     * through collection_to_category and collection_to_membership, not through a collection column
     * on collections itself. Returns null when index is at or past the number of matches.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String collection, String category, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            // Only the ? markers in the template are bound. The %s slots are spliced in as SQL
            // text and take no entries from the bind list. LIMIT ?, 1 uses the last bind value as
            // the offset, so index 3 skips three rows and returns the fourth.
            String query = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            // Bind values must follow the order of the ? markers: collection, category,
            // collection, membership, then the offset.
            ArrayList<String> list = new ArrayList<String>();
            list.add(collection);
            list.add(category);
            list.add(collection);
            list.add(membership);
            // The index is passed as its decimal text, like every argument given to rawQuery.
            list.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String name = cursor.getString(0);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Copying into a new map gives the unit its own HashMap instance rather than the one
            // that was parsed.
            map.putAll(attr);
            DisplayUnit unit = new DisplayUnit(name, "collection", collection, map); 
            cursor.close();
            return unit;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as the item variant, but it filters the series column instead of item.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collection, String category, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        try {
            String query = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> list = new ArrayList<String>();
            list.add(collection);
            list.add(category);
            list.add(collection);
            list.add(membership);
            list.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String name = cursor.getString(0);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.putAll(attr);
            DisplayUnit unit = new DisplayUnit(name, "collection", collection, map); 
            cursor.close();
            return unit;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as the collection variant, but it reads showcases and their showcase_to_* tables and
     * tags the unit as "showcase".
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String showcase, String category, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            String query = String.format("SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> list = new ArrayList<String>();
            list.add(showcase);
            list.add(category);
            list.add(showcase);
            list.add(membership);
            list.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String name = cursor.getString(0);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.putAll(attr);
            DisplayUnit unit = new DisplayUnit(name, "showcase", showcase, map); 
            cursor.close();
            return unit;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as the showcase item variant, but it filters the series column instead of item.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcase, String category, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        try {
            String query = String.format("SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> list = new ArrayList<String>();
            list.add(showcase);
            list.add(category);
            list.add(showcase);
            list.add(membership);
            list.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String name = cursor.getString(0);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.putAll(attr);
            DisplayUnit unit = new DisplayUnit(name, "showcase", showcase, map); 
            cursor.close();
            return unit;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Merges the main collections table with aux.collections. The first branch takes main rows
     * that pass the membership filter, ordered by rowid, and joins in their aux attributes where
     * they exist. The second branch appends aux rows whose id is missing from main, and it applies
     * no membership filter. The category argument is matched against
     * collection_to_membership.membership.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collection, String category)
    {
        try {
            // Seven binds in order: collection for the main filter, the membership subquery
            // collection, category as the membership value, three more collection values for the
            // aux and main subqueries, then the offset.
            ArrayList<String> param = new ArrayList<String>();
            param.add(collection);
            param.add(collection);
            param.add(category);
            param.add(collection);
            param.add(collection);
            param.add(collection);
            param.add(String.format("%d", index));
            String query = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            Cursor cursor = mDatabase.rawQuery(query, param.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String name = cursor.getString(0); 
            // attr1 is NULL for rows found only in aux, and attr2 is NULL for main rows that have
            // no aux entry.
            HashMap<String, Object> dictOne = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictTwo = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.putAll(dictOne);
            // This goes after dictOne, so on a key clash the aux attributes replace the main ones.
            map.putAll(dictTwo);
            DisplayUnit unit = new DisplayUnit(name, "collection", collection, map); 
            cursor.close();
            return unit;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Showcase counterpart of getDisplayUnitAtIndexInCollectionOfName, with the same branch order,
     * bind order and aux-over-main precedence.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcase, String category)
    {
        try {
            ArrayList<String> param = new ArrayList<String>();
            param.add(showcase);
            param.add(showcase);
            param.add(category);
            param.add(showcase);
            param.add(showcase);
            param.add(showcase);
            param.add(String.format("%d", index));
            String query = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            Cursor cursor = mDatabase.rawQuery(query, (String[]) param.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String name = cursor.getString(0); 
            HashMap<String, Object> dictOne = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictTwo = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.putAll(dictOne);
            map.putAll(dictTwo);
            DisplayUnit unit = new DisplayUnit(name, "showcase", showcase, map); 
            cursor.close();
            return unit;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns up to range.length rows starting at offset range.location, so location 20 with
     * length 10 yields the 21st through 30th matches. An empty list means nothing matched; null
     * means the query failed. There is no ORDER BY, so which rows a given range covers follows
     * SQLite's scan order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String collection, String category, ArrayList<String> itemIdentifiers)
    {
        try {
            // The category argument filters collection_to_membership.membership, not a category
            // table.
            String query = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers));
            // Bind order is collection, collection, category, offset, then count.
            ArrayList<String> list = new ArrayList<String>();
            list.add(collection);
            list.add(collection);
            list.add(category);
            list.add(String.format("%d", (int)range.location));
            list.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            // moveToFirst returns false on an empty cursor, so the loop is skipped and an empty
            // list is returned.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.putAll(dict);
                    DisplayUnit unit = new DisplayUnit(name, "collection", collection, map);
                    units.add(unit);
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
     * Same as the item variant, but it filters the series column instead of item.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collection, String category, ArrayList<String> seriesIdentifiers)
    {
        try {
            String query = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> list = new ArrayList<String>();
            list.add(collection);
            list.add(collection);
            list.add(category);
            list.add(String.format("%d", (int)range.location));
            list.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.putAll(dict);
                    DisplayUnit unit = new DisplayUnit(name, "collection", collection, map);
                    units.add(unit);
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
     * Showcase counterpart of the collection range query, with the same bind order and the same
     * unordered paging.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(Range range, String showcase, String category, ArrayList<String> itemIdentifiers)
    {
        try {
            String query = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> list = new ArrayList<String>();
            list.add(showcase);
            list.add(showcase);
            list.add(category);
            list.add(String.format("%d", (int)range.location));
            list.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.putAll(dict);
                    DisplayUnit unit = new DisplayUnit(name, "showcase", showcase, map);
                    units.add(unit);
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
     * Same as the showcase item variant, but it filters the series column instead of item.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcase, String category, ArrayList<String> seriesIdentifiers)
    {
        try {
            String query = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> list = new ArrayList<String>();
            list.add(showcase);
            list.add(showcase);
            list.add(category);
            list.add(String.format("%d", (int)range.location));
            list.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.putAll(dict);
                    DisplayUnit unit = new DisplayUnit(name, "showcase", showcase, map);
                    units.add(unit);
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
     * subCategory is matched through collection_to_category and mainCategory through
     * collection_to_membership. The collection is constrained only through these two tables.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(Range range, String collection, String subCategory, String mainCategory, ArrayList<String> itemIdentifiers)
    {
        try {
            String query = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers));
            // Bind order is collection, subCategory, collection, mainCategory, offset, then count.
            // Swapping the two category values changes which table each one filters.
            ArrayList<String> list = new ArrayList<String>();
            list.add(collection);
            list.add(subCategory);
            list.add(collection);
            list.add(mainCategory);
            list.add(String.format("%d", (int)range.location));
            list.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.putAll(dict);
                    DisplayUnit unit = new DisplayUnit(name, "collection", collection, map);
                    units.add(unit);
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
     * Same as the item variant, but it filters the series column instead of item.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String collection, String subCategory, String mainCategory, ArrayList<String> seriesIdentifiers)
    {
        try {
            String query = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> list = new ArrayList<String>();
            list.add(collection);
            list.add(subCategory);
            list.add(collection);
            list.add(mainCategory);
            list.add(String.format("%d", (int)range.location));
            list.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.putAll(dict);
                    DisplayUnit unit = new DisplayUnit(name, "collection", collection, map);
                    units.add(unit);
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
     * Ordered version of the collection range query. The sort clause is spliced into the SQL text,
     * so it adds no bind values, and the bind order stays collection, collection, category,
     * offset, count.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String collection, String category, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            String query = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> list = new ArrayList<String>();
            list.add(collection);
            list.add(collection);
            list.add(category);
            list.add(String.format("%d", (int)range.location));
            list.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, list.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.putAll(dict);
                    DisplayUnit unit = new DisplayUnit(name, "collection", collection, map);
                    units.add(unit);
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
