/*
 * Full-screen help activity locked to portrait that lays itself out edge to edge under a white
 * status bar, padding its root layout by the system bar insets. The back key is swallowed, so one
 * of two buttons must close it; one of them also saves a shared flag before closing.
 */
package eco.app.libropia.v2.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.util.LibropiaUtil;

public class UserHelp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int apiVersion = android.os.Build.VERSION.SDK_INT;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(AppResources.layout.user_help);

		if (apiVersion >= Build.VERSION_CODES.R) {
			// With decor fitting disabled, content draws behind the system bars, and the insets
			// listener below adds matching padding so it stays visible.
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(Color.WHITE);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.root_layout), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});

		findViewById(AppResources.id.btnClose).setOnClickListener(this.onClick);
		findViewById(AppResources.id.btnAgain).setOnClickListener(this.onClick);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumed so Back does nothing; only the buttons finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;

		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == AppResources.id.btnAgain) {
				// Stores "Y" under the key named by the key_user_help string resource before
				// closing; btnClose finishes without storing anything.
				LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(AppResources.string.key_user_help), "Y");
				finish();
			} else if (view.getId() == AppResources.id.btnClose) {
				finish();
			}
        }
    };
}
