/*
 * Shows a smart-library web page in a WebView and links it to beacon scanning on the device.
 * onCreate reads the page URL and library code from the launching intent. When no library member
 * number is stored, it fills an empty user_no parameter with a stored smart user number. It then
 * starts beaconAsyncTask to ask the server whether beacon lending is on, and loads the page. The
 * page calls back through SmartLibBridge, registered as "Android", to store or clear the user
 * number, reload, step back or return home. The broadcast receiver passes beacon sightings into
 * the page's beaconDetect function. webViewUrl, beaconKey, rssi, menuId, basketCnt and the reload
 * and history flags are activity fields shared by these paths, and homePageWebViewClient reads
 * them after each page load.
 */
package eco.app.libropia.v2.web.homepage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gun0912.tedpermission.PermissionListener;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.service.BeaconServiceManagerSLIB;
import eco.app.libropia.v2.web.webchromeclient.LibWebChromeClient;

import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Pattern;

import permission.PermissionRequest;

public class SmartLibraryWebView extends AppCompatActivity {

    /**
     * Set once in onCreate, either to the stored smart user number or to an empty string.
     */
    String  smartUserNo;
    private final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)"); //지원되는 URI 패턴
    private Activity activity = this;
    private WebView webView = null;
    private ProgressDialog progressDialog = null;
    private LinearLayout layoutPopup = null;
    private String menuId = null;
    /**
     * Written by the page through the bridge's basketCnt(). It is sent back through
     * basketCntRefresh after each page load on a SMART_LIBRARY menu.
     */
    private int basketCnt = 0;
    /**
     * Signal strength of the last beacon seen. It is reset to 0 by a not-found broadcast or when
     * Bluetooth is switched on.
     */
    private int rssi = 0;
    /**
     * Upper-cased id of the last beacon. While it is null the receiver marks the next sighting as
     * the first one ('true').
     */
    private String beaconKey = null;
    private Intent smartLibService = null;
    /**
     * Set by the bridge's onBack so that the next onPageFinished reloads the page once.
     */
    private boolean needReload = false;
    private int backCount = 0;
    private String webViewUrl = null;
    private View progress = null;
    /**
     * Set by pageRefresh and consumed by the next onPageFinished, which clears history and resends
     * the beacon.
     */
    private boolean clearHistoryFlag = false;
    /**
     * Read only in onDestroy, where "Y" or null allows the beacon service to be stopped.
     */
    private String beaconLoanYN = "Y";
    String libCode = null;
    String userNo = null;

    /**
     * 사용자 도서관 회원번호 조회
     * @param context
     * @param libcode
     * @return String
     */

    private static String getUserLibNumber(Activity context, String libcode) {
        // Looks up the stored certification record for the library. It returns an empty string,
        // never null, when there is no record or no member number, so callers can call equals on
        // the result directly.
        LibManageListDBHelper dbHelper = new LibManageListDBHelper(context);
        UserSyncDataVO dbVO = dbHelper.getCertifyInfo(context,libcode);
        String certifyCard = "";
        if (dbVO != null && dbVO.getLibUserNo() != null) {
            certifyCard = dbVO.getLibUserNo();
        }
        return certifyCard;
    }


    @Override
    public void onBackPressed() {
        // Popup windows sit as children of layoutPopup. While any are shown, back asks the newest
        // popup WebView to close itself by running window.close() in it, and the main page is left
        // alone.
        LinearLayout container = layoutPopup;
        if (container != null && container.getChildCount() > 0) {
            View lastChild = container.getChildAt(container.getChildCount()-1);
            if (lastChild instanceof WebView) {
                ((WebView)lastChild).loadUrl("javascript:window.close();");
            }
        }
        else {
                /** webView Back이동처리 **/
                if (webView.getUrl().equalsIgnoreCase(getString(AppResources.string.url_libropia_smartLibrary)) || !webView.canGoBack()) {
                    /** 로그인 화면이거나 뒤로 갈 페이지가 없으면 확인메시지 띄어주고 종료 **/
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(SmartLibraryWebView.this);
                    // On the smart-library start page, or with no history left, the activity is
                    // left only after confirmation. 확인 finishes the activity and 취소 just dismisses
                    // the dialog.
                    alert_confirm.setTitle("알림");
                    alert_confirm.setMessage("정말로 종료하시겠습니까?");
                    alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SmartLibraryWebView.this.finish();
                        }
                    });

                    alert_confirm.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alert_confirm.create();
                    alert.show();
                } else {
                    // Otherwise back steps one page back in the main WebView.
                    if (webView.canGoBack()) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.webview_homepage);

        // The launching intent must carry extras. webViewUrl is required, while libCode and title
        // are optional.
        Bundle extras = getIntent().getExtras();

        /** Version 30 이상 처리 **/
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the window draws behind the system bars. The insets listener below pads
            // the root layout so content is not hidden under them.
            getWindow().setDecorFitsSystemWindows(false);
        }

        /** 상태바 컬러변경 **/
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.WHITE);


        View view = findViewById(AppResources.id.root_layout);
        // Padding equals the system bar insets on every side. The insets are returned unconsumed
        // so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets mInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(mInsets.left, mInsets.top, mInsets.right, mInsets.bottom);
            return insets;
        });




        if (extras.containsKey("webViewUrl")) {
            webViewUrl = extras.getString("webViewUrl");
        }

        if (extras.containsKey("libCode")) {
            libCode = extras.getString("libCode");
        }

        // Without a URL there is nothing to show, so the user sees a toast and the activity closes
        // before any WebView or task is set up.
        if (webViewUrl == null) {
            Toast.makeText(activity, "관리자에게 문의하세요.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // An empty string here means no library member number is stored, which is the condition
        // for using the smart user number below.
        userNo = this.getUserLibNumber(this, libCode);

        // Example: with a stored smart number "123", "...?user_no=&lib=1" becomes
        // "...?user_no=123&lib=1". A URL without the exact text "user_no=&" is left unchanged.
        if(LibropiaUtil.getSmartUserNo(getApplicationContext(), libCode, true, false) != null && LibropiaUtil.getSmartUserNo(getApplicationContext(), libCode, true, false) != ""  && userNo.equals("")) {

            /** 저장된 스마트 회원번호를 URL의 user_no 파라미터에 채움 **/
            smartUserNo = LibropiaUtil.getSmartUserNo(getApplicationContext(), libCode, true, false);
            webViewUrl = webViewUrl.replace("user_no=&", ("user_no="+ smartUserNo + ("&")));

        } else {
            smartUserNo = "";
        }

        Uri.parse(webViewUrl);

        String title = "리브로피아";

        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }

        // The option check runs while the page loads. Its result decides whether permission
        // requests and beacon scanning start.
        beaconAsyncTask beaconAsyncTask = new beaconAsyncTask();
        beaconAsyncTask.execute(webViewUrl);

        ((TextView) findViewById(AppResources.id.textTitle)).setText(title);

        ImageView btnClose = (ImageView) findViewById(AppResources.id.btnClose);
        LinearLayout bottomHistoryNextLayout = (LinearLayout) findViewById(AppResources.id.bottomHistoryNextLayout);
        LinearLayout bottomHistoryPreLayout = (LinearLayout) findViewById(AppResources.id.bottomHistoryPreLayout);
        layoutPopup = (LinearLayout) findViewById(AppResources.id.layoutPopup);
        Button bottomHistoryNextBtn = (Button) findViewById(AppResources.id.bottomHistoryNextBtn);
        Button bottomHistoryPreBtn = (Button) findViewById(AppResources.id.bottomHistoryPreBtn);

        // The history buttons, their enclosing layouts and the close icon all share the single
        // onClick listener.
        bottomHistoryNextBtn.setOnClickListener(onClick);
        bottomHistoryPreBtn.setOnClickListener(onClick);
        bottomHistoryNextLayout.setOnClickListener(onClick);
        bottomHistoryPreLayout.setOnClickListener(onClick);
        btnClose.setOnClickListener(onClick);

        // The cookie sync instance must exist before onPause and onResume call getInstance to stop
        // and start syncing.
        CookieSyncManager.createInstance(this);

        /* 웹뷰 디버깅 활성화 */
        WebView.setWebContentsDebuggingEnabled(true);
        webView = (WebView) findViewById(AppResources.id.libWebView);

        /** 웹뷰 화면 너비 맞춤 설정 **/
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);


        webView.setWebViewClient(new homePageWebViewClient());

        // progressDialog is still null at this point. onResume installs a new chrome client built
        // with the dialog created further below.
        webView.setWebChromeClient(new LibWebChromeClient(activity, progressDialog, layoutPopup));

        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Lets scripts open windows. The chrome client receives these requests together with
        // layoutPopup.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Clearing the cache on every creation makes the first load fetch the page fresh.
        webView.clearCache(true);
        webView.getSettings().setDefaultTextEncodingName("euc-kr");
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is visible to page scripts as window.Android. Its methods run on a WebView
        // background thread, so every method that touches the WebView posts a Runnable to it.
        webView.addJavascriptInterface(new SmartLibBridge(SmartLibraryWebView.this), "Android");
        webView.loadUrl(webViewUrl);

        // The spinner is only configured here. onKeyDown dismisses it if something has shown it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("로딩 중입니다.");
        progress = findViewById(AppResources.id.progressView);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service is stopped only when beaconLoanYN is "Y" (in any case) or null, and a
        // service intent exists.
        if(beaconLoanYN == null || beaconLoanYN.equalsIgnoreCase("Y")) {
            if(smartLibService != null) {
                stopService(smartLibService);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back stops any load in progress and dismisses the loading dialog. super.onKeyDown
            // still handles the key afterwards.
            case KeyEvent.KEYCODE_BACK:
                if (webView != null) {
                    webView.stopLoading();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                        // Nulling the field makes later back presses skip the dismiss. If the
                        // window is already gone, the dismiss errors are logged instead of thrown.
                        progressDialog = null;
                    } catch (WindowManager.BadTokenException e) {
                        LibropiaLog.show(e.getMessage());
                    } catch (IllegalArgumentException e) {
                        LibropiaLog.show(e.getMessage());
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver both locally and with the system, so both registrations
        // are removed here.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            unregisterReceiver(receiver);
        }
        // Cookie syncing pauses while the activity is in the background and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // A new chrome client is built on each resume so that it holds the current
            // progressDialog and layoutPopup.
            webView.setWebChromeClient(new LibWebChromeClient(activity, progressDialog, layoutPopup));
        }
        if (receiver != null) {
            // The beacon services send through LocalBroadcastManager; the Bluetooth state comes from the system.
            IntentFilter beaconFilter = new IntentFilter("eco.app.smartlibrary.beacon");
            beaconFilter.addAction("eco.app.smartlibrary.beacon.not.found");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, beaconFilter);
            // From API 33 a runtime receiver needs an export flag. It is exported so the system's
            // Bluetooth state broadcast can reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), RECEIVER_EXPORTED);
            }else {
                registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }

        }
        CookieSyncManager.getInstance().startSync();
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sightings are forwarded only once menuId contains SMART_LIBRARY, and menuId is set
            // only by beaconAsyncTask. Example: beacon_id "ab12" with rssi -70 on the first
            // sighting sends javascript:beaconDetect('AB12', -70, 'true'). Later sightings send
            // 'false'.
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("eco.app.smartlibrary.beacon")) {
                if(menuId != null && menuId.contains("SMART_LIBRARY")) {
                    if(beaconKey == null ) {
                        // The beacon_id extra must be present, because toUpperCase is called on it
                        // directly.
                        beaconKey = intent.getStringExtra("beacon_id").toUpperCase();
                        rssi = intent.getIntExtra("rssi", 0);
                        webView.loadUrl("javascript:beaconDetect('" + beaconKey + "', " + rssi + ", 'true')");
                    } else {
                        beaconKey = intent.getStringExtra("beacon_id").toUpperCase();
                        rssi = intent.getIntExtra("rssi", 0);
                        webView.loadUrl("javascript:beaconDetect('" + beaconKey + "', " + rssi + ", 'false')");
                    }
                }
            }

            // A lost beacon clears only rssi. beaconKey keeps the last id, so later beaconDetect
            // calls send that id with a strength of 0.
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase(("eco.app.smartlibrary.beacon.not.found"))) {
                rssi = 0;
            }

            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Bluetooth switching on resets rssi. Other Bluetooth states are ignored.
                if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                    rssi = 0;
                }
            }
        }
    };

    /**
     * webView Interface
     */
    private class SmartLibBridge{

        private Context context;

        public SmartLibBridge(Context context) {
            this.context = context;
        }

        /**
         * Called on the bridge thread. It only stores the count, which onPageFinished sends back
         * after the next load.
         */
        @JavascriptInterface
        public void basketCnt(int basketCnt) {
            SmartLibraryWebView.this.basketCnt = basketCnt;
        }

        @JavascriptInterface
        public void beaconScanStart() {
            // Replays the last known beacon with the first-sighting flag. Unlike the receiver, it
            // quotes rssi as a string, and beaconKey is written as the text null when unset, for
            // example beaconDetect('null', '0', 'true').
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("", "rssi==" + rssi);
                    Log.e("", "beaconKey==" + beaconKey);
                    webView.loadUrl("javascript:beaconDetect('" + beaconKey + "', '" + String.valueOf(rssi) + "', 'true')");
                }
            });
        }


        @JavascriptInterface
        public void setUserInfo(String loginID, String userNum, String authToken) {
            webView.post(new Runnable() {
                @Override
                public void run() {

                    // Stores the number for this library and rewrites webViewUrl, so that home()
                    // and loginRequire redirects load with the user. Example: "...user_no=&..."
                    // with userNum "55" becomes "...user_no=55&...". Once substituted, later calls
                    // find neither "##user_no##" nor "user_no=&".
                    LibropiaUtil.setSmartUserNo(getApplicationContext(), libCode, userNum);
                    webViewUrl = webViewUrl.replace("##user_no##", userNum);
                    webViewUrl = webViewUrl.replace("user_no=&", "user_no=" + userNum + "&");

                }
            });
        }

        @JavascriptInterface
        public void setRemoveUserInfo() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Stores an empty smart user number for the library and drops the WebView
                    // history. webViewUrl keeps any number already substituted into it.
                    LibropiaUtil.setSmartUserNo(getApplicationContext(), libCode, "");
                    webView.clearHistory();
                }
            });
        }

        @JavascriptInterface
        public void onBack() {
            // The flag is set before goBack is posted, so the page returned to is reloaded once
            // when it finishes loading.
            needReload = true;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }

        /**
         * 웹에서 pageRefresh 콜하면 페이지 새로고침함
         */
        @JavascriptInterface
        public void pageRefresh(int val) {
            // The flag is set before the reload is posted, so the reloaded page's onPageFinished
            // clears history and resends the beacon.
            clearHistoryFlag = true;

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }

        @JavascriptInterface
        public void loginSuccess(String stuNo, String authToken) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Does the same as setUserInfo but stores the number last. Only the first
                    // substitution into webViewUrl takes effect.
                    webViewUrl = webViewUrl.replace("##user_no##", stuNo);
                    webViewUrl = webViewUrl.replace("user_no=&", "user_no=" + stuNo + "&");
                    LibropiaUtil.setSmartUserNo(getApplicationContext(), libCode, stuNo);
                }
            });
        }

        @JavascriptInterface
        public void home() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Loads webViewUrl as it stands now, including any user number substituted
                    // into it since onCreate.
                    webView.loadUrl(webViewUrl);
                }
            });
        }
    }
//---------------SmartBridge End------------

    /**
     * 버튼클릭 리스너
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The previous button closes the newest popup first, as onBackPressed does. The
            // history layouts navigate the main WebView directly, whether or not a popup is open.
            int id = v.getId();
            //액션 닫기
            if (id == AppResources.id.btnClose) {
                if (webView != null) {
                    webView.stopLoading();
                }
                SmartLibraryWebView.this.finish();
            } else if (id == AppResources.id.bottomHistoryNextBtn) {
                if (webView != null) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            } else if (id == AppResources.id.bottomHistoryPreBtn) {
                //팝업 화면 띄어져 있는 경우엔 팝업 닫기
                if (layoutPopup.getChildCount() != 0) {
                    if (webView != null) {
                        View popupView = layoutPopup.getChildAt(layoutPopup.getChildCount()-1);
                        if(popupView instanceof WebView)
                        {
                            ((WebView)popupView).loadUrl("javascript:window.close();");
                        }
                    }
                } else {
                    if (webView != null) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                }
            } else if (id == AppResources.id.bottomHistoryNextLayout) {
                if (webView != null) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            } else if (id == AppResources.id.bottomHistoryPreLayout) {
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        }
    };


    /**
     * Updates the progress view and pushes activity state into each page after it loads. It also
     * routes non-web URLs to other apps and refuses pages with certificate errors.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private class homePageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the progress view that onPageStarted made visible.
            progress.setVisibility(View.GONE);

            // needReload is cleared before reloading, so the reloaded page's own finish does not
            // trigger another reload.
            if (needReload) {
                needReload = false;
                webView.reload();
            }

            // Sends the basket count last reported by the page back into the page's
            // basketCntRefresh function.
            if (menuId != null && menuId.contains("SMART_LIBRARY")) {
                webView.loadUrl("javascript:basketCntRefresh(" + basketCnt + ")");
            }
            /** 로그인후 웹페이지 history Clear **/
            if (url.contains("smartLibrary/loginOk")) {
                // After the login page loads, history is cleared so back cannot return to the
                // login form.
                webView.clearHistory();

                // With no beacon seen yet, beaconKey is set to a fixed key so the page receives a
                // non-empty id. Because the key stays set, the receiver's next real sighting is
                // sent as not-first ('false').
                if (beaconKey == null || beaconKey.length() == 0) {
                    beaconKey = "270BBC92-0246-436B-A993-2944D2C53AE1_82_200";
                    Log.e("", "rssi==" + rssi);
                }
                webView.loadUrl("javascript:beaconDetect('" + beaconKey + "', " + rssi + ", 'true')");

            }
            // This is the pageRefresh path. The flag is consumed here, history is cleared, and the
            // beacon is resent as for a login.
            if (clearHistoryFlag) {
                webView.clearHistory();
                clearHistoryFlag = false;

                if (beaconKey == null || beaconKey.length() == 0) {
                    beaconKey = "270BBC92-0246-436B-A993-2944D2C53AE1_82_200";
                    Log.e("", "rssi==" + rssi);
                }

                webView.loadUrl("javascript:beaconDetect('" + beaconKey + "', " + rssi + ", 'true')");

            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the progress view at each page start. onPageFinished hides it again.
            progress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            // Both buttons cancel the handler, so a page with a certificate error is never loaded.
            // The dialog only tells the user why.
            String message = "SSL 인증 오류";
            StringBuffer sb = new StringBuffer();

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

            // Expired, mismatched, not-yet-valid and untrusted certificates share one message. Any
            // other error gets a generic one.
            int primaryError = error.getPrimaryError();
            switch (primaryError) {
                case SslError.SSL_EXPIRED:
                    sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");
                    break;
                case SslError.SSL_IDMISMATCH:
                    sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");
                    break;
                case SslError.SSL_NOTYETVALID:
                    sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");
                    break;
                case SslError.SSL_UNTRUSTED:
                    sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");
                    break;
                default:
                    sb.append("보안 인증서에 오류가 있습니다.\n");
                    break;
            }
            sb.append("페이지를 불러올 수 없습니다.");
            builder.setTitle(message);
            builder.setMessage(sb.toString());
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs outside the accepted schemes are handled here. Returning true keeps the WebView
            // from loading them.
            if (!ACCEPTED_URI_SCHEMA.matcher(url).matches()) {

                String lUrl = url.toLowerCase();


                // This scheme closes the activity with RESULT_OK and an extra flag set to "Y" for
                // the caller.
                if (lUrl.startsWith("libropiaebookloanlist://")) {
                    Intent intent = new Intent();
                    intent.putExtra("isBookCube", "Y");
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } else if (lUrl.startsWith("intent://")) {
                    Intent intent = null;

                    try {
                        // Adding BROWSABLE and clearing the component and selector means the
                        // parsed intent can only reach activities that accept browsable links, not
                        // a component named in the URL.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (URISyntaxException e) {
                        LibropiaLog.show(e.getMessage());
                    } catch (ActivityNotFoundException e) {
                       if (intent == null || intent.getPackage() == null) {
                            return true;
                        }

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + intent.getPackage())));
                        } catch (ActivityNotFoundException ex) {
                            LibropiaLog.show(ex.getMessage());
                        }
                    }
                } else {
                    // Any other scheme, such as tel: or mailto:, is passed to the system as an
                    // ACTION_VIEW intent.
                    Uri uri = Uri.parse(url);
                    Intent retIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(retIntent);
                }
                return true;
            }
            // A page ending in loginRequire=true is replaced by webViewUrl, which carries any user
            // number already substituted into it.
            if (url.endsWith("loginRequire=true")) {
                webView.loadUrl(webViewUrl);
                return true;
            }
            // The default returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Takes webViewUrl and asks the server, off the main thread, whether beacon lending is
     * enabled. A "Y" answer leads to permission requests and scanning.
     */
    private class beaconAsyncTask extends AsyncTask<String, Integer, String> {

        private ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... params) {

            // Example: ".../smartLibrary/loginOk?user_no=1" becomes
            // ".../smartLibrary/getEcoBoxSmartLibOptionByLibrary?user_no=1". A URL without
            // "/loginOk?" is sent unchanged.
            return LibropiaData.getSmartLibraryBeacon(params[0].replace("/loginOk?", "/getEcoBoxSmartLibOptionByLibrary?"));
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismisses the spinner shown in onPreExecute. If the window is already gone, the
            // errors are logged.
            if (this.progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    this.progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            //-- BeaconServiceManager 초기화
            Bundle bundle = getIntent().getExtras();
            // Only "Y", in any case, continues. A null, empty or other result leaves menuId null,
            // so the receiver ignores beacons.
            if(!TextUtils.isEmpty(result) && result.equalsIgnoreCase("Y")) {
                // Bluetooth being off only shows a message. Permission requests still follow.
                if(BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    LibropiaUtil.showMsgWindow(SmartLibraryWebView.this.activity, "알림", "블루투스 기능을 켜 주시면 비콘 대출이 가능합니다.", "확인");
                }
                // The granted and denied callbacks do the same thing. Each reads menuId from the
                // extras and, for SMART_LIBRARY menus, starts the scan and hides the bottom
                // navigation.
                PermissionRequest.create()
                        .setRationaleMessage(AppResources.string.msg_smart_libary)
                        .setPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

                        .setPermissionListener(new PermissionListener() {

                            @Override
                            public void onPermissionGranted() {
                                if (bundle.containsKey("menuId")) {
                                    // This is the only place menuId is assigned, which enables the
                                    // receiver and basket refresh.
                                    menuId = bundle.getString("menuId");
                                    if (menuId != null && menuId.contains("SMART_LIBRARY")) {
                                        BeaconServiceManagerSLIB.getInstance(SmartLibraryWebView.this).startScan();
                                        findViewById(AppResources.id.bottomBtnLayout).setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {
                                //거부 시 실행
                                if (bundle.containsKey("menuId")) {
                                    menuId = bundle.getString("menuId");
                                    if (menuId != null && menuId.contains("SMART_LIBRARY")) {
                                        BeaconServiceManagerSLIB.getInstance(SmartLibraryWebView.this).startScan();
                                        findViewById(AppResources.id.bottomBtnLayout).setVisibility(View.GONE);
                                    }
                                }
                            }
                        }).check();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable spinner covers the screen while the server is queried. If the
            // window is gone, show errors are logged instead of thrown.
            this.progressDialog = new ProgressDialog(SmartLibraryWebView.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("비콘 확인중입니다.");
            progressDialog.setCancelable(false);
            try {
                this.progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
    }
}
