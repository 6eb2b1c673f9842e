/*
 * Shows a web page in a modal controller with a bottom toolbar of back, forward, reload, stop and
 * close buttons. A caller stores a URL with setInitialParams before the controller is constructed;
 * the constructor takes it and viewDidLoad loads it, routing PDF paths through an embedded online
 * viewer. The web view's delegate callbacks keep the reload/stop pair and the navigation buttons
 * in step with loading. Scroll callbacks slide the toolbar off and back on screen by scroll
 * direction. The status bar state found at load is put back when the close button dismisses the
 * controller.
 */
package net.jalsavo.papyrus;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusWebViewController extends BKViewController implements BKWebView.Delegate {
	private static class InitialParams {
		String requestURL;
	}
	/**
	 * Static handoff slot that the next constructor reads and clears, so a URL set with
	 * setInitialParams reaches only the next instance created. Setting it twice before
	 * construction keeps only the second URL.
	 */
	private static InitialParams sInitialParams;

	protected Boolean mAutoHidesToolbar;

	protected String mRequest;

	protected BKWebView mWebView;
	protected BKButton mBackwardButton;
	protected BKButton mForwardButton;
	protected BKButton mReloadButton;
	protected BKButton mStopButton;
	protected BKButton mCloseButton;
	protected View mToolbarView;

	/**
	 * Last scroll offset that passed the 10-pixel threshold in scrollViewDidScroll. Smaller moves
	 * are measured against it rather than replacing it.
	 */
	protected float mLastScrollOffsetY;
	/**
	 * Status bar hidden state seen in viewDidLoad before this controller forces the bar visible;
	 * closeButtonPressed restores it.
	 */
	protected boolean mParentStatusBarHidden;
	/**
	 * True after the latest counted scroll moved up, false after it moved down. The toolbar is
	 * only shown or hidden when this direction flips.
	 */
	protected boolean mScrollsToForward;

	public PapyrusWebViewController() {
		super();
		// Consumes the pending params so later instances start with no request.
		if (sInitialParams != null) {
			mRequest = sInitialParams.requestURL;
			sInitialParams = null;
		}
	}
	
	public static void setInitialParams(String requestURL) {
		InitialParams initialParams = new InitialParams();
		initialParams.requestURL = requestURL;
		sInitialParams = initialParams;
	}
	
	public void backwardButtonPressed(View sender) {
		mWebView.goBack();
	}

	/**
	 * Restores the parent's status bar before dismissing so the screen underneath returns to how
	 * it was.
	 */
	public void closeButtonPressed(View sender) {
		// update status bar.
		setStatusBarHidden(mParentStatusBarHidden, false);
		// dismiss view.
		dismissViewController(true);
	}

	public void forwardButtonPressed(View sender) {
        mWebView.goForward();
	}

	public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
		return null;
	}
	
	@Override
	protected BKStatusBarStyle getPreferredStatusBarStyle() {
		return BKStatusBarStyle.LightContent;
	}

	/**
	 * Checks the path's extension case-insensitively. A URL such as .../doc.PDF is returned
	 * prefixed with an embedded-viewer address so the page renders the document, and any other URL
	 * is returned unchanged.
	 */
	protected String getURLForRequestURL(String requestURL) {
		Uri requestURI = Uri.parse(requestURL);
		String urlScheme = URLUtils.getPathExtension(requestURI);
		if (urlScheme.equalsIgnoreCase("pdf"))
			return "http://drive.google.com/viewerng/viewer?embedded=true&url=" + requestURL;
		return requestURL;
	}
	
	@Override
	protected String getXmlName() {
		return BaseKit.isTablet() ? "webview_controller_tablet" : "webview_controller_phone";
	}

	@Override
	protected boolean handleBackPressed() {
		// Consumes the back key only while the web view has history to go back to; returning false
		// leaves the press to the base controller.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	protected void hideToolbarAnimated(boolean animated) {
		if (mToolbarView != null) {
			// Keeps the toolbar's x and size and moves its top to the bottom edge of the
			// controller's view, putting it just off screen, which isToolbarVisible treats as
			// hidden. With animation the frame change runs inside a 300 ms animation block. Does
			// nothing when there is no toolbar view.
			final float x = BKView.getFrame(mToolbarView).x;
			final float y = BKView.getBounds(getView()).height;
			final float w = BKView.getBounds(mToolbarView).width;
			final float h = BKView.getBounds(mToolbarView).height;
			if (animated) {
				BKAnimator.animateWithDuration(300, new Runnable() {
					@Override
					public void run() {
						BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
					}
				});
			} else {
				BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
			}
		}
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();

		mAutoHidesToolbar = true;
	}

	/**
	 * Counts the toolbar as visible only when it exists, is visible, and its top lies above the
	 * bottom of the controller's view, which is where hideToolbarAnimated parks it.
	 */
	protected boolean isToolbarVisible() {
		return mToolbarView != null && BKView.isVisible(mToolbarView)
				&& BKView.getFrame(mToolbarView).y < BKView.getBounds(getView()).height;
	}
	
	@Override
	protected boolean prefersStatusBarHidden() {
		return false;
	}

	public void reloadButtonPressed(View sender) {
		mWebView.reload();
	}
	
	public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

	}

	public void scrollViewDidEndDragging(BKScrollViewBase scrollView,
			boolean decelerate) {

	}

	public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

	}

	public void scrollViewDidEndZooming(BKScrollViewBase scrollView,
			View zoomingView, float scale) {

	}

	public void scrollViewDidScroll(BKScrollViewBase scrollView) {
		if (mAutoHidesToolbar) {
			float offsetY = mWebView.getScrollY();
			// Moves of 10 pixels or less from the last counted offset are ignored. For example,
			// with a last offset of 100, a scroll to 105 is skipped and 100 is kept, then 112
			// counts as a downward move.
			float diffOffsetY = Math.abs(mLastScrollOffsetY - offsetY);
			float maxOffsetY = mWebView.getContentHeight() - BKView.getBounds(mWebView).height;
			if (diffOffsetY > 10) {
				// Ignores offsets at or beyond the top and bottom of the content, so overscroll at
				// either end neither toggles the toolbar nor updates the stored offset.
				if (offsetY > 0 && offsetY < maxOffsetY) {
					if (mLastScrollOffsetY < offsetY) {
						// scrolling down.
						if (mScrollsToForward) {
							if (isToolbarVisible())
								hideToolbarAnimated(true);
						}
						mScrollsToForward = false;
					} else if (mLastScrollOffsetY > offsetY) {
						// scrolling up.
						if (!mScrollsToForward) {
							if (!isToolbarVisible())
								showToolbarAnimated(true);
						}
						mScrollsToForward = true;
					}
					mLastScrollOffsetY = offsetY;
				}
			}
		}
	}

	public void scrollViewDidZoom(BKScrollViewBase scrollView) {
	}

	public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
	}

	public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
	}

	public void scrollViewWillBeginZooming(BKScrollViewBase scrollView,
			View zoomingView) {
	}

	protected void showToolbarAnimated(boolean animated) {
		if (mToolbarView != null) {
			final float x = BKView.getFrame(mToolbarView).x;
			// Places the toolbar so its bottom edge meets the bottom of the controller's view,
			// reversing hideToolbarAnimated with the same 300 ms animation.
			final float y = BKView.getBounds(getView()).height - BKView.getBounds(mToolbarView).height;
			final float w = BKView.getBounds(mToolbarView).width;
			final float h = BKView.getBounds(mToolbarView).height;
			if (animated) {
				BKAnimator.animateWithDuration(300, new Runnable() {
					@Override
					public void run() {
						BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
					}
				});
			} else {
				BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
			}
		}
	}

	public void stopButtonPressed(View sender) {
		mWebView.stopLoading();
	}
	
	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();

		// Records the status bar state before forcing the bar visible, for closeButtonPressed to
		// restore.
		mParentStatusBarHidden = isStatusBarHidden();
		setStatusBarHidden(false, false);

		// Registers this controller for the web view's delegate callbacks before the first load
		// starts.
		mWebView.setDelegate(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Sets the navigation buttons before any page loads; the load callbacks refresh them
		// afterwards.
		mBackwardButton.setEnabled(mWebView.canGoBack());
		mForwardButton.setEnabled(mWebView.canGoForward());

		// A null or empty request leaves the web view blank.
		if (mRequest != null && mRequest.length() > 0) {
			mWebView.loadUrl(getURLForRequestURL(mRequest));
		}

		// Needs the toolbar view and all five buttons to be set, as applyTheme assigns their
		// images directly.
		applyTheme("Paper");
	}

	// private methods.
	private void applyTheme(String theme) {
		// Looks up each image by file name under the given theme in the WebView group. The toolbar
		// background tiles in both directions when it is a bitmap.
		final PapyrusThemeData sharedData = PapyrusThemeData.getSharedData();
		
		// Toolbar View.
		Drawable toolbarDrawable = sharedData.getImageNamed("webview_toolbar_bg.png", theme, "WebView");
		if (toolbarDrawable != null && toolbarDrawable instanceof BitmapDrawable) {
			((BitmapDrawable)toolbarDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		mToolbarView.setBackground(toolbarDrawable);
		
		// Forward Button.
		Drawable forwardImage = sharedData.getImageNamed("webview_btn_forward.png", theme, "WebView");
		mForwardButton.setImageDrawable(forwardImage, 0);

		// Backward Button.
		Drawable backwardImage = sharedData.getImageNamed("webview_btn_backward.png", theme, "WebView");
		mBackwardButton.setImageDrawable(backwardImage, 0);

		// Reload Button.
		Drawable reloadImage = sharedData.getImageNamed("webview_btn_reload.png", theme, "WebView");
		mReloadButton.setImageDrawable(reloadImage, 0);

		// Stop Button.
		Drawable stopImage = sharedData.getImageNamed("webview_btn_stop.png", theme, "WebView");
		mStopButton.setImageDrawable(stopImage, 0);

		// Close Button.
		Drawable closeImage = sharedData.getImageNamed("webview_btn_close.png", theme, "WebView");
		mCloseButton.setImageDrawable(closeImage, 0);
	}

	// implements BKWebView.Delegate.
	public void webViewDidFailLoadWithError(BKWebView webView, int errorCode) {
		// On failure the stop button gives way to reload again, as after a finished load.
		mReloadButton.setHidden(false);
		mStopButton.setHidden(true);
		mBackwardButton.setEnabled(mWebView.canGoBack());
		mForwardButton.setEnabled(mWebView.canGoForward());
	}

	public void webViewDidFinishLoad(BKWebView webView) {
		mReloadButton.setHidden(false);
		mStopButton.setHidden(true);
		mBackwardButton.setEnabled(mWebView.canGoBack());
		mForwardButton.setEnabled(mWebView.canGoForward());
	}

	public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> parameters) {
	}
	
	public void webViewDidStartLoad(BKWebView webView) {
		// While loading, stop replaces reload; the finish and failure callbacks swap them back.
		mReloadButton.setHidden(true);
		mStopButton.setHidden(false);
		mBackwardButton.setEnabled(mWebView.canGoBack());
		mForwardButton.setEnabled(mWebView.canGoForward());
	}

	public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri url) {
		// Only pages whose scheme is exactly http or https may load, compared case-sensitively.
		// Any other scheme is refused by returning false.
		final String[] requiredUrlSchemes = new String[]{
			"http", "https",
		};
		String urlScheme = url.getScheme();
		for (String requiredUrlScheme : requiredUrlSchemes) {
			if (urlScheme.equals(requiredUrlScheme))
				return true;
		}
		return false;
	}

}
