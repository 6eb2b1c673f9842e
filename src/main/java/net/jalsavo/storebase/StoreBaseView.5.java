package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;

//--------------------------------------------------------------------------------
//    StoreBaseView.java
//--------------------------------------------------------------------------------

public class StoreBaseView extends BKView implements
    PapyrusSbmlView.Delegate,
    PanesObjectView.DataSource,
    PanesObjectView.Delegate,
    BannerObjectView.DataSource,
    BannerObjectView.Delegate,
    ShowcaseObjectView.DataSource,
    ShowcaseObjectView.Delegate,
    CardObjectView.DataSource,
    CardObjectView.Delegate,
    CellObjectView.DataSource,
    CellObjectView.Delegate,
    WidgetObjectView.DataSource,
    StoreBaseViewExport {

    protected Delegate mDelegate;
    private StoreCatalog mCatalog;
    private DisplayUnit mDisplayUnit;

    private ArrayList<StoreObjectView> mStoreViews;
    private ArrayList<ShowcaseObjectView> mShowcaseViews;

    protected BKScriptContext mScriptContext;

    protected PapyrusResourceLoader mResourceLoader;

    //------------------------------------------------------------
    protected String getNetworkStatus()
    {
        String statusString;

        // The result is one of "cellular", "wifi" or "offline", checked in that order.
        if (BKNetwork.isNetworkReachable()) {
            statusString = BKNetwork.isCellularNetwork() ? "cellular" : "wifi";
        } else {
            statusString = "offline";
        }

        return statusString;
    }

    //------------------------------------------------------------
    public ArrayList<Object> getNoticeMarksForCatalogIdentifier(String identifier)
    {
        return getObjectForKeyWithCatalogIdentifier("noticeMark", identifier);
    }

    public StoreObjectView getObjectViewEqualToObjectView(StoreObjectView objectView)
    {
        // The first equal view in mStoreViews order is returned; the result is null when none
        // match.
        for (StoreObjectView candidate : mStoreViews) {
            if (candidate.isEqualToObjectView(objectView)) {
                return candidate;
            }
        }
        return null;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        PapyrusObjectView objectView;

        // A nested object view matching the identifier is returned before the candidate itself is
        // compared.
        for (StoreObjectView candidate : mStoreViews) {
            objectView = candidate.getObjectViewForIdentifier(identifier);
            if (objectView != null) {
                return objectView;
            }
            if (candidate.getIdentifier().equals(identifier)) {
                return candidate;
            }
        }
        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        ArrayList<PapyrusObjectView> result = new ArrayList<>();
        for (StoreObjectView candidate : mStoreViews) {
            result.addAll(candidate.getObjectViewsForGroup(group));
        }
        return result;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> result = new ArrayList<>();
        for (StoreObjectView candidate : mStoreViews) {
            result.addAll(candidate.getObjectViewsForOwner(owner));
        }
        return result;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return null;
    }

    public ArrayList<Object> getOpenButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("openButton", itemIdentifier);
    }

    public StoreObjectView getOwner() {
        return null;
    }

    public PackageStorage getPackageStorage()
    {
        return mDelegate.getPackageStorageForStoreView(this);
    }

    //------------------------------------------------------------
    protected String getPathForRootPath(String rootPath)
    {
        if (rootPath.startsWith("catalog")) {
            StoreCatalog catalog = mCatalog;
            // Group 2 is the catalog identifier after "catalog." and group 4 is the suffix after
            // "@". For example, "catalog.abc@resource" gives "abc" and "resource", while
            // "catalog@resource" keeps this view's own catalog. With no match, this view's catalog
            // data path is used.
            Matcher m = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            if (m != null && m.group(2) != null) {
                String identifier = m.group(2);
                if (identifier.length() > 0) {
                    // The identifier must name a catalog the main store knows, because the result
                    // is used below without a null check.
                    catalog = getMainStore().getCatalogForIdentifier(identifier);
                }
            }
            if (m != null && m.group(4) != null && m.group(4).equals("resource")) {
                // Embedded catalogs serve their resources from the asset path, other catalogs from
                // the resource path. Any suffix other than "resource" selects the data path.
                return catalog.isEmbeded() ? catalog.getAssetPath() : catalog.getResourcePath();
            } else {
                return catalog.getDataPath();
            }
        } else if (rootPath.equals("library")) {
            return BaseKit.getPathForLibraryDirectory();
        } else if (rootPath.equals("cache")) {
            return BaseKit.getPathForCacheDirectory();
        } else {
            return BaseKit.getPathForDocumentDirectory();
        }
    }

    //------------------------------------------------------------
    protected String getPercentStringFromNumber(float number, int digits)
    {
        return "";
    }

    public PlaylistStorage getPlaylistStorage()
    {
        return mDelegate.getPlaylistStorageForStoreView(this);
    }

    public ArrayList<Object> getPointsButtonsForPointsIdentifier(String pointsIdentifier)
    {
        return getObjectForKeyWithPointsIdentifier("pointsButton", pointsIdentifier);
    }

    public ArrayList<Object> getPointsLabelsForPointsIdentifier(String pointsIdentifier)
    {
        return getObjectForKeyWithPointsIdentifier("pointsLabel", pointsIdentifier);
    }

    public ArrayList<Object> getPointsLabelsForProductIdentifier(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("pointsLabel", productIdentifier);
    }

    protected ArrayList<StorePoints> getPointsListForObjectView(PapyrusObjectView objectView)
    {
        // The result is null when the "points" property is absent, and empty when it is present
        // but no identifier resolves. Unknown identifiers are skipped.
        ArrayList<String> pointsIdentifiers = objectView.valuesForProperty("points");
        ArrayList<StorePoints> pointsList;

        if (pointsIdentifiers != null) {
            pointsList = new ArrayList<>();
            for (String pointsIdentifier : pointsIdentifiers) {
                StorePoints storePoints = getMainStore().getPointsForIdentifier(pointsIdentifier);
                if (storePoints != null) {
                    pointsList.add(storePoints);
                }
            }
        } else {
            pointsList = null;
        }
        return pointsList;
    }

    public ArrayList<Object> getPreviewButtonForProductIdentifier(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("previewButton", productIdentifier);
    }

    public ArrayList<Object> getPriceLabelsForProductIdentifier(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("priceLabel", productIdentifier);
    }

    protected PricingProduct getPricingProductForObjectView(PapyrusObjectView objectView)
    {
        // "pricing-product" takes precedence over "product" when both are set.
        String productIdentifier = objectView.valueForProperty("pricing-product", null);
        if (productIdentifier == null) {
            productIdentifier = objectView.valueForProperty("product", null);
        }
        if (productIdentifier != null) {
            PricingProduct pricingProduct = getMainStore().getPricingProductForQualifiedIdentifier(productIdentifier);
            // The points list is passed even when null, which happens when the view has no
            // "points" property.
            ArrayList<StorePoints> pointsList = getPointsListForObjectView(objectView);
            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }
            return pricingProduct;
        } else {
            return null;
        }
    }

    protected View getPseudoCoverView()
    {
        // Each call creates and adds a new child view, so the caller is responsible for removing
        // it when done.
        View view = new View(getContext());
        view.layout(
            (int)(getWidth() / 2.0f - DisplayUtils.DP2PX(25.0f)),
            (int)(getHeight() / 2.0f - DisplayUtils.DP2PX(25.0f)),
            (int)(DisplayUtils.DP2PX(50.0f)),
            (int)(DisplayUtils.DP2PX(50.0f))
        );
        view.setBackgroundColor(0);         // transparent
        addView(view);

        return view;
    }

    public ArrayList<Object> getPurchaseButtonForProductIdentifier(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("purchaseButton", productIdentifier);
    }

    public ArrayList<Object> getPurchaseDateLabelsForProduct(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("purchaseDateLabel", productIdentifier);
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item)
    {
        StoreProduct product;
        // The delegate, when present, decides which purchased product contains the item; otherwise
        // the main store is asked.
        if (mDelegate != null) {
            product = mDelegate.storeViewGetPurchasedProductContainsItem(this, item);
        } else {
            product = getMainStore().getPurchasedProductContainsItem(item);
        }
        return product;
    }

    public ArrayList<Object> getReadingDoneButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("readingDoneButton", itemIdentifier);
    }

    public ArrayList<Object> getReadingDoneViewForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("readingDoneView", itemIdentifier);
    }

    public ReadingHistory getReadingHistory()
    {
        return mDelegate.getReadingHistoryForStoreView(this);
    }

    public ReadingNoteList getReadingNotes()
    {
        return mDelegate.getReadingNotesForStoreView(this);
    }

    public ArrayList<Object> getReadingProgressButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("readingProgressButton", itemIdentifier);
    }

    public ArrayList<Object> getReadingProgressLabelsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("readingProgressLabel", itemIdentifier);
    }

    public ReadingSeries getReadingSeries()
    {
        return mDelegate.getReadingSeriesForStoreView(this);
    }

    public RecentBookList getRecentBooks()
    {
        return mDelegate.getRecentBooksForStoreView(this);
    }

    public ArrayList<Object> getRefillLabelsForPointsIdentifier(String pointsIdentifier)
    {
        return getObjectForKeyWithPointsIdentifier("refillLabel", pointsIdentifier);
    }

    //------------------------------------------------------------
    protected PapyrusImage getResourceImageNamed(String name)
    {
        // The catalog's image takes precedence over an app resource of the same name. A fallback
        // resource image is wrapped at scale 1.0.
        PapyrusImage image = mCatalog.getResourceImageNamed(name);
        if (image == null) {
            Drawable drawable = ImageUtils.getResourceImageNamed(name);
            if (drawable != null) {
                image = new PapyrusImage(drawable, 1.0f);
            }
        }
        return image;
    }

    //------------------------------------------------------------
    public PapyrusResourceLoader getResourceLoader()
    {
        // The lookup order is this view's own loader, then the topmost content view's loader, then
        // the catalog's loader. The "this != mainContentView" test keeps the topmost view from
        // calling itself forever.
        if (mResourceLoader == null) {
            StoreBaseView mainContentView = getTopmostContentView();
            if (mainContentView != null && this != mainContentView) {
                return mainContentView.getResourceLoader();
            } else {
                return mCatalog.getResourceLoader();
            }
        } else {
            return mResourceLoader;
        }
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        return getResourceLoader();
    }

    protected StoreProduct getRewardProductForObjectView(PapyrusObjectView objectView)
    {
        String productIdentifier = objectView.valueForProperty("reward-product", null);
        if (productIdentifier != null) {
            return getMainStore().getProductForIdentifier(productIdentifier);
        } else {
            return null;
        }
    }

    //------------------------------------------------------------
    public BKViewController getRootViewController()
    {
        BKViewController vc;
        if (mDelegate != null) {
            vc = mDelegate.getRootViewControllerForStoreView(this);
        } else {
            vc = BKViewController.getRootViewController();
        }
        return vc;
    }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView storeView)
    {
        return getRootViewController();
    }

    public String getScreenName() {
        return null;
    }

    public BKScriptContext getScriptContext()
    {
        // The lock makes loadScriptContext run only while no context is held, so concurrent first
        // callers share one context. A null result is retried on the next call.
        synchronized (this) {
            if (mScriptContext == null) {
                mScriptContext = loadScriptContext();
            }
        }
        return mScriptContext;
    }

    protected String getScriptPathForModuleName(String name, StoreCatalog catalog)
    {
        // Module lookup tries Scripts/<name>.js first, then Scripts/<name>/index.js. For example,
        // "util" resolves to util.js under "Scripts", else index.js under "Scripts/util". The
        // result is null if neither exists.
        String fileName = BKString.getStringByAppendingPathExtension(name, "js");
        String pathRoot = "Scripts";
        String fileNamePath = catalog.getResourcePathWithName(fileName, pathRoot);
        if (fileNamePath == null) {
            String indexFileName = "index.js";
            String indexPathRoot = BKString.getStringByAppendingPathComponent("Scripts", name);
            fileNamePath = catalog.getResourcePathWithName(indexFileName, indexPathRoot);
        }
        return fileNamePath;
    }

    public BKScriptRuntime getScriptRuntime()
    {
        return mDelegate.getScriptRuntimeForStoreView(this);
    }

    public ShowcaseObjectView getShowcaseView()
    {
        // The first showcase view is treated as the primary one; the result is null when there are
        // none.
        return (mShowcaseViews.size() > 0) ? mShowcaseViews.get(0) : null;
    }

    public ArrayList<ShowcaseObjectView> getShowcaseViewsSortable()
    {
        // A new list is returned on every call, in mShowcaseViews order.
        ArrayList<ShowcaseObjectView> sortable = new ArrayList<>();
        for (ShowcaseObjectView showcaseView : mShowcaseViews) {
            if (showcaseView.isSortable()) {
                sortable.add(showcaseView);
            }
        }
        return sortable;
    }

    //------------------------------------------------------------
    protected String getSoundPathWithName(String name)
    {
        // If the catalog has no such sound file, the bare name is returned unchanged.
        String path = mCatalog.getResourcePathWithName(name, "Sounds");
        return BKFileManager.fileExistsAtPath(path) ? path : name;
    }

    //------------------------------------------------------------
    public StoreBaseView getStoreViewForIdentifier(String identifier)
    {
        // Children are searched before this view's own display unit, so a nested view with the
        // same identifier wins.
        for (StoreObjectView candidate : mStoreViews) {
            StoreBaseView storeView = candidate.getStoreViewForIdentifier(identifier);
            if (storeView != null) {
                return storeView;
            }
        }
        if (mDisplayUnit != null && mDisplayUnit.getIdentifier().equals(identifier)) {
            return this;
        }
        return null;
    }

    //------------------------------------------------------------
    protected String getStringFromDate(Date date, String format, Locale locale)
    {
        DateFormatter formatter = new DateFormatter();

        formatter.setDateFormat(format);
        if (locale != null) {
            formatter.setLocale(locale);
        }

        return formatter.getStringFromDate(date);
    }

    protected String getStringFromTime(long time, String format)
    {
        DateFormatter formatter = new DateFormatter();
        Date date = new Date(time);
        // The time is formatted in GMT, so a millisecond count is shown as elapsed time without
        // the device's zone offset added.
        TimeZone gmt = TimeZone.getTimeZone("GMT");

        formatter.setTimeZone(gmt);
        formatter.setDateFormat(format);

        return formatter.getStringFromDate(date);
    }

    public ArrayList<Object> getSubscribeButtonsForMembershipIdentifier(String membershipIdentifier)
    {
        return getObjectForKeyWithMembershipIdentifier("subscribeButton", membershipIdentifier);
    }

    public ArrayList<Object> getSubscribeDateLabelsForMembership(String membershipIdentifier)
    {
        return getObjectForKeyWithMembershipIdentifier("subscribeDateLabel", membershipIdentifier);
    }

    //------------------------------------------------------------
    public HashMap<String, String> getTemplateVariables()
    {
        // Maps are merged in order, so later sources override earlier ones: base app ids, then
        // delegate, then display unit, then user session, then current date. A display-unit data
        // key named "YEAR" is replaced by the real year.
        HashMap<String, String> variables = new HashMap<>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();

        // APPID prefers this view's own app id, while HOST_APPID always holds the shared app info
        // id.
        variables.put("APPID", (getAppID() != null) ? getAppID() : appInfo.getAppID());
        variables.put("HOST_APPID", appInfo.getAppID());

        if (mCatalog.getAppID() != null) {
            variables.put("CATALOG_APPID", mCatalog.getAppID());
        }

        if (mDelegate != null) {
            variables.putAll(mDelegate.getTemplateVariablesForStoreView(this));
        }
        if (mDisplayUnit != null) {
            variables.putAll(getTemplateVariablesForDisplayUnit(mDisplayUnit));
        }
        // Session variables are added only when logged in, because
        // getTemplateVariablesForUserSession reads the session without a null check.
        if (getMainCloud().isLoggedIn()) {
            variables.putAll(getTemplateVariablesForUserSession());
        }

        variables.putAll(getTemplateVariablesForCurrentDate());

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForCurrentDate()
    {
        HashMap<String, String> variables = new HashMap<>();
        Calendar calendar = Calendar.getInstance();

        String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        variables.put("YEAR",       String.valueOf(calendar.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, so 1 is added; January gives "1".
        variables.put("MONTH",      String.valueOf(calendar.get(Calendar.MONTH) + 1));
        variables.put("DAY",        String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        // Calendar.HOUR is the 12-hour field (0–11), and no AM/PM variable is provided.
        variables.put("HOUR",       String.valueOf(calendar.get(Calendar.HOUR)));
        variables.put("MINUTE",     String.valueOf(calendar.get(Calendar.MINUTE)));
        variables.put("SECOND",     String.valueOf(calendar.get(Calendar.SECOND)));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array
        // from "SUN".
        variables.put("WEEKDAY",    weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        // This is milliseconds since the epoch, not seconds.
        variables.put("TIMESTAMP",  String.valueOf((new Date()).getTime()));

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit)
    {
        HashMap<String, String> variables = new HashMap<>();

        if (displayUnit.getDataDict() != null) {
            for (String key : displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);
                // Only String values are copied; numbers, lists and other values are dropped.
                if (value instanceof String) {
                    variables.put(key, (String)value);
                }
            }
        }
        // This is set after the data loop, so it overrides any "DISPLAY_UNIT" key in the data
        // dictionary.
        variables.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForUserSession()
    {
        HashMap<String, String> variables = new HashMap<>();

        CloudSession session = getMainCloud().getSession();
        UserInfo userInfo = getMainCloud().getUserInfo();

        variables.put("USER.CHANNEL", session.getChannel());
        variables.put("USER.ID", session.getUserID());
        // External id, name and email are optional and are left out of the map rather than stored
        // as null.
        if (session.getExternalID() != null) {
            variables.put("USER.EXTERNAL_ID", session.getExternalID());
        }
        if (userInfo != null ) {
            if (userInfo.getName() != null) {
                variables.put("USER.NAME", userInfo.getName());
            }
            if (userInfo.getEmail() != null) {
                variables.put("USER.EMAIL", userInfo.getEmail());
            }
        }

        return variables;
    }

    public ArrayList<Object> getTimeLabelsForSource(String source)
    {
        return getObjectForKeyWithTimeSource("timeLabel", source);
    }

    public ArrayList<Object> getTimeProgressViewsForSource(String source)
    {
        return getObjectForKeyWithTimeSource("timeProgressView", source);
    }

    protected String getTitleForStats()
    {
        // The result is empty rather than null when no display unit is set.
        return (mDisplayUnit != null) ? mDisplayUnit.getIdentifier() : "";
    }

    public StoreBaseView getTopmostContentView()
    {
        if (mDelegate != null) {
            return mDelegate.getTopmostContentViewForStoreView(this);
        } else {
            return null;
        }
    }

    public StoreBaseView getTopmostStoreView()
    {
        if (mDelegate != null) {
            return mDelegate.getTopmostStoreViewForStoreView(this);
        } else {
            return null;
        }
    }

    public ArrayList<Object> getUpdateButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("updateButton", itemIdentifier);
    }

    public SharedPreferences getUserDefaults()
    {
        return mDelegate.getUserDefaultsForStoreView(this);
    }

    public UserSettings getUserSettings()
    {
        return mDelegate.getUserSettingsForStoreView(this);
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView)
    {
        return null;
    }

    public WishList getWishList()
    {
        return mDelegate.getWishListForStoreView(this);
    }

    public ArrayList<Object> getWishlistButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("wishlistButton", itemIdentifier);
    }

    //------------------------------------------------------------
    @Override
    public boolean handleBackPressed()
    {
        // The first child that consumes the back press stops the search, so earlier views in
        // mStoreViews take priority.
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.handleBackPressed()) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------
    protected void handleDownloadingTimer()
    {
        updateDownloadingViews();
    }

    public boolean hasValidContents()
    {
        return false;
    }

    protected boolean hidesWhenSelectedForButton(PapyrusButton button)
    {
        // A button hides on selection if it is flagged to, or if it hides when disabled and is
        // also disabled on selection.
        if (button.boolValueForProperty("hides-when-selected", false)) {
            return true;
        } else if (button.boolValueForProperty("hides-when-disabled", false)) {
            return button.boolValueForProperty("disable-when-selected", false);
        }
        return false;
    }
}
