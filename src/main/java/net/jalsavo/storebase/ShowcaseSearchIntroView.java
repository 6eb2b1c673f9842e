/*
 * Loads an SBML page into an inner scroll view and forwards the showcase's lifecycle, lookup and
 * validation calls to it. setDisplayUnit picks the page through a chain of resource-name fallbacks
 * and loads it. didAppear activates the page's objects, attaches their views to their owners, and
 * runs the page's load-time action and script. didDisappear runs the unload-time action and script
 * before deactivating and detaching those objects. Identifier lookups ask the superclass first and
 * fall back to the page, while group and owner queries merge both. A single tap runs the page's
 * touch-time action and script.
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
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseSearchIntroView extends ShowcaseBaseView {
	/**
	 * Created in initSubviews, so that must run before any other method here uses it; its delegate
	 * is cleared and it is released in release.
	 */
	private PapyrusSbmlScrollView	mSbmlView;
	
	public ShowcaseSearchIntroView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShowcaseSearchIntroView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowcaseSearchIntroView(Context context) {
		super(context);
	}
	
    public ShowcaseSearchIntroView(Context context, Rect bounds) {
    	super(context, bounds);
    }
    
    /**
     * For each page object that has a view and a non-empty owner string, resolves the owner and
     * makes the object's view a slave of it. The owner is looked up by identifier through the
     * topmost store view, except that "self" always maps to this view's own owner, overriding the
     * lookup result. Objects whose owner resolves to null are skipped.
     */
    protected void attachSlaveViews() {
		StoreBaseView topmostStoreView = getTopmostStoreView();
		
		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView view = (PapyrusObjectView)object.getView();
			if (view == null || object.getOwner().length() == 0) continue;
			
			PapyrusObjectView owner = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
			if (object.getOwner().equals("self")) owner = this.getOwner();
			if (owner != null) {
				owner.attachSlaveView(view);
			}
		}
    }
    
    /**
     * Resolves owners exactly as attachSlaveViews does, so each view is detached from the same
     * owner it was attached to.
     */
    protected void detachSlaveViews() {
		StoreBaseView topmostStoreView = getTopmostStoreView();
		
		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView view = (PapyrusObjectView)object.getView();
			if (view == null || object.getOwner().length() == 0) continue;
			
			PapyrusObjectView owner = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
			if (object.getOwner().equals("self")) owner = this.getOwner();
			if (owner != null) {
				owner.detachSlaveView(view);
			}
		}
    }
	
	//
	// ShowcaseBaseView
	//
	@Override 
	public void didAppear() {
        super.didAppear();
        
	    // Objects are activated before their views are attached and before the load-time action
	    // and script are triggered.
	    mSbmlView.activateObjects();
        
        this.attachSlaveViews();
        
	    this.scheduleToReloadSubviews();
	    this.updateStatus();
	    this.performActionWhenLoaded();
	    this.performScriptWhenLoaded();
	}
	
	@Override 
	public void didDisappear() {
		super.didDisappear();
		// The unload-time action and script are started while the page's objects are still active
		// and attached, before deactivation and detaching below.
		performActionWhenUnloaded();
		performScriptWhenUnloaded();
        
        mSbmlView.deactivateObjects();

        this.detachSlaveViews();
        
        this.cancelReloadingSubviews();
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
		HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
		// The superclass's form data wins, and the page is consulted only when the superclass
		// returns null.
		if (formData != null) return formData;
		formData = mSbmlView.getFormDataForIdentifier(identifier);
		return formData;
	}

	@Override 
	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
		if (objectView != null) return objectView;
		return this.mSbmlView.getObjectViewForIdentifier(identifier);
	}
	
	@Override 
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		// Appends the page's matches to the list returned by the superclass and returns that same
		// list; duplicates are not removed.
		ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(group);
		result.addAll(this.mSbmlView.getObjectViewsForGroup(group));
    	return result;
	}

	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		// Same merge as getObjectViewsForGroup: superclass matches first, then the page's.
		ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(owner);
		result.addAll(this.mSbmlView.getObjectViewsForOwner(owner));
    	return result;
	}
	
    /**
     * Returns the first name in this order whose resource path the loader finds: "<unit
     * id>_search_intro.sbml" if the unit has its own SBML, "<category id>_search_intro.sbml" if
     * the owner's category has its own SBML, "category_<name>_search_intro.sbml" if there is any
     * category, then "showcase_<name>_search_intro.sbml". The default name is returned without
     * checking it. <name> is the owner's alternate name when set, otherwise its name; for example,
     * with name "shoes", no category and no unit file, "showcase_shoes_search_intro.sbml" is
     * returned if present.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        String itemNameOrCategoryName = (this.getOwner().getAlternateName() != null) ? this.getOwner().getAlternateName() : this.getOwner().getName();
        DisplayUnit category = this.getOwner().getCategory();
        
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
        	String sbmlNameForDisplayUnit = String.format("%s_search_intro.sbml", displayUnit.getIdentifier());
        	String sbmlPathForDisplayUnit = resourceLoader.getResourcePathWithName(sbmlNameForDisplayUnit);
        	if (sbmlPathForDisplayUnit != null) return sbmlNameForDisplayUnit;
        }
        
        if (category != null) {
        	if (category.hasOwnSbml()) {
	            String sbmlNameForCategory = String.format("%s_search_intro.sbml", category.getIdentifier());
	            String sbmlPathForCategory = resourceLoader.getResourcePathWithName(sbmlNameForCategory);
	            if (sbmlPathForCategory != null) return sbmlNameForCategory;
        	}
        	
            String sbmlNameForItemNameOrCategoryName = String.format("category_%s_search_intro.sbml", itemNameOrCategoryName);
            String sbmlPathForItemNameOrCategoryName = resourceLoader.getResourcePathWithName(sbmlNameForItemNameOrCategoryName);
            if (sbmlPathForItemNameOrCategoryName != null) return sbmlNameForItemNameOrCategoryName;
        }
        
        String sbmlNameForItemNameOrCategoryName = String.format("showcase_%s_search_intro.sbml", itemNameOrCategoryName);
        String sbmlPathForItemNameOrCategoryName = resourceLoader.getResourcePathWithName(sbmlNameForItemNameOrCategoryName);
        if (sbmlPathForItemNameOrCategoryName != null) return sbmlNameForItemNameOrCategoryName;
        
        return "showcase_default_search_intro.sbml";
    }
    
    /**
     * Same fallback chain as getSbmlNameForDisplayUnit with ".js" instead of ".sbml"; whether the
     * unit or category step is tried still depends on hasOwnSbml.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        // Alternate name takes priority over the owner's name in every name built below.
        String itemNameOrCategoryName = (this.getOwner().getAlternateName() != null) ? this.getOwner().getAlternateName() : this.getOwner().getName();
        DisplayUnit category = this.getOwner().getCategory();
        
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
        	String scriptNameForDisplayUnit = String.format("%s_search_intro.js", displayUnit.getIdentifier());
        	String scriptPathForDisplayUnit = resourceLoader.getResourcePathWithName(scriptNameForDisplayUnit);
        	if (scriptPathForDisplayUnit != null) return scriptNameForDisplayUnit;
        }
        
        if (category != null) {
        	if (category.hasOwnSbml()) {
	            String scriptNameForCategory = String.format("%s_search_intro.js", category.getIdentifier());
	            String scriptPathForCategory = resourceLoader.getResourcePathWithName(scriptNameForCategory);
	            if (scriptPathForCategory != null) return scriptNameForCategory;
        	}
        	
        	String scriptNameForItemNameOrCategoryName = String.format("category_%s_search_intro.js", itemNameOrCategoryName);
            String scriptPathForItemNameOrCategoryName = resourceLoader.getResourcePathWithName(scriptNameForItemNameOrCategoryName);
            if (scriptPathForItemNameOrCategoryName != null) return scriptNameForItemNameOrCategoryName;
        }
        
        String scriptNameForItemNameOrCategoryName = String.format("showcase_%s_search_intro.js", itemNameOrCategoryName);
        String scriptPathForItemNameOrCategoryName = resourceLoader.getResourcePathWithName(scriptNameForItemNameOrCategoryName);
        if (scriptPathForItemNameOrCategoryName != null) return scriptNameForItemNameOrCategoryName;
        
        return "showcase_default_search_intro.js";
    }
	
	@Override
	public net.jalsavo.papyrus.sbml.Size getSizeThatFits() {
        return mSbmlView.getSizeThatFits();
	}
	
	@Override
	public boolean handleBackPressed() {
		if (mSbmlView.handleBackPressed()) return true;
		return super.handleBackPressed();
	}

	@Override 
	public boolean hasValidContents() {
		// True only once a page has been loaded into the inner view.
		return (mSbmlView.getPage() != null);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		
        // Inner SBML
        mSbmlView = new PapyrusSbmlScrollView(this.getContext(), this.getBounds());
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this view the inner view's delegate; release clears this again.
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
	}
	
    @Override
    protected BKScriptContext loadScriptContext() {
    	// The chosen script name is resolved to a path again here, because the default name is
    	// returned unchecked; if no path exists, the superclass's script context is used instead.
    	String scriptNameForDisplayUnit = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPathForDisplayUnit = getResourceLoader().getResourcePathWithName(scriptNameForDisplayUnit);
        if (scriptPathForDisplayUnit != null) return this.loadScriptContentsOfFile(scriptPathForDisplayUnit);
        return super.loadScriptContext();
    }
    
    /**
     * Reads "action-when-loaded" from the page's top section and does nothing if it or the section
     * is absent. Parameters come from "params-when-loaded", and entries of their nested "params"
     * map are copied up as top-level string properties. The action is handed to
     * performBlockAfterDelay with a delay of 10, while the post action and post script are invoked
     * directly in this call.
     */
    protected void performActionWhenLoaded() {
        final PapyrusTopSection mainSection = mSbmlView.getTopSection();
        final String actionWhenLoaded = (mainSection != null ? mainSection.valueForProperty("action-when-loaded") : null);
        if (actionWhenLoaded == null) return;
        
        HashMap<String, Object> paramsWhenLoaded = mainSection.paramsForProperty("params-when-loaded");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
        HashMap<String, Object> nestedParams = params.paramsForProperty("params");
        // Each nested value is cast to String when copied.
        for (String propertyName : nestedParams.keySet()) {
        	params.setValueForProperty(propertyName, (String)nestedParams.get(propertyName));
        }
        
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            public void run() {
            	ShowcaseSearchIntroView.this.didFireAction(actionWhenLoaded, null, params);
            }		
        });
        
        // These run in this call, independent of the deferred didFireAction above.
        this.performPostActionForParams(params, null);
        this.performPostScriptForParams(params);
    }
    
    /**
     * Same steps as performActionWhenLoaded, using the "action-when-touched" and
     * "params-when-touched" properties.
     */
    protected void performActionWhenTouched() {
        final PapyrusTopSection mainSection = mSbmlView.getTopSection();
        final String actionWhenTouched = (mainSection != null ? mainSection.valueForProperty("action-when-touched") : null);
        if (actionWhenTouched == null) return;
        
        HashMap<String, Object> paramsWhenLoaded = mainSection.paramsForProperty("params-when-touched");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
        HashMap<String, Object> nestedParams = params.paramsForProperty("params");
        for (String propertyName : nestedParams.keySet()) {
        	params.setValueForProperty(propertyName, (String)nestedParams.get(propertyName));
        }
        
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            public void run() {
            	ShowcaseSearchIntroView.this.didFireAction(actionWhenTouched, null, params);
            }		
        });
        
        this.performPostActionForParams(params, null);
        this.performPostScriptForParams(params);
    }

    /**
     * Same steps as performActionWhenLoaded, using the "action-when-unloaded" and
     * "params-when-unloaded" properties; didDisappear calls this before deactivating the page's
     * objects.
     */
    protected void performActionWhenUnloaded() {
        final PapyrusTopSection mainSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded = (mainSection != null ? mainSection.valueForProperty("action-when-unloaded") : null);
        if (actionWhenUnloaded == null) return;
        
        HashMap<String, Object> paramsWhenLoaded = mainSection.paramsForProperty("params-when-unloaded");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
        HashMap<String, Object> nestedParams = params.paramsForProperty("params");
        for (String propertyName : nestedParams.keySet()) {
        	params.setValueForProperty(propertyName, (String)nestedParams.get(propertyName));
        }
        
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            public void run() {
            	ShowcaseSearchIntroView.this.didFireAction(actionWhenUnloaded, null, params);
            }		
        });
        
        this.performPostActionForParams(params, null);
        this.performPostScriptForParams(params);
    }

    /**
     * Runs "script-when-loaded" from the top section through addOperation. If "form-when-loaded"
     * names a form, the script runs only when that form validates, and receives the form's data,
     * looked up superclass first, then page; with no form it receives null. A failed validation
     * skips the script silently.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection mainSection = mSbmlView.getTopSection();
        final String scriptWhenLoaded = (mainSection != null ? mainSection.valueForProperty("script-when-loaded") : null);
        if (scriptWhenLoaded == null) return;
        
        String formNameWhenLoaded = (mainSection != null ? mainSection.valueForProperty("form-when-loaded") : null);
        if (formNameWhenLoaded == null || this.validateFormDataForIdentifier(formNameWhenLoaded)) {
            final HashMap<String, Object> formDataWhenLoaded = (formNameWhenLoaded != null ? this.getFormDataForIdentifier(formNameWhenLoaded) : null);
            
            this.addOperation(new Runnable() {
            	public void run() {
            		ShowcaseSearchIntroView.this.performScript(scriptWhenLoaded, formDataWhenLoaded);
            	}
            });
        }
    }
    
    /**
     * Same as performScriptWhenLoaded, using "script-when-touched" and "form-when-touched".
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection mainSection = mSbmlView.getTopSection();
        final String scriptWhenTouched = (mainSection != null ? mainSection.valueForProperty("script-when-touched") : null);
        if (scriptWhenTouched == null) return;
        
        String formNameWhenTouched = (mainSection != null ? mainSection.valueForProperty("form-when-touched") : null);
        if (formNameWhenTouched == null || this.validateFormDataForIdentifier(formNameWhenTouched)) {
            final HashMap<String, Object> formDataWhenTouched = (formNameWhenTouched != null ? this.getFormDataForIdentifier(formNameWhenTouched) : null);
            
            this.addOperation(new Runnable() {
                public void run() {
                	ShowcaseSearchIntroView.this.performScript(scriptWhenTouched, formDataWhenTouched);
                }
            });
        }
    }

    /**
     * Same as performScriptWhenLoaded, using "script-when-unloaded" and "form-when-unloaded".
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection mainSection = mSbmlView.getTopSection();
        final String scriptWhenUnloaded = (mainSection != null ? mainSection.valueForProperty("script-when-unloaded") : null);
        if (scriptWhenUnloaded == null) return;
        
        String formNameWhenUnloaded = (mainSection != null ? mainSection.valueForProperty("form-when-unloaded") : null);
        if (formNameWhenUnloaded == null || this.validateFormDataForIdentifier(formNameWhenUnloaded)) {
            final HashMap<String, Object> formDataWhenUnloaded = (formNameWhenUnloaded != null ? this.getFormDataForIdentifier(formNameWhenUnloaded) : null);
            
            this.addOperation(new Runnable() {
                public void run() {
                	ShowcaseSearchIntroView.this.performScript(scriptWhenUnloaded, formDataWhenUnloaded);
                }
            });
        }
    }
    
	@Override
	public void release() {
		super.release();
		// The delegate is cleared before the inner view is released, so it no longer refers to
		// this view.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}
	
	@Override
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
		super.setDisplayUnit(displayUnit, storeCatalog);
        
        // Each display unit change reloads the page, chosen by the SBML fallback chain, with the
        // current environment and template variables.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
	}
	
	@Override
	public void touchesEnded(MotionEvent event) {
		// Only a single tap-up triggers the touch-time action and script; the superclass receives
		// every event regardless.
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
		// Both the superclass and the page must accept the form; the page is not asked if the
		// superclass rejects it.
		if (!super.validateFormDataForIdentifier(identifier)) return false;
		return mSbmlView.validateFormDataForIdentifier(identifier);
	}

}
