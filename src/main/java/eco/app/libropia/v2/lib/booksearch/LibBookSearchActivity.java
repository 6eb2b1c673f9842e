/*
 * Runs a library book search screen with up to two paged result lists: the library's owned
 * holdings and, when smartLibSearch is "Y", a smart-library list served by a separate service.
 * onCreate reads the library code and keyword from the Intent and starts the loads. goSearch,
 * barcode scans and QuickAction picks call initList to reset paging and then start DataAsyncTask
 * and, where enabled, EcoboxDataAsyncTask. Each task builds a query URL, fetches on a background
 * thread and appends rows on the UI thread; each adapter's getView asks for the next page when the
 * last loaded row is drawn. The canDataLoad and canDataLoadEcobox flags, cleared in onPreExecute
 * and set again in onPostExecute, keep a list from starting a second load while one is running.
 * For a united library, UnitedLibAsyncTask first fetches the sub-libraries that fill the library
 * picker, then starts the owned-holdings search.
 */
package eco.app.libropia.v2.lib.booksearch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibBookSearchManger;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;
import kr.co.obrinex.common.view.CustomAutoCompleteTextView;

/**
 * Reads the Intent extras libCode, keyWord, smartLibSearch, libName and serviceType; without a
 * non-blank libCode no search starts, and the lists stay empty until the user searches.
 */
public class LibBookSearchActivity extends AppCompatActivity {
    /**
     * 페이지당 아이템 수
     */
    private final int ITEMS_PER_PAGE = 10;

    /**
     * 퀵액션
     */
    private QuickAction quickAction = null;

    /**
     * 장서 레이아웃 프로그레스
     */
    private LinearLayout layoutProgress = null;

    /**
     * 장서 리스트
     */
    private ArrayList<BookVO> listData = new ArrayList<BookVO>();

    /**
     * 장서 리스트 어댑터
     */
    private ArrayAdapter<BookVO> listAdapter = null;

    /**
     * 스마트 도서관 레이아웃 프로그레스
     */
    private LinearLayout layoutProgressEcobox = null;

    /**
     * 스마트 도서관 리스트
     */
    private ArrayList<BookVO> listDataEcobox = new ArrayList<BookVO>();

    /**
     * 스마트 도서관 리스트 어댑터
     */
    private ArrayAdapter<BookVO> listAdapterEcobox = null;

    /**
     * 도서관 코드별 스마트 도서관 사용 여부
     */
    private HashMap<String, String> smartLibMap = new HashMap<String, String>();

    /**
     * 도서 리스트뷰
     */
    private ListView listBook = null;
    /**
     * 도서 검색 결과 없는 경우 안내 문구
     */
    private TextView textNoData = null;

    /**
     * 스마트 도서관 리스트뷰
     */
    private ListView listBookEcobox = null;
    /**
     * 스마트 도서관 검색 결과 없는 경우 안내 문구
     */
    private TextView textNoDataEcobox = null;

    /**
     * 전체 도서 수 레이아웃
     */
    private LinearLayout layoutCount = null;
    /**
     * 전체 도서 수 안내 TextView
     */
    private TextView textCount = null;

    /**
     * 검색어
     */
    private CustomAutoCompleteTextView editSearch = null;

    /**
     * 검색어 삭제 버튼
     */
    private Button btnEditTextDelete;

    /**
     * 리스트 푸터
     */
    private View footer = null;

    /**
     * 스마트 도서관 리스트 푸터
     */
    private View footerEcobox = null;

    /**
     * Shown only for united libraries. Once setLibsBtn has built a non-empty picker, it opens
     * quickAction; with an empty picker it has no listener.
     */
    private Button btnSelectLib = null;

    /**
     * The selected state of this tab and of searchEcobox decides which total textCount shows when
     * a task finishes.
     */
    private Button searchOwned = null;//소장자료 버튼
    private Button searchEcobox = null;//스마트서고

    /**
     * 전체 도서수
     */
    private int totalCount = 0;
    /**
     * 페이지 번호
     */
    private int page = 1;

    /**
     * 스마트 도서관 전체 도서수
     */
    private int totalCountEcobox = 0;
    /**
     * 페이지 번호
     */
    private int pageEcobox = 1;

    /**
     * 최초 호출 여부 (List)
     */
    private boolean isInit = true;

    /**
     * 최초 호출 여부 (List)
     */
    private boolean isInitEcobox = true;

    /**
     * 리스트 자동 Load 가능 여부 (List)
     */
    private boolean canDataLoad = true;

    /**
     * 리스트 자동 Load 가능 여부 (List)
     */
    private boolean canDataLoadEcobox = true;

    /**
     * 최초 전달된 Library Code
     */
    private String oriLibCode = null;
    /**
     * Library Code
     */
    private String libCode = null;
    /**
     * Keyword
     */
    private String searchKeyword = "";
    /**
     * Library Name
     */
    private String libName = "리브로피아";


    /**
     * 서비스 유형
     */
    private String serviceType = null;

    /**
     * When "Y", the tab bar is shown and goSearch also starts EcoboxDataAsyncTask. QuickAction
     * picks use smartLibMap instead of this value.
     */
    private String smartLibSearch = "N";//스마트 도서관 검색

    /**
     * 통합 도서관 여부
     */
    private boolean isUnitedLib = false;

    /**
     * 상세 화면에서 로그인 여부
     */
    private boolean isLogindInThisWindow = false;

    /**
     * 이전 액티비티 호출
     */
    private void finishThisActivity() {
        // The flag is set only when the detail screen (request 30) returned RESULT_OK. Otherwise
        // no result is set, and the caller gets the platform default.
        if (isLogindInThisWindow) {
            // 상세 화면에서 로그인한 경우 결과를 전달한다.
            setResult(RESULT_OK);
        }

        // Both the close button and the back key reach here, so the login result is handed back
        // either way.
        finish();
    }

    /**
     * Click Listener
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // One listener serves every button; the branches dispatch on the view id.
            int id = v.getId();

            if (id == R.id.btnClose) {
                // 닫기 버튼

                finishThisActivity();

            } else if (id == R.id.btnSearch) {
                // 검색 버튼

                goSearch();

            } else if (id == R.id.btnSelectLib) {

                // quickAction stays null until setLibsBtn receives a non-empty list, so a tap
                // before that does nothing.
                if (quickAction != null) {
                    quickAction.show(v);
                }
            } else if (id == R.id.btnBarcode) {

                // Scanning is refused while either list is loading, so a scanned search cannot
                // overlap a page request that is still running.
                if (canDataLoad && canDataLoadEcobox) {
                    // 자동 Load 가능할 때

                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                        // TedPermission asks for CAMERA at runtime. Only on grant is
                        // CaptureActivity started, with request code 10, which onActivityResult
                        // matches as REQ_CODE_CAMERA.
                        TedPermission.create().setPermissions(Manifest.permission.CAMERA)
                                .setPermissionListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        // 바코드 스캔
                                        Intent intent = new Intent(LibBookSearchActivity.this, CaptureActivity.class);
                                        startActivityForResult(intent, 10);
                                    }

                                    // A denial is ignored, and no message is shown.
                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {

                                    }
                                }).check();

                    } else {
                        // 카메라를 사용할 수 없는 경우

                        LibropiaUtil.showMsgWindow(LibBookSearchActivity.this, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
                    }
                }

            } else if (id == R.id.searchOwned) {
                // Switching tabs only swaps the visible layouts and shows the stored totalCount;
                // nothing is fetched again.
                searchOwned.setSelected(true);
                searchEcobox.setSelected(false);
                findViewById(R.id.ecoboxLayout).setVisibility(View.GONE);
                findViewById(R.id.ownedLayout).setVisibility(View.VISIBLE);
                textCount.setText("총 "+totalCount+" 권 검색");
            } else if (id == R.id.searchEcobox) {
                // Shows the smart-library layout and its stored total, which stays 0 until
                // EcoboxDataAsyncTask has delivered a count.
                searchOwned.setSelected(false);
                searchEcobox.setSelected(true);
                findViewById(R.id.ecoboxLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.ownedLayout).setVisibility(View.GONE);
                textCount.setText("총 "+totalCountEcobox+" 권 검색");
            }

        }
    };

    /**
     * 검색
     */
    private void goSearch() {

        // Searches are ignored while either list is loading. Because onPreExecute clears the flag
        // as soon as execute() is called, a second Enter event right after the first is dropped
        // here.
        if (canDataLoad && canDataLoadEcobox) {

            // Leading and trailing spaces are trimmed, so a query of only spaces counts as empty
            // and shows the prompt below.
            String sText = editSearch.getText().toString().trim();

            if (sText.length() == 0) {
                LibropiaUtil.showMsgWindow(LibBookSearchActivity.this
                        , "알림", "검색어를 입력하세요.", "확인");

            } else {

                // The title is chosen from the new search text.
                if(sText!=null&&sText.trim().length()!=0){
                    // The title becomes the trimmed keyword followed by "검색 결과".
                    setTitle(sText+" 검색 결과");
                }else{
                    setTitle("도서 검색 결과");
                }

                // 키보드 숨김
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the results are not covered.
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(),  0);

                // Must be stored before the tasks start, because their doInBackground reads
                // searchKeyword rather than taking a parameter.
                searchKeyword = sText;

                // initList must run first. It resets both pages to 1 and clears both lists, and
                // setting the adapters to null makes the next onPostExecute add the footer again
                // and build a fresh adapter.
                initList();
                new DataAsyncTask().execute();

                // Compared case-insensitively here, while onCreate hides the tabs unless the value
                // equals "Y" exactly.
                if(smartLibSearch!=null && smartLibSearch.equalsIgnoreCase("Y")) {
                    new EcoboxDataAsyncTask().execute();
                }
            }
        }
    }

    /**
     * Activity Result
     *
     * @param requestCode 요청 코드
     * @param resultCode  반환 코드
     * @param intent      전달 Intent
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // These codes match the literals passed to startActivityForResult: 10 in the barcode
        // branch and 30 in onItemClick.
        final int REQ_CODE_CAMERA = 10;
        final int REQ_CODE_BOOK_DETAIL = 30;

        if (requestCode == REQ_CODE_CAMERA) {
            // 바코드 스캔 결과

            if (resultCode == Activity.RESULT_OK) {

                // The scanned text is read from the "SCAN_RESULT" extra that CaptureActivity
                // returns.
                Bundle bundle = intent.getExtras();
                String scanResult = bundle.getString("SCAN_RESULT");

                // A scan is applied only when there is a search box, the scan is non-empty, and a
                // library code is present.
                if ((editSearch != null) && (scanResult.length() != 0) && (libCode != null) && (libCode.length() != 0)) {
                    editSearch.setText(scanResult);
                    searchKeyword = scanResult;

                    // Only the owned list is fetched again. The smart-library list, emptied by
                    // initList, stays empty until the next search or library pick.
                    initList();
                    new DataAsyncTask().execute();
                }
            }

        } else if (requestCode == REQ_CODE_BOOK_DETAIL) {
            // 도서 상세

            if (resultCode == RESULT_OK) {
                // Remembers that a login happened on the detail screen, so finishThisActivity
                // passes RESULT_OK back to the caller.
                isLogindInThisWindow = true;
            }

        } else {

            // Any other request code goes to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * 최초 생성시
     *
     * @param savedInstanceState 상태 정보
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_book_search);
        // On API 30 and above the window is drawn behind the system bars. The insets listener
        // below pads the content back into view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // The status bar is given dark icons over the white status-bar color set next, with the
        // layout extending under it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.WHITE);

        // Pads the root layout by the system bar insets so content is not hidden behind the bars.
        // The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Used only to inflate the two list footers below.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Each list has its own progress layout, ListView and empty-state text; the count line is
        // shared by both tabs.
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        listBook = (ListView) findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);

        layoutProgressEcobox = (LinearLayout) findViewById(R.id.layoutProgressEcobox);
        listBookEcobox = (ListView) findViewById(R.id.listBookEcobox);
        textNoDataEcobox = (TextView) findViewById(R.id.textNoDataEcobox);

        layoutCount = (LinearLayout) findViewById(R.id.layoutCount);
        textCount = (TextView) findViewById(R.id.textCount);

        btnSelectLib = findViewById(R.id.btnSelectLib);

        editSearch = (CustomAutoCompleteTextView) findViewById(R.id.editSearch);
        btnEditTextDelete = (Button) findViewById(R.id.btnEditTextDelete);

        // One footer view per list is inflated once and added to or removed from its list as
        // loading state changes.
        footer = inflater.inflate(R.layout.listfooter, null);
        // The footers are inflated without a parent; the tasks attach them to their lists with
        // addFooterView.
        footerEcobox = inflater.inflate(R.layout.listfooter, null);

        searchOwned = findViewById(R.id.searchOwned);//소장자료 버튼
        // The owned-holdings tab starts selected, so the owned total is what textCount shows
        // first.
        searchOwned.setSelected(true);
        searchEcobox = findViewById(R.id.searchEcobox);//스마트서고

        searchOwned.setOnClickListener(onClick);
        searchEcobox.setOnClickListener(onClick);

        findViewById(R.id.btnBarcode).setOnClickListener(onClick);
        findViewById(R.id.btnSearch).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        btnSelectLib.setOnClickListener(onClick);
        // Only onTextChanged does work: it shows the clear button while the box holds any text.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    btnEditTextDelete.setVisibility(View.VISIBLE);
                } else {
                    btnEditTextDelete.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Clears the box; the TextWatcher then hides this button because the length is 0.
        btnEditTextDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSearch.setText("");
                /** 검색어가 삭제될 때 드롭다운을 출력하지 않기 위함. */
                editSearch.dismissDropDown();
            }
        });

        // Only the owned list opens detail screens; listBookEcobox gets no item listener here.
        listBook.setOnItemClickListener(onItemClick);

        // Draws a 2-pixel light-gray divider between owned-list rows.
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);
        // Each extra is read only if present, so the defaults declared on the fields stay
        // otherwise.
        if (getIntent().hasExtra("libCode")) {
            libCode = getIntent().getStringExtra("libCode");
        }
        if (getIntent().hasExtra("keyWord")) {
            searchKeyword = getIntent().getStringExtra("keyWord");
        }
        if (getIntent().hasExtra("smartLibSearch")) {
            smartLibSearch = getIntent().getStringExtra("smartLibSearch");
        }

        // A missing or non-"Y" flag hides both tabs, leaving only the owned layout visible.
        if (smartLibSearch == null || !smartLibSearch.equals("Y")) {
            findViewById(R.id.searchTabLayout).setVisibility(View.GONE);
        }
        findViewById(R.id.searchOwned).setSelected(true);

        // Matches the title rule used by goSearch: the keyword followed by "검색 결과", or a generic
        // title when the keyword is blank.
        if(searchKeyword!=null&&searchKeyword.trim().length()!=0){
            setTitle(searchKeyword+" 검색 결과");
        }else{
            setTitle("도서 검색 결과");
        }

        // Without this extra, the header shows the default name set on the field.
        if (getIntent().hasExtra("libName")) {
            libName = getIntent().getStringExtra("libName");
        }

        if (getIntent().hasExtra("serviceType")) {
            serviceType = getIntent().getStringExtra("serviceType");
        }

        // Any non-blank serviceType hides the search input area, so the screen only shows results
        // for the keyword passed in.
        if (getIntent().hasExtra("serviceType")) {
            if ((serviceType != null) && (serviceType.trim().length() != 0)) {
                findViewById(R.id.layoutSearch).setVisibility(View.GONE);
            }
        }

        ((TextView) findViewById(R.id.textTitle)).setText(libName);

        // Puts the incoming keyword in the box, and the next line moves the cursor to the end of
        // it.
        editSearch.setText(searchKeyword);
        editSearch.setSelection(editSearch.getText().length());
        // The IME search action and the Enter key both run goSearch. Returning true consumes the
        // event; other actions fall through.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {

                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // 검색 또는 엔터 입력시 검색 처리
                    goSearch();
                    return true;
                }
                return false;
            }
        });
        // When Delete is pressed on a blank box, LibBookSearchManger.showKeywordData is called
        // with this box. Returning false lets the key event continue normally.
        editSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

                    String tmpSearchKeyword = editSearch.getText().toString();

                    if (tmpSearchKeyword != null && tmpSearchKeyword.trim().length() == 0) {
                        LibBookSearchManger.showKeywordData(LibBookSearchActivity.this, editSearch);
                    }
                }

                return false;
            }
        });

        // Any touch on a blank box also calls showKeywordData. Returning false keeps normal focus
        // and cursor handling.
        editSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                String tmpSearchKeyword = editSearch.getText().toString().trim();

                if (tmpSearchKeyword.length() == 0) {
                    LibBookSearchManger.showKeywordData(LibBookSearchActivity.this, editSearch);
                }
                return false;
            }
        });

        // With no library code, nothing is loaded.
        if (libCode != null && libCode.trim().length() != 0) {

            // The incoming code is kept so the "통합검색" pick can restore it and the detail screen
            // can receive it after a sub-library pick has changed libCode.
            oriLibCode = libCode;

            // The local database record for this code decides whether the library is united.
            LibManageListDBHelper bookDb = new LibManageListDBHelper(getBaseContext());

            LibInfoVO libInfo = bookDb.getLib(libCode);

            // For a united library only UnitedLibAsyncTask starts here; it starts DataAsyncTask
            // itself, and no smart-library search starts until a pick is made in the picker.
            if (libInfo != null && libInfo.getYnUnited() != null && libInfo.getYnUnited().equalsIgnoreCase("Y")) {

                isUnitedLib = true;
                btnSelectLib.setVisibility(View.VISIBLE);

                new UnitedLibAsyncTask().execute();
            } else {


                // Other libraries search at once, with the smart-library list added when the
                // Intent flag says "Y".
                new DataAsyncTask().execute();
                if(smartLibSearch!=null && smartLibSearch.equalsIgnoreCase("Y")) {
                    new EcoboxDataAsyncTask().execute();
                }
            }
        }
    }

    /**
     * 리스트 초기화
     */
    private void initList() {

        // Pages are 1-based. For example, after 25 of 40 owned rows had loaded, page was 3; it
        // returns to 1 and the list empties.
        page = 1;
        pageEcobox = 1;

        // Re-arming isInit makes the next onPreExecute show the full progress layout instead of
        // relying on the footer.
        isInit = true;
        isInitEcobox = true;

        // The lists are cleared in place because the adapters wrap these same ArrayList objects
        // rather than copies.
        listData.clear();
        listDataEcobox.clear();

        if (listBook != null) {
            // The footer is removed so the next first-page onPostExecute can add it again before
            // setAdapter without adding it twice.
            listBook.removeFooterView(footer);
        }

        if (listAdapter != null) {
            // Notifying before dropping the reference makes the old adapter show the now-empty
            // list until the new one is set.
            listAdapter.notifyDataSetChanged();
            listAdapter = null;
        }

        if (listBookEcobox != null) {
            listBookEcobox.removeFooterView(footerEcobox);
        }
        if (listAdapterEcobox != null) {
            listAdapterEcobox.notifyDataSetChanged();
            listAdapterEcobox = null;
        }

    }

    /**
     * 퀵액션 버튼 세팅
     */
    private void setLibsBtn(final ArrayList<LibInfoVO> libs) {
        // With no sub-libraries, the button keeps its label but loses its listener, so it opens
        // nothing.
        if ((libs == null) || (libs.size() == 0)) {

            btnSelectLib.setText("통합검색");

            btnSelectLib.setOnClickListener(null);

        } else {
            // Position 0 is always "통합검색", and positions 1 to n map to libs index pos - 1.
            quickAction = new QuickAction(getApplicationContext());
            quickAction.setAnimStyle(3);
            if (quickAction != null) {
                ActionItem actionItem = new ActionItem();
                actionItem.setTitle("통합검색");
                quickAction.addActionItem(actionItem);
                for (int i = 0; i < libs.size(); i++) {
                    ActionItem actionItem2 = new ActionItem();
                    final LibInfoVO actionItemVO = libs.get(i);
                    actionItem2.setTitle(actionItemVO.getLibName());
                    quickAction.addActionItem(actionItem2);
                    // Records each sub-library's smart-library flag by code; the picker handler
                    // reads it to decide whether to run and show the smart-library search.
                    smartLibMap.put(actionItemVO.getLibCode(), actionItemVO.getIsSmartLibUse());
                }
            }
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    // A pick made while either list is loading only closes the menu, so libCode
                    // cannot change under a running request.
                    if (!(canDataLoad && canDataLoadEcobox)) {
                        quickAction.dismiss();
                        return;
                    }
                    // Position 0 restores the original library code and searches all of it again.
                    if (pos == 0) {

                        quickAction.dismiss();
                        btnSelectLib.setText("통합검색");

                        libCode = oriLibCode;

                        // smartLibMap holds only sub-library codes, so this is non-null only if
                        // the original code also appears in the fetched list; a null hides the
                        // tabs.
                        String tmpSmartLibUse = smartLibMap.get(libCode);

                        // Resets paging before the new library's first page is requested.
                        initList();

                        new DataAsyncTask().execute();

                        // Both the tab bar and the smart-library search follow the picked
                        // library's own flag, not the Intent's smartLibSearch.
                        if (tmpSmartLibUse != null && tmpSmartLibUse.equalsIgnoreCase("Y")) {
                            new EcoboxDataAsyncTask().execute();
                            findViewById(R.id.searchTabLayout).setVisibility(View.VISIBLE);

                        } else {
                            findViewById(R.id.ecoboxLayout).setVisibility(View.GONE);
                            findViewById(R.id.searchTabLayout).setVisibility(View.GONE);
                        }


                        return;
                    }
                    // Guards the pos - 1 lookup. With 3 libraries, positions 1 to 3 map to indices
                    // 0 to 2.
                    if (libs.size() > pos - 1) {
                        // The button label shows the chosen sub-library, and libCode switches to
                        // it for every later request, paging included.
                        btnSelectLib.setText(libs.get(pos - 1).getLibName());
                        quickAction.dismiss();
                        libCode = libs.get(pos - 1).getLibCode();


                        String tmpSmartLibUse = smartLibMap.get(libCode);

                        initList();

                        new DataAsyncTask().execute();

                        // If the picked sub-library has no smart-library flag of "Y", its tabs and
                        // smart-library layout are hidden, leaving only the owned list.
                        if (tmpSmartLibUse != null && tmpSmartLibUse.equalsIgnoreCase("Y")) {
                            new EcoboxDataAsyncTask().execute();
                            findViewById(R.id.searchTabLayout).setVisibility(View.VISIBLE);

                        } else {
                            findViewById(R.id.searchTabLayout).setVisibility(View.GONE);
                            findViewById(R.id.ecoboxLayout).setVisibility(View.GONE);
                        }
                    }
                }
            });
            // The label starts as "통합검색" to match picker position 0.
            btnSelectLib.setText("통합검색");
        }
    }

    /**
     * Fetches the sub-libraries of a united library. This task always precedes the first
     * owned-holdings search for such a library.
     */
    private class UnitedLibAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * DoInBackground
         *
         * @param voids params
         * @return LibropiaDataVO
         */
        @Override
        protected LibropiaDataVO doInBackground(String... voids) {

            // The request URL is the base URL from resources followed by query parameters; libCode
            // is appended as it is.
            StringBuffer sb = new StringBuffer();

            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=" + "MB_01_01_08_SERVICE");
            sb.append("&" + "libCode=" + libCode);
            sb.append("&" + "deviceType=" + getResources().getString(R.string.device_type));

            // LibData.getUnitedSubLib performs the request; its result is handled on the UI thread
            // in onPostExecute.
            return LibData.getUnitedSubLib(sb.toString());
        }

        /**
         * OnProgressUpdate
         *
         * @param values params
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * OnCancelled
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * OnPostExecute
         *
         * @param vo 항목
         */
        @Override
        protected void onPostExecute(LibropiaDataVO vo) {

            // A cancelled task leaves the screen as it is.
            if (isCancelled()) {
                return;
            }

            if ((vo != null) && (vo.getContent() != null)) {

                // The content is cast to a list of LibInfoVO, the type this service's result is
                // expected to carry.
                ArrayList<LibInfoVO> libList = (ArrayList<LibInfoVO>) vo.getContent();

                setLibsBtn(libList);

                // The search starts only after the picker exists. Because this task already
                // cleared isInit, the progress layout shown here stays up until DataAsyncTask
                // finishes.
                new DataAsyncTask().execute();
            } else {

                // On failure no search starts; the progress is hidden and canDataLoad is set again
                // so the user can retry.
                layoutCount.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.GONE);
                canDataLoad = true;
            }
        }

        /**
         * onPreExecute
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shares canDataLoad with DataAsyncTask, so searches and scans wait until the
            // sub-library list has arrived.
            canDataLoad = false;

            // 최초 호출인 경우에만 프로그레스 표시
            if (isInit) {
                isInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads one page of owned holdings. It reads page, libCode and searchKeyword from the activity
     * when doInBackground runs, so those fields must be set before execute().
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * DoInBackground
         *
         * @param voids params
         * @return LibropiaDataVO
         */
        @Override
        protected LibropiaDataVO doInBackground(String... voids) {

            // A blank keyword returns null, which onPostExecute handles like a failed request and
            // shows the no-communication message.
            String searchWord = searchKeyword.trim();

            if ((searchWord != null) && (searchWord.length() != 0)) {
                String serviceName = "MB_01_03_01_SERVICE";

                // 10자리 또는 13자리 숫자는 ISBN 검색
                if (((searchWord.length() == 13) || (searchWord.length() == 10)) && searchWord.matches("^[0-9]+$")) {
                    serviceName = "MB_01_03_02_SERVICE";
                }

                // Runs for every page load, next pages included, each time with the same trimmed
                // word.
                LibBookSearchManger.setKeywordData(getBaseContext(), searchWord);

                // 검색어 인코딩
                String encodedSearchWord = LibropiaUtil.getEncodedStr(searchWord);

                StringBuffer sb = new StringBuffer();

                sb.append(getResources().getString(R.string.url_libropia_web));
                sb.append("serviceName=" + serviceName);
                // The user id comes from LibropiaUtil.getUserId together with encryptFromId=Y.
                sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
                sb.append("&encryptFromId=Y");
                sb.append("&libCode=" + libCode);
                sb.append("&searchKeyword=" + encodedSearchWord);
                // currentCount carries the 1-based page number, and pageCount carries the page
                // size of 10.
                sb.append("&currentCount=" + page);
                sb.append("&pageCount=" + ITEMS_PER_PAGE);
                sb.append("&deviceType=" + getResources().getString(R.string.device_type));

                Log.e("DataAsyncTask", "sb.toString() = " + sb.toString());
                // LibData.getBookSearchData performs the request and returns the parsed result.
                return LibData.getBookSearchData(sb.toString());
            }
            return null;
        }

        /**
         * OnProgressUpdate
         *
         * @param values params
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * OnCancelled
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * OnPostExecute
         *
         * @param vo 항목
         */
        @Override
        protected void onPostExecute(LibropiaDataVO vo) {

            // A cancelled task leaves the list as it is.
            if (isCancelled()) {
                return;
            }

            // New rows are appended to listData, the list the adapter wraps, so earlier pages stay
            // in place.
            if ((vo != null) && (vo.getContent() != null)) {

                ArrayList<BookVO> tempListData = (ArrayList<BookVO>) vo.getContent();

                for (int i = 0; i < tempListData.size(); i++) {
                    listData.add(tempListData.get(i));
                }

                if (vo.getTotalCount() != null) {
                    // The total arrives as text; parseInt throws on text that is not a plain
                    // integer.
                    totalCount = Integer.parseInt(vo.getTotalCount());

                    // The tab label always shows the owned total, but textCount is updated only
                    // while the owned tab is selected.
                    searchOwned.setText("소장자료("+totalCount+")");
                    if(searchOwned.isSelected()){
                        textCount.setText("총 "+totalCount+" 권 검색");
                    }
                    layoutCount.setVisibility(View.VISIBLE);
                }

                // After each successful load, the picker button is shown for united libraries and
                // made invisible, keeping its space, for others.
                if(isUnitedLib){
                    btnSelectLib.setVisibility(View.VISIBLE);
                }else{
                    btnSelectLib.setVisibility(View.INVISIBLE);
                }

            } else {

                // Without content the shared count line is hidden and emptied.
                layoutCount.setVisibility(View.GONE);
                textCount.setText("");
            }

            // Hides the first-page progress. Later pages show only the footer.
            layoutProgress.setVisibility(View.GONE);

            // Only the first page after initList reaches this block. The footer is added before
            // setAdapter, the order older ListView versions require.
            if (listAdapter == null) {
                listBook.addFooterView(footer);

                listAdapter = new ListArrayAdapter(getApplicationContext(),
                        R.layout.lib_book_search_cell, listData);
                listBook.setAdapter(listAdapter);
            }

            // The footer is dropped once every row has loaded. With totalCount 23 it stays at 10
            // and 20 rows and goes at 23.
            if (totalCount <= listData.size()) {
                listBook.removeFooterView(footer);
            }

            // Loading is allowed again before the result branches, so even an error leaves
            // searching possible.
            canDataLoad = true;

            // The transport result is checked first, then the server's result code of "Y".
            if ((vo != null) && (vo.isNextwrokSuccess())) {

                if ((vo.getResultCode() != null) && (vo.getResultCode().equals("Y"))) {

                    // An empty success shows the server's message, or the default no-data text, in
                    // place of the list.
                    if (listData.size() == 0) {
                        String resultMsg;

                        if ((vo.getResultMsg() != null) && (vo.getResultMsg().length() != 0)) {
                            resultMsg = vo.getResultMsg();
                        } else {
                            resultMsg = getResources().getString(R.string.msg_no_data);
                        }

                        listBook.setVisibility(View.GONE);
                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(resultMsg);
                    } else {
                        listBook.setVisibility(View.VISIBLE);
                        textNoData.setVisibility(View.GONE);
                    }
                    // Refreshes the adapter so rows appended this round are drawn.
                    listAdapter.notifyDataSetChanged();

                } else {
                    // On a server-reported failure, the server's message is shown, or a generic
                    // error when it is empty; the footer is removed so no further page is
                    // requested from it.
                    String errorMsg;

                    if ((vo.getResultMsg() != null) && (vo.getResultMsg().length() != 0)) {
                        errorMsg = vo.getResultMsg();
                    } else {
                        errorMsg = "오류입니다.";
                    }

                    listBook.removeFooterView(footer);
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(errorMsg);
                }

            } else {

                // On a network failure the rows already loaded stay in place, and the message and
                // footer removal stop further paging.
                textNoData.setVisibility(View.VISIBLE);
                listBook.removeFooterView(footer);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }

        }

        /**
         * onPreExecute
         */
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread during execute(), so canDataLoad is already false
            // before any later click or getView call checks it.
            super.onPreExecute();

            canDataLoad = false;

            // 최초 호출인 경우에만 프로그레스 표시
            if (isInit) {
                isInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirrors DataAsyncTask for the smart-library list, using its own page, flags, total and views
     * but the same libCode and searchKeyword.
     */
    private class EcoboxDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * DoInBackground
         *
         * @param voids params
         * @return LibropiaDataVO
         */
        @Override
        protected LibropiaDataVO doInBackground(String... voids) {

            String searchWord = searchKeyword.trim();

            if ((searchWord != null) && (searchWord.length() != 0)) {
                String serviceName = "MB_01_03_06_SERVICE";

                if (((searchWord.length() == 13) || (searchWord.length() == 10)) && searchWord.matches("^[0-9]+$")) {
                }

                // Also records the keyword, so one search records it from both tasks when the
                // smart library is enabled.
                LibBookSearchManger.setKeywordData(getBaseContext(), searchWord);

                // 검색어 인코딩
                String encodedSearchWord = LibropiaUtil.getEncodedStr(searchWord);

                StringBuffer sb = new StringBuffer();

                sb.append(getResources().getString(R.string.url_libropia_web));
                sb.append("serviceName=" + serviceName);
                sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
                sb.append("&encryptFromId=Y");
                sb.append("&libCode=" + libCode);
                sb.append("&searchKeyword=" + encodedSearchWord);
                // pageEcobox advances independently of page, so the two lists page separately.
                sb.append("&currentCount=" + pageEcobox);
                sb.append("&pageCount=" + ITEMS_PER_PAGE);
                sb.append("&deviceType=" + getResources().getString(R.string.device_type));
                // Uses the same parser as the owned search, so the result carries BookVO content.
                LibropiaDataVO libList = LibData.getBookSearchData(sb.toString());
                Log.e("MB_01_03_06_SERVICE ", "---"+sb.toString());
                return libList;
            }
            return null;
        }

        /**
         * OnProgressUpdate
         *
         * @param values params
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * OnCancelled
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * OnPostExecute
         *
         * @param vo 항목
         */
        @Override
        protected void onPostExecute(LibropiaDataVO vo) {

            // A cancelled task leaves the list as it is.
            if (isCancelled()) {
                return;
            }

            if ((vo != null) && (vo.getContent() != null)) {

                // Rows are appended to listDataEcobox, the list the smart-library adapter wraps.
                ArrayList<BookVO> tempListData = (ArrayList<BookVO>) vo.getContent();

                for (int i = 0; i < tempListData.size(); i++) {
                    listDataEcobox.add(tempListData.get(i));
                }

                if (vo.getTotalCount() != null) {
                    // Like the owned total, parseInt throws on text that is not a plain integer.
                    totalCountEcobox = Integer.parseInt(vo.getTotalCount());

                    // The label always shows the smart-library total; textCount changes only while
                    // this tab is selected.
                    searchEcobox.setText("스마트도서관("+totalCountEcobox+")");

                    if(searchEcobox.isSelected()){
                        textCount.setText("총 "+totalCountEcobox+" 권 검색");
                    }

                    layoutCount.setVisibility(View.VISIBLE);
                }

            } else {

                // layoutCount and textCount are shared with the owned list, so an empty result
                // here also clears the count line shown on the owned tab.
                layoutCount.setVisibility(View.GONE);
                textCount.setText("");
            }

            // Hides the smart-library first-page progress.
            layoutProgressEcobox.setVisibility(View.GONE);

            // As in the owned list, the footer is added before setAdapter, and only on the first
            // page after initList.
            if (listAdapterEcobox == null) {
                listBookEcobox.addFooterView(footerEcobox);

                listAdapterEcobox = new ListArrayAdapterEcobox(getApplicationContext(),
                        R.layout.lib_book_search_cell, listDataEcobox);
                listBookEcobox.setAdapter(listAdapterEcobox);
            }

            // The footer goes once all smart-library rows are loaded, which also stops paging.
            if (totalCountEcobox <= listDataEcobox.size()) {
                listBookEcobox.removeFooterView(footerEcobox);
            }

            // Re-enables smart-library paging, as well as searches, scans and picks, which need
            // both flags set.
            canDataLoadEcobox = true;

            if ((vo != null) && (vo.isNextwrokSuccess())) {

                if ((vo.getResultCode() != null) && (vo.getResultCode().equals("Y"))) {

                    // An empty success shows the server's message, or the no-data text, instead of
                    // the list.
                    if (listDataEcobox.size() == 0) {
                        String resultMsg;

                        if ((vo.getResultMsg() != null) && (vo.getResultMsg().length() != 0)) {
                            resultMsg = vo.getResultMsg();
                        } else {
                            resultMsg = getResources().getString(R.string.msg_no_data);
                        }

                        listBookEcobox.setVisibility(View.GONE);
                        textNoDataEcobox.setVisibility(View.VISIBLE);
                        textNoDataEcobox.setText(resultMsg);
                    } else {
                        listBookEcobox.setVisibility(View.VISIBLE);
                        textNoDataEcobox.setVisibility(View.GONE);
                    }
                    listAdapterEcobox.notifyDataSetChanged();

                } else {
                    // On a server-reported failure the footer is removed and the message shown,
                    // leaving rows already loaded in place.
                    String errorMsg;

                    if ((vo.getResultMsg() != null) && (vo.getResultMsg().length() != 0)) {
                        errorMsg = vo.getResultMsg();
                    } else {
                        errorMsg = "오류입니다.";
                    }

                    listBookEcobox.removeFooterView(footerEcobox);
                    textNoDataEcobox.setVisibility(View.VISIBLE);
                    textNoDataEcobox.setText(errorMsg);
                }

            } else {

                // On a network failure, paging is stopped by removing the footer.
                textNoDataEcobox.setVisibility(View.VISIBLE);
                listBookEcobox.removeFooterView(footerEcobox);
                textNoDataEcobox.setText(getResources().getString(R.string.msg_can_not_communication));
            }

        }

        /**
         * onPreExecute
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the smart-library flag is cleared here, so the owned list can still page while
            // this task runs.
            canDataLoadEcobox = false;

            // 최초 호출인 경우에만 프로그레스 표시
            if (isInitEcobox) {
                isInitEcobox = false;
                layoutProgressEcobox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 도서 검색 리스트 어댑터
     */
    private class ListArrayAdapter extends ArrayAdapter<BookVO> {

        /**
         * items is the same ArrayList as listData, so rows appended by DataAsyncTask appear after
         * notifyDataSetChanged.
         */
        private ArrayList<BookVO> items = null;
        private int rsrc = 0;

        public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<BookVO> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            rsrc = textViewResourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            MenuListViewHolder listItem = null;
            View view = convertView;

            if (convertView == null) {
                // New rows are inflated without attaching to the parent, as ListView requires;
                // recycled rows reuse the holder stored in the tag.
                view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(rsrc, parent, false);
                listItem = new MenuListViewHolder();

                listItem.imageBook = (ImageView) view.findViewById(R.id.imageBook);
                listItem.textTitle = (TextView) view.findViewById(R.id.textTitle);
                listItem.textAuthor = (TextView) view.findViewById(R.id.textAuthor);
                listItem.textPublisher = (TextView) view.findViewById(R.id.textPublisher);
                listItem.textLocation = (TextView) view.findViewById(R.id.textLocation);
                listItem.textType = (TextView) view.findViewById(R.id.textType);
                view.setTag(listItem);

            } else {
                listItem = (MenuListViewHolder) view.getTag();
            }

            // Guards against a position past the end of the list.
            if (items.size() > position) {
                BookVO itemVO = items.get(position);

                if (itemVO != null) {
                    if ((itemVO.getImageUrl() != null) && (itemVO.getImageUrl().length() != 0)) {
                        // Rows with an image URL load it through ImageLoader; others show the
                        // no-image drawable, so a recycled row never keeps the previous cover.
                        ImageLoader.loadImage(itemVO.getImageUrl(), listItem.imageBook);
                    } else {
                        listItem.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    if ((itemVO.getTitle() != null)) {
                        listItem.textTitle.setText(itemVO.getTitle());
                    } else {
                        // Every text field is reset when its value is null, so recycled rows do
                        // not keep earlier text.
                        listItem.textTitle.setText("");
                    }

                    if ((itemVO.getAuthor() != null)) {
                        listItem.textAuthor.setText(itemVO.getAuthor());
                    } else {
                        listItem.textAuthor.setText("");
                    }

                    // Combines publisher and date as "Pub(X)"; with no publisher it becomes "(X)",
                    // and with no date just "Pub".
                    String publisherAndPublishDate = "";

                    if ((itemVO.getPublisher() != null)) {
                        publisherAndPublishDate = itemVO.getPublisher();
                    }

                    if ((itemVO.getPublishDate() != null)) {
                        publisherAndPublishDate += "(" + itemVO.getPublishDate() + ")";
                    }

                    listItem.textPublisher.setText(publisherAndPublishDate);

                    if ((itemVO.getLocation() != null)) {
                        listItem.textLocation.setText(itemVO.getLocation());
                    } else {
                        listItem.textLocation.setText("");
                    }

                    if ((itemVO.getWorkingStatus() != null)) {
                        listItem.textType.setText(itemVO.getWorkingStatus());
                    } else {
                        listItem.textType.setText("");
                    }
                }
            }

            // 마지막 항목 표시 시 다음 페이지 로드
            int listDataSize = listData.size();

            // Paging starts only after a full first page and while rows remain. A first page of 7
            // out of 7 never pages; with 23 total, row 9 asks for page 2 and row 19 for page 3.
            if ((ITEMS_PER_PAGE <= listDataSize) && (totalCount > listDataSize)) {

                if (position == (listDataSize - 1)) {

                    // getView can run for the same last row several times; the flag ensures only
                    // one request is made until that page arrives.
                    if (canDataLoad) {

                        // page must be incremented before execute, because doInBackground reads it
                        // when it runs.
                        page = page + 1;

                        DataAsyncTask loadTask = new DataAsyncTask();
                        loadTask.execute();
                    }
                }
            }

            return view;
        }

        /**
         * 어댑터 ViewHolder
         */
        public class MenuListViewHolder {
            /**
             * Holds the row's child views so a recycled row skips findViewById.
             */
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textLocation;
            public TextView textType;
        }
    }


    /**
     * 스마트 도서관 리스트 어댑터
     */
    private class ListArrayAdapterEcobox extends ArrayAdapter<BookVO> {

        /**
         * items is the same ArrayList as listDataEcobox, which EcoboxDataAsyncTask appends to.
         */
        private ArrayList<BookVO> items = null;
        private int rsrc = 0;

        public ListArrayAdapterEcobox(Context context, int textViewResourceId, ArrayList<BookVO> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            rsrc = textViewResourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LibBookSearchActivity.ListArrayAdapterEcobox.MenuListViewHolder listItem = null;
            View view = convertView;

            if (convertView == null) {
                // Rows use the same cell layout as the owned list and are filled the same way.
                view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(rsrc, parent, false);
                listItem = new LibBookSearchActivity.ListArrayAdapterEcobox.MenuListViewHolder();

                listItem.imageBook = (ImageView) view.findViewById(R.id.imageBook);
                listItem.textTitle = (TextView) view.findViewById(R.id.textTitle);
                listItem.textAuthor = (TextView) view.findViewById(R.id.textAuthor);
                listItem.textPublisher = (TextView) view.findViewById(R.id.textPublisher);
                listItem.textLocation = (TextView) view.findViewById(R.id.textLocation);
                listItem.textType = (TextView) view.findViewById(R.id.textType);
                view.setTag(listItem);

            } else {
                listItem = (LibBookSearchActivity.ListArrayAdapterEcobox.MenuListViewHolder) view.getTag();
            }

            // Guards against a position past the end of the list.
            if (items.size() > position) {
                BookVO itemVO = items.get(position);

                if (itemVO != null) {
                    if ((itemVO.getImageUrl() != null) && (itemVO.getImageUrl().length() != 0)) {
                        // Falls back to the no-image drawable so recycled rows do not show a stale
                        // cover.
                        ImageLoader.loadImage(itemVO.getImageUrl(), listItem.imageBook);
                    } else {
                        listItem.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    if ((itemVO.getTitle() != null)) {
                        listItem.textTitle.setText(itemVO.getTitle());
                    } else {
                        listItem.textTitle.setText("");
                    }

                    if ((itemVO.getAuthor() != null)) {
                        listItem.textAuthor.setText(itemVO.getAuthor());
                    } else {
                        listItem.textAuthor.setText("");
                    }

                    // Builds "publisher(date)" in the same way as the owned adapter.
                    String publisherAndPublishDate = "";

                    if ((itemVO.getPublisher() != null)) {
                        publisherAndPublishDate = itemVO.getPublisher();
                    }

                    if ((itemVO.getPublishDate() != null)) {
                        publisherAndPublishDate += "(" + itemVO.getPublishDate() + ")";
                    }

                    listItem.textPublisher.setText(publisherAndPublishDate);

                    if ((itemVO.getLocation() != null)) {
                        listItem.textLocation.setText(itemVO.getLocation());
                    } else {
                        listItem.textLocation.setText("");
                    }

                    if ((itemVO.getWorkingStatus() != null)) {
                        listItem.textType.setText(itemVO.getWorkingStatus());
                    } else {
                        listItem.textType.setText("");
                    }
                }
            }

            // 마지막 항목 표시 시 다음 페이지 로드
            int listDataEboxSize = listDataEcobox.size();

            // Uses the smart-library size, total and page, so this list pages independently of the
            // owned list.
            if ((ITEMS_PER_PAGE <= listDataEboxSize) && (totalCountEcobox > listDataEboxSize)) {

                if (position == (listDataEboxSize - 1)) {

                    // Blocks a second request while one smart-library page is still loading.
                    if (canDataLoadEcobox) {

                        // Incremented before execute, because doInBackground reads pageEcobox when
                        // it runs.
                        pageEcobox = pageEcobox + 1;

                        LibBookSearchActivity.EcoboxDataAsyncTask loadTask = new LibBookSearchActivity.EcoboxDataAsyncTask();
                        loadTask.execute();
                    }
                }
            }

            return view;
        }

        /**
         * 어댑터 ViewHolder
         */
        public class MenuListViewHolder {
            /**
             * Row view cache for the smart-library list, filled once per inflated row.
             */
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textLocation;
            public TextView textType;
        }
    }

    /**
     * Key Listener
     *
     * @param keyCode 키코드
     * @param event   이벤트
     * @return 반환값
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishThisActivity so a login made on the detail screen still reaches
        // the caller; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finishThisActivity();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Item Click Listener
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The footer sits after the data rows, so its position fails this check and taps on it
            // are ignored.
            if (listData.size() > position) {
                BookVO vo = listData.get(position);

                // Only rows with a non-blank detail URL open the detail screen.
                if ((vo != null) && (vo.getDetailUrl() != null) && (vo.getDetailUrl().trim().length() != 0)) {
                    // 상세 Activity 호출

                    Intent intent = new Intent(LibBookSearchActivity.this, LibBookDetailActivity.class);
                    intent.putExtra("bookTitle", vo.getTitle());
                    intent.putExtra("detailUrl", vo.getDetailUrl());
                    intent.putExtra("libName", libName);
                    intent.putExtra("serviceType", serviceType);
                    // The original library code is sent, not a sub-library picked in the picker.
                    intent.putExtra("libCode", oriLibCode);

                    // Request code 30 matches REQ_CODE_BOOK_DETAIL, which records a login that
                    // happened on the detail screen.
                    startActivityForResult(intent, 30);
                }
            }

        }
    };

}
