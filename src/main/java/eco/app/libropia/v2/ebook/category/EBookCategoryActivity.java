/*
 * Shows a library's e-book categories as a two-level expandable list: top-level rows are fetched
 * from the categoryUrl extra, and tapping one fetches its subcategories and splices them in
 * directly below it. ebookList is the single backing list shared by the adapter, the click
 * listener and the background task, and rows carry categoryClass 1 for parents and 2 for children.
 * The click listener collapses any open parent through deleteChild, adjusting the remembered index
 * clickedItem, then starts a CategoryAsyncTask whose onPostExecute inserts the children after
 * clickedItem. Tapping a child row opens EBookListActivity with that child's list URL, the library
 * name and the book-learning flag.
 */
package eco.app.libropia.v2.ebook.category;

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
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.category.model.EBookCategoryVO;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.list.EBookListActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

public class EBookCategoryActivity extends AppCompatActivity{
    /**
     * Adapter built over ebookList in onCreate, so every change to ebookList must be followed by
     * notifyDataSetChanged to reach the screen.
     */
    private ArrayAdapter<EBookCategoryVO> ebookListAdapter = null;
    /**
     * Rows currently displayed, in display order, holding parents and, when one is expanded, its
     * children right after it.
     */
    private ArrayList<EBookCategoryVO> ebookList = new ArrayList<EBookCategoryVO>();
    /**
     * Snapshot of ebookList taken before each rebuild; the rebuild loops read from it while
     * ebookList is cleared and refilled.
     */
    private ArrayList<EBookCategoryVO> ebookListCopy = new ArrayList<EBookCategoryVO>();
    private ListView listBook = null;
    private TextView textNoData = null;
    private LinearLayout layoutProgress = null;

    private String libName = null;
    private String categoryUrl = null;
    /**
     * True until the first successful load of top-level categories, so onPostExecute can tell a
     * top-level result from a subcategory result.
     */
    private boolean isInit = true;
    /**
     * Tracks whether a parent is expanded; together with clickedItem it picks the branch in
     * onListItemClick.
     */
    private boolean isChildOpen = false;
    private int openChildCount = 0; // 열려있는 Child Count
    /**
     * Always an index into the collapsed list, which is why the reopen branches recompute it after
     * deleteChild.
     */
    private int clickedItem = 0; // 리스트에서 열린 항목의 Position

    /**
     * Forwarded to the URL rewriting in doInBackground and to EBookListActivity.
     */
    private boolean isBookLearning = false;
    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.ebook_list);

        // Assumes the intent carries extras; a null bundle would fail at the containsKey calls
        // below.
        Bundle bundle = getIntent().getExtras();

        // On API 30 and above the window stops fitting system windows itself, so the insets
        // listener below must supply the padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 (API level 30) 이상
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
        getWindow().setStatusBarColor(Color.WHITE);

        // Pads the root layout by the status and navigation bar sizes so content is not drawn
        // under them in the full-screen layout.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(AppResources.id.root_layout),
                (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                }
        );

        if(bundle.containsKey("libName") == true) {
            libName = bundle.getString("libName");
        }

        if(bundle.containsKey("categoryUrl") == true) {
            categoryUrl = bundle.getString("categoryUrl");
        }

        if(getIntent().hasExtra("bookLearning")){
            isBookLearning = getIntent().getBooleanExtra("bookLearning", false);
        }

        textNoData = (TextView)findViewById(AppResources.id.textNoData);
        layoutProgress = (LinearLayout) findViewById(AppResources.id.layoutProgress);

        listBook = (ListView)findViewById(AppResources.id.listBook);
        // The adapter keeps a reference to ebookList itself rather than a copy, so later edits to
        // ebookList are what the list shows.
        ebookListAdapter = new EBookListArrayAdapter(this.getApplicationContext(), AppResources.layout.ebook_category_cell, ebookList);
        listBook.setAdapter(ebookListAdapter);
        listBook.setOnItemClickListener(onListItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);

        findViewById(AppResources.id.btnClose).setOnClickListener(onClick);

        // The title is only replaced for a non-blank name; otherwise the layout's own text stays.
        if(libName != null && libName.trim().length() != 0) {
            ((TextView)findViewById(AppResources.id.textTitle)).setText(libName);
        }

        // Without a non-blank categoryUrl no request is made and the list stays empty with no
        // message.
        if(categoryUrl != null && categoryUrl.trim().length() != 0) {
            CategoryAsyncTask task = new CategoryAsyncTask();
            task.execute(new String[] {categoryUrl});
        }
    }

    /**
     * OnclickListener
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        // Only the close button is wired to this listener.
        public void onClick(View view) {
            if(view.getId() == AppResources.id.btnClose) {
                finish();
            }
        }
    };

    /**
     * onItemClick
     */
    private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // position matches ebookList directly because the ListView has no header rows.
            EBookCategoryVO item = ebookList.get(position);

            if(item != null) {

                // OnClick 시 대분류 항목 눌렀을 경우... ( 해당 하위분류 리스트 불러오기 )
                if(item.getCategoryClass() == 1 && item.getSubCategoryUrl() != null && item.getSubCategoryUrl().trim().length() != 0) {

                    // 열려있는 상태에서 다른놈 누를 시
                    if(isChildOpen == true && clickedItem < position) {
                        // isChildOpen stays true because a new parent is being expanded;
                        // onPostExecute sets it again once the children arrive.
                        isChildOpen = true;
                        deleteChild();
                        // The removed children sat above the tapped parent, so its index shrinks
                        // by their count; with clickedItem 2 and three children at 3, 4 and 5, a
                        // tap at 7 becomes index 4 after deleteChild.
                        clickedItem = position - openChildCount;
                        listBook.setSelection(clickedItem);
                        CategoryAsyncTask task = new CategoryAsyncTask();
                        task.execute(new String[] {item.getSubCategoryUrl()});

                    // 열려있는 상태에서 누른놈 또 누를 시
                    } else if (isChildOpen == true && clickedItem == position) {
                        // Tapping the open parent again just collapses it with no request.
                        isChildOpen = false;
                        deleteChild();
                        // deleteChild refreshes the adapter. The other branches refresh it again
                        // in onPostExecute after the children arrive.
                        ebookListAdapter.notifyDataSetChanged();

                    // 열려있는 상태에서 이전꺼 누를시
                    } else if (isChildOpen == true && clickedItem > position) {
                        isChildOpen = true;
                        deleteChild();
                        // The open children lie below the tapped parent, so removing them leaves
                        // its index unchanged.
                        clickedItem = position;
                        CategoryAsyncTask task = new CategoryAsyncTask();
                        task.execute(new String[] {item.getSubCategoryUrl()});
                    }

                    // 하위가 닫혀있는 상태에서 눌렀을 시
                    else if (isChildOpen == false) {
                        // No children are in the list here, so position is already an index into
                        // the collapsed list.
                        isChildOpen = true;
                        clickedItem = position;
                        CategoryAsyncTask task = new CategoryAsyncTask();
                        task.execute(new String[] {item.getSubCategoryUrl()});

                    }
                }

                // OnClick 시 소분류 항목을 눌렀을 경우... (해당 소분류 리스트 불러오기)
                else if(item.getCategoryClass() == 2 && item.getEbookListUrl() != null && item.getEbookListUrl().trim().length() != 0) {
                    // Only children (class 2) with a non-blank list URL open the book list; other
                    // taps do nothing.
                    Intent intent = new Intent(EBookCategoryActivity.this, EBookListActivity.class);
                    intent.putExtra("bookUrl", item.getEbookListUrl());
                    intent.putExtra("libName", libName);
                    intent.putExtra("bookLearning", isBookLearning);
                    startActivity(intent);
                }
            }
        }
    };

    // 리스트에서 소분류 삭제
    private void deleteChild() {
        // Clearing first has no lasting effect since the field is replaced by a fresh clone on the
        // next line.
        ebookListCopy.clear();
        // ArrayList.clone is shallow, so setOpen below changes the same objects that stay in
        // ebookList.
        ebookListCopy = (ArrayList<EBookCategoryVO>)ebookList.clone();
        ebookList.clear();
        for(int i =0; i<ebookListCopy.size();i++) {
            if(ebookListCopy.get(i).getCategoryClass() == 1) {
                ebookListCopy.get(i).setOpen(false);
                ebookList.add(ebookListCopy.get(i));
            }
        }
        // Counts the removed children; with 5 parents and 3 children shown it becomes 3, used by
        // the click listener to shift clickedItem.
        openChildCount = ebookListCopy.size() - ebookList.size();
        ebookListAdapter.notifyDataSetChanged();

    }
    /**
     * <pre>
     * 도서관별 전자책 카테고리 리스트 가져오기
     * </pre>
     */
    private class CategoryAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * Shows the progress layout for each request, top level and subcategory alike.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layoutProgress.setVisibility(View.VISIBLE);          }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected LibropiaDataVO doInBackground(String... arg0) {
            // Returning null here reaches onPostExecute, which shows the communication error only
            // on the first load.
            if(arg0.length == 0) {
                return null;
            }

            // The URL is passed through LibropiaUtil.getReplacedStr with the book-learning flag
            // before EbookData.getCategoryInfo fetches and parses it on the background thread.
            LibropiaDataVO dataVo = EbookData.getCategoryInfo(LibropiaUtil.getReplacedStr(arg0[0],"", isBookLearning));
            return dataVo;
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            // Runs on the UI thread, so ebookList and the adapter can be changed here.
            layoutProgress.setVisibility(View.GONE);
            ArrayList<EBookCategoryVO> content = null;

            // Error text is shown only for the first load; a failed subcategory load falls through
            // and just refreshes the list with no children added.
            if(isInit == true && (result == null || result.isNextwrokSuccess() == false)) {
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
                return;
            }

            // When isInit is true, result is non-null here because the check above returned
            // otherwise; a result code other than Y shows the server message or a fixed fallback.
            if(isInit == true && (result.getResultCode() == null || result.getResultCode().equals("Y") == false)) {
                String msg;
                if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                    msg = result.getResultMsg();
                } else {
                    msg = "오류입니다.";
                }

                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(msg);
                return;
            }

            if(result != null && result.getContent() != null) {
                content = (ArrayList<EBookCategoryVO>) result.getContent();

                if(content != null) {
                     // First load: every row is marked as a parent and appended in server order.
                     if(isInit == true) {
                         for (int i = 0; i < content.size(); i++) {
                             content.get(i).setCategoryClass(1);
                             ebookList.add(content.get(i));
                         }
                         // Cleared only after a non-null content list, so a first load with no
                         // content keeps later responses treated as top-level.
                         isInit = false;
                     } else {
                         // Rebuilds the list with the new children inserted right after
                         // clickedItem; with [A, B, C], clickedItem 1 and content [x, y] the
                         // result is [A, B, x, y, C] and openChildCount becomes 2.
                         ebookListCopy = (ArrayList<EBookCategoryVO>)ebookList.clone();
                         ebookList.clear();
                         openChildCount = content.size();
                         isChildOpen = true;
                         for(int i = 0; i<ebookListCopy.size();i++) {
                             // clickedItem indexes the collapsed list, so only the tapped parent
                             // is marked open and receives the children.
                             if(i == clickedItem ) {
                                 ebookListCopy.get(i).setOpen(true);
                                 ebookList.add(ebookListCopy.get(i));
                                 for(int j = 0;j<content.size();j++) {
                                     content.get(j).setCategoryClass(2);
                                     ebookList.add(content.get(j));
                                 }
                             } else {
                                 ebookList.add(ebookListCopy.get(i));
                             }
                         }
                     }
                }
            }

            // Reached on every path that does not return early, including empty or missing
            // content.
            ebookListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Renders each row from items, the same list as ebookList, choosing parent or child styling by
     * categoryClass.
     */
    private class EBookListArrayAdapter extends ArrayAdapter<EBookCategoryVO> {
        private ArrayList<EBookCategoryVO> items;
        private int resource = 0;
        public EBookListArrayAdapter(Context context, int textViewResourceId, ArrayList<EBookCategoryVO> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.resource = textViewResourceId;
        }

        /**
         * Reuses convertView when given, so each branch sets visibility explicitly instead of
         * relying on the inflated defaults.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row layout's root layout parameters are not
                // applied from the ListView.
                v = vi.inflate(this.resource, null);
            }

            EBookCategoryVO eBookCategoryVO = items.get(position);
            if (eBookCategoryVO != null) {

                // Parents hide the indent text and show an expand icon that reflects isOpen, set
                // by deleteChild and onPostExecute.
                if(eBookCategoryVO.getCategoryClass() == 1) {
                    v.findViewById(AppResources.id.textCategoryHidden).setVisibility(View.GONE);
                    v.findViewById(AppResources.id.imageCategoryState).setVisibility(View.VISIBLE);
                    if(eBookCategoryVO.isOpen()) {
                        ((ImageView)v.findViewById(AppResources.id.imageCategoryState)).setImageResource(AppResources.drawable.btn_ebookcategoryselect);
                    } else {
                        ((ImageView)v.findViewById(AppResources.id.imageCategoryState)).setImageResource(AppResources.drawable.btn_ebookcategorynormal);
                    }
                } else if (eBookCategoryVO.getCategoryClass() == 2) {
                    // Children show a run of spaces as an indent, hide the state icon while
                    // keeping its space, and show the arrow.
                    v.findViewById(AppResources.id.textCategoryHidden).setVisibility(View.VISIBLE);
                    v.findViewById(AppResources.id.imageCategoryState).setVisibility(View.INVISIBLE);
                    v.findViewById(AppResources.id.imageArrow).setVisibility(View.VISIBLE);
                    ((TextView)v.findViewById(AppResources.id.textCategoryHidden)).setText("     " );
                }

                // An empty title is written explicitly so a recycled row does not keep a previous
                // title.
                if(eBookCategoryVO.getTitle() != null && eBookCategoryVO.getTitle().length() != 0) {
                    ((TextView)v.findViewById(AppResources.id.textTitle)).setText(eBookCategoryVO.getTitle());
                } else {
                    ((TextView)v.findViewById(AppResources.id.textTitle)).setText("");
                }

                // The summary line is hidden when empty, which also clears leftover text
                // visibility from a recycled row.
                if(eBookCategoryVO.getSummary() != null && eBookCategoryVO.getSummary().length() != 0) {
                    ((TextView)v.findViewById(AppResources.id.textContent)).setVisibility(View.VISIBLE);
                    ((TextView)v.findViewById(AppResources.id.textContent)).setText(eBookCategoryVO.getSummary());
                } else {
                    ((TextView)v.findViewById(AppResources.id.textContent)).setVisibility(View.GONE);
                }
            }

            return v;
        }
    }
}
