package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;

/*
 * Methods that fetch a single display unit from the catalog database, by collection or showcase,
 * with optional category, item or series filters and optional sort rules.
 */
public class CatalogDAO {

    /**
     * This database must have a second database attached under the schema name "aux". Every merged
     * query reads aux.collections, aux.showcases or aux.collection_to_category.
     */
    protected SQLiteDatabase mDatabase;
    protected String mDefaultStore;

    /**
     * Returns the row at zero-based position index of the named collection, merged across the main
     * and aux databases. It returns null when no row sits at that position or when anything
     * throws. An id present in both databases yields one row that carries both attribute strings.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String name) {
        try {
            // This emulates a full outer join on id. The first branch takes every main row
            // together with its aux match, if there is one. The second branch adds only aux rows
            // that have no main row (b.id IS NULL), so an id found on both sides is not listed
            // twice. In the second branch attr1 is NULL. In the first branch attr2 is NULL when
            // aux lacks the id. LIMIT ?, 1 is SQLite's offset-then-count form.
            String query = "SELECT id, attr1, attr2 FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id,  attr AS attr1 "
                    + "FROM collections "
                    + "WHERE collection = ? "
                    + ") a LEFT JOIN ( "
                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.collections "
                    + "WHERE collection = ? "
                    + ") b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.collections "
                    + "WHERE collection = ? "
                    + ") a LEFT JOIN ( "
                    + "SELECT id, attr AS attr1 "
                    + "FROM collections "
                    + "WHERE collection = ? "
                    + ") b ON a.id = b.id "
                    + "WHERE b.id is NULL "
                    + ") LIMIT ?, 1";
            // Bindings follow placeholder order: the name once for each of the four subqueries,
            // then the offset. The offset goes in as text because rawQuery takes only strings. For
            // example, index 2 skips two rows and returns the third.
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(name);
            parameters.add(name);
            parameters.add(name);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            // An empty cursor means the offset is past the end. The caller sees this the same way
            // as a failure: as null.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr1 = cursor.getString(1);
            String attr2 = cursor.getString(2);
            // attr1 comes from the main database and attr2 from aux. Either one is NULL when the
            // id is missing on that side.
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr1);
            HashMap<String, Object> auxItemValue = getDictionaryWithUTF8String(attr2);
            HashMap<String, Object> combinedValue = new HashMap<>();
            // The order matters here. Aux is merged last, so on a shared key the aux value
            // replaces the main one. For example, main {"title":"A","price":1} and aux {"price":2}
            // give {"title":"A","price":2}.
            combinedValue.putAll(itemValue);
            combinedValue.putAll(auxItemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the same merge as the plain collection lookup, limited to ids linked to the category
     * in either database's collection_to_category.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String name, String category) {
        try {
            // Each of the four subqueries filters ids through the union of both databases'
            // category links. So an id linked only in aux still qualifies for the main side, and
            // the reverse also holds. UNION ALL may repeat an id here, which has no effect inside
            // IN. The collections tables are matched by id alone, not by their collection column.
            String query = "SELECT id, attr1, attr2 FROM ( "

                    + "SELECT a.id AS id, attr1, attr2 FROM ( "

                    + "SELECT id,  attr AS attr1 "
                    + "FROM collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "

                    + "UNION ALL "

                    + "SELECT id FROM aux.collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "ORDER BY rowid "

                    + ") a LEFT JOIN ( "

                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "

                    + "UNION ALL "

                    + "SELECT id FROM aux.collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "ORDER BY rowid "

                    + ") b ON a.id = b.id "

                    + "UNION ALL "

                    + "SELECT a.id AS id, attr1, attr2 FROM ( "

                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "

                    + "UNION ALL "

                    + "SELECT id FROM aux.collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "ORDER BY rowid "

                    + ") a LEFT JOIN ( "

                    + "SELECT id, attr AS attr1 "
                    + "FROM collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "

                    + "UNION ALL "

                    + "SELECT id FROM aux.collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "ORDER BY rowid "
                    + ") b ON a.id = b.id "
                    + "WHERE b.id is NULL "
                    + ") LIMIT ?, 1";
            // There are sixteen bindings: a name/category pair for each of the eight link selects
            // (two per subquery, four subqueries), then the offset. Adding or removing a select
            // means changing this list in the same order.
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr1 = cursor.getString(1);
            String attr2 = cursor.getString(2);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr1);
            HashMap<String, Object> auxItemValue = getDictionaryWithUTF8String(attr2);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            combinedValue.putAll(auxItemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This reads only the main collections table, so the result carries only main attributes and
     * aux rows are never seen. Rows are limited to ids linked to the category in the main link
     * table and to the given items.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String name, String category, ArrayList<String> itemIdentifiers) {
        try {
            // getInClauseForIdentifiers returns text that is concatenated into the SQL. Only name,
            // category and the offset are bound, so that text must not add placeholders of its
            // own, or the bindings would shift.
            String query = "SELECT id, attr FROM collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "AND item IN ("
                    + getInClauseForIdentifiers(itemIdentifiers)
                    + ") LIMIT ?, 1";
            // These three bindings match the two placeholders in the category subquery followed by
            // the LIMIT offset.
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(category);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr = cursor.getString(1);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This works like the item-identifier lookup, but rows are ordered by the sort rule before the
     * offset is taken. The same index can therefore give a different row than the unsorted
     * variant.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            // This text goes through String.format, so a literal percent sign added to the SQL
            // must be written as %%. The first %s takes the IN list and the second takes the ORDER
            // BY clause. The inserted strings are not scanned for format specifiers again.
            String query = String.format("SELECT id, attr FROM collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "AND item IN (%s) "
                    + "ORDER BY %s "

                    + "LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(category);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr = cursor.getString(1);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the same as the category item-identifier lookup, but it filters on the series column
     * instead of item.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, ArrayList<String> seriesIdentifiers) {
        try {
            String query = "SELECT id, attr FROM collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "AND series IN ("
                    + getInClauseForIdentifiers(seriesIdentifiers)
                    + ") LIMIT ?, 1";
            // The series list lives in the SQL text, so only name, category and the offset are
            // bound.
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(category);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr = cursor.getString(1);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the series counterpart of the sorted item-identifier lookup, again reading only the
     * main table.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // As in the item variant, the first %s is the IN list and the second is the ORDER BY
            // clause. Any literal percent sign in the SQL must be doubled.
            String query = String.format("SELECT id, attr FROM collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "AND series IN (%s) "
                    + "ORDER BY %s "

                    + "LIMIT ?, 1", getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(category);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr = cursor.getString(1);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the sorted version of the category merge. The ORDER BY sits only inside the left
     * subquery (a) of each branch, while the right subqueries (b) carry none. The main-database
     * branch gets the clause built with flag false, and the aux-only branch gets the one built
     * with flag true.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String name, String category, CatalogSortRule sortRule) {
        try {
            // The format arguments fill the two %s in order. The first, in the main branch, gets
            // getOrderClauseForSortRule(sortRule, false). The second, in the aux-only branch, gets
            // the one built with true. Swapping the arguments swaps which branch uses which
            // clause.
            String query = String.format("SELECT id, attr1, attr2 FROM ( "

                    + "SELECT a.id AS id, attr1, attr2 FROM ( "

                    + "SELECT id,  attr AS attr1 "
                    + "FROM collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "

                    + "UNION ALL "

                    + "SELECT id FROM aux.collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "ORDER BY %s "

                    + ") a LEFT JOIN ( "

                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "

                    + "UNION ALL "

                    + "SELECT id FROM aux.collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + ") b ON a.id = b.id "

                    + "UNION ALL "

                    + "SELECT a.id AS id, attr1, attr2 FROM ( "

                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "

                    + "UNION ALL "

                    + "SELECT id FROM aux.collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + "ORDER BY %s "

                    + ") a LEFT JOIN ( "

                    + "SELECT id, attr AS attr1 "
                    + "FROM collections "
                    + "WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM collection_to_category "
                    + "WHERE collection = ? AND category = ? "

                    + "UNION ALL "

                    + "SELECT id FROM aux.collection_to_category "
                    + "WHERE collection = ? AND category = ? "
                    + ") "
                    + ") "
                    + ") b ON a.id = b.id "
                    + "WHERE b.id is NULL "
                    + ") LIMIT ?, 1", getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));
            // The count is still sixteen name/category pairs plus the offset. The ORDER BY clauses
            // are inlined text and take no bindings.
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(name);
            parameters.add(category);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr1 = cursor.getString(1);
            String attr2 = cursor.getString(2);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr1);
            HashMap<String, Object> auxItemValue = getDictionaryWithUTF8String(attr2);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            combinedValue.putAll(auxItemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This reads only the main table: rows of the named collection whose item is in the list, with
     * no category filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String name, ArrayList<String> itemIdentifiers) {
        try {
            // The identifier list is spliced into the text, so the query has just two
            // placeholders: the collection name and the offset.
            String query = "SELECT id, attr FROM collections "
                    + "WHERE collection = ? "
                    + "AND item IN ("
                    + getInClauseForIdentifiers(itemIdentifiers)
                    + ") LIMIT ?, 1";
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr = cursor.getString(1);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the sorted variant of the item-identifier lookup. The ORDER BY comes before the
     * offset is applied.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String name, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            // The first %s is the IN list and the second is the ORDER BY clause. The two bindings
            // below match the collection name and the offset.
            String query = String.format("SELECT id, attr FROM collections "
                    + "WHERE collection = ? "
                    + "AND item IN (%s) "
                    + "ORDER BY %s "

                    + "LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr = cursor.getString(1);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the series counterpart of the item-identifier lookup, reading only the main table.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String name, ArrayList<String> seriesIdentifiers) {
        try {
            String query = "SELECT id, attr FROM collections "
                    + "WHERE collection = ? "
                    + "AND series IN ("
                    + getInClauseForIdentifiers(seriesIdentifiers)
                    + ") LIMIT ?, 1";
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr = cursor.getString(1);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the sorted series lookup on the main table. The argument order for the two %s is the
     * IN list first, then the sort clause.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String name, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM collections "
                    + "WHERE collection = ? "
                    + "AND series IN (%s) "
                    + "ORDER BY %s "

                    + "LIMIT ?, 1", getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr = cursor.getString(1);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the sorted version of the plain collection merge. Each branch's left subquery is
     * ordered, with flag false for the main-database branch and true for the aux-only branch.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String name, CatalogSortRule sortRule) {
        try {
            // The two %s are filled in order: the main branch gets the clause built with false,
            // and the aux-only branch gets the one built with true. The four name placeholders and
            // the offset are unchanged from the unsorted query.
            String query = String.format("SELECT id, attr1, attr2 FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id,  attr AS attr1 "
                    + "FROM collections "
                    + "WHERE collection = ? "
                    + "ORDER BY %s "
                    + ") a LEFT JOIN ( "
                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.collections "
                    + "WHERE collection = ? "
                    + ") b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.collections "
                    + "WHERE collection = ? "
                    + "ORDER BY %s "
                    + ") a LEFT JOIN ( "
                    + "SELECT id, attr AS attr1 "
                    + "FROM collections "
                    + "WHERE collection = ? "
                    + ") b ON a.id = b.id "
                    + "WHERE b.id is NULL "
                    + ") LIMIT ?, 1", getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(name);
            parameters.add(name);
            parameters.add(name);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String itemName = cursor.getString(0);
            String attr1 = cursor.getString(1);
            String attr2 = cursor.getString(2);
            HashMap<String, Object> itemValue = getDictionaryWithUTF8String(attr1);
            HashMap<String, Object> auxItemValue = getDictionaryWithUTF8String(attr2);
            HashMap<String, Object> combinedValue = new HashMap<>();
            combinedValue.putAll(itemValue);
            combinedValue.putAll(auxItemValue);
            DisplayUnit result = new DisplayUnit(itemName, "collection", name, combinedValue);
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This uses the same full-outer merge as the collection lookup, but over the showcases tables.
     * The resulting DisplayUnit is tagged "showcase" rather than "collection".
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String name) {
        try {
            // The structure is the same as the collection query: main rows with their aux match
            // first, then aux-only rows found by the b.id IS NULL anti-join. The offset applies to
            // the combined rows.
            String query = "SELECT id, attr1, attr2 FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id,  attr AS attr1 "
                    + "FROM showcases "
                    + "WHERE showcase = ? "
                    + ") a LEFT JOIN ( "
                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.showcases "
                    + "WHERE showcase = ? "
                    + ") b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id, attr AS attr2 "
                    + "FROM aux.showcases "
                    + "WHERE showcase = ? "
                    + ") a LEFT JOIN ( "
                    + "SELECT id, attr AS attr1 "
                    + "FROM showcases "
                    + "WHERE showcase = ? "
                    + ") b ON a.id = b.id "
                    + "WHERE b.id is NULL "
                    + ") LIMIT ?, 1";
            // The name is bound four times, once per subquery, followed by the offset as text.
            ArrayList<String> parameters = new ArrayList<>();
            parameters.add(name);
            parameters.add(name);
            parameters.add(name);
            parameters.add(name);
            parameters.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, parameters.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String catalogItemIdentifier = cursor.getString(0);
            String attr1 = cursor.getString(1);
            String attr2 = cursor.getString(2);
            HashMap<String, Object> catalogItemValue = getDictionaryWithUTF8String(attr1);
            HashMap<String, Object> auxCatalogItemValue = getDictionaryWithUTF8String(attr2);
            HashMap<String, Object> combinedCatalogItemValue = new HashMap<>();
            // Aux attributes are merged last, so they win over main attributes on a shared key.
            combinedCatalogItemValue.putAll(catalogItemValue);
            combinedCatalogItemValue.putAll(auxCatalogItemValue);
            DisplayUnit displayUnit = new DisplayUnit(catalogItemIdentifier, "showcase", name, combinedCatalogItemValue);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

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

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(
            Range range, String showcase)
    {
        try
        {
            // Each of the four subqueries gets one showcase value, bound in the order the
            // placeholders appear in the text. The last two values fill LIMIT ?, ?.
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(showcase);
            queryParams.add(showcase);
            queryParams.add(showcase);
            // The range fields are truncated to int and bound as decimal text. For example,
            // location 20 and length 10 bind offset "20" and count "10", which returns rows 21 to
            // 30 of the merged result.
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            // This builds a full outer join of the main and aux showcase tables on id. The first
            // branch keeps every main row, with attr2 NULL when aux has no match. The second
            // branch adds only the aux rows whose id is absent from main. Main rows therefore come
            // before aux-only rows, and LIMIT takes the offset first, then the count.
            Cursor c = this.mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") LIMIT ?, ?",
                    queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // An empty result leaves moveToFirst false, so the method returns an empty list, not
            // null.
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    HashMap<String,Object> attr = new HashMap<>();
                    // attr2 is applied after attr1, so on a shared key the aux value replaces the
                    // main one. putAll throws on a null map, so the parsed map must be non-null
                    // even for the NULL column of a one-sided row. Otherwise the catch below turns
                    // the whole page into null.
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    // Every unit is tagged with the literal type "showcase" and with the showcase
                    // name passed in, not with a value read from the row.
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(
            Range range, String showcase, String category)
    {
        try
        {
            // There are sixteen values here. Eight mapping subqueries each bind showcase then
            // category, in text order, followed by the offset and the count.
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            // This is the same main/aux merge as the showcase-only query. Here each side keeps
            // only the ids linked to this showcase and category in either the main or the aux
            // mapping table. The showcases rows themselves are not filtered by their own showcase
            // column.
            Cursor c = this.mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, ?",
                    queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    // One-sided rows leave one of the two columns NULL; the merge at the next
                    // lines still runs for them.
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
            Range range, String showcase, String category, ArrayList<String> itemIdentifiers)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(itemIdentifiers);
            // This query reads only the main database. The IN list is spliced into the SQL text
            // rather than bound, so the bound values are just showcase, category, offset and
            // count, in that order.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) AND item IN (%s) LIMIT ?, ?",
                    inClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    // There is only a single attr column here, so no aux attributes are layered on
                    // top.
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
            Range range, String showcase, String category, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(itemIdentifiers);
            String orderByClause = this.getOrderClauseForSortRule(sortRule, false);
            // ORDER BY runs before LIMIT, so the range picks a window of the sorted rows rather
            // than sorting one page.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM " +
                    "( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) AND item IN (%s) ORDER BY %s LIMIT ?, ?",
                    inClause, orderByClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(
            Range range, String showcase, String category, ArrayList<String> seriesIdentifiers)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            // This filters by series rather than item, through the main showcase_to_category table
            // only. Aux rows are never consulted.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) AND series IN (%s) LIMIT ?, ?",
                    inClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(
            Range range, String showcase, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            String orderByClause = this.getOrderClauseForSortRule(sortRule, false);
            // The series list and the sort clause are spliced in as text, so the bound values stay
            // showcase, category, offset, count.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) AND series IN (%s) ORDER BY %s LIMIT ?, ?",
                    inClause, orderByClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(
            Range range, String showcase, String category, CatalogSortRule sortRule)
    {
        try
        {
            // The false variant orders the main-side branch and the true variant orders the
            // aux-only branch. Both are spliced in as text, so they do not shift the order of the
            // bound values.
            String orderByClause1 = this.getOrderClauseForSortRule(sortRule, false);
            String orderByClause2 = this.getOrderClauseForSortRule(sortRule, true);
            // Only the driving subquery of each branch carries an ORDER BY. The subqueries joined
            // in on id are not ordered.
            String querySql = String.format(
                    "SELECT id, attr1, attr2 FROM " +
                    "(SELECT a.id AS id, attr1, attr2 FROM " +
                    "(SELECT id,  attr AS attr1 FROM showcases WHERE id IN (SELECT id FROM (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY %s ) a " +
                    "LEFT JOIN " +
                    "(SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM " +
                    "( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ) b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY %s ) a " +
                    "LEFT JOIN " +
                    "( SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ) b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, ?",
                    orderByClause1, orderByClause2);
            // These are the same sixteen showcase and category pairs as in the unsorted category
            // query, followed by the offset and the count.
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    // Main-side rows carry attr1 with an optional attr2, and aux-only rows carry
                    // attr2 with a NULL attr1.
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(
            Range range, String showcase, ArrayList<String> itemIdentifiers)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(itemIdentifiers);
            // This matches on the showcase column directly instead of going through
            // showcase_to_category. It reads only the main database.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) LIMIT ?, ?",
                    inClause);
            ArrayList<String> queryParams = new ArrayList<>();
            // The IN list is already part of the SQL text, so only showcase, offset and count are
            // bound.
            queryParams.add(showcase);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
            Range range, String showcase, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(itemIdentifiers);
            String orderByClause = this.getOrderClauseForSortRule(sortRule, false);
            // The item list and the sort clause are both formatted into the text in that order,
            // matching the two %s markers.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) " +
                    "ORDER BY %s LIMIT ?, ?",
                    inClause, orderByClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(
            Range range, String showcase, ArrayList<String> seriesIdentifiers)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            // This filters by the series column instead of item. Otherwise it matches the
            // item-identifier query, including the single bound showcase.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) LIMIT ?, ?",
                    inClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(
            Range range, String showcase, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            String orderByClause = this.getOrderClauseForSortRule(sortRule, false);
            // The series list fills the first %s and the sort clause the second. Swapping the
            // format arguments would put the sort expression inside IN.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) " +
                    "ORDER BY %s LIMIT ?, ?",
                    inClause, orderByClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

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

    //----------------------------------------------------------------------------------------------

    // MARK: - General

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, String membershipName, ArrayList<String> itemIdentifiers) {
        try {
            // LIMIT ?, 1 is SQLite's offset-then-count form. index is a zero-based offset and at
            // most one row comes back, so index 3 skips three matches and returns the fourth. No
            // ORDER BY is given, so which row sits at a given offset is left to SQLite's query
            // plan.
            String query = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1",
                                         getInClauseForIdentifiers(itemIdentifiers));
            // Arguments must follow the order of the ? marks. collectionName is added twice
            // because it is tested both in the outer WHERE and in the membership subquery. The IN
            // list is written into the text by String.format and gets no entry here.
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membershipName);
            // The offset is bound as a string like the other arguments, since rawQuery takes only
            // String values. It must stay a plain decimal integer for SQLite to accept it as the
            // LIMIT offset.
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            // An empty cursor means index is past the last match or nothing matched the IN list.
            // Null is returned both then and when any exception is thrown, so callers cannot tell
            // the two cases apart.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            // The attr column is parsed and copied into a fresh map that goes with the returned
            // DisplayUnit. If parsing throws, the catch returns null.
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, String membershipName, ArrayList<String> seriesIdentifiers) {
        try {
            // This is the same lookup as the one above, except that the IN list is matched against
            // the series column instead of item.
            String query = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1",
                                         getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String showcaseName, String membershipName, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1",
                                         getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(showcaseName);
            selectionArgs.add(showcaseName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1",
                                         getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(showcaseName);
            selectionArgs.add(showcaseName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------

    // MARK: - Collections

    // Returns Integer.MAX_VALUE - 1 when the count cannot be obtained.
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String name, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        try {
            // An id is counted only if it appears in collection_to_category for this collection
            // and categoryName, and also in collection_to_membership for this collection and
            // membershipName. The outer query has no collection = ? test, so these two subqueries
            // alone tie rows to the collection.
            String query = String.format("SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)",
                                         getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            // Four arguments in ? order: name, categoryName, name, membershipName. There is no
            // offset because the count has no LIMIT.
            selectionArgs.add(name);
            selectionArgs.add(categoryName);
            selectionArgs.add(name);
            selectionArgs.add(membershipName);
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            // COUNT without GROUP BY always yields exactly one row, so this branch is not expected
            // to run. The sentinel comes from the catch, for example when the SQL fails.
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, String membershipName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            // ORDER BY is applied before LIMIT, so index counts positions in the order produced by
            // getOrderClauseForSortRule rather than in table order.
            String query = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1",
                                         getInClauseForIdentifiers(itemIdentifiers),
                                         getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1",
                                         getInClauseForIdentifiers(seriesIdentifiers),
                                         getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String categoryName, String membershipName, ArrayList<String> itemIdentifiers) {
        try {
            // The outer query has no collection = ? test. The category link and the membership
            // link must both hold for the same collection, and together they decide which rows
            // qualify.
            String query = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1",
                                         getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            // Arguments follow the ? marks: collectionName and categoryName for the category link,
            // collectionName and membershipName for the membership link, then the offset.
            selectionArgs.add(collectionName);
            selectionArgs.add(categoryName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1",
                                         getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(categoryName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    
    // MARK: - Showcases

    public int getNumberOfDisplayUnitsInShowcaseOfName(String name, String membershipName) {
        // Returns Integer.MAX_VALUE - 1 when the count cannot be obtained, like the collection
        // count.
        try {
            // This count merges the main showcases table with aux.showcases, a table in a database
            // attached under the name aux. If nothing is attached as aux, the statement fails and
            // the catch returns the sentinel. The first branch keeps main rows of this showcase
            // that pass the membership link, each paired with any aux row of the same id. The
            // second branch adds aux rows whose id has no main row for this showcase, with no
            // membership test. Example: 5 member rows in main and 4 aux rows, 2 of which share an
            // id with main, give 5 + 2 = 7. A main id matched by several aux rows is counted once
            // per match.
            String query = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) ) a " +
                           "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id " +
                           "UNION ALL " +
                           "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a " +
                           "LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id " +
                           "WHERE b.id is NULL ) ";
            ArrayList<String> selectionArgs = new ArrayList<String>();
            // Six arguments in the order of the ? marks: name, name and membershipName for the
            // first branch, name for its aux join, then name twice for the second branch.
            selectionArgs.add(name);
            selectionArgs.add(name);
            selectionArgs.add(membershipName);
            selectionArgs.add(name);
            selectionArgs.add(name);
            selectionArgs.add(name);
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Returns Integer.MAX_VALUE - 1 when the count cannot be obtained. The id must pass both the
     * showcase_to_category and showcase_to_membership links for this showcase.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String name, String categoryName, String membershipName, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s)",
                                         getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(name);
            selectionArgs.add(categoryName);
            selectionArgs.add(name);
            selectionArgs.add(membershipName);
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String name, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s)",
                                         getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(name);
            selectionArgs.add(categoryName);
            selectionArgs.add(name);
            selectionArgs.add(membershipName);
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String showcaseName, String membershipName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            // The sort order is applied before the offset, so index walks the sorted sequence.
            String query = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1",
                                         getInClauseForIdentifiers(itemIdentifiers),
                                         getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(showcaseName);
            selectionArgs.add(showcaseName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1",
                                         getInClauseForIdentifiers(seriesIdentifiers),
                                         getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(showcaseName);
            selectionArgs.add(showcaseName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName, String categoryName, String membershipName, ArrayList<String> itemIdentifiers) {
        try {
            // Only the two link tables tie rows to showcaseName, since the outer WHERE does not
            // test the showcase column.
            String query = String.format("SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1",
                                         getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(showcaseName);
            selectionArgs.add(categoryName);
            selectionArgs.add(showcaseName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1",
                                         getInClauseForIdentifiers(seriesIdentifiers));
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(showcaseName);
            selectionArgs.add(categoryName);
            selectionArgs.add(showcaseName);
            selectionArgs.add(membershipName);
            selectionArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, selectionArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(getDictionaryWithUTF8String(cursor.getString(1)));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;
        } catch (Exception e) {
            return null;
        }
    }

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
            Cursor cursor = mDatabase.rawQuery(query, param.toArray(new String[0]));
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
                    "LIMIT ?, ?", params.toArray(new String[0]));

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
                    ")", params.toArray(new String[0]));

            // The same sentinel is used for an empty cursor and for a thrown exception, so callers
            // cannot tell a failure from this case.
            if (cursor.getCount() == 0) {
                cursor.close();
                return BaseKit.NotFound;
            }

            cursor.moveToFirst();

            int total = cursor.getInt(0);

            cursor.close();

            return total;
        } catch (Exception e) {
        }

        // Any exception in the query or the read lands here.
        return BaseKit.NotFound;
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
                    ")", params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return BaseKit.NotFound;
            }

            cursor.moveToFirst();

            int total = cursor.getInt(0);

            cursor.close();

            return total;
        } catch (Exception e) {
        }

        return BaseKit.NotFound;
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
            Cursor cursor = this.mDatabase.rawQuery(query, params.toArray(new String[0]));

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

            Cursor cursor = this.mDatabase.rawQuery(query, params.toArray(new String[0]));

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
                    "LIMIT ?, 1", params.toArray(new String[0]));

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
                    "LIMIT ?, 1", params.toArray(new String[0]));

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

            Cursor cursor = this.mDatabase.rawQuery(query, params.toArray(new String[0]));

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

    /**
     * Returns one page of collection units for a category in rowid order, or null if anything
     * throws. An empty list means no rows matched, so callers must tell the two results apart.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(Range range, String id, String categoryID, String storeID) {
        try {
            // The first half takes main rows that are linked to the category in either database
            // and to the store through main membership, and joins in any aux row with the same id.
            // The second half adds aux rows whose id has no category-matched main row. Membership
            // is not checked for aux-only rows. An aux row whose main counterpart fails membership
            // appears in neither half. IN collapses the UNION ALL of links, so an id linked in
            // both databases still yields one row.
            String sql =
                    "SELECT id, attr1, attr2 FROM " +
                            "( " +
                                "SELECT a.id AS id, attr1, attr2 FROM " +
                                "( " +
                                    "SELECT id, attr AS attr1 FROM collections WHERE " +
                                        "id IN (SELECT id FROM (SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?)) AND " +
                                        "id IN (SELECT id FROM (SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ?)) " +
                                        "ORDER BY rowid " +
                                ") a " +
                                "LEFT JOIN " +
                                "( " +
                                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (SELECT id FROM (SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?)) " +
                                        "ORDER BY rowid " +
                                ") b " +
                                "ON a.id = b.id " +
                                "UNION ALL " +
                                "SELECT a.id AS id, attr1, attr2 FROM " +
                                "( " +
                                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (SELECT id FROM (SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?)) " +
                                    "ORDER BY rowid " +
                                ") a " +
                                "LEFT JOIN " +
                                "( " +
                                    "SELECT id, attr AS attr1 FROM collections WHERE id IN (SELECT id FROM (SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?)) " +
                                    "ORDER BY rowid " +
                                ") b " +
                                "ON a.id = b.id " +
                                "WHERE b.id is NULL " +
                            ") " +
                        "LIMIT ?, ?";

            // Arguments are bound strictly by position, so this list must follow the order of the
            // placeholders in the SQL: 18 filter values, then offset and count. Adding or moving a
            // placeholder means changing this list to match.
            ArrayList<String> args = new ArrayList<String>();

            // Category links in both databases, then collection and store for the membership
            // filter.
            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(storeID);

            // Each following group of four fills one category filter, in this order: the aux join,
            // the aux-only half, then its anti-join.
            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            // LIMIT takes the offset first, so location 20 and length 10 select the 21st through
            // 30th merged rows. The values go in as decimal strings because rawQuery only accepts
            // String arguments.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[] { }));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    // A NULL column, which the LEFT JOIN gives when one side is missing, becomes
                    // an empty map, so the putAll calls below never see null.
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(attr1);
                    // Applied last, so an aux attribute overrides a main one with the same key.
                    attr.putAll(attr2);
                    DisplayUnit unit = new DisplayUnit(identifier, "collection", id, attr);
                    units.add(unit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as the collection variant, but over the showcase tables, with units tagged "showcase".
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String id, String categoryID, String storeID) {
        try {
            String sql =
                    "SELECT id, attr1, attr2 FROM " +
                            "( " +
                            "SELECT a.id AS id, attr1, attr2 FROM " +
                            "( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE " +
                            "id IN (SELECT id FROM (SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?)) AND " +
                            "id IN (SELECT id FROM (SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ?)) " +
                            "ORDER BY rowid " +
                            ") a " +
                            "LEFT JOIN " +
                            "( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN (SELECT id FROM (SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?)) " +
                            "ORDER BY rowid " +
                            ") b " +
                            "ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM " +
                            "( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN (SELECT id FROM (SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?)) " +
                            "ORDER BY rowid " +
                            ") a " +
                            "LEFT JOIN " +
                            "( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE id IN (SELECT id FROM (SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?)) " +
                            "ORDER BY rowid " +
                            ") b " +
                            "ON a.id = b.id " +
                            "WHERE b.id is NULL " +
                            ") " +
                            "LIMIT ?, ?";

            ArrayList<String> args = new ArrayList<String>();

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(storeID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[] { }));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit unit = new DisplayUnit(identifier, "showcase", id, attr);
                    units.add(unit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the unit at a zero-based position in the merged, sorted showcase list. Returns null
     * when the position is past the end or the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String id, String categoryID, String storeID, CatalogSortRule sortRule) {
        try {
            // The SQL is run through String.format, so a literal percent sign added to it must be
            // written as %%. The first %s orders the main half by the sort rule, and the second
            // orders the aux-only half by id.
            String sql = String.format(
                    "SELECT id, attr1, attr2 FROM " +
                            "( " +
                            "SELECT a.id AS id, attr1, attr2 FROM " +
                            "(" +
                            "SELECT id, attr AS attr1 FROM showcases WHERE " +
                            "id IN ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") AND " +
                            "id IN ( " +
                            "SELECT id FROM (SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ?) " +
                            ") " +
                            "ORDER BY %s " +
                            ") a " +
                            "LEFT JOIN " +
                            "(" +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) " +
                            "ORDER BY rowid " +
                            ") b " +
                            "ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM " +
                            "( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) " +
                            "ORDER BY %s " +
                            ") a " +
                            "LEFT JOIN " +
                            "( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) " +
                            "ORDER BY rowid " +
                            ") b " +
                            "ON a.id = b.id " +
                            "WHERE b.id is NULL " +
                            ") " +
                            "LIMIT ?, 1",
                    getOrderClauseForSortRule(sortRule, false),
                    getOrderClauseForSortRule(sortRule, true)
            );

            ArrayList<String> args = new ArrayList<String>();

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(storeID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            // Zero-based offset with a fixed count of one, so index 0 is the first merged row.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[] {}));

            // An index at or past the row count leaves the cursor empty.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> attr = new HashMap<String, Object>();
            attr.putAll(attr1);
            attr.putAll(attr2);
            DisplayUnit unit = new DisplayUnit(identifier, "showcase", id, attr);

            cursor.close();

            return unit;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like the unsorted collection variant, except that each half's driving subquery takes its
     * ORDER BY from the sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String id, String categoryID, String storeID, CatalogSortRule sortRule) {
        try {
            // Template with two %s slots for the order clauses. The ? placeholders are bound
            // later, in the same order as the unsorted query.
            String sql1 =
                    "SELECT id, attr1, attr2 FROM " +
                            "(" +
                                "SELECT a.id AS id, attr1, attr2 FROM " +
                                "(" +
                                    "SELECT id, attr AS attr1 FROM collections WHERE " +
                                        "id IN (SELECT id FROM (SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) AND " +
                                        "id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) " +
                                "ORDER BY %s ) a " +
                                "LEFT JOIN " +
                                "(" +
                                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ORDER BY rowid ) b ON a.id = b.id " +
                                "UNION ALL " +
                                "SELECT a.id AS id, attr1, attr2 FROM " +
                                "( " +
                                    "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ORDER BY %s ) a " +
                                "LEFT JOIN " +
                                    "( SELECT id, attr AS attr1 FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ORDER BY rowid ) b ON a.id = b.id " +
                                "WHERE b.id is NULL " +
                            ") LIMIT ?, ?";

            // A null sort rule, or one that throws here, ends in the catch below and gives a null
            // result.
            String sql2 = String.format(
                    sql1,
                    getOrderClauseForSortRule(sortRule, false),
                    getOrderClauseForSortRule(sortRule, true)
            );

            ArrayList<String> args = new ArrayList<String>();

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(storeID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql2, args.toArray(new String[] { }));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit unit = new DisplayUnit(identifier, "collection", id, attr);
                    units.add(unit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Showcase counterpart of the sorted collection read, with the same placeholder order and the
     * same null result on failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String id, String categoryID, String storeID, CatalogSortRule sortRule) {
        try {
            String sql1 =
                    "SELECT id, attr1, attr2 FROM " +
                            "(" +
                                "SELECT a.id AS id, attr1, attr2 FROM " +
                                "(" +
                                    "SELECT id, attr AS attr1 FROM showcases WHERE " +
                                        "id IN (SELECT id FROM (SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) AND " +
                                        "id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) " +
                                "ORDER BY %s ) a " +
                                "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN " +
                                    "( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) ORDER BY rowid " +
                                ") b ON a.id = b.id " +
                                "UNION ALL " +
                                "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN " +
                                    "( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) ORDER BY %s " +
                                ") a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE id IN " +
                                    "( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) ORDER BY rowid " +
                                ") b ON a.id = b.id WHERE b.id is NULL " +
                            ") LIMIT ?, ?";

            String sql2 = String.format(
                    sql1,
                    getOrderClauseForSortRule(sortRule, false),
                    getOrderClauseForSortRule(sortRule, true)
            );

            ArrayList<String> args = new ArrayList<String>();

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(storeID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(id);
            args.add(categoryID);
            args.add(id);
            args.add(categoryID);

            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql2, args.toArray(new String[] { }));
            ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit unit = new DisplayUnit(identifier, "showcase", id, attr);
                    units.add(unit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Only initWithResourcePath creates instances, so every instance has aux attached.
     */
    private CatalogDAO(SQLiteDatabase database, String defaultStore) {
        mDatabase = database;
        mDefaultStore = defaultStore;
    }

    /**
     * Turns a JSON text column into a map. Null text gives an empty map.
     */
    private HashMap<String, Object> getDictionaryWithUTF8String(String utf8String) {
        HashMap<String, Object> dict;

        if (utf8String != null) {
            // Unchecked cast: text that parses to something other than a HashMap throws
            // ClassCastException here, which the calling read turns into a null result.
            dict = (HashMap<String, Object>) BKJsonParser.parseText(utf8String);
        }
        else {
            dict = new HashMap<String, Object>();
        }

        return dict;
    }

    /**
     * Builds one "?" per category, joined by commas, so three categories give "?,?,?" and an empty
     * list gives an empty string. The caller must bind the categories in the same order.
     */
    private String getInClauseForCategories(ArrayList<String> categories) {
        StringBuilder inClause = new StringBuilder();

        for (int index=0; index<categories.size(); index++) {
            if (index != 0) {
                inClause.append(",");
            }

            inClause.append("?");
        }

        return inClause.toString();
    }

    /**
     * Puts each identifier inline in double quotes, so [a, b] gives "a","b". Nothing is bound, so
     * no arguments are needed for it.
     */
    private String getInClauseForIdentifiers(ArrayList<String> identifiers) {
        StringBuilder inClause = new StringBuilder();

        for (String id: identifiers) {
            if (inClause.length() > 0) {
                inClause.append(",");
            }

            inClause.append(String.format("\"%s\"", id));
        }

        return inClause.toString();
    }

    /**
     * Builds the text for an ORDER BY slot. The result is pasted into the SQL text, so sortKey
     * must name a column or expression the queried tables accept.
     */
    private String getOrderClauseForSortRule(CatalogSortRule sortRule, boolean oppositeOrder) {
        // RANDOM ignores oppositeOrder, so both halves are shuffled rather than the aux-only half
        // going by id.
        if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "RANDOM()";
        }

        // Hyphens become underscores, so "sale-rank" sorts on sale_rank.
        String field = sortRule.sortKey.replace("-", "_");
        // Any order other than ASCENDING sorts descending.
        String order = sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING ? "ASC" : "DESC";

        /*
         * sortKey를 pane name과 attribute name으로 분리할 수 있는 경우, attribute name에 대한 정렬을 수행한다.
         */
        ArrayList<String> sortKeyAndPaneName = BKString.getComponentsSeparatedByString(sortRule.sortKey, ";");

        // Exactly two parts are needed. With three or more parts, the whole key, semicolons
        // included, stays the field. For example, "best-seller;$__rank" gives the pane best_seller
        // and the field best_seller_rank, because "$_" in the property is replaced by the pane
        // name. Hyphens in the property part are left alone.
        if (sortKeyAndPaneName.size() == 2) {
            String paneName = sortKeyAndPaneName.get(0);
            String propertyName = sortKeyAndPaneName.get(1);

            paneName = paneName.replace("-", "_");
            propertyName = propertyName.replace("$_", paneName);
            field = propertyName;
        }

        // With oppositeOrder the field is dropped, and rows go by id in the same direction.
        return String.format("%s %s", oppositeOrder ? "id" : field, order);
    }

    /**
     * Builds one "(?, ?, ?)" row per category, matching the three arguments the add methods push
     * per category: identifier, owner, category.
     */
    private String getValuesClauseForCategories(ArrayList<String> categories) {
        StringBuilder valuesClause = new StringBuilder();

        for (int index=0; index<categories.size(); index++) {
            if (index != 0) {
                valuesClause.append(",");
            }

            valuesClause.append("(?, ?, ?)");
        }

        return valuesClause.toString();
    }

    /**
     * Opens the main file at path and attaches the file at auxPath as "aux"; every query here
     * depends on that schema name. Returns null if either step fails.
     */
    public static CatalogDAO initWithResourcePath(String path, String auxPath, String defaultStore) {
        try {
            // NO_LOCALIZED_COLLATORS skips Android's locale collator setup, so the file needs no
            // android_metadata table. No read-only flag is passed, so the handle can write.
            SQLiteDatabase inMemoryDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The path is bound as an argument rather than spliced into the text.
            inMemoryDatabase.execSQL("ATTACH DATABASE ? AS aux", new Object[] { auxPath });
            return new CatalogDAO(inMemoryDatabase, defaultStore);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Links the unit to each category in aux.banner_to_category, one row per category. Failures
     * are swallowed, so callers get no signal when nothing was written.
     */
    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        try {
            // An empty list leaves "VALUES " with nothing after it, so the statement fails to
            // compile and nothing is inserted.
            String sql = String.format("INSERT INTO aux.banner_to_category (id, banner, category) VALUES %s", getValuesClauseForCategories(categories));
            ArrayList<String> args = new ArrayList<String>();

            for (String category: categories) {
                args.add(unit.getIdentifier());
                args.add(unit.getOwner());
                args.add(category);
            }

            // rawQuery only prepares the statement; it runs when the cursor first fills its
            // window, which moveToLast forces. Without that call, the insert would never execute.
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[] { }));
            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Same as the banner variant, but writes into aux.collection_to_category.
     */
    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        try {
            String sql = String.format("INSERT INTO aux.collection_to_category (id, collection, category) VALUES %s", getValuesClauseForCategories(categories));
            ArrayList<String> args = new ArrayList<String>();

            for (String category: categories) {
                args.add(unit.getIdentifier());
                args.add(unit.getOwner());
                args.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[] { }));
            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Same as the banner variant, but writes into aux.panes_to_category.
     */
    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        try {
            String sql = String.format("INSERT INTO aux.panes_to_category (id, panes, category) VALUES %s", getValuesClauseForCategories(categories));
            ArrayList<String> args = new ArrayList<String>();

            for (String category: categories) {
                args.add(unit.getIdentifier());
                args.add(unit.getOwner());
                args.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[] { }));
            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Inserts one aux.showcase_to_category row per category, with the display unit's identifier as
     * id and its owner as showcase. Failures are swallowed, so the caller cannot tell whether any
     * row was written.
     */
    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            // Build the query with a values clause for the given categories...
            String query = String.format("INSERT INTO aux.showcase_to_category (id, showcase, category) VALUES %s",
                    getValuesClauseForCategories(categories));

            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            // Three values per category, in column order (id, showcase, category). The values
            // clause must hold three placeholders per category in the same order.
            for(String categoryIdentifier : categories) {
                queryParams.add(displayUnit.getIdentifier());
                queryParams.add(displayUnit.getOwner());
                queryParams.add(categoryIdentifier);
            }

            // Insert the category records into the auxiliary table...
            Cursor cursor = mDatabase.rawQuery(
                    query, queryParams.toArray(new String[0]));
            // rawQuery only prepares the statement and moving the cursor makes it run. Without
            // this call the INSERT is not carried out.
            cursor.moveToLast();
            cursor.close();
        }
        catch(Exception e) {
        }
    }

    /**
     * True only when the items table holds the item's identifier; aux tables are not consulted.
     * Any failure yields false.
     */
    public boolean containsItem(StoreItem item) {
        boolean ret = false;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(item.getIdentifier());

            // Count matching records in SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT COUNT(*) FROM items WHERE id = ?",
                    queryParams.toArray(new String[0]));

            // COUNT(*) always yields one row, so this only guards against an empty cursor.
            if(cursor.getCount() == 0) {
                cursor.close();
                return false;
            }

            cursor.moveToFirst();
            ret = (cursor.getInt(0) > 0) ? true : false;
        }
        catch(Exception e) {
        }

        return ret;
    }

    /**
     * Same check as containsItem, against products.
     */
    public boolean containsProduct(StoreProduct product) {
        boolean ret = false;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(product.getIdentifier());

            // Count matching records in SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT COUNT(*) FROM products WHERE id = ?",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return false;
            }

            cursor.moveToFirst();
            ret = (cursor.getInt(0) > 0) ? true : false;
        }
        catch(Exception e) {
        }

        return ret;
    }

    /**
     * Looks up an ad's attributes, listing aux.ads ahead of ads so that an auxiliary record is
     * read first when both tables hold the id. Returns null when neither table has it or on any
     * failure.
     */
    public StoreAd getAdForIdentifier(String adIdentifier) {
        StoreAd ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            // The same identifier twice, once for each side of the UNION ALL.
            queryParams.add(adIdentifier);
            queryParams.add(adIdentifier);

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT attr FROM aux.ads WHERE id = ? UNION ALL " +
                    "SELECT attr FROM ads WHERE id = ? ",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            // Only the first row is read; a second matching row from ads is ignored.
            cursor.moveToFirst();
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(0));
            String title = BKHashMap.getStringForKey(attr, "title");

            ret = new StoreAd(adIdentifier, title, attr);
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Same lookup as getAdForIdentifier, against aux.apps and then apps.
     */
    public StoreApp getAppForIdentifier(String appIdentifier) {
        StoreApp ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(appIdentifier);
            queryParams.add(appIdentifier);

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT attr FROM aux.apps WHERE id = ? UNION ALL " +
                    "SELECT attr FROM apps WHERE id = ? ",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(0));
            String title = BKHashMap.getStringForKey(attr, "title");

            ret = new StoreApp(appIdentifier, title, attr);
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Lists the categories mapped to the display unit, binding its identifier to id and its owner
     * to banner in both tables. Rows from banner_to_category come ahead of aux.banner_to_category.
     * UNION ALL keeps a category that appears in both tables twice.
     */
    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(displayUnit.getIdentifier());
            queryParams.add(displayUnit.getOwner());
            queryParams.add(displayUnit.getIdentifier());
            queryParams.add(displayUnit.getOwner());

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT category FROM ( " +
                    "SELECT category FROM banner_to_category WHERE id = ? AND banner = ? " +
                    "UNION ALL " +
                    "SELECT category FROM aux.banner_to_category WHERE id = ? AND banner = ? " +
                    ") ",
                    queryParams.toArray(new String[0]));

            // An empty list means there were no mapping rows. Null is returned only when the query
            // throws.
            ret = new ArrayList<String>();
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    ret.add(category);
                    cursor.moveToNext();
                }
            }
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Same as getCategoriesInBannersForDisplayUnit over collection_to_category, with the owner
     * bound to collection.
     */
    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(displayUnit.getIdentifier());
            queryParams.add(displayUnit.getOwner());
            queryParams.add(displayUnit.getIdentifier());
            queryParams.add(displayUnit.getOwner());

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT category FROM ( " +
                    "SELECT category FROM collection_to_category WHERE id = ? AND collection = ? " +
                    "UNION ALL " +
                    "SELECT category FROM aux.collection_to_category WHERE id = ? AND collection = ? " +
                    ") ",
                    queryParams.toArray(new String[0]));

            ret = new ArrayList<String>();
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    ret.add(category);
                    cursor.moveToNext();
                }
            }
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Same as getCategoriesInBannersForDisplayUnit over panes_to_category, with the owner bound to
     * panes.
     */
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(displayUnit.getIdentifier());
            queryParams.add(displayUnit.getOwner());
            queryParams.add(displayUnit.getIdentifier());
            queryParams.add(displayUnit.getOwner());

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT category FROM ( " +
                    "SELECT category FROM panes_to_category WHERE id = ? AND panes = ? " +
                    "UNION ALL " +
                    "SELECT category FROM aux.panes_to_category WHERE id = ? AND panes = ? " +
                    ") ",
                    queryParams.toArray(new String[0]));

            ret = new ArrayList<String>();
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    ret.add(category);
                    cursor.moveToNext();
                }
            }
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Same as getCategoriesInBannersForDisplayUnit over showcase_to_category, with the owner bound
     * to showcase. This reads back the rows addCategoriesInShowcasesForDisplayUnit writes to
     * aux.showcase_to_category.
     */
    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(displayUnit.getIdentifier());
            queryParams.add(displayUnit.getOwner());
            queryParams.add(displayUnit.getIdentifier());
            queryParams.add(displayUnit.getOwner());

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT category FROM ( " +
                    "SELECT category FROM showcase_to_category WHERE id = ? AND showcase = ? " +
                    "UNION ALL " +
                    "SELECT category FROM aux.showcase_to_category WHERE id = ? AND showcase = ? " +
                    ") ",
                    queryParams.toArray(new String[0]));

            ret = new ArrayList<String>();
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    ret.add(category);
                    cursor.moveToNext();
                }
            }
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Returns the category at a zero-based position among the categories rows of the subcatalog.
     * The index binds to the LIMIT offset, so 0 is the first row. With no ORDER BY, the position
     * follows the order SQLite scans the table. Returns null past the end or on failure.
     */
    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String subcatalogName) {
        DisplayUnit ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(subcatalogName);
            queryParams.add(String.valueOf(index));

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT id, attr FROM categories WHERE subcatalog = ? LIMIT ?, 1",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String categoryIdentifier = cursor.getString(0);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));

            ret = new DisplayUnit(categoryIdentifier, "category", subcatalogName, attr);
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Looks up one category by id inside the subcatalog. Returns null if it is absent or on
     * failure.
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryIdentifier, String subcatalogName) {
        DisplayUnit ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(subcatalogName);
            queryParams.add(categoryIdentifier);

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT attr FROM categories WHERE subcatalog = ? AND id = ?",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(0));

            ret = new DisplayUnit(categoryIdentifier, "category", subcatalogName, attr);
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Reads the auxiliary record of kind 'items' for the item's identifier. Returns null when
     * absent or on failure.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
        HashMap<String, Object> ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(item.getIdentifier());

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'items'",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            ret = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Reads the auxiliary record of kind 'products' for the product's identifier. Returns null
     * when absent or on failure.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        HashMap<String, Object> ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(product.getIdentifier());

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'products'",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            ret = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Reads the auxiliary record of kind 'series' for the series' identifier. Returns null when
     * absent or on failure.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
        HashMap<String, Object> ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            queryParams.add(series.getIdentifier());

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'series'",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            ret = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Reads the row at a zero-based position in the union of banners and aux.banners for one
     * banner name. The first branch lists every id in banners with its aux.banners attributes, or
     * NULL when aux has none. The second branch adds ids found only in aux.banners, with NULL
     * primary attributes. Example: banners holds A and B and aux.banners holds B and C, so the
     * list is A, B, C and index 2 yields C. Returns null when the index is past the end or on any
     * failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        DisplayUnit ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            // Four copies of the banner name, one per subquery in the order they appear in the
            // query. The index binds last, to the LIMIT offset.
            queryParams.add(bannerName);
            queryParams.add(bannerName);
            queryParams.add(bannerName);
            queryParams.add(bannerName);
            queryParams.add(String.format("%d", index));

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 FROM banners WHERE banner = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM banners WHERE banner = ? " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, 1",
                    queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String displayUnitIdentifier = cursor.getString(0);
            // For an id present in only one of the two tables, one of these columns is NULL, and
            // getString returns null for it.
            HashMap<String, Object> primaryAttr   = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> auxiliaryAttr = getDictionaryWithUTF8String(cursor.getString(2));

            // Auxiliary attributes override the primary ones...
            HashMap<String, Object> attr = new HashMap<String, Object>();
            // Primary goes first and auxiliary second, so a key present in both takes the
            // auxiliary value. Example: primary {title: "X", price: 1} and auxiliary {price: 2}
            // merge to {title: "X", price: 2}. Swapping the two calls reverses the precedence.
            attr.putAll(primaryAttr);
            attr.putAll(auxiliaryAttr);

            ret = new DisplayUnit(displayUnitIdentifier, "banner", bannerName, attr);
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Same primary/auxiliary union as getDisplayUnitAtIndexInBannerOfName, but rows are picked by
     * id membership in banner_to_category or aux.banner_to_category for the banner name and
     * category. Each side is ordered by rowid before the join.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String bannerName, String categoryIdentifier) {
        DisplayUnit ret = null;

        try {
            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            // Sixteen values as eight (banner, category) pairs, one pair per mapping subquery in
            // query order, then the index for the LIMIT offset. Adding or removing a subquery
            // means adjusting these pairs to match.
            queryParams.add(bannerName);
            queryParams.add(categoryIdentifier);
            queryParams.add(bannerName);
            queryParams.add(categoryIdentifier);
            queryParams.add(bannerName);
            queryParams.add(categoryIdentifier);
            queryParams.add(bannerName);
            queryParams.add(categoryIdentifier);
            queryParams.add(bannerName);
            queryParams.add(categoryIdentifier);
            queryParams.add(bannerName);
            queryParams.add(categoryIdentifier);
            queryParams.add(bannerName);
            queryParams.add(categoryIdentifier);
            queryParams.add(bannerName);
            queryParams.add(categoryIdentifier);
            queryParams.add(String.format("%d", index));

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                "SELECT id, attr1, attr2 FROM ( " +
                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                "SELECT id,  attr AS attr1 FROM banners WHERE id IN ( " +
                "SELECT id FROM ( " +
                "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                "UNION ALL " +
                "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                ") " +
                ") ORDER BY rowid " +
                ") a LEFT JOIN ( " +
                "SELECT id, attr AS attr2 FROM aux.banners WHERE id IN ( " +
                "SELECT id FROM ( " +
                "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                "UNION ALL " +
                "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                ") " +
                ") ORDER BY rowid " +
                ") b ON a.id = b.id " +
                "UNION ALL " +
                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                "SELECT id, attr AS attr2 FROM aux.banners WHERE id IN ( " +
                "SELECT id FROM ( " +
                "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                "UNION ALL " +
                "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                ") " +
                ") ORDER BY rowid " +
                ") a LEFT JOIN ( " +
                "SELECT id, attr AS attr1 FROM banners WHERE id IN ( " +
                "SELECT id FROM ( " +
                "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                "UNION ALL " +
                "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                ") " +
                ") ORDER BY rowid " +
                ") b ON a.id = b.id WHERE b.id is NULL " +
                ")LIMIT ?, 1",
                queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String displayUnitIdentifier = cursor.getString(0);
            HashMap<String, Object> primaryAttr   = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> auxiliaryAttr = getDictionaryWithUTF8String(cursor.getString(2));

            // Auxiliary attributes override the primary ones...
            HashMap<String, Object> attr = new HashMap<String, Object>();
            attr.putAll(primaryAttr);
            attr.putAll(auxiliaryAttr);

            ret = new DisplayUnit(displayUnitIdentifier, "banner", bannerName, attr);
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Works like the banner lookup, but a collection id qualifies when any of its mapping rows has
     * a category in categoryIdentifiers. The same IN clause is placed in all eight mapping
     * subqueries.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categoryIdentifiers) {
        DisplayUnit ret = null;

        try {
            // Build the query with the same IN clause for each of the 8 category filters...
            String inClause = getInClauseForCategories(categoryIdentifiers);
            // The eight format arguments fill the eight %s slots. The loop below must run the same
            // number of times.
            String query = String.format(
                "SELECT id, attr1, attr2 FROM ( " +
                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( " +
                "SELECT id FROM ( " +
                "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                "UNION ALL " +
                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
                ") " +
                ") ORDER BY rowid " +
                ") a LEFT JOIN ( " +
                "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( " +
                "SELECT id FROM ( " +
                "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                "UNION ALL " +
                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
                ") " +
                ") ORDER BY rowid " +
                ") b ON a.id = b.id " +
                "UNION ALL " +
                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( " +
                "SELECT id FROM ( " +
                "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                "UNION ALL " +
                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
                ") " +
                ") ORDER BY rowid " +
                ") a LEFT JOIN ( " +
                "SELECT id, attr AS attr1 FROM collections WHERE id IN ( " +
                "SELECT id FROM ( " +
                "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                "UNION ALL " +
                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
                ") " +
                ") ORDER BY rowid " +
                ") b ON a.id = b.id WHERE b.id is NULL " +
                ") LIMIT ?, 1",
                inClause, inClause, inClause, inClause,
                inClause, inClause, inClause, inClause
            );

            // Build the query parameters array...
            ArrayList<String> queryParams = new ArrayList<String>();
            // Eight rounds, one per "collection = ? AND category IN (...)" subquery: the
            // collection name, then every category in list order. With three categories this binds
            // 8 × 4 = 32 values, plus the index, for 33 in all. The placeholders produced for
            // inClause must number categoryIdentifiers.size() for this to line up.
            for(int i = 0; i < 8; i++) {
                queryParams.add(collectionName);
                for(String categoryIdentifier : categoryIdentifiers) {
                    queryParams.add(categoryIdentifier);
                }
            }
            queryParams.add(String.format("%d", index));

            // Select key-value record from SQLITE table...
            Cursor cursor = mDatabase.rawQuery(
                    query, queryParams.toArray(new String[0]));

            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String displayUnitIdentifier = cursor.getString(0);
            HashMap<String, Object> primaryAttr   = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> auxiliaryAttr = getDictionaryWithUTF8String(cursor.getString(2));

            // Auxiliary attributes override the primary ones...
            HashMap<String, Object> attr = new HashMap<String, Object>();
            attr.putAll(primaryAttr);
            attr.putAll(auxiliaryAttr);

            ret = new DisplayUnit(displayUnitIdentifier, "collection", collectionName, attr);
            cursor.close();
        }
        catch(Exception e) {
            return null;
        }

        return ret;
    }

    /**
     * Returns the entry at a zero-based position among the rows of collectionName filed under any
     * of the given categories in either database. It returns null past the last row. A null
     * categories list ends in a null result, since iterating it throws and the catch absorbs that.
     * The first half is sorted by the sort rule with false and its main-table side in the second
     * half with true. The aux sides are sorted by rowid.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName, ArrayList<String> categories, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String inClauseForCategories = getInClauseForCategories(categories);
            String orderClauseForFirstPart = getOrderClauseForSortRule(sortRule, false);
            String orderClauseForSecondPart = getOrderClauseForSortRule(sortRule, true);
            // This emulates a full outer join of main and aux. The first branch returns every main
            // row with its aux twin, or a NULL attr2 if there is none. The second branch adds only
            // aux rows that have no main twin, because WHERE b.id IS NULL drops the ids the first
            // branch already returned. An id present in both tables therefore appears once. The
            // ten %s slots are filled in the order the trailing numbers show, so moving a subquery
            // means reordering both this list and the bindings below.
            String sql = String.format(
                    "SELECT id, attr1, attr2 FROM "
                            +"( "
                            +    "SELECT a.id AS id, attr1, attr2 FROM "
                            +    "( "
                            +        "SELECT id,  attr AS attr1 FROM collections WHERE id IN "
                            +        "( "
                            +            "SELECT id FROM "
                            +            "( "
                            +                "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
                            +                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
                            +            ") "
                            +        ") "
                            +        "ORDER BY %s "
                            +    ") a "
                            +    "LEFT JOIN "
                            +    "( "
                            +        "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN "
                            +        "( "
                            +            "SELECT id FROM "
                            +            "( "
                            +                "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
                            +                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
                            +            ") "
                            +        ") "
                            +        "ORDER BY rowid "
                            +    ") b "
                            +    "ON a.id = b.id "
                            +    "UNION ALL "
                            +    "SELECT a.id AS id, attr1, attr2 FROM "
                            +    "( "
                            +        "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN "
                            +        "( "
                            +            "SELECT id FROM "
                            +            "( "
                            +                "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
                            +                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
                            +            ") "
                            +        ") "
                            +        "ORDER BY rowid "
                            +    ") a "
                            +    "LEFT JOIN "
                            +    "( "
                            +        "SELECT id, attr AS attr1 FROM collections WHERE id IN "
                            +        "( "
                            +            "SELECT id FROM "
                            +            "( "
                            +                "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
                            +                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
                            +            ") "
                            +        ") "
                            +        "ORDER BY %s "
                            +    ") b "
                            +    "ON a.id = b.id "
                            +    "WHERE b.id is NULL "
                            +") "
                            +"LIMIT ?, 1",
                    inClauseForCategories,			// 1
                    inClauseForCategories,			// 2
                    orderClauseForFirstPart,		// 3
                    inClauseForCategories,			// 4
                    inClauseForCategories,			// 5
                    inClauseForCategories,			// 6
                    inClauseForCategories,			// 7
                    orderClauseForSecondPart,		// 8
                    inClauseForCategories,			// 9
                    inClauseForCategories			// 10
            );

            // Bindings must follow the order of the ? marks. Each of the eight collection/category
            // filters takes the collection name followed by every category, and the offset comes
            // last. With 3 categories that is 8 × (1 + 3) + 1 = 33 values. The four loops are
            // identical because each of the four subqueries holds two filters.
            ArrayList<String> args = new ArrayList<>();
            for (int i=0; i<2; i++) {
                args.add(collectionName);
                for (String category: categories) {
                    args.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                args.add(collectionName);
                for (String category: categories) {
                    args.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                args.add(collectionName);
                for (String category: categories) {
                    args.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                args.add(collectionName);
                for (String category: categories) {
                    args.add(category);
                }
            }
            // This becomes the OFFSET in "LIMIT ?, 1", so index 0 is the first combined row and
            // index 4 the fifth. The outer SELECT has no ORDER BY, so a position means whatever
            // order the branches and their sorted subqueries come back in.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            // An empty cursor here means the offset lies past the last combined row.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            // attr1 is NULL for aux-only rows and attr2 is NULL for main-only rows, so
            // getDictionaryWithUTF8String receives null here. The merge below needs a map back in
            // that case, since HashMap.putAll of null throws and the catch then turns the whole
            // lookup into null.
            HashMap<String, Object> extras1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> extras2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> extras = new HashMap<>();
            // Aux entries are added last, so on a key present in both, the aux value replaces the
            // main one.
            extras.putAll(extras1);
            extras.putAll(extras2);

            displayUnit = new DisplayUnit(id, "collection", collectionName, extras);
            cursor.close();

        } catch(Exception ex) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Returns the pane entry at a zero-based position within panesName, merging main and aux
     * attributes as in the collection lookup. No subquery sorts, so a position follows the order
     * SQLite returns rows in.
     */
    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String panesName) {
        DisplayUnit displayUnit = null;

        try {
            String sql =
                    "SELECT id, attr1, attr2 FROM "
                            +"( "
                            +"SELECT a.id AS id, attr1, attr2 FROM "
                            +"( "
                            +    "SELECT id,  attr AS attr1 FROM panes WHERE panes = ? "
                            +") a "
                            +"LEFT JOIN "
                            +"( "
                            +    "SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? "
                            +") b "
                            +"ON a.id = b.id "
                            +"UNION ALL "
                            +"SELECT a.id AS id, attr1, attr2 FROM "
                            +"( "
                            +    "SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? "
                            +") a "
                            +"LEFT JOIN "
                            +"( "
                            +    "SELECT id, attr AS attr1 FROM panes WHERE panes = ? "
                            +") b "
                            +"ON a.id = b.id "
                            +"WHERE b.id is NULL "
                            +") "
                            +"LIMIT ?, 1";

            // One value for each of the four panes = ? filters, then the offset: five bindings in
            // all.
            ArrayList<String> args = new ArrayList<>();
            args.add(panesName);
            args.add(panesName);
            args.add(panesName);
            args.add(panesName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            HashMap<String, Object> extras1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> extras2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> extras = new HashMap<>();
            extras.putAll(extras1);
            extras.putAll(extras2);

            displayUnit = new DisplayUnit(id, "panes", panesName, extras);
            cursor.close();

        } catch(Exception ex) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Returns the pane entry at a zero-based position among the rows of panesName filed under
     * category in either database. Attributes are merged as in the collection lookup, and every
     * subquery is sorted by rowid.
     */
    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, String panesName, String category) {
        DisplayUnit displayUnit = null;

        try {
            String sql =
                "SELECT id, attr1, attr2 FROM "
            +"( "
            +"SELECT a.id AS id, attr1, attr2 FROM "
            +"( "
                +"SELECT id,  attr AS attr1 FROM panes WHERE id IN "
                +"( "
                    +"SELECT id FROM "
                    +"( "
                        +"SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL "
                        +"SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? "
                    +") "
                +") "
                +"ORDER BY rowid "
            +") a "
            +"LEFT JOIN "
            +"( "
                +"SELECT id, attr AS attr2 FROM aux.panes WHERE id IN "
                +"( "
                    +"SELECT id FROM "
                    +"( "
                        +"SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL "
                        +"SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? "
                    +") "
                +") "
                +"ORDER BY rowid "
            +") b "
            +"ON a.id = b.id "
            +"UNION ALL "
            +"SELECT a.id AS id, attr1, attr2 FROM "
            +"( "
                +"SELECT id, attr AS attr2 FROM aux.panes WHERE id IN "
                +"( "
                    +"SELECT id FROM "
                    +"( "
                        +"SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL "
                        +"SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? "
                    +") "
                +") "
                +"ORDER BY rowid "
            +") a "
            +"LEFT JOIN "
            +"( "
                +"SELECT id, attr AS attr1 FROM panes WHERE id IN "
                +"( "
                    +"SELECT id FROM "
                    +"( "
                        +"SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL "
                        +"SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? "
                    +") "
                +") "
                +"ORDER BY rowid "
            +") b "
            +"ON a.id = b.id "
            +"WHERE b.id is NULL "
            +")"
            +"LIMIT ?, 1";

            // For each of the eight filters the pane name comes before the category, matching
            // "panes = ? AND category = ?". With the offset that makes 17 bindings.
            ArrayList<String> args = new ArrayList<>();
            args.add(panesName);
            args.add(category);
            args.add(panesName);
            args.add(category);
            args.add(panesName);
            args.add(category);
            args.add(panesName);
            args.add(category);
            args.add(panesName);
            args.add(category);
            args.add(panesName);
            args.add(category);
            args.add(panesName);
            args.add(category);
            args.add(panesName);
            args.add(category);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            HashMap<String, Object> extras1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> extras2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> extras = new HashMap<>();
            extras.putAll(extras1);
            extras.putAll(extras2);

            displayUnit = new DisplayUnit(id, "panes", panesName, extras);
            cursor.close();

        } catch(Exception ex) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Looks up one banner entry by id within bannerName, merging main and aux attributes with aux
     * winning on shared keys. The query has no LIMIT; if several rows match, only the first is
     * used.
     */
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        DisplayUnit displayUnit = null;

        try {
            String sql =
                    "SELECT id, attr1, attr2 FROM "
                +"( "
                +"SELECT a.id AS id, attr1, attr2 FROM "
                +"( "
                    +"SELECT id, attr AS attr1 FROM banners WHERE id = ? AND banner = ? "
                +") a LEFT JOIN "
                +"( "
                    +"SELECT id, attr AS attr2 FROM aux.banners WHERE id = ? AND banner = ? "
                +") b ON a.id = b.id "
                +"UNION ALL "
                +"SELECT a.id AS id, attr1, attr2 FROM "
                +"( "
                    +"SELECT id, attr AS attr2 FROM aux.banners WHERE id = ? AND banner = ? "
                +") a LEFT JOIN "
                +"( "
                    +"SELECT id, attr AS attr1 FROM banners WHERE id = ? AND banner = ? "
                +") b ON a.id = b.id "
                +"WHERE b.id is NULL "
                +") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(bannerName);
            args.add(identifier);
            args.add(bannerName);
            args.add(identifier);
            args.add(bannerName);
            args.add(identifier);
            args.add(bannerName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            // Column 0 is not read because the WHERE clause pins id to identifier, which is passed
            // to DisplayUnit instead.
            cursor.moveToFirst();
            HashMap<String, Object> extras1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> extras2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> extras = new HashMap<>();
            extras.putAll(extras1);
            extras.putAll(extras2);

            displayUnit = new DisplayUnit(identifier, "banner", bannerName, extras);
            cursor.close();

        } catch(Exception ex) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Same lookup as for banners, against the collections tables; the unit type is "collection".
     */
    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
        DisplayUnit displayUnit = null;

        try {
            String sql =
                    "SELECT id, attr1, attr2 FROM "
                +"( "
                +"SELECT a.id AS id, attr1, attr2 FROM "
                +"( "
                    +"SELECT id, attr AS attr1 FROM collections WHERE id = ? AND collection = ? "
                +") a LEFT JOIN "
                +"( "
                    +"SELECT id, attr AS attr2 FROM aux.collections WHERE id = ? AND collection = ? "
                +") b ON a.id = b.id "
                +"UNION ALL "
                +"SELECT a.id AS id, attr1, attr2 FROM "
                +"( "
                    +"SELECT id, attr AS attr2 FROM aux.collections WHERE id = ? AND collection = ? "
                +") a LEFT JOIN "
                +"( "
                    +"SELECT id, attr AS attr1 FROM collections WHERE id = ? AND collection = ? "
                +") b ON a.id = b.id "
                +"WHERE b.id is NULL "
                +") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            HashMap<String, Object> extras1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> extras2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> extras = new HashMap<>();
            extras.putAll(extras1);
            extras.putAll(extras2);

            displayUnit = new DisplayUnit(identifier, "collection", collectionName, extras);
            cursor.close();

        } catch(Exception ex) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Same lookup as for banners, against the panes tables; the unit type is "panes".
     */
    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String panesName) {
        DisplayUnit displayUnit = null;

        try {
            String sql =
                    "SELECT id, attr1, attr2 FROM "
                +"( "
                +"SELECT a.id AS id, attr1, attr2 FROM "
                +"( "
                    +"SELECT id, attr AS attr1 FROM panes WHERE id = ? AND panes = ? "
                +") a LEFT JOIN "
                +"( "
                    +"SELECT id, attr AS attr2 FROM aux.panes WHERE id = ? AND panes = ? "
                +") b ON a.id = b.id "
                +"UNION ALL "
                +"SELECT a.id AS id, attr1, attr2 FROM "
                +"( "
                    +"SELECT id, attr AS attr2 FROM aux.panes WHERE id = ? AND panes = ? "
                +") a LEFT JOIN "
                +"( "
                    +"SELECT id, attr AS attr1 FROM panes WHERE id = ? AND panes = ? "
                +") b ON a.id = b.id "
                +"WHERE b.id is NULL "
                +") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            HashMap<String, Object> extras1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> extras2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> extras = new HashMap<>();
            extras.putAll(extras1);
            extras.putAll(extras2);

            displayUnit = new DisplayUnit(identifier, "panes", panesName, extras);
            cursor.close();

        } catch(Exception ex) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Same lookup as for banners, against the showcases tables; the unit type is "showcase".
     */
    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        DisplayUnit displayUnit = null;

        try {
            String sql =
                    "SELECT id, attr1, attr2 FROM "
                +"( "
                +"SELECT a.id AS id, attr1, attr2 FROM "
                +"( "
                    +"SELECT id, attr AS attr1 FROM showcases WHERE id = ? AND showcase = ? "
                +") a LEFT JOIN "
                +"( "
                    +"SELECT id, attr AS attr2 FROM aux.showcases WHERE id = ? AND showcase = ? "
                +") b ON a.id = b.id "
                +"UNION ALL "
                +"SELECT a.id AS id, attr1, attr2 FROM "
                +"( "
                    +"SELECT id, attr AS attr2 FROM aux.showcases WHERE id = ? AND showcase = ? "
                +") a LEFT JOIN "
                +"( "
                    +"SELECT id, attr AS attr1 FROM showcases WHERE id = ? AND showcase = ? "
                +") b ON a.id = b.id "
                +"WHERE b.id is NULL "
                +") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(showcaseName);
            args.add(identifier);
            args.add(showcaseName);
            args.add(identifier);
            args.add(showcaseName);
            args.add(identifier);
            args.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            HashMap<String, Object> extras1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> extras2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> extras = new HashMap<>();
            extras.putAll(extras1);
            extras.putAll(extras2);

            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, extras);
            cursor.close();

        } catch(Exception ex) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Finds the showcase entry whose item column equals the item's identifier. The unit name comes
     * from the showcase column, not from a parameter. Attributes come from that single row, with
     * no main/aux merge. Only the first matching row is used.
     */
    public DisplayUnit getDisplayUnitForItem(StoreItem item) {
        DisplayUnit displayUnit = null;

        try {
            String sql =
                    "SELECT id, showcase, attr FROM "
                +"(SELECT id, showcase, attr, item FROM showcases UNION ALL SELECT id, showcase, attr, '' as item FROM aux.showcases) "
                +"WHERE item = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(item.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String displayUnitId = cursor.getString(0);
            String displayUnitName = cursor.getString(1);
            HashMap<String, Object> extras = getDictionaryWithUTF8String(cursor.getString(2));

            displayUnit = new DisplayUnit(displayUnitId, "showcase", displayUnitName, extras);
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Promo rows are read from the main database only, with no aux merge. The unit name is a fixed
     * label rather than a value from the row.
     */
    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'items'";
            ArrayList<String> args = new ArrayList<>();
            args.add(item.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            HashMap<String, Object> extras =  getDictionaryWithUTF8String(cursor.getString(1));

            displayUnit = new DisplayUnit(id, "promo", "items", extras);
            cursor.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'memberships'";
            ArrayList<String> args = new ArrayList<>();
            args.add(membership.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            HashMap<String, Object> extras =  getDictionaryWithUTF8String(cursor.getString(1));

            displayUnit = new DisplayUnit(id, "promo", "membership", extras);
            cursor.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'points'";
            ArrayList<String> args = new ArrayList<>();
            args.add(points.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            HashMap<String, Object> extras =  getDictionaryWithUTF8String(cursor.getString(1));

            displayUnit = new DisplayUnit(id, "promo", "points", extras);
            cursor.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'series'";
            ArrayList<String> args = new ArrayList<>();
            args.add(series.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            HashMap<String, Object> extras =  getDictionaryWithUTF8String(cursor.getString(1));

            displayUnit = new DisplayUnit(id, "promo", "series", extras);
            cursor.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Purchase rows are read from the main database only, with no aux merge. The unit type is
     * "purchase" and the name is a fixed label.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'items'";
            ArrayList<String> args = new ArrayList<>();
            args.add(item.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            HashMap<String, Object> extras =  getDictionaryWithUTF8String(cursor.getString(1));

            displayUnit = new DisplayUnit(id, "purchase", "items", extras);
            cursor.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'memberships'";
            ArrayList<String> args = new ArrayList<>();
            args.add(membership.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String id = cursor.getString(0);
            HashMap<String, Object> extras =  getDictionaryWithUTF8String(cursor.getString(1));

            displayUnit = new DisplayUnit(id, "purchase", "membership", extras);
            cursor.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Looks up one purchase row whose kind column is 'points' and wraps it as a
     * "purchase"/"points" unit.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
        try {
            Cursor cursor;
            // Both the id and the kind column must match, so the same id stored under another kind
            // is not returned. The identifier is bound as a parameter, never spliced into the SQL.
            String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'points'";
            ArrayList<String> args = new ArrayList<String>();
            args.add(points.getIdentifier());
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            // The count is checked before moveToFirst, so reading columns never happens on an
            // empty cursor.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            // Only the first row is used; any further rows with the same id are ignored.
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            String attrString = cursor.getString(1);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(attrString);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "points", attributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same lookup as the points variant, restricted to rows whose kind is 'series'.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
        try {
            Cursor cursor;
            String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'series'";
            ArrayList<String> args = new ArrayList<String>();
            args.add(series.getIdentifier());
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            String attrString = cursor.getString(1);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(attrString);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "series", attributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the readings table where the kind column is 'items' and wraps the row as a
     * "reading"/"items" unit.
     */
    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
        try {
            Cursor cursor;
            String sql = "SELECT id, attr FROM readings WHERE id = ? AND readings = 'items'";
            ArrayList<String> args = new ArrayList<String>();
            args.add(item.getIdentifier());
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            String attrString = cursor.getString(1);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(attrString);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "reading", "items", attributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same as the item variant, restricted to readings of kind 'series'.
     */
    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
        try {
            Cursor cursor;
            String sql = "SELECT id, attr FROM readings WHERE id = ? AND readings = 'series'";
            ArrayList<String> args = new ArrayList<String>();
            args.add(series.getIdentifier());
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            String attrString = cursor.getString(1);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(attrString);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "reading", "series", attributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Subviews live only in the main schema, with no aux merge. The unit kind is fixed as
     * "subview" with the name "catalog".
     */
    public DisplayUnit getDisplayUnitForSubView(String identifier) {
        try {
            Cursor cursor;
            String sql = "SELECT id, attr FROM subviews WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(identifier);
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String subviewId = cursor.getString(0);
            String attrString = cursor.getString(1);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(attrString);
            DisplayUnit displayUnit = new DisplayUnit(subviewId, "subview", "catalog", attributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Subcatalogs live only in the main schema. The unit kind is fixed as "subcatalog" with the
     * name "catalog".
     */
    public DisplayUnit getDisplayUnitForSubcatalog(String identifier) {
        try {
            Cursor cursor;
            String sql = "SELECT id, attr FROM subcatalogs WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(identifier);
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String subcatalogId = cursor.getString(0);
            String attrString = cursor.getString(1);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(attrString);
            DisplayUnit displayUnit = new DisplayUnit(subcatalogId, "subcatalog", "catalog", attributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns one banner entry whose attributes come from the main banners table and aux.banners
     * combined. Values from aux win on shared keys.
     */
    public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier) {
        try {
            Cursor cursor;
            // The first branch takes the main row and pairs it with an aux row of the same id when
            // one exists. The second branch adds the aux row only when the main table has none
            // (b.id is NULL), so an id present in both tables still yields one row. For aux-only
            // rows attr1 is NULL, and for main-only rows attr2 is NULL.
            String sql = "SELECT banner, attr1, attr2 FROM " + " ( " +
                            " SELECT a.banner AS banner, attr1, attr2 FROM " +
                            " ( SELECT id, banner, attr AS attr1 FROM banners WHERE id = ? ) a " +
                            " LEFT JOIN ( SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ? ) b ON a.id = b.id " +
                            " UNION ALL " +
                            " SELECT a.banner AS banner, attr1, attr2 FROM " +
                            " ( SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ? ) a " +
                            " LEFT JOIN ( SELECT id, banner, attr AS attr1 FROM banners WHERE id = ? ) b ON a.id = b.id " +
                            " WHERE b.id is NULL " +
                            " ) ";
            // The query has four placeholders, all bound to the same identifier. The count here
            // must match the number of "?" in the SQL.
            ArrayList<String> args = new ArrayList<String>();
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            // For ids in the main table the banner name comes from the main row, even when aux
            // names a different banner. It comes from aux only when the main table lacks the id.
            String bannerName = cursor.getString(0);
            String attrString1 = cursor.getString(1);
            String attrString2 = cursor.getString(2);

            HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(attrString1);
            HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(attrString2);

            HashMap<String, Object> mergedAttributes = new HashMap<String, Object>();
            // The order matters because the aux attributes are put last and overwrite main ones
            // with the same key. Example: main {"title":"A","price":1} and aux {"price":2} give
            // {"title":"A","price":2}.
            mergedAttributes.putAll(attributes1);
            mergedAttributes.putAll(attributes2);
            // The unit keeps the caller's identifier, not one read from the cursor.
            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, mergedAttributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Categories come from the main schema only. The subcatalog column, not a name column, becomes
     * the unit's name.
     */
    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {
        try {
            Cursor cursor;
            String sql = "SELECT subcatalog, attr FROM categories WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(identifier);
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String subcatalogId = cursor.getString(0);
            String attrString = cursor.getString(1);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(attrString);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "category", subcatalogId, attributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same main/aux merge as banners, applied to the collections tables. Aux attributes override
     * main ones.
     */
    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {
        try {
            Cursor cursor;
            String sql = "SELECT collection, attr1, attr2 FROM " + " ( " +
                            " SELECT a.collection AS collection, attr1, attr2 FROM " +
                            " ( SELECT id, collection, attr AS attr1 FROM collections WHERE id = ? ) a " +
                            " LEFT JOIN ( SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ? ) b ON a.id = b.id " +
                            " UNION ALL " +
                            " SELECT a.collection AS collection, attr1, attr2 FROM " +
                            " ( SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ? ) a " +
                            " LEFT JOIN ( SELECT id, collection, attr AS attr1 FROM collections WHERE id = ? ) b ON a.id = b.id " +
                            " WHERE b.id is NULL " +
                            " ) ";
            ArrayList<String> args = new ArrayList<String>();
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String collectionName = cursor.getString(0);
            String attrString1 = cursor.getString(1);
            String attrString2 = cursor.getString(2);

            HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(attrString1);
            HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(attrString2);

            HashMap<String, Object> mergedAttributes = new HashMap<String, Object>();
            mergedAttributes.putAll(attributes1);
            mergedAttributes.putAll(attributes2);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, mergedAttributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same main/aux merge as banners, applied to the panes tables. The name is read from the panes
     * column.
     */
    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        try {
            Cursor cursor;
            String sql = "SELECT panes, attr1, attr2 FROM " + " ( " +
                            " SELECT a.panes AS panes, attr1, attr2 FROM " +
                            " ( SELECT id, panes, attr AS attr1 FROM panes WHERE id = ? ) a " +
                            " LEFT JOIN ( SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ? ) b ON a.id = b.id " +
                            " UNION ALL " +
                            " SELECT a.panes AS panes, attr1, attr2 FROM " +
                            " ( SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ? ) a " +
                            " LEFT JOIN ( SELECT id, panes, attr AS attr1 FROM panes WHERE id = ? ) b ON a.id = b.id " +
                            " WHERE b.id is NULL " +
                            " ) ";
            ArrayList<String> args = new ArrayList<String>();
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String panesName = cursor.getString(0);
            String attrString1 = cursor.getString(1);
            String attrString2 = cursor.getString(2);

            HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(attrString1);
            HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(attrString2);

            HashMap<String, Object> mergedAttributes = new HashMap<String, Object>();
            mergedAttributes.putAll(attributes1);
            mergedAttributes.putAll(attributes2);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, mergedAttributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same main/aux merge as banners, applied to the showcases tables.
     */
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
        try {
            Cursor cursor;
            String sql = "SELECT showcase, attr1, attr2 FROM " + " ( " +
                            " SELECT a.showcase AS showcase, attr1, attr2 FROM " +
                            " ( SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ? ) a " +
                            " LEFT JOIN ( SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ? ) b ON a.id = b.id " +
                            " UNION ALL " +
                            " SELECT a.showcase AS showcase, attr1, attr2 FROM " +
                            " ( SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ? ) a " +
                            " LEFT JOIN ( SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ? ) b ON a.id = b.id " +
                            " WHERE b.id is NULL " +
                            " ) ";
            ArrayList<String> args = new ArrayList<String>();
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String showcaseName = cursor.getString(0);
            String attrString1 = cursor.getString(1);
            String attrString2 = cursor.getString(2);

            HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(attrString1);
            HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(attrString2);

            HashMap<String, Object> mergedAttributes = new HashMap<String, Object>();
            mergedAttributes.putAll(attributes1);
            mergedAttributes.putAll(attributes2);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, mergedAttributes);
            cursor.close();
            return displayUnit;
        }
        catch (Exception ex) {
            return null;
        }
    }

    // Entities in a Banner
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(Range range, String bannerName) {
        return null;
    }

    // Entities in a Banner for a Category
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(Range range, String bannerName, String category) {
        return null;
    }

    // Entities in a Collection for given Categories
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(Range range, String collectionName, ArrayList<String> categories) {
        // Returns one page of collection entries that belong to any of the given categories, from
        // either schema. It returns null for an empty page as well as on error, never an empty
        // list.
        try {
            Cursor cursor;
            // Category membership is read from collection_to_category in both schemas. Because it
            // is used as "id IN (...)", an id listed under several categories, or in both schemas,
            // still appears once per branch. Main-table entries carry attr2 from aux when it
            // exists. Aux-only entries come from the second branch. LIMIT applies to the combined
            // result.
            String sql = "SELECT id, attr1, attr2 FROM " + " ( " +
                            " SELECT a.id AS id, attr1, attr2 FROM " +
                                " ( SELECT id,  attr AS attr1 FROM collections WHERE id IN " +
                                    " ( SELECT id FROM ( " +
                                        " SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                                        " UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
                                    " ) ) ORDER BY rowid " +
                                " ) a " +
                                " LEFT JOIN ( " +
                                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                                        " ( SELECT id FROM ( " +
                                        " SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                                        " UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
                                        " ) ) ORDER BY rowid " +
                                    " ) b ON a.id = b.id " +

                            " UNION ALL " +

                            " SELECT a.id AS id, attr1, attr2 FROM " +
                                " ( SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                                " ( SELECT id FROM ( " +
                                " SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                                " UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) )" +
                                ") ORDER BY rowid " +
                                " ) a " +
                                " LEFT JOIN ( " +
                                    " SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                                    " ( SELECT id FROM ( " +
                                            " SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                                            " UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s)" +
                                        " ) ) ORDER BY rowid " +
                                    " ) b ON a.id = b.id WHERE b.id is NULL " +
                                " ) " +
                            " LIMIT ?, ?";


            // The clause must contain exactly one placeholder per category, because the argument
            // loop below binds each category once per IN list.
            String string = getInClauseForCategories(categories);
            // The SQL has eight %s, one per IN list, all filled with the same clause.
            sql = String.format(sql, string, string, string, string, string, string, string, string);

            ArrayList<String> args = new ArrayList<String>();
            // Each of the eight IN lists is preceded by "collection = ?", so the arguments repeat
            // in that order: the collection name, then every category. Example: with 2 categories
            // that is 8 × 3 = 24 values, plus 2 for LIMIT, giving 26.
            for (int i = 0; i < 8; i++) {
                args.add(collectionName);
                for (String category : categories) {
                    args.add(category);
                }
            }

            // SQLite reads "LIMIT ?, ?" as offset, then count. Example: location 20 and length 10
            // skip 20 rows and return at most the next 10.
            args.add(String.format("%d", range.location));
            args.add(String.format("%d", range.length));

            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            // Rows are read in cursor order. Every unit is tagged "collection" with the requested
            // collection name.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    String attrString1 = cursor.getString(1);
                    String attrString2 = cursor.getString(2);
                    HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(attrString1);
                    HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(attrString2);
                    HashMap<String, Object> mergedAttributes = new HashMap<String, Object>();
                    mergedAttributes.putAll(attributes1);
                    // Aux attributes are put last, so they override main values with the same key.
                    mergedAttributes.putAll(attributes2);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, mergedAttributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
            return displayUnits;
        }
        catch (Exception ex) {
            return null;
        }
    }

    // Entities in a Collection for given Categories with SortRule
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(Range range, String collectionName, ArrayList<String> categories, CatalogSortRule sortRule) {
        // Same paging and main/aux merge as the unsorted variant. The main-table subqueries are
        // ordered by the sort rule instead of rowid.
        try {
            Cursor cursor;
            String sql = "SELECT id, attr1, attr2 FROM " + " ( " +
                    " SELECT a.id AS id, attr1, attr2 FROM " +
                    " ( SELECT id,  attr AS attr1 FROM collections WHERE id IN " +
                    " ( SELECT id FROM ( " +
                    " SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                    " UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
                    " ) ) ORDER BY %s " +
                    " ) a " +
                    " LEFT JOIN ( " +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                    " ( SELECT id FROM ( " +
                    " SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                    " UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
                    " ) ) ORDER BY rowid " +
                    " ) b ON a.id = b.id " +

                    " UNION ALL " +

                    " SELECT a.id AS id, attr1, attr2 FROM " +
                    " ( SELECT id, attr AS attr2 FROM aux.collections WHERE id IN " +
                    " ( SELECT id FROM ( " +
                    " SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                    " UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) )" +
                    ") ORDER BY rowid " +
                    " ) a " +
                    " LEFT JOIN ( " +
                    " SELECT id, attr AS attr1 FROM collections WHERE id IN " +
                    " ( SELECT id FROM ( " +
                    " SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
                    " UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s)" +
                    " ) ) ORDER BY %s " +
                    " ) b ON a.id = b.id WHERE b.id is NULL " +
                    " ) " +
                    " LIMIT ?, ?";


            // The IN clause needs one placeholder per category, matching the argument loops below.
            String string = getInClauseForCategories(categories);
            // Two order clauses are built from the same rule with a different flag. The first is
            // used in the first branch and the second in the aux-only branch.
            String orderString = getOrderClauseForSortRule(sortRule, false);
            String orderString2 = getOrderClauseForSortRule(sortRule, true);

            // The SQL has ten %s, in order: two IN lists, ORDER BY, six IN lists, ORDER BY. The
            // orderString values must stay at positions 3 and 10.
            sql = String.format(sql, string, string, orderString, string, string, string, string, string, string, orderString2);

            // These four loops of two produce the same eight collection/category groups, in the
            // same order, as the unsorted variant's single loop of eight.
            ArrayList<String> args = new ArrayList<String>();
            for (int i = 0; i < 2; i++) {
                args.add(collectionName);
                for (String category : categories) {
                    args.add(category);
                }
            }
            for (int i = 0; i < 2; i++) {
                args.add(collectionName);
                for (String category : categories) {
                    args.add(category);
                }
            }
            for (int i = 0; i < 2; i++) {
                args.add(collectionName);
                for (String category : categories) {
                    args.add(category);
                }
            }
            for (int i = 0; i < 2; i++) {
                args.add(collectionName);
                for (String category : categories) {
                    args.add(category);
                }
            }

            // As above, this is the LIMIT offset and then the row count.
            args.add(String.format("%d", range.location));
            args.add(String.format("%d", range.length));

            cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            // An empty page returns null, not an empty list.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    String attrString1 = cursor.getString(1);
                    String attrString2 = cursor.getString(2);
                    HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(attrString1);
                    HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(attrString2);
                    HashMap<String, Object> mergedAttributes = new HashMap<String, Object>();
                    // Aux attributes overwrite main values on shared keys.
                    mergedAttributes.putAll(attributes1);
                    mergedAttributes.putAll(attributes2);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, mergedAttributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
            return displayUnits;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Entities in a Panes
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(Range range, String panesName) {
        return null;
    }

    // Entities in a Panes for a Category
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(Range range, String panesName, String category) {
        return null;
    }

    // ================================================================================
    // Retrieving DisplayUnits
    // --------------------------------------------------------------------------------

    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        String query;

        try {
            // Only the main subviews table is read here, with no aux counterpart. ORDER BY rowid
            // returns units in the order the rows were stored.
            query = "SELECT id, attr FROM subviews ORDER BY rowid";

            Cursor cursor = mDatabase.rawQuery(query, null);
            ArrayList<DisplayUnit> units = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);

                    DisplayUnit unit = new DisplayUnit(identifier, "subview", "catalog", attributes);
                    units.add(unit);
                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    /**
     * Each banner id is returned once, even if it exists in one database or both. Main-database
     * rows come first, each paired with its aux attributes or NULL. Ids found only in aux follow.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String inBanner) {
        String query;

        try {
            // The query has four placeholders, all for the banner name. They must stay equal in
            // number to these values, because binding is by position.
            ArrayList<String> args = new ArrayList<>();
            args.add(inBanner);
            args.add(inBanner);
            args.add(inBanner);
            args.add(inBanner);

            // Rows of the main database joined with their aux counterparts,
            // followed by the rows that exist only in aux.
            query = "SELECT id, attr1, attr2 FROM ( " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id,  attr AS attr1 FROM banners WHERE banner = ? ) a " +
            "       LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) b " +
            "           ON a.id = b.id " +

            "UNION ALL " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) a " +
            "       LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE banner = ? ) b " +
            "           ON a.id = b.id " +
            "   WHERE b.id is NULL " +

            ") ";

            // The second half of the union keeps only aux ids with no main row ("b.id is NULL").
            // An id present in both databases is therefore not counted twice.
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attributes = new HashMap<>();
                    // Aux attributes are applied after main ones, so for a shared key the aux
                    // value wins. For example, main {title: A, rank: 1} and aux {title: B} merge
                    // to {title: B, rank: 1}.
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);

                    DisplayUnit unit = new DisplayUnit(identifier, "banner", inBanner, attributes);
                    units.add(unit);
                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    /**
     * Same merge as the plain banner lookup, limited to ids mapped to the category. A mapping row
     * in either database's banner_to_category is enough.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String inBanner, String forCategory) {
        String query;

        try {
            ArrayList<String> args;

            // The query has sixteen placeholders: four sub-selects, each with a main and an aux
            // mapping branch, each branch taking banner then category. The eight pairs below must
            // stay in that alternating order.
            args = new ArrayList<>();
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);

            query = "SELECT id, attr1, attr2 FROM ( " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr1 FROM banners " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) a " +
            "   LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) b " +
            "   ON a.id = b.id " +

            "UNION ALL " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr2 FROM aux.banners " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) a " +
            "   LEFT JOIN ( SELECT id, attr AS attr1 FROM banners " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) b " +
            "   ON a.id = b.id " +
            "   WHERE b.id is NULL )";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);

                    DisplayUnit unit = new DisplayUnit(identifier, "banner", inBanner, attributes);
                    units.add(unit);
                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    /**
     * Same merge as the banner lookup, applied to the panes tables. The name is matched against
     * the panes column, and the four placeholders all take the panes name.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String inPanes) {
        String query;

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(inPanes);
            args.add(inPanes);
            args.add(inPanes);
            args.add(inPanes);

            query = "SELECT id, attr1, attr2 FROM ( " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id,  attr AS attr1 FROM panes WHERE panes = ? ) a " +
            "       LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? ) b " +
            "           ON a.id = b.id " +

            "UNION ALL " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? ) a " +
            "       LEFT JOIN ( SELECT id, attr AS attr1 FROM panes WHERE panes = ? ) b " +
            "           ON a.id = b.id " +
            "   WHERE b.id is NULL " +

            ") ";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);

                    DisplayUnit unit = new DisplayUnit(identifier, "panes", inPanes, attributes);
                    units.add(unit);
                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    /**
     * Same as the category-filtered banner lookup, using the panes and panes_to_category tables.
     * It also binds sixteen values as eight (panes, category) pairs.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String inPanes, String forCategory) {
        String query;

        try {
            ArrayList<String> args;

            args = new ArrayList<>();
            args.add(inPanes); args.add(forCategory);
            args.add(inPanes); args.add(forCategory);
            args.add(inPanes); args.add(forCategory);
            args.add(inPanes); args.add(forCategory);
            args.add(inPanes); args.add(forCategory);
            args.add(inPanes); args.add(forCategory);
            args.add(inPanes); args.add(forCategory);
            args.add(inPanes); args.add(forCategory);

            query = "SELECT id, attr1, attr2 FROM ( " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr1 FROM panes " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) a " +
            "   LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) b " +
            "   ON a.id = b.id " +

            "UNION ALL " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr2 FROM aux.panes " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) a " +
            "   LEFT JOIN ( SELECT id, attr AS attr1 FROM panes " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) b " +
            "   ON a.id = b.id " +
            "   WHERE b.id is NULL )";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            ArrayList<DisplayUnit> units = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);

                    DisplayUnit unit = new DisplayUnit(identifier, "panes", inPanes, attributes);
                    units.add(unit);
                    cursor.moveToNext();
                }
            }

            cursor.close();

            return units;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    // ================================================================================
    // Retrieving StoreUnits
    // --------------------------------------------------------------------------------

    public StoreEvent getEventForIdentifier(String identifier) {
        String query;

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            // The aux branch is listed first so that, when both databases hold the id, moveToFirst
            // lands on the aux row. The attributes are not merged here: the aux row replaces the
            // main one entirely.
            query = "SELECT attr FROM aux.events WHERE id = ? UNION ALL SELECT attr FROM events WHERE id = ? ";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            // Only the first row is read, and any further rows for the same id are ignored.
            cursor.moveToFirst();
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreEvent event = new StoreEvent(identifier, BKHashMap.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return event;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    /**
     * The series list is fetched outside the try block, so the item lookup below cannot suppress
     * anything that call throws.
     */
    public StoreItem getItemForIdentifier(String identifier) {
        String query;
        ArrayList<String> series = getSeriesOfItemForIdentifier(identifier);

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            // Same aux-first precedence as the event lookup. The whole aux attribute set replaces
            // the main one for that id.
            query = "SELECT attr FROM aux.items WHERE id = ? UNION ALL SELECT attr FROM items WHERE id = ? ";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreItem item = new StoreItem(identifier, BKHashMap.getStringForKey(attributes, "title"), series, attributes);

            cursor.close();

            return item;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    protected ArrayList<String> getItemsOfProductForIdentifier(String product) {
        String query;

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(product);
            args.add(product);

            // UNION ALL keeps duplicates. An item mapped to the product in both databases appears
            // twice in the result, aux entries first.
            query = "SELECT item FROM aux.product_to_item WHERE product = ? UNION ALL SELECT item FROM product_to_item WHERE product = ? ";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));
            ArrayList<String> items = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String item = cursor.getString(0);
                    items.add(item);
                    cursor.moveToNext();
                }
            }

            cursor.close();

            return items;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    public StoreMembership getMembershipForIdentifier(String identifier) {
        String query;

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            // Same aux-first precedence as the event and item lookups.
            query = "SELECT attr FROM aux.memberships WHERE id = ? UNION ALL SELECT attr FROM memberships WHERE id = ? ";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreMembership membership = new StoreMembership(identifier, BKHashMap.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return membership;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    public StoreNotification getNotificationForIdentifier(String identifier) {
        String query;

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);

            // Notifications are read from the main database only, with no aux override.
            query = "SELECT attr FROM notifications WHERE id = ?";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreNotification notification = new StoreNotification(identifier, BKHashMap.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return notification;
        }
        catch (Exception ignored) {

        }

        return null;
    }

    // ================================================================================
    // Retrieving counts of elements
    // --------------------------------------------------------------------------------

    public int getNumberOfCategoriesInSubcatalog(String subcatalog) {
        String query;

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(subcatalog);

            // COUNT(*) without GROUP BY always yields exactly one row, so this returns 0 for an
            // unknown subcatalog rather than the fallback value.
            query = "SELECT COUNT(*) FROM categories WHERE subcatalog = ?";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                // Integer.MAX_VALUE - 1 is the result shared by all count methods when no count
                // could be read. Callers must not mistake it for a real count.
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);

            cursor.close();

            return count;
        }
        catch (Exception ignored) {

        }

        return Integer.MAX_VALUE - 1;
    }

    public int getNumberOfDisplayUnitsInBannerOfName(String inBanner) {
        String query;

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(inBanner);
            args.add(inBanner);
            args.add(inBanner);
            args.add(inBanner);

            // This wraps the same union as getDisplayUnitsInBannerOfName, so the count equals the
            // length of that list for the same banner. The two queries must be changed together.
            query = "SELECT COUNT(id) FROM ( " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id,  attr AS attr1 FROM banners WHERE banner = ? ) a " +
            "       LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) b " +
            "           ON a.id = b.id " +

            "UNION ALL " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) a " +
            "       LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE banner = ? ) b " +
            "           ON a.id = b.id " +
            "   WHERE b.id is NULL " +

            ") ";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);

            cursor.close();

            return count;
        }
        catch (Exception ignored) {

        }

        return Integer.MAX_VALUE - 1;
    }

    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String inBanner, String forCategory) {
        String query;

        try {
            ArrayList<String> args;

            args = new ArrayList<>();
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);
            args.add(inBanner); args.add(forCategory);

            // This wraps the same union as getDisplayUnitsInBannerOfNameForCategory and binds the
            // same sixteen alternating values. The two must stay in step for the count to match
            // the list.
            query = "SELECT COUNT(id) FROM ( " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr1 FROM banners " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) a " +
            "   LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) b " +
            "   ON a.id = b.id " +

            "UNION ALL " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr2 FROM aux.banners " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) a " +
            "   LEFT JOIN ( SELECT id, attr AS attr1 FROM banners " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
            "           UNION ALL " +
            "           SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
            "           ) ) ORDER BY rowid ) b " +
            "   ON a.id = b.id " +
            "   WHERE b.id is NULL )";

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);

            cursor.close();

            return count;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return Integer.MAX_VALUE - 1;
    }

    /**
     * Counts collection units mapped to any of the given categories, using the same main/aux merge
     * as the banner counts. The category list is spliced into eight IN clauses.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String inCollection, ArrayList<String> forCategories) {
        String query;

        try {
            ArrayList<String> args;

            // The same IN clause text is placed into all eight %s slots. The bind list below
            // assumes it contains one placeholder per category, in list order.
            String incategories = getInClauseForCategories(forCategories);

            query = String.format("SELECT COUNT(id) FROM ( " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr1 FROM collections " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
            "           UNION ALL " +
            "           SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
            "           ) ) ORDER BY rowid ) a " +
            "   LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.collections " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
            "           UNION ALL " +
            "           SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
            "           ) ) ORDER BY rowid ) b " +
            "   ON a.id = b.id " +

            "UNION ALL " +

            "SELECT a.id AS id, attr1, attr2 " +
            "   FROM ( SELECT id, attr AS attr2 FROM aux.collections " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
            "           UNION ALL " +
            "           SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
            "           ) ) ORDER BY rowid ) a " +
            "   LEFT JOIN ( SELECT id, attr AS attr1 FROM collections " +
            "       WHERE id IN ( SELECT id FROM ( " +
            "           SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) " +
            "           UNION ALL " +
            "           SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) " +
            "           ) ) ORDER BY rowid ) b " +
            "   ON a.id = b.id " +
            "   WHERE b.id is NULL ) ", incategories, incategories, incategories, incategories, incategories, incategories, incategories, incategories);

            // Each of the eight sub-selects binds the collection followed by every category.
            args = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                args.add(inCollection);
                for (String category : forCategories) {
                    args.add(category);
                }
            }

            // The number of bound values is 8 × (1 + number of categories). For example, three
            // categories give 8 × 4 = 32 values, and a mismatch with the placeholders makes the
            // query throw, so the fallback value is returned.
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);

            cursor.close();

            return count;
        }
        catch (Exception ignored) {

        }

        return Integer.MAX_VALUE - 1;
    }

  public int getNumberOfDisplayUnitsInPanesOfName(String name) {
    try {
      // Four placeholders, all bound to the same pane name: two in each half of the union.
      ArrayList<String> params = new ArrayList<String>();
      params.add(name);
      params.add(name);
      params.add(name);
      params.add(name);
      // Emulates a full outer join on id between main and aux panes. The first half keeps every
      // main id, with or without an aux partner. The second half adds only aux ids that have no
      // main partner. So an id in both is counted once. Example: main {x, y} and aux {y, z} give x
      // and y from the first half and z from the second, for a count of 3.
      String query = "SELECT COUNT(id)"
          + " FROM ("
          + " SELECT a.id AS id, attr1, attr2"
          + " FROM (SELECT id,  attr AS attr1 FROM panes WHERE panes = ?) a"
          + " LEFT JOIN"
          + " (SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ?) b"
          + " ON a.id = b.id"
          + " UNION ALL"
          + " SELECT a.id AS id, attr1, attr2"
          + " FROM (SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ?) a"
          + " LEFT JOIN"
          + " (SELECT id, attr AS attr1 FROM panes WHERE panes = ?) b"
          + " ON a.id = b.id"
          + " WHERE b.id is NULL"
          + " )";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        // sentinel count used when no result is available
        return BaseKit.NotFound;
      }
      cursor.moveToFirst();
      int numberOfDisplayUnits = cursor.getInt(0);
      cursor.close();
      return numberOfDisplayUnits;
    } catch (Exception e) {
    }
    return BaseKit.NotFound;
  }

  public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String name, String category) {
    try {
      // Each of the four id subqueries holds four placeholders in the order name, category, name,
      // category. That makes 16 values, and they must stay in this order.
      ArrayList<String> params = new ArrayList<String>();
      params.add(name);
      params.add(category);
      params.add(name);
      params.add(category);
      params.add(name);
      params.add(category);
      params.add(name);
      params.add(category);
      params.add(name);
      params.add(category);
      params.add(name);
      params.add(category);
      params.add(name);
      params.add(category);
      params.add(name);
      params.add(category);
      // Same outer-join count as above, but limited to ids linked to the category in either
      // panes_to_category table.
      String query = "SELECT COUNT(id)"
          + " FROM ("
          + " SELECT a.id AS id, attr1, attr2"
          + " FROM (SELECT id,  attr AS attr1 FROM panes WHERE id IN (SELECT id FROM (SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ?)) ORDER BY rowid) a"
          + " LEFT JOIN"
          + " (SELECT id, attr AS attr2 FROM aux.panes WHERE id IN (SELECT id FROM (SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ?)) ORDER BY rowid) b"
          + " ON a.id = b.id"
          + " UNION ALL"
          + " SELECT a.id AS id, attr1, attr2"
          + " FROM (SELECT id, attr AS attr2 FROM aux.panes WHERE id IN (SELECT id FROM (SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ?)) ORDER BY rowid) a"
          + " LEFT JOIN"
          + " (SELECT id, attr AS attr1 FROM panes WHERE id IN (SELECT id FROM (SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ?)) ORDER BY rowid) b"
          + " ON a.id = b.id"
          + " WHERE b.id is NULL"
          + " )";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        // sentinel count used when no result is available
        return BaseKit.NotFound;
      }
      cursor.moveToFirst();
      int numberOfDisplayUnits = cursor.getInt(0);
      cursor.close();
      return numberOfDisplayUnits;
    } catch (Exception e) {
    }
    // 2147483646 is Integer.MAX_VALUE - 1. A failed query returns the same value as an empty
    // cursor.
    return BaseKit.NotFound;
  }

  public StorePoints getPointsForIdentifier(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(identifier);
      // Only the first row is read, and the aux row comes first in the union. When an id exists in
      // both tables, the aux attributes are used.
      String query = "SELECT attr FROM aux.points WHERE id = ?"
          + " UNION ALL"
          + " SELECT attr FROM points WHERE id = ?"
          + " ";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return null;
      }
      cursor.moveToFirst();
      HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(0));
      String title = BKHashMap.getStringForKey(attr, "title");
      StorePoints storePoints = new StorePoints(identifier, title, attr);
      cursor.close();
      return storePoints;
    } catch (Exception e) {
    }
    return null;
  }

  public StoreProduct getProductForIdentifier(String identifier) {
    // Both lists are fetched before the product row, so they are ready even when no product is
    // found. An error in either helper leaves it null. For stores, null is then treated the same
    // as empty.
    ArrayList stores = getStoresOfProductForIdentifier(identifier);
    ArrayList<String> items = getItemsOfProductForIdentifier(identifier);
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(identifier);
      // The aux row is listed first in the union and only the first row is read. With a row in
      // both tables, the aux free_of_charge and attr values win.
      String query = "SELECT free_of_charge, attr FROM aux.products WHERE id = ?"
          + " UNION ALL"
          + " SELECT free_of_charge, attr FROM products WHERE id = ?"
          + " ";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return null;
      }
      cursor.moveToFirst();
      boolean freeOfCharge = cursor.getInt(0) != 0;
      HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));
      // Fallback when the product has no store rows: free products go to "jalsavo", others to
      // mDefaultStore. This also happens when the store lookup failed and returned null.
      if (stores == null || stores.size() == 0) {
        if (freeOfCharge) {
          stores = BKArrayList.getArrayWithObjects(new String[]{"jalsavo"});
        } else {
          stores = BKArrayList.getArrayWithObjects(new String[]{mDefaultStore});
        }
      }
      StoreProduct storeProduct = new StoreProduct(identifier, stores,
          freeOfCharge, items, attr);
      cursor.close();
      return storeProduct;
    } catch (Exception e) {
    }
    return null;
  }

  public StoreSeries getSeriesForIdentifier(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(identifier);
      // The aux row comes first in the union and only the first row is read, so aux overrides main
      // for the same id.
      String query = "SELECT attr FROM aux.series WHERE id = ?"
          + " UNION ALL"
          + " SELECT attr FROM series WHERE id = ?"
          + " ";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return null;
      }
      cursor.moveToFirst();
      HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(0));
      String title = BKHashMap.getStringForKey(attr, "title");
      StoreSeries storeSeries = new StoreSeries(identifier, title, attr);
      cursor.close();
      return storeSeries;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Reads only the main item_to_series table, not its aux copy. Returns an empty list when the
   * item has no series and null on error.
   */
  protected ArrayList<String> getSeriesOfItemForIdentifier(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      String query = "SELECT series FROM item_to_series WHERE item = ?";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      ArrayList<String> series = new ArrayList<String>();
      if (cursor.moveToFirst()) {
        do {
          series.add(cursor.getString(0));
          // The cursor is advanced before the check, so the loop ends once the cursor moves past
          // the last row.
          cursor.moveToNext();
        } while (cursor.isAfterLast() == false);
      }
      cursor.close();
      return series;
    } catch (Exception e) {
    }
    return null;
  }

  public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      // Looks only in aux.states. With no matching row, getString throws and the catch returns
      // null.
      String query = "SELECT params FROM aux.states WHERE id = ?";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      cursor.moveToFirst();
      HashMap<String, Object> stateParams = getDictionaryWithUTF8String(cursor.getString(0));
      cursor.close();
      return stateParams;
    } catch (Exception e) {
    }
    return null;
  }

  protected ArrayList<String> getStoresOfProductForIdentifier(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(identifier);
      // The join with products means a store row counts only if its product exists in the same
      // database (main or aux). Rows from aux come before rows from main. The result is empty when
      // nothing matches and null on error.
      String query = "SELECT s.store, p.free_of_charge"
          + " FROM aux.product_to_store s, aux.products p"
          + " WHERE s.product = ? AND s.product = p.id"
          + " UNION ALL"
          + " SELECT s.store, p.free_of_charge"
          + " FROM product_to_store s, products p"
          + " WHERE s.product = ? AND s.product = p.id"
          + " ";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      ArrayList<String> stores = new ArrayList<String>();
      if (cursor.moveToFirst()) {
        do {
          stores.add(cursor.getString(0));
          cursor.moveToNext();
        } while (cursor.isAfterLast() == false);
      }
      cursor.close();
      return stores;
    } catch (Exception e) {
    }
    return null;
  }

  public String getSubViewForType(String type) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(type);
      String query = "SELECT id FROM subviews WHERE type = ?";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return null;
      }
      cursor.moveToFirst();
      String identifier = cursor.getString(0);
      cursor.close();
      return identifier;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Returns the subcatalog of the first matching row in the main categories table, or null when
   * there is none.
   */
  public String getSubcatalogContainsCategory(DisplayUnit category) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(category.getIdentifier());
      String query = "SELECT subcatalog FROM categories WHERE id = ?";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return null;
      }
      cursor.moveToFirst();
      return cursor.getString(0);
    } catch (Exception e) {
    }
    return null;
  }

  public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
    try {
      // The same IN clause text is placed in both halves of the union, so the categories are bound
      // twice.
      String inClause = getInClauseForCategories(categories);
      String query = String.format("SELECT COUNT(*)"
          + " FROM ("
          + "SELECT id FROM banner_to_category"
          + " WHERE id = ? AND banner = ?"
          + " AND category IN (%s)"
          + " UNION ALL"
          + " SELECT id FROM aux.banner_to_category"
          + " WHERE id = ? AND banner = ?"
          + " AND category IN (%s)"
          + " ) ", inClause, inClause);
      // Values must follow placeholder order: identifier, owner, then every category, repeated for
      // the aux half. The IN clause therefore has to hold exactly one placeholder per category.
      ArrayList<String> params = new ArrayList<String>();
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      // COUNT over the union is true when a match exists in either main or aux.
      boolean hasCategory = cursor.getInt(0) > 0;
      cursor.close();
      return hasCategory;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
    try {
      String inClause = getInClauseForCategories(categories);
      String query = String.format("SELECT COUNT(*)"
          + " FROM ("
          + "SELECT id FROM collection_to_category"
          + " WHERE id = ? AND collection = ?"
          + " AND category IN (%s)"
          + " UNION ALL"
          + " SELECT id FROM aux.collection_to_category"
          + " WHERE id = ? AND collection = ?"
          + " AND category IN (%s)"
          + " ) ", inClause, inClause);
      // Binding order is identifier, owner, categories, once per half of the union. It must match
      // the placeholders in the query above.
      ArrayList<String> params = new ArrayList<String>();
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasCategory = cursor.getInt(0) > 0;
      cursor.close();
      return hasCategory;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
    try {
      String inClause = getInClauseForCategories(categories);
      String query = String.format("SELECT COUNT(*)"
          + " FROM ("
          + "SELECT id FROM panes_to_category"
          + " WHERE id = ? AND panes = ?"
          + " AND category IN (%s)"
          + " UNION ALL"
          + " SELECT id FROM aux.panes_to_category"
          + " WHERE id = ? AND panes = ?"
          + " AND category IN (%s)"
          + " ) ", inClause, inClause);
      // Binding order is identifier, owner, categories, once per half of the union. It must match
      // the placeholders in the query above.
      ArrayList<String> params = new ArrayList<String>();
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasCategory = cursor.getInt(0) > 0;
      cursor.close();
      return hasCategory;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
    try {
      String inClause = getInClauseForCategories(categories);
      String query = String.format("SELECT COUNT(*)"
          + " FROM ("
          + "SELECT id FROM showcase_to_category"
          + " WHERE id = ? AND showcase = ?"
          + " AND category IN (%s)"
          + " UNION ALL"
          + " SELECT id FROM aux.showcase_to_category"
          + " WHERE id = ? AND showcase = ?"
          + " AND category IN (%s)"
          + " )", inClause, inClause);
      // Binding order is identifier, owner, categories, once per half of the union. It must match
      // the placeholders in the query above.
      ArrayList<String> params = new ArrayList<String>();
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasCategory = cursor.getInt(0) > 0;
      cursor.close();
      return hasCategory;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(name);
      params.add(identifier);
      params.add(name);
      // A row in either main or aux banners with this id and banner name counts as a match.
      String query = "SELECT COUNT(*)"
          + " FROM ("
          + " SELECT id FROM banners"
          + " WHERE id = ? AND banner = ?"
          + " UNION ALL"
          + " SELECT id FROM aux.banners"
          + " WHERE id = ? AND banner = ?"
          + ")";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasDisplayUnit = cursor.getInt(0) > 0;
      cursor.close();
      return hasDisplayUnit;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(identifier);
      // Matches the id in any banner, in main or aux.
      String query = "SELECT COUNT(*)"
          + " FROM ("
          + " SELECT id FROM banners"
          + " WHERE id = ?"
          + " UNION ALL"
          + " SELECT id FROM aux.banners"
          + " WHERE id = ?"
          + ")";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasDisplayUnit = cursor.getInt(0) > 0;
      cursor.close();
      return hasDisplayUnit;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String name) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(name);
      params.add(identifier);
      params.add(name);
      // A row in either main or aux collections with this id and collection name counts as a
      // match.
      String query = "SELECT COUNT(*)"
          + " FROM ("
          + " SELECT id FROM collections"
          + " WHERE id = ? AND collection = ?"
          + " UNION ALL"
          + " SELECT id FROM aux.collections"
          + " WHERE id = ? AND collection = ?"
          + ")";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasDisplayUnit = cursor.getInt(0) > 0;
      cursor.close();
      return hasDisplayUnit;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasDisplayUnitForIdentifierInCollections(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(identifier);
      String query = "SELECT COUNT(*)"
          + " FROM ("
          + " SELECT id FROM collections"
          + " WHERE id = ?"
          + " UNION ALL"
          + " SELECT id FROM aux.collections"
          + " WHERE id = ?"
          + ")";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasDisplayUnit = cursor.getInt(0) > 0;
      cursor.close();
      return hasDisplayUnit;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(identifier);
      // Matches the id in any pane list, in main or aux.
      String query = "SELECT COUNT(*)"
          + " FROM ("
          + " SELECT id FROM panes"
          + " WHERE id = ?"
          + " UNION ALL"
          + " SELECT id FROM aux.panes"
          + " WHERE id = ?"
          + ")";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasDisplayUnit = cursor.getInt(0) > 0;
      cursor.close();
      return hasDisplayUnit;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String name) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(name);
      params.add(identifier);
      params.add(name);
      // A row in either main or aux panes with this id and pane name counts as a match.
      String query = "SELECT COUNT(*)"
          + " FROM ("
          + " SELECT id FROM panes"
          + " WHERE id = ? AND panes = ?"
          + " UNION ALL"
          + " SELECT id FROM aux.panes"
          + " WHERE id = ? AND panes = ?"
          + ")";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasDisplayUnit = cursor.getInt(0) > 0;
      cursor.close();
      return hasDisplayUnit;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(name);
      params.add(identifier);
      params.add(name);
      // A row in either main or aux showcases with this id and showcase name counts as a match.
      String query = "SELECT COUNT(*)"
          + " FROM ("
          + " SELECT id FROM showcases"
          + " WHERE id = ? AND showcase = ?"
          + " UNION ALL"
          + " SELECT id FROM aux.showcases"
          + " WHERE id = ? AND showcase = ?"
          + ")";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasDisplayUnit = cursor.getInt(0) > 0;
      cursor.close();
      return hasDisplayUnit;
    } catch (Exception e) {
    }
    return false;
  }

  public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
    try {
      ArrayList<String> params = new ArrayList<String>();
      params.add(identifier);
      params.add(identifier);
      String query = "SELECT COUNT(*)"
          + " FROM ("
          + " SELECT id FROM showcases"
          + " WHERE id = ?"
          + " UNION ALL"
          + " SELECT id FROM aux.showcases"
          + " WHERE id = ?"
          + " )";
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      if (cursor.getCount() == 0) {
        cursor.close();
        return false;
      }
      cursor.moveToFirst();
      boolean hasDisplayUnit = cursor.getInt(0) > 0;
      cursor.close();
      return hasDisplayUnit;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Closes the connection once and clears the field. After this, every query method hits a null
   * database inside its try. It then returns its fallback value (null, false or 2147483646)
   * instead of throwing.
   */
  public void release() {
    if (mDatabase != null) {
      mDatabase.close();
    }
    mDatabase = null;
  }

  /**
   * Deletes only from aux.banner_to_category; the main table is left unchanged.
   * hasCategoriesInBannersForDisplayUnit can therefore still return true for the same categories
   * if main has matching rows.
   */
  public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
    try {
      String query = String.format("DELETE"
          + " FROM aux.banner_to_category"
          + " WHERE id = ? AND banner = ?"
          + " AND category IN (%s)", getInClauseForCategories(categories));
      // Binding order is identifier, owner, then one value per category for the IN list.
      ArrayList<String> params = new ArrayList<String>();
      params.add(displayUnit.getIdentifier());
      params.add(displayUnit.getOwner());
      for (String category : categories) {
        params.add(category);
      }
      // rawQuery is lazy; moving the cursor makes the statement run
      Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));
      cursor.moveToLast();
      cursor.close();
    } catch (Exception e) {
    }
  }

    /**
     * Unlinks the given categories from the unit inside the collection named by its owner. Other
     * links for the unit stay in place.
     */
    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        try {
            // Bind order must follow the placeholders: the unit identifier, then its owner as the
            // collection, then the categories in list order. The arguments list assumes the IN
            // clause holds exactly one placeholder per category.
            String query = String.format("DELETE FROM aux.collection_to_category WHERE id = ? AND collection = ? AND category IN (%s)", CatalogDAO.this.getInClauseForCategories(categories));
            ArrayList<String> arguments = new ArrayList<>();
            // The unit's owner is bound to the collection column, so this method only touches
            // links under the collection that owns the unit.
            arguments.add(unit.getIdentifier());
            arguments.add(unit.getOwner());
            for (String category : categories) {
                arguments.add(category);
            }
            // rawQuery is lazy; moving the cursor makes the statement run
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            // Moving to the last row steps the statement to completion. Without a move the DELETE
            // never runs.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        try {
            // Same bind order as for collections: identifier, owner as panes, then one value per
            // category.
            String query = String.format("DELETE FROM aux.panes_to_category WHERE id = ? AND panes = ? AND category IN (%s)", CatalogDAO.this.getInClauseForCategories(categories));
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(unit.getIdentifier());
            arguments.add(unit.getOwner());
            for (String category : categories) {
                arguments.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        try {
            // Same bind order as for collections: identifier, owner as showcase, then one value
            // per category.
            String query = String.format("DELETE FROM aux.showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s)", CatalogDAO.this.getInClauseForCategories(categories));
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(unit.getIdentifier());
            arguments.add(unit.getOwner());
            for (String category : categories) {
                arguments.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitForIdentifierInBannerOfName(String identifier, String banner) {
        try {
            String query = "DELETE FROM aux.banners WHERE id = ? AND banner = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(identifier);
            arguments.add(banner);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collection) {
        try {
            String query = "DELETE FROM aux.collections WHERE id = ? AND collection = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(identifier);
            arguments.add(collection);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String panes) {
        try {
            String query = "DELETE FROM aux.panes WHERE id = ? AND panes = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(identifier);
            arguments.add(panes);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcase) {
        try {
            String query = "DELETE FROM aux.showcases WHERE id = ? AND showcase = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(identifier);
            arguments.add(showcase);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Same statement as removeDisplayUnitForIdentifierInCollectionOfName, with the identifier
     * taken from the unit.
     */
    public void removeDisplayUnitInCollectionOfName(DisplayUnit unit, String collection) {
        try {
            String query = "DELETE FROM aux.collections WHERE id = ? AND collection = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(unit.getIdentifier());
            arguments.add(collection);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Empties one banner: every unit row under that banner name is deleted.
     */
    public void removeDisplayUnitsInBannerOfName(String banner) {
        try {
            String query = "DELETE FROM aux.banners WHERE banner = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(banner);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInBannerOfNameForCategory(String banner, String category) {
        try {
            // The outer DELETE matches on id alone, so every banner row carrying an id linked to
            // this banner and category goes, including rows that sit under other banner names.
            String query = "DELETE FROM aux.banners WHERE id IN ( SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) ";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(banner);
            arguments.add(category);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInCollectionOfName(String collection) {
        try {
            String query = "DELETE FROM aux.collections WHERE collection = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collection);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInCollectionOfNameForCategory(String collection, String category) {
        try {
            // The outer DELETE matches on id alone, so a linked id is removed from every
            // collection in aux.collections, not only from the named one.
            String query = "DELETE FROM aux.collections WHERE id IN ( SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collection);
            arguments.add(category);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInPanesOfName(String panes) {
        try {
            String query = "DELETE FROM aux.panes WHERE panes = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(panes);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInPanesOfNameForCategory(String panes, String category) {
        try {
            // The outer DELETE matches on id alone, so a linked id is removed from every panes
            // group in aux.panes, not only from the named one.
            String query = "DELETE FROM aux.panes WHERE id IN ( SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(panes);
            arguments.add(category);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInShowcaseOfName(String showcase) {
        try {
            String query = "DELETE FROM aux.showcases WHERE showcase = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(showcase);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String showcase, String category) {
        try {
            // The outer DELETE matches on id alone, so a linked id is removed from every showcase
            // in aux.showcases, not only from the named one.
            String query = "DELETE FROM aux.showcases WHERE id IN ( SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(showcase);
            arguments.add(category);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Clears all item links of the product. setItemsForProduct calls it before re-inserting.
     */
    protected void removeItemsForProduct(StoreProduct product) {
        try {
            String query = "DELETE FROM aux.product_to_item WHERE product = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(product.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Clears all series links of the item. setSeriesForItem calls it before re-inserting.
     */
    protected void removeSeriesForItem(StoreItem item) {
        try {
            String query = "DELETE FROM aux.item_to_series WHERE item = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(item.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Clears all store links of the product. setStoresForProduct calls it before re-inserting.
     */
    protected void removeStoresForProduct(StoreProduct product) {
        try {
            String query = "DELETE FROM aux.product_to_store WHERE product = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(product.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * No WHERE clause: the state params of every identifier are deleted.
     */
    public void resetAllStateParams() {
        try {
            String query = "DELETE FROM aux.states";
            ArrayList<String> arguments = new ArrayList<>();
            // An empty argument array is valid here because the statement has no placeholders.
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void resetStateParamsForIdentifier(String identifier) {
        try {
            String query = "DELETE FROM aux.states WHERE id = ?";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(identifier);
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setAd(StoreAd ad) {
        try {
            // OR REPLACE deletes any row that conflicts on a unique key and inserts this one, so
            // attr is overwritten whole rather than merged.
            String query = "INSERT OR REPLACE INTO aux.ads (id, attr) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(ad.getIdentifier());
            arguments.add(BKJsonWriter.stringWithDict(ad.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setApp(StoreApp app) {
        try {
            String query = "INSERT OR REPLACE INTO aux.apps (id, attr) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(app.getIdentifier());
            arguments.add(BKJsonWriter.stringWithDict(app.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setDisplayUnitInBannerOfName(DisplayUnit unit, String banner) {
        try {
            // The whole data dict of the unit is serialised to JSON into attr. Any field missing
            // from getDataDict is lost on replace.
            String query = "INSERT OR REPLACE INTO aux.banners (id, banner, attr) VALUES (?, ?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(unit.getIdentifier());
            arguments.add(banner);
            arguments.add(BKJsonWriter.stringWithDict(unit.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setDisplayUnitInCollectionOfName(DisplayUnit unit, String collection) {
        try {
            String query = "INSERT OR REPLACE INTO aux.collections (id, collection, attr) VALUES (?, ?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(unit.getIdentifier());
            arguments.add(collection);
            arguments.add(BKJsonWriter.stringWithDict(unit.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setDisplayUnitInPanesOfName(DisplayUnit unit, String panes) {
        try {
            String query = "INSERT OR REPLACE INTO aux.panes (id, panes, attr) VALUES (?, ?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(unit.getIdentifier());
            arguments.add(panes);
            arguments.add(BKJsonWriter.stringWithDict(unit.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setDisplayUnitInShowcaseOfName(DisplayUnit unit, String showcase) {
        try {
            String query = "INSERT OR REPLACE INTO aux.showcases (id, showcase, attr) VALUES (?, ?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(unit.getIdentifier());
            arguments.add(showcase);
            arguments.add(BKJsonWriter.stringWithDict(unit.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setEvent(StoreEvent event) {
        try {
            String query = "INSERT OR REPLACE INTO aux.events (id, attr) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(event.getIdentifier());
            arguments.add(BKJsonWriter.stringWithDict(event.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setItem(StoreItem item) {
        try {
            String query = "INSERT OR REPLACE INTO aux.items (id, attr) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(item.getIdentifier());
            arguments.add(BKJsonWriter.stringWithDict(item.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
        // This runs outside the try, so the series links are rewritten even when the item row
        // failed to save.
        CatalogDAO.this.setSeriesForItem(item.getSeries(), item);
    }

    protected void setItemsForProduct(ArrayList<String> items, StoreProduct product) {
        // Old links are deleted first, so the list passed in becomes the complete set of items for
        // the product. Each statement commits on its own unless the caller holds a transaction.
        CatalogDAO.this.removeItemsForProduct(product);
        // Each insert has its own try, so one failing entry is skipped and the rest are still
        // written. Plain INSERT, unlike the OR REPLACE used for rows, means a duplicate that hits
        // a unique key fails instead of overwriting.
        for (String item : BKArrayList.safeArray(items)) {
            try {
                String query = "INSERT INTO aux.product_to_item (product, item) VALUES (?, ?)";
                ArrayList<String> arguments = new ArrayList<>();
                arguments.add(product.getIdentifier());
                arguments.add(item);
                Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    public void setMembership(StoreMembership membership) {
        try {
            String query = "INSERT OR REPLACE INTO aux.memberships (id, attr) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(membership.getIdentifier());
            arguments.add(BKJsonWriter.stringWithDict(membership.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setNotification(StoreNotification notification) {
        try {
            String query = "INSERT OR REPLACE INTO aux.notifications (id, attr) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(notification.getIdentifier());
            arguments.add(BKJsonWriter.stringWithDict(notification.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setPoints(StorePoints points) {
        try {
            String query = "INSERT OR REPLACE INTO aux.points (id, attr) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(points.getIdentifier());
            arguments.add(BKJsonWriter.stringWithDict(points.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setProduct(StoreProduct product) {
        try {
            String query = "INSERT OR REPLACE INTO aux.products (id, free_of_charge, attr) VALUES (?, ?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(product.getIdentifier());
            // rawQuery binds only strings, so the flag goes in as "1" or "0". Queries on
            // free_of_charge must match those values.
            arguments.add(String.valueOf(product.isFreeOfCharge() ? 1 : 0));
            arguments.add(BKJsonWriter.stringWithDict(product.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
        // Both calls run outside the try, so the link tables are rewritten even if the product row
        // failed. Stores are replaced before items, but neither depends on the other.
        CatalogDAO.this.setStoresForProduct(product.getStores(), product);
        CatalogDAO.this.setItemsForProduct(product.getItems(), product);
    }

    public void setSeries(StoreSeries series) {
        try {
            String query = "INSERT OR REPLACE INTO aux.series (id, attr) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(series.getIdentifier());
            arguments.add(BKJsonWriter.stringWithDict(series.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    protected void setSeriesForItem(ArrayList<String> seriesList, StoreItem item) {
        // Clearing first makes seriesList the whole set of series for the item. An empty list
        // leaves the item with none.
        CatalogDAO.this.removeSeriesForItem(item);
        for (String series : BKArrayList.safeArray(seriesList)) {
            try {
                // A failing insert drops only this series link. The loop continues with the next
                // one.
                String query = "INSERT INTO aux.item_to_series (item, series) VALUES (?, ?)";
                ArrayList<String> arguments = new ArrayList<>();
                arguments.add(item.getIdentifier());
                arguments.add(series);
                Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier) {
        try {
            // params is stored as one JSON string per identifier. Writing again replaces the
            // previous set entirely rather than merging keys.
            String query = "INSERT OR REPLACE INTO aux.states (id, params) VALUES (?, ?)";
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(identifier);
            arguments.add(BKJsonWriter.stringWithDict(params));
            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    protected void setStoresForProduct(ArrayList<String> stores, StoreProduct product) {
        // Clearing first makes stores the whole set of stores for the product. An empty list
        // leaves the product with none.
        CatalogDAO.this.removeStoresForProduct(product);
        for (String store : BKArrayList.safeArray(stores)) {
            try {
                // A failing insert drops only this store link. The loop continues with the next
                // one.
                String query = "INSERT INTO aux.product_to_store (product, store) VALUES (?, ?)";
                ArrayList<String> arguments = new ArrayList<>();
                arguments.add(product.getIdentifier());
                arguments.add(store);
                Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }
}
