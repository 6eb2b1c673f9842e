package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Store-side view of a PapyrusCatalog. Display-unit queries and edits go through mCatalogDAO when
 * a database is in use. Banners, collections, panes and showcases are also kept in memory, keyed
 * by section name.
 */
public class StoreCatalog
    implements StoreCatalogExport
{
    private PapyrusCatalog mCatalog;
    protected boolean mLocked;

    protected CatalogDAO mCatalogDAO;
    protected StoreResourceLoader mResourceLoader;
    private boolean mUsesDatabase;

    /**
     * Each plain section map holds a section name mapped to an ArrayList<DisplayUnit>. Each
     * categorized map holds a section name mapped to a map from category name to an
     * ArrayList<DisplayUnit>.
     */
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mCategorizedShowcases;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mPanes;
    /**
     * Promos, purchases and auxiliary data are keyed by type, and each value is a HashMap<String,
     * Object>.
     */
    protected HashMap<String, Object> mPromos;
    protected HashMap<String, Object> mPurchases;
    protected HashMap<String, Object> mAuxiliary;
    protected HashMap<String, Object> mShowcases;

    private boolean mNeedsNetwork;
    private boolean mNeedsToUpdate;
    private boolean mLoginRequired;

    public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String name) {
        // Every DAO call in this class is guarded the same way. Without a database or a DAO,
        // queries return false and removals do nothing, with no error. Each call synchronizes on
        // the DAO, so threads sharing this DAO instance never run DAO calls at the same time.
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInPanesOfName(identifier, name);
            }
        }

        return false;
    }

    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
            }
        }

        return false;
    }

    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInShowcases(identifier);
            }
        }

        return false;
    }

    public boolean hasNewNotices() {
        // Only the exact, case-sensitive string "yes" counts as true. A missing key or any other
        // value, such as "YES" or "true", gives false.
        String str = BKHashMap.getStringForKey(mCatalog.getDataDict(), "has-new-notices");
        if ((str == null) || !str.equals("yes"))
            return false;
        else
            return true;
    }

    public boolean isEmbeded()
    {
        return mCatalog.isEmbedded();
    }

    public boolean isLocked() {
        return mLocked;
    }

    public boolean isLoginRequired() {
        return mLoginRequired;
    }

    public boolean isNetworkRequired() {
        // As with has-new-notices, only an exact "yes" makes the network required.
        String str = BKHashMap.getStringForKey(mCatalog.getDataDict(), "network-required");
        if ((str == null) || !str.equals("yes"))
            return false;
        else
            return true;
    }

    // A date is "newly" when it lies within the catalog's "newly-days" window (7 days by default).
    public boolean isNewlyDate(Date date) {
        boolean isNewly = false;
        // A missing newly-days entry falls back to "7".
        String str = BKHashMap.getStringForKey(mCatalog.getDataDict(), "newly-days", "7");
        int newlyDays = BKString.getIntegerValue(str);
        Date now = new Date();
        // A null date is never newly.
        if (date == null) {
            isNewly = false;
        } else {
            long elapsedSeconds = (now.getTime() - date.getTime()) / 1000L;
            // Elapsed time is counted in whole seconds and compared with the window length. With
            // the default of 7 days, the window is 604800 seconds: a date 3 days old (259200 s) is
            // newly, and one 8 days old (691200 s) is not. A future date gives a negative elapsed
            // time, so it always counts as newly. The window is computed in int arithmetic, so a
            // newly-days value above 24855 wraps around.
            isNewly = elapsedSeconds < 60 * 60 * 24 * newlyDays;
        }

        return isNewly;
    }

    public boolean isQuiz() {
        String type = mCatalog.getType();
        // The match is exact and case-sensitive.
        if(type.equals("quiz")) {
            return true;
        }

        return false;
    }

    /**
     * Nothing in this class sets mLocked back to false.
     */
    public void lock() {
        mLocked = true;
    }

    public boolean needsNetwork() {
        return mNeedsNetwork;
    }

    public boolean needsToUpdate() {
        return mNeedsToUpdate;
    }

    /**
     * The catalog is reloaded before the database is discarded and catalog data is loaded again,
     * so those steps work on the reloaded catalog. The resource loader is reset last, after the
     * new data is in place.
     */
    public void reloadData() {
        mCatalog.reloadData();

        discardDatabase();
        loadCatalogData();
        resetResourceLoader();
    }

    public void removeCategoriesForIdentifier(ArrayList<String> categories, String _name) {
        // Sections are searched in a fixed order: collections, showcases, panes, banners. Only the
        // first section that holds the identifier has categories removed, so a unit present in
        // several sections is changed in one of them only. If nothing matches, nothing changes.
        DisplayUnit displayUnit = getDisplayUnitInCollectionsForIdentifier(_name);
        if (displayUnit != null) {
            removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        } else {
            displayUnit = getDisplayUnitInShowcasesForIdentifier(_name);
            if (displayUnit != null) {
                removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
            } else {
                displayUnit = getDisplayUnitInPanesForIdentifier(_name);
                if (displayUnit != null) {
                    removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
                } else {
                    displayUnit = getDisplayUnitInBannersForIdentifier(_name);
                    if (displayUnit != null) {
                        removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
                    }
                }
            }
        }
    }

    public void removeCategoriesInBannerOfName(ArrayList<String> categories, String bannerName) {
        List<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);
        Iterator iter = displayUnits.iterator();
        while(iter.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iter.next();
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String categoryName) {
        List<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
            }
        }
    }

    public void removeCategoriesInCollectionOfName(ArrayList<String> categories, String collectionName) {
        int count = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        // The range starts at 0 and spans the current count, so it covers every unit in the
        // section. A count of 0 gives an empty range, and nothing is removed.
        Range range = new Range(0L, count);
        List<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInCollectionOfNameForCategory(ArrayList<String> categories, String collectionName, String categoryName) {
        int count = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        Range range = new Range(0L, count);
        List<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, categoryName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            }
        }
    }

    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
            }
        }
    }

    public void removeCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        List<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(paneName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String categoryName) {
        List<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        int count = getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        Range range = new Range(0L, count);
        List<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String categoryName) {
        int count = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
        Range range = new Range(0L, count);
        List<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, categoryName);
        Iterator iterator = displayUnits.iterator();
        while(iterator.hasNext()) {
            DisplayUnit displayUnit = (DisplayUnit)iterator.next();
            removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categoriesToRemove, DisplayUnit displayUnit) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInShowcasesForDisplayUnit(categoriesToRemove, displayUnit);
            }
        }
    }

    public void removeDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInBannerOfName(identifier, bannerName);
            }
        }
    }

    public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
            }
        }
    }

    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) { if(mUsesDatabase && mCatalogDAO != null) {
        synchronized (mCatalogDAO) {
            mCatalogDAO.removeDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
        }
    }
    }

    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
            }
        }
    }

    public void removeDisplayUnitsInBannerOfName(String bannerName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInBannerOfName(bannerName);
            }
        }
    }

    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
            }
        }
    }

    public void removeDisplayUnitsInCollectionOfName(String collectionName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInCollectionOfName(collectionName);
            }
        }
    }

    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
            }
        }
    }

    public void removeDisplayUnitsInPanesOfName(String paneName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInPanesOfName(paneName);
            }
        }
    }

    public void removeDisplayUnitsInPanesOfNameForCategory(String paneName, String categoryName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
            }
        }
    }

    public void removeDisplayUnitsInShowcaseOfName(String showcaseName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInShowcaseOfName(showcaseName);
            }
        }
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String categoryName) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
            }
        }
    }

    public void resetAllStateParams() {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.resetAllStateParams();
            }
        }
    }

    public void resetAuxiliaryForType(String type) {
        // Only the map stored under this type is cleared. Other types and the type key itself
        // remain.
        HashMap<String,Object> auxiliary = (HashMap<String,Object>)mAuxiliary.get(type);
        if(auxiliary != null) {
            auxiliary.clear();
        }
    }

    public void resetBannerOfName(String bannerName) {
        // Lists and maps are cleared in place, not removed from their parent map. The key stays
        // present, and any code holding the same list or map sees it empty. Clearing the
        // categorized map drops every category of this banner.
        ArrayList<DisplayUnit> banners = (ArrayList<DisplayUnit>)mBanners.get(bannerName);
        if(banners != null) {
            banners.clear();
        }

        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedBanners.get(bannerName);
        if(sectionDict != null) {
            sectionDict.clear();
        }
    }

    public void resetCategoriezedPanesOfName(String paneName, String categoryName) {
        // Only the list for the given category is cleared. The uncategorized list and the other
        // categories of the pane are left as they are.
        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedPanes.get(paneName);
        if(sectionDict != null) {
            ArrayList<DisplayUnit> panes = (ArrayList<DisplayUnit>)sectionDict.get(categoryName);
            if(panes != null) {
                panes.clear();
            }
        }
    }

    public void resetCategorizedBannerOfName(String bannerName, String categoryName) {
        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedBanners.get(bannerName);
        if(sectionDict != null) {
            ArrayList<DisplayUnit> banners = (ArrayList<DisplayUnit>)sectionDict.get(categoryName);
            if(banners != null) {
                banners.clear();
            }
        }
    }

    public void resetCategorizedCollectionOfName(String collectionName, String categoryName) {
        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        if(sectionDict != null) {
            ArrayList<DisplayUnit> collections = (ArrayList<DisplayUnit>)sectionDict.get(categoryName);
            if(collections != null) {
                collections.clear();
            }
        }
    }

    public void resetCategorizedShowcaseOfName(String showcaseName, String categoryName) {
        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
        if(sectionDict != null) {
            ArrayList<DisplayUnit> showcases = (ArrayList<DisplayUnit>)sectionDict.get(categoryName);
            if(showcases != null) {
                showcases.clear();
            }
        }
    }

    public void resetCollectionOfName(String collectionName) {
        ArrayList<DisplayUnit> collections = (ArrayList<DisplayUnit>)mCollections.get(collectionName);
        if(collections != null) {
            collections.clear();
        }

        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        if(sectionDict != null) {
            sectionDict.clear();
        }
    }

    public void resetPanesOfName(String paneName) {
        ArrayList<DisplayUnit> panes = (ArrayList<DisplayUnit>)mPanes.get(paneName);
        if(panes != null) {
            panes.clear();
        }

        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedPanes.get(paneName);
        if(sectionDict != null) {
            sectionDict.clear();
        }
    }

    public void resetPromosForType(String type) {
        HashMap<String,Object> promos = (HashMap<String,Object>)mPromos.get(type);
        if(promos != null) {
            promos.clear();
        }
    }

    public void resetPurchasesForType(String type) {
        HashMap<String,Object> purchases = (HashMap<String,Object>)mPurchases.get(type);
        if(purchases != null) {
            purchases.clear();
        }
    }

    public void resetReadingsForType(String type) {
        HashMap<String,Object> readings = (HashMap<String,Object>)mPurchases.get(type);
        if(readings != null) {
            readings.clear();
        }
    }

    public void resetResourceLoader() {
        if(mResourceLoader != null) {
            // The cache is cleared before the reference is dropped. After this call,
            // mResourceLoader is always null.
            mResourceLoader.clearCache();
        }

        mResourceLoader = null;
    }

    public void resetShowcaseOfName(String showcaseName) {
        ArrayList<DisplayUnit> showcases = (ArrayList<DisplayUnit>)mShowcases.get(showcaseName);
        if(showcases != null) {
            showcases.clear();
        }

        HashMap<String,Object> sectionDict = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
        if(sectionDict != null) {
            sectionDict.clear();
        }
    }

    public void resetStateParamsForIdentifier(String identifier) {
        if(mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.resetStateParamsForIdentifier(identifier);
            }
        }
    }

    @Override
    public ArrayList<String> scriptCategoriesForKey(BKScriptContext scriptContext, String sectionType, String sectionName, String identifier) {
        // sectionType must be non-null and exactly one of "showcase", "collection", "panes" or
        // "banner". Any other value returns null, and so does an identifier not found in the named
        // section. Callers cannot tell these two cases apart.
        if(sectionType.equals("showcase")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInShowcaseOfName(identifier, sectionName);
            if(displayUnit != null) {
                return getCategoriesInShowcasesForDisplayUnit(displayUnit);
            } else {
                return null;
            }
        } else if(sectionType.equals("collection")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInCollectionOfName(identifier, sectionName);
            if(displayUnit != null) {
                return getCategoriesInShowcasesForDisplayUnit(displayUnit);
            } else {
                return null;
            }
        } else if(sectionType.equals("panes")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInPanesOfName(identifier, sectionName);
            if(displayUnit != null) {
                return getCategoriesInPanesForDisplayUnit(displayUnit);
            } else {
                return null;
            }
        } else if(sectionType.equals("banner")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInBannerOfName(identifier, sectionName);
            if(displayUnit != null) {
                return getCategoriesInBannersForDisplayUnit(displayUnit);
            }
            return null;
        } else {
            return null;
        }
    }
}
