/*
 * Store view controller for the notice screen. It shows the "notice" subcatalog of "MainApp" in a
 * tablet or phone layout. Each time the view is about to appear, it snoozes new-notice alerts for
 * its current catalog and then refreshes the main view's catalog view.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class NoticeViewBaseController extends StoreViewBaseController {

    public NoticeViewBaseController(MainViewBaseController parent) {
        super(parent);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "noticeview_controller_tablet";
        }
        else {
            return "noticeview_controller_phone";
        }
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "notice";
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // 카탈로그의 신규 공지 알림을 미룬다.
        getMainStore().snoozeNewNoticesForCatalog(mCatalog);

        // Called after the snooze, so the refresh runs once the notices are already snoozed.
        getMainViewController().updateCatalogView();
    }
}
