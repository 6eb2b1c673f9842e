/*
 * Shows the signed-in user's loan history for the last-used library as a paged list loaded from a
 * web service, with an optional keyword search and, for united libraries, a picker that filters by
 * member library. onCreate wires the views, starts UnitedLibAsyncTask when the library is united,
 * then starts the first DataAsyncTask. Each DataAsyncTask appends one page to listData, and
 * ListArrayAdapter.getView starts the next page when the last row is drawn and more rows remain.
 * canDataLoad stops overlapping loads. initList resets paging and bumps loadGeneration so that
 * results from older tasks are dropped.
 */
package eco.app.libropia.v2.lib.list;

import android.content.Context;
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

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

public class LibListLoanHistoryActivity extends AppCompatActivity {

	/**
	 * Sent as pageCount. The paging check in getView uses the literal 10, which equals this value.
	 */
	private final int						ITEMS_PER_PAGE		= 10;

	private LinearLayout					layoutProgress		= null;

	/**
	 * Backing list shared with ListArrayAdapter. DataAsyncTask.onPostExecute appends each page to
	 * it and initList clears it.
	 */
	private ArrayList<BookVO>				listData			= new ArrayList<BookVO>();
	private ArrayAdapter<BookVO>			listAdapter			= null;
	private ListView						listBook			= null;
	private TextView						textNoData			= null;
	private TextView						textCount			= null;
	private View							footer				= null;
	private EditText						editSearch			= null;
	/**
	 * Library code read at startup. It is always sent as libCode, while libCode itself may switch
	 * to a member library through the picker and is then sent as filterLibCode.
	 */
	private String							oriLibCode			= null;
	private Button							btnSelectLib		= null;
	private LinearLayout					layoutCount			= null;
	private QuickAction 					quickAction			= null;

	/**
	 * Total reported by the server. Compared with listData.size() to decide whether the footer
	 * stays and whether getView fetches another page.
	 */
	private int								totalCount			= 0;
	/**
	 * Page number sent as currentCount, starting at 1. getView increments it before each next-page
	 * task and initList resets it.
	 */
	private int								page				= 1;
	/**
	 * Incremented by initList. A DataAsyncTask started before the last reset drops its result.
	 */
	private int								loadGeneration		= 0;
	/**
	 * Lets the first onPreExecute after start or after initList show the progress layout, once.
	 */
	private boolean							isInit				= true;
	/**
	 * Cleared in each task's onPreExecute and set back to true only in
	 * DataAsyncTask.onPostExecute. goSearch and the paging check in getView do nothing while it is
	 * false.
	 */
	private boolean							canDataLoad			= true;
	private String							libCode				= null;
	private String							searchKeyword		= "";
	/**
	 * 0 browses the loan history and 1 runs a keyword search. goSearch sets it to 1, and nothing
	 * shown here sets it back.
	 */
	private int								serviceMode			= 0;
	private String							libName				= "";
	private LinearLayout					layoutSearch		= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lib_list_loan);

		// Android 11+ (API 30): 시스템 색칠 대신 Insets로 여백 처리
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Content now draws behind the system bars, so the insets listener below must pad the
			// root to keep it visible.
			getWindow().setDecorFitsSystemWindows(false); // 새 API
		}
		// 아이콘 콘트라스트: 라이트 배경이면 어두운 아이콘
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().setStatusBarColor(Color.WHITE);

		// 시스템 인셋만큼 루트 패딩 주입
		final View root = findViewById(R.id.root_layout); // 루트 레이아웃에 id 부여 필요
		// Pads the root by the system bar insets and returns them unconsumed so child views still
		// receive them.
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
			Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
			return insets;
		});

		libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

		if(getIntent().hasExtra("libName")) {
			libName = getIntent().getStringExtra("libName");
		}

		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutProgress 	= (LinearLayout)findViewById(R.id.layoutProgress);
		listBook 		= (ListView)findViewById(R.id.listBook);
		textNoData 		= (TextView)findViewById(R.id.textNoData);
		textCount 		= (TextView)findViewById(R.id.textCount);
		editSearch 		= (EditText)findViewById(R.id.editSearch);
		// Inflated without a parent. It is added to the list when an adapter is created and
		// removed once every row has loaded.
		footer 			= layoutInflater.inflate(R.layout.listfooter, null);
		layoutSearch	= (LinearLayout) findViewById(R.id.layoutSearch);
		layoutCount		= (LinearLayout)findViewById(R.id.layoutCount);

		btnSelectLib = findViewById(R.id.btnSelectLib);
		btnSelectLib.setOnClickListener(onClick);
		layoutSearch.setVisibility(View.VISIBLE);

		findViewById(R.id.btnSearch).setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);

		listBook.setOnItemClickListener(onItemClick);
		ColorDrawable sage = new ColorDrawable(Color.parseColor("#d1d1d1"));
		listBook.setDivider(sage);
		listBook.setDividerHeight(2);

		// 통합회원인 경우 통합회원 소속 도서관 가져오기
		if(libCode != null && libCode.trim().length() != 0) {
			// 이용도서관 정보
			LibInfoVO libVO = (new LibManageListDBHelper(this.getBaseContext())).getLib(libCode);
			oriLibCode = libCode;
			// Only a library whose united flag is "Y" (case-insensitive) shows the picker and
			// fetches its member libraries.
			if(libVO != null && libVO.getYnUnited() != null && libVO.getYnUnited().equalsIgnoreCase("Y")) {
				btnSelectLib.setVisibility(View.VISIBLE);
				(new UnitedLibAsyncTask()).execute();
			}
		}

		// displayType 이 "1" 인 도서관은 검색 영역을 숨김.
		if(this.getDisplayType(getBaseContext()).equalsIgnoreCase("1")){
			layoutSearch.setVisibility(View.GONE);
		}

		TextView textTitle = findViewById(R.id.textTitle);
		textTitle.setText(libName);

		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event)
			{
				// Accepts the IME search action or a hardware Enter key. The event can be null for
				// IME actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					goSearch();
					return true;
				}
				return false;
			}
		});

		(new DataAsyncTask()).execute();
	}

	// 통합회원인 경우 소속 도서관 버튼
	private void setLibsBtn(final ArrayList<LibInfoVO> arLibList)
	{
		// With no member libraries the button only shows the library name, and its click listener
		// is removed so tapping does nothing.
		if(arLibList == null || arLibList.size() == 0) {
			btnSelectLib.setText(libName);
			btnSelectLib.setOnClickListener(null);
			return;
		}

		// Item 0 is the user's own library. Item n (n ≥ 1) maps to arLibList index n-1.
		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);
		if(quickAction != null) {
			ActionItem ai = new ActionItem();
			ai.setTitle(libName);
			quickAction.addActionItem(ai);

			for(int i=0;i<arLibList.size();i++) {
				ai = new ActionItem();
				ai.setTitle(arLibList.get(i).getLibName());
				quickAction.addActionItem(ai);
			}
		}

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Position 0 restores oriLibCode and other positions select a member library.
				// Either way initList runs before the new task, so a load still in flight for the
				// previous library is discarded.
				if(position == 0) {
					quickAction.dismiss();
					btnSelectLib.setText(libName);
					libCode = oriLibCode;

					initList();
					(new DataAsyncTask()).execute();
				} else {
					// Ignores positions past the end of the list rather than indexing out of
					// bounds.
					if(arLibList.size() > position-1) {
						btnSelectLib.setText(arLibList.get(position-1).getLibName());
						quickAction.dismiss();
						libCode = arLibList.get(position-1).getLibCode();

						initList();
						(new DataAsyncTask()).execute();
					}
				}
			}
		});

		btnSelectLib.setText(libName);
	}

	private void goSearch()
	{
		// A load is already running, so the search is ignored instead of racing it.
		if (canDataLoad == false)
			return;

		String searchText = editSearch.getText().toString().trim();

		// An empty or blank entry shows a notice and keeps the current results.
		if (searchText.length() == 0)
		{
			LibropiaUtil.showMsgWindow(this, "알림", "검색어를 입력하세요.", "확인");
			return;
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

		// Search mode stays on for later page loads and library switches, because serviceMode is
		// not reset.
		searchKeyword = searchText;
		serviceMode = 1;
		initList();

		(new DataAsyncTask()).execute();
	}

	private View.OnClickListener onClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnClose){
				finish();
			} else if(v.getId() == R.id.btnSelectLib) {
				if(quickAction != null){
					quickAction.show(v);
				}
			} else if(v.getId() == R.id.btnSearch) {
				goSearch();
			}
		}
	};

	/**
	 * Must run before starting a fresh DataAsyncTask. It nulls the adapter so the next
	 * onPostExecute creates a new one and adds the footer again. notifyDataSetChanged runs first
	 * so the old adapter shows the emptied list.
	 */
	private void initList()
	{
		page = 1;
		loadGeneration++;
		isInit = true;

		listData.clear();

		if (listBook != null)
			listBook.removeFooterView(footer);

		if (listAdapter != null)
		{
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}

	private AdapterView.OnItemClickListener	onItemClick	= new AdapterView.OnItemClickListener(){

							@Override
							public void onItemClick(
								AdapterView<?> parent,
								View view,
								int position,
								long id
							)
							{

							}
						};

	/**
	 * Binds BookVO rows through a view holder. Its getView also drives paging by starting the next
	 * DataAsyncTask.
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO>
	{
		private ArrayList<BookVO>	items;
		private int					rsrc;

		public ListArrayAdapter(Context context, int resource, ArrayList<BookVO> objects)
		{
			super(context, resource, objects);

			this.items = objects;
			this.rsrc = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			MenuListViewHolder holder = null;

			// Inflates a row and caches its views in a holder only when no recycled view is passed
			// in.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rsrc, parent, false);

				holder = new MenuListViewHolder();
				holder.imageBook = (ImageView)v.findViewById(R.id.imageBook);
				holder.textTitle = (TextView)v.findViewById(R.id.textTitle);
				holder.textAuthor = (TextView)v.findViewById(R.id.textAuthor);
				holder.textPublisher = (TextView)v.findViewById(R.id.textPublisher);
				holder.textRegNo = (TextView)v.findViewById(R.id.textRegNo);
				holder.textPageCount = (TextView)v.findViewById(R.id.textPageCount);
				holder.textLoanDate = (TextView)v.findViewById(R.id.textLoanDate);
				holder.textReturnDate = (TextView)v.findViewById(R.id.textReturnDate);
				holder.textLoanCount = (TextView)v.findViewById(R.id.textLoanCount);
				holder.textLibName = (TextView)v.findViewById(R.id.textLibName);
				holder.textLonaUser = (TextView)v.findViewById(R.id.textLonaUser);
				v.setTag(holder);
			}
			else
			{
				holder = (MenuListViewHolder)v.getTag();
			}

			if (items.size() > position)
			{
				BookVO vo = items.get(position);

				if (vo != null)
				{
					// The placeholder is set explicitly so that a recycled row never keeps the
					// previous book's cover.
					if (vo.getImageUrl() != null && vo.getImageUrl().length() != 0)
					{
						// here set up image
						ImageLoader.loadImage(vo.getImageUrl(), holder.imageBook);
					}
					else
					{
						holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}

					// 자료명
					if (vo.getTitle() != null)
						holder.textTitle.setText(vo.getTitle());
					else
						holder.textTitle.setText("");

					// 저자
					if (vo.getAuthor() != null)
						holder.textAuthor.setText(vo.getAuthor());
					else
						holder.textAuthor.setText("");

					// 출판사
					if (vo.getPublisher() != null)
						holder.textPublisher.setText(vo.getPublisher());
					else
						holder.textPublisher.setText("");

					// 등록번호
					if (vo.getRegNo() != null)
					{
						// A book with no registration number hides the line instead of showing an
						// empty label.
						holder.textRegNo.setText("등록번호 : " + vo.getRegNo());
						holder.textRegNo.setVisibility(View.VISIBLE);
					}
					else
						holder.textRegNo.setVisibility(View.GONE);

					// 페이지수
					if (vo.getPageCount() != null)
						holder.textPageCount.setText(vo.getPageCount());
					else
						holder.textPageCount.setText("");

					// 대출일자
					if (vo.getLoanDate() != null)
						holder.textLoanDate.setText(vo.getLoanDate());
					else
						holder.textLoanDate.setText("");

					// 반납일
					if (vo.getReturnDate() != null)
						holder.textReturnDate.setText(vo.getReturnDate());
					else
						holder.textReturnDate.setText("");

					// 대출횟수
					if (vo.getLoanCount() != null)
						holder.textLoanCount.setText(vo.getLoanCount());
					else
						holder.textLoanCount.setText("");

					// 도서관명
					if (vo.getLibName() != null)
					{
						String libName = vo.getLibName() + " " + vo.getBookLocation();
						holder.textLibName.setText(libName);
					}
					else
					{
						holder.textLibName.setText("");
					}

					// 대출자
					if (vo.getLoanUser() != null)
						holder.textLonaUser.setText("[대출자 : " + vo.getLoanUser() + "]");
					else
						holder.textLonaUser.setText("");
				}
			}

			// Example: totalCount 25. The first page gives dataSize 10, and drawing position 9
			// sets page to 2 and loads it. That gives 20 rows, and position 19 loads page 3. At 25
			// rows the condition fails and paging stops.
			int dataSize = listData.size();
			// 10개 이상이고 남은 데이터가 있으면 마지막 항목 표시 시 다음 페이지를 불러옴.
			if (10 <= dataSize && totalCount > dataSize)
			{
				// getView may run for the last row several times. execute() runs onPreExecute at
				// once on the UI thread and clears canDataLoad, so only one task starts.
				if (position == dataSize - 1 && canDataLoad)
				{
					page++;

					new DataAsyncTask().execute();

				}
			}

			return v;
		}

		public class MenuListViewHolder
		{
			public ImageView	imageBook;
			public TextView		textTitle;
			public TextView		textAuthor;
			public TextView		textPublisher;
			public TextView		textRegNo;
			public TextView		textPageCount;
			public TextView		textLoanDate;
			public TextView		textReturnDate;
			public TextView		textLoanCount;
			public TextView		textLibName;
			public TextView		textLonaUser;
		}
	}

	/**
	 * Loads one page of loan history or search results and merges it into listData and the views.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		/**
		 * Set when the task is constructed on the UI thread. If initList runs afterward, the
		 * numbers differ and onPostExecute discards the result.
		 */
		private final int generation = loadGeneration;

		@Override
		protected LibropiaDataVO doInBackground(String... param)
		{
			String serviceName = "MB_02_02_01_SERVICE";
			String searchStr = "";

			// Search mode calls a different service and sends the encoded keyword. Browse mode
			// sends an empty keyword.
			if (serviceMode == 1)
			{
				serviceName = "MB_02_02_02_SERVICE";
				searchStr = LibropiaUtil.getEncodedStr(searchKeyword);
			}

			// url
			StringBuffer sbUrl = new StringBuffer();

			sbUrl.append(getResources().getString(R.string.url_libropia_web));

			sbUrl.append("serviceName=" + serviceName);
			sbUrl.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sbUrl.append("&encryptFromId=" + "Y");
			// Always the startup library. The picker's choice travels only as filterLibCode.
			sbUrl.append("&libCode=" + oriLibCode);
			sbUrl.append("&currentCount=" + page);
			sbUrl.append("&searchKeyword=" + searchStr);
			sbUrl.append("&pageCount=" + ITEMS_PER_PAGE);
			sbUrl.append("&deviceType=" + getResources().getString(R.string.device_type));
			// A search sends no filterLibCode, so the picker's selection is not part of a search
			// request.
			if (serviceMode != 1) {
				sbUrl.append("&filterLibCode=" + libCode);	// 통합회원인 경우
			}

			LibropiaDataVO libropiaData = LibData.getLoanHistoryList(sbUrl.toString());

			return libropiaData;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData)
		{
			// Results from a cancelled task, or from one started before the last initList, never
			// touch the list.
			if (isCancelled() == true || generation != loadGeneration)
				return;

			if (libropiaData != null && libropiaData.getContent() != null)
			{
				// Unchecked cast: the content is expected to be a list of BookVO.
				ArrayList<BookVO> list = (ArrayList<BookVO>) libropiaData.getContent();

				for (int i = 0; i < list.size(); i++)
				{
					listData.add(list.get(i));
				}

				if (libropiaData.getTotalCount() != null)
				{
					// A non-numeric total throws NumberFormatException here, on the UI thread.
					totalCount = Integer.parseInt(libropiaData.getTotalCount());

					textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
					textCount.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				textCount.setText("");
				textCount.setVisibility(View.GONE);
			}

			layoutProgress.setVisibility(View.GONE);

			// The first result after a reset creates the adapter. The footer is added before
			// setAdapter, which older Android versions require.
			if (listAdapter == null)
			{
				listBook.addFooterView(footer);

				listAdapter = new ListArrayAdapter(getApplicationContext(),
					R.layout.lib_list_loan_history_cell,
					listData);

				listBook.setAdapter(listAdapter);
			}

			// Once everything has loaded the footer goes. With totalCount 0, for example, it is
			// removed right after being added.
			if (totalCount <= listData.size())
			{
				listBook.removeFooterView(footer);
			}

			// Re-enabled on every outcome, including failures, so a later search or scroll can
			// retry.
			canDataLoad = true;

			// A network failure hides the whole list, including pages already loaded, and shows
			// the communication message.
			if (libropiaData == null || libropiaData.isNextwrokSuccess() == false)
			{
				listBook.setVisibility(View.GONE);
				textNoData.setVisibility(View.VISIBLE);

				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
			else
			{
				// Result code "Y" means success. An empty result shows the server's message, or
				// the default no-data text if there is none.
				if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
				{
					if (listData.size() == 0)
					{
						String resultMsg = "";
						if (libropiaData.getResultMsg() != null &&
							libropiaData.getResultMsg().length() != 0)
						{
							resultMsg = libropiaData.getResultMsg();
						}
						else
							resultMsg = getResources().getString(R.string.msg_no_data);

						listBook.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(resultMsg);
					}
					else
					{
						listBook.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}

					// The adapter is refreshed only on the success path, but listData has already
					// grown above in every case.
					listAdapter.notifyDataSetChanged();
				}
				else
				{
					// A non-"Y" result shows the server message, or a generic error text.
					String resultMsg = "";
					if (libropiaData.getResultMsg() != null &&
						libropiaData.getResultMsg().length() != 0)
					{
						resultMsg = libropiaData.getResultMsg();
					}
					else
						resultMsg = "오류입니다.";

					listBook.setVisibility(View.GONE);
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(resultMsg);
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Runs synchronously inside execute() on the UI thread, so the flag is cleared before
			// any further getView call.
			canDataLoad = false;
			if (isInit == true)
			{
				isInit = false;

				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}

	/*
	 * 통합회원인경우 통합회원 구성도서관 데이터 가져오기
	 */
	private class UnitedLibAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected LibropiaDataVO doInBackground(String... param)
		{
			StringBuffer sbUrl = new StringBuffer();

			sbUrl.append(getResources().getString(R.string.url_libropia_web));
			sbUrl.append("serviceName=" + "MB_01_01_08_SERVICE");
			// Started only from onCreate, where libCode still equals oriLibCode.
			sbUrl.append("&libCode=" + libCode);
			sbUrl.append("&deviceType=" + getResources().getString(R.string.device_type));

			LibropiaDataVO libropiaData = LibData.getUnitedSubLib(sbUrl.toString());

			Log.e("********1", sbUrl.toString());

			return libropiaData;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData)
		{
			if (isCancelled() == true)
				return;


			// A member list builds the picker. Without one the count row is hidden.
			if (libropiaData != null && libropiaData.getContent() != null)
			{
				Log.e("********", "libropiaData == null *****");

				ArrayList<LibInfoVO> arrayList = (ArrayList<LibInfoVO>)libropiaData.getContent();

				setLibsBtn(arrayList);
			}
			else
			{
				Log.e("********1", "libropiaData != null *****");
				layoutCount.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// This task also clears canDataLoad. It starts before the first DataAsyncTask, whose
			// onPostExecute is what sets the flag back to true.
			canDataLoad = false;
			if (isInit == true)
			{
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}

	/**
	 * Reads the last-used library code. If it is blank, a fixed default code is stored and used
	 * instead. Returns the library's display type, or "" when the library or its type is missing,
	 * so the caller's equalsIgnoreCase never receives null.
	 */
	private static String getDisplayType(Context context)
	{
		String libCode_ = LibropiaUtil.getSharedData(context, context.getResources().getString(R.string.last_user_use_lib_code));

		if (libCode_ == null || libCode_.trim().length() == 0)
		{
			LibropiaUtil.setSharedData(context,
				context.getResources().getString(R.string.last_user_use_lib_code),
				"000000");
			libCode_ = "000000";
		}

		LibManageListDBHelper db = new LibManageListDBHelper(context);

		LibInfoVO lib = db.getLib(libCode_);
		if (lib == null || lib.getDisplayType() == null)
			return "";

		return lib.getDisplayType();
	}

}
