/*
 * Shows the signed-in user's current loans for the selected library in a list, and lets the user
 * request return extensions for one book or several at once. Loading runs in two stages:
 * startInitThread waits briefly on a background thread, then initHandler on the main thread uses
 * the stored library record to choose between the native list and a WebView page. The native path
 * calls initList and startStateThread, whose runnable fetches the loan list off the main thread
 * and posts it back to setStateList. For libraries flagged as united, UnitedLibAsyncTask or
 * UnitedLibAsyncTask2 fetch sub-libraries, and setLibsBtn builds a QuickAction menu whose choice
 * sets selectLibCode and restarts the init stage. listData is shared by the adapter, the click
 * listener and DelayAsyncTask, which sends the extension request and then clears and reloads the
 * list.
 */
package eco.app.libropia.v2.lib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibMainWebChrome;
import eco.app.libropia.v2.lib.LibMainWebViewClient;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

/**
 * 개인 대출 목록 리스트
 */
public class LibMainLoanStateFragment extends LibMainFragment {

	private final int ITEMS_PER_PAGE = 10;                     	// 한 페이지에 보여줄 게시물의 수
	/**
	 * Holds the most recently started init thread; onDestroyView only drops this reference and
	 * does not stop the thread.
	 */
	private Thread initThread = null;
	/**
	 * Identity of the latest loan-list thread. The posted result in runnable is applied only if
	 * its thread still equals this field, so a newer load, or onDestroyView nulling it, makes
	 * older results be discarded.
	 */
	private Thread stateThread = null;               			// 대출목록 조회 Thread
	/**
	 * Backing list for ListArrayAdapter. setStateList appends into it, so a fresh load must be
	 * preceded by initList to avoid duplicate rows. Each BookVO's delayCheck string marks whether
	 * that book is selected for extension.
	 */
	private ArrayList<BookVO> listData = new ArrayList<>();        		// 게시물 리스트 데이터
	private ArrayAdapter<BookVO> listAdapter = null;               		// 아답터
	private ArrayList<String> loanKeyList = new ArrayList<>();

	private LibManageListDBHelper managehelper = null;
	private LayoutInflater layoutInflater = null;       		// 레이아웃인플레이터
	private ListView listBook = null;                          	// 리스트뷰
	private LinearLayout layoutProgress = null;                		// 데이터 로딩시 보이는 레이아웃
	private TextView textNoData = null;                        	// 텍스트뷰(데이터가 없을 경우 지정)
	private TextView textCount = null;                           	// 대출 도서수
	private View footer = null;
	private Button btnDelay = null;
	private Button btnAll = null;
	private View lyaoutState = null;
	private WebView webViewMain = null;
	private Button btnSelectLib = null;
	private QuickAction quickAction = null;

	private SwipeRefreshLayout swipeRefreshLayout = null; 	// SwipRefreshLayout

	/**
	 * Total loans reported by the server. It is compared with listData.size() to decide on the
	 * loading footer, on further paging, and on whether select-all must first send the user to the
	 * bottom.
	 */
	private int totalCount = 0;                                		// 전체 게시물수
	/**
	 * Book and appendix counts from the response's option and option1 fields. They are shown only
	 * when displayType is not "1", and an empty server value becomes "0".
	 */
	private String loanCount = "0";

	private String appendLoanCount = "0";
	private int page = 1;                                      	// 페이지
	
	/**
	 * Stays true until the first load of a cycle shows the progress layout. initList sets it back,
	 * so the next startStateThread call or united task shows progress once more.
	 */
	private boolean isInit = true;                          	// 초기 로딩 여부
	/**
	 * Set false while a united sub-library task runs and set true again at the end of
	 * setStateList; getView only triggers paging while it is true.
	 */
	private boolean canDataLoad = true;                        	// 스레드 작동여부
	/**
	 * Gate for the single, multi and select-all clicks; when false those clicks return without
	 * doing anything.
	 */
	private boolean canDelayClick = true;


	private LibropiaDataVO libropiaData = null;                                     //대출 정보 관련
	private Context mContext = null;
	/**
	 * A value of "1" shows only the total count, and any other value shows the book and appendix
	 * split. It is set once in onCreateView through getDisplayType, which returns "" rather than
	 * null when nothing is stored.
	 */
	private String displayType = null;	                            //대출 정보 표기 타입
	/**
	 * Library sent with the extension request and with the first united lookup; it switches to a
	 * sub-library's code when one is picked from the quick action menu.
	 */
	private String libCode = null;                             //대출자료의 libCode
    private LinearLayout layoutCount = null;// 도서관 수

	private String oriLibCode = null;
	private String libName = null;                             //도서관명

	/**
	 * Set true once setLibsBtn has built the menu; setChangedLibCode resets it.
	 */
	private boolean isQuick = false;                            //퀵액션에 대한 정보유무 확인

	/**
	 * Sent as filterLibCode with the loan-list request. When it is null, initHandler fills it from
	 * the stored last-used code, which is why setChangedLibCode nulls it to fall back to the new
	 * home library.
	 */
	private String selectLibCode = null;										//현재 선택된 통합대출 도서관 코드


	/**
	 * 대출,연기,전체 선택 Click 이벤트 처리
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		// Dispatches by view id: a single extension, an extension of the checked books, opening
		// the library menu, or selecting every extendable book.
		public void onClick(View v){

			if(v.getId() == AppResources.id.btnDelay_single) {//단일 연기

				if(!canDelayClick){ return; }

				// The single-extension button carries its request in its tag; a missing or blank
				// tag shows an alert and sends nothing.
				if(v.getTag()==null) {
					LibropiaUtil.showMsgWindow(getActivity(), "알림", "반납 연기를 할 수 없습니다.", "확인");
					return;
				}
				// The tag becomes the first argument of showMsgDialog, and DelayAsyncTask sends
				// that string as the complete request address instead of building one.
				String titleKey = (String)v.getTag();

				if(titleKey == null || titleKey.trim().length() == 0){
					LibropiaUtil.showMsgWindow(getActivity(), "알림", "반납 연기를 할 수 없습니다.", "확인");
					return;
				}
				//알림 메시지 출력 후 연기 진행
				showMsgDialog(titleKey, null);

			}else if(v.getId() == AppResources.id.btnDelay) { //전체 연기
				if(!canDelayClick){ return; }
				// Joins the loan keys of books whose delayCheck is "true", each followed by a
				// comma. For keys A and B this gives "A,B,", and DelayAsyncTask trims the final
				// comma before sending.
				String loanKey = "";

				for (int i = 0; i < listData.size(); i++) {
					if (listData.get(i).getDelayCheck().equalsIgnoreCase("true")) {
						loanKey += listData.get(i).getLoanKey()+",";
					}
				}

				// An empty string here means no book was checked, so the user is told and no task
				// starts.
				if(TextUtils.isEmpty(loanKey)){
					LibropiaUtil.showMsgWindow(getActivity(), "알림", "반납연기할 도서가 선택 되지 않았습니다.", "확인");
					return;
				}else{
					// A null first argument selects the multi-book branch in DelayAsyncTask.
					showMsgDialog(null,loanKey);
				}
			}else if(v.getId() == AppResources.id.btnSelectLib){
				// quickAction exists only after setLibsBtn has run with a non-empty sub-library
				// list; before that, the tap does nothing.
				if(quickAction != null) {
					quickAction.show(v);
				}
			}else if(v.getId() == AppResources.id.btnAll){
				if(!canDelayClick){ return; }

				// While fewer rows are loaded than the server total, selection is refused and the
				// user may scroll to the end instead, where getView's paging check can load more.
				// With 10 loaded out of 25, this dialog is shown.
				if(listData.size() < totalCount){
					new AlertDialog.Builder(getContext())
							.setTitle("알림")
							.setMessage("책 리스트가 더 존재합니다.\n확인을 누르면 맨 밑으로 내려갑니다.")
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// listData.size() is the position just past the last book,
									// which is the footer row while more data remains.
									listBook.smoothScrollToPosition(listData.size());
								}
							})
							.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							})
							.setCancelable(false)
							.create()
							.show();
				}
				else {
					// Marks only books whose canDelay is "Y" in any case, leaving the others as
					// they were; the adapter refresh then redraws the checkboxes from delayCheck.
					for (int i = 0; i < listData.size(); i++) {
						if("Y".equalsIgnoreCase(listData.get(i).getCanDelay())) {
							listData.get(i).setDelayCheck("true");
						}
					}
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	};


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Base context used by initHandler and the menu click listener to read the stored library
		// code.
		mContext = activity.getBaseContext();
	}


	/**
	 * Binds the views and reads the last-used library code. For a united library it shows the
	 * selector and starts UnitedLibAsyncTask. It then wires pull-to-refresh and starts the init
	 * stage, which performs the actual first load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(AppResources.layout.lib_main_content_info, container, false);
		
		layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		layoutProgress = (LinearLayout)rootView.findViewById(AppResources.id.layoutProgress);
		listBook = (ListView)rootView.findViewById(AppResources.id.listBook);
		textNoData = (TextView)rootView.findViewById(AppResources.id.textNoData);
	    textCount = (TextView)rootView.findViewById(AppResources.id.textCount);
	    footer = layoutInflater.inflate(AppResources.layout.listfooter, null);
	    btnDelay = (Button)rootView.findViewById(AppResources.id.btnDelay);
	    lyaoutState = rootView.findViewById(AppResources.id.lyaoutState);
		webViewMain = (WebView)rootView.findViewById(AppResources.id.webViewMain);
		layoutCount = (LinearLayout)rootView.findViewById(AppResources.id.layoutCount);
		btnSelectLib = (Button)rootView.findViewById(AppResources.id.btnSelectLib);
		btnSelectLib.setOnClickListener(onClick);

		// The code comes from shared data under the last-used-library key; getDisplayType may
		// write a default there when the code is blank.
		libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(AppResources.string.last_user_use_lib_code));

		displayType = getDisplayType(libCode);


		// Skipped when no library is stored; by then getDisplayType has already written its
		// default code for the init stage to read.
		if (libCode != null && libCode.trim().length() != 0) {
			LibManageListDBHelper helper = new LibManageListDBHelper(getContext());
			LibInfoVO libInfoVO = helper.getLib(libCode);
			// oriLibCode keeps the home library before a menu choice can replace libCode.
			oriLibCode = libCode;
			libName = libInfoVO.getLibName();
			if (libInfoVO.getYnUnited() != null && libInfoVO.getYnUnited().equalsIgnoreCase("Y")) {
				btnSelectLib.setVisibility(View.VISIBLE);
				new UnitedLibAsyncTask().execute();
			}

		}


	    swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(AppResources.id.swipe_layout);

		listBook.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Pull-to-refresh clears the list and reloads directly, skipping the init delay and the
		// agree/certify check done in initHandler.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initList();
				startStateThread();

			}
		});

		managehelper = new LibManageListDBHelper(getActivity().getBaseContext());

		btnAll = rootView.findViewById(AppResources.id.btnAll);


	    // Loading is deferred to startInitThread, so the list first appears after that thread's
	    // short sleep.
	    startInitThread();
	    
	    return rootView;
	}


	/**
	 * Looks up a library's display type in the local library table. A blank code is replaced by
	 * "000000", which is also written back as the last-used code so later reads find it; a missing
	 * record or type yields "".
	 */
	private String getDisplayType(String libCode) {
		String displayType = "";
		if (libCode == null || libCode.trim().length() == 0) {
			LibropiaUtil.setSharedData(getContext(), getResources().getString(AppResources.string.last_user_use_lib_code), "000000");

			libCode = "000000";
		}
		LibManageListDBHelper libManageListDBHelper = new LibManageListDBHelper(getContext());
		LibInfoVO libInfoVO = libManageListDBHelper.getLib(libCode);
		if (libInfoVO == null || libInfoVO.getDisplayType() == null)
			return displayType;
		displayType = libInfoVO.getDisplayType();
		return displayType;
	}


	/**
	 * Only clears the thread references. A loan-list runnable still in flight then finds that
	 * stateThread no longer matches it, so its posted result is dropped.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(stateThread != null){
			stateThread = null;
		}
		if(initThread != null){
			initThread = null;
		}
	}


	/**
	 * Called when the user's library changes. It clears the menu flag and the selected sub-library
	 * so that initHandler falls back to the newly stored code, then restarts the init stage.
	 */
	@Override
	public void setChangedLibCode() {
		isQuick = false;
		selectLibCode = null;
		startInitThread();
	}

	/**
	 * 리스트 초기화
	 */
	private void initList(){
		// Resets paging and selection state before a fresh load. Dropping the adapter makes
		// setStateList attach a new adapter and footer when the next result arrives.
		libropiaData = null;
		page = 1;
		isInit = true;
		listData.clear();
		loanKeyList.clear();
		// The footer is removed here because setStateList adds it again whenever it creates a new
		// adapter.
		if (listBook!=null) listBook.removeFooterView(footer);
		if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}

	/**
	 * Builds the quick action menu, with item 0 as the home library under libName and items 1..n
	 * as the sub-libraries in list order. With no sub-libraries, the button just shows libName and
	 * its click listener is removed.
	 */
	private void setLibsBtn(ArrayList<LibInfoVO> libInfoVOS) {
		if (libInfoVOS == null || libInfoVOS.size() == 0) {
			btnSelectLib.setText(libName);
			btnSelectLib.setOnClickListener(null);
			return ;
		}


		quickAction = new QuickAction(getContext());
		quickAction.setAnimStyle(3);
        if(quickAction != null) {
            ActionItem item = new ActionItem();
            item.setTitle(libName);
            btnSelectLib.setText(libName);

			quickAction.addActionItem(item);
            for (int i = 0; i < libInfoVOS.size(); i++) {
                //액션 아이템 생성
                item = new ActionItem();
                item.setTitle(libInfoVOS.get(i).getLibName());
                quickAction.addActionItem(item);
            }
        }

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int position) {


				LibropiaUtil.getSharedData(mContext, mContext.getResources().getString(AppResources.string.last_user_use_lib_code));

				// Position 0 restores the stored home library code. Position p>0 picks
				// libInfoVOS[p-1], so with two sub-libraries position 2 selects the second one.
				// Both paths reset the list and rerun the init stage, so the selection is sent as
				// filterLibCode.
				if (position == 0) {
					quickAction.dismiss();
					btnSelectLib.setText(libName);

					libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(AppResources.string.last_user_use_lib_code));

					selectLibCode = libCode;

					initList();
					startInitThread();
				} else if(libInfoVOS.size() > position -1){
					btnSelectLib.setText(libInfoVOS.get(position - 1).getLibName());
					quickAction.dismiss();
					libCode = libInfoVOS.get(position - 1).getLibCode();

					selectLibCode = libInfoVOS.get(position - 1).getLibCode();

					LibropiaUtil.getSharedData(mContext, mContext.getResources().getString(AppResources.string.last_user_use_lib_code));

					initList();
					startInitThread();


				}else {
					// A position past the end of the list leaves the current selection unchanged
					// and only resets the button text.
					btnSelectLib.setText(libName);
				}

			}
		});

		// Marks that the menu is now built.
		isQuick = true;

	}

	/**
	 * 초기 세팅
	 */
	private Runnable initRunnable = new Runnable() {
	    // Sleeps 400 ms off the main thread, then hands control to initHandler; an interrupt only
	    // shortens the wait.
	    public void run(){
	        try{
	            Thread.sleep(400);
	        }catch (InterruptedException e) {
	        	LibropiaLog.show(e.getMessage());
	        }
	        initHandler.sendEmptyMessage(0);
	    }
	};

	/**
	 * Runs on the main thread. Depending on the stored library record, it either shows the native
	 * loan list and starts loading, or shows the library's info page in the WebView; with no
	 * stored code, nothing changes.
	 */
	private Handler initHandler = new Handler(){
		public void handleMessage(Message msg){

			String userLibcode = LibropiaUtil.getSharedData(mContext, mContext.getResources().getString(AppResources.string.last_user_use_lib_code));


			// A menu choice sets selectLibCode before it calls startInitThread, so only the null
			// case falls back to the stored code.
			if(selectLibCode == null) {
				selectLibCode = LibropiaUtil.getSharedData(mContext, mContext.getResources().getString(AppResources.string.last_user_use_lib_code));
			}

			if (userLibcode!=null&&userLibcode.trim().length()!=0) {
				LibInfoVO libInfoVO = managehelper.getLib(userLibcode);
				// For a united library, UnitedLibAsyncTask2 fetches the sub-libraries of
				// selectLibCode; for any other library, the selector is hidden.
				if (libInfoVO!=null&&libInfoVO.getYnUnited()!=null&&libInfoVO.getYnUnited().equalsIgnoreCase("Y")) {
					btnSelectLib.setVisibility(View.VISIBLE);
					new UnitedLibAsyncTask2().execute();
				}
				else {
					btnSelectLib.setVisibility(View.GONE);
				}
				textNoData.setVisibility(View.GONE);

				// The native list needs both the agree and the certify flags to equal "y" in any
				// case; otherwise the library's info URL opens in the WebView.
				if (libInfoVO!=null&&libInfoVO.getYnAgree()!=null&&libInfoVO.getYnAgree().equalsIgnoreCase("y")
						&&libInfoVO.getYnCertify()!=null&&libInfoVO.getYnCertify().equalsIgnoreCase("y")) {
					libName = libInfoVO.getLibName();

					webViewMain.setVisibility(View.GONE);
					lyaoutState.setVisibility(View.VISIBLE);
					// initList must come before startStateThread because setStateList appends to
					// listData.
					initList();
					startStateThread();
				}else {
					String targetURL = managehelper.getLibInfoUrl(userLibcode);

					webViewMain.setVisibility(View.VISIBLE);
					lyaoutState.setVisibility(View.GONE);

					// Info page settings: wide viewport, zoom, JavaScript and geolocation are on,
					// and password saving is off. The custom clients take over navigation and the
					// progress display.
					webViewMain.getSettings().setUseWideViewPort(true);
					webViewMain.getSettings().setLoadWithOverviewMode(true);
					webViewMain.setWebViewClient(new LibMainWebViewClient(getActivity()));
					webViewMain.setWebChromeClient(new LibMainWebChrome(getActivity(), layoutProgress));
					webViewMain.setVerticalScrollbarOverlay(true);
					webViewMain.getSettings().setJavaScriptEnabled(true);
					webViewMain.getSettings().setSupportZoom(true);
					webViewMain.getSettings().setBuiltInZoomControls(true);
					webViewMain.getSettings().setSavePassword(false);
					webViewMain.getSettings().setGeolocationEnabled(true);
					webViewMain.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

					webViewMain.loadUrl(targetURL);
				}
			}


		}
	};
	
	/**
	 * 초기 세팅을 위한 Thread 생성부분
	 */
	private void startInitThread(){
		// Each call creates a new thread; earlier init threads are not stopped, so every call
		// produces its own initHandler message.
		initThread = new Thread(initRunnable);
		initThread.start();
	}
	
	/**
	 * 대출목록 조회를 위한 Thread 생성부분
	 */
	private void startStateThread(){

		libropiaData = null;
		
		// Progress is shown only for the first load after initList; later calls, such as paging,
		// keep the list visible.
		if(isInit){
			layoutProgress.setVisibility(View.VISIBLE);
			isInit = false;
		}

		// Replacing stateThread marks this thread as the current load, so results from any earlier
		// thread are then ignored.
		stateThread = new Thread(runnable);
		stateThread.start();

	}
	
	
	/**
	 * 대출목록 조회 thread 처리 부분
	 */
	private Runnable runnable = new Runnable() {
		// Runs on a worker thread and returns at once if the fragment is detached. Otherwise it
		// builds the loan-list request from the last-used library, the user id and selectLibCode
		// as the filter, asking for up to 1000 rows from the first row, and fetches it.
		public void run() {

			if (!isAdded()) {
				return;
			}

			String recentlyUsedLibCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(),
					getResources().getString(AppResources.string.last_user_use_lib_code));
			/**
			 * 현재 선택중인 도서관 코드를 전송한다.
			 * */

			String userId = LibropiaUtil.getUserId(getActivity().getBaseContext(), true,true);
			StringBuffer buffer = new StringBuffer();
			buffer.append(getResources().getString(AppResources.string.url_libropia_web));
			buffer.append("serviceName=MB_02_01_01_SERVICE");
			buffer.append("&userId="+userId);
			buffer.append("&encryptFromId=Y");
			buffer.append("&libCode=" + recentlyUsedLibCode);
			buffer.append("&filterLibCode=" + selectLibCode);
			buffer.append("&currentCount=1");
			buffer.append("&pageCount=1000");
			buffer.append("&deviceType="+getResources().getString(AppResources.string.device_type));


			// The result is handed to the main thread, which stores it in libropiaData before
			// setStateList reads it.
			final Thread self = Thread.currentThread();
			// The network call blocks only this worker thread. The result is applied through
			// handler.post, so libropiaData and the views are changed on the main thread.
			final LibropiaDataVO result = LibData.getLoanStateList(buffer.toString());
			handler.post(new Runnable() {
				public void run() {
					// Only the latest load's result is shown; an earlier load's result is dropped.
					if (self != stateThread) {
						return;
					}
					libropiaData = result;
					setStateList();
				}
			});

		}
	};

	
	/**
	 * 대출목록 조회 UI 부분
	 */
	private Handler handler = new Handler() {
		// Refreshes the list from whatever libropiaData holds when a message arrives; the load
		// path posts runnables to this handler rather than sending messages.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			setStateList();

		}
	};


	
    /**
     * 대출목록정보 표시
     */
    private void setStateList() {



		// Progress is hidden before the isAdded check, so it is also cleared when the fragment has
		// been detached.
		layoutProgress.setVisibility(View.GONE);


		if (!isAdded()) {
			return;
		}

        // A failed or empty fetch hides the count; the list and the status messages are still
        // updated below.
        if (libropiaData == null || libropiaData.getContent() == null) {
            textCount.setText("");
            textCount.setVisibility(View.GONE);
        } else {

        	// Rows are appended to listData, which the adapter already shares, so a reload must be
        	// preceded by initList.
        	ArrayList<BookVO> arrayList = (ArrayList<BookVO>)libropiaData.getContent();
            for (int i=0; i<arrayList.size(); i++) {
                listData.add(arrayList.get(i));
            }

			if (libropiaData.getTotalCount() != null) {

				// totalCount is parsed from the server's string; a non-numeric value throws
				// NumberFormatException here.
				totalCount = Integer.parseInt(libropiaData.getTotalCount());
				if(displayType.equalsIgnoreCase("1")){
					textCount.setText("대출현황 " + totalCount + " 권이 검색 되었습니다.");
				}else{
					// For example, option "3" and option1 "" give the total followed by 3 books
					// and 0 appendices.
					loanCount = ((String) libropiaData.getOption()).equals("") ? "0" : (String) libropiaData.getOption();
					appendLoanCount = ((String) libropiaData.getOption1()).equals("") ? "0" : (String) libropiaData.getOption1();
					textCount.setText(totalCount + " 권(도서 " + loanCount + ", 부록 " + appendLoanCount + ")이 검색 되었습니다.");
				}

				textCount.setVisibility(View.VISIBLE);

				if(totalCount > 0) {
					// A server return-delay flag of "N" hides both extension buttons; any other
					// value shows them and attaches the shared listener.
					if (libropiaData.getIsReturnDelayLibUseYn().equals("N")) {
						btnDelay.setVisibility(View.GONE);
						btnAll.setVisibility(View.GONE);
					} else {
						btnAll.setVisibility(View.VISIBLE);
						btnDelay.setVisibility(View.VISIBLE);
						btnDelay.setOnClickListener(onClick);
						btnAll.setOnClickListener(onClick);
					}
				}else{
					btnDelay.setVisibility(View.GONE);
					btnAll.setVisibility(View.GONE);
				}

			}
		}
		
		layoutProgress.setVisibility(View.GONE);

		// The adapter and footer are created once per initList cycle; later results only refresh
		// the existing adapter.
		if (listAdapter == null) {
			listBook.addFooterView(footer);

			listAdapter = new ListArrayAdapter(getActivity().getBaseContext(), AppResources.layout.lib_list_loan_state_cell, listData);
			listBook.setAdapter(listAdapter);
		}

		// The footer stays only while fewer rows are loaded than the server total; with 25 in
		// total and 10 loaded, it remains.
		if (totalCount <= listData.size()) {

			listBook.removeFooterView(footer);
		}
		
		// Reopens paging for getView and ends the pull-to-refresh spinner.
		canDataLoad = true;
		swipeRefreshLayout.setRefreshing(false);

		// There are three outcomes. A network failure shows the communication message. A result
		// code other than "Y" shows the server's message, or a generic error, and hides the
		// buttons. Success shows the list, or a no-data message when the list is empty.
		if (libropiaData != null && libropiaData.isNextwrokSuccess()) {

			if (libropiaData.getResultCode() == null || !libropiaData.getResultCode().equals("Y")) {
				String message = "오류입니다.";
				if (libropiaData.getResultMsg() != null
						&& libropiaData.getResultMsg().length() != 0) {

					message = libropiaData.getResultMsg();
				}
		        btnDelay.setVisibility(View.GONE);
		        btnAll.setVisibility(View.GONE);
		        textNoData.setVisibility(View.VISIBLE);
		        textNoData.setText(message);
			}else{
				if (listData.size() == 0) {
					String noDataMsg = "대출현황 " + getResources().getString(AppResources.string.msg_no_data);
					if (libropiaData.getResultMsg() != null
							&& libropiaData.getResultMsg().length() != 0) {
						noDataMsg = libropiaData.getResultMsg();
					}
                    listBook.setVisibility(View.GONE);
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(noDataMsg);

				} else {
                    listBook.setVisibility(View.VISIBLE);
					textNoData.setVisibility(View.GONE);
				}
				
				swipeRefreshLayout.setRefreshing(false);
				
				listAdapter.notifyDataSetChanged();
			}
			
		} else {
		    textNoData.setVisibility(View.VISIBLE);
		    textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
		}
    }


	/**
	 * 개별 도서 정보 표시 및 도서 관련 처리 부분
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO> {

		/**
		 * Same list object as listData, so changes made through either name are seen by both.
		 */
		private ArrayList<BookVO> items;
		private int rsrc;
		public ListArrayAdapter(Context context, int rsrc, ArrayList<BookVO> items) {
		    super(context, rsrc, items);
		    this.items = items;
		    this.rsrc = rsrc;
		}
		
		/**
		 * Reuses row views through MenuListViewHolder and fills each text with "" when its value
		 * is null, so recycled rows show no stale text. Each row shows either the extension
		 * checkbox or a reason text. Drawing the last loaded row can also start the next load.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			final MenuListViewHolder viewHolder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(rsrc, parent, false);
				
				viewHolder = new MenuListViewHolder();
				viewHolder.imageBook = (ImageView)convertView.findViewById(AppResources.id.imageBook);
				viewHolder.textTitle = (TextView)convertView.findViewById(AppResources.id.textTitle);
				viewHolder.textAuthor = (TextView)convertView.findViewById(AppResources.id.textAuthor);
				viewHolder.textPublisher = (TextView)convertView.findViewById(AppResources.id.textPublisher);
				viewHolder.textPageCount = (TextView)convertView.findViewById(AppResources.id.textPageCount);
				viewHolder.textBookState = (TextView)convertView.findViewById(AppResources.id.textBookState);
				viewHolder.textLoanUser= (TextView)convertView.findViewById(AppResources.id.textLoanUser);
				viewHolder.textLoanDate = (TextView)convertView.findViewById(AppResources.id.textLoanDate);
				viewHolder.textRemainDate = (TextView)convertView.findViewById(AppResources.id.textRemainDate);
				viewHolder.textLibName = (TextView)convertView.findViewById(AppResources.id.textLibName);
		        viewHolder.btnDelay_single = (Button)convertView.findViewById(AppResources.id.btnDelay_single);
		        viewHolder.textDelay = (TextView)convertView.findViewById(AppResources.id.textDelay);
				viewHolder.btnDelayCheck = (CheckBox)convertView.findViewById(AppResources.id.btn_delay_check);
			
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MenuListViewHolder) convertView.getTag();
			}
			
			if (items.size() > position) {
				BookVO bookVO = items.get(position);
			    if (bookVO != null) {

			        if (bookVO.getImageUrl() != null && bookVO.getImageUrl().length() != 0) {
			            ImageLoader.loadImage(bookVO.getImageUrl(), viewHolder.imageBook);
			        } else {
			        	viewHolder.imageBook.setImageResource(AppResources.drawable.ebook_book_noimages);
			        }
			        
			        if (bookVO.getTitle() != null) {
			        	viewHolder.textTitle.setText(bookVO.getTitle());
			        } else {
			        	viewHolder.textTitle.setText("");
			        }
			        
			        if (bookVO.getAuthor() != null) {
			        	viewHolder.textAuthor.setText(bookVO.getAuthor());
			        } else {
			        	viewHolder.textAuthor.setText("");
			        }
			        
			        if (bookVO.getPublisher() != null) {
			        	viewHolder.textPublisher.setText(bookVO.getPublisher());
			        } else {
			        	viewHolder.textPublisher.setText("");
			        }
			        
			        if (bookVO.getPageCount() != null) {
			        	viewHolder.textPageCount.setText(bookVO.getPageCount());
			        } else {
			        	viewHolder.textPageCount.setText("");
			        }

				    if (bookVO.getWorkingStatus() != null) {
				        viewHolder.textBookState.setText(bookVO.getWorkingStatus());
				    } else {
				    	viewHolder.textBookState.setText("");
				    }

				    if (bookVO.getLoanUser() != null) {
				    	viewHolder.textLoanUser.setText(bookVO.getLoanUser());
				    } else {
				    	viewHolder.textLoanUser.setText("");
				    }

				    if (bookVO.getLoanDate() != null) {
				    	viewHolder.textLoanDate.setText(bookVO.getLoanDate());
				    } else {
				    	viewHolder.textLoanDate.setText("");
				    }

				    if (bookVO.getReturnDate() != null) {
				        viewHolder.textRemainDate.setText(bookVO.getReturnDate());
				    } else {
				    	viewHolder.textRemainDate.setText("");
				    }

					if (bookVO.getLibName() != null) {
						// Library name and shelf location are joined with a single space.
						String libNameOfLocation = bookVO.getLibName() + " " + bookVO.getBookLocation();
						viewHolder.textLibName.setText(libNameOfLocation);
					}else {
						viewHolder.textLibName.setText("");
					}

					// A canDelay of "y" in any case shows the checkbox. The click listener is
					// replaced on every bind because rows are recycled, and it writes through
					// position, so the checked state lives in listData rather than in the view.
					if (bookVO.getCanDelay() != null && bookVO.getCanDelay().equalsIgnoreCase("y")) {

						viewHolder.textDelay.setVisibility(View.GONE);
						viewHolder.btnDelayCheck.setVisibility(View.VISIBLE);
						viewHolder.btnDelayCheck.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(view.isPressed()){
									if (viewHolder.btnDelayCheck.isChecked()) {
										view.setSelected(true);
										listData.get(position).setDelayCheck("true");
									} else {
										view.setSelected(false);
										listData.get(position).setDelayCheck("false");
									}
								}
							}
						});




						if(viewHolder.btnDelayCheck.getTag() == null) {
							viewHolder.btnDelayCheck.setTag(position);
						}
						// 연기 선택 상태 반영
						if (Boolean.parseBoolean(listData.get(position).getDelayCheck())) {
							viewHolder.btnDelayCheck.setChecked(true);
						}else{
							viewHolder.btnDelayCheck.setChecked(false);
						}

					} else {

						// The working status compared here, together with a non-null canDelay,
						// shows an empty reason; every other non-extendable case shows the fixed
						// refusal text.
						if(bookVO.getCanDelay() != null && bookVO.getWorkingStatus() != null
								&& bookVO.getWorkingStatus().equalsIgnoreCase("기타상태")){
							viewHolder.textDelay.setText("");
						}else {
							viewHolder.textDelay.setText("반납 연기 불가");
						}
						viewHolder.textDelay.setVisibility(View.VISIBLE);
						viewHolder.btnDelayCheck.setVisibility(View.GONE);
						viewHolder.btnDelayCheck.setOnClickListener(null);
					}



			    }
			}

			int lastPosition = listData.size();
			
			// 리스트 마지막 처리(페이징처리)
			if ((10 <= lastPosition) && (totalCount > lastPosition) && (position == lastPosition - 1) && canDataLoad) {
				page = page + 1;
				startStateThread();
			}
			
			return convertView;  
		}
		
		/**
		 * Caches the row's views so findViewById runs only when a row is first inflated.
		 */
		public class MenuListViewHolder {
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textPublisher;
			public TextView textPageCount;
		    public TextView textBookState;
		    public TextView textLoanUser;
		    public TextView textLoanDate;
		    public TextView textRemainDate;
		    public TextView textLibName;
			public Button btnDelay_single;
			public TextView textDelay;
		    public CheckBox btnDelayCheck;
		}
	}
	
    /**
     * UNITED 도서관 및 해당 설정을 위한 작업 Task
     */
	private class UnitedLibAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// Runs in the background. It requests the sub-libraries of libCode, logs the request
			// address and returns the parsed result.
			StringBuffer buffer = new StringBuffer();
			buffer.append(getResources().getString(AppResources.string.url_libropia_web));
			buffer.append("serviceName=MB_01_01_08_SERVICE");
			buffer.append("&libCode=" + libCode);
			buffer.append("&deviceType="+getResources().getString(AppResources.string.device_type));
			LibropiaDataVO unitedLib = LibData.getUnitedSubLib(buffer.toString());
			Log.e("********1",buffer.toString());
			return unitedLib;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (isCancelled()) {
				return;
			}

			// A result with content fills the library menu, and setLibsBtn turns an empty list
			// into a plain label; a result without content hides the count layout.
			if (result!=null&&result.getContent()!=null) {
				Log.e("********","libropiaData == null *****");

				ArrayList<LibInfoVO> libInfoVOS = (ArrayList<LibInfoVO>) result.getContent();

               setLibsBtn(libInfoVOS);


			} else {
				Log.e("********1","libropiaData != null *****");
				layoutCount.setVisibility(View.GONE);


            }
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks paging while the sub-library request runs; the next setStateList sets it back
			// to true.
			canDataLoad = false;

			// Shows progress if this is the first task of the cycle and consumes isInit, so
			// startStateThread will not show it again.
			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 *연기 AsyncTask 처리
	 */
	private class DelayAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute; cancelling the dialog cancels
		 * the task.
		 */
		private ProgressDialog progressDialog = null;


		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// Arguments arrive in the order first, keys from showMsgDialog. An empty first
			// argument means a multi-book request built from libCode and the comma-joined keys;
			// otherwise the first argument is sent as the full request address.
			if(TextUtils.isEmpty(params[0])) {
				StringBuffer buffer = new StringBuffer()
						.append(getResources().getString(AppResources.string.url_libropia_web))
						.append("serviceName=" + "MB_02_04_02_SERVICE")
						.append("&userId=" + LibropiaUtil.getUserId(getContext(), true,false))
						.append("&libCode=" + libCode);

				String loanKey = params[1];
				// Drops the trailing comma, so "A,B," becomes "A,B"; the caller only starts this
				// branch with a non-empty key string.
				loanKey = loanKey.substring(0,loanKey.length()-1);
				buffer.append("&loanKey=" + loanKey)
						.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

				// 선택 도서 연기 처리
				return LibropiaData.getSimpleJsonResult(buffer.toString());
			}else
				// 단일 도서 연기 처리
				return LibropiaData.getSimpleJsonResult(params[0]);
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
		    
			// Dismissal can fail if the window is already gone; those exceptions are only logged.
			if (progressDialog != null && progressDialog.isShowing()) {
				if (!isCancelled()) {
					try {
						progressDialog.dismiss();
					} catch (WindowManager.BadTokenException e) {
						LibropiaLog.show(e.getMessage());
					} catch (IllegalArgumentException e) {
						LibropiaLog.show(e.getMessage());
					}
				}
			}
			
			// A cancelled task shows no message and does not reload.
			if (isCancelled()) {
				return;
			}
			
			if (result != null && result.isNextwrokSuccess()) {

				if (result.getResultCode() == null || !result.getResultCode().equals("Y")) {
					String message = "오류입니다.";
					if (result.getResultMsg() != null
							&& result.getResultMsg().length() != 0) {
						message = result.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(getActivity(), "알림", message, "확인");
				} else {
					LibropiaUtil.showMsgWindow(getActivity(), "알림", "반납 연기 되었습니다.", "확인");
				}
				
				// 데이터 갱신
				initList();
				// Any server answer, success or error, is followed by a full reload, so the list
				// matches the server again and every delayCheck mark is cleared with the old rows.
				startStateThread();
			} else {
				LibropiaUtil.showMsgWindow(getActivity(), "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("반납연기 중입니다.");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) may interrupt the background request, and the framework then
					// runs onCancelled instead of onPostExecute.
					cancel(true);
				}
			});

			// show can throw if the activity window is no longer valid; the exception is logged
			// and the task still proceeds.
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
	}

	/**
	 * Asks for confirmation and only then starts DelayAsyncTask with loanKey and recservKeys. In
	 * both calls from the click listener, exactly one of the two is non-null.
	 */
	private void showMsgDialog(final String loanKey, final String recservKeys) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("알림");

			builder.setMessage("반납 연기를 하시겠습니까?");

			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new DelayAsyncTask().execute(loanKey, recservKeys);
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
			// A window-token failure is logged, and no dialog appears.
			LibropiaLog.show(e.getMessage());
		}
	}
	


	/**
	 * Works like UnitedLibAsyncTask but queries the sub-libraries of selectLibCode, and it
	 * rebuilds the menu only when the list is non-empty, so an empty answer keeps any existing
	 * menu.
	 */
	private class UnitedLibAsyncTask2 extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(getResources().getString(AppResources.string.url_libropia_web));
			buffer.append("serviceName=MB_01_01_08_SERVICE");
			buffer.append("&libCode=" + selectLibCode);
			buffer.append("&deviceType="+getResources().getString(AppResources.string.device_type));


			LibropiaDataVO unitedLib = LibData.getUnitedSubLib(buffer.toString());
			Log.e("********1",buffer.toString());
			return unitedLib;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (isCancelled()) {
				return;
			}

			if (result!=null&&result.getContent()!=null) {
				Log.e("********","libropiaData == null *****");

				ArrayList<LibInfoVO> libInfoVOS = (ArrayList<LibInfoVO>) result.getContent();
				if (!libInfoVOS.isEmpty())
					setLibsBtn(libInfoVOS);


			} else {
				Log.e("********1","libropiaData != null *****");
				layoutCount.setVisibility(View.GONE);


			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks paging while the lookup runs, as in UnitedLibAsyncTask.
			canDataLoad = false;

			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
	}

	
}
