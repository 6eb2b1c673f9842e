/*
 * Configures the readings screen once the base controller has loaded its view. It finds the
 * catalog and navigation bar views, sets the bar's height to the status bar height plus 44 dp, and
 * gives the bar to the catalog. The detail container, and on tablets the dim view, are stored on
 * the catalog view before being detached.
 */
package net.jalsavo.bookapp.readingsview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.ReadingsViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class ReadingsViewController extends ReadingsViewBaseController {
    public ReadingsViewController(MainViewBaseController parentViewController) {
        super(parentViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R_2.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R_2.id.navibarView);

        float navibarHeight = BaseKit.getStatusBarHeight() + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(mNavibarView.getFrame().x, mNavibarView.getFrame().y,
                mNavibarView.getBounds().width, navibarHeight));

        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R_2.id.detailContainer));
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        // On phones the dim view is neither set on the catalog nor detached, so it stays where the
        // layout placed it.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R_2.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
