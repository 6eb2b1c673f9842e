package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKJsonWriter;

/**
 * Reads and writes catalog rows in the attached "aux" schema through mDatabase. Every statement is
 * sent with rawQuery, and its cursor is moved to force execution. Exceptions are swallowed, so
 * callers get no signal that a write failed.
 */
public class CatalogDAO {
    protected SQLiteDatabase mDatabase;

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
