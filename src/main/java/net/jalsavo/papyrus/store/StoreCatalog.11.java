package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

// Store catalog lookups for display units, categories, points, products, series and related catalog data.
public class StoreCatalog implements StoreCatalogExport {

    public enum ShowcaseSortOrder {
        ASCENDING,
        DESCENDING,
        RANDOM,
        NOORDER
    }

    public static final String DEFAULT_SHOWCASENAME = "__DEFAULT__";

    private PapyrusCatalog mCatalog;
    protected StoreResourceLoader mResourceLoader;

    protected HashMap<String, StoreProduct> mProducts;
    protected HashMap<String, StoreSeries> mSeries;
    protected HashMap<String, StorePoints> mPoints;

    protected HashMap<String, Object> mSubviews;

    protected HashMap<String, Object> mCategories;

    protected HashMap<String, Object> mPanes;
    protected HashMap<String, Object> mCategorizedPanes;

    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;

    /**
     * Lookups check the in-memory maps first and reach mCatalogDAO only when mUsesDatabase is set
     * and the DAO is non-null. Every DAO call except the collection-categories count runs inside
     * synchronized (mCatalogDAO), so those calls are serialized across threads.
     */
    private boolean mUsesDatabase;
    protected CatalogDAO mCatalogDAO;

    public int getNumberOfCategoriesInSubcatalog(String subcatalogName) {
        ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>) mCategories.get(subcatalogName);
        // A list held in memory wins even when it is empty: size 0 is returned and the DAO is not
        // asked.
        if (categories != null) {
            return categories.size();
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfCategoriesInSubcatalog(subcatalogName);
                // A negative DAO count falls through to 0, so callers never see a value below zero
                // here.
                if (count >= 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        ArrayList<HashMap<String, Object>> bannerUnits = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        if (bannerUnits != null) {
            return bannerUnits.size();
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfName(bannerName);
                if (count >= 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        HashMap<String, ArrayList<HashMap<String, Object>>> bannerUnitsForCategory = (HashMap<String, ArrayList<HashMap<String, Object>>>) mCategorizedBanners.get(bannerName);
        // The in-memory answer needs both the banner entry and its category entry. If either is
        // missing, the DAO decides.
        if (bannerUnitsForCategory != null) {
            ArrayList<HashMap<String, Object>> bannerUnits = bannerUnitsForCategory.get(categoryName);
            if (bannerUnits != null) {
                return bannerUnits.size();
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
                if (count >= 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    /**
     * The DAO count is returned unless it equals 2147483646, in which case the result is 0. With
     * the database off the result is always 0, because no in-memory map is consulted here.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categories) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, categories);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInPanesOfName(String paneName) {
        ArrayList<HashMap<String, Object>> paneUnits = (ArrayList<HashMap<String, Object>>) mPanes.get(paneName);
        if (paneUnits != null) {
            return paneUnits.size();
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfName(paneName);
                // Any DAO value other than 2147483646 is returned, including negative ones. Only
                // that exact value falls through to 0.
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String paneName, String categoryName) {
        HashMap<String, ArrayList<HashMap<String, Object>>> paneUnitsForCategory = (HashMap<String, ArrayList<HashMap<String, Object>>>) mCategorizedPanes.get(paneName);
        if (paneUnitsForCategory != null) {
            ArrayList<HashMap<String, Object>> paneUnits = paneUnitsForCategory.get(categoryName);
            if (paneUnits != null) {
                return paneUnits.size();
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcase() {
        return getNumberOfDisplayUnitsInShowcaseOfName(DEFAULT_SHOWCASENAME);
    }

    public int getNumberOfDisplayUnitsInShowcaseForCategory(String categoryName) {
        return getNumberOfDisplayUnitsInShowcaseOfNameForCategory(DEFAULT_SHOWCASENAME, categoryName);
    }

    public ArrayList<String> getOrientations() {
        String orientations = BKHashMap.getStringForKey(mCatalog.getDataDict(), "orientations");
        // The "orientations" value may be a lone string or an array. A lone string such as
        // "portrait" becomes the one-element list ["portrait"].
        if (orientations != null) {
            return BKArrayList.getArrayWithObjects(new String[]{orientations});
        }
        return BKHashMap.getArrayForKey(mCatalog.getDataDict(), "orientations");
    }

    public StorePoints getPointsForIdentifier(String identifier) {
        StorePoints points = mPoints.get(identifier);
        // A DAO hit is memoized in mPoints, so later calls skip the database. A miss is not cached
        // and queries again on every call.
        if (points == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                points = mCatalogDAO.getPointsForIdentifier(identifier);
                if (points != null) {
                    mPoints.put(identifier, points);
                }
            }
        }
        return points;
    }

    public ArrayList<StorePoints> getPointsList() {
        // Holds only points already in mPoints, whether loaded up front or memoized by earlier
        // lookups. The new list is a separate container, so adding to or removing from it leaves
        // mPoints unchanged.
        return new ArrayList<>(mPoints.values());
    }

    public String getPrivacyVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "privacy-version");
    }

    public StoreProduct getProductForIdentifier(String identifier) {
        StoreProduct product = mProducts.get(identifier);
        // Same memoize-on-hit rule as points: found products are stored in mProducts, and misses
        // are retried each time.
        if (product == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                product = mCatalogDAO.getProductForIdentifier(identifier);
                if (product != null) {
                    mProducts.put(identifier, product);
                }
            }
        }
        return product;
    }

    public ArrayList<StoreProduct> getProductList() {
        // Lists only products already in mProducts; products reachable only through the DAO appear
        // after they have been looked up.
        return new ArrayList<>(mProducts.values());
    }

    protected Range getRangeFromValues(ArrayList<Object> values) {
        Range range = new Range();

        // Exactly two numbers are required; any other size leaves the Range as its constructor
        // made it. For example, [3, 10] gives location 3 and length 10.
        if (values.size() == 2) {
            range.location = BKArrayList.getNumberAtIndex(values, 0).longValue();
            range.length = BKArrayList.getNumberAtIndex(values, 1).longValue();
        }

        return range;
    }

    public String getRecentAppVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "recent-app-version");
    }

    public ArrayList<String> getRelatedCatalogs() {
        String relatedCatalog = BKHashMap.getStringForKey(mCatalog.getDataDict(), "related-catalogs");
        // A single related catalog may be given as a plain string, and it is wrapped into a
        // one-element list like orientations.
        if (relatedCatalog != null) {
            return BKArrayList.getArrayWithObjects(new String[]{relatedCatalog});
        }
        return BKHashMap.getArrayForKey(mCatalog.getDataDict(), "related-catalogs");
    }

    public String getRequiredAppVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "required-app-version");
    }

    public StoreResourceLoader getResourceLoader() {
        // Created on first call and reused after that.
        if (mResourceLoader == null) {
            mResourceLoader = new StoreResourceLoader(this);
        }
        return mResourceLoader;
    }

    public String getResourcePath() {
        return mCatalog.getResourcePath();
    }

    public StoreSeries getSeriesForIdentifier(String identifier) {
        StoreSeries series = mSeries.get(identifier);
        // Same memoize-on-hit rule as products and points.
        if (series == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                series = mCatalogDAO.getSeriesForIdentifier(identifier);
                if (series != null) {
                    mSeries.put(identifier, series);
                }
            }
        }
        return series;
    }

    public ArrayList<StoreSeries> getSeriesList() {
        return new ArrayList<>(mSeries.values());
    }

    protected ShowcaseSortOrder getSortOrderForValue(String value) {
        // Matching is exact and case-sensitive, so "Ascending" maps to NOORDER. A null value
        // throws NullPointerException.
        if (value.equals("ascending")) {
            return ShowcaseSortOrder.ASCENDING;
        } else if (value.equals("descending")) {
            return ShowcaseSortOrder.DESCENDING;
        } else if (value.equals("random")) {
            return ShowcaseSortOrder.RANDOM;
        } else {
            return ShowcaseSortOrder.NOORDER;
        }
    }

    protected CatalogSortRule getSortRuleFromValues(ArrayList<Object> values) {
        CatalogSortRule sortRule = new CatalogSortRule();

        // Needs exactly [key, order]; any other size leaves the rule's defaults. The order string
        // is parsed by getSortOrderForValue, so unknown words become NOORDER.
        if (values.size() == 2) {
            sortRule.sortKey = BKArrayList.getStringAtIndex(values, 0);
            sortRule.sortOrder = getSortOrderForValue(BKArrayList.getStringAtIndex(values, 1));
        }

        return sortRule;
    }

    public HashMap<String, Object> getStateParamsForIdentifier(String stateIdentifier) {
        // Returns null whenever the database is not in use.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getStateParamsForIdentifier(stateIdentifier);
            }
        }
        return null;
    }

    public String getSubViewForType(String type) {
        // If several subviews share a type, the one returned depends on HashMap iteration order,
        // which is unspecified. Subviews in memory always win over the DAO.
        for (String name : mSubviews.keySet()) {
            String valueType = BKHashMap.getStringForKey(BKHashMap.getDictionaryForKey(mSubviews, name), "type");
            if (valueType != null && valueType.equals(type)) {
                return name;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                String name = mCatalogDAO.getSubViewForType(type);
                if (name != null)
                    return name;
            }
        }
        return null;
    }

    public String getSubcatalogContainsCategory(DisplayUnit category) {
        for (String subcatalogName : mCategories.keySet()) {
            ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>) mCategories.get(subcatalogName);
            // Categories are matched by their "id" entry against the unit's identifier. The first
            // subcatalog found in hash order is returned.
            for (HashMap<String, Object> config : categories) {
                String identifier = BKHashMap.getStringForKey(config, "id");
                if (category.getIdentifier().equals(identifier)) {
                    return subcatalogName;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                String subcatalogName = mCatalogDAO.getSubcatalogContainsCategory(category);
                if (subcatalogName != null)
                    return subcatalogName;
            }
        }
        return null;
    }

    public String getTitle() {
        return mCatalog.getTitle();
    }

    public String getTrackCode() {
        // Falls back to the catalog identifier when "track-code" is absent.
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "track-code", mCatalog.getIdentifier());
    }

    public String getUniqueKey() {
        // Catalog identifier and version joined by a colon, e.g. identifier "books" with version
        // "2" gives "books:2".
        return String.format("%s:%s", mCatalog.getIdentifier(), mCatalog.getVersion());
    }

    public String getVersion() {
        return mCatalog.getVersion();
    }

    public boolean hasCategoriesForIdentifier(ArrayList<String> categories, String identifier) {
        DisplayUnit unit;

        // Groups are tried in the order collections, showcases, panes, banners. The first group
        // that holds the unit gives the answer, even when that answer is false, and later groups
        // are not consulted.
        unit = getDisplayUnitInCollectionsForIdentifier(identifier);
        if (unit != null) {
            return hasCategoriesInCollectionsForDisplayUnit(categories, unit);
        }

        unit = getDisplayUnitInShowcasesForIdentifier(identifier);
        if (unit != null) {
            return hasCategoriesInShowcasesForDisplayUnit(categories, unit);
        }

        unit = getDisplayUnitInPanesForIdentifier(identifier);
        if (unit != null) {
            return hasCategoriesInPanesForDisplayUnit(categories, unit);
        }

        unit = getDisplayUnitInBannersForIdentifier(identifier);
        if (unit != null) {
            return hasCategoriesInBannersForDisplayUnit(categories, unit);
        }

        return false;
    }

    public boolean hasCategoriesInBannerOfName(ArrayList<String> categories, String bannerName) {
        ArrayList<DisplayUnit> units = getDisplayUnitsInBannerOfName(bannerName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInBannersForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String categoryName) {
        ArrayList<DisplayUnit> units = getDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInBannersForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        // Category membership for banner units comes only from the DAO, and it is false when the
        // database is off.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInBannersForDisplayUnit(categories, unit);
            }
        }
        return false;
    }

    public boolean hasCategoriesInCollectionOfName(ArrayList<String> categories, String collectionName) {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        // Fetches the whole collection by asking for the range from 0 to its full unit count.
        ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInCollectionOfName(new Range(0, numberOfDisplayUnits), collectionName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInCollectionsForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInCollectionOfNameForCategory(ArrayList<String> categories, String collectionName, String categoryName) {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInCollectionOfNameForCategory(new Range(0, numberOfDisplayUnits), collectionName, categoryName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInCollectionsForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInCollectionsForDisplayUnit(categories, unit);
            }
        }
        return false;
    }

    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInPanesForDisplayUnit(categories, unit);
            }
        }
        return false;
    }

    public boolean hasCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        ArrayList<DisplayUnit> units = getDisplayUnitsInPanesOfName(paneName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInPanesForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String categoryName) {
        ArrayList<DisplayUnit> units = getDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInPanesForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        // Fetches every unit of the showcase through the range from 0 to its count.
        ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfName(new Range(0, numberOfDisplayUnits), showcaseName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInShowcasesForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String categoryName) {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
        ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(new Range(0, numberOfDisplayUnits), showcaseName, categoryName);
        Iterator<DisplayUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            return hasCategoriesInShowcasesForDisplayUnit(categories, iterator.next());
        }
        return false;
    }

    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit unit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInShowcasesForDisplayUnit(categories, unit);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifier(String identifier) {
        // Short-circuits in the same group order as hasCategoriesForIdentifier. Without the
        // database every group reports false, so the result is false.
        if (hasDisplayUnitForIdentifierInCollections(identifier)) {
            return true;
        }

        if (hasDisplayUnitForIdentifierInShowcases(identifier)) {
            return true;
        }

        if (hasDisplayUnitForIdentifierInPanes(identifier)) {
            return true;
        }

        if (hasDisplayUnitForIdentifierInBanners(identifier)) {
            return true;
        }

        return false;
    }

    public boolean hasDisplayUnitForIdentifierInBannerOfName(DisplayUnit unit, String identifier, String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInBannerOfName(identifier, bannerName);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInBanners(identifier);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInCollections(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInCollections(identifier);
            }
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInPanes(identifier);
            }
        }
        return false;
    }
}
