/*
 * Drives the personal library screen. A slide-out list has an e-book entry at row 0 and
 * server-side shelves of saved books after it, and both kinds of content are drawn in one grid.
 * Most tasks set canDataLoad false and show layoutProgress before their work, then clear both
 * afterwards, and several click handlers refuse to start a load while canDataLoad is false. The
 * e-book path runs the platform task to learn myLibraryMainUrl and then the e-book shelf task.
 * Shelf paths run the menu task and then the shelf book task, which reads lastClickStudyId and
 * sortingNum. Deletes, returns, child-screen results and a refresh broadcast each end by starting
 * the matching reload task.
 */
package eco.app.libropia.v2.mylib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.download.FileManager;
import eco.app.libropia.v2.ebook.model.EbookMainVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.add.MyLibShelfAddActivity;
import eco.app.libropia.v2.mylib.data.MyEbookData;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibBookVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import eco.app.libropia.v2.mylib.model.MyLibMenuVO;
import eco.app.libropia.v2.mylib.websearch.WebSearchActivity;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;
import kr.co.obrinex.common.view.SlidingLayer;
import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * @File : MyLibMainActivity.java
 * @Title : 나의 서재 메인
 *
 */
public class MyLibMainActivity extends CommonActivity {
    /**
     * Number of grid columns, read from gridContent once the menu has loaded, with 3 as the
     * fallback. The e-book padding rounds the grid up to a multiple of this value, so a wrong
     * value leaves a ragged last row.
     */
    private int columnCount = 0;                    		// 한라인의 컬럼수
    /**
     * Base URL of the e-book personal library, filled in by the platform task. A null or blank
     * value is treated as offline: returns are refused, and tapping the e-book entry has to run
     * the platform task first to resolve it.
     */
    private String myLibraryMainUrl = null;        		// 전자책 나의 서재 URL

    /**
     * Books of the current shelf followed by trailing null cells that act as empty grid slots.
     * This is the live backing list of bookAdapter, so clearing or refilling it in place changes
     * what that grid shows after notifyDataSetChanged.
     */
    private ArrayList<MyLibBookVO> myLibBookList = new ArrayList<MyLibBookVO>();            // 책 리스트
    /**
     * Plays the same role for e-books and ebookAdapter. The btnEdit handler decides which adapter
     * to refresh by checking which of the two lists is non-empty, so only one of them may hold
     * entries at a time.
     */
    private ArrayList<MyLibEbookVO> ebookList = new ArrayList<MyLibEbookVO>();              // 전자책 리스트
    /**
     * Menu entries backing menuListAdapter, refilled in place by MyMenuListAsyncTask. Position 0
     * is handled as the e-book entry; every later position is a shelf.
     */
    private ArrayList<MyLibMenuVO> menuList = new ArrayList<MyLibMenuVO>();                 // 메뉴 리스트
    private ArrayAdapter<MyLibMenuVO> menuListAdapter = null;                               // 메뉴 어댑터
    /**
     * Sort popup built once in setSearchOption. The index of the item picked becomes sortingNum.
     */
    private QuickAction quickAction = null;                                           	    // 퀵 메뉴

    /**
     * Shows the delete, return, open and audio-index dialogs for grid items. Those dialogs receive
     * this activity as their context.
     */
    private MyLibManager myLibManager = null;              		// 서재 매니저
    /**
     * Fetches e-book lists and reports whether its last network call succeeded. Both e-book list
     * tasks check that flag after loading.
     */
    private MyEbookData myEbookData = null;        		// 전자책 데이터

    private LayoutInflater layoutInflater = null;  		// 인플레이터
    private DisplayMetrics metrics = null;         		// 디스플레이 파라미터

    private SlidingLayer mSlidingLayer = null;     		// 슬라이딩 메뉴

    /**
     * Content view inflated separately in onCreate and added to layoutMainContent. Most content
     * widgets are looked up inside it rather than in the activity layout.
     */
    private View app = null;                        		// 메인 컨텐츠
    /**
     * Cover over the content that closes the sliding layer when tapped. onCreate registers it as
     * the layer's close view.
     */
    private View layoutMainCover = null;     		// 메뉴 열기 카버

    private GridView gridContent = null;         		// 내용
    private ListView listLib = null;                		// 도서관 리스트
    private TextView textTitle = null;           		// 메뉴 이름
    private TextView textNoData = null;         		// 데이터 없음 메시지
    /**
     * Inline spinner, shown by the tasks for as long as canDataLoad is false.
     */
    private View layoutProgress = null;     	// 프로그래스바

    /**
     * Shared by two tasks. The platform task shows it and the e-book shelf task dismisses it, or
     * the platform task itself when storage is not mounted.
     */
    private ProgressDialog progressDialog = null;           // 데이터 로딩 프로그래스

    private Button btnSort = null;
    private Button btnAllDelete = null;
    /**
     * Visible only in the e-book view. Other code reads its visibility to tell whether the e-book
     * list or a shelf is on screen.
     */
    private TextView textEbookReturn = null;

    /**
     * Toggled by btnShelfEdit. While it is true, the menu adapter hides the book counts and shows
     * modify and delete buttons on shelves that are not marked default.
     */
    private boolean isShelfEditMode = false;                // 서재 편집 모드
    /**
     * Toggled by btnEdit and reset to false whenever a view is loaded. While it is true, tapping a
     * cover deletes or returns the item instead of opening it, and the state icons show delete.
     */
    private boolean isEditMode = false;                     // 내용 편집 모드
    /**
     * Busy flag. Tasks set it false in onPreExecute and true in onPostExecute, and the handlers
     * that check it refuse another load in between, showing a loading notice where a message is
     * given.
     */
    private boolean canDataLoad = true;			// 로드 가능한지

    /**
     * Parent ID of the shelf on screen. It is passed along with the book-list request to the
     * parser.
     */
    private String lastClickParentsStudyId = "";     // 마지막으로 클릭한것 (부모서재)
    /**
     * ID of the shelf on screen. The book-list, delete and all-delete requests send it as studyId,
     * and deleteShelf compares against it to decide whether the view must change.
     */
    private String lastClickStudyId = "";                      // 마지막으로 클릭한것
    /**
     * Parent ID of the shelf the server marks default. MyMenuListAsyncTask sets it, and creating a
     * new shelf is refused while it is still null.
     */
    private String defaultStudyId = null;        // 기본 서재 ID

    /**
     * Sort index 0 to 2 from the sort popup, sent to the server as sortOption. It is reset to 0
     * whenever a shelf is opened through loadShelfData.
     */
    private int sortingNum = 0;                             // 정렬

    /**
     * Created once and bound to ebookList, so later in-place changes to that list show after
     * notifyDataSetChanged.
     */
    private EbookContentAdapter ebookAdapter = null;        // 내용 어댑터
    private BookContentAdapter bookAdapter = null;        // 내용 어댑터

    /**
     * Makes unregisterReceiver in onStop run only after onResume has registered the receiver;
     * calling it without a registration throws.
     */
    private boolean receiverRegisted = false;

    private MyMenuListAsyncTask task = null;
    /**
     * Task instances kept in fields so onDestroy can cancel them. MyMenuListAsyncTask executes the
     * platform instance created in onCreate when it restores the e-book view.
     */
    private EbookShelfAsyncTask ebookShelfAsyncTask = null;
    private EbookPlatformAsyncTask ebookPlatformAsyncTask = null;

    private OnItemLongClickListener onItemLongClick = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // While a load is running the press is swallowed and nothing is offered.
            if(!canDataLoad) {
                return true;
            }

            // Guards against a position past the end of menuList, then offers deletion only for
            // shelves whose default flag is N. Returning true consumes every long press, so no
            // item click follows it.
            if (menuList.size() > position) {
                MyLibMenuVO menu = menuList.get(position);
                if(menu.getIsDefaultYn() != null && menu.getIsDefaultYn().equalsIgnoreCase("N")){
                    showDelMsg(menu);
                }
            }

            return true;
        }
    };

    private OnItemClickListener onLibItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> arg0, View arg1, final int position, long arg3) {
            // Row 0 opens the e-book view. Any other row goes through loadShelfData, which does
            // its own bounds and busy checks.
            if (position == 0) {
                if(canDataLoad) {
                    // Saves the position so MyMenuListAsyncTask can reopen this view on the next
                    // start.
                    LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_mylib_use_position), position+"");
                    // Shows the return hint and hides the sort and all-delete buttons, which only
                    // apply to shelves.
                    textEbookReturn.setVisibility(View.VISIBLE);
                    btnSort.setVisibility(View.GONE);
                    btnAllDelete.setVisibility(View.GONE);
                    mSlidingLayer.closeLayer(true);
                    textTitle.setText("전자책");
                    isEditMode = false;
                    // Clears both lists and the grid before the new load, so cells from the
                    // previous view cannot remain or be tapped meanwhile.
                    initWindow();
                    // If the URL is already known, the e-book shelf fetch runs directly. Otherwise
                    // the platform task resolves the URL first and starts the shelf task from its
                    // own onPostExecute.
                    if (myLibraryMainUrl != null && myLibraryMainUrl.trim().length() != 0) {
                        ebookShelfAsyncTask = new EbookShelfAsyncTask();
                        ebookShelfAsyncTask.execute();
                    } else {
                        ebookPlatformAsyncTask = new EbookPlatformAsyncTask();
                        ebookPlatformAsyncTask.execute();
                    }
                } else {
                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "데이터 로딩 중입니다.", "확인");
                }
            } else {
                loadShelfData(position);
            }
        }

    };

    private OnLongClickListener onLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Long press on a grid cover, where the tag's type selects the book path or the e-book
            // path. Returns true whenever a tag is present, so the press is consumed; untagged
            // padding cells return false and let it pass.
            if (v.getTag() != null) {
                if (v.getTag() instanceof MyLibBookVO) {
                    MyLibBookVO book = (MyLibBookVO) v.getTag();

                    // Deleting a saved book needs both a non-blank ISBN and a non-blank e-book
                    // flag; anything else is ignored silently.
                    if (book != null
                        && book.getBookIsbn() != null
                        && book.getBookIsbn().trim().length() != 0
                        && book.getIsEbookYn() != null
                        && book.getIsEbookYn().trim().length() != 0
                    ) {
                        myLibManager.showDeleteBookMsg(MyLibMainActivity.this, book);
                    }
                } else if (v.getTag() instanceof MyLibEbookVO) {
                    MyLibEbookVO ebook = (MyLibEbookVO) v.getTag();

                    // A blank library URL means the list was loaded without the server, so the
                    // return is refused with an explanation.
                    if (myLibraryMainUrl == null || myLibraryMainUrl.trim().length() == 0) {
                        LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "오프라인 상태에서는 전자책을 반납할 수 없습니다. " +
                                "오프라인이 아닌 경우 재로딩 후 반납하시기 바랍니다.", "확인");
                    } else {
                        // The special-cased company code is always offered a return. Other e-books
                        // are offered one only when they carry a non-blank return link.
                        if (ebook != null && ebook.getComcode() != null && ebook.getComcode().equalsIgnoreCase("LIBROPIA")) {
                            myLibManager.showDeleteEbookMsg(MyLibMainActivity.this, ebook);
                        } else {
                            if (ebook.getReturnLink() != null && ebook.getReturnLink().trim().length() != 0) {
                                myLibManager.showDeleteEbookMsg(MyLibMainActivity.this, ebook);
                            }
                        }
                    }
                }

                return true;
            }
            return false;
        }
    };

    private OnClickListener onClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves every button on the screen, and the view ID selects the action.
            // Views that match no ID are grid covers, whose tag holds the book or e-book to act
            // on.
            int id = v.getId();

            if (id == R.id.btnSlide) {
                if (mSlidingLayer == null) {
                    return;
                }
                if (!mSlidingLayer.isOpened()) {
                    mSlidingLayer.openLayer(true);
                }
            } else if (id == R.id.btnShelfEdit) {
                // Flips the shelf edit mode, then redraws the menu rows with or without their edit
                // buttons.
                isShelfEditMode = (isShelfEditMode ? false : true);
                if (menuListAdapter != null) {
                    menuListAdapter.notifyDataSetChanged();
                }
            } else if (id == R.id.layoutMainCover) {
                if (mSlidingLayer == null) {
                    return;
                }
                // Tapping the cover closes an open layer. If the layer is already closed, the
                // cover is simply hidden.
                if (mSlidingLayer.isOpened()) {
                    mSlidingLayer.closeLayer(true);
                } else {
                    layoutMainCover.setVisibility(View.GONE);
                }
            } else if (id == R.id.btnEdit) {
                if(!canDataLoad) {
                    return;
                }

                // Flips the content edit mode, which switches both the tap behaviour and the state
                // icons.
                isEditMode = (isEditMode ? false : true);

                // initWindow and the loaders keep only one list filled at a time, so the non-empty
                // list identifies the adapter on screen. If both lists are empty, nothing is
                // refreshed.
                if(ebookList.size() != 0 && myLibBookList.size() == 0) {
                    ebookAdapter.notifyDataSetChanged();
                } else if(myLibBookList.size() != 0 && ebookList.size() == 0) {
                    bookAdapter.notifyDataSetChanged();
                }
            } else if (id == R.id.btnWebSearch) {
                Intent intent = new Intent(MyLibMainActivity.this, WebSearchActivity.class);
                // The search screen's return always triggers reloads in onActivityResult, whatever
                // the result code.
                startActivityForResult(intent, GlobalVariable.WEB_SEARCH_ACTIVITY);

            } else if (id == R.id.btnSort) {
                if(!canDataLoad) {
                    return;
                }

                if (quickAction != null) {
                    quickAction.show(v);
                }
            } else if (id == R.id.btnAlldelete) {
                // Asks for confirmation before deleting. A shelf without books only gets an
                // information dialog.
                if(!myLibBookList.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyLibMainActivity.this);
                    builder.setTitle("알림");
                    builder.setMessage("현재 서재에 추가된 모든 관심도서를 삭제하시겠습니까?");
                    builder.setPositiveButton("전체삭제", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 전체 관심도서삭제
                            String isUsePlatform_yn = "";
                            String categ = "";
                            String comKey = "";
                            String allIsbn = "";

                            // MyShelfBookAsyncTask stores the comma-joined ISBN string on the last
                            // real book. Padding entries are null and skipped, so after the loop
                            // allIsbn holds the value of the last non-null book, which is that
                            // joined string.
                            for(int i=0; i < myLibBookList.size(); i++) {
                                MyLibBookVO book = myLibBookList.get(i);

                                if(book != null) {
                                    allIsbn = book.getAllBookIsbn();
                                }
                            }

                            // An empty platform flag selects the non-platform delete service, so
                            // the last two arguments are never sent. The shelf itself is reloaded
                            // from the task's onPostExecute.
                            new ShelfBookAllDeleteAsyncTask().execute(isUsePlatform_yn, allIsbn, comKey, categ);

                            // Also refreshes the shelf menu. Passing true, false keeps it from
                            // restoring the saved view or reopening a shelf.
                            MyMenuListAsyncTask menuListTask = new MyMenuListAsyncTask(true, false);
                            menuListTask.execute();

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create();
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyLibMainActivity.this);
                    builder.setTitle("알림");
                    builder.setMessage("서재에 추가된 관심도서가 없습니다.");
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create();
                    builder.show();
                }
            } else if (id == R.id.btnShelfAdd) {

            	    // defaultStudyId is filled by MyMenuListAsyncTask. Until that task finds a
            	    // default shelf, the add screen cannot be opened.
            	    if(defaultStudyId == null) {
            		    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "서재 키를 찾을 수 없습니다.", "확인");
            		    return;
                }

                Intent intent = new Intent(MyLibMainActivity.this, MyLibShelfAddActivity.class);
                // isEdit false opens the add screen in create mode, and the default shelf ID is
                // sent as the parent.
                intent.putExtra("isEdit", false);
                intent.putExtra("studyId", defaultStudyId);
                startActivityForResult(intent, GlobalVariable.ADD_SHELF_ACTIVITY);

            } else if (id == R.id.imageDelete) {
                // The delete and modify icons carry their menu entry as tag; the menu adapter sets
                // it in shelf edit mode. Both actions are ignored while a load is running.
                if (v.getTag() != null && canDataLoad) {
                    MyLibMenuVO menu = (MyLibMenuVO) v.getTag();
                    showDelMsg(menu);
                }
            } else if (id == R.id.imageModify) {
                if (v.getTag() != null && canDataLoad) {
                    MyLibMenuVO menu = (MyLibMenuVO) v.getTag();
                    // Renaming needs both the old name and the shelf ID, which are passed to the
                    // add screen in edit mode.
                    if(menu.getName() != null && menu.getMenuId() != null) {
                        Intent intent = new Intent(MyLibMainActivity.this, MyLibShelfAddActivity.class);
                        intent.putExtra("isEdit", true);
                        intent.putExtra("studyId", menu.getMenuId());
                        intent.putExtra("oldStudyName", menu.getName());
                        startActivityForResult(intent, GlobalVariable.ADD_SHELF_ACTIVITY);
                    }
                }
            } else {
                if (v.getTag() != null && canDataLoad) {
                    if (v.getTag() instanceof MyLibEbookVO) {
                        MyLibEbookVO ebook = (MyLibEbookVO) v.getTag();
                        // In edit mode a tap returns the e-book, under the same rules as a long
                        // press.
                        if (isEditMode) {
                            if (myLibraryMainUrl == null || myLibraryMainUrl.trim().length() == 0) {
                                LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "오프라인 상태에서는 전자책을 반납할 수 없습니다. " +
                                        "오프라인이 아닌 경우 재로딩 후 반납하시기 바랍니다.", "확인");
                                return;
                            }

                            if (ebook != null && "LIBROPIA".equalsIgnoreCase(ebook.getComcode())) {
                                myLibManager.showDeleteEbookMsg(MyLibMainActivity.this, ebook);
                            } else {
                                if (ebook.getReturnLink() != null && ebook.getReturnLink().trim().length() != 0) {
                                    myLibManager.showDeleteEbookMsg(MyLibMainActivity.this, ebook);
                                }
                            }
                        } else {
                            // Opening an e-book needs mounted external storage. Otherwise the
                            // no-data text shows the mount message and nothing opens.
                            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                textNoData.setVisibility(View.VISIBLE);
                                textNoData.setText(getResources().getString(R.string.msg_usb_mount));
                                return;
                            }

                            // This file type opens the audio index dialog instead of the reader.
                            // Every other type goes to showEbook together with the library URL.
                            if ("YES24_BL".equalsIgnoreCase(ebook.getFileType())) {
                                myLibManager.showAudioIndexListDialog(MyLibMainActivity.this, ebook);
                            } else {
                                myLibManager.showEbook(MyLibMainActivity.this, ebook, myLibraryMainUrl);
                            }
                        }
                    } else if (v.getTag() instanceof MyLibBookVO) {
                        MyLibBookVO book = (MyLibBookVO) v.getTag();

                        // A book without an ISBN gets an error message in either mode.
                        if (book != null && book.getBookIsbn() != null && book.getBookIsbn().trim().length() != 0) {
                            if (isEditMode) {
                                if (book.getIsEbookYn() != null && book.getIsEbookYn().trim().length() != 0) {
                                    myLibManager.showDeleteBookMsg(MyLibMainActivity.this, book);
                                }
                            } else {
                                // Opening needs both a class code and a study ID; if either is
                                // blank, an error is shown instead of calling the manager.
                                if (book.getBookClassCode() == null || book.getBookClassCode().trim().length() == 0 || book.getStudyId() == null || book.getStudyId().trim().length() == 0) {
                                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "책 정보를 찾을 수 없습니다.", "확인");
                                    return;
                                }

                                myLibManager.handleMyLibBook(MyLibMainActivity.this, book);
                            }
                        } else {
                            LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "도서 ISBN을 찾을 수 없습니다.", "확인");
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            // Every broadcast carrying the refresh action registered in onResume rebuilds the
            // e-book list from its current entries.
            AfterEbookDownLoadAsyncTask afterEbookDownLoadAsyncTask = new AfterEbookDownLoadAsyncTask();
            afterEbookDownLoadAsyncTask.execute();
        }
    };

    /**
     * 서재 삭제
     */
    private void deleteShelf(MyLibMenuVO menu) {
        // A menu entry without an ID is ignored. When the deleted shelf is the one on screen, auto
        // is true, and the menu reload after the deletion also opens position 1 so the grid no
        // longer shows a removed shelf.
        if (menu.getMenuId() != null) {
            boolean auto = true;

            if (lastClickStudyId != null && lastClickStudyId.equals(menu.getMenuId())) {
                auto = true;
            } else {
                auto = false;
            }

            ShelfDeleteAsyncTask shelfDeleteAsyncTask = new ShelfDeleteAsyncTask(auto);
            shelfDeleteAsyncTask.execute(menu.getMenuId());
        }
    }

    /**
     * 화면 윈도우 초기화
     */
    private void initWindow() {
        // Clearing both lists matters beyond the grid, because btnEdit chooses its adapter by
        // which list is non-empty.
        myLibBookList.clear();
        ebookList.clear();

        // Drops the grid's child views without a layout pass; the next adapter bind fills the grid
        // again.
        gridContent.removeAllViewsInLayout();
        textNoData.setVisibility(View.GONE);
    }

    /**
     * 서재 데이터 로드
     */
    private void loadShelfData(int position) {
        // Positions past the adapter are ignored without any message, which covers a saved
        // position whose shelf no longer exists.
        if(menuListAdapter.getCount() > position) {
            if(canDataLoad) {
                MyLibMenuVO menu = menuListAdapter.getItem(position);

                // A menu entry without an ID cannot be requested, so the user gets a message
                // instead.
                if (menu.getMenuId() != null && menu.getMenuId().trim().length() != 0) {
                    // Saved so the next start reopens this shelf.
                    LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_mylib_use_position), position+"");

                    // Each shelf opens with the first sort option, matching the label set here.
                    sortingNum = 0;
                    btnSort.setText("날짜순");

                    btnSort.setVisibility(View.VISIBLE);
                    btnAllDelete.setVisibility(View.VISIBLE);
                    textEbookReturn.setVisibility(View.GONE);
                    mSlidingLayer.closeLayer(true);
                    isEditMode = false;
                    initWindow();

                    // These IDs must be set before the task starts, because its worker thread
                    // reads them when it builds the request.
                    lastClickParentsStudyId = menu.getParentsId();
                    lastClickStudyId = menu.getMenuId();
                    textTitle.setText(menu.getName());

                    MyShelfBookAsyncTask shelfBookAsyncTask = new MyShelfBookAsyncTask();
                    shelfBookAsyncTask.execute();
                } else {
                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "서재 ID 를 찾을 수 없습니다.", "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "데이터 로딩 중입니다.", "확인");
            }
        }
    }

    /**
     * 누리미디어 반납 처리
     */
    private void returnNuriBook(String b2bid, String localID) {
        // Sends a GET return request carrying the two IDs to a fixed sync endpoint and parses the
        // XML reply for the code attribute of the result element. It runs on the calling worker
        // thread, returns nothing, and only logs exceptions, so the caller's result does not
        // depend on it.
        URL url = null;
        HttpURLConnection conn = null;

        String urlstr = "http://m.bookrail.co.kr/sync/syncAPI.asp?actionActivity=return&b2bid=1766&local_id="+ b2bid +"&ar_id="+ localID;

        StringBuffer sb = new StringBuffer();

        try {
            url = new URL(urlstr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // Connecting and reading each wait up to 30 seconds.
            conn.setReadTimeout( 30 * 1000 );
            conn.setConnectTimeout( 30 * 1000 );

            int a = conn.getResponseCode();

            // When the response is not 200, the body is never read.
            if(a == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);

                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(sb.toString()));

                int eventType = xpp.getEventType();

                String cue = "";
                String resultText = "";

                // In the pull loop each START_TAG records the tag name, the result tag's code
                // attribute is read, and END_TAG clears the recorded name.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            cue = xpp.getName();
                            if(cue.equalsIgnoreCase("result")) {
                                resultText = xpp.getAttributeValue(null,"code");

                                if (resultText != null) {
                                    if(resultText.equals("200")) {
                                        // ok
                                    } else {
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            cue = "";
                            break;
                        case XmlPullParser.TEXT:
                            if (!cue.equals("")) {
                                if(cue.equals("")) {

                                }
                            }
                            break;
                    }
                    eventType = xpp.next();
                }

            }
        } catch (MalformedURLException e) {
            LibropiaLog.show(e.getMessage());
        } catch (ProtocolException e) {
            LibropiaLog.show(e.getMessage());
        } catch (IOException e) {
            LibropiaLog.show(e.getMessage());
        } catch (XmlPullParserException e) {
            LibropiaLog.show(e.getMessage());
        } finally {
            // The finally block disconnects on every path, parse failures included.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 정렬 옵션 설정
     */
    private void setSearchOption() {
        // Builds the three-item sort popup. The order of the items defines the sortingNum values
        // 0, 1 and 2 that are sent to the server.
        ActionItem sort1 = new ActionItem();
        sort1.setTitle("날짜순");

        ActionItem sort2 = new ActionItem();
        sort2.setTitle("표제순");

        ActionItem sort3 = new ActionItem();
        sort3.setTitle("저자순");

        quickAction = new QuickAction(getApplicationContext());
        quickAction.setAnimStyle(3);
        quickAction.addActionItem(sort1);
        quickAction.addActionItem(sort2);
        quickAction.addActionItem(sort3);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Updates the button label to the picked option.
                if (btnSort != null) {
                    if (pos == 0) {
                        btnSort.setText("날짜순");
                    } else if (pos == 1) {
                        btnSort.setText("표제순");
                    } else if (pos == 2) {
                        btnSort.setText("저자순");
                    }
                }

                // Stores the index and reloads the current shelf with it, through
                // lastClickStudyId.
                sortingNum = pos;

                quickAction.dismiss();

                // 정렬이 변경되면 데이터 로드 다시
                MyShelfBookAsyncTask task = new MyShelfBookAsyncTask();
                task.execute();
            }
        });

        // The starting state matches the first item.
        sortingNum = 0;

        btnSort.setText("날짜순");
    }

    /**
     * 메뉴 삭제 유무 최종 확인
     */
    private void showDelMsg(final MyLibMenuVO menu) {
        try {
            String msg = "";
            // Warns that deleting a shelf also removes the books saved in it. The dialog cannot be
            // cancelled, so the user must press a button, and BadTokenException is caught in case
            // the window token is no longer valid.
            msg = "\"" + menu.getName() + "\" 삭제 하시겠습니까?" + "\n\n" + "서재를 삭제하면 추가된 관심도서도 삭제 됩니다.";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("알림");
            builder.setMessage(msg);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The dialog is dismissed before deletion starts, so ShelfDeleteAsyncTask can
                    // show its own progress dialog.
                    deleteShelf(menu);
                }
            });
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        } catch (BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful add or rename refreshes the menu without restoring the saved view.
        if (requestCode == GlobalVariable.ADD_SHELF_ACTIVITY) {
            if(resultCode == RESULT_OK) {
                MyMenuListAsyncTask task = new MyMenuListAsyncTask(true, false);
                task.execute();
            }
        } else if (requestCode == GlobalVariable.MODIFY_SHELF_BOOK_ACTIVITY) {
            if(resultCode == RESULT_OK) {
                // After a successful change to the shelf's books, the grid is cleared and
                // reloaded.
                initWindow();
                MyShelfBookAsyncTask shelfBookAsyncTask = new MyShelfBookAsyncTask();
                shelfBookAsyncTask.execute();
            }
        } else if (requestCode == GlobalVariable.WEB_SEARCH_ACTIVITY) {
            // The visible return hint marks the e-book view, so only a shelf view reloads its
            // books. The menu refreshes whenever its adapter exists.
            if (textEbookReturn.getVisibility() != View.VISIBLE) {
                MyShelfBookAsyncTask shelfBookAsyncTask = new MyShelfBookAsyncTask();
                shelfBookAsyncTask.execute();
            }
            if (menuListAdapter != null) {
                MyMenuListAsyncTask menuListTask = new MyMenuListAsyncTask(true, false);
                menuListTask.execute();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mylib_main);

        // On API 30 and later, content is drawn behind the system bars. The insets listener below
        // pads the root by the bar sizes to make up for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        // 상태 바 관련
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // A white status bar with dark icons, set by the light flag above.
        getWindow().setStatusBarColor(0xFFFFFFFF);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Padding the root with the system bar insets keeps the content from sitting under the
            // bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

            return insets;
        });

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The content is inflated without a parent and added to layoutMainContent further down, so
        // these lookups search only the inflated tree.
        app = layoutInflater.inflate(R.layout.mylib_main_content, null);
        layoutProgress = app.findViewById(R.id.layoutProgress);
        gridContent = (GridView) app.findViewById(R.id.gridContent);
        // listLib and the shelf buttons live in the activity layout, not in the inflated content.
        listLib = (ListView) findViewById(R.id.listLib);
        textTitle = (TextView) app.findViewById(R.id.textTitle);
        textNoData = (TextView) app.findViewById(R.id.textNoData);
        layoutMainCover = app.findViewById(R.id.layoutMainCover);
        textEbookReturn = (TextView) app.findViewById(R.id.textEbookReturn);
        btnSort = (Button) app.findViewById(R.id.btnSort);
        btnAllDelete = (Button) app.findViewById(R.id.btnAlldelete);

        findViewById(R.id.btnShelfAdd).setOnClickListener(onClick);
        findViewById(R.id.btnShelfEdit).setOnClickListener(onClick);
        app.findViewById(R.id.btnEdit).setOnClickListener(onClick);
        app.findViewById(R.id.btnSlide).setOnClickListener(onClick);

        layoutMainCover.setOnClickListener(onClick);
        listLib.setDivider(new ColorDrawable(Color.parseColor("#ededed")));
        listLib.setDividerHeight(2);
        listLib.setOnItemClickListener(onLibItemClick);
        listLib.setOnItemLongClickListener(onItemLongClick);
        btnSort.setOnClickListener(onClick);
        btnAllDelete.setOnClickListener(onClick);
        app.findViewById(R.id.btnWebSearch).setOnClickListener(onClick);

        textTitle.setText("전자책");

        myEbookData = new MyEbookData(this);
        myLibManager = new MyLibManager();

        mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        LinearLayout layoutContent = (LinearLayout) findViewById(R.id.layoutMainContent);

        // The density is cast to int before the multiplication, so a density of 2.75 gives 2 * 10
        // = 20 pixels.
        mSlidingLayer.setShadowWidth((int) metrics.density * 10);
        mSlidingLayer.setShadowDrawable(R.drawable.bg_devider);
        // Tapping the cover view closes the layer.
        mSlidingLayer.setCloseView(layoutMainCover);

        int ww = metrics.widthPixels;
        // The layer spans the screen width minus a right margin, leaving a strip of content
        // visible beside it.
        mSlidingLayer.getLayoutParams().width = (int) (ww - getResources().getDimension(R.dimen.lib_list_margin_right));

        layoutContent.addView(app);

        // The sort popup must exist before any shelf opens, because loadShelfData and the popup
        // handler both rely on btnSort's state.
        setSearchOption();

        // Passing false, false makes the task restore the saved view once the menu has loaded.
        task = new MyMenuListAsyncTask(false, false);
        task.execute();

        // Fresh instances exist so onDestroy can cancel them even if no load has started. The
        // platform instance is the one MyMenuListAsyncTask executes on restore.
        ebookShelfAsyncTask = new EbookShelfAsyncTask();
        ebookPlatformAsyncTask = new EbookPlatformAsyncTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels whichever instances the fields hold now. Tasks started as local variables
        // elsewhere are not cancelled here.
        ebookShelfAsyncTask.cancel(true);
        ebookPlatformAsyncTask.cancel(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open sliding layer first and is consumed. Otherwise the default handling
        // applies.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mSlidingLayer != null && mSlidingLayer.isOpened()) {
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

        // The refresh receiver is active from onResume until onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction("co.kr.eco.app.libropia.refresh");
        // API 33 and later require an export flag. EXPORTED lets broadcasts from outside the app
        // reach the receiver as well.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(receiver, filter);
        receiverRegisted = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen on while the activity is visible; onStop clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (receiverRegisted) {
            unregisterReceiver(receiver);
            receiverRegisted = false;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 서재 메뉴 최신화 API
     */
    protected class MyMenuListAsyncTask extends AsyncTask<String, Integer, ArrayList<MyLibMenuVO>> {
        /**
         * false restores the saved view after loading, used on first start. true shows the shelf
         * controls outside the e-book view and ends the busy state.
         */
        private boolean isShelfAdded = false;
        /**
         * When true, position 1 is opened after the menu refresh. ShelfDeleteAsyncTask passes true
         * when the shelf on screen was the one removed.
         */
        private boolean needShelfUpdate = false;

        protected MyMenuListAsyncTask(boolean isShelfAdded, boolean needShelfUpdate) {
            this.isShelfAdded = isShelfAdded;
            this.needShelfUpdate = needShelfUpdate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The screen stays busy until onPostExecute. On the e-book restore path it stays busy
            // until the platform task finishes.
            canDataLoad = false;

            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<MyLibMenuVO> doInBackground(String... params) {
            ArrayList<MyLibMenuVO> tempList = new ArrayList<MyLibMenuVO>();

            // Built-in entries are added first, so they take the low positions, including the
            // e-book row at 0.
            MyLibMenuVO[] menus = MyLibData.getDefaultMenu();

            for (int i = 0; i < menus.length; i++) {
                tempList.add(menus[i]);
            }

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_03_01_24_SERVICE");
            // The user ID is requested in encrypted form, which encryptFromId=Y declares.
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            LibropiaDataVO result = MyLibData.getMenuShelfList(sb.toString());

            if (result != null && result.getContent() != null) {
                ArrayList<MyLibMenuVO> mList = (ArrayList<MyLibMenuVO>) result.getContent();

                if (mList != null && mList.size() != 0) {

                    for (int i = 0; i < mList.size(); i++) {
                        MyLibMenuVO menu = mList.get(i);

                        // The default shelf's parent ID becomes the key for creating new shelves.
                        // If several entries are marked default, the last one wins.
                        if(menu != null && menu.getIsDefaultYn() != null && menu.getIsDefaultYn().equalsIgnoreCase("Y")) {
                            defaultStudyId = menu.getParentsId();
                        }

                        tempList.add(menu);
                    }
                }
            }

            return tempList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<MyLibMenuVO> result) {
            // menuList is the adapter's backing list, so it is refilled in place rather than
            // replaced.
            menuList.clear();

            for (int i = 0; i < result.size(); i++) {
                menuList.add(result.get(i));
            }

            // The adapter is created on the first load only and reused by later refreshes.
            if (menuListAdapter == null) {
                menuListAdapter = new MenuListArrayAdapter(
                        getApplicationContext(),
                        R.layout.mylib_main_menu_cell,
                        menuList
                );

                listLib.setAdapter(menuListAdapter);
            }
            menuListAdapter.notifyDataSetChanged();


            try {

                // getNumColumns can be missing on older platforms, which throws NoSuchMethodError,
                // and it can return 0 before layout; both cases fall back to 3.
                columnCount = gridContent.getNumColumns();
            } catch (NoSuchMethodError e) {
                columnCount = 3;
            }

            if (columnCount == 0) {
                columnCount = 3;
            }


            // On first start the saved position is reopened, and the e-book view is the default
            // when nothing has been saved.
            if (!isShelfAdded) {
                String lastSavedPosition = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_mylib_use_position));

                if (lastSavedPosition != null && lastSavedPosition.trim().length() != 0) {
                    // A saved 0 loads the e-book view through the platform task; any other value
                    // opens that shelf.
                    int lastPosition = Integer.parseInt(lastSavedPosition);

                    if(lastPosition == 0) {
                        textEbookReturn.setVisibility(View.VISIBLE);
                        btnSort.setVisibility(View.GONE);
                        btnAllDelete.setVisibility(View.GONE);

                        ebookPlatformAsyncTask.execute();
                    } else {
                        textEbookReturn.setVisibility(View.GONE);
                        btnSort.setVisibility(View.VISIBLE);
                        btnAllDelete.setVisibility(View.VISIBLE);

                        // loadShelfData refuses to run while canDataLoad is false, so the busy
                        // state from onPreExecute is cleared before the call.
                        layoutProgress.setVisibility(View.GONE);
                        canDataLoad = true;

                        loadShelfData(lastPosition);
                    }

                } else {
                    textEbookReturn.setVisibility(View.VISIBLE);
                    btnSort.setVisibility(View.GONE);
                    btnAllDelete.setVisibility(View.GONE);

                    ebookPlatformAsyncTask.execute();
                }
            } else {
                // Outside the e-book view, the shelf controls are shown again after a refresh.
                if (textEbookReturn.getVisibility() != View.VISIBLE) {
                    textEbookReturn.setVisibility(View.GONE);
                    btnSort.setVisibility(View.VISIBLE);
                    btnAllDelete.setVisibility(View.VISIBLE);
                }

                layoutProgress.setVisibility(View.GONE);
                canDataLoad = true;

                // Position 1 is the row opened after deleting the shelf that was on screen.
                if (needShelfUpdate) {
                    loadShelfData(1);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 서재 리스트 어댑터
     *
     */
    private class MenuListArrayAdapter extends ArrayAdapter<MyLibMenuVO> {
        /**
         * The same list object as menuList, so position lookups always see the latest refill.
         */
        private ArrayList<MyLibMenuVO> items;
        private int rsrc;

        public MenuListArrayAdapter(Context context, int resource, ArrayList<MyLibMenuVO> objects) {
            super(context, resource, objects);

            this.items = objects;
            this.rsrc = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            MenuListViewHolder holder = null;

            // Rows are recycled, so the branches below set each row's text, visibility and
            // listeners again, instead of relying on what an earlier row left behind.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rsrc, parent, false);

                holder = new MenuListViewHolder();

                holder.textMenuTitle = (TextView) v.findViewById(R.id.textMenuTitle);
                holder.textCount = (TextView) v.findViewById(R.id.textCount);
                holder.imageFolder = (ImageView) v.findViewById(R.id.imageFolder);
                holder.imageModify = (ImageView) v.findViewById(R.id.imageModify);
                holder.imageDelete = (ImageView) v.findViewById(R.id.imageDelete);
                holder.layoutBtns = (LinearLayout) v.findViewById(R.id.layoutBtns);

                v.setTag(holder);

            } else {
                holder = (MenuListViewHolder) v.getTag();
            }

            if (items.size() > position) {
                MyLibMenuVO menu = items.get(position);

                if (menu != null) {
                    if (menu.getName() != null) {
                        holder.textMenuTitle.setText(menu.getName());

                        // The count text appears only when the server supplied a non-blank count.
                        if (menu.getBookCount() != null && menu.getBookCount().trim().length() != 0) {
                            holder.textCount.setText("( " + "총 : " + menu.getBookCount() + " 권 ) ");
                        } else {
                            holder.textCount.setText("");
                        }

                        // Row 0 gets the e-book icon, matching how the item click listener treats
                        // that row.
                        if (position == 0) {
                            holder.imageFolder.setImageResource(R.drawable.btn_ebookcategory);
                        } else {
                            holder.imageFolder.setImageResource(R.drawable.btn_defaultlibrary_folder);
                        }

                        // In shelf edit mode the counts are hidden to make room for the buttons.
                        if (isShelfEditMode) {
                            holder.textCount.setVisibility(View.GONE);

                            // Default shelves never show edit buttons, which matches the
                            // long-press rule.
                            if(menu.getIsDefaultYn() != null && menu.getIsDefaultYn().equalsIgnoreCase("Y")) {
                                holder.layoutBtns.setVisibility(View.GONE);
                            } else {
                                holder.layoutBtns.setVisibility(View.VISIBLE);
                                holder.imageModify.setOnClickListener(onClick);
                                // The menu entry rides on the button tags, and onClick reads it to
                                // know which shelf to edit or delete.
                                holder.imageModify.setTag(menu);
                                holder.imageDelete.setOnClickListener(onClick);
                                holder.imageDelete.setTag(menu);
                            }
                        } else {
                            holder.textCount.setVisibility(View.VISIBLE);
                            holder.layoutBtns.setVisibility(View.GONE);
                        }
                    } else {
                        holder.textMenuTitle.setText("");
                    }
                }
            }

            return v;
        }

        public class MenuListViewHolder {
            public TextView textMenuTitle;
            public TextView textCount;
            public ImageView imageFolder;
            public ImageView imageModify;
            public ImageView imageDelete;
            public LinearLayout layoutBtns;
        }
    }

    /**
     * 책 어댑터
     *
     */
    private class BookContentAdapter extends ArrayAdapter<MyLibBookVO> {
        private ArrayList<MyLibBookVO> list;

        public BookContentAdapter(Context context, ArrayList<MyLibBookVO> objects) {
            super(context, 0, objects);

            // The same list object as myLibBookList, so notifyDataSetChanged shows in-place
            // changes.
            this.list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ContentViewHolder holder = null;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.mylib_main_shelf, parent, false);

                holder = new ContentViewHolder();

                holder.textParents = (LinearLayout) v.findViewById(R.id.textParents);

                holder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
                holder.imageState = (ImageView) v.findViewById(R.id.imageState);

                holder.textTitle = (TextView) v.findViewById(R.id.textTitle);
                holder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
                holder.textOption = (TextView) v.findViewById(R.id.textOption);

                v.setTag(holder);
            } else {
                holder = (ContentViewHolder) v.getTag();
            }

            // Null entries are padding cells. They show a blank placeholder with their tag and
            // listeners removed, so tapping or long-pressing them does nothing.
            if (list.size() > position) {
                MyLibBookVO book = list.get(position);

                if (book != null) {
                    holder.textParents.setVisibility(View.VISIBLE);
                    holder.imageState.setVisibility(View.VISIBLE);

                    // Without a thumbnail, the no-image picture is shown.
                    if (book.getThumbnail() != null && book.getThumbnail().length() != 0) {
                        ImageLoader.loadImage(book.getThumbnail(), holder.imageBook);
                    } else {
                        holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    // The tag carries the book to onClick and onLongClick, which dispatch by its
                    // type.
                    holder.imageBook.setTag(book);
                    holder.imageBook.setContentDescription(book.getBookTitle());
                    holder.imageBook.setOnClickListener(onClick);
                    holder.imageBook.setOnLongClickListener(onLongClick);

                    holder.textTitle.setText(book.getBookTitle());
                    holder.textAuthor.setText(book.getBookAuthor());
                    holder.textOption.setText(book.getBookClassCode());

                    // The state icon shows delete in edit mode and read otherwise; btnEdit
                    // triggers the redraw that switches it.
                    if (isEditMode) {
                        holder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_del);
                    } else {
                        holder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_read);
                    }
                } else {
                    holder.imageBook.setImageResource(R.drawable.bg_mylib_no_book);

                    holder.textParents.setVisibility(View.GONE);
                    holder.imageState.setVisibility(View.GONE);

                    holder.imageBook.setTag(null);
                    holder.imageBook.setOnClickListener(null);
                    holder.imageBook.setOnLongClickListener(null);
                }
            }

            return v;
        }

        public class ContentViewHolder {
            LinearLayout textParents;

            ImageView imageBook;
            ImageView imageState;

            TextView textTitle;
            TextView textAuthor;
            TextView textOption;
        }
    }

    /**
     * 전자책 어댑터
     *
     */
    private class EbookContentAdapter extends ArrayAdapter<MyLibEbookVO> {
        private ArrayList<MyLibEbookVO> list;

        public EbookContentAdapter(Context context, ArrayList<MyLibEbookVO> eBookList) {
            super(context, 0, eBookList);

            // The same list object as ebookList.
            this.list = eBookList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ContentViewHolder holder = null;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.mylib_main_shelf, parent, false);

                holder = new ContentViewHolder();

                holder.textParents = (LinearLayout) v.findViewById(R.id.textParents);

                holder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
                holder.imageState = (ImageView) v.findViewById(R.id.imageState);

                holder.textTitle = (TextView) v.findViewById(R.id.textTitle);
                holder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
                holder.textOption = (TextView) v.findViewById(R.id.textOption);

                v.setTag(holder);
            } else {
                holder = (ContentViewHolder) v.getTag();
            }

            // Null entries are padding cells and get the blank placeholder without a tag or
            // listeners.
            if (list.size() > position) {
                MyLibEbookVO book = list.get(position);

                if (book != null) {
                    DatabaseHelper dh = DatabaseHelper.getInstance(getApplicationContext());

                    dh.getBookById(book.getId());

                    holder.textParents.setVisibility(View.VISIBLE);
                    holder.imageState.setVisibility(View.VISIBLE);

                    if (book.getThumbnail() != null && book.getThumbnail().length() != 0) {
                        ImageLoader.loadImage(book.getThumbnail(), holder.imageBook);
                    } else {
                        holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    // The tag carries the e-book to the shared click and long-click listeners.
                    holder.imageBook.setTag(book);
                    holder.imageBook.setContentDescription(book.getTitle());
                    holder.imageBook.setOnClickListener(onClick);
                    holder.imageBook.setOnLongClickListener(onLongClick);

                    holder.textTitle.setText(book.getTitle());
                    holder.textAuthor.setText(book.getEbookLibName());
                    holder.textOption.setSelected(true);

                    // The expiry date is shown with a suffix when present, and cleared otherwise
                    // so a recycled cell keeps no old text.
                    if (book.getExpireDate() != null) {
                        holder.textOption.setText(book.getExpireDate() + " 까지");
                    } else {
                        holder.textOption.setText("");
                    }

                    // The state icon shows delete in edit mode. Otherwise it shows audio for the
                    // audio file type, read for a downloaded e-book and download for one not yet
                    // downloaded.
                    if (isEditMode) {
                        holder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_del);
                    } else {
                        if(book.getFileType() != null && book.getFileType().equalsIgnoreCase("YES24_BL")) {
                            holder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_audio);
                        } else {
                            if (book.isDownloaded()) {
                                holder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_read);
                            } else {
                                holder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_down);
                            }
                        }
                    }
                } else {
                    holder.imageBook.setImageResource(R.drawable.bg_mylib_no_book);

                    holder.textParents.setVisibility(View.GONE);
                    holder.imageState.setVisibility(View.GONE);

                    holder.imageBook.setTag(null);
                    holder.imageBook.setOnClickListener(null);
                    holder.imageBook.setOnLongClickListener(null);
                }
            }

            return v;
        }

        public class ContentViewHolder {
            LinearLayout textParents;

            ImageView imageBook;
            ImageView imageState;

            TextView textTitle;
            TextView textAuthor;
            TextView textOption;
        }
    }

    /**
     *  전자책 쉘프 조회 API
     */
    private class EbookShelfAsyncTask extends AsyncTask<String, Integer, ArrayList<MyLibEbookVO>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
            canDataLoad = false;
        }

        @Override
        protected ArrayList<MyLibEbookVO> doInBackground(String... params) {
            // An optional first parameter is forwarded to the list fetch. The return task passes
            // its return URL here; other callers pass nothing, which sends null.
            if (params.length > 0 && params[0] != null && params[0].trim().length() != 0) {
                return myEbookData.getEbookList(MyLibMainActivity.this, myLibraryMainUrl, params[0]);
            } else {
                return myEbookData.getEbookList(MyLibMainActivity.this, myLibraryMainUrl, null);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<MyLibEbookVO> result) {
            // Closes the non-cancelable dialog the platform task opened. Catching both exceptions
            // covers a window that has already gone away.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            // A failed network call only produces a warning, and any entries returned are still
            // shown.
            if (!myEbookData.isNetworkSuccess()) {
                LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "서버와 통신할 수 없습니다.\n" +
                        "대출 받은 전자책이 표시 되지 않을 수 있습니다.", "확인");
            }

            if (result != null && result.size() != 0) {
                textNoData.setVisibility(View.GONE);

                ebookList.clear();

                for(int i=0; i < result.size(); i++) {
                    ebookList.add(result.get(i));
                }

                // Short lists are padded with nulls up to three rows. With 4 e-books and 3
                // columns, 5 nulls make 9; with 4 columns the loop stops at 12. At most 15 nulls
                // are added.
                if (ebookList.size() < 9) {
                    for (int i = 0; i < 15; i++) {
                        ebookList.add(null);

                        if (ebookList.size() >= (3 * columnCount)) {
                            break;
                        }
                    }
                } else {
                    // 마지막 줄을 빈 칸으로 채움
                    int k = 1;
                    // Longer lists get their last row filled. plus is the remainder with 1 and 2
                    // swapped. With 3 columns, 10 items give plus 2, so 2 nulls make 12. With 4
                    // columns, k is plus + 1 for remainders 1 and 2: 9 items add 3 nulls and 10
                    // add 2. A remainder of 3 leaves k at 1, so 11 items become 12.
                    int plus = ebookList.size() % columnCount;

                    if (plus == 1) {
                        plus = 2;
                    } else if (plus == 2) {
                        plus = 1;
                    }

                    if (columnCount == 4 && plus != 0 && plus != 3) {
                        k = plus + 1;
                    } else if (plus != 3) {
                        k = plus;
                    }

                    for (int i = 0; i < k; i++) {
                        ebookList.add(null);
                    }
                }

                // The adapter is built once on ebookList. setAdapter runs every time, because the
                // grid may be showing the book adapter.
                if (ebookAdapter == null) {
                    ebookAdapter = new EbookContentAdapter(getApplicationContext(), ebookList);
                }

                gridContent.setAdapter(ebookAdapter);
                ebookAdapter.notifyDataSetChanged();
            } else {
                // An empty or null result clears the grid and shows the no-data text.
                gridContent.removeAllViewsInLayout();
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText("데이터가 없습니다.");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 서재 삭제 API
     */
    private class ShelfDeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        /**
         * When true, the menu reload after the deletion also opens position 1.
         */
        private boolean needToContentUpate = false;

        public ShelfDeleteAsyncTask(boolean needToContentUpate) {
            this.needToContentUpate = needToContentUpate;
        }

        /**
         * This task's own dialog, separate from the activity's shared progressDialog field.
         */
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(MyLibMainActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("삭제 중입니다.");

            // Cancelling the dialog with back cancels the task as well.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    ShelfDeleteAsyncTask.this.cancel(true);
                }
            });

            try {
                progressDialog.show();
            } catch (BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Exactly one parameter, the shelf ID, is expected. Any other count returns null,
            // which leads to the communication error.
            if (params.length != 1) {
                return null;
            }

            String studyId = params[0];

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_03_01_09_SERVICE");
            sb.append("&studyId=" + studyId);
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");

            return LibropiaData.getSimpleJsonResult(sb.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            // The dialog is dismissed only when it is still showing and the task was not
            // cancelled.
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            if(isCancelled()) {
                return;
            }

            canDataLoad = true;

            if (result != null && result.isNextwrokSuccess()) {
                // On success the menu is reloaded with isShelfAdded true, so the saved view is not
                // restored. On failure the server's message is shown, or a generic one when it is
                // blank.
                if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "삭제 되었습니다.", "확인");

                    MyMenuListAsyncTask menuListTask = new MyMenuListAsyncTask(true, needToContentUpate);
                    menuListTask.execute();
                } else {
                    String resultMessage;

                    if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        resultMessage = result.getResultMsg();
                    } else {
                        resultMessage = "오류입니다.";
                    }

                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", resultMessage, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 플랫폼 전자책 리스트 제공 API
     */
    private class EbookPlatformAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Creates the shared dialog. EbookShelfAsyncTask closes it, and this task always
            // starts that task unless storage is unmounted.
            progressDialog = new ProgressDialog(MyLibMainActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩중입니다.");
            // Not cancelable, so the dialog stays until the shelf task (or the unmounted path) dismisses it.
            progressDialog.setCancelable(false);

            layoutProgress.setVisibility(View.VISIBLE);
            canDataLoad = false;

            try {
                progressDialog.show();
            } catch (BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            LibropiaDataVO result = null;
            // Without mounted external storage, no request is made and null is returned.
            // onPostExecute checks the storage state again and stops.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return result;
            }

            StringBuffer sb = new StringBuffer();

            // The request carries the user ID, the original device ID and the e-book version
            // string.
            sb.append(getResources().getString(R.string.url_libropia_ebook_server));
            sb.append(getResources().getString(R.string.url_libropia_ebook_platform));
            sb.append("user_id=" + LibropiaUtil.getUserId(getApplicationContext(), true, false));
            sb.append("&udid=" + LibropiaUtil.getOriginDeviceId(MyLibMainActivity.this));
            sb.append("&version=" + getResources().getString(R.string.version_ebook));

            result = EbookData.getLibList(sb.toString());

            Log.e("개인컨텐츠", "sb.toString() = " + sb.toString());

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            // The busy state ends here, although the shelf task started below sets it again.
            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            // This early return also covers the null result from the unmounted case.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                progressDialog.dismiss();
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.msg_usb_mount));
                return;
            }

            EbookMainVO eBookMain = null;

            if (result.getContent() != null) {
                eBookMain = (EbookMainVO) result.getContent();
            }

            // The URL is taken only when non-blank; otherwise the previous value stays. The shelf
            // task runs either way.
            if (eBookMain != null && eBookMain.getUrlMyLib() != null && eBookMain.getUrlMyLib().trim().length() != 0) {
                myLibraryMainUrl = eBookMain.getUrlMyLib().trim();
            }

            // Starting the shelf task here keeps the required order: the library URL is known
            // before the list is fetched.
            ebookShelfAsyncTask = new EbookShelfAsyncTask();
            ebookShelfAsyncTask.execute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 관심도서 리스트 API
     *
     */
    private class MyShelfBookAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
            canDataLoad = false;
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            try {
                // Waits 250 ms before the request. An interrupt returns null, which shows the
                // communication message.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return null;
            }

            // The shelf ID and sort index are read now on the worker thread, so they reflect the
            // latest loadShelfData call or sort pick.
            String studyId = lastClickStudyId;

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_03_01_18_SERVICE");

            sb.append("&studyId=" + studyId);
            sb.append("&sortOption=" + sortingNum);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // The parent shelf ID is handed to the parser together with the request URL.
            return MyLibData.getMyShelfBookList(sb.toString(), lastClickParentsStudyId);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            if (result != null && result.isNextwrokSuccess()) {
                if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    ArrayList<MyLibBookVO> resultList = null;

                    if (result.getContent() != null) {
                        resultList = (ArrayList<MyLibBookVO>) result.getContent();
                    }

                    // A success with null content leaves the grid untouched. An empty list shows
                    // the server's message, or the default no-data text when that is blank.
                    if (resultList != null) {
                        myLibBookList.clear();

                        if (resultList.size() == 0) {
                            String msg;

                            if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                                msg = result.getResultMsg();
                            } else {
                                msg = getResources().getString(R.string.msg_no_data);
                            }

                            gridContent.removeAllViewsInLayout();
                            textNoData.setVisibility(View.VISIBLE);
                            textNoData.setText(msg);
                        } else {
                            textNoData.setVisibility(View.GONE);

                            // ISBN 모으기
                            StringBuilder isbnBuilder = new StringBuilder();
                            MyLibBookVO lastBook = null;

                            for (int i = 0; i < resultList.size(); i++) {
                                MyLibBookVO book = resultList.get(i);
                                lastBook = book;
                                String bookIsbn = book.getBookIsbn();

                                if (bookIsbn != null && !bookIsbn.trim().isEmpty()) {
                                    if (isbnBuilder.length() > 0) {
                                        isbnBuilder.append(",");
                                    }

                                    isbnBuilder.append(bookIsbn);
                                }

                                myLibBookList.add(book);
                            }
                            String allBookIsbns = isbnBuilder.toString();
                            // btnAllDelete is tagged with the last real book, which also receives
                            // the joined string that the all-delete handler reads from the list.
                            btnAllDelete.setTag(lastBook);
                            lastBook.setAllBookIsbn(allBookIsbns);

                            // Fewer than 9 books are padded to 9 cells, so 4 books get 5 nulls.
                            if (myLibBookList.size() < 9) {
                                for (int i = 0; i < 10; i++) {
                                    myLibBookList.add(null);

                                    if (myLibBookList.size() == 9 || myLibBookList.size() == 20) {
                                        break;
                                    }
                                }
                            } else {
                                // From 9 books up, the last row of three is filled whatever
                                // columnCount is. A remainder of 1 adds 2 and a remainder of 2
                                // adds 1, so 10 books become 12.
                                int k = 1;
                                int plus = myLibBookList.size() % 3;

                                if (plus == 1) {
                                    k = 2;
                                } else if (plus == 2) {
                                    k = 1;
                                } else if (plus == 0) {
                                    k = 0;
                                }

                                for (int i = 0; i < k; i++) {
                                    myLibBookList.add(null);
                                }
                            }

                            // The adapter is built once on myLibBookList and reattached, because
                            // the grid may be showing the e-book adapter.
                            if (bookAdapter == null) {
                                bookAdapter = new BookContentAdapter(getApplicationContext(), myLibBookList);
                            }

                            gridContent.setAdapter(bookAdapter);
                            bookAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    String resultMessage;

                    if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        resultMessage = result.getResultMsg();
                    } else {
                        resultMessage = "오류입니다.";
                    }

                    // A server-side failure shows its message in the no-data text rather than in a
                    // dialog.
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(resultMessage);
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
    }

    /**
     * 관심도서 삭제 API
     *
     */
    protected class ShelfBookDeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
            canDataLoad = false;
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Takes exactly four parameters: platform flag, ISBN, company code and company key.
            // Any other count gives null and the communication error.
            if (params.length != 4) {
                return null;
            }

            String usePlatform_yn = params[0];
            String bookIsbn = params[1];
            String comCode = params[2];
            String comKey = params[3];

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));

            // Y selects the platform delete service with the company code and key; any other value
            // selects the plain service.
            if (usePlatform_yn != null && usePlatform_yn.equalsIgnoreCase("Y")) {
                sb.append("serviceName=MB_03_01_15_SERVICE");
                sb.append("&comCode=" + comCode);
                sb.append("&comKey=" + comKey);
            } else {
                sb.append("serviceName=MB_03_01_14_SERVICE");
            }

            // Deletes from the shelf currently on screen.
            sb.append("&studyId=" + lastClickStudyId);
            sb.append("&bookIsbn=" + bookIsbn);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            return LibropiaData.getSimpleJsonResult(sb.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            if (result != null && result.isNextwrokSuccess()) {
                if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    // On success the grid is cleared and the shelf reloaded, and the confirmation
                    // is shown while the reload runs.
                    initWindow();
                    MyShelfBookAsyncTask shelfBookAsyncTask = new MyShelfBookAsyncTask();
                    shelfBookAsyncTask.execute();

                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "삭제 되었습니다.", "확인");
                } else {
                    String resultMessage;

                    if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        resultMessage = result.getResultMsg();
                    } else {
                        resultMessage = "오류입니다.";
                    }

                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", resultMessage, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 관심 도서 전체삭제
     *
     */
    protected class ShelfBookAllDeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
            canDataLoad = false;
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // The same four-parameter request as the single delete. Here the ISBN argument is the
            // comma-joined list, so one request covers the whole shelf.
            if (params.length != 4) {
                return null;
            }

            String usePlatform_yn = params[0];
            String bookIsbn = params[1];
            String comCode = params[2];
            String comKey = params[3];

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));

            if (usePlatform_yn != null && usePlatform_yn.equalsIgnoreCase("Y")) {
                sb.append("serviceName=MB_03_01_15_SERVICE");
                sb.append("&comCode=" + comCode);
                sb.append("&comKey=" + comKey);
            } else {
                sb.append("serviceName=MB_03_01_14_SERVICE");
            }

            sb.append("&studyId=" + lastClickStudyId);
            sb.append("&bookIsbn=" + bookIsbn);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            return LibropiaData.getSimpleJsonResult(sb.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            if (result != null && result.isNextwrokSuccess()) {
                if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    // On success the shelf is cleared and reloaded, the same as after a single
                    // delete.
                    initWindow();
                    MyShelfBookAsyncTask shelfBookAsyncTask = new MyShelfBookAsyncTask();
                    shelfBookAsyncTask.execute();

                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "삭제 되었습니다.", "확인");
                } else {
                    String resultMessage;

                    if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        resultMessage = result.getResultMsg();
                    } else {
                        resultMessage = "오류입니다.";
                    }

                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", resultMessage, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 전자책 반납 API
     *
     */
    protected class EbookReturnAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        private MyLibEbookVO ebook;
        /**
         * Return URL taken from the first parameter and kept so onPostExecute can pass it to the
         * shelf reload. It stays null on the local-only path.
         */
        private String url = null;

        public EbookReturnAsyncTask(MyLibEbookVO ebook) {
            this.ebook = ebook;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
            canDataLoad = false;
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            LibropiaDataVO result = null;

            // For the special-cased company code the return is local only. Database rows and the
            // downloaded file are removed, and a success result is built without any request.
            if (ebook != null && ebook.getComcode() != null && ebook.getComcode().equalsIgnoreCase("LIBROPIA")) {
                // 리브로피아 도서관일 경우 처리
                if (ebook.getEbookLibName() != null && ebook.getEbookLibName().trim().length() != 0) {
                    // The library name and the lent key are both needed to find the rows to
                    // remove.
                    if (ebook.getLentKey() != null && ebook.getLentKey().trim().length() != 0) {
                        EBookDBHelper eBookDBHelper = new EBookDBHelper(getApplicationContext());
                        DatabaseHelper pdfDH = DatabaseHelper.getInstance(getApplicationContext());
                        eBookDBHelper.openDataBase();
                        eBookDBHelper.delEbook(ebook.getEbookLibName(), ebook.getLentKey());
                        pdfDH.deleteBook(ebook.getId());
                        eBookDBHelper.closeDataBase();
                    }
                }

                // 다운로드 파일 삭제
                if (ebook.getDownloadedFileName() != null && ebook.getDownloadedFileName().trim().length() != 0) {
                    // The downloaded file sits under the epub root in the app's card folder and is
                    // removed together with its contents.
                    String path = LibropiaUtil.getEpubRootPath(getApplicationContext()) + "/" + getResources().getString(R.string.sdcard_dir_name) + "/";

                    File destfile = new File(path, ebook.getDownloadedFileName());

                    if (destfile.exists()) {
                        FileManager.deleteFolder(destfile);
                    }
                }

                result = new LibropiaDataVO();
                result.setNextwrokSuccess(true);
                result.setResultCode("Y");

                return result;
            }

            // Other e-books are returned by calling the URL passed in. A missing parameter leaves
            // the result null, which shows the communication error.
            if (params.length > 0) {
                url = params[0];
                result = EbookData.getSimpleResult(url);
            }

            // Local cleanup follows only a confirmed server return.
            if (result != null && result.isNextwrokSuccess() && result.getResultCode() != null && result.getResultCode().equals("Y")) {

                // 누리미디어 반납
                if (ebook != null && "NU".equalsIgnoreCase(ebook.getComcode())) {
                    String b2bid = LibropiaUtil.getLibId(MyLibMainActivity.this, ebook.getLibCode());
                    String localID = ebook.getIsbn();

                    returnNuriBook(b2bid, localID);
                }

                if (ebook != null && ebook.isDownloaded()) {
                    // 도서 정보 삭제
                    if (ebook.getEbookLibName() != null && ebook.getEbookLibName().trim().length() != 0 && ebook.getLentKey() != null && ebook.getLentKey().trim().length() != 0) {
                        EBookDBHelper eBookDBHelper = new EBookDBHelper(getApplicationContext());
                        DatabaseHelper pdfDH = DatabaseHelper.getInstance(getApplicationContext());

                        // Rows are deleted under both the lent key and the ID in each database.
                        pdfDH.deleteBook(ebook.getLentKey());
                        pdfDH.deleteBook(ebook.getId());

                        eBookDBHelper.openDataBase();

                        eBookDBHelper.delEbook(ebook.getEbookLibName(), ebook.getLentKey());
                        eBookDBHelper.delEbook(ebook.getEbookLibName(), ebook.getId());

                        eBookDBHelper.closeDataBase();
                    }

                    // 다운로드 파일 삭제
                    if (ebook.getDownloadedFileName() != null && ebook.getDownloadedFileName().trim().length() != 0) {
                        String path = "";
                        // PDF files sit in the app's external files directory, other formats in
                        // the epub root folder.
                        if (ebook.getFileType() != null && ebook.getFileType().equalsIgnoreCase("PDF")) {
                            path = getExternalFilesDir(null).getAbsolutePath() + "/";
                        } else {
                            path = LibropiaUtil.getEpubRootPath(getApplicationContext()) + "/" + getResources().getString(R.string.sdcard_dir_name) + "/";
                        }

                        File destfile = new File(path, ebook.getDownloadedFileName());

                        if (destfile.exists()) {
                            FileManager.deleteFolder(destfile);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            if (result != null && result.isNextwrokSuccess()) {
                if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "반납 되었습니다.", "확인");

                    // The list reloads only when online, and the return URL is forwarded to the
                    // shelf task.
                    if (myLibraryMainUrl != null && myLibraryMainUrl.trim().length() != 0) {
                        EbookShelfAsyncTask shelfAsyncTask = new EbookShelfAsyncTask();
                        shelfAsyncTask.execute(url);
                    }
                } else {
                    String resultMessage;

                    if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        resultMessage = result.getResultMsg();
                    } else {
                        resultMessage = "오류입니다.";
                    }

                    LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", resultMessage, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 전자책 다운로드 후 데이터 처리
     *
     */
    private class AfterEbookDownLoadAsyncTask extends AsyncTask<String, Integer, ArrayList<MyLibEbookVO>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
            canDataLoad = false;
        }

        @Override
        protected ArrayList<MyLibEbookVO> doInBackground(String... params) {
            // Rebuilds the entries from the list currently shown instead of fetching by URL. The
            // worker thread reads ebookList while the UI thread owns it.
            return myEbookData.getEbookList(ebookList);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<MyLibEbookVO> result) {
            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            // The same warning as the shelf task when the network call failed.
            if (!myEbookData.isNetworkSuccess()) {
                LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "서버와 통신할 수 없습니다.\n" +
                        "대출 받은 전자책이 표시 되지 않을 수 있습니다.", "확인");
            }

            // Unlike EbookShelfAsyncTask, this task adds no padding, and it attaches the adapter
            // only when creating it for the first time.
            if (result != null && result.size() != 0) {
                textNoData.setVisibility(View.GONE);

                ebookList.clear();

                for(int i = 0; i < result.size(); i++) {
                    ebookList.add(result.get(i));
                }

                if (ebookAdapter == null) {
                    ebookAdapter = new EbookContentAdapter(getApplicationContext(), ebookList);
                    gridContent.setAdapter(ebookAdapter);
                }

                ebookAdapter.notifyDataSetChanged();
            } else {
                // An empty result clears the grid and shows the no-data text.
                gridContent.removeAllViewsInLayout();
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText("데이터가 없습니다.");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
