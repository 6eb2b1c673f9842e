/*
 * Routes actions, environment and template variables between a store view and the showcase object
 * view that owns it. setOwner stores the owner twice: once in the base class and once in a field
 * typed as ShowcaseObjectView. Action handling, getEnvironment and getTemplateVariables all read
 * that field, so setOwner must run before any of them is used.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class ShowcaseBaseView extends StoreBaseView {

    private ShowcaseObjectView mOwner;

    public ShowcaseBaseView(Context context) {
        super(context);
    }

    public ShowcaseBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public ShowcaseObjectView getOwner() {
        return mOwner;
    }

    public ShowcaseBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * An action whose target is "owner" goes to the owner view when the owner property is missing
     * or "self". For example, target=owner with owner=self calls mOwner.performAction.
     * Target=owner with owner=cart goes to the base class, the same as any other target.
     */
    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher sender, PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target != null && target.equals("owner")) {
            String owner = params.valueForProperty("owner");
            if (owner != null && owner.equals("self") == false) {
                super.didFireAction(action, sender, params);
            } else {
                mOwner.performAction(action, params);
            }
        } else {
            super.didFireAction(action, sender, params);
        }
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Entries are layered with putAll, so for a shared key the owner's display-unit value wins
        // over the owner's general value, which wins over the base class value.
        HashMap<String, String> environment = super.getEnvironment();
        environment.putAll(mOwner.getEnvironment());
        if (getDisplayUnit() != null)
            environment.putAll(mOwner.getEnvironmentForDisplayUnit(getDisplayUnit()));
        return environment;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        templateVariables.putAll(mOwner.getTemplateVariables());
        if (getDisplayUnit() != null)
            templateVariables.putAll(mOwner.getTemplateVariablesForDisplayUnit(getDisplayUnit()));
        return templateVariables;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        // Sorting runs only after the base class has handled the finished load.
        sortShowcaseViews();
    }

    public void setOwner(ShowcaseObjectView owner) {
        super.setOwner(owner);
        mOwner = owner;
    }
}
