package net.jalsavo.storebase;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver,
        MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate,
        BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {

    protected StoreCatalog mCatalog;
    protected String mSubcatalog;

    protected boolean mContainerMode;
    protected DisplayUnit mCategory;
    protected ArrayList<StoreContainerView> mContainerStack;
    protected boolean mFlipsDetailView;

    protected StoreCatalogBaseView mCatalogView;
    protected StorePopupBaseView mPopupView;
    protected PapyrusActionDispatcher mActionDispatcher;
    protected StoreBaseView mScriptOwner;
    protected String mActionWhenDone;
    protected HashMap<String, Object> mParamsWhenDone;
    protected String mScriptWhenDone;
    protected String mFormWhenDone;

    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;
    protected BKAudioPlayer mBgmPlayer;
    protected boolean mPlayingBGM;

    //--------------------------------------------------------------------------------
    // Initialization

    @Override
    protected void initController() {
        super.initController();

        this.mContainerStack = new ArrayList<StoreContainerView>();
        this.mAudioPlayer = new BKAudioPlayer();
        this.mAudioPlayer.setDelegate(this);
        this.mAudioRecorder = new BKAudioRecorder();
        this.mAudioRecorder.setDelegate(this);
        this.mBgmPlayer = new BKAudioPlayer();
        this.mBgmPlayer.setDelegate(this);

        // The default catalog and subcatalog are read after the superclass has initialized.
        this.mCatalog = this.getDefaultCatalog();
        this.mSubcatalog = this.getDefaultSubcatalog();
    }

    //--------------------------------------------------------------------------------

    public boolean isContainerMode() {
        return this.mContainerMode;
    }

    /**
     * A missing target matches none of the target checks.
     */
    protected boolean isGroupTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("group"));
    }

    @Override
    public boolean isLoginRequired() {
        return this.mCatalog.isLoginRequired();
    }

    protected boolean isObjectTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("object"));
    }

    protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("owner"));
    }

    @Override
    public boolean isPlayingBGMForStoreView(StoreBaseView storeView) {
        return this.mPlayingBGM;
    }

    @Override
    public boolean isUserInteractionEnabled() {
        return true;
    }

    /**
     * Only visible detail containers are reframed. Hidden ones keep their old frame.
     */
    protected void layoutDetailViews() {
        for (StoreContainerView containerView : this.mContainerStack) {
            if (!containerView.getDetailContainer().isHidden()) {
                containerView.getDetailContainer().setFrame(this.getDetailViewFrame());
            }
        }

        if (!this.mCatalogView.getDetailContainer().isHidden()) {
            this.mCatalogView.getDetailContainer().setFrame(this.getDetailViewFrame());
        }
    }

    /**
     * This defaults to false when the property is absent.
     */
    protected boolean loginRequiredForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("login-required", false);
    }

    @Override
    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage) {

    }

    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int statusCode) {
        // A 404 prompts to restore purchases instead of showing an error. A 206 shows no alert. A
        // status of -1001 swaps in the network message. The catalog view is refreshed in every
        // case.
        if (statusCode == 404) {
            this.promptToRestorePurchases();
            this.updateCatalogView();
            return;
        }

        if (statusCode != 206) {
            String defaultMessage = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
            String message = String.format(defaultMessage, item.getTitle());
            if (statusCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, statusCode);
        }

        this.updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String location, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage storage, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String location, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item) {
        this.updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage storage) {

    }

    @Override
    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long portion) {

    }

    @Override
    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String location) {

    }

    @Override
    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item) {

    }

    @Override
    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item) {

    }

    @Override
    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String location) {

    }

    @Override
    public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long totalBytes) {
        this.updateCatalogView();
    }

    /**
     * This returns true if any layer needs points: a container's detail views, the container
     * itself, the catalog's detail views, the popup or the catalog view.
     */
    protected boolean needsInquiringPoints() {
        for (StoreContainerView container : this.mContainerStack) {
            for (StoreDetailBaseView detailView : container.getDetailStack()) {
                if (detailView.needsInquiringPoints()) {
                    return true;
                }
            }
            if (container.needsInquiringPoints()) {
                return true;
            }
        }

        for (StoreDetailBaseView detailView : this.mCatalogView.getDetailStack()) {
            if (detailView.needsInquiringPoints()) {
                return true;
            }
        }

        if (this.mPopupView != null && this.mPopupView.needsInquiringPoints()) {
            return true;
        }

        return this.mCatalogView.needsInquiringPoints();
    }

    /**
     * This defaults to false when the property is absent.
     */
    protected boolean needsNetworkForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("needs-network", false);
    }

    /**
     * "self" never presents and "popup" always presents. Any other target presents only when the
     * catalog is a different object from this controller's catalog.
     */
    protected boolean needsToPresentForTarget(String target, StoreCatalog catalog) {
        if (target != null && target.equals("self")) {
            return false;
        }

        if (target != null && target.equals("popup")) {
            return true;
        }

        return (catalog != this.mCatalog);
    }

    protected void pauseAudioWithParams(PapyrusActionParams params) {
        Uri url = this.getURLForAudioWithParams(params, false);
        // A null URL means whatever the player currently has loaded. Pausing happens only while it
        // is playing.
        if (this.mAudioPlayer.isPlaying() && (url == null || url.equals(this.mAudioPlayer.getURL()))) {
            this.mAudioPlayer.pause();

            String messageWhenPause = params.valueForProperty("message-when-pause");
            if (messageWhenPause != null) {
                this.showMessage(messageWhenPause);
            }
        } else {
            url = this.getURLForAudioWithParams(params, true);
            if (this.mAudioRecorder.isRecording() && (url == null || url.equals(this.mAudioPlayer.getURL()))) {
                this.mAudioRecorder.pause();

                String messageWhenPause = params.valueForProperty("message-when-pause");
                if (messageWhenPause != null) {
                    this.showMessage(messageWhenPause);
                }
            }
        }
    }

    protected void pauseVideoWithParams(PapyrusActionParams params) {
        this.getURLForVideoWithParams(params, false);

        this.getURLForVideoWithParams(params, true);
    }

    public void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        if (this.mActionWhenDone != null) {
            // This copies the stored params so that merging the result does not change them. Keys
            // from the result override stored keys. mParamsWhenDone must be set whenever
            // mActionWhenDone is.
            HashMap<String, Object> params = new HashMap<String, Object>(this.mParamsWhenDone);
            if (result != null) {
                params.putAll(result);
            }
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

            // The action name is copied to a local because the field is cleared below, before the
            // delayed block runs.
            final String actionWhenDone = this.mActionWhenDone;
            // The done action fires after a 10 ms delay. The post action and post script are
            // scheduled below, before it fires.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    StoreViewBaseController.this.didFireAction(actionWhenDone, StoreViewBaseController.this.mActionDispatcher, actionParams);

                    if (actionParams.boolValueForProperty("close-popup", false)) {
                        StoreViewBaseController.this.dismissPopupView();
                    }
                }
            });

            this.performPostActionForParams(actionParams, this.mActionDispatcher);
            this.performPostScriptForParams(actionParams);

            // Clearing these makes the pending action run at most once.
            this.mActionWhenDone = null;
            this.mParamsWhenDone = null;
        }
    }

    public void performPostActionForParams(PapyrusActionParams params, PapyrusActionDispatcher dispatcher) {
        String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap<String, Object> postParams = params.paramsForProperty("post-params");
            final PapyrusDataActionParams dataParams = new PapyrusDataActionParams(postParams);

            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    StoreViewBaseController.this.didFireAction(postAction, dispatcher, dataParams);

                    if (params.boolValueForProperty("close-popup", false)) {
                        StoreViewBaseController.this.dismissPopupView();
                    }
                }
            });
        }
    }

    public void performPostScriptForParams(PapyrusActionParams params) {
        final String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action");
        // No post-script runs when post-action is "script".
        if (postScript != null && !"script".equals(postAction)) {
            // The script owner is the topmost view at scheduling time, not at the time the
            // operation runs.
            final StoreBaseView topmostView = this.getTopmostStoreView();
            String postForm = params.valueForProperty("post-form");
            // When a post-form is named and its data fails validation, the script is dropped.
            if (postForm == null || topmostView.validateFormDataForIdentifier(postForm)) {
                HashMap<String, Object> formData = (postForm != null ? topmostView.getFormDataForIdentifier(postForm) : null);

                final HashMap<String, Object> finalFormData = formData;
                this.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        topmostView.performScript(postScript, finalFormData);
                    }
                });
            }
        }
    }

    public void performScriptWhenDoneWithResult(final HashMap<String, Object> result) {
        if (this.mScriptWhenDone != null) {
            if (this.mFormWhenDone == null || this.mScriptOwner.validateFormDataForIdentifier(this.mFormWhenDone)) {
                // When no script owner was recorded, this falls back to the topmost view.
                StoreBaseView storeView = (this.mScriptOwner != null ? this.mScriptOwner : this.getTopmostStoreView());

                HashMap<String, Object> formData = (this.mFormWhenDone != null ? storeView.getFormDataForIdentifier(this.mFormWhenDone) : null);

                // This copies the form data so that result keys, which take precedence, do not
                // write into the view's form.
                final HashMap<String, Object> params = (formData != null ? new HashMap<String, Object>(formData) : new HashMap<String, Object>());
                if (result != null) {
                    params.putAll(result);
                }

                final StoreBaseView scriptOwner = storeView;
                final String scriptWhenDone = this.mScriptWhenDone;
                this.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        scriptOwner.performScript(scriptWhenDone, params);
                    }
                });
            }

            // The pending script is cleared even when form validation failed, so a rejected form
            // discards it.
            this.mScriptWhenDone = null;
            this.mFormWhenDone = null;
            this.mScriptOwner = null;
        }
    }

    protected void playAudioWithParams(PapyrusActionParams params) {
        Uri url = this.getURLForAudioWithParams(params, false);
        if (params.boolValueForProperty("toggle", false) &&
                !this.mAudioPlayer.isPlaying() && (url == null || url.equals(this.mAudioPlayer.getURL()))) {
            this.mAudioPlayer.pause();

            String messageWhenPause = params.valueForProperty("message-when-pause");
            if (messageWhenPause != null) {
                this.showMessage(messageWhenPause);
            }
        } else if (this.mAudioPlayer.isPaused() && (url == null || url.equals(this.mAudioPlayer.getURL()))) {
            this.mAudioPlayer.play();

            String messageWhenPlay = params.valueForProperty("message-when-play");
            if (messageWhenPlay != null) {
                this.showMessage(messageWhenPlay);
            }
        } else if (url != null) {
            this.mAudioPlayer.playWithURL(url, this.getMediaTimeForParams(params));

            String messageWhenPlay = params.valueForProperty("message-when-play");
            if (messageWhenPlay != null) {
                this.showMessage(messageWhenPlay);
            }
        }
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        this.getURLForVideoWithParams(params, false);
    }

    /**
     * The topmost container must have at least one detail view on its stack.
     */
    public void popDetailView() {
        final StoreContainerView containerView = this.getTopmostContainerView();
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BKArrayList.getLastObject(containerView.getDetailStack());
        BKAnimator.animateWithDuration(300L,
                new Runnable() {
                    @Override
                    public void run() {
                        // This slides the view out to the right by moving x to the container
                        // width. Teardown happens only after the animation completes.
                        float x = containerView.getDetailContainer().getBounds().width;
                        float y = 0;
                        float width = containerView.getDetailContainer().getBounds().width;
                        float height = containerView.getDetailContainer().getBounds().height;
                        detailView.setFrame(new Rect(x, y, width, height));
                    }
                },
                new BKAnimator.AnimationHandler() {
                    @Override
                    public void onComplete() {
                        detailView.didDisappear();
                        detailView.removeFromSuperview();
                        detailView.release();
                    }
                });

        // The view is removed from the stack right away, without waiting for the slide-out to
        // finish. This lets the refresh calls below act on the view underneath.
        BKArrayList.removeLastObject(containerView.getDetailStack());

        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();

        this.updatePointsLabelsOnCurrentView();

        this.setScrollsToTopOnCurrentView();
    }

    protected void prepareCatalogView() {
        // The caller's avoidsUpdating value is saved and restored, not forced back to false.
        // Updates stay suppressed while the category or catalog is being set.
        boolean avoidsUpdating = this.mCatalogView.avoidsUpdating();

        this.mCatalogView.setAvoidsUpdating(true);

        if (this.mCategory != null) {
            if (this.mSubcatalog != null) {
                this.mCatalogView.setCategory(this.mCategory, this.mCatalog, this.mSubcatalog);
            } else {
                this.mCatalogView.setCategory(this.mCategory, this.mCatalog);
            }
        } else {
            if (this.mSubcatalog != null) {
                this.mCatalogView.setCatalog(this.mCatalog, this.mSubcatalog);
            } else {
                this.mCatalogView.setCatalog(this.mCatalog);
            }
        }

        this.mCatalogView.setAvoidsUpdating(avoidsUpdating);
    }

    public void presentDetailViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, final View senderView) {
        Class classForDetailView = this.getClassForDetailView();
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(classForDetailView);

        // The host view comes from the dispatcher's view. It is null when no action is being
        // dispatched.
        StoreBaseView hostView;
        if (this.mActionDispatcher != null) {
            hostView = StoreBaseView.getStoreViewForDescendant(this.mActionDispatcher.getView());
        } else {
            hostView = null;
        }

        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(this.mCatalogView.getLayout());

        final StoreDetailBaseView finalDetailView = detailView;
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object userInfo) {
                final StoreContainerView containerView = StoreViewBaseController.this.getTopmostContainerView();

                // Flip mode shows the detail container inside a dim overlay that covers the root
                // view. The overlay starts transparent and ignores touches, then fades to black at
                // alpha 179 of 255 (about 70%). It takes touches only once the fade completes, so
                // taps during the animation are not delivered.
                if (StoreViewBaseController.this.mFlipsDetailView) {
                    containerView.getDimView().setFrame(BKView.getBounds(StoreViewBaseController.this.getRootView()));
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                    containerView.getDimView().setUserInteractionEnabled(false);
                    StoreViewBaseController.this.getRootView().addView(containerView.getDimView());

                    containerView.getDetailContainer().setFrame(StoreViewBaseController.this.getDetailViewFrame());
                    containerView.getDimView().addView(containerView.getDetailContainer());
                    containerView.getDetailContainer().setAlpha(0);
                } else {
                    // Slide mode places the container one root width to the right, just off
                    // screen. The animation below then moves it to x = 0.
                    float x = BKView.getBounds(StoreViewBaseController.this.getRootView()).width;
                    float y = 0;
                    float width = BKView.getBounds(StoreViewBaseController.this.getRootView()).width;
                    float height = BKView.getBounds(StoreViewBaseController.this.getRootView()).height;
                    containerView.getDetailContainer().setFrame(new Rect(x, y, width, height));
                    StoreViewBaseController.this.getRootView().addView(containerView.getDetailContainer());
                }
                finalDetailView.setFrame(containerView.getDetailContainer().getBounds());
                // Tablets hide the back button on detail views.
                finalDetailView.setBackButtonHidden(BaseKit.isTablet());
                StoreViewBaseController.this.suspendObjectsOnCurrentView();

                containerView.getDetailContainer().addView(finalDetailView);
                // After this push the new detail view is the topmost one, so the following
                // "current view" calls act on it.
                containerView.getDetailStack().add(finalDetailView);

                finalDetailView.setDisplayUnit(displayUnit, catalog);
                finalDetailView.didAppear();

                if (StoreViewBaseController.this.mFlipsDetailView) {
                    BKAnimator.animateWithDuration(300L,
                            new Runnable() {
                                @Override
                                public void run() {
                                    containerView.getDetailContainer().setAlpha(1);
                                    containerView.getDimView().setBackgroundColor(Color.argb(179, 0, 0, 0));
                                }
                            },
                            new BKAnimator.AnimationHandler() {
                                @Override
                                public void onComplete() {
                                    containerView.getDimView().setUserInteractionEnabled(true);
                                    containerView.getDimView().setTouchResponder(StoreViewBaseController.this);
                                }
                            });
                } else {
                    BKAnimator.animateWithDuration(300L,
                            new Runnable() {
                                @Override
                                public void run() {
                                    float x = 0;
                                    float y = 0;
                                    float width = BKView.getBounds(StoreViewBaseController.this.getRootView()).width;
                                    float height = BKView.getBounds(StoreViewBaseController.this.getRootView()).height;
                                    containerView.getDetailContainer().setFrame(new Rect(x, y, width, height));
                                }
                            });
                }

                StoreViewBaseController.this.trackScreenForStoreView(finalDetailView);

                StoreViewBaseController.this.updatePointsLabelsOnCurrentView();

                StoreViewBaseController.this.setScrollsToTopOnCurrentView();

                StoreViewBaseController.this.unfreeze();
            }
        });

        // When the detail view has no catalog yet, the controller freezes with a message. The
        // completion block passed to extendDisplayUnit ends with unfreeze.
        if (detailView.getCatalog() == null) {
            this.freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }
}
