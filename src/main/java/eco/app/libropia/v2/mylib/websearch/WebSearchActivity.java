/*
 * Runs a book search against a web service and shows the results in a paged list. A search starts
 * from the search button, the keyboard's search key, a sort choice, or a scanned barcode. doSearch
 * or the scan handler resets the paging state through initList and then starts DataAsyncTask. The
 * task builds a request URL from the activity's current fields and fetches on a background thread,
 * then appends the rows to listData on the main thread. The adapter's getView requests the next
 * page when the last row is drawn. canDataLoad is shared by the loader, the buttons and the paging
 * check, so only one load runs at a time.
 */
package eco.app.libropia.v2.mylib.websearch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import eco.app.libropia.v2.common.detail.WebSearchDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.WebSearchBookVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.util.ArrayList;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

public class WebSearchActivity extends AppCompatActivity {
	/**
	 * Sent as pageCount in every request. getView also needs at least this many rows before it
	 * asks for another page.
	 */
	private final int ITEMS_PER_PAGE = 10;
	/**
	 * The adapter holds this same list, so onPostExecute appends to it and initList clears it in
	 * place without creating a new one.
	 */
	private ArrayList<WebSearchBookVO> listData = new ArrayList<>();
	
	/**
	 * Null until the first response after initList arrives. onPostExecute builds the adapter and
	 * attaches the footer only while this is null.
	 */
	private ArrayAdapter<WebSearchBookVO> listAdapter = null;
	
	private QuickAction quickAction = null;
	private QuickAction quickActionSort = null;
	
	private LinearLayout layoutProgress = null;
	
	private ListView listBook = null;
	private TextView textNoData = null;
	
	private LinearLayout searchResult = null;
	private Button btnSortType = null;
	private TextView textCount = null;
	
	private EditText editSearch = null;
	
	private View footer = null;
	private View layoutNoData = null;
    private View aladinCaption = null;

	private Button btnSearchType = null;
	
	/**
	 * Comes from the last response. It is compared with listData.size() to decide whether to
	 * remove the footer and whether to page further.
	 */
	private int totalCount = 0;
	/**
	 * A 1-based page number sent as currentCount. getView raises it before each next-page load,
	 * and a failed load lowers it again.
	 */
	private int page = 1;
	/**
	 * True only for the first load after initList, so only that load shows the full-screen
	 * progress layout.
	 */
	private boolean isInit = true;
	/**
	 * onPreExecute sets this false and onPostExecute sets it true again. While it is false,
	 * doSearch, the barcode button and getView's paging do nothing.
	 */
	private boolean canDataLoad = true;

	//검색
	private String searchKeyword = "";
	
	//검색 종류
	private int searchTempType = 0;
	
	//국내도서, 첫번째(Index:0)
	//외국도서, 두번째(Index:1)
	private int searchType = 0;
	
	//정렬 종류
	private int sortTempType = 0; 
	
	/**
	 * The value sent as sortType, which is the chosen sort menu position plus one (1 to 5). It
	 * stays 0 until the first doSearch.
	 */
	private int sortType = 0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode는 startActivityForResult() 함수를 호출할 때 설정한 요청코드
		// resultCode는 피 호출 액티비티에서 정의된 결과코드
		
		if (requestCode == GlobalVariable.BARCODE_BOOK_SEARCH){
			// Only a successful scan starts a search. A cancelled scanner leaves the current list
			// as it is.
			if(resultCode == RESULT_OK) {
				//바코드 스캔 성공
				String searchKeyword = data.getExtras().getString("SCAN_RESULT");
				
				// An empty scan result is ignored.
				if(editSearch != null && searchKeyword.length() != 0) {
					editSearch.setText(searchKeyword);
					
					// initList blanks searchKeyword, so the keyword is assigned after it. In the
					// reverse order, doInBackground would see an empty keyword and return null.
					initList();
					
					this.searchKeyword = searchKeyword;
					
					// Unlike doSearch, this does not copy the pending menu choices. It reuses the
					// searchType and sortType from the last doSearch.
					new DataAsyncTask().execute();
				}
			}
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mylib_web_search);

        // Draws the layout behind the system bars. The insets listener below then pads the root by
        // the bar sizes, so content is not covered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        getWindow().getDecorView().setSystemUiVisibility(
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        );

        getWindow().setStatusBarColor(Color.WHITE);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        
        layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
        listBook = (ListView)findViewById(R.id.listBook);
        textNoData = (TextView)findViewById(R.id.textNoData);
        searchResult = (LinearLayout)findViewById(R.id.searchResult);
        btnSortType = (Button)findViewById(R.id.btnSortType);
        textCount = (TextView)findViewById(R.id.textCount);
        editSearch = (EditText)findViewById(R.id.editSearch);
        // Inflated once and reused. It is attached when the adapter is created and detached once
        // every result is loaded or the list is reset.
        footer = inflater.inflate(R.layout.listfooter, null);
        btnSearchType = (Button)findViewById(R.id.btnSearchType);
        layoutNoData = findViewById(R.id.layoutNoData);
        aladinCaption = findViewById(R.id.aladinCaption);

        findViewById(R.id.btnBarcode).setOnClickListener(onClick);
        findViewById(R.id.btnSearch).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        
        listBook.setOnItemClickListener(onItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);
        
        btnSearchType.setOnClickListener(onClick);
        btnSortType.setOnClickListener(onClick);
        
        String title  = "웹 검 색";
        // A "title" extra replaces the default heading.
        if(getIntent().hasExtra("title")) title = getIntent().getStringExtra("title");
        
        ((TextView)findViewById(R.id.textTitle)).setText(title);
        
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An Enter key can deliver more than one event. After the first one, execute() has
				// already run onPreExecute and cleared canDataLoad, so the later calls to doSearch
				// return early.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || 
	            		(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER )) {
	            	doSearch();
	                return true;
	            }
	            return false;
			}
		});
        
        // Both menus start at position 0, and their buttons show the matching labels.
        setSearchOption();
        setSortOption();
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btnClose) {
				// Closing always reports RESULT_OK to the caller.
				setResult(Activity.RESULT_OK);
				finish();
			}else if(id == R.id.btnSearch){
				doSearch();
			}else if(id == R.id.btnBarcode){
				
				if(!canDataLoad)
					return;
				
				// Devices without a camera get a message. Otherwise the camera permission is
				// requested, and the scanner starts only once it is granted. Its result comes back
				// in onActivityResult under BARCODE_BOOK_SEARCH.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					TedPermission.create()
							.setPermissions(Manifest.permission.CAMERA)
							.setPermissionListener(new PermissionListener() {
								@Override
								public void onPermissionGranted() {
									Intent intent = new Intent(WebSearchActivity.this, CaptureActivity.class);
									startActivityForResult(intent, GlobalVariable.BARCODE_BOOK_SEARCH);
								}

								@Override
								public void onPermissionDenied(List<String> deniedPermissions) {
								}
							})
							.check();
				} else {
					LibropiaUtil.showMsgWindow(WebSearchActivity.this, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
				}
			} else if (id == R.id.btnSearchType) {
				//search type button click
                if(quickAction != null) quickAction.show(v);
            } else if (id == R.id.btnSortType) {
                if(quickActionSort != null) quickActionSort.show(v);
            }
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The footer row has position listData.size(), so this bound check makes taps on it do
			// nothing.
			if(listData.size() > position) {
				WebSearchBookVO data = listData.get(position);
				
				// Only rows with a non-blank detail URL open the detail screen.
				if(data != null && data.getWebSearchDetailServiceURL() != null && data.getWebSearchDetailServiceURL().trim().length() != 0) {
					Intent intent = new Intent(WebSearchActivity.this, WebSearchDetailActivity.class);
					intent.putExtra("detailUrl", data.getWebSearchDetailServiceURL());
					startActivity(intent);
				}
			}
		}
	};
	
	private void doSearch() {
		if(!canDataLoad)
			return;

        // The caption view is hidden from the first search attempt onward, even when the keyword
        // is empty.
        aladinCaption.setVisibility(View.GONE);
		
		String searchKeyword = editSearch.getText().toString().trim();
		
		if(searchKeyword.length() == 0) {
			LibropiaUtil.showMsgWindow(WebSearchActivity.this, "알림", "검색어를 입력하세요.", "확인");
			return;
		}
		
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

		// initList runs before the keyword is stored, because it blanks searchKeyword.
		initList();
			
		// Pending menu choices take effect here. For example, choosing "발행일순" stores position 1 in
		// sortTempType, which becomes sortType 2.
		this.searchType = searchTempType;
		sortType = sortTempType + 1;
		this.searchKeyword = searchKeyword;
		
		new DataAsyncTask().execute();
	}
	
	/**
	 * Returns to page 1 and empties the shared list. totalCount and the chosen types are not reset
	 * here.
	 */
	private void initList() {
		page = 1;
		isInit = true;
		searchKeyword = "";		
		listData.clear();
		
		if(listBook != null) 
			listBook.removeFooterView(footer);
		
		// The adapter is notified before it is dropped, so the list shows the cleared data. The
		// next onPostExecute then creates a new adapter.
		if(listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}
	
	//검색옵션(국내도서, 외국도서)
	private void setSearchOption() {
		ActionItem actionItem1 = new ActionItem();
		actionItem1.setTitle("국내도서");
		
		ActionItem actionItem2 = new ActionItem();
		actionItem2.setTitle("외국도서");
		
		quickAction = new QuickAction(getApplicationContext());
		
		//add action items into QuickAction
		quickAction.setAnimStyle(3);
		quickAction.addActionItem(actionItem1);
		quickAction.addActionItem(actionItem2);
		
		//Set listener for action item clicked
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos) {
				// Position 0 means domestic books, and any other position means foreign books. The
				// choice is only stored in searchTempType until the next doSearch.
				if(pos == 0) {
					btnSearchType.setText("국내도서");
				} else {
					btnSearchType.setText("외국도서");
				}
				
				searchTempType = pos;
				quickAction.dismiss();
			}
		});
		
		searchTempType = 0;
		btnSearchType.setText("국내도서");
	}
	
	//정렬옵션 (제목순, 발행일순, 판매량순, 고객평점, 리뷰많은순)
	private void setSortOption() {
		ActionItem actionItem1 = new ActionItem();
		actionItem1.setTitle("제목순");
		
		ActionItem actionItem2 = new ActionItem();
		actionItem2.setTitle("발행일순");
		
		ActionItem actionItem3 = new ActionItem();
		actionItem3.setTitle("판매량순");
		
		ActionItem actionItem4 = new ActionItem();
		actionItem4.setTitle("고객평점");
		
		ActionItem actionItem5 = new ActionItem();
		actionItem5.setTitle("리뷰많은순");
		
		quickActionSort = new QuickAction(getApplicationContext());
		
		quickActionSort.setAnimStyle(3);		
		quickActionSort.addActionItem(actionItem1);
		quickActionSort.addActionItem(actionItem2);
		quickActionSort.addActionItem(actionItem3);
		quickActionSort.addActionItem(actionItem4);
		quickActionSort.addActionItem(actionItem5);
		
		quickActionSort.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {           
			// A sort choice changes the label and then searches right away. With an empty keyword,
			// doSearch shows its prompt instead.
			public void onItemClick(int pos) {
				if(pos == 0)
					btnSortType.setText("제목순");
				else if(pos == 1)
					btnSortType.setText("발행일순");
				else if(pos == 2)
					btnSortType.setText("판매량순");
				else if(pos == 3)
					btnSortType.setText("고객평점");
				else if(pos == 4)
					btnSortType.setText("리뷰많은순");
				
				sortTempType = pos;
				quickActionSort.dismiss();
				
				doSearch();
			}
		});
		
		sortTempType = 0;
		btnSortType.setText("제목순");
	}
	
	private class ListArrayAdapter extends ArrayAdapter<WebSearchBookVO>{
		private ArrayList<WebSearchBookVO> items;
		private int layoutRes = 0;
		
		/**
		 * The adapter keeps the list it was given, which here is listData itself. Rows added by
		 * onPostExecute appear after notifyDataSetChanged.
		 */
		public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<WebSearchBookVO> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.layoutRes = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MenuListViewHolder viewHolder = null;
			
			// Each row view is inflated once, and its child views are cached in a holder stored as
			// the view's tag. Recycled views reuse that holder.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layoutRes, parent, false);
				
				viewHolder = new MenuListViewHolder();
				viewHolder.imageBook = (ImageView)v.findViewById(R.id.imageBook);
				viewHolder.textTitle = (TextView)v.findViewById(R.id.textTitle);
				viewHolder.textAuthor = (TextView)v.findViewById(R.id.textAuthor);
				viewHolder.textPublisher = (TextView)v.findViewById(R.id.textPublisher);
				viewHolder.textLocation = (TextView)v.findViewById(R.id.textLocation);
				
				v.setTag(viewHolder);
			}else {
				viewHolder = (MenuListViewHolder) v.getTag();
			}
			
			if(items.size() > position) {
				WebSearchBookVO data = items.get(position);
				
				if(data != null) {
					// Rows with no thumbnail URL show the built-in no-image drawable.
					if(data.getThumbnailUrl() != null && data.getThumbnailUrl().length() != 0) {
	                	ImageLoader.loadImage(data.getThumbnailUrl(), viewHolder.imageBook);
					}else {
						viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}
					
					if(data.getTitle() != null)
						viewHolder.textTitle.setText(data.getTitle());
					else
						viewHolder.textTitle.setText("");
					
					if(data.getAuthor() != null)
						viewHolder.textAuthor.setText(data.getAuthor());
					else
						viewHolder.textAuthor.setText("");
					
					if(data.getPublisher() != null)
						viewHolder.textPublisher.setText(data.getPublisher());
					else
						viewHolder.textPublisher.setText("");
					
					// The publish year is shown with the "발행" suffix. Missing fields are shown as
					// empty text, so recycled views do not keep stale values.
					if(data.getPublishYear() != null)
						viewHolder.textLocation.setText(data.getPublishYear() + " 발행");
					else
						viewHolder.textLocation.setText("");
				}
			}
			
			int listCnt = listData.size();
			
			// Drawing the last row loads another page when a full page has arrived, more rows
			// exist, and no load is running. For example, with totalCount 35, showing row 9 of 10
			// requests page 2, and row 29 of 30 requests page 4. At 35 rows, totalCount > listCnt
			// fails, so paging stops.
			if(ITEMS_PER_PAGE <= listCnt && totalCount > listCnt && position == (listCnt - 1) && canDataLoad) {
				page++;
				new DataAsyncTask().execute();
			}
			return v;
		}
		
		public class MenuListViewHolder {
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textPublisher;
			public TextView textLocation;
		}
	}
	
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the calling thread inside execute(), before any background work starts,
            // so other callers are blocked at once.
            canDataLoad = false;
            
            if(isInit) {
	            isInit = false;
	            layoutProgress.setVisibility(View.VISIBLE);
            }
        }
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
            // An empty keyword returns null, which onPostExecute handles like a communication
            // failure.
            if(searchKeyword == null || searchKeyword.trim().length() == 0) {
            	return null;
            }
            
            // The keyword is encoded before it is placed in the query string.
            String _searchKeyword = LibropiaUtil.getEncodedStr(searchKeyword);
            
            StringBuffer url = new StringBuffer();
            
            url.append(getResources().getString(R.string.url_libropia_web));

            // searchType 1 picks the second service name. Any other value picks the first.
            if(searchType == 1)
	            url.append("serviceName=" + "MB_06_01_03_SERVICE");
	        else
	        	url.append("serviceName=" + "MB_06_01_01_SERVICE");
            
            url.append("&searchKeyword=" + _searchKeyword);
            url.append("&currentCount=" + page);
            url.append("&pageCount=" + ITEMS_PER_PAGE);
            url.append("&deviceType=" + getResources().getString(R.string.device_type));
            url.append("&sortType=" + sortType);
            
            LibropiaDataVO char_ret = MyLibData.getWebSearch(url.toString());
            
            Log.e("희망도서 검색 URL = ", url.toString());
            return char_ret;
		}
		
		@Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
        	// A cancelled task leaves the list and canDataLoad untouched.
        	if (isCancelled()) {
                return;
            }
        	
        	//검색 결과가 있을 경우
        	if(result != null && result.getContent() != null) {
        		// New rows are appended after the existing ones, so each page extends the list.
        		ArrayList<WebSearchBookVO> list = (ArrayList<WebSearchBookVO>)result.getContent();
            	
        		for(int i=0; i<list.size(); i++) {
            		listData.add(list.get(i));
            	}
            	
            	// The count line appears only when the response carries a total.
            	if(result.getTotalCount() != null) {
	            	searchResult.setVisibility(View.VISIBLE);
	            	totalCount = Integer.parseInt(result.getTotalCount());
	            	
	            	textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
	            	textCount.setVisibility(View.VISIBLE);
	            }
        	}
            else {
            	textCount.setText("");
            	textCount.setVisibility(View.GONE);
            }
            
            layoutProgress.setVisibility(View.GONE);

            // The footer is added before setAdapter, since older ListView versions accept footers
            // only before an adapter is set.
            if(listAdapter == null) {
                listBook.addFooterView(footer);
                listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_book_search_cell, listData);
                listBook.setAdapter(listAdapter);
            }
            
            // Removing the footer is a no-op when it is not attached. It also runs when the total
            // is 0.
            if(totalCount <= listData.size()) {
            	listBook.removeFooterView(footer);
            }
            
            // Loading is enabled again before the result status is examined, whatever that status
            // is.
            canDataLoad = true;

            // There are three outcomes: a successful network call with result code "Y", a
            // successful call with any other code, and a failed call or null result.
            if(result != null && result.isNextwrokSuccess()) {
            	if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
            		// An empty result swaps the list for the no-data layout. That layout shows the
            		// server's message if there is one, or the default text.
            		if(listData.size() == 0) {
            			String msg = null;
            			listBook.setVisibility(View.GONE);
            			layoutNoData.setVisibility(View.VISIBLE);
            			
            			if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
            				msg = result.getResultMsg();
            			else 
            				msg = getResources().getString(R.string.msg_no_data); 
            			
            			textNoData.setText(msg);
            		}else {
            			listBook.setVisibility(View.VISIBLE);
            			layoutNoData.setVisibility(View.GONE);
            		}
                    
                    listAdapter.notifyDataSetChanged();
            	}else {
            		// Any result code other than "Y" shows the server's message, or a generic
            		// error text.
            		String msg = null;
            		
            		if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
            			msg = result.getResultMsg();
            		else
            			msg = "오류입니다.";
            		
            		textNoData.setVisibility(View.VISIBLE);
            		textNoData.setText(msg);
            	}
            }else {
            	// The failed page is requested again on the next scroll to the last row.
            	if(page > 1) {
            		page--;
            	}
            	// The no-data layout shows the communication error text. An empty-keyword null
            	// result also ends up here.
            	layoutNoData.setVisibility(View.VISIBLE);
            	textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
	}
}
