/*
 * Hands the sidebar catalog a detail container taken from the layout and detaches it. On tablets
 * only, it does the same with a dim view.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SidebarViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;

public class SidebarViewController extends SidebarViewBaseController {
    public SidebarViewController(MainViewBaseController parentController) {
        super(parentController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);

        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        // Detached after being passed to the catalog view, which keeps the reference.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        // On phones no dim view is looked up or set, so the phone layout need not contain one.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
