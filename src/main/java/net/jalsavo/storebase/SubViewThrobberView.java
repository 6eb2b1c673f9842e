/*
 * Shows a status view with a message and progress bars, built from an SBML page and an optional
 * script chosen by subview name and type. setSubView creates a synthetic display unit, finds the
 * most specific SBML resource and loads it into mSbmlView with environment and template variables.
 * As the SBML view creates object views through the delegate method, labels and progress views
 * tagged by a "type" property are collected. setMessage, setTotalSize and setProgress push state
 * into those collected views, while reloadData and setProgressMode rebuild the page. Lifecycle
 * calls are forwarded to the SBML objects and fire the top section's loaded, unloaded and touched
 * actions and scripts.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SubViewThrobberView extends StoreBaseView {

    /**
     * Subview name used to pick resource names and exposed as SUBVIEW in the environment and
     * template variables; when null, those steps are skipped.
     */
    private String                          mSubView;
    /**
     * Optional type that selects more specific resource names before the plain subview names are
     * tried.
     */
    private String                          mType;
    /**
     * When true, the environment carries PROGRESS_MODE=yes. It is only read when the page loads,
     * so a change has to go through reloadData.
     */
    private boolean                         mProgressMode;
    /**
     * The bar shows mProgress / mTotalSize; a total of zero or less shows an empty bar.
     */
    private long                            mTotalSize, mProgress;
    /**
     * Last message set, kept so it can be reapplied to labels recreated by reloadData.
     */
    private String                          mMessage;

    protected PapyrusSbmlView               mSbmlView;
    /**
     * Labels of type "message" and progress views of type "progress", gathered as the SBML view
     * creates them; resetSubviews empties both lists.
     */
    protected ArrayList<PapyrusLabel>       mMessageLabels;
    protected ArrayList<PapyrusProgressView> mProgressViews;

    /**********************************************************************************************/
    // - MARK: Initializing and Releasing Objects

    public SubViewThrobberView(Context context) {
        super(context);
    }

    public SubViewThrobberView(Context context, Rect frame) {
        super(context, frame);
    }

    public SubViewThrobberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubViewThrobberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void release() {
        super.release();
        // The delegate is cleared before the SBML view is released so it cannot call back into
        // this view during teardown.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**********************************************************************************************/
    // - MARK: Managing the Internal Subviews

    protected void initAttributes() {
        super.initAttributes();
        // These lists must exist before sbmlViewCreateViewForObject adds to them.
        mMessageLabels = new ArrayList<>();
        mProgressViews = new ArrayList<>();
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected void initSubviews() {
        super.initSubviews();
        // The SBML view fills this view's bounds. This view is its delegate, which is how
        // sbmlViewCreateViewForObject receives each created object view.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    public void resetSubviews() {
        super.resetSubviews();
        // Drops the cached label and progress view references so views from an earlier page are no
        // longer updated.
        mMessageLabels.clear();
        mProgressViews.clear();
    }

    protected void attachSlaveViews() {
        // For each SBML object that has a view and a non-empty owner identifier, looks the owner
        // up through the topmost store view, so the owner can sit anywhere in the enclosing store
        // view tree, and attaches the object view as its slave. Objects whose owner is not found
        // are skipped.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView) object.getView();
            if (view == null || object.getOwner().length() <= 0) {
                continue;
            }
            PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
            if (ownerView != null) {
                ownerView.attachSlaveView(view);
            }
        }
    }

    protected void detachSlaveViews() {
        // Mirrors attachSlaveViews with the same owner lookup, so each slave view attached on
        // appearing is detached again.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView) object.getView();
            if (view == null || object.getOwner().length() <= 0) {
                continue;
            }
            PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
            if (ownerView != null) {
                ownerView.detachSlaveView(view);
            }
        }
    }

    /**********************************************************************************************/
    // - MARK: Managing the View State

    public void didAppear() {
        super.didAppear();

        // Objects are activated and slaves attached before the status update and the loaded action
        // and script run, so those see a live page.
        mSbmlView.activateObjects();

        attachSlaveViews();

        // Scheduled here and cancelled in didDisappear, keeping the two calls paired.
        scheduleToReloadSubviews();

        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    public void didDisappear() {
        super.didDisappear();
        // The unload action and script run first, while the SBML objects are still active and the
        // slaves are still attached.
        performActionWhenUnloaded();
        performScriptWhenUnloaded();

        mSbmlView.deactivateObjects();

        detachSlaveViews();

        cancelReloadingSubviews();
    }

    public void didResume() {
        super.didResume();

        mSbmlView.resumeObjects();
    }

    public void didSuspend() {
        super.didSuspend();

        mSbmlView.suspendObjects();
    }

    /**********************************************************************************************/
    // - MARK: Managing the SBML Views

    protected void didChangeSize(Size size) {
        super.didChangeSize(size);
        // Keeps the SBML page laid out at the new view size.
        mSbmlView.setPageSize(size);
    }

    /**********************************************************************************************/
    // - MARK: <SbmlViewDelegate> Protocol Methods

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject (PapyrusSbmlView sbmlView,
                                                          PapyrusObject object,
                                                          PapyrusObjectHelper helper) {
        // The base class builds the view. This override only records labels whose "type" property
        // is "message" and progress views whose "type" is "progress", so later status updates
        // reach them. Any other object view is returned without being registered.
        PapyrusObjectView objectView = super.sbmlViewCreateViewForObject (sbmlView,
                object,
                helper);
        if (objectView instanceof PapyrusLabel) {
            PapyrusLabel label = (PapyrusLabel) objectView;
            String type = label.valueForProperty("type");
            if (type.equals("message")) {
                mMessageLabels.add(label);
            }
        } else if (objectView instanceof PapyrusProgressView) {
            PapyrusProgressView progressView = (PapyrusProgressView) objectView;
            String type = progressView.valueForProperty("type");
            if (type.equals("progress")) {
                mProgressViews.add(progressView);
            }
        }
        return objectView;
    }

    /**********************************************************************************************/
    // - MARK: Managing the Status of Subviews

    protected void updateMessageLabels() {
        // Every registered message label gets the same text, and a null mMessage is passed through
        // unchanged.
        for (PapyrusLabel messageLabel : mMessageLabels) {
            messageLabel.setText(mMessage);
        }
    }

    protected void updateProgressViews() {
        for (PapyrusProgressView progressView : mProgressViews) {
            // Fraction done: for example, progress 250 of a total of 1000 gives 0.25. A total of
            // zero would divide by zero, so the total is checked first and the bar is set to 0
            // instead.
            if (mTotalSize > 0) {
                float position = (float)mProgress / (float)mTotalSize;
                progressView.setPosition(position);
            } else {
                progressView.setPosition(0.0f);
            }
        }
    }

    public void updateStatus() {
        super.updateStatus();
        // The SBML objects are refreshed after the base status update.
        mSbmlView.updateObjects();
    }

    /**********************************************************************************************/
    // - MARK: Action Processing

    protected void performActionWhenLoaded() {
        // Reads action-when-loaded from the SBML top section; with no top section or no such
        // property, nothing happens. Params come from params-when-loaded, and each entry of their
        // nested "params" map is also copied up as a top-level property; for example, {"params":
        // {"id": "7"}} also gets id = "7".
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-loaded");
        }
        if (action != null) {
            HashMap<String, Object> paramsMap;
            if (topSection != null) {
                paramsMap = topSection.paramsForProperty("params-when-loaded");
            } else {
                paramsMap = null;
            }
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            HashMap<String, Object> paramsParams = params.paramsForProperty("params");
            for (String propName : paramsParams.keySet()) {
                String subpropValue = (String)paramsParams.get(propName);
                params.setValueForProperty(propName, subpropValue);
            }

            final String actionWhenLoaded = action;
            // The action is handed to BaseKit.performBlockAfterDelay, while the post action and
            // post script calls below run at once within this call.
            BaseKit.performBlockAfterDelay(10L,
                    new Runnable() {
                        @Override
                        public void run() {
                            didFireAction(actionWhenLoaded, null, params);
                        }
                    });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performActionWhenUnloaded() {
        // Same steps as performActionWhenLoaded, reading the "-when-unloaded" properties. It is
        // called from didDisappear before the SBML objects are deactivated.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-unloaded");
        }
        if (action != null) {
            HashMap<String, Object> paramsMap;
            if (topSection != null) {
                paramsMap = topSection.paramsForProperty("params-when-unloaded");
            } else {
                paramsMap = null;
            }
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            HashMap<String, Object> paramsParams = params.paramsForProperty("params");
            for (String propName : paramsParams.keySet()) {
                String subpropValue = (String)paramsParams.get(propName);
                params.setValueForProperty(propName, subpropValue);
            }

            final String actionWhenUnloaded = action;
            BaseKit.performBlockAfterDelay(10L,
                    new Runnable() {
                        @Override
                        public void run() {
                            didFireAction(actionWhenUnloaded, null, params);
                        }
                    });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performActionWhenTouched() {
        // Same steps as performActionWhenLoaded, reading the "-when-touched" properties. It is
        // called from touchesEnded on a single tap.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-touched");
        }
        if (action != null) {
            HashMap<String, Object> paramsMap;
            if (topSection != null) {
                paramsMap = topSection.paramsForProperty("params-when-touched");
            } else {
                paramsMap = null;
            }
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            HashMap<String, Object> paramsParams = params.paramsForProperty("params");
            for (String propName : paramsParams.keySet()) {
                String subpropValue = (String)paramsParams.get(propName);
                params.setValueForProperty(propName, subpropValue);
            }

            final String actionWhenTouched = action;
            BaseKit.performBlockAfterDelay(10L,
                    new Runnable() {
                        @Override
                        public void run() {
                            didFireAction(actionWhenTouched, null, params);
                        }
                    });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**********************************************************************************************/
    // - MARK: Managing the Page

    public Size getSizeThatFits() {
        // The size comes entirely from the SBML page content.
        return mSbmlView.getSizeThatFits();
    }

    protected void performScriptWhenLoaded() {
        // Reads script-when-loaded from the top section. If form-when-loaded names a form, that
        // form must validate or the script is skipped. The form data is read now and handed to the
        // script, which runs later through addOperation. With no form, the script gets null form
        // data.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-loaded");
        }
        if (script != null) {
            String formName = null;
            if (topSection != null) {
                formName = topSection.valueForProperty("form-when-loaded");
            }
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = null;
                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                final String scriptWhenLoaded = script;
                final HashMap<String, Object> _formData = formData;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenLoaded, _formData);
                    }
                });
            }
        }
    }

    protected void performScriptWhenUnloaded() {
        // Same rules as performScriptWhenLoaded, using the "-when-unloaded" properties.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-unloaded");
        }
        if (script != null) {
            String formName = null;
            if (topSection != null) {
                formName = topSection.valueForProperty("form-when-unloaded");
            }
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = null;
                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                final String scriptWhenUnloaded = script;
                final HashMap<String, Object> _formData = formData;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenUnloaded, _formData);
                    }
                });
            }
        }
    }

    protected void performScriptWhenTouched() {
        // Same rules as performScriptWhenLoaded, using the "-when-touched" properties.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-touched");
        }
        if (script != null) {
            String formName = null;
            if (topSection != null) {
                formName = topSection.valueForProperty("form-when-touched");
            }
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = null;
                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                final String scriptWhenTouched = script;
                final HashMap<String, Object> _formData = formData;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenTouched, _formData);
                    }
                });
            }
        }
    }

    /**********************************************************************************************/
    // - MARK: Handling User Interactions

    public boolean handleBackPressed() {
        // The SBML page gets the first chance to consume the back press; the base class handles it
        // only if the page declines.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    public void touchesEnded(MotionEvent event) {
        // The touch action and script fire before the base class handles the end of the touch.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    /**********************************************************************************************/
    // - MARK: Managing the Views

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Objects in this view's SBML page take precedence, and only unknown identifiers fall back
        // to the base lookup. A found object with no view returns null rather than falling back.
        PapyrusObject object = mSbmlView.getObjectForIdentifier(identifier);
        if (object != null) {
            return (PapyrusObjectView) object.getView();
        } else {
            return super.getObjectViewForIdentifier(identifier);
        }
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // The base class's matches come first, followed by matches from the SBML page, appended to
        // the list the base class returned.
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForGroup(groupName);
        views.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return views;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        // Same order as getObjectViewsForGroup: base matches first, then SBML page matches.
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForOwner(ownerName);
        views.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return views;
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit unit) {
        // Returns the most specific script resource that exists. For example, subview "news" with
        // type "error" tries news_error_throbber.js, then subview_error_throbber.js, then
        // news_throbber.js, and finally returns subview_throbber.js without checking that it
        // exists. The unit argument is not consulted.
        String scriptName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        if (mType != null) {
            if (mSubView != null) {
                scriptName = String.format("%s_%s_throbber.js", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            scriptName = String.format("subview_%s_throbber.js", mType);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        if (mSubView != null) {
            scriptName = String.format("%s_throbber.js", mSubView);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        return "subview_throbber.js";
    }

    protected String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        // Same search order as getScriptNameForDisplayUnit with the .sbml extension; with both
        // mType and mSubView null, only subview_throbber.sbml is returned.
        String sbmlName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        if (mType != null) {
            if (mSubView != null) {
                sbmlName = String.format("%s_%s_throbber.sbml", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("subview_%s_throbber.sbml", mType);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        if (mSubView != null) {
            sbmlName = String.format("%s_throbber.sbml", mSubView);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        return "subview_throbber.sbml";
    }

    protected DisplayUnit getAuxiliaryForSubViewOfCatalog(StoreCatalog catalog, String subView) {
        // A null subview gives null, so getTemplateVariables adds no auxiliary data.
        if (subView != null) {
            return catalog.getDisplayUnitForSubView(subView);
        } else {
            return null;
        }
    }

    public HashMap<String, String> getEnvironment() {
        // The base class may return null, in which case a new map is used. SUBVIEW and
        // PROGRESS_MODE are only added when set and never removed.
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<>();
        }
        if (mSubView != null) {
            environment.put("SUBVIEW", mSubView);
        }
        if (mProgressMode) {
            environment.put("PROGRESS_MODE", "yes");
        }
        return environment;
    }

    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        StoreCatalog catalog = getCatalog();
        // The auxiliary unit's data is flattened by BKHashMap.toVariables and merged first.
        // SUBVIEW is put afterwards, so it replaces any SUBVIEW key from that data.
        DisplayUnit auxiliary = getAuxiliaryForSubViewOfCatalog(catalog, mSubView);
        if (auxiliary != null) {
            HashMap<String, Object> dataDict = auxiliary.getDataDict();
            HashMap<String, String> variables = BKHashMap.toVariables(dataDict);
            templateVariables.putAll(variables);
        }
        if (mSubView != null) {
            templateVariables.put("SUBVIEW", mSubView);
        }
        return templateVariables;
    }

    protected BKScriptContext loadScriptContext() {
        // Loads the resolved script when the resource loader finds it, otherwise falls back to the
        // base script context. Because subview_throbber.js is returned unchecked, that name can
        // also miss and reach the fallback.
        DisplayUnit unit = getDisplayUnit();
        String scriptName = getScriptNameForDisplayUnit(unit);
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String path = resourceLoader.getResourcePathWithName(scriptName);
        if (path != null) {
            return loadScriptContentsOfFile(path);
        }
        return super.loadScriptContext();
    }

    /**********************************************************************************************/
    // - MARK: Managing the Content

    public void setSubView(String subView, String type) {
        // Builds a display unit with the fixed identifier "__SUBVIEW__", kind "subview" and an
        // empty data map in the MainApp catalog. The fields are set after setDisplayUnit but
        // before the SBML name lookup, the environment and the template variables, all of which
        // read them.
        StoreCatalog store = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit unit = new DisplayUnit("__SUBVIEW__",
                "subview",
                subView,
                new HashMap<String, Object>());
        setDisplayUnit(unit, store);
        mSubView = subView;
        mType = type;
        String sbmlName = getSbmlNameForDisplayUnit(unit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    public void reloadData() {
        // Tears the page down, reloads the SBML with the current subview and mode, and brings the
        // page back up. It then reapplies the cached message and progress to the newly registered
        // views.
        didDisappear();
        setSubView(mSubView, mType);
        didAppear();
        updateMessageLabels();
        updateProgressViews();
    }

    /**********************************************************************************************/
    // - MARK: Managing the Throbber Mode

    public void setProgressMode(boolean progressMode) {
        // Reloads only on an actual change, since the mode reaches the page only through
        // getEnvironment at load time.
        if (progressMode != mProgressMode) {
            mProgressMode = progressMode;
            reloadData();
        }
    }

    public void setMessage(String message) {
        mMessage = message;
        updateMessageLabels();
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
        // A new total restarts progress at zero, so the bar stays empty until setProgress is
        // called.
        mProgress = 0;
        updateProgressViews();
    }

    public void setProgress(long progress) {
        mProgress = progress;
        updateProgressViews();
    }

    public void discardCaches() {
        super.discardCaches();
        // Cache discards are forwarded to the SBML page as well.
        mSbmlView.discardCaches();
    }

}
