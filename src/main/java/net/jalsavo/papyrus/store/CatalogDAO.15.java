package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;

/**
 * Reads catalog data from one SQLite connection that also has a schema named "aux". Most lookups
 * query the main tables and their aux copies together with UNION ALL. Every public method swallows
 * exceptions and returns a fallback instead: null, false, or 2147483646 for counts.
 */
public class CatalogDAO {

  /**
   * Store used for a product that has no store rows and is not free of charge.
   */
  protected String mDefaultStore;

  protected SQLiteDatabase mDatabase;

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
        return 2147483646;
      }
      cursor.moveToFirst();
      int numberOfDisplayUnits = cursor.getInt(0);
      cursor.close();
      return numberOfDisplayUnits;
    } catch (Exception e) {
    }
    return 2147483646;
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
        return 2147483646;
      }
      cursor.moveToFirst();
      int numberOfDisplayUnits = cursor.getInt(0);
      cursor.close();
      return numberOfDisplayUnits;
    } catch (Exception e) {
    }
    // 2147483646 is Integer.MAX_VALUE - 1. A failed query returns the same value as an empty
    // cursor.
    return 2147483646;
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
}
