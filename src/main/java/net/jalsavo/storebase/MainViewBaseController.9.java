package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Observes the store, cloud, tracker, article and ad services and acts as delegate for storages,
 * payment and book views. performActionWithParams dispatches the actions described below.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver
                                                                           , MainCloud.CloudObserver
                                                                           , MainTracker.TrackerObserver
                                                                           , ArticleStore.StoreObserver
                                                                           , UnityAdsStore.UnityAdsObserver
                                                                           , AdColonyStore.AdColonyObserver
                                                                           , VungleStore.VungleStoreObserver
                                                                           , MyBooksStorage.Delegate
                                                                           , StoreFileStorage.Delegate
                                                                           , UserSuggestHelper.Delegate
                                                                           , JalsavoIabHelper.Delegate
                                                                           , PaymentViewBaseController.Delegate
                                                                           , AdultViewBaseController.Delegate
                                                                           , PapyrusBookViewController.Delegate
                                                                           , PapyrusContentsView.Delegate
                                                                           , PapyrusMarksView.Delegate
{
    protected MainStore mMainStore;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected StoreFileStorage mFileStorage;
    protected PackageStorage mPackageStorage;
    protected ArticleStore mArticleStore;
    protected WishList mWishList;

    protected String mIdentifier;
    // Set when a "restore" action starts.
    protected boolean mRestoringPurchases;
    protected boolean mIgnoreLocationWhenOpen;
    // Holds the "ignore-adding-items" value of the last purchase, restore, event, coupon, token or
    // invoice request.
    protected boolean mIgnoreAddingItems;
    // These describe what to open after an immediate download started by "purchase", "preview" or
    // "open". They are assigned in the same call that schedules the download.
    protected MyBooksItem mItemToOpen;
    protected String mEpisodeToOpen;
    protected StoreFile mFileToOpen;
    protected String mFormatToOpen;
    protected StoreFile mFileForPackage;
    // "cancel" checks these four in order and cancels only the first non-null one.
    protected MyBooksItem mDownloadingItem;
    protected StoreFile mDownloadingFile;
    protected ArrayList<StoreCatalog> mDownloadingCatalogs;
    protected PapyrusArticle mDownloadingArticle;
    // Put back as the storage delegates when "cancel" stops an item or file download.
    protected StoreFileStorage.Delegate mLastFileStorageDelegate;
    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    // Params of a "link" action waiting on prompt 1010.
    protected PapyrusActionParams mParamsToPrompt;
    // Must not be null, because "subview-back" calls size() on it. Popups are dismissed only when
    // it is non-empty.
    protected ArrayList<SubViewController> mPopupControllers;

    /*
     * description for params
     * - purchase
     *    product: (string) productId
     *    products: (array) productIdList
     *    purchase-popup: (string) popupId
     *    purchase-popup-params: (map) params for popup view
     *    allows-expiry: (boolean: YES)
     *    store: (string: "jalsavo")
     *    points: (string) points
     * - preview
     *    product: (string) productId
     *    item: (string) itemId
     * - open
     *    item: (string) itemId
     *    filename: (string)
     *    url: (string)
     *    format: (string: "bxp")
     * - update
     *    item: (string) itemId
     * - download
     *    item: (string) itemId
     *    filename: (string)
     *    url: (string)
     *    freezes: (boolean: NO)
     * - import
     *    format: (string: "bxp") bxp | jam
     * - export
     *    format: (string: "url") url | jam
     * - event
     *    event: (string) eventId
     * - wishlist
     *    item: (string) item
     * - notification
     *    notification: (string) notificationId
     * - notification-cancel
     *    notification: (string) notificationId
     * - app
     *    app: (string) packageId
     *    channel: (string) channelId
     *    url: (string)
     * - ad
     *    ad: (string) advertisementId
     * - link
     *    url: (string)
     * - article
     *    article: (string) articleId
     * - contents
     * - marks
     */

    public void performActionWithParams(String action, final PapyrusActionParams params, final StoreCatalog catalog) {
        // Actions are matched by exact string in this chain. An unknown action does nothing, and
        // action must not be null because equals is called on it. Done actions and scripts are
        // registered with the schedule calls and fired by the perform calls, either in the same
        // call or later.
        if (action.equals("subview")) {
            String subview = params.valueForProperty("subview");
            if (subview != null) {
                // Subviews default to "embed". Only "popup" presents one; any other target embeds.
                String target = params.valueForProperty("target", "embed");
                if (target.equals("popup")) {
                    presentSubView(subview);
                } else {
                    setSubView(subview);
                }
            }
        }
        else if (action.equals("subview-back")) {
            // Dismisses only while a popup is showing.
            if (mPopupControllers.size() > 0)
                dismissPopupViewController();
        }
        else if (action.equals("purchase")) {
            String productId = params.valueForProperty("product");
            if (productId != null) {
                // The single-product path queries even when offline, passing the current
                // reachability as the flag. The network is required only right before buying.
                queryProductForIdentifier(productId, BKNetwork.isNetworkReachable(), new RunBlock() {
                    public void run(Object result) {
                        StoreProduct product = (StoreProduct)result;
                        // A reward product from the params replaces the queried product for the
                        // ownership check; with none, the queried product is used. The eager
                        // purchase branch further down still checks preconditions for, and buys,
                        // the queried product.
                        StoreProduct productToPurchase = getRewardProductForParams(params);
                        if (productToPurchase == null)
                            productToPurchase = product;
                        boolean allowsExpiry = params.boolValueForProperty("allows-expiry", true);
                        final boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                        boolean shouldPurchase = true;
                        // Consumables and subscriptions always take the purchase path. Other
                        // products are bought only if their items are not already among the
                        // purchased products; "allows-expiry" (default YES) is passed to that
                        // check.
                        if (!productToPurchase.consumable() && !productToPurchase.isSubscription()) {
                            shouldPurchase = !containsItemsForProductInPurchasedProducts(productToPurchase, allowsExpiry);
                            // When the queried product is consumable but the product to buy is
                            // not, an existing purchase of the latter also blocks buying it again.
                            if (product.consumable()) {
                                if (isProductPurchased(productToPurchase))
                                    shouldPurchase = false;
                            }
                        }
                        // Already owned: the product's items are restored instead of bought, then
                        // the main item is opened or downloaded. A product without a main item is
                        // only restored.
                        if (shouldPurchase == false) {
                            // productToPurchase is reassigned above, so it is not effectively
                            // final and the callbacks cannot capture it. This final copy exists
                            // for that capture.
                            final StoreProduct productToItemsInPurchasedProducts = productToPurchase;
                            queryItemListForIdentifiers((ArrayList<String>)BKArrayList.safeArray(productToPurchase.getItems())
                                                        , false
                                                        , new RunBlock() {
                                                            public void run(Object result) {
                                                                final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)result;
                                                                querySeriesListForItems(itemList, new RunBlock() {
                                                                    public void run(Object result) {
                                                                        restoreItems(itemList, ignoreAddingItems, null);

                                                                        if (productToItemsInPurchasedProducts.hasMainItem()) {
                                                                            StoreItem item = mMainStore.getItemForIdentifier(productToItemsInPurchasedProducts.getMainItem());
                                                                            StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
                                                                            final MyBooksItem mainItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                                                            final String episode = params.valueForProperty("episode");
                                                                            // The book opens now if it is already downloaded. It
                                                                            // is downloaded at once under a freeze if the
                                                                            // purchased product is instant. Otherwise the item
                                                                            // goes through the download queue.
                                                                            if (purchasedProduct.instantItem() || mainItem.hasValidBook()) {
                                                                                // An expired item stops here with an alert, even
                                                                                // when its book is on the device.
                                                                                if (mainItem.expired()) {
                                                                                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                                                                                    alertMessage(message);
                                                                                    return;
                                                                                }
                                                                                if (mainItem.hasValidBook()) {
                                                                                    openBookForItem(mainItem, episode, false);
                                                                                } else {
                                                                                    if (BKNetwork.isNetworkReachable()) {
                                                                                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중...");
                                                                                        freezeWithProgressMessage(message);
                                                                                        // The download runs in a block delayed by 10 through
                                                                                        // performBlockAfterDelay, so it starts after the
                                                                                        // freeze message has been set up.
                                                                                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                                                                                            public void run() {
                                                                                                downloadItemImmediately(mainItem);
                                                                                            }
                                                                                        });
                                                                                        // Assigned in this same call, before the delayed
                                                                                        // block runs, so they already name the book and
                                                                                        // episode to open when the download begins.
                                                                                        mItemToOpen = mainItem;
                                                                                        mEpisodeToOpen = episode;
                                                                                        mIgnoreLocationWhenOpen = false;
                                                                                    } else {
                                                                                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                                                        alertMessage(message);
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                // An item already in the download queue offers to
                                                                                // cancel instead of being queued a second time.
                                                                                if (mBooksStorage.containsItemInDownloadQueue(mainItem)) {
                                                                                    promptToCancelDownloadingItem(mainItem);
                                                                                } else {
                                                                                    scheduleDownloadingItem(mainItem);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                        } else {
                            // eager purchase
                            String popupId = params.valueForProperty("purchase-popup");
                            // A purchase popup takes precedence. Nothing is bought here, and
                            // neither preconditions nor the network are checked.
                            if (popupId != null) {
                                HashMap<String, Object> popupParams = (HashMap<String, Object>)params.paramsForProperty("purchase-popup-params");
                                presentPopupViewForIdentfier(popupId, catalog, popupParams);
                            } else {
                                // Preconditions are checked before reachability, so guidance is
                                // shown even offline.
                                if (satisfiesPreconditionsForProduct(product) == false) {
                                    guideToSatisfyPreconditionsForProduct(product, params);
                                } else {
                                    if (BKNetwork.isNetworkReachable() == false) {
                                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                        alertMessage(message);
                                    } else {
                                        PricingProduct pricingProduct = getPricingProductForParams(params);
                                        purchaseProduct(product, pricingProduct);
                                        // The done action and script are only scheduled here, not
                                        // performed in this call. mIgnoreAddingItems keeps this
                                        // request's "ignore-adding-items" value after the call
                                        // returns.
                                        scheduleActionWhenDoneWithParams(params);
                                        scheduleScriptWhenDoneWithParams(params);
                                        mIgnoreAddingItems = ignoreAddingItems;
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                // "products" is read only when "product" is absent.
                final ArrayList<String> productList = params.valuesForProperty("products");
                if (productList != null) {
                    final String popupId = params.valueForProperty("purchase-popup");
                    if (popupId != null) {
                        HashMap<String, Object> popupParams = (HashMap<String, Object>)params.paramsForProperty("purchase-popup-params");
                        presentPopupViewForIdentfier(popupId, catalog, popupParams);
                    } else {
                        // Unlike the single-product path, the list path needs the network before
                        // it even queries the products.
                        if (BKNetwork.isNetworkReachable()) {
                            queryProductListForIdentifiers(productList, true, new RunBlock() {
                                public void run(Object result) {
                                    ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)result;
                                    String storeId = params.valueForProperty("store", "jalsavo");
                                    String pointsId = params.valueForProperty("points");
                                    // A missing or unknown points id falls back to the default
                                    // points.
                                    StorePoints points = (pointsId != null) ? mMainStore.getPointsForIdentifier(pointsId) : null;
                                    points = (points != null) ? points : mMainStore.getDefaultPoints();
                                    boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                    // One product failing its preconditions cancels the whole
                                    // list. Guidance is shown for the first such product only, and
                                    // nothing is bought or scheduled.
                                    for (StoreProduct product : products) {
                                        if (satisfiesPreconditionsForProduct(product) == false) {
                                            guideToSatisfyPreconditionsForProduct(product, params);
                                            return;
                                        }
                                    }
                                    purchaseProductList(products, storeId, points);
                                    scheduleActionWhenDoneWithParams(params);
                                    scheduleScriptWhenDoneWithParams(params);
                                    mIgnoreAddingItems = ignoreAddingItems;
                                }
                            });
                        } else {
                            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
                        }
                    }
                }
            }
        }
        else if (action.equals("preview")) {
            String productId = params.valueForProperty("product");
            if (productId != null) {
                queryProductForIdentifier(productId, false, new RunBlock() {
                    public void run(Object result) {
                        StoreProduct product = (StoreProduct)result;
                        // An unknown product ends the preview silently.
                        if (product == null)
                            return;
                        queryItemListForIdentifiers((ArrayList<String>)BKArrayList.safeArray(product.getItems()), false, new RunBlock() {
                            public void run(Object result) {
                                final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)result;
                                querySeriesListForItems(itemList, new RunBlock() {
                                    public void run(Object result) {
                                        boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                        previewItems(itemList, ignoreAddingItems, null);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                final String itemId = params.valueForProperty("item");
                if (itemId != null) {
                    queryItemForIdentifier(itemId, false, new RunBlock() {
                        public void run(Object result) {
                            final StoreItem item = (StoreItem)result;
                            querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new RunBlock() {
                                public void run(Object result) {
                                    final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                    String episode = params.valueForProperty("episode");
                                    boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                    // The item is previewed first, then its book is opened or
                                    // downloaded at once. Unlike "open", there is no expiry check
                                    // here, and location is never ignored.
                                    previewItems(BKArrayList.getArrayWithObjects(item), ignoreAddingItems, null);
                                    if (booksItem.hasValidBook()) {
                                        openBookForItem(booksItem, episode, false);
                                    } else {
                                        if (BKNetwork.isNetworkReachable()) {
                                            String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                                            freezeWithProgressMessage(message);
                                            BaseKit.performBlockAfterDelay(10, new Runnable() {
                                                public void run() {
                                                    downloadItemImmediately(booksItem);
                                                }
                                            });
                                            mItemToOpen = booksItem;
                                            mEpisodeToOpen = episode;
                                            mIgnoreLocationWhenOpen = false;
                                        } else {
                                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                            alertMessage(message);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
        else if (action.equals("open")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                queryItemForIdentifier(identifier, false, new RunBlock() {
                    public void run(Object result) {
                        StoreItem item = (StoreItem)result;
                        // An unknown item ends the action silently.
                        if (item == null)
                            return;
                        querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new RunBlock() {
                            public void run(Object result) {
                                StoreProduct product = mMainStore.getProductForItem(item);
                                MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                String episode = params.valueForProperty("episode");
                                boolean ignoreLocation = params.boolValueForProperty("ignore-location", false);
                                boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                // Same restore rule as "download". A consumable with a main item
                                // is always restored. A consumable without one is restored only
                                // when it is not among the purchased products. Other products are
                                // never restored here.
                                boolean shouldRestore = false;
                                if (product.consumable()) {
                                    if (product.hasMainItem()) {
                                        shouldRestore = true;
                                    } else {
                                        ArrayList<StoreProduct> purchasedProducts = mMainStore.getItemsForPurchasedProducts();
                                        if (!mMainStore.containsProductInArray(product, purchasedProducts))
                                            shouldRestore = true;
                                    }
                                }
                                if (shouldRestore) {
                                    restoreItems(BKArrayList.getArrayWithObjects(item), ignoreAddingItems, null);
                                }
                                // Expiry is checked after any restore and before opening, so an
                                // expired item alerts even when its book is on the device.
                                if (booksItem.expired()) {
                                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                                    alertMessage(message);
                                    return;
                                }
                                if (booksItem.hasValidBook()) {
                                    openBookForItem(booksItem, episode, ignoreLocation);
                                } else {
                                    if (BKNetwork.isNetworkReachable()) {
                                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                                        freezeWithProgressMessage(message);
                                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                                            public void run() {
                                                downloadItemImmediately(booksItem);
                                            }
                                        });
                                        mItemToOpen = booksItem;
                                        mEpisodeToOpen = episode;
                                        // Unlike "purchase" and "preview", "ignore-location" from
                                        // the params is carried over to the deferred open.
                                        mIgnoreLocationWhenOpen = ignoreLocation;
                                    } else {
                                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                        alertMessage(message);
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);
                    // Files open as "bxp" unless a format is given.
                    String format = params.valueForProperty("format", "bxp");

                    // URL and needs-unzip are reassigned from these params on every request,
                    // before the validity check and any download.
                    file.setURL(params.URLForProperty("url"));
                    file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
                    if (file.isValid() == false) {
                        if (BKNetwork.isNetworkReachable()) {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                            freezeWithProgressMessage(message);
                            BaseKit.performBlockAfterDelay(10, new Runnable() {
                                public void run() {
                                    downloadFileImmediately(file);
                                }
                            });
                            // Set in the same call, before the delayed download starts.
                            mFileToOpen = file;
                            mFormatToOpen = format;
                        } else {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                            alertMessage(message);
                        }
                    } else {
                        openFileWithFormat(file, format);
                    }
                }
            }
        }
        else if (action.equals("update")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                // The MyBooks entry is fetched up front. The store query is used only to load the
                // item's series before the queue toggle.
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                queryItemForIdentifier(identifier, false, new RunBlock() {
                    public void run(Object result) {
                        StoreItem item = (StoreItem)result;
                        querySeriesListForIdentifiers((ArrayList<String>)BKArrayList.safeArray(item.getSeries())
                                                      , false
                                                      , new RunBlock() {
                                                          public void run(Object result) {
                                                              if (mBooksStorage.containsItemInDownloadQueue(booksItem)) {
                                                                  promptToCancelDownloadingItem(booksItem);
                                                              } else {
                                                                  scheduleDownloadingItem(booksItem);
                                                              }
                                                          }
                                                      });
                    }
                });
            }
        }
        else if (action.equals("download")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                queryItemForIdentifier(identifier, false, new RunBlock() {
                    public void run(Object result) {
                        StoreItem item = (StoreItem)result;
                        if (item == null)
                            return;
                        querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new RunBlock() {
                            public void run(Object result) {
                                boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                boolean shouldRestore = false;
                                StoreProduct product = mMainStore.getProductForItem(item);
                                if (product.consumable()) {
                                    if (product.hasMainItem()) {
                                        shouldRestore = true;
                                    } else {
                                        ArrayList<StoreProduct> purchasedProducts = mMainStore.getItemsForPurchasedProducts();
                                        if (!mMainStore.containsProductInArray(product, purchasedProducts))
                                            shouldRestore = true;
                                    }
                                }
                                if (shouldRestore) {
                                    restoreItems(BKArrayList.getArrayWithObjects(item), ignoreAddingItems, null);
                                }
                                // A book that is already valid is left alone: nothing is queued,
                                // downloaded or alerted.
                                if (!booksItem.hasValidBook()) {
                                    if (BKNetwork.isNetworkReachable()) {
                                        // "freezes" defaults to NO for downloads. Without it, the
                                        // item goes through the download queue instead of an
                                        // immediate download.
                                        if (params.boolValueForProperty("freezes", false)) {
                                            String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                                            freezeWithProgressMessage(message);
                                            BaseKit.performBlockAfterDelay(10, new Runnable() {
                                                public void run() {
                                                    downloadItemImmediately(booksItem);
                                                }
                                            });
                                        } else {
                                            if (mBooksStorage.containsItemInDownloadQueue(booksItem)) {
                                                promptToCancelDownloadingItem(booksItem);
                                            } else {
                                                scheduleDownloadingItem(booksItem);
                                            }
                                        }
                                    } else {
                                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                        alertMessage(message);
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                final String filename = params.valueForProperty("filename");
                if (filename != null) {
                    String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = getFileStorage().getFileForFilename(filename, basePath, catalog);
                    file.setURL(params.URLForProperty("url"));
                    file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
                    // Same rule for files. The queued branch does not check reachability.
                    if (params.boolValueForProperty("freezes", false)) {
                        if (BKNetwork.isNetworkReachable()) {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                            freezeWithProgressMessage(message);
                            BaseKit.performBlockAfterDelay(10, new Runnable() {
                                public void run() {
                                    downloadFileImmediately(file);
                                }
                            });
                        } else {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                            alertMessage(message);
                        }
                    } else {
                        if (mFileStorage.containsFileInDownloadQueue(file)) {
                            promptToCancelDownloadingFile(file);
                        } else {
                            scheduleDownloadingFile(file);
                        }
                    }
                }
            }
        }
        else if (action.equals("import")) {
            // A null path ends the import silently. A format other than "bxp" or "jam" does
            // nothing.
            String path = getFilePathForCatalogWithParams(catalog, params);
            if (path != null) {
                String format = params.valueForProperty("format", "bxp");
                if (format.equals("bxp")) {
                    importBookForItemWithZippedFile(path, new RunBlock() {
                        public void run(Object result) {
                            // Scheduling and then performing at once fires the done action and
                            // script as soon as the import handler runs, with a null result.
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(null);
                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(null);
                        }
                    });
                } else if (format.equals("jam")) {
                    importPackageWithZippedFile(path, new RunBlock() {
                        public void run(Object result) {
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(null);
                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(null);
                        }
                    });
                }
            }
        }
        else if (action.equals("export")) {
            String path = getFilePathForCatalogWithParams(catalog, params);
            if (path != null) {
                String format = params.valueForProperty("format", "url");
                if (format.equals("url")) {
                    exportURLAtPath(path, new RunBlock() {
                        public void run(Object result) {
                            Uri url = (Uri)result;
                            HashMap<String, Object> resultParams = new HashMap<String, Object>();
                            // The exported URL goes to both the done action and the done script
                            // under the key "url".
                            resultParams.put("url", url.toString());
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(resultParams);
                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(resultParams);
                        }
                    });
                } else if (format.equals("jam")) {
                    String appId = params.valueForProperty("app");
                    PapyrusPackage papyrusPackage = null;
                    // A "jam" export needs an "app" id naming a stored package. Otherwise nothing
                    // is exported and no done action is scheduled.
                    if (appId != null) {
                        papyrusPackage = getPackageStorage().getPackageForIdentifier(appId);
                    }
                    if (papyrusPackage != null) {
                        exportPackageToPath(papyrusPackage, path, new RunBlock() {
                            public void run(Object result) {
                                scheduleActionWhenDoneWithParams(params);
                                performActionWhenDoneWithResult(null);
                                scheduleScriptWhenDoneWithParams(params);
                                performScriptWhenDoneWithResult(null);
                            }
                        });
                    }
                }
            }
        }
        else if (action.equals("remove")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                // "prompts" defaults to YES. With a prompt, the done action and script are only
                // scheduled, not performed in this call. Without one, the removal happens now and
                // they fire immediately.
                if (params.boolValueForProperty("prompts", true)) {
                    promptToRemoveItem(booksItem);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                } else {
                    // The item is removed from the default bookcase.
                    removeItemsInBookcase(BKArrayList.getArrayWithObjects(booksItem), mBookcaseStorage.getDefaultBookcase());
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            } else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);
                    // Same prompt rule as for items.
                    if (params.boolValueForProperty("prompts", true)) {
                        promptToRemoveFile(file);
                        scheduleActionWhenDoneWithParams(params);
                        scheduleScriptWhenDoneWithParams(params);
                    } else {
                        removeFiles(BKArrayList.getArrayWithObjects(file));
                        scheduleActionWhenDoneWithParams(params);
                        performActionWhenDoneWithResult(null);
                        scheduleScriptWhenDoneWithParams(params);
                        performScriptWhenDoneWithResult(null);
                    }
                }
            }
        }
        else if (action.equals("discard-book")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                // Same prompt rule as "remove".
                if (params.boolValueForProperty("prompts", true)) {
                    promptToDiscardBookForItem(booksItem);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                } else {
                    discardBookForItems(BKArrayList.getArrayWithObjects(booksItem));
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
        else if (action.equals("cancel")) {
            // Only one pending operation is cancelled, checked in this order: item, file,
            // catalogs, article.
            if (mDownloadingItem != null) {
                // A queued item that is not yet downloading is only dequeued. cancelDownloading is
                // called only for the active download.
                if (mBooksStorage.isDownloadingItem(mDownloadingItem)) {
                    mBooksStorage.cancelDownloading();
                }
                mBooksStorage.removeItemInDownloadQueue(mDownloadingItem);
                // Saving after the removal keeps the cancelled item out of the persisted queue.
                mBooksStorage.saveDownloadQueue();
                // Puts back the delegate kept in mLastBooksStorageDelegate.
                mBooksStorage.setDelegate(mLastBooksStorageDelegate);
                mDownloadingItem = null;
                updateCatalogView();
                unfreeze();
            } else if (mDownloadingFile != null) {
                if (mFileStorage.isDownloadingFile(mDownloadingFile)) {
                    mFileStorage.cancelDownloading();
                }
                mFileStorage.removeFileInDownloadQueue(mDownloadingFile);
                mFileStorage.saveDownloadQueue();
                // Puts back the delegate kept in mLastFileStorageDelegate.
                mFileStorage.setDelegate(mLastFileStorageDelegate);
                mDownloadingFile = null;
                updateCatalogView();
                unfreeze();
            } else if (mDownloadingCatalogs != null) {
                for (StoreCatalog menuCatalog : mDownloadingCatalogs) {
                    mMainStore.cancelUpdatingCatalog(menuCatalog);
                }
                mDownloadingCatalogs = null;
                updateCatalogView();
                unfreeze();
            } else if (mDownloadingArticle != null) {
                mArticleStore.cancelDownloadingArticle(mDownloadingArticle.getIdentifier());
                mDownloadingArticle = null;
                updateCatalogView();
                unfreeze();
            }
        }
        else if (action.equals("restore")) {
            if (BKNetwork.isNetworkReachable() == false) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            } else {
                // "freezes" defaults to YES here, unlike "download".
                if (params.boolValueForProperty("freezes", true)) {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.info_restoring_purchases, "구매 복원중...");
                    freezeWithMessage(message);
                }
                // Purchases, memberships and points are all re-queried. mRestoringPurchases is set
                // only after the three calls.
                mMainStore.restorePurchases();
                mMainStore.inquireMemberships();
                mMainStore.inquirePoints();
                mRestoringPurchases = true;
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
                mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
            }
        }
        else if (action.equals("event")) {
            if (BKNetwork.isNetworkReachable() == false) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            } else {
                String identifier = params.valueForProperty("event");
                if (identifier != null) {
                    queryEventForIdentifier(identifier, new RunBlock() {
                        public void run(Object result) {
                            StoreEvent event = (StoreEvent)result;
                            promptEvent(event);
                            scheduleActionWhenDoneWithParams(params);
                            scheduleScriptWhenDoneWithParams(params);
                            // Set only when the event query calls back, unlike the synchronous
                            // branches.
                            mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                        }
                    });
                }
            }
        }
        else if (action.equals("coupon")) {
            if (BKNetwork.isNetworkReachable() == false) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            } else {
                // With no coupon in the params, the coupon form is shown instead.
                StoreCoupon coupon = getCouponForParams(params);
                if (coupon != null) {
                    if (params.boolValueForProperty("freezes", true)) {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_registering_coupon, "쿠폰 등록 중...");
                        freezeWithMessage(message);
                    }
                    mMainStore.registerCoupon(coupon);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                } else {
                    presentCouponForm();
                }
            }
        }
        else if (action.equals("token")) {
            if (BKNetwork.isNetworkReachable() == false) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            } else {
                StoreToken token = getTokenForParams(params);
                if (token != null) {
                    if (params.boolValueForProperty("freezes", true)) {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중...");
                        freezeWithMessage(message);
                    }
                    mMainStore.processToken(token);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                }
            }
        }
        else if (action.equals("invoice")) {
            // Invoices are processed without a reachability check.
            PaymentInvoice invoice = getInvoiceForParams(params);
            if (invoice != null) {
                if (params.boolValueForProperty("freezes", true)) {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중...");
                    freezeWithMessage(message);
                }
                mMainStore.processInvoice(invoice);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
                mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
            }
        }
        else if (action.equals("wishlist")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                queryItemForIdentifier(identifier, false, new RunBlock() {
                    public void run(Object result) {
                        StoreItem item = (StoreItem)result;
                        // A duplicate leaves the wish list unchanged and only shows a message.
                        if (mWishList.containsItem(item)) {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_wishlist_002, "이미 위시리스트에 들어있습니다.");
                            showMessage(message);
                        } else {
                            mWishList.addItem(item);
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_wishlist_001, "위시리스트에 저장되었습니다.");
                            showMessage(message);
                        }
                    }
                });
            }
        }
        else if (action.equals("notification")) {
            String identifier = params.valueForProperty("notification");
            if (identifier != null) {
                queryNotificationForIdentifier(identifier, new RunBlock() {
                    public void run(Object result) {
                        StoreNotification notification = (StoreNotification)result;
                        ArrayList<NotificationDate> notificationDates = getNotificationDatesForParams(params);
                        // Without dates nothing is scheduled, but the confirmation is still shown.
                        if (notificationDates != null)
                            mMainStore.scheduleNotificationWithDates(notification, notificationDates);
                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_notification_001, "로컬 알림이 등록되었습니다.");
                        showMessage(message);
                    }
                });
            }
        }
        else if (action.equals("notification-cancel")) {
            String identifier = params.valueForProperty("notification");
            if (identifier != null) {
                queryNotificationForIdentifier(identifier, new RunBlock() {
                    public void run(Object result) {
                        StoreNotification notification = (StoreNotification)result;
                        mMainStore.cancelNotification(notification);
                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_notification_002, "로컬 알림이 취소되었습니다.");
                        showMessage(message);
                    }
                });
            }
        }
        else if (action.equals("contents")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                // Contents need a downloaded book. Otherwise an alert is shown and nothing opens.
                if (!booksItem.hasValidBook()) {
                    alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_027, "도서 다운로드가 필요합니다."));
                    return;
                }
                presentContentsViewForItem(booksItem);
            }
        }
        else if (action.equals("marks")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                // Marks need a downloaded book, as contents do.
                if (!booksItem.hasValidBook()) {
                    alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_027, "도서 다운로드가 필요합니다."));
                    return;
                }
                presentMarksViewForItem(booksItem);
            }
        }
        else if (action.equals("app")) {
            String identifier = params.valueForProperty("app");
            Uri uri = params.URLForProperty("url");
            // Either an app id or a URL is enough here. With no id, shouldUpdate stays true and
            // the URL is non-null, so the download branch is always taken. The
            // openAppForIdentifier branch below is therefore only reached with a non-null
            // identifier.
            if (identifier != null || uri != null) {
                boolean shouldUpdate = true;
                if (identifier != null)
                    shouldUpdate = shouldUpdateAppForIdentifierWithParams(identifier, params);
                if (uri != null && shouldUpdate) {
                    String directory = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
                    if (identifier == null)
                        identifier = BKString.md5String(uri.toString());
                    final StoreFile file = mFileStorage.getFileForFilename(identifier, directory, catalog);
                    file.setURL(params.URLForProperty("url"));
                    if (BKNetwork.isNetworkReachable()) {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                        freezeWithProgressMessage(message);
                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                            public void run() {
                                downloadFileImmediately(file);
                            }
                        });
                        // Only mFileForPackage is recorded for this download; no format is kept.
                        mFileForPackage = file;
                    } else {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                        alertMessage(message);
                    }
                    // Returning skips the "channel" handling below. When the app is opened by id
                    // instead, the channel lookup still runs afterwards.
                    return;
                } else {
                    openAppForIdentifier(identifier);
                }
            }
            String channelId = params.valueForProperty("channel");
            if (channelId != null) {
                int count = mPackageStorage.getNumberOfPackagesForChannel(channelId);
                // An empty channel opens nothing. Otherwise index 0 under the channel's sort rule
                // is opened.
                if (count > 0) {
                    PackageSortRule sortRule = getPackageSortRuleForChannel(channelId, params);
                    PapyrusPackage representativePackage = mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, channelId, sortRule);
                    if (representativePackage != null)
                        openAppForIdentifier(representativePackage.getIdentifier());
                }
            }
        }
        else if (action.equals("app-close")) {
            // Acts only when mIdentifier is set.
            if (mIdentifier != null) {
                dismissViewController(true);
            }
        }
        else if (action.equals("article")) {
            String identifier = params.valueForProperty("article");
            if (identifier != null) {
                openArticleForIdentifier(identifier);
            }
        }
        else if (action.equals("ad")) {
            String adId = params.valueForProperty("ad");
            if (adId != null) {
                if (BKNetwork.isNetworkReachable()) {
                    openAdForIdentifier(adId);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                } else {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                    alertMessage(message);
                }
            }
        }
        else if (action.equals("link")) {
            if (BKNetwork.isNetworkReachable()) {
                // With "prompt-message", prompt 1010 is shown and the params are kept in
                // mParamsToPrompt. No URL is opened in this call.
                String promptMessage = params.valueForProperty("prompt-message");
                if (promptMessage != null) {
                    String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                    String cancelTitle = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                    String otherTitle = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");
                    promptMessageWithNumber(1010, title, promptMessage, cancelTitle, otherTitle, null);
                    mParamsToPrompt = params;
                } else {
                    Uri url = params.URLForProperty("url");
                    if (url != null) {
                        // Links default to "embedded", not the "embed" default used by "subview".
                        String target = params.valueForProperty("target", "embedded");
                        openURLWithTarget(url, target);
                    }
                }
            } else {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(message);
            }
        }
        else if (action.equals("login")) {
            presentCloudView();
        }
        else if (action.equals("sidebar")) {
            presentSidebarView();
        }
        else if (action.equals("sidebar-close")) {
            dismissSidebarView();
        }
        else if (action.equals("help")) {
            composeHelpMail();
        }
        else if (action.equals("clear-cache")) {
            String promptMessage = params.valueForProperty("prompt-message");
            if (promptMessage != null) {
                String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                String cancelTitle = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                String otherTitle = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");
                // Confirmation uses prompt 1016. The done action and script are scheduled, not
                // performed, in this call.
                promptMessageWithNumber(1016, title, promptMessage, cancelTitle, otherTitle, null);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            } else {
                // The handler fires the done action and script scheduled just below. They are in
                // place only if the handler runs after this call returns.
                clearAllCacheWithHandler(new RunBlock() {
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null);
                        performScriptWhenDoneWithResult(null);
                    }
                });
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else if (action.equals("reset-app")) {
            String promptMessage = params.valueForProperty("prompt-message");
            if (promptMessage != null) {
                String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                String cancelTitle = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                String otherTitle = BKResources.getLocalizedString(AppResourceIds.string.label_reset, "초기화하기");
                // Confirmation uses prompt 1017, with the reset label as the accept button.
                promptMessageWithNumber(1017, title, promptMessage, cancelTitle, otherTitle, null);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            } else {
                // Same ordering as clear-cache: the handler performs what is scheduled after this
                // call.
                resetAppWithHandler(new RunBlock() {
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null);
                        performScriptWhenDoneWithResult(null);
                    }
                });
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
    }

}
