/*
 * Shows a store display unit's detail navigation bar as a transparent popup whose content is an
 * SBML page drawn by one child PapyrusSbmlView. setDisplayUnit picks an SBML template name through
 * a fallback chain (the unit's own, the category's, the type's, then a default) and loads it with
 * the merged environment. loadScriptContext picks a matching .js file the same way. Lifecycle
 * callbacks forward to the SBML view and link its objects to owner views found through the topmost
 * store view. Lookups for form data, object views and validation ask the superclass first and the
 * SBML view second, and the page's top section names the actions and scripts run on load, touch
 * and unload.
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

public class StoreDetailNavibarView extends StoreNavibarBaseView {
    /**
     * The single SBML view that renders this bar's content. It is created in initSubviews, and
     * most methods here dereference it without a null check, so they must not run before that.
     */
    protected PapyrusSbmlView mSbmlView;

    //------------------------------------------------------------
    // 생성/해제
    //------------------------------------------------------------

    public StoreDetailNavibarView(Context context) {

        // 부모클래스의 메소드를 호출한다.
        super(context);
    }

    public StoreDetailNavibarView(Context context, Rect bounds) {

        // 부모클래스의 메소드를 호출한다.
        super(context, bounds);
    }

    public StoreDetailNavibarView(Context context, AttributeSet attrs) {

        // 부모클래스의 메소드를 호출한다.
        super(context, attrs);
    }

    public StoreDetailNavibarView(Context context, AttributeSet attrs, int defStyle) {

        // 부모클래스의 메소드를 호출한다.
        super(context, attrs, defStyle);
    }

    //------------------------------------------------------------
    // 작업
    //------------------------------------------------------------

    protected void attachSlaveViews() {

        // 서브뷰를 부착한다.
        StoreBaseView storeView = getTopmostStoreView();
        // Links each SBML object that has a view and a non-empty owner identifier to its owner's
        // view. The owner is looked up through the topmost store view, so it may live outside this
        // navibar. Objects with no view, an empty owner, or an owner that cannot be found are
        // skipped silently.
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView == null) continue;
            if (object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    protected void detachSlaveViews() {

        // 서브뷰를 분리한다.
        StoreBaseView storeView = getTopmostStoreView();
        // Mirrors attachSlaveViews. The owner must still resolve through the topmost store view at
        // this point; if the lookup returns null, that slave view stays attached.
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView == null) continue;
            if (object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    //------------------------------------------------------------
    // 이벤트 핸들러
    //------------------------------------------------------------

    @Override
    public void didAppear() {

        // 부모클래스의 메소드를 호출한다.
        super.didAppear();

        // SBML 뷰를 활성화한다.
        mSbmlView.activateObjects();

        // 서브뷰를 부착한다.
        attachSlaveViews();

        // 서브뷰 재로딩을 예약한다.
        scheduleToReloadSubviews();

        // 상태 정보를 업데이트한다.
        updateStatus();

        // 콘텐츠가 로드되었을때 실행할 스크립트/액션을 수행한다.
        performActionWhenLoaded();
        // The load action is scheduled before the load script is queued. Both come last, after the
        // objects are activated, linked and refreshed.
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {

        // 부모클래스의 메소드를 호출한다.
        super.didDisappear();

        // 콘텐츠가 언로드될때 실행할 스크립트/액션을 수행한다.
        performActionWhenUnloaded();
        // The unload action and script are issued before the objects are deactivated and detached
        // below, so both are set up while the page is still active.
        performScriptWhenUnloaded();

        // SBML 뷰를 비활성화한다.
        mSbmlView.deactivateObjects();

        // 서브뷰를 분리한다.
        detachSlaveViews();

        // 업데이트 작업을 중단한다.
        cancelReloadingSubviews();
    }

    /**
     * Resume and suspend only restore or pause the SBML objects. Unlike didAppear, they do not
     * relink slave views or run any actions.
     */
    @Override
    public void didResume() {

        // 부모클래스의 메소드를 호출한다.
        super.didResume();

        // SBML 뷰를 복원한다.
        mSbmlView.resumeObjects();
    }

    @Override
    public void didSuspend() {

        // 부모클래스의 메소드를 호출한다.
        super.didSuspend();

        // SBML 뷰를 중지한다.
        mSbmlView.suspendObjects();
    }

    //------------------------------------------------------------
    // 기본 구현
    //------------------------------------------------------------

    @Override
    public void discardCaches() {

        // 부모클래스의 메소드를 호출한다.
        super.discardCaches();

        // SBML 뷰의 캐시를 폐기한다.
        mSbmlView.discardCaches();
    }

    /**
     * When a containing catalog view exists, its macros form the base and this view's own entries
     * are merged over them with putAll, so the local value wins on a duplicate key. For example,
     * catalog {a=1,b=2} plus own {b=3} gives {a=1,b=3}. putAll writes into the map the catalog
     * view returned.
     */
    @Override
    public HashMap<String, String> getEnvironment() {

        // 포함하는 카탈로그 뷰가 있으면...
        StoreCatalogBaseView catalogView = getContainingCatalogView();
        if (catalogView != null) {

            // 카탈로그 뷰의 매크로를 가져온다.
            HashMap<String, String> environment = catalogView.getEnvironment();

            // 자신의 매크로를 추가한다.
            environment.putAll(super.getEnvironment());

            // 매크로를 리턴한다.
            return environment;
        }

        // 기본 구현을 리턴한다.
        return super.getEnvironment();
    }

    /**
     * Superclass data wins. The SBML view is asked only when the superclass returns null, and its
     * answer, null included, is returned as is.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {

        // 기본 구현을 실행해본다.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }

        // SBML 뷰의 데이터를 리턴한다.
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    /**
     * Same priority as getFormDataForIdentifier: a superclass hit comes first, and the SBML view
     * is only the fallback.
     */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {

        // 기본 구현을 실행해본다.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return objectView;
        }

        // SBML 뷰의 객체뷰를 리턴한다.
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    /**
     * Unlike the single lookups, both sources are combined. The superclass's matches come first,
     * followed by the SBML view's, and the list the superclass returned is the one extended.
     * Duplicates are not removed.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {

        // 기본 구현을 호출한다.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);

        // SBML 뷰의 객체뷰를 합친다.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));

        // 객체뷰를 리턴한다.
        return objectViews;
    }

    /**
     * Same merge as getObjectViewsForGroup, keyed by owner identifier instead of group.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {

        // 기본 구현을 호출한다.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);

        // SBML 뷰의 객체뷰를 합친다.
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));

        // 객체뷰를 리턴한다.
        return objectViews;
    }

    /**
     * Resolves the template in this order. First comes the unit's own
     * '<identifier>_detail_navibar.sbml', when hasOwnSbml is set and the loader finds it. Next is
     * the type-specific chain for banner, showcase or collection, and otherwise the fixed catalog
     * default. For example, a unit of type 'banner' without its own template goes straight to
     * getSbmlNameForDisplayUnitWithType(unit, "banner"), while any other type gets
     * 'catalog_default_detail_navibar.sbml'. The type comparison is case-sensitive.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {

        // 리소스 로더를 가져온다.
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // 상품 자체 템플릿이 있으면...
        if (displayUnit.hasOwnSbml()) {

            // 템플릿을 찾아본다.
            String sbmlName = String.format("%s_detail_navibar.sbml", displayUnit.getIdentifier());
            // A null path means the loader has no such resource, so the search falls through to
            // the type checks.
            String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) {
                return sbmlName;
            }
        }

        // 상품 유형이 배너면...
        if (displayUnit.getType().equals("banner")) {

            // 배너 템플릿 이름을 리턴한다.
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        }

        // 상품 유형이 쇼케이스면...
        if (displayUnit.getType().equals("showcase")) {

            // 쇼케이스 템플릿 이름을 리턴한다.
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        }

        // 상품 유형이 컬렉션이면...
        if (displayUnit.getType().equals("collection")) {

            // 컬렉션 템플릿 이름을 리턴한다.
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }

        // 카탈로그 기본 템플릿 이름을 리턴한다.
        return "catalog_default_detail_navibar.sbml";
    }

    /**
     * Returns the first candidate the loader can locate: the category's own template,
     * 'category_<name>_detail_navibar.sbml', the unit's own template, then
     * '<type>_<name>_detail_navibar.sbml'. Failing all of these, it returns
     * '<type>_default_detail_navibar.sbml' without checking that it exists. <name> is the
     * 'alternate-name' environment value, or the unit's owner when that key is absent. The two
     * category steps are tried only when the environment has a 'category' key.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {

        // 리소스 로더를 가져온다.
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // 소속 구조를 가져온다.
        String subcatalogId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String subcatalogOrCategoryId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (subcatalogOrCategoryId == null) {
            subcatalogOrCategoryId = displayUnit.getOwner();
        }

        // 카테고리 이름이 있으면...
        if (categoryId != null) {

            // 카테고리 정보를 찾는다.
            DisplayUnit categoryDisplayUnit = getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);

            // 카테고리 정보가 없거나 자체템플릿 설정이 꺼져 있지 않으면...
            if (categoryDisplayUnit == null || categoryDisplayUnit.hasOwnSbml()) {

                // 카테고리 자체 템플릿을 찾아본다.
                String sbmlName = String.format("%s_detail_navibar.sbml", (categoryDisplayUnit != null) ? categoryDisplayUnit.getIdentifier() : categoryId);
                // When no category unit is found, the file name uses the raw category identifier
                // from the environment; for example, category 'c3' gives 'c3_detail_navibar.sbml'.
                String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
                if (sbmlPath != null) {
                    return sbmlName;
                }
            }
            // Tried even when the category unit exists but has hasOwnSbml off. For example, with
            // no alternate-name and owner 'sub1', this gives 'category_sub1_detail_navibar.sbml'.
            String sbmlName = String.format("category_%s_detail_navibar.sbml", subcatalogOrCategoryId);
            String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) {
                return sbmlName;
            }
        }

        // 상품 자체 템플릿이 있으면...
        if (displayUnit.hasOwnSbml()) {

            // 템플릿을 찾아본다.
            String sbmlName = String.format("%s_detail_navibar.sbml", displayUnit.getIdentifier());
            String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) {
                return sbmlName;
            }
        }

        // 상품 유형에 따른 템플릿을 찾아본다.
        String sbmlName = String.format("%s_%s_detail_navibar.sbml", type, subcatalogOrCategoryId);
        // For example, type 'showcase' with owner 'sub1' gives
        // 'showcase_sub1_detail_navibar.sbml'. If that is missing too,
        // 'showcase_default_detail_navibar.sbml' is returned even if that file does not exist.
        String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
        if (sbmlPath != null) {
            return sbmlName;
        }

        // 기본 템플릿 이름을 리턴한다.
        return String.format("%s_default_detail_navibar.sbml", type);
    }

    /**
     * Same resolution order as getSbmlNameForDisplayUnit, but with '.js' names. Both own-script
     * steps are gated by hasOwnSbml, so a unit with that flag off never gets
     * '<identifier>_detail_navibar.js' from either of them.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {

        // 리소스 로더를 가져온다.
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // 상품 자체 템플릿이 있으면...
        if (displayUnit.hasOwnSbml()) {

            // 템플릿을 찾아본다.
            String scriptName = String.format("%s_detail_navibar.js", displayUnit.getIdentifier());
            String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
            if (scriptPath != null) {
                return scriptName;
            }
        }

        // 상품 유형이 배너면...
        if (displayUnit.getType().equals("banner")) {

            // 배너 템플릿 이름을 리턴한다.
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        }

        // 상품 유형이 쇼케이스면...
        if (displayUnit.getType().equals("showcase")) {

            // 쇼케이스 템플릿 이름을 리턴한다.
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        }

        // 상품 유형이 컬렉션이면...
        if (displayUnit.getType().equals("collection")) {

            // 컬렉션 템플릿 이름을 리턴한다.
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }

        // 카탈로그 기본 템플릿 이름을 리턴한다.
        return "catalog_default_detail_navibar.js";
    }

    /**
     * Mirrors getSbmlNameForDisplayUnitWithType candidate for candidate with '.js' names. The
     * script's candidates are checked separately, so a page and its script can resolve at
     * different levels when only one of the two files exists.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {

        // 리소스 로더를 가져온다.
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // 소속 구조를 가져온다.
        String subcatalogId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String subcatalogOrCategoryId = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (subcatalogOrCategoryId == null) {
            subcatalogOrCategoryId = displayUnit.getOwner();
        }

        // 카테고리 이름이 있으면...
        if (categoryId != null) {

            // 카테고리 정보를 찾는다.
            DisplayUnit categoryDisplayUnit = getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);

            // 카테고리 정보가 없거나 자체템플릿 설정이 꺼져 있지 않으면...
            if (categoryDisplayUnit == null || categoryDisplayUnit.hasOwnSbml()) {

                // 카테고리 자체 템플릿을 찾아본다.
                String scriptName = String.format("%s_detail_navibar.js", (categoryDisplayUnit != null) ? categoryDisplayUnit.getIdentifier() : categoryId);
                String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
                if (scriptPath != null) {
                    return scriptName;
                }
            }
            String scriptName = String.format("category_%s_detail_navibar.js", subcatalogOrCategoryId);
            String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
            if (scriptPath != null) {
                return scriptName;
            }
        }

        // 상품 자체 템플릿이 있으면...
        if (displayUnit.hasOwnSbml()) {

            // 템플릿을 찾아본다.
            String scriptName = String.format("%s_detail_navibar.js", displayUnit.getIdentifier());
            String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
            if (scriptPath != null) {
                return scriptName;
            }
        }

        // 상품 유형에 따른 템플릿을 찾아본다.
        String scriptName = String.format("%s_%s_detail_navibar.js", type, subcatalogOrCategoryId);
        String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return scriptName;
        }

        // 기본 템플릿 이름을 리턴한다.
        return String.format("%s_default_detail_navibar.js", type);
    }

    /**
     * The size comes solely from the SBML view's content; the superclass is not consulted.
     */
    @Override
    public Size getSizeThatFits() {

        // SBML 뷰의 사이즈를 리턴한다.
        return mSbmlView.getSizeThatFits();
    }

    /**
     * The SBML view gets the first chance at the back press; the superclass sees it only if the
     * SBML view returns false.
     */
    @Override
    public boolean handleBackPressed() {

        // SBML 뷰가 처리했으면...
        if (mSbmlView.handleBackPressed()) {
            return true;
        }

        // 기본 구현을 리턴한다.
        return super.handleBackPressed();
    }

    /**
     * Contents count as valid only when the SBML view holds a page. Before setDisplayUnit loads a
     * template, or if loading yields no page, this returns false.
     */
    @Override
    public boolean hasValidContents() {

        // SBML 페이지가 있는지 리턴한다.
        return mSbmlView.getPage() != null;
    }

    //------------------------------------------------------------
    // 초기화
    //------------------------------------------------------------

    @Override
    protected void initAttributes() {

        // 부모클래스의 메소드를 호출한다.
        super.initAttributes();

        // 배경색을 변경한다.
        setBackgroundColor(Color.TRANSPARENT);

        // 팝업모드를 설정한다.
        setPopupMode(true);
    }

    /**
     * Creates the SBML view filling this view's current bounds and makes this view its delegate, a
     * link that release later clears. Since most methods dereference mSbmlView, this must run
     * before any of them.
     */
    @Override
    protected void initSubviews() {

        // 부모클래스의 메소드를 호출한다.
        super.initSubviews();

        // SBML 뷰를 생성하고 부착한다.
        int autoresizingMask = 18;
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(autoresizingMask);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * Uses the script name resolved for the current display unit, which must be non-null because
     * the resolver dereferences it at once. If the loader cannot locate that file, including a
     * default name that was returned unchecked, the superclass's context is used instead.
     */
    @Override
    protected BKScriptContext loadScriptContext() {

        // 스크립트를 로드한다.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        }

        // 기본 구현을 실행한다.
        return super.loadScriptContext();
    }

    /**
     * Reads 'action-when-loaded' from the page's top section and does nothing when there is no top
     * section or no such property. The parameters come from 'params-when-loaded', and each entry
     * of the nested 'params' map is copied up as a top-level property; for example,
     * {params={id=42}} also gains id=42. The action is scheduled through
     * BaseKit.performBlockAfterDelay with 10L, while the post-action and post-script are invoked
     * directly in this call after that scheduling.
     */
    protected void performActionWhenLoaded() {

        // 상단 섹션을 가져온다.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        // 액션이름이 없으면...
        final String actionWhenLoaded;
        if (topSection != null) {
            actionWhenLoaded = topSection.valueForProperty("action-when-loaded");
        } else {
            actionWhenLoaded = null;
        }
        if (actionWhenLoaded == null) {
            return;
        }

        // 액션파라미터를 가져온다.
        HashMap<String, Object> actionParams = topSection.paramsForProperty("params-when-loaded");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
        HashMap<String, Object> innerParams = params.paramsForProperty("params");
        for (String name : innerParams.keySet()) {
            // Values are cast to String, so a non-String value in the nested map throws
            // ClassCastException.
            String value = (String)innerParams.get(name);
            params.setValueForProperty(name, value);
        }

        // 잠시 후 액션을 실행한다.
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                didFireAction(actionWhenLoaded, null, params);
            }
        });

        // 포스트액션을 실행한다.
        performPostActionForParams(params, null);

        // 포스트스크립트를 실행한다.
        performPostScriptForParams(params);
    }

    /**
     * Same flow as performActionWhenLoaded, using 'action-when-touched' and 'params-when-touched'.
     * touchesEnded calls it on a single tap.
     */
    protected void performActionWhenTouched() {

        // 상단 섹션을 가져온다.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        // 액션이름이 없으면...
        final String actionWhenTouched;
        if (topSection != null) {
            actionWhenTouched = topSection.valueForProperty("action-when-touched");
        } else {
            actionWhenTouched = null;
        }
        if (actionWhenTouched == null) {
            return;
        }

        // 액션파라미터를 가져온다.
        HashMap<String, Object> actionParams = topSection.paramsForProperty("params-when-touched");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
        HashMap<String, Object> innerParams = params.paramsForProperty("params");
        for (String name : innerParams.keySet()) {
            String value = (String)innerParams.get(name);
            params.setValueForProperty(name, value);
        }

        // 잠시 후 액션을 실행한다.
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                didFireAction(actionWhenTouched, null, params);
            }
        });

        // 포스트액션을 실행한다.
        performPostActionForParams(params, null);

        // 포스트스크립트를 실행한다.
        performPostScriptForParams(params);
    }

    /**
     * Same flow, using 'action-when-unloaded' and 'params-when-unloaded'. didDisappear calls it
     * before the SBML objects are deactivated.
     */
    protected void performActionWhenUnloaded() {

        // 상단 섹션을 가져온다.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        // 액션이름이 없으면...
        final String actionWhenUnloaded;
        if (topSection != null) {
            actionWhenUnloaded = topSection.valueForProperty("action-when-unloaded");
        } else {
            actionWhenUnloaded = null;
        }
        if (actionWhenUnloaded == null) {
            return;
        }

        // 액션파라미터를 가져온다.
        HashMap<String, Object> actionParams = topSection.paramsForProperty("params-when-unloaded");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
        HashMap<String, Object> innerParams = params.paramsForProperty("params");
        for (String name : innerParams.keySet()) {
            String value = (String)innerParams.get(name);
            params.setValueForProperty(name, value);
        }

        // 잠시 후 액션을 실행한다.
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                didFireAction(actionWhenUnloaded, null, params);
            }
        });

        // 포스트액션을 실행한다.
        performPostActionForParams(params, null);

        // 포스트스크립트를 실행한다.
        performPostScriptForParams(params);
    }

    /**
     * Runs the script named by the top section's 'script-when-loaded'. If 'form-when-loaded' names
     * a form, the script is queued only when validateFormDataForIdentifier accepts it, and the
     * form data is fetched here rather than when the operation runs. With no form, the script gets
     * null data, and a failed validation simply drops the script.
     */
    protected void performScriptWhenLoaded() {

        // 상단 섹션을 가져온다.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        // 스크립트 이름이 없으면...
        final String scriptWhenLoaded;
        if (topSection != null) {
            scriptWhenLoaded = topSection.valueForProperty("script-when-loaded");
        } else {
            scriptWhenLoaded = null;
        }
        if (scriptWhenLoaded == null) {
            return;
        }

        // 스크립트를 실행한다.
        String formIdentifier;
        if (topSection != null) {
            formIdentifier = topSection.valueForProperty("form-when-loaded");
        } else {
            formIdentifier = null;
        }
        if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
            final HashMap formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenLoaded, formData);
                }
            });
        }
    }

    /**
     * Same as performScriptWhenLoaded, using 'script-when-touched' and 'form-when-touched'.
     */
    protected void performScriptWhenTouched() {

        // 상단 섹션을 가져온다.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        // 스크립트 이름이 없으면...
        final String scriptWhenTouched;
        if (topSection != null) {
            scriptWhenTouched = topSection.valueForProperty("script-when-touched");
        } else {
            scriptWhenTouched = null;
        }
        if (scriptWhenTouched == null) {
            return;
        }

        // 스크립트를 실행한다.
        String formIdentifier;
        if (topSection != null) {
            formIdentifier = topSection.valueForProperty("form-when-touched");
        } else {
            formIdentifier = null;
        }
        if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
            final HashMap formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenTouched, formData);
                }
            });
        }
    }

    /**
     * Same as performScriptWhenLoaded, using 'script-when-unloaded' and 'form-when-unloaded'.
     * Validation and the form fetch happen here, before didDisappear deactivates the SBML objects.
     */
    protected void performScriptWhenUnloaded() {

        // 상단 섹션을 가져온다.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        // 스크립트 이름이 없으면...
        final String scriptWhenUnloaded;
        if (topSection != null) {
            scriptWhenUnloaded = topSection.valueForProperty("script-when-unloaded");
        } else {
            scriptWhenUnloaded = null;
        }
        if (scriptWhenUnloaded == null) {
            return;
        }

        // 스크립트를 실행한다.
        String formIdentifier;
        if (topSection != null) {
            formIdentifier = topSection.valueForProperty("form-when-unloaded");
        } else {
            formIdentifier = null;
        }
        if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
            final HashMap formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
            addOperation(new Runnable() {
                @Override
                public void run() {
                    performScript(scriptWhenUnloaded, formData);
                }
            });
        }
    }

    /**
     * The superclass is released first. The delegate link set in initSubviews is then cleared
     * before the SBML view itself is released.
     */
    @Override
    public void release() {

        // 부모클래스의 메소드를 호출한다.
        super.release();

        // SBML 뷰의 참조를 해제한다.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * After the superclass stores the unit, the template chosen by getSbmlNameForDisplayUnit is
     * loaded with the merged environment from getEnvironment and the template variables. A null
     * unit skips loading, so the SBML view keeps whatever page it already held.
     */
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {

        // 부모클래스의 메소드를 호출한다.
        super.setDisplayUnit(displayUnit, catalog);

        // 서브뷰를 업데이트한다.
        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    /**
     * Does not call the superclass; the responder is handed only to the SBML view.
     */
    @Override
    public void setTouchResponder(BKTouchResponder touchResponder) {

        // 터치응답그룹을 지정한다.
        mSbmlView.setTouchResponder(touchResponder);
    }

    /**
     * Only a single tap triggers the touched action and then the touched script. The superclass
     * receives every event either way.
     */
    @Override
    public void touchesEnded(MotionEvent event) {

        // 싱글탭이 일어나면...
        if (isSingleTapUp(event)) {

            // 터치 액션을 수행한다.
            performActionWhenTouched();

            // 스크립트를 수행한다.
            performScriptWhenTouched();
        }

        // 부모클래스의 메소드를 호출한다.
        super.touchesEnded(event);
    }

    //============================================================
    // 상태 확인
    //============================================================

    @Override
    public void updateStatus() {

        // 부모클래스의 메소드를 호출한다.
        super.updateStatus();

        // SBML 뷰의 모든 객체뷰를 업데이트한다.
        mSbmlView.updateObjects();
    }

    /**
     * Both checks must pass. The superclass runs first, and a false result there short-circuits,
     * so the SBML view is not consulted.
     */
    @Override
    public boolean validateFormDataForIdentifier(String identifier) {

        // 기본 구현을 실행한다.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        // SBML 뷰의 데이터를 리턴한다.
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
