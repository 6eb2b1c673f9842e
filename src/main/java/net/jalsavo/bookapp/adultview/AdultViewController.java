/*
 * Configures this controller's view once the base controller has loaded it. It looks up the
 * catalog and navigation bar views, makes the bar tall enough to include the status bar, and
 * connects the bar to the catalog. It then hands the detail container and, on tablets, the dim
 * view to the catalog before detaching them.
 */
package net.jalsavo.bookapp.adultview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.AdultViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class AdultViewController extends AdultViewBaseController {

    public AdultViewController(MainViewBaseController mainViewController) {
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
        // The height is the status bar plus 44 dp converted to pixels, while the existing position
        // and width are kept.
        float navibarHeight = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(navibarX, navibarY, navibarWidth, navibarHeight));

        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        // Detached from its parent only after the catalog holds it, so getDetailContainer can
        // still return it.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }

}
