/*
 * Lets the user re-enter and re-check their membership login for the library they last used, and
 * saves the server-confirmed result on the device. On create it reads the stored library code,
 * picks the service number (0 or 1) and decides whether the SMS phone-verification block is shown.
 * It then loads stored user info for card kind "L" and builds the login fields from that info's
 * login-window list. From there, button clicks start background tasks: AuthAsynctask asks for a
 * verification SMS while a two-minute countdown runs, an SMS receiver registered between onResume
 * and onPause fills in the code, and LoginAsyncTask sends the credentials. If LoginAsyncTask gets
 * a complete result, it updates both databases and the activity finishes with RESULT_OK.
 */
package eco.app.libropia.v2.lib.modify;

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
import android.telephony.SmsMessage;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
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

public class LibModifyActivity extends AppCompatActivity {
    /**
     * Created and shown in LoginAsyncTask.onPreExecute and dismissed in its onPostExecute;
     * cancelling this dialog cancels that task.
     */
    private ProgressDialog progressDialog = null;
    /**
     * At most one countdown runs at a time, because showTime calls stopTimer before making a new
     * one; null means no countdown is running.
     */
    private CountDownTimer countTimer = null;
    /**
     * Kept so the SMS receiver can cancel the pending send request once a message arrives.
     */
    private AuthAsynctask authTask = null;

    private LinearLayout layoutSmsAuth = null, layoutProgress = null;
    private EditText loginIdText = null, loginPwText = null, loginHomePwText = null, editPhoneNum = null, editAuthNum = null;
    private TextView textTime = null;
    private CheckBox checkAgree = null;
    private Button btnAuth = null, btnLogin = null, btnFirst = null, btnSecond = null;

    /**
     * Set from the "isEbookLogin" intent extra; together with the user's certify-ebook flag it
     * decides whether the L/E toggle buttons appear.
     */
    private boolean isEbookLogin = false;

    /**
     * Chosen in onCreate from the library's associate-member flag ("Y" gives 1, anything else 0);
     * LoginAsyncTask uses it to pick which login service name goes into the URL.
     */
    private int serviceNum = 0;
    /**
     * One listener serves every clickable view and dispatches on the view id. layoutLogin is
     * registered too but matches no branch, so taps on the login panel take no action, while taps
     * on layoutParents close the screen.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isSmsAuthUse = false;
            String smsPhoneNum = "";
            String smsAuthNum = "";

            int id = v.getId();
            if(id == AppResources.id.btnClose || id == AppResources.id.layoutParents) {
                finish();

            } else if(id == AppResources.id.btnAuth) { // 인증번호 받기
                // The agreement box must be checked before a number is sent; the same check is
                // repeated at login when SMS verification is on.
                if(checkAgree.isChecked() == false) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "동의함에 체크하시기 바랍니다.", "확인");
                    return;
                }

                smsPhoneNum = editPhoneNum.getText().toString().trim();
                if(smsPhoneNum.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "전화번호를 입력하세요.", "확인");
                    return;
                }
                // The number must be non-empty and digits only before the request goes out.
                if(LibropiaUtil.isValidNumberOnly(smsPhoneNum) == false) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "전화번호는 숫자만 입력 가능합니다.", "확인");
                    return;
                }
                // Locks the number field while the countdown runs and switches the button to its
                // resend image; the timer's onFinish unlocks the field and restores the image
                // after two minutes.
                editPhoneNum.setEnabled(false);
                editPhoneNum.setFocusable(true);
                btnAuth.setBackgroundResource(AppResources.drawable.btn_send_mail_repeat);
                // The countdown starts before the request, so the time shows at once; a failed or
                // refused request stops it again in onPostExecute.
                showTime();

                authTask = new AuthAsynctask();
                authTask.execute(smsPhoneNum);

            } else if(id == AppResources.id.btnLogin) { // 로그인
                // Both tags are set by setLoginTextSetting, which only runs after LibCardAsyncTask
                // delivers a list of two or more entries; until then a login click does nothing.
                if (v.getTag() == null || v.getTag(AppResources.string.key_btn_login_sms) == null) return;
                // The keyed tag holds the library's SMS flag; "Y" in any case turns on the phone
                // and code checks below.
                isSmsAuthUse = "Y".equalsIgnoreCase((String) v.getTag(AppResources.string.key_btn_login_sms));
                if(isSmsAuthUse) {
                    // With no SIM operator the SMS checks are skipped and the phone and code
                    // values go out as empty strings, which matches onCreate hiding the SMS block
                    // in that case.
                    String ss = LibropiaUtil.getSimOperator(getBaseContext());
                    if(ss == null || ss.trim().length() == 0) {
                        // 유심 없음.
                    } else {
                        if(checkAgree.isChecked() == false) {
                            LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "동의함에 체크하시기 바랍니다.", "확인");
                            return;
                        }
                        smsPhoneNum = editPhoneNum.getText().toString().trim();
                        smsAuthNum = editAuthNum.getText().toString().trim();
                        if(smsPhoneNum.length() == 0) {
                            LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "전화번호를 입력하세요.", "확인");
                            return;
                        }
                        if(smsAuthNum.length() == 0) {
                            LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "인증번호 발송 버튼을 누르신 후 발송된 문자메시지의 인증번호를 입력하세요.", "확인");
                            return;
                        }
                    }
                }

                // The untagged slot holds the login-window list: entry 0 supplies the id label and
                // the certify kind, entry 1 the password label, and entry 2, when present, the
                // third field's label.
                ArrayList<LoginWindowInfoVO> list = (ArrayList<LoginWindowInfoVO>) v.getTag();
                String loginIdStr = loginIdText.getText().toString().trim();
                String loginPwStr = loginPwText.getText().toString().trim();
                String loginHomePwStr = loginHomePwText.getText().toString().trim();

                String loginIdTitle = "";
                String loginPwTitle = "";
                String loginHomePwTitle = "";
                String certifyKindId = null;
                // setLoginWindow only tags lists of two or more entries, so the id label and
                // certifyKindId are filled here; a null certifyKindId would make LoginAsyncTask
                // return null, which shows as a communication failure.
                if(list.size() > 1) {
                    loginIdTitle = list.get(0).getDisplayName();
                    loginPwTitle = list.get(1).getDisplayName();
                    certifyKindId = list.get(0).getCertifyKindId();
                }
                if(list.size() > 2) {
                    loginHomePwTitle = list.get(2).getDisplayName();
                }

                if(loginIdStr.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", loginIdTitle + " 입력하세요.", "확인");
                    return;
                }
                if(loginPwStr.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", loginPwTitle + " 입력하세요.", "확인");
                    return;
                }
                // The third field is required only when it is visible, which happens only for a
                // three-entry list.
                if(loginHomePwText.getVisibility() == View.VISIBLE) {
                    if(loginHomePwStr.length() == 0) {
                        LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", loginHomePwTitle + " 입력하세요.", "확인");
                        return;
                    }
                }
                // The argument order must match the indexes LoginAsyncTask.doInBackground reads:
                // id, password, card password, certify kind, phone, code.
                new LoginAsyncTask().execute(loginIdStr, loginPwStr, loginHomePwStr, certifyKindId, smsPhoneNum, smsAuthNum);

            } else if(id == AppResources.id.btnFirst) {
                // Tapping the tab that is already selected does nothing. Otherwise the tabs swap
                // their selection and the form is rebuilt from the stored info for card kind "L"
                // (library) or "E" (eBook).
                if(btnFirst.isSelected()) return;
                btnFirst.setSelected(true);
                btnSecond.setSelected(false);
                new LibCardAsyncTask().execute("L");

            } else if(id == AppResources.id.btnSecond) {
                if(btnSecond.isSelected()) return;
                btnFirst.setSelected(false);
                btnSecond.setSelected(true);
                new LibCardAsyncTask().execute("E");
            }
        }
    };

    // 문자 수신
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        // Runs for each SMS broadcast while the screen is resumed.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancelling the send task makes AsyncTask call onCancelled instead of onPostExecute,
            // so neither its success toast nor its error dialog appears after the message is in.
            if(authTask != null && authTask.isCancelled() == false) {
                authTask.cancel(true);
            }

            checkSMS(intent); // 메시지 확인.
        }
    };
    // 문자 수신 - 수신된 문자에서 인증번호를 꺼내 입력란에 채움
    private void checkSMS(Intent intent) {
        // Only SMS_RECEIVED intents are parsed; the "pdus" extra carries one raw PDU per message
        // part.
        if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            if(bundle == null) {
                return;
            }
            Object[] objs = (Object[]) bundle.get("pdus");
            SmsMessage[] msgs = new SmsMessage[ objs.length ];
            String content = null;
            // content is overwritten on each pass, so only the body of the last part is checked.
            for (int i = 0; i < objs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) objs[i]);
                content = msgs[i].getDisplayMessageBody();
            }

            if(content != null) {
                // The body must contain the app's bracketed tag; the code is the text between the
                // last '[' and the last ']'. For example, "[리브로피아] code [123456]" puts "123456"
                // into the code field.
                if(content.contains("[리브로피아]")) {
                    if(content.contains("[") && content.contains("]")) {
                        int from = content.lastIndexOf("[");
                        int to = content.lastIndexOf("]");
                        String authNum = content.substring(from + 1, to);
                        editAuthNum.setText(authNum);
                    }
                }
            }
        }
    }

    /**
     * 로그인 처리할 아이디 입력 정보 설정함수.
     *
     * @param loginWindowInfo : 로그인 창 입력 항목 정보.
     */
    private void setLoginTextSetting(ArrayList<LoginWindowInfoVO> loginWindowInfo, String userId, String userPw, String isSmsAuthUse) {
        // -----------------------------------------------------------------
        btnLogin.setTag(loginWindowInfo);
        // These two tags are how onClick learns the field layout and the SMS flag: the plain tag
        // holds the list and the keyed tag holds the flag.
        btnLogin.setTag(AppResources.string.key_btn_login_sms, isSmsAuthUse);
        // -----------------------------------------------------------------
        if(loginWindowInfo.size() == 2) {
            // 아이디 , 비밀번호
            loginHomePwText.setVisibility(View.GONE);
            // A textType of "password" (in any case) masks the field; any other value gives plain
            // text. The same rule is applied to each field below.
            if(loginWindowInfo.get(0).getTextType().equalsIgnoreCase("password")) {
                loginIdText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            } else {
                loginIdText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            if(loginWindowInfo.get(1).getTextType().equalsIgnoreCase("password")) {
                loginPwText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            } else {
                loginPwText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // Each entry's display name serves as both the field hint and its accessibility
            // description.
            loginIdText.setHint(loginWindowInfo.get(0).getDisplayName());
            loginIdText.setContentDescription(loginWindowInfo.get(0).getDisplayName());
            loginPwText.setHint(loginWindowInfo.get(1).getDisplayName());
            loginPwText.setContentDescription(loginWindowInfo.get(1).getDisplayName());

        } else if(loginWindowInfo.size() == 3) {
            // 아이디, 비밀번호, 회원 확인 비밀번호
            loginHomePwText.setVisibility(View.VISIBLE);
            // 텍스트 정보 클리어 및 hint 설정
            loginIdText.setText(""); loginPwText.setText(""); loginHomePwText.setText("");
            // 타입 설정
            if(loginWindowInfo.get(0).getTextType().equalsIgnoreCase("password")) {
                loginIdText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            } else {
                loginIdText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            if(loginWindowInfo.get(1).getTextType().equalsIgnoreCase("password")) {
                loginPwText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            } else {
                loginPwText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // With three entries, all fields are cleared first, so only the stored id and password
            // below refill anything and the third field always starts empty.
            if(loginWindowInfo.get(2).getTextType().equalsIgnoreCase("password")) {
                loginHomePwText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            } else {
                loginHomePwText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // hint 설정
            loginIdText.setHint(loginWindowInfo.get(0).getDisplayName());
            loginIdText.setContentDescription(loginWindowInfo.get(0).getDisplayName());
            loginPwText.setHint(loginWindowInfo.get(1).getDisplayName());
            loginPwText.setContentDescription(loginWindowInfo.get(1).getDisplayName());
            loginHomePwText.setHint(loginWindowInfo.get(2).getDisplayName());
            loginHomePwText.setContentDescription(loginWindowInfo.get(2).getDisplayName());
        }

        // 아이디와 비밀번호는 미리 세팅 해줌 (변경 가능)
        if( !(userId == null || userId.trim().length() == 0) ) {
            // A stored id or password replaces the field text only when it is non-blank; the user
            // can still edit the prefilled values.
            loginIdText.setText(userId);
        }
        if( !(userPw == null || userPw.trim().length() == 0) ) {
            loginPwText.setText(userPw);
        }
    }

    /**
     * 로그인 창 안의 로그인 창 설정함수. (도서관 회원 / 이북 회원)
     *
     * @param userInfo : 회원 정보.
     */
    private void setLoginWindow(UserInfoVO userInfo) {
        // With a null user, a null list or fewer than two entries, nothing is set up: the title is
        // left unchanged, the login button stays untagged and inert, and the caller still hides
        // the progress overlay.
        if(userInfo != null && userInfo.getLoginWindowList() != null && userInfo.getLoginWindowList().size() >= 2) {
            String loginWinTitle = getResources().getString(AppResources.string.login_window_msg);
            TextView winTitleText = findViewById(AppResources.id.loginWinMsgText);
            winTitleText.setText(loginWinTitle);

            ArrayList<LoginWindowInfoVO> list = userInfo.getLoginWindowList();
            // ---------------------------------------------
            if(isEbookLogin == true && userInfo.getCertifyEbookUse() != null && userInfo.getCertifyEbookUse().equalsIgnoreCase("y")) {
                // The L/E toggle appears only for an eBook login whose certify-ebook flag is "y".
                // Both buttons are tagged with userInfo, though the click handler switches tabs
                // without reading that tag.
                findViewById(AppResources.id.layoutBtns).setVisibility(View.VISIBLE);
                btnFirst.setOnClickListener(onClick);
                btnSecond.setOnClickListener(onClick);
                btnFirst.setTag(userInfo);
                btnSecond.setTag(userInfo);
            }
            // ---------------------------------------------
            setLoginTextSetting(list, userInfo.getUserId(), userInfo.getUserPw(), userInfo.getIsSmsAuthUse());
        }
    }

    /**
     * 메시지창 (경고창) 띄우기 함수.
     * (확인 버튼 클릭 시 메시지창 종료, 로그인 창 종료)
     *
     * @param activity : 메시지를 띄울 activity.
     * @param title : 메시지 title.
     * @param msg : 메시지 내용.
     * @param btnText : ok 버튼에 들어갈 text.
     */
    private void showMsgWindowFinish(final Activity activity, String title, String msg, String btnText) {
        // The OK button dismisses the dialog and finishes the given activity with RESULT_OK. If
        // the window can no longer show a dialog, the BadTokenException is logged and the activity
        // stays open.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.setResult(RESULT_OK);
                    activity.finish();
                }
            });
            builder.create();
            builder.show();

        } catch(WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    // ------------------------------------------------
    // 시간 표시 함수
    private void showTime() {
        // Stopping first means a repeated request restarts the countdown instead of running two
        // timers on the same label.
        stopTimer();
        final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        // Runs for 1000*60*2 = 120000 ms and ticks each second; the remaining milliseconds are
        // shown as mm:ss, so 119000 becomes "01:59".
        countTimer = new CountDownTimer(1000*60*2, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                textTime.setText(sdf.format(new Date(millisUntilFinished)));
            }
            @Override
            public void onFinish() {
                // When time runs out, the number field is unlocked, the label is cleared and the
                // button returns to its send image.
                editPhoneNum.setEnabled(true);
                editPhoneNum.setFocusable(true);
                textTime.setText("");
                btnAuth.setBackgroundResource(AppResources.drawable.btn_send_auth);
                stopTimer();
            }
        };
        countTimer.start();
    }
    private void stopTimer() {
        if(countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
    }
    // ------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait; the layout holds the login panel, the SMS block and the optional L/E
        // toggle.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AppResources.layout.lib_login);

        layoutSmsAuth = (LinearLayout) findViewById(AppResources.id.layoutSmsAuth);
        layoutProgress = (LinearLayout) findViewById(AppResources.id.layoutProgress);
        loginIdText = (EditText) findViewById(AppResources.id.loginIdText);
        loginPwText = (EditText) findViewById(AppResources.id.loginPwText);
        loginHomePwText = (EditText) findViewById(AppResources.id.loginHomePwText);
        editPhoneNum = (EditText) findViewById(AppResources.id.editPhoneNum);
        editAuthNum = (EditText) findViewById(AppResources.id.editAuthNum);
        textTime = (TextView) findViewById(AppResources.id.textTime);
        checkAgree = (CheckBox) findViewById(AppResources.id.checkAgree);
        // Tapping the outer layout closes the screen.
        findViewById(AppResources.id.layoutParents).setOnClickListener(onClick);
        findViewById(AppResources.id.layoutLogin).setOnClickListener(onClick);
        findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
        btnAuth = (Button) findViewById(AppResources.id.btnAuth);
        btnLogin = (Button) findViewById(AppResources.id.btnLogin);
        btnFirst = (Button) findViewById(AppResources.id.btnFirst);
        btnSecond = (Button) findViewById(AppResources.id.btnSecond);
        btnLogin.setOnClickListener(onClick);
        btnAuth.setOnClickListener(onClick);
        // ---------------------------------------------
        if(getIntent().hasExtra("isEbookLogin") == true) {
            // Without the extra, isEbookLogin keeps its default of false.
            isEbookLogin = getIntent().getBooleanExtra("isEbookLogin", false);
        }
        // ---------------------------------------------
        String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(AppResources.string.last_user_use_lib_code));
        // With no stored library code, serviceNum stays 0 and the SMS block keeps its layout
        // visibility.
        if(libCode == null || libCode.trim().length() == 0) {

        } else {
            LibManageListDBHelper dbHelper = new LibManageListDBHelper(getBaseContext());
            // A null libInfo counts as a regular member with no SMS verification.
            LibInfoVO libInfo = dbHelper.getLib(libCode);
            // 서비스구분 값 : 0=일반, 1=클래스회원
            // 클래스회원(회관회원)인 경우 서비스 구분값 다르게 전송해야 함.
            if(libInfo != null && ! TextUtils.isEmpty(libInfo.getIsAssocMemberYn()) && libInfo.getIsAssocMemberYn().equalsIgnoreCase("Y")) serviceNum = 1;
            else serviceNum = 0;
            // ---------------------------------------------
            // SMS 인증 사용 여부
            if(libInfo != null && libInfo.getIsSmsAuthUseYn() != null && libInfo.getIsSmsAuthUseYn().equalsIgnoreCase("Y")) {
                // The SMS block is shown only when the library's SMS flag is "Y" and a SIM
                // operator is present; the phone field is then prefilled from the device.
                String ss = LibropiaUtil.getSimOperator(getBaseContext());
                if(ss == null || ss.trim().length() == 0) {
                    // 유심 없음.
                    layoutSmsAuth.setVisibility(View.GONE);
                } else {
                    layoutSmsAuth.setVisibility(View.VISIBLE);
                    editPhoneNum.setText(LibropiaUtil.getUserPhoneNum(getBaseContext()));
                }
            } else {
                layoutSmsAuth.setVisibility(View.GONE);
            }
        }
        // ---------------------------------------------
        new LibCardAsyncTask().execute("L");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so SMS broadcasts are
        // handled only while the screen is in front.
        unregisterReceiver(smsReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // From API 33 the flags overload of registerReceiver is used, and the receiver is marked
        // exported so the system's SMS broadcast can reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The countdown stops once the screen is no longer visible; a new request restarts it.
        stopTimer();
    }

    /**
     * 인증번호 발송 요청 Async Task
     */
    private class AuthAsynctask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // params[0] is the digits-only number checked in onClick.
            String phoneNum = params[0];

            StringBuffer buff = new StringBuffer();
            // The base URL is followed directly by "serviceName=", with the remaining query
            // parameters appended; the main app user id and the phone number are both formatted by
            // LibropiaUtil helpers.
            buff.append(getResources().getString(AppResources.string.url_libropia_web));
            buff.append("serviceName=MB_04_07_01_SERVICE");
            String userId = LibropiaUtil.getUserId(getBaseContext(), true, true);
            buff.append("&userId=" + userId);
            buff.append("&encryptFromId=Y");
            buff.append("&phoneNumber=" + LibropiaUtil.getPhoneNum(getBaseContext(), true, true, phoneNum));
            buff.append("&encryptFromPhoneNum=Y");
            buff.append("&deviceType=" + getResources().getString(AppResources.string.device_type));
            String url = buff.toString();

            // Runs off the main thread; the result reaches onPostExecute on the main thread unless
            // an incoming SMS cancels the task first.
            return LibropiaData.getSimpleJsonResult(url);
        }

        @Override
        protected void onPostExecute(LibropiaDataVO data) {
            // 통신 성공
            if(data != null && data.isNextwrokSuccess() == true) {
                // 발송 성공
                if(data.getResultCode() != null && data.getResultCode().equalsIgnoreCase("Y")) {
                    // A resultCode of "Y" in any case means the SMS was sent; the countdown keeps
                    // running.
                    Toast.makeText(getBaseContext(), "인증번호가 발송되었습니다.", Toast.LENGTH_SHORT).show();

                } else {
                    // 발송 실패
                    String resultMsg = "발송 되지 않았습니다.";
                    // The server's message replaces the default text when it is non-empty.
                    if(data.getResultMsg() != null && data.getResultMsg().length() != 0) {
                        resultMsg = data.getResultMsg();
                    }
                    // On refusal the countdown stops and its label is cleared.
                    textTime.setText("");
                    stopTimer();
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", resultMsg, "확인");
                }
            } else {
                // 통신 실패
                LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
                textTime.setText("");
                stopTimer();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A toast is shown as soon as the request starts, before any network work.
            Toast.makeText(LibModifyActivity.this, "인증번호 발송이 요청되었습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 타입에 맞는 회원카드 목록을 가져오는 Async Task
     *
     * > Type
     * 	(1) L : 도서관회원
     * 	(2) E : 이북회원
     *
     * @see eco.app.libropia.v2.lib.modify.LibModifyActivity#setLoginWindow(UserInfoVO) 메소드에서 파라미터 UserInfoVO 로 세팅.
     *
     */
    private class LibCardAsyncTask extends AsyncTask<String, Integer, UserInfoVO> {

        @Override
        protected UserInfoVO doInBackground(String... params) {
            // Exactly one parameter, the card kind "L" or "E", is expected; anything else yields
            // null, and setLoginWindow then does nothing.
            if(params.length != 1) return null;
            // -----------------------------------------------------
            String cardKind = params[0]; // 회원 카드 종류 (L, E)
            String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(AppResources.string.last_user_use_lib_code));
            LibManageListDBHelper dbHelper = new LibManageListDBHelper(getApplicationContext());
            // Looks up the stored login info for the current library and card kind in the
            // database, off the main thread.
            UserInfoVO userInfo = dbHelper.getLibMainUserInfo(LibModifyActivity.this, libCode, cardKind);
            // -----------------------------------------------------
            return userInfo;
        }

        @Override
        protected void onPostExecute(UserInfoVO userInfo) {
            // -----------------------------------------------------
            setLoginWindow(userInfo);
            // -----------------------------------------------------
            layoutProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress overlay stays up until onPostExecute, which hides it even when the
            // result is null.
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 로그인 시도 Async Task
     */
    private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        /**
         * These fields keep the raw values, not the encoded ones, so onPostExecute can save the id
         * and password to the database after a successful login.
         */
        private String libCode = null;
        private String userId = null;
        private String userPw = null;
        private String userCardPw = null;
        private String certifyId = null;
        private String phoneNum = null; // SMS 인증 관련 전화번호

        /**
         * String[] params 설정 순서.
         *
         * 0 : userId
         * 1 : userPw
         * 2 : userCardPw
         * 3 : certifyId
         * 4 : phoneNum
         * 5 : authNum
         */
        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(AppResources.string.last_user_use_lib_code));
            userId = params[0];
            userPw = params[1];
            userCardPw = params[2];
            certifyId = params[3];
            phoneNum = params[4];
            // authNum is an empty string when SMS verification is off or there is no SIM.
            String authNum = params[5]; // SMS 인증 관련 인증번호
            // -------------------------------------------------------------------------------------------------
            if(libCode.length() == 0 || userId == null || userPw == null || certifyId == null) {
                // 회원 정보 없음.
                return null;
            }
            // A null card password becomes empty, and a blank one is sent without encoding; the id
            // and password are always encoded.
            if(userCardPw == null) {
                userCardPw = "";
            }
            // -------------------------------------------------------------------------------------------------
            // 아이디, 비밀번호, 회원확인비밀번호 값 인코딩 (필드에는 원래 값 유지)
            String encodedUserId = LibropiaUtil.getEncodedStr(userId);
            String encodedUserPw = LibropiaUtil.getEncodedStr(userPw);
            String encodedCardPw = userCardPw;
            if(encodedCardPw != null && encodedCardPw.trim().length() != 0) {
                encodedCardPw = LibropiaUtil.getEncodedStr(encodedCardPw);
            }

            StringBuffer buff = new StringBuffer();
            buff.append(getResources().getString(AppResources.string.url_libropia_web));
            // ** 클래스회원(서비스번호=1) / 서비스구분 값 : 0=일반, 1=클래스회원
            if(serviceNum == 0) {
                // 일반 회원 (서비스구분값 - 0)
                buff.append("serviceName=MB_04_03_02_SERVICE");
            } else {
                // 클래스 회원 (서비스구분값 - 1)
                buff.append("serviceName=MB_04_03_04_SERVICE");
            }
            // The main app user id is built the same way as in AuthAsynctask.
            String mainId = LibropiaUtil.getUserId(getApplicationContext(), true, true);
            buff.append("&userId=" + mainId);
            buff.append("&encryptFromId=Y");
            buff.append("&libCode=" + libCode);
            buff.append("&libUserId=" + encodedUserId);
            buff.append("&libUserPw=" + encodedUserPw);
            buff.append("&libCardPw=" + encodedCardPw);
            buff.append("&certifyId=" + certifyId);
            buff.append("&authNum=" + authNum);
            buff.append("&deviceType=" + getResources().getString(AppResources.string.device_type));
            String url = buff.toString();

            // LibData.getLoginResult parses the response; null or a network failure is reported as
            // a communication error.
            return LibData.getLoginResult(url);
        }

        @Override
        protected void onPostExecute(LibropiaDataVO data) {
            // -------------------------------------------------------
            if(progressDialog != null && progressDialog.isShowing() == true && isCancelled() == false) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            // -------------------------------------------------------
            // 통신 성공
            if(data != null && data.isNextwrokSuccess() == true) {
                // 로그인 성공
                if(data.getResultCode() != null && data.getResultCode().equals("Y")) {
                    // A saveable success needs content that is an array of exactly three non-empty
                    // strings; these are stored together with the raw id and password and the flag
                    // "Y".
                    if(data.getContent() != null) {
                        String[] loginResult = (String[]) data.getContent();
                        if(loginResult.length == 3) {
                            if(loginResult[0] != null && loginResult[0].length() != 0) {
                                if(loginResult[1] != null && loginResult[1].length() != 0) {
                                    if(loginResult[2] != null && loginResult[2].length() != 0) {
                                        // 도서관 회원 정보 DB 업데이트
                                        LibManageListDBHelper libManageListDBHelper = new LibManageListDBHelper(getApplicationContext());
                                        libManageListDBHelper.updateLibData(LibModifyActivity.this, libCode, userId, userPw, loginResult[0], loginResult[1], loginResult[2], "Y");
                                        // 이전 회원 정보 삭제
                                        LibCardListDBHelper libCardListDBHelper = new LibCardListDBHelper(getApplicationContext());
                                        // Deletes this library's stored cards using the flag "Y",
                                        // then shows the closing dialog that finishes with
                                        // RESULT_OK.
                                        libCardListDBHelper.deleteLibCard(libCode, "Y");
                                        // 메시지창(경고창) 띄운 후 화면 종료
                                        showMsgWindowFinish(LibModifyActivity.this, "알림", "수정 되었습니다.", "확인");
                                        // Returning here skips the invalid-data message below.
                                        return;
                                    }
                                }
                            }
                        }
                        // Any other shape of content, such as two entries or an empty string,
                        // shows the invalid-data message; null content shows nothing at all.
                        LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "데이터가 올바르지 않습니다.", "확인");
                    }

                } else {
                    // 로그인 실패
                    String resultMsg = "인증 되지 않았습니다.";
                    // The server's message replaces the default text when it is non-empty.
                    if(data.getResultMsg() != null && data.getResultMsg().length() != 0) {
                        resultMsg = data.getResultMsg();
                    }
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", resultMsg, "확인");
                }
            } else {
                // 통신 실패
                LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // -------------------------------------------------------
            progressDialog = new ProgressDialog(LibModifyActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다.");
            // Backing out of the dialog cancels the task, so onPostExecute never runs and nothing
            // is saved.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            try {
                // If the window is gone, the show error is logged and the task continues without a
                // visible spinner.
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
    }
}
