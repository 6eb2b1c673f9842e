/*
 * Shows the "empty" state of a showcase by hosting a scrolling SBML view whose page is chosen from
 * the display unit, its category and the owner's name. setDisplayUnit picks the page and loads it
 * with the merged environment and template variables. The lifecycle calls (appear, disappear,
 * resume, suspend, release) are passed on to that embedded view and bind or unbind its objects to
 * their owner views. Properties in the loaded page's top section set the actions and scripts that
 * fire on load, single tap and unload. Lookups of form data, object views and validation ask the
 * base class first and then the embedded view.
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
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseEmptyView extends ShowcaseBaseView {

    public ShowcaseEmptyView(Context context) {
        super(context);
    }

    public ShowcaseEmptyView(Context context, Rect frame) {
        super(context, frame);
    }

    private PapyrusSbmlScrollView mSbmlView;

    public ShowcaseEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,	defStyle);
    }

    /**
     * For each object on the loaded page that has a view and a non-empty owner, finds the owner
     * view by identifier through the topmost store view. The owner "self" instead means this
     * view's own owner. Objects whose owner cannot be found are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object: BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self"))
                    ownerView = getOwner();
                if (ownerView != null)
                    ownerView.attachSlaveView(objectView);
            }
        }
    }

    /**
     * Mirrors attachSlaveViews with the same owner resolution. It runs from didDisappear, so each
     * view attached on appearing is detached from the same owner.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object: BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self"))
                    ownerView = getOwner();
                if (ownerView != null)
                    ownerView.detachSlaveView(objectView);
            }
        }
    }

    /**
     * Objects are activated before their views are attached to owners. The load action and load
     * script are issued last, after the subview reload is scheduled and the status is updated.
     */
    @Override
    public void didAppear() {
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * The unload action and script are set up first, while the top section is still read from the
     * page. Only then are objects deactivated, detached from their owners and pending subview
     * reloads cancelled.
     */
    @Override
    public void didDisappear() {
        super.didDisappear();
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
        // Base class form data takes priority; the embedded page is asked only when the base
        // returns null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null)
            return formData;
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView view = super.getObjectViewForIdentifier(identifier);
        if (view != null)
            return view;
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    /**
     * Concatenates the results, with the base class's views first; a view found by both is not
     * deduplicated.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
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
     * Tries candidate page names in a fixed order and returns the first one the resource loader
     * can resolve. The order is: "<unit id>_empty.sbml" if the display unit has its own SBML;
     * "<category id>_empty.sbml" if the category has its own; "category_<base>_empty.sbml" only
     * when a category exists; then "showcase_<base>_empty.sbml". The base name is the owner's
     * alternate name if set, otherwise its name. For example, owner "sale" with no alternate name
     * and no category tries "showcase_sale_empty.sbml", and if that is absent returns
     * "showcase_default_empty.sbml" without checking that it exists.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName = null;
        String baseName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_empty.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_empty.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }
            sbmlName = String.format("category_%s_empty.sbml", baseName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }
        sbmlName = String.format("showcase_%s_empty.sbml", baseName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;
        return "showcase_default_empty.sbml";
    }

    /**
     * Same fallback order and owner-name rule as getSbmlNameForDisplayUnit, with ".js" names.
     * Whether a unit- or category-specific script is tried still depends on hasOwnSbml.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName = null;
        String baseName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_empty.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                scriptName = String.format("%s_empty.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    return scriptName;
            }
            scriptName = String.format("category_%s_empty.js", baseName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }
        scriptName = String.format("showcase_%s_empty.js", baseName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null)
            return scriptName;
        return "showcase_default_empty.js";
    }

    @Override
    public Size getSizeThatFits() {
        // The size is taken entirely from the embedded page, so it follows whatever page is
        // currently loaded.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public boolean handleBackPressed() {
        // The embedded page gets the first chance to consume a back press.
        if (mSbmlView.handleBackPressed())
            return true;
        return super.handleBackPressed();
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid once the embedded view holds a loaded page, whatever that page
        // shows.
        return (mSbmlView.getPage() != null);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // SBML View
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The delegate link is cleared again in release before the scroll view is released.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // The chosen name is never null because of the default fallback, but its path can be, and
        // then the base class supplies the script context.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null)
            return loadScriptContentsOfFile(scriptPath);
        return super.loadScriptContext();
    }

    /**
     * Reads "action-when-loaded" from the top section and does nothing if it is absent. Params
     * come from "params-when-loaded", and each entry of its nested "params" map is copied to the
     * top level as a string. For example, {params: {id: "42"}} makes id="42" readable directly.
     * The action fires through didFireAction after a delay of 10. The post action and post script
     * are issued immediately, before that delayed action runs.
     */
    protected void performActionWhenLoaded() {
        final String actionWhenLoaded;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null)
            actionWhenLoaded = topSection.valueForProperty("action-when-loaded");
        else
            actionWhenLoaded = null;
        if (actionWhenLoaded != null) {
            final PapyrusDataActionParams params;
            HashMap<String, Object> savedParams = topSection.paramsForProperty("params-when-loaded");
            params = new PapyrusDataActionParams(savedParams);
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String key: subParams.keySet()) {
                String value = (String) subParams.get(key);
                params.setValueForProperty(key, value);
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, driven by "action-when-touched" and
     * "params-when-touched"; touchesEnded calls it on a single tap.
     */
    protected void performActionWhenTouched() {
        final String actionWhenTouched;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null)
            actionWhenTouched = topSection.valueForProperty("action-when-touched");
        else
            actionWhenTouched = null;
        if (actionWhenTouched != null) {
            final PapyrusDataActionParams params;
            HashMap<String, Object> savedParams = topSection.paramsForProperty("params-when-touched");
            params = new PapyrusDataActionParams(savedParams);
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String key: subParams.keySet()) {
                String value = (String) subParams.get(key);
                params.setValueForProperty(key, value);
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, driven by "action-when-unloaded" and
     * "params-when-unloaded". It is called from didDisappear before the page's objects are
     * deactivated.
     */
    protected void performActionWhenUnloaded() {
        final String actionWhenUnloaded;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null)
            actionWhenUnloaded = topSection.valueForProperty("action-when-unloaded");
        else
            actionWhenUnloaded = null;
        if (actionWhenUnloaded != null) {
            final PapyrusDataActionParams params;
            HashMap<String, Object> savedParams = topSection.paramsForProperty("params-when-unloaded");
            params = new PapyrusDataActionParams(savedParams);
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String key: subParams.keySet()) {
                String value = (String) subParams.get(key);
                params.setValueForProperty(key, value);
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs "script-when-loaded" through the operation queue. If "form-when-loaded" names a form,
     * that form must validate or the script is dropped. Its data is gathered now, when the
     * operation is queued, not when the script later runs; with no form the script receives null
     * form data.
     */
    protected void performScriptWhenLoaded() {
        final String scriptWhenLoaded;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null)
            scriptWhenLoaded = topSection.valueForProperty("script-when-loaded");
        else
            scriptWhenLoaded = null;
        if (scriptWhenLoaded != null) {
            final String formWhenLoaded;
            if (topSection != null)
                formWhenLoaded = topSection.valueForProperty("form-when-loaded");
            else
                formWhenLoaded = null;
            if (formWhenLoaded != null) {
                if (validateFormDataForIdentifier(formWhenLoaded) == false)
                    return;
            }
            final HashMap<String, Object> formData;
            if (formWhenLoaded != null)
                formData = getFormDataForIdentifier(formWhenLoaded);
            else
                formData = null;
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenLoaded, formData);
                }
            });
        }
    }

    /**
     * Same flow as performScriptWhenLoaded, using "script-when-touched" and "form-when-touched";
     * it runs on a single tap after the touch action is set up.
     */
    protected void performScriptWhenTouched() {
        final String scriptWhenTouched;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null)
            scriptWhenTouched = topSection.valueForProperty("script-when-touched");
        else
            scriptWhenTouched = null;
        if (scriptWhenTouched != null) {
            final String formWhenTouched;
            if (topSection != null)
                formWhenTouched = topSection.valueForProperty("form-when-touched");
            else
                formWhenTouched = null;
            if (formWhenTouched != null) {
                if (validateFormDataForIdentifier(formWhenTouched) == false)
                    return;
            }
            final HashMap<String, Object> formData;
            if (formWhenTouched != null)
                formData = getFormDataForIdentifier(formWhenTouched);
            else
                formData = null;
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenTouched, formData);
                }
            });
        }
    }

    /**
     * Same flow as performScriptWhenLoaded, using "script-when-unloaded" and "form-when-unloaded";
     * the form data reflects the page just before its objects are deactivated.
     */
    protected void performScriptWhenUnloaded() {
        final String scriptWhenUnloaded;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null)
            scriptWhenUnloaded = topSection.valueForProperty("script-when-unloaded");
        else
            scriptWhenUnloaded = null;
        if (scriptWhenUnloaded != null) {
            final String formWhenUnloaded;
            if (topSection != null)
                formWhenUnloaded = topSection.valueForProperty("form-when-unloaded");
            else
                formWhenUnloaded = null;
            if (formWhenUnloaded != null) {
                if (validateFormDataForIdentifier(formWhenUnloaded) == false)
                    return;
            }
            final HashMap<String, Object> formData;
            if (formWhenUnloaded != null)
                formData = getFormDataForIdentifier(formWhenUnloaded);
            else
                formData = null;
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenUnloaded, formData);
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The base class handles the new unit first. The environment and template variables built
        // afterwards include the owner's display-unit entries whenever getDisplayUnit returns a
        // unit.
        super.setDisplayUnit(displayUnit, catalog);
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap fires the touch action and script, while the base class sees every
        // touch end.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // The base status update runs before the embedded page's objects are refreshed.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both checks must pass, and the embedded page is not asked once the base class rejects
        // the form.
        if (super.validateFormDataForIdentifier(identifier) == false)
            return false;
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
