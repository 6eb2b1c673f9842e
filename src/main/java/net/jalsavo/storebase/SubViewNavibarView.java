/*
 * Shows a navigation bar whose content is an SBML layout picked by a subview name and an optional
 * type. setSubView builds a synthetic display unit in the "MainApp" catalog, resolves the layout
 * file name and loads it into the embedded PapyrusSbmlView, passing the environment and template
 * variables. The appear, disappear, resume, suspend and cache callbacks are forwarded to that
 * embedded view, and object views are linked to their owners through the topmost store view. The
 * layout's top section can declare actions and scripts that run when the bar is loaded, unloaded
 * or tapped. mSbmlView is assigned only in initSubviews, and the rest of the class uses it without
 * a null check, so initSubviews must run before any other call.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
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

public class SubViewNavibarView extends StoreNavibarBaseView {
    /**
     * Subview name. It feeds the SBML and script file lookups, the SUBVIEW environment entry and
     * template variable, and the catalog's auxiliary display unit. When it is null, all of those
     * steps are skipped.
     */
    private String mSubView;
    /**
     * Optional type that selects type-specific file names. When it is null, only the subview-named
     * and default files are tried.
     */
    private String mType;
    /**
     * Embedded layout view that holds the objects, top section and back handling this navibar
     * delegates to.
     */
    protected PapyrusSbmlView mSbmlView;

    //-------------------------------------------------------------------------
    // ### Contruction/Destruction
    //-------------------------------------------------------------------------

    public SubViewNavibarView(Context context) {
        super(context);
    }

    public SubViewNavibarView(Context context, Rect frame) {
        super(context, frame);
    }

    public SubViewNavibarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubViewNavibarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //-------------------------------------------------------------------------
    // ### Slave View
    //-------------------------------------------------------------------------

    protected void attachSlaveViews() {
        // For each layout object that has a view and a non-empty owner id, the owner is resolved
        // through the topmost store view, not just this layout, and the object's view is attached
        // to it as a slave. Objects whose owner cannot be found are skipped.
        StoreBaseView view = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            if (slaveView != null) {
                String ownerId = object.getOwner();
                if (ownerId.length() > 0) {
                    PapyrusObjectView masterView = view.getObjectViewForIdentifier(ownerId);
                    if (masterView != null) {
                        masterView.attachSlaveView(slaveView);
                    }
                }
            }
        }
    }

    /**
     * Mirrors attachSlaveViews and resolves masters the same way, so that each pair linked on
     * appear is unlinked on disappear.
     */
    protected void detachSlaveViews() {
        StoreBaseView view = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            if (slaveView != null) {
                String ownerId = object.getOwner();
                if (ownerId.length() > 0) {
                    PapyrusObjectView masterView = view.getObjectViewForIdentifier(ownerId);
                    if (masterView != null) {
                        masterView.detachSlaveView(slaveView);
                    }
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    // ### BKViewController Methods
    //-------------------------------------------------------------------------

    public void didAppear() {
        // Objects are activated before slaves are attached and status is updated. The loaded
        // action and script run last, so they see a fully prepared layout.
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    public void didDisappear() {
        // The unload action and script are started first, while the top section is still readable,
        // and then the objects are deactivated and slaves detached. This is the reverse of
        // didAppear.
        super.didDisappear();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        // Pairs with scheduleToReloadSubviews in didAppear, so no reload is left pending after the
        // bar disappears.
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

    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // A null map from the superclass is replaced with a new one, so the caller always gets a
        // map it can write to.
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        if (mSubView != null) {
            // For example, a subview of "cart" adds SUBVIEW=cart for the layout loader.
            environment.put("SUBVIEW", mSubView);
        }
        return environment;
    }

    /**
     * Returns null when subView is null or when the catalog has no unit for it. The catalog must
     * be non-null whenever subView is set.
     */
    protected DisplayUnit getAuxiliaryForSubViewOfCatalog(StoreCatalog catalog, String subView) {
        DisplayUnit auxiliary = null;
        if (subView != null) {
            auxiliary = catalog.getDisplayUnitForSubView(subView);
        }
        return auxiliary;
    }

    public ArrayList<PapyrusButton> getBackButtons() {
        return mBackButtons;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Objects in the embedded layout take precedence over a superclass object with the same
        // identifier.
        PapyrusObject object = mSbmlView.getObjectForIdentifier(identifier);
        if (object != null) {
            return (PapyrusObjectView)object.getView();
        } else {
            return super.getObjectViewForIdentifier(identifier);
        }
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The superclass list is extended in place with the layout's matches, so superclass
        // results come first. The superclass must return a mutable list.
        ArrayList<PapyrusObjectView> a = super.getObjectViewsForGroup(group);
        a.addAll(mSbmlView.getObjectViewsForGroup(group));
        return a;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> a = super.getObjectViewsForOwner(owner);
        a.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return a;
    }

    /**
     * Tries names from most to least specific and keeps the first one the resource loader can
     * resolve. For subview "cart" and type "popup", the order is cart_popup_navibar.sbml,
     * subview_popup_navibar.sbml, cart_navibar.sbml, then subview_navibar.sbml.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        String sbmlName = null;
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (mType != null) {
            // 1. Use the type, combined with the subview name first and then on its own.
            if (mSubView != null) {
                String sbmlName_ = String.format("%s_%s_navibar.sbml", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(sbmlName_) != null) {
                    sbmlName = sbmlName_;
                }
            }
            if (sbmlName == null) {
                String sbmlName_ = String.format("subview_%s_navibar.sbml", mType);
                if (resourceLoader.getResourcePathWithName(sbmlName_) != null) {
                    sbmlName = sbmlName_;
                }
            }
        }

        if (sbmlName == null) {
            // 2. Use filename of the subview
            if (mSubView != null) {
                String sbmlName_ = String.format("%s_navibar.sbml", mSubView);
                if (resourceLoader.getResourcePathWithName(sbmlName_) != null) {
                    sbmlName = sbmlName_;
                }
            }
        }
        // The default name is returned without checking that the file exists.
        if (sbmlName == null) {
            // 3. Fallback to default
            sbmlName = "subview_navibar.sbml";
        }

        return sbmlName;
    }

    /**
     * Uses the same lookup order as the SBML name but with .js files. Here loadScriptContext
     * checks whether the default actually resolves.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        String scriptName = null;
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (mType != null) {
            if (mSubView != null) {
                String scriptName_ = String.format("%s_%s_navibar.js", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(scriptName_) != null) {
                    scriptName = scriptName_;
                }
            }
            if (scriptName == null) {
                String scriptName_ = String.format("subview_%s_navibar.js", mType);
                if (resourceLoader.getResourcePathWithName(scriptName_) != null) {
                    scriptName = scriptName_;
                }
            }
        }

        if (scriptName == null) {
            // 2. Use filename of the subview
            if (mSubView != null) {
                String scriptName_ = String.format("%s_navibar.js", mSubView);
                if (resourceLoader.getResourcePathWithName(scriptName_) != null) {
                    scriptName = scriptName_;
                }
            }
        }
        if (scriptName == null) {
            // 3. Fallback to default
            scriptName = "subview_navibar.js";
        }

        return scriptName;
    }

    public Size getSizeThatFits() {
        return mSbmlView.getSizeThatFits();
    }

    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        StoreCatalog catalog = getCatalog();
        DisplayUnit auxiliary = getAuxiliaryForSubViewOfCatalog(catalog, mSubView);
        if (auxiliary != null) {
            HashMap<String, Object> dataDict = auxiliary.getDataDict();
            // The auxiliary unit's data dictionary is merged into the template variables. SUBVIEW
            // is put afterwards, so it overrides a same-named key from the data.
            variables.putAll(BKHashMap.toVariables(dataDict));
        }
        if (mSubView != null) {
            variables.put("SUBVIEW", mSubView);
        }
        return variables;
    }

    public boolean handleBackPressed() {
        // The embedded layout gets the first chance to consume the back press. The superclass
        // handles it only when the layout declines.
        if (mSbmlView.handleBackPressed()) {
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    protected void initAttributes() {
        super.initAttributes();
        // A fully transparent background, so whatever is behind the bar shows through.
        setBackgroundColor(0x00000000);
    }

    protected void initSubviews() {
        super.initSubviews();

        Rect bounds = getBounds();
        // The layout view starts with this view's full bounds and is added as a child.
        mSbmlView = new PapyrusSbmlView(getContext(), bounds);
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(0x00000000);
        // Layout callbacks come back to this view. release clears this link again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    protected BKScriptContext loadScriptContext() {
        DisplayUnit displayUnit = getDisplayUnit();
        String scriptName = getScriptNameForDisplayUnit(displayUnit);
        // When the chosen script name does not resolve, even the default one, the superclass
        // script context is used instead.
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        } else {
            return super.loadScriptContext();
        }
    }

    /**
     * Reads the action and its parameters from the layout's top section. Each entry of the nested
     * "params" map is then copied up as a top-level property: for example, {"params": {"id":
     * "42"}} sets id="42". Values must be strings. The action itself fires after a short delay,
     * while the post-action and post-script for the same params are invoked right away, before
     * that delayed block runs.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-loaded");
        }
        if (action != null) {
            HashMap<String, Object> dict = null;
            if (topSection != null) {
                dict = topSection.paramsForProperty("params-when-loaded");
            }
            final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            // Expects paramsForProperty to return a map, even when no params were declared.
            HashMap<String, Object> params_ = params.paramsForProperty("params");
            for (String name : params_.keySet()) {
                String value = (String)params_.get(name);
                params.setValueForProperty(name, value);
            }

            final String actionWhenLoaded = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same pattern as the loaded action, using the touched keys. It is called from touchesEnded on
     * a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-touched");
        }
        if (action != null) {
            HashMap<String, Object> dict = null;
            if (topSection != null) {
                dict = topSection.paramsForProperty("params-when-touched");
            }
            final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            HashMap<String, Object> params_ = params.paramsForProperty("params");
            for (String name : params_.keySet()) {
                String value = (String)params_.get(name);
                params.setValueForProperty(name, value);
            }

            final String actionWhenTouched = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same pattern, using the unloaded keys. Because didDisappear calls this before deactivating
     * objects, and the action itself is delayed, the action fires after the objects are
     * deactivated and the slaves detached.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-unloaded");
        }
        if (action != null) {
            HashMap<String, Object> dict = null;
            if (topSection != null) {
                dict = topSection.paramsForProperty("params-when-unloaded");
            }
            final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            HashMap<String, Object> params_ = params.paramsForProperty("params");
            for (String name : params_.keySet()) {
                String value = (String)params_.get(name);
                params.setValueForProperty(name, value);
            }

            final String actionWhenUnloaded = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs the loaded script only when no form is named or the named form validates. On a failed
     * validation nothing runs. The form data is captured now and the script is queued with
     * addOperation, not run inline.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-loaded");
        }
        if (script != null) {
            String formId = null;
            if (topSection != null) {
                formId = topSection.valueForProperty("form-when-loaded");
            }
            HashMap<String, Object> formData = null;
            if (formId == null || validateFormDataForIdentifier(formId)) {
                if (formId != null) {
                    formData = getFormDataForIdentifier(formId);
                }

                final String scriptWhenLoaded = script;
                final HashMap<String, Object> formData_ = formData;
                addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenLoaded, formData_);
                    }
                });
            }
        }
    }

    /**
     * Same form validation and queuing as the loaded script, using the touched keys.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-touched");
        }
        if (script != null) {
            String formId = null;
            if (topSection != null) {
                formId = topSection.valueForProperty("form-when-touched");
            }
            HashMap<String, Object> formData = null;
            if (formId == null || validateFormDataForIdentifier(formId)) {
                if (formId != null) {
                    formData = getFormDataForIdentifier(formId);
                }

                final String scriptWhenTouched = script;
                final HashMap<String, Object> formData_ = formData;
                addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenTouched, formData_);
                    }
                });
            }
        }
    }

    /**
     * Same form validation and queuing, using the unloaded keys. Form data is read while the
     * layout is still active.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-unloaded");
        }
        if (script != null) {
            String formId = null;
            if (topSection != null) {
                formId = topSection.valueForProperty("form-when-unloaded");
            }
            HashMap<String, Object> formData = null;
            if (formId == null || validateFormDataForIdentifier(formId)) {
                if (formId != null) {
                    formData = getFormDataForIdentifier(formId);
                }

                final String scriptWhenUnloaded = script;
                final HashMap<String, Object> formData_ = formData;
                addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenUnloaded, formData_);
                    }
                });
            }
        }
    }

    public void release() {
        super.release();
        // The delegate is cleared before the layout is released, so that teardown callbacks no
        // longer reach this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    public void reloadData() {
        // A full disappear, reload and appear cycle with the current subview and type. Slaves are
        // unlinked and relinked, and the unloaded and loaded actions and scripts fire again.
        didDisappear();
        setSubView(mSubView, mType);
        didAppear();
    }

    public void setSubView(String subView, String type) {
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        // Synthetic display unit carrying the subview name and an empty data dictionary, bound to
        // the "MainApp" catalog.
        DisplayUnit displayUnit = new DisplayUnit("__SUBVIEW__", "subview", subView, new HashMap<String, Object>());
        setDisplayUnit(displayUnit, catalog);

        // The fields must be assigned before the name lookup, getEnvironment and
        // getTemplateVariables, which all read them. setDisplayUnit above still runs while the
        // fields hold their previous values.
        mSubView = subView;
        mType = type;

        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    public void touchesEnded(MotionEvent event) {
        // Only a single tap fires the touched action and script. Every event is still passed on to
        // the superclass afterwards.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    public void updateStatus() {
        super.updateStatus();
        // Layout objects are refreshed after the superclass status update.
        mSbmlView.updateObjects();
    }
}
