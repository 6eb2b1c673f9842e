/*
 * Drives a WebView that hosts library pages, handling popup windows, JavaScript dialogs,
 * geolocation prompts, downloads and a loading dialog. A popup requested by page script becomes a
 * new WebView inside layoutPopup, wired with LocalWebViewClient, the download listener and a
 * SmartLibBridge exposed to script as "Android". Through the bridge, page script pushes a basket
 * count and login state back into the app. The count is kept in basketCnt and sent back to the
 * page after every finished load, while login state is stored under libCode, which is read once at
 * construction.
 */
package eco.app.libropia.v2.web.webchromeclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class LibWebChromeClient extends WebChromeClient {

	/**
	 * Matches URLs the WebView loads itself, case-insensitively: http, https or file followed by
	 * "://", or inline, data, about or javascript followed by ":". Any other URL is handed to
	 * another app in shouldOverrideUrlLoading.
	 */
	private static final Pattern ACCEPTED_URI_SCHEMA = Pattern
			.compile("(?i)(" + "(?:http|https|file)://" + "|(?:inline|data|about|javascript):" + ")(.*)");

	private Activity activity = null;
	/**
	 * Shown on a progress callback and cancelled, then nulled, once progress reaches 100 while it
	 * is showing, so later loads show no dialog.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Receives popup WebViews. When it is null, onCreateWindow defers to the default behaviour and
	 * onCloseWindow removes nothing.
	 */
	private LinearLayout layoutPopup = null;

	// 장바구니 갯수
	private int basketCnt = 0;
	/**
	 * Key for the stored user number. It is read only in the constructor, so a later change of the
	 * last-used library is not seen by this instance.
	 */
	private String libCode;
	
	private boolean clearHistoryFlag = false;

	private class SmartLibBridge {
		private WebView view ;

		public SmartLibBridge(WebView webView) {
			this.view = webView;
		}

		@JavascriptInterface
		public void basketCnt(int basketCnt) {
			final int Cnt = basketCnt;
			view.post(new Runnable() {
				@Override
				public void run() {
					// Written on the UI thread, the same thread on which onPageFinished reads it,
					// so the next finished load sends this value to the page.
					LibWebChromeClient.this.basketCnt = Cnt;
				}
			});
		}

		@JavascriptInterface
		public void setRemoveUserInfo() {
			view.post(new Runnable() {
				public void run() {
					LibropiaUtil.setSmartUserNo(activity, libCode, "");
					view.clearHistory();
				}
			});
		}

		@JavascriptInterface
		public void setUserInfo(String name, String userId, String pw) {
			final String id = userId;
			view.post(new Runnable() {
				public void run() {
					LibropiaUtil.setSmartUserNo(activity, libCode, id);
				}
			});
		}
		
		@JavascriptInterface
		public void loginSuccess(String id, String asKey) {
			final String userId = id;
			view.post(new Runnable() {
				public void run() {
					LibropiaUtil.setSmartUserNo(activity, libCode, userId);
				}
			});
		}
		
		@JavascriptInterface
		public void pageRefresh(int check) {
			clearHistoryFlag = true;
			view.post(new Runnable() {
				public void run() {
					view.reload();
				}
			});
		}
		
		/**
		 * Steps back only when history exists; otherwise it does nothing. It must run on the UI
		 * thread.
		 */
		public void onBack() {
			if (view.canGoBack())
				view.goBack();
		}
	}

	public LibWebChromeClient(Activity activity, ProgressDialog progressDialog, LinearLayout layout_popup) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.layoutPopup = layout_popup;
		
		// Reads the last-used library code from shared data, using a string resource as the key.
		this.libCode = LibropiaUtil.getSharedData(activity, activity.getString(AppResources.string.last_user_use_lib_code));
	}
	
	private class LocalWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String postUrl) {
			super.onPageFinished(view, postUrl);
			// loadUrl을 통해 javascript단계에서 이미 정의된 basketCntRefresh()함수를 호출.
			view.loadUrl("javascript:basketCntRefresh(" + basketCnt + ")");
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For accepted schemes, the call to super lets the WebView load the URL itself; every
			// other URL is sent to an external Activity, and true is returned.
			if (ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				String lowerUrl = url.toLowerCase();
				Intent intentVuPlug = null;
				
				if (lowerUrl.startsWith("intent://")) {
					try {
						intentVuPlug = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						Intent launchIntent = Intent.parseUri(url, 0);
						launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						launchIntent.setComponent(null);
						launchIntent.setSelector(null);
						activity.startActivity(launchIntent);
					} catch (URISyntaxException e) {
						LibropiaLog.show(e.getMessage());
					} catch (ActivityNotFoundException e) {
						if (intentVuPlug != null && intentVuPlug.getPackage() != null) {
							try {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intentVuPlug.getPackage())));
							} catch (ActivityNotFoundException ex) {
								LibropiaLog.show(ex.getMessage());
							}
						}
					}
				} else if (lowerUrl.startsWith("contentsportal://") || lowerUrl.contains("com.conpo.cpdrmplayer")) {
					try {
						intentVuPlug = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intentVuPlug.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intentVuPlug);
					} catch (android.content.ActivityNotFoundException e) {
						if (intentVuPlug != null && intentVuPlug.getPackage() != null) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intentVuPlug.getPackage())));
						}
					}
				} else {
					// The remaining schemes land here; for example, "tel:123" fails the pattern
					// and opens whatever app handles it. If no handler exists, a notice window is
					// shown instead.
					try {
						intentVuPlug = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(intentVuPlug);
					} catch (android.content.ActivityNotFoundException e) {
						LibropiaUtil.showMsgWindow(activity, "알림", "오류입니다. 관리자에게 문의하세요", "확인");
					}
				}

				// true tells the WebView not to load the URL itself.
				return true;
			}
		}
		
		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
			StringBuffer msg = new StringBuffer();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			
			switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID:
			case SslError.SSL_EXPIRED:
			case SslError.SSL_IDMISMATCH:
			case SslError.SSL_UNTRUSTED:
				msg.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");
				break;
			default:
				msg.append("보안 인증서에 오류가 있습니다.\n");
			}
			
			msg.append("페이지를 불러올 수 없습니다.");
			builder.setTitle("SSL 인증 오류").setMessage(msg.toString()).create().show();
		}

	}

	/**
	 * Files are not downloaded in-app. After confirmation, the URL is passed to an external VIEW
	 * intent, and any failure shows a notice. The dialog is not cancelable, so the user must
	 * choose a button.
	 */
	private DownloadListener onDown = new DownloadListener() {
		public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);
			alertDlg.setTitle("외부 링크 이동");
			alertDlg.setMessage("첨부파일 다운로드를 위해 브라우저가 실행됩니다.\n이동하시겠습니까?");
			alertDlg.setCancelable(false);
			alertDlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						LibropiaUtil.showMsgWindow(activity, "알림", "오류입니다. 관리자에게 문의하세요", "확인");
					}
				}
			});
			alertDlg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDlg.create().show();
		}
	};

	@SuppressLint("JavascriptInterface")
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		Log.e("onCreateWindow", "view.getUrl() == " + view.getUrl());
		if (layoutPopup != null) {
			WebView newWebView = new WebView(activity);
			WebSettings webSettings = newWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportMultipleWindows(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setSupportZoom(true);
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webSettings.setLoadWithOverviewMode(true);
			newWebView.setInitialScale(100);
			// Shares this client instance, so nested popups also land in layoutPopup and share
			// basketCnt and progressDialog.
			newWebView.setWebChromeClient(this);
			webSettings.setDomStorageEnabled(true);
			newWebView.setDownloadListener(this.onDown);
			newWebView.setWebViewClient(new LocalWebViewClient());
			newWebView.addJavascriptInterface(new SmartLibBridge(newWebView), "Android");

			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

			WebView.WebViewTransport mt = (WebView.WebViewTransport) resultMsg.obj;
			mt.setWebView(newWebView);
			resultMsg.sendToTarget();

			layoutPopup.addView(newWebView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			return true;
		} else
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
			dlg.setMessage(message);
			dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			dlg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			dlg.setCancelable(false);
			dlg.create();
			dlg.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
			result.cancel();
		}

		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
			dlg.setMessage(message);
			dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			dlg.setCancelable(false);
			dlg.create();
			dlg.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
			result.confirm();
		}
		return true;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
			dlg.setMessage(origin + "\n위치 정보 사용을 허용하시겠습니까?");
			dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, true, false);
				}
			});
			dlg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, false, false);
				}
			});
			dlg.setCancelable(false);
			dlg.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
			callback.invoke(origin, false, false);
		}
	}

	@Override
	public void onProgressChanged(WebView webView, int progress) {
		if (webView != null) {
			if (this.progressDialog != null && !this.progressDialog.isShowing()) {
				try {
					this.progressDialog.show();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			if (progress >= 100) {
				if (this.progressDialog != null && this.progressDialog.isShowing()) {
					try {
						this.progressDialog.cancel();
						this.progressDialog = null;
					} catch (WindowManager.BadTokenException e) {
						LibropiaLog.show(e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void onCloseWindow(WebView window) {
		if (layoutPopup != null)
			layoutPopup.removeAllViews();

		super.onCloseWindow(window);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		return super.onConsoleMessage(cm);
	}
}
