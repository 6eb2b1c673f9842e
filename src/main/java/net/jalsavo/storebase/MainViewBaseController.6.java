package net.jalsavo.storebase;

import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver,
        UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate,
        PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {
    protected String mIdentifier;
    protected MainAppViewBaseController mMainController;
    protected ViewGroup mFullscreenView;
    protected MainCloud mMainCloud;
    protected StoreFileStorage mFileStorage;
    protected MainStore mMainStore;
    protected MainTracker mMainTracker;
    protected MainAnalytics mMainAnalytics;
    protected ReadingHistory mReadingHistory;
    protected ReadingNoteList mReadingNotes;
    protected ReadingSeries mReadingSeries;
    protected RecentBookList mRecentBooks;
    protected PackageStorage mPackageStorage;
    protected PlaylistStorage mPlaylistStorage;
    /**
     * Kept in presentation order; the last element is treated as the topmost popup.
     */
    protected ArrayList<SubViewController> mPopupControllers;
    protected BKScriptRuntime mScriptRuntime;
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;

    /**
     * When "catalog" is omitted, the store's default catalog is used.
     */
    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params) {
        String catalogIdentifier = params.valueForProperty("catalog");
        String unitIdentifier = params.valueForProperty("display-unit");

        StoreCatalog defaultCatalog = mMainStore.getDefaultCatalog();
        StoreCatalog catalog = ((catalogIdentifier != null) ? mMainStore.getCatalogForIdentifier(catalogIdentifier) : defaultCatalog);
        DisplayUnit displayUnit = catalog.getDisplayUnitForIdentifier(unitIdentifier);

        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points, StoreCatalog catalog) {
        DisplayUnit unit = catalog.getDisplayUnitForPromoOfPoints(points);

        return (unit != null) ? unit : null;
    }

    /**
     * Series-level purchase units take precedence over the item-level unit. Series are tried in
     * the item's order, the first one with a unit wins, and unknown series are skipped.
     */
    protected DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item, StoreCatalog catalog) {
        ArrayList<String> seriesIdentifiers = BKArrayList.safeArray(item.getSeries());

        for (String identifier : seriesIdentifiers) {
            StoreSeries series = mMainStore.getSeriesForIdentifier(identifier);
            if (series != null) {
                DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfSeries(series);
                if (unit != null) {
                    return unit;
                }
            }
        }

        DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfItem(item);

        return (unit != null) ? unit : null;
    }

    protected DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points, StoreCatalog catalog) {
        DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfPoints(points);

        return (unit != null) ? unit : null;
    }

    /**
     * The sub-view unit is looked up in the "MainApp" catalog. Its "catalog" key redirects to the
     * catalog that holds the real unit, chosen by "subcatalog" or "__MAIN__". A missing or empty
     * "catalog" key gives null even when the MainApp unit exists.
     */
    public DisplayUnit getDisplayUnitForSubView(String identifier) {
        StoreCatalog defaultCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit defaultUnit = defaultCatalog.getDisplayUnitForSubView(identifier);

        if (defaultUnit != null) {
            String catalogIdentifier = BKHashMap.getStringForKey(defaultUnit.getDataDict(), "catalog");

            if (catalogIdentifier != null && catalogIdentifier.length() > 0) {
                StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
                String subcatalogIdentifier = BKHashMap.getStringForKey(defaultUnit.getDataDict(), "subcatalog");
                DisplayUnit unit;

                if (subcatalogIdentifier != null && subcatalogIdentifier.length() > 0) {
                    unit = catalog.getDisplayUnitForSubcatalog(subcatalogIdentifier);
                } else {
                    unit = catalog.getDisplayUnitForSubcatalog("__MAIN__");
                }

                return unit;
            }
        }

        return null;
    }

    /**
     * Returns null when a local purchase never ends: either a subscription or a purchase with no
     * expiry. Otherwise the later of the local and cloud expiry wins. With no local purchase, the
     * cloud expiry is used. With neither, the result is the epoch instant, which lies before any
     * current date, so null and the epoch mean different things.
     */
    public Date getExpiredDateForItem(StoreItem item, StoreProduct product) {
        PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        if (purchaseInfo != null) {
            if (product.isSubscription()) {
                return null;
            } else {
                if (purchaseInfo.getExpiredDate() == null) {
                    return null;
                } else if (cloudItem != null && cloudItem.getExpiredDate() != null && cloudItem.getExpiredDate().after(purchaseInfo.getExpiredDate())) {
                    return cloudItem.getExpiredDate();
                } else {
                    return purchaseInfo.getExpiredDate();
                }
            }
        }

        if (cloudItem != null) {
            return cloudItem.getExpiredDate();
        }

        return new Date(0);
    }

    /**
     * An explicit "path" wins over "filename". A filename is joined to the catalog base path, and
     * with neither the result is null.
     */
    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String path = params.valueForProperty("path");
        if (path != null) {
            return path;
        }

        String filename = params.valueForProperty("filename");
        if (filename != null) {
            String basePath = getBasePathForCatalogWithParams(catalog, params);
            return BKString.getStringByAppendingPathComponent(basePath, filename);
        }

        return null;
    }

    public StoreFileStorage getFileStorage() {
        return mFileStorage;
    }

    public ViewGroup getFullscreenView() {
        return mFullscreenView;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * "invoice-type" defaults to "", so the equals calls cannot see null. An unknown type or a
     * missing identifier gives null.
     */
    protected PaymentInvoice getInvoiceForParams(PapyrusActionParams params) {
        String type = params.valueForProperty("invoice-type", "");

        if (type.equals("points")) {
            String identifier = params.valueForProperty("points");
            if (identifier != null) {
                int totalAmount = params.intValueForProperty("total-amount", 0);
                int amount = params.intValueForProperty("amount", 0);
                String product = params.valueForProperty("product");
                Date refillDate = params.dateForProperty("refill-date");

                PointsInfo pointsInfo = new PointsInfo(identifier);
                pointsInfo.setTotalAmount(totalAmount);
                // A new points invoice always starts with nothing used. Total and amount default
                // to 0 when absent.
                pointsInfo.setAmountUsed(0L);
                pointsInfo.setProduct((product != null) ? product : null);
                pointsInfo.setRefillDate((refillDate != null) ? refillDate : null);

                PointsInvoice pointsInvoice = new PointsInvoice(identifier, amount, pointsInfo);
                return pointsInvoice;
            }
        } else if (type.equals("product")) {
            String identifier = params.valueForProperty("product");
            if (identifier != null) {
                // Absent product fields fall back to fixed values. The purchase date becomes the
                // current time, and the expiry stays null.
                String receipt = params.valueForProperty("receipt", "__NO_RECEIPT__");
                String purchaseType = params.valueForProperty("purchase-type", "normal");
                String store = params.valueForProperty("store", "jalsavo");
                Date purchaseDate = params.dateForProperty("purchase-date");
                Date expiredDate = params.dateForProperty("expired-date");

                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, purchaseType, store, "local");
                purchaseInfo.setPurchaseDate((purchaseDate != null) ? purchaseDate : new Date());
                purchaseInfo.setExpiredDate((expiredDate != null) ? expiredDate : null);

                ProductInvoice productInvoice = new ProductInvoice(identifier, purchaseInfo);
                return productInvoice;
            }
        }

        return null;
    }

    public MainAnalytics getMainAnalytics() {
        return mMainAnalytics;
    }

    public MainCloud getMainCloud() {
        return mMainCloud;
    }

    /**
     * An item is returned only when exactly one main item was collected. Two invoices whose
     * products share the same main item still count as two and give null. Unknown products and
     * products without a main item are ignored.
     */
    protected StoreItem getMainItemForInvoices(ArrayList<ProductInvoice> invoices) {
        ArrayList<String> itemsOfProducts = new ArrayList<String>();

        for (ProductInvoice invoice : invoices) {
            StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
            if (product != null) {
                if (product.hasMainItem()) {
                    itemsOfProducts.add(product.getMainItem());
                }
            }
        }

        if (itemsOfProducts.size() == 1) {
            StoreItem item = mMainStore.getItemForIdentifier(itemsOfProducts.get(0));
            return item;
        }

        return null;
    }

    public MainStore getMainStore() {
        return mMainStore;
    }

    public MainTracker getMainTracker() {
        return mMainTracker;
    }

    /**
     * One relay server is kept per base path. A server is cached only after start() succeeds, so a
     * failed start returns null and is retried on the next call.
     */
    protected PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        PapyrusMediaRelayServer mediaRelayServer = mMediaRelayServers.get(basePath);

        if (mediaRelayServer == null) {
            mediaRelayServer = new PapyrusMediaRelayServer(basePath, null);
            if (mediaRelayServer.start()) {
                mMediaRelayServers.put(basePath, mediaRelayServer);
            } else {
                mediaRelayServer = null;
            }
        }

        return mediaRelayServer;
    }

    /**
     * An empty or missing "navibar-title" falls back to "title".
     */
    public String getNavibarTitleForSubView(String identifier) {
        DisplayUnit defaultUnit = getDisplayUnitForSubView(identifier);
        if (defaultUnit != null) {
            String navibarTitle = BKHashMap.getStringForKey(defaultUnit.getDataDict(), "navibar-title");
            if (navibarTitle == null || navibarTitle.length() == 0) {
                navibarTitle = BKHashMap.getStringForKey(defaultUnit.getDataDict(), "title");
            }

            return navibarTitle;
        }

        return null;
    }

    protected Date getNextWeekday(String weekday, Calendar cal) {
        return null;
    }

    protected ArrayList<NotificationDate> getNotificationDatesForParams(PapyrusActionParams params) {
        ArrayList<String> weekdays = params.valuesForProperty("weekdays");
        ArrayList<String> times = params.valuesForProperty("times");
        if (weekdays != null && times != null) {
            ArrayList<NotificationDate> dates = new ArrayList<NotificationDate>();

            return dates;
        }

        return null;
    }

    /**
     * The sub view's "orientations" are used only when non-empty; otherwise the MainApp catalog's
     * list applies.
     */
    protected ArrayList<String> getOrientationForSubView(String identifier) {
        StoreCatalog defaultCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit defaultUnit = getDisplayUnitForSubView(identifier);

        if (defaultUnit != null) {
            ArrayList<String> orientations = BKHashMap.getValuesForKey(defaultUnit.getDataDict(), "orientations");
            if (orientations != null && orientations.size() > 0) {
                return orientations;
            }
        }

        return defaultCatalog.getOrientations();
    }

    /**
     * Matching is exact and case-sensitive; null or any other value gives NOORDER.
     */
    protected PackageSortRule.PackageSortOrder getPackageSortOrderForValue(String orderValue) {
        if (orderValue != null && orderValue.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        } else if (orderValue != null && orderValue.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        } else if (orderValue != null && orderValue.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }

        return PackageSortRule.PackageSortOrder.NOORDER;
    }

    protected PackageSortRule getPackageSortRuleForChannel(String channel, PapyrusActionParams params) {
        PackageSortRule rule = new PackageSortRule();

        PackageSortRule.PackageSortType type = getPackageSortTypeForValue(params.valueForProperty("sortkey"));
        PackageSortRule.PackageSortOrder order = getPackageSortOrderForValue(params.valueForProperty("sortorder"));

        rule.sortType = type;
        rule.sortOrder = order;

        return rule;
    }

    /**
     * Matching is exact and case-sensitive; null or any other value sorts by TITLE.
     */
    protected PackageSortRule.PackageSortType getPackageSortTypeForValue(String sortValue) {
        if (sortValue != null && sortValue.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        } else if (sortValue != null && sortValue.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }

        return PackageSortRule.PackageSortType.TITLE;
    }

    public PackageStorage getPackageStorage() {
        return mPackageStorage;
    }

    /**
     * Article "a1" maps to <cache>/Downloads/a1.bxp.
     */
    protected String getPathForDownloadArticle(PapyrusArticle article) {
        String path = BaseKit.getPathForCacheDirectory();
        path = BKString.getStringByAppendingPathComponent(path, "Downloads");

        String basename = String.format("%s.bxp", article.getIdentifier());
        path = BKString.getStringByAppendingPathComponent(path, basename);

        return path;
    }

    /**
     * rootPath must not be null. "catalog.books@resource" selects catalog "books" (group 2) and
     * the resource suffix (group 4). "catalog@data" keeps the default catalog and, because the
     * suffix is not "resource", yields its data path. Any value other than a catalog form,
     * "library" or "cache" maps to the documents directory.
     */
    protected String getPathForRootPath(String rootPath, StoreCatalog defaultCatalog) {
        if (rootPath.startsWith("catalog")) {
            StoreCatalog catalog = defaultCatalog;

            Matcher matcher = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            if (matcher != null && matcher.group(2) != null) {
                String identifier = matcher.group(2);
                if (identifier.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(identifier);
                }
            }

            if (matcher != null && matcher.group(4) != null && matcher.group(4).equals("resource")) {
                String rootDir;

                // Embedded catalogs keep their resources under the asset path, not the resource
                // path.
                if (catalog.isEmbeded()) {
                    rootDir = catalog.getAssetPath();
                } else {
                    rootDir = catalog.getResourcePath();
                }
                return rootDir;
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

    public PlaylistStorage getPlaylistStorage() {
        return mPlaylistStorage;
    }

    /**
     * "a, b,,c " yields ["a", "b", "c"]; blank pieces are dropped. A missing key gives null, which
     * differs from an empty list.
     */
    protected ArrayList<String> getPointsIdentifiersForDisplayUnit(DisplayUnit displayUnit) {
        String points = BKHashMap.getStringForKey(displayUnit.getDataDict(), "points");
        if (points != null) {
            ArrayList<String> identifiers = new ArrayList<String>();

            ArrayList<String> parts = BKString.getComponentsSeparatedByString(points, ",");
            for (String part : parts) {
                String piece = BKString.getStringByTrimmingWhitespaces(part);
                if (piece.length() > 0) {
                    identifiers.add(piece);
                }
            }

            return identifiers;
        }

        return null;
    }

    /**
     * When "points" is given, only identifiers the store resolves are kept, so the list may be
     * empty. When it is absent, the result is the default points alone, or null if there is none.
     */
    protected ArrayList<StorePoints> getPointsListForParams(PapyrusActionParams params) {
        ArrayList<String> pointsIdentifiers = params.valuesForProperty("points");
        if (pointsIdentifiers != null) {
            ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();

            for (String identifier : pointsIdentifiers) {
                StorePoints points = mMainStore.getPointsForIdentifier(identifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }

            return pointsList;
        } else {
            if (mMainStore.getDefaultPoints() != null) {
                return BKArrayList.getArrayWithObjects(new StorePoints[]{mMainStore.getDefaultPoints()});
            }
        }

        return null;
    }

    /**
     * A points type is reported only when points can be used for the product that contains this
     * book's item.
     */
    @Override
    public String getPointsTypeForBookViewController(PapyrusBookViewController bookViewController) {
        StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        if (item != null) {
            StoreProduct product = mMainStore.getProductForPointsContainsItem(item);
            if (product != null) {
                return (mMainStore.isPointsAvailableForProduct(product)) ? product.getPointsType() : null;
            }
        }

        return null;
    }

    /**
     * The most recently added popup overrides the current sub view. After that comes the main
     * controller, and finally Default.
     */
    @Override
    public BKViewController.BKStatusBarStyle getPreferredStatusBarStyle() {
        SubViewController subViewController = getCurrentSubViewController();

        if (mPopupControllers.size() > 0) {
            subViewController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
        }

        if (subViewController == null) {
            subViewController = mMainController;
        }

        if (subViewController != null) {
            return subViewController.getPreferredStatusBarStyle();
        }

        return BKViewController.BKStatusBarStyle.Default;
    }

    /**
     * The cast throws ClassCastException if another controller type is presented; a null
     * controller passes through.
     */
    protected PapyrusArticleViewController getPresentedArticleViewController() {
        return (PapyrusArticleViewController) getPresentedViewController();
    }

    /**
     * The cast throws ClassCastException if another controller type is presented; a null
     * controller passes through.
     */
    protected PapyrusBookViewController getPresentedBookViewController() {
        return (PapyrusBookViewController) getPresentedViewController();
    }

    /**
     * "pricing-product" takes precedence over "product". The points list and display-unit data are
     * set on the object returned by the store, so they replace any earlier values on it.
     */
    protected PricingProduct getPricingProductForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("pricing-product");
        if (identifier == null) {
            identifier = params.valueForProperty("product");
        }

        if (identifier != null) {
            PricingProduct pricingProduct = mMainStore.getPricingProductForQualifiedIdentifier(identifier);
            ArrayList<StorePoints> pointsList = getPointsListForParams(params);
            DisplayUnit displayUnit = getDisplayUnitForParams(params);

            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }

            if (pricingProduct != null && displayUnit != null) {
                pricingProduct.setAdditional(displayUnit.getDataDict());
            }

            return pricingProduct;
        }

        return null;
    }

    /**
     * The later of the local and cloud purchase dates wins. With no local purchase, the cloud date
     * is used, and with neither the result is null.
     */
    public Date getPurchaseDateForItem(StoreItem item, StoreProduct product) {
        PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        if (purchaseInfo != null) {
            if (cloudItem != null && cloudItem.getPurchaseDate() != null && cloudItem.getPurchaseDate().after(purchaseInfo.getPurchaseDate())) {
                return cloudItem.getPurchaseDate();
            }

            return purchaseInfo.getPurchaseDate();
        }

        if (cloudItem != null) {
            return cloudItem.getPurchaseDate();
        }

        return null;
    }

    /**
     * An unexpired cloud entry normally decides the product. The local purchase is kept only when
     * it was not paid with points and either has no expiry or outlasts the cloud expiry. If the
     * cloud entry is missing or expired, the local product is returned, which may be null.
     */
    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreProduct product = mMainStore.getPurchasedProductContainsItem(item);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        if (cloudItem != null && !cloudItem.expired()) {
            if (product != null) {
                PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
                if (!purchaseInfo.usesPoints()) {
                    if (purchaseInfo.getExpiredDate() == null) {
                        return product;
                    } else if (cloudItem.getExpiredDate() != null && cloudItem.getExpiredDate().before(purchaseInfo.getExpiredDate())) {
                        return product;
                    }
                }
            }

            return mMainStore.getProductForIdentifier(cloudItem.getProduct());
        }

        return product;
    }

    public ReadingHistory getReadingHistory() {
        return mReadingHistory;
    }

    public ReadingNoteList getReadingNotes() {
        return mReadingNotes;
    }

    public ReadingSeries getReadingSeries() {
        return mReadingSeries;
    }

    public RecentBookList getRecentBooks() {
        return mRecentBooks;
    }

    protected StoreProduct getRewardProductForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("reward-product");
        if (identifier != null && identifier.length() > 0) {
            return mMainStore.getProductForIdentifier(identifier);
        }

        return null;
    }

    /**
     * While a controller is presented, its root view is used in place of this controller's own.
     */
    @Override
    public ViewGroup getRootView() {
        if (getPresentedViewController() != null) {
            if (getPresentedViewController() instanceof BKViewController) {
                return ((BKViewController) getPresentedViewController()).getRootView();
            } else {
                return getPresentedViewController().getView();
            }
        }

        return super.getRootView();
    }

    public BKScriptRuntime getScriptRuntime() {
        return mScriptRuntime;
    }

    /**
     * Only the exact value "LightContent" changes the style; anything else stays Default.
     */
    public BKViewController.BKStatusBarStyle getStatusBarStyleForSubView(String identifier) {
        BKViewController.BKStatusBarStyle style = BKViewController.BKStatusBarStyle.Default;

        DisplayUnit unit = getDisplayUnitForSubView(identifier);
        if (unit != null) {
            if (BKHashMap.getStringForKey(unit.getDataDict(), "statusbar-style", "Default").equals("LightContent")) {
                style = BKViewController.BKStatusBarStyle.LightContent;
            }
        }

        return style;
    }

}
