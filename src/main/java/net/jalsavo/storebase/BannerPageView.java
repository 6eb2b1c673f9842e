/*
 * Shows one banner page by loading an SBML layout into a child PapyrusSbmlView and forwarding
 * lifecycle, lookup, form and input calls to it. setDisplayUnit picks a layout file through a
 * chain of fallback names and starts the load. When background loading is on, didAppear defers
 * activation until sbmlViewDidFinishLoading, and mRequestToAppear and mLoadingDone record that
 * handoff. Activation attaches slave views to their masters and fires the page's loaded action and
 * script; deactivation reverses this and fires the unloaded ones. The touch, load and unload hooks
 * read their action, params, script and form names from the page's top section.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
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
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class BannerPageView extends BannerBaseView {

	/**
	 * Child view created in initSubviews with this page as its delegate; lookups, lifecycle and
	 * input are forwarded to it.
	 */
	protected PapyrusSbmlView mSbmlView;

	/**
	 * Set when didAppear arrives before background loading has finished, so that
	 * sbmlViewDidFinishLoading performs the deferred activation. While it is set, didResume and
	 * didSuspend leave the objects alone and didDisappear skips the unload steps.
	 */
	protected boolean           mRequestToAppear;
	/**
	 * Becomes true in sbmlViewDidFinishLoading; setDisplayUnit resets it only when the new load
	 * runs in the background.
	 */
	protected boolean			mLoadingDone;

	public BannerPageView(Context context, Rect framePt) {
		super(context, framePt);
	}

	public BannerPageView(Context context) {
		super(context);
	}
	
	/**
	 * For each loaded object that has a view and a nonempty owner string, the master is found by
	 * identifier from the topmost store view. The object's view is attached to it as a slave.
	 * Objects whose master is not found are skipped.
	 */
	protected void attachSlaveViews() {
		StoreBaseView topmostStoreView = this.getTopmostStoreView();
		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
			if (slaveView != null) {
				if (object.getOwner().length() > 0) {
					PapyrusObjectView masterView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
					// The lookup runs even for "self", but its result is replaced by this page's
					// owner.
					if (object.getOwner().equals("self")) {
						masterView = this.getOwner();
					}
					if (masterView != null) {
						masterView.attachSlaveView(slaveView);
					}
				}
			}
		}
	}

	/**
	 * Mirrors attachSlaveViews with the same master resolution, so each slave is detached from the
	 * master it was attached to.
	 */
	protected void detachSlaveViews() {
		StoreBaseView topmostStoreView = this.getTopmostStoreView();
		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
			if (slaveView != null) {
				if (object.getOwner().length() > 0) {
					PapyrusObjectView masterView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
					if (object.getOwner().equals("self")) {
						masterView = this.getOwner();
					}
					if (masterView != null) {
						masterView.detachSlaveView(slaveView);
					}
				}
			}
		}
	}
	
	@Override
	public void didAppear() {
		super.didAppear();
		
		// ページのロードが完了していればイベント発動
		if (!mSbmlView.usesBackgroundLoading() || mLoadingDone) {
			// Objects are activated before slave views are attached and before the loaded action
			// and script fire, the same order sbmlViewDidFinishLoading uses.
			mSbmlView.activateObjects();
			this.attachSlaveViews();
			
			scheduleToReloadSubviews();
			updateStatus();
			
			// ロード完了アクションを発動
			performActionWhenLoaded();
			performScriptWhenLoaded();
		}
		else {
			// Loading is still running; sbmlViewDidFinishLoading sees this flag and performs the
			// activation then.
			mRequestToAppear = true;
		}
	}
	
	 public void didAppearForOwner() {
	 	
	 }
	
	@Override
	public void didDisappear() {
		super.didDisappear();

		// When appear was requested but loading never finished, no slave views were attached and
		// no loaded action fired. Only the objects are deactivated, and no unload action or script
		// runs.
		if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
			// まだイベントがどれも発動されていない
			mSbmlView.deactivateObjects();
		}
		else {
			mSbmlView.deactivateObjects();
			this.detachSlaveViews();
			
			cancelReloadingSubviews();
			
			// アンロードアクションを発動
			performActionWhenUnloaded();
			performScriptWhenUnloaded();
		}
		
		// Cleared on both paths so a load that finishes after the page disappears does not
		// activate it.
		mRequestToAppear = false;
	}
	
	@Override
	public void didResume() {
		super.didResume();
		
		// ページロード中
		if (!mRequestToAppear) {
			// Objects resume only when no deferred appear is pending, that is, not while the page
			// is waiting for background loading.
			mSbmlView.resumeObjects();
		}
	}
	
	@Override
	public void didSuspend() {
		super.didSuspend();
		
		// ページロード中
		if (!mRequestToAppear) {
			// Same guard as in didResume.
			mSbmlView.suspendObjects();
		}
	}
	
	// region Caches
	
	@Override
	public void discardCaches() {
		super.discardCaches();
		
		mSbmlView.discardCaches();
	}
	
	// endregion

	// region Interaction
					
	@Override
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		// This view's own forms are checked first; the SBML view is asked only when the superclass
		// returns null.
		HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
		if (formData != null) {
			return formData;
		}
		else {
			return mSbmlView.getFormDataForIdentifier(identifier);
		}
	}
	
	// region API
	
	@Override
	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		// Same precedence as form lookup: the superclass result first, then the SBML view.
		PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
		if (objectView != null) {
			return objectView;
		}
		else {
			return mSbmlView.getObjectViewForIdentifier(identifier);
		}
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		// Group and owner queries combine both sources: the superclass list plus matches from the
		// SBML view, with duplicates kept.
		ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
		objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
		return objectViews;
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
		objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
		return objectViews;
	}
	
	// endregion
	
	// region Loading
	
	protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
		// Returns the first name the loader resolves to a path. The display-unit names come first,
		// but only when the unit has its own SBML. Category-identifier names follow, only when the
		// category has its own SBML, then the category_ names, the banner_ names and the
		// banner_default names. Example: unit "u1" with template "wide" and its own SBML tries
		// u1_wide_cell.sbml and then u1_cell.sbml before reaching the category names.
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String sbmlName = null;
		
		// category
		DisplayUnit category  = getOwner().getCategory();
		// The owner's alternate name, when present, replaces its name in every category_ and
		// banner_ file name.
		String categoryName   = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
		
		// Read from the unit's data dictionary under "template"; when it is null, every templated
		// variant is skipped.
		String template = displayUnit != null ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "template") : null;
		
		if (displayUnit != null && displayUnit.hasOwnSbml()) {
			// specific cell
			if (template != null) {
				sbmlName = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), template);
				if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
					return sbmlName;
				}
			}
			
			sbmlName = String.format("%s_cell.sbml", displayUnit.getIdentifier()); // specific cell
			if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
				return sbmlName;
			}
		}
		
		// Category-based names are tried only when the owner has a category; the category_ forms
		// use categoryName, not the category's identifier.
		if (category != null) {
			if (category.hasOwnSbml()) {
				// specific cell
				if (template != null) {
					sbmlName = String.format("%s_%s_cell.sbml", category.getIdentifier(), template);
					if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
						return sbmlName;
					}
				}
				
				sbmlName = String.format("%s_cell.sbml", category.getIdentifier()); // specific cell
				if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
					return sbmlName;
				}
			}
			
			if (template != null) {
				sbmlName = String.format("category_%s_%s_cell.sbml", categoryName, template);
				if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
					return sbmlName;
				}
			}
			
			sbmlName = String.format("category_%s_cell.sbml", categoryName); // category template
			if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
				return sbmlName;
			}
		}
		
		// banner
		
		if (template != null) {
			sbmlName = String.format("banner_%s_%s_cell.sbml", categoryName, template);
			if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
				return sbmlName;
			}
		}
		
		sbmlName = String.format("banner_%s_cell.sbml", categoryName);
		if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
			return sbmlName;
		}
		
		// defaults
		
		if (template != null) {
			sbmlName = String.format("banner_default_%s_cell.sbml", template);
			if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
				return sbmlName;
			}
		}
		
		// Final fallback, returned without checking that the resource exists.
		return "banner_default_cell.sbml";
	}
	
	protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
		// Same fallback chain as getSbmlNameForDisplayUnit with .js in place of .sbml. The
		// display-unit and category branches are still gated by hasOwnSbml.
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String scriptName = null;
		
		// category
		DisplayUnit category  = getOwner().getCategory();
		String categoryName   = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
		
		String template = displayUnit != null ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "template") : null;
		
		if (displayUnit != null && displayUnit.hasOwnSbml()) {
			// specific cell
			if (template != null) {
				scriptName = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), template);
				if (resourceLoader.getResourcePathWithName(scriptName) != null) {
					return scriptName;
				}
			}
			
			scriptName = String.format("%s_cell.js", displayUnit.getIdentifier()); // specific cell
			if (resourceLoader.getResourcePathWithName(scriptName) != null) {
				return scriptName;
			}
		}
		
		if (category != null) {
			if (category.hasOwnSbml()) {
				// specific cell
				if (template != null) {
					scriptName = String.format("%s_%s_cell.js", category.getIdentifier(), template);
					if (resourceLoader.getResourcePathWithName(scriptName) != null) {
						return scriptName;
					}
				}
				
				scriptName = String.format("%s_cell.js", category.getIdentifier()); // specific cell
				if (resourceLoader.getResourcePathWithName(scriptName) != null) {
					return scriptName;
				}
			}
			
			if (template != null) {
				scriptName = String.format("category_%s_%s_cell.js", categoryName, template);
				if (resourceLoader.getResourcePathWithName(scriptName) != null) {
					return scriptName;
				}
			}
			
			scriptName = String.format("category_%s_cell.js", categoryName); // category template
			if (resourceLoader.getResourcePathWithName(scriptName) != null) {
				return scriptName;
			}
		}
		
		// banner
		
		if (template != null) {
			scriptName = String.format("banner_%s_%s_cell.js", categoryName, template);
			if (resourceLoader.getResourcePathWithName(scriptName) != null) {
				return scriptName;
			}
		}
		
		scriptName = String.format("banner_%s_cell.js", categoryName);
		if (resourceLoader.getResourcePathWithName(scriptName) != null) {
			return scriptName;
		}
		
		// defaults
		
		if (template != null) {
			scriptName = String.format("banner_default_%s_cell.js", template);
			if (resourceLoader.getResourcePathWithName(scriptName) != null) {
				return scriptName;
			}
		}
		
		// Returned unchecked; loadScriptContext checks the path before loading anything.
		return "banner_default_cell.js";
	}

	// endregion

	// region Input

	@Override
	public boolean handleBackPressed() {
		// The SBML view gets the back press first, and the superclass handles it only if the SBML
		// view declines.
		if (mSbmlView.handleBackPressed()) {
			return true;
		}
		else {
			return super.handleBackPressed();
		}
	}

	
	@Override
	public boolean hasValidContents() {
		// Contents count as valid once the SBML view holds a page.
		return mSbmlView.getPage() != null;
	}
	
	// endregion

	// region View methods
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();
		
		// Sized to this view's bounds. The delegate is set so that sbmlViewDidFinishLoading
		// reaches this class.
		mSbmlView = new PapyrusSbmlView(this.getContext(), getBounds());
		mSbmlView.setAutoresizingMask(18);
		mSbmlView.setBackgroundColor(Color.TRANSPARENT);
		mSbmlView.setDelegate(this);
		addView(mSbmlView);
	}

	// endregion
	
	// region Script support
	
	@Override
	protected BKScriptContext loadScriptContext() {
		// When the chosen script name has no resource path, the superclass's script context is
		// used instead.
		String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
		String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
		if (scriptPath != null) {
			return loadScriptContentsOfFile(scriptPath);
		}
		else {
			return super.loadScriptContext();
		}
	}
	
	// endregion
	
	// region Accessor
	
	@Override
	public boolean needsBackgroundLoading() {
		// The transient display unit is compared by identity and always loads in the background;
		// for any other unit the owner decides.
		if (getDisplayUnit() == DisplayUnit.getTransient()) {
			return true;
		}
		else {
			return getOwner().needsBackgroundLoading();
		}
	}
	
	// endregion

	// region ContentView methods
	
	@Override
	public void release() {
		super.release();
		// Detaching the delegate first breaks the link from the SBML view back to this page before
		// the view is released.
		this.mSbmlView.setDelegate(null);
		this.mSbmlView.release();
	}
	
	// endregion

	// region Updates
	
	protected void performActionWhenLoaded() {
		// Fires only when the top section defines action-when-loaded. Params come from
		// params-when-loaded, and each entry of its nested "params" map is copied to the top
		// level. Example: a nested map with id "42" makes id readable directly. The action goes
		// through didFireAction after a delay of 10. The post action and post script are called
		// right away, without waiting for that delayed block.
		String actionWhenLoaded = null;
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			actionWhenLoaded = topSection.valueForProperty("action-when-loaded");
		}
		if (actionWhenLoaded != null) {
			// topSection is non-null here, because actionWhenLoaded can only be set from it.
			HashMap paramData = topSection.paramsForProperty("params-when-loaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(paramData);
			HashMap additionalParams = params.paramsForProperty("params");
			for (Object key : additionalParams.keySet()) {
				params.setValueForProperty((String)key, (String)additionalParams.get(key));
			}
			final String actionWhenLoaded2 = actionWhenLoaded;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					BannerPageView.this.didFireAction(actionWhenLoaded2, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	protected void performActionWhenTouched() {
		// Same steps as performActionWhenLoaded, using the touched keys.
		String actionWhenTouched = null;
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			actionWhenTouched = topSection.valueForProperty("action-when-touched");
		}
		if (actionWhenTouched != null) {
			HashMap paramData = topSection.paramsForProperty("params-when-touched");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(paramData);
			HashMap additionalParams = params.paramsForProperty("params");
			for (Object key : additionalParams.keySet()) {
				params.setValueForProperty((String)key, (String)additionalParams.get(key));
			}
			final String actionWhenTouched2 = actionWhenTouched;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					BannerPageView.this.didFireAction(actionWhenTouched2, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	protected void performActionWhenUnloaded() {
		// Same steps as performActionWhenLoaded, using the unloaded keys.
		String actionWhenUnloaded = null;
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			actionWhenUnloaded = topSection.valueForProperty("action-when-unloaded");
		}
		if (actionWhenUnloaded != null) {
			HashMap paramsData = topSection.paramsForProperty("params-when-unloaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsData);
			HashMap additionalParams = params.paramsForProperty("params");
			for (Object key : additionalParams.keySet()) {
				params.setValueForProperty((String)key, (String)additionalParams.get(key));
			}
			final String actionWhenUnloaded2 = actionWhenUnloaded;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					BannerPageView.this.didFireAction(actionWhenUnloaded2, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	protected void performScriptWhenLoaded() {
		// The script runs only if form-when-loaded is absent or its form data validates; the
		// script is then queued with addOperation.
		String scriptWhenLoaded = null;
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			scriptWhenLoaded = topSection.valueForProperty("script-when-loaded");
		}
		if (scriptWhenLoaded != null) {
			String formIdentifier = null;
			if (topSection != null) {
				formIdentifier = topSection.valueForProperty("form-when-loaded");
			}
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				// Form data is captured now, so the queued script sees the values from the moment
				// of loading.
				final HashMap formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
				final String scriptWhenLoaded2 = scriptWhenLoaded;
				addOperation(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						BannerPageView.this.performScript(scriptWhenLoaded2, formData);
					}
				});
			}
		}
	}
	
	protected void performScriptWhenTouched() {
		// Same gating and queuing as performScriptWhenLoaded, using the touched keys.
		String scriptWhenTouched = null;
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			scriptWhenTouched = topSection.valueForProperty("script-when-touched");
		}
		if (scriptWhenTouched != null) {
			String formIdentifier = null;
			if (topSection != null) {
				formIdentifier = topSection.valueForProperty("form-when-touched");
			}
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				final HashMap formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
				final String scriptWhenTouched2 = scriptWhenTouched;
				addOperation(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						BannerPageView.this.performScript(scriptWhenTouched2, formData);
					}
				});
			}
		}
	}
	
	protected void performScriptWhenUnloaded() {
		// Same gating and queuing as performScriptWhenLoaded, using the unloaded keys.
		String scriptWhenUnloaded = null;
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			scriptWhenUnloaded = topSection.valueForProperty("script-when-unloaded");
		}
		if (scriptWhenUnloaded != null) {
			String formIdentifier = null;
			if (topSection != null) {
				formIdentifier = topSection.valueForProperty("form-when-unloaded");
			}
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				final HashMap formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
				final String scriptWhenUnloaded2 = scriptWhenUnloaded;
				addOperation(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						BannerPageView.this.performScript(scriptWhenUnloaded2, formData);
					}
				});
			}
		}
	}
	
	// endregion

	// region Callbacks
	
	@Override
	public void sbmlViewDidFinishLoading(PapyrusSbmlView sourceView) {
		super.sbmlViewDidFinishLoading(sourceView);
		
		// Performs the activation that didAppear deferred, in didAppear's order. Setting
		// mLoadingDone afterwards lets later didAppear calls activate directly.
		if (mRequestToAppear) {
			mSbmlView.activateObjects();
			this.attachSlaveViews();

			scheduleToReloadSubviews();
			updateStatus();
			
			performActionWhenLoaded();
			performScriptWhenLoaded();
		}
		mRequestToAppear = false;
		mLoadingDone = true;
	}
	
	// endregion

	// region Accessor methods
	
	@Override
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		super.setDisplayUnit(displayUnit, catalog);
		
		// The layout is chosen before loading starts. mLoadingDone is reset only for background
		// loads, so a foreground load keeps its previous value. The owner-merged environment and
		// template variables are passed to the loader.
		String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
		mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
		if (mSbmlView.usesBackgroundLoading()) {
			mLoadingDone = false;
		}
		mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
	}
	
	// endregion
	
	// region UIResponder methods
	
	@Override
	public void touchesEnded(MotionEvent event) {
		// Touch actions and scripts fire only for a single tap, and before the superclass handles
		// the event.
		if (isSingleTapUp(event)) {
			// タッチ発動アクションをそれぞれ実行
			performActionWhenTouched();
			performScriptWhenTouched();
		}
		super.touchesEnded(event);
	}
	
	// endregion

	// region Public methods
	
	@Override
	public void updateStatus() {
		super.updateStatus();
		// Runs after the superclass update, so the SBML objects refresh last.
		mSbmlView.updateObjects();
	}
	
	@Override
	public boolean validateFormDataForIdentifier(String identifier) {
		// Both validators must pass; the SBML view is not asked when the superclass already fails.
		if (super.validateFormDataForIdentifier(identifier) == false) {
			return false;
		}
		
		return mSbmlView.validateFormDataForIdentifier(identifier);
	}
	
	// endregion
	
	
}
