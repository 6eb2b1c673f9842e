package net.jalsavo.storebase;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Base controller for the main view. It observes the store, cloud, tracker, article store and ad
 * stores, and acts as delegate for storage, payment, adult checks and the book views. This part
 * holds the purchase and query entry points, each of which freezes the screen while it waits.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {
    
    protected MainStore mMainStore;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected RecentBookList mRecentBooks;
    /**
     * mPurchasingProduct is raised when a purchase starts. mQueryingData is raised while a query
     * wrapper waits and cleared in its callback.
     */
    protected boolean mPurchasingProduct, mQueryingData;
    protected String mAppVersionToPrompt;
    
    public void promptToUpdateApp(String appVersion) {
        String label = BKResources.getLocalizedString(AppResourceIds.string.msg_app_003,"지금 업데이트하시겠습니까?");
        promptMessageWithNumber(1006, BKResources.getLocalizedString(AppResourceIds.string.alert_notify,"알림"), label, BKResources.getLocalizedString(AppResourceIds.string.label_stop_showing,"그만 보기"), BKResources.getLocalizedString(AppResourceIds.string.label_update,"업데이트"), BKResources.getLocalizedString(AppResourceIds.string.label_later,"나중에"), null);
        // Stored after the prompt is shown, because the prompt call itself does not receive the
        // version.
        mAppVersionToPrompt = appVersion;
    }
    
    /**
     * Buys the product's first points entry by looking it up and passing the result to
     * purchaseProductForPoints.
     */
    protected void purchasePointsForProduct(StoreProduct product) {
        String identifier;
        // safeArray covers a missing points list. Only the first points identifier is used, and a
        // product with none makes this method do nothing, with no alert.
        if (BKArrayList.safeArray(product.getPoints()).size() > 0) {
            identifier = (String)product.getPoints().get(0);
        }
        else {
            identifier = null;
        }
        
        if (identifier != null) {
            this.queryPointsForIdentifier(identifier, new RunBlock() {
                @Override
                public void run(Object object) {
                    StorePoints points = (StorePoints)object;
                    MainViewBaseController.this.purchaseProductForPoints(points);
                }
            });
        }
    }
    
    /**
     * Starts a single-product purchase. It checks adult status and preconditions, freezes with a
     * message matched to the pricing, and tries the purchase after a short delay until a
     * five-second deadline.
     */
    public void purchaseProduct(final StoreProduct product, final PricingProduct pricingProduct) {
        // The adult check runs before the preconditions. Neither early return freezes the screen
        // or sets the purchasing flag.
        if (product.adultOnly() && mMainStore.isAdult()==false) {
            this.presentAdultView();
            return;
        }
        if (this.satisfiesPreconditionsForProduct(product)==false) {
            this.alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_019,"상품 구매를 진행할 수 없습니다."));
            return;
        }
        // Later checks override earlier ones. A free product whose pricing does not prompt for
        // purchase shows the processing message, not the free-purchase one.
        String msg = BKResources.getLocalizedString(AppResourceIds.string.info_waiting,"대기 중...");
        if (product.isFreeOfCharge()) {
            msg = BKResources.getLocalizedString(AppResourceIds.string.info_purchasing_for_free,"무료 구매 중...");
        }
        if (pricingProduct.promptsPurchase()==false) {
            msg = BKResources.getLocalizedString(AppResourceIds.string.info_processing,"처리 중...");
        }
        this.freezeWithMessage(msg);
        
        // Old payment products are cleared before the store updates the product for payment. The
        // delayed attempt then sees only what this update supplies.
        product.clearPaymentProducts();
        mMainStore.updateProductForPayment(product);
        
        // The deadline is fixed here, 5000 ms after this call and before the delayed first attempt
        // is scheduled. Time spent waiting for that attempt therefore counts against the same
        // five-second window; it does not start a fresh one.
        final Date timeout = new Date(System.currentTimeMillis()+5000);
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                MainViewBaseController.this.tryToPurchaseProductUntilTimeout(product, pricingProduct, timeout);
            }
        });
        // The flag is raised as soon as the attempt is scheduled, before the delayed attempt has
        // run.
        mPurchasingProduct = true;
    }
    
    /**
     * Finds the product and points offered for a store item through the catalogs' display units,
     * queries both, and then runs purchaseProduct.
     */
    public void purchaseProductForItem(StoreItem storeItem) {
        ArrayList<String> pointsIdentifiers = null;
        // This is used only when no catalog has a display unit for this item.
        String productIdentifier = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier()).getProduct();
        
        // The first catalog with a display unit for this item decides the action, product and points.
        for (StoreCatalog catalog : mMainStore.getCatalogs().values()) {
            DisplayUnit displayUnit = this.getDisplayUnitForPurchaseOfItem(storeItem, catalog);
            if (displayUnit==null) {
                continue;
            }
            String action = BKHashMap.getStringForKey(displayUnit.getDataDict(),"action");
            // A missing action counts as "purchase". Any other action is handed off, and no
            // product is queried.
            if (action!=null && action.equals("purchase")==false) {
                this.performActionForDisplayUnit(action, displayUnit, catalog);
                return;
            }
            // A display unit without a "product" entry sets this to null. That overrides the
            // item's own product and leads to the not-found alert below.
            productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(),"product");
            pointsIdentifiers = this.getPointsIdentifiersForDisplayUnit(displayUnit);
            break;
        }
        
        if (productIdentifier==null) {
            this.alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_030,"요청한 정보를 찾을 수 없습니다."));
            return;
        }
        
        // Anonymous callbacks can only capture final locals, so the loop result is copied here.
        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;
        this.queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct)object;
                final PricingProduct pricingProduct = mMainStore.getDefaultPricingProductForProduct(product);
                
                // Null means the display unit gave no points, and only then is the points query
                // skipped. A non-null empty list still goes through the points query.
                if (finalPointsIdentifiers!=null) {
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)object;
                            // The points list is attached before the purchase starts, so it
                            // travels with the pricing product into purchaseProduct.
                            pricingProduct.setPointsList(pointsList);
                            
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                }
                else {
                    MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                }
            }
        });
    }
    
    /**
     * Works like purchaseProductForItem but has no fallback product. Without a matching display
     * unit the purchase ends in the not-found alert.
     */
    public void purchaseProductForPoints(StorePoints storePoints) {
        String productIdentifier = null;
        ArrayList<String> pointsIdentifiers = null;
        
        // The first catalog with a display unit for these points decides the action, product and points.
        for (StoreCatalog catalog : mMainStore.getCatalogs().values()) {
            DisplayUnit displayUnit = this.getDisplayUnitForPurchaseOfPoints(storePoints, catalog);
            if (displayUnit==null) {
                continue;
            }
            String action = BKHashMap.getStringForKey(displayUnit.getDataDict(),"action");
            if (action!=null && action.equals("purchase")==false) {
                this.performActionForDisplayUnit(action, displayUnit, catalog);
                return;
            }
            productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(),"product");
            pointsIdentifiers = this.getPointsIdentifiersForDisplayUnit(displayUnit);
            break;
        }
        
        if (productIdentifier==null) {
            this.alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_030,"요청한 정보를 찾을 수 없습니다."));
            return;
        }
        
        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;
        this.queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct)object;
                final PricingProduct pricingProduct = mMainStore.getDefaultPricingProductForProduct(product);
                
                if (finalPointsIdentifiers!=null) {
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)object;
                            pricingProduct.setPointsList(pointsList);
                            
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                }
                else {
                    MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                }
            }
        });
    }
    
    /**
     * Buys several products in one store call, but only after all of them have passed the same
     * checks as purchaseProduct.
     */
    public void purchaseProductList(ArrayList<StoreProduct> productList, String itemIdentifier, StorePoints storePoints) {
        // Every product is checked before anything is frozen or bought, and one failing product
        // stops the whole list. An empty list skips the checks and still goes to the store.
        for (StoreProduct product : productList) {
            if (product.adultOnly() && mMainStore.isAdult()==false) {
                this.presentAdultView();
                return;
            }
            if (this.satisfiesPreconditionsForProduct(product)==false) {
                this.alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_019,"상품 구매를 진행할 수 없습니다."));
                return;
            }
        }
        
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_purchasing,"구매 진행 중..."));
        mMainStore.purchaseProductList(productList, itemIdentifier, storePoints);
        mPurchasingProduct = true;
    }
    
    /**
     * Removes the books of the given products from local storage, the bookcases and the recent
     * list. It then drops their purchase info and calls the handler with null.
     */
    public void purgeProductListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_cleaning,"정리 중..."));
        // Queries with force false, unlike the purchase paths, which pass true.
        mMainStore.queryProductListForIdentifiers(identifiers, false, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)object;
                MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
                for (StoreProduct product : productList) {
                    ArrayList<String> bookIdentifiers = BKArrayList.safeArray(product.getItems());
                    for (String identifier : bookIdentifiers) {
                        MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                        item.discard();
                        item.discardBook();
                        mBookcaseStorage.removeItemInBookcase(item, bookcase);
                        mBookcaseStorage.removeItemInPurchasesBookcase(item);
                        mRecentBooks.removeItem(item);
                    }
                }
                // Empty series are purged, and both lists are synchronized once after all removals
                // rather than once per item.
                mBookcaseStorage.purgeEmptySeries();
                mBookcaseStorage.synchronize();
                mRecentBooks.synchronize();
                // Purchase info is removed only after the local cleanup is finished.
                mMainStore.removePurchaseInfoForProducts(productList);
                // The screen is unfrozen before the handler runs, so the handler can freeze it
                // again.
                MainViewBaseController.this.unfreeze();
                handler.run(null);
            }
        });
    }
    
    /**
     * Every query wrapper follows the same pattern. It freezes the screen and raises
     * mQueryingData, then on the store's callback unfreezes and clears the flag before handing the
     * result to the handler.
     */
    public void queryAdForIdentifier(String identifier, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryAdForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreAd ad = (StoreAd)object;
                // Cleared before the handler runs, so the handler can start another query or
                // purchase with the screen unfrozen.
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(ad);
            }
        });
    }
    
    public void queryAppForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryAppForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreApp app = (StoreApp)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(app);
            }
        });
    }
    
    public void queryAppListForIdentifiers(final ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryAppListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreApp> appList = (ArrayList<StoreApp>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(appList);
            }
        });
    }
    
    public void queryEventForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryEventForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreEvent event = (StoreEvent)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(event);
            }
        });
    }
    
    public void queryItemForIdentifier(String identifier, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryItemForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreItem item = (StoreItem)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(item);
            }
        });
    }
    
    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryItemListForIdentifiers(identifiers, force, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(itemList);
            }
        });
    }
    
    /**
     * The result is passed on uncast, exactly as the store supplied it; the same holds for the
     * product and purchase list queries below.
     */
    public void queryItemListForProductInvoicesWithHandler(ArrayList<ProductInvoice> productInvoices, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryItemListForProductInvoices(productInvoices, new RunBlock() {
            @Override
            public void run(Object object) {
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(object);
            }
        });
    }
    
    public void queryItemListForProducts(final ArrayList<StoreProduct> products, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryItemListForProducts(products, new RunBlock() {
            @Override
            public void run(Object object) {
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(object);
            }
        });
    }
    
    public void queryMembershipForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryMembershipForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreMembership membership = (StoreMembership)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(membership);
            }
        });
    }
    
    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryMembershipListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(membershipList);
            }
        });
    }
    
    public void queryNotificationForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryNotificationForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreNotification notification = (StoreNotification)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(notification);
            }
        });
    }
    
    public void queryPointsForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryPointsForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StorePoints points = (StorePoints)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(points);
            }
        });
    }
    
    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryPointsListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(pointsList);
            }
        });
    }
    
    public void queryProductForIdentifier(String identifier, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryProductForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreProduct product = (StoreProduct)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(product);
            }
        });
    }
    
    public void queryProductListForIdentifiers(ArrayList<String> productIdentifiers, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryProductListForIdentifiers(productIdentifiers, force, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(productList);
            }
        });
    }
    
    public void queryProductListForPurchases(final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryProductListForPurchases(new RunBlock() {
            @Override
            public void run(Object object) {
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(object);
            }
        });
    }
    
    public void querySeriesForIdentifier(String identifier, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.querySeriesForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreSeries series = (StoreSeries)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(series);
            }
        });
    }
    
    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.querySeriesListForIdentifiers(identifiers, force, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(seriesList);
            }
        });
    }
}
