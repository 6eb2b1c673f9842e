/*
 * Shows one store widget for a catalog picked either from a channel's first package under a sort
 * rule or from an app identifier, and keeps that catalog and its related catalogs current.
 * reloadData picks the source. A background block then finds the catalog and creates a StoreAgent.
 * A main-thread block records the catalog versions, starts downloads and builds the widget through
 * the owner's DataSource. Each catalog downloads at most once an hour and is locked while pending.
 * mUpdatingCatalogs counts the pending downloads, and the widget reloads once the last one
 * finishes or fails. Activation reloads when loading is lazy, deactivation releases pending
 * catalogs and detaches the agent, and resume reloads the widget when any recorded version has
 * changed.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreAgent;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Acts as the StoreAgent delegate for its own agent, but only the catalog download callbacks and
 * the two settings and session queries do anything; the rest have empty bodies.
 */
public class WidgetObjectView extends StoreObjectView implements StoreAgent.Delegate {

    /**
     * Taken from the owner in setOwner; the catalog lookups in both loaders and the
     * related-catalog walks read it.
     */
    protected MainStore             mMainStore;
    /**
     * Also set in setOwner; only the channel loader reads it, to find the channel's packages.
     */
    protected PackageStorage        mPackageStorage;
    /**
     * Replaced on every load with a fresh agent for the catalog's app ID; every catalog download
     * in updateCatalog goes through the current one.
     */
    protected StoreAgent            mAgent;
    /**
     * The main catalog of the current load. It is null until a background loader first assigns it,
     * which is why didResume checks it before updating.
     */
    protected StoreCatalog          mCatalog;
    /**
     * The single child widget; each new load removes and releases the previous one before adding
     * its replacement.
     */
    protected StoreWidgetView       mWidget;
    /**
     * Catalogs whose download this view started and that have not yet finished or failed. An empty
     * list after a removal is the signal to reload the widget.
     */
    protected ArrayList<StoreCatalog> mUpdatingCatalogs;
    /**
     * Snapshot from catalog name to version, taken at load time and again after each
     * resume-triggered reload, so isVersionsChanged can detect catalogs updated since.
     */
    protected HashMap<String, Object> mLastVersions;
    /**
     * True when the "lazy-loading" property is false; then setObject loads at once instead of
     * waiting for didActivate.
     */
    private boolean                 mLoadsImmediately;
    private boolean                 mBackgroundLoading;

    // PROTECTED METHODS
    protected String getPathToDownloadForCatalog(StoreCatalog catalog) {
        // Builds <cache dir>/Downloads/<catalog identifier>, e.g. "x.y.MainApp" gives
        // <cache>/Downloads/x.y.MainApp. The same path serves as the download target in
        // updateCatalog and is read back and deleted in storeAgentDidFinishDownloadCatalog, so
        // both ends must keep calling this method.
        String downloadPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        String catalogPath = BKString.getStringByAppendingPathComponent(downloadPath, catalog.getIdentifier());
        return catalogPath;
    }

    protected void loadWidgetForChannelIdentifier(final String identifier) {
        // The package lookup and catalog lookup run off the main thread; only the view work is
        // posted back.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // With no packages in the channel nothing is loaded and any existing widget stays
                // as it is.
                if (mPackageStorage.getNumberOfPackagesForChannel(identifier) > 0) {
                    PackageSortRule sortRule = getSortRuleForChannel(identifier);
                    // Index 0 under the sort rule built from the "sortkey" and "sortorder"
                    // properties, so those two properties decide which package's catalog the
                    // widget shows.
                    PapyrusPackage papyrusPackage = mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, identifier, sortRule);
                    if (papyrusPackage != null) {
                        String bundleIdentifier = papyrusPackage.getIdentifier();
                        // The catalog identifier is the package identifier plus ".MainApp", e.g.
                        // bundle "x.y" becomes "x.y.MainApp".
                        final String catalogIdentifier = String.format("%s.MainApp", bundleIdentifier);
                        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
                        // Both fields are written here on the background thread before the
                        // main-thread block is posted, so that block's saveVersions and
                        // updateCatalogs see the new catalog and agent.
                        mAgent = getStoreAgentForIdentifier(catalog.getAppID());
                        mCatalog = catalog;

                        // Order matters: saveVersions records versions before updateCatalogs
                        // starts downloads that may change them, and the widget is built last.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The background work may finish after the view is gone, so the
                                // downloads start and the widget is built only on a live view.
                                if (!destroyed()) {
                                    saveVersions();
                                    updateCatalogs();
                                    loadWidgetForCatalog(catalog);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Same flow as the channel loader but without a package lookup: the catalog identifier comes
     * straight from the app identifier.
     */
    protected void loadWidgetForAppIdentifier(final String appIdentifier) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // A null app identifier, as reloadData passes when neither property is set, gives
                // a null catalog identifier to getCatalogForIdentifier.
                String catalogIdentifier = (appIdentifier != null) ? String.format("%s.MainApp", appIdentifier) : null;
                final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
                mAgent = getStoreAgentForIdentifier(catalog.getAppID());
                mCatalog = catalog;

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips all view work when the view was destroyed while the background
                        // lookup ran.
                        if (!destroyed()) {
                            saveVersions();
                            updateCatalogs();
                            loadWidgetForCatalog(catalog);
                        }
                    }
                });
            }
        });
    }

    /**
     * Must run on the main thread because it adds a view; both loaders post it there. A widget of
     * an earlier load, which its reload has already made disappear, is taken away first.
     */
    protected void loadWidgetForCatalog(StoreCatalog catalog) {
        if (mWidget != null) {
            mWidget.removeFromSuperview();
            mWidget.release();
        }
        // The widget itself comes from the owner, so the owner decides which widget class a
        // catalog gets.
        DataSource dataSource = getDataSource();
        StoreWidgetView widget = dataSource.widgetViewGetWidgetForCatalog(this, catalog);
        this.addView(widget);
        // didAppear is sent right after adding; didActivate sends it again on later activations.
        widget.didAppear();
        mWidget = widget;
    }

    /**
     * Each agent targets the main store's default store for one app and reports back to this view.
     */
    protected StoreAgent getStoreAgentForIdentifier(String appIdentifier) {
        StoreAgent agent = new StoreAgent(mMainStore.getDefaultStore(), appIdentifier);
        agent.setDelegate(this);
        return agent;
    }

    protected void saveVersions() {
        // A new map each time, so names of catalogs no longer related drop out of the snapshot.
        mLastVersions = new HashMap<>();
        ArrayList<StoreCatalog> relatedCatalogs = mMainStore.getRelatedCatalogs(mCatalog);
        for (StoreCatalog catalog : relatedCatalogs) {
            mLastVersions.put(catalog.getName(), catalog.getVersion());
        }
        // The main catalog goes in last, so if a related catalog has the same name, the main
        // catalog's version is the one kept.
        mLastVersions.put(mCatalog.getName(), mCatalog.getVersion());
    }

    /**
     * Returns true at the first catalog whose current version is not equal to the recorded one. A
     * catalog absent from the snapshot yields null from the map, and equals(null) is false, so a
     * newly related catalog also counts as changed.
     */
    protected boolean isVersionsChanged() {

        ArrayList<StoreCatalog> relatedCatalogs = mMainStore.getRelatedCatalogs(mCatalog);
        for (StoreCatalog catalog : relatedCatalogs) {
            Object version = mLastVersions.get(catalog.getName());
            if (!catalog.getVersion().equals(version)) {
                return true;
            }
        }

        Object version = mLastVersions.get(mCatalog.getName());
        if (!mCatalog.getVersion().equals(version)) {
            return true;
        }

        return false;
    }

    /**
     * Starts a download only when the catalog is unlocked and was last updated over an hour ago.
     * E.g. last updated 30 minutes ago gives 1,800,000 ms elapsed, which is not above 3,600,000,
     * so nothing happens; after 61 minutes it downloads.
     */
    protected void updateCatalog(StoreCatalog catalog) {
        // One hour in milliseconds.
        long interval = 3600000;

        Date now = new Date();
        long elapsedTime = now.getTime() - catalog.getLastUpdatedDate().getTime();
        if (!catalog.isLocked() && elapsedTime > interval) {
            String destPath = getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, destPath);
            // The update date is stamped when the download starts, not when it ends, so a failed
            // download still waits a full hour before the next try unless didDeactivate resets it.
            catalog.setLastUpdatedDate(new Date());
            // The lock keeps a second updateCatalogs call, such as one from didResume, from
            // starting a duplicate while this download is pending.
            catalog.lock();

            mUpdatingCatalogs.add(catalog);
        }
    }

    /**
     * Related catalogs are checked first and the main catalog last; each goes through the same
     * hourly and lock checks.
     */
    protected void updateCatalogs() {
        ArrayList<StoreCatalog> relatedCatalogs = mMainStore.getRelatedCatalogs(mCatalog);
        for (final StoreCatalog catalog : relatedCatalogs) {
            updateCatalog(catalog);
        }

        updateCatalog(mCatalog);
    }

    /**
     * Maps the "sortkey" property: "install" and "running" pick those sort types and any other
     * string falls back to TITLE.
     */
    protected PackageSortRule.PackageSortType sortTypeForValue(String value) {
        if (value.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        }
        if (value.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }
        return PackageSortRule.PackageSortType.TITLE;
    }

    /**
     * Maps the "sortorder" property to ascending, descending or random; any other string gives
     * NOORDER.
     */
    protected PackageSortRule.PackageSortOrder sortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        }
        if (value.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        }
        if (value.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }
        return PackageSortRule.PackageSortOrder.NOORDER;
    }

    /**
     * Built from this object's "sortkey" and "sortorder" properties.
     */
    protected PackageSortRule getSortRuleForChannel(String bundleIdentifier) {
        PackageSortRule sortRule = new PackageSortRule();
        String sortKey = valueForProperty("sortkey");
        String sortOrder = valueForProperty("sortorder");
        sortRule.sortType = sortTypeForValue(sortKey);
        sortRule.sortOrder = sortOrderForValue(sortOrder);
        return sortRule;
    }

    public WidgetObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Pending downloads are tracked from the start, so the delegate callbacks and
        // didDeactivate can always walk and edit this list.
        mUpdatingCatalogs = new ArrayList<>();
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // With lazy loading each activation runs a full reload, so the widget is rebuilt and
        // catalogs are rechecked every time the view activates.
        if (!mLoadsImmediately) {
            reloadData();
        }

        // Re-signals the widget already in place; a widget built by the reload above arrives
        // later, from the posted main-thread block.
        if (mWidget != null) {
            mWidget.didAppear();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Pending catalogs are unlocked before the agent's delegate is cleared, and their
        // download date is dropped. This lets a later updateCatalogs start them again instead of
        // treating them as still downloading or as updated within the hour.
        for (StoreCatalog catalog : mUpdatingCatalogs) {
            catalog.unlock();
            catalog.setLastUpdatedDate(new Date(0));
        }
        mUpdatingCatalogs.clear();

        // mAgent is null if no load has reached the background block yet.
        if (mAgent != null) {
            mAgent.setDelegate(null);
        }
    }

    @Override
    protected void didResume() {
        super.didResume();

        // Only an existing widget is reloaded. Then the snapshot is retaken so the next resume
        // compares against the versions just shown rather than reloading again.
        if ((mWidget != null) && isVersionsChanged()) {
            mWidget.reloadData();
            saveVersions();
        }

        // This runs on every resume once a load has assigned the catalog, but the one-hour interval
        // and the lock in updateCatalog keep it from downloading repeatedly.
        if (mCatalog != null) {
            updateCatalogs();
        }
    }

    public DataSource getDataSource() {
        // The owner must be a StoreBaseView that implements DataSource; any other owner makes this
        // cast throw ClassCastException.
        return (DataSource) ((StoreBaseView) getOwner());
    }

    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);

        // A null owner leaves both references as they were, so a view detached from its owner can
        // still finish pending work with the old store and storage.
        mPackageStorage = (owner != null) ? getPackageStorage() : mPackageStorage;
        mMainStore = (owner != null) ? getMainStore() : mMainStore;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper dataSource) {
        super.setObject(object, dataSource);

        // "lazy-loading" defaults to true, so without the property mLoadsImmediately is false and
        // loading waits for didActivate.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        // Read here and reported through needsBackgroundLoading; it defaults to false.
        mBackgroundLoading = boolValueForProperty("background-loading", false);

        if (mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    public boolean needsBackgroundLoading() {
        // The "background-loading" property can only turn background loading on; when false, the
        // superclass decides.
        if (mBackgroundLoading) {
            return true;
        }

        return super.needsBackgroundLoading();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // The status update is passed on to the widget; the subview hooks below forward suspend,
        // disappear, resume and cache discards the same way, each doing nothing while no widget
        // exists.
        if (mWidget != null) {
            mWidget.updateStatus();
        }
    }

    @Override
    public void discardCachesForSubViews() {
        if (mWidget != null) {
            mWidget.discardCaches();
        }
    }

    @Override
    public void suspendSubviews() {
        if (mWidget != null) {
            mWidget.didSuspend();
        }
    }

    @Override
    public void disappearSubviews() {
        if (mWidget != null) {
            mWidget.didDisappear();
        }
    }

    @Override
    public void resumeSubviews() {
        if (mWidget != null) {
            mWidget.didResume();
        }
    }

    @Override
    public void reloadData() {
        // "channel" takes priority over "app". When both are set, only the channel is used.
        String channel = valueForProperty("channel", null);
        if (channel != null) {
            loadWidgetForChannelIdentifier(channel);
            return;
        }

        String appIdentifier = valueForProperty("app", null);
        if (appIdentifier != null) {
            loadWidgetForAppIdentifier(appIdentifier);
            return;
        }

        // Neither property set still runs the app loader, with a null identifier.
        loadWidgetForAppIdentifier(null);
    }

    @Override
    public boolean isEqualToObject(PapyrusObject object) {
        // Equal when this object has a channel and the other object matches it on "channel", or
        // else has an app and matches on "app". Other properties are not compared, so an object
        // with neither property is never equal.
        if (valueForProperty("channel", null) != null && getObject().isEqualToObject(object, "channel")) {
            return true;
        }

        if (valueForProperty("app", null) != null && getObject().isEqualToObject(object, "app")) {
            return true;
        }

        return false;
    }

    //------------------------------------------------------------------------------------------------------------
    // COMMON DELEGATE METHODS
    //------------------------------------------------------------------------------------------------------------
    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        // The agent reads its app settings from this view.
        return getAppSettings();
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        // No cloud session is supplied to the agent.
        return null;
    }

    //------------------------------------------------------------------------------------------------------------
    // STORE AGENT DELEGATE METHODS
    //------------------------------------------------------------------------------------------------------------
    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String appIdentifier) {

    }

    /**
     * Like most callbacks from here on, this one is empty. Only the catalog download finish and
     * failure callbacks change state.
     */
    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String imageName) {

    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String appIdentifier) {

    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {

    }

    @Override
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, final StoreCatalog catalog, int errorCode) {
        // Unlocks without clearing the update date set when the download began, so updateCatalog
        // will not try this catalog again for an hour.
        catalog.unlock();
        mUpdatingCatalogs.remove(catalog);

        // The widget reloads once, when the last pending download ends, whether it ended by
        // success or failure. It is skipped if the view has been destroyed.
        if ((mUpdatingCatalogs.size() == 0) && !destroyed()) {
            if (mWidget != null) {
                mWidget.reloadData();
            }
        }

    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {

    }

    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile file, int errorCode) {

    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int errorCode) {

    }

    @Override
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent storeAgent, StorePoints storePoints, long amount, int errorCode) {

    }

    @Override
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent storeAgent, StoreCoupon storeCoupon, int i) {

    }

    @Override
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent storeAgent, StoreToken storeToken, int i) {

    }

    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent storeAgent, int i) {

    }

    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent storeAgent, int i) {

    }

    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent storeAgent, int i) {

    }

    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent storeAgent, ArrayList<StoreProduct> arrayList, StorePoints storePoints, int i) {

    }

    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent storeAgent, StoreProduct storeProduct, StorePoints storePoints, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {

    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> arrayList, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent storeAgent, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> arrayList, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> arrayList, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> arrayList, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> arrayList, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent storeAgent, StoreAd storeAd, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> arrayList, int i) {

    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent storeAgent, StoreCoupon storeCoupon, int i) {

    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToRepairDeviceForOldIdentifierWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent storeAgent, int i) {

    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent storeAgent, HashMap<String, Object> hashMap, Uri uri, int i) {

    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent storeAgent, StoreEvent storeEvent, int i) {

    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent storeAgent, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, String s, int i) {

    }

    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent storeAgent, HashMap<String, StoreProduct> hashMap, int i) {

    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, String s, int i) {

    }

    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, final StoreCatalog catalog) {
        // The unzip runs as a queued operation; the lock and list changes are posted to the main
        // thread, where updateCatalog and didDeactivate also touch them.
        addOperation(new Runnable() {
            @Override
            public void run() {
                String catalogPath = getPathToDownloadForCatalog(catalog);
                // Reads the archive from the same path updateCatalog gave the agent, merges it
                // into the catalog, and deletes the file so the next download starts from an empty
                // path.
                catalog.updateWithZippedFile(catalogPath);
                BKFileManager.removeItemAtPath(catalogPath);

                // UI作業
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The catalog stays locked until its content is merged, so no new download
                        // of it can start while unzipping.
                        catalog.unlock();
                        mUpdatingCatalogs.remove(catalog);

                        // Same rule as the failure path: reload only when this was the last
                        // pending catalog and the view still exists.
                        if ((mUpdatingCatalogs.size() == 0) && !destroyed()) {
                            if (mWidget != null) {
                                mWidget.reloadData();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile file, String path) {

    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) {

    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent storeAgent, boolean b) {

    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent storeAgent, String s, MembershipInvoice invoice) {

    }

    @Override
    public void storeAgentDidInquireMemberships(StoreAgent storeAgent, ArrayList<MembershipInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidInquirePoints(StoreAgent storeAgent, ArrayList<PointsInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent storeAgent, String s, PointsInvoice pointsInvoice) {

    }

    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent storeAgent, StoreProduct storeProduct, StorePoints storePoints, ArrayList<PaymentInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent storeAgent, ArrayList<StoreProduct> arrayList, StorePoints storePoints, ArrayList<PaymentInvoice> arrayList1) {

    }

    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent storeAgent, StoreAd storeAd, String s) {

    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent storeAgent, StoreApp storeApp, String s) {

    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreApp> arrayList, ArrayList<String> arrayList1) {

    }

    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent storeAgent, Date date) {

    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent storeAgent, StoreEvent storeEvent, String s) {

    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent storeAgent, StoreItem storeItem, String s) {

    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreItem> arrayList, ArrayList<String> arrayList1) {

    }

    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent storeAgent, ArrayList<StoreItem> arrayList, String s) {

    }

    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent storeAgent, StoreMembership storeMembership, String s) {

    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreMembership> arrayList, ArrayList<String> arrayList1) {

    }

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent storeAgent, StoreNotification storeNotification, String s) {

    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent storeAgent, StorePoints storePoints, String s) {

    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent storeAgent, ArrayList<StorePoints> arrayList, ArrayList<String> arrayList1) {

    }

    @Override
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent storeAgent, StoreCatalog storeCatalog, long l) {

    }

    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent storeAgent, StoreFile storeFile, long l) {

    }

    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent storeAgent, StoreItem storeItem, long l) {

    }

    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent storeAgent, StoreProduct storeProduct, String s) {

    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> arrayList, ArrayList<String> arrayList1) {

    }

    @Override
    public void storeAgentDidReceiveRewardForAd(StoreAgent storeAgent, StoreAd storeAd, ArrayList<PaymentInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent storeAgent, StoreSeries storeSeries, String s) {

    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreSeries> arrayList, ArrayList<String> arrayList1) {

    }

    @Override
    public void storeAgentDidRegisterCoupon(StoreAgent storeAgent, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent storeAgent, String s) {

    }

    @Override
    public void storeAgentDidRepairDeviceForOldIdentifier(StoreAgent storeAgent, String s) {

    }

    @Override
    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent storeAgent, ArrayList<ProductInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidExchangeCoupon(StoreAgent storeAgent, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidExchangeToken(StoreAgent storeAgent, StoreToken storeToken, ArrayList<PaymentInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidConsumePoints(StoreAgent storeAgent, StorePoints storePoints, PointsInvoice pointsInvoice) {

    }

    @Override
    public void storeAgentDidRestoreProducts(StoreAgent storeAgent, ArrayList<ProductInvoice> arrayList) {

    }

    @Override
    public void storeAgentDidSubmitDataToURL(StoreAgent storeAgent, HashMap<String, Object> hashMap, Uri uri, HashMap<String, Object> hashMap1) {

    }

    @Override
    public void storeAgentDidSubmitEvent(StoreAgent storeAgent, StoreEvent storeEvent, StoreToken storeToken) {

    }

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent storeAgent, String s) {

    }

    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent storeAgent, StoreCatalog storeCatalog, String s) {

    }

    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent storeAgent, StoreCatalog storeCatalog, String s) {

    }

    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent storeAgent, HashMap<String, StoreProduct> hashMap) {

    }

    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent storeAgent, StoreCatalog storeCatalog, String s) {

    }

    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent storeAgent, StoreCatalog storeCatalog, long l) {

    }

    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent storeAgent, StoreFile storeFile, long l) {

    }

    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent storeAgent, StoreItem storeItem, long l) {

    }

    //------------------------------------------------------------------------------------------------------------
    // WIDGET VIEW CONTROLLER DATA SOURCE
    //------------------------------------------------------------------------------------------------------------

    public interface DataSource {
        /**
         * Implemented by the owning StoreBaseView, which getDataSource casts to this type. Given
         * the catalog of the current load, it returns the widget view that loadWidgetForCatalog
         * adds.
         */
        StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widgetObjectView, StoreCatalog catalog);
    }
}
