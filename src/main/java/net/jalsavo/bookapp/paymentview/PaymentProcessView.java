/*
 * Sets up a payment view after the base view's inflation step. It finds a web view and a
 * navigation bar by tag and grows the bar to the status bar height plus 44 dp while keeping its
 * position and width. All four constructors pass their arguments straight to the base view.
 */
package net.jalsavo.bookapp.paymentview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.PaymentProcessBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class PaymentProcessView extends PaymentProcessBaseView {
    public PaymentProcessView(Context context) {
        super(context);
    }

    public PaymentProcessView(Context context, Rect frame) {
        super(context, frame);
    }

    public PaymentProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentProcessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflateView() {
        // Called first so the tag lookups below run after the base inflation.
        super.onInflateView();

        // 사용할 인스턴스를 가져온다.
        mWebView = (BKWebView) findViewWithTag("webView");
        // Lookups use string tags rather than resource ids, so the inflated content must contain
        // views tagged "webView" and "navibarView" of these types.
        mNavibarView = (SubViewNavibarView) findViewWithTag("navibarView");

        // 네비게이션 바의 높이를 보정한다.
        float statusbarHeight = BaseKit.getStatusBarHeight();
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusbarHeight + DisplayUtils.DP2PX(44.0F);
        // Example: a 30 px status bar plus 44 dp at density 1.5 (66 px) gives 96 px, with x, y and
        // width unchanged.
        mNavibarView.setFrame(new Rect(x, y, width, height));
    }
}
