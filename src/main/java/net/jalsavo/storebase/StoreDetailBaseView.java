/*
 * Shows a store detail screen for one display unit. setDisplayUnit picks a module resource loader,
 * resolves an SBML layout name through a chain of lookups against that loader, sizes the SBML
 * scroll view around an optional navibar, and loads the layout. Lookups for object views, form
 * data and validation are passed in a fixed order through super, the SBML view, the unit's own
 * detail navibar and the shared navibar. Lifecycle hooks (didAppear, didDisappear, touchesEnded)
 * run the actions and scripts that the loaded page's top section names, then attach or detach
 * owned views.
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
import net.jalsavo.papyrus.PapyrusSbmlView;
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

public class StoreDetailBaseView extends StoreBaseView {
    /**
     * Holds the loaded SBML page. It is dereferenced without null checks throughout, so it must be
     * bound before initSubviews runs.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * May be null. Methods that dereference it directly are reached only after a null check, or,
     * in setNavibarVisible, only when visible is true, which setDisplayUnit passes only if this
     * field is non-null.
     */
    protected SubViewNavibarView mNavibarView;
    /**
     * Created by loadOwnNavibar as a child of mNavibarView and nulled by unloadOwnNavibar. It is
     * non-null only while the current display unit has its own navibar.
     */
    protected StoreDetailNavibarView mDetailNavibar;
    /**
     * Loader chosen per display unit in setDisplayUnit. When non-null, getResourceLoader returns
     * it instead of the catalog's loader.
     */
    protected PapyrusResourceLoader mModuleLoader;
    /**
     * Environment captured when the display unit is set. didResume writes it back onto the display
     * unit.
     */
    protected HashMap<String, Object> mLastEnvironment;

    private boolean mBackButtonHidden;

    private StoreBaseView mHostView;

    /**
     * Picks the tablet or phone layout resource by device class. The cast requires the layout's
     * root to be this type or a subclass.
     */
    static public StoreDetailBaseView loadFromXml()
    {
        StoreDetailBaseView detailView;

        if (BaseKit.isTablet()) {
            detailView = (StoreDetailBaseView)BaseKit.loadFromXml("store_detailview_tablet");
        } else {
            detailView = (StoreDetailBaseView)BaseKit.loadFromXml("store_detailview_phone");
        }
        return detailView;
    }

    public StoreDetailBaseView(Context context)
    {
        super(context);
    }

    public StoreDetailBaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StoreDetailBaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public StoreDetailBaseView(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * Makes the background transparent. In profiling builds it moves the stats overlay to the
     * bottom-left and inverts it.
     */
    @Override
    protected void initAttributes()
    {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);

        // プロファイル用の状態表示を設定する
        if (BaseKit.usesProfile()) {
            mStatsGravity = BKGeometry.BKGravity.BottomLeft;
            mInvertsStats = true;
        }
    }

    /**
     * Runs after super has built the subviews, so mSbmlView is bound. This view registers itself
     * as the SBML view's delegate so the SBML view can call back into it.
     */
    @Override
    protected void initSubviews()
    {
        super.initSubviews();

        mSbmlView.setDelegate(this);

        if (mNavibarView != null) {
            // A navibar shown inside a detail screen is switched into popup mode.
            mNavibarView.setPopupMode(true);
        }
    }

    /**
     * The delegate is cleared before the SBML view is released, so the released view keeps no
     * reference back to this one.
     */
    @Override
    public void release()
    {
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    public StoreBaseView getHostView()
    {
        return mHostView;
    }

    public void setHostView(StoreBaseView newHostView)
    {
        mHostView = newHostView;
    }

    /**
     * Layout name resolution. First it tries "<identifier>_detail.sbml" when the unit claims its
     * own SBML and the loader finds that file. Then banner, showcase and collection units go
     * through the type-specific chain. Any other type gets the catalog default name without
     * probing. For example, a unit with identifier "u1" and a u1_detail.sbml resource returns
     * "u1_detail.sbml".
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader loader = getResourceLoader();

        // 自身のSBMLが存在すれば、これを使う
        if (displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_detail.sbml", displayUnit.getIdentifier());
            // A non-null path means the loader found the resource. Only then is the name returned.
            String sbmlPath = loader.getResourcePathWithName(sbmlName);

            if (sbmlPath != null) {
                return sbmlName;
            }
        }

        // バナーの場合
        if (displayUnit.getType().equals("banner"))
        {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        }

        // ショーケースの場合
        if (displayUnit.getType().equals("showcase"))
        {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        }

        // コレクションの場合
        if (displayUnit.getType().equals("collection"))
        {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }

        // デフォルトのSBMLを使う
        return "catalog_default_detail.sbml";
    }

    /**
     * Probes candidate names in priority order and returns the first one the loader resolves.
     * Category-specific names come first when the environment has a category. Next come the type
     * plus alternate-name variants, with and without a template, then the type-plus-template
     * default. The final "<type>_default_detail.sbml" is returned unprobed. Each template variant
     * is tried before its plain form.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
    {
        PapyrusResourceLoader loader = getResourceLoader();

        String subcatalogId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");

        // Without an "alternate-name" entry, the owner stands in. A null owner is formatted by
        // String.format as the text "null".
        if (alternateName == null)
        {
            alternateName = displayUnit.getOwner();
        }

        // The template comes from the data dictionary, not the environment like the other three
        // keys.
        String templateId = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

        // カテゴリに属する場合は、カテゴリ用のSBMLを使う
        if (categoryId != null)
        {
            // The category is looked up within the unit's subcatalog. A null result is treated
            // like a category that has its own SBML.
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);

            // Names built from the category identifier are tried only when the category unit is
            // missing or has its own SBML. They use the unit's identifier if found, else the raw
            // category id.
            if (categoryUnit == null || categoryUnit.hasOwnSbml())
            {
                // テンプレート + 自身のカテゴリに対応するSBMLを使う
                if (templateId != null)
                {
                    // Example: category id "c7" and template "grid" give "c7_grid_detail.sbml".
                    String sbmlName = String.format("%s_%s_detail.sbml",
                            categoryUnit != null ? categoryUnit.getIdentifier() : categoryId,
                            templateId
                    );

                    String sbmlPath = loader.getResourcePathWithName(sbmlName);

                    if (sbmlPath != null)
                    {
                        return sbmlName;
                    }
                }

                // 自身のカテゴリに対応するSBMLを使う
                String sbmlName = String.format("%s_detail.sbml",
                        categoryUnit != null ? categoryUnit.getIdentifier() : categoryId);
                String sbmlPath = loader.getResourcePathWithName(sbmlName);

                if (sbmlPath != null)
                {
                    return sbmlName;
                }
            }

            // テンプレート + 自身のカテゴリに対応するSBMLを使う
            if (templateId != null)
            {
                // These alternate-name-based category names are tried even after the
                // identifier-based ones fail. Example: alternate name "shoes" and template "grid"
                // give "category_shoes_grid_detail.sbml".
                String sbmlName = String.format("category_%s_%s_detail.sbml", alternateName, templateId);
                String sbmlPath = loader.getResourcePathWithName(sbmlName);

                if (sbmlPath != null)
                {
                    return sbmlName;
                }
            }

            // 自身のカテゴリに対応するSBMLを使う
            {
                String sbmlName = String.format("category_%s_detail.sbml", alternateName);
                String sbmlPath = loader.getResourcePathWithName(sbmlName);

                if (sbmlPath != null)
                {
                    return sbmlName;
                }
            }
        }

        // テンプレート + 自身のIDに対応するSBMLを使う
        if (templateId != null)
        {
            // Reached when there is no category or no category file matched. Example: type
            // "banner", alternate name "shoes", template "grid" give
            // "banner_shoes_grid_detail.sbml".
            String sbmlName = String.format("%s_%s_%s_detail.sbml", type, alternateName, templateId);
            String sbmlPath = loader.getResourcePathWithName(sbmlName);

            if (sbmlPath != null)
            {
                return sbmlName;
            }
        }

        // 自身のIDに対応するSBMLを使う
        {
            // Example: "banner_shoes_detail.sbml".
            String sbmlName = String.format("%s_%s_detail.sbml", type, alternateName);
            String sbmlPath = loader.getResourcePathWithName(sbmlName);

            if (sbmlPath != null)
            {
                return sbmlName;
            }
        }

        // テンプレート用のSBMLを使う
        if (templateId != null)
        {
            // Example: "banner_default_grid_detail.sbml".
            String sbmlName = String.format("%s_default_%s_detail.sbml", type, templateId);
            String sbmlPath = loader.getResourcePathWithName(sbmlName);

            if (sbmlPath != null)
            {
                return sbmlName;
            }
        }

        // デフォルトのSBMLを使う
        return String.format("%s_default_detail.sbml", type);
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit with a ".js" suffix. Trying "<identifier>_detail.js" is
     * gated on hasOwnSbml, the same flag used for the layout. Unknown types return the catalog
     * default script name unprobed.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader loader = getResourceLoader();

        // 自身のJavaScriptが存在すれば、これを使う
        if (displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_detail.js", displayUnit.getIdentifier());
            String scriptPath = loader.getResourcePathWithName(scriptName);

            if (scriptPath != null) {
                return scriptName;
            }
        }

        // バナーの場合
        if (displayUnit.getType().equals("banner"))
        {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        }

        // ショーケースの場合
        if (displayUnit.getType().equals("showcase"))
        {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        }

        // コレクションの場合
        if (displayUnit.getType().equals("collection"))
        {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }

        // デフォルトのJavaScriptを使う
        return "catalog_default_detail.js";
    }

    /**
     * Follows exactly the same probe order and keys as getSbmlNameForDisplayUnitWithType, so a
     * unit's script is looked for under the same names as its layout. Any change to one chain
     * needs the matching change in the other.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
    {
        PapyrusResourceLoader loader = getResourceLoader();

        String subcatalogId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");

        if (alternateName == null)
        {
            alternateName = displayUnit.getOwner();
        }

        String templateId = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

        // カテゴリに属する場合は、カテゴリ用のJavaScriptを使う
        if (categoryId != null)
        {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);

            // Same gate as for layouts: a missing category unit or one with its own SBML enables
            // the category-identifier names.
            if (categoryUnit == null || categoryUnit.hasOwnSbml())
            {
                // テンプレート + 自身のカテゴリに対応するJavaScriptを使う
                if (templateId != null)
                {
                    String scriptName = String.format("%s_%s_detail.js",
                            categoryUnit != null ? categoryUnit.getIdentifier() : categoryId,
                            templateId
                    );

                    String scriptPath = loader.getResourcePathWithName(scriptName);

                    if (scriptPath != null)
                    {
                        return scriptName;
                    }
                }

                // 自身のカテゴリに対応するJavaScriptを使う
                String scriptName = String.format("%s_detail.js",
                        categoryUnit != null ? categoryUnit.getIdentifier() : categoryId);
                String scriptPath = loader.getResourcePathWithName(scriptName);

                if (scriptPath != null)
                {
                    return scriptName;
                }
            }

            // テンプレート + 自身のカテゴリに対応するJavaScriptを使う
            if (templateId != null)
            {
                // Example: alternate name "shoes" and template "grid" give
                // "category_shoes_grid_detail.js".
                String scriptName = String.format("category_%s_%s_detail.js", alternateName, templateId);
                String scriptPath = loader.getResourcePathWithName(scriptName);

                if (scriptPath != null)
                {
                    return scriptName;
                }
            }

            // 自身のカテゴリに対応するJavaScriptを使う
            {
                String scriptName = String.format("category_%s_detail.js", alternateName);
                String scriptPath = loader.getResourcePathWithName(scriptName);

                if (scriptPath != null)
                {
                    return scriptName;
                }
            }
        }

        // テンプレート + 自身のIDに対応するJavaScriptを使う
        if (templateId != null)
        {
            // Example: type "showcase", alternate name "shoes", template "grid" give
            // "showcase_shoes_grid_detail.js".
            String scriptName = String.format("%s_%s_%s_detail.js", type, alternateName, templateId);
            String scriptPath = loader.getResourcePathWithName(scriptName);

            if (scriptPath != null)
            {
                return scriptName;
            }
        }

        // 自身のIDに対応するJavaScriptを使う
        {
            String scriptName = String.format("%s_%s_detail.js", type, alternateName);
            String scriptPath = loader.getResourcePathWithName(scriptName);

            if (scriptPath != null)
            {
                return scriptName;
            }
        }

        // テンプレート用のJavaScriptを使う
        if (templateId != null)
        {
            // Example: "showcase_default_grid_detail.js".
            String scriptName = String.format("%s_default_%s_detail.js", type, templateId);
            String scriptPath = loader.getResourcePathWithName(scriptName);

            if (scriptPath != null)
            {
                return scriptName;
            }
        }

        // デフォルトのJavaScriptを使う
        return String.format("%s_default_detail.js", type);
    }

    /**
     * Uses the resolved layout name as the screen name once a display unit is set, so it depends
     * on the current resource loader.
     */
    @Override
    public String getScreenName() {
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        }
        else {
            return super.getScreenName();
        }
    }

    /**
     * Order matters here. super stores the unit first, because reloadNavibar reads it back through
     * getDisplayUnit. mModuleLoader is assigned before the layout name is resolved, because
     * resolution probes getResourceLoader, which prefers that loader.
     */
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
    {
        super.setDisplayUnit(displayUnit, catalog);

        // プロファイルを開始する
        if (BaseKit.usesProfile()) {
            // Profiling is started here and finished at the end of didAppear.
            startProfile();
        }

        mModuleLoader = getModuleLoaderForDisplayUnit(displayUnit);
        mLastEnvironment = displayUnit.getEnvironment();
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);

        // The navibar is shown only if it exists and the unit does not hide it. This also lets
        // setNavibarVisible read its frame.
        boolean visible = ! displayUnit.hidesNavibar();
        setNavibarVisible(mNavibarView != null && visible);

        if (mNavibarView != null) {
            // The navibar is reloaded after its visibility and the scroll view frame are set, and
            // before the page content is loaded.
            reloadNavibar();
        }

        // Loads the layout with the merged environment from getEnvironment, so catalog-level
        // values are visible to the page.
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    public boolean isBackButtonHidden()
    {
        return mBackButtonHidden;
    }

    public void setBackButtonHidden(boolean backButtonHidden)
    {
        mBackButtonHidden = backButtonHidden;
    }

    /**
     * On a single tap, the top section's touch action is scheduled before its touch script. Then
     * the event still goes to super.
     */
    @Override
    public void touchesEnded(MotionEvent event) {
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    /**
     * The navibar refresh runs after the base status update, and only when a navibar exists.
     */
    @Override
    public void updateStatus() {
        super.updateStatus();

        if (mNavibarView != null) {
            updateNavibar();
        }
    }

    /**
     * Requires mNavibarView to be non-null, which updateStatus checks. The detail navibar is
     * refreshed after its parent.
     */
    protected void updateNavibar()
    {
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();

        if (mDetailNavibar != null) {
            mDetailNavibar.updateStatus();
            mDetailNavibar.updateSubviews();
        }
    }

    /**
     * Showcase views are sorted only after super has processed the finished load.
     */
    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        sortShowcaseViews();
    }

    /**
     * Appends the results of the SBML view, the detail navibar and the navibar, in that order, to
     * the list super returned. Views found in more than one part appear more than once.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName)
    {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForGroup(groupName);

        views.addAll(mSbmlView.getObjectViewsForGroup(groupName));

        if (mDetailNavibar != null) {
            views.addAll(mDetailNavibar.getObjectViewsForGroup(groupName));
        }

        if (mNavibarView != null)
        {
            views.addAll(mNavibarView.getObjectViewsForGroup(groupName));
        }

        return views;
    }

    /**
     * Same order and appending as getObjectViewsForGroup, keyed by owner name instead of group.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName)
    {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForOwner(ownerName);

        views.addAll(mSbmlView.getObjectViewsForOwner(ownerName));

        if (mDetailNavibar != null) {
            views.addAll(mDetailNavibar.getObjectViewsForOwner(ownerName));
        }

        if (mNavibarView != null)
        {
            views.addAll(mNavibarView.getObjectViewsForOwner(ownerName));
        }

        return views;
    }

    /**
     * First match wins, searching super, the SBML view, the detail navibar, then the navibar. An
     * identifier present in several parts resolves to the earliest.
     */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        PapyrusObjectView view = super.getObjectViewForIdentifier(identifier);

        if (view == null)
        {
            view = mSbmlView.getObjectViewForIdentifier(identifier);
        }

        if (view == null)
        {
            if (mDetailNavibar != null) {
                view = mDetailNavibar.getObjectViewForIdentifier(identifier);
            }
        }

        if (view == null)
        {
            if (mNavibarView != null)
            {
                view = mNavibarView.getObjectViewForIdentifier(identifier);
            }
        }

        return view;
    }

    /**
     * A showcase view, when present, takes over the scroll-to-top setting. Otherwise the SBML
     * scroll view answers.
     */
    @Override
    public boolean scrollsToTop()
    {
        ShowcaseObjectView showcaseView = getShowcaseView();

        if (showcaseView != null)
        {
            return showcaseView.scrollsToTop();
        }

        return mSbmlView.scrollsToTop();
    }

    /**
     * Writes to the same target that scrollsToTop reads, so the getter and setter stay consistent.
     */
    @Override
    public void setScrollsToTop(boolean scrollsToTop)
    {
        ShowcaseObjectView showcaseView = getShowcaseView();

        if (showcaseView != null)
        {
            showcaseView.setScrollsToTop(scrollsToTop);
        }
        else {
            mSbmlView.setScrollsToTop(scrollsToTop);
        }
    }

    /**
     * Returns the first non-null form data, searching in the same order as
     * getObjectViewForIdentifier.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);

        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }

        if (formData == null) {
            if (mDetailNavibar != null) {
                formData = mDetailNavibar.getFormDataForIdentifier(identifier);
            }
        }

        if (formData == null) {
            if (mNavibarView != null) {
                formData = mNavibarView.getFormDataForIdentifier(identifier);
            }
        }

        return formData;
    }

    /**
     * Inside a catalog view, this view's own entries are put over the catalog's, so this view wins
     * on a shared key. Example: catalog {a=1, b=2} and own {b=3} give {a=1, b=3}.
     */
    @Override
    public HashMap<String, String> getEnvironment()
    {
        StoreCatalogBaseView catalogView = getContainingCatalogView();

        if (catalogView != null)
        {
            HashMap<String, String> environment = catalogView.getEnvironment();

            environment.putAll(super.getEnvironment());

            return environment;
        }

        return super.getEnvironment();
    }


    /**
     * The SBML view gets the first chance to consume back navigation. super runs only if it
     * declines.
     */
    @Override
    public boolean handleBackPressed()
    {
        if (mSbmlView.handleBackPressed())
        {
            return true;
        }

        return super.handleBackPressed();
    }

    /**
     * Contents count as valid once the SBML view has a page loaded.
     */
    @Override
    public boolean hasValidContents()
    {
        return mSbmlView.getPage() != null;
    }

    /**
     * The layout is passed to both navibars so they match this view.
     */
    @Override
    public void setLayout(String layout)
    {
        super.setLayout(layout);

        if (mNavibarView != null)
        {
            mNavibarView.setLayout(layout);
        }

        if (mDetailNavibar != null)
        {
            mDetailNavibar.setLayout(layout);
        }
    }

    /**
     * Only the SBML view and the navibar are told to discard caches, in addition to super.
     */
    @Override
    public void discardCaches()
    {
        super.discardCaches();

        mSbmlView.discardCaches();

        if (mNavibarView != null) {
            mNavibarView.discardCaches();
        }
    }

    /**
     * The navibar shares this view's delegate. The detail navibar instead receives the delegate
     * when it is created in loadOwnNavibar.
     */
    @Override
    public void setDelegate(StoreBaseView.Delegate delegate)
    {
        super.setDelegate(delegate);

        if (mNavibarView != null) {
            mNavibarView.setDelegate(delegate);
        }
    }

    /**
     * Objects in the SBML page are suspended after super has handled the suspension.
     */
    @Override
    public void didSuspend()
    {
        super.didSuspend();

        mSbmlView.suspendObjects();

        if (mNavibarView != null) {
            mNavibarView.didSuspend();
        }
    }

    /**
     * Puts back the environment captured in setDisplayUnit before objects resume, so resumed
     * objects see that environment. A display unit must already be set.
     */
    @Override
    public void didResume()
    {
        super.didResume();

        getDisplayUnit().setEnvironment(mLastEnvironment);

        mSbmlView.resumeObjects();

        if (mNavibarView != null) {
            mNavibarView.didResume();
        }
    }

    /**
     * Resolves the script name, which may be an unprobed default, and loads it only if the loader
     * finds a path. Otherwise it falls back to super's script context.
     */
    @Override
    protected BKScriptContext loadScriptContext()
    {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);

        if (scriptPath != null)
        {
            return loadScriptContentsOfFile(scriptPath);
        }

        return super.loadScriptContext();
    }

    /**
     * Prefers the per-unit module loader. Without one, the catalog's loader is used, which
     * requires a catalog to be set.
     */
    @Override
    public PapyrusResourceLoader getResourceLoader()
    {
        if (mModuleLoader != null) {
            return mModuleLoader;
        }

        return getCatalog().getResourceLoader();
    }

    /**
     * Objects are activated before owned views are attached and before the load action and script
     * run. As on touch, the action is scheduled before the script. The first responder is chosen
     * after both are scheduled, and profiling ends last.
     */
    @Override
    public void didAppear()
    {
        super.didAppear();

        mSbmlView.activateObjects();

        attachSlaveViews();
        scheduleToReloadSubviews();

        presentGuidePopupView();

        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();

        becomeFirstResponderWhenLoaded();

        if (BaseKit.usesProfile()) {
            finishProfile();
        }
    }

    /**
     * The unload action and script are scheduled while the page's objects are still active.
     * Objects are then deactivated, owned views detached and pending subview reloads cancelled.
     */
    @Override
    public void didDisappear()
    {
        super.didDisappear();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();

        mSbmlView.deactivateObjects();

        detachSlaveViews();
        cancelReloadingSubviews();
    }

    /**
     * For each SBML object that has a view and a non-empty owner, it finds the owner's view by
     * identifier across the topmost store view. The object's view is then attached to it. Objects
     * whose owner is not found are skipped.
     */
    protected void attachSlaveViews()
    {
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();

            if (slaveView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = topmostView.getObjectViewForIdentifier(object.getOwner());

                if (masterView != null) {
                    masterView.attachSlaveView(slaveView);
                }
            }
        }
    }

    /**
     * Reverses attachSlaveViews using the same owner lookup, so detaching reaches the same owner
     * views as long as the identifiers still resolve.
     */
    protected void detachSlaveViews()
    {
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();

            if (slaveView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = topmostView.getObjectViewForIdentifier(object.getOwner());

                if (masterView != null) {
                    masterView.detachSlaveView(slaveView);
                }
            }
        }
    }

    /**
     * Runs "script-when-loaded" only if it exists and, when "form-when-loaded" names a form, that
     * form validates across every part. If validation fails, the script is silently skipped. The
     * form data is gathered now, and this snapshot is what the queued operation receives.
     */
    protected void performScriptWhenLoaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String script = null;

        if (section != null) {
            script = section.valueForProperty("script-when-loaded");
        }

        if (script != null) {
            String formName = null;

            if (section != null) {
                formName = section.valueForProperty("form-when-loaded");
            }

            boolean valid = true;

            if (formName != null)
            {
                valid = validateFormDataForIdentifier(formName);
            }

            if (valid)
            {
                HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
                final String scriptWhenLoaded = script;
                final HashMap<String, Object> formDataWhenLoaded = formData;

                // スクリプトをオペレーションとして追加する
                addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenLoaded, formDataWhenLoaded);
                    }
                });
            }
        }
    }

    /**
     * Builds action params from "params-when-loaded" and copies each entry of its nested "params"
     * map up to a top-level property. Each value is cast to String. For example, a nested params
     * map {q=x} sets property q to "x".
     */
    protected void performActionWhenLoaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String action = null;

        if (section != null) {
            action = section.valueForProperty("action-when-loaded");
        }

        if (action != null) {
            // section is non-null here, because action can only be set when section is non-null.
            HashMap<String, Object> dict = section.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            HashMap<String, Object> paramsMap = params.paramsForProperty("params");

            for (String key : paramsMap.keySet()) {
                params.setValueForProperty(key, (String)paramsMap.get(key));
            }

            final String actionWhenLoaded = action;
            final PapyrusDataActionParams paramsWhenLoaded = params;

            // アクションを遅延実行する
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenLoaded, null, paramsWhenLoaded);
                }
            });

            // ポストアクションとポストスクリプトを実行する
            performPostActionForParams(params, null);
            // The post action and post script both run synchronously here, so they run before the
            // deferred action.
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "action-when-unloaded" and
     * "params-when-unloaded" properties.
     */
    protected void performActionWhenUnloaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String action = null;

        if (section != null) {
            action = section.valueForProperty("action-when-unloaded");
        }

        if (action != null) {
            HashMap<String, Object> dict = section.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            HashMap<String, Object> paramsMap = params.paramsForProperty("params");

            for (String key : paramsMap.keySet()) {
                params.setValueForProperty(key, (String)paramsMap.get(key));
            }

            final String actionWhenUnloaded = action;
            final PapyrusDataActionParams paramsWhenUnloaded = params;

            // アクションを遅延実行する
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenUnloaded, null, paramsWhenUnloaded);
                }
            });

            // ポストアクションとポストスクリプトを実行する
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performScriptWhenLoaded, using "script-when-unloaded" and "form-when-unloaded".
     * The form is validated and read while the page is still active.
     */
    protected void performScriptWhenUnloaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String script = null;

        if (section != null) {
            script = section.valueForProperty("script-when-unloaded");
        }

        if (script != null) {
            String formName = null;

            if (section != null) {
                formName = section.valueForProperty("form-when-unloaded");
            }

            boolean valid = true;

            if (formName != null)
            {
                valid = validateFormDataForIdentifier(formName);
            }

            if (valid)
            {
                HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
                final String scriptWhenUnloaded = script;
                final HashMap<String, Object> formDataWhenUnloaded = formData;

                // スクリプトをオペレーションとして追加する
                addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenUnloaded, formDataWhenUnloaded);
                    }
                });
            }
        }
    }

    /**
     * Same flow as performScriptWhenLoaded, using "script-when-touched" and "form-when-touched".
     */
    protected void performScriptWhenTouched()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String script = null;

        if (section != null) {
            script = section.valueForProperty("script-when-touched");
        }

        if (script != null) {
            String formName = null;

            if (section != null) {
                formName = section.valueForProperty("form-when-touched");
            }

            boolean valid = true;

            if (formName != null)
            {
                valid = validateFormDataForIdentifier(formName);
            }

            if (valid)
            {
                HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
                final String scriptWhenTouched = script;
                final HashMap<String, Object> formDataWhenTouched = formData;

                // スクリプトをオペレーションとして追加する
                addOperation(new Runnable() {
                    public void run() {
                        performScript(scriptWhenTouched, formDataWhenTouched);
                    }
                });
            }
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using "action-when-touched" and "params-when-touched".
     */
    protected void performActionWhenTouched()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String action = null;

        if (section != null) {
            action = section.valueForProperty("action-when-touched");
        }

        if (action != null) {
            HashMap<String, Object> dict = section.paramsForProperty("params-when-touched");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            HashMap<String, Object> paramsMap = params.paramsForProperty("params");

            for (String key : paramsMap.keySet()) {
                params.setValueForProperty(key, (String)paramsMap.get(key));
            }

            final String actionWhenTouched = action;
            final PapyrusDataActionParams paramsWhenTouched = params;

            // アクションを遅延実行する
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionWhenTouched, null, paramsWhenTouched);
                }
            });

            // ポストアクションとポストスクリプトを実行する
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * The "first-responder" identifier is resolved through the full lookup order of
     * getObjectViewForIdentifier. Nothing happens if no view matches.
     */
    protected void becomeFirstResponderWhenLoaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String firstResponder = null;

        if (section != null) {
            firstResponder = section.valueForProperty("first-responder");
        }

        if (firstResponder != null) {
            BKView firstResponderView = getObjectViewForIdentifier(firstResponder);

            if (firstResponderView != null) {
                firstResponderView.becomeFirstResponder();
            }
        }
    }

    /**
     * Every part must accept the form, checked in the order super, the SBML view, the detail
     * navibar, then the navibar. The check stops at the first part that rejects it.
     */
    @Override
    public boolean validateFormDataForIdentifier(String identifier)
    {
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        if (!mSbmlView.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        if (mDetailNavibar != null) {
            if (!mDetailNavibar.validateFormDataForIdentifier(identifier)) {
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

    protected void loadOwnNavibar()
    {
        // Requires mNavibarView to be non-null. The detail navibar is sized to the navibar's
        // bounds, takes touches through it, and is added as its child.
        mDetailNavibar = new StoreDetailNavibarView(getContext(), mNavibarView.getBounds());
        mDetailNavibar.setAutoresizingMask(18);
        mDetailNavibar.setBackgroundColor(Color.TRANSPARENT);
        mDetailNavibar.setDelegate(getDelegate());
        mDetailNavibar.setLayout(getLayout());
        mDetailNavibar.setTouchResponder(mNavibarView);
        mNavibarView.addView(mDetailNavibar);
    }

    /**
     * Requires mDetailNavibar to be non-null. After this call, the field is null again, so
     * loadOwnNavibar will build a new one next time.
     */
    protected void unloadOwnNavibar() {
        mDetailNavibar.removeFromSuperview();
        mDetailNavibar = null;
    }

    /**
     * Requires mNavibarView and a display unit. The navibar is cycled through disappear and appear
     * around setting its subview, so it reloads for the detail screen. A unit-specific title
     * overrides the navibar title.
     */
    protected void reloadNavibar()
    {
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "detail");
        mNavibarView.didAppear();

        if (getDisplayUnit().hasOwnTitle()) {
            mNavibarView.setTitle(getDisplayUnit().getNavibarTitle());
        }

        if (getDisplayUnit().hasOwnNavibar()) {
            // The detail navibar is created lazily and reused across display units while each unit
            // has its own navibar.
            if (mDetailNavibar == null) {
                loadOwnNavibar();
            }

            mDetailNavibar.didDisappear();
            mDetailNavibar.setDisplayUnit(getDisplayUnit(), getCatalog());
            mDetailNavibar.didAppear();

            if (getDisplayUnit().hasOwnTitle()) {
                mDetailNavibar.setTitle(getDisplayUnit().getNavibarTitle());
            }

            // Each of the navibar's back buttons is added into the detail navibar.
            for (PapyrusButton button : mNavibarView.getBackButtons()) {
                mDetailNavibar.addView(button);
            }
        } else {
            // Switching to a unit without its own navibar removes any detail navibar left from the
            // previous unit.
            if (mDetailNavibar != null) {
                unloadOwnNavibar();
            }
        }
    }

    /**
     * Places the SBML view below the navibar when visible, otherwise over the full bounds.
     * Example: bounds 320x480 with a navibar whose maxY is 64 give a frame at y 64 with height
     * 416. When hidden, the frame is at y 0 with height 480.
     */
    protected void setNavibarVisible(boolean visible)
    {
        float scrollViewTop = 0.0f;
        float scrollViewWidth = 0.0f;
        float scrollViewHeight = 0.0f;

        if (visible) {
            scrollViewTop += mNavibarView.getFrame().getMaxY();
        }

        scrollViewWidth = getBounds().width;
        scrollViewHeight = getBounds().height;

        if (visible) {
            scrollViewHeight -= mNavibarView.getFrame().getMaxY();
        }

        mSbmlView.setFrame(new Rect(0, scrollViewTop, scrollViewWidth, scrollViewHeight));

        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    /**
     * Asks the delegate to show the guide popup named by the top section's "guide-popup" property.
     * It does nothing if the property or the delegate is missing.
     */
    protected void presentGuidePopupView()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String identifier = null;

        if (section != null) {
            identifier = section.valueForProperty("guide-popup");
        }

        if (identifier != null && mDelegate != null) {
            mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, identifier);
        }
    }
}
