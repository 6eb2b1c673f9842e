/*
 * Shows a map page from the app assets in a WebView with a search bar for finding libraries.
 * onCreate reads the HTML file named by the "url" extra (or a default Korea map), fills its
 * viewport placeholder to suit the screen density, and loads it with the asset URL as base so
 * MapWebViewClient handles the page's links. A gesture detector on the WebView consumes scrolls,
 * flings and double taps, leaving taps to the page. Keyword search, nearby search and the map's
 * address links each open LibSearchListActivity with a different serviceMode extra.
 */
package eco.app.libropia.v2.lib.add;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibMainWebChrome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LibCountryMapActivity extends AppCompatActivity {
	private WebView webView = null;
	private EditText editSearch = null;
	private GestureDetector gestureDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String url = null;

		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.lib_country_map);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(Color.WHITE);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.root_layout), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});

		// GestureListener returns true for scroll, fling and double-tap events, and the touch
		// listener passes that back as consumed, so the WebView neither scrolls nor double-tap
		// zooms.
		this.gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());

		if(getIntent().hasExtra("url")) {
			url = getIntent().getStringExtra("url");
		}else {
			url = "file:///android_asset/map/korea.html";
		}

		// getStringHtml returns "" rather than null when the asset cannot be read, so this block
		// still runs and the replace leaves the page empty.
		String stringHTML = getStringHtml(url);
		if(stringHTML != null) { // html에 viewport 설정
			// The default width is the display width in pixels; e.g. a densityDpi of 420 keeps
			// this, 480 switches to device-width, and 160 drops the meta tag altogether.
			String viewportStr = "<meta name=\"viewport\" content=\"target-densitydpi=320, width=" + getWindowManager().getDefaultDisplay().getWidth() + "\"/>";
			String density = "" + getResources().getDisplayMetrics().densityDpi;
			int intDensity = Integer.parseInt(density);
			if(intDensity >= 470)
				viewportStr = "<meta name=\"viewport\" content=\"target-densitydpi=320, width=device-width\">";
			else if(intDensity <= 170)
				viewportStr = "";
			stringHTML = stringHTML.replace("##VIEWPORT_AREA##", viewportStr + "");
		}

		this.webView = (WebView)findViewById(AppResources.id.webviewMap);
		this.webView.clearCache(true);
		this.webView.setVerticalScrollbarOverlay(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.getSettings().setBuiltInZoomControls(false); // 확대 축소
		this.webView.getSettings().setSupportZoom(false); // 확대 축소
		this.webView.setWebChromeClient(new LibMainWebChrome(this, null));
		this.webView.setWebViewClient(new MapWebViewClient(this));
		this.webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return LibCountryMapActivity.this.gestureDetector.onTouchEvent(event);
			}
		});
		// The asset URL is the base, so relative links and resources in the page resolve against
		// the asset folder.
		this.webView.loadDataWithBaseURL(url, stringHTML, null, "utf-8", null);

		((TextView)findViewById(AppResources.id.textTitle)).setText("도서관 검색");
		findViewById(AppResources.id.btnClose).setOnClickListener(this.onClick);
		findViewById(AppResources.id.btnSearch).setOnClickListener(this.onClick);
		findViewById(AppResources.id.btnNearSearch).setOnClickListener(this.onClick);
		this.editSearch = (EditText)findViewById(AppResources.id.editSearch);
		this.editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on editor action id 3 or on an Enter key event.
				if (actionId == 3 || ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					// A hardware Enter sends down and up events; searching only on down, or on an
					// action with no event, runs goSearch once, while returning true consumes
					// both.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						LibCountryMapActivity.this.goSearch();
					}
					return true;
				}
				return false;
			}
		});
	}

	private String getStringHtml(String url) {
		StringBuilder mainHtmlTemp = new StringBuilder();
		BufferedReader reader = null;
		try {
			String fileNm = url.substring(url.indexOf("/map/") + 1);
			reader = new BufferedReader(new InputStreamReader(getAssets().open(fileNm), "UTF-8"));

			String lineStr = null;
			while ((lineStr = reader.readLine()) != null) {
				mainHtmlTemp.append(lineStr).append('\n');
			}
		}catch(IOException e) {
			LibropiaLog.show(e.getMessage());
			// Any read failure yields an empty page instead of an exception.
			return "";
		}finally {
			try {
				if(reader != null)
					reader.close();
			}catch(IOException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return mainHtmlTemp.toString();
	}

	private void goSearch() {
        String keyword = this.editSearch.getText().toString().trim();
		// A blank or whitespace-only keyword shows a notice and starts no search.
		if(keyword.length() == 0) {
			LibropiaUtil.showMsgWindow(this, "알림", "검색어를 입력하세요", "확인");
			return;
		}
		Intent intent = new Intent(this, LibSearchListActivity.class);
		intent.putExtra("keyword", keyword);
		intent.putExtra("serviceMode", 1);
		startActivity(intent);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getId() == AppResources.id.btnClose) {
				finish();
	        }else if(view.getId() == AppResources.id.btnNearSearch) {
				Intent intent = new Intent(LibCountryMapActivity.this, LibSearchListActivity.class);
				intent.putExtra("serviceMode", 0);
				startActivity(intent);
	        }else if(view.getId() == AppResources.id.btnSearch) {
	        	goSearch();
	        }
        }
    };

	/**
	 * Results of true are reported as consumed and never reach the WebView; onDown, onSingleTapUp
	 * and onSingleTapConfirmed return false so taps still reach links in the page.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
		@Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}
		@Override
		public void onLongPress(MotionEvent e) {}
		@Override
		public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
		@Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
		@Override
        public boolean onDown(MotionEvent event) { 
            return false;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }
    }
}
