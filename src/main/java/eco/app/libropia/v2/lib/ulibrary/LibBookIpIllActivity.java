/*
 * Shows one book's interlibrary loan request form. onCreate reads the book and holding-library
 * values from Intent extras, then BookDetailAsyncTask fetches the pickup libraries for the holding
 * library, and setContent fills the book text and a QuickAction menu from that list. Choosing a
 * menu entry stores that library's key as the tag of the apply button; pressing apply opens a
 * confirm dialog whose OK starts BookApplyAsyncTask with that key. Both tasks clear canBtnClick in
 * onPreExecute and set it again in onPostExecute, so the menu and apply buttons ignore clicks
 * while a request runs. Leaving through the close button or the back key goes through
 * finishActivity, which turns isApplying and isParentsRefresh into the result code for the caller.
 */
package eco.app.libropia.v2.lib.ulibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

/**
 * 상호대차 신청 화면
 */
public class LibBookIpIllActivity extends AppCompatActivity {

    private LinearLayout layoutBookInfo = null;
    private LinearLayout layoutProgress = null;
    private TextView textNoData = null;
    private Button btnLibs = null;
    private Button btnApply = null;      // 상호대차 신청 버튼
    private View appendixLayout = null;  // 부록 함께 대출 선택 영역
    /**
     * Built in setLibsBtn once a non-empty pickup list arrives; onClick checks it for null before
     * showing it.
     */
    private QuickAction quickAction = null;
    private RadioGroup appendixRadio = null;
    private TextView text_userGuide = null;

    private String libName = null;
    private String bookTitle = null;
    private String bookAuthor = null;
    private String bookPublisher = null;
    private String haveLibName = null;
    /**
     * Both background tasks return null without it, and the screen then reports a communication
     * failure.
     */
    private String haveLibCode = null;  // 소장도서관 코드
    /**
     * Sent as regNo in the apply request; when it is null, BookApplyAsyncTask returns null without
     * sending anything.
     */
    private String regNo = null;
    /**
     * Sent with both requests; when it is null, BookApplyAsyncTask returns null without sending
     * anything.
     */
    private String bookKey = null;
    /**
     * Filled from either the speciesKey or the SpeciesKey extra; the capitalised one is read later
     * in onCreate, so it wins when both are present.
     */
    private String speciesKey = null;
    /**
     * Set only by onCheckedChange and sent as appendixLillYn, so it stays N unless the user checks
     * the Y radio button.
     */
    private String appendixLoan = "N";  // 부록 함께 대출 여부
    private String isChange = "N";
    /**
     * Compared case-insensitively with Y in onCreate to decide whether the appendix choice is
     * shown.
     */
    private String canLoanAppendix = "N";  // 부록 대출 가능 여부(Y/N)
    private String canBookAppendixLillUseYn = "N";
    private String userGuide = null; //상호대차 이용 가이드
    /**
     * Cleared by each task's onPreExecute and set back in its onPostExecute; onClick ignores the
     * menu and apply buttons while it is false.
     */
    private boolean canBtnClick = true;     // 버튼 클릭 가능 여부
    private boolean isParentsRefresh = false;  // Parents 화면 새로고침 실행될지 여부
    private boolean isApplying = false;  // 신청 진행중 여부 - 신청 중 닫으면 Parents 화면 새로고침


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.lib_book_detail_ill);

        // With decor fitting off and the fullscreen layout flag set, content is drawn behind the
        // system bars, so the insets listener below adds the bar sizes back as padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 레벨 30 이상에서 적용
            getWindow().setDecorFitsSystemWindows(false);
        }

        // The light status bar flag asks for dark status bar icons, which suit the white bar
        // colour set next.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        getWindow().setStatusBarColor(Color.WHITE);

        View rootView = findViewById(AppResources.id.root_layout);
        // Runs whenever insets are dispatched and replaces the root view's padding with the
        // current system bar sizes each time, so any padding the layout gives this view is
        // overwritten.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
            );
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });

        // Every extra is optional: a missing one keeps the field's default, which is null for the
        // texts and N for the Y/N flags.
        if (getIntent().hasExtra("libName")) libName = getIntent().getStringExtra("libName");
        if (getIntent().hasExtra("bookTitle")) bookTitle = getIntent().getStringExtra("bookTitle");
        if (getIntent().hasExtra("speciesKey")) speciesKey = getIntent().getStringExtra("speciesKey");
        if (getIntent().hasExtra("bookAuthor")) bookAuthor = getIntent().getStringExtra("bookAuthor");
        if (getIntent().hasExtra("bookPublisher"))
            bookPublisher = getIntent().getStringExtra("bookPublisher");
        if (getIntent().hasExtra("haveLibName"))
            haveLibName = getIntent().getStringExtra("haveLibName");
        if (getIntent().hasExtra("haveLibCode"))
            haveLibCode = getIntent().getStringExtra("haveLibCode");
        if (getIntent().hasExtra("regNo")) regNo = getIntent().getStringExtra("regNo");
        if (getIntent().hasExtra("bookKey")) bookKey = getIntent().getStringExtra("bookKey");
        if (getIntent().hasExtra("appendixLoanYn"))
            canLoanAppendix = getIntent().getStringExtra("appendixLoanYn");
        if (getIntent().hasExtra("SpeciesKey"))
            speciesKey = getIntent().getStringExtra("SpeciesKey");
        if (getIntent().hasExtra("bookAppendixLillUseYn")) {
            canBookAppendixLillUseYn = getIntent().getStringExtra("bookAppendixLillUseYn");
            Log.e("LibBookIpIllActivity", "canLBookAppendixLillUseYn = " + canBookAppendixLillUseYn);
        }
        if (getIntent().hasExtra("isChange")) isChange = getIntent().getStringExtra("isChange");
        if (getIntent().hasExtra("userGuide")) userGuide = getIntent().getStringExtra("userGuide");

        layoutProgress = (LinearLayout) findViewById(AppResources.id.layoutProgress);
        textNoData = (TextView) findViewById(AppResources.id.textNoData);
        layoutBookInfo = (LinearLayout) findViewById(AppResources.id.layoutBookInfo);
        btnLibs = (Button) findViewById(AppResources.id.btnLibs);
        btnApply = (Button) findViewById(AppResources.id.btnApply);
        appendixLayout = findViewById(AppResources.id.appendixLayout);
        appendixRadio = (RadioGroup) findViewById(AppResources.id.appendixRadio);
        text_userGuide = (TextView) findViewById(AppResources.id.text_userGuide);

        // Only the close button gets a listener here; the pickup and apply buttons are wired in
        // setContent once a non-empty pickup list has loaded.
        findViewById(AppResources.id.btnClose).setOnClickListener(onClick);

        ((TextView) findViewById(AppResources.id.textTitle)).setText(libName);

        // Shown only for Y in any letter case; for N, null or any other value the layout's own
        // visibility is kept.
        if (canLoanAppendix != null && canLoanAppendix.equalsIgnoreCase("Y"))
            appendixLayout.setVisibility(View.VISIBLE);

        // An empty or missing guide text hides the guide view entirely.
        if (!TextUtils.isEmpty(userGuide)) {
            text_userGuide.setText(userGuide);
            text_userGuide.setVisibility(View.VISIBLE);
        } else {
            text_userGuide.setVisibility(View.GONE);
        }

        appendixRadio.setOnCheckedChangeListener(onCheckedChange);

        // The list request starts on every onCreate, so a recreated activity requests the list
        // again.
        new BookDetailAsyncTask().execute();
    }

    /**
     * Keeps appendixLoan in step with the radio group: the appendixY id gives Y and any other
     * checked id gives N. The explicit setChecked calls set both buttons to match the checked id.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChange = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == AppResources.id.appendixY) {
                ((RadioButton) findViewById(checkedId)).setChecked(true);
                ((RadioButton) findViewById(AppResources.id.appendixN)).setChecked(false);
                appendixLoan = "Y";
            } else {
                ((RadioButton) findViewById(checkedId)).setChecked(true);
                ((RadioButton) findViewById(AppResources.id.appendixY)).setChecked(false);
                appendixLoan = "N";
            }
        }

    };

    /**
     * Back is consumed and routed through finishActivity, so the result code is set before closing
     * instead of the default back handling running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * One listener serves the close, pickup and apply buttons, told apart by view id; the pickup
     * and apply branches return early while canBtnClick is false.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == AppResources.id.btnClose) {
                finishActivity();
            } else if (v.getId() == AppResources.id.btnLibs) {
                if (!canBtnClick) return;

                if (quickAction != null) quickAction.show(v);
            } else if (v.getId() == AppResources.id.btnApply) {
                if (!canBtnClick) return;

                // The tag holds the key of the chosen pickup library; with no tag, as before any
                // choice or after picking the placeholder entry, the click does nothing.
                if (btnApply.getTag() != null) {
                    String libCode = (String) btnApply.getTag();
                    // A blank or whitespace-only key shows the select-a-pickup-location message
                    // instead of the confirm dialog.
                    if (libCode != null && libCode.trim().length() != 0) {
                        showMsgDialog(libCode);
                    } else {
                        LibropiaUtil.showMsgWindow(LibBookIpIllActivity.this, "알림", "수령처를 선택하세요.", "확인");
                    }
                }
            }
        }

    };

    private void finishActivity() {
        // Tells the caller whether to refresh: RESULT_OK after an application succeeded on this
        // screen or while one is still running, RESULT_CANCELED for failed or no requests.
        if (isParentsRefresh || isApplying) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Loads the pickup libraries offered for the holding library and, on success, hands them to
     * setContent.
     */
    private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected LibropiaDataVO doInBackground(String... param) {
            // Without a holding library code nothing is requested; the null result makes
            // onPostExecute show the communication error.
            if (haveLibCode == null) return null;

            // Values are appended as given; for example haveLibCode 111 and bookKey 222 give the
            // base URL followed by
            // serviceName=MB_13_03_01_SERVICE&libCode=111&bookKey=222&deviceType= and the device
            // type string.
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(AppResources.string.url_libropia_web)).append("serviceName=MB_13_03_01_SERVICE");
            sb.append("&libCode=" + haveLibCode);  // 소장 도서관 코드
            sb.append("&bookKey=" + bookKey); // 책열쇠
            sb.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

            // onPostExecute expects the content of this result to be an ArrayList of
            // LibBookDetailLibsVO.
            return LibData.getDetailApplyLibList(sb.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            // The progress view is hidden and clicks are allowed again before any branch, so both
            // happen for every outcome below.
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;

            // A null result covers both a missing holding library code and a failed request; both
            // show the communication error in place of the book info.
            if (result == null || !result.isNextwrokSuccess()) {
                textNoData.setVisibility(View.VISIBLE);
                layoutBookInfo.setVisibility(View.GONE);
                textNoData.setText(getResources().getString(
                        AppResources.string.msg_can_not_communication));
                return;
            }

            // Only result code Y with non-null content reaches setContent; Y without content hides
            // the book info and shows no message.
            if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
                if (result.getContent() != null) {
                    // Unchecked cast: the content object is taken to be this list type, and any
                    // other type throws ClassCastException here.
                    ArrayList<LibBookDetailLibsVO> libs = (ArrayList<LibBookDetailLibsVO>) result.getContent();
                    if (libs != null) {
                        setContent(libs);
                        return;
                    }
                }

                layoutBookInfo.setVisibility(View.GONE);
            } else {
                // Any other result code shows the server's message, or a generic error text when
                // that message is null or empty.
                String noDataMsg = "오류입니다.";
                if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
                    noDataMsg = result.getResultMsg();

                textNoData.setVisibility(View.VISIBLE);
                layoutBookInfo.setVisibility(View.GONE);
                textNoData.setText(noDataMsg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocks the pickup and apply clicks and shows the progress view until onPostExecute
            // runs.
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the book text views, using an empty string for any missing value, and enables the
     * pickup and apply buttons only when at least one pickup library exists.
     */
    private void setContent(ArrayList<LibBookDetailLibsVO> libs) {
        if (bookTitle != null)
            ((TextView) findViewById(AppResources.id.textBookTitle)).setText(bookTitle);
        else ((TextView) findViewById(AppResources.id.textBookTitle)).setText("");

        if (bookAuthor != null)
            ((TextView) findViewById(AppResources.id.textBookAuthor)).setText(bookAuthor);
        else ((TextView) findViewById(AppResources.id.textBookAuthor)).setText("");

        if (bookPublisher != null)
            ((TextView) findViewById(AppResources.id.textPublisher)).setText(bookPublisher);
        else ((TextView) findViewById(AppResources.id.textPublisher)).setText("");

        if (haveLibName != null)
            ((TextView) findViewById(AppResources.id.textHaveLib)).setText(haveLibName);
        else ((TextView) findViewById(AppResources.id.textHaveLib)).setText("");

        // With an empty list the buttons get no listeners, so the screen only states that there is
        // no pickup location.
        if (libs == null || libs.size() == 0) {
            btnLibs.setText("수령처가 없습니다.");
        } else {
            btnApply.setOnClickListener(onClick);
            btnLibs.setOnClickListener(onClick);

            setLibsBtn(libs);
        }
    }

    /**
     * Builds the QuickAction menu with a placeholder first entry followed by one entry per library
     * in list order, so menu position pos maps to libs index pos - 1.
     */
    private void setLibsBtn(final ArrayList<LibBookDetailLibsVO> libs) {
        if (libs == null || libs.size() == 0) return;

        quickAction = new QuickAction(getApplicationContext());
        quickAction.setAnimStyle(3);

        if (quickAction != null) {
            // 첫 항목은 선택 해제용 안내 항목
            ActionItem defaultItem = new ActionItem();
            defaultItem.setTitle("수령처를 선택해주세요");
            quickAction.addActionItem(defaultItem);

            for (int i = 0; i < libs.size(); i++) {
                ActionItem item = new ActionItem();
                item.setTitle(libs.get(i).getLibName());
                quickAction.addActionItem(item);
            }
        }

        // Example: with libraries A and B the menu reads placeholder, A, B; tapping position 2
        // labels the button B and tags the apply button with B's libKey, while position 0 clears
        // the tag.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                if (pos == 0) {
                    btnLibs.setText("수령처를 선택해주세요");
                    btnApply.setTag(null);
                    quickAction.dismiss();
                } else {
                    // Guards against positions beyond the list; such a tap leaves the menu open
                    // and the tag unchanged.
                    if (libs.size() > pos - 1) {
                        btnLibs.setText(libs.get(pos - 1).getLibName());
                        quickAction.dismiss();
                        // The libKey stored here is what onClick passes to showMsgDialog and what
                        // BookApplyAsyncTask sends as provideLibcode.
                        btnApply.setTag(libs.get(pos - 1).getLibKey());
                    }
                }
            }
        });

        // Initial label before any choice; the apply button has no tag yet, so apply does nothing
        // until a library is picked.
        btnLibs.setText("수령처를 선택해주세요.");
    }

    /**
     * Asks for confirmation; only the positive button starts BookApplyAsyncTask with the chosen
     * key, and cancel just closes the dialog.
     */
    private void showMsgDialog(final String libCode) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(LibBookIpIllActivity.this);

            builder.setTitle("알림");
            builder.setMessage("상호대차신청을 하시겠습니까?");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new BookApplyAsyncTask().execute(libCode);
                }

            });

            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            // A BadTokenException, raised when the activity's window can no longer show a dialog,
            // is only logged, so no request is started.
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Sends the request for the chosen pickup library and reports the outcome; on success it also
     * hides the apply button and marks the caller for refresh.
     */
    private class BookApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected LibropiaDataVO doInBackground(String... param) {
            if (param.length == 0) return null;

            String libCode = param[0];
            // Any missing required value skips the request, and onPostExecute reports the null
            // result as a communication error; speciesKey is not checked here and is appended as
            // it is.
            if (libCode == null || regNo == null || haveLibCode == null || bookKey == null) {
                return null;
            }

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(AppResources.string.url_libropia_web)).append("serviceName=MB_13_03_02_SERVICE");
            sb.append("&requestLibcode=" + haveLibCode);  // 신청도서관코드(소장도서관)
            sb.append("&provideLibcode=" + libCode);  // 제공도서관코드(수령처)
            sb.append("&regNo=" + regNo); // 등록번호
            sb.append("&bookKey=" + bookKey); // 책 열쇠
            sb.append("&speciesKey=" + speciesKey); // 종서지 키
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true)); // 회원번호
            sb.append("&encryptFromId=Y"); // 회원번호의 암호화 여부(Y, N)
            sb.append("&appendixLillYn=" + appendixLoan);  // 부록 함께신청(Y, N)
            sb.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

            // onPostExecute reads the result code and message of the returned value.
            return LibropiaData.getSimpleJsonResult(sb.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;
            // Cleared before the outcome is checked, so once a request has finished only
            // isParentsRefresh decides the result code in finishActivity.
            isApplying = false;

            if (result != null && result.isNextwrokSuccess()) {
                if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    String msg = "신청 되었습니다.";
                    if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
                        msg = result.getResultMsg();

                    LibropiaUtil.showMsgWindow(LibBookIpIllActivity.this, "알림", msg, "확인");
                    // Hiding the apply button after success prevents a second request for the same
                    // book from this screen.
                    btnApply.setVisibility(View.GONE);
                    // Makes finishActivity return RESULT_OK so the caller refreshes.
                    isParentsRefresh = true;
                } else {
                    // A non-Y code leaves the apply button in place so the user can try again, and
                    // shows the server message or a generic error.
                    String msg = "오류입니다.";
                    if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
                        msg = result.getResultMsg();

                    LibropiaUtil.showMsgWindow(LibBookIpIllActivity.this, "알림", msg, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(LibBookIpIllActivity.this, "알림",
                        getResources().getString(AppResources.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Same click gating as the list task; closing the screen during the request is still
            // possible and is handled through isApplying.
            canBtnClick = false;
            isApplying = true;
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

}
