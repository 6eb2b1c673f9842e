/*
 * Configures the purchases screen once the base controller has loaded its view. It finds the
 * catalog and navigation bar views, sets the bar's height to the status bar height plus 44 dp, and
 * links the bar to the catalog. The detail container is then given to the catalog view and
 * detached from the view hierarchy. On tablets the dim view is handled the same way.
 */
package net.jalsavo.bookapp.purchasesview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.PurchasesViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class PurchasesViewController extends PurchasesViewBaseController {
    public PurchasesViewController(MainViewBaseController parentViewController) {
        super(parentViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R_2.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R_2.id.navibarView);

        // With a status bar height of 24 and DP2PX(44.0f) returning 132, the bar is 156 tall.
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
