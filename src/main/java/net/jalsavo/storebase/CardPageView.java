/*
 * A store card that fills itself with an SBML layout and a script, each picked by a fallback
 * search over the resources, and feeds the layout's objects into the card's lookups, forms and
 * life cycle. setDisplayUnit resolves the layout name, chooses foreground or background loading
 * and starts the load into mSbmlView. didAppear either activates the layout at once or, while a
 * background load is still running, sets mRequestToAppear so that sbmlViewDidFinishLoading
 * finishes the appearance later. The suspend, resume and disappear handlers read that same flag to
 * skip or cut short work on a layout that never appeared. A single tap fires the layout's touched
 * action and script.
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
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CardPageView extends CardBaseView {

    /**
     * Zero-based position of this card, set through setIndex and exposed one-based as NUMBER to
     * the layout.
     */
    private int mIndex;
    protected PapyrusSbmlView mSbmlView;
    /**
     * True once the SBML view reports its load finished; cleared only when a background load
     * starts.
     */
    protected boolean mLoadingDone;
    /**
     * Set when didAppear is called before a background load has finished; cleared when the load
     * completes and on disappearance.
     */
    protected boolean mRequestToAppear;

    public CardPageView(Context context) {
        super(context);
    }

    public CardPageView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // NUMBER is one-based, so the card at index 0 gets "1" and index 4 gets "5".
        environment.put("NUMBER", String.format("%d", mIndex+1));
        return environment;
    }

    public int getIndex() {
        return mIndex;
    }

    protected void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(true);
    }

    protected void initSubviews() {
        super.initSubviews();

        // The layout view takes the card's full bounds and is transparent, so the card's own
        // transparent background lets whatever lies behind it show through.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registers this card as the layout view's delegate.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    public void release() {
        super.release();

        // The delegate is cleared before the view is released, so the released view holds no
        // reference back to this card.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * The transient display unit is matched by identity with DisplayUnit.getTransient(), and it
     * always needs background loading; every other unit takes the owner's answer.
     */
    public boolean needsBackgroundLoading() {
        // このカード上に示す型が一時的なものである場合
        if (getDisplayUnit() == DisplayUnit.getTransient()) {
            return true;
        }
        // owner に判断を任せる
        return getOwner().needsBackgroundLoading();
    }

    public HashMap<String, String>getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        variables.put("NUMBER", String.valueOf(mIndex+1));
        return variables;
    }

    /**
     * Tries the names in the order listed below and returns the first one the resource loader
     * finds. For example, with a unit that has its own SBML, identifier "u1" and template "wide",
     * it checks "u1_wide_cell.sbml" and then "u1_cell.sbml" before it moves on to the category
     * names.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The owner's alternate name replaces its name in every category_ and card_ pattern
        // whenever it is set.
        String controllerName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        // With a null unit, or a unit whose data has no template, every name that includes a
        // template is skipped.
        String template = unit != null ? BKHashMap.getStringForKey(unit.getDataDict(), "template") : null;
        String fileName;

        // unit { unit_id }_{ template }_cell.sbml
        // unit { unit_id }_cell.sbml
        // カテゴリ { unit_id }_{ template }_cell.sbml
        // カテゴリ { unit_id }_cell.sbml
        // カード category_{ alternate_name }_{ template }_cell.sbml
        // カード category_{ alternate_name }_cell.sbml
        // カード card_{ alternate_name }_{ template }_cell.sbml
        // カード card_{ alternate_name }_cell.sbml
        // カード default card_default_{ template }_cell.sbml
        // カード default card_default_cell.sbml

        if (unit != null && unit.hasOwnSbml()) {
            if (template != null) {
                fileName = String.format("%s_%s_cell.sbml", unit.getIdentifier(), template);
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            fileName = String.format("%s_cell.sbml", unit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        // The category steps run only when the owner has a category. The category's identifier is
        // tried only when the category has its own SBML, while the category_ names built from
        // controllerName are tried whenever the owner has a category.
        if (category != null) {
            if (category.hasOwnSbml()) {
                if (template != null) {
                    fileName = String.format("%s_%s_cell.sbml", category.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(fileName) != null) {
                        return fileName;
                    }
                }
                fileName = String.format("%s_cell.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            if (template != null) {
                fileName = String.format("category_%s_%s_cell.sbml", controllerName, template);
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            fileName = String.format("category_%s_cell.sbml", controllerName);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        if (template != null) {
            fileName = String.format("card_%s_%s_cell.sbml", controllerName, template);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        fileName = String.format("card_%s_cell.sbml", controllerName);
        if (resourceLoader.getResourcePathWithName(fileName) != null) {
            return fileName;
        }

        if (template != null) {
            fileName = String.format("card_default_%s_cell.sbml", template);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        // The last fallback is returned without checking that it exists, so this method never
        // returns null.
        return "card_default_cell.sbml";
    }

    /**
     * Follows the same order as getSbmlNameForDisplayUnit with .js names. The unit and category
     * script files are also gated by hasOwnSbml, so a unit without its own SBML never gets a
     * script of its own.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit unit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String controllerName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        String template = unit != null ? BKHashMap.getStringForKey(unit.getDataDict(), "template") : null;
        String fileName;

        // unit { unit_id }_{ template }_cell.js
        // unit { unit_id }_cell.js
        // カテゴリ { unit_id }_{ template }_cell.js
        // カテゴリ { unit_id }_cell.js
        // カード category_{ alternate_name }_{ template }_cell.js
        // カード category_{ alternate_name }_cell.js
        // カード card_{ alternate_name }_{ template }_cell.js
        // カード card_{ alternate_name }_cell.js
        // カード default card_default_{ template }_cell.js
        // カード default card_default_cell.js

        if (unit != null && unit.hasOwnSbml()) {
            if (template != null) {
                fileName = String.format("%s_%s_cell.js", unit.getIdentifier(), template);
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            fileName = String.format("%s_cell.js", unit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                if (template != null) {
                    fileName = String.format("%s_%s_cell.js", category.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(fileName) != null) {
                        return fileName;
                    }
                }
                fileName = String.format("%s_cell.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            if (template != null) {
                fileName = String.format("category_%s_%s_cell.js", controllerName, template);
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            fileName = String.format("category_%s_cell.js", controllerName);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        if (template != null) {
            fileName = String.format("card_%s_%s_cell.js", controllerName, template);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        fileName = String.format("card_%s_cell.js", controllerName);
        if (resourceLoader.getResourcePathWithName(fileName) != null) {
            return fileName;
        }

        if (template != null) {
            fileName = String.format("card_default_%s_cell.js", template);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        return "card_default_cell.js";
    }

    protected BKScriptContext loadScriptContext() {
        DisplayUnit unit = getDisplayUnit();
        String fileName = getScriptNameForDisplayUnit(unit);
        // The path is looked up a second time because the chosen name may be the unchecked
        // default, which can be missing.
        String filePath = getResourceLoader().getResourcePathWithName(fileName);

        if (filePath != null) {
            return loadScriptContentsOfFile(filePath);
        }
        // When no script file resolves, the base class supplies the script context.
        return super.loadScriptContext();
    }

    public void setDisplayUnit(DisplayUnit unit, StoreCatalog catalog) {
        super.setDisplayUnit(unit, catalog);

        // The name comes from the unit passed in, while needsBackgroundLoading reads
        // getDisplayUnit() after the base setter has run.
        String fileName = getSbmlNameForDisplayUnit(unit);
        // The background-loading flag must be set before loading starts. mLoadingDone is cleared
        // only in that mode, didAppear waits on it, and sbmlViewDidFinishLoading sets it again.
        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
        if (mSbmlView.usesBackgroundLoading()) {
            // In foreground mode mLoadingDone keeps its earlier value, and didAppear does not read
            // it in that mode.
            mLoadingDone = false;
        }
        // The environment, which includes NUMBER, and the template variables are built at the
        // moment of this call, so a later setIndex does not change the layout that is already
        // loading.
        mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
    }

    /**
     * The base class is asked first, so if an identifier exists in both places the base class's
     * view wins over the one in the layout.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return objectView;
        }
        objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        return objectView;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> array = super.getObjectViewsForGroup(groupName);
        // Adds to the list returned by the base class, so the result holds the base matches first
        // and the layout matches after them.
        array.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return array;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> array = super.getObjectViewsForOwner(ownerName);
        array.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return array;
    }

    /**
     * Form lookup uses the same order: the base class first, and the layout only when the base
     * returns null.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String formName) {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(formName);
        if (formData != null) {
            return formData;
        }
        formData = mSbmlView.getFormDataForIdentifier(formName);
        return formData;
    }

    public boolean hasValidContents() {
        // Contents count as valid only after the layout view holds a parsed page.
        return mSbmlView.getPage() != null;
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Validation stops at the first failure, so the layout's forms are not validated when the
        // base check fails.
        if (! super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(formIdentifier);
    }

    protected void attachSlaveViews() {
        // Master views are searched across the whole topmost store view, not only within this
        // card.
        StoreBaseView storeView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView) object.getView();
            // Objects with no view, or with an empty owner string, are skipped and stay
            // unattached.
            if (view != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = storeView.getObjectViewForIdentifier(object.getOwner());
                // The store-wide lookup has already run, but "self" replaces its result with this
                // card's owner.
                if (object.getOwner().equals("self")) {
                    // "owner": "self" と設定されているオブジェクトは owner にアタッチ
                    masterView = getOwner();
                }
                // An owner name that matches nothing is ignored.
                if (masterView != null)
                    masterView.attachSlaveView(view);
            }
        }
    }

    protected void detachSlaveViews() {
        // Masters are resolved the same way as in attachSlaveViews, so each slave is detached from
        // the view it was attached to.
        StoreBaseView storeView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView) object.getView();
            if (view != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    masterView = getOwner();
                }
                if (masterView != null)
                    masterView.detachSlaveView(view);
            }
        }
    }

    public void didAppear() {
        super.didAppear();

        // While a background load is unfinished, appearance is only recorded. No objects are
        // activated, no slaves attached, and no loaded action or script is run until the load
        // finishes.
        if (mSbmlView.usesBackgroundLoading() && ! mLoadingDone) {
            mRequestToAppear = true;
            return;
        }

        // Activation, slave attachment, reload scheduling and status update all come before the
        // loaded action and script, so those see a live and current layout.
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * The body is empty, so nothing runs for this card when it appears for its owner.
     */
    public void didAppearForOwner() {
    }

    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        // Completes an appearance postponed by didAppear, in the same order. Loading is then
        // marked done, so a later didAppear takes the immediate path.
        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            attachSlaveViews();
            scheduleToReloadSubviews();
            updateStatus();

            performActionWhenLoaded();
            performScriptWhenLoaded();
        }
        // Both flags are reset even when no appearance was pending, so a loaded card that appears
        // later goes straight through didAppear.
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    public void didSuspend() {
        super.didSuspend();

        // While an appearance is pending, the objects were never activated, so they are not
        // suspended here.
        if (! mRequestToAppear) {
            mSbmlView.suspendObjects();
        }
    }

    public void didResume() {
        super.didResume();

        // For the same reason, objects of a pending appearance are not resumed.
        if (! mRequestToAppear) {
            mSbmlView.resumeObjects();
        }
    }

    public void didDisappear() {
        super.didDisappear();

        // A card that disappears before its background load finished only has its objects
        // deactivated. It never attached slaves or ran its loaded action, so the detach, reload
        // cancel and unloaded action and script are skipped.
        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
            mSbmlView.deactivateObjects();
        } else {
            mSbmlView.deactivateObjects();
            detachSlaveViews();
            cancelReloadingSubviews();

            performActionWhenUnloaded();
            performScriptWhenUnloaded();
        }
        // Clearing the flag stops a load that finishes later from running the postponed appearance
        // on a card that has already gone.
        mRequestToAppear = false;
    }

    public boolean handleBackPressed() {
        // sbml にバックボタンのリアクションがある？
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    // Accessors

    public void setIndex(int index) {
        mIndex = index;
    }

    public void updateStatus() {
        super.updateStatus();
        // Layout objects are refreshed after the base status update, on every call including the
        // one from didAppear.
        mSbmlView.updateObjects();
    }

    /**
     * Reads action-when-loaded from the layout's top section and does nothing when it is absent.
     * Parameters come from params-when-loaded. Each entry of their nested "params" map is cast to
     * String and copied onto the top level as a property, for example {"params": {"id": "7"}} adds
     * the property id = "7".
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            final String actionWhenLoaded = action;
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String, Object> stringParams = actionParams.paramsForProperty("params");
            for (String stringKey : stringParams.keySet()) {
                actionParams.setValueForProperty(stringKey, (String) stringParams.get(stringKey));
            }
            final PapyrusDataActionParams finalParams = actionParams;
            // The action is fired through BaseKit after a delay of 10. The post action and post
            // script below are called straight away, before this block runs.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenLoaded, null, finalParams);
                }
            });
            performPostActionForParams(finalParams, null);
            performPostScriptForParams(finalParams);
        }
    }

    /**
     * Works like performActionWhenLoaded, using action-when-touched and params-when-touched;
     * touchesEnded triggers it.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            final String actionWhenTouched = action;
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String, Object> stringParams = actionParams.paramsForProperty("params");
            for (String stringKey : stringParams.keySet()) {
                actionParams.setValueForProperty(stringKey, (String) stringParams.get(stringKey));
            }
            final PapyrusDataActionParams finalParams = actionParams;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenTouched, null, finalParams);
                }
            });
            performPostActionForParams(finalParams, null);
            performPostScriptForParams(finalParams);
        }
    }

    /**
     * Works like performActionWhenLoaded, using action-when-unloaded and params-when-unloaded;
     * didDisappear triggers it on a full teardown.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            final String actionWhenUnloaded = action;
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String, Object> stringParams = actionParams.paramsForProperty("params");
            for (String stringKey : stringParams.keySet()) {
                actionParams.setValueForProperty(stringKey, (String) stringParams.get(stringKey));
            }
            final PapyrusDataActionParams finalParams = actionParams;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenUnloaded, null, finalParams);
                }
            });
            performPostActionForParams(finalParams, null);
            performPostScriptForParams(finalParams);
        }
    }

    /**
     * Reads script-when-loaded. When form-when-loaded names a form, that form must validate or the
     * script is dropped. The form data is captured now, before queueing, so the script gets the
     * values as they were at this call.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String formName = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
            if (formName != null && ! validateFormDataForIdentifier(formName)) {
                return;
            }
            final String scriptWhenLoaded = script;
            final HashMap<String, Object> formData = formName != null ? getFormDataForIdentifier(formName) : null;
            // The script is queued with addOperation rather than run inline.
            addOperation(new Runnable() {
                public void run() {
                    performScript(scriptWhenLoaded, formData);
                }
            });
        }
    }

    /**
     * Works like performScriptWhenLoaded, using script-when-touched and form-when-touched.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formName = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
            if (formName != null && ! validateFormDataForIdentifier(formName)) {
                return;
            }
            final String scriptWhenTouched = script;
            final HashMap<String, Object> formData = formName != null ? getFormDataForIdentifier(formName) : null;
            addOperation(new Runnable() {
                public void run() {
                    performScript(scriptWhenTouched, formData);
                }
            });
        }
    }

    /**
     * Works like performScriptWhenLoaded, using script-when-unloaded and form-when-unloaded, and
     * is run only on a full teardown in didDisappear.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formName = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formName != null && ! validateFormDataForIdentifier(formName)) {
                return;
            }
            final String scriptWhenUnloaded = script;
            final HashMap<String, Object> formData = formName != null ? getFormDataForIdentifier(formName) : null;
            addOperation(new Runnable() {
                public void run() {
                    performScript(scriptWhenUnloaded, formData);
                }
            });
        }
    }

    public void touchesEnded(MotionEvent e) {
        // Only a single tap fires the touched action and then the touched script. The base handler
        // gets every event afterwards, tap or not.
        if (isSingleTapUp(e)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(e);
    }
}
