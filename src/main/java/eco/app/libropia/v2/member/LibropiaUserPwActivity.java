/*
 * Lets a user set a new password. Two entry fields are checked on the UI thread, then a background
 * task sends the new password to a web service along with the user id and auth number taken from
 * the launching intent. The reply decides whether the screen closes with RESULT_OK or stays open
 * showing a message. onCreate must run first, since it binds the fields and reads userId and
 * authNum; when either is missing the task returns null and the general communication-failure
 * message appears. The progress dialog field is shared by the task's onPreExecute and
 * onPostExecute, and cancelling that dialog cancels the task.
 */
package eco.app.libropia.v2.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class LibropiaUserPwActivity extends AppCompatActivity {
    /**
     * Created anew in each task's onPreExecute and dismissed in onPostExecute; null until the
     * first submit.
     */
    private ProgressDialog progressDialog = null;
    private EditText editPw = null;
    private EditText editPwConfirm = null;
    /**
     * Read from the launching intent in onCreate; stays null when that extra is absent, and then
     * every submit ends in the communication-failure message.
     */
    private String userId = null;
    private String authNum = null;

    /**
     * Checked at the start of doLogin; while false, a submit returns at once with no dialog.
     */
    private boolean canDataLoad = true;

    /**
     * Shared by the background layout, the inner layout and both buttons. btnClose and
     * layoutParents close the screen with no result set, and btnChange submits. A tap on
     * layoutLogin matches no branch and does nothing.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            if(v.getId() == R.id.btnClose) {
                finish();
            }else if(v.getId() == R.id.layoutParents) {
                finish();
            }else if(v.getId() == R.id.btnChange) {
                doLogin();
            }
        }
    };

    /**
     * Runs the checks in order and stops at the first one that fails: new password empty,
     * confirmation empty, confirmation length outside 10..20, then mismatch. Each failure shows a
     * one-button dialog and returns before any network work. The length is tested on the
     * confirmation and equality is tested after it, so a value that passes has both fields at
     * 10..20 characters. For example, a matching 9-character pair stops at the length check.
     */
    private void doLogin() {
        if(!canDataLoad) {
            return;
        }

        // Both values are trimmed, so " abc " and "abc" count as the same password.
        String newPw = editPw.getText().toString().trim();
        String newConfirm = editPwConfirm.getText().toString().trim();

        if(newPw.length() == 0) {
            LibropiaUtil.showMsgWindow(LibropiaUserPwActivity.this, "알림", "새 비밀번호를 입력하세요.", "확인");
            return;
        }

        if(newConfirm.length() == 0) {
            LibropiaUtil.showMsgWindow(LibropiaUserPwActivity.this, "알림", "새 비밀번호 확인을 입력하세요.", "확인");
            return;
        }

        // The bounds are inclusive: 10 and 20 characters pass, while 9 and 21 fail.
        if(newConfirm.length() < 10 || newConfirm.length() > 20) {
            LibropiaUtil.showMsgWindow(LibropiaUserPwActivity.this, "알림", "비밀번호는 10~20자로 입력헤주세요.(영문,숫자 모두 포함)", "확인");
            return;
        }

        if(!newPw.equals(newConfirm)) {
            LibropiaUtil.showMsgWindow(LibropiaUserPwActivity.this, "알림", "비밀번호와 비밀번호 확인이 서로 맞지 않습니다.", "확인");
            return;
        }

        // The trimmed new password is the task's only parameter; doInBackground returns null for
        // any other count.
        new ChangePwAsyncTask().execute(new String[]{newPw});
    }

    /**
     * Sends the change request off the UI thread and reports the outcome on it. A null result from
     * any early exit is handled in onPostExecute the same way as a network failure.
     */
    private class ChangePwAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            if(params.length != 1) {
                return null;
            }

            LibropiaDataVO result = null;

            String pw = params[0];

            // A missing password, auth number or user id aborts with null.
            if(pw == null || authNum == null || userId == null) {
                return result;
            }

            // Only the password is URL-encoded as UTF-8. For example, "a b&c" becomes "a+b%26c",
            // so it cannot break up the query string.
            String encodedPw = encodeParam(pw);
            if(encodedPw == null) {
                return result;
            }

            StringBuffer changeUrl = new StringBuffer();
            // serviceName is appended straight after the base URL resource with no '?' or '&'
            // between them, so that resource must already end where a parameter can follow.
            changeUrl.append(getResources().getString(R.string.url_libropia_web));
            changeUrl.append("serviceName=MB_04_01_12_SERVICE");
            changeUrl.append("&userId=" + userId);
            changeUrl.append("&encryptFromId=Y");
            changeUrl.append("&authNum=" + authNum);
            changeUrl.append("&userPass=" + encodedPw);
            changeUrl.append("&deviceType=" + getResources().getString(R.string.device_type));
            // The returned object's network flag, result code and message drive onPostExecute.
            result = LibropiaData.getSimpleJsonResult(changeUrl.toString());

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                // Window exceptions from dismiss are logged rather than thrown, so a dialog whose
                // window is already gone does not stop the result handling below.
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            // There are three outcomes. Network success with code "Y" closes the screen with
            // RESULT_OK once the user confirms. Network success with any other code, null
            // included, shows a message and keeps the screen open. A null result or a network
            // failure shows the shared communication-failure text.
            if(result != null && result.isNextwrokSuccess()) {
                if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    String msg = "비밀번호가 변경되었습니다.";
                    // In both branches a non-empty server message replaces the default text.
                    if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        msg = result.getResultMsg();
                    }
                    showMsgWindowFinish(LibropiaUserPwActivity.this, "알림", msg, "확인");

                }else {
                    String msg = "인증 되지 않았습니다.";
                    if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        msg = result.getResultMsg();
                    }
                    LibropiaUtil.showMsgWindow(LibropiaUserPwActivity.this, "알림", msg, "확인");
                }

            }else {
                LibropiaUtil.showMsgWindow(LibropiaUserPwActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LibropiaUserPwActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("비밀번호 변경 중입니다.");
            // Cancelling the dialog, for example with the back key, calls cancel(true) on the
            // task, so onPostExecute does not run and the reply is dropped.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });

            // show() can throw when the activity's window is no longer valid; the exception is
            // logged and the request still goes ahead without a visible spinner.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }

        }
    }

    /**
     * Returns null only when the UTF-8 charset is unsupported, and doInBackground then aborts.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LibropiaLog.show(e.getMessage());
            return null;
        }
    }

    /**
     * The button sets RESULT_OK on ctx and finishes it, so the caller learns of the change only
     * after the user acknowledges it. If show() throws BadTokenException, the exception is logged
     * and the activity stays open with no result set.
     */
    private void showMsgWindowFinish(Activity ctx, String title, String msg, String btnMsg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ctx.setResult(Activity.RESULT_OK);
                    ctx.finish();
                }
            });
            builder.create();
            builder.show();
        }catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.libropia_userpw);
        editPw = (EditText)findViewById(R.id.editPw);
        editPwConfirm = (EditText)findViewById(R.id.editPwConfirm);

        findViewById(R.id.layoutParents).setOnClickListener(onClick);
        findViewById(R.id.layoutLogin).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnChange).setOnClickListener(onClick);

        // Each extra is read only when present; an absent one leaves its field null.
        if(getIntent().hasExtra("userId")) {
            userId = getIntent().getStringExtra("userId");
        }
        if(getIntent().hasExtra("authNum")) {
            authNum = getIntent().getStringExtra("authNum");
        }

        // The keyboard's Done action, or an Enter key event, on the confirmation field submits
        // just as btnChange does. Returning true marks the event as handled, and false lets other
        // actions pass on.
        editPwConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    doLogin();
                    return true;
                }
                return false;
            }
        });
    }

}
