/*
 * Lists libraries the user can add, in three modes chosen by the serviceMode field: nearby by
 * distance (0), keyword search (1) and address lookup (2). In nearby mode LibLatLngAsynctask first
 * downloads every library's coordinates and builds a LibDistanceCalc. LocationControl then waits
 * up to five seconds for a location fix, and LibDataAsyncTask lists the libraries inside a radius
 * that getView widens by 5 km each time the last row is drawn. Keyword and address modes query the
 * web service directly through LibDataAsyncTask. The shared canDataLoad flag lets only one load
 * run at a time. Tapping a row that is not yet stored locally asks for confirmation, then
 * AddLibAsyncTask calls the library's add URL and writes the result to the local database.
 */
package eco.app.libropia.v2.lib.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibLatLngVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import kr.co.obrinex.common.location.LocationHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 도서관 서치 (근처, 검색, 시도/구군) 리스트 액티비티
 */
public class LibSearchListActivity extends AppCompatActivity {
	/**
	 * Shared by LibLatLngAsynctask and AddLibAsyncTask: each onPreExecute replaces it with a new
	 * dialog, and the matching onPostExecute dismisses it.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The same list object is handed to ListArrayAdapter, so clearing or adding here changes the
	 * rows once notifyDataSetChanged runs. In nearby mode it grows band by band; in the other
	 * modes each load replaces it.
	 */
	private ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();
	private ArrayAdapter<LibInfoVO> libListAdapter = null;
	/**
	 * Coordinates of every library from the service, used only to build calcModule.
	 */
	private ArrayList<LibLatLngVO> libLatLngList = new ArrayList<LibLatLngVO>();
	private LinearLayout layoutProgress = null;
	private ListView libListView = null;
	private EditText editSearch = null;
	private TextView textNoData = null;
	/**
	 * Inflated once in onCreate and attached only in nearby mode while more distance bands remain
	 * to load.
	 */
	private View footer = null;
	/**
	 * Keyword and address come from the intent and drive only the first load in modes 1 and 2;
	 * later searches read editSearch instead.
	 */
	private String keyword = "";
	private String address = "";
	/**
	 * Built in LibLatLngAsynctask.onPostExecute. Nearby loads and getView paging call it, so it
	 * must exist before any mode 0 LibDataAsyncTask runs.
	 */
	private LibDistanceCalc calcModule = null;

	private int serviceMode = 0; // 서비스 모드 0 : 근처, 1 : 검색, 2 : 지도 시도/구군
	private boolean canDataLoad = true; // 데이터 로드 가능 여부.
	/**
	 * Grows by 5 in getView, is stamped on each loaded item as its band radius, and is reset to 5
	 * by initData.
	 */
	private int searchDistance = 5; // 시작 거리
	/**
	 * Set by locationResult and polled by LocationControl to end its wait early.
	 */
	private boolean hasLocation = false; // 위치정보 조회가 가능한지 여부
	private LocationHelper locHelper = null;
	protected Location currentLocation = null;

	/**
	 * Lets only the first LibDataAsyncTask after initData show the full progress layout, so later
	 * nearby bands append rows without hiding the list.
	 */
	private boolean isProgressInit = true;
	
	/**
	 * 도서관 추가
	 * @param addUrl
	 * @return
	 */
	private LibropiaDataVO addLib(String addUrl) {
		// Performs a network call, so it is called only from AddLibAsyncTask.doInBackground.
		LibropiaDataVO dataVo = null;
		dataVo = LibData.getAddLibResult(addUrl);
		return dataVo;
	}
	
	/**
	 * 지도의 관 리스트 조회 - 검색
	 * @param address
	 * @return
	 */
	private LibropiaDataVO getMapLibList(String address) {
		// Stays null when the address cannot be encoded; LibDataAsyncTask shows that null as a
		// communication failure.
		LibropiaDataVO dataVo = null;
		String param = "";
		String address_en = LibropiaUtil.getEncodedStr(address);
		if(address_en != null) {
			// The parameters are appended straight after the url_libropia_web resource with no
			// separator added, so that resource must end where the query parameters begin.
			param = new StringBuffer()
			.append(getResources().getString(R.string.url_libropia_web))
			.append("serviceName=MB_01_02_03_SERVICE")
			.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true))
			.append("&encryptFromId=Y")
			.append("&deviceType="+getResources().getString(R.string.device_type))
			.append("&address="+address_en)
			.toString();
			dataVo = LibData.getLibList(param);
		}
		return dataVo;
	}
	
	/**
	 * 근처의 관 리스트 조회
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	private LibropiaDataVO getNearLibList (String latitude, String longitude, String distance) {
		// 계산 모듈을 접근하여 조회.
		LibropiaDataVO dataVo = new LibropiaDataVO();
		// No network call is made: the result is built locally from calcModule, so it always
		// reports network success and code "Y". The radius is passed as text, e.g. searchDistance
		// 10 becomes "10".
		dataVo.setNextwrokSuccess(true);
		dataVo.setResultCode("Y");
		dataVo.setContent(calcModule.getCalculatedLibList(latitude, longitude, distance));
		dataVo.setResultMsg("");
		return dataVo;
	}
	
	/**
	 * 검색된 관 조회
	 * @param keyword
	 * @return
	 */
	private LibropiaDataVO getSearchLibList(String keyword) {
		// Stays null when the keyword cannot be encoded, which LibDataAsyncTask reports as a
		// communication failure.
		LibropiaDataVO dataVo = null;
		String param = "";
		String keyword_en = LibropiaUtil.getEncodedStr(keyword);
		if(keyword_en != null) { 
			param = new StringBuffer()
			.append(getResources().getString(R.string.url_libropia_web))
			.append("serviceName=MB_01_02_01_SERVICE")
			.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true))
			.append("&encryptFromId=Y")
			.append("&deviceType="+getResources().getString(R.string.device_type))
			.append("&searchKeyword="+keyword_en)
			.toString();
			dataVo = LibData.getLibList(param);
		}
		return dataVo;
	}
	
	/**
	 * 검색 실행.
	 */
	private void goSearch() {
		// Switches to keyword mode before initData, so the reset removes any nearby footer and the
		// next result builds a new adapter without one.
		serviceMode = 1;
		initData();
		
		String word = editSearch.getText().toString().trim();
		// A blank search starts no task, so loading stays allowed.
		if(word.length() == 0) {
			LibropiaUtil.showMsgWindow(this, "알림", "검색어를 입력하세요", "확인");
			canDataLoad = true;
		}
		else {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
			// Sends the typed word, not the keyword that came with the intent.
			new LibDataAsyncTask().execute(word);
		}
	}
	
	/**
	 * 각변수들 초기화
	 */
	private void initData() {
		// Resets the paging state so a new search starts again at the 5 km band with an empty
		// list.
		searchDistance = 5;
		hasLocation = false;
		locHelper = null;
		currentLocation = null;
		isProgressInit = true;
		libList.clear();
		// Footer removal must come before the adapter is dropped so a stale "load more" row does
		// not survive into the next search.
		if(libListView.getFooterViewsCount() != 0) {
			libListView.removeFooterView(footer);
		}
		if(libListAdapter != null) {
			libListAdapter.notifyDataSetChanged();
		}
		// Nulling the adapter makes the next successful LibDataAsyncTask create a fresh one, which
		// re-adds the footer in nearby mode.
		libListAdapter = null;
	}
	
	/**
	 * 다이얼로그 윈도우창 표시
	 */
	private void showDialogWindow(Activity parrent, final LibInfoVO libInfo) {
		// BadTokenException is raised when the activity window is no longer valid; the dialog is
		// then only logged and not shown.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(parrent);
			builder.setTitle("알림");
			builder.setMessage(libInfo.getLibName() + " 을 추가 하시겠습니까?");

			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// The add request starts only after the user confirms.
					new AddLibAsyncTask().execute(libInfo);
				}
			});

			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create();
			builder.show();
		}
		catch (BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.lib_search_list);
	    
	    // From API 30 the window draws behind the system bars; the insets listener below pads the
	    // root so content is not covered.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
	    	getWindow().setDecorFitsSystemWindows(false);
	    }
	    
	    // The content is laid out under the status bar, and the light-status-bar flag requests
	    // dark icons so they stay visible on the white bar.
	    getWindow().getDecorView().setSystemUiVisibility(
	        android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
	        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	    );
	    getWindow().setStatusBarColor(
	        android.graphics.Color.WHITE
	    );

	    // 안전 영역 패딩: root_layout에 시스템 바 인셋만큼 패딩 적용
	    View rootView = findViewById(R.id.root_layout);
	    ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
	        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
	        // Returning the insets unconsumed lets child views still receive them.
	        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
	        return windowInsets;
	    });
	    
		// Missing extras keep the defaults: nearby mode and an empty keyword and address.
		if(getIntent().hasExtra("serviceMode")) {
			serviceMode = getIntent().getIntExtra("serviceMode", 0);
		}
		if(getIntent().hasExtra("keyword")) {
			keyword = getIntent().getStringExtra("keyword");
		}
		if(getIntent().hasExtra("address")) {
			address = getIntent().getStringExtra("address");
		}
		
		final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		((TextView)findViewById(R.id.textTitle)).setText("도서관 검색");
		
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnSearch).setOnClickListener(onClick);
		findViewById(R.id.btnNearSearch).setOnClickListener(onClick);
		
		libListView = (ListView) findViewById(R.id.libListView);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		textNoData = (TextView) findViewById(R.id.textNoData);
		footer = vi.inflate(R.layout.listfooter, null);

		// 검색창.
		editSearch = (EditText) findViewById(R.id.editSearch);
		editSearch.setText(keyword);

		libListView.setOnItemClickListener(onItemClick); // 아이템의 터치 리스너 등록
		
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles both the keyboard's search action and a hardware Enter key; event is
				// null for plain IME actions, hence the check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// The event is consumed even while a load is running, so a second search
					// cannot start.
					if(!canDataLoad) return true;
					goSearch();
					return true;
				}
				return false;
			}
		});
		// Only nearby mode needs the coordinate list first; the other modes go straight to the
		// service.
		if(serviceMode == 0) {
			new LibLatLngAsynctask().execute();
		}
		else if(serviceMode == 1) {
			new LibDataAsyncTask().execute(new String[] {keyword});
		}
		else {
			new LibDataAsyncTask().execute(new String[] {address});
		}
	}
	
	/**
	 * 클릭 리스너
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnClose) {
				finish();
			}
			else if (v.getId() == R.id.btnNearSearch) {
				
				// Ignored while another load is running, so two result sets cannot mix in libList.
				if(!canDataLoad) return;

				// 근처 찾기 요청 하는것으로 코드 조종.
				serviceMode = 0;
				
				// 검색 결과 초기화
				initData();
				
				// LocationControl stops this helper and starts its own before polling, so these
				// updates only cover the coordinate download.
				locHelper = new LocationHelper(LibSearchListActivity.this);
				locHelper.startLocationUpdates(locationResult);
				
				// 전체 도서관 리스트 가져와서 계산 모듈 생성
				new LibLatLngAsynctask().execute();
			}
			else if (v.getId() == R.id.btnSearch) {
				
				if(!canDataLoad) return;
				
				goSearch();
			}
		}
	};
	
	/**
	 * 아이템 클릭 리스너
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The footer row sits at position libList.size(), so this bounds check ignores taps on
			// it.
			if(libList.size() > position) {
				LibInfoVO vo = libList.get(position);
				if(vo != null && vo.getLibCode() != null && vo.getLibCode().trim().length() != 0) {
					
					LibManageListDBHelper libDbHelper = new LibManageListDBHelper(getApplicationContext());
					// A library already stored locally is reported as already added and is not
					// added again.
					if(libDbHelper.getLibCount(vo.getLibCode()) != 0) {
						LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", "이미 추가된 도서관 입니다.", "확인");
					}
					else {
						
						// Rows without an add URL are ignored silently.
						if(vo.getAddUrl() != null && vo.getAddUrl().trim().length() != 0) {
							showDialogWindow(LibSearchListActivity.this, vo);
						}
					}
				}
			}
		}
	};
	
	/**
	 * 도서관 위도 경도 조회
	 */
	private class LibLatLngAsynctask extends AsyncTask<Void , Void, LibropiaDataVO> {
		@Override
		protected LibropiaDataVO doInBackground(Void... params) {
			LibropiaDataVO data = null;
			
			// This request carries no user id; it fetches the coordinates of all libraries.
			String param = new StringBuffer()
			.append(getResources().getString(R.string.url_libropia_web))
			.append("serviceName=MB_01_01_09_SERVICE")
			.append("&deviceType="+getResources().getString(R.string.device_type))
			.toString();

			data = LibData.getLibLatLngList(param);
			return data;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// 다이얼로그 닫기.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try{
					progressDialog.dismiss();
				}
				catch (BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}
				catch(IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
			
			// Success requires result code "Y", compared without regard to case.
			if(result != null && result.getResultCode() != null && result.getResultCode().equalsIgnoreCase("Y")) {
				// The content is assumed to be a list of LibLatLngVO; calcModule is built from it
				// before any nearby load can run.
				libLatLngList = (ArrayList<LibLatLngVO>) result.getContent();
				// 계산 클래스를 생성 하고 거리 정보 담기
				calcModule = new LibDistanceCalc(getApplicationContext(), libLatLngList);
				

				if(serviceMode == 0) {

					// 내 위치 정보 가져오기.
					new LocationControl().execute(); // 5초동안 위치찾기 시도
				}
				else if(serviceMode == 1) {
					new LibDataAsyncTask().execute(new String[] {keyword});
				}
				else {
					new LibDataAsyncTask().execute(new String[] {address});
				}
			}
			else {
				// The server's message is preferred when it is not blank; otherwise this default
				// text is shown.
				String msg = "오류입니다. 도서관 추가 및 인증 후 개인컨텐츠 탭에 들어가시면 대출한 도서를 확인 할 수 있습니다.";
				if(result != null && result.getResultMsg() != null && result.getResultMsg().trim().length() != 0) {
					msg = result.getResultMsg();
				}
				
				LibropiaUtil.showMsgWindowFinish(LibSearchListActivity.this, "알림", msg, "확인");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(LibSearchListActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("도서관 데이터를 받고 있습니다.");
			// Not cancelable, so the coordinate download always reaches onPostExecute.
			progressDialog.setCancelable(false);
			try{
				progressDialog.show();
			}
			catch (BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}
			catch(IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
	}
	
	/**
	 * 도서관 리스트를 얻어온다.
	 */
	private class LibDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onProgressUpdate(Integer... progress) { }

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			LibropiaDataVO data = null;

			// Parameters depend on mode: mode 0 expects latitude at index 0 and longitude at index
			// 1, the other modes a keyword or address at index 0. searchDistance is read when the
			// task runs.
			if(serviceMode == 0) {
				data = getNearLibList(params[0], params[1], String.valueOf(searchDistance));
			}
			else if(serviceMode == 1) {
				data = getSearchLibList(params[0]);
			}
			else {
				data = getMapLibList(params[0]);
			}
			
			return data;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// Nearby mode keeps earlier bands and appends the new one; the other modes replace the
			// list.
			if(serviceMode != 0) {
				libList.clear();
			}
			
			if(result != null && result.getContent() != null) {
				ArrayList<LibInfoVO> tempList = (ArrayList<LibInfoVO>)result.getContent();
				for(int i =0; i < tempList.size(); ++i) {
					// Each item records the radius it was loaded under, which getView shows in its
					// sub-header, e.g. "10 km".
					tempList.get(i).setDistanceRange(searchDistance);
					libList.add(tempList.get(i));
				}
			}
			
			// Loading is re-enabled before the result is inspected, so a failed load can be
			// retried.
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			
			if(result != null && result.isNextwrokSuccess()) {
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {

					// The adapter is built once per initData cycle; later nearby bands reuse it
					// and only notify.
					if(libListAdapter == null) {

						libListAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_search_list_cell, libList);
						// The footer is added only when the adapter is created, so a nearby search
						// gets exactly one footer however many bands load. initData, the
						// empty-result branch and the last band remove it.
						if(serviceMode == 0) {
							// 첫 도서관 검색마다 푸터는 추가.
							// 이후부터는 추가 X
							// 거리 정보가 계속 추가됨.
							libListView.addFooterView(footer);
						}

						libListView.setAdapter(libListAdapter);
					}

					// An empty result also removes the footer, so no "load more" row remains under
					// the no-data text.
					if(libList.size() == 0) {

						if(libListView.getFooterViewsCount() != 0) {
							libListView.removeFooterView(footer);
						}

						String msg = "";
						if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
							msg = result.getResultMsg();
						}
						else {
							msg = getResources().getString(R.string.msg_no_data);
						}
						// The server can answer "OK" with nothing found; that is shown as "검색 결과가
						// 없습니다." instead.
						if(msg != null && msg.equalsIgnoreCase("OK")) {
							msg = "검색 결과가 없습니다.";
						}
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					}
					else {
						libListView.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}

					// Once every library with a location is listed, no band is left to load.
					if(serviceMode == 0 && libList.size() >= calcModule.getLocatedLibCount()) {
						// Without this removal the footer would stay visible with nothing left to
						// load.
						libListView.removeFooterView(footer);
					}

					// Needed because libList was changed in place for every path above, including
					// the first band.
					libListAdapter.notifyDataSetChanged();
				}
				else {
					String msg = "";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						msg = result.getResultMsg();
					}
					else {
						msg = "오류입니다.";
					}
					if(msg != null && msg.equalsIgnoreCase("OK")) {
						msg = "검색 결과가 없습니다.";
					}
					
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(msg);
				}
			}
			else {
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

			// Cleared before the background work begins; getView checks it to avoid starting a
			// second band load.
			canDataLoad = false;
			
			if(isProgressInit) {
				isProgressInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 커스텀 아답터 선언
	 */
	private class ListArrayAdapter extends ArrayAdapter<LibInfoVO> {
		/**
		 * The same list as libList, so rows reflect its current contents.
		 */
		private ArrayList<LibInfoVO> items;
		private int resourceId = 0;

		/**
		 * Caches the row's child views on the row through setTag, so recycled rows skip the
		 * findViewById lookups.
		 */
		public class MenuListViewHolder {
			public TextView libListSubHeaderText;
			public LinearLayout libListSubHeaderArea;
			public TextView libDistance;
			public TextView libName;
			public ImageView iconAgree;
			public ImageView iconSearchBook;
			public ImageView iconEBook;
			public ImageView iconSeatInfo;
		}

		public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<LibInfoVO> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			LayoutInflater vi = null;
			MenuListViewHolder mlvu = null;
			
			// A null view means no recycled row is available, so a new one is inflated and its
			// holder is built.
			if (view == null) {
				vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				view = vi.inflate(resourceId, parent, false);
			
				mlvu = new MenuListViewHolder();

				mlvu.libListSubHeaderArea = (LinearLayout) view.findViewById(R.id.libListSubHeaderArea);
				mlvu.libListSubHeaderText = (TextView) view.findViewById(R.id.libListSubHeaderText);
				mlvu.libDistance = (TextView) view.findViewById(R.id.libDistance);
				mlvu.iconAgree = (ImageView) view.findViewById(R.id.iconAgree);
				mlvu.iconSearchBook = (ImageView) view.findViewById(R.id.iconSearchBook);
				mlvu.iconEBook = (ImageView) view.findViewById(R.id.iconEBook);
				mlvu.iconSeatInfo = (ImageView) view.findViewById(R.id.iconSeatInfo);
				mlvu.libName = (TextView) view.findViewById(R.id.libName);
				
				view.setTag(mlvu);
			}
			else {
				mlvu = (MenuListViewHolder) view.getTag();
			}

			// Guards against a position past the list, which leaves the row's old contents shown.
			if (items.size() > position) {
				LibInfoVO vo = items.get(position);
				
				if (vo != null) {

					if(vo.getLibName() != null) {
						mlvu.libName.setText(vo.getLibName());
					}
					else {
						mlvu.libName.setText("");
					}
					
					if(vo.getYnAgree() != null && vo.getYnAgree().equalsIgnoreCase("Y")) {
						mlvu.iconAgree.setVisibility(View.VISIBLE);
					}
					else {
						mlvu.iconAgree.setVisibility(View.GONE);
					}
					
					if(vo.getYnBookSearch() != null && vo.getYnBookSearch().equalsIgnoreCase("Y")) {
						mlvu.iconSearchBook.setVisibility(View.VISIBLE);
					}
					else {
						mlvu.iconSearchBook.setVisibility(View.GONE);
					}
					
					if(vo.getYnEbook() != null && vo.getYnEbook().equalsIgnoreCase("Y")) {
						mlvu.iconEBook.setVisibility(View.VISIBLE);
					}
					else {
						mlvu.iconEBook.setVisibility(View.GONE);
					}
					
					if(vo.getYnSeat() != null && vo.getYnSeat().equalsIgnoreCase("Y")) {
						mlvu.iconSeatInfo.setVisibility(View.VISIBLE);
					}
					else {
						mlvu.iconSeatInfo.setVisibility(View.GONE);
					}
					
					// In nearby mode an item with isFirstData shows a sub-header with its band
					// radius, and every row shows its own distance; the other modes hide both.
					if(serviceMode == 0) {

						if(vo.isFirstData()) {
							mlvu.libListSubHeaderArea.setVisibility(View.VISIBLE);
							mlvu.libListSubHeaderText.setText(vo.getDistanceRange() + " km");
						}
						else {
							mlvu.libListSubHeaderArea.setVisibility(View.GONE);
						}
						mlvu.libDistance.setVisibility(View.VISIBLE);

						if(vo.getDistanceDetail() != null) {
							mlvu.libDistance.setText(vo.getDistanceDetail() + " km");
						}
						else {
							mlvu.libDistance.setText("");
						}
					}
					else {
						mlvu.libListSubHeaderArea.setVisibility(View.GONE);
						mlvu.libDistance.setVisibility(View.GONE);
					}
				}
			}
			
			// Paging for nearby mode happens here. When the last library row is drawn, no load
			// is running and some library with a location is not listed yet, the radius grows by
			// 5 km and the next band is fetched, so the radius goes 5, 10, 15 km and so on. An
			// empty band redraws the last row and so fetches the next one. canDataLoad is cleared
			// in LibDataAsyncTask.onPreExecute, which stops later redraws of the same row from
			// starting a second load before the first one finishes.
			if(position == libList.size() -1 && canDataLoad) {
				// 마지막 항목 표시 시 검색 거리를 늘려 다음 범위 조회
				if(serviceMode == 0 && currentLocation != null && libList.size() < calcModule.getLocatedLibCount()) {
					searchDistance = searchDistance + 5;
					
					// The current fix is passed as text; getNearLibList uses the radius that was
					// just increased.
					new LibDataAsyncTask().execute(new String[] {String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude())});
				}
			}
			
			return view;
		}
	}
	
	/**
	 * 도서관 추가
	 */
	private class AddLibAsyncTask extends AsyncTask<LibInfoVO, Integer, LibropiaDataVO> {
		
		@Override
		protected void onProgressUpdate(Integer... progress) { }

		@Override
		protected LibropiaDataVO doInBackground(LibInfoVO... params) {
			// Only the first parameter is used; one library is added per task.
			LibInfoVO libInfo = params[0];
			LibropiaDataVO data = null;
			
			data = addLib(libInfo.getAddUrl());
			
			// 도서관 추가 결과 조회
			// 결과로 로컬 디비에 넣을 UserSyncDataVO를 만든다.
			if(data != null && data.getContent() != null) {
				// A non-empty content list is wrapped into a single UserSyncDataVO that replaces
				// the content. An empty list becomes null, which onPostExecute reports as not
				// added.
				ArrayList rlts = (ArrayList)data.getContent();
				if(rlts != null && rlts.size() != 0) {
					
					ArrayList<UserSyncDataVO> al = new ArrayList<UserSyncDataVO>();
					UserSyncDataVO sync = new UserSyncDataVO();

					// The option fields carry the library's latitude, longitude and display type
					// as strings, and are copied only when present.
					if(data.getOption() != null) sync.setLibLatitude((String)data.getOption());
					if(data.getOption1() != null) sync.setLibLongitude((String)data.getOption1());
					if(data.getOption2() != null) sync.setDisplayType((String)data.getOption2());

					// 나머지 정보 셋팅
					sync.setBaseLibraryYn("N");
					// A new library is stored as not certified, with empty ids and passwords; the
					// service flags are copied from the tapped row.
					sync.setCertifyYn("N");
					sync.setCertifyKindId(libInfo.getCertifyId());
					sync.setEbookUserId("");
					sync.setEbookUserPw("");
					sync.setIsEbookServiceYn(libInfo.getYnEbook());
					sync.setIsJoinYn(libInfo.getYnAgree());
					sync.setIsSearchYn(libInfo.getYnBookSearch());
					sync.setIsSeatServiceYn(libInfo.getYnSeat());
					sync.setIsUnitedYn(libInfo.getYnUnited());
					sync.setLibCode(libInfo.getLibCode());
					// LIB icon list insert
					sync.setLibIconList(rlts);
					sync.setLibId("");
					sync.setLibName(libInfo.getLibName());
					sync.setLibPw("");
					sync.setIsEbookCertifyYn(libInfo.getIsEbookCertifyYn());
					sync.setIsTempCardUseYn(libInfo.getIsTempCardUseYn());
					sync.setIsWifiCertifyYn(libInfo.getIsWifiCertifyYn());
					sync.setIsSmsAuthUseYn(libInfo.getIsSmsAuthUseYn());
					al.add(sync);

					// After this, the content is a one-element list of UserSyncDataVO, the shape
					// that setSyncData receives in onPostExecute.
					data.setContent(al);
				}
				else {
					data.setContent(null);
				}
			}
			
			return data;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try{
					progressDialog.dismiss();
				}
				catch (BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}
				catch(IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
			
			// Reset before the result is checked, so list paging and new searches work again after
			// any outcome.
			canDataLoad = true;
			
			if(result != null && result.isNextwrokSuccess()) {
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
					
					if(result.getContent() != null) {
						
						ArrayList rlts = (ArrayList) result.getContent();
						
						if(rlts != null && rlts.size() != 0) {
							// 내부 db insert
							LibManageListDBHelper libDbHelper = new LibManageListDBHelper(getApplicationContext());
							// Writes the new library to the local database, which the item click
							// handler checks later to block duplicates.
							libDbHelper.setSyncData(LibSearchListActivity.this, rlts);
							
							// 등록 완료 윈도우 띄우기.
							LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", "추가 되었습니다.", "확인");
						}
						else {
							LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", "도서관이 추가 되지 않았습니다.", "확인");
						}
					}
					else {
						LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", "도서관이 추가 되지 않았습니다.", "확인");
					}
				}
				else {
					String msg = "";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						msg = result.getResultMsg();
					}
					else {
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", msg, "확인");
				}
			}
			else {
				LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancelling skips onPostExecute, so loading must be re-enabled here.
			canDataLoad = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			canDataLoad = false;

			progressDialog = new ProgressDialog(LibSearchListActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로딩 중입니다.");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The dialog is cancelable by default, so cancelling it stops the add task.
					AddLibAsyncTask.this.cancel(true);
				}
			});
			try{
				progressDialog.show();
			}
			catch (BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}
			catch(IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
	}
	/**
	 * 현재 위치 찾기 하는 부분
	 */
	public LocationHelper.LocationCallback locationResult = new LocationHelper.LocationCallback() {
		@Override
		public void gotLocation(final Location loc) {
			// Later fixes replace earlier ones; LocationControl ends its wait once hasLocation is
			// set.
			currentLocation = new Location(loc);
			hasLocation = true;
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

		// Only the helper still referenced is stopped.
		if(locHelper != null) {
			locHelper.stopLocationUpdates(); 
		}
	}

	private class LocationControl extends AsyncTask<Context, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Loads stay blocked until either a nearby list starts or the location wait fails.
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Context... params) {
			long start = 0;
			if(locHelper != null) {
				locHelper.stopLocationUpdates();
			}
			// Any earlier helper is stopped first so only one set of updates runs during the wait.
			locHelper = new LocationHelper(LibSearchListActivity.this);
			locHelper.startLocationUpdates(locationResult);

			start = Calendar.getInstance().getTimeInMillis();
			// Polls every 500 ms for about 5 seconds; e.g. a fix at 1.2 s is noticed at the check
			// near 1.5 s.
			while(!hasLocation) {
				if(Calendar.getInstance().getTimeInMillis() - start < 5000) {
					try{
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						LibropiaLog.show(e.getMessage());
					}
				}
				else {
					break;
				}
			}
			// Updates are stopped whether or not a fix arrived.
			locHelper.stopLocationUpdates();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// With a fix, loading continues with the first 5 km band, and canDataLoad stays false
			// until that task finishes.
			if(currentLocation != null) {
				new LibDataAsyncTask().execute(new String[] {String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude())});
			}
			else {
				// Without a fix, loading is re-enabled and a location error replaces the list.
				canDataLoad = true;
				layoutProgress.setVisibility(View.GONE);
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.can_not_find_location_msg));
			}
		}
	}

}
