/*
 * Prepares the NFC screen after the base controller loads it. It fetches the catalog and
 * navigation bar, resizes the bar to span the status bar plus 44 dp, and connects the two. It then
 * passes the catalog a detail container, and on tablets a dim view, detaching each from the layout
 * once the catalog holds it.
 */
package net.jalsavo.bookapp.nfcview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.NFCViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class NFCViewController extends NFCViewBaseController {
    public NFCViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // Called before the lookups so the base controller finishes its own loading first.
        super.loadView(savedInstanceState);

        // 사용할 인스턴스를 가져온다.
        mCatalogView = (StoreCatalogBaseView) findViewById(R_2.id.catalogView);
        // Both ids are expected to map to these exact view types, otherwise the casts throw.
        mNavibarView = (SubViewNavibarView) findViewById(R_2.id.navibarView);

        // 네비게이션 바의 높이를 보정한다.
        float statusbarHeight = BaseKit.getStatusBarHeight();
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusbarHeight + DisplayUtils.DP2PX(44.0F);
        // The frame keeps its x, y and width and gets a new height. Example: a 25 px status bar
        // plus 44 dp at density 3 (132 px) gives 157 px.
        mNavibarView.setFrame(new Rect(x, y, width, height));

        // 도서 카탈로그와 네비게이션 바를 연결한다.
        mCatalogView.setNavibarView(mNavibarView);

        // 도서 카탈로그에서 도서를 선택하면 보여줄 상세정보 뷰를 설정한다.
        mCatalogView.setDetailContainer((BKView)findViewById(R_2.id.detailContainer));
        // Detaching right after the handover keeps the container out of the visible layout while
        // the catalog still references it.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        // 도서 카탈로그에서 상세정보뷰를 열 경우 사용할 반투명 배경을 설정한다.
        // (태블릿 단말기에서만 사용함)
        if (BaseKit.isTablet()) {
            // Phones skip this, so only tablets get a dim view from this method.
            mCatalogView.setDimView((BKView) findViewById(R_2.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
