/*
 * StoreViewCell renders one store display unit as a cell by loading an SBML layout into an
 * embedded PapyrusSbmlView and forwarding lifecycle, lookup, form and back-press calls to that
 * view alongside the superclass. initSubviews creates the SBML view, setDisplayUnit picks a layout
 * name through a chain of resource lookups and loads it, and didAppear and didDisappear then
 * activate or deactivate the loaded objects and run the page's load or unload actions and scripts.
 * The CellObjectView given to setOwner is shared state used to resolve "self" owners, to choose
 * file names and to receive owner-targeted actions. Most methods dereference mSbmlView, so
 * initSubviews must have run before them.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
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
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

//------------------------------------------------------------------------------

public class StoreViewCell extends StoreBaseView {

    /**
     * Assigned only in setOwner and null until then; didFireAction, needsBackgroundLoading and the
     * *WithType name builders dereference it without a check.
     */
    private CellObjectView mOwner;
    /**
     * Created in initSubviews and added as a child filling this cell; every lifecycle and lookup
     * method delegates to it.
     */
    protected PapyrusSbmlView mSbmlView;

    public CellObjectView getOwner() {
        return mOwner;
    }

    public StoreViewCell(Context context) {
        super(context);
    }

    public StoreViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreViewCell(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public StoreViewCell(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * For each loaded object that has a view and a non-empty owner string, finds the owner view
     * and attaches the object's view to it as a slave. Objects whose owner cannot be resolved are
     * skipped silently.
     */
    protected void attachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = BKArrayList.safeArray(this.mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null) continue;
            if (object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                // Checked after the identifier lookup so that "self" always wins and maps to this
                // cell's CellObjectView, whatever the lookup returned.
                if (object.getOwner().equals("self")) ownerView = this.getOwner();
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Mirrors attachSlaveViews with the same owner resolution, so each view attached on appear is
     * detached from the same owner on disappear.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = BKArrayList.safeArray(this.mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null) continue;
            if (object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) ownerView = this.getOwner();
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Objects are activated and slave views attached before the load action and script run, so
     * those handlers see a live, wired-up page.
     */
    public void didAppear() {
        super.didAppear();
        this.mSbmlView.activateObjects();
        this.attachSlaveViews();
        this.scheduleToReloadSubviews();
        this.updateStatus();
        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }

    /**
     * The unload action and script are read from the top section first, while the page's objects
     * are still active; teardown of objects, slave links and pending reloads follows.
     */
    public void didDisappear() {
        super.didDisappear();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
        this.mSbmlView.deactivateObjects();
        this.detachSlaveViews();
        this.cancelReloadingSubviews();
    }

    /**
     * Routes owner-targeted actions to the cell's owner. Example: target "owner" with no owner
     * property or owner "self" calls mOwner.performAction; target "owner" with owner "main" falls
     * through to the superclass, as does any other target.
     */
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target != null && target.equals("owner")) {
            String owner = params.valueForProperty("owner");
            if (owner == null || owner.equals("self")) {
                mOwner.performAction(action, params);
            }
            else super.didFireAction(action, dispatcher, params);
        }
        else super.didFireAction(action, dispatcher, params);
    }

    public void didResume() {
        super.didResume();
        this.mSbmlView.resumeObjects();
    }

    public void didSuspend() {
        super.didSuspend();
        this.mSbmlView.suspendObjects();
    }

    public void discardCaches() {
        super.discardCaches();
        this.mSbmlView.discardCaches();
    }

    /**
     * The superclass is asked first; the SBML view is consulted only when it returns null.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) return formData;
        return this.mSbmlView.getFormDataForIdentifier(identifier);
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView view = super.getObjectViewForIdentifier(identifier);
        if (view != null) return view;
        return this.mSbmlView.getObjectViewForIdentifier(identifier);
    }

    /**
     * Appends the SBML view's matches to the list the superclass returns, so that list must be
     * non-null and mutable, and duplicates from both sources are kept.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(group);
        result.addAll(this.mSbmlView.getObjectViewsForGroup(group));
        return result;
    }

    /**
     * Same merge as getObjectViewsForGroup, keyed by owner identifier.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(owner);
        result.addAll(this.mSbmlView.getObjectViewsForOwner(owner));
        return result;
    }

    /**
     * Picks the layout file name. A unit with its own SBML and identifier "u1" uses "u1_cell.sbml"
     * when that resource exists; otherwise banner, showcase and collection types go through the
     * typed chain, and any other type gets the catalog default. getType() must not be null.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_cell.sbml", displayUnit.getIdentifier());
            String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) return sbmlName;
        }
        if (displayUnit.getType().equals("banner")) {
            return this.getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        }
        if (displayUnit.getType().equals("showcase")) {
            return this.getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        }
        if (displayUnit.getType().equals("collection")) {
            return this.getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }
        return "catalog_default_cell.sbml";
    }

    /**
     * Tries candidates from most to least specific. With type "showcase", owner "main" and
     * template "grid": showcase_main_grid_cell.sbml, then showcase_main_cell.sbml, then
     * showcase_default_grid_cell.sbml, each only if the resource loader finds a path.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName;
        String sbmlPath;

        // The owner view's alternate name, when present, replaces the display unit's own owner in
        // every candidate name.
        String owner = this.mOwner.getAlternateName() != null ? this.mOwner.getAlternateName() : displayUnit.getOwner();

        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
        if (template != null) {
            sbmlName = String.format("showcase_%s_%s_cell.sbml", owner, template);
            sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) return sbmlName;
        }

        sbmlName = String.format("%s_%s_cell.sbml", type, owner);
        sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
        if (sbmlPath != null) return sbmlName;

        if (template != null) {
            sbmlName = String.format("%s_default_%s_cell.sbml", type, template);
            sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) return sbmlName;
        }

        // Returned without checking that the resource exists; the loader of the SBML view must
        // cope with a missing file.
        return String.format("%s_default_cell.sbml", type);
    }

    /**
     * Uses the same selection rules as getSbmlNameForDisplayUnit with a .js suffix; note that
     * hasOwnSbml also decides whether a per-identifier script is tried.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_cell.js", displayUnit.getIdentifier());
            String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) return sbmlName;
        }
        if (displayUnit.getType().equals("banner")) {
            return this.getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        }
        if (displayUnit.getType().equals("showcase")) {
            return this.getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        }
        if (displayUnit.getType().equals("collection")) {
            return this.getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }
        return "catalog_default_cell.js";
    }

    /**
     * Same fallback chain as getSbmlNameForDisplayUnitWithType, producing .js names, so a cell's
     * layout and script are normally chosen from matching candidates.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName;
        String scriptPath;

        String owner = this.mOwner.getAlternateName() != null ? this.mOwner.getAlternateName() : displayUnit.getOwner();

        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
        if (template != null) {
            scriptName = String.format("showcase_%s_%s_cell.js", owner, template);
            scriptPath = resourceLoader.getResourcePathWithName(scriptName);
            if (scriptPath != null) return scriptName;
        }

        scriptName = String.format("%s_%s_cell.js", type, owner);
        scriptPath = resourceLoader.getResourcePathWithName(scriptName);
        if (scriptPath != null) return scriptName;

        if (template != null) {
            scriptName = String.format("%s_default_%s_cell.js", type, template);
            scriptPath = resourceLoader.getResourcePathWithName(scriptName);
            if (scriptPath != null) return scriptName;
        }

        return String.format("%s_default_cell.js", type);
    }

    /**
     * The SBML view gets the first chance to consume the back press; the superclass only sees it
     * when the page does not handle it.
     */
    public boolean handleBackPressed() {
        if (this.mSbmlView.handleBackPressed()) return true;
        return super.handleBackPressed();
    }

    /**
     * True only once the SBML view holds a loaded page.
     */
    public boolean hasValidContents() {
        return this.mSbmlView.getPage() != null;
    }

    protected void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public void initSubviews() {
        super.initSubviews();

        // Initializes SBML view.
        this.mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        this.mSbmlView.setAutoresizingMask(18);
        this.mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this cell the SBML view's delegate; release clears it again before releasing the
        // view.
        this.mSbmlView.setDelegate(this);
        this.addView(this.mSbmlView);
    }

    /**
     * The final default script name is returned unchecked, so the path lookup here guards that
     * case and falls back to the superclass's script context when no file resolves.
     */
    protected BKScriptContext loadScriptContext() {
        DisplayUnit displayUnit = getDisplayUnit();
        String filePath = getScriptNameForDisplayUnit(displayUnit);
        String fullPath = this.getResourceLoader().getResourcePathWithName(filePath);
        if (fullPath != null) {
            return this.loadScriptContentsOfFile(fullPath);
        }
        else return super.loadScriptContext();
    }

    /**
     * The transient display unit always loads in the background; for any other unit the owner
     * decides, so setOwner must have been called.
     */
    public boolean needsBackgroundLoading() {
        DisplayUnit displayUnit = getDisplayUnit();
        if (displayUnit == DisplayUnit.getTransient()) return true;
        return this.getOwner().needsBackgroundLoading();
    }

    /**
     * Reads "action-when-loaded" from the page's top section and, if set, builds parameters from
     * "params-when-loaded". Each entry of the nested "params" map is copied up as a top-level
     * property; every value must be a String or the cast throws.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            HashMap<String, Object> paramsForProperty = topSection.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsForProperty);

            HashMap<String, Object> paramsx = params.paramsForProperty("params");
            for (String name : paramsx.keySet()) {
                String value = (String) paramsx.get(name);
                params.setValueForProperty(name, value);
            }

            // The action is fired through didFireAction after a 10 delay via BaseKit, while the
            // post action and post script are invoked directly afterwards in this call rather than
            // inside the delayed block.
            final String actionWhenLoaded = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded using the "action-when-touched" and
     * "params-when-touched" properties; called from touchesEnded on a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String, Object> paramsForProperty = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsForProperty);

            HashMap<String, Object> paramsx = params.paramsForProperty("params");
            for (String name : paramsx.keySet()) {
                String value = (String) paramsx.get(name);
                params.setValueForProperty(name, value);
            }

            final String actionWhenTouched = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    /**
     * Same flow using "action-when-unloaded" and "params-when-unloaded"; didDisappear calls it
     * before deactivating objects, and the action itself fires later through the delayed block.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String, Object> paramsForProperty = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsForProperty);

            HashMap<String, Object> paramsx = params.paramsForProperty("params");
            for (String name : paramsx.keySet()) {
                String value = (String) paramsx.get(name);
                params.setValueForProperty(name, value);
            }

            final String actionWhenUnloaded = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    /**
     * Runs "script-when-loaded" only when no "form-when-loaded" is named or that form validates.
     * The form data is read now, before queuing, so the queued script sees the values present at
     * load time.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        final String scriptWhenLoaded = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (formWhenLoaded == null || this.validateFormDataForIdentifier(formWhenLoaded)) {
                final HashMap<String, Object> formData = (formWhenLoaded != null) ? this.getFormDataForIdentifier(formWhenLoaded) : null;
                this.addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenLoaded, formData);
                    }
                });
            }
        }
    }

    /**
     * Same rules as performScriptWhenLoaded with the touched properties; on a single tap it is
     * called after performActionWhenTouched.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        final String scriptWhenTouched = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (scriptWhenTouched != null) {
            String formWhenTouched = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formWhenTouched == null || this.validateFormDataForIdentifier(formWhenTouched)) {
                final HashMap<String, Object> formData = (formWhenTouched != null) ? this.getFormDataForIdentifier(formWhenTouched) : null;
                this.addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenTouched, formData);
                    }
                });
            }
        }
    }

    /**
     * Same rules with the unloaded properties; form validation and data capture happen before
     * didDisappear deactivates the objects.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        final String scriptWhenUnloaded = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formWhenUnloaded == null || this.validateFormDataForIdentifier(formWhenUnloaded)) {
                final HashMap<String, Object> formData = (formWhenUnloaded != null) ? this.getFormDataForIdentifier(formWhenUnloaded) : null;
                this.addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenUnloaded, formData);
                    }
                });
            }
        }
    }

    /**
     * The delegate is cleared before the SBML view is released so the released view no longer
     * calls back into this cell.
     */
    public void release() {
        super.release();
        this.mSbmlView.setDelegate(null);
        this.mSbmlView.release();
    }

    /**
     * A null display unit keeps whatever layout was loaded before; the profile start and finish
     * bracket only the name lookup and load.
     */
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        if (BaseKit.usesProfile()) this.startProfile();

        if (displayUnit != null) {
            String sbmlName = this.getSbmlNameForDisplayUnit(displayUnit);
            // Loads with this cell's environment and template variables, so those must be ready
            // once the superclass has stored the display unit.
            this.mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
        }

        if (BaseKit.usesProfile()) this.finishProfile();
    }

    /**
     * Stores the owner both in the superclass and in mOwner, the field this class's own lookups
     * read.
     */
    public void setOwner(CellObjectView owner) {
        super.setOwner(owner);
        this.mOwner = owner;
    }

    /**
     * On a single tap the touched action is set up before the touched script; the superclass
     * receives every touch end, tap or not.
     */
    public void touchesEnded(MotionEvent motionEvent) {
        if (this.isSingleTapUp(motionEvent)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(motionEvent);
    }

    /**
     * Refreshes the SBML view's objects after the superclass updates its own status.
     */
    public void updateStatus() {
        super.updateStatus();
        this.mSbmlView.updateObjects();
    }

    /**
     * Both checks must pass; when the superclass rejects the form, the SBML view is not asked.
     */
    public boolean validateFormDataForIdentifier(String identifier) {
        if (super.validateFormDataForIdentifier(identifier) == false) return false;
        return this.mSbmlView.validateFormDataForIdentifier(identifier);
    }
}

//------------------------------------------------------------------------------
