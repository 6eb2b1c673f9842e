/*
 * Hosts panes for a PanesObjectView owner, forwards actions aimed at that owner, and merges the
 * owner's environment and template variables, plus those for the current display unit, into its
 * own. setOwner must have been called before actions fire or variables are requested, because
 * these paths call the owner directly. After SBML loading finishes, the showcase views are sorted
 * again.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class PanesBaseView extends StoreBaseView
{
    /**
     * Kept with its concrete type so that methods specific to PanesObjectView can be called on it.
     */
    private PanesObjectView mOwner;

    public PanesBaseView(Context context) {
        super(context);
    }

    public PanesBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //
    // Accessing owner object
    //

    @Override
    public PanesObjectView getOwner() {
        return mOwner;
    }

    //
    // Managing actions and scripts
    //

    @Override
    protected void didFireAction(String actionName,
                       PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
    {
        // Only target "owner", with owner missing or "self", goes to mOwner.performAction. A
        // different named owner, or any other target, is handled by the superclass.
        String target = params.valueForProperty("target");
        if (target != null && target.equals("owner")) {
            String owner;
            if ((owner = params.valueForProperty("owner")) != null && !owner.equals("self")) {
                super.didFireAction(actionName, dispatcher, params);
            } else {
                mOwner.performAction(actionName, params);
            }
        } else {
            super.didFireAction(actionName, dispatcher, params);
        }
    }

    //
    // Managing environment and template variables
    //

    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> env = super.getEnvironment();
        // Owner values are put after the base values, so on a shared key the owner's value wins,
        // and unit-specific values win over both.
        env.putAll(mOwner.getEnvironment());
        if (getDisplayUnit() != null)
            env.putAll(mOwner.getEnvironmentForDisplayUnit(getDisplayUnit()));
        return env;
    }

    @Override
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> vars = super.getTemplateVariables();
        // Same merge order as getEnvironment: base values first, then the owner's, then those for
        // the current display unit.
        vars.putAll(mOwner.getTemplateVariables());
        if (getDisplayUnit() != null)
            vars.putAll(mOwner.getTemplateVariablesForDisplayUnit(getDisplayUnit()));
        return vars;
    }

    //
    // Handling sbml loading
    //

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        // Sorting runs after the superclass has finished its own loading work.
        sortShowcaseViews();
    }

    //
    // Managing owner object
    //

    public void setOwner(PanesObjectView owner) {
        super.setOwner(owner);
        mOwner = owner;
    }
}
