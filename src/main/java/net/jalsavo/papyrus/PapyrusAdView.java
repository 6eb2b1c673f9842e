/*
 * Hosts at most one ad child view. setObject reads "vendor" and, if it is set, asks
 * getViewForAdForVendor for a view that replaces any previous child. The base lookup returns null,
 * so no ad appears unless that method is overridden.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAdView extends PapyrusObjectView {
    protected View mAdView;
    private String mVendor;

    public PapyrusAdView(Context context, Rect frame) {
        super(context, frame);
    }

    public String getVendor() {
        return mVendor;
    }

    protected View getViewForAdForVendor(String vendor) {
        return null;
    }

    /**
     * The old view is removed even when the new lookup returns null, and mAdView then becomes
     * null.
     */
    protected void reloadAdViewForVendor(String vendor) {
        View view = getViewForAdForVendor(vendor);

        if (mAdView != null) {
            BKView.removeFromSuperview(mAdView);
        }

        if (view != null) {
            addView(view);
        }

        mAdView = view;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        setVendor(valueForProperty("vendor", null));
        if (mVendor != null) {
            reloadAdViewForVendor(mVendor);
        }
    }

    public void setVendor(String vendor) {
        mVendor = vendor;
    }

    /**
     * Returns a zero size whatever the helper or parent rectangle holds.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentRect) {
        return new Size(0.0f, 0.0f);
    }
}
