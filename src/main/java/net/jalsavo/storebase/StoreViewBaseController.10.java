package net.jalsavo.storebase;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {
    protected StoreCatalog mCatalog;
    protected StoreCatalogBaseView mCatalogView;
    protected ArrayList<StoreContainerView> mContainerStack;
    protected boolean mContainerMode;
    protected Size mDetailViewSize;
    protected boolean mFlipsDetailView;
    protected boolean mNeedsReloading;
    protected StorePopupBaseView mPopupView;
    protected boolean mPresentingGuidePopup;
    protected boolean mPlayingBGM;
    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioPlayer mBgmPlayer;
    protected BKAudioRecorder mAudioRecorder;
    protected boolean mSubmittingToCloud;
    protected boolean mSubmittingToURL;
    protected PapyrusActionParams mParamsForSubmitting;

    // StoreBaseView.Delegate
    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView view, String source) {
        return 0;
    }

    // StoreBaseView.Delegate
    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView view, String source) {
        return 0;
    }

    // StoreBaseView.Delegate
    @Override
    public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView view, StoreItem item) {
        return getMainViewController().getPurchasedProductContainsItem(item);
    }

    // StoreBaseView.Delegate
    @Override
    public boolean storeViewIsProductPurchased(StoreBaseView view, StoreProduct product) {
        return getMainViewController().isProductPurchased(product);
    }

    // StoreBaseView.Delegate
    @Override
    public boolean storeViewIsPlayingURLForMedia(Uri url, String mediaType) {
        // Only audio is tracked; every other media type reports false. A null mediaType throws
        // here.
        if (mediaType.equals("audio")) {
            // A null url asks whether any audio is playing; otherwise it must match the player's
            // current URL.
            return mAudioPlayer.isPlaying() && (url == null || url.equals(mAudioPlayer.getURL()));
        } else {
            return false;
        }
    }

    // StoreBaseView.Delegate
    @Override
    public boolean storeViewIsRecordingURLForMedia(Uri videoUrl, String mediaType) {
        if (mediaType.equals("audio")) {
            // Same rule as playback: a null URL matches any recording in progress.
            return mAudioRecorder.isRecording() && (videoUrl == null || videoUrl.equals(mAudioRecorder.getURL()));
        } else {
            return false;
        }
    }

    // StoreBaseView.Delegate
    @Override
    public boolean storeViewIsLandscape(StoreBaseView view) {
        return isLandscape();
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToDismissPopupView(StoreBaseView view) {
        // Dismissing is skipped when there is no popup, so repeated requests are harmless.
        if (mPopupView != null) {
            dismissPopupView();
        }
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToUpdateCatalogView(StoreBaseView view) {
        updateCatalogView();
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToFreezeWithMessage(StoreBaseView view, String message) {
        freezeWithMessage(message);
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView view) {
        unfreeze();
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidScheduleToReloadView(StoreBaseView view, StoreObjectView scheduledView) {
        // Reloads are queued on the topmost container only, not on the whole stack.
        getTopmostContainerView().scheduleToReloadView(scheduledView);
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView view, String identifier) {
        // Falls back to a synthetic showcase unit so a guide can open even when no showcase in the
        // catalog declares this identifier.
        DisplayUnit displayUnit = view.getCatalog().getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit == null) {
            // This anonymous HashMap subclass holds a reference to this controller for as long as
            // the display unit keeps the map.
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    // Without this flag the synthetic unit has no own layout to render.
                    put("has-own-sbml", "yes");
                }
            };
            displayUnit = new DisplayUnit(identifier, "showcase", "__GUIDE__", dataDict);
        }
        // A unit marked "snooze" is skipped, and mPresentingGuidePopup keeps its previous value.
        if (!BKHashMap.getBoolForKey(displayUnit.getDataDict(), "snooze")) {
            presentPopupViewForDisplayUnit(displayUnit, view.getCatalog());
            mPresentingGuidePopup = true;
        }
    }

    // MainStore.StoreObserver
    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long flags) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
        }
    }

    // MainStore.StoreObserver
    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long mode) {
    }

    // MainStore.StoreObserver
    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long mode) {
        updateCatalogView();
    }

    /**
     * Nothing is tracked unless the view has both a screen name and a display unit.
     */
    protected void trackScreenForStoreView(StoreBaseView storeView) {
        StoreCatalog catalog = storeView.getCatalog();
        String screenName = storeView.getScreenName();
        DisplayUnit displayUnit = storeView.getDisplayUnit();

        if (screenName != null && displayUnit != null) {
            getMainAnalytics().trackScreen(catalog, screenName, displayUnit);
        }
    }

    /**
     * Visits every live view: each container's detail stack before the container itself, then the
     * catalog's details, the popup if present, and the catalog view last. Empty stacks are
     * skipped.
     */
    protected void updateDateLabels() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateDateLabels();
            }
            containerView.updateDateLabels();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateDateLabels();
        }
        if (mPopupView != null) {
            mPopupView.updateDateLabels();
        }
        mCatalogView.updateDateLabels();
    }

    protected void updateTimeViews() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateTimeViews();
            }
            containerView.updateTimeViews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateTimeViews();
        }
        if (mPopupView != null) {
            mPopupView.updateTimeViews();
        }
        mCatalogView.updateTimeViews();
    }

    protected void updateExpiryLabels() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateExpiryLabels();
            }
            containerView.updateExpiryLabels();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateExpiryLabels();
        }
        if (mPopupView != null) {
            mPopupView.updateExpiryLabels();
        }
        mCatalogView.updateExpiryLabels();
    }

    protected void updateMediaViews() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateMediaViews();
            }
            containerView.updateMediaViews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateMediaViews();
        }
        if (mPopupView != null) {
            mPopupView.updateMediaViews();
        }
        mCatalogView.updateMediaViews();
    }

    // MARK: Overriding SubViewController

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // mCatalog and mCatalogView must both be set before the view loads; they are dereferenced
        // here.
        mCatalogView.setLayout(mCatalog.getDefaultLayout());
        mCatalogView.setAvoidsUpdating(mContainerMode);
        mCatalogView.setDelegate(this);
        // The detail size is read once at load time and is not refreshed here when bounds change
        // later.
        mDetailViewSize = mCatalogView.getDetailContainer().getBounds().size();
        // Detail views flip only on tablets.
        mFlipsDetailView = BaseKit.isTablet();

        prepareCatalogView();

        // 아날리틱스
        trackScreenForStoreView(mCatalogView);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Observers and delegates are attached before the refresh below, so updates arriving
        // during it reach this controller.
        getMainStore().addObserver(this);
        getMainCloud().addObserver(this);
        getBooksStorage().setDelegate(this);
        getFileStorage().setDelegate(this);

        updateCatalogView();
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        startExpiryTimer();
        startDateTimer();

        // Only a paused player resumes. viewDidDisappear pauses rather than stops, so BGM that was
        // switched off with togglePlayingBGM stays off.
        if (mBgmPlayer.isPaused()) {
            mBgmPlayer.play();
        }

        if (mNeedsReloading) {
            Log.e(getClass().getName(), "mNeedsReloading is false");
            Log.e(getClass().getName(), "rotateToOrientation is called");
            rotateToOrientation(getOrientation());
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // The delegate is cleared only if it still points here, so a controller that claimed the
        // storage in its own viewWillAppear keeps it.
        if (getBooksStorage().getDelegate() == this) {
            getBooksStorage().setDelegate(null);
        }
        if (getFileStorage().getDelegate() == this) {
            getFileStorage().setDelegate(null);
        }
        // Mirrors viewWillAppear, so the store and cloud stop notifying a controller that is off
        // screen.
        getMainStore().removeObserver(this);
        getMainCloud().removeObserver(this);
        suspendObjectsOnCurrentView();
        stopExpiryTimer();
        stopDateTimer();
        if (mBgmPlayer.isPlaying()) {
            mBgmPlayer.pause();
        }
    }

    // BKTouchResponder
    @Override
    public void touchesBegan(MotionEvent event) {

    }

    // BKTouchResponder
    @Override
    public void touchesMoved(MotionEvent event) {

    }

    // BKTouchResponder
    @Override
    public void touchesEnded(MotionEvent event) {
        int count = event.getPointerCount();
        // An event with no pointers is ignored.
        if (count > 0) {
            StoreContainerView containerView = getTopmostContainerView();
            // The touch is converted into the detail container's coordinates so it can be tested
            // against that container's own bounds.
            Point location = BKView.getLocationInView(event, containerView.getDetailContainer());
            // A touch that ends outside the topmost detail area dismisses the detail view.
            if (!containerView.getDetailContainer().getBounds().contains(location)) {
                dismissDetailView();
            }
        }
    }

    // BKTouchResponder
    @Override
    public void touchesCancelled(MotionEvent event) {

    }

    /**
     * The first property present wins, in this order: collection, showcase, panes, banner. Params
     * with none of them change nothing.
     */
    protected void submitFormDataForCatalogWithParams(HashMap<String, Object> formData, StoreCatalog catalog, PapyrusActionParams params) {
        String name;

        name = params.valueForProperty("collection");

        if (name != null) {
            DisplayUnit displayUnit;
            String identifier;
            HashMap<String, Object> dataDict;

            // Without a "display-unit" value the unit gets a fixed placeholder identifier per
            // kind, so repeated submissions reuse the same id.
            identifier = params.valueForProperty("display-unit", "__COLLECTION__");
            dataDict = getDataDictForFormData(formData, params);
            displayUnit = new DisplayUnit(identifier, "collection", name, dataDict);
            // The unit is placed in its named slot and also cached under its identifier.
            catalog.setDisplayUnitInCollectionOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);
            
            return;
        }

        name = params.valueForProperty("showcase");

        if (name != null) {
            DisplayUnit displayUnit;
            String identifier;
            HashMap<String, Object> dataDict;

            identifier = params.valueForProperty("display-unit", "__SHOWCASE__");
            dataDict = getDataDictForFormData(formData, params);
            displayUnit = new DisplayUnit(identifier, "showcase", name, dataDict);
            catalog.setDisplayUnitInShowcaseOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);

            return;
        }

        name = params.valueForProperty("panes");

        if (name != null) {
            DisplayUnit displayUnit;
            String identifier;
            HashMap<String, Object> dataDict;

            identifier = params.valueForProperty("display-unit", "__PANES__");
            dataDict = getDataDictForFormData(formData, params);
            displayUnit = new DisplayUnit(identifier, "panes", name, dataDict);
            catalog.setDisplayUnitInPanesOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);

            return;
        }

        name = params.valueForProperty("banner");

        if (name != null) {
            DisplayUnit displayUnit;
            String identifier;
            HashMap<String, Object> dataDict;

            identifier = params.valueForProperty("display-unit", "__BANNER__");
            dataDict = getDataDictForFormData(formData, params);
            displayUnit = new DisplayUnit(identifier, "banner", name, dataDict);
            catalog.setDisplayUnitInBannerOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);

            return;
        }
    }

    /**
     * Without a "display-unit" identifier nothing is saved and the UI is not frozen.
     */
    protected void submitFormDataToCloudWithParams(HashMap<String, Object> formData, PapyrusActionParams params) {
        String identifier;

        identifier = params.valueForProperty("display-unit");

        if (identifier != null) {
            // The UI is frozen before the save starts, and mSubmittingToCloud records that a
            // submission is pending.
            freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_registering, "\ub4f1\ub85d \uc911..."));
            getMainCloud().saveUserDataForIdentifier(formData, identifier);
            mSubmittingToCloud = true;
        }
    }

    protected void submitFormDataToURLWithParams(HashMap<String, Object> formData, Uri url, PapyrusActionParams params) {
        String identifier;

        identifier = params.valueForProperty("display-unit");

        // Like the cloud path, this needs a display-unit identifier; otherwise no request is made.
        if (identifier != null) {
            freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_registering, "\ub4f1\ub85d \uc911..."));
            getMainStore().submitDataToURL(formData, url);
            mSubmittingToURL = true;
            // The params are kept so that later handling of this submission can read them.
            mParamsForSubmitting = params;
        }
    }

    /**
     * Each view updates its status before its subviews. Date, media and time refreshes run once,
     * after every view is updated.
     */
    public void updateCatalogView() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateStatus();
                detailView.updateSubviews();
            }
            containerView.updateStatus();
            containerView.updateSubviews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateStatus();
            detailView.updateSubviews();
        }
        if (mPopupView != null) {
            mPopupView.updateStatus();
            mPopupView.updateSubviews();
        }
        mCatalogView.updateStatus();
        mCatalogView.updateSubviews();

        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    public void updatePointsLabelsOnCurrentView() {
        // Points are requested from the store only when the topmost view needs them.
        if (getTopmostStoreView().needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public void suspendObjectsOnCurrentView() {
        getTopmostStoreView().didSuspend();
    }

    /**
     * mPlayingBGM tracks the toggle rather than the player's state. The choice is saved per
     * catalog through the store.
     */
    public void togglePlayingBGM() {
        if (!mPlayingBGM) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            getMainStore().setBgmDisabled(false, mCatalog);
            mPlayingBGM = true;
        }
        else {
            mBgmPlayer.stop();
            getMainStore().setBgmDisabled(true, mCatalog);
            mPlayingBGM = false;
        }
        // Views are refreshed so that controls bound to BGM state match the new value.
        updateCatalogView();
    }

    /**
     * Gives scripts access to the controller. Every call holds the bridge's lock and checks
     * mActivated, so after deactivate() calls do nothing, and those with results return null.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreViewBaseController mController;
        private boolean mActivated;

        /**
         * A null value gives null instead of a dictionary.
         */
        private HashMap<String, Object> toDictionary(JSValue object) {
            return object != null ? JSValueUtils.toDictionary(object) : null;
        }

        /**
         * A null or non-string value gives null, so scripts may pass any type as a key.
         */
        private String toString(JSValue object) {
            return object != null && object.isString() ? object.toString() : null;
        }

        public Bridge(BKScriptContext context, StoreViewBaseController controller) throws JSException {
            // Passing Export.class limits what scripts can call to the methods of that interface.
            super(context, Export.class);
            mController = controller;
            mActivated = true;
        }

        @Override
        public void action(String action, JSValue context) {
            synchronized (this) {
                if (mActivated) {
                    HashMap<String, Object> ctx = toDictionary(context);
                    // The parameter named context hides the inherited field, so this.context is
                    // required to reach the script context.
                    mController.scriptDidFireAction((BKScriptContext) this.context, action, ctx);
                }
            }
        }

        @Override
        public void points(String sid, JSValue callback) {
            synchronized (this) {
                if (mActivated) {
                    mController.scriptPointsForIdentifier((BKScriptContext) context, sid, callback);
                }
            }
        }

        @Override
        public void membership(String sid, JSValue callback) {
            synchronized (this) {
                if (mActivated) {
                    mController.scriptMembershipForIdentifier((BKScriptContext) context, sid, callback);
                }
            }
        }

        @Override
        public Object module(String sid, JSValue key) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptModuleForKey((BKScriptContext) context, sid, toString(key));
                }
                return null;
            }
        }

        @Override
        public Object data(String sid, String name) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptDataForKeyWithIdentifier((BKScriptContext) context, sid, name);
                }
                return null;
            }
        }

        @Override
        public Object value(String key) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptValueForKey((BKScriptContext) context, key);
                }
                return null;
            }
        }

        @Override
        public Object status(String key) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptStatusForKey((BKScriptContext) context, key);
                }
                return null;
            }
        }

        @Override
        public StoreBaseView.Bridge view(String sid) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptViewForIdentifier((BKScriptContext) context, sid);
                }
                return null;
            }
        }

        @Override
        public PapyrusObjectView.Bridge object(String oid) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptObjectForIdentifier((BKScriptContext) context, oid);
                }
                return null;
            }
        }

        @Override
        public MyBooksItemList.Bridge bookcase(String sid) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptBookcaseForIdentifier((BKScriptContext) context, sid);
                }
                return null;
            }
        }

        @Override
        public StoreCatalog.Bridge catalog(String cid) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptCatalogForIdentifier((BKScriptContext) context, cid);
                }
                return null;
            }
        }

        /**
         * This takes the same lock as the calls, so it waits for any call already running. Once it
         * returns, no further call reaches the controller.
         */
        public void deactivate() {
            synchronized (this) {
                mActivated = false;
            }
        }
    }

    // Methods exposed to scripts through Bridge
    public interface Export {
        void action(String action, JSValue context);

        MyBooksItemList.Bridge bookcase(String sid);

        StoreCatalog.Bridge catalog(String cid);

        Object data(String sid, String name);

        void membership(String sid, JSValue callback);

        Object module(String sid, JSValue key);

        PapyrusObjectView.Bridge object(String oid);

        void points(String sid, JSValue callback);

        Object status(String key);

        Object value(String key);

        StoreBaseView.Bridge view(String sid);
    }

}
