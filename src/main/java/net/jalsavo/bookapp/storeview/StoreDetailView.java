/*
 * After the base class inflates a detail page, binds its navigation bar and scroll view. The bar
 * is then resized to the status bar height plus DP2PX(44), keeping its position and width. There
 * is no detail container or dim view to detach here.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.StoreDetailBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreDetailView extends StoreDetailBaseView {
    
    public StoreDetailView(Context context) {
        super(context);
    }
    
    public StoreDetailView(Context context, Rect frame) {
        super(context,frame);
    }
    
    public StoreDetailView(Context context, AttributeSet attributes) {
        super(context,attributes);
    }
    
    public StoreDetailView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context,attributes,defaultStyle);
    }
    
    @Override
    protected void onInflateView() {
        super.onInflateView();

        mNavibarView = (SubViewNavibarView)findViewById(R_2.id.navibarView);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R_2.id.sbmlView);
        
        // Reposition navibar.
        {
            float statusBarHeight = BaseKit.getStatusBarHeight();
            float x = mNavibarView.getFrame().x;
            float y = mNavibarView.getFrame().y;
            float w = mNavibarView.getBounds().width;
            float h = DisplayUtils.DP2PX(44) + statusBarHeight;
            // With a status bar of 72 and DP2PX(44) at 132, the frame becomes 204 high and the
            // other three values are unchanged.
            mNavibarView.setFrame(new Rect(x,y,w,h));
        }
    }
}
