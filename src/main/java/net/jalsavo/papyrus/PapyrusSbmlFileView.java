/*
 * Hosts one PapyrusSbmlScrollView that fills this object view and passes its scroll, bounce and
 * file-loading calls through to it. The inner view is built in initSubviews with this view as its
 * delegate, so its callbacks reach the inherited PapyrusSbmlObjectView forwarding. setObject then
 * reads the "filename" and "bounces" properties to load content and configure bouncing. The other
 * methods use mSbmlView without a null check, so they need initSubviews to have run first.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSbmlFileView extends PapyrusSbmlObjectView {

    protected PapyrusSbmlScrollView mSbmlView;

    public PapyrusSbmlFileView(Context context, Rect frame) {
        super(context, frame);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentRect) {
        // Return a dumb size here.
        return new Size(0, 0);
    }

    public boolean bounces() {
        return mSbmlView.bounces();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The inner view takes the bounds this view has at creation time.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(0);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    public boolean loadContentsOffFileNamed(String filename, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        return mSbmlView.loadContentsOfFileNamed(filename, environment, templateVariables);
    }

    @Override
    public void release() {
        // The superclass is released before the inner view.
        super.release();
        mSbmlView.release();
    }

    public void setBounces(boolean bounces) {
        mSbmlView.setBounces(bounces);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The null default means a missing "filename" property skips loading entirely.
        final String filename = valueForProperty("filename", null);
        final HashMap<String, String> environment = getDelegate().getEnvironmentForObjectView(this);
        if (filename != null) {
            // Template variables are always null on this path.
            loadContentsOffFileNamed(filename, environment, null);
        }

        // Bouncing defaults to true when the object has no "bounces" property.
        setBounces(boolValueForProperty("bounces", true));
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

}
