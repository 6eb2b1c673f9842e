/*
 * Fills the quiz detail view's navigation bar and SBML scroll view fields once the base class has
 * inflated the view. It then sets the bar's height to the status bar height plus 44 dp and keeps
 * its x, y and width.
 */
package net.jalsavo.bookapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.QuizDetailBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizDetailView extends QuizDetailBaseView {
    public QuizDetailView(Context context) {
        super(context);
    }

    public QuizDetailView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mNavibarView = (SubViewNavibarView) findViewById(R_2.id.navibarView);
        mSbmlView = (PapyrusSbmlScrollView) findViewById(R_2.id.sbmlView);

        float navibarHeight = BaseKit.getStatusBarHeight() + DisplayUtils.DP2PX(44.0f);
        // The width comes from getBounds() rather than the frame, so only the frame's height is
        // replaced. For example, a status bar of 24 plus 132 from DP2PX gives 156.
        mNavibarView.setFrame(new Rect(mNavibarView.getFrame().x, mNavibarView.getFrame().y,
                mNavibarView.getBounds().width, navibarHeight));
    }
}
