package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKHashMap;

/**
 * Reads catalog rows from the main database and from the attached aux database, merging both into
 * one result. List methods return an empty list when nothing matches and null when the query or
 * attribute parsing throws, so callers must treat the two differently. Count methods return
 * Integer.MAX_VALUE - 1 in place of null.
 */
public class CatalogDAO {
    /**
     * Every query except the subview and notification lookups names aux.* tables, so this
     * connection must have a second database attached under the schema name aux.
     */
    protected SQLiteDatabase mDatabase;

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

}
