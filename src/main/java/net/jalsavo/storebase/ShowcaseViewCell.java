/*
 * Runs one showcase cell that loads its layout from an SBML file, found by walking a chain of
 * resource names, into a child PapyrusSbmlView and forwards lifecycle, lookup and validation calls
 * to it. setDisplayUnit picks the file and may switch on background loading. When it does,
 * didAppear only records a pending request, and sbmlViewDidFinishLoading later runs the same
 * appear steps. The appear steps activate objects, attach slave views, schedule a subview reload,
 * update status and fire the loaded action and script; didDisappear undoes them in the same order.
 * Lookups try the inherited result first and then the SBML view, except the cached-view lookup,
 * which asks the owner first.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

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

public class ShowcaseViewCell extends ShowcaseBaseView {
    public ShowcaseViewCell(Context viewContext) {
        super(viewContext);
    }

    public ShowcaseViewCell(Context viewContext, Rect viewFrame) {
        super(viewContext, viewFrame);
    }

    /**
     * Builds a cell of the given class by reflection, so that class must have a public (Context,
     * Rect) constructor and be a ShowcaseViewCell. The size is wrapped as a Rect frame. Any
     * failure, whether a missing constructor, a throwing constructor or a failed cast, is
     * swallowed and yields null.
     */
    public static ShowcaseViewCell createViewForClass(Class viewClass, Context viewContext, Size viewSize) {
        try {
            Constructor ctor = viewClass.getConstructor(Context.class, Rect.class);
            ShowcaseViewCell retval = (ShowcaseViewCell)ctor.newInstance(viewContext, new Rect(viewSize));
            return retval;
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * For every object in the SBML view that has a view and a non-empty owner id, finds the master
     * view through the topmost store view and attaches the object's view to it. The owner id
     * "self" is looked up first and then replaced by this cell's owner. Objects whose master
     * cannot be found are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView storeView = getTopmostStoreView();
        ArrayList<PapyrusObject> arrSlaveObjects = BKArrayList.safeArray(mSbmlView.getObjects());
        for (PapyrusObject slaveObject : arrSlaveObjects) {
            PapyrusObjectView slaveView = (PapyrusObjectView) slaveObject.getView();
            if (slaveView == null) continue;
            if (slaveObject.getOwner().length() > 0) {
                PapyrusObjectView masterView = storeView.getObjectViewForIdentifier(slaveObject.getOwner());
                if (slaveObject.getOwner().equals("self")) {
                    masterView = getOwner();
                }
                if (masterView != null) {
                    masterView.attachSlaveView(slaveView);
                }
            }
        }
    }

    /**
     * Mirror of attachSlaveViews, using the same owner resolution so that each slave is detached
     * from the same master it was attached to.
     */
    protected void detachSlaveViews() {
        StoreBaseView storeView = getTopmostStoreView();
        ArrayList<PapyrusObject> arrSlaveObjects = BKArrayList.safeArray(mSbmlView.getObjects());
        for (PapyrusObject slaveObject : arrSlaveObjects) {
            PapyrusObjectView slaveView = (PapyrusObjectView)slaveObject.getView();
            if (slaveView == null) continue;
            if (slaveObject.getOwner().length() > 0) {
                PapyrusObjectView masterView =  storeView.getObjectViewForIdentifier(slaveObject.getOwner());
                if (slaveObject.getOwner().equals("self")) {
                    masterView = getOwner();
                }
                if (masterView != null) {
                    masterView.detachSlaveView(slaveView);
                }
            }
        }
    }

    //==============================================================================================
    // Event handlers
    //==============================================================================================

    @Override
    public void didAppear() {
        super.didAppear();

        // With background loading the SBML contents may not be ready yet. The request is
        // remembered, and sbmlViewDidFinishLoading runs the remaining steps once loading ends.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
            return;
        }
        mSbmlView.activateObjects();
        this.attachSlaveViews();
        this.scheduleToReloadSubviews();
        this.updateStatus();
        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }

    /**
     * Undoes didAppear in the same order: objects, slave views, subview reloads, then the unloaded
     * action and script.
     */
    @Override
    public void didDisappear() {
        super.didDisappear();

        // A pending request here means loading never finished, so the deferred appear steps never
        // ran. Only the objects are deactivated and the request is dropped, and the unloaded
        // action and script do not fire.
        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
            mSbmlView.deactivateObjects();
            mRequestToAppear = false;
            return;
        }
        mSbmlView.deactivateObjects();
        this.detachSlaveViews();
        this.cancelReloadingSubviews();
        this.performActionWhenUnloaded();
        this.performScriptWhenUnloaded();

        // Cleared on the normal path as well, so a later didResume or didSuspend reaches the SBML
        // objects again.
        mRequestToAppear = false;
    }

    /**
     * While an appear request is still pending, the objects were never activated, so resuming them
     * is skipped. didSuspend applies the same rule.
     */
    @Override
    public void didResume() {
        super.didResume();

        if (! mRequestToAppear) {
            mSbmlView.resumeObjects();
        }
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        if (! mRequestToAppear) {
            mSbmlView.suspendObjects();
        }
    }

    /**
     * Runs the appear steps that didAppear deferred, in the same order, but only when an appear
     * request is pending; otherwise the cell has not appeared yet and nothing is activated.
     */
    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            this.attachSlaveViews();
            this.scheduleToReloadSubviews();
            this.updateStatus();

            this.performActionWhenLoaded();
            this.performScriptWhenLoaded();
        }
        // Always marks loading as finished, so a later didAppear runs its steps at once instead of
        // waiting again.
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    /**
     * The SBML contents get the first chance to consume the back press, and only then the
     * inherited handling; true means one of them handled it.
     */
    @Override
    public boolean handleBackPressed() {
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        if (super.handleBackPressed()) {
            return true;
        }
        return false;
    }

    //==============================================================================================
    // Public methods
    //==============================================================================================

    public int getIndex() {
        // Zero-based position of the cell; getEnvironment and getTemplateVariables expose it
        // one-based as NUMBER.
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
    }

    //==============================================================================================
    // Overriding methods
    //==============================================================================================

    public PapyrusObjectView getCachedViewForObject(PapyrusObject object) {
        // Asks the owner's cache before this cell's own, so views cached by the owner take
        // precedence; null when neither has one.
        PapyrusObjectView retval = null;
        if ((retval = getOwner().getCachedViewForObject(object)) != null) {
            return retval;
        }
        if ((retval = super.getCachedViewForObject(object)) != null) {
            return retval;
        }
        return null;
    }

    /**
     * Copies the inherited environment so the added keys do not change the map super returns.
     * Index 0 gives NUMBER "1".
     */
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> retval = new HashMap<>(super.getEnvironment());
        if (mSelected) {
            retval.put("STATE", "selected");
        }
        // When the cell is both selected and focused, this second put overwrites STATE, so the
        // value is "focused".
        if (mFocused) {
            retval.put("STATE", "focused");
        }
        retval.put("NUMBER", String.valueOf(mIndex + 1));
        return retval;
    }

    /**
     * Inherited form data wins; the SBML view is asked only when super returns null.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String formId) {
        HashMap<String, Object> retval = null;
        if ((retval = super.getFormDataForIdentifier(formId)) != null) {
            return retval;
        }
        if ((retval = mSbmlView.getFormDataForIdentifier(formId)) != null) {
            return retval;
        }
        return null;
    }

    /**
     * Same order as getFormDataForIdentifier: inherited lookup first, then the objects of the SBML
     * view.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView retval = null;
        if ((retval = super.getObjectViewForIdentifier(identifier)) != null) {
            return retval;
        }
        if ((retval = mSbmlView.getObjectViewForIdentifier(identifier)) != null) {
            return retval;
        }
        return null;
    }

    /**
     * Appends the SBML view's matches to the list super returns, so inherited views come first in
     * the result.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> retval = super.getObjectViewsForGroup(groupName);
        retval.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return retval;
    }

    /**
     * Same combining rule as getObjectViewsForGroup, keyed by owner id.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        ArrayList<PapyrusObjectView> retval = super.getObjectViewsForOwner(ownerId);
        retval.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
        return retval;
    }

    public boolean isFocused() {
        return mFocused;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * The display unit is compared by reference with the shared transient unit. Any other unit
     * defers to the owner's setting.
     */
    public boolean needsBackgroundLoading() {
        // XXX: Don't use background loading feature with Transient Display Units
        if (this.getDisplayUnit() == DisplayUnit.getTransient()) {
            return false;
        }
        return this.getOwner().needsBackgroundLoading();
    }

    /**
     * Only a real change does anything. getEnvironment reads this flag for STATE, and the reload
     * runs only when a catalog is present.
     */
    public void setFocused(boolean focused) {
        if (mFocused != focused) {
            mFocused = focused;

            if (getCatalog() != null) {
                this.reloadData();
            }
        }
    }

    /**
     * Same rule as setFocused: a change triggers reloadData only when a catalog is present.
     */
    public void setSelected(boolean selected) {
        if (mSelected != selected) {
            mSelected = selected;

            if (getCatalog() != null) {
                this.reloadData();
            }
        }
    }

    /**
     * Contents count as valid once the SBML view has a page, however it was loaded.
     */
    public boolean hasValidContents() {
        if (mSbmlView.getPage() != null) {
            return true;
        }
        return false;
    }

    /**
     * Hands out the SBML view's objects directly; this cell does not keep a lease of its own.
     */
    public ArrayList<PapyrusObject> leaseObjects() {
        return mSbmlView.leaseObjects();
    }

    /**
     * Clears the inherited caches first, then those of the SBML view.
     */
    @Override
    public void discardCaches() {
        super.discardCaches();

        mSbmlView.discardCaches();
    }

    /**
     * Loads the SBML file for the new unit. super runs first because needsBackgroundLoading
     * consults getDisplayUnit() and the file name depends on the owner's names and category.
     */
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        if (BaseKit.usesProfile()) {
            this.startProfile();
        }

        String nameOfSbml = this.getSbmlNameForDisplayUnit(displayUnit);
        // The loading mode must be set before loadContentsOfFileNamed. mLoadingDone is reset only
        // in background mode; otherwise it keeps its previous value and didAppear does not wait.
        mSbmlView.setUsesBackgroundLoading(this.needsBackgroundLoading());
        if (mSbmlView.usesBackgroundLoading()) {
            mLoadingDone = false;
        }
        mSbmlView.loadContentsOfFileNamed(nameOfSbml, this.getEnvironment(), this.getTemplateVariables());

        if (BaseKit.usesProfile()) {
            this.finishProfile();
        }
    }

    public void setSelectedColor(int color) {
    }

    /**
     * Only a single tap fires the touched action and script. The inherited handling runs
     * afterwards for every touch end.
     */
    public void touchesEnded(MotionEvent event) {
        if (this.isSingleTapUp(event)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    /**
     * Inherited status first, then the SBML objects are refreshed; called from both appear paths.
     */
    public void updateStatus() {
        super.updateStatus();

        mSbmlView.updateObjects();
    }

    /**
     * Adds the one-based NUMBER to the template variables passed to loadContentsOfFileNamed,
     * matching getEnvironment.
     */
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> retval = super.getTemplateVariables();
        retval.put("NUMBER", String.valueOf(mIndex + 1));
        return retval;
    }

    //==============================================================================================
    // Internals
    //==============================================================================================

    protected PapyrusSbmlView mSbmlView;
    /**
     * Selection and focus flags; each setter reloads only on change, and getEnvironment turns them
     * into STATE.
     */
    private boolean mSelected;
    private boolean mFocused;
    private boolean mHighlighted;
    /**
     * Set by the container through setIndex; defaults to 0, which shows as NUMBER "1".
     */
    private int mIndex;
    /**
     * True between a deferred didAppear and the end of loading, or until didDisappear drops it.
     */
    protected boolean mRequestToAppear;
    /**
     * Starts false and turns true after the first finished load; setDisplayUnit resets it only in
     * background mode.
     */
    protected boolean mLoadingDone;

    @Override
    protected void initAttributes() {
        super.initAttributes();

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Creates the child SBML view that holds all loaded contents; every method touching mSbmlView
     * needs this to have run first.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The child is sized to the cell's own bounds, so it covers the whole cell.
        Rect frame = this.getBounds();

        mSbmlView = new PapyrusSbmlView(this.getContext(), frame);
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this cell the SBML view's delegate; release clears it again before releasing the
        // view.
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }

    /**
     * Returns the first candidate file name that the resource loader can resolve, going from the
     * most specific name to the most generic. The last default in each branch is returned without
     * a check.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader rl = this.getResourceLoader();
        // The owner's alternate name, when set, replaces its name in every candidate.
        String name = ((getOwner().getAlternateName() != null) ? getOwner().getAlternateName(): getOwner().getName());
        DisplayUnit category = getOwner().getCategory();
        String retval;

        // The optional "template" entry of the unit's data adds a more specific candidate before
        // each plain one; with no display unit there is no template.
        String templateId = ((displayUnit != null) ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "template") : null);

        // A missing unit or a transient one is named by its state, "empty" or "transient", e.g.
        // showcase_shop_empty_cell.sbml for an owner named shop.
        if (displayUnit == null || displayUnit.isTransient()) {
            String state = ((displayUnit != null) ? "transient" : "empty");

            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (templateId != null) {
                        retval = String.format("%s_%s_%s_cell.sbml", category.getIdentifier(), templateId, state);
                        if (rl.getResourcePathWithName(retval) != null) {
                            return retval;
                        }
                    }
                    retval = String.format("%s_%s_cell.sbml", category.getIdentifier(), state);
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                if (templateId != null) {
                    retval = String.format("category_%s_%s_%s_cell.sbml", name, templateId, state);
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                retval = String.format("category_%s_%s_cell.sbml", name, state);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            if (templateId != null) {
                retval = String.format("showcase_%s_%s_%s_cell.sbml", name, templateId, state);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            retval = String.format("showcase_%s_%s_cell.sbml", name, state);
            if (rl.getResourcePathWithName(retval) != null) {
                return retval;
            }
            // With no match the state default is returned, e.g.
            // showcase_default_transient_cell.sbml.
            retval = String.format("showcase_default_%s_cell.sbml", state);
        }
        else {
            // For a regular unit the order is: the unit's own files, the category's own files,
            // category_ files, showcase_ files, then defaults. For an owner named shop with
            // template grid and no own SBML or category, the order is
            // showcase_shop_grid_cell.sbml, showcase_shop_cell.sbml,
            // showcase_default_grid_cell.sbml, then showcase_default_cell.sbml.
            if (displayUnit.hasOwnSbml()) {
                if (templateId != null) {
                    retval = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), templateId);
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                retval = String.format("%s_cell.sbml", displayUnit.getIdentifier());
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            // The category's own files are tried only when it reports hasOwnSbml; the category_
            // names based on the owner name are tried for any non-null category.
            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (templateId != null) {
                        retval = String.format("%s_%s_cell.sbml", category.getIdentifier(), templateId);
                        if (rl.getResourcePathWithName(retval) != null) {
                            return retval;
                        }
                    }
                    retval = String.format("%s_cell.sbml", category.getIdentifier());
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                if (templateId != null) {
                    retval = String.format("category_%s_%s_cell.sbml", name, templateId);
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                retval = String.format("category_%s_cell.sbml", name);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            if (templateId != null) {
                retval = String.format("showcase_%s_%s_cell.sbml", name, templateId);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            retval = String.format("showcase_%s_cell.sbml", name);
            if (rl.getResourcePathWithName(retval) != null) {
                return retval;
            }
            if (templateId != null) {
                retval = String.format("showcase_default_%s_cell.sbml", templateId);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            retval = "showcase_default_cell.sbml";
        }
        return retval;
    }

    /**
     * Same search order as getSbmlNameForDisplayUnit but with .js names. The unchecked final
     * default is why loadScriptContext resolves the path again.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader rl = this.getResourceLoader();
        String name = ((getOwner().getAlternateName() != null) ? getOwner().getAlternateName(): getOwner().getName());
        DisplayUnit category = getOwner().getCategory();
        String retval;

        String templateId = ((displayUnit != null) ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "template") : null);

        if (displayUnit == null || displayUnit.isTransient()) {
            String state = ((displayUnit != null) ? "transient" : "empty");

            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (templateId != null) {
                        retval = String.format("%s_%s_%s_cell.js", category.getIdentifier(), templateId, state);
                        if (rl.getResourcePathWithName(retval) != null) {
                            return retval;
                        }
                    }
                    retval = String.format("%s_%s_cell.js", category.getIdentifier(), state);
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                if (templateId != null) {
                    retval = String.format("category_%s_%s_%s_cell.js", name, templateId, state);
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                retval = String.format("category_%s_%s_cell.js", name, state);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            if (templateId != null) {
                retval = String.format("showcase_%s_%s_%s_cell.js", name, templateId, state);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            retval = String.format("showcase_%s_%s_cell.js", name, state);
            if (rl.getResourcePathWithName(retval) != null) {
                return retval;
            }
            // Returned without a check, like the SBML state default.
            retval = String.format("showcase_default_%s_cell.js", state);
        }
        else {
            if (displayUnit.hasOwnSbml()) {
                if (templateId != null) {
                    retval = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), templateId);
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                retval = String.format("%s_cell.js", displayUnit.getIdentifier());
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (templateId != null) {
                        retval = String.format("%s_%s_cell.js", category.getIdentifier(), templateId);
                        if (rl.getResourcePathWithName(retval) != null) {
                            return retval;
                        }
                    }
                    retval = String.format("%s_cell.js", category.getIdentifier());
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                if (templateId != null) {
                    retval = String.format("category_%s_%s_cell.js", name, templateId);
                    if (rl.getResourcePathWithName(retval) != null) {
                        return retval;
                    }
                }
                retval = String.format("category_%s_cell.js", name);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            if (templateId != null) {
                retval = String.format("showcase_%s_%s_cell.js", name, templateId);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            retval = String.format("showcase_%s_cell.js", name);
            if (rl.getResourcePathWithName(retval) != null) {
                return retval;
            }
            if (templateId != null) {
                retval = String.format("showcase_default_%s_cell.js", templateId);
                if (rl.getResourcePathWithName(retval) != null) {
                    return retval;
                }
            }
            // Returned without a check; loadScriptContext falls back to super when it does not
            // resolve.
            retval = "showcase_default_cell.js";
        }
        return retval;
    }

    /**
     * Loads the script picked for the current unit when its path resolves; otherwise the inherited
     * script context is used.
     */
    @Override
    protected BKScriptContext loadScriptContext() {
        String scriptName = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
        String pathOfScript = this.getResourceLoader().getResourcePathWithName(scriptName);
        if (pathOfScript != null) {
            return this.loadScriptContentsOfFile(pathOfScript);
        }
        return super.loadScriptContext();
    }

    /**
     * Fires the top section's "action-when-loaded" when present. Its params come from
     * "params-when-loaded", and each entry of the nested "params" map is copied in as a top-level
     * property.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenLoaded = ((topSection != null) ? topSection.valueForProperty("action-when-loaded") : null);
        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenLoaded);
            // Each nested value is cast to String, so a non-string value throws a
            // ClassCastException here.
            HashMap<String, Object> arguments = actionParams.paramsForProperty("params");
            for (String key : arguments.keySet()) {
                actionParams.setValueForProperty(key, (String)arguments.get(key));
            }
            // The action itself fires after a short delay, while the post action and post script
            // below run at once, so they run before the action.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenLoaded, null, actionParams);
                }
            });
            this.performPostActionForParams(actionParams, null);
            this.performPostScriptForParams(actionParams);
        }
    }

    /**
     * Runs "script-when-loaded" when present. If "form-when-loaded" names a form, that form must
     * validate, and its data is then passed to the script.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = ((topSection != null) ? topSection.valueForProperty("script-when-loaded") : null);
        if (scriptWhenLoaded != null) {
            String formId = ((topSection != null) ? topSection.valueForProperty("form-when-loaded") : null);
            if ((formId == null) || this.validateFormDataForIdentifier(formId)) {
                final HashMap<String, Object> formData = ((formId != null) ? this.getFormDataForIdentifier(formId) : null);
                final String script = scriptWhenLoaded;
                // Form data is read now but the script is queued through addOperation, so it sees
                // the form as it was at appear time.
                this.addOperation(new Runnable() {
                    public void run() {
                        performScript(script, formData);
                    }
                });
            }
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "-when-touched" properties; called only on a
     * single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = ((topSection != null) ? topSection.valueForProperty("action-when-touched") : null);
        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> arguments = actionParams.paramsForProperty("params");
            for (String key : arguments.keySet()) {
                actionParams.setValueForProperty(key, (String)arguments.get(key));
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenTouched, null, actionParams);
                }
            });
            this.performPostActionForParams(actionParams, null);
            this.performPostScriptForParams(actionParams);
        }
    }

    /**
     * Unlike the loaded script, this one runs at once instead of being queued.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = ((topSection != null) ? topSection.valueForProperty("script-when-touched") : null);
        if (scriptWhenTouched != null) {
            String formId = ((topSection != null) ? topSection.valueForProperty("form-when-touched") : null);
            if ((formId == null) || this.validateFormDataForIdentifier(formId)) {
                HashMap<String, Object> formData = ((formId != null) ? this.getFormDataForIdentifier(formId) : null);
                this.performScript(scriptWhenTouched, formData);
            }
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "-when-unloaded" properties; called from
     * didDisappear after the slave views are detached.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenUnloaded = ((topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null);
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> arguments = actionParams.paramsForProperty("params");
            for (String key : arguments.keySet()) {
                actionParams.setValueForProperty(key, (String)arguments.get(key));
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenUnloaded, null, actionParams);
                }
            });
            this.performPostActionForParams(actionParams, null);
            this.performPostScriptForParams(actionParams);
        }
    }

    /**
     * Runs "script-when-unloaded" at once, guarded by the optional "form-when-unloaded"
     * validation.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = ((topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null);
        if (scriptWhenUnloaded != null) {
            String formId = ((topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null);
            if ((formId == null) || this.validateFormDataForIdentifier(formId)) {
                HashMap<String, Object> formData = ((formId != null) ? this.getFormDataForIdentifier(formId) : null);
                this.performScript(scriptWhenUnloaded, formData);
            }
        }
    }

    /**
     * Releases the inherited state first, then unhooks and releases the child SBML view, so it no
     * longer calls back into this cell.
     */
    public void release() {
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * A form is valid only if both the inherited check and the SBML view accept it; the SBML view
     * is not asked once super rejects it.
     */
    public boolean validateFormDataForIdentifier(String formId) {
        if (! super.validateFormDataForIdentifier(formId)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(formId);
    }
}
