/*
 * Makes a store catalog usable as a resource loader. Path, image and file lookups go to the loader
 * of the catalog's inner catalog, and a leading "~/" is stripped from most names first. Icon,
 * cover and image downloads go through a StoreAgent and become blocking calls. A download method
 * registers a DownloadResult under its key, asks the agent to fetch it, then waits on a shared
 * condition until the agent's success or failure callback marks that result finished and signals.
 * One lock guards all three result maps, so concurrent callers for the same key share a single
 * request, and release() hands back the settings taken in the constructor.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusImageSpec;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Size;

public class StoreResourceLoader extends PapyrusResourceLoader implements StoreAgent.Delegate {
    /**
     * Completion record for one in-flight download, shared by every caller waiting on the same
     * key.
     */
    private static class DownloadResult {
        /**
         * Set to true only by a delegate callback while mThreadLock is held, and waiters loop
         * until it is.
         */
        boolean finish;
        /**
         * 0 on success, otherwise the code passed to the failure callback; the download methods
         * return true only when this is still 0.
         */
        int error;
    }

    protected StoreCatalog mCatalog;
    protected AppSettings mAppSettings;
    /**
     * Loader of the inner catalog returned by mCatalog.getCatalog(); almost every lookup here is
     * forwarded to it.
     */
    protected PapyrusResourceLoader mResourceLoader;
    protected StoreAgent mAgent;
    /**
     * Pending image downloads keyed by name with "~/" removed. An entry exists from the first
     * request until the agent's callback removes it, so a later call for the same name starts a
     * fresh download.
     */
    protected HashMap<String,DownloadResult> mResultForImages;
    /**
     * Pending app-icon downloads keyed by identifier, with the same lifetime as the image entries.
     */
    protected HashMap<String,DownloadResult> mResultForIcons;
    /**
     * Pending cover downloads keyed by identifier, with the same lifetime as the image entries.
     */
    protected HashMap<String,DownloadResult> mResultForCovers;

    /**
     * Guards the three result maps and the finish and error fields; every download method and
     * download callback holds it while touching them.
     */
    protected ReentrantLock mThreadLock;
    /**
     * One condition shared by icons, covers and images, so each signalAll wakes every waiter and
     * each one rechecks only its own result.
     */
    protected Condition mCondition;

    @Override
    public String getDataPathWithName(String name) {
        // Strips a leading "~/" so the name is relative to the underlying loader, e.g.
        // "~/cover.png" becomes "cover.png"; other names pass through unchanged.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        return mResourceLoader.getDataPathWithName(name);
    }

    @Override
    public String getResourcePathWithName(String name) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        return mResourceLoader.getResourcePathWithName(name);
    }

    @Override
    public String getDataPathWithName(String name, String commonDir) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        return mResourceLoader.getDataPathWithName(name, commonDir);
    }

    @Override
    public String getResourcePathWithName(String name, String commonDir) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        return mResourceLoader.getResourcePathWithName(name, commonDir);
    }

    public StoreResourceLoader(StoreCatalog catalog) {
        super();

        mCatalog = catalog;
        // Lookups are delegated to this inner loader, not handled by the superclass.
        mResourceLoader = mCatalog.getCatalog().getResourceLoader();
        // The settings taken here are handed back by release().
        mAppSettings = AppSettings.getMainSettingsForIdentifier(mCatalog.getAppID());

        mAgent = new StoreAgent(mCatalog.getDefaultStore(), catalog.getAppID());
        // Download outcomes come back to this object through the Delegate callbacks, which finish
        // the waits in the download methods.
        mAgent.setDelegate(this);

        mResultForImages = new HashMap<String, DownloadResult>();
        mResultForIcons = new HashMap<String, DownloadResult>();
        mResultForCovers = new HashMap<String, DownloadResult>();

        mThreadLock = new ReentrantLock();
        mCondition = mThreadLock.newCondition();
    }

    @Override
    public void discardCaches() {
        mResourceLoader.discardCaches();
    }

    @Override
    public boolean downloadAppIconForIdentifier(String identifier) {
        // Locking before the lookup makes the check-then-insert atomic, so two callers asking for
        // the same identifier share one DownloadResult and the agent is asked only once.
        mThreadLock.lock();

        DownloadResult result = mResultForIcons.get(identifier);
        if (result == null) {
            result = new DownloadResult();
            mResultForIcons.put(identifier, result);

            // Requested while the lock is held; await below releases the lock, so the callback can
            // take it and mark completion.
            mAgent.downloadAppIconForIdentifier(identifier, mCatalog);
        }

        // Loops because the shared condition is also signalled for other keys and can wake
        // spuriously; only this result's own flag ends the wait.
        while (!result.finish) {
            try {
                mCondition.await();
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // The callback has already removed the entry from the map, but this local reference keeps
        // the result and its error readable.
        mThreadLock.unlock();

        // A success callback leaves error at 0 and yields true; any nonzero error from a failure
        // callback yields false.
        return (result.error == 0);
    }

    @Override
    public boolean downloadCoverImageForIdentifier(String identifier) {
        // Uses the same register-then-wait steps as downloadAppIconForIdentifier, but keyed in the
        // cover map.
        mThreadLock.lock();

        DownloadResult result = mResultForCovers.get(identifier);
        if (result == null) {
            result = new DownloadResult();
            mResultForCovers.put(identifier, result);

            mAgent.downloadCoverImageForIdentifier(identifier, mCatalog);
        }

        while (!result.finish) {
            try {
                mCondition.await();
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        mThreadLock.unlock();

        return (result.error == 0);
    }

    @Override
    public boolean downloadImageNamed(String name, boolean shouldCache, boolean shouldReuse) {
        // Stripped before locking so that the map key and the name given to the agent agree. The
        // callbacks find the entry only if the agent reports this stripped name back.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        mThreadLock.lock();

        DownloadResult result = mResultForImages.get(name);
        if (result == null) {
            result = new DownloadResult();
            mResultForImages.put(name, result);

            // shouldCache and shouldReuse are passed through, and only the first caller's flags
            // take effect when several callers wait on the same name.
            mAgent.downloadImageForName(name, shouldCache, shouldReuse, mCatalog);
        }

        while (!result.finish) {
            try {
                mCondition.await();
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        mThreadLock.unlock();

        return (result.error == 0);
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mResourceLoader.getImageRegistry();
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        // No cloud session is supplied to the agent.
        return null;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        // Gives the agent the settings obtained for the catalog's app identifier in the
        // constructor.
        return mAppSettings;
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean shouldCache, boolean shouldReuse) {
        // Uses the same "~/" stripping as the path lookups before delegating.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        return mResourceLoader.getSizeForImageNamed(name, shouldCache, shouldReuse);
    }

    @Override
    public InputStream getStreamWithContentsOfFile(String file) {
        // File names for streams and strings are passed through without "~/" stripping.
        return mResourceLoader.getStreamWithContentsOfFile(file);
    }

    @Override
    public String getStringWithContentsOfFile(String file) {
        return mResourceLoader.getStringWithContentsOfFile(file);
    }

    @Override
    public String getUniqueKey() {
        // The catalog identifier keys this loader, so two loaders over catalogs with the same
        // identifier report the same key.
        return mCatalog.getIdentifier();
    }

    @Override
    public PapyrusImage loadImageNamed(String name, boolean shouldCache, boolean shouldReuse) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        return mResourceLoader.loadImageNamed(name, shouldCache, shouldReuse);
    }

    public void release() {
        // Pairs with AppSettings.getMainSettingsForIdentifier in the constructor.
        AppSettings.releaseMainSettings(mAppSettings);
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean wantSize, boolean wantImage) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        return mResourceLoader.selectImageNamed(name, wantSize, wantImage);
    }

    /**
     * This loader issues only icon, cover and image downloads, so the callbacks for purchases,
     * points, coupons, catalog, file and item transfers and the other agent requests are left
     * empty.
     */
    @Override
    public void storeAgentDidConsumePoints(StoreAgent agent, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {
        // Marks the waiting result successful and removes the entry so the next request downloads
        // again. It then wakes all waiters, and each rechecks its own flag.
        mThreadLock.lock();

        DownloadResult result = mResultForIcons.get(identifier);
        // This is null when no caller registered the identifier, e.g. when a second callback
        // arrives after removal; then only the signal is sent.
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }

        mResultForIcons.remove(identifier);

        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String identifier) {
        // Takes the same completion steps as the icon callback, on the cover map.
        mThreadLock.lock();

        DownloadResult result = mResultForCovers.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }

        mResultForCovers.remove(identifier);

        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String name) {
        mThreadLock.lock();

        // Entries are matched by name alone; the catalog argument is not consulted.
        DownloadResult result = mResultForImages.get(name);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }

        mResultForImages.remove(name);

        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidExchangeCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeAgentDidExchangeToken(StoreAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, StorePoints points, long amount, int error) {

    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // On failure, records the agent's error code so that the waiting
        // downloadAppIconForIdentifier returns false.
        mThreadLock.lock();

        DownloadResult result = mResultForIcons.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForIcons.remove(identifier);

        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, StoreCatalog catalog, int error) {

    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // On failure, records the error on the cover entry so that downloadCoverImageForIdentifier
        // returns false.
        mThreadLock.lock();

        DownloadResult result = mResultForCovers.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForCovers.remove(identifier);

        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile file, int error) {

    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {
        // On failure, records the error on the image entry so that downloadImageNamed returns
        // false.
        mThreadLock.lock();

        DownloadResult result = mResultForImages.get(name);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }

        mResultForImages.remove(name);

        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int error) {

    }

    @Override
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, int error) {

    }

    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, int error) {

    }

    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, int error) {

    }

    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, int error) {

    }

    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, int error) {

    }

    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, StoreAd ad, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String token, int error) {

    }

    @Override
    public void storeAgentDidFailToRepairDeviceForOldIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent agent, int error) {

    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, HashMap<String, Object> data, Uri url, int error) {

    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, StoreEvent event, int error) {

    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, String token, int error) {

    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {

    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {

    }

    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, HashMap<String, StoreProduct> products, int error) {

    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {

    }

    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog) {

    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile file, String path) {

    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) {

    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent agent, boolean adult) {

    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, String identifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeAgentDidInquireMemberships(StoreAgent agent, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeAgentDidInquirePoints(StoreAgent agent, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent agent, String identifier, PointsInvoice invoice) {

    }

    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, StoreAd ad, String identifier) {

    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, StoreApp app, String identifier) {

    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {

    }

    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent agent, Date date) {

    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, StoreEvent event, String identifier) {

    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent agent, StoreItem item, String identifier) {

    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent agent, ArrayList<StoreItem> items, ArrayList<String> identifiers) {

    }

    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent agent, ArrayList<StoreItem> items, String identifier) {

    }

    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {

    }

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, StorePoints points, String identifier) {

    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent, ArrayList<StorePoints> points, ArrayList<String> identifiers) {

    }

    @Override
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog, long portion) {

    }

    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent agent, StoreFile file, long portion) {

    }

    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long portion) {

    }

    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent agent, StoreProduct product, String identifier) {

    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent agent, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {

    }

    @Override
    public void storeAgentDidReceiveRewardForAd(StoreAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, StoreSeries series, String identifier) {

    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String token) {
    }

    @Override
    public void storeAgentDidRepairDeviceForOldIdentifier(StoreAgent agent, String identifier) {

    }

    @Override
    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent agent, ArrayList<ProductInvoice> invoices) {

    }

    @Override
    public void storeAgentDidRestoreProducts(StoreAgent agent, ArrayList<ProductInvoice> invoices) {

    }

    @Override
    public void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String, Object> data, Uri url, HashMap<String, Object> response) {

    }

    @Override
    public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event, StoreToken token) {

    }

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String token) {

    }

    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, HashMap<String, StoreProduct> products) {

    }

    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long expectedLength) {

    }

    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile file, long expectedLength) {

    }

    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long expectedLength) {

    }
}
