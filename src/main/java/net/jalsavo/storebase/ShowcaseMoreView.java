/*
 * Shows a catalog "more" cell whose layout comes from an SBML file chosen by type, catalog
 * category and owner name. One embedded PapyrusSbmlView draws it and receives this view's appear,
 * disappear, resume, suspend, cache, release and status calls. setType binds a catalog display
 * unit built here, loads the layout and records the type that loadScriptContext later uses. On
 * didAppear and on a single tap, the layout's top section may name an action and a script. The
 * action is fired after a short delay, and the script is queued as an operation, optionally with
 * validated form data.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

//##################################################################################################

public class ShowcaseMoreView extends ShowcaseBaseView {

    /**
     * Created in initSubviews and dereferenced without a null check by most methods here, so
     * initSubviews must have run first.
     */
    private PapyrusSbmlView mSbmlView;

    /**
     * Set by setType after the layout loads; loadScriptContext builds the script file name from
     * it.
     */
    protected String mType;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    public ShowcaseMoreView(Context context) {
        super(context);
    }

    public ShowcaseMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShowcaseMoreView(Context context, Rect frame) {
        super(context, frame);
    }

    //==============================================================================================
    // Public
    //==============================================================================================

    public void didAppear () {
        super.didAppear();

        // The layout's objects are activated before the status update, and before the load action
        // and load script read its top section.
        mSbmlView.activateObjects();

        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();

        // Closes the profiling span begun in setType.
        if (BaseKit.usesProfile()) {
            finishProfile();
        }
    }

    public void didDisappear () {
        super.didDisappear();

        mSbmlView.deactivateObjects();
    }

    public void didResume () {
        super.didResume();

        mSbmlView.resumeObjects();
    }

    public void didSuspend () {
        super.didSuspend();

        mSbmlView.suspendObjects();
    }

    public void discardCaches () {
        super.discardCaches();

        mSbmlView.discardCaches();
    }

    /**
     * The size comes entirely from the loaded layout; this view adds nothing around it.
     */
    public Size getSizeThatFits () {

        return mSbmlView.getSizeThatFits();
    }

    public void release() {
        super.release();

        mSbmlView.release();
    }

    public void setType (String type, StoreCatalog catalog) {

        // Binds a unit built from fixed strings, the catalog identifier and an empty data map
        // instead of a stored item; catalog must not be null.
        super.setDisplayUnit(new DisplayUnit("__CATALOG__", "more", catalog.getIdentifier(), new HashMap<String, Object>()), catalog);

        // Profiling starts before the layout loads and is finished in didAppear, so the span
        // covers loading through first display.
        if (BaseKit.usesProfile()) {
            startProfile();
        }

        String sbmlName = getSbmlNameForType(type);

        // The name lookup calls getOwner and reads its name and category, so an owner must be
        // available before this call.
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());

        mType = type;
    }

    public void touchesEnded (MotionEvent e) {

        // Only a single tap fires the touch action and script. Any other touch ending just passes
        // on to the superclass, which runs last in every case.
        if (isSingleTapUp(e)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(e);
    }

    public void updateStatus () {
        super.updateStatus();

        mSbmlView.updateObjects();
    }

    //==============================================================================================
    // Protected
    //==============================================================================================

    protected String getSbmlNameForType(String type) {
        // Returns the first name the resource loader can find, trying from most to least specific.
        // The order is the category's own file when it has one, then a category file keyed by the
        // owner's alternate name or name, then a showcase file with that name. Example: category
        // c1 with its own SBML, owner named shop and no alternate name, type more. This tries
        // c1_more.sbml, category_shop_more.sbml and showcase_shop_more.sbml, then returns
        // showcase_default_more.sbml without checking that it exists.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName;
        String alternateName = null;

        // The alternate name wins when set; otherwise the plain name fills the category and
        // showcase patterns.
        if (getOwner().getAlternateName() != null)
            alternateName = getOwner().getAlternateName();
        else
            alternateName = getOwner().getName();

        DisplayUnit category = getOwner().getCategory();

        // Without a category, both category patterns are skipped and the lookup starts at the
        // showcase name.
        if (category != null) {
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_%s.sbml", category.getIdentifier(), type);

                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            sbmlName = String.format("category_%s_%s.sbml", alternateName, type);

            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        sbmlName = String.format("showcase_%s_%s.sbml", alternateName, type);

        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        return String.format("showcase_default_%s.sbml", type);
    }

    protected String getScriptNameForType(String type) {
        // Uses the same lookup order as getSbmlNameForType, with .js instead of .sbml. The final
        // default name is again returned unchecked, and loadScriptContext handles that by testing
        // the path.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName;
        String alternateName = null;

        if (getOwner().getAlternateName() != null)
            alternateName = getOwner().getAlternateName();
        else
            alternateName = getOwner().getName();

        DisplayUnit category = getOwner().getCategory();

        if (category != null) {
            if (category.hasOwnSbml()) {
                scriptName = String.format("%s_%s.js", category.getIdentifier(), type);

                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            scriptName = String.format("category_%s_%s.js", alternateName, type);

            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        scriptName = String.format("showcase_%s_%s.js", alternateName, type);

        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        return String.format("showcase_default_%s.js", type);
    }

    protected void initAttributes () {
        super.initAttributes();

        // 0 is a fully transparent color, so whatever lies behind this view shows through.
        setBackgroundColor(0);
    }

    protected void initSubviews () {
        super.initSubviews();

        // Sized to this view's bounds and given this view as delegate, so the layout's callbacks
        // come back here.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(0);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    protected BKScriptContext loadScriptContext () {
        // Uses the type stored by setType. When no script resource exists for the resolved name,
        // the superclass's script context is used instead.
        String scriptFileName = getScriptNameForType(mType);
        String filePath = getResourceLoader().getResourcePathWithName(scriptFileName);

        if (filePath != null) {
            return loadScriptContentsOfFile(filePath);
        } else {
            return super.loadScriptContext();
        }
    }

    protected void performActionWhenLoaded () {
        // Nothing fires unless the top section names an "action-when-loaded"; a missing top
        // section counts as no action.
        PapyrusTopSection rootSection = mSbmlView.getTopSection();
        String name = (rootSection != null ? rootSection.valueForProperty("action-when-loaded") : null);

        if (name != null) {
            HashMap<String, Object> paramsMap = rootSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            HashMap<String, Object> defaultParamsMap = params.paramsForProperty("params");

            // Entries of the nested "params" map are copied onto the action params as top-level
            // values; each value must be a String or the cast throws.
            for (String key : defaultParamsMap.keySet()) {
                params.setValueForProperty(key, (String) defaultParamsMap.get(key));
            }

            final String actionWhenLoaded = name;

            // The action itself runs after a delay of 10 through BaseKit. The post action and post
            // script below are invoked right away, before it fires.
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

    protected void performActionWhenTouched () {
        // Same steps as the load action, keyed by "action-when-touched" and "params-when-touched".
        PapyrusTopSection rootSection = mSbmlView.getTopSection();
        String name = (rootSection != null ? rootSection.valueForProperty("action-when-touched") : null);

        if (name != null) {
            HashMap<String, Object> paramsMap = rootSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            HashMap<String, Object> defaultParamsMap = params.paramsForProperty("params");

            for (String key : defaultParamsMap.keySet()) {
                params.setValueForProperty(key, (String) defaultParamsMap.get(key));
            }

            final String actionWhenTouched = name;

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

    protected void performActionWhenUnloaded () {
        // Same steps again, for "action-when-unloaded" and "params-when-unloaded".
        PapyrusTopSection rootSection = mSbmlView.getTopSection();
        String name = (rootSection != null ? rootSection.valueForProperty("action-when-unloaded") : null);

        if (name != null) {
            HashMap<String, Object> paramsMap = rootSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            HashMap<String, Object> defaultParamsMap = params.paramsForProperty("params");

            for (String key : defaultParamsMap.keySet()) {
                params.setValueForProperty(key, (String) defaultParamsMap.get(key));
            }

            final String actionWhenUnloaded = name;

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

    protected void performScriptWhenLoaded () {
        // A named form must pass validation, or the script is dropped. Its data is captured now,
        // at scheduling time, and the script then runs as a queued operation with that data, or
        // with null when no form is named.
        PapyrusTopSection rootSection = mSbmlView.getTopSection();
        String script = (rootSection != null ? rootSection.valueForProperty("script-when-loaded") : null);

        if (script != null) {
            String form = (rootSection != null ? rootSection.valueForProperty("form-when-loaded") : null);
            HashMap formData = null;

            if (form != null) {
                if (!validateFormDataForIdentifier(form)) {
                    return;
                }
            }

            if (form != null) {
                formData = getFormDataForIdentifier(form);
            }

            final String scriptWhenLoaded = script;
            final HashMap formData1 = formData;

            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenLoaded, formData1);
                }
            });
        }
    }

    protected void performScriptWhenTouched () {
        // Same as the load script, using the touch keys.
        PapyrusTopSection rootSection = mSbmlView.getTopSection();
        String script = (rootSection != null ? rootSection.valueForProperty("script-when-touched") : null);

        if (script != null) {
            String form = (rootSection != null ? rootSection.valueForProperty("form-when-touched") : null);
            HashMap formData = null;

            if (form != null) {
                if (!validateFormDataForIdentifier(form)) {
                    return;
                }
            }

            if (form != null) {
                formData = getFormDataForIdentifier(form);
            }

            final String scriptWhenTouched = script;
            final HashMap formData1 = formData;

            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenTouched, formData1);
                }
            });
        }
    }

    protected void performScriptWhenUnloaded () {
        // Same again, using the unload keys.
        PapyrusTopSection rootSection = mSbmlView.getTopSection();
        String script = (rootSection != null ? rootSection.valueForProperty("script-when-unloaded") : null);

        if (script != null) {
            String form = (rootSection != null ? rootSection.valueForProperty("form-when-unloaded") : null);
            HashMap formData = null;

            if (form != null) {
                if (!validateFormDataForIdentifier(form)) {
                    return;
                }
            }

            if (form != null) {
                formData = getFormDataForIdentifier(form);
            }

            final String scriptWhenUnloaded = script;
            final HashMap formData1 = formData;

            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenUnloaded, formData1);
                }
            });
        }
    }
}

//##################################################################################################
