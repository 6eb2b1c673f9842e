/*
 * Shows the signed-in user's current loans for a library. It fetches them from a web service one
 * page at a time and appends each page to a single list that ListArrayAdapter renders. onCreate
 * reads the last-used library code and, for united members, starts UnitedLibAsyncTask to fill a
 * library picker; it then starts the first DataAsyncTask. Drawing the last row triggers the next
 * page. Picking a library, or finishing a loan-extension request, calls initList and then a new
 * DataAsyncTask, and dataRequestId lets a page from before the reset be dropped. Row checkboxes
 * store the extension choice on each BookVO, and the extend buttons confirm through showMsgDialog
 * before DelayAsyncTask sends the request.
 */
package eco.app.libropia.v2.lib.list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

/**
 * 도서관 > 대출현황 > 대출현황 상세
 */
public class LibListLoanStateActivity extends AppCompatActivity {

	/**
	 * Spinner that DelayAsyncTask creates in onPreExecute and dismisses in onPostExecute while the
	 * extension request runs.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Sent as pageCount on every page request; the adapter also needs at least this many loaded
	 * rows before it asks for another page.
	 */
	private final int ITEMS_PER_PAGE = 10;
	private LinearLayout layoutProgress = null;
	/**
	 * The same list object is handed to ListArrayAdapter, so rows appended here show up after
	 * notifyDataSetChanged. Each item also carries the row's extension checkbox state.
	 */
	private ArrayList<BookVO> listData = new ArrayList<BookVO>();
	/**
	 * Null means the next finished page request must attach the footer and build a new adapter;
	 * initList sets it back to null.
	 */
	public ArrayAdapter<BookVO> listAdapter = null;
	private ArrayList<String> loanKeyList = new ArrayList<String>();

	private ListView listBook = null;
	private TextView textNoData = null;
	private TextView textCount = null;
	/**
	 * Loading row shown under the list while more pages remain; it is added when the adapter is
	 * created and removed once every row is loaded.
	 */
	private View footer = null;
	private Button btnDelay = null;
	private Button btnAll = null;
	private LinearLayout layoutCount = null;
	/**
	 * Library currently chosen in the picker; it is sent as filterLibCode and used by the
	 * extension request.
	 */
	private String libCode = null;
	/**
	 * Set only in onCreate from the stored code. The page request always sends it as libCode, and
	 * picker entry 0 restores libCode to it.
	 */
	private String oriLibCode = null;


	private Button btnSelectLib = null;

	/**
	 * Stays null until linked libraries arrive, so until then a tap on btnSelectLib shows nothing.
	 */
	private QuickAction quickAction = null;

	/**
	 * "1" shows one plain count; any other value shows the count split into books and appendices
	 * taken from the response's option and option1.
	 */
	private String displayType = null;
	/**
	 * Server total; compared with listData.size() to decide whether the footer stays and whether
	 * the last row triggers another page.
	 */
	private int totalCount = 0;
	private String loanCount = "0";
	private String appendLoanCount = "0";
	
	/**
	 * Page number sent as currentCount. It is incremented before each follow-up request and
	 * decremented again when a request fails at the network level.
	 */
	private int page = 1;

	/**
	 * Checked against "N" in the page handler to hide both bulk extension buttons.
	 */
	private String isReturnDelayLibUseYn = "";
	/**
	 * True only until the first task's onPreExecute, so only the initial load after a reset covers
	 * the screen with layoutProgress.
	 */
	private boolean isInit = true;
	/**
	 * False while a task is running, so the adapter's last-row check cannot start overlapping page
	 * requests; the page handler sets it back to true.
	 */
	private boolean canDataLoad = true;
	/**
	 * False while DelayAsyncTask runs so every extension button ignores taps; onPostExecute and
	 * onCancelled set it back to true.
	 */
	private boolean canDelayClick = true;
	/**
	 * Generation counter that initList increments. Each DataAsyncTask copies it when constructed
	 * and discards its result if it has changed, so a page for the previous library never lands in
	 * the reset list.
	 */
	private int dataRequestId = 0;

	String libName = "";

	/**
	 * A blank code stores a fixed default code as the last-used library and looks that up instead.
	 * Reassigning libCode here changes only the parameter; the field keeps its value. A library
	 * that is missing or has no type yields "", so later equalsIgnoreCase calls never see null.
	 */
	private String getDisplayType(String libCode) {
		if(libCode == null || libCode.trim().length() == 0) {
			LibropiaUtil.setSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code), "000000");
			libCode = "000000";
		}
		LibManageListDBHelper db = new LibManageListDBHelper(getApplication());
		LibInfoVO info = db.getLib(libCode);
		displayType = (info == null || info.getDisplayType() == null) ? "" : info.getDisplayType();
		return displayType;
	}

	/**
	 * 리스트 아이템 초기화 (검색조건 변경, 자동리플레쉬시 호출)
	 */
	private void initList() {
		page = 1;
		isInit = true;
		// Incremented before clearing, so any page request still in flight is ignored when it
		// finishes.
		dataRequestId++;
		listData.clear();
		loanKeyList.clear();
		if(listBook != null) {
			// Removing the footer here, together with nulling the adapter below, makes the next
			// page handler add the footer and set a fresh adapter again.
			listBook.removeFooterView(footer);
		}
		if(listAdapter != null) {
			// Tells the old adapter its list is now empty before the reference is dropped, so the
			// screen does not keep stale rows.
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}

	/**
	 * onCreate 콜백 메소드
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_list_loan_state);

		// Draw behind the system bars and pad the root layout by their insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().setStatusBarColor(Color.WHITE);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});

		// May be null or blank; getDisplayType and the check below deal with that.
		libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
		
		if(getIntent().hasExtra("libName")) {
			libName = getIntent().getStringExtra("libName");
		}
		// Must run before any DataAsyncTask completes, because the page handler calls
		// displayType.equalsIgnoreCase.
		getDisplayType(libCode);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 스크린
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		listBook = (ListView)findViewById(R.id.listBook);
		textNoData = (TextView)findViewById(R.id.textNoData);
		textCount = (TextView)findViewById(R.id.textCount);
		// Inflated without a parent; DataAsyncTask attaches it to the list later.
		footer = inflater.inflate(R.layout.listfooter, null);
		btnDelay = (Button)findViewById(R.id.btnDelay);
		btnAll = (Button)findViewById(R.id.btnAll);
		layoutCount = (LinearLayout)findViewById(R.id.layoutCount);
		btnSelectLib = (Button)findViewById(R.id.btnSelectLib);

		// 이벤트 리스너 등록
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		// Registered even for libraries that are not united; the click does nothing while
		// quickAction is null.
		btnSelectLib.setOnClickListener(onClick);
		listBook.setOnItemClickListener(onItemClick);
		listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listBook.setDividerHeight(2);

		// 도서관명 세팅
		((TextView)findViewById(R.id.textTitle)).setText(libName);

		// UI 액션
		if(libCode != null && libCode.trim().length() != 0) {
			LibManageListDBHelper db = new LibManageListDBHelper(getBaseContext());

			LibInfoVO info = db.getLib(libCode);
			oriLibCode = libCode;
			// 통합회원인경우 연동도서관을 찾는다.

			if(info != null && info.getYnUnited() != null && info.getYnUnited().equalsIgnoreCase("Y")) {
				btnSelectLib.setVisibility(View.VISIBLE);
				// Its onPreExecute consumes isInit and shows layoutProgress, so the page task
				// started next does not show it again; the page task's completion hides it.
				new UnitedLibAsyncTask().execute();
			}
		}

		// First request; page is 1 and dataRequestId is 0 at this point.
		new DataAsyncTask().execute();
	}

	/**
	 * Fetches the libraries linked to the current one and passes them to setLibsBtn to build the
	 * picker.
	 */
	private class UnitedLibAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			StringBuffer url = new StringBuffer();
			url.append(getResources().getString(R.string.url_libropia_web));
			url.append("serviceName=MB_01_01_08_SERVICE");
			url.append("&libCode=" + libCode);
			url.append("&deviceType=" + getResources().getString(R.string.device_type));
			// The response content is cast to a list of LibInfoVO in onPostExecute.
			LibropiaDataVO libropiaData = LibData.getUnitedSubLib(url.toString());
			Log.e("********1", url.toString());
			return libropiaData;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if(isCancelled()) {
				return;
			}
			// With no content, the picker is left without entries and the count row is hidden.
			if(libropiaData != null && libropiaData.getContent() != null) {
				Log.e("********", "libropiaData == null *****");
				@SuppressWarnings("unchecked")
				ArrayList<LibInfoVO> list = (ArrayList<LibInfoVO>)libropiaData.getContent();
				setLibsBtn(list);
			} else {
				Log.e("********1", "libropiaData != null *****");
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
			// Not reset by this task; the page task's onPostExecute sets loading back on.
			canDataLoad = false;
			if(isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Picker entry 0 is the user's own library; entry n maps to list index n-1. For a null or
	 * empty list the button only shows libName and its listener is removed, so tapping it does
	 * nothing.
	 */
	private void setLibsBtn(final ArrayList<LibInfoVO> list) {

		if(list == null || list.size() == 0) {
			btnSelectLib.setText(libName);
			btnSelectLib.setOnClickListener(null);
			return;
		}

		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);
		if(quickAction != null) {
			ActionItem ai = new ActionItem();
			ai.setTitle(libName);
			btnSelectLib.setText(libName);
			quickAction.addActionItem(ai);
			for(int i = 0; i < list.size(); i++) {
				ai = new ActionItem();
				ai.setTitle(list.get(i).getLibName());
				quickAction.addActionItem(ai);
			}
		}
		// Both branches reset the list and load page 1. For example, with two linked libraries,
		// pos 2 selects list.get(1), while a pos past the list is ignored.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				if (pos == 0) {
					quickAction.dismiss();
					btnSelectLib.setText(libName);
					libCode = oriLibCode;
					initList();
					new DataAsyncTask().execute();
				} else if (list.size() > (pos - 1)) {
					btnSelectLib.setText(list.get((pos - 1)).getLibName());
					quickAction.dismiss();
					libCode = list.get((pos - 1)).getLibCode();
					initList();
					new DataAsyncTask().execute();
				}
			}
		});

		btnSelectLib.setText(libName);
	}

	/**
	 * Loads one page of loans for the current filter, appends it to listData, and updates the
	 * count, buttons, footer and empty-state text.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Field initialisers run in the constructor, so this captures the generation at the moment
		 * of new DataAsyncTask().
		 */
		private final int requestId = dataRequestId;

		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			StringBuffer url = new StringBuffer();
			url.append(getResources().getString(R.string.url_libropia_web));
			url.append("serviceName=MB_02_01_01_SERVICE");
			
			url.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			url.append("&encryptFromId=Y");

			// The starting library is always the request's libCode, while the picker choice goes
			// in as filterLibCode.
			url.append("&libCode=" + oriLibCode);
			url.append("&filterLibCode=" + libCode);
			
			url.append("&currentCount=" + page);

			url.append("&pageCount=" + ITEMS_PER_PAGE);
			url.append("&deviceType=" + getResources().getString(R.string.device_type));

			LibropiaDataVO libropiaData = LibData.getLoanStateList(url.toString());
			Log.e("******** MB_02_01_01_SERVICE =", url.toString());
			return libropiaData;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// A reset since this task was created makes the result stale, so it is dropped without
			// touching the list.
			if(isCancelled() || requestId != dataRequestId) {
				return;
			}
			Log.e("******** MB_02_01_01_SERVICE libropiaData =", String.valueOf(libropiaData));
			if(libropiaData != null && libropiaData.getContent() != null) {
				@SuppressWarnings("unchecked")
				ArrayList<BookVO> list = (ArrayList<BookVO>)libropiaData.getContent();
				// Appends rather than replaces, so pages accumulate in listData.
				for(int i = 0; i < list.size(); i++) {
					listData.add(list.get(i));
				}
				if(libropiaData.getTotalCount() != null) {
					totalCount = Integer.parseInt(libropiaData.getTotalCount());
					if(isReturnDelayLibUseYn.equalsIgnoreCase("N")) {
						btnDelay.setVisibility(View.GONE);
						btnAll.setVisibility(View.GONE);
					}
					if (displayType.equalsIgnoreCase("1")) {
						textCount.setText("대출현황 " + totalCount + " 권이 검색 되었습니다.");
					} else {
						// Empty option values count as "0". For example, total 5 with option ""
						// and option1 "2" shows 5 books with 0 books and 2 appendices.
						loanCount = (((String)libropiaData.getOption()).equals("")) ? "0" : (String)libropiaData.getOption();
						appendLoanCount = (!((String)libropiaData.getOption1()).equals("")) ? (String)libropiaData.getOption1() : "0";
						textCount.setText(totalCount + " 권(도서 " + loanCount + ", 부록 " + appendLoanCount +")이 검색 되었습니다.");
					}

					textCount.setVisibility(View.VISIBLE);

					// The bulk buttons appear and get their listeners only when loans exist and
					// the response's flag is not "N".
					if(totalCount > 0) {
						if (libropiaData.getIsReturnDelayLibUseYn().equals("N")) {
							btnDelay.setVisibility(View.GONE);
							btnAll.setVisibility(View.GONE);
						} else {

							btnAll.setVisibility(View.VISIBLE);
							btnDelay.setVisibility(View.VISIBLE);

							btnDelay.setOnClickListener(onClick);
							btnAll.setOnClickListener(onClick);
						}
					} else {
						btnDelay.setVisibility(View.GONE);
						btnAll.setVisibility(View.GONE);
					}
				}
			} else {
				textCount.setText("");
				textCount.setVisibility(View.GONE);
			}
			layoutProgress.setVisibility(View.GONE);
			if(listAdapter == null) {
				// The footer is added before setAdapter because older Android versions accept a
				// footer only before the adapter is set.
				listBook.addFooterView(footer);
				listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_list_loan_state_cell, listData);
				listBook.setAdapter(listAdapter);
			}
			// For example, total 23 after three pages holding 23 rows removes the footer. A total
			// of 0 also removes it.
			if(totalCount <= listData.size()) {
				listBook.removeFooterView(footer);
			}
			canDataLoad = true;
			if(libropiaData != null && libropiaData.isNextwrokSuccess()) {
				// A result code of "Y" means the server handled the request; any other code shows
				// the server's message, or a fallback, in place of the list.
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					Log.e("******** MB_02_01_01_SERVICE listData.size() =", String.valueOf(listData.size()));
					// An empty but successful result shows the server's message or the default
					// no-data text instead of the list.
					if(listData.size() == 0) {
						String msg = libropiaData.getResultMsg();
						if(msg == null || msg.length() == 0) {
							msg = getResources().getString(R.string.msg_no_data);
						}
						listBook.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					} else {
						listBook.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}
					listAdapter.notifyDataSetChanged();
				} else {
					String msg = libropiaData.getResultMsg();
					if(msg == null || msg.length() == 0) {
						msg = "오류입니다.";
					}
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(msg);
					btnDelay.setVisibility(View.GONE);
					btnAll.setVisibility(View.GONE);
					listBook.setVisibility(View.GONE);

				}
			} else {
				// The failed page is requested again on the next scroll to the last row.
				if(page > 1) {
					// Page 1 is never decremented, so a failed first load is requested again as
					// page 1.
					page--;
				}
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
			canDataLoad = false;
			if(isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Handles close, the picker, the per-row extend button and the two bulk extension buttons,
	 * dispatching on the clicked view's id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btnClose) {
				LibListLoanStateActivity.this.finish();
			} else if(id == R.id.btnSelectLib) {
				if(quickAction != null) {
					quickAction.show(v);
				}
			} else if(id == R.id.btnDelay_single) {
				if(!canDelayClick) {
					return;
				}

				if (v.getTag() == null) {
					LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", "반납 연기를 할 수 없습니다.", "확인");
				} else {
					// The tag string is passed on as the single-loan argument, which
					// DelayAsyncTask requests as-is.
					String webLoaninfo = (String) v.getTag();

					if (webLoaninfo != null && webLoaninfo.trim().length() != 0) {
						showMsgDialog(webLoaninfo, "");
					} else {
						LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", "반납연기할 도서가 선택 되지 않았습니다.", "확인");
					}
				}

			} else if(id == R.id.btnDelay) {
				if(!canDelayClick) {
					return;
				}
				// Builds a comma-terminated key list from the checked rows; for example, keys A
				// and C checked give "A,C,". DelayAsyncTask removes the final comma.
				String loanKey = "";
				int size = listData.size();
				for(int i = 0; i < size; i++) {
					if(listData.get(i).getDelayCheck().equalsIgnoreCase("true")) {
						loanKey += listData.get(i).getLoanKey() + ",";
					}
				}
				if(TextUtils.isEmpty(loanKey)) {
					LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", "반납연기할 도서가 선택 되지 않았습니다.", "확인");
					return;
				}
				// A null single argument makes DelayAsyncTask build the multi-loan service URL
				// from loanKey.
				showMsgDialog(null, loanKey);

			} else if(id == R.id.btnAll) {
				if(!canDelayClick) {
					return;
				}
				// Select-all runs only when every row is loaded; otherwise the dialog offers to
				// scroll to the bottom, where drawing the last row fetches the next page.
				if(listData.size() < totalCount) {
					final AlertDialog.Builder msg = new AlertDialog.Builder(LibListLoanStateActivity.this);
					msg.setTitle("알림");
					msg.setMessage("책 리스트가 더 존재합니다.\n확인을 누르면 맨 밑으로 내려갑니다.");
					msg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							listBook.smoothScrollToPosition(listData.size());
						}
					});
					msg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					msg.setCancelable(false);
					AlertDialog dialog = msg.create();
					dialog.show();
					return;
				} else {
					// Only marks rows whose canDelay is "Y" and refreshes the checkboxes; the
					// request is sent only when btnDelay is pressed.
					for(int i = 0; i < listData.size(); i++) {
						if("Y".equalsIgnoreCase(listData.get(i).getCanDelay())) {
							listData.get(i).setDelayCheck("true");
						}
					}
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Repeats the onClick branches, dispatching on the id of the row view that was tapped.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
			int viewId = v.getId();
			if(viewId == R.id.btnClose) {
				LibListLoanStateActivity.this.finish();
			} else if(viewId == R.id.btnSelectLib) {
				if(quickAction != null) {
					quickAction.show(v);
				}
			} else if(viewId == R.id.btnDelay_single) {
				if(!canDelayClick) {
					return;
				}

				if (v.getTag() == null) {
					LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", "반납 연기를 할 수 없습니다.", "확인");
				} else {
					String webLoaninfo = (String) v.getTag();

					if (webLoaninfo != null && webLoaninfo.trim().length() != 0) {
						showMsgDialog(webLoaninfo, "");
					} else {
						LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", "반납연기할 도서가 선택 되지 않았습니다.", "확인");
					}

				}
			} else if(viewId == R.id.btnDelay) {
				if(!canDelayClick) {
					return;
				}
				String loanKey = "";
				int size = listData.size();
				for(int i = 0; i < size; i++) {
					if(listData.get(i).getDelayCheck().equalsIgnoreCase("true")) {
						loanKey += listData.get(i).getLoanKey() + ",";
					}
				}
				if(TextUtils.isEmpty(loanKey)) {
					LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", "반납연기할 도서가 선택 되지 않았습니다.", "확인");
					return;
				}
				showMsgDialog(null, loanKey);

			} else if(viewId == R.id.btnAll) {
				if(!canDelayClick) {
					return;
				}
				if(listData.size() < totalCount) {
					final AlertDialog.Builder msg = new AlertDialog.Builder(LibListLoanStateActivity.this);
					msg.setTitle("알림");
					msg.setMessage("책 리스트가 더 존재합니다.\n확인을 누르면 맨 밑으로 내려갑니다.");
					msg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							listBook.smoothScrollToPosition(listData.size());
						}
					});
					msg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					msg.setCancelable(false);
					AlertDialog dialog = msg.create();
					dialog.show();
					return;
				} else {
					for(int i = 0; i < listData.size(); i++) {
						if("Y".equalsIgnoreCase(listData.get(i).getCanDelay())) {
							listData.get(i).setDelayCheck("true");
						}
					}
					listAdapter.notifyDataSetChanged();
				}
			}
		}

	};

	/**
	 * 리스트 데이터를 그리기 위한 어댑터 클래스
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO>{
		/**
		 * The same list as listData, passed in when the adapter is created.
		 */
		private ArrayList<BookVO> items;
		private int rsrc;
		private boolean isSelectAll = false;

		public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<BookVO> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			rsrc = textViewResourceId;
		}

		public void selectAll() {
			isSelectAll = true;
			this.notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MenuListViewHolder viewHolder = null;
			// A new row view is inflated and its children cached in a holder; recycled views reuse
			// the holder stored in their tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rsrc, parent, false);

				viewHolder = new MenuListViewHolder();
				viewHolder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
				viewHolder.textTitle = (TextView)v.findViewById(R.id.textTitle);
				viewHolder.textAuthor = (TextView)v.findViewById(R.id.textAuthor);
				viewHolder.textPublisher = (TextView)v.findViewById(R.id.textPublisher);
				viewHolder.textRegNo = (TextView)v.findViewById(R.id.textRegNo);
				viewHolder.textPageCount = (TextView)v.findViewById(R.id.textPageCount);
				viewHolder.textBookState = (TextView)v.findViewById(R.id.textBookState);
				viewHolder.textLoanUser = (TextView)v.findViewById(R.id.textLoanUser);
				viewHolder.textLoanDate = (TextView)v.findViewById(R.id.textLoanDate);
				viewHolder.textRemainDate = (TextView)v.findViewById(R.id.textRemainDate);
				viewHolder.textLibName = (TextView)v.findViewById(R.id.textLibName);
				viewHolder.btnDelay_single = (Button)v.findViewById(R.id.btnDelay_single);
				viewHolder.textDelay = (TextView)v.findViewById(R.id.textDelay);
				viewHolder.btnDelayCheck = (CheckBox)v.findViewById(R.id.btn_delay_check);
				v.setTag(viewHolder);
			} else {
				viewHolder = (MenuListViewHolder)v.getTag();
			}

			// Guards against a position past the list, for example while the footer row is drawn.
			if(items.size() > position) {
				BookVO data = items.get(position);
				LibBookDetailVO bookDetail = new LibBookDetailVO();
				if(data != null) {
					if(data.getImageUrl() != null && data.getImageUrl().length() != 0) {
						ImageLoader.loadImage(data.getImageUrl(), viewHolder.imageBook);
					} else {
						viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}
					if(data.getTitle() != null) {
						viewHolder.textTitle.setText(data.getTitle());
					} else {
						viewHolder.textTitle.setText("");
					}
					if(data.getAuthor() != null) {
						viewHolder.textAuthor.setText(data.getAuthor());
					} else {
						viewHolder.textAuthor.setText("");
					}
					if(data.getPublisher() != null) {
						viewHolder.textPublisher.setText(data.getPublisher());
					} else {
						viewHolder.textPublisher.setText("");
					}
					if(data.getRegNo() != null) {
						viewHolder.textRegNo.setText("등록번호 : " + data.getRegNo());
						viewHolder.textRegNo.setVisibility(View.VISIBLE);
					} else {
						viewHolder.textRegNo.setVisibility(View.GONE);
					}
					if(data.getPageCount() != null) {
						viewHolder.textPageCount.setText(data.getPageCount());
					} else {
						viewHolder.textPageCount.setText("");
					}
					if(data.getWorkingStatus() != null) {
						viewHolder.textBookState.setText(data.getWorkingStatus());
					} else {
						viewHolder.textBookState.setText("");
					}
					if(data.getLoanUser() != null) {
						viewHolder.textLoanUser.setText("[대출자 : " + data.getLoanUser() + "]");
					} else {
						viewHolder.textLoanUser.setText("");
					}
					if(data.getLoanDate() != null) {
						viewHolder.textLoanDate.setText(data.getLoanDate());
					} else {
						viewHolder.textLoanDate.setText("");
					}
					if(data.getReturnDate() != null) {
						viewHolder.textRemainDate.setText(data.getReturnDate());
					} else {
						viewHolder.textRemainDate.setText("");
					}
					if(data.getLibName() != null) {
						// Location is appended after the library name with one space between them.
						String libName = data.getLibName() + " " + data.getBookLocation();
						viewHolder.textLibName.setText(libName);
					} else {
						viewHolder.textLibName.setText("");
					}
					// Rows that can be extended show a checkbox; every other row shows a text
					// label and has its checkbox listener removed.
					if(data.getCanDelay() != null && data.getCanDelay().equalsIgnoreCase("y")) {
						viewHolder.textDelay.setVisibility(View.GONE);
						viewHolder.btnDelayCheck.setVisibility(View.VISIBLE);


						final MenuListViewHolder viewHolder1 = viewHolder;
						// A new listener is set on every bind, capturing this position, so a
						// recycled checkbox writes to the row it currently shows. The flag stored
						// on the BookVO is what btnDelay and select-all read.
						viewHolder.btnDelayCheck.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if(v.isPressed())
								{
									if(viewHolder1.btnDelayCheck.isChecked())
									{
										v.setSelected(true);
										listData.get(position).setDelayCheck("true");
									}
									else
									{
										v.setSelected(false);
										listData.get(position).setDelayCheck("false");
									}
								}
							}
						});


						if(viewHolder.btnDelayCheck.getTag() == null) {
							viewHolder.btnDelayCheck.setTag(position);
						}

						// The checked state is restored from the model on every bind, because a
						// recycled view would otherwise keep the previous row's check. A null flag
						// parses as false.
						if(Boolean.parseBoolean(listData.get(position).getDelayCheck()))
						{
							viewHolder.btnDelayCheck.setChecked(true);
						}
						else
						{
							viewHolder.btnDelayCheck.setChecked(false);
						}
					} else {
						// Rows with the "기타상태" working status get an empty label; all others show
						// that extension is not allowed.
						if(data.getCanDelay() != null && data.getWorkingStatus() != null && data.getWorkingStatus().equalsIgnoreCase("기타상태"))
						{
							viewHolder.textDelay.setText("");
						}
						else {
							viewHolder.textDelay.setText("반납 연기 불가");
						}

						viewHolder.textDelay.setVisibility(View.VISIBLE);
						viewHolder.btnDelayCheck.setVisibility(View.GONE);
						// Clearing the listener stops a recycled checkbox from an extendable row
						// writing into this row's data.
						viewHolder.btnDelayCheck.setOnClickListener(null);
					}
				}
			}

			// 현재 페이지 다음 페이지가 있는경우 마지막 아이템에서 다음 페이지를 불러 오기 위한 액션
			int listSize = listData.size();
			// For example, with 10 rows loaded of 23 and no request running, drawing row index 9
			// requests page 2. A first page shorter than ITEMS_PER_PAGE never triggers another
			// request.
			if(ITEMS_PER_PAGE <= listSize && totalCount > listSize) {
				if(position == listSize - 1) {
					if(canDataLoad) {
						page++;
						new DataAsyncTask().execute();
					}
				}
			}
			return v;
		}

		/**
		 *
		 *	getView 리스트 뷰홀더
		 *	for문을 돌때 마다 불리는 모든 findViewById 제거
		 */
		public class MenuListViewHolder
		{
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textPublisher;
			public TextView textRegNo;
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
	 * Asks for confirmation and, on OK, starts DelayAsyncTask with the single and multi arguments
	 * in that order. A BadTokenException, raised when the activity window is no longer valid, is
	 * only logged.
	 */
	private void showMsgDialog(final String singleLoanKey, final String mulitiLoanKey) {
		try {
			AlertDialog.Builder msg = new AlertDialog.Builder(this);
			msg.setTitle("알림");
			msg.setMessage("반납 연기를 하시겠습니까?");
			msg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new DelayAsyncTask().execute(singleLoanKey, mulitiLoanKey);
				}
			});
			msg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			msg.create();
			msg.show();
		} catch(WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	/**
	 * Sends the loan-extension request, reports the outcome, and reloads the list from page 1
	 * whenever the server replied.
	 */
	private class DelayAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			LibropiaDataVO libropiaData = null;
			// A non-empty single argument is requested directly. Otherwise the multi list must end
			// with a comma; for example, "A,C," is sent as loanKey=A,C.
			if(!TextUtils.isEmpty(params[0])) {
				libropiaData = LibropiaData.getSimpleJsonResult(params[0]);
			} else {
				StringBuffer url = new StringBuffer();
				url.append(getResources().getString(R.string.url_libropia_web));
				url.append("serviceName=MB_02_04_02_SERVICE");
				url.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, false));
				url.append("&libCode=" + libCode);
				url.append("&loanKey=" + params[1].substring(0, params[1].length() - 1));
				url.append("&deviceType=" + getResources().getString(R.string.device_type));
				libropiaData = LibropiaData.getSimpleJsonResult(url.toString());
			}
			return libropiaData;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// The spinner is dismissed only when the task was not cancelled; a cancellation comes
			// from the dialog itself, which is already closing.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch(WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch(IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
			// Re-enables the extension buttons before the cancellation check, so taps work again
			// in either case.
			canDelayClick = true;
			if(isCancelled()) {
				return;
			}
			if(libropiaData != null && libropiaData.isNextwrokSuccess()) {
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", "반납 연기 되었습니다.", "확인");
				} else {
					String msg = libropiaData.getResultMsg();
					if(msg == null || msg.length() == 0) {
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", msg, "확인");
				}
				// The list reloads after both success and a server-reported failure so row states
				// are refreshed; after a network failure the list is left as it was.
				initList();
				new DataAsyncTask().execute();
			} else {
				LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			canDelayClick = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDelayClick = false;
			progressDialog = new ProgressDialog(LibListLoanStateActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("반납연기 중입니다.");
			// Backing out of the spinner cancels the task, so onCancelled runs instead of
			// onPostExecute and re-enables the buttons.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					DelayAsyncTask.this.cancel(true);
				}
			});
			try {
				progressDialog.show();
			} catch(WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch(IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

	}

}
