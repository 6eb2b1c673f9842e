/*
 * A popup store view that shows a display unit's SBML page in an embedded scroll view. While a
 * host view is set and not disappeared, it hands most queries to that host: environment, resource
 * loader, action handling and topmost views. setDisplayUnit picks a module loader, keeps the
 * unit's environment, resolves a popup SBML name through a chain of candidate file names and loads
 * it into mSbmlView; loadScriptContext resolves a matching .js name the same way. didAppear
 * activates the page, links owned objects to masters in the host screen, and runs the page's
 * load-time action and script; didDisappear runs the unload ones before tearing down. mSbmlView
 * must be assigned before initSubviews or any lifecycle callback runs, because none of these
 * methods checks it for null.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StorePopupBaseView extends StoreBaseView {

    /**
     * The view that presented this popup. It is consulted only while non-null and not disappeared;
     * otherwise every delegating method below falls back to the superclass behaviour.
     */
    private StoreBaseView mHostView;

    /**
     * Assigned in setDisplayUnit; when non-null, getResourceLoader returns it ahead of the host's
     * loader and the catalog's loader.
     */
    protected PapyrusResourceLoader mModuleLoader;
    /**
     * Holds the loaded SBML page and supplies its objects, top-section properties, forms and group
     * lookups to the methods below.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * The display unit's environment captured in setDisplayUnit, written back onto the display
     * unit in didResume; it stays null if setDisplayUnit was never called.
     */
    protected HashMap<String, Object> mLastEnvironment;

    public StorePopupBaseView(Context context) {
        super(context);
    }

    public StorePopupBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePopupBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StorePopupBaseView(Context context, Rect frameRect) {
        super(context, frameRect);
    }

    /**
     * Chooses the tablet or phone layout by device class; the cast throws ClassCastException if
     * the inflated root is not a StorePopupBaseView.
     */
    public static StorePopupBaseView loadFromXml() {
        if (BaseKit.isTablet()) {
            return (StorePopupBaseView) BaseKit.loadFromXml("store_popupview_tablet");
        } else {
            return (StorePopupBaseView) BaseKit.loadFromXml("store_popupview_phone");
        }
    }

    // Operation
    protected void attachSlaveViews() {
        // Master lookups go through getTopmostStoreView, which resolves through a visible host, so
        // an owner identifier can name an object in the screen that opened the popup.
        StoreBaseView hostStoreView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object: objects) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            // Objects without a view or with an empty owner string are skipped; getOwner must not
            // return null, since length() is called on it directly.
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = hostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (masterView != null) {
                    // Each owned object is attached to the master view found under its owner
                    // identifier; an owner that resolves to no view is ignored.
                    masterView.attachSlaveView(objectView);
                }
            }
        }
    }

    // Operation
    protected void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The top section's first-responder property names the view to focus; without a top
        // section or that property, nothing is focused.
        String responderIdent = topSection != null ? topSection.valueForProperty("first-responder") : null;
        if (responderIdent != null) {
            // Uses this class's own lookup, so the responder may be found in this view, the SBML
            // page or the host's content view.
            BKView objectView = getObjectViewForIdentifier(responderIdent);
            if (objectView != null) {
                objectView.becomeFirstResponder();
            }
        }
    }

    // Operation
    protected void detachSlaveViews() {
        // Mirrors attachSlaveViews, so masters are found again only if the host is still in the
        // same visible or disappeared state as when attaching, because getTopmostStoreView depends
        // on it.
        StoreBaseView hostStoreView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object: objects) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = hostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (masterView != null) {
                    masterView.detachSlaveView(objectView);
                }
            }
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated before slaves are attached and before the load-time action, script
        // and first-responder steps read the page, and first-responder handling runs last once
        // everything else is in place.
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
        becomeFirstResponderWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // Unload action and script are issued before the page objects are deactivated and
        // detached, so they see the page as it was while shown.
        performActionWhenUnloaded();
        performScriptWhenUnloaded();

        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();
    }

    @Override
    protected void didFireAction(String actionID, PapyrusActionDispatcher sender, PapyrusActionParams params) {
        // Actions raised in the popup are handled by the host while it is visible, so the
        // presenting screen reacts to them; once the host has disappeared this view handles them
        // itself.
        StoreBaseView hostView = mHostView;
        if (hostView != null && !hostView.isDisappeared()) {
            hostView.didFireAction(actionID, sender, params);
        } else {
            super.didFireAction(actionID, sender, params);
        }
    }

    @Override
    public void didResume() {
        super.didResume();

        // Restores the environment captured in setDisplayUnit onto the display unit before the
        // page objects resume.
        getDisplayUnit().setEnvironment(mLastEnvironment);

        mSbmlView.resumeObjects();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // Suspends the SBML page objects after the superclass suspend; didResume reverses this.
        mSbmlView.suspendObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        // Also clears the embedded SBML view's caches, not just this view's.
        mSbmlView.discardCaches();
    }

    @Override
    public StoreCatalogBaseView getContainingCatalogView() {
        // A visible host that is itself a catalog view is returned directly; any other visible
        // host is asked in turn, which can walk up a chain of nested popups.
        StoreBaseView hostView = mHostView;
        if (hostView != null && !hostView.isDisappeared()) {
            if (hostView instanceof StoreCatalogBaseView) {
                return (StoreCatalogBaseView) hostView;
            } else {
                return hostView.getContainingCatalogView();
            }
        } else {
            return super.getContainingCatalogView();
        }
    }

    @Override
    public String getContainingSubview() {
        StoreBaseView hostView = mHostView;
        if (hostView != null && !hostView.isDisappeared()) {
            // While the host is visible, the subview name is the host's, so the popup reports
            // itself as part of the host's subview.
            return hostView.getContainingSubview();
        } else {
            return super.getContainingSubview();
        }
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        StoreBaseView hostView = mHostView;
        if (hostView != null && !hostView.isDisappeared()) {
            // The host's environment replaces this view's own while the host is visible;
            // setDisplayUnit passes this value into the loaded SBML page.
            return hostView.getEnvironment();
        } else {
            return super.getEnvironment();
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdent) {
        // Starts at null so the first step always runs; each later source is tried only while
        // nothing has been found, so the first match wins.
        HashMap<String, Object> formData = null;
        // 1. Search the top-most content view.
        if (formData == null) {
            formData = super.getFormDataForIdentifier(formIdent);
        }
        // 2. Search an SBML view.
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(formIdent);
        }
        // 3. Search the topmost content view of the host view.
        if (formData == null && mHostView != null && !mHostView.isDisappeared()) {
            // Forms on the host's screen are reachable from the popup, but only while the host is
            // visible.
            formData = mHostView.getTopmostContentView().getFormDataForIdentifier(formIdent);
        }
        // super.getTopmostContentView bypasses this class's override, so this step reaches this
        // view's own topmost content view even while a host is visible.
        if (formData == null) {
            // 4. Search this view including its host view.
            formData = super.getTopmostContentView().getFormDataForIdentifier(formIdent);
        }
        return formData;
    }

    public StoreBaseView getHostView() {
        // May return a host that has already disappeared; the methods here check isDisappeared
        // before using it.
        return mHostView;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectIdent) {
        // Same search order as getFormDataForIdentifier, and the first source that yields a view
        // wins.
        PapyrusObjectView objectView = null;
        // 1. Search the top-most content view.
        if (objectView == null) {
            objectView = super.getObjectViewForIdentifier(objectIdent);
        }
        // 2. Search an SBML view.
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(objectIdent);
        }
        // 3. Search the topmost content view of the host view.
        if (objectView == null && mHostView != null && !mHostView.isDisappeared()) {
            // Lets popup code address objects on the host's screen while the host is visible.
            objectView = mHostView.getTopmostContentView().getObjectViewForIdentifier(objectIdent);
        }
        if (objectView == null) {
            // 4. Search this view including its host view.
            objectView = super.getTopmostContentView().getObjectViewForIdentifier(objectIdent);
        }
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupIdent) {
        // The list returned by super is appended to in place and returned. No duplicate check is
        // made, so a view reachable through more than one source appears once per source.
        ArrayList<PapyrusObjectView> objects = super.getObjectViewsForGroup(groupIdent);
        objects.addAll(mSbmlView.getObjectViewsForGroup(groupIdent));
        objects.addAll(super.getTopmostContentView().getObjectViewsForGroup(groupIdent));
        if (mHostView != null && !mHostView.isDisappeared()) {
            objects.addAll(mHostView.getTopmostContentView().getObjectViewsForGroup(groupIdent));
        }
        return objects;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdent) {
        // Collects owned object views in the same order as getObjectViewsForGroup: superclass,
        // SBML page, own topmost content view, then the visible host's topmost content view.
        ArrayList<PapyrusObjectView> objects = super.getObjectViewsForOwner(ownerIdent);
        objects.addAll(mSbmlView.getObjectViewsForOwner(ownerIdent));
        objects.addAll(super.getTopmostContentView().getObjectViewsForOwner(ownerIdent));
        if (mHostView != null && !mHostView.isDisappeared()) {
            objects.addAll(mHostView.getTopmostContentView().getObjectViewsForOwner(ownerIdent));
        }
        return objects;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Only the SBML page's objects are reported; objects reachable through super or the host
        // are not included.
        return mSbmlView.getObjects();
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
        // Precedence is module loader, then a visible host's loader, then the catalog's loader.
        // For example, with no module loader and a disappeared host, the catalog's loader is
        // returned.
        if (mModuleLoader != null) {
            return mModuleLoader;
        } else {
            StoreBaseView hostView = mHostView;
            if (hostView != null && !hostView.isDisappeared()) {
                return hostView.getResourceLoader();
            } else {
                return getCatalog().getResourceLoader();
            }
        }
    }

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // Resolves through getResourceLoader, so the module loader set in setDisplayUnit decides
        // which candidate names exist.
        PapyrusResourceLoader loader = this.getResourceLoader();
        // A unit with its own SBML first tries its identifier, e.g. identifier u1 gives
        // u1_popup.sbml, used only if the loader can find it.
        if (displayUnit.hasOwnSbml()) {
            String candidate = String.format("%s_popup.sbml", displayUnit.getIdentifier());
            if (loader.getResourcePathWithName(candidate) != null) {
                return candidate;
            }
        }
        // Only banner, showcase and collection go through the candidate chain; any other type gets
        // catalog_default_popup.sbml without an existence check. getType must not return null.
        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            return "catalog_default_popup.sbml";
        }
    }

    /**
     * Returns the first candidate the loader can resolve. Example: type banner, category c1,
     * template t2, owner o1 tries c1_t2_popup.sbml, c1_popup.sbml, category_c1_t2_popup.sbml,
     * category_o1_popup.sbml, banner_o1_t2_popup.sbml, banner_o1_popup.sbml,
     * banner_default_t2_popup.sbml, and otherwise returns banner_default_popup.sbml.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        PapyrusResourceLoader loader = getResourceLoader();

        String subcatalogIdent = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdent = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        // An alternate-name entry in the environment overrides the unit's owner in every
        // owner-based candidate.
        String ownerIdent = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (ownerIdent == null) {
            ownerIdent = displayUnit.getOwner();
        }

        String candidate;
        // The template comes from the unit's data dictionary, not its environment; when it is
        // absent, all template candidates are skipped.
        String templateIdent = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

        // If it belongs to a category,
        if (categoryIdent != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryIdent, subcatalogIdent);
            // Steps 1 and 2 are skipped when the category unit exists but has no SBML of its own;
            // they run when it has one or when no category unit is found.
            if (categoryUnit == null || categoryUnit.hasOwnSbml()) {
                // (1) category-template_popup.sbml
                if (templateIdent != null) {
                    candidate = String.format("%s_%s_popup.sbml", categoryIdent, templateIdent);
                    if (loader.getResourcePathWithName(candidate) != null) {
                        return candidate;
                    }
                }
                // (2) category_popup.sbml
                candidate = String.format("%s_popup.sbml", categoryIdent);
                if (loader.getResourcePathWithName(candidate) != null) {
                    return candidate;
                }
            }
            // (3) category_category-template_popup.sbml
            if (templateIdent != null) {
                candidate = String.format("category_%s_%s_popup.sbml", categoryIdent, templateIdent);
                if (loader.getResourcePathWithName(candidate) != null) {
                    return candidate;
                }
            }
            // (4) category_owner_popup.sbml
            candidate = String.format("category_%s_popup.sbml", ownerIdent);
            if (loader.getResourcePathWithName(candidate) != null) {
                return candidate;
            }
        }

        // (5) type_owner_template_popup.sbml
        if (templateIdent != null) {
            candidate = String.format("%s_%s_%s_popup.sbml", type, ownerIdent, templateIdent);
            if (loader.getResourcePathWithName(candidate) != null) {
                return candidate;
            }
        }
        // (6) type_owner_popup.sbml
        candidate = String.format("%s_%s_popup.sbml", type, ownerIdent);
        if (loader.getResourcePathWithName(candidate) != null) {
            return candidate;
        }

        // (7) type_default_template_popup.sbml
        if (templateIdent != null) {
            candidate = String.format("%s_default_%s_popup.sbml", type, templateIdent);
            if (loader.getResourcePathWithName(candidate) != null) {
                return candidate;
            }
        }
        // (8) type_default_popup.sbml
        return String.format("%s_default_popup.sbml", type);
    }

    @Override
    public String getScreenName() {
        // The screen name is the resolved popup SBML file name whenever a display unit is set.
        DisplayUnit displayUnit = getDisplayUnit();
        if (displayUnit != null) {
            return getSbmlNameForDisplayUnit(displayUnit);
        } else {
            return super.getScreenName();
        }
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = this.getResourceLoader();
        // The own-file check is gated on hasOwnSbml even for scripts, so a unit without its own
        // SBML never gets an identifier-named script.
        if (displayUnit.hasOwnSbml()) {
            String candidate = String.format("%s_popup.js", displayUnit.getIdentifier());
            if (loader.getResourcePathWithName(candidate) != null) {
                return candidate;
            }
        }
        if (displayUnit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            // Types other than the three listed get this shared default script name, with no
            // existence check.
            return "catalog_default_popup.js";
        }
    }

    /**
     * Mirrors getSbmlNameForDisplayUnitWithType step by step with a .js suffix, so a page and its
     * script are chosen by the same rules and usually pair up.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        PapyrusResourceLoader loader = getResourceLoader();

        String subcatalogIdent = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdent = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String ownerIdent = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (ownerIdent == null) {
            ownerIdent = displayUnit.getOwner();
        }

        String candidate;
        String templateIdent = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

        // If it belongs to a category,
        if (categoryIdent != null) {
            // Same category gating as the SBML chain: steps 1 and 2 run only when the category
            // unit is missing or has its own SBML.
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryIdent, subcatalogIdent);
            if (categoryUnit == null || categoryUnit.hasOwnSbml()) {
                // (1) category-template_popup.js
                if (templateIdent != null) {
                    candidate = String.format("%s_%s_popup.js", categoryIdent, templateIdent);
                    if (loader.getResourcePathWithName(candidate) != null) {
                        return candidate;
                    }
                }
                // (2) category_popup.js
                candidate = String.format("%s_popup.js", categoryIdent);
                if (loader.getResourcePathWithName(candidate) != null) {
                    return candidate;
                }
            }
            // (3) category_category-template_popup.js
            if (templateIdent != null) {
                candidate = String.format("category_%s_%s_popup.js", categoryIdent, templateIdent);
                if (loader.getResourcePathWithName(candidate) != null) {
                    return candidate;
                }
            }
            // (4) category_owner_popup.js
            candidate = String.format("category_%s_popup.js", ownerIdent);
            if (loader.getResourcePathWithName(candidate) != null) {
                return candidate;
            }
        }

        // (5) type_owner_template_popup.js
        if (templateIdent != null) {
            candidate = String.format("%s_%s_%s_popup.js", type, ownerIdent, templateIdent);
            if (loader.getResourcePathWithName(candidate) != null) {
                return candidate;
            }
        }
        // (6) type_owner_popup.js
        candidate = String.format("%s_%s_popup.js", type, ownerIdent);
        if (loader.getResourcePathWithName(candidate) != null) {
            return candidate;
        } else {
            // (7) type_default_template_popup.js
            if (templateIdent != null) {
                candidate = String.format("%s_default_%s_popup.js", type, templateIdent);
                if (loader.getResourcePathWithName(candidate) != null) {
                    return candidate;
                }
            }
            // (8) type_default_popup.js
            return String.format("%s_default_popup.js", type);
        }
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String viewIdent) {
        // Tried in order until a view is found: super, this class's topmost content view, the
        // visible host's topmost content view, then super's topmost content view.
        StoreBaseView subview;
        // 1. Search the top-most content view.
        subview = super.getStoreViewForIdentifier(viewIdent);
        // 2. Search this view including its host view.
        if (subview == null) {
            // This calls the override below, so while a host is visible this step and step 3
            // search the same host content view.
            subview = getTopmostContentView().getStoreViewForIdentifier(viewIdent);
        }
        // 3. Search the host view's top-most content view.
        if (subview == null && mHostView != null && !mHostView.isDisappeared()) {
            subview = mHostView.getTopmostContentView().getStoreViewForIdentifier(viewIdent);
        }
        if (subview == null) {
            subview = super.getTopmostContentView().getStoreViewForIdentifier(viewIdent);
        }
        return subview;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // The host's variables go in first and this view's are added over them, so on a shared key
        // this view's value wins.
        HashMap<String, String> variables = new HashMap<String,String>();
        StoreBaseView hostView = mHostView;
        if (hostView != null && !hostView.isDisappeared()) {
            variables.putAll(hostView.getTemplateVariables());
        }
        variables.putAll(super.getTemplateVariables());
        return variables;
    }

    @Override
    public StoreBaseView getTopmostContentView() {
        StoreBaseView hostView = mHostView;
        if (hostView != null && !hostView.isDisappeared()) {
            // While visible, the host decides the topmost content view, so popups nested in popups
            // resolve to the outermost visible host's answer.
            return hostView.getTopmostContentView();
        } else {
            return super.getTopmostContentView();
        }
    }

    @Override
    public StoreBaseView getTopmostStoreView() {
        StoreBaseView hostView = mHostView;
        if (hostView != null && !hostView.isDisappeared()) {
            // getTopmostStoreView resolves through the host the same way; attachSlaveViews and
            // detachSlaveViews depend on this.
            return hostView.getTopmostStoreView();
        } else {
            return super.getTopmostStoreView();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // The SBML page gets the first chance to consume a back press; only if it declines does
        // the superclass handle it.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the SBML view holds a loaded page, whatever the
        // display unit is.
        return mSbmlView.getPage() != null;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // A transparent background leaves what lies behind the popup visible outside its drawn
        // content.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Registers this view as the SBML view's delegate; release clears it.
        mSbmlView.setDelegate(this);
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // getDisplayUnit must be set before this runs, since the script name is derived from it.
        // If the loader cannot resolve the name, the superclass script context is used.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        } else {
            return super.loadScriptContext();
        }
    }

    // Operation
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The top section's action-when-loaded property names the action; without a top section or
        // that property, nothing happens.
        final String actionID = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;
        if (actionID != null) {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            // Entries under the nested params key are copied onto params as properties; each value
            // is cast to String.
            HashMap<String, Object> customParamsDict = params.paramsForProperty("params");
            for (String field: customParamsDict.keySet()) {
                params.setValueForProperty(field, (String) customParamsDict.get(field));
            }
            // The action is scheduled through BaseKit with a delay of 10 instead of being fired
            // inline, so the post-action and post-script calls below are made before the delayed
            // block runs.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    // Goes through this class's didFireAction, so a host that is still visible
                    // when the block runs receives the action.
                    didFireAction(actionID, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    // Operation
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps as performActionWhenLoaded, keyed on action-when-touched and
        // params-when-touched; touchesEnded calls it on a single tap.
        final String actionID = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
        if (actionID != null) {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> customParamsDict = params.paramsForProperty("params");
            for (String field: customParamsDict.keySet()) {
                params.setValueForProperty(field, (String) customParamsDict.get(field));
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionID, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    // Operation
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps keyed on action-when-unloaded and params-when-unloaded. Only the firing is
        // delayed, so the post steps run during didDisappear itself.
        final String actionID = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionID != null) {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> customParamsDict = params.paramsForProperty("params");
            for (String field: customParamsDict.keySet()) {
                params.setValueForProperty(field, (String) customParamsDict.get(field));
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionID, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    // Operation
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The script text comes from script-when-loaded. An optional form-when-loaded names a form
        // whose data is passed to it.
        final String script = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String formIdent = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
            // Suppress invocation if the specified form is invalid.
            if (formIdent != null && !validateFormDataForIdentifier(formIdent)) {
                return;
            }
            // Form data is captured now, before queuing, so the script sees the values as they
            // were at load time.
            final HashMap<String, Object> formData = formIdent != null ? getFormDataForIdentifier(formIdent) : null;
            // The script runs later through addOperation, not inline, so didAppear continues with
            // becomeFirstResponderWhenLoaded first.
            addOperation(new Runnable() {
                public void run() {
                    performScript(script, formData);
                }
            });
        }
    }

    // Operation
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same as performScriptWhenLoaded but keyed on script-when-touched and form-when-touched.
        final String script = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formIdent = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
            // Suppress invocation if the specified form is invalid.
            if (formIdent != null && !validateFormDataForIdentifier(formIdent)) {
                return;
            }
            final HashMap<String, Object> formData = formIdent != null ? getFormDataForIdentifier(formIdent) : null;
            addOperation(new Runnable() {
                public void run() {
                    performScript(script, formData);
                }
            });
        }
    }

    // Operation
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same as performScriptWhenLoaded but keyed on script-when-unloaded and
        // form-when-unloaded; it is queued during didDisappear, before the page objects are
        // deactivated.
        final String script = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formIdent = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
            // Suppress invocation if the specified form is invalid.
            if (formIdent != null && !validateFormDataForIdentifier(formIdent)) {
                return;
            }
            final HashMap<String, Object> formData = formIdent != null ? getFormDataForIdentifier(formIdent) : null;
            addOperation(new Runnable() {
                public void run() {
                    performScript(script, formData);
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before the SBML view is released, so the released page no longer
        // reports to this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        // The module loader is set before the SBML name is resolved, because name resolution goes
        // through getResourceLoader, which prefers it.
        mModuleLoader = getModuleLoaderForDisplayUnit(displayUnit);
        // Keeps the unit's environment so didResume can restore it.
        mLastEnvironment = displayUnit.getEnvironment();
        String popupSbml = getSbmlNameForDisplayUnit(displayUnit);
        // Environment and template variables include the host's only if setHostView was called
        // before this method; a host set later does not change the loaded page.
        mSbmlView.loadContentsOfFileNamed(popupSbml, getEnvironment(), getTemplateVariables());
    }

    public void setHostView(StoreBaseView hostView) {
        // Only stores the reference; it does not attach slaves or reload anything, so the new host
        // matters only on the next lookup or lifecycle call.
        mHostView = hostView;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap-up fires the touch action and script; other gestures go straight to
        // the superclass.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // The SBML page objects are refreshed after the superclass status update.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdent) {
        // Every source must accept the form, in the same order as the lookups; the first refusal
        // returns false and later sources are not asked.
        if (!super.validateFormDataForIdentifier(formIdent)) {
            return false;
        }
        if (!mSbmlView.validateFormDataForIdentifier(formIdent)) {
            return false;
        }
        // The host's content view is checked only while the host is visible; otherwise this step
        // is skipped rather than failing.
        if (mHostView != null && !mHostView.isDisappeared() && !mHostView.getTopmostContentView().validateFormDataForIdentifier(formIdent)) {
            return false;
        }
        return super.getTopmostContentView().validateFormDataForIdentifier(formIdent);
    }
}
