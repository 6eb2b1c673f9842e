/*
 * Collects a review text and star rating for one book and submits it to the server. onCreate reads
 * the book type, ISBN, comcode and comKey from the launching intent. The confirm button runs
 * doApply, which validates them and the typed text before starting RegistAsyncTask. The task's
 * callbacks toggle the shared canBtnClick flag and progress layout around the request, so a second
 * submit is ignored while one is in flight. A successful reply sets RESULT_OK for the caller.
 */
package eco.app.libropia.v2.social.review;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class UserReviewRegistActivity extends AppCompatActivity {
    //progress
    private LinearLayout layoutProgress = null;
    private EditText editContent = null;
    private RatingBar bookStarPoint = null;
    /**
     * Cleared in onPreExecute and set again in onPostExecute whatever the outcome, so it is false
     * exactly while a request runs.
     */
    private boolean canBtnClick = true;
    private String bookType = null;
    private String bookIsbn = null;
    private String comcode = null;
    private String comKey = null;
    /**
     * Trimmed review text captured by doApply; the task reads this field rather than its execute
     * argument.
     */
    private String content = null;
    //버튼 클릭 이벤트
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Close, cancel and a tap on layoutParents all leave without submitting.
            if (v.getId() == AppResources.id.btnClose) {
                finish();
            } else if (v.getId() == AppResources.id.layoutParents) {
                finish();
            } else if (v.getId() == AppResources.id.btnConfirm) {
                doApply();
            } else if (v.getId() == AppResources.id.btnCancel) {
                finish();
            }
        }
    };

    private void doApply() {
        // A tap during a running request is ignored, so a double tap does not post the review
        // twice.
        if (!canBtnClick) return;
        // Type and ISBN come only from intent extras, so a launch without them stops here with a
        // message and sends no request.
        if (bookType == null || bookType.trim().length() == 0) {
            LibropiaUtil.showMsgWindow(UserReviewRegistActivity.this, "알림", "도서 타입을 알 수 없습니다.", "확인");
            return;
        }
        if (bookIsbn == null || bookIsbn.trim().length() == 0) {
            LibropiaUtil.showMsgWindow(UserReviewRegistActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
            return;
        }
        content = editContent.getText().toString().trim();
        if (content == null || content.length() == 0) {
            LibropiaUtil.showMsgWindow(UserReviewRegistActivity.this, "알림", "내용을 입력하세요.", "확인");
            return;
        }
        new RegistAsyncTask().execute(content);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AppResources.layout.user_review_regist);
        layoutProgress = (LinearLayout) findViewById(AppResources.id.layoutProgress);
        editContent = (EditText) findViewById(AppResources.id.editContent);
        bookStarPoint = (RatingBar) findViewById(AppResources.id.bookStarPoint);

        findViewById(AppResources.id.btnConfirm).setOnClickListener(onClick);
        findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
        findViewById(AppResources.id.btnCancel).setOnClickListener(onClick);
        findViewById(AppResources.id.layoutParents).setOnClickListener(onClick);
        // layoutApply gets the listener too but matches no branch in onClick, so a tap on it does
        // nothing.
        findViewById(AppResources.id.layoutApply).setOnClickListener(onClick);
        if (getIntent().hasExtra("bookType")) {
            bookType = getIntent().getStringExtra("bookType");
        }
        if (getIntent().hasExtra("bookIsbn")) {
            bookIsbn = getIntent().getStringExtra("bookIsbn");
        }
        if (getIntent().hasExtra("comcode")) {
            comcode = getIntent().getStringExtra("comcode");
        }
        if (getIntent().hasExtra("comKey")) {
            comKey = getIntent().getStringExtra("comKey");
        }
        if (content != null) {
            editContent.setText(content);
        }
    }

    //리뷰등록
    private class RegistAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Runs off the main thread and reads the fields set by onCreate and doApply; the text
            // goes through getEncodedStr because it is placed in the query string as the log
            // parameter.
            String textContent = LibropiaUtil.getEncodedStr(content);
            StringBuffer sb = new StringBuffer();
            // The base URL resource is concatenated directly, so it must already end where the
            // first parameter, serviceName=, can follow.
            sb.append(getResources().getString(AppResources.string.url_libropia_web));
            // Type "1" calls MB_03_02_04_SERVICE and adds comCode and comKey; any other non-blank
            // type, e.g. "2", calls MB_03_02_03_SERVICE with neither.
            if (bookType != null && bookType.equals("1")) {
                sb.append("serviceName=MB_03_02_04_SERVICE");
                sb.append("&comCode=" + comcode);
                sb.append("&comKey=" + comKey);
            } else {
                sb.append("serviceName=MB_03_02_03_SERVICE");
            }
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&bookIsbn=" + bookIsbn);
            sb.append("&log=" + textContent);
            sb.append("&showYn=Y");
            // getRating returns a float, so three and a half stars is sent as starPoing=3.5.
            sb.append("&starPoing=" + bookStarPoint.getRating());
            sb.append("&deviceType=" + getResources().getString(AppResources.string.device_type));
            String reqText = sb.toString();
            LibropiaDataVO libData = LibropiaData.getSimpleJsonResult(reqText);
            return libData;
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libData) {
            // Runs on the main thread after every request, so the spinner is hidden and submitting
            // re-enabled before any outcome is reported.
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;
            if (libData == null || !libData.isNextwrokSuccess()) {
                LibropiaUtil.showMsgWindow(UserReviewRegistActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
                return;
            }
            // Only the code "Y" counts as success; otherwise the server's own message is shown,
            // falling back to a default when it is null or empty.
            if (libData.getResultCode() == null || !libData.getResultCode().equals("Y")) {
                String msg = "오류입니다.";
                if (libData.getResultMsg() != null && libData.getResultMsg().length() != 0) {
                    msg = libData.getResultMsg();
                }
                LibropiaUtil.showMsgWindow(UserReviewRegistActivity.this, "알림", msg, "확인");
                return;
            }
            // Set before the closing message so the launching screen sees RESULT_OK when this
            // activity ends.
            setResult(android.app.Activity.RESULT_OK);
            LibropiaUtil.showMsgWindowFinish(UserReviewRegistActivity.this, "알림", "신청 되었습니다.", "확인");
            return;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts, so the flag is already false
            // by the time the worker runs.
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }
}
