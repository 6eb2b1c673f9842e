package net.jalsavo.storebase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Controller over a catalog view that stacks page views on the root view, detail views inside the
 * topmost container, and at most one popup, and receives the store, cloud, storage, audio and
 * touch callbacks it implements.
 */
public class StoreViewBaseController extends SubViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        StoreBaseView.Delegate,
        BKAudioPlayer.Delegate,
        BKAudioRecorder.Delegate,
        BKTouchResponder,
        StoreViewBaseControllerExport
{

    // Members
    protected StoreCatalogBaseView mCatalogView;
    /**
     * Page views in the order they were presented; each carries its own detail stack, which the
     * reload methods walk before the page itself.
     */
    protected ArrayList<StoreContainerView> mContainerStack;
    /**
     * The single current popup. Presenting another fades this one out and releases it, so only one
     * reference is kept.
     */
    protected StorePopupBaseView mPopupView;
    protected PapyrusActionDispatcher mActionDispatcher;
    /**
     * Set from the host view's owner each time a popup is presented; null when the dispatcher has
     * no host view.
     */
    protected StoreObjectView mActionOwner;
    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;
    protected BKAudioPlayer mBgmPlayer;
    /**
     * Pending callback for a cloud display-unit request. A new request overwrites it, so only the
     * latest is kept.
     */
    protected RunBlock mHandlerForDisplayUnit;
    /**
     * Pending callback for a cloud review request; it receives a data dictionary that is merged
     * into the display unit.
     */
    protected RunBlock mHandlerForReview;

    //
    // Showing views for display units
    //

    public void presentPageViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog)
    {
        // Builds the page view; it stays off screen until extendDisplayUnit calls back.
        final StorePageBaseView pageView = (StorePageBaseView)BaseKit.loadFromXmlForClass(getClassForPageView());
        StoreBaseView hostView = null;

        // With no dispatcher the page view gets a null host view.
        if (mActionDispatcher != null)
            hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());

        pageView.setDelegate(this);
        pageView.setHostView(hostView);
        pageView.setLayout(mCatalogView.getLayout());

        // Everything that puts the view on screen happens in this callback, including unfreeze().
        // The freeze below only covers the gap while the view still has no catalog.
        pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object ctx) {
                // Set initial frame of page view
                pageView.setFrame(new Rect(
                        BKView.getBounds(getRootView()).width, 0,
                        BKView.getBounds(getRootView()).width,BKView.getBounds(getRootView()).height));

                // Suspend objects on current view
                suspendObjectsOnCurrentView();

                // Add page view to view container
                getRootView().addView(pageView);

                // Append page view to container view
                mContainerStack.add(pageView);

                // Bind page view with Display Unit
                pageView.setDisplayUnit(displayUnit, catalog);

                // Page view did appear.
                pageView.didAppear();

                // Animate page view into position
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    // Slides in from the right over 300 ms. With a root 1080 wide, x goes from
                    // 1080 to 0 and the width stays 1080.
                    public void run() {
                        pageView.setFrame(new Rect(
                                0, 0,
                                BKView.getBounds(getRootView()).width,BKView.getBounds(getRootView()).height));
                    }
                });

                // Track screen for page view
                trackScreenForStoreView(pageView);

                // Update points labels
                updatePointsLabelsOnCurrentView();

                // Let page view enable to scroll to top
                setScrollsToTopOnCurrentView();

                // Unfreeze
                unfreeze();
            }
        });

        // Checked after extendDisplayUnit returns. A view that already has its catalog never
        // freezes, so its callback's unfreeze() has nothing to undo.
        if (pageView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(
                    AppResourceIds.string.info_requesting, "요청 중..."));
        }
    }

    /**
     * Same flow as the page view, but it fades in over the whole root view instead of sliding, and
     * it replaces any current popup rather than stacking.
     */
    public void presentPopupViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog)
    {
        final StorePopupBaseView popupView = (StorePopupBaseView)BaseKit.loadFromXmlForClass(getClassForPopupView());
        // Unlike the page and detail paths, the host view comes from
        // getHostViewForActionDispatcher.
        final StoreBaseView hostView = getHostViewForActionDispatcher(mActionDispatcher);

        popupView.setDelegate(this);
        popupView.setHostView(hostView);
        popupView.setLayout(mCatalogView.getLayout());

        // Recorded before extension so the owner of the triggering view is known while the popup
        // is open.
        mActionOwner = hostView != null ? hostView.getOwner() : null;

        popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object ctx) {
                // Set frame of popup view
                popupView.setFrame(new Rect(
                        0, 0,
                        BKView.getBounds(getRootView()).width,BKView.getBounds(getRootView()).height));

                // Set initial alpha of popup view
                popupView.setAlpha(0.0f);

                // Add popup view to view container
                getRootView().addView(popupView);

                // Animate last popup view out
                final StorePopupBaseView lastPopupView = mPopupView;
                // The previous popup gets didDisappear() right away, but it is removed and
                // released only when its 300 ms fade-out completes. It must not be reused after
                // this point.
                if (lastPopupView != null) {
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            lastPopupView.setAlpha(0.0f);
                        }
                    }, new BKAnimator.AnimationHandler() {
                        public void onComplete() {
                            lastPopupView.removeFromSuperview();
                            lastPopupView.release();
                        }
                    });
                    lastPopupView.didDisappear();
                }

                // Suspend objects on current view
                suspendObjectsOnCurrentView();

                // Make popup view the current popup view
                mPopupView = popupView;

                // Bind popup view with Display Unit
                popupView.setDisplayUnit(displayUnit, catalog);

                // Popup view did appear.
                popupView.didAppear();

                // Animate popup view into position
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    // Fades from alpha 0 to 1 over 300 ms while any previous popup fades out, so
                    // the two overlap.
                    public void run() {
                        popupView.setAlpha(1.0f);
                    }
                });

                // Track screen for popup view
                trackScreenForStoreView(popupView);

                // Update points labels
                updatePointsLabelsOnCurrentView();

                // Let popup view enable to scroll to top
                setScrollsToTopOnCurrentView();

                // Unfreeze
                unfreeze();
            }
        });

        if (popupView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(
                    AppResourceIds.string.info_requesting, "요청 중..."));
        }
    }

    /**
     * Number passed with the restore-purchases prompt so the reply can be matched to this prompt.
     */
    static final int MESSAGE_RESTORE_PURCHASES = 1001;

    protected void promptToRestorePurchases()
    {
        String message = BKResources.getLocalizedString(
                AppResourceIds.string.msg_mybooks_025, "구매 복원을 진행합니다.");
        promptMessageWithNumber(MESSAGE_RESTORE_PURCHASES,
                BKResources.getLocalizedString(
                        AppResourceIds.string.alert_notify, "알림"),
                message, null, BKResources.getLocalizedString(
                        AppResourceIds.string.label_restore_purchases, "구매 복원"), null);
    }

    /**
     * Pushes onto the topmost container's detail stack rather than the root view. Sizes come from
     * that container's detail container, not the root.
     */
    public void pushDetailViewForDisplayUnit(final DisplayUnit displayUnit,
                                             final StoreCatalog catalog)
    {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        StoreBaseView hostView = null;

        if (mActionDispatcher != null)
            hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());

        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());

        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object ctx) {
                // Get topmost container view
                final StoreContainerView containerView = getTopmostContainerView();

                // Set initial frame of detail view
                detailView.setFrame(new Rect(
                        containerView.getDetailContainer().getBounds().width, 0,
                        containerView.getDetailContainer().getBounds().width,containerView.getDetailContainer().getBounds().height));

                // Suspend objects on current view
                suspendObjectsOnCurrentView();

                // Add detail view to container view
                containerView.getDetailContainer().addView(detailView);

                // Append detail view to detail stack
                containerView.getDetailStack().add(detailView);

                // Bind detail view with Display Unit
                detailView.setDisplayUnit(displayUnit, catalog);

                // Detail view did appear.
                detailView.didAppear();

                // Animate detail view into position
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    // Slides in from the right edge of the detail container to x = 0 over 300 ms.
                    public void run() {
                        detailView.setFrame(new Rect(
                                0, 0,
                                containerView.getDetailContainer().getBounds().width,containerView.getDetailContainer().getBounds().height));
                    }
                });

                // Track screen for detail view
                trackScreenForStoreView(detailView);

                // Update points labels
                updatePointsLabelsOnCurrentView();

                // Let detail view enable to scroll to top
                setScrollsToTopOnCurrentView();

                // Unfreeze
                unfreeze();
            }
        });

        if (detailView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(
                    AppResourceIds.string.info_requesting, "요청 중..."));
        }
    }

    //
    // Querying display unit
    //

    protected void queryDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog,
                                             RunBlock handler)
    {
        // Final copies let the anonymous callbacks below capture the parameters.
        final StoreCatalog displayUnitCatalog = catalog;
        final PapyrusActionParams displayUnitParams = params;
        final RunBlock handlerForDisplayUnit = handler;

        final String source = params.valueForProperty("source");
        // The source decides where the display unit comes from: "cloud" waits for a user-data
        // reply, "review" merges review data, and anything else resolves locally at once.
        if (source != null && source.equals("cloud"))
        {
            String identifier = params.valueForProperty("display-unit");
            // Without a "display-unit" identifier nothing is requested and the handler never runs.
            if (identifier != null) {
                freezeWithMessage(BKResources.getLocalizedString(
                        AppResourceIds.string.info_requesting, "요청 중..."));
                getMainCloud().inquireUserDataForIdentifier(identifier);
                // Stored instead of run: the handler only gets its display unit once the requested
                // user data comes back.
                mHandlerForDisplayUnit = new RunBlock() {
                    public void run(Object ctx) {
                        DisplayUnit displayUnit = (DisplayUnit)ctx;
                        appendAuxiliaryForDisplayUnit(displayUnit, displayUnitCatalog, displayUnitParams);
                        handlerForDisplayUnit.run(displayUnit);
                    }
                };
            }
        }
        else if (source != null && source.equals("review"))
        {
            final DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            final String itemIdentifier = params.valueForProperty("item");
            CloudItem item = null;

            // A review is fetched from the cloud only when the item identifier resolves to a cloud
            // item. Otherwise the review is read from the local books storage.
            if (itemIdentifier != null)
                item = getMainCloud().getItemForIdentifier(itemIdentifier);

            if (item != null) {
                //
                // Query review of item on the cloud
                //
                freezeWithMessage(BKResources.getLocalizedString(
                        AppResourceIds.string.info_requesting, "요청 중..."));
                getMainCloud().inquireReviewForItem(item);
                // Auxiliary data is appended before the review dictionary is merged, then the
                // handler runs.
                mHandlerForReview = new RunBlock() {
                    public void run(Object ctx) {
                        HashMap<String, Object> dict = (HashMap<String, Object>)ctx;
                        appendAuxiliaryForDisplayUnit(displayUnit, displayUnitCatalog, displayUnitParams);
                        displayUnit.appendDataDict(dict);
                        handlerForDisplayUnit.run(displayUnit);
                    }
                };
            }
            else {
                //
                // Query review of item on my books storage
                //
                HashMap<String, Object> dict = getAuxiliaryDictForIdentifierWithReview(itemIdentifier,
                        getBooksStorage().getItemForIdentifier(itemIdentifier).getReview());
                // Local path: same order as the cloud path, but it runs synchronously with no
                // freeze.
                appendAuxiliaryForDisplayUnit(displayUnit, displayUnitCatalog, displayUnitParams);
                displayUnit.appendDataDict(dict);
                handlerForDisplayUnit.run(displayUnit);
            }
        }
        else {
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            // If no display unit matches the params, the handler is not called.
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                handler.run(displayUnit);
            }
        }
    }

    //
    // Recording media
    //

    protected void recordAudioWithParams(PapyrusActionParams params)
    {
        Uri url = getURLForAudioWithParams(params, true);

        // With "toggle", a recording in progress for the same URL, or with no URL given, is
        // paused. Without "toggle", a non-null URL falls through to the last branch and starts a
        // new recording.
        if (params.boolValueForProperty("toggle", false) && !mAudioRecorder.isStopped() &&
            (url == null || url.equals(mAudioRecorder.getURL())))
        {
            mAudioRecorder.pause();

            String message = params.valueForProperty("message-when-pause");
            if (message != null)
                showMessage(message);
        }
        else if (mAudioRecorder.isPaused() &&
                (url == null || url.equals(mAudioRecorder.getURL())))
        {
            mAudioRecorder.record();

            String message = params.valueForProperty("message-when-record");
            if (message != null)
                showMessage(message);
        }
        else if (url != null) {
            mAudioRecorder.recordWithURL(url, getMediaTimeForParams(params));

            String message = params.valueForProperty("message-when-record");
            if (message != null)
                showMessage(message);
        }
    }

    protected void recordVideoWithParams(PapyrusActionParams params)
    {
        getURLForVideoWithParams(params, true);
    }

    //
    // Overrides
    //

    public void release()
    {
        // The superclass is released first, then all three players. Each player must be non-null
        // here.
        super.release();

        mAudioPlayer.release();
        mAudioRecorder.release();
        mBgmPlayer.release();
    }

    //
    // Reloading views
    //

    public void reloadCatalogView()
    {
        // Reload order: each container's details, then the container, then the catalog's own
        // details, the popup, and the catalog view last. Views must not add to or remove from
        // these stacks while the loop runs, because the ArrayList iterator fails fast with
        // ConcurrentModificationException.
        Iterator<StoreContainerView> itContainer = mContainerStack.iterator();
        while (itContainer.hasNext())
        {
            StoreContainerView containerView = itContainer.next();
            Iterator<StoreBaseView> itDetail = containerView.getDetailStack().iterator();
            while (itDetail.hasNext())
            {
                StoreBaseView detailView = itDetail.next();
                detailView.reloadData();
            }
            containerView.reloadData();
        }

        Iterator<StoreBaseView> itDetail = mCatalogView.getDetailStack().iterator();
        while (itDetail.hasNext())
        {
            StoreBaseView detailView = itDetail.next();
            detailView.reloadData();
        }

        if (mPopupView != null)
            mPopupView.reloadData();

        mCatalogView.reloadData();
    }

    /**
     * Same traversal order as reloadCatalogView.
     */
    public void reloadMyBooksView()
    {
        Iterator<StoreContainerView> itContainer = mContainerStack.iterator();

        while (itContainer.hasNext()) {
            StoreContainerView containerView = itContainer.next();
            Iterator<StoreBaseView> itDetail = containerView.getDetailStack().iterator();
            while (itDetail.hasNext()) {
                StoreBaseView detailView = itDetail.next();
                detailView.reloadMyBooksView();
            }
            containerView.reloadMyBooksView();
        }

        Iterator<StoreBaseView> itDetail = mCatalogView.getDetailStack().iterator();
        while (itDetail.hasNext())
        {
            StoreBaseView detailView = itDetail.next();
            detailView.reloadMyBooksView();
        }

        if (mPopupView != null)
            mPopupView.reloadMyBooksView();

        mCatalogView.reloadMyBooksView();
    }

    /**
     * Same traversal order as reloadCatalogView.
     */
    public void reloadPurchasesView()
    {
        Iterator<StoreContainerView> itContainer = mContainerStack.iterator();
        while (itContainer.hasNext())
        {
            StoreContainerView containerView = itContainer.next();
            Iterator<StoreBaseView> itDetail = containerView.getDetailStack().iterator();
            while (itDetail.hasNext())
            {
                StoreBaseView detailView = itDetail.next();
                detailView.reloadPurchasesView();
            }
            containerView.reloadPurchasesView();
        }

        Iterator<StoreBaseView> itDetail = mCatalogView.getDetailStack().iterator();
        while (itDetail.hasNext())
        {
            StoreBaseView detailView = itDetail.next();
            detailView.reloadPurchasesView();
        }

        if (mPopupView != null)
            mPopupView.reloadPurchasesView();

        mCatalogView.reloadPurchasesView();
    }

    /**
     * Same traversal order as reloadCatalogView.
     */
    public void reloadReadingsView()
    {
        Iterator<StoreContainerView> itContainer = mContainerStack.iterator();
        while (itContainer.hasNext())
        {
            StoreContainerView containerView = itContainer.next();
            Iterator<StoreBaseView> itDetail = containerView.getDetailStack().iterator();
            while (itDetail.hasNext())
            {
                StoreBaseView detailView = itDetail.next();
                detailView.reloadReadingsView();
            }
            containerView.reloadReadingsView();
        }

        Iterator<StoreBaseView> itDetail = mCatalogView.getDetailStack().iterator();
        while (itDetail.hasNext())
        {
            StoreBaseView detailView = itDetail.next();
            detailView.reloadReadingsView();
        }

        if (mPopupView != null)
            mPopupView.reloadReadingsView();

        mCatalogView.reloadReadingsView();
    }

    /**
     * Only the topmost container reloads. Lower containers and popups are left as they are.
     */
    public void reloadScheduledViewsOnCurrentView()
    {
        getTopmostContainerView().reloadScheduledViews();
    }

    //
    // Removing data from catalog
    //

    protected void removeCategoriesForCatalogWithParams(ArrayList<String> identifiers,
                                                        StoreCatalog catalog,
                                                        PapyrusActionParams params)
    {

        // Precedence: display-unit, then collection, showcase, panes, banner. The first key
        // present decides the target, and any keys after it are ignored.
        String itemIdentifier = params.valueForProperty("display-unit");
        if (itemIdentifier != null) {
            catalog.removeCategoriesForIdentifier(identifiers, itemIdentifier);
            return;
        }

        String collectionName = params.valueForProperty("collection");
        if (collectionName != null) {
            // If "category" is present, removal is limited to that category inside the named
            // collection.
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeCategoriesInCollectionOfNameForCategory(identifiers, collectionName, categoryName);
            }
            else {
                catalog.removeCategoriesInCollectionOfName(identifiers, collectionName);
            }
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if (showcaseName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeCategoriesInShowcaseOfNameForCategory(identifiers, showcaseName, categoryName);
            }
            else {
                catalog.removeCategoriesInShowcaseOfName(identifiers, showcaseName);
            }
            return;
        }

        String panesName = params.valueForProperty("panes");
        if (panesName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeCategoriesInPanesOfNameForCategory(identifiers, panesName, categoryName);
            }
            else {
                catalog.removeCategoriesInPanesOfName(identifiers, panesName);
            }
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if (bannerName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeCategoriesInBannerOfNameForCategory(identifiers, bannerName, categoryName);
            }
            else {
                catalog.removeCategoriesInBannerOfName(identifiers, bannerName);
            }
            // If none of the keys is present, the catalog is left unchanged.
            return;
        }
    }

    /**
     * Only a named container (collection, showcase, panes or banner) selects a target, in that
     * order. A "display-unit" given without a container is ignored.
     */
    protected void removeDisplayUnitsForCatalogWithParams(StoreCatalog catalog,
                                                          PapyrusActionParams params)
    {
        String collectionName = params.valueForProperty("collection");
        if (collectionName != null) {
            // Inside a container, "category" wins over "display-unit". With neither, every display
            // unit in the container is removed.
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
                return;
            }

            String itemIdentifier = params.valueForProperty("display-unit");
            if (itemIdentifier != null) {
                catalog.removeDisplayUnitForIdentifierInCollectionOfName(itemIdentifier, collectionName);
                return;
            }

            catalog.removeDisplayUnitsInCollectionOfName(collectionName);
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if (showcaseName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
                return;
            }

            String itemIdentifier = params.valueForProperty("display-unit");
            if (itemIdentifier != null) {
                catalog.removeDisplayUnitForIdentifierInShowcaseOfName(itemIdentifier, showcaseName);
                return;
            }

            catalog.removeDisplayUnitsInShowcaseOfName(showcaseName);
            return;
        }

        String panesName = params.valueForProperty("panes");
        if (panesName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeDisplayUnitsInPanesOfNameForCategory(panesName, categoryName);
                return;
            }

            String itemIdentifier = params.valueForProperty("display-unit");
            if (itemIdentifier != null) {
                catalog.removeDisplayUnitForIdentifierInPanesOfName(itemIdentifier, panesName);
                return;
            }

            catalog.removeDisplayUnitsInPanesOfName(panesName);
            return;
        }

        // If no container key is present, nothing is removed.
        String bannerName = params.valueForProperty("banner");
        if (bannerName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
                return;
            }

            String itemIdentifier = params.valueForProperty("display-unit");
            if (itemIdentifier != null) {
                catalog.removeDisplayUnitForIdentifierInBannerOfName(itemIdentifier, bannerName);
                return;
            }

            catalog.removeDisplayUnitsInBannerOfName(bannerName);
        }
    }
}
