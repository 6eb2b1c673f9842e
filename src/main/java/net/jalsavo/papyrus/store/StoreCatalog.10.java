package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Store-side view of a PapyrusCatalog. Lookups check the in-memory maps first and fall back to the
 * CatalogDAO only when mUsesDatabase is set and a DAO exists. Every DAO call runs inside
 * synchronized (mCatalogDAO), so callers sharing this catalog take turns on the DAO.
 */
public class StoreCatalog implements StoreCatalogExport {
    protected CatalogDAO mCatalogDAO;

    private PapyrusCatalog mCatalog;
    private boolean mUsesDatabase;
    protected CatalogHistory mHistory;
    protected HashMap<String, StoreItem> mItems;
    protected HashMap<String, StoreMembership> mMemberships;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreNotification> mNotifications;
    protected HashMap<String, Object> mSubviews;
    /**
     * Each value is an ArrayList of HashMap entries holding one pane's contents. The casts in the
     * lookups below rely on that shape.
     */
    protected HashMap<String, Object> mPanes;
    /**
     * Keyed by pane name. Each value is a HashMap from category to an ArrayList of HashMap
     * entries.
     */
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mShowcases;

    /**
     * Returns the first entry whose "id" equals identifier, or null. identifier must not be null.
     * HashMap iteration order is unspecified, so if two panes hold the same id, either pane may
     * win.
     */
    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        // search memory cache
        for (String paneName : mPanes.keySet()) {
            ArrayList<HashMap> paneContents = (ArrayList<HashMap>) mPanes.get(paneName);
            for (HashMap content : paneContents) {
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                if (identifier.equals(contentIdentifier)) {
                    // Unlike the showcase lookup, units found here are returned without
                    // appendAuxiliaryForDisplayUnit, on both the memory path and the database
                    // path.
                    return new DisplayUnit(identifier, "panes", paneName, content);
                }
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            // The DAO is queried only when the memory maps held no match. A unit found there is
            // returned without being added to mPanes.
            synchronized (mCatalogDAO) {
                DisplayUnit unit = mCatalogDAO.getDisplayUnitInPanesForIdentifier(identifier);
                if (unit != null) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Same search as the pane lookup, but both the memory hit and the database hit get
     * appendAuxiliaryForDisplayUnit before returning.
     */
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
        // search memory cache
        for (String showcaseName : mShowcases.keySet()) {
            ArrayList<HashMap> showcaseContents = (ArrayList<HashMap>) mShowcases.get(showcaseName);
            for (HashMap content : showcaseContents) {
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                if (identifier.equals(contentIdentifier)) {
                    DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit unit = mCatalogDAO.getDisplayUnitInShowcasesForIdentifier(identifier);
                if (unit != null) {
                    appendAuxiliaryForDisplayUnit(unit);
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Returns the clamped slice of the named banner. If the banner is absent, or range.location is
     * at or past its end, this falls through to the database instead of returning an empty list.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(Range range, String name) {
        ArrayList<HashMap> bannerContents = (ArrayList<HashMap>) mBanners.get(name);
        if (bannerContents != null && range.location < bannerContents.size()) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();

            int startIndex = (int)range.location;
            // The end is clamped to the list size. For example, location 8 and length 5 on a
            // 10-entry banner yield indices 8 and 9.
            int endIndex = Math.min((int)(range.location + range.length), bannerContents.size());

            for (int i = startIndex; i < endIndex; i++) {
                HashMap content = bannerContents.get(i);
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                DisplayUnit unit = new DisplayUnit(contentIdentifier, "banner", name, content);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfName(range, name);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * A missing name and a missing category are handled the same way. Either one, or a location
     * past the end, sends the call to the database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(Range range, String name, String category) {
        HashMap<String, ArrayList<HashMap>> categorizedBannerContents = (HashMap<String, ArrayList<HashMap>>) mCategorizedBanners.get(name);
        if (categorizedBannerContents != null) {
            ArrayList<HashMap> bannerContents = categorizedBannerContents.get(category);
            if (bannerContents != null && range.location < bannerContents.size()) {
                ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
                
                int startIndex = (int)range.location;
                int endIndex = Math.min((int)(range.location + range.length), bannerContents.size());

                for (int i = startIndex; i < endIndex; i++) {
                    HashMap content = bannerContents.get(i);
                    String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                    DisplayUnit unit = new DisplayUnit(contentIdentifier, "banner", name, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    results.add(unit);
                }
                return results;
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, name, category);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Collections are never held in memory, so without a database this always returns null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(Range range, String name, ArrayList<String> categories) {
        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategories(range, name, categories);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Like the method above, but passes sortRule on to the DAO. The DAO alone decides the
     * ordering.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(Range range, String name, ArrayList<String> categories, CatalogSortRule sortRule) {
        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(range, name, categories, sortRule);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Pane counterpart of getDisplayUnitsAtRangeInBannerOfName, with the same clamping and
     * fall-through rules.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(Range range, String name) {
        ArrayList<HashMap> paneContents = (ArrayList<HashMap>) mPanes.get(name);
        if (paneContents != null && range.location < paneContents.size()) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();

            int startIndex = (int)range.location;
            int endIndex = Math.min((int)(range.location + range.length), paneContents.size());

            for (int i = startIndex; i < endIndex; i++) {
                HashMap content = paneContents.get(i);
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                DisplayUnit unit = new DisplayUnit(contentIdentifier, "panes", name, content);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfName(range, name);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Pane counterpart of the categorized banner range lookup.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(Range range, String name, String category) {
        HashMap<String, ArrayList<HashMap>> categorizedPaneContents = (HashMap<String, ArrayList<HashMap>>) mCategorizedPanes.get(name);
        if (categorizedPaneContents != null) {
            ArrayList<HashMap> paneContents = categorizedPaneContents.get(category);
            if (paneContents != null && range.location < paneContents.size()) {
                ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();

                int startIndex = (int)range.location;
                int endIndex = Math.min((int)(range.location + range.length), paneContents.size());
                
                for (int i = startIndex; i < endIndex; i++) {
                    HashMap content = paneContents.get(i);
                    String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                    DisplayUnit unit = new DisplayUnit(contentIdentifier, "panes", name, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    results.add(unit);
                }
                return results;
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, name, category);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * The unnamed showcase variants all resolve to the showcase named "__DEFAULT__".
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcase(Range range) {
        return getDisplayUnitsAtRangeInShowcaseOfName(range, "__DEFAULT__");
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategory(Range range, String category) {
        return getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, "__DEFAULT__", category);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategoryWithSortRule(Range range, String category, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, "__DEFAULT__", category, sortRule);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseWithSortRule(Range range, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, "__DEFAULT__", sortRule);
    }

    /**
     * Each subview becomes a unit whose identifier is the subview's key and whose owner is
     * "catalog". Database results are used only when mSubviews is empty, so memory and database
     * subviews are never merged.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        if (mSubviews.size() > 0) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
            for (String name : mSubviews.keySet()) {
                HashMap subview = (HashMap) mSubviews.get(name);
                DisplayUnit unit = new DisplayUnit(name, "subview", "catalog", subview);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsForAllSubViews();
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Returns every entry of the named banner. An empty banner list in memory returns an empty
     * list and does not consult the database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String name) {
        ArrayList<HashMap> bannerContents = (ArrayList<HashMap>) mBanners.get(name);
        if (bannerContents != null) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
            for (HashMap content : bannerContents) {
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                DisplayUnit unit = new DisplayUnit(contentIdentifier, "banner", name, content);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;

        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsInBannerOfName(name);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * A name present in memory without the requested category falls through to the database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        HashMap<String, ArrayList<HashMap>> categorizedBannerContents = (HashMap<String, ArrayList<HashMap>>) mCategorizedBanners.get(name);
        if (categorizedBannerContents != null) {
            ArrayList<HashMap> bannerContents = categorizedBannerContents.get(category);
            if (bannerContents != null) {
                ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
                for (HashMap content : bannerContents) {
                    String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                    DisplayUnit unit = new DisplayUnit(contentIdentifier, "banner", name, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    results.add(unit);
                }
                return results;
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsInBannerOfNameForCategory(name, category);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Pane counterpart of getDisplayUnitsInBannerOfName. An empty in-memory list is returned as
     * is.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String name) {
        ArrayList<HashMap> paneContents = (ArrayList<HashMap>) mPanes.get(name);
        if (paneContents != null) {
            ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
            for (HashMap content : paneContents) {
                String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                DisplayUnit unit = new DisplayUnit(contentIdentifier, "panes", name, content);
                appendAuxiliaryForDisplayUnit(unit);
                results.add(unit);
            }
            return results;
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsInPanesOfName(name);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String name, String category) {
        HashMap<String, ArrayList<HashMap>> categorizedPaneContents = (HashMap<String, ArrayList<HashMap>>) mCategorizedPanes.get(name);
        if (categorizedPaneContents != null) {
            ArrayList<HashMap> paneContents = categorizedPaneContents.get(category);
            if (paneContents != null) {
                ArrayList<DisplayUnit> results = new ArrayList<DisplayUnit>();
                for (HashMap content : paneContents) {
                    String contentIdentifier = BKHashMap.getStringForKey(content, "id");
                    DisplayUnit unit = new DisplayUnit(contentIdentifier, "panes", name, content);
                    appendAuxiliaryForDisplayUnit(unit);
                    results.add(unit);
                }
                return results;
            }
        }

        // search database cache
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsInPanesOfNameForCategory(name, category);
                if (results != null) {
                    for (DisplayUnit unit : results) {
                        appendAuxiliaryForDisplayUnit(unit);
                    }
                    return results;
                }
            }
        }
        return null;
    }

    /**
     * Database hits are stored in mEvents, so later calls and getEventList include them. Misses
     * are not remembered, so a missing identifier queries the DAO on every call.
     */
    public StoreEvent getEventForIdentifier(String identifier) {
        StoreEvent event = mEvents.get(identifier);
        if (event == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                event = mCatalogDAO.getEventForIdentifier(identifier);
                if (event != null) {
                    // This write happens under the DAO lock, not a lock on mEvents.
                    mEvents.put(identifier, event);
                }
            }
        }
        return event;
    }

    /**
     * Lists only what is in mEvents at the time of the call, including entries cached by
     * getEventForIdentifier. It never reads the database.
     */
    public ArrayList<StoreEvent> getEventList() {
        // returns shallow copy
        return new ArrayList<>(mEvents.values());
    }

    /**
     * Created on first use and then reused for the lifetime of this catalog.
     */
    public CatalogHistory getHistory() {
        if (mHistory == null) {
            mHistory = new CatalogHistory(this);
        }
        return mHistory;
    }

    public String getIdentifier() {
        return mCatalog.getIdentifier();
    }

    /**
     * Same memory-then-database pattern as getEventForIdentifier. Found items are cached in mItems
     * and misses are retried each time.
     */
    public StoreItem getItemForIdentifier(String identifier) {
        StoreItem item = mItems.get(identifier);
        if (item == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                item = mCatalogDAO.getItemForIdentifier(identifier);
                if (item != null) {
                    mItems.put(identifier, item);
                }
            }
        }
        return item;
    }

    public ArrayList<StoreItem> getItemList() {
        // returns shallow copy
        return new ArrayList<>(mItems.values());
    }

    public Date getLastUpdatedDate() {
        // The key includes the catalog identifier, so each catalog keeps its own timestamp in the
        // shared "StoreCatalog" preferences.
        String settingKey = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
        SharedPreferences userDefaults = BaseKit.getSharedPreferences("StoreCatalog");
        // When no value has been stored, the default is epoch milliseconds 0, which gives January
        // 1, 1970 UTC.
        long lastUpdatedDateInterval = userDefaults.getLong(settingKey, new Date(0).getTime());
        return new Date(lastUpdatedDateInterval);
    }

    public int getMajorVersion() {
        return mCatalog.getMajorVersion();
    }

    /**
     * Found memberships are cached in mMemberships. Misses are not cached.
     */
    public StoreMembership getMembershipForIdentifier(String identifier) {
        StoreMembership membership = mMemberships.get(identifier);
        if (membership == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                membership = mCatalogDAO.getMembershipForIdentifier(identifier);
                if (membership != null) {
                    mMemberships.put(identifier, membership);
                }
            }
        }
        return membership;
    }

    public ArrayList<StoreMembership> getMembershipList() {
        // returns shallow copy
        return new ArrayList<>(mMemberships.values());
    }

    public int getMinorVersion() {
        return mCatalog.getMinorVersion();
    }

    public String getName() {
        return mCatalog.getName();
    }

    /**
     * Found notifications are cached in mNotifications. Misses are not cached.
     */
    public StoreNotification getNotificationForIdentifier(String identifier) {
        StoreNotification notification = mNotifications.get(identifier);
        if (notification == null && mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                notification = mCatalogDAO.getNotificationForIdentifier(identifier);
                if (notification != null) {
                    mNotifications.put(identifier, notification);
                }
            }
        }
        return notification;
    }

    public ArrayList<StoreNotification> getNotificationList() {
        // returns shallow copy
        return new ArrayList<>(mNotifications.values());
    }

    /**
     * Counts categories of the "__DEFAULT__" subcatalog only.
     */
    public int getNumberOfCategories() {
        return getNumberOfCategoriesInSubcatalog("__DEFAULT__");
    }
}
