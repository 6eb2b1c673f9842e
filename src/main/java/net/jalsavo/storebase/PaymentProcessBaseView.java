/*
 * Shows a payment page in a web view with JavaScript on, with an optional navibar above it.
 * loadRequest starts the page load and stores a callback. Results the page sends through the web
 * view bridge are URL-decoded, parsed as JSON and handed to that callback. Only http and https
 * navigation stays inside the view; other URLs are opened as intents, or lead to a market page
 * when the target app is missing. The page's JavaScript alert and confirm dialogs become native
 * dialogs whose buttons answer the page.
 */
package net.jalsavo.storebase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKWebChromeClient;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BKWebViewBridge;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.sbml.Rect;

public class PaymentProcessBaseView extends StoreBaseView implements BKWebView.Delegate, BKWebViewBridge.Delegate {
    protected BKWebView mWebView;
    protected BKWebViewBridge mWebBridge;
    protected SubViewNavibarView mNavibarView;
    /**
     * Callback set by loadRequest that receives each parsed bridge result.
     */
    private RunBlock mHandler;
    private boolean mHidesNavibar;

    public PaymentProcessBaseView(Context context) {
        super(context);
    }

    public PaymentProcessBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public PaymentProcessBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentProcessBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* public methods */

    public static PaymentProcessBaseView loadFromXml() {
        // The loaded view must be a PaymentProcessBaseView, or the cast fails.
        return (PaymentProcessBaseView)(BaseKit.isTablet() ? BaseKit.loadFromXml("payment_processview_tablet") : BaseKit.loadFromXml("payment_processview_phone"));
    }

    /**
     * Each button sends an empty message 0 to its handler. The dialog is cancelable, and cancelling
     * it sends an empty message 0 to the negative handler.
     */
    protected void conformMessageWithHandler(String message, final Handler positiveHandler, final Handler negativeHandler) {
        // The topmost view controller serves as the dialog context, so the dialog appears over
        // whatever screen is on top.
        BKViewController rootController = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(rootController);
        builder.setTitle(AppResourceIds.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                positiveHandler.sendEmptyMessage(0);
            }
        });
        builder.setNegativeButton(AppResourceIds.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                negativeHandler.sendEmptyMessage(0);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                negativeHandler.sendEmptyMessage(0);
            }
        });
        dialog.show();
    }

    /**
     * Other payment methods are ignored; for the one checked here, result code 200 makes the page
     * fetch its auth info, and any other code runs the page's close script.
     */
    protected void didFinishPayment(String paymentMethod, int resultCode) {
        if (paymentMethod.equals("KakaoPay")) {
            if (resultCode == 200) {
                // get auth info
                String script = "kakaopayDlp.getAuthInfo()";
                mWebView.evaluateJavascript(script);
            } else {
                // close dlp
                String script = "kakaopayDlp.closeServerDlp()";
                mWebView.evaluateJavascript(script);
            }
        }
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    /**
     * mWebView is used here without a check, so it must already be set at this point.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();
        // setup webview
        mWebBridge = new BKWebViewBridge();
        // The bridge watches mWebView's URLs and reports results to this view.
        mWebBridge.setWebView(mWebView);
        mWebBridge.setTarget(this);
        mWebView.setDelegate(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // setup navibar view
        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    /**
     * The navibar is shown only when one exists and hiding was not requested, and it is rebound
     * before the load starts; later bridge results go to the handler stored here.
     */
    public void loadRequest(PaymentRequest request, RunBlock handler) {
        // show navibar
        setNavibarVisible(mNavibarView != null && !mHidesNavibar);
        // reload navibar
        if (mNavibarView != null) {
            reloadNavibar();
        }
        // load request
        mWebView.loadRequest(request.getUrlRequest());
        // set handler
        mHandler = handler;
    }

    /**
     * Cycling the navibar through disappear and appear around setSubView rebinds it to the subview
     * containing this view.
     */
    protected void reloadNavibar() {
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();
        mNavibarView.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_payment, "결제"));
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {

    }

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);

        if (mNavibarView != null) {
            mNavibarView.setDelegate(delegate);
        }
    }

    /**
     * With bounds height 800 and a visible navibar ending at y 56, the web view starts at 56 with
     * height 744; hidden, it spans 0 to 800. The navibar frame is read only when visible is true.
     */
    protected void setNavibarVisible(boolean visible) {
        float top    = visible ? mNavibarView.getFrame().getMaxY() : 0;
        float width  = getBounds().width;
        float height = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);
        mWebView.setFrame(new Rect(0, top, width, height));
        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    /**
     * A message that parses to null is dropped; anything else goes to the handler from
     * loadRequest.
     */
    @Override
    public void webViewBridgeDidReceiveResult(BKWebViewBridge webViewBridge, String message) {
        HashMap params = (HashMap)BKJsonParser.parseText(BKString.URLDecodedString(message));
        if (params != null) {
            mHandler.run(params);
        }
    }

    @Override
    public void webViewDidFailLoadWithError(BKWebView webView, int errorCode) {

    }

    @Override
    public void webViewDidFinishLoad(BKWebView webView) {

    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String commandName, HashMap<String,Object> params) {

    }

    @Override
    public void webViewDidStartLoad(BKWebView webView) {

    }

    /**
     * Returning false keeps the web view from loading the URL: bridge URLs are consumed by the
     * bridge, and any scheme other than http or https is launched as an intent instead.
     */
    @Override
    public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri url) {
        if (mWebBridge.handleURL(url)) {
            return false;
        }
        if (url.getScheme().equals("http") || url.getScheme().equals("https")) {
            return true;
        } else {
            try {
                // Only URLs whose scheme is "intent" are parsed with the intent URI syntax; other
                // schemes use flag 0.
                Intent intent = Intent.parseUri(url.toString(), url.getScheme().equals("intent") ? Intent.URI_INTENT_SCHEME : 0);
                // With the browsable category added and the component and selector cleared, the
                // intent names no exact target and can go only to an activity that accepts
                // browsable intents.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                String packageName = intent.getPackage();
                if (packageName != null && !BaseKit.isPackageInstalled(packageName)) {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    BaseKit.getMainActivity().startActivity(newIntent);
                } else {
                    BaseKit.getMainActivity().startActivity(intent);
                }
            } catch (Exception e) {
                // A URL that cannot be parsed or a launch that fails ends here; the URL is still
                // refused below.
                e.printStackTrace();
            }
            return false;
        }
    }

    private class WebChromeClient extends BKWebChromeClient {

        /**
         * Returning true tells WebView the alert is handled here; the page's alert call waits
         * until result.confirm runs when the user dismisses the native alert.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // alert message
            alertMessageWithHandler(message, new RunBlock() {
                @Override
                public void run(Object arg) {
                    result.confirm();
                }
            });
            return true;
        }

        /**
         * The page's confirm call gets true on OK, and false on Cancel or when the dialog is
         * cancelled.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // ask the user to confirm or cancel
            conformMessageWithHandler(message, new Handler() {
                public void handleMessage(Message msg) {
                    result.confirm();
                }}, new Handler() {
                public void handleMessage(Message msg) {
                    result.cancel();
                }});
            return true;
        }
    }
}
