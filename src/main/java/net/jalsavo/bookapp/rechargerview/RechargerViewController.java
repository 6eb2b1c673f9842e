/*
 * Configures the recharger screen once the base controller has loaded its view. It finds the
 * catalog and navigation bar views, resizes the bar to the status bar height plus 44 dp, and links
 * the bar to the catalog. The detail container, and on tablets the dim view, are stored on the
 * catalog view before being detached.
 */
package net.jalsavo.bookapp.rechargerview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.RechargerViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class RechargerViewController extends RechargerViewBaseController {
    public RechargerViewController(MainViewBaseController parentViewController) {
        super(parentViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R_2.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R_2.id.navibarView);

        // Only the height changes: x and y come from the current frame and the width from the
        // bounds. A status bar of 24 and DP2PX(44.0f) of 132 give a height of 156.
        float navibarHeight = BaseKit.getStatusBarHeight() + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(mNavibarView.getFrame().x, mNavibarView.getFrame().y,
                mNavibarView.getBounds().width, navibarHeight));

        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R_2.id.detailContainer));
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R_2.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
