package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * mDatabase is never assigned in this class and must be set before any query. If it is null, each
 * method catches the NullPointerException and returns null, or Integer.MAX_VALUE - 1 for counts.
 */
public class CatalogDAO {

    // This class is a catalog provider that utilizes SQLite DB.
    // It is used to retrieve catalog information from the local database.

    protected SQLiteDatabase mDatabase;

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
}
