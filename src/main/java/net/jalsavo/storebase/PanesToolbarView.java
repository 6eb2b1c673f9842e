/*
 * Shows a toolbar pane whose contents are an SBML page loaded into a single PapyrusSbmlView child.
 * The page is chosen by display unit, then by owner name, then a default name. Lifecycle calls are
 * passed on to that child: appearing activates its objects, binds owned views to their owners and
 * runs the page's load action and script, while disappearing runs the unload ones and undoes the
 * rest. Lookups for form data and single object views ask the base class first and fall back to
 * the SBML view; group and owner queries merge both. mSbmlView is assigned only in initSubviews,
 * and most other methods use it without a check, so that setup has to come first.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesToolbarView extends PanesBaseView {
    /**
     * Child view holding the loaded page; its top section supplies the properties read by the
     * perform methods.
     */
    private PapyrusSbmlView mSbmlView;
    /**
     * Kept after attachNavibarView adds it; this class does not read it again.
     */
    private BKTileView mNavibarView;

    public PanesToolbarView(Context context) {
        super(context);
    }

    public PanesToolbarView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* navibar view */

    public void attachNavibarView(BKTileView navibarView) {
        mNavibarView = navibarView;
        // Index 0 puts the navibar first among the SBML view's children, ahead of anything the
        // page added.
        mSbmlView.addView(mNavibarView, 0);
    }

    /**
     * Hands each object view of the loaded page that names an owner to that owner as a slave view,
     * resolving the owner name through the topmost store view. Objects with no view or an empty
     * owner string are skipped. For example, an object with owner "cart" goes to the view returned
     * for "cart", and is skipped if that lookup gives null.
     */
    protected void attachSlaveViews() {
        StoreBaseView storeView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                // The lookup above is still made for "self", but its result is replaced by this
                // pane's own owner.
                if (object.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Uses the same owner resolution as attachSlaveViews, including "self", so a view is detached
     * from the owner it was attached to; the two methods must stay in step.
     */
    protected void detachSlaveViews() {
        StoreBaseView storeView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Objects are activated and bound to their owners before subviews reload and status updates,
     * and the load action and script run last, once the page is live.
     */
    @Override
    public void didAppear() {
        super.didAppear();
        // activate objects
        mSbmlView.activateObjects();
        // bind slave views
        attachSlaveViews();
        // schedule to reload subviews
        scheduleToReloadSubviews();
        // update status
        updateStatus();
        // perform action and script
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * The unload action and script start before objects are deactivated and slave views detached,
     * so they still see the page as it was shown.
     */
    @Override
    public void didDisappear() {
        super.didDisappear();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
        // deactivate objects
        mSbmlView.deactivateObjects();
        // unbind slave views
        detachSlaveViews();
        // cancel reload
        cancelReloadingSubviews();
    }

    @Override
    public void didResume() {
        super.didResume();
        // resume objects
        mSbmlView.resumeObjects();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // suspend objects
        mSbmlView.suspendObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    /**
     * Form data found by the base class wins; the SBML page is asked only when the base class
     * gives null.
     */
    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        HashMap<String,Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objView = super.getObjectViewForIdentifier(identifier);
        if (objView != null) {
            return objView;
        }
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    /**
     * The SBML page's matches are appended after the base class's, so base class views come first.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> array = super.getObjectViewsForGroup(group);
        array.addAll(mSbmlView.getObjectViewsForGroup(group));
        return array;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> array = super.getObjectViewsForOwner(owner);
        array.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return array;
    }

    /**
     * Returns the first SBML name the resource loader can find. A display unit with its own SBML
     * is tried as "<identifier>_toolbar.sbml". Next comes "panes_<name>_toolbar.sbml", using the
     * owner's alternate name or, when that is null, its name. The default name is returned without
     * a lookup. For example, unit "cart" without its own file and owner "home" gives
     * "panes_home_toolbar.sbml" if that resource exists.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String ownerName = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_toolbar.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        {
            String sbmlName = String.format("panes_%s_toolbar.sbml", ownerName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        return "panes_default_toolbar.sbml";
    }

    /**
     * Same three-step fallback as getSbmlNameForDisplayUnit with ".js" names; the default is
     * returned even when no such script exists, which loadScriptContext checks.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String ownerName = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_toolbar.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        {
            String scriptName = String.format("panes_%s_toolbar.js", ownerName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        return "panes_default_toolbar.js";
    }

    @Override
    public Size getSizeThatFits() {
        return mSbmlView.getSizeThatFits();
    }

    /**
     * The SBML page sees the back press first; the base class gets it only if the page does not
     * consume it.
     */
    @Override
    public boolean handleBackPressed() {
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    /**
     * Contents count as valid once a page has been loaded into the SBML view.
     */
    @Override
    public boolean hasValidContents() {
        return (mSbmlView.getPage() != null);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // make it transparent
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // create sbml view
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The SBML view calls back into this view as its delegate until release clears it.
        mSbmlView.setDelegate(this);
        // attach sbml view
        addView(mSbmlView);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // The resolved name may still have no resource path, which is the case where the base
        // class supplies the context.
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        } else {
            return super.loadScriptContext();
        }
    }

    /**
     * Does nothing unless the top section names an "action-when-loaded". The "params-when-loaded"
     * map becomes the action params, and each entry of its nested "params" map is also copied onto
     * them as a top-level property; those values must be strings, or the cast fails.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            // extract template params
            final HashMap<String,Object> templateParams = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(templateParams);
            HashMap<String, Object> templateParams0 = actionParams.paramsForProperty("params");
            for (String key : templateParams0.keySet()) {
                actionParams.setValueForProperty(key, (String)templateParams0.get(key));
            }
            // perform action after delay
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    // Runs only when the delayed block fires; the post action and post script
                    // calls that follow are made right away in the enclosing method.
                    didFireAction(action, null, actionParams);
                }
            });
            // perform post action
            performPostActionForParams(actionParams, null);
            // perform post script after performing post action
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * Same steps as performActionWhenLoaded, reading "action-when-touched" and
     * "params-when-touched".
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            // extract template params
            final HashMap<String,Object> templateParams = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(templateParams);
            HashMap<String, Object> templateParams0 = actionParams.paramsForProperty("params");
            for (String key : templateParams0.keySet()) {
                actionParams.setValueForProperty(key, (String)templateParams0.get(key));
            }
            // perform action after delay
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            // perform post action
            performPostActionForParams(actionParams, null);
            // perform post script after performing post action
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * Same steps as performActionWhenLoaded, reading "action-when-unloaded" and
     * "params-when-unloaded".
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            // extract template params
            final HashMap<String,Object> templateParams = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(templateParams);
            HashMap<String, Object> templateParams0 = actionParams.paramsForProperty("params");
            for (String key : templateParams0.keySet()) {
                actionParams.setValueForProperty(key, (String)templateParams0.get(key));
            }
            // perform action after delay
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            // perform post action
            performPostActionForParams(actionParams, null);
            // perform post script after performing post action
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * Queues the page's "script-when-loaded" as an operation. When "form-when-loaded" names a
     * form, the script is dropped unless that form validates, and the form's data is collected
     * now, before queuing, for the script to receive; with no form named the script gets null.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String targetFormName = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (targetFormName != null && !validateFormDataForIdentifier(targetFormName)) {
                return;
            }
            final HashMap formData = (targetFormName != null) ? getFormDataForIdentifier(targetFormName) : null;
            // run operation
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(script, formData);
                }
            });
        }
    }

    /**
     * Same steps as performScriptWhenLoaded with the "-when-touched" properties.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String targetFormName = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (targetFormName != null && !validateFormDataForIdentifier(targetFormName)) {
                return;
            }
            final HashMap formData = (targetFormName != null) ? getFormDataForIdentifier(targetFormName) : null;
            // run operation
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(script, formData);
                }
            });
        }
    }

    /**
     * Same steps as performScriptWhenLoaded with the "-when-unloaded" properties.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String targetFormName = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (targetFormName != null && !validateFormDataForIdentifier(targetFormName)) {
                return;
            }
            final HashMap formData = (targetFormName != null) ? getFormDataForIdentifier(targetFormName) : null;
            // run operation
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(script, formData);
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared first, so the SBML view no longer calls back into this view
        // while it is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        // load sbml file
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // Each new display unit reloads the page with the current environment and template
        // variables.
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap triggers the touched action and script; the event reaches the base
        // class in every case.
        if (isSingleTapUp(event)) {
            // perform action when touched
            performActionWhenTouched();
            // perform script when touched
            performScriptWhenTouched();
        }
        // call super method
        super.touchesEnded(event);
    }

    /* public methods */

    @Override
    public void updateStatus() {
        super.updateStatus();
        // broadcast message to panes objects
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        // Both checks must pass; the SBML page is not asked once the base class rejects the form.
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
