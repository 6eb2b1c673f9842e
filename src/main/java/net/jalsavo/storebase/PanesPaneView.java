/*
 * A pane view hosts a scroll view that shows SBML content and fills the pane. It chooses which
 * SBML layout and script resource to load for a display unit, and it forwards lifecycle events
 * (appear, disappear, resume, suspend) to the objects in that scroll view. Lookups for form data
 * and object views ask the superclass first and fall back to the SBML view, while group and owner
 * lookups merge results from both. The loaded page's top section can declare actions and scripts
 * to run when the pane is loaded, touched or unloaded, plus a guide popup. initSubviews must
 * create mSbmlView before any other method runs, and setDisplayUnit loads the content.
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

public class PanesPaneView extends PanesBaseView {
    /**
     * Assigned only in initSubviews; nearly every method dereferences it without a null check.
     */
    private PapyrusSbmlScrollView mSbmlView;
    /**
     * Zero-based position of the pane, exposed as a one-based NUMBER value; for example, index 2
     * yields "3".
     */
    private int mIndex;

    public PanesPaneView(Context context) {
        super(context);
    }

    public PanesPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesPaneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PanesPaneView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * For each object that has a view and a non-empty owner string, finds the master through the
     * topmost store view by identifier and attaches the object's view to it as a slave; masters
     * that resolve to null are skipped without error.
     */
    protected void attachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            // Attach the slave views of all objects.
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = topmostView.getObjectViewForIdentifier(object.getOwner());
                // The identifier lookup has already run at this point; the owner "self" overrides
                // its result with this pane's owner view.
                if (object.getOwner().equals("self"))
                    masterView = getOwner();
                if (masterView != null) {
                    masterView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Resolves masters exactly as attachSlaveViews does, so each slave is detached from the master
     * it was attached to, provided the identifiers still resolve the same way.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            // Detach the slave views of all objects.
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self"))
                    masterView = getOwner();
                if (masterView != null) {
                    masterView.detachSlaveView(objectView);
                }
            }
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated and slaves attached before the loaded action and script read the
        // top section.
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();

        // Ends the profile started in setDisplayUnit, so the measurement spans from content load
        // to first appearance.
        if (BaseKit.usesProfile()) {
            finishProfile();
        }
    }

    public void didAppearForOwner() {
        presentGuidePopup();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // The unload action and script are triggered while objects are still active and slaves
        // still attached, the reverse of the order in didAppear.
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
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> answer = super.getEnvironment();
        answer.put("NUMBER", String.format("%d", mIndex + 1));
        return answer;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formId) {
        // The superclass answer wins; the SBML view is consulted only when that answer is null.
        HashMap<String, Object> value = super.getFormDataForIdentifier(formId);
        if (value != null)
            return value;
        return mSbmlView.getFormDataForIdentifier(formId);
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectId) {
        PapyrusObjectView value = super.getObjectViewForIdentifier(objectId);
        if (value != null)
            return value;
        return mSbmlView.getObjectViewForIdentifier(objectId);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> answer = super.getObjectViewsForGroup(group);
        // Superclass results come first and SBML results are appended; duplicates are not removed.
        answer.addAll(mSbmlView.getObjectViewsForGroup(group));
        return answer;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> answer = super.getObjectViewsForOwner(owner);
        answer.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return answer;
    }

    /**
     * Tries up to three names in order. For a unit "abc" with its own SBML, "abc_pane.sbml" is
     * used if that resource exists. Otherwise, for an owner named "news", "panes_news_pane.sbml"
     * is used if it exists. Otherwise "panes_default_pane.sbml" is returned without checking that
     * it exists.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // A non-null alternate name takes precedence over the owner's name; getOwner() is
        // dereferenced without a check.
        String panesName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_pane.sbml", displayUnit.getIdentifier());
            // A unit that claims its own SBML but has no matching resource falls through to the
            // panes-level name.
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        String sbmlName = String.format("panes_%s_pane.sbml", panesName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;

        return "panes_default_pane.sbml";
    }

    @Override
    public String getScreenName() {
        // When a display unit is set, the screen name is the resolved SBML resource name rather
        // than the superclass value.
        if (getDisplayUnit() != null)
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        return super.getScreenName();
    }

    /**
     * Uses the same resolution order as getSbmlNameForDisplayUnit, with a .js suffix; the local
     * variable named sbmlName holds a script name here.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String panesName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_pane.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        String sbmlName = String.format("panes_%s_pane.js", panesName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;

        return "panes_default_pane.js";
    }

    @Override
    public Size getSizeThatFits() {
        // The fitting size comes entirely from the SBML content, not from this pane's own
        // subviews.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> answer = super.getTemplateVariables();
        answer.put("NUMBER", String.valueOf(mIndex +1));
        return answer;
    }

    @Override
    public boolean handleBackPressed() {
        // The SBML view gets the first chance to consume the back press.
        if (mSbmlView.handleBackPressed())
            return true;
        return super.handleBackPressed();
    }

    @Override
    public boolean hasValidContents() {
        // The contents count as valid only once the SBML view holds a loaded page.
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
        mSbmlView = new PapyrusSbmlScrollView(getContext(), this.getBounds());
        // Flexible width and height.
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The pane receives the scroll view's callbacks until release clears the delegate.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        // The default script name may not exist as a resource; a null path then falls back to the
        // superclass script context.
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null)
            return loadScriptContentsOfFile(scriptPath);
        return super.loadScriptContext();
    }

    @Override
    public boolean needsBackgroundLoading() {
        // A reference comparison with the transient unit always forces background loading;
        // otherwise the owner decides.
        if (getDisplayUnit() == DisplayUnit.getTransient())
            return true;
        return getOwner().needsBackgroundLoading();
    }

    /**
     * Builds action params from "params-when-loaded", then copies each entry of the nested
     * "params" map to a top-level property of the params, casting each value to String.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionString = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;
        if (actionString != null) {
            HashMap<String, Object> dict = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            HashMap<String, Object> paramsDict = params.paramsForProperty("params");
            for (String key : paramsDict.keySet()) {
                String value = (String) paramsDict.get(key);
                params.setValueForProperty(key, value);
            }
            final String actionWhenLoaded = actionString;
            // The action is deferred by 10 units via BaseKit, but the post action and post script
            // run immediately below, so they execute before the action itself fires.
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
     * Same flow as the loaded action, but reads the touched properties; touchesEnded calls it only
     * on a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionString = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
        if (actionString != null) {
            HashMap<String, Object> dict = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            HashMap<String, Object> paramsDict = params.paramsForProperty("params");
            for (String key : paramsDict.keySet()) {
                String value = (String) paramsDict.get(key);
                params.setValueForProperty(key, value);
            }
            final String actionWhenTouched = actionString;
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
     * Because the action is deferred, it fires after didDisappear has already deactivated the
     * objects and detached the slaves.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionString = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionString != null) {
            HashMap<String, Object> dict = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            HashMap<String, Object> paramsDict = params.paramsForProperty("params");
            for (String key : paramsDict.keySet()) {
                String value = (String) paramsDict.get(key);
                params.setValueForProperty(key, value);
            }
            final String actionWhenUnloaded = actionString;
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
     * The script runs only when no form is named or the named form validates; failed validation
     * drops the script silently.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String captureForm = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
            if (captureForm == null || validateFormDataForIdentifier(captureForm)) {
                // Form data is captured now, when the operation is scheduled, not when it runs, so
                // later edits to the form are not seen.
                final HashMap<String, Object> formData = captureForm != null ? getFormDataForIdentifier(captureForm) : null;
                final String scriptWhenLoaded = script;
                // Queued through addOperation rather than run inline, so the caller continues
                // before the script executes.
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
     * Same flow as the loaded script, but uses the touched keys.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String captureForm = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
            if (captureForm == null || validateFormDataForIdentifier(captureForm)) {
                final HashMap<String, Object> formData = captureForm != null ? getFormDataForIdentifier(captureForm) : null;
                final String scriptWhenTouched = script;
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
     * Same flow as the loaded script; runs while objects are still active, although the queued
     * operation may execute later.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String captureForm = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
            if (captureForm == null || validateFormDataForIdentifier(captureForm)) {
                final HashMap<String, Object> formData = captureForm != null ? getFormDataForIdentifier(captureForm) : null;
                final String scriptWhenUnloaded = script;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenUnloaded, formData);
                    }
                });
            }
        }
    }

    /**
     * Nothing happens unless both a guide-popup identifier and a delegate are present;
     * didAppearForOwner is the only caller shown.
     */
    protected void presentGuidePopup() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String popupId = topSection != null ? topSection.valueForProperty("guide-popup") : null;
        if (popupId != null && mDelegate != null) {
            mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, popupId);
        }
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before release so the scroll view no longer calls back into this
        // pane during teardown.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The superclass stores the unit first; the SBML name is then resolved from the argument
        // directly.
        super.setDisplayUnit(displayUnit, catalog);
        // Profiling starts here and ends at the end of didAppear.
        if (BaseKit.usesProfile()) {
            startProfile();
        }
        // Set SBML contents to the sbml view.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // The environment and template variables are read now, so NUMBER reflects the current
        // index; setIndex must run before this call for the content to show the right number.
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only single taps trigger the touched action and script, the action first; the superclass
        // is always notified, tap or not.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // SBML objects are refreshed after the superclass status, so they see its updated state.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String formId) {
        // Both checks must pass; the SBML view is not consulted when the superclass check rejects
        // the form.
        if (!super.validateFormDataForIdentifier(formId))
            return false;
        return mSbmlView.validateFormDataForIdentifier(formId);
    }
}
