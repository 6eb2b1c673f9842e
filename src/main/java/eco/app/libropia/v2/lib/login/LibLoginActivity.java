/*
 * Shows a library login popup whose input fields come from a stored login-window description,
 * loaded per library code and certification type ("L" or "E"), with an optional SMS verification
 * step. onCreate reads the intent extras, looks up the library row, picks the first type and
 * decides whether the SMS section shows; LibCardAsyncTask loads a UserInfoVO and passes it to
 * setLoginWindow, which sets up the tabs and calls setLoginTextSetting to store the field list and
 * SMS flag as tags on the login button. doLogin reads those tags, validates the input and starts
 * LoginAsyncTask, which sends encoded credentials, saves the result through LibManageListDBHelper
 * and finishes with RESULT_OK. Sending an auth number runs AuthAsynctask beside a two-minute
 * CountDownTimer, and the SMS receiver, registered from onResume to onPause, cancels that task and
 * copies the code from the incoming message.
 */
package eco.app.libropia.v2.lib.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 도서관 로그인 액티비티
 */
public class LibLoginActivity extends AppCompatActivity {

	/**
	 * Created in LoginAsyncTask.onPreExecute and dismissed in its onPostExecute unless the task
	 * was cancelled.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Non-null only while a countdown is running; stopTimer cancels it and clears the reference.
	 */
	private CountDownTimer countTimer = null;
	/**
	 * Holds the most recent send task so the SMS receiver can cancel it.
	 */
	private AuthAsynctask authTask = null;
	/**
	 * Comes from the "libCode" extra; LoginAsyncTask returns null when it is null or empty.
	 */
	private String libCode = null;//도서관코드
	private LinearLayout layoutSmsAuth = null;
	private EditText loginIdText = null;//아이디
	private EditText loginPwText = null;//비밀번호
	private EditText loginHomePwText = null;//홈페이지비밀번호
	private EditText editPhoneNum = null;//전화번호
	private EditText editAuthNum = null;//인증번호
	private TextView textTime = null;//남은시간
	private CheckBox checkAgree = null;//체크박스
	private TextView loginWinMsgText = null;
	private Button btnAuth = null;//인증번호 전송 버튼
	private Button btnLogin = null;//로그인 버튼
	private Button btnFirst = null;
	private Button btnSecond = null;
	private LinearLayout layoutProgress = null;
	/**
	 * setLoginWindow shows the two service tabs only when this is true.
	 */
	private boolean isEbookLogin = false;
	/**
	 * False while a LibCardAsyncTask is loading; tab switches and doLogin are ignored until it
	 * finishes.
	 */
	private boolean canDataLoad = true;//카드 데이터 로딩 가능 유무
	/**
	 * Chooses the service name, parameter names, result check and stored values in LoginAsyncTask;
	 * it is set before each reload so login matches the tab shown.
	 */
	private int serviceNum = 0;//0 도서관 인증, 1 전자책 인증
	/**
	 * Set in onCreate from the library's associate-member flag: 1 for "Y", otherwise 0.
	 */
	private int libServiceNum = 0;//협력회원 도서관이면 1

	/**
	 * 클릭 이벤트
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the view id; layoutLogin also uses this listener but matches no
			// branch, so taps inside the popup body are absorbed without closing it.
			int id = v.getId();

			if(id == R.id.btnClose) {//닫기 버튼 클릭

				finish();
			}else if(id == R.id.layoutParents) { //팝업 백그라운드 영역

				finish();
			}else if(id == R.id.btnLogin) {//로그인 버튼 클릭

				// Both tags are set by setLoginTextSetting, so tapping before the first field list
				// has loaded does nothing.
				if(v.getTag() != null && v.getTag(R.string.key_btn_login_sms) != null) {

					String smsFlag = (String) v.getTag(R.string.key_btn_login_sms);
					doLogin(v, smsFlag);
				}
			}else if(id == R.id.btnAuth) {//인증번호 전송 버튼 클릭

				// Agreement and phone number are checked here before a send, and again in doLogin
				// before login.
				if(!checkAgree.isChecked()) {//동의함에 체크하지 않으면

					LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "동의함에 체크하시기 바랍니다.", "확인");
					return;
				}

				String phoneNum = editPhoneNum.getText().toString().trim();
				if(phoneNum.length() == 0) {//전화번호가 없을 때

					LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "전화번호를 입력하세요.", "확인");
					return;
				}
				// 숫자만 입력했는지 체크
				if(!LibropiaUtil.isValidNumberOnly(phoneNum)) {
					LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "전화번호는 숫자만 입력 가능합니다.", "확인");
					return;
				}


				//전화번호 입력 잠금
				editPhoneNum.setEnabled(false);
				editPhoneNum.setFocusable(true);

				//버튼 배경 변경
				btnAuth.setBackgroundResource(R.drawable.btn_send_mail_repeat);


				//2분 타이머 시작
				showTime();

				// A new task is made for each tap, since an AsyncTask instance can run only once.
				authTask = new AuthAsynctask();
				authTask.execute(phoneNum);
			}else if(id == R.id.btnFirst) {//첫 번째 로그인 탭 클릭

				// Does nothing if the tab is already active or a load is in progress; otherwise
				// switches serviceNum to 0 and reloads the fields with certification type "L".
				if(btnFirst.isSelected() || !canDataLoad) {
					return;
				}else {//로그인 화면 변경

					serviceNum = 0;
					btnFirst.setSelected(true);
					btnSecond.setSelected(false);
					findViewById(R.id.textCardMsg).setVisibility(View.VISIBLE);
					loginWinMsgText.setText(getResources().getString(R.string.login_window_msg));
					new LibCardAsyncTask().execute("L");
				}
			}else if(id == R.id.btnSecond) {//두 번째 로그인 탭 클릭

				// Mirror of the first tab: serviceNum 1, card message hidden, fields reloaded with
				// type "E".
				if(btnSecond.isSelected() || !canDataLoad) {
					return;
				}else {//로그인 화면 변경

					serviceNum = 1;
					btnFirst.setSelected(false);
					btnSecond.setSelected(true);
					findViewById(R.id.textCardMsg).setVisibility(View.INVISIBLE);
					loginWinMsgText.setText(getResources().getString(R.string.login_window_msg_homepage));
					new LibCardAsyncTask().execute("E");
				}
			}
		}
	};


	/**
	 * sms 수신
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// Cancelling the pending send task means its onPostExecute is not run, so a late
			// server reply cannot clear the timer or show an error after the code has arrived.
			if(authTask != null && !authTask.isCancelled()) {
				
				authTask.cancel(true);
			}
			checkSMS(intent);
		}
	};

	/**
	 * SMS 인증번호 확인
	 */
	private void checkSMS(Intent intent){
		// Only SMS delivery broadcasts are handled; any other action is ignored.
		if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){ 
			Bundle bundle = intent.getExtras();

			if(bundle != null){
				// Each PDU is parsed in turn and msg ends up with the body of the last one.
				Object[] pdus = (Object[])bundle.get("pdus");

				SmsMessage[] message = new SmsMessage[pdus.length]; 

				String msg = null;
				for(int i=0; i<pdus.length; i++){ 
					message[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
					msg = message[i].getDisplayMessageBody();
				}

				// The message must carry the expected bracketed tag; the code is the text between
				// the last '[' and the last ']', e.g. a body ending in "[482913]" fills in
				// "482913".
				if(msg!=null && msg.contains("[리브로피아]") && msg.contains("[") && msg.contains("]")){
					int startIdx = msg.lastIndexOf("[");
					int endIdx = msg.lastIndexOf("]");
					editAuthNum.setText(msg.substring(startIdx+1, endIdx));
				}
			} 
		} 
	} 

	/**
	 * 로그인 버튼 클릭
	 */
	private void doLogin(View view, String isSmsUse) {

		// The tag is the field list stored by setLoginTextSetting; nothing happens before it is
		// set or while a load is running.
		if(view.getTag() != null && canDataLoad) {//로그인 유효성 체크
			String idMessage = "";
			String pwMessage = "";
			String certifyId = null;//인증아이디
			String homePwMessage = "";
			String phoneNum = "";//전화번호
			String authNum = "";//인증번호

			//SMS 사용
			if(isSmsUse != null && isSmsUse.equalsIgnoreCase("Y")) {

				String simOperator = LibropiaUtil.getSimOperator(getBaseContext());
				if(simOperator == null || simOperator.trim().length() == 0) {//sim 카드가 없을때(simOperator처리)

				}else {//sim card가 있을 때

					if(!checkAgree.isChecked()) {//동의함에 체크하지 않으면

						LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "동의함에 체크하시기 바랍니다.", "확인");
						return;
					}

					phoneNum = editPhoneNum.getText().toString().trim();
					authNum = editAuthNum.getText().toString().trim();
					if(phoneNum.length() == 0) {//전화번호가 없을 때

						LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "전화번호를 입력하세요.", "확인");
						return;
					}else if(authNum.length() == 0) {//인증번호가 없을 때

						LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "인증번호 발송 버튼을 누르신 후 발송된 문자메시지의 인증번호를 입력하세요.", "확인");
						return;
					}
				}
			}

			// Holds two entries (id, password) or three (plus homepage password), in the same
			// order as the EditTexts.
			ArrayList<LoginWindowInfoVO> arr = (ArrayList<LoginWindowInfoVO>)view.getTag();

			String idValue = loginIdText.getText().toString().trim();
			String pwValue = loginPwText.getText().toString().trim();
			String homePwValue = loginHomePwText.getText().toString().trim();

			// Labels and the certification id come from the entries; with fewer than two entries
			// certifyId stays null and LoginAsyncTask returns null, which shows the communication
			// error.
			if(arr.size() > 1) {
				idMessage = arr.get(0).getDisplayName();
				pwMessage = arr.get(1).getDisplayName();
				certifyId = arr.get(0).getCertifyKindId();
			}

			if(arr.size() > 2) {
				homePwMessage = arr.get(2).getDisplayName();
			}

			// The prompt is built from the entry label, so a label "비밀번호" gives "비밀번호 입력하세요.".
			if(idValue.length() == 0) {//아이디가 없을 때

				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", idMessage+" 입력하세요.", "확인");
				return;
			}else if(pwValue.length() == 0) {//암호가 없을 때

				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", pwMessage+" 입력하세요.", "확인");
				return;
			}else if(loginHomePwText.getVisibility() == View.VISIBLE && homePwValue.length() == 0) {//홈페이지 비밀번호가 없을 때

				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", homePwMessage+" 입력하세요.", "확인");
				return;
			}

			// The argument order must match the params indices read in
			// LoginAsyncTask.doInBackground.
			new LoginAsyncTask().execute(idValue, pwValue, homePwValue, certifyId, phoneNum, authNum);
		}
	}


	/**
	 * Stores the field list and SMS flag on the login button, then sets each field's visibility,
	 * masking, hint and accessibility label from its entry; a textType of "password" (any case)
	 * masks the field. Only the three-entry branch clears entered text, and lists of other sizes
	 * change only the tags and the editor listeners. The listeners are replaced on every call, so
	 * they capture the latest SMS flag.
	 */
	private void setLoginTextSetting(ArrayList<LoginWindowInfoVO> arr, String isSmsUse) {

		btnLogin.setTag(arr);
		btnLogin.setTag(R.string.key_btn_login_sms, isSmsUse);//SMS 사용유무를 같이 저장
		
		//아이디, 비밀번호 입력
		if(arr.size() == 2) {

			loginHomePwText.setVisibility(View.GONE);

			if(arr.get(0).getTextType().equalsIgnoreCase("password")) {//비밀번호 형식
				loginIdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else {
				loginIdText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			if(arr.get(1).getTextType().equalsIgnoreCase("password")) {//비밀번호 형식
				loginPwText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else {
				loginPwText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			loginIdText.setHint(arr.get(0).getDisplayName());
			loginIdText.setContentDescription(arr.get(0).getDisplayName());
			loginPwText.setHint(arr.get(1).getDisplayName());
			loginPwText.setContentDescription(arr.get(1).getDisplayName());
		}else if(arr.size() == 3) {//아이디, 비밀번호, 홈페이지 비밀번호 입력

			loginHomePwText.setVisibility(View.VISIBLE);

			//입력값 초기화
			loginIdText.setText("");
			loginPwText.setText("");
			loginHomePwText.setText("");

			if(arr.get(0).getTextType().equalsIgnoreCase("password")) {//비밀번호 형식
				loginIdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else {
				loginIdText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			if(arr.get(1).getTextType().equalsIgnoreCase("password")) {//비밀번호 형식
				loginPwText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else {
				loginPwText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			if(arr.get(2).getTextType().equalsIgnoreCase("password")) {//비밀번호 형식
				loginHomePwText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else {
				loginHomePwText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			loginIdText.setHint(arr.get(0).getDisplayName());
			loginIdText.setContentDescription(arr.get(0).getDisplayName());
			loginPwText.setHint(arr.get(1).getDisplayName());
			loginPwText.setContentDescription(arr.get(1).getDisplayName());
			loginHomePwText.setHint(arr.get(2).getDisplayName());
			loginHomePwText.setContentDescription(arr.get(2).getDisplayName());

		}

		//키보드 완료버튼 액션 세팅
		loginPwText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Done or Enter on the password field submits only when there is no homepage
				// password field; otherwise false is returned and the default editor action
				// applies.
				if(actionId==EditorInfo.IME_ACTION_DONE
						||(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
					
					if(loginHomePwText.getVisibility() == View.VISIBLE) {//홈페이지 비밀번호 입력란이 있을 경우
						
					}else {
						doLogin(btnLogin, isSmsUse);
						return true;
					}
				}
				
				return false;
			}
		});

		// The homepage password field is last, so Done or Enter here always submits.
		loginHomePwText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if(actionId==EditorInfo.IME_ACTION_DONE
						||(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
					doLogin(btnLogin, isSmsUse);
					return true;
				}
				
				return false;
			}
		});

	}

	/**
	 * 전자책 서비스/로그인 화면 세팅
	 */
	private void setLoginWindow(UserInfoVO userInfo, String certifyType) {

		// With fewer than two entries nothing changes, so the login button keeps its previous
		// tags, or none on the first load.
		if(userInfo == null || userInfo.getLoginWindowList() == null
				|| userInfo.getLoginWindowList().size() < 2) {

			return;
		}
		
		// Tabs appear only for an ebook login when ebook certification is "y"; if the library
		// agreement is "N", the tabs and card message are hidden and only the homepage message
		// shows.
		if(isEbookLogin && userInfo.getCertifyEbookUse() != null 
				&& userInfo.getCertifyEbookUse().equalsIgnoreCase("y")) {//전자책 사용 가능할 때

			if(userInfo.getIsLibAgree()!=null && userInfo.getIsLibAgree().equalsIgnoreCase("N")) {//동의하지 않은 경우
				
				loginWinMsgText.setText(getResources().getString(R.string.login_window_msg_homepage));
				findViewById(R.id.textCardMsg).setVisibility(View.GONE);
				findViewById(R.id.layoutBtns).setVisibility(View.GONE);
			}else {
				// certifyType is the type the loading task used, so the message and card notice
				// match the loaded fields.
				if(certifyType != null && certifyType.equalsIgnoreCase("E")) {
					loginWinMsgText.setText(getResources().getString(R.string.login_window_msg_homepage));
					findViewById(R.id.textCardMsg).setVisibility(View.INVISIBLE);
				}else {
					loginWinMsgText.setText(getResources().getString(R.string.login_window_msg));
					findViewById(R.id.textCardMsg).setVisibility(View.VISIBLE);
				}
				findViewById(R.id.layoutBtns).setVisibility(View.VISIBLE);
				btnFirst.setOnClickListener(onClick);
				btnSecond.setOnClickListener(onClick);
				btnFirst.setTag(userInfo);
				btnSecond.setTag(userInfo);
			}
		}
		// Runs for every list of two or more entries, whichever branch above was taken.
		setLoginTextSetting(userInfo.getLoginWindowList(), userInfo.getIsSmsAuthUse());
	}

	/**
	 * 도서관 회원 정보 인증 결과 메시지 윈도우
	 */
	private void showMsgWindowFinish(final Activity activity, String title, String msg, String btnText) {

		// The OK button sets RESULT_OK and finishes the given activity; if the window is gone,
		// BadTokenException is logged and no dialog appears, so the activity stays open.
		AlertDialog.Builder builder = null;
		try {

			builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();
					activity.setResult(Activity.RESULT_OK);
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
	 * 남은시간 체크 및 표시
	 */
	private void showTime() {

		// Stopping first prevents two timers from writing to textTime at once.
		stopTimer();

		//최대 2분 타이머
		final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		// 120000 ms in total with a tick every 1000 ms.
		countTimer = new CountDownTimer(1000*60*2, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

				textTime.setText(sdf.format(new Date(millisUntilFinished)));
			}

			@Override
			public void onFinish() {

				// Unlocks the phone number and restores the send button once the two minutes run
				// out; cancel() does not call this.
				editPhoneNum.setEnabled(true);
				editPhoneNum.setFocusable(true);
				textTime.setText("");

				//버튼 배경 변경
				btnAuth.setBackgroundResource(R.drawable.btn_send_auth);

				stopTimer();
			}
		}.start();
	}

	/**
	 * 타이머 멈춤
	 */
	private void stopTimer() {

		if(countTimer != null) {
			countTimer.cancel();
			countTimer = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Locked to portrait before the layout is set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.lib_login);

		layoutSmsAuth = (LinearLayout) findViewById(R.id.layoutSmsAuth);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		loginIdText = (EditText) findViewById(R.id.loginIdText);
		loginPwText = (EditText) findViewById(R.id.loginPwText);
		loginHomePwText = (EditText) findViewById(R.id.loginHomePwText);
		loginWinMsgText = (TextView)findViewById(R.id.loginWinMsgText);
		editPhoneNum = (EditText) findViewById(R.id.editPhoneNum);
		editAuthNum = (EditText) findViewById(R.id.editAuthNum);
		textTime = (TextView) findViewById(R.id.textTime);
		checkAgree = (CheckBox) findViewById(R.id.checkAgree);

		// Background taps close the popup; layoutLogin is registered so taps on the body do not
		// reach it.
		findViewById(R.id.layoutParents).setOnClickListener(onClick);
		findViewById(R.id.layoutLogin).setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		btnAuth = (Button) findViewById(R.id.btnAuth);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnFirst = (Button)findViewById(R.id.btnFirst);
		btnSecond = (Button)findViewById(R.id.btnSecond);

		// The first tab starts selected to match the default "L" load.
		btnFirst.setSelected(true);
		btnLogin.setOnClickListener(onClick);
		btnAuth.setOnClickListener(onClick);

		if(getIntent().hasExtra("isEbookLogin")) {
			isEbookLogin = getIntent().getBooleanExtra("isEbookLogin", false);
		}

		if(getIntent().hasExtra("libCode")) {//도서관 코드 세팅
			libCode = getIntent().getStringExtra("libCode");
		}

		// With no library code the fields still load with type "L", but LoginAsyncTask will return
		// null for any login attempt.
		if(libCode == null || libCode.trim().length() == 0) {//도서관 코드가 없을 때

			new LibCardAsyncTask().execute("L");//로그인 화면 세팅
		}else {//도서관 코드가 있을 때

			LibManageListDBHelper dbHelper = new LibManageListDBHelper(getBaseContext());
			LibInfoVO vo = dbHelper.getLib(libCode);

			//협력회원 도서관 여부
			if(vo != null && vo.getIsAssocMemberYn() != null && vo.getIsAssocMemberYn().equalsIgnoreCase("Y")) {

				libServiceNum = 1;
			}else {

				libServiceNum = 0;
			}
			// A present agreement flag other than "Y" starts on the second service ("E"); a
			// missing row or missing flag starts on "L".
			if(vo != null && vo.getYnAgree()!=null && !vo.getYnAgree().equalsIgnoreCase("Y")) {
				
				serviceNum = 1;
				new LibCardAsyncTask().execute("E");//전자책 로그인 화면 세팅
			}else {

				new LibCardAsyncTask().execute("L");//로그인 화면 세팅
			}

			//도서관 SMS 사용유무(Y:인증문자 발송, N:인증문자 미발송)
			if(vo != null && vo.getIsSmsAuthUseYn() != null && vo.getIsSmsAuthUseYn().equalsIgnoreCase("Y")) {

				//전화번호, 인증번호 표시
				String simOperator = LibropiaUtil.getSimOperator(getBaseContext());
				if(simOperator == null || simOperator.trim().length() == 0) {//sim 카드가 없을때(simOperator처리)

					layoutSmsAuth.setVisibility(View.GONE);
				}else {//sim card가 있을 때

					layoutSmsAuth.setVisibility(View.VISIBLE);

					//단말 전화번호 가져오기
					String phoneNum = LibropiaUtil.getUserPhoneNum(getBaseContext());
					editPhoneNum.setText(phoneNum);
				}
			}else {//전화번호, 인증번호 표시 안함

				layoutSmsAuth.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Paired with the registration in onResume, so SMS is only read while the activity is in
		// the foreground.
		unregisterReceiver(smsReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//SMS 수신 리시버 설정
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// From API 33 a receiver flag is required; RECEIVER_EXPORTED lets the system SMS broadcast
		// reach this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(smsReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(smsReceiver, intentFilter);
		}
	}

	@Override
	protected void onStop() {
		// Cancelling here does not call onFinish, so the phone field and button are not reset.
		super.onStop();

		//타이머 정지
		stopTimer();
	}

	/**
	 * 로그인 정보 수신 AsyncTask
	 */
	private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		/**
		 * Stored on the task so onPostExecute can write the entered id and password to the
		 * database.
		 */
		private String userId = null;
		private String userPw = null;
		private String userCardPw = null;
		private String certifyId = null;
		private String phoneNum = null;


		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			// Indices follow the argument order passed by doLogin.
			userId = params[0];//회원아이디
			userPw = params[1];//회원비밀번호
			userCardPw = params[2];//홈페이지 비밀번호
			certifyId = params[3];//인증수단
			phoneNum = params[4];//전화번호
			String authNum = params[5];//SMS 인증번호

			// Missing required values return null, which onPostExecute reports as a communication
			// error.
			if(libCode == null || libCode.length() == 0 || userId == null
					|| userPw == null || certifyId == null) {
				return null;
			}

			if(userCardPw == null) {
				userCardPw = "";
			}

			/*
			 * 아이디, 비밀번호, 카드(홈) 암호화
			 */
			String registPinId = LibropiaUtil.getEncodedStr(userId);
			String registPinPw = LibropiaUtil.getEncodedStr(userPw);
			if(userCardPw != null && userCardPw.trim().length() != 0) {

				userCardPw = LibropiaUtil.getEncodedStr(userCardPw);
			}

			// Query parameters are appended to the base URL; serviceNum 0 sends library
			// credentials with authNum, while 1 uses the ebook parameter names and sends no
			// authNum.
			StringBuffer url = new StringBuffer();
			url.append(getResources().getString(R.string.url_libropia_web));//도서관용 URL
			if(serviceNum == 0) {
				url.append("serviceName="+"MB_04_03_01_SERVICE");
				url.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));
				url.append("&encryptFromId=Y");
				url.append("&libCode="+libCode);
				url.append("&libUserId="+registPinId);
				url.append("&libUserPw="+registPinPw);
				url.append("&libCardPw="+userCardPw);
				url.append("&certifyId="+certifyId);//인증수단
				url.append("&authNum="+authNum);//인증번호
				url.append("&deviceType="+getResources().getString(R.string.device_type));//디바이스
			}else {
				url.append("serviceName="+"MB_14_01_01_SERVICE");
				url.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));
				url.append("&encryptFromId=Y");
				url.append("&libCode="+libCode);
				url.append("&ebookId="+registPinId);
				url.append("&ebookPw="+registPinPw);
				url.append("&libCardPw="+userCardPw);
				url.append("&certifyId="+certifyId);//인증수단
				url.append("&deviceType="+getResources().getString(R.string.device_type));//디바이스
			}

			return LibData.getLoginResult(url.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO resultVO) {

			// The dialog is dismissed only when the task was not cancelled; a dismissal after the
			// window is gone is caught and logged.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			if(resultVO == null || !resultVO.isNextwrokSuccess()) {

				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
				return;
			}else if(resultVO.getResultCode() == null || !resultVO.getResultCode().equals("Y")) {//인증 실패 시

				String msg = "인증 되지 않았습니다.";
				if(resultVO.getResultMsg() != null &&
						resultVO.getResultMsg().length() != 0) {
					msg = resultVO.getResultMsg();
				}

				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", msg, "확인");
				return;
			}

			// Content is read as a String array; when it is null nothing is shown and the popup
			// stays open.
			if(resultVO.getContent() != null) {

				String[] arr = (String[]) resultVO.getContent();

				// Library login needs three non-empty values, which are saved with the entered id,
				// password and flag "Y".
				if(serviceNum == 0) {
					if(arr.length != 3 || arr[0] == null || arr[0].length() == 0
							|| arr[1] == null || arr[1].length() == 0
							|| arr[2] == null || arr[2].length() == 0) {

						LibropiaUtil.showMsgWindow(LibLoginActivity.this,  "알림", "데이터가 올바르지 않습니다.", "확인");
						return;
					}

					//로그인 정보 DB업데이트
					LibManageListDBHelper dbHelper = new LibManageListDBHelper(getApplicationContext());
					dbHelper.updateLibData(LibLoginActivity.this, libCode, userId, userPw, 
							arr[0], arr[1], arr[2], "Y");

					//로그인 결과 메시지 윈도우 표시
					showMsgWindowFinish(LibLoginActivity.this, "알림", "인증 되었습니다.", "확인");
				}else {
					// Ebook login also needs three entries, but only the first two must be
					// non-empty; they are saved with empty credentials and flag "N".
					if(arr.length != 3 || arr[0] == null || arr[0].length() == 0
							|| arr[1] == null || arr[1].length() == 0) {

						LibropiaUtil.showMsgWindow(LibLoginActivity.this,  "알림", "데이터가 올바르지 않습니다.", "확인");
						return;
					}


					//로그인 정보 DB업데이트
					LibManageListDBHelper dbHelper = new LibManageListDBHelper(getApplicationContext());
					dbHelper.updateLibData(LibLoginActivity.this, libCode, "", "", 
							arr[0], arr[1], "", "N");

					//로그인 결과 메시지 윈도우 표시
					showMsgWindowFinish(LibLoginActivity.this, "알림", "인증 되었습니다.", "확인");
				}

			}
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			//로딩바 표시
			progressDialog = new ProgressDialog(LibLoginActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");
			// Cancelling the dialog cancels the task, so onPostExecute is skipped and no result is
			// stored.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					cancel(true);
				}
			});
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
	}

	/**
	 * SMS 발송 AsyncTask
	 */
	private class AuthAsynctask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			// Asks the server to send an auth number to the given phone; the user id and phone
			// number are encoded by LibropiaUtil.
			String phoneNum = params[0];
			
			StringBuffer url = new StringBuffer();
			url.append(getResources().getString(R.string.url_libropia_web));//도서관용 URL
			url.append("serviceName="+"MB_04_07_01_SERVICE");
			url.append("&userId="+LibropiaUtil.getUserId(getBaseContext(), true, true));
			url.append("&encryptFromId=Y");
			url.append("&phoneNumber="+LibropiaUtil.getPhoneNum(getBaseContext(), true, true, phoneNum));
			url.append("&encryptFromPhoneNum=Y");
			url.append("&deviceType="+getResources().getString(R.string.device_type));
			
			return LibropiaData.getSimpleJsonResult(url.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO resultVO) {

			
			// On a network failure the countdown is cleared and stopped, and an error is shown.
			if(resultVO == null || !resultVO.isNextwrokSuccess()) {

				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
				
				textTime.setText("");
				stopTimer();
				return;
			}
			
			// The server message replaces the default only when it is non-empty.
			String msg = "발송 되지 않았습니다.";
			if(resultVO.getResultMsg() != null &&
					resultVO.getResultMsg().length() != 0) {
				msg = resultVO.getResultMsg();
			}
			
			// The code is compared ignoring case here, while LoginAsyncTask requires exactly "Y".
			if(resultVO.getResultCode() == null || !resultVO.getResultCode().equalsIgnoreCase("Y")) {//실패 시
				
				textTime.setText("");
				stopTimer();
				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", msg, "확인");
			}else {
				Toast.makeText(getBaseContext(), "인증번호가 발송되었습니다.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			Toast.makeText(LibLoginActivity.this, "인증번호 발송이 요청되었습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads the login-window description for libCode and one certification type from the local
	 * database off the UI thread, then applies it through setLoginWindow. onPreExecute clears
	 * canDataLoad and shows the progress layout, and onPostExecute sets it back whether or not
	 * data was found.
	 */
	private class LibCardAsyncTask extends AsyncTask<String, Integer, UserInfoVO> {

		private String certifyType = null;

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected UserInfoVO doInBackground(String... params) {

			// Exactly one argument, the certification type, is expected; anything else yields null
			// and leaves the fields unchanged.
			if(params.length != 1) {
				return null;
			}
			
			// Kept on the task so onPostExecute can pass it to setLoginWindow.
			certifyType = params[0];
			LibManageListDBHelper dbHelper = new LibManageListDBHelper(getApplicationContext());
			return dbHelper.getLibMainUserInfo(LibLoginActivity.this,
					libCode, params[0]);
		}

		@Override
		protected void onPostExecute(UserInfoVO userInfo) {

			setLoginWindow(userInfo, certifyType);

			// Re-enabled even when userInfo is null, so the tabs can be tapped again.
			canDataLoad = true;
			layoutProgress.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Blocks tab switches and login until the load completes.
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

	}
}
