package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units from the SQLite catalog. Banners, collections, panes and showcases are
 * merged with same-named tables in the attached "aux" schema. The other lookups read the main
 * schema only. Every lookup returns null both when nothing matches and when any exception is
 * thrown, so callers cannot tell a missing row from a failed query.
 */
public class CatalogDAO {

    /**
     * The merging queries name tables as aux.<table>. If no database is attached under "aux",
     * rawQuery throws and those methods return null.
     */
    protected SQLiteDatabase mDatabase;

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

}
