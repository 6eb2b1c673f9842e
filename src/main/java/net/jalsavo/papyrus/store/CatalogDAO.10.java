package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads and writes catalog rows across two databases: the main file, and a second file attached
 * under the schema name "aux". Reads merge a row's attributes from both, while the add methods
 * write only to aux.
 */
public class CatalogDAO {
    protected SQLiteDatabase mDatabase;
    protected String mDefaultStore;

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
            CatalogDAO dao = new CatalogDAO(inMemoryDatabase, defaultStore);
            return dao;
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
}
