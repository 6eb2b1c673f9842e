/*
 * Shows a paged list of new books, either for a date range or for a keyword search, taken from
 * optional intent extras. onCreate reads the extras, picks the title, wires the views and starts
 * the first DataAsyncTask. Each task fetches one page in the background and appends it to listData
 * on the UI thread. The first result attaches the adapter and a footer row. The adapter's getView
 * starts the next page when the last loaded row is bound, guarded by canDataLoad, which
 * onPreExecute clears and onPostExecute sets again. Tapping a row opens the detail screen for that
 * book's ISBN.
 */
package eco.app.libropia.v2.newbook.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.detail.NewBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.newbook.data.NewBookData;
import eco.app.libropia.v2.newbook.model.NewBookListVO;
import kr.co.obrinex.common.image.ImageLoader;

import java.util.ArrayList;

public class NewBookListActivity extends AppCompatActivity {

    /**
     * Page size sent as pageCount; getView also needs at least this many loaded rows before it
     * requests another page.
     */
    private final int ITEMS_PER_PAGE = 10;
    private LinearLayout layoutProgress = null;

    /**
     * Holds every page loaded so far; the same list object is handed to the adapter, so appending
     * here and then calling notifyDataSetChanged shows the new rows.
     */
    private ArrayList<NewBookListVO> listData = new ArrayList<NewBookListVO>();
    private ArrayAdapter<NewBookListVO> listAdapter = null;
    private ListView listBook = null;

    private TextView textNoData = null;
    private TextView textCount = null;

    private View footer = null;
    /**
     * Total reported by the server; it stays 0 until a response carries a total, and both footer
     * removal and paging compare against it.
     */
    private int totalCount = 0;
    /**
     * One-based page number sent as currentCount; getView increments it before each further load
     * and a network failure steps it back.
     */
    private int page = 1;
    private boolean isInit = true;
    /**
     * False while a DataAsyncTask is in flight, so repeated binds of the last row cannot start
     * overlapping loads.
     */
    private boolean canDataLoad = true;

    private String startDate = null;
    private String endDate = null;
    private String keyword = null;

    private String searchOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.newbook_list);

        // 안드로이드 R 버전 이상에서는 시스템 바 영역까지 직접 그린다
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        // 상태바 레이아웃 관련 설정
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.WHITE);

        View activityRootView = findViewById(AppResources.id.root_layout);
        // The layout is drawn fullscreen, so the root is padded by the system bar insets to keep
        // content out from under the status and navigation bars; the insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(activityRootView, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    systemInsets.left,
                    systemInsets.top,
                    systemInsets.right,
                    systemInsets.bottom
            );
            return insets;
        });

        // Each extra is optional, and a missing one leaves its field null.
        if(getIntent().hasExtra("startDate")) {
            startDate = getIntent().getStringExtra("startDate");
        }

        if(getIntent().hasExtra("endDate")) {
            endDate = getIntent().getStringExtra("endDate");
        }

        if(getIntent().hasExtra("keyword")) {
            keyword = getIntent().getStringExtra("keyword");
        }

        // A keyword wins if it has non-blank text; otherwise both dates are needed for the range
        // title. For example, a keyword of "  " with both dates set gives the date-range title.
        if(keyword != null && keyword.trim().length() != 0) {
            this.setTitle(keyword + " 새로나온 책 검색 결과 리스트");
        } else {
            if(startDate != null && endDate != null) {
                this.setTitle(startDate + " 부터 " + endDate + "까지의 새로나온 책 리스트");
            } else {
                this.setTitle("새로나온 책 리스트");
            }
        }

        if(getIntent().hasExtra("searchOption")) {
            searchOption = getIntent().getStringExtra("searchOption");
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutProgress = findViewById(AppResources.id.layoutProgress);
        listBook = findViewById(AppResources.id.listBook);
        textNoData = findViewById(AppResources.id.textNoData);
        textCount = findViewById(AppResources.id.textCount);
        // Inflated without a parent; it is added to the list only when the adapter is first
        // created, and removed once everything is loaded.
        footer = layoutInflater.inflate(AppResources.layout.listfooter, null);

        findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
        listBook.setOnItemClickListener(onItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);

        TextView text = findViewById(AppResources.id.textTitle);
        text.setText("새로나온책");

        // The first load uses page 1; later pages are started from getView.
        new DataAsyncTask().execute();
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == AppResources.id.btnClose){
                finish();
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
            // The footer row's position equals listData.size(), so taps on it fail this check and
            // do nothing.
            if (listData.size() > pos) {
                NewBookListVO item = listData.get(pos);
                // A row without a usable ISBN shows a dialog instead of opening the detail screen.
                if (item == null || item.getBookIsbn() == null || item.getBookIsbn().trim().length() == 0) {
                    LibropiaUtil.showMsgWindow(NewBookListActivity.this, "알림", "도서 ISBN을 찾을 수 없습니다.", "확인");
                    return;
                }

                Intent intent = new Intent(NewBookListActivity.this, NewBookDetailActivity.class);
                intent.putExtra("bookIsbn", item.getBookIsbn());
                startActivity(intent);
            }
        }
    };

    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Query parameters are appended straight after the base string with no separator, so
            // the resource string must already end where the first parameter can begin.
            StringBuffer url = new StringBuffer();
            url.append(getResources().getString(AppResources.string.url_libropia_web));

            // This uses the same non-blank keyword test as the title. Only the keyword is
            // URL-encoded; the dates and option go in as given. For page 3 the query carries
            // currentCount=3&pageCount=10.
            if (keyword != null && keyword.trim().length() != 0) {
                String encodedKeyword = LibropiaUtil.getEncodedStr(keyword);
                url.append("serviceName=MB_07_01_04_SERVICE").append("&searchKeyword=" + encodedKeyword).append("&searchOption=" + searchOption)
                        .append("&currentCount=" + page).append("&pageCount=" + ITEMS_PER_PAGE).append("&deviceType=" + getResources().getString(AppResources.string.device_type));
                return NewBookData.getSearchListData(url.toString());
            } else {
                url.append("serviceName=MB_07_01_02_SERVICE").append("&startDate=" + startDate).append("&endDate=" + endDate)
                        .append("&currentCount=" + page).append("&pageCount=" + ITEMS_PER_PAGE).append("&deviceType=" + getResources().getString(AppResources.string.device_type));
                return NewBookData.getListData(url.toString());
            }
        }

        @Override
        protected void onPostExecute(LibropiaDataVO data) {
            // A cancelled task leaves the UI and listData untouched.
            if (isCancelled()) return;

            if (data == null || data.getContent() == null) {
                textCount.setText("");
                textCount.setVisibility(View.GONE);
            } else {
                // Rows are appended rather than replacing the list, so each page accumulates after
                // the previous ones.
                ArrayList<NewBookListVO> datas = (ArrayList<NewBookListVO>) data.getContent();
                for (int i = 0; i < datas.size(); i++) {
                    listData.add(datas.get(i));
                }

                if (data.getTotalCount() != null) {
                    // The total arrives as text and must be numeric, or parseInt throws
                    // NumberFormatException.
                    totalCount = Integer.parseInt(data.getTotalCount());
                    textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
                    textCount.setVisibility(View.VISIBLE);
                }
            }

            layoutProgress.setVisibility(View.GONE);

            // The adapter is created only once. The footer is added before setAdapter so the list
            // wraps the adapter with footer support.
            if (listAdapter == null) {
                listBook.addFooterView(footer);
                listAdapter = new ListArrayAdapter(getApplicationContext(), AppResources.layout.newbook_list_cell, listData);
                listBook.setAdapter(listAdapter);
            }

            // The footer is dropped once every row is loaded. For example, with a total of 23 it
            // goes after the third page brings the list to 23. With no total reported, totalCount
            // stays 0, and the footer is removed at once.
            if (totalCount <= listData.size()) {
                listBook.removeFooterView(footer);
            }

            // The gate is reopened before the error returns below, so a failed page can be retried
            // by scrolling to the last row again.
            canDataLoad = true;

            // 네트워크 통신에 실패한 경우
            if (data == null || !data.isNextwrokSuccess()) {
                // The failed page is requested again on the next scroll to the last row.
                if (page > 1) {
                    // Page 1 is never decremented, because a failed first load would otherwise
                    // send page 0 later.
                    page--;
                }
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
                return;
            }

            // 서버에서 응답한 오류 결과
            if (data.getResultCode() == null || !data.getResultCode().equals("Y")) {
                String resultMessage = "오류입니다.";
                if (data.getResultMsg() != null && data.getResultMsg().length() != 0) {
                    resultMessage = data.getResultMsg();
                }
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(resultMessage);
                return;
            }

            // 그 외 성공 결과 (데이터 없음이어도 안내 문구 표출)
            if (listData.size() == 0) {
                // 서버가 resultMsg를 내려주면 해당 문구 사용
                String resultMessage = getResources().getString(AppResources.string.msg_no_data);
                if (data.getResultMsg() != null && data.getResultMsg().length() != 0) {
                    resultMessage = data.getResultMsg();
                }

                listBook.setVisibility(View.GONE);
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(resultMessage);
            } else {
                listBook.setVisibility(View.VISIBLE);
                textNoData.setVisibility(View.GONE);
            }

            // This runs only when neither error branch returned early.
            listAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before doInBackground, so the gate is closed before any
            // further getView call can see it.
            canDataLoad = false;

            // Only the first load shows the full progress layout; later pages rely on the footer
            // row.
            if (isInit) {
                isInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds rows from the same list that onPostExecute appends to, and drives paging from getView.
     */
    private class ListArrayAdapter extends ArrayAdapter<NewBookListVO> {
        private ArrayList<NewBookListVO> items = null;
        private int rsrc = 0;
        public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<NewBookListVO> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            rsrc = textViewResourceId;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // A recycled row already carries its holder in its tag, so the child views are looked
            // up only when a row is first inflated.
            MenuListViewHolder holder = null;
            if(view == null){
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(rsrc, parent, false);
                holder = new MenuListViewHolder();

                holder.imageBook = view.findViewById(AppResources.id.imageBook);

                holder.textTitle = view.findViewById(AppResources.id.textTitle);
                holder.textAuthor = view.findViewById(AppResources.id.textAuthor);
                holder.textPublisher = view.findViewById(AppResources.id.textPublisher);
                holder.textPublishDate = view.findViewById(AppResources.id.textPublishDate);
                holder.textIsbn = view.findViewById(AppResources.id.textIsbn);

                view.setTag(holder);
            }else{
                holder = (MenuListViewHolder)view.getTag();
            }

            // Every text field is reset to empty when its value is null, so a recycled row never
            // keeps text from an earlier book.
            if(items.size() > pos){
                NewBookListVO item = items.get(pos);

                if(item != null) {
                    // An empty or missing thumbnail URL shows the placeholder drawable; otherwise
                    // ImageLoader fills the view from the URL.
                    if (item.getBookThumbnail() == null || item.getBookThumbnail().length() == 0) {
                        holder.imageBook.setImageResource(AppResources.drawable.ebook_book_noimages);
                    } else {
                        ImageLoader.loadImage(item.getBookThumbnail(), holder.imageBook);
                    }

                    if(item.getBookTitle() != null) {
                        holder.textTitle.setText(item.getBookTitle());
                    } else {
                        holder.textTitle.setText("");
                    }

                    if(item.getBookAuthor() != null) {
                        holder.textAuthor.setText(item.getBookAuthor());
                    } else {
                        holder.textAuthor.setText("");
                    }

                    if(item.getBookPublisher() != null) {
                        holder.textPublisher.setText(item.getBookPublisher());
                    } else {
                        holder.textPublisher.setText("");
                    }

                    if(item.getBookPublishDate() != null) {
                        holder.textPublishDate.setText(item.getBookPublishDate() + " 년");
                    } else {
                        holder.textPublishDate.setText("");
                    }

                    if(item.getBookIsbn() != null) {
                        holder.textIsbn.setText("ISBN : " + item.getBookIsbn());
                    } else {
                        holder.textIsbn.setText("");
                    }
                }
            }

            // 마지막 항목이 보이면 다음 페이지를 불러온다
            int count = listData.size();
            // More is requested only if at least one full page is loaded, the server reports more
            // rows than are loaded, this is the last loaded row and no load is running. For
            // example, with a total of 23 and 10 rows loaded, binding position 9 moves to page 2.
            // A first page shorter than 10 never pages.
            if (ITEMS_PER_PAGE <= count) {
                if (totalCount > count) {
                    if (pos == count - 1) {
                        if (canDataLoad) {
                            page++;
                            new DataAsyncTask().execute();
                        }
                    }
                }
            }
            return view;
        }

        /**
         * Caches the child views of one inflated row, and is stored in that row's tag.
         */
        public class MenuListViewHolder {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textPublishDate;
            public TextView textIsbn;
        }
    }
}
