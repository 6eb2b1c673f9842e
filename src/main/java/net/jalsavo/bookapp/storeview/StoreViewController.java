/*
 * Prepares the store screen after the base controller loads it. The navigation bar is resized to
 * span the status bar plus DP2PX(44) and is handed to the catalog view. The detail container is
 * given to the catalog view and then detached, and on tablets the dim view is handled the same
 * way. The catalog view thus keeps both views without them being on screen.
 */
package net.jalsavo.bookapp.storeview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.StoreViewBaseController;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreViewController extends StoreViewBaseController {
    
    public StoreViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }
    
    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);
        mCatalogView = (StoreCatalogBaseView)findViewById(R_2.id.catalogView);
        mNavibarView = (SubViewNavibarView)findViewById(R_2.id.navibarView);

        {
            float statusBarHeight = BaseKit.getStatusBarHeight();
            float x = mNavibarView.getFrame().x;
            float y = mNavibarView.getFrame().y;
            float w = mNavibarView.getBounds().width;
            float h = DisplayUtils.DP2PX(44) + statusBarHeight;
            // For example, a status bar of 72 and DP2PX(44) of 132 give a height of 204, with x, y
            // and width left as laid out.
            mNavibarView.setFrame(new Rect(x,y,w,h));
        }
        mCatalogView.setNavibarView(mNavibarView);
        mCatalogView.setDetailContainer((BKView)findViewById(R_2.id.detailContainer));
        // The setter runs before the detach and the getter reads the stored view back, so the
        // catalog keeps the reference after the view leaves its parent.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R_2.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
