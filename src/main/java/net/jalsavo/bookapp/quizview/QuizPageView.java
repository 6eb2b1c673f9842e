/*
 * Binds the quiz page view's navigation bar, detail container, SBML scroll view and dim view after
 * base inflation. It sizes the bar to the status bar height plus 44 dp, then detaches the detail
 * container and dim view from their parent. The fields still hold both views after they are
 * detached.
 */
package net.jalsavo.bookapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.QuizPageBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizPageView extends QuizPageBaseView {
    public QuizPageView(Context context) {
        super(context);
    }

    public QuizPageView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mNavibarView = (SubViewNavibarView) findViewById(R_2.id.navibarView);
        mDetailContainer = (BKView) findViewById(R_2.id.detailContainer);
        mSbmlView = (PapyrusSbmlScrollView) findViewById(R_2.id.sbmlView);
        mDimView = (BKView) findViewById(R_2.id.dimView);

        float navibarHeight = BaseKit.getStatusBarHeight() + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(mNavibarView.getFrame().x, mNavibarView.getFrame().y,
                mNavibarView.getBounds().width, navibarHeight));

        // The null checks let a layout without either view skip that removal. Unlike the
        // controllers, this view detaches the dim view on every device, not only on tablets.
        if (mDetailContainer != null)
            mDetailContainer.removeFromSuperview();
        if (mDimView != null)
            mDimView.removeFromSuperview();
    }
}
