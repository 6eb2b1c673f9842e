/*
 * Gives the main app catalog its detail container and dim view from the layout, detaching each
 * right after handing it over.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.storebase.MainAppViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;

public class MainAppViewController extends MainAppViewBaseController {
    public MainAppViewController(MainViewBaseController parentController) {
        super(parentController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);

        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        // Unlike the sidebar and store screens, this runs on every device, so each layout variant
        // must contain dimView.
        mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
        BKView.removeFromSuperview(mCatalogView.getDimView());
    }
}
