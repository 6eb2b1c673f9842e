/*
 * Shows the e-book home screen: a slide-out list of e-book libraries, a paged shelf of cover
 * images, a New/Recommended book list, a category button and a keyword search. When the window
 * first gains focus, two worker threads start together. One loads the library list into the side
 * menu. The other fetches the platform info into ebookMainInfo, which then starts a third thread
 * that loads the selected library's main data and hands it to the main thread to fill the shelf,
 * the list and the search options. The selected library code is kept in shared preferences;
 * "000000" is written whenever it is missing or not in the fetched list. The canDataLoad flag is
 * false while a load runs, and most click handlers do nothing while it is false.
 */
package eco.app.libropia.v2.ebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.category.EBookCategoryActivity;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.ebook.model.EbookLibInfoVO;
import eco.app.libropia.v2.ebook.model.EbookMainVO;
import eco.app.libropia.v2.ebook.search.EBookSearchActivity;
import eco.app.libropia.v2.lib.LibMainData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.obrinex.common.animation.AnimationHelper;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;
import kr.co.obrinex.common.view.PageDotsView;
import kr.co.obrinex.common.view.SlidingLayer;
import kr.co.obrinex.common.view.SlidingMenuLayout;

public class EBookMainActivity extends CommonActivity  {

	/**
	 * References to the three loader threads. Only mainDattaThread is interrupted, in onDestroy;
	 * onStop just drops the other two references and does not stop them.
	 */
	private Thread libListThread = null;
	private Thread platformThread = null;
	private Thread mainDattaThread = null;

	private ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();
	private ArrayAdapter<LibInfoVO> libListAdapter = null;

	/**
	 * These three lists are only cleared and refilled on the main thread, in the runnable that
	 * ebookDataRunnable posts. Adapters wrap them directly, so notifyDataSetChanged is enough to
	 * show new contents.
	 */
	private ArrayList<EbookInfoVO> ebookShelfDataList = new ArrayList<EbookInfoVO>();	// 책장
	private ArrayList<EbookInfoVO> ebookNewDataList = new ArrayList<EbookInfoVO>();		// 신착 
	private ArrayList<EbookInfoVO> ebookRecommendDataList = new ArrayList<EbookInfoVO>();	// 추천 
	/**
	 * Set back to null by initBookList so the next ebookDataHandler pass builds a fresh adapter
	 * over ebookNewDataList.
	 */
	private ArrayAdapter<EbookInfoVO> ebookListAdapter = null;

	private LayoutInflater layoutInflater = null;
	private DisplayMetrics dm = null;

	/**
	 * Platform response holding the library-code-to-EbookLibInfoVO map and the search URLs; null
	 * until ebookPlatformRunnable succeeds. goSearch and ebookDataRunnable both need it.
	 */
	private EbookMainVO ebookMainInfo = null;
	private QuickAction quickAction = null;

	private SlidingMenuLayout slideMenuLayout = null;
	private LinearLayout pointLayout = null;
	private PageDotsView drawPoint = null;
	private LayoutInflater inflater = null;

	private SlidingLayer mSlidingLayer = null;
	private View layoutMainCover = null;

	private View layoutShelf = null;
	private View layoutAnimation = null;
	private View layoutShelfImage = null;

	private TextView textTitle = null;

	private View app = null;
	private ListView listLib = null;

	private ListView listBook = null;
	private View layoutProgress = null;
	private TextView textNoData = null;
	private TextView textNoListData = null;
	private TextView textNoShelfData = null;

	private EditText editSearch = null;

	private Button btnSearch = null;
	private Button btnLibs = null;
	private Button btnResize = null;
	private Button btnNew = null;
	private Button btnRecommend = null;
	private Button btnCategory = null;
	private Button btnEditTextDelete = null;

	/**
	 * False from startPlatformThread/startMainDataThread until the load finishes or fails. While
	 * false, taps on books, tabs, categories, shelf images and search are ignored.
	 */
	private boolean canDataLoad = true;

	/**
	 * Search scope sent to EBookSearchActivity as "serviceNum": 0 for the integrated search, 1 for
	 * certified libraries, 2 for the selected library. setSearchOption resets it to 2 after every
	 * data load.
	 */
	private int searchOption = 0;

	/**
	 * Makes only the first focus gain start the platform fetch; later focus gains only reload the
	 * library list.
	 */
	private boolean isFocusInit = true;
	
	/**
	 * Height of the shelf area saved just before it collapses, so the next expand restores the
	 * same height.
	 */
	private int shelfHeight = 0;
	
	/**
	 * Set from the "bookLearning" intent extra. It hides the side menu button and tabs, is passed
	 * on to the category and search screens and to the URL replacement, and makes any key finish
	 * the screen.
	 */
	private boolean isBookLearning = false;
	
	
	/**
	 * Tapping a library in the side menu closes the menu and, if a different library was picked,
	 * saves its code and reloads. Picking the library that is already saved only closes the menu.
	 */
	private AdapterView.OnItemClickListener onLibItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (libList.size() > position) {
				LibInfoVO libInfo = libList.get(position);
				if (libInfo != null && libInfo.getLibCode() != null && libInfo.getLibCode().trim().length() != 0) {
					mSlidingLayer.closeLayer(true);

					String lib_code = libInfo.getLibCode();

					String savedLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
							getResources().getString(R.string.ebook_user_selected_lib_code));
					if (lib_code != null && savedLibCode != null && lib_code.equals(savedLibCode))
						return;

					// Resets the tab state and drops the old adapter before the reload, so the
					// list shown afterwards is the New tab of the new library.
					initBookList();

					LibropiaUtil.setSharedData(getApplicationContext(), getResources()
							.getString(R.string.ebook_user_selected_lib_code), lib_code);

					// If the platform info never loaded (for example after a network failure), the
					// whole chain is retried; otherwise only the library's main data is fetched
					// again.
					if (ebookMainInfo == null) startPlatformThread();
					else startMainDataThread();
				}
			}
		}
	};

	/**
	 * Opens the detail page for a book in the list, or shows the login window when
	 * canShowEbookDetail refuses for the saved library. It does nothing if the book has no detail
	 * link or no library is saved.
	 */
	private AdapterView.OnItemClickListener onBookItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (canDataLoad == false) return;

			EbookInfoVO ebookInfo = (EbookInfoVO)parent.getItemAtPosition(position);
			if (ebookInfo == null || ebookInfo.getBookInfoLink() == null || ebookInfo.getBookInfoLink().trim().length() == 0) return;

			String savedLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
					getResources().getString(R.string.ebook_user_selected_lib_code));
			if (savedLibCode == null || savedLibCode.trim().length() == 0) return;

            if (LibropiaUtil.canShowEbookDetail(EBookMainActivity.this, savedLibCode)) {
                Intent i = new Intent(EBookMainActivity.this, EBookDetailActivity.class);
                i.putExtra("bookTitle", ebookInfo.getTitle());
                i.putExtra("detailUrl", ebookInfo.getBookInfoLink());
                i.putExtra("libName", textTitle.getText());
                startActivity(i);
            } else LibropiaUtil.showLoginWindow(EBookMainActivity.this, savedLibCode, true);
		}
	};

	/**
	 * One listener shared by the header buttons, the tabs, the cover view and every shelf image.
	 * The final else branch handles the shelf images, whose tag is the EbookInfoVO set in
	 * setShelf.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnSlide) {
				//왼쪽 버튼 클릭시 메뉴 펼치기
				if (mSlidingLayer == null) return;
				if (mSlidingLayer.isOpened() == false) mSlidingLayer.openLayer(true);
			} else if (id == R.id.layoutMainCover) {
				// The cover view sits over the main content while the side layer is open. Tapping
				// it closes the layer, or hides the cover if the layer is already closed.
				if (mSlidingLayer == null) return;
				if (mSlidingLayer.isOpened() == true) mSlidingLayer.closeLayer(true);
				else layoutMainCover.setVisibility(View.GONE);
			} else if (id == R.id.btnLibs) {
				if ( quickAction != null )
					quickAction.show(v);	
			} else if (id == R.id.btnSearch) {
				if (canDataLoad == false) return;
				goSearch();
			} else if (id == R.id.btnResize) {
				// Toggles the shelf. Collapsing first records the current height in shelfHeight,
				// because expand is given that height to animate back to.
				if ( layoutAnimation.getVisibility() != View.VISIBLE ) {
			        v.setBackgroundResource(R.drawable.btn_up);
					AnimationHelper.expand(layoutAnimation, shelfHeight);
				} else {
			        v.setBackgroundResource(R.drawable.btn_down);
			        shelfHeight = layoutAnimation.getHeight();
				    AnimationHelper.collapse(layoutAnimation);
				}
			} else if (id == R.id.btnNew) {
				// Ignoring a tap on the tab that is already selected avoids rebuilding the adapter
				// for the same list. Each switch builds a new adapter over that tab's list and
				// swaps the empty-data message in or out.
				if (canDataLoad == false || v.isSelected() == true) return;
				btnNew.setSelected(true);
				btnRecommend.setSelected(false);

				ebookListAdapter = new EbookListArrayAdapter(getApplicationContext(), R.layout.ebook_main_cell_list, ebookNewDataList);
				listBook.setAdapter(ebookListAdapter);
				ebookListAdapter.notifyDataSetChanged();
				if (ebookNewDataList.size() == 0) {
					listBook.setVisibility(View.GONE);
					textNoListData.setVisibility(View.VISIBLE);
					textNoListData.setText(getResources().getString(R.string.msg_no_data));
				} else {
					listBook.setVisibility(View.VISIBLE);
					textNoListData.setVisibility(View.GONE);
				}
			} else if (id == R.id.btnRecommend) {
				if (canDataLoad == false || v.isSelected() == true) return;
				btnNew.setSelected(false);
				btnRecommend.setSelected(true);

				ebookListAdapter = new EbookListArrayAdapter(getApplicationContext(), R.layout.ebook_main_cell_list, ebookRecommendDataList);
				listBook.setAdapter(ebookListAdapter);
				ebookListAdapter.notifyDataSetChanged();
				if (ebookRecommendDataList.size() == 0) {
					listBook.setVisibility(View.GONE);
					textNoListData.setVisibility(View.VISIBLE);
					textNoListData.setText(getResources().getString(R.string.msg_no_data));
				} else {
					listBook.setVisibility(View.VISIBLE);
					textNoListData.setVisibility(View.GONE);
				}
			} else if (id == R.id.btnCategory) {
				// The category URL is stored as this button's tag by ebookDataRunnable and cleared
				// by initBookList, so a tap before a library's data has loaded does nothing.
				if (canDataLoad == false || v.getTag() == null) return;
				String categoryUrl = (String)v.getTag();

				Intent i = new Intent(EBookMainActivity.this, EBookCategoryActivity.class);
				i.putExtra("categoryUrl", categoryUrl);
				i.putExtra("libName", textTitle.getText());
				i.putExtra("bookLearning", isBookLearning);
				startActivity(i);
			} else {
				// Shelf image tap. Unlike the list tap, this also forwards the book's comcode to
				// the detail screen.
				if (canDataLoad == false || v.getTag() == null) return;
				EbookInfoVO ebookInfo = (EbookInfoVO)v.getTag();
				Intent i = null;
				if (ebookInfo != null && ebookInfo.getBookInfoLink() != null && ebookInfo.getBookInfoLink().trim().length() != 0) {
					String savedLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
							getResources().getString(R.string.ebook_user_selected_lib_code));
					if (savedLibCode != null && savedLibCode.trim().length() != 0) {
                        if (LibropiaUtil.canShowEbookDetail(EBookMainActivity.this, savedLibCode)) {
                            i = new Intent(EBookMainActivity.this, EBookDetailActivity.class);
                            i.putExtra("bookTitle", ebookInfo.getTitle());
                            i.putExtra("detailUrl", ebookInfo.getBookInfoLink());
                            i.putExtra("libName", textTitle.getText());
                            i.putExtra("comcode", ebookInfo.getComcode());
                            startActivity(i);
                        } else LibropiaUtil.showLoginWindow(EBookMainActivity.this, savedLibCode, true);
                    }
				}
			}
		}
	};

	/**
	 * Runs on libListThread. It fetches the e-book library list and makes sure the saved library
	 * code is one of its entries. If there is no saved code, or the code is not in the list, or
	 * the list is empty or null, "000000" is stored instead.
	 */
	private Runnable libListrunnable = new Runnable() {
		@Override
		public void run() {
			ArrayList<LibInfoVO> newLibList = new ArrayList<LibInfoVO>();

			LibMainData libMainData = new LibMainData();
			ArrayList<LibInfoVO> libInfoList = libMainData.getEbookLibList(getApplicationContext());

			String savedLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
					getResources().getString(R.string.ebook_user_selected_lib_code));
			if (savedLibCode == null || savedLibCode.trim().length() == 0) {
				LibropiaUtil.setSharedData(getApplicationContext(), getResources()
						.getString(R.string.ebook_user_selected_lib_code), "000000");
				// The local variable is updated too, so the membership check below tests "000000"
				// rather than the empty value.
				savedLibCode = "000000";
			}

			if (savedLibCode.trim().length() != 0 && libInfoList != null && libInfoList.size() != 0) {
				boolean isExistsLib = false;
				for (int i = 0; i < libInfoList.size(); i++) {
					if (libInfoList.get(i).getLibCode() != null &&
            				libInfoList.get(i).getLibCode().equals(savedLibCode) == true) {
						isExistsLib = true;
						break;
					}
				}
				if ( isExistsLib == false ) {
					LibropiaUtil.setSharedData(getApplicationContext(), getResources()
							.getString(R.string.ebook_user_selected_lib_code), "000000");
				}
			} else {
				LibropiaUtil.setSharedData(getApplicationContext(), getResources()
						.getString(R.string.ebook_user_selected_lib_code), "000000");
			}

			// Copies into a new list so the background thread never touches libList, which the
			// adapter reads on the main thread.
			if (libInfoList != null) for (int i = 0; i < libInfoList.size(); i++) newLibList.add(libInfoList.get(i));
			// The list and the adapter are refreshed on the main thread through the handler.
			libListHandler.obtainMessage(0, newLibList).sendToTarget();
		}
	};
	/**
	 * Created during activity construction, so it handles messages on the main thread. The adapter
	 * is built once over libList; later messages only replace the contents and notify it.
	 */
	private Handler libListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			libList.clear();
			libList.addAll((ArrayList<LibInfoVO>)msg.obj);
        	if (libListAdapter == null) {
        		libListAdapter = new LibListArrayAdapter(getApplicationContext(), R.layout.lib_main_menu_cell, libList);
                listLib.setAdapter(libListAdapter);
        	}
        	libListAdapter.notifyDataSetChanged();

		}
	};

	/**
	 * Runs on platformThread. It builds the platform URL from the server and path resources plus
	 * user_id, udid and version query parameters, then fetches it through EbookData.getLibList. A
	 * network failure or a result code other than "Y" shows a message in textNoData. Success
	 * stores ebookMainInfo and asks the main thread to start the data load.
	 */
	private Runnable ebookPlatformRunnable = new Runnable() {
		@Override
		public void run() {
			final LibropiaDataVO data;
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_ebook_server));
			sb.append(getResources().getString(R.string.url_libropia_ebook_platform));
			
			String USER_ID = LibropiaUtil.getUserId(getApplicationContext(), true, false);
			String DEVICE_ID = LibropiaUtil.getOriginDeviceId(getApplicationContext());
			
			sb.append("user_id=" + USER_ID);
			sb.append("&udid=" + DEVICE_ID);
			sb.append("&version=" + getResources().getString(R.string.version_ebook));
						
			data = EbookData.getLibList(sb.toString());

            Log.e("개인컨텐츠", "sb.toString() = " + sb.toString());
			
			if (data == null || data.isNextwrokSuccess() == false) {
				// Views may only be changed on the main thread, so the error display is posted to
				// textNoData. canDataLoad is reset right away so the screen accepts input again.
				textNoData.post(new Runnable() {
					@Override
					public void run() {
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
						layoutProgress.setVisibility(View.GONE);
					}
				});
				canDataLoad = true;
				return;
			}

			if ( data.getResultCode() == null || data.getResultCode().equals("Y") == false) {
				textNoData.post(new Runnable() {
					@Override
					public void run() {
						// Default text used when the server gives no message of its own.
						String msg = "오류입니다.";
						if (data.getResultMsg() != null && data.getResultMsg().length() != 0)
							msg = data.getResultMsg();
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
						layoutProgress.setVisibility(View.GONE);
					}
				});
				canDataLoad = true;
				return;
			}

			if (data != null && data.getContent() != null) ebookMainInfo = (EbookMainVO)data.getContent();
			// No library map means there is nothing to load for any library. The progress view is
			// hidden and the chain stops here without starting the data thread.
			if (ebookMainInfo == null || ebookMainInfo.getLibmap() == null) {
				canDataLoad = true;
				layoutProgress.post(hideProgressRunnable);
				return;
			}
			ebookPlatformHandler.sendEmptyMessage(0);
		}
	};
	private Runnable hideProgressRunnable = new Runnable() {
		@Override
		public void run() {
			layoutProgress.setVisibility(View.GONE);
		}
	};
	/**
	 * Starts the data thread from the main thread, because startMainDataThread also shows the
	 * progress view.
	 */
	private Handler ebookPlatformHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			startMainDataThread();
		}
	};

	/**
	 * Runs on mainDattaThread after a 250 ms pause; an interrupt during the pause (from onDestroy)
	 * ends it quietly. It finds the saved library in ebookMainInfo's map, fetches that library's
	 * main data URL, and stores the category URL on btnCategory. If there is no info, or the code
	 * is not in the map, it stops after hiding the progress view.
	 */
	private Runnable ebookDataRunnable = new Runnable() {
		@Override
		public void run() {
			try { Thread.sleep(250); } catch (InterruptedException e) { return; }
			String savedLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
					getResources().getString(R.string.ebook_user_selected_lib_code));
			if (savedLibCode == null || savedLibCode.trim().equals("")) {
				LibropiaUtil.setSharedData(getApplicationContext(), getResources()
						.getString(R.string.ebook_user_selected_lib_code), "000000");
				savedLibCode = "000000";
			}
			if (ebookMainInfo == null || ebookMainInfo.getLibmap() == null) {
				canDataLoad = true;
				layoutProgress.post(hideProgressRunnable);
				return;
			}
			HashMap<String, EbookLibInfoVO> map = ebookMainInfo.getLibmap();
			EbookLibInfoVO ebookLibInfo = null;
			if (map.containsKey(savedLibCode)) {
				ebookLibInfo = map.get(savedLibCode);
			}
			if (ebookLibInfo == null) {
				canDataLoad = true;
				layoutProgress.post(hideProgressRunnable);
				return;
			}
			// The main-data link is passed through getReplacedStr with an empty value and the
			// bookLearning flag before it is fetched.
			String linkUrl = LibropiaUtil.getReplacedStr(ebookLibInfo.getUrlMainDataLink(), "", isBookLearning);
			
			LibropiaDataVO data = EbookData.getMainEbook(linkUrl);

			if (ebookLibInfo.getUrlCategoryLink() != null && ebookLibInfo.getUrlCategoryLink().trim().length() != 0) {
				btnCategory.setTag(ebookLibInfo.getUrlCategoryLink());
			}

			// The list update is posted to ebookDataHandler before the empty message is sent. Both
			// go into the same main-thread queue in order, so the lists are filled before
			// handleMessage binds and shows them. The content, option and option1 fields of the
			// response fill the shelf, New and Recommended lists.
			ebookDataHandler.post(new Runnable() {
				@Override
				public void run() {
			ebookShelfDataList.clear();
			ebookNewDataList.clear();
			ebookRecommendDataList.clear();

			if (data != null && data.getResultCode() != null && data.getResultCode().equals("Y")) {
				if (data.getContent() != null) {
					ArrayList<EbookInfoVO> sList = (ArrayList<EbookInfoVO>)data.getContent();
					for (int i = 0; i < sList.size(); i++) ebookShelfDataList.add(sList.get(i));
				}
				if (data.getOption() != null) {
					ArrayList<EbookInfoVO> nList = (ArrayList<EbookInfoVO>)data.getOption();
					for (int i = 0; i < nList.size(); i++) ebookNewDataList.add(nList.get(i));
				}
				if (data.getOption1() != null) {
					ArrayList<EbookInfoVO> rList = (ArrayList<EbookInfoVO>)data.getOption1();
					for (int i = 0; i < rList.size(); i++) ebookRecommendDataList.add(rList.get(i));
				}
			}
				}
			});
			ebookDataHandler.sendEmptyMessage(0);
		}
	};
	/**
	 * Main-thread end of a data load. It hides the progress view, shows the New list or its empty
	 * message, rebuilds the shelf pages and search options, and only then sets canDataLoad back to
	 * true.
	 */
	private Handler ebookDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
        	layoutProgress.setVisibility(View.GONE);
        	
        	// Only creates the adapter when none exists. After a library change initBookList has
        	// cleared it, so the New tab is shown again even if Recommended was selected before.
        	if (ebookListAdapter == null) {
        		ebookListAdapter = new EbookListArrayAdapter(getApplicationContext(), R.layout.ebook_main_cell_list, ebookNewDataList);
        		listBook.setAdapter(ebookListAdapter);
        	}
        	if (ebookNewDataList.size() == 0){
        		listBook.setVisibility(View.GONE); 
        		textNoListData.setVisibility(View.VISIBLE);
        		textNoListData.setText(getResources().getString(R.string.msg_no_data));
        	}
        	else {
        		listBook.setVisibility(View.VISIBLE);
        		textNoListData.setVisibility(View.GONE);
        	}
        	ebookListAdapter.notifyDataSetChanged();
        	setShelf();
        	setSearchOption();

			canDataLoad = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.ebook_main );
        // Draws content behind the system bars. The insets listener below pads root_layout by the
        // bar sizes so that no content ends up under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
            getWindow().setDecorFitsSystemWindows(false);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.WHITE); 

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });  		
		
		
		layoutInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		inflater = LayoutInflater.from(EBookMainActivity.this);
		// The main content is inflated separately and later added into layoutMainContent, so its
		// views are looked up through app, while listLib and the sliding layer come from the
		// activity layout.
		app = inflater.inflate(R.layout.ebook_main_content, null);

		listLib = (ListView) findViewById(R.id.listLib);
		
		layoutShelf = app.findViewById(R.id.layoutShelf);
		layoutAnimation = app.findViewById(R.id.layoutAnimation);
		layoutMainCover = app.findViewById(R.id.layoutMainCover);
		layoutShelfImage = app.findViewById(R.id.layoutShelfImage);
		slideMenuLayout = (SlidingMenuLayout) app.findViewById(R.id.slideLayout);
		pointLayout = (LinearLayout) app.findViewById(R.id.pagePoint);
		textTitle = (TextView) app.findViewById(R.id.textTitle);

		textNoListData = (TextView) app.findViewById(R.id.textNoListData);
		textNoShelfData = (TextView) app.findViewById(R.id.textNoShelfData);

		btnEditTextDelete = (Button) app.findViewById(R.id.btnEditTextDelete);

		listBook = (ListView) app.findViewById(R.id.listBook);
		layoutProgress = app.findViewById(R.id.layoutProgress);
		textNoData = (TextView) app.findViewById(R.id.textNoData);

		editSearch = (EditText) app.findViewById(R.id.editSearch);

		btnSearch = (Button) app.findViewById(R.id.btnSearch);
		btnLibs = (Button) app.findViewById(R.id.btnLibs);
		btnResize = (Button) app.findViewById(R.id.btnResize);
		btnNew = (Button) app.findViewById(R.id.btnNew);
		btnRecommend = (Button) app.findViewById(R.id.btnRecommend);
		btnCategory = (Button) app.findViewById(R.id.btnCategory);
		ImageView btnSlide = (ImageView) app.findViewById(R.id.btnSlide);

		// The search scope button starts with the integrated search label; setSearchOption
		// replaces it with the library name once data has loaded.
		btnLibs.setText("통합검색");

		listLib.setDivider( new ColorDrawable(Color.parseColor( "#ededed" )) );
		listLib.setDividerHeight( 2 );
		listLib.setOnItemClickListener(onLibItemClick);

		listBook.setOnItemClickListener(onBookItemClick);

		btnSlide.setOnClickListener(onClick);
		btnEditTextDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSearch.setText("");
            }
        });
		btnNew.setSelected(true);
		btnNew.setOnClickListener(onClick);
		btnRecommend.setOnClickListener(onClick);
		btnCategory.setOnClickListener(onClick);
		btnResize.setOnClickListener(onClick);
		btnLibs.setOnClickListener(onClick);
		btnSearch.setOnClickListener(onClick);
		layoutMainCover.setOnClickListener(onClick);
		// The clear button is shown only while the search box has text.
		editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0) { btnEditTextDelete.setVisibility(View.VISIBLE); }
                else {btnEditTextDelete.setVisibility(View.GONE);}
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) { }
            @Override public void afterTextChanged(Editable s) { }
        });
		// Searches on the keyboard's search action or on Enter. For a hardware Enter key, only the
		// key-down event starts a search, but both down and up are reported as handled.
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        goSearch();
                    }
                    handled = true;
                }
				return handled;
			}
		});

		// Smaller side of the screen in dp. With a phone under 600 dp and a density below 1.6, the
		// shelf is fixed at 110 dp. For example, a 480×800 screen at density 1.0 gives sw = 480,
		// so the shelf becomes 110 px tall.
		int sw = Math.min( (int)(dm.widthPixels / dm.density), (int)(dm.heightPixels / dm.density));

		if ( sw < 600 && dm.density < 1.6) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			lp.height = (int)(dm.density * 110 );
			layoutShelf.setLayoutParams( lp );
		}
		
		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
		LinearLayout mlayoutMainContent = (LinearLayout)findViewById(R.id.layoutMainContent);
		mSlidingLayer.setShadowWidth((int) dm.density * 10);
		mSlidingLayer.setShadowDrawable(R.drawable.bg_devider);
		mSlidingLayer.setCloseView(layoutMainCover);
		// The side layer spans the screen width minus lib_list_margin_right, so part of the main
		// content stays visible beside it.
		mSlidingLayer.getLayoutParams().width = (int)(dm.widthPixels - getResources().getDimension(R.dimen.lib_list_margin_right));

		mlayoutMainContent.addView(app);
		
		// In book-learning mode there is no side menu and no New/Recommended tabs.
		if(getIntent().hasExtra("bookLearning")){
			isBookLearning = getIntent().getBooleanExtra("bookLearning", false);
			
			btnSlide.setVisibility(View.INVISIBLE);
			app.findViewById(R.id.layoutTab).setVisibility(View.GONE);
		}
		
		
	}


/**
 * Interrupting ends ebookDataRunnable if it is still in its initial sleep.
 */
@Override
protected void onDestroy() { super.onDestroy(); if (mainDattaThread != null) mainDattaThread.interrupt(); mainDattaThread = null; }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// In book-learning mode any key closes the screen; the event is still passed to the
		// superclass afterwards. Otherwise Back first closes an open side layer and consumes the
		// event.
		if(isBookLearning){
			finish();
		}else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if (mSlidingLayer != null && mSlidingLayer.isOpened() == true) {
				mSlidingLayer.closeLayer(true);
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();

		libListThread = null;
		platformThread = null;
	}
	/**
	 * Every time the window regains focus (for example on return from another screen), the library
	 * list is reloaded so the saved code is checked again. The platform and data chain runs only
	 * on the first focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus == true) {
			
			if (isFocusInit == true) {
				isFocusInit = false;
				startLibListThread(); // 라이브러리 목록
				startPlatformThread(); // 도서관별 리스트
			}
			else startLibListThread(); // 라이브러리 목록
			
		}
	}
	/**
	 * Sends the trimmed keyword, the three search URLs (integrated, my-libraries, selected
	 * library) and the current searchOption to the search screen. It does nothing before
	 * ebookMainInfo has loaded or when the saved library is not in the map, and it shows a prompt
	 * when the keyword is empty.
	 */
	private void goSearch() {
		if (editSearch == null || ebookMainInfo == null) return;
		String keyword = editSearch.getText().toString().trim();
		if (keyword.length() == 0) {
			LibropiaUtil.showMsgWindow(EBookMainActivity.this, "알림", "검색어를 입력하세요", "확인");
			return;
		}
		
		String savedLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
				getResources().getString(R.string.ebook_user_selected_lib_code));
		HashMap<String, EbookLibInfoVO> map = ebookMainInfo.getLibmap();
		EbookLibInfoVO ebookLibInfo = null;
		if (map.containsKey(savedLibCode)) ebookLibInfo = map.get(savedLibCode);
		if (ebookLibInfo == null) return;

		String totalSearch = ebookMainInfo.getUrlTotalSearch();
		String myLibSearch = ebookMainInfo.getUrlMyLibTotalSearch();
		String libSearch = ebookLibInfo.getUrlSearchLink();

		Intent i = new Intent(EBookMainActivity.this, EBookSearchActivity.class);
		i.putExtra("libName", textTitle.getText());
		i.putExtra("totalSearch", totalSearch);
		i.putExtra("myLibSearch", myLibSearch);
		i.putExtra("libSearch", libSearch);
		i.putExtra("serviceNum", searchOption);
		i.putExtra("keyword", keyword);
		i.putExtra("bookLearning", isBookLearning);
		startActivity(i);
	}
	/**
	 * Prepares for a library change: the New tab is selected, the old category URL is dropped, and
	 * the next data load builds a new list adapter.
	 */
	private void initBookList() {
		btnNew.setSelected(true);
		btnRecommend.setSelected(false);
		btnCategory.setTag(null);
		ebookListAdapter = null;
	}

	/**
	 * 검색옵션 설정 시작
	 */
	private void setSearchOption() {
		// The library name comes from the local library database, not from the server response. If
		// no name is found, the title and the third option are set to an empty string.
		String savedLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
				getResources().getString(R.string.ebook_user_selected_lib_code));
		LibManageListDBHelper helper = new LibManageListDBHelper(getApplicationContext());
		LibInfoVO libInfo = helper.getLibYnInfo(savedLibCode);

		String libName = "";
		if (libInfo != null && libInfo.getLibName() != null && libInfo.getLibName().trim().length() != 0)
			libName = libInfo.getLibName();
		// Final copy so the click listener below can show the name that was current when the popup
		// was built.
		final String optionLibName = libName;

		textTitle.setText(libName);

        ActionItem option1 = new ActionItem();
        option1.setTitle("통합검색");

        ActionItem option2 = new ActionItem();
        option2.setTitle("인증도서관");

        ActionItem option3 = new ActionItem();
        option3.setTitle(libName);

        // A new popup is built on every data load. Its three items are in fixed order, so the
        // position passed to the listener maps directly to searchOption 0, 1 or 2.
        quickAction = new QuickAction(getApplicationContext());
        quickAction.setAnimStyle(3);
        quickAction.addActionItem(option1);
        quickAction.addActionItem(option2);
        quickAction.addActionItem(option3);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
            	if (btnLibs != null) {
            		if (pos == 0) {
                        searchOption = 0;
                        btnLibs.setText("통합검색");
                    } else if (pos == 1) {
                        searchOption = 1;
                        btnLibs.setText("인증도서관");
                    } else {
                        searchOption = 2;
                        btnLibs.setText(optionLibName);
                    }
            	}
                quickAction.dismiss();
            }
        });

		searchOption = 2;
		btnLibs.setText(libName);
	}
	/**
	 * 검색옵션 설정 끝
	 */

	private void setShelf() {
		// An empty shelf list shows the no-data text in place of the image pages and leaves the
		// old pages untouched.
		if (ebookShelfDataList != null && ebookShelfDataList.size() == 0) {
			textNoShelfData.setVisibility(View.VISIBLE);
			layoutShelfImage.setVisibility(View.GONE);
			textNoShelfData.setText(getResources().getString(R.string.msg_no_data));
			return;
		}

		textNoShelfData.setVisibility(View.GONE);
		layoutShelfImage.setVisibility(View.VISIBLE);

		// Removes the previous pages and scrolls back to the first one, so a new library never
		// starts on a stale page.
		slideMenuLayout.removeAllViews();

		slideMenuLayout.post(new Runnable() {
			@Override
			public void run() {
				slideMenuLayout.scrollTo(0, 0);
			}
		});

		if (drawPoint != null)  drawPoint.setCurrentPage(0);

		// Every page is given layoutSlideParent's current width, so each page fills exactly one
		// screen of the horizontal slider.
		LinearLayout self = (LinearLayout) findViewById(R.id.layoutSlideParent);
		LinearLayout listFrame = new LinearLayout(getApplicationContext());
		listFrame.setOrientation(LinearLayout.HORIZONTAL); // 하위에 있는 객체들을 별도의 레이아웃에 추가

		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		pm.width = self.getWidth();

		DisplayMetrics metrics = dm;
		int sw = Math.min( (int)(metrics.widthPixels / metrics.density), (int)(metrics.heightPixels / metrics.density));

		View layoutView;
		LinearLayout childList;
		int pageListCnt = 0;
		int pageCount = 0;

		// Builds at most ten pages. pageListCnt is the number of image slots in the inflated shelf
		// cell, and pageCount is the book count divided by it, rounded up. The loop stops once i
		// exceeds pageCount. For example, 7 books in 4 slots give pageCount 2: page 0 shows books
		// 0–3, and page 1 shows books 4–6 with slot 3 left unfilled.
		for (int i = 0; i < 10; i++) {
			// Uses the same small-screen test as onCreate to pick the compact shelf cell.
			if (metrics.density < 1.6 && sw < 600) {
				layoutView = layoutInflater.inflate(R.layout.ebook_main_cell_shelf_small, null);
			} else {
				layoutView = layoutInflater.inflate(R.layout.ebook_main_cell_shelf, null);
			}

			childList = (LinearLayout) layoutView.findViewById(R.id.layoutImages);
			pageListCnt = childList.getChildCount();
			if (ebookShelfDataList != null) pageCount = (int)Math.ceil(ebookShelfDataList.size() / (float)pageListCnt);
			if (i > pageCount) break;

			for (int k = 0, j; k < pageListCnt; k++) {
				// Global index of the book for slot k on page i; slots past the end of the list
				// are skipped.
				j = pageListCnt * i + k;
				if (ebookShelfDataList == null || ebookShelfDataList.size() <= j) continue;

				EbookInfoVO shelfVO = ebookShelfDataList.get(j);
				if ( shelfVO == null) continue;

				ImageView img = null;

				img = (ImageView)childList.getChildAt(k);
				if (shelfVO.getThumbnail() == null || shelfVO.getThumbnail().length() == 0)
					img.setImageResource(R.drawable.ebook_book_noimages);
				else
                    ImageLoader.loadImage(shelfVO.getThumbnail(), img); // 책들을 로딩..
				img.setContentDescription(shelfVO.getTitle());
				img.setOnClickListener(onClick);
				// The tag carries the book to the shared onClick handler, which opens its detail
				// page.
				img.setTag(shelfVO);
			}

			listFrame.addView(layoutView, pm);
		}

		// 하단페이지 카운트 계산 페이지 아래점들로 마지막 페이지 계산
		drawPoint = new PageDotsView(getApplicationContext());
		drawPoint.setPageCount(pageCount);
		drawPoint.setCurrentPage(1);

		// 하단점들먼저 생성
		if (pointLayout.getChildCount() != 0) pointLayout.removeAllViews();

		pointLayout.addView(drawPoint);
		slideMenuLayout.setLayoutCount(pageCount);
		slideMenuLayout.setOnScreenSwitchListener(onScreenSwitchListener);
		slideMenuLayout.addView(listFrame);
	}

	/**
	 * 도서관 목록 가져오기 위한 쓰레드 생성
	 */
	private void startLibListThread() {
		libListThread = new Thread(libListrunnable);
		libListThread.start();
	}
	/**
	 * Clears canDataLoad and shows progress on the calling thread before the worker starts, so it
	 * must be called from the main thread; ebookPlatformHandler does so after the platform fetch.
	 */
	private void startMainDataThread() {
		canDataLoad = false;
        layoutProgress.setVisibility(View.VISIBLE);

        mainDattaThread = new Thread(ebookDataRunnable);
		mainDattaThread.start();
	}
	/**
	 * 도서관 선정 및 메인 도서 표지 정보 가져오기 위한 쓰레드 생성
	 */
	private void startPlatformThread() {
		// Same contract as startMainDataThread; the platform worker itself starts the data thread
		// when it succeeds.
		canDataLoad = false;
        layoutProgress.setVisibility(View.VISIBLE);
		platformThread = new Thread(ebookPlatformRunnable);
		platformThread.start();
	}
	
    /**
     * 도서 리스트를 불러오는 아답터
     */
    private class EbookListArrayAdapter extends ArrayAdapter<EbookInfoVO> {
        private ArrayList<EbookInfoVO> items;
        private int rsrc;

        public EbookListArrayAdapter(Context context, int textViewResourceId, ArrayList<EbookInfoVO> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.rsrc = textViewResourceId;
        }
        
        public class MenuListViewHolder {
        	public ImageView imageBook;
        	public TextView textTitle;
        	public TextView textAuthor;
        	public TextView textComcode;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	MenuListViewHolder viewHolder;
            View v = convertView;
            
        	if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rsrc, parent, false);
                
                viewHolder = new MenuListViewHolder();
                viewHolder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
                viewHolder.textTitle = (TextView) v.findViewById(R.id.textTitle);
                viewHolder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
                viewHolder.textComcode = (TextView)v.findViewById(R.id.textComcode);
                
                v.setTag(viewHolder);
            } else viewHolder = (MenuListViewHolder) v.getTag();
            
            // A missing title, author or comcode is written as an empty string, so a recycled row
            // never keeps a previous book's text.
            if (items.size() > position) {
                EbookInfoVO vo = items.get(position);
                if (vo != null) {
                    if (vo.getThumbnail() == null || vo.getThumbnail().length() == 0)
                        viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    else ImageLoader.loadImage(vo.getThumbnail(), viewHolder.imageBook);
                    if (vo.getTitle() != null)
                    	viewHolder.textTitle.setText(vo.getTitle());
                    else viewHolder.textTitle.setText("");
                    if (vo.getAuthor() != null )
                    	viewHolder.textAuthor.setText(vo.getAuthor() );
                    else viewHolder.textAuthor.setText("");
                    if (vo.getComcode() != null)
                    	viewHolder.textComcode.setText(vo.getComcode());
                    else viewHolder.textComcode.setText("");
            	}
            }
            
            return v;
        }
    }
	
    

    /**
     * 도서관 리스트 불러오는 아답터
     */
    private class LibListArrayAdapter extends ArrayAdapter<LibInfoVO> {
        private ArrayList<LibInfoVO> items;
        private int rsrc;

        public LibListArrayAdapter(Context context, int textViewResourceId, ArrayList<LibInfoVO> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.rsrc = textViewResourceId;
        }
        
        public class MenuListViewHolder {
        	public ImageView iconSearchBook;
            public ImageView iconSeatInfo;
            public ImageView iconEBook;
            public ImageView iconAgree;
            public TextView libName;
            public ImageView imageCertified;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	MenuListViewHolder viewHolder;
            View v = convertView;
            
        	if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rsrc, parent, false);
                
                viewHolder = new MenuListViewHolder();
                viewHolder.iconAgree = (ImageView) v.findViewById(R.id.iconAgree);
                viewHolder.iconSearchBook = (ImageView) v.findViewById(R.id.iconSearchBook);
                viewHolder.iconEBook = (ImageView) v.findViewById(R.id.iconEBook);
                viewHolder.iconSeatInfo = (ImageView) v.findViewById(R.id.iconSeatInfo);
                viewHolder.libName = (TextView) v.findViewById(R.id.libName);
                viewHolder.imageCertified = (ImageView) v.findViewById(R.id.imageCertified);
                
                v.setTag(viewHolder);
            } else viewHolder = (MenuListViewHolder) v.getTag();

            if (items.size() > position) {
            	LibInfoVO vo = items.get(position);
                if (vo != null) {
                	if ( vo.getLibName() != null ) viewHolder.libName.setText(vo.getLibName() );
                	else viewHolder.libName.setText("");
                	if ( vo.getYnAgree() != null && vo.getYnAgree().equalsIgnoreCase("Y")) viewHolder.iconAgree.setVisibility( View.VISIBLE );
                	else viewHolder.iconAgree.setVisibility( View.GONE );
                	if ( vo.getYnBookSearch() != null && vo.getYnBookSearch().equalsIgnoreCase("Y")) viewHolder.iconSearchBook.setVisibility( View.VISIBLE );
                	else viewHolder.iconSearchBook.setVisibility( View.GONE );
                	if ( vo.getYnEbook() != null && vo.getYnEbook().equalsIgnoreCase("Y")) viewHolder.iconEBook.setVisibility( View.VISIBLE );
                	else viewHolder.iconEBook.setVisibility( View.GONE );
                	if ( vo.getYnSeat() != null && vo.getYnSeat().equalsIgnoreCase("Y")) viewHolder.iconSeatInfo.setVisibility( View.VISIBLE );
                	else viewHolder.iconSeatInfo.setVisibility( View.GONE );
                	// The certified badge becomes INVISIBLE rather than GONE, so it keeps its
                	// space and library names stay aligned; the other icons collapse.
                	if ( vo.getYnCertify() != null && vo.getYnCertify().equalsIgnoreCase("Y")) viewHolder.imageCertified.setVisibility( View.VISIBLE );
                	else viewHolder.imageCertified.setVisibility( View.INVISIBLE );
                }
            }
            return v;
        }
    }

    /**
     * 메인 북 표지 이미지 스와핑
     */
    private final SlidingMenuLayout.ScreenSwitchListener onScreenSwitchListener = new SlidingMenuLayout.ScreenSwitchListener() {
    	@Override
    	public void onScreenSwitched(final int screen) { drawPoint.setCurrentPage(screen + 1); }
	};
}
