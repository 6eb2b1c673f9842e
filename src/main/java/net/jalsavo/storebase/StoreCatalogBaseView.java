/*
 * Shows a store catalog screen: the main catalog, a subcatalog or a category, each drawn by
 * loading an sbml layout and a matching js script chosen from the resource files. The set methods
 * record the catalog, subcatalog and category, and most other methods read that state: the
 * file-name choosers, the environment and template variables, the user-defaults key, and the
 * navibar reload. didAppear activates the loaded objects, promotes their slave views and runs the
 * top section's on-load action and script, and didDisappear undoes this in reverse. Lookups of
 * views and form data try this view, then the sbml view, the nested catalog navibar and the outer
 * navibar, in that order.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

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
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreCatalogBaseView extends StoreContainerView {

  /**
   * When true, the four set methods only record the new state and skip choosing a layout, toggling
   * the navibar and loading the sbml view.
   */
  private boolean mAvoidsUpdating;
  /**
   * Makes both file-name choosers try the *_search variants first; setSearchMode also reloads the
   * view.
   */
  private boolean mSearchMode;
  /**
   * Kept here and pushed by applyScrollsToTop to the showcase view or the sbml view, and pushed
   * again after each sbml load finishes.
   */
  private boolean mScrollsToTop;
  /**
   * In popup mode getNavibarType returns "catalog", and the flag is copied to both navibars.
   */
  private boolean mPopupMode;
  /**
   * Injected through setNavibarView and may be null; each use outside reloadNavibar,
   * loadOwnNavibar and updateNavibar checks for null first.
   */
  protected SubViewNavibarView mNavibarView;
  /**
   * Either injected or created in initSubviews; most methods use it without a null check, so it
   * must exist once subviews are set up.
   */
  protected PapyrusSbmlScrollView mSbmlView;
  /**
   * Created lazily by loadOwnNavibar when the auxiliary display unit has its own navibar, and set
   * back to null by unloadOwnNavibar.
   */
  protected StoreCatalogNavibarView mCatalogNavibar;
  /**
   * Together with mCategory this selects what is shown; both null means the main catalog.
   */
  private String mSubcatalog;
  private DisplayUnit mCategory;

  /**
   * Picks the tablet or phone layout resource; the cast needs that layout's root view to be a
   * StoreCatalogBaseView.
   */
  public static StoreCatalogBaseView loadFromXml() {
    return (StoreCatalogBaseView)(BaseKit.isTablet() ? BaseKit.loadFromXml("store_catalogview_tablet") : BaseKit.loadFromXml("store_catalogview_phone"));
  }

  /**
   * Walks up the ancestors, starting at the parent so the view itself is never matched, and
   * returns the nearest enclosing catalog view, or null when there is none.
   */
  public static StoreCatalogBaseView getCatalogViewForDescendant(View view) {
    for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof StoreCatalogBaseView)
        return (StoreCatalogBaseView)parent;
    }
    return null;
  }

  public StoreCatalogBaseView(Context context) {
    super(context);
  }

  public StoreCatalogBaseView(Context context, Rect frame) {
    super(context, frame);
  }

  public StoreCatalogBaseView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StoreCatalogBaseView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Shows the main catalog. The auxiliary unit is the catalog's "__MAIN__" subcatalog unit, and
   * its data dict is wrapped in a synthetic "__CATALOG__" display unit. mSubcatalog and mCategory
   * are assigned before the layout is chosen, because getSbmlNameForDisplayUnit, getEnvironment
   * and getTemplateVariables read them.
   */
  public void setCatalog(StoreCatalog catalog) {
    DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, null, null);
    HashMap dataDict = auxiliary != null ? auxiliary.getDataDict() : new HashMap<>();
    DisplayUnit catalogItem = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

    setDisplayUnit(catalogItem, catalog);
    mSubcatalog = null;
    mCategory = null;

    if (mAvoidsUpdating == false) {
      String sbmlName = getSbmlNameForDisplayUnit(catalogItem);
      // With no auxiliary unit the navibar counts as not hidden; it is shown only when it exists.
      boolean hidden = (auxiliary != null) ? auxiliary.hidesNavibar() : false;
      setNavibarVisible(mNavibarView != null && hidden == false);
      if (mNavibarView != null)
        reloadNavibar();
      // The environment and template variables passed here carry SUBCATALOG and CATEGORY from the
      // state that was just set.
      mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }
  }

  /**
   * Same steps as setCatalog, but the auxiliary unit is the catalog's display unit for this
   * subcatalog, and the subcatalog is kept for name lookup and variables.
   */
  public void setCatalog(StoreCatalog catalog, String subcatalog) {
    DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, null);
    HashMap dataDict = auxiliary != null ? auxiliary.getDataDict() : new HashMap<>();
    DisplayUnit catalogItem = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

    setDisplayUnit(catalogItem, catalog);
    mSubcatalog = subcatalog;
    mCategory = null;

    if (mAvoidsUpdating == false) {
      String sbmlName = getSbmlNameForDisplayUnit(catalogItem);
      boolean hidden = (auxiliary != null) ? auxiliary.hidesNavibar() : false;
      setNavibarVisible(mNavibarView != null && hidden == false);
      if (mNavibarView != null)
        reloadNavibar();
      mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }
  }

  /**
   * The category itself is the auxiliary unit, so its data dict and navibar flags drive the page;
   * the subcatalog is cleared.
   */
  public void setCategory(DisplayUnit category, StoreCatalog catalog) {
    DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, null, category);
    HashMap dataDict = auxiliary != null ? auxiliary.getDataDict() : new HashMap<>();
    DisplayUnit catalogItem = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

    setDisplayUnit(catalogItem, catalog);
    mSubcatalog = null;
    mCategory = category;

    if (mAvoidsUpdating == false) {
      String sbmlName = getSbmlNameForDisplayUnit(catalogItem);
      boolean hidden = (auxiliary != null) ? auxiliary.hidesNavibar() : false;
      setNavibarVisible(mNavibarView != null && hidden == false);
      if (mNavibarView != null)
        reloadNavibar();
      mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }
  }

  /**
   * The category again wins as the auxiliary unit. Both values are kept, so the layout search can
   * fall back to the subcatalog's category_<subcatalog> files.
   */
  public void setCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
    DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, category);
    HashMap dataDict = auxiliary != null ? auxiliary.getDataDict() : new HashMap<>();
    DisplayUnit catalogItem = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

    setDisplayUnit(catalogItem, catalog);
    mSubcatalog = subcatalog;
    mCategory = category;

    if (mAvoidsUpdating == false) {
      String sbmlName = getSbmlNameForDisplayUnit(catalogItem);
      boolean hidden = (auxiliary != null) ? auxiliary.hidesNavibar() : false;
      setNavibarVisible(mNavibarView != null && hidden == false);
      if (mNavibarView != null)
        reloadNavibar();
      mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }
  }

  /**
   * For each loaded object that has a view and a non-empty owner, finds the owner view through the
   * topmost store view. The owner "self" is replaced by getOwner(). Objects whose owner cannot be
   * found are skipped.
   */
  protected void attachSlaveViews() {
    StoreBaseView topmostStoreView = getTopmostStoreView();
    ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());

    for (PapyrusObject object : objects) {
      PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

      if (objectView != null && object.getOwner().length() > 0) {
        PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
        if (object.getOwner().equals("self"))
          ownerView = getOwner();

        if (ownerView != null)
          ownerView.attachSlaveView(objectView);
      }
    }
  }

  /**
   * Uses the same owner resolution as attachSlaveViews, so each slave promoted on appear is
   * demoted from the same owner.
   */
  protected void detachSlaveViews() {
    StoreBaseView topmostStoreView = getTopmostStoreView();
    ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());

    for (PapyrusObject object : objects) {
      PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

      if (objectView != null && object.getOwner().length() > 0) {
        PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
        if (object.getOwner().equals("self"))
          ownerView = getOwner();

        if (ownerView != null)
          ownerView.detachSlaveView(objectView);
      }
    }
  }

  @Override
  public void didAppear() {
    super.didAppear();

    // Objects are activated before slave views are attached and before the top section's actions,
    // scripts and first-responder lookup run.
    mSbmlView.activateObjects();

    // promote all slave views in this sbmlview to be first class objects
    // (it will reside in hierarchy)
    this.attachSlaveViews();

    // reschedule to reload each view on screen if requested
    this.scheduleToReloadSubviews();

    // present a guide popup view according to booklang properties
    this.presentGuidePopup();

    // invoke updateStatus
    this.updateStatus();

    // perform action and script when loaded according to booklang properties
    this.performActionWhenLoaded();
    // The script is only queued through addOperation here; it does not run inside didAppear.
    this.performScriptWhenLoaded();

    // become first responder when loaded according to booklang properties
    this.becomeFirstResponderWhenLoaded();
  }

  @Override
  public void didDisappear() {
    super.didDisappear();
    // The unloaded action and script are started before objects are deactivated and slaves
    // detached, while the top section of the current sbml is still loaded.
    performActionWhenUnloaded();
    performScriptWhenUnloaded();

    mSbmlView.deactivateObjects();

    // demote all slaves promoted in this sbmlview
    // (it will be removed from hierarchy)
    this.detachSlaveViews();

    // didDisappear navibar
    if (mNavibarView != null)
      mNavibarView.didDisappear();

    // cancel reloading subviews
    this.cancelReloadingSubviews();
  }

  @Override
  public void didResume() {
    super.didResume();

    // Resume and suspend go to the sbml objects and the outer navibar.
    mSbmlView.resumeObjects();

    if (mNavibarView != null)
      mNavibarView.didResume();
  }

  @Override
  public void didSuspend() {
    super.didSuspend();

    mSbmlView.suspendObjects();

    if (mNavibarView != null)
      mNavibarView.didSuspend();
  }

  /**
   * A category wins. Otherwise the subcatalog's unit is used, and with neither the "__MAIN__" unit
   * is used. For example, a null category and subcatalog "news" give
   * catalog.getDisplayUnitForSubcatalog("news").
   */
  protected DisplayUnit getAuxiliaryForCategoryOfCatalog(StoreCatalog catalog, String subcatalog, DisplayUnit category) {
    DisplayUnit auxiliary = category;

    if (auxiliary == null) {
      if (subcatalog != null)
        auxiliary = catalog.getDisplayUnitForSubcatalog(subcatalog);
      else
        auxiliary = catalog.getDisplayUnitForSubcatalog("__MAIN__");
    }

    return auxiliary;
  }

  public boolean avoidsUpdating() {
    return mAvoidsUpdating;
  }

  /**
   * Reads the "first-responder" property of the loaded top section and resolves it through this
   * view's own lookup chain, so a view in either navibar can also take focus. Nothing happens when
   * the property or the view is missing.
   */
  protected void becomeFirstResponderWhenLoaded() {
    String identifier = null;
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    if (topSection != null)
      identifier = topSection.valueForProperty("first-responder");

    if (identifier != null) {
      BKView view = getObjectViewForIdentifier(identifier);
      if (view != null)
        view.becomeFirstResponder();
    }
  }

  @Override
  public void discardCaches() {
    super.discardCaches();

    mSbmlView.discardCaches();

    if (mNavibarView != null)
      mNavibarView.discardCaches();
  }

  public DisplayUnit getCategory() {
    return mCategory;
  }

  protected Class getClassForOwnNavibar() {
    return StoreCatalogNavibarView.class;
  }

  /**
   * Adds SUBCATALOG and CATEGORY (the category's identifier) to the parent's environment, starting
   * a new map when the parent returns null.
   */
  @Override
  public HashMap<String,String> getEnvironment() {
    HashMap<String,String> environment = super.getEnvironment();
    if (environment == null)
      environment = new HashMap<String,String>();

    if (mSubcatalog != null)
      environment.put("SUBCATALOG", mSubcatalog);

    if (mCategory != null)
      environment.put("CATEGORY", mCategory.getIdentifier());

    return environment;
  }

  @Override
  public HashMap<String, Object> getFormDataForIdentifier(String viewID) {
    // The first non-null result wins, checked in the order: this view, sbml view, catalog navibar,
    // outer navibar.
    HashMap<String, Object> formData = super.getFormDataForIdentifier(viewID);
    if (formData == null)
      formData = mSbmlView.getFormDataForIdentifier(viewID);
    if (formData == null && mCatalogNavibar != null)
      formData = mCatalogNavibar.getFormDataForIdentifier(viewID);
    if (formData == null && mNavibarView != null)
      formData = mNavibarView.getFormDataForIdentifier(viewID);
    return formData;
  }

  /**
   * Passed to the outer navibar's setSubView in reloadNavibar, so a change to popup mode only
   * takes effect at the next reload.
   */
  protected String getNavibarType() {
    if (mPopupMode)
      return "catalog";
    else
      return null;
  }

  public SubViewNavibarView getNavibarView() {
    return mNavibarView;
  }

  @Override
  public PapyrusObjectView getObjectViewForIdentifier(String viewID) {
    // Same first-match order as getFormDataForIdentifier.
    PapyrusObjectView objectView = super.getObjectViewForIdentifier(viewID);
    if (objectView == null)
      objectView = mSbmlView.getObjectViewForIdentifier(viewID);
    if (objectView == null && mCatalogNavibar != null)
      objectView = mCatalogNavibar.getObjectViewForIdentifier(viewID);
    if (objectView == null && mNavibarView != null)
      objectView = mNavibarView.getObjectViewForIdentifier(viewID);
    return objectView;
  }

  @Override
  public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupID) {
    // Unlike identifier lookup this collects matches from every source, appending them to the list
    // returned by the parent, which must therefore be non-null and modifiable.
    ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupID);
    objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupID));
    if (mCatalogNavibar != null)
      objectViews.addAll(mCatalogNavibar.getObjectViewsForGroup(groupID));
    if (mNavibarView != null)
      objectViews.addAll(mNavibarView.getObjectViewsForGroup(groupID));
    return objectViews;
  }

  @Override
  public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerID) {
    ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerID);
    objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerID));
    if (mCatalogNavibar != null)
      objectViews.addAll(mCatalogNavibar.getObjectViewsForOwner(ownerID));
    if (mNavibarView != null)
      objectViews.addAll(mNavibarView.getObjectViewsForOwner(ownerID));
    return objectViews;
  }

  /**
   * The parameter is not read; the choice depends on mCategory, mSubcatalog, mSearchMode and the
   * catalog's flags. Warning layouts come first, each only if its file exists. For example,
   * category "sale" with its own sbml, subcatalog "books" and search mode on tries
   * sale_search.sbml, sale_page.sbml, category_books_search.sbml, category_books.sbml and
   * category_search.sbml in turn, then returns category_page.sbml.
   */
  protected String getSbmlNameForDisplayUnit(DisplayUnit category) {
    PapyrusResourceLoader resourceLoader = this.getResourceLoader();

    // choose sbml name to return
    if (this.getCatalog().isLoginRequired() && this.getMainCloud().isLoggedIn() == false)
      if (resourceLoader.getResourcePathWithName("login_warning.sbml") != null)
        return "login_warning.sbml";

    // The nested ifs have no braces: when a warning applies but its file is missing, the search
    // falls through to the normal layouts.
    if (this.getCatalog().adultOnly() && this.getMainStore().isAdult() == false)
      if (resourceLoader.getResourcePathWithName("adult_warning.sbml") != null)
        return "adult_warning.sbml";

    if (this.getCatalog().needsNetwork() && BKNetwork.isNetworkReachable() == false)
      if (resourceLoader.getResourcePathWithName("network_warning.sbml") != null)
        return "network_warning.sbml";

    // Once a category is set, this branch always returns and never reaches the catalog_* names.
    if (mCategory != null) {
      // try own sbml
      if (mCategory.hasOwnSbml()) {
        if (mSearchMode) {
          String name = String.format("%s_search.sbml", mCategory.getIdentifier());
          if (resourceLoader.getResourcePathWithName(name) != null)
            return name;
        }

        String name = String.format("%s_page.sbml", mCategory.getIdentifier());
        if (resourceLoader.getResourcePathWithName(name) != null)
          return name;
      }

      // try catalog-based sbml
      if (mSubcatalog != null) {
        if (mSearchMode) {
          String name = String.format("category_%s_search.sbml", mSubcatalog);
          if (resourceLoader.getResourcePathWithName(name) != null)
            return name;
        }

        String name = String.format("category_%s.sbml", mSubcatalog);
        if (resourceLoader.getResourcePathWithName(name) != null)
          return name;
      }

      // try _search and _page
      if (mSearchMode && resourceLoader.getResourcePathWithName("category_search.sbml") != null)
        return "category_search.sbml";

      // Returned without checking that the file exists.
      return "category_page.sbml";
    } else if (mSubcatalog != null) {
      // try _search
      if (mSearchMode) {
        String name = String.format("catalog_%s_search.sbml", mSubcatalog);
        if (resourceLoader.getResourcePathWithName(name) != null)
          return name;
      }

      String name = String.format("catalog_%s.sbml", mSubcatalog);
      if (resourceLoader.getResourcePathWithName(name) != null)
        return name;
    }

    if (mSearchMode && resourceLoader.getResourcePathWithName("catalog_search.sbml") != null)
      return "catalog_search.sbml";

    // Final fallback, not checked for existence.
    return "catalog_main.sbml";
  }

  public PapyrusSbmlScrollView getSbmlView() {
    return mSbmlView;
  }

  @Override
  public String getScreenName() {
    // The screen name is the layout file name actually chosen, so it also reflects warnings and
    // search mode.
    if (getDisplayUnit() != null)
      return getSbmlNameForDisplayUnit(this.getDisplayUnit());
    else
      return super.getScreenName();
  }

  /**
   * Uses the same ladder as getSbmlNameForDisplayUnit with .js files, including the hasOwnSbml
   * test, so the two must be changed together to keep script and layout paired.
   */
  protected String getScriptNameForDisplayUnit(DisplayUnit category) {
    PapyrusResourceLoader resourceLoader = this.getResourceLoader();

    // choose js name to return
    if (this.getCatalog().isLoginRequired() && this.getMainCloud().isLoggedIn() == false)
      if (resourceLoader.getResourcePathWithName("login_warning.js") != null)
        return "login_warning.js";

    if (this.getCatalog().adultOnly() && this.getMainStore().isAdult() == false)
      if (resourceLoader.getResourcePathWithName("adult_warning.js") != null)
        return "adult_warning.js";

    if (this.getCatalog().needsNetwork() && BKNetwork.isNetworkReachable() == false)
      if (resourceLoader.getResourcePathWithName("network_warning.js") != null)
        return "network_warning.js";

    if (mCategory != null) {
      // try own js
      if (mCategory.hasOwnSbml()) {
        if (mSearchMode) {
          String name = String.format("%s_search.js", mCategory.getIdentifier());
          if (resourceLoader.getResourcePathWithName(name) != null)
            return name;
        }

        String name = String.format("%s_page.js", mCategory.getIdentifier());
        if (resourceLoader.getResourcePathWithName(name) != null)
          return name;
      }

      // try catalog-based js
      if (mSubcatalog != null) {
        if (mSearchMode) {
          String name = String.format("category_%s_search.js", mSubcatalog);
          if (resourceLoader.getResourcePathWithName(name) != null)
            return name;
        }

        String name = String.format("category_%s.js", mSubcatalog);
        if (resourceLoader.getResourcePathWithName(name) != null)
          return name;
      }

      // try _search and _page
      if (mSearchMode && resourceLoader.getResourcePathWithName("category_search.js") != null)
        return "category_search.js";

      // Returned unchecked; loadScriptContext finds no path for a missing file and falls back to
      // the parent's context.
      return "category_page.js";
    } else if (mSubcatalog != null) {
      // try _search
      if (mSearchMode) {
        String name = String.format("catalog_%s_search.js", mSubcatalog);
        if (resourceLoader.getResourcePathWithName(name) != null)
          return name;
      }

      String name = String.format("catalog_%s.js", mSubcatalog);
      if (resourceLoader.getResourcePathWithName(name) != null)
        return name;
    }

    if (mSearchMode && resourceLoader.getResourcePathWithName("catalog_search.js") != null)
      return "catalog_search.js";

    return "catalog_main.js";
  }

  @Override
  protected BKScriptContext loadScriptContext() {
    BKScriptContext context;
    String name;
    String path;

    // The name is turned into a path here; only an existing resource is loaded, and anything else
    // falls back to the parent's loadScriptContext.
    name = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
    path = this.getResourceLoader().getResourcePathWithName(name);
    if (path != null) {
      context = this.loadScriptContentsOfFile(path);
      return context;
    }

    context = super.loadScriptContext();
    return context;
  }

  public String getSubcatalog() {
    return mSubcatalog;
  }

  @Override
  public HashMap<String,String> getTemplateVariables() {
    HashMap<String,String> variables = super.getTemplateVariables();

    // The auxiliary unit is resolved again from the current state, so these variables match the
    // unit used by the last set call.
    DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(this.getCatalog(), mSubcatalog, mCategory);
    if (auxiliary != null)
      variables.putAll(BKHashMap.toVariables(auxiliary.getDataDict()));

    // Put after the data-dict values, so SUBCATALOG and CATEGORY override same-named keys from the
    // display unit.
    if (mSubcatalog != null)
      variables.put("SUBCATALOG", mSubcatalog);

    if (mCategory != null)
      variables.put("CATEGORY", mCategory.getIdentifier());

    return variables;
  }

  public PapyrusTopSection getTopSection() {
    return mSbmlView.getTopSection();
  }

  @Override
  public String getUserDefaultsKey() {
    // Gives "catalog" for the main catalog or a category without a subcatalog, "catalog:category"
    // when both are set, and "catalog:subcatalog" for a subcatalog alone. For example, "shop" with
    // subcatalog "books" and category "sale" gives "shop:sale".
    if (this.getCatalog() != null) {
      if (mSubcatalog != null) {
        if (mCategory != null)
          return String.format("%s:%s", this.getCatalog().getIdentifier(), mCategory.getIdentifier());
        else
          return String.format("%s:%s", this.getCatalog().getIdentifier(), mSubcatalog);
      } else {
        return this.getCatalog().getIdentifier();
      }
    } else {
      return super.getUserDefaultsKey();
    }
  }

  @Override
  public boolean handleBackPressed() {
    // The sbml view's content gets the first chance to consume back.
    if (mSbmlView.handleBackPressed())
      return true;
    return super.handleBackPressed();
  }

  @Override
  protected void initAttributes() {
    super.initAttributes();
  }

  @Override
  protected void initSubviews() {
    super.initSubviews();

    // add sbmlscrollview to fill the view up
    if (mSbmlView == null) {
      // Created only when no sbml view was injected; index 0 places it first among the children,
      // beneath views added later.
      mSbmlView = new PapyrusSbmlScrollView(getContext(), this.getBounds());
      mSbmlView.setAutoresizingMask(18);
      mSbmlView.setBackgroundColor(Color.TRANSPARENT);
      this.addView(mSbmlView, 0);
    }

    // Set for injected and created views alike, so load callbacks such as sbmlViewDidFinishLoading
    // reach this view.
    mSbmlView.setDelegate(this);
  }

  public boolean isPopupMode() {
    return mPopupMode;
  }

  public boolean isScrollEnabled() {
    return mSbmlView.isScrollEnabled();
  }

  public boolean isSearchMode() {
    return mSearchMode;
  }

  protected void loadOwnNavibar() {
    // Needs mNavibarView to be non-null: the nested navibar is sized to its bounds, uses it as
    // touch responder and becomes its child, inheriting this view's delegate, layout and popup
    // mode.
    mCatalogNavibar = (StoreCatalogNavibarView)BKView.createViewForClass(this.getClassForOwnNavibar(), getContext(), mNavibarView.getBounds());
    mCatalogNavibar.setAutoresizingMask(18);
    mCatalogNavibar.setBackgroundColor(Color.TRANSPARENT);
    mCatalogNavibar.setDelegate(this.getDelegate());
    mCatalogNavibar.setLayout(this.getLayout());
    mCatalogNavibar.setTouchResponder(mNavibarView);
    mCatalogNavibar.setPopupMode(mPopupMode);

    mNavibarView.addView(mCatalogNavibar);
  }

  /**
   * Reads "action-when-loaded" and "params-when-loaded". Entries of the nested "params" map are
   * copied up as top-level properties, and their values must be Strings for the cast. The action
   * fires from a delayed block, while the post action and post script run at once, before it.
   */
  protected void performActionWhenLoaded() {
    String action;
    HashMap<String, Object> params;
    HashMap<String, Object> innerParams;

    action = null;
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    if (topSection != null)
      action = topSection.valueForProperty("action-when-loaded");
    if (action == null)
      return;

    params = null;
    if (topSection != null)
      params = topSection.paramsForProperty("params-when-loaded");
    final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
    innerParams = actionParams.paramsForProperty("params");
    for (String key : innerParams.keySet()) {
      actionParams.setValueForProperty(key, (String)innerParams.get(key));
    }
    final String actionName = action;
    final PapyrusDataActionParams finalActionParams = actionParams;
    BaseKit.performBlockAfterDelay(10L, new Runnable() {
      @Override
      public void run() {
        didFireAction(actionName, null, finalActionParams);
      }
    });
    performPostActionForParams(actionParams, null);
    performPostScriptForParams(actionParams);
  }

  /**
   * Same steps as performActionWhenLoaded with the "-when-touched" properties; touchesEnded calls
   * it on a single tap.
   */
  protected void performActionWhenTouched() {
    String action;
    HashMap<String, Object> params;
    HashMap<String, Object> innerParams;

    action = null;
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    if (topSection != null)
      action = topSection.valueForProperty("action-when-touched");
    if (action == null)
      return;

    params = null;
    if (topSection != null)
      params = topSection.paramsForProperty("params-when-touched");
    final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
    innerParams = actionParams.paramsForProperty("params");
    for (String key : innerParams.keySet()) {
      actionParams.setValueForProperty(key, (String)innerParams.get(key));
    }
    final String actionName = action;
    final PapyrusDataActionParams finalActionParams = actionParams;
    BaseKit.performBlockAfterDelay(10L, new Runnable() {
      @Override
      public void run() {
        didFireAction(actionName, null, finalActionParams);
      }
    });
    performPostActionForParams(actionParams, null);
    performPostScriptForParams(actionParams);
  }

  /**
   * Same steps with the "-when-unloaded" properties. The delayed action fires after didDisappear
   * has already deactivated the objects and detached the slaves.
   */
  protected void performActionWhenUnloaded() {
    String action;
    HashMap<String, Object> params;
    HashMap<String, Object> innerParams;

    action = null;
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    if (topSection != null)
      action = topSection.valueForProperty("action-when-unloaded");
    if (action == null)
      return;

    params = null;
    if (topSection != null)
      params = topSection.paramsForProperty("params-when-unloaded");
    final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
    innerParams = actionParams.paramsForProperty("params");
    for (String key : innerParams.keySet()) {
      actionParams.setValueForProperty(key, (String)innerParams.get(key));
    }
    final String actionName = action;
    final PapyrusDataActionParams finalActionParams = actionParams;
    BaseKit.performBlockAfterDelay(10L, new Runnable() {
      @Override
      public void run() {
        didFireAction(actionName, null, finalActionParams);
      }
    });
    performPostActionForParams(actionParams, null);
    performPostScriptForParams(actionParams);
  }

  /**
   * The queued script is skipped when a "form-when-loaded" form is named and fails validation. The
   * form data is read now, before queuing, so the script sees the values as of this call.
   */
  protected void performScriptWhenLoaded() {
    String script;
    String formID;

    script = null;
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    if (topSection != null)
      script = topSection.valueForProperty("script-when-loaded");
    if (script == null)
      return;

    formID = null;
    if (topSection != null)
      formID = topSection.valueForProperty("form-when-loaded");
    if (formID != null && this.validateFormDataForIdentifier(formID) == false)
      return;

    final String scriptWhenLoaded = script;
    final HashMap<String, Object> formData = (formID != null) ? getFormDataForIdentifier(formID) : null;
    this.addOperation(new Runnable() {
      @Override
      public void run() {
        performScript(scriptWhenLoaded, formData);
      }
    });
  }

  /**
   * Same as performScriptWhenLoaded with the "-when-touched" properties.
   */
  protected void performScriptWhenTouched() {
    String script;
    String formID;

    script = null;
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    if (topSection != null)
      script = topSection.valueForProperty("script-when-touched");
    if (script == null)
      return;

    formID = null;
    if (topSection != null)
      formID = topSection.valueForProperty("form-when-touched");
    if (formID != null && this.validateFormDataForIdentifier(formID) == false)
      return;

    final String scriptWhenTouched = script;
    final HashMap<String, Object> formData = (formID != null) ? getFormDataForIdentifier(formID) : null;
    this.addOperation(new Runnable() {
      @Override
      public void run() {
        performScript(scriptWhenTouched, formData);
      }
    });
  }

  /**
   * Same with the "-when-unloaded" properties; it is called before deactivation, so the form data
   * still comes from live views.
   */
  protected void performScriptWhenUnloaded() {
    String script;
    String formID;

    script = null;
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    if (topSection != null)
      script = topSection.valueForProperty("script-when-unloaded");
    if (script == null)
      return;

    formID = null;
    if (topSection != null)
      formID = topSection.valueForProperty("form-when-unloaded");
    if (formID != null && this.validateFormDataForIdentifier(formID) == false)
      return;

    final String scriptWhenUnloaded = script;
    final HashMap<String, Object> formData = (formID != null) ? getFormDataForIdentifier(formID) : null;
    this.addOperation(new Runnable() {
      @Override
      public void run() {
        performScript(scriptWhenUnloaded, formData);
      }
    });
  }

  /**
   * Asks the delegate to present the guide popup named by the top section's "guide-popup"
   * property; nothing happens when there is no delegate.
   */
  protected void presentGuidePopup() {
    String identifier = null;
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    if (topSection != null)
      identifier = topSection.valueForProperty("guide-popup");

    if (identifier != null && mDelegate != null)
      mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, identifier);
  }

  @Override
  public void release() {
    super.release();

    // The delegate is cleared before release, so the sbml view no longer calls back into this
    // view.
    mSbmlView.setDelegate(null);
    mSbmlView.release();

    if (mCatalogNavibar != null)
      mCatalogNavibar.release();
  }

  @Override
  public void reloadData() {
    // Repeats the set overload that matches the current state, bracketed by didDisappear and
    // didAppear, so unload and load actions rerun and slaves move to the new content. For example,
    // a category with no subcatalog calls setCategory(mCategory, catalog).
    if (mCategory != null) {
      if (mSubcatalog != null) {
        this.didDisappear();
        this.setCategory(mCategory, this.getCatalog(), mSubcatalog);
        this.didAppear();
      } else {
        this.didDisappear();
        this.setCategory(mCategory, this.getCatalog());
        this.didAppear();
      }
    } else {
      if (mSubcatalog != null) {
        this.didDisappear();
        this.setCatalog(this.getCatalog(), mSubcatalog);
        this.didAppear();
      } else {
        this.didDisappear();
        this.setCatalog(this.getCatalog());
        this.didAppear();
      }
    }
  }

  /**
   * Needs mNavibarView. The title comes from the auxiliary unit. When that unit has its own
   * navibar, a nested catalog navibar is created if absent and given the same catalog, subcatalog
   * and category, so it loads its own sbml; otherwise any nested navibar is removed.
   */
  protected void reloadNavibar() {
    DisplayUnit category = getAuxiliaryForCategoryOfCatalog(this.getCatalog(), mSubcatalog, mCategory);
    mNavibarView.didDisappear();
    mNavibarView.setSubView(this.getContainingSubview(), this.getNavibarType());
    mNavibarView.didAppear();

    if (category != null && category.getNavibarTitle() != null)
      mNavibarView.setTitle(category.getNavibarTitle());

    if (category != null && category.hasOwnNavibar()) {
      if (mCatalogNavibar == null)
        this.loadOwnNavibar();

      // didDisappear/didAppear own navibar
      mCatalogNavibar.didDisappear();
      // The same four-way dispatch as reloadData, so the nested navibar shows the same state as
      // this view.
      if (mCategory != null)
        if (mSubcatalog != null)
          mCatalogNavibar.setCategory(mCategory, this.getCatalog(), mSubcatalog);
        else
          mCatalogNavibar.setCategory(mCategory, this.getCatalog());
      else
        if (mSubcatalog != null)
          mCatalogNavibar.setCatalog(this.getCatalog(), mSubcatalog);
        else
          mCatalogNavibar.setCatalog(this.getCatalog());
      mCatalogNavibar.didAppear();

      if (category.getNavibarTitle() != null)
        mCatalogNavibar.setTitle(category.getNavibarTitle());

      // show back buttons in local categorymenu
      for (PapyrusButton button : mNavibarView.getBackButtons())
        mCatalogNavibar.addView(button);
    } else {
      if (mCatalogNavibar != null)
        this.unloadOwnNavibar();
    }
  }

  @Override
  public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    super.sbmlViewDidFinishLoading(sbmlView);
    // Reapplied after each load because the showcase view is looked up again and may have changed
    // with the new content.
    this.applyScrollsToTop();
  }

  protected void applyScrollsToTop() {
    // Only one target gets the flag: the showcase view when there is one, otherwise the sbml view.
    ShowcaseObjectView showcaseView = getShowcaseView();
    if (showcaseView != null)
      showcaseView.setScrollsToTop(mScrollsToTop);
    else
      mSbmlView.setScrollsToTop(mScrollsToTop);
  }

  @Override
  public boolean scrollsToTop() {
    return mScrollsToTop;
  }

  public void setAvoidsUpdating(boolean avoidsUpdating) {
    mAvoidsUpdating = avoidsUpdating;
  }

  @Override
  public void setDelegate(StoreBaseView.Delegate delegate) {
    super.setDelegate(delegate);

    if (mNavibarView != null)
      mNavibarView.setDelegate(delegate);

    if (mCatalogNavibar != null)
      mCatalogNavibar.setDelegate(delegate);
  }

  @Override
  public void setLayout(String layout) {
    super.setLayout(layout);

    if (mNavibarView != null)
      mNavibarView.setLayout(layout);

    if (mCatalogNavibar != null)
      mCatalogNavibar.setLayout(layout);
  }

  public void setNavibarView(SubViewNavibarView navibarView) {
    mNavibarView = navibarView;
  }

  protected void setNavibarVisible(boolean visible) {
    // visible must only be true when mNavibarView exists. For example, bounds 800 high with a
    // navibar frame whose maxY is 44 give an sbml frame of (0, 44, width, 756); when hidden it is
    // (0, 0, width, 800).
    float ypos = (visible ? mNavibarView.getFrame().getMaxY() : 0.0f);
    float width = this.getBounds().width;
    float height = this.getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0.0f);
    mSbmlView.setFrame(new Rect(0.0f, ypos, width, height));

    if (mNavibarView != null)
      mNavibarView.setHidden(!visible);
  }

  public void setPopupMode(boolean popupMode) {
    // Does not reload anything; the navibar type picks up the new mode at the next reloadNavibar.
    mPopupMode = popupMode;

    if (mNavibarView != null)
      mNavibarView.setPopupMode(mPopupMode);

    if (mCatalogNavibar != null)
      mCatalogNavibar.setPopupMode(mPopupMode);
  }

  public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
    mSbmlView = sbmlView;
  }

  public void setScrollEnabled(boolean scrollEnabled) {
    mSbmlView.setScrollEnabled(scrollEnabled);
  }

  @Override
  public void setScrollsToTop(boolean scrollsToTop) {
    mScrollsToTop = scrollsToTop;
    applyScrollsToTop();
  }

  public void setSearchMode(boolean searchMode) {
    mSearchMode = searchMode;

    // With a catalog set, the whole view reloads, so the search or non-search layout and script
    // are chosen again.
    if (getCatalog() != null)
      reloadData();
  }

  @Override
  public void touchesEnded(MotionEvent event) {
    // Only a single tap runs the touched action and script, and they start before the parent
    // handles the touch.
    if (this.isSingleTapUp(event)) {
      this.performActionWhenTouched();
      this.performScriptWhenTouched();
    }

    super.touchesEnded(event);
  }

  protected void unloadOwnNavibar() {
    mCatalogNavibar.removeFromSuperview();
    // Cleared so that the next reloadNavibar needing its own navibar creates a fresh one.
    mCatalogNavibar = null;
  }

  /**
   * Needs mNavibarView; updateStatus calls it only when that view exists.
   */
  protected void updateNavibar() {
    mNavibarView.updateStatus();
    mNavibarView.updateSubviews();

    if (mCatalogNavibar != null) {
      mCatalogNavibar.updateStatus();
      mCatalogNavibar.updateSubviews();
    }
  }

  @Override
  public void updateStatus() {
    super.updateStatus();

    // invoke updateStatus for each view in the sbmlview
    mSbmlView.updateObjects();

    // update visual status of navibar
    if (mNavibarView != null)
      updateNavibar();
  }

  @Override
  public boolean validateFormDataForIdentifier(String identifier) {
    // Every source must pass and the first failure stops the check, so a form is valid only if
    // this view, the sbml view and both navibars all accept it.
    boolean valid = super.validateFormDataForIdentifier(identifier);
    if (valid == false)
      return false;

    valid = mSbmlView.validateFormDataForIdentifier(identifier);
    if (valid == false)
      return false;

    if (mCatalogNavibar != null && mCatalogNavibar.validateFormDataForIdentifier(identifier) == false)
      return false;

    if (mNavibarView != null && mNavibarView.validateFormDataForIdentifier(identifier) == false)
      return false;

    return true;
  }
}
