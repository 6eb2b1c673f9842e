/*
 * Configures the quiz screen after the base controller loads. It finds the catalog and navigation
 * bar views and sets the bar's height to the status bar height plus 44 dp. It then passes the bar
 * and the detail container to the catalog view, plus the dim view on tablets.
 */
package net.jalsavo.bookapp.quizview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.QuizViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizViewController extends QuizViewBaseController {
    public QuizViewController(MainViewBaseController parentViewController) {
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

        // The container is handed to the catalog view before it is detached, so the catalog keeps
        // a view that is no longer in the hierarchy. The removal reads it back through
        // getDetailContainer.
        mCatalogView.setDetailContainer((BKView) findViewById(R_2.id.detailContainer));
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R_2.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
