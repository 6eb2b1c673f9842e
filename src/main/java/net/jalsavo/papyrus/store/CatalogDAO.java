package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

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

}
