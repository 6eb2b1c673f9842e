package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;

/**
 * Bridges script calls to the catalog by key path. "showcase", "collection", "panes" and "banner"
 * address display units inside named sections, while the other key paths address records by
 * identifier. An unknown key path does nothing and returns 0 or null. Every script entry point
 * calls keyPath.equals first, so keyPath must not be null.
 */
public class StoreCatalog implements StoreCatalogExport {

    protected CatalogDAO mCatalogDAO;
    /**
     * Both this flag and a non-null mCatalogDAO are required before any database write.
     */
    private boolean mUsesDatabase;
    /**
     * Store used for non-free products submitted without a "stores" list.
     */
    private String mDefaultStore;

    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;

    /**
     * Keyed by unit identifier alone, not by section, so writing a unit to any section evicts that
     * identifier's entry for every section.
     */
    protected HashMap<String, Object> mDisplayUnitCache;

    /**
     * With a unit identifier, the unit is found across all sections of that kind and sectionName
     * is not used. An identifier that matches nothing changes nothing. Without an identifier, the
     * change applies to every unit in the named section.
     */
    @Override
    public void scriptCategorizeForKey(BKScriptContext context, String keyPath, String sectionName, String unitIdentifier, ArrayList<Object> addCategories, ArrayList<Object> removeCategories) {
        if (keyPath.equals("showcase")) {
            if (unitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInShowcasesForIdentifier(unitIdentifier);
                if (displayUnit != null) {
                    // Additions run before removals, and either list may be null to skip that
                    // half. The raw ArrayList casts are unchecked, so elements are passed on as
                    // they arrive from script.
                    if (addCategories != null) addCategoriesInShowcasesForDisplayUnit((ArrayList) addCategories, displayUnit);
                    if (removeCategories != null) removeCategoriesInShowcasesForDisplayUnit((ArrayList) removeCategories, displayUnit);
                }
            } else {
                if (addCategories != null) addCategoriesInShowcaseOfName((ArrayList) addCategories, sectionName);
                if (removeCategories != null) removeCategoriesInShowcaseOfName((ArrayList) removeCategories, sectionName);
            }
        } else if (keyPath.equals("collection")) {
            if (unitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInCollectionsForIdentifier(unitIdentifier);
                if (displayUnit != null) {
                    if (addCategories != null) addCategoriesInCollectionsForDisplayUnit((ArrayList) addCategories, displayUnit);
                    if (removeCategories != null) removeCategoriesInCollectionsForDisplayUnit((ArrayList) removeCategories, displayUnit);
                }
            } else {
                if (addCategories != null) addCategoriesInCollectionOfName((ArrayList) addCategories, sectionName);
                if (removeCategories != null) removeCategoriesInCollectionOfName((ArrayList) removeCategories, sectionName);
            }
        } else if (keyPath.equals("panes")) {
            if (unitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInPanesForIdentifier(unitIdentifier);
                if (displayUnit != null) {
                    if (addCategories != null) addCategoriesInPanesForDisplayUnit((ArrayList) addCategories, displayUnit);
                    if (removeCategories != null) removeCategoriesInPanesForDisplayUnit((ArrayList) removeCategories, displayUnit);
                }
            } else {
                if (addCategories != null) addCategoriesInPanesOfName((ArrayList) addCategories, sectionName);
                if (removeCategories != null) removeCategoriesInPanesOfName((ArrayList) removeCategories, sectionName);
            }
        } else if (keyPath.equals("banner")) {
            if (unitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInBannersForIdentifier(unitIdentifier);
                if (displayUnit != null) {
                    if (addCategories != null) addCategoriesInBannersForDisplayUnit((ArrayList) addCategories, displayUnit);
                    if (removeCategories != null) removeCategoriesInBannersForDisplayUnit((ArrayList) removeCategories, displayUnit);
                }
            } else {
                if (addCategories != null) addCategoriesInBannerOfName((ArrayList) addCategories, sectionName);
                if (removeCategories != null) removeCategoriesInBannerOfName((ArrayList) removeCategories, sectionName);
            }
        }
    }

    /**
     * A null category counts every unit in the section. A non-null category counts only units in
     * that category. An unrecognised key path returns 0.
     */
    @Override
    public int scriptCountForKey(BKScriptContext context, String keyPath, String sectionName, String category, String sortRule) {
        if (keyPath.equals("showcase")) {
            if (category != null) return getNumberOfDisplayUnitsInShowcaseOfNameForCategory(sectionName, category);
            else return getNumberOfDisplayUnitsInShowcaseOfName(sectionName);
        } else if (keyPath.equals("collection")) {
            if (category != null) return getNumberOfDisplayUnitsInCollectionOfNameForCategory(sectionName, category);
            else return getNumberOfDisplayUnitsInCollectionOfName(sectionName);
        } else if (keyPath.equals("panes")) {
            if (category != null) return getNumberOfDisplayUnitsInPanesOfNameForCategory(sectionName, category);
            else return getNumberOfDisplayUnitsInPanesOfName(sectionName);
        } else if (keyPath.equals("banner")) {
            if (category != null) return getNumberOfDisplayUnitsInBannerOfNameForCategory(sectionName, category);
            else return getNumberOfDisplayUnitsInBannerOfName(sectionName);
        }

        return 0;
    }

    /**
     * Unknown key paths are ignored, and the identifier is looked up only within the named
     * section.
     */
    @Override
    public void scriptRemoveForKey(BKScriptContext context, String keyPath, String sectionName, String unitIdentifier) {
        if (keyPath.equals("showcase")) {
            removeDisplayUnitForIdentifierInShowcaseOfName(unitIdentifier, sectionName);
        } else if (keyPath.equals("collection")) {
            removeDisplayUnitForIdentifierInCollectionOfName(unitIdentifier, sectionName);
        } else if (keyPath.equals("panes")) {
            removeDisplayUnitForIdentifierInPanesOfName(unitIdentifier, sectionName);
        } else if (keyPath.equals("banner")) {
            removeDisplayUnitForIdentifierInBannerOfName(unitIdentifier, sectionName);
        }
    }

    @Override
    public void scriptSubmitForKey(BKScriptContext context, String keyPath, String sectionName, String unitIdentifier, HashMap<String, Object> data) {
        // Display-unit key paths build a DisplayUnit tagged with the same key path string and
        // section name. Record key paths build one object from "title" and the raw data and ignore
        // sectionName.
        if (keyPath.equals("showcase")) {
            DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "showcase", sectionName, data);
            setDisplayUnitInShowcaseOfName(displayUnit, sectionName);
        } else if (keyPath.equals("collection")) {
            DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "collection", sectionName, data);
            setDisplayUnitInCollectionOfName(displayUnit, sectionName);
        } else if (keyPath.equals("panes")) {
            DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "panes", sectionName, data);
            setDisplayUnitInPanesOfName(displayUnit, sectionName);
        } else if (keyPath.equals("banner")) {
            DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "banner", sectionName, data);
            setDisplayUnitInBannerOfName(displayUnit, sectionName);
        } else if (keyPath.equals("product")) {
            ArrayList stores = BKHashMap.getArrayForKey(data, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(data, "free-of-charge");
            ArrayList<String> shoppingItems = BKHashMap.getArrayForKey(data, "items");

            if (stores == null || stores.size() == 0) {
                // If mDefaultStore is null here, the product's single store entry is null.
                stores = BKArrayList.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : mDefaultStore});
            }

            StoreProduct product = new StoreProduct(unitIdentifier, stores, freeOfCharge, shoppingItems, data);
            setProduct(product);
        } else if (keyPath.equals("series")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreSeries series = new StoreSeries(unitIdentifier, title, data);
            setSeries(series);
        } else if (keyPath.equals("item")) {
            String title = BKHashMap.getStringForKey(data, "title");
            ArrayList<String> series = BKHashMap.getArrayForKey(data, "series");
            StoreItem item = new StoreItem(unitIdentifier, title, series, data);
            setItem(item);
        } else if (keyPath.equals("membership")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreMembership membership = new StoreMembership(unitIdentifier, title, data);
            setMembership(membership);
        } else if (keyPath.equals("points")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StorePoints points = new StorePoints(unitIdentifier, title, data);
            setPoints(points);
        } else if (keyPath.equals("event")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreEvent event = new StoreEvent(unitIdentifier, title, data);
            setEvent(event);
        } else if (keyPath.equals("app")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreApp app = new StoreApp(unitIdentifier, title, data);
            setApp(app);
        } else if (keyPath.equals("ad")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreAd ad = new StoreAd(unitIdentifier, title, data);
            setAd(ad);
        } else if (keyPath.equals("notification")) {
            String title = BKHashMap.getStringForKey(data, "title");
            StoreNotification notification = new StoreNotification(unitIdentifier, title, data);
            setNotification(notification);
        }
    }

    /**
     * Separate ifs rather than else-if, but at most one branch runs because keyPath can equal only
     * one of the strings.
     */
    @Override
    public void scriptUpdateForKey(BKScriptContext context, String keyPath, String sectionName,  ArrayList<Object> units) {
        if (keyPath.equals("showcase")) {
            // A null units list clears the section. A non-null list, even an empty one, replaces
            // the data and then rebuilds categories, so the category step must stay after the data
            // step to see the new units.
            if (units != null) {
                updateShowcaseOfNameWithData(sectionName, units);
                updateCategoryForShowcaseOfName(sectionName);
            } else {
                resetShowcaseOfName(sectionName);
            }
        }

        if (keyPath.equals("collection")) {
            if (units != null) {
                updateCollectionOfNameWithData(sectionName, units);
                updateCategoryForCollectionOfName(sectionName);
            } else {
                resetCollectionOfName(sectionName);
            }
        }

        if (keyPath.equals("panes")) {
            if (units != null) {
                updatePanesOfNameWithData(sectionName, units);
                updateCategoryForPanesOfName(sectionName);
            } else {
                resetPanesOfName(sectionName);
            }
        }

        if (keyPath.equals("banner")) {
            if (units != null) {
                updateBannerOfNameWithData(sectionName, units);
                updateCategoryForBannerOfName(sectionName);
            } else {
                resetBannerOfName(sectionName);
            }
        }
    }

    /**
     * Returns the unit's or record's data dictionary, not the object itself. Null means either an
     * unknown key path or no match for the identifier.
     */
    @Override
    public Object scriptValueForKey(BKScriptContext context, String keyPath, String sectionName, String unitIdentifier) {
        // The literal key path "null" looks a unit up by identifier alone, across sections, and
        // sectionName is not consulted.
        if (keyPath.equals("null")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(unitIdentifier);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("showcase")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInShowcaseOfName(unitIdentifier, sectionName);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("collection")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInCollectionOfName(unitIdentifier, sectionName);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("panes")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInPanesOfName(unitIdentifier, sectionName);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("banner")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInBannerOfName(unitIdentifier, sectionName);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (keyPath.equals("product")) {
            StoreProduct product = getProductForIdentifier(unitIdentifier);
            return product != null ? product.getDataDict() : null;
        } else if (keyPath.equals("series")) {
            StoreSeries series = getSeriesForIdentifier(unitIdentifier);
            return series != null ? series.getDataDict() : null;
        } else if (keyPath.equals("item")) {
            StoreItem item = getItemForIdentifier(unitIdentifier);
            return item != null ? item.getDataDict() : null;
        } else if (keyPath.equals("membership")) {
            StoreMembership membership = getMembershipForIdentifier(unitIdentifier);
            return membership!= null ? membership.getDataDict() : null;
        } else if (keyPath.equals("points")) {
            StorePoints points = getPointsForIdentifier(unitIdentifier);
            return points != null ? points.getDataDict() : null;
        } else if (keyPath.equals("event")) {
            StoreEvent event = getEventForIdentifier(unitIdentifier);
            return event != null ? event.getDataDict() : null;
        } else if (keyPath.equals("app")) {
            StoreApp app = getAppForIdentifier(unitIdentifier);
            return app != null ? app.getDataDict() : null;
        } else if (keyPath.equals("ad")) {
            StoreAd ad = getAdForIdentifier(unitIdentifier);
            return ad != null ? ad.getDataDict() : null;
        } else if (keyPath.equals("notification")) {
            StoreNotification notification = getNotificationForIdentifier(unitIdentifier);
            return notification != null ? notification.getDataDict() : null;
        }

        return null;
    }

    /**
     * Sorting is offered only for showcase and collection, and only when sort is non-null. Range
     * and sort arrive as script value lists and are converted before the lookup. A null lookup
     * result returns null rather than an empty list.
     */
    @Override
    public ArrayList<Object> scriptValuesForKey(BKScriptContext context, String keyPath, String sectionName, String category, String sortRule, ArrayList<Object> range, ArrayList<Object> sort) {
        if (keyPath.equals("showcase")) {
            ArrayList<DisplayUnit> units;

            if (category != null) {
                if (sort != null) {
                    units = getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(getRangeFromValues(range), sectionName, category, getSortRuleFromValues(sort));
                } else {
                    units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(getRangeFromValues(range), sectionName, category);
                }
            } else {
                if (sort != null) {
                    units = getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(getRangeFromValues(range), sectionName, getSortRuleFromValues(sort));
                } else {
                    units = getDisplayUnitsAtRangeInShowcaseOfName(getRangeFromValues(range), sectionName);
                }
            }

            return units != null ? getDataArrayFromDisplayUnits(units) : null;
        } else if (keyPath.equals("collection")) {
            ArrayList<DisplayUnit> units;

            if (category != null) {
                if (sort != null) {
                    units = getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(getRangeFromValues(range), sectionName, category, getSortRuleFromValues(sort));
                } else {
                    units = getDisplayUnitsAtRangeInCollectionOfNameForCategory(getRangeFromValues(range), sectionName, category);
                }
            } else {
                if (sort != null) {
                    units = getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(getRangeFromValues(range), sectionName, getSortRuleFromValues(sort));
                } else {
                    units = getDisplayUnitsAtRangeInCollectionOfName(getRangeFromValues(range), sectionName);
                }
            }

            return units != null ? getDataArrayFromDisplayUnits(units) : null;
        } else if (keyPath.equals("panes")) {
            ArrayList<DisplayUnit> units;

            if (category != null) {
                units = getDisplayUnitsAtRangeInPanesOfNameForCategory(getRangeFromValues(range), sectionName, category);
            } else {
                units = getDisplayUnitsAtRangeInPanesOfName(getRangeFromValues(range), sectionName);
            }

            return units != null ? getDataArrayFromDisplayUnits(units) : null;
        } else if (keyPath.equals("banner")) {
            ArrayList<DisplayUnit> units;

            if (category != null) {
                units = getDisplayUnitsAtRangeInBannerOfNameForCategory(getRangeFromValues(range), sectionName, category);
            } else {
                units = getDisplayUnitsAtRangeInBannerOfName(getRangeFromValues(range), sectionName);
            }

            return units != null ? getDataArrayFromDisplayUnits(units) : null;
        }
        
        return null;
    }

    //
    // Ads
    //

    public void setAd(StoreAd ad) {
        StoreAd oldAd = mAds.get(ad.getIdentifier());
        if (oldAd != null) {
            oldAd.updateWithAd(ad);
        } else {
            mAds.put(ad.getIdentifier(), ad);
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            // Writes lock on the shared DAO, so catalog calls from different threads reach it one
            // at a time.
            synchronized (mCatalogDAO) {
                mCatalogDAO.setAd(ad);
            }
        }
    }

    //
    // Apps
    //

    public void setApp(StoreApp app) {
        StoreApp oldApp = mApps.get(app.getIdentifier());
        if (oldApp != null) {
            oldApp.updateWithApp(app);
        } else {
            mApps.put(app.getIdentifier(), app);
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setApp(app);
            }
        }
    }

    //
    // Display Units
    //

    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String sectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInBannerOfName(displayUnit, sectionName);
            }
        }
        // Eviction runs whether or not the database write happened, and it comes after the write,
        // so a read in between could re-cache the old unit only before the write lands.
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Same write-then-evict rule as the banner variant.
     */
    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String sectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInCollectionOfName(displayUnit, sectionName);
            }
        }
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Same write-then-evict rule as the banner variant.
     */
    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String sectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInPanesOfName(displayUnit, sectionName);
            }
        }
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Same write-then-evict rule as the banner variant.
     */
    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String sectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInShowcaseOfName(displayUnit, sectionName);
            }
        }
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

}
