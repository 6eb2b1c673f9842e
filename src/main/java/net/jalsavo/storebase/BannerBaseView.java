/*
 * A banner-owned store view: actions aimed at the owner are routed back to it, and the owner's
 * environment and template variables are layered over the inherited ones. Slideshow views are
 * reordered once SBML loading finishes. setOwner has to run before actions fire or entries are
 * read, because those paths dereference mOwner.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class BannerBaseView extends StoreBaseView {

	/**
	 * Kept with the narrower BannerObjectView type so that getOwner can return it without a cast.
	 */
	private BannerObjectView mOwner;
	 

    public BannerBaseView(Context context, Rect framePt) {
        super(context, framePt);
    }

    public BannerBaseView(Context context) {
		super(context);
	}
	
	@Override
	public BannerObjectView getOwner() {
    	return mOwner;
	}
    
	public BannerBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BannerBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// region Interaction
	
	@Override
	protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
		// Example: target "owner" with no owner property, or with owner "self", sends the action
		// to mOwner. Target "owner" with owner "header", or any other target, goes to the
		// superclass dispatcher.
		String target = params.valueForProperty("target");
		if (target != null && target.equals("owner")) {
			String owner = params.valueForProperty("owner");
			if (owner == null || owner.equals("self")) {
				// 本アクション
				mOwner.performAction(action, params);
			}
			else {
				super.didFireAction(action, dispatcher, params);
			}
		}
		else {
			super.didFireAction(action, dispatcher, params);
		}
	}

	// endregion
	
	// region Entries
	
	@Override
	public HashMap<String, String> getEnvironment() {
		// Owner values are added after the inherited map, so the owner wins on a duplicate key.
		// The display-unit values, added last, win over both.
		HashMap<String, String> environment = super.getEnvironment();
		environment.putAll(mOwner.getEnvironment());
		if (getDisplayUnit() != null) {
			environment.putAll(mOwner.getEnvironmentForDisplayUnit(getDisplayUnit()));
		}
		return environment;
	}
	
	@Override
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> templateVariables = super.getTemplateVariables();
		templateVariables.putAll(mOwner.getTemplateVariables());
		if (getDisplayUnit() != null) {
			templateVariables.putAll(mOwner.getTemplateVariablesForDisplayUnit(getDisplayUnit()));
		}
		return templateVariables;
	}
	
	// endregion

	
	// region Callbacks
	
	@Override
	public void sbmlViewDidFinishLoading(PapyrusSbmlView sourceView) {
		super.sbmlViewDidFinishLoading(sourceView);
		
		// スライドショーはロード後に並び替える
		sortShowcaseViews();
	}
	
	// endregion

	
	// region Accessor methods
	
	public void setOwner(BannerObjectView bannerObjectView) {
		// The superclass and this field both receive the same owner, so the inherited logic and
		// this class agree.
		super.setOwner(bannerObjectView);
		this.mOwner = bannerObjectView;
	}
	
	// endregion

	
}
