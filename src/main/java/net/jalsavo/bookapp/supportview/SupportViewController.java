/*
 * Prepares the support screen after the base controller loads it. It binds the catalog view and
 * the navigation bar, raises the bar's height to the status bar plus DP2PX(44), and passes the bar
 * to the catalog view. The detail container is given to the catalog view and then detached. On
 * tablets the dim view is set and detached the same way.
 */
package net.jalsavo.bookapp.supportview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;
import net.jalsavo.storebase.SupportViewBaseController;

public class SupportViewController extends SupportViewBaseController {
    
    public SupportViewController(MainViewBaseController mainViewController) {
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
            // Position and width are kept. A status bar of 72 with DP2PX(44) at 132 gives a
            // 204-high bar.
            mNavibarView.setFrame(new Rect(x,y,w,h));
        }
        mCatalogView.setNavibarView(mNavibarView);
        mCatalogView.setDetailContainer((BKView)findViewById(R_2.id.detailContainer));
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        
        // The dim view is only looked up and detached on tablets; elsewhere the catalog view gets
        // no dim view from this method.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R_2.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
