/*
 * Shows an e-book search screen. onCreate reads three search URLs, a library name, a starting mode
 * and a keyword from the launching intent, then runs the first BookListAsyncTask. The task fills
 * in the request URL with LibropiaUtil.getReplacedStr and fetches it with
 * EbookData.getEbookSearchList off the main thread. On completion it appends the results to
 * ebookList, stores the next page URL in nextUrl and creates the adapter on the first result.
 * Binding the last row while nextUrl is set starts the next page. goSearch commits the mode picked
 * in the QuickAction menu and calls initList, which clears the list and bumps searchGeneration so
 * results from earlier tasks are dropped.
 */
package eco.app.libropia.v2.ebook.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.ebook.search.model.EBookSearchVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

public class EBookSearchActivity extends AppCompatActivity{

	/**
	 * Null means the current search has no adapter yet; onPostExecute then creates one and
	 * attaches the footer.
	 */
	private ArrayAdapter<EBookSearchVO> ebookListAdapter = null;

	/**
	 * Shared by the adapter and the task: pages are appended in order, and only initList clears
	 * it.
	 */
	private ArrayList<EBookSearchVO> ebookList = new ArrayList<EBookSearchVO>(); 

	private LayoutInflater layoutInflater = null;
	
	private String libName = null;
	private String totalSearchUrl = null;
	private String myLibSearchUrl = null;
	private String libSearchUrl = null;
	
	private QuickAction quickAction = null;
	/**
	 * Mode of the results on screen: 0 uses totalSearchUrl, 1 myLibSearchUrl, any other value
	 * libSearchUrl. Mode 2 also changes what a row tap does and hides the library count.
	 */
	private int serviceNum = 0;
	/**
	 * Mode picked in the menu; it becomes serviceNum only when goSearch runs, so the rows already
	 * shown keep their old tap behaviour.
	 */
	private int tempServiceNum = 0;
	/**
	 * Looked up from the same R.id.editSearch as editSearch; onCreate puts the launch keyword into
	 * it.
	 */
	private EditText searchEdit = null;

	private LinearLayout layoutProgress = null;
	private ListView listBook = null;
	private TextView textNoData = null;
	/**
	 * Inflated once; added when an adapter is created and removed when no next page exists or a
	 * new search starts.
	 */
	private View footer = null;
	private Button btnLibs = null;
	private EditText editSearch = null;
	private Button btnEditTextDelete = null;
	
	/**
	 * Next page URL taken from the result's option; null means no more pages, so the footer is
	 * removed and the last row stops starting loads.
	 */
	private String nextUrl = null;
	/**
	 * Stops the last row from starting another page request while one is running. It is reset in
	 * onPostExecute and when a new search starts.
	 */
	private boolean canDataLoad = true;
	/**
	 * Counts searches. A task whose search is no longer current ignores its result.
	 */
	private int searchGeneration = 0;
	/**
	 * Makes onPreExecute show the progress layout only for the first task of a search, not for
	 * page loads; initList sets it back to true.
	 */
	private boolean isActivityInit = true;	

	// 학습하기로 들어온 경우 여부
	private boolean isBookLearning = false;
	
	/**
	 * One handler shared by the close, search and mode buttons and by the library names inside
	 * expanded rows; each name view carries its EbookInfoVO as its tag, set in setSubLibs.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnClose) {
				// 창닫기
				finish();
			} else if (id == R.id.textLibName) {
				if(v.getTag() == null)
					return;
				
				EbookInfoVO info = (EbookInfoVO) v.getTag();
				// Both the link and the library code must be non-blank, otherwise the tap does
				// nothing.
				if (info != null && info.getBookInfoLink() != null && info.getBookInfoLink().trim().length() != 0
						&& info.getLibCode() != null && info.getLibCode().trim().length() != 0) {
					
					// If the detail can't be shown for this library, a login window for that
					// library code opens instead.
					if(LibropiaUtil.canShowEbookDetail(EBookSearchActivity.this, info.getLibCode()) == false){
						// 로그인 팝업
						LibropiaUtil.showLoginWindow(EBookSearchActivity.this
								, info.getLibCode(), true);
						return;
					}
					
					Intent intent = new Intent(EBookSearchActivity.this, EBookDetailActivity.class);
					intent.putExtra("bookTitle", info.getTitle());
					intent.putExtra("detailUrl", info.getBookInfoLink());
					// libName is this screen's library name, not the name of the tapped entry.
					intent.putExtra("libName", libName);
				    startActivity(intent);
				}
			} else if (id == R.id.btnLibs) {
				if (quickAction != null) {
					quickAction.show(v);
				}
			} else if(id == R.id.btnSearch){
				goSearch();
			}
		}
	};

	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions at or past ebookList.size(), such as the footer row, are ignored.
			if (ebookList.size() > position) {
				if(serviceNum != 2){
					// Outside mode 2 a tap makes that row the only open one: tapping row 3 closes
					// any other open row, and getView then expands row 3.
					for (int i = 0; i < ebookList.size(); i++) {
						if (i == position) {
							ebookList.get(i).setOpen(true);
						} else {
							ebookList.get(i).setOpen(false);
						}
					}
					if (ebookListAdapter != null) {
						ebookListAdapter.notifyDataSetChanged();
					}
				}else{
					if(ebookList.get(position) != null && ebookList.get(position).getLibInfo() != null){
						ArrayList<EbookInfoVO> libInfos = ebookList.get(position).getLibInfo();
						if(libInfos != null && libInfos.size() > 0){
							// In mode 2 only the first library entry is used, and it needs a
							// non-blank link and library code before anything opens.
							EbookInfoVO info = libInfos.get(0);
							if (info != null && info.getBookInfoLink() != null && info.getBookInfoLink().trim().length() != 0) {
								
								if(info.getLibCode() != null && info.getLibCode().trim().length() != 0){
									if(LibropiaUtil.canShowEbookDetail(EBookSearchActivity.this, info.getLibCode())){
										Intent intent = new Intent(EBookSearchActivity.this, EBookDetailActivity.class);
										intent.putExtra("bookTitle", info.getTitle());
										intent.putExtra("detailUrl", info.getBookInfoLink());
										intent.putExtra("libName", libName);
									    startActivity(intent);
									}else{
										// 로그인 팝업
										LibropiaUtil.showLoginWindow(EBookSearchActivity.this
												, info.getLibCode(), false);
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * param[0] is a URL template and param[1] an optional keyword; page loads pass only nextUrl,
	 * so an empty keyword is used.
	 */
	class BookListAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		/**
		 * Captured when the task is constructed. Example: a task made at generation 3 finishes
		 * after goSearch has raised the counter to 4, so it returns before touching the list.
		 */
		private final int generation = searchGeneration;

		@Override
		protected LibropiaDataVO doInBackground(String... param) {
			// A null result is treated in onPostExecute as a communication failure.
			if (param.length == 0) {
				return null;
			}

			// 검색어를 반영한 URL
			String url = LibropiaUtil.getReplacedStr(param[0], param.length > 1 ? param[1] : "", isBookLearning);
			
			// Runs on the background thread and touches no views.
			LibropiaDataVO dataVo = EbookData.getEbookSearchList(url);
			return dataVo;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (generation != searchGeneration) {
				return;
			}
			ArrayList<EBookSearchVO> list;
			
			if (result != null && result.getContent() != null) {
				// 정보 설정
				list = (ArrayList<EBookSearchVO>) result.getContent();
				
				// Appends rather than replaces, so each page extends the rows already shown.
				for(int i=0; i<list.size(); i++) {
					ebookList.add(list.get(i));
				}

				// 다음 리스트 검색이 필요한지 여부 확인
				if (result.getOption() != null) {
					// The option carries the next page URL; a missing option marks the last page.
					nextUrl = (String) result.getOption();
				} else {
					nextUrl = null;
				}
			} else {
				nextUrl = null;
			}
			
			layoutProgress.setVisibility(View.GONE);
			
			if (ebookListAdapter == null) {
				// The footer is added before setAdapter, which older Android versions require for
				// ListView footers.
				listBook.addFooterView(footer);
				ebookListAdapter = new EbookListArrayAdapter(getApplicationContext(), 
						R.layout.ebook_search_cell, ebookList);
				listBook.setAdapter(ebookListAdapter);
			}
			
			// 다음 리스트가 없으면 footer 제거
			if (nextUrl == null) {
				listBook.removeFooterView(footer);
			}
			
			// Turns paging back on once this page has been handled, whether it succeeded or
			// failed.
			canDataLoad = true;

			// 정상적으로 실행된 경우 성공
			if (result != null && result.isNextwrokSuccess()) {
				if (result != null && result.getResultCode() != null 
						&& result.getResultCode().equals("Y")) {
					if(ebookList.size() == 0) {
						listBook.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(getResources().getString(R.string.msg_no_data));
					} else {
						listBook.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}					
					// Redrawing may bind the last row again, which starts the next page when
					// nextUrl is set.
					ebookListAdapter.notifyDataSetChanged();
				} else {
					String msg = "오류입니다.";
					if(result != null && result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						msg = result.getResultMsg();
					}
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(msg);
				}
			} else {
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (isActivityInit == true) {
				isActivityInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
	/**
	 * items points to the same list as ebookList, so appends and clears show up after
	 * notifyDataSetChanged.
	 */
	class EbookListArrayAdapter extends ArrayAdapter<EBookSearchVO> {

		private ArrayList<EBookSearchVO> items = null;		
		private int rsrc;
		
		public EbookListArrayAdapter(Context context, int textViewResourceId, ArrayList<EBookSearchVO> objects) {
			super(context, textViewResourceId, objects);

			items = objects;
			rsrc = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuListViewHolder holder = null;
			View view = convertView; 
			// New views are inflated and their child lookups cached in a holder tag; recycled
			// views reuse that holder.
			if(view == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(rsrc, parent, false);
				holder = new MenuListViewHolder();
				
				holder.imageBook = (ImageView)view.findViewById(R.id.imageBook);
				holder.textTitle = (TextView)view.findViewById(R.id.textTitle);
				holder.textAuthor = (TextView)view.findViewById(R.id.textAuthor);
				holder.textLibCount = (TextView)view.findViewById(R.id.textLibCount);
				holder.layoutLibs = (LinearLayout)view.findViewById(R.id.layoutLibs);
				holder.imageArrow = (ImageView)view.findViewById(R.id.imageArrow);
				holder.textPlatformType = (TextView)view.findViewById(R.id.textPlatformType);
				holder.textCount = (TextView)view.findViewById(R.id.textCount);
				
				view.setTag(holder);
			} else {
				holder = (MenuListViewHolder)view.getTag();
			}
			
			EBookSearchVO data = null;
			// Positions past the list leave the view as it is.
			if(items.size() > position) {
				data = items.get(position);
				if (data != null) {
					// 이미지 설정
					if (data.getThumbnail() == null || data.getThumbnail().length() == 0) {
						holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					} else {
						ImageLoader.loadImage(data.getThumbnail(),holder.imageBook);
					}

					// 제목 설정
					if (data.getTitle() != null) {
						holder.textTitle.setText(data.getTitle());
					} else {
						// Null fields are set to "" so a recycled row does not keep text from
						// another book.
						holder.textTitle.setText("");
					}
					
					// 저자명 설정
					if (data.getAuthor() != null) {
						holder.textAuthor.setText(data.getAuthor());
					} else {
						holder.textAuthor.setText("");
					}
					
					// 파일포멧 타입 설정
					if(data.getPlatform_type() != null){
						holder.textPlatformType.setText(data.getPlatform_type());
					} else {
						holder.textPlatformType.setText("");
					}
					
					// 대출 및 보유 수 설정
					if(data.getLentCount() != null && data.getVolumnCount() != null){
						holder.textCount.setText("대출 : " + data.getLentCount()
								+ " 보유 : " + data.getVolumnCount());
					} else {
						holder.textCount.setText("");
					}
					
					if(serviceNum != 2){
						// 소장중인 도서관 개수 설정
						if (data.getLibInfo() != null) {
							// Three library entries give "소장중인도서관 : 3 개관".
							holder.textLibCount.setText("소장중인도서관 : " + data.getLibInfo().size() + " 개관");
						} else {
							holder.textLibCount.setText("");
						}
					}
					
					// 리스트 표시 여부 설정
					if (data.isOpen() && data.getLibInfo() != null) {
						// An open row rebuilds its library list each time it is bound.
						setSubLibs(holder.layoutLibs, data.getLibInfo());
						holder.layoutLibs.setVisibility(View.VISIBLE);
						holder.imageArrow.setVisibility(View.GONE);
					} else {
						holder.layoutLibs.setVisibility(View.GONE);
						holder.imageArrow.setVisibility(View.VISIBLE);
					}
					
					// 마지막 리스트일때 리스트를 추가로 가지고 오는 작업이 수행
					if(nextUrl != null && position == ebookList.size() -1 && canDataLoad == true) {
						canDataLoad = false;
						new BookListAsyncTask().execute(nextUrl);
					}
				}
			}		
	        return view;
		}
		
		public class MenuListViewHolder {
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textLibCount;
			public TextView textPlatformType;
			public TextView textCount;
			public LinearLayout layoutLibs;
			public ImageView imageArrow;
		}
	}
	
	/**
	 * A blank keyword shows a notice and keeps the current results. Otherwise the keyboard is
	 * hidden, the menu mode is committed, the list is reset and a task runs with the mode's URL
	 * template and the keyword.
	 */
	private void goSearch(){
		String keyword = editSearch.getText().toString().trim();
		if(keyword.length() == 0){
			// 팝업
			LibropiaUtil.showMsgWindow(EBookSearchActivity.this, "알림", "검색어를 입력하세요", "확인");
			return;
		}
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

		serviceNum = tempServiceNum;
		
		String query = "";
		if(tempServiceNum == 0){
			query = totalSearchUrl;
		}else if(tempServiceNum == 1){
			query = myLibSearchUrl;
		}else{
			query = libSearchUrl;
		}
		
		// Must run before the task is constructed, so the new task captures the incremented
		// searchGeneration.
		initList();
		new BookListAsyncTask().execute(query, keyword);
	}
	
	/**
	 * Notifying the old adapter empties the visible list at once; dropping it makes the next
	 * result build a fresh adapter and attach the footer again.
	 */
	private void initList(){
		ebookList.clear();
		
		if(listBook != null){
			listBook.removeFooterView(footer);
		}
		if (ebookListAdapter != null) {
			ebookListAdapter.notifyDataSetChanged();
		}
		
		ebookListAdapter = null;

		nextUrl = null;

		// Invalidates every pending task. canDataLoad is re-enabled because an unfinished page
		// task from the old search will discard its result.
		searchGeneration++;
		canDataLoad = true;
		
		isActivityInit = true;
	}
	
	/**
	 * Menu positions 0, 1 and 2 map to modes 0, 1 and 2; a pick only sets tempServiceNum and the
	 * button label until goSearch runs.
	 */
	private void setSearchOption(){
	    // 서비스 설정 부분
		ActionItem item1 = new ActionItem();
		item1.setTitle("통합검색");
		ActionItem item2 = new ActionItem();
		item2.setTitle("인증도서관");
		ActionItem item3 = new ActionItem();
		item3.setTitle(libName);
		
		quickAction = new QuickAction(getApplicationContext());
        quickAction.setAnimStyle(3);
        quickAction.addActionItem(item1);
        quickAction.addActionItem(item2);
        quickAction.addActionItem(item3);
        
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				if(position == 0){
					tempServiceNum = 0;
					btnLibs.setText("통합검색");
				}else if(position == 1){
					tempServiceNum = 1;
					btnLibs.setText("인증도서관");
				}else{
					tempServiceNum = 2;
					btnLibs.setText(libName);
				}
				quickAction.dismiss();
			}
		});

        // The menu always starts on mode 2 with the library name label, whatever serviceNum the
        // intent gave, so goSearch uses libSearchUrl unless the user changes it.
        tempServiceNum = 2;
    	btnLibs.setText(libName);
	}
	
	/**
	 * Clears the container, then adds one inflated row per entry, tagged with that entry and wired
	 * to onClick.
	 */
	private void setSubLibs(LinearLayout layout, ArrayList<EbookInfoVO> list){
		layout.removeAllViews();

		LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
		for(int i=0; i<list.size(); i++){
			View view = layoutInflater.inflate(R.layout.ebook_search_cell_lib, null);
			TextView textLibName = (TextView)view.findViewById(R.id.textLibName);
			textLibName.setText(list.get(i).getLibName());
			textLibName.setOnClickListener(onClick);
			textLibName.setTag(list.get(i));
			layout.addView(view, linearParam);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebook_search_list);

		// Android 11 이상에서는 시스템 바 영역까지 직접 화면에 맞춤
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On Android 11 and later the window draws under the system bars; the insets listener
			// below pads the content back out.
			getWindow().setDecorFitsSystemWindows(false);
		}

		// 1. 상단바를 밝은 배경용으로 (검은 글씨)
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		// 2. 상단바 배경색을 White
		getWindow().setStatusBarColor(Color.WHITE);

		// Pads the root layout by the system bar insets so content is not hidden under the status
		// or navigation bar.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

			v.setPadding(
					systemBars.left,
					systemBars.top,
					systemBars.right,
					systemBars.bottom
			);
			return insets;
		});

		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(getIntent().hasExtra("libName")){
			libName = getIntent().getStringExtra("libName");
			((TextView) findViewById(R.id.textTitle)).setText(libName);
		}
		
		if(getIntent().hasExtra("totalSearch")){
			totalSearchUrl = getIntent().getStringExtra("totalSearch");
		}
		
		if(getIntent().hasExtra("myLibSearch")){
			myLibSearchUrl = getIntent().getStringExtra("myLibSearch");
		}
		
		if(getIntent().hasExtra("libSearch")){
			libSearchUrl = getIntent().getStringExtra("libSearch");
		}
		
		if(getIntent().hasExtra("serviceNum")){
			// Without this extra serviceNum stays 0; the default 2 is used only when a value can't
			// be read as an int.
			serviceNum = getIntent().getIntExtra("serviceNum", 2);
		}
		
		String keyword = null;
		if(getIntent().hasExtra("keyword")){
			keyword = getIntent().getStringExtra("keyword");
		}
		
		// 학습하기로 들어오는 경우를 구분하기 위한 키값
		if(getIntent().hasExtra("bookLearning")){
			isBookLearning = getIntent().getBooleanExtra("bookLearning", false);
		}

		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
        listBook = (ListView)findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);
        
        searchEdit = (EditText) findViewById(R.id.editSearch);
        
		// footer view 생성
		footer = layoutInflater.inflate(R.layout.listfooter, null);
		btnLibs = (Button) findViewById(R.id.btnLibs);
		editSearch = (EditText) findViewById(R.id.editSearch);
		btnEditTextDelete = (Button) findViewById(R.id.btnEditTextDelete);
		
		findViewById(R.id.btnClose).setOnClickListener(onClick);
	    findViewById(R.id.btnSearch).setOnClickListener(onClick);
	    btnLibs.setOnClickListener(onClick);
	    listBook.setOnItemClickListener(onListItemClick);
	    
	    searchEdit.setText(keyword);
	    
		// Same mapping from mode to URL as in goSearch.
		String query = "";
		if(serviceNum == 0){
			query = totalSearchUrl;
		}else if(serviceNum == 1){
			query = myLibSearchUrl;
		}else{
			query = libSearchUrl;
		}
		
	    // 소장중인도서관 or 인증도서관 or 통합검색
	    setSearchOption();
	    
	    editSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is shown only while the field has text.
				if(s.length()>0){
					btnEditTextDelete.setVisibility(View.VISIBLE);
				}else {
					btnEditTextDelete.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnEditTextDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editSearch.setText("");
			}
		});
		
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
           @Override
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Both the IME search action and the Enter key run goSearch; returning true
               // consumes the event.
               if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            		   (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                   goSearch();
                   return true;
               }
               return false;
           }
        });
	    
		// Unlike goSearch, this first load skips the blank-keyword check and initList, and passes
		// the intent keyword as it is, which may be null.
		new BookListAsyncTask().execute(query, keyword);
	}

}
