package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKHashMap;

/**
 * Data access over one SQLite connection. Unqualified tables hold the primary catalog and tables
 * under aux hold auxiliary rows. Every method catches all exceptions and answers null, false or
 * nothing instead of throwing.
 */
public class CatalogDAO
{
    protected SQLiteDatabase mDatabase;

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

}
