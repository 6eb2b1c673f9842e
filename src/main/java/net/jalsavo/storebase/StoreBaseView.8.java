package net.jalsavo.storebase;
import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

public class StoreBaseView
    extends BKView
    implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource,
        ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource, StoreBaseViewExport
{
    private String mLayout;
    protected RunBlock mPostExtendHandler;

    private ArrayList<StoreObjectView> mStoreViews;
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
    protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
    protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
    protected View mDefaultCoverView;
    private boolean mExpiryLabelsHidden;

    private StoreCatalog mCatalog;
    private DisplayUnit mDisplayUnit;

    protected PapyrusResourceLoader mResourceLoader;
    protected Delegate mDelegate;
    protected Timer mDownloadingTimer;
    protected boolean mExtendingDisplayUnit;
    protected boolean mDisappeared;

    protected BKScriptContext mScriptContext;

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean isAnswer)
    {
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, PapyrusObject object)
    {
        PapyrusActionParams params = new PapyrusObjectActionParams(inputControl.getObject());
        // Entries of the nested "params" dictionary are copied up to the top level, so later
        // lookups see them directly. Each value must be a String or the cast throws.
        HashMap<String, Object> obParams = params.paramsForProperty("params");
        for (String key : obParams.keySet()) {
            params.setValueForProperty(key, (String)obParams.get(key));
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(inputControl.getFrame());
        // The order is fixed: the action, then the script, then the post action and post script,
        // and the analytics event only after all four.
        performActionForParams(params, dispatcher);
        performScriptForParams(params);
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
    {
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
    {
        updateStatus();
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params)
    {
        HashMap<String, Object> actionParams = params.paramsForProperty("params");
        for (String key : actionParams.keySet()) {
            params.setValueForProperty(key, (String)actionParams.get(key));
        }

        final String theAction = action;
        final PapyrusActionParams theParams = params;
        final PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        // A fired action has no control frame to anchor to, so the dispatcher gets an empty rect
        // at the origin.
        dispatcher.setRect(new Rect(0, 0, 0, 0));

        if (theAction != null) {
            // The action is deferred rather than run inside this callback. Both this block and the
            // post-action block use the same delay and are queued in that order, so the main
            // action is scheduled first.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(theAction, dispatcher, theParams);
                    if (theParams.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }

        // The post action is read from the original params, not from a value the action may have
        // set. It runs with only the "post-params" dictionary, not the merged params, and it runs
        // even when action is null.
        final String postAction = params.valueForProperty("post-action");
        boolean ignorePostAction = params.boolValueForProperty("ignore-post-action", false);
        if (postAction != null && !ignorePostAction) {
            HashMap<String, Object> postParams = params.paramsForProperty("post-params");
            final PapyrusDataActionParams theParams2 = new PapyrusDataActionParams(postParams);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(postAction, dispatcher, theParams2);
                    if (theParams2.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
    {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object)
    {
        PapyrusActionParams params = new PapyrusObjectActionParams(button.getObject());
        HashMap<String, Object> obParams = params.paramsForProperty("params");
        for (String key : obParams.keySet()) {
            params.setValueForProperty(key, (String)obParams.get(key));
        }
        // A selected button changes its params before the dispatcher is built, so every step below
        // sees the selected-state values.
        if (button.isSelected()) {
            updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(button.getFrame());
        performActionForParams(params, dispatcher);
        performScriptForParams(params);
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects)
    {
        PapyrusActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
        HashMap<String, Object> obParams = params.paramsForProperty("params");
        for (String key : obParams.keySet()) {
            params.setValueForProperty(key, (String)obParams.get(key));
        }
        if (checkBox.isSelected()) {
            updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(checkBox.getFrame());
        performActionForParams(params, dispatcher);
        performScriptForParams(params);
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        BKView topmostView = getTopmostContentView();
        if (topmostView != null) {
            // The frame is converted from the old parent's coordinates to the topmost view's
            // coordinates before re-parenting, so the view keeps its on-screen position.
            objectView.setFrame(convertRect(objectView.getFrame(),
                    (View)objectView.getParent(), topmostView));
            topmostView.addView(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView map, String message)
    {
        freezeWithMessage(message);
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, final String formName)
    {
        // A form that fails validation cancels the script entirely.
        if (formName != null) {
            if (!validateFormDataForIdentifier(formName)) {
                return ;
            }
        }

        final String theScript = script;
        // The form data is read now, before the operation is queued. Changes made to the form
        // while the script waits are not seen by it.
        final HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
        addOperation(new Runnable() {
            @Override
            public void run() {
                performScript(theScript, formData);
            }
        });
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView)
    {
        unfreeze();
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        HashMap<String, Object> stateParams = null;
        String key = objectView.getStateKey();
        // A view without a state key is never restored. mCatalog must be set before any view with
        // a key asks for its state.
        if (key != null) {
            stateParams = mCatalog.getStateParamsForIdentifier(key);
        }
        if (stateParams != null) {
            objectView.setStateParams(stateParams);
        }
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        String key = objectView.getStateKey();
        if (key != null) {
            HashMap<String, Object> stateParams = objectView.getStateParams();
            // A null state is not written, so a view that reports no state keeps whatever the
            // catalog already holds under its key.
            if (stateParams != null) {
                mCatalog.setStateParamsForIdentifier(stateParams, key);
            }
        }
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String markID)
    {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object)
    {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String oid)
    {
        // Lookups go to the topmost store view when there is one, so scripts in a stacked view
        // resolve identifiers there instead of in this view.
        StoreBaseView storeView = getTopmostStoreView();
        if (storeView != null) {
            return storeView.getObjectViewForIdentifier(oid);
        }
        return getObjectViewForIdentifier(oid);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group)
    {
        StoreBaseView storeView = getTopmostStoreView();
        if (storeView != null) {
            return storeView.getObjectViewsForGroup(group);
        }
        return getObjectViewsForGroup(group);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner)
    {
        StoreBaseView storeView = getTopmostStoreView();
        if (storeView != null) {
            return storeView.getObjectViewsForOwner(owner);
        }
        return getObjectViewsForOwner(owner);
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView)
    {
        if (isLandscape()) {
            return true;
        }
        return false;
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView map, PapyrusObjectView backView)
    {
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView openView)
    {
    }

    /**
     * Only one pending handler is kept. A second call while the display unit is still extending
     * replaces the first handler, which then never runs. When no extension is in progress, the
     * handler runs at once with a null argument.
     */
    public void schedulePostExtendHandler(RunBlock handler)
    {
        if (mExtendingDisplayUnit) {
            mPostExtendHandler = handler;
        }
        else {
            handler.run(null);
        }
    }

    public void scheduleToReloadSubviews()
    {
        // Matching views are gathered first and the delegate is notified afterwards, so a delegate
        // that changes mStoreViews does not disturb the loop over it.
        ArrayList<StoreObjectView> subviews = new ArrayList<StoreObjectView>();
        for (StoreObjectView view : mStoreViews) {
            if (view.reloadsWhenAppear()) {
                subviews.add(view);
            }
        }
        if (mDelegate != null) {
            for (StoreObjectView view : subviews) {
                mDelegate.storeViewDidScheduleToReloadView(this, view);
            }
        }
    }

    @Override
    public void scriptCallForName(final BKScriptContext callerContext, final String name,
                                  final ArrayList<Object> arguments, final JSValue completionTarget)
    {
        // Once the view has disappeared, the call goes to the script context saved in
        // mScriptContext rather than the current one. setDisplayUnit clears that field, so a call
        // made after a new display unit is set and before a context is saved again is dropped.
        final BKScriptContext calleeContext = mDisappeared ? mScriptContext : getScriptContext();
        if (calleeContext != null) {
            // Runs on the callee context's thread.
            calleeContext.addOperation(new Runnable() {
                @Override
                public void run() {
                    // If the callee has no property with this name, nothing is called and the
                    // caller's completion target is never invoked.
                    JSValue function = calleeContext.property(name);
                    if (function != null) {
                        // Appends a completion function that calls back into the caller's context.
                        ArrayList<Object> extendedArguments = new ArrayList<Object>(arguments);
                        if (completionTarget != null) {
                            // The callback is created in the callee's context but re-queues the
                            // completion on the caller's context, so the completion target always
                            // runs on the caller's thread. It is called with no arguments,
                            // whatever the callee passes back.
                            JSFunction callback = new JSFunction(calleeContext, "function") {
                                public void function() {
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            callerContext.callWithArguments(completionTarget, null);
                                        }
                                    };
                                    callerContext.addOperation(task);
                                }
                            };
                            extendedArguments.add(callback);
                        }
                        calleeContext.callWithArguments(function, extendedArguments);
                    }
                }
            });
        }
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object argument)
    {
        HashMap dataDict = null;
        // "display-unit" has two modes. A HashMap argument is merged into the display unit and
        // null is returned. Any other argument returns the unit's data dictionary. Every other
        // key, or a missing display unit, returns null.
        if (key.equals("display-unit")) {
            if (mDisplayUnit != null) {
                if (argument instanceof HashMap) {
                    mDisplayUnit.appendDataDict((HashMap)argument);
                }
                else {
                    dataDict = mDisplayUnit.getDataDict();
                }
            }
        }
        return dataDict;
    }

    @Override
    public void scriptDidFireAction(BKScriptContext scriptContext, final String action, HashMap<String, Object> params)
    {
        // The params are wrapped once here and the same object is used both by the action and by
        // the analytics event queued on the main thread.
        final PapyrusDataActionParams dataParams = new PapyrusDataActionParams(BKHashMap.safeDictionary(params));

        // Script callbacks can arrive off the main thread, so the action, the popup dismissal and
        // the analytics event are all moved onto it.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                performAction(action, dataParams);
                if (dataParams.boolValueForProperty("close-popup", false)) {
                    dismissPopupView();
                }
                sendAnalyticsEventForParams(dataParams);
            }
        });
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext scriptContext, String identifier)
    {
        PapyrusObjectView ov = getObjectViewForIdentifier(identifier);
        if (ov != null) {
            return new PapyrusObjectView.Bridge(scriptContext, ov);
        } else {
            return null;
        }
    }

    @Override
    public Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier)
    {
        StoreBaseView view = getStoreViewForIdentifier(identifier);
        if (view != null) {
            return new Bridge(scriptContext, view);
        }
        else {
            return null;
        }
    }
    
    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDecelerating(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(scrollView, decelerate);
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View drawView, float scale)
    {
        // No implementation.
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView)
    {
        // No implementation.
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View drawView)
    {
        // No implementation.
    }

    public void sendAnalyticsEventForParams(PapyrusActionParams params)
    {
        HashMap<String, Object> event = params.paramsForProperty("analytics-event");
        // An empty "analytics-event" dictionary sends nothing. Missing category, action, label or
        // value keys are passed through as whatever BKHashMap returns for them.
        if (event.size() > 0) {
            getMainAnalytics().sendEventForCategory(BKHashMap.getStringForKey(event, "category"),
                    BKHashMap.getStringForKey(event, "action"),
                    BKHashMap.getStringForKey(event, "label"),
                    BKHashMap.getNumberForKey(event, "value"));
        }
    }

    public void setDateLabel(PapyrusLabel label)
    {
        // This appends; labels registered earlier remain registered.
        mDateLabels.add(label);
    }

    public void setDefaultCoverView(View defaultCoverView)
    {
        mDefaultCoverView = defaultCoverView;
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public void setDisplayUnit(DisplayUnit item, StoreCatalog catalog)
    {
        // The catalog and display unit are stored before resetSubviews so that the rebuild sees
        // the new ones. The saved script context is then dropped and the view counts as visible
        // again.
        mCatalog = catalog;
        mDisplayUnit = item;
        resetSubviews();
        mScriptContext = null;
        mDisappeared = false;
    }

    public void setDownloadButtonForFilename(PapyrusButton button, String filename, String extension)
    {
        setObjectForKeyWithFilename(button, "downloadButton", filename, extension);
    }

    public void setDownloadButtonForItemIdentifier(PapyrusButton button, String itemIdentifier)
    {
        setObjectForKeyWithItemIdentifier(button, "downloadButton", itemIdentifier);
    }

    public void setDownloadLabelForFilename(PapyrusLabel label, String filename, String extension)
    {
        setObjectForKeyWithFilename(label, "downloadLabel", filename, extension);
    }

    public void setDownloadLabelForItemIdentifier(PapyrusLabel label, String itemIdentifier)
    {
        setObjectForKeyWithItemIdentifier(label, "downloadLabel", itemIdentifier);
    }

    protected void setDownloadingViewForFile(PapyrusObjectView view, StoreFile file)
    {
        // The list is created on first use and a view is added only once. The timer is started
        // only if none is running, so repeated registrations share one timer.
        if (mDownloadingFileViews == null) {
            mDownloadingFileViews = new ArrayList<PapyrusObjectView>();
        }
        if (!mDownloadingFileViews.contains(view)) {
            mDownloadingFileViews.add(view);
        }
        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }

    protected void setDownloadingViewForItem(PapyrusObjectView view, StoreItem item)
    {
        // Same rule as for files: create the list lazily, add each view once, and start at most
        // one timer.
        if (mDownloadingItemViews == null) {
            mDownloadingItemViews = new ArrayList<PapyrusObjectView>();
        }
        if (!mDownloadingItemViews.contains(view)) {
            mDownloadingItemViews.add(view);
        }
        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }

    public void setExpiredDateLabelForMembershipIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(label, "expiredDateLabel", identifier);
    }

    public void setExpiredDateLabelForProductIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithProductIdentifier(label, "expiredDateLabel", identifier);
    }

    public void setExpiredViewForMembershipIdentifier(PapyrusObjectView objectView, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(objectView, "expiredView", identifier);
    }

    public void setExpiredViewForProductIdentifier(PapyrusObjectView objectView, String identifier)
    {
        setObjectForKeyWithProductIdentifier(objectView, "expiredView", identifier);
    }

    public void setExpiryLabelForMembershipIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(label, "expiryLabel", identifier);
    }

    public void setExpiryLabelForProductIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithProductIdentifier(label, "expiryLabel", identifier);
    }

    public void setExpiryLabelsHidden(boolean hidden)
    {
        // The flag is stored before the labels are updated, so the update applies the new value
        // right away.
        mExpiryLabelsHidden = hidden;
        updateExpiryLabels();
    }

    public void setInfoLabelForType(PapyrusLabel label, String key)
    {
        // Labels are grouped by key, and several labels may share one key. The list for a key is
        // created the first time that key is used.
        ArrayList<PapyrusLabel> labels = mInfosDict.get(key);
        if (labels == null) {
            labels = new ArrayList<PapyrusLabel>();
            mInfosDict.put(key, labels);
        }
        labels.add(label);
    }

    public void setKeyboardRect(Rect rect)
    {
    }

    public void setLayout(String layout)
    {
        mLayout = layout;
    }

    public void setMediaButtonForURL(PapyrusButton button, Uri URL)
    {
        setObjectForKeyWithURL(button, "mediaButton",URL);
    }

    public void setMediaLabelForURL(PapyrusLabel label, Uri URL)
    {
        setObjectForKeyWithURL(label, "mediaLabel", URL);
    }

    public void setMediaProgressViewForURL(PapyrusProgressView progressView, Uri URL)
    {
        setObjectForKeyWithURL(progressView, "mediaProgressView", URL);
    }

    public void setMediaSliderForURL(PapyrusLabel label, Uri URL)
    {
        setObjectForKeyWithURL(label, "mediaSlider", URL);
    }

    public void setMembershipNumberLabelForMembershipIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(label, "membershipNumberLabel", identifier);
    }

    public void setNoticeMarkForCatalogIdentifier(PapyrusObjectView objectView, String catalogIdentifier)
    {
        setObjectForKeyWithCatalogIdentifier(objectView, "noticeMark", catalogIdentifier);
    }

    public void setOpenButtonForItemIdentifier(PapyrusButton button, String itemIdentifier)
    {
        setObjectForKeyWithItemIdentifier(button, "openButton", itemIdentifier);
    }

    public void setOwner(StoreObjectView view)
    {
        // Only the owner's resource loader is taken. The owner view itself is not kept.
        mResourceLoader = view.getResourceLoader();
    }

    public void setPointsButtonForPointsIdentifier(PapyrusButton button, String pointsIdentifier)
    {
        setObjectForKeyWithPointsIdentifier(button, "pointsButton", pointsIdentifier);
    }
}
