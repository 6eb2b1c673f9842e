/*
 * Shows the full text of one agreement passed in the launching Intent. The "title" extra goes to
 * one TextView, and the "content" extra is rendered as HTML into another. It applies the same
 * edge-to-edge window setup and system-bar inset padding as the agreement screen, and its close
 * button finishes the activity.
 */
package eco.app.libropia.v2.member;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;

public class LibropiaUserAgreementDetailActivity extends AppCompatActivity {

	@Override
	protected void onCreate ( Bundle savedstancestate ) {

		super.onCreate(savedstancestate);
		setContentView(AppResources.layout.libropia_user_agree_fulltext);

		// edge-to-edge 지원
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On API 30 and later the window draws behind the system bars; the inset listener
			// below pads the root layout back out of them.
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(
		                                                     View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		                                                     | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		);
		getWindow().setStatusBarColor(Color.WHITE);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.root_layout),
		                                                                                    (v, insets) -> {
		                                          Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		                                          v.setPadding(
		                                                           systemBars.left,
		                                                           systemBars.top,
		                                                           systemBars.right,
		                                                           systemBars.bottom
		                                          );
		                                          return insets;
		                                      });

		// A missing extra becomes an empty string, so the screen shows blank text instead of
		// passing null to the views.
		String agreeContent = getIntent().hasExtra("content") ? getIntent().getStringExtra("content") : "";
		String agreeTitle   = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";

		((TextView)findViewById(AppResources.id.textTitle)     ).setText("약관 전문");
		TextView textTitle     = (TextView)findViewById(AppResources.id.textAgreeTitle);
		TextView textAgreeView = (TextView)findViewById(AppResources.id.textAgree);

		textTitle.setText(agreeTitle);
		// The content is HTML markup, so Html.fromHtml converts its tags into styled text before
		// display.
		textAgreeView.setText(Html.fromHtml(agreeContent));

		// Finishing returns to the previous activity in the back stack, normally the agreement
		// screen that launched this one.
		findViewById(AppResources.id.btnClose).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick ( View v ) {

					finish();
				}
		});
	}

}
