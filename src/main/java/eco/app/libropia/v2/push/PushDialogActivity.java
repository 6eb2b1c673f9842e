/*
 * Shows a pushed message on a simple dialog screen: it reads the title and body from the launching
 * intent, fills the layout's text views, and closes itself when the single button is pressed.
 */
package eco.app.libropia.v2.push;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;

public class PushDialogActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRequestedOrientation(1);
		setContentView(AppResources.layout.push_msg);
		final String str = "확인";
		// Missing extras fall back to an empty string, so the views show blank text instead of
		// being handed null.
		String msg =  getIntent().hasExtra("msg") ? getIntent().getStringExtra("msg") : "";
		String title =  getIntent().hasExtra("ticker") ? getIntent().getStringExtra("ticker") : "";
		((TextView) findViewById(AppResources.id.textLoginTitle)).setText(title);
		((TextView) findViewById(AppResources.id.loginWinMsgText)).setText(msg);
		((Button) findViewById(AppResources.id.btnLogin)).setText(str);
		findViewById(AppResources.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PushDialogActivity.this.finish();
			}
		});

		// Removes the notification posted under id 101 each time this screen is created, so it
		// does not stay after the message has been opened.
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(101);
	}
}
