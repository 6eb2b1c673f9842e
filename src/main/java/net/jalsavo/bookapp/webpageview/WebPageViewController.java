/*
 * Completes the store web-page screen's setup after the inherited view loading. It looks up the
 * catalog and navigation bar views and gives the bar a fixed 44 dp height plus the status bar
 * height, keeping its position and width. It then hands the bar and a detail container to the
 * catalog view. On tablets a dim view is handed over the same way.
 */
package net.jalsavo.bookapp.webpageview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;
import net.jalsavo.storebase.WebPageViewBaseController;

public class WebPageViewController extends WebPageViewBaseController
{
    public WebPageViewController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState)
    {
        // The inherited loading runs before any lookups, so the fields below are assigned only
        // after the base setup has happened.
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R_2.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R_2.id.navibarView);

        float statusHeight = BaseKit.getStatusBarHeight();
        // The status bar height is added on top of the 44 dp bar, for example 88 px plus a 24 px
        // status bar gives 112 px at a density of 2.
        float navibarHeight = DisplayUtils.DP2PX(44.0f) + statusHeight;
        float navibarY = mNavibarView.getFrame().y;
        float navibarX = mNavibarView.getFrame().x;
        float navibarWidth = mNavibarView.getBounds().width;
        // Only the height changes; x and y come from the current frame and the width comes from
        // the current bounds.
        mNavibarView.setFrame(new Rect(navibarX, navibarY, navibarWidth, navibarHeight));

        mCatalogView.setNavibarView(mNavibarView);
        mCatalogView.setDetailContainer((BKView)findViewById(R_2.id.detailContainer));
        // The catalog view keeps its reference to the container, but the container is detached
        // from the layout hierarchy right after being handed over.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        // Phones never look up the dim view, so it stays unset on the catalog view.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R_2.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
