/*
 * Full-screen mobile member card showing the user's name, library user number, QR code and barcode
 * for the library used last. onCreate raises the window brightness when the app may write system
 * settings, then starts LibCardAsyncTask if a libUserNo extra was given. The task loads the saved
 * card from the local database, refreshes it from the web service when the user has agreed, falls
 * back to the card-list database when the request fails or is refused, and hands the result to
 * setLibCard on the UI thread. Tapping the card closes the screen, and onDestroy sets the window
 * brightness back.
 */
package eco.app.libropia.v2.lib;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LibMainMemberCardActivity extends AppCompatActivity {
	private LibManageListDBHelper manageListHelper = null;
	private LibCardListDBHelper cardListHelper = null;
	private View layoutProgress = null;
	private String libUserNo = null;
	/**
	 * System brightness read in mobileBrightness and written back to the window in onDestroy;
	 * stays 0 when it was never read.
	 */
	private float managerBrightness=0;

	/**
	 * With write-settings permission, records the current system brightness and sets only this
	 * window to full brightness (1F); the system setting itself is not changed. Without it, a
	 * dialog sends the user to the write-settings screen for this package with request code 2001,
	 * handled in onActivityResult.
	 */
	private void mobileBrightness(){
		if (Settings.System.canWrite(this)) {
			try {
				managerBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
				layoutpars.screenBrightness = 1F;
				getWindow().setAttributes(layoutpars);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		} else {

			new AlertDialog.Builder(this)
					.setTitle("권한 설정")
					.setMessage("모바일 회원증 바코드가 인식을 위해 화면 밝기를 조절하려고 합니다.\n\n다음 설정창에서 권한을 허용해 주세요.")
					.setPositiveButton("설정", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
									.setData(Uri.parse("package:" + getPackageName())), 2001);
						}
					}).create().show();

		}
	}
	
	private void setLibCard(UserInfoVO user) {
		TextView idText = (TextView)findViewById(AppResources.id.textId);
		TextView pwText = (TextView)findViewById(AppResources.id.textPw);
		TextView idTitleText = (TextView)findViewById(AppResources.id.textIdTitle);
		TextView pwTitleText = (TextView)findViewById(AppResources.id.textPwTitle);
		TextView textChildFamily = (TextView)findViewById(AppResources.id.textChildFamily);
		
		// The user number is shown in plain text only when the show type is "y", ignoring case;
		// otherwise it is masked like a password.
		if (user.getUserNoShowType() != null && user.getUserNoShowType().equalsIgnoreCase("y")) {
			pwText.setTransformationMethod(null);
		}else {
			pwText.setTransformationMethod(new PasswordTransformationMethod());
		}
		
		idTitleText.setText("성      명");
		pwTitleText.setText("회원번호");
		idText.setText(user.getUserName());
		pwText.setText(user.getLibUserNo());
		
		//qr코드 셋팅
		ImageView imageQr = (ImageView) findViewById(AppResources.id.imageQr);
		imageQr.setImageBitmap(user.getQrcode());
		
		//회원증 바코드 셋팅
		ImageView imageBarcode = (ImageView) findViewById(AppResources.id.imageBarcode);
		imageBarcode.setImageBitmap(user.getBarcode());

		// The family line is filled only for a non-empty value; otherwise the layout's text stays.
		if(user.getChildrenFamily() != null && !user.getChildrenFamily().equalsIgnoreCase("")){
			textChildFamily.setText(" "+user.getChildrenFamily());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from the settings screen with a result other than RESULT_OK, permission is
		// checked again: if now granted, brightness is applied, and if not, the user is warned
		// that scanning may fail.
		if(requestCode==2001 && resultCode != RESULT_OK){
			if (Settings.System.canWrite(this))
				mobileBrightness();
			else {
				new AlertDialog.Builder(this)
						.setTitle("알림")
						.setMessage("바코드 인식에 문제가 생길수 있습니다. 추후에 인식 실패 시 권한 설정 해주시길 바랍니다.")
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.lib_main_content_card_card_portrait);

		mobileBrightness();
		
		//초기설정
		manageListHelper = new LibManageListDBHelper(getApplicationContext());
		cardListHelper = new LibCardListDBHelper(getApplicationContext());
		// layoutProgress must be found before the task starts, since onPreExecute shows it.
		layoutProgress = findViewById(AppResources.id.layoutProgress);
		
		findViewById(AppResources.id.layoutCard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//데이타 로딩
		if(getIntent().hasExtra("libUserNo")) {
			libUserNo = getIntent().getStringExtra("libUserNo");
		}
		
		// Without a non-blank libUserNo no task runs, so the card keeps the layout's own contents.
		if(libUserNo != null && libUserNo.trim().length() != 0) {
			LibCardAsyncTask libCardAsyncTask = new LibCardAsyncTask();
			libCardAsyncTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores only when permission is held now; managerBrightness was recorded only if it was
		// held when mobileBrightness ran.
		if (Settings.System.canWrite(this)){
			WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
			layoutpars.screenBrightness = managerBrightness;
			getWindow().setAttributes(layoutpars);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	
	/**
	 * Loads the card off the UI thread and shows it in onPostExecute; it reads the activity's
	 * helpers and libUserNo, which onCreate sets before execute.
	 */
	private class LibCardAsyncTask extends AsyncTask<String, Integer, UserInfoVO> {

		@Override
		protected UserInfoVO doInBackground(String... params) {
			UserInfoVO result = null;
			//공유파일에서 도서관코드 가져오기
			String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(AppResources.string.last_user_use_lib_code));
			// The library code comes from shared data saved under the last-used-library key;
			// without it the task returns null and no card is shown.
			if(libCode == null || libCode.trim().length() == 0) return result;
			
			//저장된 회원증정보 가져오기
			result = manageListHelper.getLibMainUserInfo(LibMainMemberCardActivity.this, libCode, "L");
			LibInfoVO libInfo = manageListHelper.getLib(libCode);
			
			if(result != null){
				result.setLibCode(libCode);
				boolean isAgree = true;
				// A missing local card, or one whose library agreement is not "Y", is returned
				// without a server call: null shows nothing, while a card without agreement shows
				// its saved data.
				if(!(result.getIsLibAgree() != null && result.getIsLibAgree().trim().equalsIgnoreCase("Y"))) isAgree = false;
				if(!isAgree) return result;
			}else{
				return result;
			}
			
			//서버에서 회원증 정보 다시 불러오기
			if(libUserNo != null && libUserNo.trim().length() != 0) {
				StringBuffer request = new StringBuffer();
				request.append(getResources().getString(AppResources.string.url_libropia_web));
				
				// When getIsAssocMemberYn is "Y" the request uses MB_04_04_03, otherwise
				// MB_04_04_01; the library user number is URL-encoded as UTF-8 and sent raw only
				// if that encoding throws.
				if(libInfo != null && libInfo.getIsAssocMemberYn() != null && libInfo.getIsAssocMemberYn().equalsIgnoreCase("Y")){
					request.append("serviceName=MB_04_04_03_SERVICE");
				}else{
					request.append("serviceName=MB_04_04_01_SERVICE");
				}
				request.append("&userId="+ LibropiaUtil.getUserId(getApplicationContext(), true, true));
				request.append("&encryptFromId=Y");
				request.append("&libCode=" + libCode);
				try {
					request.append("&libUserNo=" + URLEncoder.encode(libUserNo, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					request.append("&libUserNo=" + libUserNo);
				}
				request.append("&deviceType="+ getResources().getString(AppResources.string.device_type));
			
				LibropiaDataVO userListData = LibData.getLibCardData(request.toString());
				// Server data is used only when the network call succeeded, the result code is "y"
				// ignoring case and content is present; otherwise both branches below fill the
				// card from the card-list database and blank the loan count and status.
				if(userListData != null && userListData.isNextwrokSuccess() == true) {
					if(userListData != null && userListData.getResultCode() != null && 
						userListData.getResultCode().trim().equalsIgnoreCase("y") && userListData.getContent() != null){
						TempLibCardInfoVO libCardInfo = (TempLibCardInfoVO)userListData.getContent();
						
						if(libCardInfo != null){
							// 반환된 대출이력수와 대출현황코드 설정
							result.setLoanCount(libCardInfo.getLoanCount());
							result.setMyStatus(libCardInfo.getUserState());
							result.setUserName(libCardInfo.getUserName());
							result.setUserNoShowType(libCardInfo.getUserNoShowYn());
							result.setAppendixCount(libCardInfo.getAppendixCount()); // 부록수
							result.setChildrenFamily(libCardInfo.getChildrenFamily());
							
							
							// Each code string goes through getDecodeImage and then into a Bitmap;
							// an image is replaced only when its decoded bytes are non-null, so a
							// missing code keeps whatever image the saved card already had.
							String barcode = libCardInfo.getBarcode();
							String qrcode = libCardInfo.getQrcode();
							byte[] barcodeByte = null;
							byte[] qrcodeByte = null;
	
							// 회원증 바코드 셋팅
							if (barcode != null) {
								barcodeByte = LibropiaUtil.getDecodeImage(barcode.getBytes());
							}
							
							// qr code 셋팅
							if (qrcode != null) {
								qrcodeByte = LibropiaUtil.getDecodeImage(qrcode.getBytes());
							}
							
							if (qrcodeByte != null) {
								result.setQrcode(BitmapFactory.decodeByteArray(qrcodeByte, 0, qrcodeByte.length));
							}
							
							if (barcodeByte != null) {
								result.setBarcode(BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length));
							}
						}
					}else{
						UserInfoVO userInfo = cardListHelper.getUserLibInfo(LibMainMemberCardActivity.this, libCode, libUserNo, "Y");
						result.setLoanCount("");
						result.setMyStatus("");
						result.setUserName(userInfo.getUserName());
						result.setBarcode(userInfo.getBarcode());
						result.setQrcode(userInfo.getQrcode());
						result.setUserNoShowType(userInfo.getUserNoShowType());
					}
				}else{
					UserInfoVO userInfo = cardListHelper.getUserLibInfo(LibMainMemberCardActivity.this, libCode, libUserNo, "Y");
					result.setLoanCount("");
					result.setMyStatus("");
					result.setUserName(userInfo.getUserName());
					result.setBarcode(userInfo.getBarcode());
					result.setQrcode(userInfo.getQrcode());
					result.setUserNoShowType(userInfo.getUserNoShowType());
				}
			}
						
			return result;
		}

		@Override
		protected void onPostExecute(UserInfoVO result) {
			// The progress view is hidden on every outcome, but the card is filled only for a
			// non-null result.
			layoutProgress.setVisibility(View.GONE);
			
			if(result != null) setLibCard(result);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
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
