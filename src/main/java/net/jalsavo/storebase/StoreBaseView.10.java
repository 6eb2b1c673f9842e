package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * Shared base for store screens. Bound views are kept per identifier and then per role name (e.g.
 * "purchaseButton"), and each update method walks those lists before forwarding to the nested
 * store views.
 */
public class StoreBaseView extends BKView implements
        PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource,
        ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource,
        StoreBaseViewExport {
    private ArrayList<StoreObjectView> mStoreViews;
    private StoreCatalog mCatalog;
    private String mLayout;
    /**
     * Identifier, then role name, then every view bound to that role. The same layout is used by
     * the dictionaries below, except mInfosDict.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
    /**
     * Info type mapped straight to its labels, with no role level.
     */
    protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;

    /**
     * Refreshes only the time-dependent expiry and refill labels, so it can run more often than a
     * full updateStatus. Nested store views are refreshed after this view's own labels.
     */
    public void updateExpiryLabels() {
        for (String productIdentifier : mProductsDict.keySet()) {
            HashMap dict = BKHashMap.getSafeDictionaryForKey(mProductsDict, productIdentifier);
            StoreProduct product = getMainStore().getProductForIdentifier(productIdentifier);
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiryLabel")) {
                updateExpiryLabelForProduct((PapyrusLabel) label, product);
            }
        }
        for (String membershipIdentifier : mMembershipsDict.keySet()) {
            HashMap dict = BKHashMap.getSafeDictionaryForKey(mMembershipsDict, membershipIdentifier);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(membershipIdentifier);
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiryLabel")) {
                updateExpiryLabelForMembership((PapyrusLabel) label, membership);
            }
        }
        for (String pointsIdentifier : mPointsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mPointsDict, pointsIdentifier);
            StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "refillLabel")) {
                updateRefillLabelForPoints((PapyrusLabel) label, points);
            }
        }
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateExpiryLabels();
        }
    }

    /**
     * A cached icon is applied at once. Otherwise the load is queued as an operation on the icon
     * view.
     */
    public void updateIconViewWithAppIdentifier(final PapyrusObjectView iconView, final String identifier) {
        PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        final PapyrusImage iconImage = imageCache.getImageForKey(identifier);
        if (iconImage == null) {
            iconView.addOperation(new Runnable() {
                @Override
                public void run() {
                    getMainStore().loadAppIconForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(Object value) {
                            PapyrusImage iconImage = (PapyrusImage)value;
                            // The view may have been destroyed while the icon loaded, so it is
                            // only touched if still alive.
                            if (iconView.destroyed() == false) {
                                didLoadIconImage(iconImage, iconView);
                            }
                            // The image is cached even when the view is gone, so the next request
                            // for this identifier skips the load.
                            imageCache.setImageForKey(identifier, iconImage);
                        }
                    });
                }
            });
        } else {
            didLoadIconImage(iconImage, iconView);
        }
    }

    public void updateMediaViews() {
        for (String urlString : mURLsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mURLsDict, urlString);
            // Keys of mURLsDict are URL strings, and each one is parsed to a Uri before it is
            // handed to the media updaters.
            Uri url = Uri.parse(urlString);
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "mediaButton")) {
                updateMediaButtonForURL((PapyrusButton) button, url);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "mediaLabel")) {
                updateMediaLabelForURL((PapyrusLabel) label, url);
            }
        }
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateMediaViews();
        }
    }

    protected void updateParamsForSelectedState(PapyrusActionParams params) {
        String action = params.valueForProperty("action@selected");
        if (action != null) {
            params.setValueForProperty("action", action);
        }
        String script = params.valueForProperty("script@selected");
        if (script != null) {
            params.setValueForProperty("script", script);
        }
        // These entries are applied last, so a key such as "action" here overrides the value set
        // above. Each value is cast to String, so a non-string value throws ClassCastException.
        HashMap<String, Object> extra = params.paramsForProperty("params@selected");
        for (String key : extra.keySet()) {
            params.setValueForProperty(key, (String)extra.get(key));
        }
    }

    /**
     * Full refresh of every bound view. Downloading views are reset first and rebuilt at the end,
     * after the action buttons.
     */
    public void updateStatus() {
        resetDownloadingViews();
        for (String productIdentifier : mProductsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mProductsDict, productIdentifier);
            StoreProduct product = getMainStore().getProductForIdentifier(productIdentifier);
            for (Object expiredView : BKHashMap.getSafeArrayForKey(dict, "expiredView")) {
                updateExpiredViewForProduct((PapyrusObjectView) expiredView, product);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "purchaseButton")) {
                updatePurchaseButtonForProduct((PapyrusButton) button, product);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "previewButton")) {
                updatePreviewButtonForProduct((PapyrusButton) button, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "priceLabel")) {
                updatePriceLabelForProduct((PapyrusLabel) label, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "purchaseDateLabel")) {
                updatePurchaseDateLabelForProduct((PapyrusLabel) label, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiredDateLabel")) {
                updateExpiredDateLabelForProduct((PapyrusLabel) label, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiryLabel")) {
                updateExpiryLabelForProduct((PapyrusLabel) label, product);
            }
            // While points are being inquired, product points labels keep their old text rather
            // than show a partial value.
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "pointsLabel")) {
                if (getMainStore().isInquiringPoints() == false) {
                    updatePointsLabelForProduct((PapyrusLabel) label, product);
                }
            }
        }
        for (String itemIdentifier : mItemsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mItemsDict, itemIdentifier);
            StoreItem item = getMainStore().getItemForIdentifier(itemIdentifier);
            // For items the "expiredView" role drives the reading-done state, not expiry.
            for (Object expiredView : BKHashMap.getSafeArrayForKey(dict, "expiredView")) {
                updateReadingDoneViewForItem((PapyrusObjectView) expiredView, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "openButton")) {
                updateOpenButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "updateButton")) {
                updateUpdateButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "downloadButton")) {
                updateDownloadButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "readingProgressButton")) {
                updateReadingProgressButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "readingDoneButton")) {
                updateReadingDoneButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "wishlistButton")) {
                updateWishlistButtonForItem((PapyrusButton) button, item);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "downloadLabel")) {
                updateDownloadLabelForItem((PapyrusLabel) label, item);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "readingProgressLabel")) {
                updateReadingProgressLabelForItem((PapyrusLabel) label, item);
            }
        }
        // File keys have the form "<first>:<filename>". For "abc:doc.pdf" the lookup gets filename
        // "doc.pdf" with "abc" as the second argument. A key without ':' makes comps.get(1) throw,
        // and components after the second are ignored.
        for (String filename : mFilesDict.keySet()) {
            HashMap dict = BKHashMap.getSafeDictionaryForKey(mFilesDict, filename);
            ArrayList<String> comps = BKString.getComponentsSeparatedByString(filename, ":");
            String filename2 = comps.get(1);
            StoreFile file = getFileStorage().getFileForFilename(filename2 ,comps.get(0), mCatalog);
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "downloadButton")) {
                updateDownloadButtonForFile((PapyrusButton) button, file);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "downloadLabel")) {
                updateDownloadLabelForFile((PapyrusLabel) label, file);
            }
        }
        // Every membership view is left unchanged while memberships are being inquired. The loops
        // still run, but each body is skipped.
        for (String membershipIdentifier : mMembershipsDict.keySet()) {
            HashMap dict = BKHashMap.getSafeDictionaryForKey(mMembershipsDict, membershipIdentifier);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(membershipIdentifier);
            for (Object expiredView : BKHashMap.getSafeArrayForKey(dict, "expiredView")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateExpiredViewForMembership((PapyrusObjectView) expiredView, membership);
                }
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "subscribeButton")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateSubscribeButtonForMembership((PapyrusButton) button, membership);
                }
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "subscribeDateLabel")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateSubscribeDateLabelForMembership((PapyrusLabel) label, membership);
                }
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiredDateLabel")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateExpiredDateLabelForMembership((PapyrusLabel) label, membership);
                }
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "membershipNumberLabel")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateMembershipNumberLabelForMembership((PapyrusLabel) label, membership);
                }
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiryLabel")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateExpiryLabelForMembership((PapyrusLabel) label, membership);
                }
            }
        }
        for (String pointsIdentifier : mPointsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mPointsDict, pointsIdentifier);
            StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "pointsButton")) {
                updatePointsButtonForPoints((PapyrusButton) button, points);
            }
            for (Object pointsLabel : BKHashMap.getSafeArrayForKey(dict, "pointsLabel")) {
                updatePointsLabelForPoints((PapyrusLabel) pointsLabel, points);
            }
            for (Object refillLabel : BKHashMap.getSafeArrayForKey(dict, "refillLabel")) {
                updateRefillLabelForPoints((PapyrusLabel) refillLabel, points);
            }
        }
        for (String catalogIdentifier : mCatalogsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mCatalogsDict, catalogIdentifier);
            StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            for (Object noticeMark : BKHashMap.getSafeArrayForKey(dict, "noticeMark")) {
                updateNoticeMarkForCatalog((PapyrusObjectView) noticeMark, catalog);
            }
        }
        // The info identifier is passed as the label's type.
        for (String infoIdentifier : mInfosDict.keySet()) {
            for (Object infoLabel : BKHashMap.getSafeArrayForKey(mInfosDict, infoIdentifier)) {
                updateInfoLabelForType((PapyrusLabel) infoLabel, infoIdentifier);
            }
        }
        // Runs after all per-object updates, so the action buttons see the refreshed state.
        updateActionButtons();
        updateDownloadingViews();
    }

    /**
     * Nested store views are only refreshed here, not by updateStatus.
     */
    public void updateSubviews() {
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateStatus();
        }
    }

    /**
     * Expire time and duration are read once per time source and shared by all of its labels and
     * progress views.
     */
    public void updateTimeViews() {
        for (String identifier : mTimesDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mTimesDict, identifier);
            double expireTime = getExpireTimeForTimeSource(identifier);
            double duration = getDurationForTimeSource(identifier);
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "timeLabel")) {
                updateTimeLabel((PapyrusLabel) label, expireTime);
            }
            for (Object progressView : BKHashMap.getSafeArrayForKey(dict, "timeProgressView")) {
                updateTimeProgressView((PapyrusProgressView) progressView, expireTime, duration);
            }
        }
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateTimeViews();
        }
    }

    /**
     * Stops at the first nested view that rejects the form. With no nested views the form counts
     * as valid.
     */
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.validateFormDataForIdentifier(formIdentifier) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Script-side handle to a StoreBaseView. Calls are forwarded only while the bridge is active.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreBaseView mStoreView;
        /**
         * Guarded by the bridge's own monitor, like every forwarded call.
         */
        private boolean mActivated;

        public Bridge(BKScriptContext scriptContext, StoreBaseView storeView) throws JSException {
            super(scriptContext, Export.class);
            mStoreView = storeView;
            mActivated = true;
        }

        /**
         * A missing JS argument becomes null, not an empty list.
         */
        private ArrayList<Object> toArray(JSValue args) {
            if (args != null) {
                return JSValueUtils.toArray(args);
            } else {
                return null;
            }
        }

        private HashMap<String, Object> toDictionary(JSValue argument) {
            if (argument != null) {
                return JSValueUtils.toDictionary(argument);
            } else {
                return null;
            }
        }

        private Object toNative(JSValue argument) {
            if (argument != null) {
                return JSValueUtils.toNative(argument);
            } else {
                return null;
            }
        }

        @Override
        public void action(String type, JSValue argument) {
            // The check and the forwarded call share one lock. A deactivate issued during a call
            // waits until the call returns.
            synchronized (this) {
                if (mActivated == true) {
                    mStoreView.scriptDidFireAction((BKScriptContext) context, type, toDictionary(argument));
                }
            }
        }

        @Override
        public void call(String identifier, JSValue args, JSValue callback) {
            synchronized (this) {
                if (mActivated == true) {
                    mStoreView.scriptCallForName((BKScriptContext) context, identifier, toArray(args), callback);
                }
            }
        }

        /**
         * Returns null once deactivated, so scripts cannot tell an inactive bridge from a key with
         * no data.
         */
        @Override
        public Object data(String key, JSValue arg) {
            synchronized (this) {
                if (mActivated == true) {
                    return mStoreView.scriptDataForKey((BKScriptContext) context, key, toNative(arg));
                } else {
                    return null;
                }
            }
        }

        /**
         * After this returns, no later script call reaches the view. Actions and calls are
         * dropped, and lookups return null.
         */
        public void deactivate() {
            synchronized (this) {
                mActivated = false;
            }
        }

        @Override
        public PapyrusObjectView.Bridge object(String arg) {
            synchronized (this) {
                if (mActivated == true) {
                    return mStoreView.scriptObjectForIdentifier((BKScriptContext) context, arg);
                } else {
                    return null;
                }
            }
        }

        @Override
        public Bridge view(String arg) {
            synchronized (this) {
                if (mActivated == true) {
                    return mStoreView.scriptViewForIdentifier((BKScriptContext) context, arg);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Methods exposed to the script as the bridge's JS interface. The bridge is built against
     * Export.class.
     */
    public interface Export {
        void action(String type, JSValue argument);
        void call(String identifier, JSValue args, JSValue callback);
        Object data(String identifier, JSValue argument);
        PapyrusObjectView.Bridge object(String identifier);
        Bridge view(String identifier);
    }

    /**
     * Builds a new widget on each request, sized to the widget view's bounds. It inherits this
     * view's delegate and layout, and the widget view is set as its owner.
     */
    @Override
    public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widgetView, StoreCatalog catalog) {
        StoreWidgetView widget = new StoreWidgetView(getContext(), widgetView.getBounds());
        widget.setDelegate(getDelegate());
        widget.setOwner(widgetView);
        widget.setLayout(mLayout);
        widget.setCatalog(catalog);
        return widget;
    }
}
