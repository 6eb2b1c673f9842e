/*
 * Shows a web page whose URL and title come from intent extras, in a WebView drawn under the
 * system bars with a title bar and close button. onCreate pads the root layout by the bar insets,
 * configures the WebView, shares one ProgressDialog with the chrome client and loads the encoded
 * URL. A scan result arriving through onActivityResult is pushed into the page as a JavaScript
 * call. The close button and the back key both stop any load in progress; back also dismisses the
 * shared dialog.
 */
package eco.app.libropia.v2.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.web.webchromeclient.LibWebChromeClient;
import eco.app.libropia.v2.lib.LibMainWebViewClient;

public class LibropiaWebView extends AppCompatActivity {
    private WebView webView = null;
    /**
     * Alias of this activity, passed where the toast, dialog and chrome client need an Activity or
     * Context.
     */
    private Activity activity = this;
    private ProgressDialog progressDialog = null; //로딩창
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == AppResources.id.btnClose) {
                // Stops a page load in progress before finishing, so loading is not left running
                // for a closing screen.
                if (webView != null) {
                    webView.stopLoading();
                }
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 12 is handled here, by reading its SCAN_RESULT extra; every other code
        // goes to the default handling.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                Bundle extras = intent.getExtras();
                String scanResult = extras.getString("SCAN_RESULT");
                if (scanResult != null && scanResult.trim().length() != 0) {
                    // 자바스크립트 문자열 안에 넣기 위해 특수문자 이스케이프
                    String escaped = scanResult.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // Backslashes are escaped first; escaped later, the backslashes added before
                    // quotes would be doubled again. For example O'Neil becomes
                    // setSearchKeyword('O\'Neil').
                    webView.loadUrl("javascript:setSearchKeyword('" + escaped + "');");
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.webview_libropia);
        Bundle extras = getIntent().getExtras(); //데이터를 담는 그릇

        //컨텐츠가 시스템 영역까지 확장되도록 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the window stops fitting content to the system bars, so the layout
            // extends beneath them and the insets listener below supplies the padding.
            getWindow().setDecorFitsSystemWindows(false);
        }

        //상태바 아이콘을 어둡게, 레이아웃을 전체화면으로 설정
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        //상태바의 색상을 설정
        getWindow().setStatusBarColor(Color.WHITE);

        // WindowInsets를 감지함 - 상태바, 내비게이션바 변화감지 -> 각각의 파라미터 insets에 값이 저장이 되는 방식
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.root_layout), (v, insets) -> {
            //insets.systemBars => 시스템 바 영역 -> 상태바, 내비게이션 바
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            //같이 padding하기
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

            // Returned unconsumed so child views still receive the same insets.
            return insets;
        });

        String webViewUrl = null;//초기화
        if(extras.containsKey("webViewUrl")) {
            webViewUrl = extras.getString("webViewUrl");
        }
        // The title falls back to 리브로피아 when the extra is absent; libName simply stays null.
        String title = "리브로피아";//초기화
        if(extras.containsKey("title")) {
            title = extras.getString("title");
        }

        String libName = null;//초기화
        if(extras.containsKey("libName")) {
            libName = extras.getString("libName");
        }

        // Without a URL a toast is shown and the activity finishes before any view or WebView
        // setup runs.
        if(webViewUrl == null) { // 연결할 주소가 없는경우 종료
            Toast.makeText(activity, "관리자에게 문의하세요.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        /** 버튼 이벤트 등록 */
        ImageView btnClose = (ImageView) findViewById(AppResources.id.btnClose);
        btnClose.setOnClickListener(onClick);

        /** 타이틀 표시 */
        TextView textTiitle = (TextView) findViewById(AppResources.id.textTitle);
        textTiitle.setText(title);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("로딩 중입니다.");

        /** 웹뷰 */
        webView = (WebView) findViewById(AppResources.id.libWebView);
        webView.setFocusable(true);//웹뷰가 포커스를 받을것인지?
        webView.setFocusableInTouchMode(true);//터치하여 웹뷰가 포커스를 받을것인지?
        // Passing true clears disk files as well as memory, so each opening of this screen fetches
        // its resources again.
        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setBuiltInZoomControls(true);//줌기능 사용여부를 셋팅
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");//전송할 텍스트 인코딩 방식을 설정
        webView.setWebChromeClient(new LibWebChromeClient(activity, progressDialog, null));//웹클롬클라이언트 셋팅
        webView.setWebViewClient(new LibMainWebViewClient(LibropiaWebView.this));//웹뷰클라이언트 셋팅
        // Uri.encode percent-encodes everything outside its unreserved set and the listed : / = &
        // ? @, so a space becomes %20 while the query separators survive.
        webView.loadUrl(Uri.encode(webViewUrl, ":/=&?@")); /* ":/=&?@" 얘네만 빼고 인코딩 */
        String version = null;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LibropiaLog.show(e.getMessage());
            version = null;
        }
        // If the package lookup failed the default user agent is kept; otherwise LIBROPIA_V2_ and
        // the versionName are appended directly, with no separating space.
        if (version != null) {
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "LIBROPIA_V2_" + version);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key gets this cleanup, and the event still goes on to super so default
        // back handling follows.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                webView.stopLoading();
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    try {
                        // dismiss can throw when the dialog's window is already gone; the
                        // exception is logged, and the reference is cleared only if dismiss
                        // returned normally.
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (WindowManager.BadTokenException e) {
                        LibropiaLog.show(e.getMessage());
                    } catch (IllegalArgumentException e) {
                        LibropiaLog.show(e.getMessage());
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
