/*
 * Shows a notice web page in a WebView and reports the user's "don't show again" choice back to
 * the activity that launched it. onCreate reads the extras "show", "id", "runApp" and "url",
 * applies edge-to-edge layout, loads the page and shows or hides the checkbox row. Both the
 * confirm button and the back key end the screen the same way: RESULT_OK with "checked", "id" and
 * "runApp", then finish. noShowCheckBox is assigned in onCreate, and both exit paths read it
 * afterwards.
 */
package eco.app.libropia.v2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class LibropiaNoticeActivity extends AppCompatActivity {

	/**
	 * Bound in onCreate; both exit paths read its checked state, so it must be set before any
	 * click or back key arrives.
	 */
	private CheckBox noShowCheckBox = null;
	/**
	 * noticeId and runApp come straight from the launch extras and go back unchanged in the
	 * result, so the caller receives them with the checkbox state.
	 */
	private String noticeId = null;
	private String runApp = null;

	private View.OnClickListener onClick = new View.OnClickListener(){

		@Override
		public void onClick(View v){
			// Only the confirm button is handled; clicks from any other view using this listener
			// do nothing.
			if(v.getId() == R.id.confirmBtn){
				Intent i = new Intent();
				Bundle bundle = new Bundle();
				// These result keys must stay identical to those built in onKeyDown, since the
				// caller reads one result shape from either exit.
				bundle.putBoolean("checked", noShowCheckBox.isChecked());
				bundle.putString("id", noticeId);
				bundle.putString("runApp", runApp);
				i.putExtras(bundle);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libropia_notice);

		// Android 11 (API 30) 이상에서 엣지 투 엣지 적용
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}

		// 상태바 아이콘을 어두운 색으로, 레이아웃을 상태바 영역까지 확장
		View decorView = getWindow().getDecorView();
		// LIGHT_STATUS_BAR gives dark icons against the white bar set below, and LAYOUT_FULLSCREEN
		// lets content draw under the status bar, which the insets listener then offsets with
		// padding.
		int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		
		// 상태바 배경을 흰색으로 설정
		getWindow().setStatusBarColor(Color.WHITE);
		
		// 루트 뷰에 적용되는 WindowInsets 를 구독
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
			// 시스템 UI에 따른 여백을 가져옴
			Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			
			// 해당 여백만큼 패딩을 적용하여 뷰가 화면을 침범하지 않도록 함
			v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
			
			// 삽입값 처리를 소비하지 않고 하위 뷰에도 전달
			return insets;
		});

		// Each value stays null when its extra is missing or there are no extras at all; a null
		// show hides the checkbox row.
		String show = null;
		Bundle bundle = getIntent().getExtras();
                if (bundle != null && bundle.containsKey("show")) {
					show = bundle.getString("show");
				}

                if (bundle != null && bundle.containsKey("id")) {
                    noticeId = bundle.getString("id");
                }
                if (bundle != null && bundle.containsKey("runApp")) {
                    runApp = bundle.getString("runApp");
                }
         String url = null;
                if (bundle != null && bundle.containsKey("url")) {
                        url = bundle.getString("url");
                        }

		WebView noticeWebView = (WebView) findViewById(R.id.noticeWebView);
		LinearLayout noShowCheckLayout = (LinearLayout) findViewById(R.id.noShowCheckLayout);
		Button confirm = (Button) findViewById(R.id.confirmBtn);
		noShowCheckBox = (CheckBox) findViewById(R.id.noShowCheckBox);

		confirm.setOnClickListener(onClick);

		// The match ignores case, so "y" also shows the row; any other value, including null,
		// hides it. INVISIBLE keeps the row's space in the layout.
		if(show != null && show.equalsIgnoreCase("Y")) {
			noShowCheckLayout.setVisibility(View.VISIBLE);
		}else{
			noShowCheckLayout.setVisibility(View.INVISIBLE);
		}

		if (noticeWebView != null) {
			// Passing true clears disk-cached files too, so the notice page is fetched fresh each
			// time.
			noticeWebView.clearCache(true);
			noticeWebView.loadUrl(url);
			noticeWebView.setVerticalScrollbarOverlay(true);
			noticeWebView.getSettings().setJavaScriptEnabled(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			// Back returns RESULT_OK with the checkbox state rather than a cancel. Returning true
			// consumes the key, so the default back handling does not also run.
			case KeyEvent.KEYCODE_BACK:
				Intent i = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("checked", noShowCheckBox.isChecked());
				bundle.putString("id", noticeId);
				bundle.putString("runApp", runApp);
				i.putExtras(bundle);
				setResult(Activity.RESULT_OK, i);
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
