/*
 * Hosts one PapyrusSbmlView child that renders the toolbar layout for a showcase and forwards
 * lifecycle, back-press, cache, status, form and lookup calls to it. The layout and script file
 * names are found by trying names built from the display unit, then the owner's category, then the
 * owner's name, and ending at a default. Top-section properties of the loaded page name actions
 * and scripts that run when the toolbar appears, is tapped or disappears. Most methods dereference
 * mSbmlView, so they rely on initSubviews having created it, and setDisplayUnit must load a page
 * before page-driven features do anything.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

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

public class ShowcaseToolbarView extends ShowcaseBaseView {
	
	/**
	 * Child view that loads the SBML page and owns its objects; created in initSubviews and
	 * released, with its delegate cleared, in release.
	 */
	private PapyrusSbmlView mSbmlView;
	
	/**
		Initialization
	 */
	
	public ShowcaseToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ShowcaseToolbarView(Context context, AttributeSet attrs, int flags) {
		super(context, attrs, flags);
	}
	
	public ShowcaseToolbarView(Context context) {
		super(context);
	}
	
	public ShowcaseToolbarView(Context context, Rect rect) {
		super(context, rect);
	}
	
	/*
		Slave Views
	 */
	
	protected void attachSlaveViews() {
		// Attaches each loaded object that has a view and a non-empty owner identifier to its
		// owner's view, found through the topmost store view; objects whose owner resolves to null
		// are skipped.
		StoreBaseView storeView = getTopmostStoreView();
		ArrayList<PapyrusObject> objects = mSbmlView.getObjects();
			for (PapyrusObject object : BKArrayList.safeArray(objects)) {
				PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
				if (objectView != null) {
					if (object.getOwner().length() > 0) {
						PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
						// The owner identifier "self" replaces the store lookup result with this
						// toolbar's own owner.
						if (object.getOwner().equals("self"))
							ownerView = getOwner();
						if (ownerView != null) {
							ownerView.attachSlaveView(objectView);
						}
					}
				}
			}
	}
	
	protected void detachSlaveViews() {
		// Resolves owners exactly as attachSlaveViews does, so each slave view is detached from
		// the same owner view it was attached to.
		StoreBaseView storeView = getTopmostStoreView();
		ArrayList<PapyrusObject> objects = mSbmlView.getObjects();
		for (PapyrusObject object : BKArrayList.safeArray(objects)) {
			PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			if (objectView != null) {
				if (object.getOwner().length() > 0) {
					PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
					if (object.getOwner().equals("self"))
						ownerView = getOwner();
					if (ownerView != null)
						ownerView.detachSlaveView(objectView);
				}
			}
		}
	}
	
	/*
		Substitutions Support
	 */
	
	@Override
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> templateVariables = super.getTemplateVariables();
		// Adds CELL_COUNT to the inherited variables; an owner with 12 cells gives "12", replacing
		// any CELL_COUNT the base class set.
		int numberOfCells = getOwner().getNumberOfCells();
		String numberOfCellsString = String.valueOf(numberOfCells);
		templateVariables.put("CELL_COUNT", numberOfCellsString);
		return templateVariables;
	}
	
	/**
	Resource Naming
	 */
	
	protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
		// Returns the first name whose resource path exists, preferring the owner's alternate name
		// when set. For example, with a unit lacking its own SBML and a category lacking one,
		// owner name "shoes" tries category_shoes_toolbar.sbml, then showcase_shoes_toolbar.sbml,
		// then returns the default.
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String name = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
		DisplayUnit category = getOwner().getCategory();
		String sbmlName = null;
		
		// A null display unit, or one without its own SBML, skips straight to the category step.
		if (displayUnit != null && displayUnit.hasOwnSbml()) {
			sbmlName = String.format("%s_toolbar.sbml", displayUnit.getIdentifier());
			if (resourceLoader.getResourcePathWithName(sbmlName) != null)
				return sbmlName;
		}
		
		if (category != null) {
			if (category.hasOwnSbml()) {
				sbmlName = String.format("%s_toolbar.sbml", category.getIdentifier());
				if (resourceLoader.getResourcePathWithName(sbmlName) != null)
					return sbmlName;
			}
			// This candidate uses the owner's name, not the category identifier.
			sbmlName = String.format("category_%s_toolbar.sbml", name);
			if (resourceLoader.getResourcePathWithName(sbmlName) != null)
				return sbmlName;
		}
		
		sbmlName = String.format("showcase_%s_toolbar.sbml", name);
		if (resourceLoader.getResourcePathWithName(sbmlName) != null)
			return sbmlName;
		
		// Returned without checking that the resource exists.
		return "showcase_default_toolbar.sbml";
	}
	
	protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
		// Mirrors the SBML lookup with .js names; hasOwnSbml also decides whether unit and
		// category script names are tried.
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String name = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
		DisplayUnit category = getOwner().getCategory();
		String scriptName = null;
		
		if (displayUnit != null && displayUnit.hasOwnSbml()) {
			scriptName = String.format("%s_toolbar.js", displayUnit.getIdentifier());
			if (resourceLoader.getResourcePathWithName(scriptName) != null)
				return scriptName;
		}
		
		if (category != null) {
			if (category.hasOwnSbml()) {
				scriptName = String.format("%s_toolbar.js", category.getIdentifier());
				if (resourceLoader.getResourcePathWithName(scriptName) != null)
					return scriptName;
			}
			scriptName = String.format("category_%s_toolbar.js", name);
			if (resourceLoader.getResourcePathWithName(scriptName) != null)
				return scriptName;
		}
		
		scriptName = String.format("showcase_%s_toolbar.js", name);
		if (resourceLoader.getResourcePathWithName(scriptName) != null)
			return scriptName;
		
		return "showcase_default_toolbar.js";
	}
	
	/**
		Attributes
	 */
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
		// Color 0 is fully transparent, so whatever lies behind the toolbar shows through.
		setBackgroundColor(0);
	}
	
	/**
		SBML Loading
	 */
	
	@Override
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		super.setDisplayUnit(displayUnit, catalog);
		// Template variables are computed at load time, so CELL_COUNT reflects the owner's cell
		// count at this call.
		String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
		mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
	}
	
	/*
		Resuming & Suspending
	 */
	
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
	
	/**
		Appearance/Disappearance Management
	 */
	
	@Override
	public void didAppear() {
		super.didAppear();
		// Objects are activated before slave views are attached and before load actions and
		// scripts are started.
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
		// Unload actions and scripts are started before objects are deactivated and slave views
		// detached, the reverse of didAppear.
		performActionWhenUnloaded();
		performScriptWhenUnloaded();
		mSbmlView.deactivateObjects();
		detachSlaveViews();
		cancelReloadingSubviews();
	}
	
	@Override
	public boolean handleBackPressed() {
		// The child gets the first chance to consume the back press.
		if (mSbmlView.handleBackPressed()) {
			return true;
		}
		return super.handleBackPressed();
	}
	
	/**
		Cached Contents Discarding
	 */
	
	@Override
	public void discardCaches() {
		super.discardCaches();
		mSbmlView.discardCaches();
	}
	
	/**
		Performing Actions
	 */
	
	protected void performActionWhenLoaded() {
		// Builds params from params-when-loaded, then copies each entry of its nested "params" map
		// onto the params as top-level properties, casting every value to String. The action is
		// deferred through BaseKit.performBlockAfterDelay, while the post action and post script
		// are called directly.
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String actionWhenLoaded = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;
		if (actionWhenLoaded != null) {
			HashMap<String, Object> dict = topSection.paramsForProperty("params-when-loaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
			dict = params.paramsForProperty("params");
			Iterator<String> it = dict.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = (String)dict.get(key);
				params.setValueForProperty(key, value);
			}
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(actionWhenLoaded, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	protected void performActionWhenTouched() {
		// Same flow as performActionWhenLoaded, keyed on action-when-touched and
		// params-when-touched.
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
		if (actionWhenTouched != null) {
			HashMap<String, Object> dict = topSection.paramsForProperty("params-when-touched");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
			dict = params.paramsForProperty("params");
			Iterator<String> it = dict.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = (String)dict.get(key);
				params.setValueForProperty(key, value);
			}
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(actionWhenTouched, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	protected void performActionWhenUnloaded() {
		// Same flow as performActionWhenLoaded, keyed on action-when-unloaded and
		// params-when-unloaded.
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String actionWhenUnloaded = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
		if (actionWhenUnloaded != null) {
			HashMap<String, Object> dict = topSection.paramsForProperty("params-when-unloaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
			dict = params.paramsForProperty("params");
			Iterator<String> it = dict.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = (String)dict.get(key);
				params.setValueForProperty(key, value);
			}
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(actionWhenUnloaded, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	/**
		Performing Scripts
	 */
	
	protected void performScriptWhenLoaded() {
		// Runs the script only if no form is named or the named form validates; if
		// form-when-loaded names a form that fails validation, nothing is queued. Form data is
		// captured now, when the operation is queued, not when the script runs.
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String scriptWhenLoaded = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
		if (scriptWhenLoaded != null) {
			String formWhenLoaded = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
			if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
				final HashMap<String, Object> formData = formWhenLoaded != null ? getFormDataForIdentifier(formWhenLoaded) : null;
				addOperation(new Runnable() {
					public void run() {
						performScript(scriptWhenLoaded, formData);
					}
				});
			}
		}
	}
	
	protected void performScriptWhenTouched() {
		// Same flow as performScriptWhenLoaded, keyed on script-when-touched and
		// form-when-touched.
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String scriptWhenTouched = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
		if (scriptWhenTouched != null) {
			String formWhenTouched = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
			if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
				final HashMap<String, Object> formData = formWhenTouched != null ? getFormDataForIdentifier(formWhenTouched) : null;
				addOperation(new Runnable() {
					public void run() {
						performScript(scriptWhenTouched, formData);
					}
				});
			}
		}
	}
	
	protected void performScriptWhenUnloaded() {
		// Same flow as performScriptWhenLoaded, keyed on script-when-unloaded and
		// form-when-unloaded.
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String scriptWhenUnloaded = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
		if (scriptWhenUnloaded != null) {
			String formWhenUnloaded = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
			if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
				final HashMap<String, Object> formData = formWhenUnloaded != null ? getFormDataForIdentifier(formWhenUnloaded) : null;
				addOperation(new Runnable() {
					public void run() {
						performScript(scriptWhenUnloaded, formData);
					}
				});
			}
		}
	}
	
	/**
		Script Contexts Loading
	 */
	
	@Override
	protected BKScriptContext loadScriptContext() {
		// The resolved name may be the unchecked default, so a null path falls back to the
		// inherited script context.
		String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
		return (scriptPath != null) ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
	}
	
	/**
		Views Hierarchy Management
	 */
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		// Sized to this view's bounds; the delegate link lets the child report back to this
		// toolbar.
		mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
		mSbmlView.setAutoresizingMask(18);
		mSbmlView.setBackgroundColor(0);
		mSbmlView.setDelegate(this);
		addView(mSbmlView);
	}
	
	@Override
	public void release() {
		super.release();
		// The delegate is cleared before the child is released.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}
	
	/**
		Data Management
	 */
	
	@Override
	public ArrayList<PapyrusObject> getObjects() {
		return mSbmlView.getObjects();
	}
	
	/**
	 Valid Contents Checker
	 */
	
	@Override
	public boolean hasValidContents() {
		// Contents count as valid once the child has loaded a page.
		return (mSbmlView.getPage() != null);
	}
	
	/**
		Object View Access
	 */

	@Override
	public PapyrusObjectView getObjectViewForIdentifier(String objectId) {
		// The inherited lookup wins; the child is searched only when it returns null.
		PapyrusObjectView objectView = super.getObjectViewForIdentifier(objectId);
		if (objectView != null)
			return objectView;
		return mSbmlView.getObjectViewForIdentifier(objectId);
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupId) {
		// Adds the child's matches after the inherited ones, appending to the list the base class
		// returned.
		ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupId);
		objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupId));
		return objectViews;
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
		// Same merge as getObjectViewsForGroup, keyed on owner identifier.
		ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerId);
		objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
		return objectViews;
	}
	
	/**
		Layout Support
	 */
	
	@Override
	public Size getSizeThatFits() {
		// The toolbar's fitting size comes from the child alone.
		return mSbmlView.getSizeThatFits();
	}
	
	/**
		Status Management
	 */
	
	@Override
	public void updateStatus() {
		super.updateStatus();
		// Child objects refresh after the inherited status update.
		mSbmlView.updateObjects();
	}
	
	/*
		Form Validation
	 */
	
	@Override
	public boolean validateFormDataForIdentifier(String formId) {
		// Both the inherited check and the child must accept the form; the child is not asked if
		// the first fails.
		boolean isValid = super.validateFormDataForIdentifier(formId);
		if (!isValid)
			return false;
		return mSbmlView.validateFormDataForIdentifier(formId);
	}
	
	/*
		Form Data Collection
	 */
	@Override
	public HashMap<String, Object> getFormDataForIdentifier(String formId) {
		// Inherited form data is used when present; otherwise the child's is returned, possibly
		// null.
		HashMap<String, Object> formData = super.getFormDataForIdentifier(formId);
		if (formData != null)
			return formData;
		return mSbmlView.getFormDataForIdentifier(formId);
	}
	
	/*
		Touch Event Handling
	 */
	
	@Override
	public void touchesEnded(MotionEvent event) {
		// Only a single tap fires the touch action and script; the inherited handler runs for
		// every touch end.
		if (isSingleTapUp(event)) {
			performActionWhenTouched();
			performScriptWhenTouched();
		}
		super.touchesEnded(event);
	}

}
