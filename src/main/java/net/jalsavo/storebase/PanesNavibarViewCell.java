/*
 * A navigation-bar cell that hosts a PapyrusSbmlView filling its bounds and loads an SBML layout
 * and companion script chosen for its display unit. Lifecycle, lookup, form and back-press calls
 * run on the base class first and then on that inner view. On appearing it activates the inner
 * objects, attaches owned views to their owners and runs load-time actions and scripts;
 * disappearing runs unload-time ones and then undoes the rest. The index and selection state feed
 * the environment used when loading, and taps run the touch-time action and script declared in the
 * layout's top section.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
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
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesNavibarViewCell extends PanesBaseView {
    /**
     * Created in initSubviews; the methods below dereference it without null checks, so they rely
     * on that having run.
     */
    private PapyrusSbmlView mSbmlView;

    /**
     * Zero-based; getEnvironment exposes it one-based as NUMBER.
     */
    private int mIndex;
    /**
     * Changed only through setSelected; when true, getEnvironment adds STATE=selected.
     */
    private boolean mSelected;

    public PanesNavibarViewCell(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * For each inner object that has a view and a non-empty owner identifier, resolves the owner
     * through the topmost store view and attaches the object's view to it as a slave; owners that
     * resolve to null are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView topView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView) object.getView();
            if (view == null) {
                continue;
            }
            if (object.getOwner().length() == 0) {
                continue;
            }
            PapyrusObjectView ownerView = topView.getObjectViewForIdentifier(object.getOwner());
            // "self" replaces whatever the lookup above returned with this cell's own owner.
            if (object.getOwner().equals("self")) {
                ownerView = this.getOwner();
            }
            if (ownerView != null) {
                ownerView.attachSlaveView(view);
            }
        }
    }

    /**
     * Resolves owners exactly as attachSlaveViews does, so a view detaches from the owner it was
     * attached to as long as the identifiers still resolve the same way.
     */
    protected void detachSlaveViews() {
        StoreBaseView topView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView) object.getView();
            if (view == null) {
                continue;
            }
            if (object.getOwner().length() == 0) {
                continue;
            }
            PapyrusObjectView ownerView = topView.getObjectViewForIdentifier(object.getOwner());
            if (object.getOwner().equals("self")) {
                ownerView = this.getOwner();
            }
            if (ownerView != null) {
                ownerView.detachSlaveView(view);
            }
        }
    }

    @Override
    public void didAppear() {
        // Objects are activated and slaves attached before the load-time action and script run.
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // The unload action and script run while the inner objects are still active and attached;
        // deactivation, detaching and cancelling the subview reload follow.
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();
    }

    @Override
    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();
        // One-based: index 0 gives "1", index 4 gives "5". STATE is only added when selected,
        // otherwise it is left as the base class set it.
        environment.put("NUMBER",String.valueOf(mIndex+1));
        if(mSelected) {
            environment.put("STATE","selected");
        }
        return environment;
    }

    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        // The base class answer wins; the inner view is only asked when that is null.
        HashMap<String,Object> formData = super.getFormDataForIdentifier(identifier);
        if(formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Same precedence as form data: base class first, inner view on null.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if(objectView != null) {
            return objectView;
        }
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        // Appends the inner view's matches after the base list without removing duplicates, so the
        // base class must return a mutable list.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    /**
     * Tries "<unit id>_navibar_cell.sbml" when the unit has its own SBML, then "panes_<owner
     * name>_navibar_cell.sbml", then the default. The owner name is the alternate name when
     * non-null, else the name; e.g. alternate null and name "shop" gives
     * "panes_shop_navibar_cell.sbml".
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName;
        String ownerName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_navibar_cell.sbml", displayUnit.getIdentifier());
            // A candidate counts as present when the loader returns a non-null path for it.
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        sbmlName = String.format("panes_%s_navibar_cell.sbml", ownerName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }
        // The default is returned without an existence check.
        return "panes_default_navibar_cell.sbml";
    }

    /**
     * Same resolution order as the SBML name; the per-unit script is also gated on hasOwnSbml.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName;
        String ownerName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_navibar_cell.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        scriptName = String.format("panes_%s_navibar_cell.js", ownerName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }
        // Returned unchecked; loadScriptContext checks its path and falls back to the base script
        // context when it is missing.
        return "panes_default_navibar_cell.js";
    }

    @Override
    public boolean handleBackPressed() {
        // The inner view gets the first chance to consume the back press.
        if(mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public boolean hasValidContents() {
        // True only once a page has been loaded into the inner view.
        return mSbmlView.getPage() != null;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The cell is the inner view's delegate until release clears it.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if(scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        }
        return super.loadScriptContext();
    }

    /**
     * Reads the action name from the top section, builds params from params-when-loaded, and
     * copies each entry of its nested "params" map onto params as a property; those values are
     * cast to String. The action is handed to BaseKit.performBlockAfterDelay with a delay of 10,
     * while the post action and post script are called directly afterwards.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenLoaded = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;
        if (actionWhenLoaded != null) {
            HashMap<String,Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String,Object> paramsParams = params.paramsForProperty("params");
            for (String key : paramsParams.keySet()) {
                params.setValueForProperty(key, (String)paramsParams.get(key));
            }

            // Copied to a local so the anonymous Runnable can capture it.
            String actionName = actionWhenLoaded;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            };

            BaseKit.performBlockAfterDelay(10L, runnable);
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same steps as the load-time action, using action-when-touched and params-when-touched.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
        if (actionWhenTouched != null) {
            HashMap<String,Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String,Object> paramsParams = params.paramsForProperty("params");
            for (String key : paramsParams.keySet()) {
                params.setValueForProperty(key, (String)paramsParams.get(key));
            }

            String actionName = actionWhenTouched;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            };

            BaseKit.performBlockAfterDelay(10L, runnable);
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same steps as the load-time action, using action-when-unloaded and params-when-unloaded.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenUnloaded = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionWhenUnloaded != null) {
            HashMap<String,Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String,Object> paramsParams = params.paramsForProperty("params");
            for (String key : paramsParams.keySet()) {
                params.setValueForProperty(key, (String)paramsParams.get(key));
            }

            String actionName = actionWhenUnloaded;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            };

            BaseKit.performBlockAfterDelay(10L, runnable);
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * When a form is named in form-when-loaded, the script runs only if that form validates and
     * receives its data. With no form named, it runs with null data.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
        if(scriptWhenLoaded != null) {
            String formWhenLoaded = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                performScript(scriptWhenLoaded, formWhenLoaded != null ? getFormDataForIdentifier(formWhenLoaded) : null);
            }
        }
    }

    /**
     * Same form gating as the load-time script, using the touched keys.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
        if(scriptWhenTouched != null) {
            String formWhenTouched = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                performScript(scriptWhenTouched, formWhenTouched != null ? getFormDataForIdentifier(formWhenTouched) : null);
            }
        }
    }

    /**
     * Same form gating as the load-time script, using the unloaded keys.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
        if(scriptWhenUnloaded != null) {
            String formWhenUnloaded = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                performScript(scriptWhenUnloaded, formWhenUnloaded != null ? getFormDataForIdentifier(formWhenUnloaded) : null);
            }
        }
    }

    @Override
    public void release() {
        super.release();

        // The delegate link is cut before the inner view is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // The layout is loaded with the environment as it stands now, so NUMBER and STATE reflect
        // the index and selection set before this call.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName,getEnvironment(),getTemplateVariables());
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    @Override
    public void setSelected(boolean selected) {
        // A repeated value is a no-op. Without a catalog only the field changes, and the new state
        // is picked up by the next load.
        if(mSelected != selected) {
            mSelected = selected;
            if(getCatalog() != null) {
                reloadData();
            }
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap runs the touch action and script, in that order. The base class then
        // sees every touch end regardless.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        // The base class updates first, then the inner objects.
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String formName) {
        // Both must pass; the inner view is not consulted when the base check fails.
        if(!super.validateFormDataForIdentifier(formName)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(formName);
    }
}
