/*
 * Runs a header pane whose whole content is one SBML-driven view sized to the pane's bounds.
 * Lifecycle, lookup, validation, sizing and back-press calls are passed to that view alongside the
 * base pane's own handling. setDisplayUnit picks an SBML file through a three-step fallback and
 * loads it into the inner view, and loadScriptContext picks a script file the same way. On
 * appearing, objects are activated and slave views are attached to their owners, then the top
 * section's "loaded" action and script are started; on disappearing, the "unloaded" ones start
 * first, then objects are deactivated and detached. mSbmlView is created in initSubviews and every
 * other override here dereferences it, so initSubviews must run before them.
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

public class PanesHeaderView extends PanesBaseView {

    /**
     * Created in initSubviews and released in release; every other method in this class uses it
     * without a null check.
     */
    private PapyrusSbmlView mSbmlView;

    public PanesHeaderView(Context context) {
        super(context);
    }

    public PanesHeaderView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public PanesHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //--------------------------------------------------------------------------------
    // View
    //--------------------------------------------------------------------------------

    protected void attachSlaveViews() {
        PapyrusObjectView slaveView;
        PapyrusObjectView ownerView;

        // Owner identifiers are resolved against the topmost store view, so an owner can live
        // anywhere in the store view tree, not just in this pane.
        StoreBaseView rootView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            // Only objects that have a view and a non-empty owner string are linked; the rest are
            // left alone.
            if ((slaveView = (PapyrusObjectView) object.getView()) != null &&
                object.getOwner().length() > 0) {
                ownerView = rootView.getObjectViewForIdentifier(object.getOwner());
                // The owner "self" means this pane's own owner and replaces whatever the
                // identifier lookup above returned.
                if (object.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                // An owner that cannot be resolved is skipped silently, so the slave view stays
                // unattached.
                if (ownerView != null) {
                    ownerView.attachSlaveView(slaveView);
                }
            }
        }
    }

    protected void detachSlaveViews() {
        PapyrusObjectView slaveView;
        PapyrusObjectView ownerView;

        // Resolves owners exactly as attachSlaveViews does, so each slave is detached from the
        // same owner it was attached to, as long as the object list and owners have not changed in
        // between.
        StoreBaseView rootView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            if ((slaveView = (PapyrusObjectView) object.getView()) != null &&
                object.getOwner().length() > 0) {
                ownerView = rootView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(slaveView);
                }
            }
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated and slaves attached before the "loaded" action and script are
        // requested, so those handlers see a live header.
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

        // The "unloaded" action and script are requested before deactivation and detach. The
        // action itself is handed to performBlockAfterDelay and the script to addOperation, so
        // neither runs inline here.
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
        HashMap<String, Object> formData;
        // The base pane is asked first; the SBML view answers only when the base returns null.
        if ((formData = super.getFormDataForIdentifier(identifier)) != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView object;
        if ((object = super.getObjectViewForIdentifier(identifier)) != null) {
            return object;
        }
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The SBML view's matches are appended to the list the base returned, so that list is
        // modified in place rather than copied.
        ArrayList<PapyrusObjectView> objects = super.getObjectViewsForGroup(group);
        objects.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objects;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objects = super.getObjectViewsForOwner(owner);
        objects.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objects;
    }

    /**
     * Example: a unit with identifier "u1" that has its own SBML yields "u1_header.sbml" if the
     * loader finds that path. Otherwise an owner named "list" gives "panes_list_header.sbml" if
     * found, and otherwise "panes_default_header.sbml" is returned without checking that it
     * exists.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = getResourceLoader();

        // The owner's alternate name takes precedence over its name, and getOwner must be non-null
        // here.
        String elementName = getOwner().getAlternateName() != null ?
            getOwner().getAlternateName() : getOwner().getName();

        //
        // 表示ユニットが専用のSBMLを持つなら、まずユニット専用のヘッダを探す
        //

        String sbmlName;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_header.sbml", displayUnit.getIdentifier());
            if (loader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        //
        // 専用ヘッダが無ければ、オーナーの名前に対応するヘッダを探す
        //

        sbmlName = String.format("panes_%s_header.sbml", elementName);
        if (loader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        //
        // それも無ければ、デフォルトのヘッダを使う
        //

        return "panes_default_header.sbml";
    }

    /**
     * Uses the same fallback order as getSbmlNameForDisplayUnit but with ".js" names. The default
     * name is returned unchecked, and loadScriptContext checks it again.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = getResourceLoader();

        String elementName = getOwner().getAlternateName() != null ?
            getOwner().getAlternateName() : getOwner().getName();

        //
        // 表示ユニットが専用のSBMLを持つなら、まずユニット専用のヘッダを探す
        //

        String scriptName;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_header.js", displayUnit.getIdentifier());
            if (loader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        //
        // 専用ヘッダが無ければ、オーナーの名前に対応するヘッダを探す
        //

        scriptName = String.format("panes_%s_header.js", elementName);
        if (loader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        //
        // それも無ければ、デフォルトのヘッダを使う
        //

        return "panes_default_header.js";
    }

    @Override
    public Size getSizeThatFits() {
        // The header's fitting size comes entirely from the loaded SBML content, not from the base
        // pane.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public boolean handleBackPressed() {
        // The inner view gets the first chance to consume the back press; the base pane runs only
        // if it declines.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the inner view has a page, that is, after an SBML file
        // has been loaded successfully.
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

        //
        // ヘッダ全体の表示を担当するSBMLビュー
        //

        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // 幅と高さを親に合わせて伸縮させる
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The pane registers itself as the inner view's delegate; release clears this again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        // If the chosen script name has no resource path, for example when even the default header
        // script is absent, the base class supplies the context.
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        }

        return super.loadScriptContext();
    }

    protected void performActionWhenLoaded() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        // Nothing happens when the SBML has no top section or the top section has no
        // "action-when-loaded" value.
        final String actionWhenLoaded = section != null ? section.valueForProperty("action-when-loaded") : null;
        if (actionWhenLoaded != null) {
            //
            // "params-when-loaded" がデータアクションのパラメータになる
            //

            HashMap<String, Object> paramsAsHash = section.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsAsHash);

            //
            // "params" プロパティで指定されたキー&バリューを追加パラメータとして設定
            //

            HashMap<String, Object> additionalParamsAsHash = params.paramsForProperty("params");
            // Each entry under the "params" key is copied into params as a top-level property, and
            // each value is cast to String on the way.
            for (String key : additionalParamsAsHash.keySet()) {
                params.setValueForProperty(key, (String) additionalParamsAsHash.get(key));
            }

            // The action is handed to performBlockAfterDelay with 10L, while the post-action and
            // post-script calls below run immediately in this call, so they are requested before
            // the action fires.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performActionWhenTouched() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        // Same flow as performActionWhenLoaded, reading "action-when-touched" and
        // "params-when-touched".
        final String actionWhenTouched = section != null ? section.valueForProperty("action-when-touched") : null;
        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsAsHash = section.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsAsHash);

            HashMap<String, Object> additionalParamsAsHash = params.paramsForProperty("params");
            for (String key : additionalParamsAsHash.keySet()) {
                params.setValueForProperty(key, (String) additionalParamsAsHash.get(key));
            }

            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        // Same flow as performActionWhenLoaded, reading "action-when-unloaded" and
        // "params-when-unloaded".
        final String actionWhenUnloaded = section != null ? section.valueForProperty("action-when-unloaded") : null;
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsAsHash = section.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsAsHash);

            HashMap<String, Object> additionalParamsAsHash = params.paramsForProperty("params");
            for (String key : additionalParamsAsHash.keySet()) {
                params.setValueForProperty(key, (String) additionalParamsAsHash.get(key));
            }

            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        final String scriptWhenLoaded = section != null ? section.valueForProperty("script-when-loaded") : null;
        if (scriptWhenLoaded != null) {
            String formIdentifier = section != null ? section.valueForProperty("form-when-loaded") : null;
            // If "form-when-loaded" names a form, that form must pass validation in both the base
            // pane and the SBML view, or the script is skipped silently. With no form named, the
            // script runs with null form data.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                // Form data is captured now, at request time, and the queued runnable uses that
                // snapshot.
                final HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenLoaded, formData);
                    }
                });
            }
        }
    }

    protected void performScriptWhenTouched() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        // Same flow as performScriptWhenLoaded, reading "script-when-touched" and
        // "form-when-touched".
        final String scriptWhenTouched = section != null ? section.valueForProperty("script-when-touched") : null;
        if (scriptWhenTouched != null) {
            String formIdentifier = section != null ? section.valueForProperty("form-when-touched") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenTouched, formData);
                    }
                });
            }
        }
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        // Same flow as performScriptWhenLoaded, reading "script-when-unloaded" and
        // "form-when-unloaded".
        final String scriptWhenUnloaded = section != null ? section.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            String formIdentifier = section != null ? section.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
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

        // The delegate is cleared before the inner view is released, so the inner view no longer
        // refers back to this pane.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        // The base stores the display unit first. The SBML name is then resolved from that unit
        // and the owner's names, and loaded with the current environment and template variables.
        super.setDisplayUnit(displayUnit, storeCatalog);

        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap fires the touched action and script; the base handling below still
        // runs for every touch end.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both the base pane and the SBML view must accept the form; the SBML view is not
        // consulted once the base rejects it.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

}
