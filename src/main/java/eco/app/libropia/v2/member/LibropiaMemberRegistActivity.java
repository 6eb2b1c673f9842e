/*
 * Collects a new member's email id, password and nickname, checks them when the register button is
 * pressed, asks the user to confirm, then sends the sign-up request on a background task and
 * reports the server's answer. The email host comes either from a fixed pick list or from a
 * separate entry screen, whose result arrives through onActivityResult. The click handler, the
 * confirm dialog and the task callbacks share the canBtnClick flag. It is cleared when an attempt
 * begins and set back on each validation failure, on dialog cancel, on task cancel and when the
 * task finishes, so only one attempt runs at a time.
 */
package eco.app.libropia.v2.member;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LibropiaMemberRegistActivity extends AppCompatActivity {

    private EditText editEmailAddress = null;
    private EditText editEmailHost = null;
    private EditText editPassword = null;
    private EditText editPasswordConfirm = null;
    private EditText editUserNickName = null;

    /**
     * Read and written only on the main thread. It is false from the moment a register click gets
     * past the first check until validation fails, the confirm dialog is cancelled, or the task
     * ends or is cancelled.
     */
    private boolean canBtnClick = true;			// 버튼 중복 클릭 방지

    /**
     * 등록 Event
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each failed check below sets canBtnClick back to true before returning. Without
            // that, the register button would ignore every later click after one bad input.
            if(v.getId() == R.id.btnRegist) {
                if(!canBtnClick) {
                    return;
                }
                canBtnClick = false;
                final String emailAddress = editEmailAddress.getText().toString().trim();			// 이메일주소
                final String emailHost = editEmailHost.getText().toString().trim();
                final String password = editPassword.getText().toString().trim();
                String passwordConfirm = editPasswordConfirm.getText().toString().trim();
                String userNickName = editUserNickName.getText().toString().trim();

                if(emailAddress.length() == 0) {		//아이디 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "아이디를 입력하세요", "확인");
                    return;
                }

                // The id field holds only the part before the '@', which textEmailAt shows
                // separately, so an '@' here is rejected: "kim@x" fails and "kim" passes.
                if(emailAddress.contains("@")) {		//아이디 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }

                if(emailHost.length() == 0) {		//아이디 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "아이디를 입력하세요", "확인");
                    return;
                }

                if(emailHost.contains("@")) {		//아이디 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }

                // The host needs at least one dot: "gmail" fails and "gmail.com" passes. Every
                // host in the pick list contains a dot, so only hosts typed on the entry screen
                // can fail here.
                if( !emailHost.contains(".") ) {		//아이디 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }

                if(password.length() == 0) {		//비밀번호 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "비밀번호를 입력하세요", "확인");
                    return;
                }

                if(passwordConfirm.length() == 0) {		//비밀번호 확인 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "비밀번호 확인을 입력하세요", "확인");
                    return;
                }

                // Equality is checked before length, so two different inputs get the mismatch
                // message even when both are too short.
                if( !password.equals(passwordConfirm) ) {
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "입력한 비밀번호가 서로 맞지 않습니다. 다시 입력해주세요.", "확인");
                    return;
                }

                // Length is counted after trim, and the range is inclusive: 10 and 20 characters
                // pass, while 9 and 21 fail.
                if( !(password.length() >= 10 && password.length() <= 20) ) {		//비밀번호 길이 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "비밀번호는 10~20자로 입력헤주세요.(영문,숫자 모두 포함)", "확인");
                    return;
                }

                if(userNickName.length() == 0) {		//닉네임 체크
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "닉네임을 입력하세요", "확인");
                    return;
                }

                //확인알럿
                showAlert(emailAddress, emailHost, password, userNickName);

            } else if(v.getId() == R.id.btnCancel) {
                finish();
            }
        }
    };

    /**
     * Shows the entered id and password in a confirm dialog. Confirming starts the task with the
     * four values in the order doInBackground reads them (address, host, password, nickname).
     * Cancel re-enables the register button. canBtnClick stays false while the dialog is open.
     */
    private void showAlert(final String emailAddress, final String emailHost, final String password, final String userNickName) {
        String msg = "입력하신 정보입니다.\n\n";
        msg += "아이디    : " + emailAddress + "@" + emailHost + "\n";
        msg += "비밀번호 : " + password + "\n\n";
        msg += "이 정보로 회원가입 하시겠습니까?";

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("입력확인");
        alert.setMessage(msg);
        // Back press and outside taps cannot close the dialog, so one of the two buttons decides
        // whether the flag is restored or handed on to the task.
        alert.setCancelable(false);
        alert.setPositiveButton("회원가입", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                //회원가입시작
                new UserRegistAsyncTask().execute(emailAddress, emailHost, password, userNickName);

            }
        });
        alert.setNegativeButton("취소", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                canBtnClick = true;
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * 리스트 팝업 보여주기
     */
    private void showEmailListDialog() {
        // Index 0 opens the free-entry screen instead of being copied into the host field. Indices
        // 1 to 8 are inserted as they are.
        final CharSequence[] items = {"직접입력", "naver.com", "gmail.com", "nate.com", "hanmail.net", "daum.net", "empas.com", "yahoo.com", "hotmail.com"};

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("이메일을 선택하세요.");
        // -1 preselects no item, and the dialog closes on the first tap.
        alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if(which == 0) {
                    //직접입력
                    Intent intent = new Intent(LibropiaMemberRegistActivity.this, LibropiaMemberRegistEmailActivity.class);
                    // onActivityResult matches this request code again to route the typed host
                    // back into editEmailHost.
                    startActivityForResult(intent, GlobalVariable.LIBROPIA_USER_REGIST_EMAIL);

                } else {
                    editEmailHost.setText(items[which]);
                }
                dialog.dismiss();
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * 이메일 직접입력 결과 처리
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK reply replaces the host text, so a cancelled entry screen keeps the
        // previous value. Other request codes fall through to the superclass.
        if(requestCode == GlobalVariable.LIBROPIA_USER_REGIST_EMAIL) {
            //이메일 직접입력
            if(resultCode == RESULT_OK) {
                // On RESULT_OK the entry screen always supplies an Intent with an "emailHost"
                // extra, which may be an empty string.
                Bundle bundle = data.getExtras();
                String emailHost = bundle.getString("emailHost");
                editEmailHost.setText(emailHost);
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libropia_user_regist);

        // On API 30 and above, together with the layout-fullscreen flag, content is drawn under
        // the system bars. The insets listener below adds padding so that nothing sits behind
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.WHITE);

        // Pads the root layout by the system bar insets each time they are applied, and passes the
        // insets on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        ((TextView)findViewById(R.id.textTitle)).setText("회원 가입");
        ((TextView)findViewById(R.id.textEmailAt)).setText("@");
        findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnRegist).setOnClickListener(onClick);
        findViewById(R.id.btnCancel).setOnClickListener(onClick);

        editEmailAddress = (EditText)findViewById(R.id.editEmailAddress);
        editEmailHost = (EditText)findViewById(R.id.editEmailHost);
        editPassword = (EditText)findViewById(R.id.editPassword);
        editPasswordConfirm = (EditText)findViewById(R.id.editPasswordConfirm);
        editUserNickName = (EditText)findViewById(R.id.editUserNickName);

        // The host field cannot take focus or keyboard input; only the pick list or the entry
        // screen set its text.
        editEmailHost.setFocusable(false);
        editEmailHost.setClickable(false);
        editEmailHost.setFocusableInTouchMode(false);
        editEmailHost.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The list opens on finger lift only, so one tap opens it once. Returning true for
                // every event stops the EditText from handling the touch itself.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    showEmailListDialog();
                }
                return true;
            }
        });
    }




    /**
     * 회원 가입 요청
     */
    private class UserRegistAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * Created in onPreExecute. Cancelling it by back press cancels the task, which then ends
         * in onCancelled.
         */
        private ProgressDialog progressDialog = null;

        @Override
        protected LibropiaDataVO doInBackground(String... args) {

            // Expects exactly the four values passed by showAlert. Any other count returns null,
            // which onPostExecute reports as a communication failure.
            if(args.length != 4) {
                return null;
            }

            String userId = args[0] + "@" + args[1];
            String userPassword = args[2];
            String userNickName = args[3];
            boolean encryptYn = false;

            if(userId == null || userId.trim().length() == 0) {
                return null;
            }

            if(userPassword == null || userPassword.trim().length() == 0) {
                return null;
            }

            //userPw encoding
            String encUserPassword = LibropiaUtil.getEncodedStr(userPassword);	//mobile
            // An empty nickname is sent as it is, without encoding.
            if(userNickName != null && userNickName.trim().length() != 0) {
                userNickName = LibropiaUtil.getEncodedStr(userNickName);
            }

        	/*
        	 * userId: b64e(pwenc(userId))
        	 * userPassword: b64e(pwenc(userPassword))
        	 */
            try {
                // The password is first encoded with getEncodedStr, then encrypted after init,
                // then encoded once more below; the id is encrypted and then encoded. If one of
                // the caught exceptions is thrown, encUserPassword and encryptYn are left
                // unchanged, so the request carries encryptYn=N with the singly encoded password.
                PasswordCrypt ps = new PasswordCrypt(LibropiaMemberRegistActivity.this);
                ps.init();
                String pwEncUserPassword = ps.encodePw(encUserPassword);
                userId = ps.encodePw(userId);									//
                userId = LibropiaUtil.getEncodedStr(userId);			// B64 인코딩
                // Set only after both the id and the password have been transformed, so a failure
                // in either leaves the flag false.
                encryptYn =  true;
                encUserPassword = pwEncUserPassword;
            } catch(InvalidKeyException e) {
                //엔코딩 실패
            } catch(NoSuchAlgorithmException e) {
                //엔코딩 실패
            } catch(NoSuchPaddingException e) {
                //엔코딩 실패
            } catch(InvalidAlgorithmParameterException e) {
                //엔코딩 실패
            } catch(IllegalBlockSizeException e) {
                //엔코딩 실패
            } catch(BadPaddingException e) {
                //엔코딩 실패
            } catch(IOException e) {
                //엔코딩 실패
            }
            // Runs on both the success and failure paths, so the password always gets this final
            // encoding.
            encUserPassword = LibropiaUtil.getEncodedStr(encUserPassword);	// B64 인코딩

            StringBuffer buff = new StringBuffer();
            buff.append(getResources().getString(R.string.url_libropia_web));								//API SERVER 호출
            buff.append("&serviceName=");    																//서비스명
            buff.append("MB_04_01_01_SERVICE");    															//회원가입
            buff.append("&userId=" + userId);    															//사용자 아이디
            buff.append("&encryptFromId=Y");    															//사용자 아이디 엔코딩
            buff.append("&userPassword=" + encUserPassword);    											//회원 비밀번호(enc)
            buff.append("&encryptYn=" + (encryptYn?"Y":"N"));    											//암호화 여부 (Y/N)
            buff.append("&userNickName=" + userNickName);    												//사용자 닉네임
            // The push serial number is always sent empty.
            buff.append("&pushSerialNo=");												//푸쉬시리얼번호
            buff.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext()));								//사용자 디바이스번호
            buff.append("&deviceType=" + getResources().getString(R.string.device_type));				//디바이스종류

            // The network call runs on the background thread; onPostExecute handles a null or
            // failed result.
            return LibropiaData.getSimpleJsonResult(buff.toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onPostExecute does not run for a cancelled task, so on that path this is the only
            // place the button comes back.
            canBtnClick = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The click handler has already cleared the flag; setting it again keeps the guard in
            // place for the whole run.
            canBtnClick = false;
            progressDialog = new ProgressDialog(LibropiaMemberRegistActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("회원 가입 중입니다.");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            // show() and dismiss() can throw when the activity's window is no longer valid. The
            // exception is logged and the task carries on.
            try {
                progressDialog.show();
            } catch(WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch(IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(LibropiaDataVO object) {

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch(IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                } catch(WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            canBtnClick = true;

            // Three outcomes: result code "Y" shows a message that finishes this screen; any other
            // code shows the server's message, or "오류입니다." when it is empty; a null result or
            // network failure shows the communication-error string.
            if(object != null && object.isNextwrokSuccess()) {
                if(object.getResultCode() != null && object.getResultCode().equals("Y")) {
                    LibropiaUtil.showMsgWindowFinish(LibropiaMemberRegistActivity.this, "알림", "회원 가입이 완료되었습니다.\n로그인 후 이용 바랍니다.", "확인");

                } else {
                    String msg = "오류입니다.";
                    if(object.getResultMsg() != null && object.getResultMsg().length() != 0) {
                        msg = object.getResultMsg();
                    }
                    LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", msg, "확인");
                }

            } else {
                LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

    }
}
