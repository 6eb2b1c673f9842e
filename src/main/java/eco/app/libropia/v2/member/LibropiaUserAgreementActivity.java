/*
 * Shows a terms-agreement screen. On creation it starts a background request for the three
 * agreement texts, fills the screen with them, and then lets the user tick service, privacy and
 * location checkmarks. One shared click listener handles the checkmarks, the detail buttons that
 * open each full text in LibropiaUserAgreementDetailActivity, declining, and agreeing. Agreeing
 * with all three ticked opens LibropiaMemberRegistActivity and closes this screen. Every handler
 * reads two pieces of state: the loaded userAgree value and the selected state of the checkmark
 * views.
 */
package eco.app.libropia.v2.member;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.member.model.LibropiaUserAgreeVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class LibropiaUserAgreementActivity extends AppCompatActivity {

	/**
	 * Set only by onPostExecute after a successful load. While it is null, the detail buttons do
	 * nothing and setWindowData returns early.
	 */
	private LibropiaUserAgreeVO			userAgree		= null;
	private TextView					textPrivate 	= null;
	private TextView					textService 	= null;
	private TextView					textLocation 	= null;

	/**
	 * Its selected state is inverted: selected means not all three checkmarks are ticked, and in
	 * that state it has no click listener attached.
	 */
	private Button						btnAgree = null;

	/**
	 * Each checkmark keeps its ticked state as the View's selected flag, toggled in onClick.
	 */
	private ImageView					imageCheckService	= null;
	private ImageView					imageCheckPrivate	= null;
	private ImageView					imageCheckLocation	= null;

	/**
	 * False from onPreExecute until onPostExecute runs, then true whether or not the load
	 * succeeded.
	 */
	private boolean						canBtnClick		= false;

	/**
	 * Serves every clickable view on the screen, including btnAgree once all three checkmarks are
	 * ticked, and dispatches on the view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener () {

			@Override
			public void onClick ( View v ) {

				if ( v.getId() == AppResources.id.imageCheckService ) {

					// Unticking any checkmark always disables agree by selecting it and removing
					// its listener.
					if ( imageCheckService.isSelected() ) {

						imageCheckService.setSelected(false);
						btnAgree.setSelected(true);
						btnAgree.setOnClickListener(null);
					} else {

						imageCheckService.setSelected(true);

						// Ticking enables agree only if the other two are already ticked. For
						// example, ticking service while privacy is ticked and location is not
						// leaves agree selected with no listener.
						if ( imageCheckPrivate.isSelected() && imageCheckLocation.isSelected() ) {

							btnAgree.setSelected(false);
							btnAgree.setOnClickListener(onClick);
						} else {

							btnAgree.setSelected(true);
							btnAgree.setOnClickListener(null);
						}
					}
				} else if ( v.getId() == AppResources.id.imageCheckPrivate ) {

					if ( imageCheckPrivate.isSelected() ) {

						imageCheckPrivate.setSelected(false);
						btnAgree.setSelected(true);
						btnAgree.setOnClickListener(null);
					} else {

						imageCheckPrivate.setSelected(true);

						if ( imageCheckService.isSelected() && imageCheckLocation.isSelected() ) {

							btnAgree.setSelected(false);
							btnAgree.setOnClickListener(onClick);
						} else {

							btnAgree.setSelected(true);
							btnAgree.setOnClickListener(null);
						}
					}
				} else if ( v.getId() == AppResources.id.imageCheckLocation ) {

					if ( imageCheckLocation.isSelected() ) {

						imageCheckLocation.setSelected(false);
						btnAgree.setSelected(true);
						btnAgree.setOnClickListener(null);
					} else {

						imageCheckLocation.setSelected(true);

						if ( imageCheckService.isSelected() && imageCheckPrivate.isSelected() ) {

							btnAgree.setSelected(false);
							btnAgree.setOnClickListener(onClick);
						} else {

							btnAgree.setSelected(true);
							btnAgree.setOnClickListener(null);
						}
					}
				} else if ( v.getId() == AppResources.id.btnNotAgree ) {

					finish();
				} else if ( v.getId() == AppResources.id.btnServiceDetail ) {

					// Opens nothing until the data has loaded and this text is non-blank. The
					// other two detail buttons use the same guard.
					if ( userAgree == null ) return ;
					if ( userAgree.getServiceUseAgreement() == null || userAgree.getServiceUseAgreement().trim().length() == 0 ) return ;

					Intent intent = new Intent(LibropiaUserAgreementActivity.this, LibropiaUserAgreementDetailActivity.class);
					// The detail screen reads the "content" and "title" extras and renders content
					// as HTML.
					intent.putExtra("content", userAgree.getServiceUseAgreement());
					intent.putExtra("title",   "서비스 이용약관");

					startActivity(intent);
				} else if ( v.getId() == AppResources.id.btnPrivateDetail ) {

					if ( userAgree == null ) return ;
					if ( userAgree.getPrivateInfoPolicy() == null || userAgree.getPrivateInfoPolicy().trim().length() == 0 ) return ;

					Intent intent = new Intent(LibropiaUserAgreementActivity.this, LibropiaUserAgreementDetailActivity.class);
					intent.putExtra("content", userAgree.getPrivateInfoPolicy());
					intent.putExtra("title",   "개인정보 수집 및 이용 안내");

					startActivity(intent);
				} else if ( v.getId() == AppResources.id.btnLocationDetail ) {

					if ( userAgree == null ) return ;
					if ( userAgree.getLocationInfoPolicy() == null || userAgree.getLocationInfoPolicy().trim().length() == 0 ) return ;

					Intent intent = new Intent(LibropiaUserAgreementActivity.this, LibropiaUserAgreementDetailActivity.class);
					intent.putExtra("content", userAgree.getLocationInfoPolicy());
					intent.putExtra("title",   "위치정보 수집 및 이용 안내");

					startActivity(intent);
				} else if ( v.getId() == AppResources.id.btnAgree ) {

					// Ignored until the request finishes. The checks below then report the first
					// missing consent, in service, privacy, location order.
					if ( !canBtnClick ) return ;
					if ( !imageCheckService.isSelected() ) {

						LibropiaUtil.showMsgWindow(LibropiaUserAgreementActivity.this, "알림", "서비스 이용약관에 동의 하시기 바랍니다.", "확인");
						return ;
					} else if ( !imageCheckPrivate.isSelected() ) {

						LibropiaUtil.showMsgWindow(LibropiaUserAgreementActivity.this, "알림", "개인정보 수집 및 이용 안내에 동의 하시기 바랍니다.", "확인");
						return ;
					} else if ( !imageCheckLocation.isSelected() ) {

						LibropiaUtil.showMsgWindow(LibropiaUserAgreementActivity.this, "알림", "위치정보 수집 및 이용 안내에 동의 하시기 바랍니다.", "확인");
						return ;
					}

					// Finishing after starting registration removes this screen from the back
					// stack, so back does not return to it.
					Intent intent = new Intent(LibropiaUserAgreementActivity.this, LibropiaMemberRegistActivity.class);
					startActivity(intent);

					finish();
				}
			}
	};

	/**
	 * Fetches the agreement texts off the main thread; the pre and post callbacks toggle the
	 * progress layout and canBtnClick on the main thread.
	 */
	private class UserAgreeAsyncTask extends AsyncTask < String, Integer, LibropiaDataVO > {

		@Override
		protected LibropiaDataVO doInBackground ( String...arg0 ) {

			// The request URL is the url_libropia_web resource followed by
			// serviceName=MB_04_02_01_SERVICE, the user id from LibropiaUtil.getUserId and
			// encryptFromId=Y, each prefixed with "&".
			return LibropiaData.getUserAgreementData(new StringBuffer()
					.append(getResources().getString(AppResources.string.url_libropia_web))
					.append("&serviceName").append("=").append("MB_04_02_01_SERVICE")
					.append("&userId").append("=").append(LibropiaUtil.getUserId(getApplicationContext(), true, true))
					.append("&encryptFromId").append("=").append("Y")
					.toString()
			);
		}

		@Override
		protected void onProgressUpdate ( Integer...values ) {

		}

		@Override
		protected void onPostExecute ( LibropiaDataVO result ) {

			// Progress is hidden on both outcomes.
			findViewById(AppResources.id.layoutProgress).setVisibility(View.GONE);
			canBtnClick = true;

			// On failure the content layout is hidden and a communication message is shown.
			// setWindowData is not called, so the checkmarks never get listeners and the user can
			// only decline.
			if ( result == null || result.getContent() == null ) {

				findViewById(AppResources.id.layoutContent).setVisibility(View.GONE);
				findViewById(AppResources.id.textNoData)  .setVisibility(View.VISIBLE);

				((TextView)findViewById(AppResources.id.textNoData)).setText(getResources().getString(AppResources.string.msg_can_not_communication));
			} else {

				// The notice is shown before the texts are filled in.
				LibropiaUtil.showMsgWindow(LibropiaUserAgreementActivity.this, "알림", getResources().getString(AppResources.string.msg_libropia_regist), "확인");
				// The cast assumes the content of a successful result is a LibropiaUserAgreeVO.
				userAgree = (LibropiaUserAgreeVO) result.getContent();

				setWindowData();
			}
		}

		@Override
		protected void onCancelled () {

			super.onCancelled();
		}

		@Override
		protected void onPreExecute () {

			super.onPreExecute();

			// Blocks the agree button while the request is in flight.
			canBtnClick = false;
			findViewById(AppResources.id.layoutProgress).setVisibility(View.VISIBLE);
		}
	}

	private void setWindowData () {

		if ( userAgree == null ) return ;

		// The checkmarks become clickable only here, so no consent can be ticked before a
		// successful load.
		imageCheckService .setOnClickListener(onClick);
		imageCheckPrivate .setOnClickListener(onClick);
		imageCheckLocation.setOnClickListener(onClick);

		// A null or blank text leaves that TextView with whatever the layout provides.
		if ( userAgree.getServiceUseAgreement() != null && userAgree.getServiceUseAgreement().trim().length() != 0 ) {

			textService.setText(Html.fromHtml(userAgree.getServiceUseAgreement()));
		}

		if ( userAgree.getPrivateInfoPolicy() != null && userAgree.getPrivateInfoPolicy().trim().length() != 0 ) {

			textPrivate.setText(Html.fromHtml(userAgree.getPrivateInfoPolicy()));
		}

		if ( userAgree.getLocationInfoPolicy() != null && userAgree.getLocationInfoPolicy().trim().length() != 0 ) {

			textLocation.setText(Html.fromHtml(userAgree.getLocationInfoPolicy()));
		}
	}

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {

		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.libropia_user_agree);

		// edge-to-edge 지원
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Lets the layout draw behind the system bars on API 30 and later; the inset listener
			// below restores the spacing.
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(
		                                                     View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		                                                     | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		);
		getWindow().setStatusBarColor(Color.WHITE);
		// Pads the root layout by the system bar insets so content is not hidden under the status
		// or navigation bar.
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

		((TextView)findViewById(AppResources.id.textTitle)).setText("약관 동의");
		// With close hidden, the screen is left via "not agree", agreeing, or back.
		findViewById(AppResources.id.btnClose).setVisibility(View.INVISIBLE);
		findViewById(AppResources.id.btnNotAgree)     .setOnClickListener(onClick);
		findViewById(AppResources.id.btnServiceDetail).setOnClickListener(onClick);
		findViewById(AppResources.id.btnPrivateDetail).setOnClickListener(onClick);
		findViewById(AppResources.id.btnLocationDetail).setOnClickListener(onClick);

		textPrivate  = (TextView)findViewById(AppResources.id.textPrivate);
		textService  = (TextView)findViewById(AppResources.id.textService);
		textLocation = (TextView)findViewById(AppResources.id.textLocation);
		btnAgree     = (Button)findViewById(AppResources.id.btnAgree);
		imageCheckService  = (ImageView)findViewById(AppResources.id.imageCheckService);
		imageCheckPrivate  = (ImageView)findViewById(AppResources.id.imageCheckPrivate);
		imageCheckLocation = (ImageView)findViewById(AppResources.id.imageCheckLocation);

		// Agree starts disabled: selected, with no listener attached.
		btnAgree.setSelected(true);

		// Started after all view fields are assigned, because onPostExecute and setWindowData use
		// them.
		new UserAgreeAsyncTask().execute();
	}
}
