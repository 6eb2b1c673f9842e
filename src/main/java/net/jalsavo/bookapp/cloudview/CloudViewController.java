/*
 * After the base load, looks up the catalog view and navigation bar. The bar is resized to the
 * status bar height plus 44 dp. The bar and a detail container are handed to the catalog, then the
 * container is detached so the catalog holds it outside the hierarchy. On tablets only, a dim view
 * is handed over and detached the same way.
 */
package net.jalsavo.bookapp.cloudview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.CloudViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class CloudViewController extends CloudViewBaseController {
    public CloudViewController(MainViewBaseController parentController) {
        super(parentController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);

        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);

        // For example, a status bar value of 72 plus 44 dp at 3 pixels per dp gives 72 + 132 =
        // 204.
        float navibarHeight = BaseKit.getStatusBarHeight() + DisplayUtils.DP2PX(44.0f);
        // Only the height changes: x and y come from the current frame, and the width comes from
        // the bounds.
        mNavibarView.setFrame(new Rect(mNavibarView.getFrame().x,
                                       mNavibarView.getFrame().y,
                                       mNavibarView.getBounds().width,
                                       navibarHeight));

        mCatalogView.setNavibarView(mNavibarView);
        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        // Detached after it is registered, so the catalog view still holds the container.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        // On phones the dim view is neither looked up nor passed to the catalog here.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
