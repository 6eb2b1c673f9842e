/*
 * Shows a showcase header whose content is a child PapyrusSbmlView that loads an sbml layout
 * chosen from the current display unit, its category and the owning showcase. Lifecycle events
 * (appear, disappear, resume, suspend, release) are forwarded to that child, and lookups for
 * objects, groups and form data search this view first and the child second. On appear, disappear
 * and single tap it reads action and script properties from the layout's top section and runs
 * them. initSubviews must have created the child before any other method runs, because almost
 * every method uses it without a null check.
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

public class ShowcaseHeaderView extends ShowcaseBaseView {
    /**
     * Child view that holds the loaded sbml page and its objects; created once in initSubviews,
     * loaded in setDisplayUnit, and released with its delegate cleared in release.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseHeaderView(Context context) {
        super(context);
    }

    public ShowcaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowcaseHeaderView(Context context, Rect frame) {
        super(context, frame);
    }

    //オブジェクトをオーナービューにアタッチ
    protected void attachSlaveViews() {
        PapyrusObjectView headerSubview;
        PapyrusObjectView ownerView;

        // Each object with a view and a non-empty owner is attached to its owner, looked up across
        // the whole store view tree through the topmost store view. Objects with no view, an empty
        // owner, or an owner that resolves to null are skipped.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject papyrusObject : BKArrayList.safeArray(mSbmlView.getObjects())) {
            headerSubview = (PapyrusObjectView)papyrusObject.getView();
            if (headerSubview != null && papyrusObject.getOwner().length() > 0) {
                ownerView = topmostStoreView.getObjectViewForIdentifier(papyrusObject.getOwner());
                // The owner name "self" means this header's own owner. The tree lookup above still
                // runs for it, but its result is replaced here.
                if (papyrusObject.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.attachSlaveView(headerSubview);
                }
            }
        }
    }

    //オブジェクトのビューをオーナービューからデアテッチ
    protected void detachSlaveViews() {
        PapyrusObjectView headerSubview;
        PapyrusObjectView ownerView;

        // Owners are resolved exactly as in attachSlaveViews, so each view is detached from the
        // same owner it was attached to. The two methods must be changed together.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject papyrusObject : BKArrayList.safeArray(mSbmlView.getObjects())) {
            headerSubview = (PapyrusObjectView)papyrusObject.getView();
            if (headerSubview != null && papyrusObject.getOwner().length() > 0) {
                ownerView = topmostStoreView.getObjectViewForIdentifier(papyrusObject.getOwner());
                if (papyrusObject.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(headerSubview);
                }
            }
        }
    }

    @Override
    public void didAppear() {
        // Objects are activated and attached before the status update, and the load actions and
        // scripts are started last.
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
        // Mirrors didAppear in reverse: unload actions and scripts run first, then deactivate,
        // detach, and cancel any pending subview reload.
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
        // Resume and suspend are passed to the sbml objects after the superclass has handled them.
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
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // The superclass gets the first chance. The sbml view is only asked when the superclass
        // returns null, so a superclass form with the same identifier hides the sbml one.
        HashMap<String, Object> result = super.getFormDataForIdentifier(formIdentifier);
        if (result != null) {
            return result;
        }
        return mSbmlView.getFormDataForIdentifier(formIdentifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        // Same order as form data: a superclass match wins over an sbml object with the same
        // identifier.
        PapyrusObjectView result = super.getObjectViewForIdentifier(objectIdentifier);
        if (result != null) {
            return result;
        }
        return mSbmlView.getObjectViewForIdentifier(objectIdentifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupOfObjects) {
        // Unlike single lookups, group results from both sources are merged. The sbml matches are
        // appended to the superclass list without removing duplicates, so that list must be
        // non-null and mutable.
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(groupOfObjects);
        result.addAll(mSbmlView.getObjectViewsForGroup(groupOfObjects));
        return result;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(owner);
        result.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return result;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Only the sbml view's objects are returned; nothing from the superclass is added.
        return mSbmlView.getObjects();
    }

    //商品用のsbml名を返す
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // Returns the first candidate name that the resource loader resolves to a path. Example
        // with showcase name "fresh", unit "A12" and category "fruit", both having their own sbml:
        // it tries A12_header.sbml, then fruit_header.sbml, then category_fresh_header.sbml, then
        // showcase_fresh_header.sbml, and finally falls back to the default.
        String sbmlName;

        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String resourceName;
        String resourcePath;
        //商品SBM:
        //	1. <item>_header.sbml
        //ジャンルSBM:
        //	2. <item's category>_header.sbml
        //	3. category_<showcase>_header.sbml
        //棚SBM:
        //	4. showcase_<showcase>_header.sbml
        //	5. showcase_default_header.sbml

        //商品用のsbml:
        //	<item>_header.sbml
        String showcaseName;
        // A non-null alternate name of the owning showcase takes precedence over its regular name
        // in every showcase-based file name below.
        if (getOwner().getAlternateName() != null) {
            showcaseName = getOwner().getAlternateName();
        }
        else {
            showcaseName = getOwner().getName();
        }
        DisplayUnit categoryDisplayUnit = getOwner().getCategory();
        // A null display unit, or one without its own sbml, skips the item step entirely.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            resourceName = String.format("%s_header.sbml", displayUnit.getIdentifier());
            resourcePath = resourceLoader.getResourcePathWithName(resourceName);
            if (resourcePath != null) {
                return resourceName;
            }
        }

        //カテゴリ用のsbml:
        //	<category>_header.sbml
        if (categoryDisplayUnit != null) {
            // The category step runs only when the owner has a category. category_<showcase> is
            // still tried even when the category has no sbml of its own.
            if (categoryDisplayUnit.hasOwnSbml()) {
                resourceName = String.format("%s_header.sbml", categoryDisplayUnit.getIdentifier());
                resourcePath = resourceLoader.getResourcePathWithName(resourceName);
                if (resourcePath != null) {
                    return resourceName;
                }
            }

            //カテゴリ用のsbml:
            //	category_<showcase>_header.sbml
            resourceName = String.format("category_%s_header.sbml", showcaseName);
            resourcePath = resourceLoader.getResourcePathWithName(resourceName);
            if (resourcePath != null) {
                return resourceName;
            }
        }

        //棚用のsbml:
        //	showcase_<showcase>_header.sbml
        resourceName = String.format("showcase_%s_header.sbml", showcaseName);
        resourcePath = resourceLoader.getResourcePathWithName(resourceName);
        if (resourcePath != null) {
            return resourceName;
        }

        //デフォルト用のsbml
        sbmlName = "showcase_default_header.sbml";

        return sbmlName;
    }

    //商品用のscriptファイル名を返す
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        String scriptName;

        // Follows the same fallback order as the sbml lookup with .js names. hasOwnSbml also
        // decides whether the item and category scripts are considered.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String resourceName;
        String resourcePath;
        //商品SBM:
        //	1. <item>_header.js
        //ジャンルSBM:
        //	2. <item's category>_header.js
        //	3. category_<showcase>_header.js
        //棚SBM:
        //	4. showcase_<showcase>_header.js

        //商品用のscriptファイル名:
        //	<item>_header.js
        String showcaseName;
        if (getOwner().getAlternateName() != null) {
            showcaseName = getOwner().getAlternateName();
        }
        else {
            showcaseName = getOwner().getName();
        }
        DisplayUnit categoryDisplayUnit = getOwner().getCategory();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            resourceName = String.format("%s_header.js", displayUnit.getIdentifier());
            resourcePath = resourceLoader.getResourcePathWithName(resourceName);
            if (resourcePath != null) {
                return resourceName;
            }
        }

        //カテゴリ用のscriptファイル名:
        //	<category>_header.js
        //	category_<showcase>_header.js
        if (categoryDisplayUnit != null) {
            if (categoryDisplayUnit.hasOwnSbml()) {
                resourceName = String.format("%s_header.js", categoryDisplayUnit.getIdentifier());
                resourcePath = resourceLoader.getResourcePathWithName(resourceName);
                if (resourcePath != null) {
                    return resourceName;
                }
            }

            // Tried whenever a category exists, even if the category-specific script was skipped
            // or not found.
            resourceName = String.format("category_%s_header.js", showcaseName);
            resourcePath = resourceLoader.getResourcePathWithName(resourceName);
            if (resourcePath != null) {
                return resourceName;
            }
        }

        //棚用のscriptファイル名:
        //	showcase_<showcase>_header.js
        resourceName = String.format("showcase_%s_header.js", showcaseName);
        resourcePath = resourceLoader.getResourcePathWithName(resourceName);
        if (resourcePath != null) {
            return resourceName;
        }

        //デフォルト用のscriptファイル名:
        scriptName = "showcase_default_header.js";

        return scriptName;
    }

    @Override
    public Size getSizeThatFits() {
        // The fitting size comes entirely from the loaded sbml page.
        return mSbmlView.getSizeThatFits();
    }

    //戻るキーを処理する
    @Override
    public boolean handleBackPressed() {
        // The sbml content handles the back key first. The superclass only sees it when the
        // content does not consume it.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }

        return super.handleBackPressed();
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the sbml view has a loaded page.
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

        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this view the sbml view's delegate. release clears it again before releasing the
        // child.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // Uses getDisplayUnit(), the unit stored by the superclass, to choose the script. If no
        // path is found, even for the default name, the superclass script context is used instead.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        }

        return super.loadScriptContext();
    }

    //ロードされた時のアクションを実行する
    protected void performActionWhenLoaded() {
        // Both the action name and its parameters come from the top section. Nothing happens when
        // the section or its "action-when-loaded" property is absent.
        String actionWhenLoaded = null;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            actionWhenLoaded = topSection.valueForProperty("action-when-loaded");
        }

        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = null;
            if (topSection != null) {
                paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            }

            // Each entry of the nested "params" map is copied onto the top-level parameters under
            // the same key. The values are cast to String, so every nested value must be a String.
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);

            //<params>要素が設定されている場合
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String identifier : subParams.keySet()) {
                String value = (String)subParams.get(identifier);
                params.setValueForProperty(identifier, value);
            }

            // Copied into a final local so the anonymous Runnable can capture it.
            final String alignedActionWhenLoaded = actionWhenLoaded;
            // The action itself is handed to BaseKit with a 10L delay. The post action and post
            // script below are called directly within this method and are not delayed.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(alignedActionWhenLoaded, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    //タッチされた時のアクションを実行する
    protected void performActionWhenTouched() {
        // Same steps as performActionWhenLoaded, reading the "action-when-touched" and
        // "params-when-touched" properties. Invoked from touchesEnded on a single tap.
        String actionWhenTouched = null;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            actionWhenTouched = topSection.valueForProperty("action-when-touched");
        }

        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = null;
            if (topSection != null) {
                paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            }

            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            //<params>要素が設定されている場合
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String identifier : subParams.keySet()) {
                String value = (String)subParams.get(identifier);
                params.setValueForProperty(identifier, value);
            }

            final String alignedActionWhenTouched = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(alignedActionWhenTouched, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    //アンロードされた時のアクションを実行する
    protected void performActionWhenUnloaded() {
        // Same steps again with the "-when-unloaded" properties. Invoked from didDisappear before
        // the objects are deactivated and detached.
        String actionWhenUnloaded = null;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            actionWhenUnloaded = topSection.valueForProperty("action-when-unloaded");
        }

        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = null;
            if (topSection != null) {
                paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            }

            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

            //<params>要素が設定されている場合
            HashMap<String, Object> subParams = params.paramsForProperty("params");
            for (String identifier : subParams.keySet()) {
                String value = (String)subParams.get(identifier);
                params.setValueForProperty(identifier, value);
            }

            final String alignedActionWhenUnloaded = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(alignedActionWhenUnloaded, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    //ロードされた時のスクリプトを実行する
    protected void performScriptWhenLoaded() {
        // An optional "form-when-loaded" form gates the script. If it is named but fails
        // validation, the script is skipped without any other signal.
        String scriptWhenLoaded = null;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            scriptWhenLoaded = topSection.valueForProperty("script-when-loaded");
        }

        if (scriptWhenLoaded != null) {
            String formWhenLoaded = null;
            if (topSection != null) {
                formWhenLoaded = topSection.valueForProperty("form-when-loaded");
            }

            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                HashMap<String, Object> formData = null;
                if (formWhenLoaded != null) {
                    // Form data is gathered now, at call time, and handed to the queued operation.
                    // Changes to the form after this point are not seen by the script.
                    formData = getFormDataForIdentifier(formWhenLoaded);
                }

                final String alignedScriptWhenLoaded = scriptWhenLoaded;
                final HashMap aligendFormData = formData;
                // The script runs as an operation queued through addOperation rather than inline.
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(alignedScriptWhenLoaded, aligendFormData);
                    }
                });
            }
        }
    }

    //タッチされた時のスクリプトを実行する
    protected void performScriptWhenTouched() {
        // Same gating and queuing as performScriptWhenLoaded, using the "script-when-touched" and
        // "form-when-touched" properties.
        String scriptWhenTouched = null;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            scriptWhenTouched = topSection.valueForProperty("script-when-touched");
        }

        if (scriptWhenTouched != null) {
            String formWhenTouched = null;
            if (topSection != null) {
                formWhenTouched = topSection.valueForProperty("form-when-touched");
            }

            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                HashMap<String, Object> formData = null;
                if (formWhenTouched != null) {
                    formData = getFormDataForIdentifier(formWhenTouched);
                }

                final String alignedScriptWhenTouched = scriptWhenTouched;
                final HashMap aligendFormData = formData;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(alignedScriptWhenTouched, aligendFormData);
                    }
                });
            }
        }
    }

    //アンロードされた時のスクリプトを実行する
    protected void performScriptWhenUnloaded() {
        // Same gating and queuing again with the "-when-unloaded" properties. It runs during
        // didDisappear after the unload action has been started.
        String scriptWhenUnloaded = null;
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            scriptWhenUnloaded = topSection.valueForProperty("script-when-unloaded");
        }

        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = null;
            if (topSection != null) {
                formWhenUnloaded = topSection.valueForProperty("form-when-unloaded");
            }

            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                HashMap<String, Object> formData = null;
                if (formWhenUnloaded != null) {
                    formData = getFormDataForIdentifier(formWhenUnloaded);
                }

                final String alignedScriptWhenUnloaded = scriptWhenUnloaded;
                final HashMap aligendFormData = formData;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(alignedScriptWhenUnloaded, aligendFormData);
                    }
                });
            }
        }
    }

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the child is released, so the child cannot call back into
        // this view while it is being torn down.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        // The layout is chosen from the unit passed in, then loaded with the current environment
        // and template variables. Calling this again replaces the page with the one for the new
        // unit.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap triggers the touch action and then the touch script. The superclass
        // receives every touch end, including taps that did fire them.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    //ステータスを更新する
    @Override
    public void updateStatus() {
        super.updateStatus();

        // After the superclass updates its status, the sbml objects are refreshed as well.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // A form is valid only if both the superclass and the sbml view accept it. The sbml view
        // is not consulted once the superclass rejects the form.
        if (!super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }

        return mSbmlView.validateFormDataForIdentifier(formIdentifier);
    }

}
