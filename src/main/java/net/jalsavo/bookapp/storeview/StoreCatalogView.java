/*
 * Binds the catalog layout's parts to the inherited fields after the base class inflates the view:
 * the navigation bar, the detail container, the scroll view and the dim view. The bar's height is
 * reset to the status bar height plus DP2PX(44), keeping its place and width. The container and
 * dim view are then taken out of their parents while the fields still refer to them.
 * StoreCategoryView builds on this method by calling it first.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreCatalogView extends StoreCatalogBaseView {
    
    public StoreCatalogView(Context context) {
        super(context);
    }
    
    public StoreCatalogView(Context context, Rect frame) {
        super(context,frame);
    }
    
    public StoreCatalogView(Context context, AttributeSet attributes) {
        super(context,attributes);
    }
    
    public StoreCatalogView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context,attributes,defaultStyle);
    }
    
    @Override
    protected void onInflateView() {
        super.onInflateView();

        mNavibarView = (SubViewNavibarView)findViewById(R_2.id.navibarView);
        mDetailContainer = (BKView)findViewById(R_2.id.detailContainer);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R_2.id.sbmlView);
        mDimView = (BKView)findViewById(R_2.id.dimView);

        // Reposition navibar.
        {
            float statusBarHeight = BaseKit.getStatusBarHeight();
            float x = mNavibarView.getFrame().x;
            float y = mNavibarView.getFrame().y;
            float w = mNavibarView.getBounds().width;
            // The new height does not depend on the old one, so running this block again, as
            // StoreCategoryView does, gives the same frame.
            float h = DisplayUtils.DP2PX(44) + statusBarHeight;
            mNavibarView.setFrame(new Rect(x,y,w,h));
        }
        
        // A view is detached only if its lookup found it; a null field is left as it is.
        if (mDetailContainer != null)
            mDetailContainer.removeFromSuperview();

        if (mDimView != null)
            mDimView.removeFromSuperview();
    }
}
