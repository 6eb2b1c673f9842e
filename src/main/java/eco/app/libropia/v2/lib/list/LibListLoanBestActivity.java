/*
 * Shows a library's loan-ranking book list for a chosen period of one to four weeks, fetched page
 * by page and rendered in a ListView. onCreate wires up the views and starts the first
 * DataAsyncTask; each task builds a request URL from libCode, periodDate and page and appends the
 * returned books to listData. ListArrayAdapter renders listData and starts the next page when the
 * last row is drawn, and the week buttons reset the list and reload with a new period. The flag
 * canDataLoad is false while a task runs, so button clicks and paging are ignored until its
 * onPostExecute finishes. A login made in the detail screen is carried back to this screen's
 * caller as RESULT_OK.
 */
package eco.app.libropia.v2.lib.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import kr.co.obrinex.common.image.ImageLoader;

import java.util.ArrayList;

/**
 * <P>상단 메뉴 > 추천도서 > 대출베스트 도서</P>
 */
public class LibListLoanBestActivity extends AppCompatActivity {

    /** 한페이지에 몇개의 컨텐츠를 보여줄것인지. */
    private final int ITEMS_PER_PAGE = 10;

    // View
    private LinearLayout layoutProgress = null;
    /**
     * Holds every book loaded so far for the current period. The adapter is built on this same
     * list object, so clearing or appending here changes what the ListView shows once
     * notifyDataSetChanged is called.
     */
    private ArrayList<BookVO> listData = new ArrayList<BookVO>();
    /**
     * Null until the first page of a period arrives; onPostExecute builds a new adapter only while
     * this is null, and initList nulls it so that happens again after a period change.
     */
    private ArrayAdapter<BookVO> listAdapter = null;
    private ListView listBook = null;
    private TextView textNoData = null;
    private TextView textCount = null;
    /**
     * Loading row shown under the last book while more pages remain; it is removed once totalCount
     * is no larger than listData.size().
     */
    private View footer = null;
    private Button btnOneWeek = null;
    private Button btnTwoWeek = null;
    private Button btnThreeWeek = null;
    private Button btnFourWeek = null;

    /**
     * Ranking period in days sent as periodDate; 7, 14, 21 or 28, set by the week buttons. It
     * starts at 7 to match btnOneWeek being selected in onCreate.
     */
    private int periodDate = 7;

    /**
     * Total number of matching books as reported by the server; it is only updated when a response
     * carries a count, so a failed request keeps the previous value.
     */
    private int totalCount = 0; // 전체카운트
    /**
     * Page number sent as currentCount, starting at 1; the adapter raises it before each next-page
     * request.
     */
    private int page = 1; // 페이지

    /**
     * True only until the first request of a period starts, so the full-screen progress layout
     * appears for the first page and later pages show only the footer.
     */
    private boolean isInit = true;
    /**
     * False while a DataAsyncTask is in flight; every trigger for a new request checks it first.
     */
    private boolean canDataLoad = true;
    private String libName = "";

    private String libCode = null;

    /** 로그인창으로 화면 이동을 했는지 여부 */
    private boolean isLogindInThisWindow = false;

    /**
     * 로그인창 닫혔을때
     * 책브라우저 상세에서 로그인창으로 들어갔다가 돌아왔을때..
     */
    private void finishThisActivity(){
        // Passes the detail screen's login result on to whoever started this screen.
        if(isLogindInThisWindow){
            setResult(RESULT_OK);
        }
        this.finish();
    }

    /**
     * 1주, 2주, 3주, 4주 버튼 클릭시 리스트 초기화
     */
    private void initList(){
        // Order matters: page and isInit go back to their start values before the caller sets
        // periodDate and starts a new task, so the first page of the new period is requested with
        // the progress layout.
        page = 1;
        isInit = true;
        listData.clear();
        if(listBook != null){
            // The footer is removed here because onPostExecute adds it again when it rebuilds the
            // adapter.
            listBook.removeFooterView(footer);
        }
        if(listAdapter != null){
            // Notifying before dropping the adapter makes the ListView redraw the now empty list
            // while the new request runs.
            listAdapter.notifyDataSetChanged();
            listAdapter = null;
        }
    }

    // Button Click Event Listener
    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            if (id == AppResources.id.btnClose) {
                finishThisActivity();

            }else if(id == AppResources.id.btnOneWeek){
                // 1주
                if(!canDataLoad){
                    return;
                }
                else if(btnOneWeek.isSelected()){
                    return;
                }

                // Selected state and text colour are kept in step by hand: the chosen button gets
                // black text and the other three white.
                btnOneWeek.setSelected(true);
                btnTwoWeek.setSelected(false);
                btnThreeWeek.setSelected(false);
                btnFourWeek.setSelected(false);

                btnOneWeek.setTextColor(Color.parseColor("#000000"));
                btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
                btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
                btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

                // initList runs before periodDate changes, and the task starts last, so its URL
                // uses the new period and page 1.
                initList();
                periodDate = 7;
                new DataAsyncTask().execute();


            }else if(id == AppResources.id.btnTwoWeek){
                // 2주
                if(!canDataLoad){
                    return;
                }
                else if(btnTwoWeek.isSelected()){
                    return;
                }

                btnOneWeek.setSelected(false);
                btnTwoWeek.setSelected(true);
                btnThreeWeek.setSelected(false);
                btnFourWeek.setSelected(false);

                btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
                btnTwoWeek.setTextColor(Color.parseColor("#000000"));
                btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
                btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

                initList();
                periodDate = 14;
                new DataAsyncTask().execute();


            }else if(id == AppResources.id.btnThreeWeek){
                // 3주
                if(!canDataLoad){
                    return;
                }
                else if(btnThreeWeek.isSelected()){
                    return;
                }

                btnOneWeek.setSelected(false);
                btnTwoWeek.setSelected(false);
                btnThreeWeek.setSelected(true);
                btnFourWeek.setSelected(false);

                btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
                btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
                btnThreeWeek.setTextColor(Color.parseColor("#000000"));
                btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

                initList();
                periodDate = 21;
                new DataAsyncTask().execute();


            }else if(id == AppResources.id.btnFourWeek){
                // 4주
                if(!canDataLoad){
                    return;
                }
                else if(btnFourWeek.isSelected()){
                    return;
                }

                btnOneWeek.setSelected(false);
                btnTwoWeek.setSelected(false);
                btnThreeWeek.setSelected(false);
                btnFourWeek.setSelected(true);

                btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
                btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
                btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
                btnFourWeek.setTextColor(Color.parseColor("#000000"));

                initList();
                periodDate = 28;
                new DataAsyncTask().execute();
            }
        }
    };

    // List Item Click Event
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // The footer row sits at position listData.size(), so this bound check stops a tap on
            // it from reading past the list.
            if(listData.size() > position){
                BookVO vo = listData.get(position);
                // Only rows with a non-blank detail URL open the detail screen; other rows are not
                // clickable in effect.
                if(vo != null && vo.getDetailUrl() != null && vo.getDetailUrl().trim().length() != 0){
                    Intent intent = new Intent(LibListLoanBestActivity.this, LibBookDetailActivity.class);
                    intent.putExtra("bookTitle", vo.getTitle());
                    intent.putExtra("detailUrl", vo.getDetailUrl());
                    intent.putExtra("libName", libName);
                    intent.putExtra("libCode", libCode);
                    // Started for a result so that onActivityResult can record a login made inside
                    // the detail screen.
                    startActivityForResult(intent, GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY);
                }
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once set, the flag stays true for the rest of this screen's life, even if a later detail
        // visit returns another code.
        if(requestCode == GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY){
            if(resultCode == RESULT_OK){
                isLogindInThisWindow = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }




    /**
     * <P>데이터 request AsyncTask.</P>
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected LibropiaDataVO doInBackground(String... params) {

            // Query parameters are appended directly to the base URL from resources. Example:
            // periodDate 14 and page 2 add "&periodDate=14&currentCount=2&pageCount=10".
            StringBuffer hurl = new StringBuffer();
            hurl.append(getResources().getString(AppResources.string.url_libropia_web));
            hurl.append("serviceName=MB_09_01_01_SERVICE");
            hurl.append("&" + "userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            hurl.append("&"+"encryptFromId=Y");
            hurl.append("&"+"libCode=" + libCode);
            hurl.append("&"+"periodDate=" + periodDate);
            hurl.append("&"+"currentCount=" + page);
            hurl.append("&"+"pageCount=" + ITEMS_PER_PAGE);
            hurl.append("&"+"deviceType=" + getResources().getString(AppResources.string.device_type));

            // Runs off the main thread; the returned object, which may be null, is handled in
            // onPostExecute.
            return LibData.getLoanBestListData(hurl.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks a request as running before any work starts, blocking the week buttons and
            // further paging until onPostExecute resets it.
            canDataLoad = false;

            if(isInit){
                isInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {

            if (isCancelled()) return;

            // Books from the response are appended, not replacing earlier pages, so listData grows
            // by one page per request.
            if(result != null && result.getContent() != null){
                ArrayList<BookVO> data = (ArrayList<BookVO>)result.getContent();
                for(int i=0; i < data.size(); i++){
                    listData.add(data.get(i));
                }

                if(result.getTotalCount() != null){
                    // The count is expected as a decimal string; it drives both the summary text
                    // and when paging stops.
                    totalCount = Integer.parseInt(result.getTotalCount());
                    textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
                    textCount.setVisibility(View.VISIBLE);
                }
            }
            else{
                // A null result or null content hides the count line; the list and totalCount are
                // left unchanged.
                textCount.setText("");
                textCount.setVisibility(View.GONE);
            }

            layoutProgress.setVisibility(View.GONE);

            // Reached after every response, so the adapter and footer are set up even when the
            // first request fails, and the list can still show the error text.
            if(listAdapter == null){
                listBook.addFooterView(footer);
                listAdapter = new ListArrayAdapter(getApplicationContext(), AppResources.layout.lib_list_loan_best_cell, listData);
                listBook.setAdapter(listAdapter);
            }
            // Example: totalCount 25 and three pages of 10, 10 and 5 give listData.size() 25, so
            // the footer goes and no more pages are requested.
            if(totalCount <= listData.size()){
                listBook.removeFooterView(footer);
            }

            // Cleared before the result code is inspected, so every response path leaves loading
            // allowed again.
            canDataLoad = true;

            if(result != null && result.isNextwrokSuccess()){
                // A result code of "Y" is treated as success; only then is the list shown or the
                // empty message chosen.
                if(result.getResultCode() != null && result.getResultCode().equals("Y")){
                    // An empty successful result hides the list and shows the server message, or
                    // the default no-data text when the message is blank.
                    if(listData.size() == 0){
                        String message = "";
                        if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
                            message = result.getResultMsg();
                        }
                        else{
                            message = getResources().getString(AppResources.string.msg_no_data);
                        }
                        listBook.setVisibility(View.GONE);
                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(message);
                    }
                    else{
                        listBook.setVisibility(View.VISIBLE);
                        textNoData.setVisibility(View.GONE);
                    }
                    listAdapter.notifyDataSetChanged();
                }
                else{
                    // Any other result code shows the server message, or a generic error text when
                    // none is given.
                    String message = "";
                    if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
                        message = result.getResultMsg();
                    }
                    else{
                        message = "오류입니다.";
                    }
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(message);
                }
            }
            else{
                // The network call failed or returned nothing, so the communication error text is
                // shown. The failed page is requested again on the next scroll to the last row.
                if(page > 1){
                    page--;
                }
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
            }
        }
    }



    /**
     * <P>목록 List Adapter.</P>
     */
    private class ListArrayAdapter extends ArrayAdapter<BookVO> {

        /**
         * Refers to the same list as listData, passed in from onPostExecute.
         */
        private ArrayList<BookVO> items = null;
        private int rsrc = 0;


        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        public class MenuListViewHolder
        {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textType;
            public TextView textCount;
        }


        public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<BookVO> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            rsrc = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MenuListViewHolder viewHolder;

            // A new row is inflated only when the ListView has no recycled one to reuse; otherwise
            // the holder stored in its tag is reused.
            if(convertView == null) {
                LayoutInflater vi  = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(rsrc, parent, false);

                viewHolder = new MenuListViewHolder();

                viewHolder.imageBook = (ImageView) convertView.findViewById(AppResources.id.imageBook);
                viewHolder.textTitle = (TextView)  convertView.findViewById(AppResources.id.textTitle);
                viewHolder.textAuthor = (TextView)  convertView.findViewById(AppResources.id.textAuthor);
                viewHolder.textPublisher = (TextView)  convertView.findViewById(AppResources.id.textPublisher);
                viewHolder.textType = (TextView)  convertView.findViewById(AppResources.id.textType);
                viewHolder.textCount = (TextView)  convertView.findViewById(AppResources.id.textCount);

                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (MenuListViewHolder)convertView.getTag();
            }

            if(items.size() > position){
                BookVO vo = items.get(position);
                if(vo != null){
                    if(vo.getImageUrl() != null && vo.getImageUrl().length() != 0){
                        ImageLoader.loadImage(vo.getImageUrl(), viewHolder.imageBook);
                    }
                    else{
                        // Rows without an image URL get the placeholder drawable, so a recycled
                        // row never keeps another book's cover.
                        viewHolder.imageBook.setImageResource(AppResources.drawable.ebook_book_noimages);
                    }

                    if(vo.getTitle() != null){
                        viewHolder.textTitle.setText(vo.getTitle());
                    }
                    else{
                        // Each text is set to an empty string when its value is null, because a
                        // reused row would otherwise show the previous book's text.
                        viewHolder.textTitle.setText("");
                    }

                    if(vo.getAuthor() != null){
                        viewHolder.textAuthor.setText(vo.getAuthor());
                    }
                    else{
                        viewHolder.textAuthor.setText("");
                    }

                    if(vo.getPublisher() != null){
                        viewHolder.textPublisher.setText(vo.getPublisher());
                    }
                    else{
                        viewHolder.textPublisher.setText("");
                    }

                    if(vo.getLoanCount() != null){
                        viewHolder.textCount.setText("대출횟수 : " + vo.getLoanCount() + " 회");
                    }
                    else{
                        viewHolder.textCount.setText("");
                    }

                    if(vo.getWorkingStatus() != null){
                        viewHolder.textType.setText(vo.getWorkingStatus());
                    }
                    else{
                        viewHolder.textType.setText("");
                    }
                }
            }

            // Paging is driven by rendering: drawing the last loaded row starts the next page.
            // Example: 10 items loaded with totalCount 25; drawing position 9 with no task running
            // raises page to 2 and requests it.
            int listSize = listData.size();
            // Fewer items than one page means the first response was already the whole list, so no
            // further request is made.
            if(ITEMS_PER_PAGE <= listSize){    // 갯수가 한페이지 개수보다 작다면 다음버튼은 없는것으로 판단
                if(totalCount > listSize){ // 아직 다음데이터가 남아있다면

                    if(position == listSize - 1){ // 마지막 인덱싱이라면
                        // getView can be called many times for the same last row; this flag keeps
                        // it to one request at a time.
                        if(canDataLoad){ // 데이터 로딩가능한 조건인가?
                            page++; // 페이지를 추가시킨다.
                            new DataAsyncTask().execute();
                        }
                    }
                }
            }
            return convertView;
        }
    }


    /**
     * <P>onCreate.</P>
     *
     * @param savedInstanceState    savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.lib_list_loan_best_new);

        // The window is drawn edge to edge; setDecorFitsSystemWindows exists only on Android 11
        // (API 30) and later, so older versions rely on the layout flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        getWindow().setStatusBarColor(Color.WHITE);


        View rootView = findViewById(AppResources.id.root_layout);
        // Pads the root layout by the system bar insets, so content drawn edge to edge is not
        // hidden under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            return insets;
        });



        // The library code comes from stored preferences, not from the intent, and is sent as
        // libCode and handed to the detail screen.
        libCode = LibropiaUtil.getSharedData(getApplicationContext(),
                getResources().getString(AppResources.string.last_user_use_lib_code));

        // Without the extra, libName stays the empty string and the title is blank.
        if (getIntent().hasExtra("libName")) {
            libName = getIntent().getStringExtra("libName");
        }


        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        layoutProgress = (LinearLayout)findViewById(AppResources.id.layoutProgress);
        listBook = (ListView)findViewById(AppResources.id.listBook);
        textNoData = (TextView)findViewById(AppResources.id.textNoData);
        textCount = (TextView)findViewById(AppResources.id.textCount);

        // Inflated without a parent; the ListView adds and removes this same view as needed.
        footer = inflater.inflate(AppResources.layout.listfooter, null);

        findViewById(AppResources.id.btnClose).setOnClickListener(onClick);

        btnOneWeek = (Button)findViewById(AppResources.id.btnOneWeek);
        btnTwoWeek = (Button)findViewById(AppResources.id.btnTwoWeek);
        btnThreeWeek = (Button)findViewById(AppResources.id.btnThreeWeek);
        btnFourWeek = (Button)findViewById(AppResources.id.btnFourWeek);

        // Only the selected state is set here; the first period's data is loaded by the task
        // started at the end of onCreate.
        btnOneWeek.setSelected(true);
        btnOneWeek.setOnClickListener(onClick);
        btnTwoWeek.setOnClickListener(onClick);
        btnThreeWeek.setOnClickListener(onClick);
        btnFourWeek.setOnClickListener(onClick);

        listBook.setOnItemClickListener(onItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);


        TextView textTitle = (TextView) findViewById(AppResources.id.textTitle);
        textTitle.setText(libName);


        // Loads the first page for the default 7-day period; isInit is still true, so the progress
        // layout is shown.
        new DataAsyncTask().execute();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key closes the screen through finishThisActivity, so the login
        // result is still reported.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishThisActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
