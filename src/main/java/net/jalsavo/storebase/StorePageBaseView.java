/*
 * Shows one store display unit as a page. It picks a markup page (.sbml) and a companion script
 * (.js) by asking the resource loader about candidate file names in a fixed fallback order, loads
 * the page into a scroll view under an optional navigation bar, and passes lifecycle events down
 * to it. Lookups for object views, groups, owners, form data and validation first ask the
 * superclass, then the page view, the page's own navibar and the shared navibar. On appearing, it
 * activates page objects, links them to owner views found in the topmost store view, and runs the
 * actions and scripts named in the page's top section. Disappearing removes those links and runs
 * the unload hooks.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StorePageBaseView extends StoreContainerView {

    /**
     * Scroll view holding the loaded page. Almost every method uses it without a null check, so it
     * must be set before any lifecycle, layout or lookup call.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * Shared navigation bar. It may be null, in which case navibar work is skipped and the page
     * view fills the whole height.
     */
    protected SubViewNavibarView    mNavibarView;
    /**
     * Extra navibar created only for display units that have their own navibar, and added as a
     * child of mNavibarView. It is null otherwise.
     */
    private StorePageNavibarView    mPageNavibar;

    /**
     * Store view given through setHostView. This class only stores it and returns it.
     */
    private StoreBaseView           mHostView;

    // instantiating
    public StorePageBaseView(Context context) {
        super(context);
    }

    public StorePageBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StorePageBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Chooses the tablet or phone layout resource and casts whatever it loads. The resource must
     * produce a StorePageBaseView, or the cast throws ClassCastException.
     */
    public static StorePageBaseView loadFromXml() {
        return (StorePageBaseView)(BaseKit.isTablet() ? BaseKit.loadFromXml("store_pageview_tablet") : BaseKit.loadFromXml("store_pageview_phone"));
    }

    /**
     * Takes each page object that has a view and a non-empty owner, finds the owner's view, and
     * attaches the object's view to it as a slave. getOwner must not return null, because length()
     * is called on it. Objects whose owner view cannot be found are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView containingStoreView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            String owner = object.getOwner();
            if (slaveView != null && owner.length() > 0) {
                // The owner is looked up through the topmost store view, not through this page, so
                // it can match a view outside this page.
                PapyrusObjectView masterView = containingStoreView.getObjectViewForIdentifier(owner);
                if (masterView != null) {
                    masterView.attachSlaveView(slaveView);
                }
            }
        }
    }

    /**
     * Reads the top section's "first-responder" property and gives focus to the view with that
     * identifier, using this class's lookup chain. A missing section, property or view does
     * nothing.
     */
    protected void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String firstResponder = topSection != null ? topSection.valueForProperty("first-responder") : null;
        if (firstResponder != null) {
            BKView view = getObjectViewForIdentifier(firstResponder);
            if (view != null) {
                view.becomeFirstResponder();
            }
        }
    }

    /**
     * Walks the same objects as attachSlaveViews and detaches each slave. Owners are looked up
     * again rather than remembered, so a link whose owner can no longer be found is left in place.
     */
    protected void detachSlaveViews() {
        StoreBaseView containingStoreView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            String owner = object.getOwner();
            if (slaveView != null && owner.length() > 0) {
                PapyrusObjectView masterView = containingStoreView.getObjectViewForIdentifier(owner);
                if (masterView != null) {
                    masterView.detachSlaveView(slaveView);
                }
            }
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        mSbmlView.activateObjects();

        // objects in subsidiary view may fetch data
        // from master view.
        attachSlaveViews();

        // Reloading of subviews is only scheduled here. Status, actions, scripts and focus follow
        // after the objects are active and linked.
        scheduleToReloadSubviews();
        presentGuidePopup();
        updateStatus();

        // The loaded action fires after a delay of 10 and the script is queued through
        // addOperation. Their effects therefore need not happen in the order these calls are
        // written.
        performActionWhenLoaded();
        performScriptWhenLoaded();
        becomeFirstResponderWhenLoaded();

        // Ends the profiling that setDisplayUnit started, when profiling is on.
        if (BaseKit.usesProfile()) {
        	finishProfile();
        }
    }

    @Override
    public void didDisappear() {
        // Undoes didAppear in the same order: deactivate the objects, detach the slaves, cancel
        // the reload scheduled on appear, then run the unload action and script.
        super.didDisappear();

        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();

        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didResume() {
        super.didResume();

        // The resume is forwarded to the page objects and to the shared navibar when there is one.
        mSbmlView.resumeObjects();

        if (mNavibarView != null) {
            mNavibarView.didResume();
        }
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // The suspend is forwarded to the page objects and to the shared navibar when there is
        // one.
        mSbmlView.suspendObjects();

        if (mNavibarView != null) {
            mNavibarView.didSuspend();
        }
    }

    @Override
    public void discardCaches() {
        super.discardCaches();

        // Cached data is dropped in the page view and the shared navibar as well as in the
        // superclass.
        mSbmlView.discardCaches();

        if (mNavibarView != null) {
            mNavibarView.discardCaches();
        }
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Merges the containing catalog's environment with this view's own. putAll writes this
        // view's entries into the map the catalog view returned, so a shared key takes this view's
        // value. For example, catalog {a:1,b:2} merged with own {b:3} gives {a:1,b:3}. Without a
        // catalog view, only this view's environment is returned.
        StoreCatalogBaseView catalogView = getContainingCatalogView();
        if (catalogView != null) {
            HashMap<String, String> environment = catalogView.getEnvironment();
            environment.putAll(super.getEnvironment());
            return environment;
        } else {
            return super.getEnvironment();
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // The first non-null result wins, searched in this order: superclass, page view, page
        // navibar, shared navibar. If none knows the identifier, the result is null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);

        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }

        if (formData == null && mPageNavibar != null) {
            formData = mPageNavibar.getFormDataForIdentifier(identifier);
        }

        if (formData == null && mNavibarView != null) {
            formData = mNavibarView.getFormDataForIdentifier(identifier);
        }

        return formData;
    }

    public StoreBaseView getHostView() {
        return mHostView;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Same first-match order as the form data lookup: superclass, page view, page navibar,
        // shared navibar.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);

        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }

        if (objectView == null && mPageNavibar != null) {
            objectView = mPageNavibar.getObjectViewForIdentifier(identifier);
        }

        if (objectView == null && mNavibarView != null) {
            objectView = mNavibarView.getObjectViewForIdentifier(identifier);
        }

        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // Unlike the identifier lookups, this gathers matches from all four sources into the
        // superclass's list. That list must therefore be non-null and mutable, and duplicates are
        // kept.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        if (mPageNavibar != null) {
            objectViews.addAll(mPageNavibar.getObjectViewsForGroup(group));
        }
        if (mNavibarView != null) {
            objectViews.addAll(mNavibarView.getObjectViewsForGroup(group));
        }
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String identifier) {
        // Gathers views by owner identifier from all four sources, in the same way and the same
        // order as the group lookup.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(identifier);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(identifier));
        if (mPageNavibar != null) {
            objectViews.addAll(mPageNavibar.getObjectViewsForOwner(identifier));
        }
        if (mNavibarView != null) {
            objectViews.addAll(mNavibarView.getObjectViewsForOwner(identifier));
        }
        return objectViews;
    }

    /**
     * A unit with its own sbml first tries "<identifier>_page.sbml" and uses it only if the
     * resource loader resolves it. Otherwise the banner, showcase and collection types go to the
     * typed chain, and any other type gets "catalog_default_page.sbml" without an existence check.
     * getType must be non-null, because equals is called on it.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_page.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        }

        if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        }

        if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }

        return "catalog_default_page.sbml";
    }

    /**
     * Tries names from most to least specific and returns the first one the resource loader
     * resolves. The name part is the environment's "alternate-name", or else the unit's owner. The
     * template comes from the data dictionary. For example, with type "banner", owner "main",
     * template "dark" and no category, it tries "banner_main_dark_page.sbml", then
     * "banner_main_page.sbml", then "banner_default_dark_page.sbml". If none resolves, it returns
     * "banner_default_page.sbml" without checking that it exists.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String category = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String identifierName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (identifierName == null) {
            identifierName = displayUnit.getOwner();
        }
        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

        if (category != null) {
            // If the category cannot be found in the subcatalog, or it has its own sbml, names
            // built from its identifier are tried first. When it cannot be found, the raw category
            // string is used instead.
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);

            if (categoryUnit == null || categoryUnit.hasOwnSbml()) {
                if (template != null) {
                    // The template goes after "_page_" in this pattern, while every other pattern
                    // puts it before "_page".
                    String sbmlName = String.format("%s_page_%s.sbml", categoryUnit != null ? categoryUnit.getIdentifier() : category, template);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }

                String sbmlName = String.format("%s_page.sbml", categoryUnit != null ? categoryUnit.getIdentifier() : category);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            // The "category_" names are tried even when the category unit exists without its own
            // sbml. If none resolves, control falls through to the type-based names.
            if (template != null) {
                String sbmlName = String.format("category_%s_%s_page.sbml", identifierName, template);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            String sbmlName = String.format("category_%s_page.sbml", identifierName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (template != null) {
            String sbmlName = String.format("%s_%s_%s_page.sbml", type, identifierName, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        {
            // Tried with or without a template. If both alternate-name and owner are null,
            // String.format writes "null" into the name.
            String sbmlName = String.format("%s_%s_page.sbml", type, identifierName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (template != null) {
            String sbmlName = String.format("%s_default_%s_page.sbml", type, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // This last fallback is returned even if the resource loader cannot resolve it.
        return String.format("%s_default_page.sbml", type);
    }

    @Override
    public String getScreenName() {
        // The screen name is the sbml file chosen for the current display unit, so it depends on
        // which resources exist.
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        } else {
            return super.getScreenName();
        }
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit for .js files. The first probe still depends on
     * hasOwnSbml, and any other type falls back to "catalog_default_page.js" without an existence
     * check.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_page.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (displayUnit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        }

        if (displayUnit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        }

        if (displayUnit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }

        return "catalog_default_page.js";
    }

    /**
     * Same fallback order as getSbmlNameForDisplayUnitWithType, with .js names. Each chain checks
     * only its own extension, so the page and its script can resolve at different levels of the
     * chain.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String category = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String identifierName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (identifierName == null) {
            identifierName = displayUnit.getOwner();
        }
        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

        if (category != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);

            if (categoryUnit == null || categoryUnit.hasOwnSbml()) {
                if (template != null) {
                    String scriptName = String.format("%s_page_%s.js", categoryUnit != null ? categoryUnit.getIdentifier() : category, template);
                    if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                        return scriptName;
                    }
                }

                String scriptName = String.format("%s_page.js", categoryUnit != null ? categoryUnit.getIdentifier() : category);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            if (template != null) {
                String scriptName = String.format("category_%s_%s_page.js", identifierName, template);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            String scriptName = String.format("category_%s_page.js", identifierName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (template != null) {
            String scriptName = String.format("%s_%s_%s_page.js", type, identifierName, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        {
            String scriptName = String.format("%s_%s_page.js", type, identifierName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (template != null) {
            String scriptName = String.format("%s_default_%s_page.js", type, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // Returned without an existence check. loadScriptContext then finds no path for it and
        // uses the superclass's context.
        return String.format("%s_default_page.js", type);
    }

    @Override
    public boolean handleBackPressed() {
        // The page view gets the first chance to consume back; the superclass handles it only if
        // the page view does not.
        if (mSbmlView.handleBackPressed()) {
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid once the page view holds a loaded page.
        return mSbmlView.getPage() != null;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Transparent, so whatever is behind the page shows through. With profiling on, stats are
        // drawn bottom-left and inverted.
        setBackgroundColor(Color.TRANSPARENT);

        if (BaseKit.usesProfile()) {
        	mStatsGravity   = BKGeometry.BKGravity.BottomLeft;
        	mInvertsStats   = true;
        }
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Needs mSbmlView to exist by the time this runs, right after super.initSubviews. The
        // shared navibar is switched to popup mode.
        mSbmlView.setDelegate(this);

        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    /**
     * Builds the page navibar to fill the shared navibar's bounds, copies this view's delegate and
     * layout into it, and routes its touches to the shared navibar. It requires mNavibarView to be
     * non-null.
     */
    protected void loadOwnNavibar() {
        mPageNavibar = new StorePageNavibarView(getContext(), mNavibarView.getBounds());
        mPageNavibar.setAutoresizingMask(18);
        mPageNavibar.setBackgroundColor(Color.TRANSPARENT);
        mPageNavibar.setDelegate(getDelegate());
        mPageNavibar.setLayout(getLayout());
        mPageNavibar.setTouchResponder(mNavibarView);
        mNavibarView.addView(mPageNavibar);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // The display unit must be non-null, because the name lookup dereferences it. If the
        // chosen script name does not resolve, the superclass's context is used.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);

        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        } else {
            return super.loadScriptContext();
        }
    }

    /**
     * Reads the top section's "action-when-loaded" and "params-when-loaded". Each entry of the
     * nested "params" map is copied to a top-level property, so that map must exist and its values
     * must be Strings, or the cast throws. The action fires after a delay of 10 with a null
     * sender, while the post action and post script run at once.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;

        if (actionName != null) {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> mutableParamsDict = params.paramsForProperty("params");
            for (String key : mutableParamsDict.keySet()) {
                String value = (String)mutableParamsDict.get(key);
                params.setValueForProperty(key, value);
            }

            // Copied into a final local so the anonymous Runnable can capture it.
            final String actionName_ = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName_, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, driven by "action-when-touched" and
     * "params-when-touched". It is called from touchesEnded on a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = topSection != null ? topSection.valueForProperty("action-when-touched") : null;

        if (actionName != null) {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> mutableParamsDict = params.paramsForProperty("params");
            for (String key : mutableParamsDict.keySet()) {
                String value = (String)mutableParamsDict.get(key);
                params.setValueForProperty(key, value);
            }

            final String actionName_ = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName_, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, driven by "action-when-unloaded" and
     * "params-when-unloaded". It is called from didDisappear.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;

        if (actionName != null) {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> mutableParamsDict = params.paramsForProperty("params");
            for (String key : mutableParamsDict.keySet()) {
                String value = (String)mutableParamsDict.get(key);
                params.setValueForProperty(key, value);
            }

            final String actionName_ = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName_, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs "script-when-loaded" only when no form is named or the named form validates across all
     * four sources. If validation fails, the script is skipped without notice. Form data is
     * collected now, at call time, and the script itself is queued through addOperation.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;

        if (scriptWhenLoaded != null) {
            String formWhenLoaded = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                final String scriptWhenLoaded_ = scriptWhenLoaded;
                final HashMap<String, Object> formData = formWhenLoaded != null ? getFormDataForIdentifier(formWhenLoaded) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenLoaded_, formData);
                    }
                });
            }
        }
    }

    /**
     * Same as performScriptWhenLoaded, using the "script-when-touched" and "form-when-touched"
     * properties.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = topSection != null ? topSection.valueForProperty("script-when-touched") : null;

        if (scriptWhenTouched != null) {
            String formWhenTouched = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                final String scriptWhenTouched_ = scriptWhenTouched;
                final HashMap<String, Object> formData = formWhenTouched != null ? getFormDataForIdentifier(formWhenTouched) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenTouched_, formData);
                    }
                });
            }
        }
    }

    /**
     * Same as performScriptWhenLoaded, using the "script-when-unloaded" and "form-when-unloaded"
     * properties.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;

        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                final String scriptWhenUnloaded_ = scriptWhenUnloaded;
                final HashMap<String, Object> formData = formWhenUnloaded != null ? getFormDataForIdentifier(formWhenUnloaded) : null;
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenUnloaded_, formData);
                    }
                });
            }
        }
    }

    /**
     * Asks the delegate to present the guide popup named by the "guide-popup" property. Nothing
     * happens without a delegate.
     */
    protected void presentGuidePopup() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String popup = topSection != null ? topSection.valueForProperty("guide-popup") : null;
        if (popup != null && mDelegate != null) {
            mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, popup);
        }
    }

    @Override
    public void release() {
        super.release();

        // Unhooks this view as the page view's delegate before releasing it.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * Takes the shared navibar through disappear, rebinds it to the containing subview under
     * "page", and brings it back through appear. A title is set only when the unit has its own.
     * The page navibar is created lazily and rebound in the same way, and the shared navibar's
     * back buttons are added to it. If the unit has no own navibar, an existing page navibar is
     * removed. Both mNavibarView and the display unit must be non-null.
     */
    protected void reloadNavibar() {
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();
    	if (getDisplayUnit().hasOwnTitle())
    		mNavibarView.setTitle(getDisplayUnit().getNavibarTitle());

        if (getDisplayUnit().hasOwnNavibar()) {
            if (mPageNavibar == null) {
                loadOwnNavibar();
            }

            mPageNavibar.didDisappear();
            mPageNavibar.setDisplayUnit(getDisplayUnit(), getCatalog());
            mPageNavibar.didAppear();
        	if (getDisplayUnit().hasOwnTitle())
        		mPageNavibar.setTitle(getDisplayUnit().getNavibarTitle());
            for (PapyrusButton backButton : mNavibarView.getBackButtons()) {
                mPageNavibar.addView(backButton);
            }
        } else if (mPageNavibar != null){
            unloadOwnNavibar();
        }
    }

    @Override
    public boolean scrollsToTop() {
        // When a showcase view exists, it answers instead of the page view.
        ShowcaseObjectView showcaseView = getShowcaseView();

        if (showcaseView != null) {
            return showcaseView.scrollsToTop();
        } else {
            return mSbmlView.scrollsToTop();
        }
    }

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        // The shared navibar gets the new delegate too. The page navibar receives a delegate only
        // when loadOwnNavibar creates it.
        super.setDelegate(delegate);
        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The superclass runs first; the sbml name and environment are computed afterwards. With a
        // null unit, only the superclass call and profiling start run, and the page is left as it
        // was.
        super.setDisplayUnit(displayUnit, catalog);

        if (BaseKit.usesProfile()) {
        	startProfile();
        }

        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            boolean hidesNavibar = displayUnit.hidesNavibar();

            // navibar
            setNavibarVisible(mNavibarView != null && !hidesNavibar);
            // setNavibarVisible has already laid out the page view, and passes false when there is
            // no shared navibar.
            if (mNavibarView != null) {
                reloadNavibar();
            }

            // main page
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    public void setHostView(StoreBaseView hostView) {
        mHostView = hostView;
    }

    /**
     * Puts the page view below the navibar's bottom edge when visible, or across the full bounds
     * otherwise. For example, with bounds height 800 and navibar bottom 44, the page view gets top
     * 44 and height 756. mNavibarView must be non-null whenever visible is true.
     */
    protected void setNavibarVisible(boolean visible) {
        float top    = visible ? mNavibarView.getFrame().getMaxY() : 0;
        float width  = getBounds().width;
        float height = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);

        mSbmlView.setFrame(new Rect(0, top, width, height));

        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        // A showcase view, when present, takes the setting instead of the page view.
        ShowcaseObjectView showcaseView = getShowcaseView();

        if (showcaseView != null) {
            showcaseView.setScrollsToTop(scrollsToTop);
        } else {
            mSbmlView.setScrollsToTop(scrollsToTop);
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A single tap runs the touched action and script before the superclass handles the event.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    /**
     * Takes the page navibar out of the view tree and drops the reference, so the next
     * reloadNavibar that needs it builds a new one.
     */
    protected void unloadOwnNavibar() {
        mPageNavibar.removeFromSuperview();
        mPageNavibar = null;
    }

    /**
     * Refreshes status and subviews of the shared navibar, then of the page navibar if one exists.
     * mNavibarView must be non-null.
     */
    protected void updateNavibar() {
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();

        if (mPageNavibar != null) {
            mPageNavibar.updateStatus();
            mPageNavibar.updateSubviews();
        }
    }

    @Override
    public void updateStatus() {
        // The navibars are refreshed after the superclass, and only when a shared navibar exists.
        super.updateStatus();

        if (mNavibarView != null) {
            updateNavibar();
        }
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // All sources must pass, and checking stops at the first failure. An absent navibar is
        // skipped as if it passed.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        if (!mSbmlView.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        if (mPageNavibar != null) {
            if (!mPageNavibar.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        if (mNavibarView != null) {
            if (!mNavibarView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        return true;
    }
}
