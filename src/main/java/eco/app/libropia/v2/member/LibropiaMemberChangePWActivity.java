/*
 * Lets a member who has forgotten their password ask the server to email an authentication number,
 * check that number, and then move on to a screen for entering a new password. The id typed by the
 * user and a domain chosen from a dialog or a second screen are validated in the click listener,
 * then joined as id@domain inside one of two background tasks. Each task encrypts and URL-encodes
 * its values, calls the web service and reports the reply in a dialog. The shared canBtnClick flag
 * is cleared before each task starts and set again when it ends or is cancelled, so only one
 * request runs at a time. A successful check opens the new-password screen, and this screen closes
 * when that screen returns RESULT_OK.
 */
package eco.app.libropia.v2.member;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Single screen whose two buttons share one listener, with two AsyncTask inner classes for the
 * send and confirm requests.
 */
public class LibropiaMemberChangePWActivity extends AppCompatActivity {

    /**
     * The three input fields are looked up in onCreate, so they are null until then and must not
     * be read before it runs.
     */
    private EditText editEmailAddress = null;
    private EditText editEmailHost = null;
    private EditText editPassword = null;

    /**
     * Handles results from the two screens this activity starts, matched by request code; any
     * other code goes to the superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == GlobalVariable.LIBROPIA_USER_REGIST_EMAIL) {

            if (resultCode == RESULT_OK) {
                // The domain screen's result is read from the "emailHost" extra and replaces
                // whatever domain was shown before.
                Bundle extras = data.getExtras();
                String host = extras.getString("emailHost"); //** 이메일 호스트

                editEmailHost.setText(host);
            }

            // Cancelled or failed domain entry leaves the current domain unchanged.
            return;
        }

        if (requestCode == GlobalVariable.LIBROPIA_USER_INPUT_PW) {

            if (resultCode == RESULT_OK) {
                // The new-password screen returned success, so the whole password-change flow ends
                // here.
                finish();
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lays out the screen edge to edge, hides the close button, wires the two action buttons and
     * turns the domain field into a picker.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.libropia_change_pw);

        // From API 30 the window no longer fits system windows itself, so the insets listener
        // below must pad the content instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        // Pads the root layout by the status and navigation bar sizes so fields are not drawn
        // under them, and passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.root_layout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        ((TextView)findViewById(AppResources.id.textTitle)).setText("비밀번호 변경");
        findViewById(AppResources.id.btnClose).setVisibility(View.INVISIBLE);

        findViewById(AppResources.id.btnSendMail).setOnClickListener(onClick);//** 인증번호 발송
        findViewById(AppResources.id.btnConfitmAuthNo).setOnClickListener(onClick);//** 확인

        ((TextView)findViewById(AppResources.id.textInfo)).setText(getResources().getString(AppResources.string.msg_libropia_chnage_pw_info1));
        ((TextView)findViewById(AppResources.id.textEmailAt)).setText("@");

        editEmailAddress = (EditText)findViewById(AppResources.id.editEmailAddress);
        editEmailHost = (EditText)findViewById(AppResources.id.editEmailHost);
        editPassword = (EditText)findViewById(AppResources.id.editPassword);

        // The domain field can take no focus, so no keyboard opens for it; its text only changes
        // through the picker or the domain screen.
        editEmailHost.setFocusable(false);
        editEmailHost.setClickable(false);
        editEmailHost.setFocusableInTouchMode(false);

        //** 이메일 호스트 눌렀을때
        editEmailHost.setOnTouchListener(new View.OnTouchListener() {
            // Opens the picker once per tap, on finger lift, and returns true to consume every
            // touch event so the field itself never reacts.
            @Override public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                if (action == MotionEvent.ACTION_UP) {
                    showEmailListDialog();
                }

                return true;
            }
        });
    }

    /**
     * Offers common mail domains; choosing one writes it straight into the domain field.
     */
    private void showEmailListDialog() {

        // Index 0 is the free-entry option and is handled separately; indexes 1 to 8 are literal
        // domains copied into the field.
        final CharSequence[] items = new CharSequence[] {"직접입력", "naver.com", "gmail.com", "nate.com", "hanmail.net", "daum.net", "empas.com", "yahoo.com", "hotmail.com"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("이메일을 선택하세요.");
        // A checked index of -1 means no item starts selected, so the current field value is not
        // highlighted.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                // Free entry opens a separate screen whose answer arrives in onActivityResult
                // under LIBROPIA_USER_REGIST_EMAIL.
                if (which == 0) {
                    Intent intent = new Intent(LibropiaMemberChangePWActivity.this, LibropiaMemberRegistEmailActivity.class);
                    startActivityForResult(intent, GlobalVariable.LIBROPIA_USER_REGIST_EMAIL);
                } else {
                    editEmailHost.setText(items[which]);
                }

                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Shared click handler: validates the inputs, then starts the matching background task; every
     * path ignores taps while canBtnClick is false.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override public void onClick(View v) {

            if (v.getId() == AppResources.id.btnCancel) {
                finish();
            } else if (v.getId() == AppResources.id.btnSendMail) {

                // A task is already running, so this tap is dropped.
                if (canBtnClick == false) return;

                // Both parts are trimmed, so an entry of only spaces counts as empty.
                String emailAddress = editEmailAddress.getText().toString().trim();
                String emailHost = editEmailHost.getText().toString().trim();
                //** 이메일 아이디 체크
                if (emailAddress.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "아이디를 입력하세요", "확인");
                    return;
                }
                // The '@' is shown by a fixed label and added when the parts are joined, so the id
                // itself must not contain one.
                if (emailAddress.contains("@")) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }
                //** 이메일 호스트 체크
                if (emailHost.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "아이디를 입력하세요", "확인");
                    return;
                }
                if (emailHost.contains("@")) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }
                // A domain needs at least one dot; "mail.com" passes, "localhost" is rejected.
                if (emailHost.contains(".") == false) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }


                new SendEmailAsyncTask().execute(emailAddress, emailHost);

            } else if (v.getId() == AppResources.id.btnConfitmAuthNo) {

                // The confirm path repeats the same id and domain checks as the send path, after
                // first requiring a non-empty authentication number.
                if (canBtnClick == false) return;

                String password = editPassword.getText().toString().trim();
                String emailAddress = editEmailAddress.getText().toString().trim();
                String emailHost = editEmailHost.getText().toString().trim();

                //** 인증번호 체크
                if (password.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "인증 번호를 입력하세요.", "확인");
                    return;
                }

                //** 아이디 체크
                if (emailAddress.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "아이디를 입력하세요", "확인");
                    return;
                }
                if (emailAddress.contains("@")) {
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }
                //** 이메일 호스트 체크
                if (emailHost.length() == 0) {
                    // The flag is set true on these failures as well; no task has started, so the
                    // next tap is accepted either way.
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "아이디를 입력하세요", "확인");
                    return;
                }
                if (emailHost.contains("@")) {
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }
                if (emailHost.contains(".") == false) {
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
                    return;
                }

                // Argument order matters: the task reads id, domain and number from indexes 0, 1
                // and 2.
                new ConfirmAuthAsyncTask().execute(emailAddress, emailHost, password);
            }
        }
    };

    /**
     * Shared between the click listener and both tasks; all of them run on the main thread, which
     * is where it is read and written.
     */
    private boolean canBtnClick = true;

    /**
     * Asks the server to email an authentication number to the address built from the id and
     * domain.
     */
    private class SendEmailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        private ProgressDialog progressDialog = null;

        /**
         * Returns null for a wrong argument count; onPostExecute turns that into the communication
         * error message.
         */
        @Override protected LibropiaDataVO doInBackground(String... values) {

            if (values.length != 2) return null;

            String emailAddress = values[0] + "@" + values[1];

            if (emailAddress == null || emailAddress.trim().length() == 0) return null;

            // If any crypto or encoding step throws, the error is only logged and the request
            // still goes out with the last value assigned to emailAddress, which may be the plain
            // joined address.
            try {
                PasswordCrypt crypt = new PasswordCrypt(LibropiaMemberChangePWActivity.this);
                crypt.init();
                emailAddress = crypt.encodePw(emailAddress);
                emailAddress = LibropiaUtil.getEncodedStr(emailAddress);
            } catch (InvalidKeyException e) {
                LibropiaLog.show(e.getMessage());
            } catch (UnsupportedEncodingException e) {
                LibropiaLog.show(e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                LibropiaLog.show(e.getMessage());
            } catch (NoSuchPaddingException e) {
                LibropiaLog.show(e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalBlockSizeException e) {
                LibropiaLog.show(e.getMessage());
            } catch (BadPaddingException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IOException e) {
                LibropiaLog.show(e.getMessage());
            }

            // The base URL comes from a string resource, and each parameter is appended with '&',
            // so that resource must already contain a query part.
            StringBuffer url = new StringBuffer();
            url.append(getResources().getString(AppResources.string.url_libropia_web));
            url.append("&serviceName=MB_04_01_10_SERVICE");
            url.append("&userId=" + emailAddress);
            url.append("&encryptFromId=Y");
            url.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

            return LibropiaData.getSimpleJsonResult(url.toString());
        }

        @Override protected void onProgressUpdate(Integer... values) {}

        /**
         * Runs instead of onPostExecute after cancel, so the button lock must be released here
         * too.
         */
        @Override protected void onCancelled() {
            super.onCancelled();
            canBtnClick = true;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();

            // Blocks both buttons until the task finishes or is cancelled, so a second tap cannot
            // start a parallel request.
            canBtnClick = false;

            //** 이메일 전송중...
            progressDialog = new ProgressDialog(LibropiaMemberChangePWActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("이메일 전송 중입니다.");
            // Backing out of the spinner cancels the task with interrupt, which leads to
            // onCancelled rather than onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface d) {
                    SendEmailAsyncTask.this.cancel(true);
                }
            });

            // show() can throw if the activity's window is already gone; the error is logged and
            // the request continues without a spinner.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        /**
         * Closes the spinner, unlocks the buttons, then shows one of three messages: a
         * communication error, a server error, or the send confirmation.
         */
        @Override protected void onPostExecute(LibropiaDataVO vo) {

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            canBtnClick = true;

            // Null covers the early returns in doInBackground as well as a failed call.
            if (vo == null || vo.isNextwrokSuccess() == false) {
                LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
                return;
            }

            // Only a result code of exactly "Y" counts as success; a server message, when
            // non-empty, replaces the default text in both branches.
            if (vo.getResultCode() == null || vo.getResultCode().equals("Y") == false) {

                String msg = "오류입니다.";
                if (vo.getResultMsg() != null && vo.getResultMsg().length() != 0) {
                    msg = vo.getResultMsg();
                }

                LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", msg, "확인");
            } else {

                String msg = "이용자 인증번호 메일발송 완료";
                if (vo.getResultMsg() != null && vo.getResultMsg().length() != 0) {
                    msg = vo.getResultMsg();
                }

                LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", msg, "확인");
            }
        }
    }

    /**
     * Shown after a successful check; the dialog cannot be dismissed by Back or an outside tap, so
     * the user must pick one of its two buttons.
     */
    private void showAlert(String msg, final String emailAddress, final String authNum) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("알림");
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setPositiveButton("새 비밀번호 입력", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(LibropiaMemberChangePWActivity.this, LibropiaUserPwActivity.class);
                intent.putExtra("userId", emailAddress);
                intent.putExtra("authNum", authNum);

                // A RESULT_OK from this screen makes onActivityResult close this activity too.
                startActivityForResult(intent, GlobalVariable.LIBROPIA_USER_INPUT_PW);
            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling here lets the user request or check a number again; the flag was
                // already reset in onPostExecute.
                canBtnClick = true;
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Checks the typed authentication number against the server for the joined address.
     */
    private class ConfirmAuthAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        private ProgressDialog progressDialog = null;
        /**
         * Kept as fields so onPostExecute can hand them to showAlert; emailAddress holds the
         * encrypted, URL-encoded form once encryption succeeds, while authNum keeps the typed
         * number.
         */
        private String emailAddress = null;
        private String authNum = null;

        @Override protected LibropiaDataVO doInBackground(String... values) {

            if (values.length != 3) return null;

            emailAddress = values[0] + "@" + values[1];
            authNum = values[2];

            // Set only when both values were encrypted and the address URL-encoded; it becomes the
            // encryptYn parameter.
            boolean isEncodingEmail = false;
            String encodedAuthNum;

            try {
                PasswordCrypt crypt = new PasswordCrypt(LibropiaMemberChangePWActivity.this);
                crypt.init();
                encodedAuthNum = crypt.encodePw(authNum);
                emailAddress = crypt.encodePw(emailAddress);

                // An empty encrypted address ends the task with null, which shows the
                // communication error.
                if (emailAddress == null || emailAddress.trim().length() == 0) {
                    return null;
                }

                //** 이메일주소 URL 인코딩
                emailAddress = LibropiaUtil.getEncodedStr(emailAddress);
                isEncodingEmail = true;
            } catch (InvalidKeyException e) {
                // Any crypto or encoding failure falls back to the plain number and leaves
                // isEncodingEmail false, so the request says encryptYn=N; the address keeps its
                // last assigned value.
                encodedAuthNum = authNum;
            } catch (NoSuchAlgorithmException e) {
                encodedAuthNum = authNum;
            } catch (NoSuchPaddingException e) {
                encodedAuthNum = authNum;
            } catch (InvalidAlgorithmParameterException e) {
                encodedAuthNum = authNum;
            } catch (IllegalBlockSizeException e) {
                encodedAuthNum = authNum;
            } catch (BadPaddingException e) {
                encodedAuthNum = authNum;
            } catch (IOException e) {
                encodedAuthNum = authNum;
            }

            //** 인증번호 URL 인코딩
            encodedAuthNum = LibropiaUtil.getEncodedStr(encodedAuthNum);

            // Uses the same base URL and userId scheme as the send task, with a different service
            // name plus the number and its encryption flag.
            StringBuffer url = new StringBuffer();
            url.append(getResources().getString(AppResources.string.url_libropia_web));
            url.append("&serviceName=MB_04_01_11_SERVICE");
            url.append("&userId=" + emailAddress);
            url.append("&encryptFromId=Y");
            url.append("&authNum=" + encodedAuthNum);
            url.append("&encryptYn=" + (isEncodingEmail ? "Y" : "N"));
            url.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

            return LibropiaData.getSimpleJsonResult(url.toString());
        }

        @Override protected void onProgressUpdate(Integer... values) {}

        @Override protected void onCancelled() {
            super.onCancelled();
            canBtnClick = true;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();

            canBtnClick = false;

            //** 인증번호 확인중...
            progressDialog = new ProgressDialog(LibropiaMemberChangePWActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 번호 확인 중입니다.");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface d) {
                    ConfirmAuthAsyncTask.this.cancel(true);
                }
            });

            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        /**
         * Same reply handling as the send task, except that success opens the new-password prompt
         * instead of a plain message.
         */
        @Override protected void onPostExecute(LibropiaDataVO vo) {

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            canBtnClick = true;

            if (vo == null || vo.isNextwrokSuccess() == false) {
                LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
                return;
            }

            if (vo.getResultCode() == null || vo.getResultCode().equals("Y") == false) {

                String msg = "오류입니다.";
                if (vo.getResultMsg() != null && vo.getResultMsg().length() != 0) {
                    msg = vo.getResultMsg();
                }

                LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", msg, "확인");

            } else {
                //** 인증 OK면 비밀번호 변경으로 이동

                String msg = "인증번호가 확인 되었습니다.";
                if (vo.getResultMsg() != null && vo.getResultMsg().length() != 0) {
                    msg = vo.getResultMsg();
                }

                // Passes on the address value stored by doInBackground and the number exactly as
                // typed.
                showAlert(msg, emailAddress, authNum);
            }

        }

    }

}
