/*
 * Shows a store page's navigation bar by loading an SBML layout, chosen for the current display
 * unit, into an embedded PapyrusSbmlView. setDisplayUnit finds the layout name by trying resource
 * names in a fixed order and loads it. Lifecycle callbacks pass through to the SBML view. On
 * appear and disappear they also attach or detach slave views to their owners and run the load or
 * unload actions and scripts declared in the layout's top section. A single tap runs the touch
 * action and script. mSbmlView is created in initSubviews, so every method that uses it relies on
 * that having run first.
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

public class StorePageNavibarView extends StoreNavibarBaseView {
  /**
   * Embedded layout view: created in initSubviews with this view as its delegate, and released in
   * release.
   */
  protected PapyrusSbmlView mSbmlView;

  public StorePageNavibarView(Context context) {
    super(context);
  }

  public StorePageNavibarView(Context context, Rect frame) {
    super(context, frame);
  }

  public StorePageNavibarView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StorePageNavibarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * For each SBML object that has a view and a non-empty owner, looks up the owner across the
   * topmost store view, so an owner may sit outside this navibar. If no owner is found, the object
   * is skipped.
   */
  protected void attachSlaveViews() {
    StoreBaseView storeView = getTopmostStoreView();
    for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
      PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
      if (slaveView == null)
        continue;
      if (object.getOwner().length() > 0) {
        PapyrusObjectView objectView = storeView.getObjectViewForIdentifier(object.getOwner());
        if (objectView != null)
          objectView.attachSlaveView(slaveView);
      }
    }
  }

  /**
   * Mirrors attachSlaveViews with the same owner lookup, so the pairs joined on appear are the
   * ones separated here.
   */
  protected void detachSlaveViews() {
    StoreBaseView storeView = getTopmostStoreView();
    for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
      PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
      if (slaveView == null)
        continue;
      if (object.getOwner().length() > 0) {
        PapyrusObjectView objectView = storeView.getObjectViewForIdentifier(object.getOwner());
        if (objectView != null)
          objectView.detachSlaveView(slaveView);
      }
    }
  }

  @Override
  public void didAppear() {
    // Objects are activated, slave views attached and status refreshed before the load action and
    // script are set up.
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
    // The unload action and script are set up first, and the unload form data is read then. That
    // happens while the SBML objects are still active and before slave views are detached.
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
  public HashMap<String,String> getEnvironment() {
    StoreCatalogBaseView storeCatalogView = getContainingCatalogView();
    if (storeCatalogView != null) {
      HashMap<String,String> environment = storeCatalogView.getEnvironment();
      environment.putAll(super.getEnvironment());
      return environment;
    }
    return super.getEnvironment();
  }

  @Override
  public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
    HashMap<String,Object> formData;
    formData = super.getFormDataForIdentifier(identifier);
    if (formData != null)
      return formData;
    return mSbmlView.getFormDataForIdentifier(identifier);
  }

  @Override
  public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
    PapyrusObjectView objectView;
    objectView = super.getObjectViewForIdentifier(identifier);
    if (objectView != null)
      return objectView;
    return mSbmlView.getObjectViewForIdentifier(identifier);
  }

  @Override
  public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
    ArrayList<PapyrusObjectView> groupItems;
    groupItems = mSbmlView.getObjectViewsForGroup(group);
    if (groupItems != null)
      return groupItems;
    return super.getObjectViewsForGroup(group);
  }

  @Override
  public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
    ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
    objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
    return objectViews;
  }

  /**
   * Tries "<identifier>_page_navibar.sbml" when the unit has its own SBML and that resource
   * exists. Next it hands banner, showcase and collection types to the typed lookup. Any other
   * type gets the catalog default, with no existence check.
   */
  protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
    PapyrusResourceLoader resourceLoader = getResourceLoader();
    String sbmlName;

    if (displayUnit.hasOwnSbml()) {
      sbmlName = String.format("%s_page_navibar.sbml", displayUnit.getIdentifier());
      if (resourceLoader.getResourcePathWithName(sbmlName) != null)
        return sbmlName;
    }

    if (displayUnit.getType().equals("banner"))
      return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
    if (displayUnit.getType().equals("showcase"))
      return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
    if (displayUnit.getType().equals("collection"))
      return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");

    return "catalog_default_page_navibar.sbml";
  }

  /**
   * Alternate name comes from the environment's "alternate-name", else the unit's owner. With a
   * category, it tries the root category's file, then "category_<alt>". It then tries
   * "<type>_<alt>" and finally returns "<type>_default" unchecked. For example, type "showcase",
   * no category and alternate name "spring" with no matching resource gives
   * "showcase_default_page_navibar.sbml".
   */
  protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
    PapyrusResourceLoader resourceLoader = getResourceLoader();
    String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
    String category = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
    String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
    String sbmlName;

    if (alternateName == null)
      alternateName = displayUnit.getOwner();

    if (category != null) {
      DisplayUnit rootCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
      // The identifier-named file is tried only when the root category was not found or declares
      // its own SBML. When it was not found, the raw category string names the file. A found
      // category without its own SBML goes straight to the category_ name.
      if (rootCategory == null || rootCategory.hasOwnSbml()) {
        sbmlName = String.format("%s_page_navibar.sbml",
          (rootCategory != null) ? rootCategory.getIdentifier() : category);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
          return sbmlName;
      }
      sbmlName = String.format("category_%s_page_navibar.sbml", alternateName);
      if (resourceLoader.getResourcePathWithName(sbmlName) != null)
        return sbmlName;
    }

    sbmlName = String.format("%s_%s_page_navibar.sbml", type, alternateName);
    if (resourceLoader.getResourcePathWithName(sbmlName) != null)
      return sbmlName;

    return String.format("%s_default_page_navibar.sbml", type);
  }

  /**
   * Same order as the SBML name lookup, but with .js names. The unit's own script is looked for
   * only when hasOwnSbml is true.
   */
  protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
    PapyrusResourceLoader resourceLoader = getResourceLoader();
    String scriptName;

    if (displayUnit.hasOwnSbml()) {
      scriptName = String.format("%s_page_navibar.js", displayUnit.getIdentifier());
      if (resourceLoader.getResourcePathWithName(scriptName) != null)
        return scriptName;
    }

    if (displayUnit.getType().equals("banner"))
      return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
    if (displayUnit.getType().equals("showcase"))
      return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
    if (displayUnit.getType().equals("collection"))
      return getScriptNameForDisplayUnitWithType(displayUnit, "collection");

    return "catalog_default_page_navibar.js";
  }

  /**
   * Same cascade as getSbmlNameForDisplayUnitWithType with .js names. The final default is
   * returned without checking that it exists.
   */
  protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
    PapyrusResourceLoader resourceLoader = getResourceLoader();
    String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
    String category = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
    String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
    String scriptName;

    if (alternateName == null)
      alternateName = displayUnit.getOwner();

    if (category != null) {
      DisplayUnit rootCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
      if (rootCategory == null || rootCategory.hasOwnSbml()) {
        scriptName = String.format("%s_page_navibar.js",
          (rootCategory != null) ? rootCategory.getIdentifier() : category);
        if (resourceLoader.getResourcePathWithName(scriptName) != null)
          return scriptName;
      }
      scriptName = String.format("category_%s_page_navibar.js", alternateName);
      if (resourceLoader.getResourcePathWithName(scriptName) != null)
        return scriptName;
    }

    scriptName = String.format("%s_%s_page_navibar.js", type, alternateName);
    if (resourceLoader.getResourcePathWithName(scriptName) != null)
      return scriptName;

    return String.format("%s_default_page_navibar.js", type);
  }

  @Override
  public Size getSizeThatFits() {
    return mSbmlView.getSizeThatFits();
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
    // Contents count as valid only when the SBML view holds a page.
    return (mSbmlView.getPage() != null);
  }

  @Override
  protected void initAttributes() {
    super.initAttributes();
    setBackgroundColor(Color.TRANSPARENT);
    setPopupMode(true);
  }

  @Override
  protected void initSubviews() {
    super.initSubviews();

    // The SBML view is sized to this view's bounds and reports back to this view as its delegate.
    mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
    mSbmlView.setAutoresizingMask(18);
    mSbmlView.setBackgroundColor(Color.TRANSPARENT);
    mSbmlView.setDelegate(this);
    addView(mSbmlView);
  }

  @Override
  protected BKScriptContext loadScriptContext() {
    String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
    String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
    if (scriptPath != null)
      return loadScriptContentsOfFile(scriptPath);
    return super.loadScriptContext();
  }

  /**
   * Reads action-when-loaded from the top section and builds parameters from params-when-loaded.
   * The action is passed to BaseKit.performBlockAfterDelay with 10 ms. The post action and post
   * script are invoked directly within this call.
   */
  protected void performActionWhenLoaded() {
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    String actionWhenLoaded = (topSection != null) ?
      topSection.valueForProperty("action-when-loaded") : null;
    if (actionWhenLoaded != null) {
      HashMap<String,Object> params = (topSection != null) ?
        topSection.paramsForProperty("params-when-loaded") : null;
      PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
      // Entries of the nested "params" map are copied up as top-level properties: {"id":"7"} sets
      // property "id" to "7". Values are cast to String, so a non-string value throws
      // ClassCastException.
      HashMap<String,Object> orderedParams = actionParams.paramsForProperty("params");
      for (String key : orderedParams.keySet()) {
        String value = (String)orderedParams.get(key);
        actionParams.setValueForProperty(key, value);
      }
      BaseKit.performBlockAfterDelay(10L, new Runnable() {
        @Override
        public void run() {
          didFireAction(actionWhenLoaded, null, actionParams);
        }
      });
      performPostActionForParams(actionParams, null);
      performPostScriptForParams(actionParams);
    }
  }

  /**
   * Same sequence as performActionWhenLoaded, keyed by action-when-touched and
   * params-when-touched. Called from touchesEnded on a single tap.
   */
  protected void performActionWhenTouched() {
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    String actionWhenTouched = (topSection != null) ?
      topSection.valueForProperty("action-when-touched") : null;
    if (actionWhenTouched != null) {
      HashMap<String,Object> params = (topSection != null) ?
        topSection.paramsForProperty("params-when-touched") : null;
      PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
      HashMap<String,Object> orderedParams = actionParams.paramsForProperty("params");
      for (String key : orderedParams.keySet()) {
        String value = (String)orderedParams.get(key);
        actionParams.setValueForProperty(key, value);
      }
      BaseKit.performBlockAfterDelay(10L, new Runnable() {
        @Override
        public void run() {
          didFireAction(actionWhenTouched, null, actionParams);
        }
      });
      performPostActionForParams(actionParams, null);
      performPostScriptForParams(actionParams);
    }
  }

  /**
   * Same sequence as performActionWhenLoaded, keyed by action-when-unloaded and
   * params-when-unloaded. Called from didDisappear.
   */
  protected void performActionWhenUnloaded() {
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    String actionWhenUnloaded = (topSection != null) ?
      topSection.valueForProperty("action-when-unloaded") : null;
    if (actionWhenUnloaded != null) {
      HashMap<String,Object> params = (topSection != null) ?
        topSection.paramsForProperty("params-when-unloaded") : null;
      PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
      HashMap<String,Object> orderedParams = actionParams.paramsForProperty("params");
      for (String key : orderedParams.keySet()) {
        String value = (String)orderedParams.get(key);
        actionParams.setValueForProperty(key, value);
      }
      BaseKit.performBlockAfterDelay(10L, new Runnable() {
        @Override
        public void run() {
          didFireAction(actionWhenUnloaded, null, actionParams);
        }
      });
      performPostActionForParams(actionParams, null);
      performPostScriptForParams(actionParams);
    }
  }

  /**
   * If form-when-loaded names a form, that form must validate or nothing runs. Its data is
   * captured now, and the script is queued through addOperation with that snapshot. Without a
   * form, the script gets null form data.
   */
  protected void performScriptWhenLoaded() {
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    String scriptWhenLoaded = (topSection != null) ?
      topSection.valueForProperty("script-when-loaded") : null;
    if (scriptWhenLoaded != null) {
      String formWhenLoaded = (topSection != null) ?
        topSection.valueForProperty("form-when-loaded") : null;
      if (formWhenLoaded != null && !validateFormDataForIdentifier(formWhenLoaded))
        return;
      HashMap<String,Object> formData = (formWhenLoaded != null) ?
        getFormDataForIdentifier(formWhenLoaded) : null;
      addOperation(new Runnable() {
        @Override
        public void run() {
          performScript(scriptWhenLoaded, formData);
        }
      });
    }
  }

  /**
   * Same as performScriptWhenLoaded, keyed by script-when-touched and form-when-touched.
   */
  protected void performScriptWhenTouched() {
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    String scriptWhenTouched = (topSection != null) ?
      topSection.valueForProperty("script-when-touched") : null;
    if (scriptWhenTouched != null) {
      String formWhenTouched = (topSection != null) ?
        topSection.valueForProperty("form-when-touched") : null;
      if (formWhenTouched != null && !validateFormDataForIdentifier(formWhenTouched))
        return;
      HashMap<String,Object> formData = (formWhenTouched != null) ?
        getFormDataForIdentifier(formWhenTouched) : null;
      addOperation(new Runnable() {
        @Override
        public void run() {
          performScript(scriptWhenTouched, formData);
        }
      });
    }
  }

  /**
   * Same as performScriptWhenLoaded, keyed by script-when-unloaded and form-when-unloaded.
   */
  protected void performScriptWhenUnloaded() {
    PapyrusTopSection topSection = mSbmlView.getTopSection();
    String scriptWhenUnloaded = (topSection != null) ?
      topSection.valueForProperty("script-when-unloaded") : null;
    if (scriptWhenUnloaded != null) {
      String formWhenUnloaded = (topSection != null) ?
        topSection.valueForProperty("form-when-unloaded") : null;
      if (formWhenUnloaded != null && !validateFormDataForIdentifier(formWhenUnloaded))
        return;
      HashMap<String,Object> formData = (formWhenUnloaded != null) ?
        getFormDataForIdentifier(formWhenUnloaded) : null;
      addOperation(new Runnable() {
        @Override
        public void run() {
          performScript(scriptWhenUnloaded, formData);
        }
      });
    }
  }

  @Override
  public void release() {
    super.release();
    // The delegate is cleared before the SBML view is released, so it no longer calls back into
    // this view.
    mSbmlView.setDelegate(null);
    mSbmlView.release();
  }

  @Override
  public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
    super.setDisplayUnit(displayUnit, storeCatalog);
    if (displayUnit != null) {
      String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
      mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }
  }

  @Override
  public void setTouchResponder(BKTouchResponder touchResponder) {
    // The responder goes only to the SBML view; super is not called.
    mSbmlView.setTouchResponder(touchResponder);
  }

  @Override
  public void touchesEnded(MotionEvent event) {
    // A single tap runs the touch action and then the touch script. Super receives the event in
    // every case.
    if (isSingleTapUp(event)) {
      performActionWhenTouched();
      performScriptWhenTouched();
    }
    super.touchesEnded(event);
  }

  @Override
  public void updateStatus() {
    // Also refreshes the SBML objects; didAppear calls this.
    super.updateStatus();
    mSbmlView.updateObjects();
  }

  @Override
  public boolean validateFormDataForIdentifier(String identifier) {
    // Form data is valid only when both the base view and the SBML view accept it. A base
    // rejection returns at once.
    if (!super.validateFormDataForIdentifier(identifier))
      return false;
    return mSbmlView.validateFormDataForIdentifier(identifier);
  }
}
