/*
 * Runs the member login screen: it takes an ID and password, checks that neither is blank, and
 * hands them to a background task. The task encrypts both values with PasswordCrypt, or sends them
 * as typed if encryption fails, and builds a URL-encoded request on the configured web URL for
 * LibropiaData.getLibropiaLoginResult. On success it saves the ID, password and optional profile
 * values to shared data, resets the stored last-used library code, and shows a dialog whose button
 * sets RESULT_OK and closes the screen. The canBtnClick flag is shared by the click handler and
 * the task to block a second submission; it is cleared on click and set again when validation
 * fails, the task finishes or the task is cancelled. Other buttons open the user-agreement
 * (sign-up) screen and the change-password screen.
 */
package eco.app.libropia.v2.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 회원 로그인 Activity
 */
public class LibropiaMemberLoginActivity extends AppCompatActivity {
    /**
     * Assigned at the end of onCreate; the click handler reads both, and onPostExecute uses
     * editPw's window token to hide the keyboard.
     */
    private EditText editId = null;
    private EditText editPw = null;
    //연타 막기 boolean
    private boolean canBtnClick = true;

    /**
     * The positive button calls setResult on this activity, then finishes the activity passed in.
     * If the window is already gone, BadTokenException is only logged, so no dialog appears and no
     * result is set.
     */
    private void showMsgWindowFinish(final Activity activity, String title, String message, String btnName) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
            builder.create();
            builder.show();
        }catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * One listener serves all three buttons and picks the action by view id.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btnMemberRegist) {//회원 가입
                Intent intent = new Intent(LibropiaMemberLoginActivity.this, LibropiaUserAgreementActivity.class) ;
                LibropiaMemberLoginActivity.this.startActivity(intent) ;
            }else if(v.getId() == R.id.btnLogin) {//로그인
                // Blocks a second tap while a login is being validated or is in flight.
                if( canBtnClick == false) return ;
                canBtnClick = false ;

                // Trimming means input made only of spaces counts as empty and gets the prompt
                // below.
                String userId = editId.getText().toString().trim() ;
                String userPw = editPw.getText().toString().trim() ;

                if( userId.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberLoginActivity.this, "알림", "아이디를 입력하세요", "확인");
                    canBtnClick = true ;
                    return ;
                }else if( userPw.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberLoginActivity.this, "알림", "비밀번호를 입력하세요", "확인");
                    canBtnClick = true ;
                    return ;
                }else {
                    // doInBackground expects exactly this two-element array, ID first, and returns
                    // null for any other shape.
                    new UserLoginAsyncTask().execute(new String[]{userId, userPw});
                }
            }else if(v.getId() == R.id.btnChnagePw) {
                Intent intent = new Intent(LibropiaMemberLoginActivity.this, LibropiaMemberChangePWActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 회원 로그인 AsyncTask
     */
    private class UserLoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute; its cancel listener cancels this
         * task.
         */
        private ProgressDialog pd = null;
        //회원 아이디 정보
        private String userId = null ;
        //회원 비밀번호 정보
        private String userPw = null ;

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // A null return reaches onPostExecute as the communication-error case.
            if( params.length != 2 ) return null  ;
            if( params[0] == null ) return null ;
            if( params[1] == null ) return null ;

            //회원 아이디 객체
            this.userId = params[0] ;
            //회원 비빌번호
            this.userPw = params[1] ;
            //회원 id, password 가 입력되어야 한다.
            if( this.userId == null || this.userId.trim().length() == 0) return null ;
            if( this.userPw == null || this.userPw.trim().length() == 0) return null ;
            //암호화 여부 정보
            String encryptYn = "N" ;
            //암호화된 패스워드 정보
            String strPw = null ;
            //암호화된 아이디 정보
            String strId = null ;

            // 비밀번호 암호화
            try {
                // If any listed exception is thrown, encryptYn stays "N". That includes a throw
                // while encoding the ID after the password was already encrypted. The fallback
                // below then replaces both values with the typed ones, so the server never gets a
                // mix.
                PasswordCrypt crypt = new PasswordCrypt(LibropiaMemberLoginActivity.this) ;
                crypt.init();
                //전달할 패스워드 정보
                strPw = crypt.encodePw(this.userPw) ;
                //전달할 아이디 정보
                strId = crypt.encodePw(this.userId) ;

                //암호화 여부 정보
                encryptYn = "Y" ;
            } catch (InvalidKeyException e) {

            } catch (NoSuchAlgorithmException e) {

            } catch (NoSuchPaddingException e) {

            } catch (InvalidAlgorithmParameterException e) {

            } catch (IllegalBlockSizeException e) {

            } catch (BadPaddingException e) {

            } catch (IOException e) {

            }
            //암호화 실패 시 원본 값 사용
            if( encryptYn.equals("N")) {
                // The server is told which form it received through the encryptYn parameter.
                strPw = this.userPw ;
                strId = this.userId ;
            }
            //URL Encode 구성
            String encodePw = LibropiaUtil.getEncodedStr(strPw) ;
            // Encoding keeps characters such as & or = inside the values from splitting the query
            // string.
            String encodeId = LibropiaUtil.getEncodedStr(strId) ;

            //로그인 데이터 처리 구성
            StringBuffer sbuffer = new StringBuffer() ;
            //Libropia Url 구성
            sbuffer.append(getResources().getString(R.string.url_libropia_web)) ;
            //서비스명 파라미터구성
            sbuffer.append("&serviceName=" + "MB_04_01_02_SERVICE") ;
            //사용자 아이디 파라미터 구성
            sbuffer.append("&userId=" + encodeId) ;
            //사용자 비밀번호 구성
            sbuffer.append("&userPassword=" + encodePw) ;
            //사용자 암호화 여부 정보 구성
            sbuffer.append("&encryptYn=" + encryptYn) ;
            //사용자 푸시 정보 구성
            sbuffer.append("&pushSerialNo=") ;
            //사용자 기기 정보 구성
            sbuffer.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext())) ;
            //사용자 기기명 정보 구성
            sbuffer.append("&deviceType=" + getResources().getString(R.string.device_type)) ;

            // Runs on the background thread; the returned value object is only examined in
            // onPostExecute on the UI thread.
            LibropiaDataVO libropiaData = LibropiaData.getLibropiaLoginResult(sbuffer.toString());
            return libropiaData;

        }

        /**
         * Not called after cancel; onCancelled runs instead. The spinner is dismissed first, then
         * the button is enabled again, and then there are three outcomes: no result or network
         * failure, a result code other than "Y", or success.
         */
        @Override
        protected void onPostExecute(final LibropiaDataVO reuslt) {
            //ProgressBar 끝내기 실행
            if( this.pd != null && this.pd.isShowing()) {
                // Dismissing after the window is gone can throw; that is logged so the result is
                // still handled.
                try {
                    this.pd.dismiss();

                }catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                }catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            // Enabled again before any message is shown, so the user can retry after an error.
            canBtnClick = true ;

            if( reuslt == null ||  reuslt.isNextwrokSuccess() == false) {
                LibropiaUtil.showMsgWindow(LibropiaMemberLoginActivity.this, "알림",  getResources().getString(R.string.msg_can_not_communication), "확인");
            }else if( reuslt.getResultCode() == null || reuslt.getResultCode().equals("Y") == false) {
                //에러 메세지가 없으면 에러메세지 대체
                String resultMsg = "오류입니다." ;
                //에러 메세지가 있으면
                if( reuslt.getResultMsg() != null && reuslt.getResultMsg().length() != 0) {
                    // The server's message is used only when it is non-empty; otherwise the
                    // generic text above is shown.
                    resultMsg = reuslt.getResultMsg() ;
                }
                LibropiaUtil.showMsgWindow(LibropiaMemberLoginActivity.this, "알림", resultMsg, "확인");
            }else {
                // Hides the keyboard before the success dialog covers the form.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE) ;
                imm.hideSoftInputFromWindow(editPw.getWindowToken(), 0) ;

                //사용자 아이디 입력
                LibropiaUtil.setUserId(getApplicationContext(), userId) ;
                //사용자 패스워드 정보 입력
                LibropiaUtil.setUserPw(getApplicationContext(), userPw) ;

                // The option values are cast to String, so a non-String value here would throw
                // ClassCastException.
                if( reuslt.getOption() != null ) {
                    LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname), (String)reuslt.getOption());
                }
                if( reuslt.getOption1() != null ) {
                    LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_sex), (String)reuslt.getOption1());
                }
                //마지막 사용 도서관 코드 초기화
                LibropiaUtil.setSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code), "000000") ;
                // The screen closes with RESULT_OK only when the user presses the dialog button.
                showMsgWindowFinish(LibropiaMemberLoginActivity.this, "알림", "로그인이 완료 되었습니다.", "확인");

            }
        }

        /**
         * Reached when the progress dialog is cancelled by back press or outside touch. The flag
         * is reset here because onPostExecute will not run.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            canBtnClick = true ;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set again here so the guard holds however this task is started.
            canBtnClick = false ;
            pd = new ProgressDialog(LibropiaMemberLoginActivity.this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("로그인 중입니다.");
            // cancel(true) may interrupt the network call on the background thread.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            // If showing fails, the task still runs without a spinner; the isShowing check in
            // onPostExecute then skips dismissal.
            try {
                pd.show();
            } catch ( WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch ( IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }

        }



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libropia_user_login);

        // On Android 11 and above, content is drawn edge to edge behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // Light-status-bar draws dark icons, which suits the white status bar colour set next.
        getWindow().getDecorView().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.WHITE);
        // Pads the root layout by the system bar insets so edge-to-edge drawing does not hide
        // controls under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        ((TextView)findViewById(R.id.textTitle)).setText("로그인");
        // INVISIBLE rather than GONE, so the title bar keeps its layout space.
        findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnMemberRegist).setOnClickListener(this.onClick);
        findViewById(R.id.btnLogin).setOnClickListener(this.onClick);

        findViewById(R.id.btnChnagePw).setOnClickListener(this.onClick);
        editId = (EditText)findViewById(R.id.editId);
        editPw = (EditText)findViewById(R.id.editPw);
    }
}
