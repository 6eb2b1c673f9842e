/*
 * Adds a second pass after the catalog view's inflate step. It looks up the navigation bar and
 * scroll view again and resets the bar's height to the status bar plus DP2PX(44). It then detaches
 * the detail container. The dim view stays as the parent left it.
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
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreCategoryView extends StoreCatalogView {
    
    public StoreCategoryView(Context context) {
        super(context);
    }
    
    public StoreCategoryView(Context context, Rect frame) {
        super(context,frame);
    }
    
    public StoreCategoryView(Context context, AttributeSet attributes) {
        super(context,attributes);
    }
    
    public StoreCategoryView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context,attributes,defaultStyle);
    }
    
    @Override
    protected void onInflateView() {
        // By now the parent has bound the fields, resized the bar and detached the detail
        // container and dim view.
        super.onInflateView();

        mNavibarView = (SubViewNavibarView)findViewById(R_2.id.navibarView);
        BKView detailContainer = (BKView)findViewById(R_2.id.detailContainer);
        // The field is replaced only when this lookup finds a view; otherwise the reference the
        // parent stored is kept.
        if (detailContainer != null) {
            mDetailContainer = detailContainer;
        }
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R_2.id.sbmlView);

        // Reposition navibar.
        {
            float statusBarHeight = BaseKit.getStatusBarHeight();
            float x = mNavibarView.getFrame().x;
            float y = mNavibarView.getFrame().y;
            float w = mNavibarView.getBounds().width;
            float h = DisplayUtils.DP2PX(44) + statusBarHeight;
            mNavibarView.setFrame(new Rect(x,y,w,h));
        }
        
        // There is no null check here, unlike in the parent, so mDetailContainer must hold a view
        // at this point.
        mDetailContainer.removeFromSuperview();
    }
}
