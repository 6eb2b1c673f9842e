/*
 * Lets a signed-in member change their nickname or password from one screen. Button clicks and the
 * nickname field's Done/Enter key go through checks in the activity, which then pass the input to
 * one of two AsyncTasks. Each task builds a query URL, calls LibropiaData.getSimpleJsonResult off
 * the main thread, and reports the outcome in a message window. The shared canBtnClick flag is
 * cleared in each task's onPreExecute and set again in onPostExecute or onCancelled, so a second
 * request cannot start while one is running. On success the new nickname or password is saved
 * through LibropiaUtil's helpers.
 */
package eco.app.libropia.v2.member;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.EditorInfo;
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

public class LibropiaMemberInfoActivity extends AppCompatActivity {

    /**
     * These fields are bound in onCreate after setContentView, so the listener and tasks may only
     * use them once onCreate has run.
     */
    private EditText editUserNickName = null;
    private EditText editPasswordOld = null;
    private EditText editPasswordNew = null;
    private EditText editPasswordNewConfirm = null;

    /**
     * Guards against overlapping requests. It is only read and written on the main thread: in the
     * click listener, in goChangeNick and in the tasks' onPreExecute, onPostExecute and
     * onCancelled. No synchronization is needed.
     */
    private boolean canBtnClick = true;
    /**
     * One listener serves the three buttons registered in onCreate. It branches on view id, and
     * every branch returns, so each click runs at most one action.
     */
    private View.OnClickListener onClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            // 닫기 버튼
            if (v.getId() == R.id.btnClose)
            {
                LibropiaMemberInfoActivity.this.finish();
                return;
            }

            // 수정 버튼
            if (v.getId() == R.id.btnModifyNick)
            {
                // The nickname button and the keyboard Done action both call goChangeNick, so both
                // paths apply the same checks.
                goChangeNick();
                return;
            }

            // 비밀번호 변경 버튼
            if (v.getId() == R.id.btnModifyPw)
            {
                // 버튼 클릭 불가한 경우
                if (canBtnClick == false)
                    return;

                // All three values are trimmed before any check and are sent trimmed. A field
                // holding only spaces counts as empty, and leading or trailing spaces never reach
                // the server.
                String oldPw = editPasswordOld.getText().toString().trim();
                String newPw = editPasswordNew.getText().toString().trim();
                String confirmPw = editPasswordNewConfirm.getText().toString().trim();

                // Checks run in a fixed order, and each shows one message and stops: empty old,
                // empty new, empty confirm, mismatch, then length. If every field is left empty,
                // only the old-password message appears.
                if (oldPw.length() == 0)
                {
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "기존 비밀번호를 입력하세요", "확인");
                    return;
                }

                if (newPw.length() == 0)
                {
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "새 비밀번호를 입력하세요", "확인");
                    return;
                }

                if (confirmPw.length() == 0)
                {
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "새 비밀번호 확인을 입력하세요", "확인");
                    return;
                }

                // 입력한 새 비밀번호가 동일한지 체크
                if (newPw.equals(confirmPw) == false)
                {
                    // Comparison is exact and case-sensitive on the trimmed values, so "Abc"
                    // against "abc" ends here.
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "입력한 새 비밀번호가 서로 맞지 않습니다. 다시 입력해주세요.", "확인");
                    return;
                }

                // 입력한 비밀번호 길이 체크
                if (newPw.length() < 10 || newPw.length() > 20)
                {
                    // Both ends of the limit are inclusive and apply to the trimmed new password.
                    // Lengths 10 and 20 pass, while 9 or 21 end here. This branch tests length
                    // only.
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "비밀번호는 10~20자로 입력헤주세요.(영문,숫자 모두 포함)", "확인");
                    return;
                }

                // 변경 요청
                new PwChangeAsyncTask().execute(oldPw, newPw);
            }
        }
    };

    /**
     * Checks the nickname and starts the change. The canBtnClick guard also covers repeated Enter
     * events: execute() runs onPreExecute at once on the calling thread, so after a task starts,
     * the next event sees false and returns.
     */
    private void goChangeNick()
    {
        // 버튼 클릭 불가한 경우
        if (canBtnClick == false)
            return;

        // 입력한 닉네임 입력 체크
        String nickName = editUserNickName.getText().toString().trim();
        // A nickname of only spaces trims to empty and stops here, before the keyboard is hidden
        // and before any request is made.
        if (nickName.length() == 0)
        {
            LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "닉네임을 입력하세요", "확인");
            return;
        }

        // 키보드 숨김
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed before the task's progress dialog appears over the screen.
        imm.hideSoftInputFromWindow(editUserNickName.getWindowToken(), 0);

        // The trimmed value is passed on. doInBackground checks it again, and onPostExecute stores
        // this same value on success.
        new NickChangeAsyncTask().execute(nickName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libropia_user_info);

        // On API 30 and later the window stops fitting system windows itself. The legacy flags
        // that follow ask for the same full-screen layout on older versions, and the insets
        // listener below restores the spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // LIGHT_STATUS_BAR asks for dark status-bar icons, which keeps them visible on the white
        // status bar colour set next.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
        getWindow().setStatusBarColor(Color.WHITE);

        // Content is drawn behind the system bars, so the root layout is padded by their insets.
        // For example, a 24px status bar becomes 24px of top padding. The insets are returned
        // unconsumed, so child views can still read them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        ((TextView)findViewById(R.id.textTitle)).setText("정보 수정");

        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnModifyNick).setOnClickListener(onClick);
        findViewById(R.id.btnModifyPw).setOnClickListener(onClick);

        editUserNickName = (EditText)findViewById(R.id.editUserNickName);
        editPasswordOld = (EditText)findViewById(R.id.editPasswordOld);
        editPasswordNew = (EditText)findViewById(R.id.editPasswordNew);
        editPasswordNewConfirm = (EditText)findViewById(R.id.editPasswordNewConfirm);

        // 닉네임 설정
        String currentNickName = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname));
        // The field is filled only when a non-blank nickname is stored. Otherwise it keeps what
        // the layout gives it.
        if (currentNickName != null && currentNickName.trim().length() != 0)
            editUserNickName.setText(currentNickName);

        // 닉네임 변경 시 완료 처리
        editUserNickName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null for IME actions sent without a key event, so it is checked
                // before getKeyCode. Returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    goChangeNick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends a nickname-change request and expects exactly one string. The requested nickname is
     * kept in toChangeNickName so onPostExecute can save it once the server confirms.
     */
    private class NickChangeAsyncTask extends AsyncTask<String,Integer,LibropiaDataVO>
    {
        private ProgressDialog progressDialog = null;
        private String toChangeNickName = null;
        @Override
        protected void onProgressUpdate(Integer... progress) { }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Every null return in this method reaches onPostExecute's first branch. The user then
            // sees the communication-failure message rather than a validation message.
            if (params.length != 1)
                return null;

            toChangeNickName = params[0];
            if (toChangeNickName == null || toChangeNickName.trim().length() == 0)
                return null;

            String newNickName = LibropiaUtil.getEncodedStr(toChangeNickName);

            // 보유 닉네임 가져오기
            String currentNickName = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname));
            // The request needs the current nickname as well as the new one. If none is stored
            // locally, the task returns null before any network call.
            if (currentNickName == null || currentNickName.trim().length() == 0)
                return null;
            currentNickName = LibropiaUtil.getEncodedStr(currentNickName);

            // Both nickname values pass through getEncodedStr before going into the query. The
            // user id comes from getUserId with both flags true and is sent together with
            // encryptFromId=Y.
            String url = new StringBuffer()
                    .append(getResources().getString(R.string.url_libropia_web))
                    .append("&serviceName=MB_04_01_06_SERVICE")
                    .append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true))
                    .append("&encryptFromId=Y")
                    .append("&currentNickName=" + currentNickName)
                    .append("&changeNickName=" + newNickName)
                    .append("&deviceType=" + getResources().getString(R.string.device_type))
                    .toString();

            // This runs on the worker thread. A null or failed result is handled in onPostExecute
            // on the main thread.
            return LibropiaData.getSimpleJsonResult(url);
        }

        /* 실행 후 UI 설정 구분 */
        @Override
        protected void onPostExecute(LibropiaDataVO result)
        {
            // The dialog may already be closed, or the activity window may no longer be valid.
            // Failures from dismiss are logged and ignored so the result is still handled.
            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (BadTokenException e)
                    {
                        LibropiaLog.show(e.getMessage());
                    }
                    catch (IllegalArgumentException e) {
                        LibropiaLog.show(e.getMessage());
                    }
                }
            }

            // The flag is set again before any message is shown, so a failed attempt can be
            // retried straight away.
            canBtnClick = true;

            // A transport failure (null result or a false network flag) is checked first, then
            // resultCode. Only "Y" counts as success. For example, resultCode "N" with an empty
            // message shows the fixed fallback text.
            if (result == null || result.isNextwrokSuccess() == false)
            {
                LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            // 회원 닉네임 변경 실패 시
            if (result.getResultCode() == null || result.getResultCode().equals("Y") == false)
            {
                // The server's message is used when present. If it is null or empty, a fixed text
                // is used instead.
                String resultMsg = result.getResultMsg();
                if (resultMsg == null || resultMsg.length() == 0)
                    resultMsg = "오류입니다.";

                LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", resultMsg, "확인");
                return;
            }

            // 닉네임 저장
            LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname), toChangeNickName);

            // 완료 메세지 처리
            LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "닉네임 변경이 완료 되었습니다.", "확인");
        }

        /**
         * When the progress dialog is cancelled, cancel(true) routes here instead of to
         * onPostExecute. The dialog closes itself on cancel, so only the flag needs to be set
         * again.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            canBtnClick = true;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Cleared before background work starts and set back in onPostExecute or onCancelled.
            canBtnClick = false;

            // Cancelling the dialog, for example with Back, cancels the task with interruption.
            // The flag is then set again in onCancelled.
            progressDialog = new ProgressDialog(LibropiaMemberInfoActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("닉네임 변경 중입니다.");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });

            // show() can throw if the activity window is no longer valid. In that case the error
            // is logged and the task still runs, just without a dialog.
            try
            {
                progressDialog.show();
            }
            catch (BadTokenException e)
            {
                LibropiaLog.show(e.getMessage());
            }
            catch (IllegalArgumentException e)
            {
                LibropiaLog.show(e.getMessage());
            }
        }
    }

    /**
     * Sends a password-change request. Both passwords pass through getEncodedStr, are encrypted
     * with PasswordCrypt, and then pass through getEncodedStr again for the query string.
     */
    private class PwChangeAsyncTask extends AsyncTask<String,Integer,LibropiaDataVO>
    {
        private ProgressDialog progressDialog = null;
        private String newPw = null;
        @Override
        protected void onProgressUpdate(Integer... progress) { }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Expects exactly the old and new passwords, in that order, matching the execute call
            // in the click listener.
            if (params.length != 2)
                return null;

            // 파라미터 설정
            String oldPw = params[0];
            // The newPw field is reassigned later in this method. onPostExecute later reads this
            // field and passes it to setUserPw.
            newPw = params[1];

            if (oldPw == null || oldPw.trim().length() == 0)
                return null;

            if (newPw == null || newPw.trim().length() == 0)
                return null;

            oldPw = LibropiaUtil.getEncodedStr(oldPw);
            newPw = LibropiaUtil.getEncodedStr(newPw);

            // 파라미터 암호화
            String encryptYn = "N";
            String changePw;
            try {
                // PasswordCrypt is built with this activity and needs init() before encodePw. Any
                // crypto or IO exception is logged and returns null. No request is sent, and the
                // user sees the communication-failure message.
                PasswordCrypt passwordCrypt = new PasswordCrypt(LibropiaMemberInfoActivity.this);
                passwordCrypt.init();

                String encryptedOldPw = passwordCrypt.encodePw(oldPw);
                changePw = passwordCrypt.encodePw(newPw);
                encryptYn = "Y";
                oldPw = encryptedOldPw;
            } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
                     InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException |
                     IOException e)
            {
                LibropiaLog.show(e.getMessage());
                return null;
            }


            // The encrypted values pass through getEncodedStr once more before they are placed in
            // the query.
            oldPw = LibropiaUtil.getEncodedStr(oldPw);
            changePw = LibropiaUtil.getEncodedStr(changePw);

            // This follows the same pattern as the nickname request, but uses a different service
            // name and sends both encrypted passwords with encryptYn.
            String url = new StringBuffer()
                    .append(getResources().getString(R.string.url_libropia_web))
                    .append("&serviceName=MB_04_01_05_SERVICE")
                    .append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true))
                    .append("&encryptFromId=Y")
                    .append("&currentPassword=" + oldPw)
                    .append("&changePassword=" + changePw)
                    .append("&encryptYn=" + encryptYn)
                    .append("&deviceType=" + getResources().getString(R.string.device_type))
                    .toString();

            return LibropiaData.getSimpleJsonResult(url);
        }

        /* 실행 후 UI 설정 구분 */
        @Override
        protected void onPostExecute(LibropiaDataVO result)
        {
            // Dismiss failures are logged and ignored here for the same reason as in the nickname
            // task.
            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (BadTokenException e)
                    {
                        LibropiaLog.show(e.getMessage());
                    }
                    catch (IllegalArgumentException e) {
                        LibropiaLog.show(e.getMessage());
                    }
                }
            }

            canBtnClick = true;

            // The success check matches the nickname task. Unlike that task, success calls
            // setUserPw and ends with showMsgWindowFinish instead of showMsgWindow.
            if (result == null || result.isNextwrokSuccess() == false)
            {
                LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            // 비밀번호 변경 실패 시
            if (result.getResultCode() == null || result.getResultCode().equals("Y") == false)
            {
                String resultMsg = result.getResultMsg();
                if (resultMsg == null || resultMsg.length() == 0)
                    resultMsg = "오류입니다.";

                LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", resultMsg, "확인");
                return;
            }

            // 변경된 비밀번호로 저장
            LibropiaUtil.setUserPw(getApplicationContext(), newPw);

            // 완료 메세지 처리
            LibropiaUtil.showMsgWindowFinish(LibropiaMemberInfoActivity.this, "알림", "비밀번호 변경이 완료 되었습니다.", "확인");
        }

        /**
         * Reached when the dialog is cancelled instead of onPostExecute, so no password is saved
         * and the buttons work again.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            canBtnClick = true;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Cleared before background work starts and set back in onPostExecute or onCancelled.
            canBtnClick = false;

            // The dialog is built the same way as in the nickname task, so cancelling it also
            // cancels this task.
            progressDialog = new ProgressDialog(LibropiaMemberInfoActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("비밀번호 변경 중입니다.");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });

            try
            {
                progressDialog.show();
            }
            catch (BadTokenException e)
            {
                LibropiaLog.show(e.getMessage());
            }
            catch (IllegalArgumentException e)
            {
                LibropiaLog.show(e.getMessage());
            }
        }
    }
}
