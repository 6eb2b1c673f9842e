/*
 * Prepares the settings screen once the base controller has loaded it. It looks up the catalog
 * view and the navigation bar, and makes the bar as tall as the status bar plus DP2PX(44). It then
 * hands the bar to the catalog view. The detail container, and on tablets the dim view, are given
 * to the catalog view first and then detached, so the catalog holds them without showing them.
 */
package net.jalsavo.bookapp.settingsview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SettingsViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class SettingsViewController extends SettingsViewBaseController {
    
    public SettingsViewController(MainViewBaseController mainViewController) {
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
            // Only the height changes; x, y and width stay. With DP2PX(44) returning 132 and a
            // status bar of 72, the bar becomes 204 high.
            float h = DisplayUtils.DP2PX(44) + statusBarHeight;
            mNavibarView.setFrame(new Rect(x,y,w,h));
        }
        mCatalogView.setNavibarView(mNavibarView);
        mCatalogView.setDetailContainer((BKView)findViewById(R_2.id.detailContainer));
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        
        // On phones no dim view is set on the catalog view here.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R_2.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
