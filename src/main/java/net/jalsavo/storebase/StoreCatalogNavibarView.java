/*
 * Shows a store catalog's navigation bar by loading an SBML layout into an embedded
 * PapyrusSbmlView. Each setCatalog or setCategory overload wraps the catalog identifier and one
 * display unit's data into a new display unit and records the subcatalog and category. Unless
 * updating is suppressed, it then picks a layout file through a fallback chain and loads it with
 * environment and template variables built from those fields. didAppear activates the layout's
 * objects, attaches owned objects to their masters and fires the loaded action and script, and
 * didDisappear fires the unloaded ones and undoes the rest. Lookups, validation, back presses and
 * lifecycle calls combine or forward to the embedded view.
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
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreCatalogNavibarView extends StoreNavibarBaseView
{
    /**
     * Created in initSubviews. Most methods here use it without a null check, so initSubviews must
     * have run before any setter, lifecycle or lookup call.
     */
    protected PapyrusSbmlView mSbmlView;
    /**
     * Subcatalog from the last setter call, or null when none was given. It selects the
     * per-subcatalog file names and adds SUBCATALOG to the environment and template variables.
     */
    private String mSubcatalog;
    /**
     * Category from the last setCategory call; setCatalog resets it to null. When set, file lookup
     * tries category-specific names before catalog names.
     */
    private DisplayUnit mCategory;
    /**
     * When true, the setters still replace the display unit and fields but skip loading a layout
     * file.
     */
    private boolean mAvoidsUpdating;

    public StoreCatalogNavibarView(Context context)
    {
        super(context);
    }
    public StoreCatalogNavibarView(Context context, Rect bounds)
    {
        super(context, bounds);
    }
    public StoreCatalogNavibarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public StoreCatalogNavibarView(Context context, AttributeSet attrs, int styleAttrs)
    {
        super(context, attrs, styleAttrs);
    }

    /**
     * The data dict comes from the catalog's "__MAIN__" display unit, or is an empty map when that
     * unit is missing. The fields are assigned before getSbmlNameForDisplayUnit runs because that
     * method, getEnvironment and getTemplateVariables all read mCategory and mSubcatalog.
     */
    public void setCatalog(StoreCatalog catalog)
    {
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, null, null);
        HashMap<String, Object> dataDict = (auxiliary != null) ? auxiliary.getDataDict() : new HashMap<String, Object>();

        // All four setters build the same kind of unit from the catalog identifier, so only its
        // data dict depends on the category or subcatalog.
        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);
        super.setDisplayUnit(displayUnit, catalog);
        mSubcatalog = null;
        mCategory = null;

        if (!mAvoidsUpdating) {
            String fileName = getSbmlNameForDisplayUnit(displayUnit);
            mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
        }
    }

    /**
     * A non-null category is returned unchanged by getAuxiliaryForCategoryOfCatalog, so its own
     * data dict fills the unit. A null category falls back to the "__MAIN__" unit.
     */
    public void setCategory(DisplayUnit category, StoreCatalog catalog)
    {
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, null, category);
        HashMap<String, Object> dataDict = (auxiliary != null) ? auxiliary.getDataDict() : new HashMap<String, Object>();

        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);
        super.setDisplayUnit(displayUnit, catalog);
        mSubcatalog = null;
        mCategory = category;

        if (!mAvoidsUpdating) {
            String fileName = getSbmlNameForDisplayUnit(displayUnit);
            mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
        }
    }

    /**
     * Data comes from the subcatalog's display unit. With a null subcatalog this behaves like
     * setCatalog(catalog).
     */
    public void setCatalog(StoreCatalog catalog, String subcatalog)
    {
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, null);
        HashMap<String, Object> dataDict = (auxiliary != null) ? auxiliary.getDataDict() : new HashMap<String, Object>();

        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);
        super.setDisplayUnit(displayUnit, catalog);
        mSubcatalog = subcatalog;
        mCategory = null;

        if (!mAvoidsUpdating) {
            String fileName = getSbmlNameForDisplayUnit(displayUnit);
            mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
        }
    }

    /**
     * The category's data takes precedence over the subcatalog's. The subcatalog is still stored,
     * so the file names and variables reflect both.
     */
    public void setCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog)
    {
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, category);
        HashMap<String, Object> dataDict = (auxiliary != null) ? auxiliary.getDataDict() : new HashMap<String, Object>();

        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);
        super.setDisplayUnit(displayUnit, catalog);
        mSubcatalog = subcatalog;
        mCategory = category;

        if (!mAvoidsUpdating) {
            String fileName = getSbmlNameForDisplayUnit(displayUnit);
            mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
        }
    }

    /**
     * For each layout object that has a view and a non-empty owner, looks up the owner by
     * identifier from the topmost store view, so a master can live anywhere in that hierarchy.
     * Objects whose master is not found are skipped. getOwner() is dereferenced directly, so it
     * must not be null.
     */
    protected void attachSlaveViews()
    {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterObjectView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (masterObjectView != null) {
                    masterObjectView.attachSlaveView(objectView);
                }
            }
        }
    }

    public boolean avoidsUpdating()
    {
        return mAvoidsUpdating;
    }

    /**
     * Mirrors attachSlaveViews with the same owner lookup, so each slave is detached from the
     * master it was attached to, provided the identifiers still resolve the same way.
     */
    protected void detachSlaveViews()
    {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterObjectView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (masterObjectView != null) {
                    masterObjectView.detachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * The fixed order is: activate objects, attach slaves, schedule a subview reload, refresh
     * status, then start the loaded action and script.
     */
    @Override
    public void didAppear()
    {
        super.didAppear();

        mSbmlView.activateObjects();
        attachSlaveViews();

        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear()
    {
        // Runs the unloaded action and script, then reverses didAppear: deactivate, detach, then
        // stop any scheduled subview reload.
        super.didDisappear();

        // Both are only started here. The action runs from a 10 ms delayed block and the script
        // through addOperation, so they may execute after the objects below are deactivated and
        // detached.
        performActionWhenUnloaded();
        performScriptWhenUnloaded();

        mSbmlView.deactivateObjects();
        detachSlaveViews();

        cancelReloadingSubviews();
    }

    @Override
    public void didResume()
    {
        super.didResume();
        // Layout objects are resumed after the superclass has resumed.
        mSbmlView.resumeObjects();
    }

    @Override
    public void didSuspend()
    {
        super.didSuspend();
        // Layout objects are suspended after the superclass has been suspended.
        mSbmlView.suspendObjects();
    }

    @Override
    public void discardCaches()
    {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    /**
     * Returns a non-null category as is. Otherwise it returns the catalog's unit for the
     * subcatalog, or for "__MAIN__" when the subcatalog is null. For example, a null category with
     * subcatalog "sale" gives getDisplayUnitForSubcatalog("sale"). The result can be null, and
     * every caller checks for that.
     */
    protected DisplayUnit getAuxiliaryForCategoryOfCatalog(StoreCatalog catalog, String subcatalog, DisplayUnit category)
    {
        if (category == null) {
            category = null;
        }
        if (category == null) {
            if (subcatalog != null) {
                category = catalog.getDisplayUnitForSubcatalog(subcatalog);
            }
            else {
                category = catalog.getDisplayUnitForSubcatalog("__MAIN__");
            }
        }
        return category;
    }

    @Override
    public HashMap<String, String> getEnvironment()
    {
        // Adds keys to the map returned by super. SUBCATALOG and CATEGORY are present only while
        // those fields are non-null.
        HashMap<String, String> environment = super.getEnvironment();
        if (mSubcatalog != null) {
            environment.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            environment.put("CATEGORY", mCategory.getIdentifier());
        }
        return environment;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        // The superclass result wins, and the embedded layout is consulted only when super returns
        // null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) return formData;
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        // Same precedence as form data: the superclass first, then the layout.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) return objectView;
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupIdentifier)
    {
        // The lists are concatenated into super's returned list, with the superclass views first.
        // Duplicates are kept.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupIdentifier);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupIdentifier));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier)
    {
        // Like the group lookup: the superclass views come first, followed by the layout's views
        // for the same owner.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerIdentifier);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerIdentifier));
        return objectViews;
    }

    /**
     * Returns the first existing resource in a fallback chain. For category "c1" with its own SBML
     * and subcatalog "sale", it tries "c1_navibar.sbml", "category_sale_navibar.sbml",
     * "category_navibar.sbml" and "catalog_sale_navibar.sbml", in that order. The last name,
     * "catalog_navibar.sbml", is returned without checking that it exists.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader loader = getResourceLoader();

        if (mCategory != null) {
            String fileName;
            if (mCategory.hasOwnSbml()) {
                fileName = String.format("%s_navibar.sbml", mCategory.getIdentifier());
                if (loader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            if (mSubcatalog != null) {
                fileName = String.format("category_%s_navibar.sbml", mSubcatalog);
                if (loader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            if (loader.getResourcePathWithName("category_navibar.sbml") != null) {
                return "category_navibar.sbml";
            }
        }

        if (mSubcatalog != null) {
            String fileName = String.format("catalog_%s_navibar.sbml", mSubcatalog);
            if (loader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        return "catalog_navibar.sbml";
    }

    /**
     * Same chain as getSbmlNameForDisplayUnit with ".js" names. The category-specific step is
     * still gated by hasOwnSbml. The final "catalog_navibar.js" is returned unchecked, and
     * loadScriptContext then checks whether it exists.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader loader = getResourceLoader();

        if (mCategory != null) {
            String fileName;
            if (mCategory.hasOwnSbml()) {
                fileName = String.format("%s_navibar.js", mCategory.getIdentifier());
                if (loader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            if (mSubcatalog != null) {
                fileName = String.format("category_%s_navibar.js", mSubcatalog);
                if (loader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            if (loader.getResourcePathWithName("category_navibar.js") != null) {
                return "category_navibar.js";
            }
        }

        if (mSubcatalog != null) {
            String fileName = String.format("catalog_%s_navibar.js", mSubcatalog);
            if (loader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        return "catalog_navibar.js";
    }

    @Override
    public Size getSizeThatFits()
    {
        // The bar's fitting size is exactly the layout's fitting size.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public HashMap<String, String> getTemplateVariables()
    {
        HashMap<String, String> variables = super.getTemplateVariables();

        // Uses the same lookup as the setters, so the variables match the data dict the current
        // display unit was built from.
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(getCatalog(), mSubcatalog, mCategory);
        if (auxiliary != null) {
            variables.putAll(BKHashMap.toVariables(auxiliary.getDataDict()));
        }
        if (mSubcatalog != null) {
            // SUBCATALOG and CATEGORY are put after the data dict, so they override keys of the
            // same name from it.
            variables.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            variables.put("CATEGORY", mCategory.getIdentifier());
        }
        return variables;
    }

    @Override
    public boolean handleBackPressed()
    {
        // The embedded layout gets the first chance to consume a back press.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();
        // The background is transparent so that whatever lies behind the bar shows through.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews()
    {
        super.initSubviews();

        // The layout is sized to this view's bounds. Its delegate is this view, which release
        // clears later.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and flexible height
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);

    }

    @Override
    protected BKScriptContext loadScriptContext()
    {
        DisplayUnit displayUnit = getDisplayUnit();
        String scriptName = getScriptNameForDisplayUnit(displayUnit);
        PapyrusResourceLoader loader = getResourceLoader();
        // A resolved path loads that file's script. When no resource matches, including the
        // unchecked final fallback name, the superclass context is used.
        String scriptFilePath = loader.getResourcePathWithName(scriptName);
        if (scriptFilePath != null) {
            return loadScriptContentsOfFile(scriptFilePath);
        }
        else {
            return super.loadScriptContext();
        }
    }

    /**
     * Does nothing unless the layout's top section defines "action-when-loaded". Its params come
     * from "params-when-loaded".
     */
    protected void performActionWhenLoaded()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();

        final String actionName;
        if (topSection != null) {
            actionName = topSection.valueForProperty("action-when-loaded");
        }
        else {
            actionName = null;
        }

        if (actionName != null) {
            final HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-loaded");

            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            // Entries under the nested "params" key are copied to the top level of the params.
            // Each value is cast to String, so a non-string value would throw ClassCastException.
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String key : subParams.keySet()) {
                String value = (String)subParams.get(key);
                params.setValueForProperty(key, value);
            }

            // The action fires after a 10 ms delay, but the post action and post script below are
            // called immediately, so they start before the action itself.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same sequence as performActionWhenLoaded, read from "action-when-touched" and
     * "params-when-touched". touchesEnded calls it on a single tap.
     */
    protected void performActionWhenTouched()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionName;
        if (topSection != null) {
            actionName = topSection.valueForProperty("action-when-touched");
        }
        else {
            actionName = null;
        }

        if (actionName != null) {
            final HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-touched");

            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String key : subParams.keySet()) {
                String value = (String)subParams.get(key);
                params.setValueForProperty(key, value);
            }

            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same sequence as performActionWhenLoaded, read from the "-when-unloaded" properties.
     * didDisappear calls it.
     */
    protected void performActionWhenUnloaded()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionName;
        if (topSection != null) {
            actionName = topSection.valueForProperty("action-when-unloaded");
        }
        else {
            actionName = null;
        }

        if (actionName != null) {
            final HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-unloaded");

            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String key : subParams.keySet()) {
                String value = (String)subParams.get(key);
                params.setValueForProperty(key, value);
            }

            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs "script-when-loaded" if present. When "form-when-loaded" names a form, the script is
     * queued only if that form validates, and it is silently skipped otherwise. The form data is
     * read now, before queuing, so the script gets the values at load time. Without a form it gets
     * null.
     */
    protected void performScriptWhenLoaded()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-loaded");
        }
        else {
            script = null;
        }

        if (script != null) {
            final String formId;
            if (topSection != null) {
                formId = topSection.valueForProperty("form-when-loaded");
            }
            else {
                formId = null;
            }

            if (formId == null || validateFormDataForIdentifier(formId)) {
                final HashMap<String, Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                });
            }
        }
    }

    /**
     * Same pattern as performScriptWhenLoaded with the "-when-touched" properties. The form data
     * is captured at the moment of the tap.
     */
    protected void performScriptWhenTouched()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-touched");
        }
        else {
            script = null;
        }

        if (script != null) {
            final String formId;
            if (topSection != null) {
                formId = topSection.valueForProperty("form-when-touched");
            }
            else {
                formId = null;
            }

            if (formId == null || validateFormDataForIdentifier(formId)) {
                final HashMap<String, Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                });
            }
        }
    }

    /**
     * Same pattern with the "-when-unloaded" properties. Because the script is queued, it can run
     * after didDisappear has deactivated the layout.
     */
    protected void performScriptWhenUnloaded()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-unloaded");
        }
        else {
            script = null;
        }

        if (script != null) {
            final String formId;
            if (topSection != null) {
                formId = topSection.valueForProperty("form-when-unloaded");
            }
            else {
                formId = null;
            }

            if (formId == null || validateFormDataForIdentifier(formId)) {
                final HashMap<String, Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                });
            }
        }
    }

    @Override
    public void release()
    {
        super.release();
        // The delegate is cleared before the layout is released, so the layout no longer calls
        // back into this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    public void setAvoidsUpdating(boolean avoidsUpdating)
    {
        // Affects only later setter calls. Clearing the flag does not reload anything by itself.
        mAvoidsUpdating = avoidsUpdating;
    }

    @Override
    public void setTouchResponder(BKTouchResponder touchResponder)
    {
        // The responder goes to the embedded layout only, because super is not called here.
        mSbmlView.setTouchResponder(touchResponder);
    }

    @Override
    public void touchesEnded(MotionEvent event)
    {
        // Only a single tap fires the touched action and script, and these run before the
        // superclass handles the event. Other gestures go straight to super.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus()
    {
        super.updateStatus();
        // Layout objects are refreshed after the superclass state. didAppear relies on this path.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier)
    {
        // A form is valid only when both the superclass and the layout accept it. The layout is
        // not asked once the superclass rejects the form.
        if (!super.validateFormDataForIdentifier(identifier)) return false;
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
