package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads display units from catalog tables in the main database and from same-named tables in the
 * attached schema "aux". Every lookup returns null both when nothing matches and when any step
 * throws, so callers cannot tell a miss from a failure. mDatabase must be open, and queries naming
 * aux need that schema attached; otherwise preparing the statement throws and the result is null.
 */
public class CatalogDAO {
    protected SQLiteDatabase mDatabase;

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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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
                +"(SELECT id, showcase, attr, item FROM showcases UNION ALL SELECT id, showcase, attr, '' as item FROM aux.showcase) "
                +"WHERE item = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(item.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

            Cursor cursor = mDatabase.rawQuery(sql, (String[])args.toArray(new String[0]));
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

}
