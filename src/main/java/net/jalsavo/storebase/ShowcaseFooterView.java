/*
 * Hosts a footer whose layout comes from an SBML resource inside a showcase view. setDisplayUnit
 * picks the best-matching footer file and loads it into a single PapyrusSbmlView child, which
 * initSubviews creates. Appear, disappear, resume and suspend are forwarded to that child's
 * objects, and lookups for objects, groups, owners and form data ask the base view first and then
 * the SBML content. The SBML top section may name actions and scripts to run when the footer
 * loads, is touched or unloads, each with its own params or form. Objects that name an owner are
 * attached to that owner as slave views on appear and detached on disappear.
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
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseFooterView extends ShowcaseBaseView {
    /**
     * The only child view and the holder of the loaded SBML content. It is created in initSubviews
     * and most other methods use it without a null check, so they must not run before
     * initSubviews.
     */
    private PapyrusSbmlView mSbmlView;
    
    public ShowcaseFooterView(Context context) {
        super(context);
    }

    public ShowcaseFooterView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Handles each SBML object that has a view and a non-empty owner name. The owner is looked up
     * through the topmost store view, so it can live anywhere in the store hierarchy, and the
     * object's view is attached to it as a slave. Objects whose owner cannot be found are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView delegee = getTopmostStoreView();
        for (PapyrusObject object: BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                if (object.getOwner().length() > 0) {
                    PapyrusObjectView ownerView = delegee.getObjectViewForIdentifier(object.getOwner());
                    // The owner name "self" means this footer's own owner, and it replaces
                    // whatever the identifier lookup returned.
                    if (object.getOwner().equals("self")) {
                        ownerView = getOwner();
                    }
                    if (ownerView != null)
                        ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Mirrors attachSlaveViews with the same owner resolution, including "self", so each slave
     * attached on appear is detached from the same owner on disappear.
     */
    protected void detachSlaveViews() {
        StoreBaseView delegee = getTopmostStoreView();
        for (PapyrusObject object: BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                if (object.getOwner().length() > 0) {
                    PapyrusObjectView ownerView = delegee.getObjectViewForIdentifier(object.getOwner());
                    if (object.getOwner().equals("self")) {
                        ownerView = getOwner();
                    }
                    if (ownerView != null)
                        ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated before their views are attached to owners. The load action and
        // load script run last, after the status update.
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
        // The unload action and script are launched first, while the SBML objects are still active
        // and attached. Deactivation, detachment and cancelling the pending subview reload come
        // after them.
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
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // Form data from the base view wins, and the SBML content is asked only when the base
        // returns null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null)
            return formData;
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Same precedence as form data: a view found by the base class shadows one with the same
        // identifier in the SBML content.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null)
            return objectView;
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Unlike the single lookups, both sources are merged here. The SBML content's views are
        // appended to the list from the base class, so base views come first.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        // Combines base and SBML results in the same way as getObjectViewsForGroup.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Only the SBML content's objects are reported, and nothing comes from the base class.
        return mSbmlView.getObjects();
    }

    /**
     * Tries footer layout names from most to least specific and returns the first one the resource
     * loader resolves to a path. The order is the display unit's own file (only if it hasOwnSbml),
     * the category's own file (same condition), a category file named after the owner, a showcase
     * file named after the owner, and then a default that is returned without checking. Example:
     * an owner named news with no alternate name and no category, and a unit without its own SBML,
     * checks showcase_news_footer.sbml and falls back to showcase_default_footer.sbml.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String ownerName;
        // When an alternate name is set, it replaces the owner's name in the category_ and
        // showcase_ file names.
        if (getOwner().getAlternateName() != null) {
            ownerName = getOwner().getAlternateName();
        } else
            ownerName = getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String footerSbmlName = String.format("%s_footer.sbml", displayUnit.getIdentifier());
            String footerSbmlPath = resourceLoader.getResourcePathWithName(footerSbmlName);
            if (footerSbmlPath != null) {
                return footerSbmlName;
            }
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                String footerSbmlName = String.format("%s_footer.sbml", category.getIdentifier());
                String footerSbmlPath = resourceLoader.getResourcePathWithName(footerSbmlName);
                if (footerSbmlPath != null) {
                    return footerSbmlName;
                }
            }
            // This is tried whenever a category exists, even if the category has no SBML of its
            // own.
            String footerSbmlName = String.format("category_%s_footer.sbml", ownerName);
            String footerSbmlPath = resourceLoader.getResourcePathWithName(footerSbmlName);
            if (footerSbmlPath != null) {
                return footerSbmlName;
            }
        }
        String footerSbmlName = String.format("showcase_%s_footer.sbml", ownerName);
        String footerSbmlPath = resourceLoader.getResourcePathWithName(footerSbmlName);
        if (footerSbmlPath != null) {
            return footerSbmlName;
        }
        return "showcase_default_footer.sbml";
    }
    
    /**
     * Uses the same search order as getSbmlNameForDisplayUnit but for .js files. The per-unit and
     * per-category candidates are still gated by hasOwnSbml, and the default name is returned
     * unchecked.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String ownerName;
        if (getOwner().getAlternateName() != null) {
            ownerName = getOwner().getAlternateName();
        } else
            ownerName = getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String footerScriptName = String.format("%s_footer.js", displayUnit.getIdentifier());
            String footerScriptPath = resourceLoader.getResourcePathWithName(footerScriptName);
            if (footerScriptPath != null) {
                return footerScriptName;
            }
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                String footerScriptName = String.format("%s_footer.js", category.getIdentifier());
                String footerScriptPath = resourceLoader.getResourcePathWithName(footerScriptName);
                if (footerScriptPath != null) {
                    return footerScriptName;
                }
            }
            String footerScriptName = String.format("category_%s_footer.js", ownerName);
            String footerScriptPath = resourceLoader.getResourcePathWithName(footerScriptName);
            if (footerScriptPath != null) {
                return footerScriptName;
            }
        }
        String footerScriptName = String.format("showcase_%s_footer.js", ownerName);
        String footerScriptPath = resourceLoader.getResourcePathWithName(footerScriptName);
        if (footerScriptPath != null) {
            return footerScriptName;
        }
        return "showcase_default_footer.js";
    }

    @Override
    public Size getSizeThatFits() {
        return mSbmlView.getSizeThatFits();
    }
    
    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        // Exposes the owner's cell count to the SBML template as a decimal string; for example, 12
        // cells becomes 12.
        templateVariables.put("CELL_COUNT", String.valueOf(getOwner().getNumberOfCells()));
        return templateVariables;
    }
    
    @Override
    public boolean handleBackPressed() {
        // The SBML content gets first chance at the back press, and the base class handles it only
        // if the content declines.
        if (mSbmlView.handleBackPressed())
            return true;
        return super.handleBackPressed();
    }
    
    @Override
    public boolean hasValidContents() {
        // Contents count as valid only while the SBML view holds a page.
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
        // The SBML view starts at this view's bounds and gets this footer as its delegate. It is
        // added as a transparent child over the footer's own transparent background.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // The resolved name may be the unchecked default, so its path is looked up again here. If
        // no file resolves, the base class supplies the script context.
        String scriptNameForDisplayUnit = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptFilePath = getResourceLoader().getResourcePathWithName(scriptNameForDisplayUnit);
        if (scriptFilePath != null) {
            return loadScriptContentsOfFile(scriptFilePath);
        } else {
            return super.loadScriptContext();
        }
    }
    
    /**
     * Does something only if the top section names an action-when-loaded. It builds params from
     * params-when-loaded and copies each entry of their nested params map onto them as a string
     * property. It then schedules didFireAction through BaseKit.performBlockAfterDelay with a
     * delay of 10. The post action and post script for the same params are called directly, not
     * inside the deferred block.
     */
    protected void performActionWhenLoaded() {
        final ShowcaseFooterView context = this;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenLoaded = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;
        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String key: extraParams.keySet()) {
                params.setValueForProperty(key, (String)extraParams.get(key));
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    // context is this footer, captured as a final local for the anonymous
                    // Runnable.
                    context.didFireAction(actionWhenLoaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
            return;
        }
    }
    
    /**
     * Same flow as performActionWhenLoaded, driven by action-when-touched and params-when-touched.
     * touchesEnded calls it on a single tap.
     */
    protected void performActionWhenTouched() {
        final ShowcaseFooterView context = this;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String key: extraParams.keySet()) {
                params.setValueForProperty(key, (String)extraParams.get(key));
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    context.didFireAction(actionWhenTouched, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
            return;
        }
    }

    /**
     * Same flow as performActionWhenLoaded, with action-when-unloaded and params-when-unloaded.
     * didDisappear calls it before the SBML objects are deactivated.
     */
    protected void performActionWhenUnloaded() {
        final ShowcaseFooterView context = this;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String key: extraParams.keySet()) {
                params.setValueForProperty(key, (String)extraParams.get(key));
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    context.didFireAction(actionWhenUnloaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
            return;
        }
    }
    
    /**
     * Queues script-when-loaded through addOperation. If form-when-loaded names a form, that form
     * must pass validateFormDataForIdentifier or the script is skipped. Its data is read when the
     * operation is queued, not when the script runs, and without a form the script receives null
     * data.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenLoaded = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                final HashMap<String, Object> formData = formWhenLoaded != null ? getFormDataForIdentifier(formWhenLoaded) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenLoaded, formData);
                    }
                });
            }
        }
    }
    
    /**
     * Touch counterpart of performScriptWhenLoaded, using script-when-touched and
     * form-when-touched.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenTouched = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
        if (scriptWhenTouched != null) {
            String formWhenTouched = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                final HashMap<String, Object> formData = formWhenTouched != null ? getFormDataForIdentifier(formWhenTouched) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenTouched, formData);
                    }
                });
            }
        }
    }

    /**
     * Unload counterpart of performScriptWhenLoaded, using script-when-unloaded and
     * form-when-unloaded.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenUnloaded = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                final HashMap<String, Object> formData = formWhenUnloaded != null ? getFormDataForIdentifier(formWhenUnloaded) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenUnloaded, formData);
                    }
                });
            }
        }
    }
    
    @Override
    public void release() {
        super.release();
        // The delegate link is cut before the SBML view is released, so the view no longer refers
        // back to this footer.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
    
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        // The base class takes the unit first. The footer layout is then reloaded for it, with the
        // environment and the template variables that include CELL_COUNT.
        super.setDisplayUnit(displayUnit, storeCatalog);
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }
    
    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap fires the touch action and script, with the action first. The event
        // always reaches the base class afterwards.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }
    
    @Override
    public void updateStatus() {
        super.updateStatus();
        // The SBML objects are refreshed after the base status update.
        mSbmlView.updateObjects();
    }
    
    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both the base view and the SBML content must accept the form, and the SBML content is
        // not asked once the base rejects it.
        if (!super.validateFormDataForIdentifier(identifier))
            return false;
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
