/*
 * Sets up this controller's view after the base controller loads it. It finds the catalog and
 * navigation bar views, stretches the bar to cover the status bar, and links the two. It then
 * detaches the detail container and, on tablets, the dim view, after giving them to the catalog.
 */
package net.jalsavo.bookapp.aboutview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.AboutViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class AboutViewController extends AboutViewBaseController {

    public AboutViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        // navibar
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float navibarX = mNavibarView.getFrame().x;
        float navibarY = mNavibarView.getFrame().y;
        float navibarWidth = mNavibarView.getBounds().width;
        // The height covers the status bar plus 44 dp converted to pixels, while the position and
        // width stay as they were.
        float navibarHeight = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(navibarX, navibarY, navibarWidth, navibarHeight));

        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        // Removed from its parent only after being handed to the catalog, which gives it back
        // through getDetailContainer.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }

}
