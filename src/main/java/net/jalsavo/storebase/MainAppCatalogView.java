/*
 * Presents the main app's store catalog and reacts when the app moves between background and
 * foreground. Each transition reads named properties from the SBML view's top section. An action,
 * with its parameters and an optional follow-up action, is fired from a delayed block. A script,
 * optionally fed with validated form data, is queued with addOperation. View creation is also
 * intercepted so that the blank view whose id is "container" is created once and then reused,
 * which keeps the reference handed out by getContainerView the same across rebuilds.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusBlankView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAppCatalogView extends StoreCatalogBaseView
{
    /**
     * Holds the first blank view with id "container" built by sbmlViewCreateViewForObject. It is
     * null until such a view is created, and is then kept and reused for every later rebuild.
     */
    private PapyrusBlankView mContainerView;

    public MainAppCatalogView(Context context)
    {
        super(context);
    }

    public MainAppCatalogView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public MainAppCatalogView(Context context,  AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MainAppCatalogView(Context context,  AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    // == Published Methods ==

    public void didEnterBackground()
    {
        // Actions are dispatched before the script is queued. Both read the current top section,
        // so nothing runs if the page has no top section or lacks the matching properties.
        performActionWhenBackground();
        performScriptWhenBackground();
    }

    public void didEnterForeground()
    {
        // Same order as for the background transition, using the foreground property names.
        performActionWhenForeground();
        performScriptWhenForeground();
    }

    /**
     * Returns null until a view with id "container" has been created.
     */
    public ViewGroup getContainerView()
    {
        return mContainerView;
    }

    // == Inherited Methods ==

    @Override
    protected void initAttributes()
    {
        super.initAttributes();
        // With a profile in use, mStatsGravity becomes BottomRight; otherwise the value set by the
        // superclass stays.
        if (BaseKit.usesProfile()) {
            mStatsGravity = BKGeometry.BKGravity.BottomRight;
        }
    }

    // == Overridden Methods ==

    @Override
    public boolean usesModuleLoader()
    {
        return false;
    }

    /**
     * Fires the top section's action-when-background. Its parameters come from
     * params-when-background, and entries nested under that map's "params" key are copied up to
     * the top level. For example, params-when-background {params: {id: "7"}} lets the action also
     * see id = "7". Each nested value is cast to String.
     */
    protected void performActionWhenBackground() {
        String action = null;

        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-background");
        }
        if (action != null) {
            // topSection cannot be null here, because action can only be set when it exists.
            HashMap<String,Object> paramsMap = topSection.paramsForProperty("params-when-background");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            HashMap<String,Object> map = params.paramsForProperty("params");
            for (String key : map.keySet()) {
                String value = (String)map.get(key);
                params.setValueForProperty(key, value);
            }

            final String actionWhenBackground = action;
            // The action runs from a block that BaseKit delays by 10 instead of running inline.
            // Afterwards the block dismisses the popup when close-popup is true.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenBackground, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });

            // The follow-up action and its post-params are read from the params already built, and
            // are scheduled with the same delay as the main action. Each block checks its own
            // close-popup flag.
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                paramsMap = params.paramsForProperty("post-params");
                final PapyrusDataActionParams postParams = new PapyrusDataActionParams(paramsMap);
                final String actionWhenForeground = postAction;
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(actionWhenForeground, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Foreground counterpart of performActionWhenBackground, reading action-when-foreground and
     * params-when-foreground. Flattening the params, the delayed dispatch, the close-popup check
     * and the post-action handling all work the same way.
     */
    protected void performActionWhenForeground() {
        String action = null;

        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-foreground");
        }
        if (action != null) {
            HashMap<String,Object> paramsMap = topSection.paramsForProperty("params-when-foreground");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            HashMap<String,Object> map = params.paramsForProperty("params");
            for (String key : map.keySet()) {
                String value = (String)map.get(key);
                params.setValueForProperty(key, value);
            }

            final String actionWhenForeground = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenForeground, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });

            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                paramsMap = params.paramsForProperty("post-params");
                final PapyrusDataActionParams postParams = new PapyrusDataActionParams(paramsMap);
                final String postActionWhenForeground = postAction;
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postActionWhenForeground, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Queues the top section's script-when-background. When form-when-background names a form, the
     * script runs only if that form validates, and it then receives that form's data. With no form
     * named, it runs with null form data.
     */
    protected void performScriptWhenBackground() {
        String script = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-background");
        }
        if (script != null) {
            String formIdentifier = null;
            HashMap formData = null;

            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-background");
            }

            // If validation fails, the script is dropped and nothing is queued.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                }

                final String scriptWhenBackground = script;
                final HashMap capturedFormData = formData;
                // The script and form data are captured now, so the queued operation uses the
                // values read at the moment of the transition.
                addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenBackground, capturedFormData);
                    }
                });
            }
        }
    }

    /**
     * Foreground counterpart of performScriptWhenBackground, using script-when-foreground and
     * form-when-foreground.
     */
    protected void performScriptWhenForeground() {
        String script = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-foreground");
        }
        if (script != null) {
            String formIdentifier = null;
            HashMap formData = null;

            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-foreground");
            }

            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                }

                final String scriptWhenForeground = script;
                final HashMap capturedFormData = formData;
                addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenForeground, capturedFormData);
                    }
                });
            }
        }
    }

    /**
     * Queues the top section's script-when-read and passes it the triggering action and its data.
     * It does nothing when no such script is declared. Unlike the transition scripts, no form is
     * validated here.
     */
    public void performScriptWhenReadForAction(final String action, final HashMap<String,Object> dataDict) {
        String script = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-read");
        }
        if (script != null) {
            final String scriptWhenRead = script;
            addOperation(new Runnable() {
                public void run() {
                    performScriptForAction(scriptWhenRead, action, dataDict);
                }
            });
        }
    }

    // == Overridden Methods of PapyrusSbmlView Datasource ==

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper)
    {
        // The superclass builds the view first; only blank views are examined further.
        PapyrusObjectView objectView = super.sbmlViewCreateViewForObject(sbmlView, object, helper);
        if (objectView instanceof PapyrusBlankView) {
            PapyrusBlankView blankView = (PapyrusBlankView)objectView;
            String identifier = blankView.valueForProperty("id");
            // Assumes every blank view carries an id property. Any id other than "container"
            // leaves the new view unchanged.
            if (identifier.equals("container")) {
                // On a rebuild, the freshly created blank view only passes its frame, owner,
                // delegate, autoresizing mask and object to the kept instance. The kept instance
                // is returned in its place, so callers of getContainerView keep a live view.
                if (mContainerView != null) {
                    mContainerView.setFrame(blankView.getFrame());
                    mContainerView.setOwner(blankView.getOwner());
                    mContainerView.setDelegate(blankView.getDelegate());
                    mContainerView.setAutoresizingMask(blankView.getAutoresizingMask());
                    mContainerView.setObject(object, helper);
                    objectView = mContainerView;
                }
                else {
                    mContainerView = blankView;
                    // View.generateViewId gives the container an Android id that does not clash
                    // with resource-generated ids.
                    blankView.setId(View.generateViewId());
                }
            }
        }
        return objectView;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void setCatalog(StoreCatalog catalog) {
        super.setCatalog(catalog);
    }
}
