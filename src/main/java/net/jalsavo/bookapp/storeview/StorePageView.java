/*
 * Binds a store page's navigation bar, detail container, scroll view and dim view once the base
 * class has inflated it. The bar is stretched to cover the status bar plus DP2PX(44). The
 * container and dim view are taken out of the hierarchy while the fields keep their references.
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
import net.jalsavo.storebase.StorePageBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StorePageView extends StorePageBaseView {
    
    public StorePageView(Context context) {
        super(context);
    }
    
    public StorePageView(Context context, Rect frame) {
        super(context,frame);
    }
    
    public StorePageView(Context context, AttributeSet attributes) {
        super(context,attributes);
    }
    
    public StorePageView(Context context, AttributeSet attributes, int defaultStyle) {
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
            // Only the height is replaced; the frame's x and y and the bounds' width carry over.
            float h = DisplayUtils.DP2PX(44) + statusBarHeight;
            mNavibarView.setFrame(new Rect(x,y,w,h));
        }
        
        // Each view is detached only if its lookup returned one; a null field is skipped.
        if (mDetailContainer != null)
            mDetailContainer.removeFromSuperview();

        if (mDimView != null)
            mDimView.removeFromSuperview();
    }
}
