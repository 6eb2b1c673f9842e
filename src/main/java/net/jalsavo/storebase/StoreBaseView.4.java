package net.jalsavo.storebase;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Sbml;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreModuleResourceLoader;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Store screen that acts as data source and delegate for its panes, banner, showcase, card, cell
 * and widget object views, and builds the environment map handed to its SBML views. App-wide
 * services are reached through the delegate.
 */
public class StoreBaseView extends BKView implements
        PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource,
        StoreBaseViewExport {
    protected Delegate mDelegate;

    private StoreCatalog mCatalog;
    private DisplayUnit mDisplayUnit;
    private String mLayout;

    private ArrayList<StoreObjectView> mStoreViews;
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;

    protected View mDefaultCoverView;

    public View getDefaultCoverView() {
        // Built on first request and cached, so later calls return the same view.
        if (mDefaultCoverView == null) {
            mDefaultCoverView = getPseudoCoverView();
        }
        return mDefaultCoverView;
    }

    public String getLayout() {
        return mLayout;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    public ArrayList<PapyrusLabel> getDateLabels() {
        return mDateLabels;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * This and the service getters below call the delegate without a null check, so they require a
     * delegate to be set.
     */
    public String getAppID() {
        return mDelegate.getAppIDForStoreView(this);
    }

    public AppSettings getAppSettings() {
        return mDelegate.getAppSettingsForStoreView(this);
    }

    public ArticleStore getArticleStore() {
        return mDelegate.getArticleStoreForStoreView(this);
    }

    public BookcaseStorage getBookcaseStorage() {
        return mDelegate.getBookcaseStorageForStoreView(this);
    }

    public MyBooksStorage getBooksStorage() {
        return mDelegate.getBooksStorageForStoreView(this);
    }

    public StoreFileStorage getFileStorage() {
        return mDelegate.getFileStorageForStoreView(this);
    }

    public MainAnalytics getMainAnalytics() {
        return mDelegate.getMainAnalyticsForStoreView(this);
    }

    public MainCloud getMainCloud() {
        return mDelegate.getMainCloudForStoreView(this);
    }

    public MainStore getMainStore() {
        return mDelegate.getMainStoreForStoreView(this);
    }

    public MainTracker getMainTracker() {
        return mDelegate.getMainTrackerForStoreView(this);
    }

    protected double getDurationForTimeSource(String timeSource) {
        // With no delegate, this reports zero rather than failing.
        if (mDelegate != null) {
            return mDelegate.storeViewGetDurationForTimeSource(this, timeSource);
        }
        return 0;
    }

    protected double getExpireTimeForTimeSource(String timeSource) {
        if (mDelegate != null) {
            return mDelegate.storeViewGetExpireTimeForTimeSource(this, timeSource);
        }
        return 0;
    }

    public String getContainingSubview() {
        if (mDelegate != null) {
            return mDelegate.getContainingSubViewForStoreView(this);
        }
        return null;
    }

    public StoreCatalogBaseView getContainingCatalogView() {
        if (mDelegate != null) {
            return mDelegate.getContainingCatalogViewForStoreView(this);
        }
        return null;
    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalogIdentifier) {
        // Looks in the main catalog first and uses the subcatalog only when that fails. When a
        // subcatalog is searched, the category is tagged with the subcatalog's identifier.
        DisplayUnit category = getCatalog().getCategoryForIdentifier(identifier);
        String catalogIdentifier = getCatalog().getIdentifier();
        if (category == null && subcatalogIdentifier != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogIdentifier);
            catalogIdentifier = subcatalogIdentifier;
        }
        // Never returns null. An unknown identifier gets a placeholder category marked
        // "has-own-sbml", so its own SBML is loaded for it.
        if (category == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            category = new DisplayUnit(identifier, "category", catalogIdentifier, dataDict);
        }
        return category;
    }

    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        // Each child is asked for a deeper host before its own equality is checked, so an object
        // view nested in a child resolves to the innermost host. Returns null if no child holds
        // it.
        for (StoreObjectView storeView : mStoreViews) {
            StoreBaseView hostView = storeView.getHostViewForObjectView(objectView);
            if (hostView != null) {
                return hostView;
            }
            if (storeView.isEqualToObjectView(objectView)) {
                return this;
            }
        }
        return null;
    }

    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // The first child in list order that has data for the identifier wins.
        for (StoreObjectView storeView : mStoreViews) {
            HashMap<String, Object> formData = storeView.getFormDataForIdentifier(identifier);
            if (formData != null) {
                return formData;
            }
        }
        return null;
    }

    public ArrayList<Object> getMembershipNumberLabelsForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("membershipNumberLabel", identifier);
    }

    public ArrayList<Object> getDownloadButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("downloadButton", identifier);
    }

    public ArrayList<Object> getDownloadLabelsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("downloadLabel", identifier);
    }

    public ArrayList<Object> getDownloadButtonsForFilename(String filename, String downloadUrl) {
        return getObjectForKeyWithFilename("downloadButton", filename, downloadUrl);
    }

    public ArrayList<Object> getDownloadLabelsForFilename(String filename, String downloadUrl) {
        return getObjectForKeyWithFilename("downloadLabel", filename, downloadUrl);
    }

    public ArrayList<Object> getExpiryLabelsForProductForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForMembership(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForProductForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredViewForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredView", identifier);
    }

    public ArrayList<Object> getExpiryLabelForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiryLabel", identifier);
    }

    public ArrayList<Object> getMediaSlidersForURL(Uri url) {
        return getObjectForKeyWithURL("mediaSlider", url);
    }

    public ArrayList<Object> getMediaButtonsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaButton", url);
    }

    public ArrayList<Object> getMediaLabelsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaLabel", url);
    }

    public ArrayList<Object> getMediaProgressViewsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaProgressView", url);
    }

    /**
     * Needs a delegate and a catalog, because getAppID, getMainStore, getMainCloud and mCatalog
     * are used unguarded.
     */
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> result = new HashMap<String, String>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        String hostAppID = appInfo.getAppID();
        // When the delegate gives no app ID, the host app's ID is used for APPID as well.
        String appID = (getAppID() != null) ? getAppID() : hostAppID;
        String language = Locale.getDefault().getLanguage();
        result.put("OS", "Android");
        result.put("LANGUAGE", language);
        result.put("STORE", getMainStore().getDefaultStore());
        result.put("APPID", appID);
        result.put("HOST_APPID", hostAppID);
        if (BaseKit.usesSandbox()) {
            result.put("SANDBOX", "yes");
        }
        result.put("ORIENTATION", isLandscape() ? "landscape":"portrait");
        result.put("LOGGED_IN", getMainCloud().isLoggedIn() ? "yes":"no");

        result.put("ADULT_STATUS", getMainStore().isAdult() ? "verified":"unknown");
        result.put("NETWORK_STATUS", getNetworkStatus());

        if (mLayout != null) {
            result.put("LAYOUT", mLayout);
            // SHOWCASE_MODE carries the same value as LAYOUT.
            result.put("SHOWCASE_MODE", mLayout);
        }
        if (mCatalog.getAppID() != null) {
            result.put("CATALOG_APPID", mCatalog.getAppID());
        }
        // The order of putAll matters because later maps overwrite equal keys. Delegate entries
        // replace the built-ins above. Display unit, membership, point and date entries can in
        // turn replace delegate entries, and the date keys always win.
        if (mDelegate != null) {
            result.putAll(mDelegate.getEnvironmentForStoreView(this));
        }
        if (mDisplayUnit != null) {
            result.putAll(this.getEnvironmentForDisplayUnit(mDisplayUnit));
        }
        if (getMainStore().hasMemberships()) {
            result.putAll(this.getEnvironmentForMemberships());
        }
        if (getMainStore().hasPoints()) {
            result.putAll(this.getEnvironmentForPoints());
        }
        result.putAll(this.getEnvironmentsForCurrentDate());

        return result;
    }

    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> result = new HashMap<>();

        result.put("DISPLAY_UNIT", displayUnit.getIdentifier());
        // published and updated dates
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.published-at") != null) {
            String string = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.published-at");
            Date date = this.getDateFromString(string, "yyyy-MM-dd", null);
            if (this.getCatalog().isNewlyDate(date)) {
                result.put("SERIES.NEWLY_PUBLISHED", "yes");
            }
        }
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.updated-at") != null) {
            String string = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.updated-at");
            Date date = this.getDateFromString(string, "yyyy-MM-dd", null);
            if (this.getCatalog().isNewlyDate(date)) {
                result.put("SERIES.NEWLY_UPDATED", "yes");
            }
        }
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.published-at") != null) {
            String string = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.published-at");
            Date date = this.getDateFromString(string, "yyyy-MM-dd", null);
            if (this.getCatalog().isNewlyDate(date)) {
                result.put("ITEM.NEWLY_PUBLISHED", "yes");
            }
        }
        // valid item
        if (BKHashMap.getBoolForKey(displayUnit.getDataDict(), "item.valid")) {
            String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.id");
            if (itemIdentifier != null) {
                result.put(itemIdentifier, "valid");
            }
        }
        return result;
    }

    public HashMap<String, String> getEnvironmentForMemberships() {
        HashMap<String, String> result = new HashMap<>();
        Set<String> memberships = getMainStore().getSubscriptionList().keySet();
        // One entry per subscription, keyed by its identifier, with the value "valid" or
        // "invalid". Every value in the list is assumed to be a SubscriptionInfo.
        for (String subscriptionIdentifier : memberships) {
            SubscriptionInfo subscriptionInfo = (SubscriptionInfo) getMainStore().getSubscriptionList().get(subscriptionIdentifier);
            result.put(subscriptionIdentifier, subscriptionInfo.isValid() ? "valid" : "invalid");
        }
        return result;
    }

    public HashMap<String, String> getEnvironmentForPoints() {
        HashMap<String, String> result = new HashMap<>();
        Set<String> allKeys = getMainStore().getPointsList().keySet();
        // One entry per points identifier, with the value "activated" or "inactivated". Every
        // value is assumed to be a PointsInfo.
        for (String pointsIdentifier : allKeys) {
            PointsInfo pointsInfo = (PointsInfo) getMainStore().getPointsList().get(pointsIdentifier);
            result.put(pointsIdentifier, pointsInfo.isActivated() ? "activated" : "inactivated");
        }
        return result;
    }

    public HashMap<String, String> getEnvironmentsForCurrentDate() {
        HashMap<String, String> result = new HashMap<String, String>();
        Calendar calendar = Calendar.getInstance();
        String[] weekday = new String[]{ "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so January (0) is reported as "1".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);

        result.put("YEAR", String.valueOf(year));
        result.put("MONTH", String.valueOf(month));
        result.put("DAY", String.valueOf(day));
        result.put("HOUR", String.valueOf(hour));
        result.put("MINUTE", String.valueOf(minute));
        result.put("SECOND", String.valueOf(second));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes the array.
        // For example, 4 gives "WED".
        result.put("WEEKDAY", weekday[dayofweek-1]);

        // Milliseconds since the epoch.
        long timestamp = new Date().getTime();
        result.put("TIMESTAMP", String.valueOf(timestamp));

        return result;
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        if (mDelegate != null) {
            return mDelegate.getFullscreenViewForStoreView(this);
        }
        return null;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return getEnvironment();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    public ArrayList<PapyrusLabel> getInfoLabelsForType(String infoType) {
        return mInfosDict.get(infoType);
    }

    /**
     * The base view always yields an empty string. A subclass can override this to supply a
     * currency format.
     */
    protected String getCurrencyStringFromNumber(float number, Locale locale, int round) {
        return "";
    }

    protected String getDecimalFromNumber(float number, int round) {
        // Groups thousands and keeps at most three decimals. For example, 1234.5 becomes "1,234.5"
        // in the default locale.
        DecimalFormat format = new DecimalFormat("#,##0.###");
        return format.format(number);
    }

    protected String getDDayStringFromDate(Date date) {
        // The long division by 1000 runs before the float cast, so the difference is cut to whole
        // seconds.
        float secondsFromDate = (float) ((date.getTime() - new Date().getTime()) / 1000);
        float days = secondsFromDate / (24 * 60 * 60);
        String dateString;
        // Future dates round up, so 1.5 days ahead gives "D-2". Dates more than a day past round
        // toward zero, so 2.5 days ago gives "D+2". Anything from one day past up to now gives
        // "D-DAY".
        if (days > 0) {
            dateString = String.format("D-%s", (int) Math.ceil(days));
        } else if (days < -1) {
            dateString = String.format("D+%s", (int) Math.abs(days));
        } else {
            dateString = "D-DAY";
        }
        return dateString;
    }

    protected Date getDateFromString(String string, String format, Locale locale) {
        DateFormatter formatter = new DateFormatter();
        formatter.setDateFormat(format);
        if (locale != null) {
            formatter.setLocale(locale);
        }
        return formatter.getDateFromString(string);
    }

    protected Date getExpiredDateForProduct(StoreProduct product) {
        // Only the product's first item is considered. An empty or missing item list goes straight
        // to the purchase record.
        String itemIdentifier = BKArrayList.safeArray(product.getItems()).size() > 0 ? (String) product.getItems().get(0) : null;
        CloudItem item = (itemIdentifier != null) ? this.getMainCloud().getItemForIdentifier(itemIdentifier) : null;
        // A cloud item takes precedence. The purchase record is consulted only when no cloud item
        // exists, even if the item has no expiry date.
        if (item != null) {
            return item.getExpiredDate();
        } else {
            PurchaseInfo purchaseInfo = this.getMainStore().getPurchaseInfoForProduct(product);
            if (purchaseInfo != null) {
                return purchaseInfo.getExpiredDate();
            }
        }
        return null;
    }

    protected String getExpiryStringFromDate(Date date) {
        long millis = date.getTime() - System.currentTimeMillis();
        // Each unit is the whole remaining time truncated to that unit, not a component. For
        // example, 3 days 10 hours gives days=3, hours=82 and minutes=4920.
        int days = (int) (millis / (1000 * 60 * 60 * 24));
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) (millis / (1000 * 60));

        // Days are shown only above three. For example, 3 days 10 hours shows as 82 hours.
        if (days > 3) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_day, "%d일 남음"), days);
        } else if (hours > 1) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_hour, "%d시간 남음"), hours);
        } else if (hours == 1 && minutes > 30) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_hour, "%d시간 남음"), 2);
        } else if (minutes > 0) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_min, "%d분 남음"), minutes);
        } else if (millis > 0) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_min, "%d분 남음"), 1);
        } else {
            return BKResources.getLocalizedString(AppResourceIds.string.label_expired, "기간 만료");
        }
    }

    protected HashMap<String, Object> getFetchParamsAddingCommonHeaders(HashMap<String, Object> fetchParams) {
        final String kHeadersKey = "headers";

        // The params and headers maps are copied into new HashMaps, so the caller's maps are left
        // unchanged.
        HashMap<String, Object> results = new HashMap<String, Object>(BKHashMap.safeDictionary(fetchParams));

        HashMap<String, Object> headers = new HashMap<String, Object>(BKHashMap.safeDictionary(BKHashMap.getDictionaryForKey(BKHashMap.safeDictionary(fetchParams), kHeadersKey)));
        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        // Common headers overwrite caller headers of the same name.
        headers.put("Device-Identifier", deviceIdentifier);
        headers.put("Device-Type", deviceType);
        headers.put("OS-Version", osVersion);
        headers.put("App-Identifier", appIdentifier);
        headers.put("App-Version", appVersion);
        headers.put("Sbml-Version", sbmlVersion);
        // Session-Key is sent only while a cloud session exists.
        if (getMainCloud().getSession() != null) {
            headers.put("Session-Key", this.getMainCloud().getSession().getSessionKey());
        }
        results.put(kHeadersKey, headers);
        return results;
    }

    protected String getBasePathForObjectView(PapyrusObjectView objectView) {
        // The root defaults to "catalog". "dir-path" is appended only when it is non-empty.
        String rootPath = this.getPathForRootPath(objectView.valueForProperty("root-path", "catalog"));
        String dirPath = objectView.valueForProperty("dir-path", null);
        String basePathForObjectView = (dirPath != null && dirPath.length() > 0) ? BKString.getStringByAppendingPathComponent(rootPath, dirPath) : rootPath;
        return basePathForObjectView;
    }

    protected PapyrusResourceLoader getModuleLoaderForDisplayUnit(DisplayUnit displayUnit) {
        String subviewIdentifier = getContainingSubview();
        String dirPath = BKHashMap.getStringForKey(displayUnit.getDataDict(), "dir-path");
        // The display unit's "subview" replaces the containing subview only when the unit has an
        // environment. Returns null when no subview is known.
        if (displayUnit.getEnvironment() != null) {
            subviewIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "subview", subviewIdentifier);
        }
        if (subviewIdentifier != null) {
            return getModuleLoaderForSubView(subviewIdentifier, dirPath);
        }
        return null;
    }

    protected PapyrusResourceLoader getModuleLoaderForSubView(String subviewIdentifier, String dirPath) {
        PapyrusResourceLoader loader = null;

        // Subview display units are always looked up in the "MainApp" catalog. Returns null when
        // the subview is not listed there.
        StoreCatalog subviewCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = subviewCatalog.getDisplayUnitForSubView(subviewIdentifier);
        if (displayUnit != null) {
            String catalogIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "catalog");
            String subcatalogIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "subcatalog");
            StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            String module = this.getModuleForSubcatalogOfCatalog(catalog, subcatalogIdentifier);
            if (dirPath != null) {
                // A "~/" prefix replaces the module, so the path is taken from the catalog root:
                // "~/images" gives "images". Any other dir path is appended to the module: "mod"
                // plus "x" gives "mod/x". With no module, the dir path is used as given.
                if (dirPath.startsWith("~/")) {
                    module = dirPath.substring(2);  // remove prefix
                } else if (module != null) {
                    module = BKString.getStringByAppendingPathComponent(module, dirPath);
                } else {
                    module = dirPath;
                }
            }
            // With no module at all, the catalog's own loader is used.
            if (module != null) {
                loader = new StoreModuleResourceLoader(catalog, module);
            } else {
                loader = catalog.getResourceLoader();
            }
        }
        return loader;
    }

    protected String getModuleForSubcatalogOfCatalog(StoreCatalog catalog, String subcatalogIdentifier) {
        // Null or empty selects the catalog's main subcatalog, "__MAIN__".
        if (subcatalogIdentifier == null || subcatalogIdentifier.length() == 0) {
            subcatalogIdentifier = "__MAIN__";
        }
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalogIdentifier);
        if (displayUnit != null) {
            return BKHashMap.getStringForKey(displayUnit.getDataDict(), "module");
        }
        return null;
    }

}
