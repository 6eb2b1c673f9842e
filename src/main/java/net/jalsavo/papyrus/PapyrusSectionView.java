/*
 * Shows a nested section inside an embedded PapyrusSbmlScrollView. Object queries, form data,
 * enumeration and lifecycle calls are all passed on to that view. When the object is set, the
 * delegate is asked to load the section named by the "section" property, or else by "target", into
 * the embedded view. On touch, links inside the content come first, then the top section's
 * action-when-touched and script-when-touched properties, and then the base class. The only state
 * it saves is whether it is hidden.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSectionView extends PapyrusSbmlObjectView {
	
	/**
	 * Created in initSubviews. Every forwarding method uses it without a null check.
	 */
	protected PapyrusSbmlScrollView mSbmlView;
	
	/*
	 * **************************************************************************************************************
	 * Constructors
	 * **************************************************************************************************************
	 */	

	public PapyrusSectionView(Context context, Rect frame) {
		super(context, frame);
	}

	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		// Returns a zero size whatever the helper and frame are.
		return new Size(0, 0);
	}
	
	/*
	 * **************************************************************************************************************
	 * Search
	 * **************************************************************************************************************
	 */
	
	public ArrayList<PapyrusObject> getObjects() {
		// All lookups are answered by the embedded view, from whatever section it has loaded.
		return mSbmlView.getObjects();
	}
	
	public ArrayList<PapyrusObject> getObjectsForOwner(String ownerName) {
		return mSbmlView.getObjectsForOwner(ownerName);
	}
	
	public ArrayList<PapyrusObject> getObjectsForGroup(String groupName) {
		return mSbmlView.getObjectsForGroup(groupName);
	}
	
	public ArrayList<PapyrusObject> getObjectsForPair(String pairName) {
		return mSbmlView.getObjectsForPair(pairName);
	}
	
	public ArrayList<PapyrusObject> getRandomObjectsForGroup(String groupName) {
		return mSbmlView.getRandomObjectsForGroup(groupName);
	}

	public PapyrusObject getObjectForIdentifier(String identifier) {
		return mSbmlView.getObjectForIdentifier(identifier);
	}
	
	/*
	 * **************************************************************************************************************
	 * Operation
	 * **************************************************************************************************************
	 */

	public PapyrusPage getPage() {
		return mSbmlView.getPage();
	}
	
	public Section getSectionNode() {
		return mSbmlView.getSectionNode();
	}
	
	public boolean isFamilySection(Section sectionNode) {
		Section mySection = this.getSectionNode();
		
		// True when the two sections are the same, or when one contains the other. For example, if
		// this view's section is chapter 2, then chapter 2.1 matches and chapter 3 does not.
		// sectionNode must not be null, because it is used if the first check fails.
		if (mySection.isAncestorOf(sectionNode)) {
			return true;
		}
		if (sectionNode.isAncestorOf(mySection)) {
			return true;
		}
		
		return mySection.equals(sectionNode);
	}
	
	/*
	 * **************************************************************************************************************
	 * Enumeration
	 * **************************************************************************************************************
	 */

	public void performBlockOnObjects(RunBlock block) {
		ArrayList<PapyrusObject> objects = BKArrayList.safeArray(mSbmlView.getObjects());
		// Each object in the embedded view gets the block, in list order.
		for (PapyrusObject object : objects) {
			block.run(object);
		}
	}
	
	public ArrayList<String> enumerateGroups() {
		return mSbmlView.enumerateGroups();
	}

	/*
	 * **************************************************************************************************************
	 * Views
	 * **************************************************************************************************************
	 */

    @Override
    protected void initSubviews() {
    	super.initSubviews();

    	// The embedded view is sized to this view's bounds when it is created. It reports back to
    	// this view as its delegate. Color 0 makes it transparent.
    	mSbmlView = new PapyrusSbmlScrollView(this.getContext(), getBounds());
    	mSbmlView.setDelegate(this);
    	mSbmlView.setBackgroundColor(0);
    	this.addView(mSbmlView);
    }
    
    /*
	 * **************************************************************************************************************
	 * State
	 * **************************************************************************************************************
	 */
    
	@Override
	public HashMap<String, Object> getStateParams() {
		// Returns a map only when the view is hidden. A visible view returns null, so there is
		// nothing to save.
		if (this.isHidden()) {
			HashMap<String, Object> stateParams = new HashMap<String, Object>(){{
    	        put("hidden", "yes");
        	}};
        	return stateParams;
		}
		return null;
	}

	@Override
	public void setStateParams(HashMap<String, Object> stateParams) {
		// A null map or a missing key gives false, which makes the view visible.
		this.setHidden(BKHashMap.getBoolForKey(stateParams, "hidden", false));
	}
	
	@Override
	public void resetStateParams() {
		// Goes back to the object's own "hidden" property, which defaults to visible.
		this.setHidden(this.boolValueForProperty("hidden", false));
	}

	/*
	 * **************************************************************************************************************
	 * Object
	 * **************************************************************************************************************
	 */
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		
		// "section" wins over "target". If both are missing, nothing is loaded and the embedded
		// view stays empty.
		String targetPage = this.valueForProperty("section", null);
        if (targetPage == null) {
        	targetPage = this.valueForProperty("target", null);
        }
        if (targetPage != null) {
        	this.getDelegate().objectViewLoadSectionForIdentifier(this, targetPage, mSbmlView);
        }
	}
	
	/*
	 * **************************************************************************************************************
	 * Form
	 * **************************************************************************************************************
	 */
	
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		return mSbmlView.getFormDataForIdentifier(identifier);
	}
	
	public boolean validateFormDataForIdentifier(String identifier) {
		return mSbmlView.validateFormDataForIdentifier(identifier);
	}
	
	/*
	 * **************************************************************************************************************
	 * Activation
	 * **************************************************************************************************************
	 */
	
	@Override
    protected void didActivate() {
        // Each lifecycle step runs the base class first and then passes the change on to the
        // objects in the embedded view.
        super.didActivate();
        
        mSbmlView.activateObjects();
    }
	
	@Override
    protected void didDeactivate() {
        super.didDeactivate();

        mSbmlView.deactivateObjects();
    }

	@Override
    protected void didSuspend() {
        super.didSuspend();

        mSbmlView.suspendObjects();
    }
	
	@Override
    protected void didResume() {
        super.didResume();

    	mSbmlView.resumeObjects();
    }
	
	@Override
	public void updateStatus() {
		super.updateStatus();
		mSbmlView.updateObjects();
	}

	@Override
	public void discardCaches() {
		super.discardCaches();
		mSbmlView.discardCaches();
	}

    @Override
    public void release() {
    	super.release();
    	mSbmlView.release();
    }

    /*
	 * **************************************************************************************************************
	 * Action When Touched
	 * **************************************************************************************************************
	 */

    @Override
    public boolean hasActionWhenTouched() {
    	PapyrusSbmlScrollView sectionView = this.mSbmlView;
        
    	PapyrusTopSection topSection = sectionView.getTopSection();
    	// The top section is null when nothing is loaded. In that case the base class decides.
    	String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        
    	if (action != null) {
    		return true;
    	}
    	
    	return super.hasActionWhenTouched();
    }
    
    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
    	// Share requests do nothing on a section view. action must not be null.
    	if (action.equals("share"))
    		return;
    	
        super.performAction(action, actionParams);
    }

    @Override
    public void performActionWhenTouched() {
    	PapyrusSbmlScrollView sectionView = this.mSbmlView;
        
    	PapyrusTopSection topSection = sectionView.getTopSection();
    	String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        
    	if (action != null) {
    		// The top section's params-when-touched values become the parameters of the fired
    		// action.
    		HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-touched");
    		PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);
        	this.getDelegate().objectViewDidFireAction(this, action, actionParams);
    	}
    	else {
    		super.performActionWhenTouched();
    	}
    }

    /*
	 * **************************************************************************************************************
	 * Script When Touched
	 * **************************************************************************************************************
	 */
    
    @Override
    public boolean hasScriptWhenTouched() {
    	PapyrusSbmlScrollView sectionView = this.mSbmlView;
        
    	PapyrusTopSection topSection = sectionView.getTopSection();
    	String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        
    	if (script != null) {
    		return true;
    	}
    	
    	return super.hasScriptWhenTouched();
    }
    
    @Override
    public void performScriptWhenTouched() {
    	PapyrusSbmlScrollView sectionView = this.mSbmlView;
    	
    	PapyrusTopSection topSection = sectionView.getTopSection();
    	String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        
    	if (script != null) {
    		// The form may be null. It is passed to the delegate together with the script.
    		String scriptForm = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
        	this.getDelegate().objectViewDidRequestToPerformScript(this, script, scriptForm);
    	}
    	else {
    		super.performScriptWhenTouched();
    	}
    }
    
    /*
	 * **************************************************************************************************************
	 * Touch
	 * **************************************************************************************************************
	 */

    @Override
    public void touchesBegan(MotionEvent event) {
    	// The base class gets the touch start only when the touch is not on a link and no action
    	// or script is set for touches.
    	if (!mSbmlView.isTouchInLink(event) && !this.hasActionWhenTouched() && !this.hasScriptWhenTouched()) {
    		super.touchesBegan(event);
    	}
    }
    
    @Override
	public void touchesEnded(MotionEvent event) {
		// On a single tap outside any link, both perform methods run. Each one fires its own item
		// or falls back to the base class. For example, with only an action set, the action goes
		// to the delegate and then super.performScriptWhenTouched runs.
		if (this.isSingleTapUp(event) && !mSbmlView.isTouchInLink(event)
				&& (this.hasActionWhenTouched() || this.hasScriptWhenTouched())) {
			this.performActionWhenTouched();
			this.performScriptWhenTouched();
			return;
		}
       
        // Taps on links, and touches that are not single taps, go to the base class.
        super.touchesEnded(event);
	}

}
