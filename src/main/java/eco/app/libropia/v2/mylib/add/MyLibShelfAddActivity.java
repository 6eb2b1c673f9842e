/*
 * Shows a small window for naming a shelf, used both to add a new shelf and to rename an existing
 * one, as chosen by the launching intent's extras. Confirming, by button or keyboard action, runs
 * doConfirm, which rejects a blank name and starts AddAsyncTask. The task shows a cancellable
 * spinner, sends one web request carrying the name, and reports the outcome when it returns. The
 * canDataLoad flag blocks a second request until the task finishes or is cancelled. Only a success
 * reply closes the window, through showMsgWindow, which returns RESULT_OK to the caller.
 */
package eco.app.libropia.v2.mylib.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class MyLibShelfAddActivity extends AppCompatActivity {

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so the two steps of one request
     * share it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Current name passed in for editing. It stays empty when the extra is absent, so the field
     * starts blank, and it is reused in the rename success message.
     */
    private String oldStudyName = "";
    /**
     * In edit mode this identifies the shelf to rename; in add mode it is sent as the parent shelf
     * id.
     */
    private String studyId = null;
    /**
     * Set in onCreate to the add or edit prompt, and shown again by doConfirm when the name is
     * blank.
     */
    private String textMsg = "";
    private EditText editName = null;
    private boolean isEdit = false;
    /**
     * False while a request is in flight and set back to true in onPostExecute or onCancelled, so
     * repeated taps or Enter presses send at most one request at a time.
     */
    private boolean canDataLoad = true;

    /**
     * Entry point for both the confirm button and the keyboard action. A name such as three spaces
     * trims to length 0 and only shows the prompt again. Any other text is sent as typed, without
     * trimming. The flag is cleared before the task starts so that a second confirm is ignored.
     */
    private void doConfirm() {
        if(canDataLoad == false) {
            return;
        }

        String tmpStudyName = editName.getText().toString();
        if(tmpStudyName.trim().length() == 0) {
            LibropiaUtil.showMsgWindow(this, "알림", textMsg, "확인");
            return;
        } else {
            canDataLoad = false;
            new AddAsyncTask().execute(tmpStudyName);
        }
    }

    /**
     * The close button and layoutParents both close the window without setting a result. layoutAdd
     * is registered here too but matches no branch, so taps on it do nothing.
     */
    private OnClickListener onClick = new OnClickListener() {
        public void onClick(View v) {
            if(v.getId() == AppResources.id.btnClose) {
                finish();
            } else if(v.getId() == AppResources.id.layoutParents) {
                finish();
            } else if(v.getId() == AppResources.id.btnConfirm) {
                doConfirm();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.mylib_add_shelf);

        editName = (EditText)findViewById(AppResources.id.editName);
        findViewById(AppResources.id.layoutParents).setOnClickListener(onClick);
        findViewById(AppResources.id.layoutAdd).setOnClickListener(onClick);
        findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
        findViewById(AppResources.id.btnConfirm).setOnClickListener(onClick);

        // Each extra is read only when present, so missing ones keep the field defaults: add mode,
        // a null id and an empty name.
        if(getIntent().hasExtra("isEdit")) {
            isEdit = getIntent().getBooleanExtra("isEdit", false);
        }
        if(getIntent().hasExtra("studyId")) {
            studyId = getIntent().getStringExtra("studyId");
        }
        if(getIntent().hasExtra("oldStudyName")) {
            oldStudyName = getIntent().getStringExtra("oldStudyName");
        }
        editName.setText(oldStudyName);

        // IME actions usually arrive with a null event, hence the null check; a hardware Enter key
        // reaches doConfirm through its key code instead. Returning true marks the action as
        // consumed.
        editName.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doConfirm();
                    handled = true;
                }
                return handled;
            }
        });

        // Edit mode swaps both the prompt text and the title background image.
        textMsg = "추가할 서재명을 입력하세요";
        if(isEdit == true) {
            textMsg = "수정할 서재명을 입력하세요";
            findViewById(AppResources.id.layoutWinTitle).setBackgroundResource(AppResources.drawable.title_mylib_modify);
        } else {
            findViewById(AppResources.id.layoutWinTitle).setBackgroundResource(AppResources.drawable.title_mylib_add);
        }
        ((TextView)findViewById(AppResources.id.loginWinMsgText)).setText(textMsg);
    }

    /**
     * Runs one add or rename request off the UI thread and reports the outcome back on it, reading
     * and writing the activity's fields directly.
     */
    private class AddAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * Kept from doInBackground so onPostExecute can name the new shelf in the rename message.
         */
        private String nameStr = null;

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This will normally run on a background thread. But to better
         * support testing frameworks, it is recommended that this also tolerates
         * direct execution on the foreground thread, as part of the {@link #execute} call.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            LibropiaDataVO result = null;
            // Exactly one parameter is expected; otherwise result stays null and onPostExecute
            // shows the communication error.
            if(params.length == 1) {
                nameStr = params[0];
                // URL-encoded once and reused for every query value that carries the name.
                String arg1 = LibropiaUtil.getEncodedStr(nameStr);

                StringBuffer requestUrl = new StringBuffer();
                requestUrl.append(getResources().getString(AppResources.string.url_libropia_web));
                // A rename sends the new name together with the shelf id. An add sends the user
                // id, the name as both studyName and studyDescript, visibility Y, and studyId as
                // the parent.
                if(isEdit == true) {
                    requestUrl.append("serviceName=MB_03_01_08_SERVICE");
                    requestUrl.append("&studyName=" + arg1);
                    requestUrl.append("&studyId=" + studyId);
                } else {
                    requestUrl.append("serviceName=MB_03_01_07_SERVICE");
                    requestUrl.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
                    requestUrl.append("&encryptFromId=Y");
                    requestUrl.append("&studyName=" + arg1);
                    requestUrl.append("&showYn=Y");
                    requestUrl.append("&parentStudyId=" + studyId);
                    requestUrl.append("&studyDescript=" + arg1);
                }
                result = LibropiaData.getSimpleJsonResult(requestUrl.toString());
            }
            return result;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            // Dismissing can throw when the dialog's window is no longer attached. Those errors
            // are only logged, so the result handling still runs.
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch(WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch(IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            if(isCancelled()) {
                return;
            }

            // Reached only for a finished request that was not cancelled, so confirm is enabled
            // again whatever the outcome.
            canDataLoad = true;

            String message;
            // A null result or a failed network call shows the shared communication error message.
            if(result == null || result.isNextwrokSuccess() == false) {
                LibropiaUtil.showMsgWindow(MyLibShelfAddActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
                return;
            } else {

                // Y - 성공
                if(result.getResultCode() != null && result.getResultCode().equals("Y")) {

                    // For a rename from Novels to Fiction, the message puts oldStudyName first and
                    // nameStr second. The local showMsgWindow is used here so that closing it also
                    // returns RESULT_OK and finishes the activity.
                    if(isEdit == true) {
                        message = oldStudyName + " 서재가 " + nameStr + " 서재로 변경되었습니다.";
                    } else {
                        message = "서재가 추가 되었습니다.";
                    }
                    showMsgWindow(MyLibShelfAddActivity.this, "알림", message, "확인");
                } else {
                    // A code other than Y shows the server's message, or a fixed error text when
                    // that message is null or empty.
                    if(result.getResultMsg() == null || result.getResultMsg().length() == 0) {
                        message = "오류입니다.";
                    } else {
                        message = result.getResultMsg();
                    }
                    LibropiaUtil.showMsgWindow(MyLibShelfAddActivity.this, "알림", message, "확인");
                }
            }
        }

        /**
         * Runs instead of onPostExecute when the spinner is cancelled, so it is the place that
         * re-enables confirm in that case.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            canDataLoad = true;
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String msg = "서재 추가 중입니다.";
            if(isEdit == true) {
                msg = "서재 수정 중입니다.";
            }
            progressDialog = new ProgressDialog(MyLibShelfAddActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            // Cancelling the spinner, for example with the back key, cancels the task with
            // interruption, which routes completion to onCancelled.
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            // Showing can throw if the activity's window is gone. The error is logged and the
            // request still runs without a spinner.
            try {
                progressDialog.show();
            } catch(WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch(IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        /**
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    /**
     * Unlike LibropiaUtil.showMsgWindow, its button sets RESULT_OK and finishes this activity, so
     * it is used only for success. A BadTokenException from show is logged, and the activity then
     * stays open.
     */
    private void showMsgWindow(Activity activity, String title, String msg, String btnText) {
        try {
            final Activity mActivity = activity;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
            });

            AlertDialog alert = alertDialog.create();
            alert.show();
        } catch(WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }
}
