/*
 * Runs the main screen for the user's currently selected library. It shows a three-page ViewPager
 * of fragments and a sliding side list of registered libraries, where a library can be selected,
 * added or deleted. The selected code lives in shared data under last_user_use_lib_code;
 * selecting, removing or adding a library rewrites it, and refreshFragments then updates the
 * title, display type and each page. Network work runs in AsyncTasks that build service query URLs
 * in the background and update the list, dialogs and local DB helpers in onPostExecute.
 * canBtnClick is cleared while list loads, removals or statistics updates run, and restored when
 * they finish.
 */
package eco.app.libropia.v2.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.db.LibNoticeDBHelper;
import eco.app.libropia.v2.common.db.LibSearchKeywordDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.model.EbookDetailInfoVO;
import eco.app.libropia.v2.lib.add.LibCountryMapActivity;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.fragment.LibMainCardFragment;
import eco.app.libropia.v2.lib.fragment.LibMainFragment;
import eco.app.libropia.v2.lib.fragment.LibMainIconsFragment;
import eco.app.libropia.v2.lib.fragment.LibMainLoanStateFragment;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibNoticeVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.MyLibMainActivity;
import eco.app.libropia.v2.service.BeaconServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.obrinex.common.view.SlidingLayer;
import kr.co.obrinex.common.view.pager.TabLinePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared by the inner listeners and AsyncTasks; all of them except the
 * keyword Runnable touch these fields on the UI thread.
 */
public class LibMainActivity extends CommonActivity {

	/**
	 * Holds the thread started by startThread; onStop only clears this reference, so a running
	 * keyword fetch still finishes on its own.
	 */
	private Thread mythread = null;

	/**
	 * Spinner shown by LibRemoveAsyncTask; the statistics and notice tasks also dismiss it if it
	 * is still showing. SmartCertify, EBookLend and BookDetail tasks declare their own field of
	 * the same name, which hides this one inside them.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Backing list handed by reference to ListArrayAdapter; LibDataAsyncTask clears and refills
	 * this same instance so the adapter keeps seeing it. Row 0 is never offered for deletion by
	 * either the long-press or the edit-mode path.
	 */
	private ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();

	/**
	 * Created lazily on the first completed list load and reused afterwards; the edit toggle does
	 * nothing while it is still null.
	 */
	private ArrayAdapter<LibInfoVO> libListAdapter = null;
	private MyLibraryFragmentAdapter mAdapter = null;
	private ViewPager mPager = null;

	/**
	 * Inflates the page content view in onCreate.
	 */
	private LayoutInflater inflater = null;
	private Display display = null;

	private SlidingLayer mSlidingLayer = null;
	private View app = null;
	private View layoutMainCover = null;
	private ListView listLib = null;
	private TextView textTitle = null;

	/**
	 * Cached by getDisplayType and read directly when the page-2 fragment is built, so it must be
	 * refreshed before that read.
	 */
	private String displayType = null;
	/**
	 * Toggled by btnLibEdit; while true, getView shows a delete icon on every row except the
	 * first.
	 */
	private boolean isEditMode = false;
	/**
	 * Gate for add, delete and long-press actions; cleared while a list load, removal or
	 * statistics update runs and set again in their onPostExecute, onResume and the add-map
	 * result.
	 */
	private boolean canBtnClick = true;

	/**
	 * Local store of registered libraries, used to resolve a code to its name and display type;
	 * created in onCreate before any lookup.
	 */
	private LibManageListDBHelper manageListHelper = null;

	/**
	 * Start page: the intent extra pageNum wins, otherwise the stored last position, otherwise 1
	 * (the middle of the three pages).
	 */
	private int libMainPageNum = 1;

	/**
	 * Main-looper handler driving the notice poll started in onCreate; its callbacks are cleared
	 * in onDestroy.
	 */
	private Handler handler = null;

	/**
	 * Only page selection matters here; scroll callbacks are left empty.
	 */
	private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {

			// Stores the page index as a decimal string, which onCreate parses back with
			// Integer.parseInt to reopen the same page next time.
			LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_lib_use_position), String.valueOf(arg0));
		}

	};

	/**
	 * Long press on a list row asks whether to delete that library.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			// Returns true even when ignored, so the long press is consumed and no item click
			// follows it.
			if(!canBtnClick)
				return true;

			// Skips row 0 and any index past the list end; only rows with a non-blank code reach
			// the dialog.
			if(libList.size() > arg2 && arg2 != 0) {

				LibInfoVO libInfo = libList.get(arg2);

				if(libInfo != null && libInfo.getLibCode() != null && libInfo.getLibCode().trim().length() != 0) {

					showDelMsg(libInfo);
				}
			}

			return true;
		}

	};

	/**
	 * Tapping a row makes that library current, but only when its code differs from the stored
	 * one.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if(libList.size() > position) {

				LibInfoVO libInfo = libList.get(position);

				if(libInfo != null && libInfo.getLibCode() != null && libInfo.getLibCode().trim().length() != 0) {

					// The layer closes for every valid row, even when the same library is tapped
					// again.
					mSlidingLayer.closeLayer(true);

					// 선택한 도서관과 현재 설정된 도서관이 다를때만 변경, 갱신
					if(!libInfo.getLibCode().equals(LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code)))) {

						// Both keys are written before the task starts because
						// StatisticsUpdateAsyncTask reads last_user_use_lib_code in its background
						// step.
						LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code), libInfo.getLibCode().trim());
						LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_select_user_use_lib_code), libInfo.getLibCode().trim());

						// Reports the newly used library and fetches its notice; it also clears
						// canBtnClick until it finishes.
						StatisticsUpdateAsyncTask asyncTask = new StatisticsUpdateAsyncTask();
						asyncTask.execute();

						// Updates title, display type and all three pages for the new code and
						// returns to page 1.
						refreshFragments();

					}

				}

			}

		}

	};

	/**
	 * One listener for several views, dispatched by id; getView also attaches it to each row's
	 * delete icon.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			if(arg0.getId() == R.id.btnSlide) {

				// The layer is bound in onCreate after this listener is attached, so a null check
				// guards early clicks.
				if(mSlidingLayer == null)
					return;

				if(!mSlidingLayer.isOpened()) {
					mSlidingLayer.openLayer(true);
				}

			} else if(arg0.getId() == R.id.layoutMainCover) {

				if(mSlidingLayer == null)
					return;

				// Tapping the cover closes an open layer; if the layer is already closed the cover
				// is simply hidden.
				if(mSlidingLayer.isOpened()) {

					mSlidingLayer.closeLayer(true);
				} else {

					layoutMainCover.setVisibility(View.GONE);
				}

			} else if(arg0.getId() == R.id.btnLibEdit) {

				if(libListAdapter == null)
					return;

				// Flipping the flag and notifying the adapter redraws every row, showing or hiding
				// the delete icons.
				isEditMode = !isEditMode;
				libListAdapter.notifyDataSetChanged();

			} else if(arg0.getId() == R.id.btnLibAdd) {

				if(!canBtnClick)
					return;

				// Cleared before launching so a second tap cannot open another map;
				// onActivityResult for LIB_ADD_MAP_ACTIVITY and onResume set it back.
				canBtnClick = false;

				Intent intent = new Intent(LibMainActivity.this, LibCountryMapActivity.class);
				startActivityForResult(intent, GlobalVariable.LIB_ADD_MAP_ACTIVITY);

			} else if(arg0.getId() == R.id.imageDelete) {

				if(arg0.getTag() == null)
					return;

				// The tag is the row position set in getView, checked again against the current
				// list size below.
				int position = (Integer)arg0.getTag();

				if(libList.size() >  position) {

					LibInfoVO libInfo = libList.get(position);

					if(libInfo != null && libInfo.getLibCode() != null && libInfo.getLibCode().trim().length() != 0) {

						showDelMsg(libInfo);
					}
				}

			}

		}

	};

	/**
	 * Runs on the plain thread from startThread, never touching views; it fetches up to 50 entries
	 * from MB_01_05_01_SERVICE through LibData.getSearchKeyword and hands the list to
	 * LibSearchKeywordDBHelper.insertKeyword.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {

			LibropiaDataVO returnData = null;

			StringBuffer pSb = new StringBuffer();

			pSb.append(getResources().getString(R.string.url_libropia_web));
			pSb.append("serviceName=MB_01_05_01_SERVICE");
			// getUserId with both flags true is paired with encryptFromId=Y in every request that
			// sends userId this way.
			pSb.append("&userId=" + LibropiaUtil.getUserId(getBaseContext(), true, true));
			pSb.append("&encryptFromId=Y");
			pSb.append("&pageCount=50");
			pSb.append("&deviceType=" + getResources().getString(R.string.device_type));

			returnData = LibData.getSearchKeyword(pSb.toString());

			if(returnData != null && returnData.getContent() != null) {

				// Content is cast to a raw ArrayList as returned by getSearchKeyword; nothing is
				// stored when the result or its content is null.
				ArrayList keywordList = (ArrayList)returnData.getContent();

				if(keywordList != null) {

					LibSearchKeywordDBHelper keywordDBHelper = new LibSearchKeywordDBHelper(getBaseContext());
					keywordDBHelper.insertKeyword(keywordList);

				}

			}

		}
	};

	/**
	 * Resolves the stored code (writing the fallback 000000 if none is stored), looks it up in
	 * manageListHelper and caches its display type. Any exception, including a null lookup result,
	 * returns 001 and leaves the displayType field unchanged.
	 */
	private String getDisplayType() {

		LibInfoVO libInfoVO = null;

		try {

			// Example: nothing stored, so 000000 is written back; if getLib then returns null, the
			// resulting exception is caught and the method returns 001.
			String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));

			if(libCode == null || libCode.trim().length() == 0) {

				libCode = "000000";
				LibropiaUtil.setSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code), libCode);

			}

			libInfoVO = manageListHelper.getLib(libCode);

			displayType = libInfoVO.getDisplayType();

		} catch (Exception e) {
			return "001";

		}

		return displayType;
	}

	/**
	 * getLibName may also rewrite the stored code when it is no longer registered, so calling this
	 * can change the current library.
	 */
	private void setLibName() {

		textTitle.setText(getLibName());
		// A TextView marquee only scrolls while the view is selected, so the title is selected
		// after each update.
		textTitle.setSelected(true);

	}

	/**
	 * Confirms deletion of one library; the positive button runs LibRemoveAsyncTask with the
	 * trimmed code.
	 */
	private void showDelMsg(final LibInfoVO libInfo) {

		try {

			String msg = libInfo.getLibName() + " 을 삭제 하시겠습니까?";

			AlertDialog.Builder ad = new AlertDialog.Builder(LibMainActivity.this);
			ad.setTitle("알림");
			ad.setMessage(msg);
			ad.setPositiveButton("확인", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

					LibRemoveAsyncTask removeAsyncTask = new LibRemoveAsyncTask();
					removeAsyncTask.execute(libInfo.getLibCode().trim());
				}
			});
			ad.setNegativeButton("취소", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});

			// Not cancelable, so the dialog closes only through one of its two buttons.
			ad.setCancelable(false);
			ad.create();
			ad.show();

		} catch(WindowManager.BadTokenException e) {

			LibropiaLog.show(e.getMessage());
		}

	}

	/**
	 * Notice dialog; the positive button records libCode in LibNoticeDBHelper so isShowMsg
	 * suppresses it, while the negative button only closes and the notice may appear again.
	 */
	private void showNoticeAlert(final String libCode, String title, String msg) {

		try {

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(title);
			ad.setMessage(msg);
			ad.setPositiveButton("하루 동안 보지 않기", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					LibNoticeDBHelper noticeDBHepler = new LibNoticeDBHelper(getBaseContext());
					noticeDBHepler.insertLib(libCode);

				}
			});

			ad.setNegativeButton("닫기", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});

			ad.create();
			ad.show();

		} catch(WindowManager.BadTokenException e) {

			LibropiaLog.show(e.getMessage());
		}

	}

	/**
	 * Reads the current code when the notice arrives and shows it only if the notice DB allows it
	 * for that code.
	 */
	private void showNoticeMsg(String title, String msg) {

		String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

		LibNoticeDBHelper noticeDBHepler = new LibNoticeDBHelper(getBaseContext());

		if(noticeDBHepler.isShowMsg(libCode)) {

			showNoticeAlert(libCode, title, msg);

		}

	}

	/**
	 * Starts a new thread for each call; onCreate calls it once.
	 */
	private void startThread()  {

		mythread = new Thread(runnable);

		mythread.start();

	}

	/**
	 * Public entry that reloads the side list from outside this class.
	 */
	public void changeLibState() {

		LibDataAsyncTask libDataAsyncTask = new LibDataAsyncTask();
		libDataAsyncTask.execute();

	}

	/**
	 * Dispatches on request code; codes not matched fall through to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 17 on RESULT_OK: re-enable buttons, reload the list and refresh all pages.
		if(requestCode == 17) {

			if(resultCode == RESULT_OK) {

				canBtnClick = true;

				LibDataAsyncTask libDataAsyncTask = new LibDataAsyncTask();
				libDataAsyncTask.execute();

				refreshFragments();

			}

		} else if(requestCode == GlobalVariable.LIB_ADD_MAP_ACTIVITY) {

			// Runs for any result code, so returning from the map without adding still re-enables
			// buttons and reloads; if the list is still empty, LibDataAsyncTask opens the map
			// again.
			canBtnClick = true;

			LibDataAsyncTask libDataAsyncTask = new LibDataAsyncTask();
			libDataAsyncTask.execute();

		} else if(requestCode == 16) {

			if(resultCode == RESULT_OK) {

				// Request code 16: the scan result is read as a URL-like string whose query
				// supplies values for placeholders in the pageLink JSON.
				String re = data.getExtras().getString("SCAN_RESULT");

				String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

				// Nothing happens without a scan result and a stored library code.
				if(re == null || libCode == null || libCode.length() == 0) {
					return;
				}

				String pageLink = data.getExtras().getString("pageLink");

				if(pageLink != null) {

					JSONObject jObj = null;

					try {
						// A malformed pageLink leaves jObj null, so the link is silently skipped
						// after logging.
						jObj = new JSONObject(pageLink);
					} catch (JSONException e) {

						LibropiaLog.show(e.getMessage());
					}

					if(jObj != null && jObj.has("APP_LINK_TYPE") && jObj.has("PAGE_LINK_PATH")) {

						String linkType = null;
						String linkPath = null;
						String menuDesc = null;

						try {

							linkType = jObj.getString("APP_LINK_TYPE");
							linkPath = jObj.getString("PAGE_LINK_PATH");

							if(jObj.has("MENU_DESC")) {
								menuDesc = jObj.getString("MENU_DESC");
							} else {
								// Title used for the detail screen when the JSON has no MENU_DESC.
								menuDesc = "검색결과";
							}

						} catch (JSONException e) {

							LibropiaLog.show(e.getMessage());
						}

						// Both values stay null if reading them threw, which skips opening the
						// detail screen.
						if(linkType != null && linkPath != null) {

							// indexOf returns -1 when there is no question mark, giving 0, so the
							// whole string is treated as the query.
							int beginIndex = re.indexOf("?") + 1;

							String query = re.substring(beginIndex);

							// Example: a?product_key=A1&lib_code=7 gives query
							// product_key=A1&lib_code=7 and the map {product_key=A1, lib_code=7}.
							String[] param = query.split("&");

							HashMap<String, String> hMap = new HashMap<String, String>();

							for(int i = 0; i < param.length; i++) {

								String[] paramArry = param[i].split("=");

								// Pairs with no value are dropped; for a=b=c only b is kept
								// because the split yields three parts.
								if(paramArry.length > 1) {
									hMap.put(paramArry[0], paramArry[1]);
								}

							}

							// Scan-based placeholders are replaced only when the scan supplied the
							// key; otherwise the placeholder text stays in the URL.
							if(linkPath.contains("##product_key##") && hMap.get("product_key") != null) {

								linkPath = linkPath.replace("##product_key##", hMap.get("product_key"));

							}

							if(linkPath.contains("##lib_code##") && hMap.get("lib_code") != null) {

								linkPath = linkPath.replace("##lib_code##", hMap.get("lib_code"));

							}

							// The version, device id and portal id placeholders are always filled
							// from local values when present.
							if(linkPath.contains("##ebook_version##")) {

								String versionType = getResources().getString(R.string.version_ebook);

								linkPath = linkPath.replace("##ebook_version##", versionType);

							}

							if(linkPath.contains("##udid##")) {

								String deviceId = LibropiaUtil.getOriginDeviceId(getApplicationContext());

								linkPath = linkPath.replace("##udid##", deviceId);

							}

							if(linkPath.contains("##portal_id##")) {

								String userSsn = LibropiaUtil.getUserId(getApplicationContext(), true, false);

								linkPath = linkPath.replace("##portal_id##", userSsn);

							}

							// Opens the detail screen with the final URL and the menu title.
							Intent intent = new Intent(this, EBookDetailActivity.class);
							intent.putExtra("detailUrl", linkPath);
							intent.putExtra("libName", menuDesc);

							startActivity(intent);

						}

					}

				}

			}

		} else if(requestCode == GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY) {

			if(resultCode == RESULT_OK) {

				// Smart-certify barcode: strings shorter than 11 characters are rejected with a
				// message.
				String re = data.getExtras().getString("SCAN_RESULT");

				if (re == null || re.length() < 11) {

					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", "스마트인증 바코드 형식이 맞지 않습니다.", "확인");
					return;
				}

				// Longer strings are cut to their first 11 characters before being sent.
				re = re.substring(0, 11);


				SmartCertifyAsyncTask smartCertifyAsyncTask = new SmartCertifyAsyncTask();
				smartCertifyAsyncTask.execute(re);

			}

		} else if ( requestCode == GlobalVariable.HOMEPAGE_WEBVIEW_ACTIVITY ) {
			// When the web view reports isBookCube Y, this activity is replaced by
			// MyLibMainActivity on menu 3 as the main window, with animations suppressed on both
			// sides.
			if ( resultCode == RESULT_OK && data.hasExtra("isBookCube")  ) {
				String isBook = data.getStringExtra("isBookCube");
				if ( isBook != null  && isBook.trim().equals("Y") ) {
					Intent intent = new Intent().setClass(getApplication(), MyLibMainActivity.class);
					intent.putExtra("isMainWindow",true);
					intent.putExtra("menuNum",3);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					finish();
					overridePendingTransition(0,0);
				}
			}

		} else if ( requestCode == GlobalVariable.QR_CODE_EBOOK_ECOBOX) {
			if(resultCode == RESULT_OK ) {
				// QR scan for an e-book: placeholders in the scanned URL are filled before
				// fetching its detail.
				String scanData = data.getExtras().getString("SCAN_RESULT");
				if ( !TextUtils.isEmpty(scanData) ) {
					if ( !TextUtils.isEmpty(scanData) ) {
						final BookDetailAsyncTask bookTask = new BookDetailAsyncTask();
						scanData = scanData.replace("##user_id##",LibropiaUtil.getLibId(this,"111042"));
						// Unlike the pageLink path, this replacement inserts the parameter name
						// too, so the scanned text is expected to hold only the placeholder.
						scanData = scanData.replace("##portal_id##","&portal_id=" + LibropiaUtil.getUserId(this,true,false));
						scanData = scanData.replace("##udid##", LibropiaUtil.getOriginDeviceId(this));
						// The detail task chains into a loan request when the book has a lend
						// link.
						bookTask.execute(scanData);
					}
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lib_main);

		// On API 30 and later the window draws behind system bars; the insets listener below pads
		// the root so content stays clear of them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}

		// Light status bar flag gives dark icons that stay visible on the white status bar set
		// next.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().setStatusBarColor(Color.WHITE);

		// Pad the root layout by the system bar insets
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, windowInsets) -> {
			Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return windowInsets;
		});

		// Must exist before setLibName and getDisplayType run later in onCreate and from the pager
		// adapter.
		manageListHelper = new LibManageListDBHelper(getApplicationContext());

		display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		// Captured once here and used by the permission callback below, so later library changes
		// are not seen there.
		String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));

		inflater = LayoutInflater.from(this);

		// Page content is inflated separately and added into layoutMainContent later; views inside
		// it are found through app, while the list, sliding layer and add and edit buttons come
		// from the activity layout.
		app = inflater.inflate(R.layout.lib_main_content, null);

		listLib = (ListView)findViewById(R.id.listLib);
		layoutMainCover = app.findViewById(R.id.layoutMainCover);

		mAdapter = new MyLibraryFragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager) app.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// With three pages, a limit of 2 keeps every page alive, so refreshFragments can reach all
		// of them.
		mPager.setOffscreenPageLimit(2);

		TabLinePageIndicator mIndicator = (TabLinePageIndicator) app.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setFades(false);
		mIndicator.setOnPageChangeListener(onPageChange);

		listLib.setDivider( new ColorDrawable(Color.parseColor("#ededed")));
		listLib.setDividerHeight(2);
		listLib.setOnItemClickListener(onItemClick);
		listLib.setOnItemLongClickListener(onItemLongClick);

		textTitle = (TextView)app.findViewById(R.id.textTitle);

		layoutMainCover.setOnClickListener(onClick);

		app.findViewById(R.id.btnSlide).setOnClickListener(onClick);

		findViewById(R.id.btnLibAdd).setOnClickListener(onClick);
		findViewById(R.id.btnLibEdit).setOnClickListener(onClick);

		if(getIntent().hasExtra("pageNum")) {

			libMainPageNum = getIntent().getIntExtra("pageNum", 1);
		} else {

			String userUseLibcode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_lib_use_position));

			if(userUseLibcode != null && userUseLibcode.trim().length() != 0) {

				// The stored value is the decimal index written by onPageSelected.
				libMainPageNum = Integer.parseInt(userUseLibcode);
			} else {
				libMainPageNum = 1;
			}

		}

		// Set after the adapter is attached so the requested page exists.
		mPager.setCurrentItem(libMainPageNum);

		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);

		LinearLayout mainContent = (LinearLayout)findViewById(R.id.layoutMainContent);

		// Shadow of 10 dp in pixels; at density 3.0 that is 30 px.
		mSlidingLayer.setShadowWidth((int) (dm.density * 10));
		mSlidingLayer.setShadowDrawable(R.drawable.bg_devider);
		mSlidingLayer.setCloseView(layoutMainCover);

		int sceenWidth = dm.widthPixels;
		float slidePadding = getResources().getDimension(R.dimen.lib_list_margin_right);

		// Layer width is screen width minus the right margin; for example 1080 px minus 168 px
		// gives 912 px.
		mSlidingLayer.getLayoutParams().width = (int)((float)sceenWidth - slidePadding);

		mainContent.addView(app);

		setLibName();

		// First list load; it clears canBtnClick until the list arrives.
		LibDataAsyncTask asyncTask = new LibDataAsyncTask();
		asyncTask.execute();

		handler = new Handler(Looper.getMainLooper());

		// Poll until a library is selected, then load its notice
		handler.post(new Runnable() {
			@Override
			public void run() {
				String libCode = LibropiaUtil.getSharedData(LibMainActivity.this.getApplicationContext(),
						LibMainActivity.this.getResources().getString(R.string.last_user_use_lib_code));

				if (!TextUtils.isEmpty(libCode) && !"000000".equals(libCode)) {
					LibNoticeAsync noticeAsync = new LibNoticeAsync();
					noticeAsync.execute();
				} else {
					handler.postDelayed(this, 150);
				}
			}
		});

		// The keyword fetch runs in parallel with the list load.
		startThread();

		// Requests location permissions; on grant, beacon scanning starts only when the code
		// captured at creation is one of the listed codes. Denial does nothing.
		TedPermission.create().setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).setPermissionListener(new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				if(null != libCode &&  (libCode.equals("999996") || libCode.equals("128058")|| libCode.equals("128005")|| libCode.equals("128047")|| libCode.equals("128099"))) {
					BeaconServiceManager.getInstance(LibMainActivity.this).startScan();
				}
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {

			}
		}).check();
	}

	/**
	 * Validates the stored code against manageListHelper, resetting it to 000000 when empty or
	 * unregistered, and returns the resolved library's name or an empty string.
	 */
	public String getLibName() {

		String libCode = "000000";
		String userUseLibcode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));

		if(userUseLibcode == null || userUseLibcode.trim().length() == 0) {
			userUseLibcode = libCode;

			LibropiaUtil.setSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code), userUseLibcode);
		}

		// Example: a stored code that is not registered is replaced by 000000, and the name of the
		// 000000 entry is returned if that entry exists.
		LibInfoVO libInfoVO = manageListHelper.getLib(userUseLibcode);

		if(libInfoVO != null && libInfoVO.getLibCode() != null) {
			libCode = userUseLibcode;
		} else {
			LibropiaUtil.setSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code), libCode);
		}

		libInfoVO = manageListHelper.getLib(libCode);

		if(libInfoVO != null && libInfoVO.getLibName() != null) {

			return libInfoVO.getLibName();
		}

		return "";

	}

	public void hiddenClick(View v) {

	}

	/**
	 * Back first closes an open sliding layer and consumes the key; otherwise default handling
	 * applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK) {

			if(mSlidingLayer != null && mSlidingLayer.isOpened()) {

				mSlidingLayer.closeLayer(true);
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume ();
		// Re-enables buttons on every return, covering activities that did not report back through
		// onActivityResult.
		canBtnClick = true;
		LibMainEvent.mainIconBtnClick();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only drops the reference; the thread is not interrupted.
		mythread = null;
	}

	@Override
	protected void onDestroy() {
		// Clears the notice poll before destruction so it cannot run or start tasks afterwards.
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Runs once per process on first focus: the static flag is cleared first, then the help
		// screen opens unless key_user_help holds a value other than N.
		if(hasFocus && GlobalVariable.isApplicationFirstLoading) {

			GlobalVariable.isApplicationFirstLoading = false;

			String isUserHelp = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.key_user_help));

			if(isUserHelp == null || isUserHelp.trim().length() == 0 || isUserHelp.equalsIgnoreCase("N")) {

				Intent intent = new Intent(this, UserHelp.class);
				startActivity(intent);
			}

		}

	}

	/**
	 * Updates the title and display type, tells each page fragment its library changed, and
	 * returns to page 1.
	 */
	public void refreshFragments() {

		setLibName();

		getDisplayType();

		if(mAdapter != null) {
			for(int i = 0; i < mAdapter.getCount(); i++) {

				// instantiateItem returns the fragment already attached for that position,
				// creating it through getItem only if it does not exist yet.
				LibMainFragment fragment = (LibMainFragment)mAdapter.instantiateItem(mPager, i);

				if(fragment != null) {

					fragment.setChangedLibCode();
				}
			}

		}

		// Moving to page 1 fires onPageSelected when the page changes, which stores 1 as the last
		// position.
		mPager.setCurrentItem(1);

	}

	/**
	 * Sends the 11-character barcode with the current library code to MB_04_06_01_SERVICE and
	 * reports the outcome in a dialog.
	 */
	private class SmartCertifyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private ProgressDialog progressDialog = null;

		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			LibropiaDataVO returnData = null;

			String deskTopBarcode = params[0];

			// A null barcode returns null, which onPostExecute reports as a communication failure.
			if(deskTopBarcode != null) {

				StringBuffer pSb = new StringBuffer();

				String choiceLibCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));

				pSb.append(getResources().getString(R.string.url_libropia_web));
				pSb.append("serviceName=MB_04_06_01_SERVICE");
				pSb.append("&userId=" + LibropiaUtil.getUserId(getBaseContext(), true, true));
				pSb.append("&encryptFromId=Y");
				pSb.append("&choiceLibCode=" + choiceLibCode);
				pSb.append("&deskTopBarcode=" + deskTopBarcode);
				pSb.append("&deviceType=" + getResources().getString(R.string.device_type));

				returnData = LibropiaData.getSimpleJsonResult(pSb.toString());
			}

			return returnData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		public void onPostExecute(LibropiaDataVO result) {

			if(progressDialog != null && progressDialog.isShowing()) {

				try {
					progressDialog.dismiss();
				} catch(WindowManager.BadTokenException e) {

					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {

					LibropiaLog.show(e.getMessage());
				}

			}

			// A null result or failed network flag shows the communication error; otherwise result
			// code y in any case means success, else the server message or a default text.
			if(result == null || !result.isNextwrokSuccess()) {

				LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			} else {

				if(result.getResultCode() != null && result.getResultCode().trim().equalsIgnoreCase("y")) {

					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", "인증 되었습니다.", "확인");
				} else {

					String resultMsg = "오류입니다.";

					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						resultMsg = result.getResultMsg();
					}

					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", resultMsg, "확인");
				}

			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(LibMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");

			try {
				progressDialog.show();
			} catch(WindowManager.BadTokenException e) {

				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {

				LibropiaLog.show(e.getMessage());
			}

		}

	}

	/**
	 * Loads the registered library list for the current code through LibMainData.getLibList and
	 * rebinds the side list.
	 */
	public class LibDataAsyncTask extends AsyncTask<String, Integer, ArrayList<LibInfoVO>> {

		@Override
		protected ArrayList<LibInfoVO> doInBackground(String... params) {

			String myLibCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
			Log.e("LibDataAsyncTask ", "libCode - " + myLibCode);

			ArrayList<LibInfoVO> returnList = null;
			LibMainData libMainData = new LibMainData();

			returnList = libMainData.getLibList(getApplicationContext(), myLibCode);
			Log.e("LibDataAsyncTask ", "returnList - " + returnList);
			return returnList;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		/**
		 * Iterates result directly, so getLibList is expected to return a list, possibly empty.
		 */
		public void onPostExecute(final ArrayList<LibInfoVO> result) {

			// Clears and refills the same list instance the adapter holds instead of replacing it.
			libList.clear();

			Log.e("LibDataAsyncTask ", "libList.count1 - " + libList.size());

			for(int i = 0; i < result.size(); i++) {
				libList.add(result.get(i));
			}

			Log.e("LibDataAsyncTask ", "libList.count2 - " + libList.size());

			if(libListAdapter == null) {
				libListAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_main_menu_cell, libList);
				listLib.setAdapter(libListAdapter);
			}

			libListAdapter.notifyDataSetChanged();

			canBtnClick = true;

			// With no libraries registered, the map opens so one can be added; its result reloads
			// the list again.
			if(result.size() == 0) {
				Intent intent = new Intent(LibMainActivity.this, LibCountryMapActivity.class);
				startActivityForResult(intent, GlobalVariable.LIB_ADD_MAP_ACTIVITY);
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Buttons stay disabled until onPostExecute restores them.
			canBtnClick = false;
		}

	}

	/**
	 * Asks the server to remove one library and, on success, removes it locally and reloads the
	 * list.
	 */
	private class LibRemoveAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private String removeLibCode = null;

		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			// Saved in a field because onPostExecute needs it; AsyncTask runs doInBackground
			// before onPostExecute.
			removeLibCode = params[0];

			if(removeLibCode == null)
				return null;

			StringBuffer pSb = new StringBuffer();

			pSb.append(getResources().getString(R.string.url_libropia_web));
			pSb.append("serviceName=MB_01_01_03_SERVICE");
			pSb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			pSb.append("&encryptFromId=Y");
			pSb.append("&encryptYn=Y");
			pSb.append("&libCode=" + params[0]);
			pSb.append("&deviceType=" + getResources().getString(R.string.device_type));

			return LibropiaData.getSimpleJsonResult(pSb.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		public void onPostExecute(LibropiaDataVO result) {

			if(progressDialog != null && progressDialog.isShowing()) {

				if(!isCancelled()) {

					try {
						progressDialog.dismiss();
					} catch(WindowManager.BadTokenException e) {

						LibropiaLog.show(e.getMessage());
					} catch (IllegalArgumentException e) {

						LibropiaLog.show(e.getMessage());
					}

				}

			}

			// Re-enabled before the result is handled, whatever the outcome.
			canBtnClick = true;

			if(result == null || !result.isNextwrokSuccess()) {

				LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			} else {

				// Local removal happens only for an exact Y result code.
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {

					manageListHelper.removeLibData(removeLibCode);

					String lastLibCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

					// If the removed library was current, the stored code falls back to 000000 and
					// the pages refresh before the list reloads; otherwise only the list reloads.
					if(lastLibCode.equals(removeLibCode)) {

						LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code), "000000");

						refreshFragments();

						LibDataAsyncTask libDataAsyncTask = new LibDataAsyncTask();
						libDataAsyncTask.execute();

					} else {

						LibDataAsyncTask libDataAsyncTask = new LibDataAsyncTask();
						libDataAsyncTask.execute();

					}

					// The success message appears after the reload has been started, without
					// waiting for it.
					String msg = "삭제 되었습니다.";

					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", msg, "확인");

				} else {

					String resultMsg = "삭제 되지 않았습니다.";

					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						resultMsg = result.getResultMsg();
					}

					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", resultMsg, "확인");
				}

			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;

			progressDialog = new ProgressDialog(LibMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("도서관 삭제 중입니다.");

			// The dialog is cancelable, so backing out of it cancels the task with interruption.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					cancel(true);
				}
			});

			try {
				progressDialog.show();
			} catch(WindowManager.BadTokenException e) {

				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {

				LibropiaLog.show(e.getMessage());
			}

		}

	}

	/**
	 * Binds each library row, showing feature icons from its Y/N flags and a delete icon in edit
	 * mode.
	 */
	private class ListArrayAdapter extends ArrayAdapter<LibInfoVO> {

		private ArrayList<LibInfoVO> items;
		private int rsrc;

		public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<LibInfoVO> items) {
			super(context, textViewResourceId, items);

			this.items = items;
			this.rsrc = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			MenuListViewHolder holder = null;

			// Inflates a row only when nothing is recycled and caches its views in a holder kept
			// in the view tag.
			if (v == null) {

				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(rsrc, parent, false);

				holder = new MenuListViewHolder();

				holder.iconAgree = (ImageView)v.findViewById(R.id.iconAgree);
				holder.iconSearchBook = (ImageView)v.findViewById(R.id.iconSearchBook);
				holder.iconEBook = (ImageView)v.findViewById(R.id.iconEBook);
				holder.iconSeatInfo = (ImageView)v.findViewById(R.id.iconSeatInfo);

				holder.libName = (TextView)v.findViewById(R.id.libName);

				holder.imageCertified = (ImageView)v.findViewById(R.id.imageCertified);
				holder.imageDelete = (ImageView)v.findViewById(R.id.imageDelete);

				v.setTag(holder);

			} else {

				holder = (MenuListViewHolder)v.getTag();
			}

			// Guards against a position past the shared list while it is being refilled.
			if (items.size() > position) {

				LibInfoVO libInfo = items.get(position);

				if (libInfo != null) {

					if(libInfo.getLibName() != null) {

						holder.libName.setText(libInfo.getLibName());
					} else {

						holder.libName.setText("");
					}

					// Each flag counts only when it equals Y ignoring case; feature icons use GONE
					// while the certified badge uses INVISIBLE and keeps its space.
					if(libInfo.getYnAgree() != null && libInfo.getYnAgree().equalsIgnoreCase("Y")) {

						holder.iconAgree.setVisibility(View.VISIBLE);
					} else {

						holder.iconAgree.setVisibility(View.GONE);
					}

					if(libInfo.getYnBookSearch() != null && libInfo.getYnBookSearch().equalsIgnoreCase("Y")) {

						holder.iconSearchBook.setVisibility(View.VISIBLE);
					} else {

						holder.iconSearchBook.setVisibility(View.GONE);
					}

					if(libInfo.getYnEbook() != null && libInfo.getYnEbook().equalsIgnoreCase("Y")) {

						holder.iconEBook.setVisibility(View.VISIBLE);
					} else {

						holder.iconEBook.setVisibility(View.GONE);
					}

					if(libInfo.getYnSeat() != null && libInfo.getYnSeat().equalsIgnoreCase("Y")) {

						holder.iconSeatInfo.setVisibility(View.VISIBLE);
					} else {

						holder.iconSeatInfo.setVisibility(View.GONE);
					}

					if(libInfo.getYnCertify() != null && libInfo.getYnCertify().equalsIgnoreCase("Y")) {

						holder.imageCertified.setVisibility(View.VISIBLE);
					} else {

						holder.imageCertified.setVisibility(View.INVISIBLE);
					}

					// The listener and position tag are set on each bind, so a recycled row always
					// points at its current position.
					if(isEditMode && position != 0) {

						holder.imageDelete.setVisibility(View.VISIBLE);
						holder.imageDelete.setOnClickListener(onClick);
						holder.imageDelete.setTag(position);
					} else {

						holder.imageDelete.setVisibility(View.GONE);
					}

				}

			}

			return v;
		}

		/**
		 * Holds a row's views so they are looked up once per inflated row.
		 */
		public class MenuListViewHolder {

			public ImageView iconAgree;
			public ImageView iconSearchBook;
			public ImageView iconEBook;
			public ImageView iconSeatInfo;

			public TextView libName;

			public ImageView imageCertified;
			public ImageView imageDelete;
		}

	}

    //MB_12_01_01_SERVICE(최근이용도서관통계정보수정)
    private class StatisticsUpdateAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * Set in the background step and read in onPostExecute to clear this library's notice
         * record.
         */
        private String userLastLibcode = null;

        @Override
        protected LibropiaDataVO doInBackground(String... params) {

            userLastLibcode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

            // An empty stored code is sent as 000000.
            if(userLastLibcode == null || userLastLibcode.trim().length() == 0) {

                userLastLibcode = "000000";
            }

            String userSSN = LibropiaUtil.getUserId(getApplicationContext(), true, true);

			StringBuffer sb = new StringBuffer();

            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("&serviceName=MB_12_01_01_SERVICE");
            sb.append("&userId=" + userSSN);
            sb.append("&encryptFromId=Y");
            sb.append("&libCode=" + userLastLibcode);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

			// The statistics update result is ignored; only the notice fetch below is returned.
			LibropiaData.getSimpleJsonResult(sb.toString());


			// 최신 소식 가져오기
			StringBuffer sb1 = new StringBuffer();

			sb1.append(getResources().getString(R.string.url_libropia_web));
			sb1.append("&serviceName=MB_15_02_01_SERVICE");
			sb1.append("&libCode=" + userLastLibcode);
			sb1.append("&deviceType=" + getResources().getString(R.string.device_type));

			// Both requests run one after the other on the same background thread.
			return LibData.getLibNotice(sb1.toString());

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        public void onPostExecute(LibropiaDataVO result) {

            if(progressDialog != null && progressDialog.isShowing()) {

                if(!isCancelled()) {

                    try {
                        progressDialog.dismiss();
                    } catch(WindowManager.BadTokenException e) {

                        LibropiaLog.show(e.getMessage());
                    } catch (IllegalArgumentException e) {

                        LibropiaLog.show(e.getMessage());
                    }

                }

            }

			// A notice with content is shown, subject to the notice DB check; otherwise the
			// library's notice record is removed so a future notice can be shown again.
			if(result != null && result.getContent() != null) {

				LibNoticeVO noticeVO = (LibNoticeVO)result.getContent();

				if(noticeVO != null && noticeVO.getContent() != null) {

					showNoticeMsg(noticeVO.getTitle(), noticeVO.getContent());
				} else {

					LibNoticeDBHelper noticeDBHepler = new LibNoticeDBHelper(getBaseContext());
					noticeDBHepler.removeLib(userLastLibcode);
				}

			} else {

				LibNoticeDBHelper noticeDBHepler = new LibNoticeDBHelper(getBaseContext());
				noticeDBHepler.removeLib(userLastLibcode);
			}

            // Restores the flag cleared in onPreExecute.
            canBtnClick = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            canBtnClick = false;
        }

    }

	/**
	 * Fetches the current library's notice without the statistics call and then reloads the side
	 * list.
	 */
	private class LibNoticeAsync extends AsyncTask<String, Integer, LibropiaDataVO> {

		private String userLastLibcode = null;

		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			userLastLibcode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

			if(userLastLibcode == null || userLastLibcode.trim().length() == 0) {

				// Same fallback as the statistics task when no code is stored.
				userLastLibcode = "000000";
			}

			StringBuffer sb = new StringBuffer();

			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("&serviceName=MB_15_02_01_SERVICE");
			sb.append("&libCode=" + userLastLibcode);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));

			return LibData.getLibNotice(sb.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		public void onPostExecute(LibropiaDataVO result) {

			if(progressDialog != null && progressDialog.isShowing()) {

				if(!isCancelled()) {

					try {
						progressDialog.dismiss();
					} catch(WindowManager.BadTokenException e) {

						LibropiaLog.show(e.getMessage());
					} catch (IllegalArgumentException e) {

						LibropiaLog.show(e.getMessage());
					}

				}

			}

			if(result != null && result.getContent() != null) {

				LibNoticeVO noticeVO = (LibNoticeVO)result.getContent();

				if(noticeVO != null && noticeVO.getContent() != null) {

					showNoticeMsg(noticeVO.getTitle(), noticeVO.getContent());
				} else {

					LibNoticeDBHelper noticeDBHepler = new LibNoticeDBHelper(getBaseContext());
					noticeDBHepler.removeLib(userLastLibcode);
				}

			} else {

				LibNoticeDBHelper noticeDBHepler = new LibNoticeDBHelper(getBaseContext());
				noticeDBHepler.removeLib(userLastLibcode);
			}

			// Chains a list load, which restores canBtnClick when it finishes.
			LibDataAsyncTask libDataAsyncTask = new LibDataAsyncTask();
			libDataAsyncTask.execute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Stays cleared until the chained LibDataAsyncTask completes.
			canBtnClick = false;
		}

	}

	/**
	 * Calls an e-book lend URL and, on success, shows the server message and opens
	 * MyLibMainActivity.
	 */
	private class EBookLendAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private ProgressDialog progressDialog = null;

		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			// No URL returns null, which onPostExecute reports as a communication failure.
			if(params.length == 0) {

				return null;
			}

			String lentUrl = params[0];

			return EbookData.getSimpleResult(lentUrl);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		public void onPostExecute(LibropiaDataVO result) {

			if(progressDialog != null && progressDialog.isShowing()) {

				try {
					progressDialog.dismiss();
				} catch(WindowManager.BadTokenException e) {

					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {

					LibropiaLog.show(e.getMessage());
				}

			}

			if(result == null || !result.isNextwrokSuccess()) {

				LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			} else {

				// Success is Y or OK, ignoring case; any other code shows the server message or a
				// default error.
				if(result.getResultCode() != null && (result.getResultCode().equalsIgnoreCase("Y") || result.getResultCode().equalsIgnoreCase("OK"))) {

					String msg = result.getResultMsg();

					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", msg, "확인");

					Intent i = new Intent(LibMainActivity.this, MyLibMainActivity.class);
					startActivity(i);

				} else {

					String resultMsg = "오류입니다.";

					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						resultMsg = result.getResultMsg();
					}

					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", resultMsg, "확인");
				}

			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(LibMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("처리 중입니다.");

			try {
				progressDialog.show();
			} catch(WindowManager.BadTokenException e) {

				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {

				LibropiaLog.show(e.getMessage());
			}

		}

	}

	/**
	 * Fetches e-book detail for a scanned URL and starts a loan when the detail carries a lend
	 * link.
	 */
	private class BookDetailAsyncTask  extends AsyncTask<String, Integer, LibropiaDataVO> {

		private ProgressDialog progressDialog = null;

		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			if(params.length == 0) return null;

			return EbookData.getEbookDetail(params[0]);

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		public void onPostExecute(LibropiaDataVO result) {

			if(progressDialog != null && progressDialog.isShowing()) {

				try {
					progressDialog.dismiss();
				} catch(WindowManager.BadTokenException e) {

					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {

					LibropiaLog.show(e.getMessage());
				}

			}

			if(result != null && result.isNextwrokSuccess()) {

				// With an exact Y code but no content, nothing is shown; a non-Y code shows the
				// server message only when one exists.
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {

					if(result.getContent() != null) {

						EbookDetailInfoVO eBookDetail = (EbookDetailInfoVO)result.getContent();

						if(eBookDetail != null && !TextUtils.isEmpty(eBookDetail.getLentLink())) {

							// Runs on the UI thread, so the next task can be started and show its
							// own spinner directly.
							EBookLendAsyncTask eBookLendAsyncTask = new EBookLendAsyncTask();
							eBookLendAsyncTask.execute(eBookDetail.getLentLink());

						} else {

							LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", "현재 대출할 수 없는 책입니다.", "확인");

						}

					}

				} else if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {

					String resultMsg = result.getResultMsg();
					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", resultMsg, "확인");

				}

			} else {

				LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(LibMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("처리 중입니다.");

			try {
				progressDialog.show();
			} catch(WindowManager.BadTokenException e) {

				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {

				LibropiaLog.show(e.getMessage());
			}

		}

	}

	/**
	 * Supplies the three pages: card view at 0, icon menu at 1, loan state at 2.
	 */
	private class MyLibraryFragmentAdapter extends FragmentPagerAdapter {

		public MyLibraryFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Fixed count, matching the offscreen limit of 2 so all pages stay alive.
			return 3;
		}

		@Override
		public Fragment getItem(int pos) {

			LibMainFragment openFrag = null;

			if(pos == 0) {

				openFrag = new LibMainCardFragment();
			} else if(pos == 1) {

				openFrag = new LibMainIconsFragment();

				Bundle args = new Bundle(1);

				// Page 1 gets the current display type as an argument and the pager through
				// setPager.
				args.putString("displayType", getDisplayType());
				openFrag.setArguments(args);

				getDisplayType();

				((LibMainIconsFragment)openFrag).setPager(mPager);

			} else if(pos == 2) {

				openFrag = new LibMainLoanStateFragment();

				Bundle args = new Bundle(1);

				// Refreshes the cached displayType before reading the field; name and code are
				// fixed at creation, so later changes reach this page only through
				// setChangedLibCode.
				getDisplayType();
				args.putString("displayType", displayType);
				args.putString("libName", getLibName());
				args.putString("libCode", LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code)));
				openFrag.setArguments(args);
			}

			return openFrag;
		}

	}

}
