/*
 * Drives the settings screen: on creation it fills the user id, nickname, user icon and two
 * toggles from shared preferences. It then starts a chain of background tasks that fetches the
 * profile image URL, loads that image, and finally compares the installed version with the
 * server's latest. One click listener handles every button, and most entries are gated by two
 * flags: the global GlobalVariable.canPushBtnClick, which push registration and logout hold false,
 * and this activity's canDataLoad, which profile upload and logout hold false. Logout asks for
 * confirmation, calls the server, wipes local databases and stored credentials, then restarts at
 * LibropiaActivity. Push toggling confirms, saves the choice locally and, when a push token is
 * stored, registers it with the server.
 */
package eco.app.libropia.v2.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.member.LibropiaMemberInfoActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.settings.leave.LibropiaLeaveActivity;
import eco.app.libropia.v2.web.LibropiaWebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Map;

import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

/**
 * Settings activity whose screen state lives in the view fields below plus shared preferences;
 * every background task is an inner class so it can reach those fields and the activity's
 * resources directly.
 */
public class SettingsMainActivity extends CommonActivity {

	/**
	 * Profile image URL last reported by the server, set by UserInfoDataAsyncTask and by a
	 * successful upload or delete; showUserActionDialog reads it to decide whether to offer the
	 * delete button.
	 */
	private String userImageUrl = null;
	/**
	 * Absolute path of the temporary file that receives the cropped image; the crop result branch
	 * decodes it and then deletes the file.
	 */
	private String userImagePath = null;

	/**
	 * Selected state of this image view mirrors the stored in/out check preference ("Y" selected,
	 * "N" not).
	 */
	private ImageView btnInOutCheck = null;
	/**
	 * Selected state mirrors the push-use preference; a click flips it before the confirm dialog,
	 * and cancelling the dialog flips it back.
	 */
	private ImageView btnUsePush = null;
	private ImageView imageUserSex = null;

	/**
	 * Leave-membership entry, kept as a field so it can be set selected and given the shared click
	 * listener.
	 */
	private View btnLeave = null;

	/**
	 * False while a profile upload or logout is running; clicks that would start conflicting work
	 * return early while it is false. The two tasks set it back to true in onPostExecute.
	 */
	private boolean canDataLoad = true;

	/**
	 * Dispatches results by request code: member info refreshes the nickname, gallery pick hands
	 * the image URI on, crop decodes and uploads the stored file, and a successful leave closes
	 * this screen. Any other pair, including a leave result that is not RESULT_OK, goes to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked here, so the nickname is re-read from preferences even when
		// the info screen was backed out of.
		if(requestCode == GlobalVariable.LIBROPIA_USER_INFO_ACTIVITY) {
			// 정보 수정 후 닉네임 다시 갱신
			String nickName = LibropiaUtil.getSharedData(getApplicationContext(),getResources().getString(R.string.libropia_user_nickname));
			// An empty or whitespace nickname leaves the current label untouched rather than
			// blanking it.
			if(nickName != null && nickName.trim().length() != 0) {
				((TextView)findViewById(R.id.textUserNick)).setText(nickName);
			}
		} else if(requestCode == GlobalVariable.USER_GALLERY) {
			//event from image pick

			if (resultCode == RESULT_OK) {
				// The gallery returns the picked image as the intent's data URI; without RESULT_OK
				// the data intent is not read at all.
				Uri selectedImageUri = data.getData();
				if(selectedImageUri != null) {
					cropView(selectedImageUri);
				}
			}
		} else if(requestCode == GlobalVariable.USER_GALLERY_CROP) {
			// after cropping
			if( resultCode == RESULT_OK) {

				// image bitmap img obj
				if(userImagePath != null) {
					// First pass only reads the image bounds (no pixels) so the sample size can be
					// chosen before the real decode.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(userImagePath, options);

					// Only the width drives downsampling; the height is ignored.
					int imgWidth = options.outWidth;

					// Example: width 800 gives inSampleSize 2 (decoded width 400), width 2000
					// gives 4 (width 500). Widths up to 500, and exactly 1000, keep the default
					// sample size of 1 and decode at full size.
					if(500 < imgWidth && imgWidth < 1000) {
						options.inSampleSize = 2;
					} else if(1000 < imgWidth) {
						options.inSampleSize = 4;
					}

					// Second pass decodes pixels with the chosen sample size; the same options
					// object carries it over.
					options.inJustDecodeBounds = false;
					Bitmap image = BitmapFactory.decodeFile(userImagePath, options);

					// A null bitmap means the file could not be decoded, so the icon falls back to
					// the default instead of uploading.
					if(image != null){
						/*
						 * 서비스로 파일 업로드
						 */
						new UserProfileAsyncTask(image,null).execute();
					} else {
						// set default img
						imageUserSex.setImageResource(R.drawable.user_icon);
					}
				}

				// The temp file is removed whether or not decoding and upload started; the upload
				// task holds the bitmap in memory, not the file.
				if(userImagePath != null) {
					File file = new File(userImagePath);
					if(file.exists()) {
						file.delete();
					}
				}
			}
		} else if(requestCode == GlobalVariable.LIBROPIA_LEAVE_ACTIVITY && resultCode == RESULT_OK) {
			// 탈퇴 성공
			finish();
		} else {
			// Leave results without RESULT_OK also land here, since the leave branch above
			// requires both conditions.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the screen in order: window and inset setup, click wiring, toggle states from
	 * preferences, user id, icon and nickname, then the async load chain.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);

		// On API 30+ the window stops fitting system bars itself; the inset listener below
		// supplies the padding instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //OS 버전이 11이상 시스템 바 컨트롤
			getWindow().setDecorFitsSystemWindows(false);
		}

		// Light status bar icons on a white bar, with layout extended under the bars; without the
		// inset padding content would sit beneath them.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
		getWindow().setStatusBarColor(Color.WHITE);
		// Pads the root layout by the current system bar insets each time insets change and
		// returns them unconsumed so children still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
			Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(i.left, i.top, i.right, i.bottom);
			return insets;

		});

		((TextView)findViewById(R.id.textTitle)).setText("환  경  설  정");

		//Q&A
		findViewById(R.id.questionLayout).setOnClickListener(onClick);
		//이용안내
		findViewById(R.id.useGuideLayout).setOnClickListener(onClick);
		//알림
		findViewById(R.id.noticeLayout).setOnClickListener(onClick);
		//관리자
		findViewById(R.id.btnAdmin).setOnClickListener(onClick);
		//로그아웃
		findViewById(R.id.btnLogout).setOnClickListener(onClick);
		//사용자 정보수정
		findViewById(R.id.btnChangeInfo).setOnClickListener(onClick);
		findViewById(R.id.btnChangeInfo).setOnClickListener(onClick);

		//회원탈퇴
		btnLeave = findViewById(R.id.btnLeave);
		//유저 아이콘
		imageUserSex = (ImageView)findViewById(R.id.imageUserSex);
		btnInOutCheck = (ImageView)findViewById(R.id.btnInOutCheck);
		//푸시 설정
		btnUsePush = (ImageView)findViewById(R.id.btnUsePush);


		// Leave and the remaining image views share the same listener; dispatch happens on view id
		// inside onClick.
		btnLeave.setSelected(true);
		btnLeave.setOnClickListener(onClick);
		imageUserSex.setOnClickListener(onClick);
		btnInOutCheck.setOnClickListener(onClick);
		btnUsePush.setOnClickListener(onClick);

		//리브로피아 알림 사용 정보를 가져온다.
		String useInfo = LibropiaUtil.getSharedData(getApplicationContext(),getResources().getString(R.string.show_libropia_push_use));

		// Only "y" or "Y" counts as enabled; a missing or any other value shows the toggle off.
		if(useInfo != null && useInfo.equalsIgnoreCase("y")) {
			btnUsePush.setSelected(true);
		} else {
			btnUsePush.setSelected(false);
		}

		useInfo = LibropiaUtil.getSharedData(getApplicationContext(),getResources().getString(R.string.in_out_file_name));

		if(useInfo != null && useInfo.equalsIgnoreCase("y")) {
			btnInOutCheck.setSelected(true);
		} else {
			btnInOutCheck.setSelected(false);
		}

		// The user id is read URL-encoded and decoded just below for display.
		String userIdStr = LibropiaUtil.getUserId(getApplicationContext(),true, false);
		// finish() only schedules the close; the rest of onCreate still runs, including the data
		// load at the end.
		if(userIdStr == null || userIdStr.trim().length() == 0) {
			finish();
		} else {
			//urlencode 된것을 decode
			try {
				// If decoding throws, the message is logged and the still-encoded id is displayed.
				userIdStr = URLDecoder.decode(userIdStr, "utf-8");
			} catch (UnsupportedEncodingException e) {
				LibropiaLog.show(e.getMessage());
			}
			((TextView)findViewById(R.id.textUserId)).setText(userIdStr);
		}

		// "F" in any case selects the female icon; null or anything else uses the default icon
		// until the server image loads.
		String sex = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_sex));
		if(sex != null && sex.equalsIgnoreCase("F")) {
			imageUserSex.setImageResource(R.drawable.user_icon_w);
		} else {
			imageUserSex.setImageResource(R.drawable.user_icon);
		}

		String nickName = LibropiaUtil.getSharedData(getApplicationContext(),getResources().getString(R.string.libropia_user_nickname));
		if(nickName != null && nickName.trim().length() != 0) {
			((TextView)findViewById(R.id.textUserNick)).setText(nickName);
		}

		// Starts the load chain: this task fetches the image URL, then in its onPostExecute starts
		// the image loader and the version check.
		new UserInfoDataAsyncTask().execute();
	}

	/**
	 * Single listener for all buttons, dispatched by view id. Most branches first check
	 * GlobalVariable.canPushBtnClick (shows a wait message when false) and/or canDataLoad
	 * (silently ignores the click when false); which guards apply differs per branch.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The update button gets this listener only when LibropiaVersionAsyncTask decides an
			// update is needed.
			int id = v.getId();

			if(id == R.id.btnLogout) {
				// logout
				// 푸시 처리 중일 때 로그아웃 할 수 없음
				if(!GlobalVariable.canPushBtnClick) {
					// Push registration or logout is in progress; the click is refused with a
					// message.
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}

				//로그아웃 중. 데이터 로딩 중임
				if(!canDataLoad) {
					// Profile upload or logout is running, so the click is dropped without a
					// message.
					return;
				}

				// Logout itself runs only after the user confirms in the dialog.
				showLogoutMsg();
			} else if(id == R.id.btnChangeInfo) {

				// 푸시 처리 중일 때 처리 할 수 없음
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}

				//로그아웃 중. 데이터 로딩 중임
				if(!canDataLoad) {
					return;
				}


				//정보 수정
				Intent intent = new Intent(SettingsMainActivity.this, LibropiaMemberInfoActivity.class);
				// The request code routes the return to the nickname refresh in onActivityResult.
				startActivityForResult(intent, GlobalVariable.LIBROPIA_USER_INFO_ACTIVITY);
			} else if(id == R.id.questionLayout) {

				// 푸시 처리 중일 때 처리 할 수 없음
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}

				// URL is the web base plus the Q&A path with the (still encoded) user id as a
				// query parameter; this branch and the two after it check only the push flag, not
				// canDataLoad.
				StringBuffer questionBuffer = new StringBuffer();
				questionBuffer.append(getResources().getString(R.string.url_libropia_web_test))
						.append(getResources().getString(R.string.url_settings_qna))
						.append("?userId=").append(LibropiaUtil.getUserId(getApplicationContext(), true,false));

				Intent questionIntent = new Intent(SettingsMainActivity.this, LibropiaWebView.class);
				questionIntent.putExtra("webViewUrl", questionBuffer.toString());
				questionIntent.putExtra("title",getResources().getString(R.string.answer));
				// Q&A and notice pages pass the fixed library code "000000"; the guide and admin
				// pages pass none.
				questionIntent.putExtra("libCode","000000");
				startActivity(questionIntent);
			} else if(id == R.id.useGuideLayout) {

				// 푸시 처리 중일 때 처리 할 수 없음
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}

				// The usage guide URL carries no user id.
				StringBuffer useGuideBuffer = new StringBuffer();
				useGuideBuffer.append(getResources().getString(R.string.url_libropia_web_test))
						.append(getResources().getString(R.string.url_settings_useguide));

				Intent useGuideIntent = new Intent(SettingsMainActivity.this, LibropiaWebView.class);
				useGuideIntent.putExtra("webViewUrl", useGuideBuffer.toString());
				useGuideIntent.putExtra("title","이 용 안 내");
				startActivity(useGuideIntent);
			} else if(id == R.id.noticeLayout) {
				// 푸시 처리 중일 때 처리 할 수 없음
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}

				StringBuffer noticeBuffer = new StringBuffer();
				noticeBuffer.append(getResources().getString(R.string.url_libropia_web_test))
						.append(getResources().getString(R.string.url_settings_notice))
						.append("?userId=").append(LibropiaUtil.getUserId(getApplicationContext(), true,false));

				Intent noticeIntent = new Intent(SettingsMainActivity.this, LibropiaWebView.class);
				noticeIntent.putExtra("webViewUrl", noticeBuffer.toString());
				noticeIntent.putExtra("title","공 지 사 항");
				noticeIntent.putExtra("libCode","000000");
				startActivity(noticeIntent);
			} else if(id == R.id.btnAdmin) {
				// 푸시 처리 중일 때 처리 할 수 없음
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}

				//로그아웃 중. 데이터 로딩 중임
				if(!canDataLoad) {
					return;
				}

				StringBuffer adminBuffer = new StringBuffer();
				adminBuffer.append(getResources().getString(R.string.url_libropia_web_test))
						.append(getResources().getString(R.string.url_settings_admin))
						.append("?userId=").append(LibropiaUtil.getUserId(getApplicationContext(), true,false));

				Intent adminIntent = new Intent(SettingsMainActivity.this, LibropiaWebView.class);
				adminIntent.putExtra("webViewUrl", adminBuffer.toString());
				adminIntent.putExtra("title","관 리 자");
				startActivity(adminIntent);
			} else if(id == R.id.btnInOutCheck) {
				// The in/out toggle is purely local: it flips the view, stores "Y" or "N" and
				// shows the matching message, with no server call.
				if(!canDataLoad) {
					return;
				}

				// The stored value follows the new selected state: deselect writes "N", select
				// writes "Y".
				if(btnInOutCheck.isSelected()) {
					btnInOutCheck.setSelected(false);
					LibropiaUtil.setSharedData(getApplicationContext(), getString(R.string.in_out_file_name), "N");
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", getString(R.string.lib_in_out_check_msg_n), "확인");
				} else {
					btnInOutCheck.setSelected(true);
					LibropiaUtil.setSharedData(getApplicationContext(), getString(R.string.in_out_file_name), "Y");
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", getString(R.string.lib_in_out_check_msg_y), "확인");
				}

			} else if(id == R.id.btnUsePush) {
				// 푸쉬
				if(!canDataLoad) {
					return;
				}

				// 푸시 처리 중일 때 처리 할 수 없음
				if(!GlobalVariable.canPushBtnClick) {
					// Same wait message as the other push-guarded buttons.
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}

				// The global flag stays false until registGcm finds no token, GCMRegistAsyncTask
				// finishes or the dialog is cancelled. Until then every button guarded by canPushBtnClick only shows the
				// "processing" message.
				GlobalVariable.canPushBtnClick = false;

				// The toggle is flipped before the dialog; the num argument tells the dialog which
				// way: 0 means turning push off, 1 turning it on.
				if (btnUsePush.isSelected()) {
					btnUsePush.setSelected(false);
					showInfoPushMsgDialog("리브로피아 알림 설정을 해제 합니다.\n\n" +
							"반납예정일/연체자료/예약자료도착 알림 등을 받을 수 없습니다.", 0);
				} else {
					btnUsePush.setSelected(true);
					showInfoPushMsgDialog("리브로피아 알림을 사용함으로 설정합니다.\n\n" +
							"반납예정일/연체자료/예약자료도착 알림 등을 받을 수 있습니다.", 1);
				}

			} else if(id == R.id.imageUserSex) {
				// 프로필 아이콘 변경

				if(!canDataLoad) {
					return;
				}

				// Changing the profile image requires external storage to be mounted; otherwise a
				// message is shown and no dialog opens.
				boolean isUsb = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

				if(!isUsb){
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", getString(R.string.msg_usb_mount), "확인");
					return;
				}

				// The dialog offers pick, optional delete and cancel.
				showUserActionDialog();

			} else if(id == R.id.btnGoMarket) {
				// Opens the store page for this app's own package name.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getBaseContext().getPackageName()));
				startActivity(intent);

			} else if(id == R.id.btnLeave) {
				// The request code lets onActivityResult close this screen after a successful
				// leave.
				Intent intent = new Intent(SettingsMainActivity.this, LibropiaLeaveActivity.class);
				startActivityForResult(intent, GlobalVariable.LIBROPIA_LEAVE_ACTIVITY);
			}
		}
	};

	/**
	 * Uploads a new profile image (bitmap, null action) or deletes the current one (action "del")
	 * through the same server service, blocking other actions via canDataLoad while it runs.
	 */
	private class UserProfileAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		private Bitmap userImage = null;
		private String action = null;

		/**
		 * Non-cancelable spinner shown for the whole upload.
		 */
		private ProgressDialog progressDialog = null;

		/**
		 * Callers pass either a bitmap with a null action, or a null bitmap with "del".
		 */
		public UserProfileAsyncTask(Bitmap image, String action) {
			userImage = image;
			this.action = action;
		}

		/**
		 * Returns the server result, or null when there is no bitmap to send.
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			LibropiaDataVO vo = null;

			// Delete sends the same service with an empty image string.
			if(action != null && action.equals("del")) {
				vo = LibropiaData.getUserProfileUpdateResult(getResources().getString(R.string.url_libropia_web1), "MB_04_01_07_SERVICE", "", LibropiaUtil.getUserId(getApplicationContext(), false, true), "Y" ,getResources().getString(R.string.device_type));
			} else {

				if(userImage == null) {
					return null;
				}

				// The upload is scaled to half width and height, e.g. 600x400 becomes 300x200,
				// before encoding.
				Bitmap bitmap = Bitmap.createScaledBitmap(userImage,
						userImage.getWidth()/2, userImage.getHeight()/2, true);

				// PNG is lossless, so the quality argument 100 has no effect on the bytes.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
				byte[] byteArray = bytes.toByteArray();

				if(byteArray != null) {
					// Flag 0 is Base64.DEFAULT, whose output contains line breaks; the encoded
					// string is passed as the image parameter.
					String encImage = Base64.encodeToString(byteArray,0);
					vo = LibropiaData.getUserProfileUpdateResult(getResources().getString(R.string.url_libropia_web1), "MB_04_01_07_SERVICE", encImage, LibropiaUtil.getUserId(getApplicationContext(), false, true), "Y" ,getResources().getString(R.string.device_type));
				} else {
					return null;
				}
			}

			return vo;
		}

		/**
		 * Runs on the UI thread before the upload and clears canDataLoad so other actions wait.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset to true in onPostExecute.
			canDataLoad = false;
			progressDialog = new ProgressDialog(SettingsMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("프로필 수정 중입니다.");
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		/**
		 * Dismisses the spinner, re-enables actions, then reports network failure, success, or the
		 * server's error message.
		 */
		@Override
		protected void onPostExecute(LibropiaDataVO result) {

			if(progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// Re-enabled before the result checks, so any outcome unblocks the screen.
			canDataLoad = true;

			// Null (nothing sent) and network failure both show the generic communication message.
			if(result == null || !result.isNextwrokSuccess()) {
				LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			} else {
				// Only resultCode "Y" (exact case) counts as success.
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "프로필 이미지가 수정 되었습니다.", "확인");

					// The displayed image and userImageUrl change only when the server returns
					// content; success without content just shows the message.
					if(result.getContent() != null) {
						String imgUrl = (String)result.getContent();
						if(action != null && action.equals("del")) {
							imageUserSex.setImageResource(R.drawable.user_icon);
						} else {
							imageUserSex.setImageBitmap(userImage);
						}
						// Storing the new URL updates whether the delete option appears next time.
						userImageUrl = imgUrl;
					}

				} else {
					String msg = "오류입니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						msg = result.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", msg, "확인");
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Fetches the user's profile image URL from the server, then starts image loading and the
	 * version check.
	 */
	private class UserInfoDataAsyncTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog = null;

		/**
		 * Returns the content string of the reply, or null when the call or its content is
		 * missing.
		 */
		@Override
		protected String doInBackground(String... params) {

			// Query parameters are appended directly onto the web base string, which must already
			// end where "serviceName=" can follow.
			StringBuffer buffer = new StringBuffer();
			buffer.append(getResources().getString(R.string.url_libropia_web))
			.append("serviceName=MB_04_01_08_SERVICE")
					.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(),true, true))
					.append("&encryptFromId=Y")
					.append("&deviceType=" + getResources().getString(R.string.device_type));

			// The VO content is taken as the image URL string.
			LibropiaDataVO vo = LibropiaData.getUserInfoData(buffer.toString());
			if(vo == null || vo.getContent() == null) {
				return null;
			}

			return (String)vo.getContent();
		}

		/**
		 * Spinner with default cancelability; it does not touch canDataLoad.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Unlike the other tasks' spinners, this one is not set non-cancelable.
			progressDialog = new ProgressDialog(SettingsMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로딩 중입니다.");

			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		/**
		 * Stores the URL, dismisses the spinner, shows either the default icon or starts the image
		 * load, then always starts the version check.
		 */
		@Override
		protected void onPostExecute(String result) {

			// Null or empty is stored as is; showUserActionDialog then hides the delete option.
			userImageUrl = result;

			if(progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// No URL means no image download; the default icon stands.
			if(result == null || result.length() == 0) {
				imageUserSex.setImageResource(R.drawable.user_icon);
			} else {
				// image loading
				new UserImageAsyncTask().execute(result);

			}

			//get version info
			new LibropiaVersionAsyncTask().execute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Downloads one image by URL and shows it in the user icon, falling back to the default icon
	 * on any failure.
	 */
	private class UserImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Returns the decoded bitmap, or null on a wrong argument count, null URL, IOException or
		 * undecodable data.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			// Exactly one URL is expected.
			if(params.length != 1) {
				return null;
			}

			String urlStr = params[0];
			if(urlStr == null) {
				return null;
			}

			URL url;
			URLConnection conn;
			InputStream input;
			BufferedInputStream bufferedInputStream;

			// A malformed URL surfaces as an IOException and is caught below with the rest.
			try {
				url = new URL(urlStr);
				conn = url.openConnection();
				conn.connect();
				input = conn.getInputStream();
				bufferedInputStream = new BufferedInputStream(input);
				// decodeStream returns null for data it cannot decode, which onPostExecute treats
				// like a failure.
				Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
				bufferedInputStream.close();
				input.close();

				return bitmap;
			} catch (IOException e) {
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Any null result, whatever its cause, shows the default icon.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null) {
				imageUserSex.setImageBitmap(result);
			} else {
				imageUserSex.setImageResource(R.drawable.user_icon);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}


	/**
	 * Fetches the latest published version, shows installed and latest versions, and reveals the
	 * update button only when the installed version is lower.
	 */
	private class LibropiaVersionAsyncTask extends AsyncTask<String, Integer, String> {

		/**
		 * Returns the server's latest version string, or null when the reply or its content is
		 * missing.
		 */
		@Override
		protected String doInBackground(String... params) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(getResources().getString(R.string.url_libropia_web))
			.append("serviceName=MB_23_02_01_SERVICE")
			.append("&deviceType=" + getResources().getString(R.string.device_type));

			// Content is taken as a dotted version string such as "2.3.1".
			LibropiaDataVO vo = LibropiaData.getLibropiaVersion(buffer.toString());
			if(vo == null || vo.getContent() == null) {
				return null;
			}

			return (String)vo.getContent();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Shows the installed versionName, then compares it part by part with the server version.
		 */
		@Override
		protected void onPostExecute(String result) {
			String appVersion = null;

			try {
				// Reads this app's own versionName; lookup failure leaves it null and skips the
				// label.
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				appVersion = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				LibropiaLog.show(e.getMessage());
			}

			if(appVersion != null && appVersion.trim().length() != 0) {
				((TextView)findViewById(R.id.textAppVersion)).setText("현재 버전 : " + appVersion);
			}

			// Without a server version the latest label and update button keep their layout state.
			if(result == null || result.trim().length() == 0) {
				return;
			}

			((TextView)findViewById(R.id.textLatestVersion)).setText("최신 버전 : " + result);

			// Stays false if all three parts are equal.
			boolean needToUpdate = false;

			// Compare
			int[] appVersionArray = getVersionArray(appVersion);
			int[] dbVersionArray = getVersionArray(result);

			// Compares major, minor, patch in order and stops at the first difference. Example:
			// installed 2.1.5 vs latest 2.2.0: major equal, minor 1 < 2, so update. Installed
			// 2.3.0 vs 2.2.9: minor 3 > 2, so no update despite the higher patch.
			for(int i=0;i<3;i++) {
				if(appVersionArray[i] < dbVersionArray[i]) {
					needToUpdate = true;
					break;
				} else {
					if(appVersionArray[i] == dbVersionArray[i]) {
						continue;
					} else {
						needToUpdate = false;
						break;
					}
				}
			}

			// The listener is attached only when the button becomes visible.
			Button btnUpdate = (Button)findViewById(R.id.btnGoMarket);

			// GONE removes the button from layout instead of just hiding it.
			if(needToUpdate) {
				btnUpdate.setOnClickListener(onClick);
				btnUpdate.setVisibility(View.VISIBLE);
			} else {
				btnUpdate.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Splits a version into three integers at its first two dots. Example: "2.10.3" gives
	 * [2,10,3]; "2.1." gives [2,1,0] because an empty part counts as 0. The string needs at least
	 * two dots, and each part must be a plain integer.
	 */
	private int[] getVersionArray(String version) {
		int[] result = new int[3];
		// Searches for the second dot after the first.
		int firstIndex = version.indexOf(".");
		int lastIndex = version.indexOf(".", firstIndex + 1);

		// first is before the first dot, mid between the dots, last everything after the second
		// dot.
		String first = version.substring(0, firstIndex);
		String mid = version.substring(firstIndex + 1, lastIndex);
		String last = version.substring(lastIndex + 1);

		// Whitespace-only parts count as 0; non-empty parts are parsed without trimming.
		if(first == null || first.trim().length() == 0) {
			result[0] = 0;
		} else {
			result[0] = Integer.parseInt(first);
		}

		if(mid == null || mid.trim().length() == 0) {
			result[1] = 0;
		} else {
			result[1] = Integer.parseInt(mid);
		}

		if(last == null || last.trim().length() == 0) {
			result[2] = 0;
		} else {
			result[2] = Integer.parseInt(last);
		}

		return result;
	}

	/**
	 * 로그아웃 관련
	 * */
	private class LogoutAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		/**
		 * Non-cancelable spinner shown during the logout request.
		 */
		private ProgressDialog progressDialog = null;

		/**
		 * Sends the logout request with user id and device number and returns the parsed reply.
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			// The device number identifies this device to the server so only it is logged out.
			StringBuffer buffer = new StringBuffer();
			buffer.append(getResources().getString(R.string.url_libropia_web))
			.append("serviceName=MB_04_01_04_SERVICE")
					.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true))
					.append("&encryptFromId=Y")
					.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext()))
					.append("&deviceType=" + getResources().getString(R.string.device_type));

			// The raw VO goes to onPostExecute, which handles null and failure.
			LibropiaDataVO vo = LibropiaData.getSimpleJsonResult(buffer.toString());

			return vo;
		}

		/**
		 * Blocks both the global push flag and canDataLoad for the whole request.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//로그아웃 중 푸시, btn click 막음
			GlobalVariable.canPushBtnClick = false;
			// Both flags are restored in onPostExecute before the result is checked.
			canDataLoad = false;
			progressDialog = new ProgressDialog(SettingsMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로그아웃 중입니다.");
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		/**
		 * On success clears all local user data in a fixed order before the final dialog; on
		 * failure only shows a message and leaves data intact.
		 */
		@Override
		protected void onPostExecute(LibropiaDataVO vo) {

			// The spinner is dismissed only when the task was not cancelled.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// Restored before any branch so a failed logout leaves the screen usable.
			canDataLoad = true;
			GlobalVariable.canPushBtnClick = true;

			// Null or network failure shows the communication message; a reply whose code is not
			// "Y" shows the server's message or a generic error.
			if(vo == null || !vo.isNextwrokSuccess()) {

				LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			} else if(vo.getResultCode() == null || !vo.getResultCode().equals("Y")) {
				String showMsg = "오류입니다.";
				if(vo != null && vo.getResultMsg() != null && vo.getResultMsg().length() != 0) {
					showMsg = vo.getResultMsg();
				}
				LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", showMsg, "확인");
			} else {
				//DB, 프리퍼런스 초기화
				/*
				 대출 자료 정보 삭제
				 대출 카드 삭제
				 eBook 목록삭제
				 컨텐츠 정보 삭제
				 ID PW 삭제
				 유저 이름, 성별, 푸쉬 설정값 삭제, 스마트 로그인 일련번호 키 삭제
				 */
				//대출자료 리스트, 대출카드 리스트, eBook목록 삭제
				new LibManageListDBHelper(getApplicationContext()).removeAllData();
				// Library card rows are removed together with the loan list above.
				new LibCardListDBHelper(getApplicationContext()).deleteAllLibCard();

				// The ebook helper needs an explicit open and close around the delete; the epub
				// module helper is called directly.
				EBookDBHelper dbHelper = new EBookDBHelper(getApplicationContext());
				DatabaseHelper dbTestHelper = new DatabaseHelper(getApplicationContext());
				// Open must come before delAllEbook and close after it.
				dbHelper.openDataBase();
				dbHelper.delAllEbook();
				dbHelper.closeDataBase();
				//컨텐츠 삭제
				dbTestHelper.clearBook();
				//ID PW 삭제
				LibropiaUtil.setUserId(getApplicationContext(),"");
				// Empty strings are written for id and password.
				LibropiaUtil.setUserPw(getApplicationContext(),"");

				// Nickname, sex and push-use preferences are reset to empty strings.
				LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname), "");
				LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_sex), "");
				LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use), "");
				// Smart-login keys live in a separate preferences file and are removed by key
				// match.
				smartNoDelete();
				// The dialog's button restarts at LibropiaActivity and finishes this screen.
				showMsgWindowFinish(SettingsMainActivity.this, "알림", "로그아웃 되었습니다.", "확인");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}


	//로그아웃 할 때 스마트 로그인 일련번호를 삭제하려고 만든 메소드
	private void smartNoDelete() {
		// Works on the "eco.app.libropia" preferences file directly rather than through
		// LibropiaUtil.
		SharedPreferences sf = getSharedPreferences("eco.app.libropia", MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		// getAll() returns a snapshot map, so removing keys through the editor while iterating it
		// is allowed.
		Map<String, ?> allKey = sf.getAll();

		// Any key containing this resource string as a substring is removed, so several numbered
		// entries can go at once.
		String smartLoginNo =  getResources().getString(R.string.libropia_smart_login_no);

		// Removals are queued on one editor and written once by apply().
		for(Map.Entry<String, ?> entry: allKey.entrySet()) {
			if(entry.getKey().contains(smartLoginNo)) {
				editor.remove(entry.getKey());
			}
		}

		// apply() writes asynchronously; the in-memory preferences change immediately.
		editor.apply();
	}

	/**
	 * Shows a non-cancelable message whose only button opens LibropiaActivity and finishes the
	 * given activity; a BadTokenException from a closed window is logged and nothing is shown.
	 */
	private void showMsgWindowFinish(final Activity activity, String title, String msg, String btnMsg) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(msg);
			// Non-cancelable so back or an outside tap cannot skip the restart.
			builder.setCancelable(false);
			builder.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Starts the entry activity before finishing the caller.
					Intent intent = new Intent(activity, LibropiaActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			});
			builder.create();
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	/**
	 * Confirmation dialog; only the positive button starts LogoutAsyncTask, cancel just closes it.
	 */
	private void showLogoutMsg() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");
			builder.setMessage("로그아웃 하시겠습니까?");
			// The dialog is dismissed before the task starts, so the spinner shows without the
			// dialog behind it.
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Flags are locked in the task's onPreExecute, not here.
					new LogoutAsyncTask().execute();
				}
			});

			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create();
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	private File createImageFile() {
		File folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/libropia/temp");
		if(!folder.exists()) {
			folder.mkdirs();
		}

		File image = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/libropia/temp" ,
				"tempUserImage.png");

		try {
			if(image.exists()) {
				image.delete();
			}

			image.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		userImagePath = image.getAbsolutePath();

		return image;
	}

	private void cropView(Uri image) {
	}

	private void crop(Uri image) {
		userImagePath = getImageTempStoredPath();

		if(userImagePath == null) {
			LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "이미지를 찾을 수 없습니다.", "확인");
			return;
		}

		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(image, "image/*");
		cropIntent.putExtra("outputX", 300);
		cropIntent.putExtra("outputY", 300);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("noFaceDetection", true);
		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(userImagePath)));
		startActivityForResult(cropIntent, GlobalVariable.USER_GALLERY_CROP);
	}

	private void saveCropImage(Bitmap cropImage, String path) {
		File file = new File(path);

		try{
			file.createNewFile();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			cropImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * 프로필 바꾸기
	 * */
	private void showUserActionDialog() {
		try {
			// Builds the profile-image dialog; the delete button is added only for a non-default
			// server image.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("프로필 이미지 편집");

			alert.setPositiveButton("이미지선택", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The picked image comes back to onActivityResult under USER_GALLERY.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType( android.provider.MediaStore.Images.Media.CONTENT_TYPE);
					startActivityForResult(intent, GlobalVariable.USER_GALLERY);
				}
			});

			// Delete is offered only when a URL is known and does not contain the literal
			// "default$.png"; a null URL hides it.
			if(userImageUrl != null && !userImageUrl.contains("default$.png")) {
				alert.setNeutralButton("삭제", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new UserProfileAsyncTask(null, "del").execute();
					}
				});
			}

			alert.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alert.create();
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	private String getImageTempStoredPath() {
		try{
			File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/libropia/temp");
			if(!fileDir.exists()) {
				fileDir.mkdirs();
			}

			File image = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/libropia/temp" ,
					"tempUserImage.png");

			if(image.exists()) {
				image.delete();
				image.createNewFile();
			} else {
				image.createNewFile();
			}

			return image.getAbsolutePath();
		} catch (IOException ioException) {
			return null;
		}
	}

	/**
	 * 리브로피아 push 사용 메세지 Dialog
	 */
	private void showInfoPushMsgDialog(String msg , final int num) {

		// Confirms a push toggle that onClick has already applied to the view; num 0 means turn
		// off, anything else turn on.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("알림");
		builder.setMessage(msg);
		// Confirm saves and registers; the global push flag stays false until registGcm or its
		// task releases it.
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// num 0 stores "N", any other value "Y".
				if (num == 0) {
					registGcm("N");
				} else {
					registGcm("Y");
				}
				dialog.dismiss();
			}
		});
		// Cancelling (back or outside tap) undoes the toggle and releases the flag; dismissing via
		// the button does not call this listener.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Restores the previous state: turning off (num 0) had deselected the view, so it
				// is selected again, and vice versa.
				btnUsePush.setSelected(num == 0);
				GlobalVariable.canPushBtnClick = true;
			}
		});

		builder.create();
		builder.show();
	}

	/**
	 * Push 사용 설정 값을 저장하고, 푸시 토큰이 있으면 서버에 등록시키는 메소드
	 */
	private void registGcm(String num) {
		// The local preference is written first, so the choice is kept even when no token exists
		// to send.
		LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use), num);

		// The push token is read from the "pushToken" preference key.
		String pushSerial = LibropiaUtil.getSharedData(this, "pushToken");
		// Without a token nothing is sent, so the flag is released here instead of by the task.
		if(pushSerial == null || pushSerial.trim().equals("")) {
			GlobalVariable.canPushBtnClick = true;
			return;
		}

		// The task re-enables the flag in onPostExecute.
		new GCMRegistAsyncTask().execute(pushSerial);
	}

	/**
	 * 서버에 Push setting 정보를 등록시키는 클래스
	 */
	protected class GCMRegistAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Token passed to execute, kept for building the request.
		 */
		private String serial = null;
		private ProgressDialog progressDialog = null;

		/**
		 * Sends token, push-use value, device number and type; returns the reply or null for a
		 * wrong argument count or blank token.
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			// Exactly one token is expected.
			if(params.length != 1) {
				GlobalVariable.canPushBtnClick = true;
				return null;
			}

			// Taken from the single argument passed by registGcm.
			serial = params[0];

			if(serial == null || serial.trim().length() == 0) {
				return null;
			}

			// 보낼 정보
			// 1. 시리얼 정보
			// 2. 푸쉬 사용 여부
			// 3. deviceNumber
			// 4. deviceType

			String pushUseStr = LibropiaUtil.getSharedData(getApplicationContext(),getResources().getString(R.string.show_libropia_push_use));
			// A blank stored setting is normalised to "N" and saved before sending.
			if(pushUseStr == null || pushUseStr.trim().length() == 0){
				LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use), "N");
				pushUseStr = "N";
			}

			// Same base URL pattern as the other service calls, with the push-use value taken from
			// preferences.
			StringBuffer buffer = new StringBuffer();
			buffer.append(getResources().getString(R.string.url_libropia_web))
			.append("serviceName=MB_04_01_03_SERVICE")
			.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true))
			.append("&encryptFromId=Y")
			.append("&pushSerialNo=" + serial)
			.append("&isPushUseYn=" + pushUseStr)
			.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext()))
			.append("&deviceType=" + getResources().getString(R.string.device_type));

			// Returns the parsed reply, or null, to onPostExecute.
			return LibropiaData.getSimpleJsonResult(buffer.toString());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Non-cancelable spinner during registration.
			progressDialog = new ProgressDialog(SettingsMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("푸시 설정 저장 중입니다.");
			// Non-cancelable so the flag cannot stay held while the spinner is gone.
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(LibropiaDataVO vo) {

			// Dismisses only when the task was not cancelled.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// Every completion releases the global flag, whatever the outcome.
			GlobalVariable.canPushBtnClick = true;

			// Success needs a network-success reply whose trimmed code equals "Y" in any case;
			// otherwise a retry message is shown, and the local preference and toggle keep the new
			// value.
			if(vo == null || !vo.isNextwrokSuccess() || vo.getResultCode() == null ||
					!vo.getResultCode().trim().equalsIgnoreCase("Y")) {
				LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "푸시 설정이 완료되지 않았습니다. 잠시후 다시 시도하시기 바랍니다.", "확인");
			} else {
				LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "푸시 설정이 완료되었습니다.", "확인");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
