/*
 * Builds a library home page inside a pager: a search box with a barcode button, a bookmark row of
 * three icons and a grid of the remaining icons. startThread loads icons for the stored last-used
 * library code on a worker thread and posts the list to handler. The handler refills iconList in
 * place, sizes and fills the bookmark row, attaches LibIconAdapter and sets canBtnClick so taps
 * start working. Typed and scanned searches read the same stored code, check it with
 * LibropiaUtil.canUse and open LibBookSearchActivity under request code 17. A successful return
 * asks LibMainActivity to change library state, and setChangedLibCode reruns the load.
 */
package eco.app.libropia.v2.lib.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.gun0912.tedpermission.PermissionListener;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibBookSearchManger;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.lib.LibMainData;
import eco.app.libropia.v2.lib.LibMainEvent;
import eco.app.libropia.v2.lib.booksearch.LibBookSearchActivity;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.util.ArrayList;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.view.CustomAutoCompleteTextView;
import permission.PermissionRequest;

/**
 * The search and scan paths cast getActivity() to LibMainActivity, so the hosting activity must be
 * one.
 */
public class LibMainIconsFragment extends LibMainFragment {

    /**
     * Shared by the handler and LibIconAdapter. Entries 0 to 2 go to the bookmark row and entries
     * from 3 onward go to the grid. It is refilled in place so the adapter's reference stays
     * current.
     */
    private ArrayList<LibIconsVO> iconList = new ArrayList<LibIconsVO>();
    /**
     * Holds the latest load thread. Each startThread makes a new one and does not wait for the
     * previous one.
     */
    private Thread mythread = null;
    /**
     * Set from outside through setPager and may be null, so the scroll taps check it. It is also
     * handed to LibMainEvent.doIconService for icon taps.
     */
    private ViewPager mPager = null;
    private LinearLayout layoutContent = null;
    private CustomAutoCompleteTextView editSearch = null;
    private LinearLayout layoutProgress = null;

    private LinearLayout layoutBookmark = null;
    private LinearLayout layoutBookmark1 = null;

    private View layoutTop = null;
    private GridView gridContent = null;
    private LibIconAdapter iconAdapter = null;
    private Button btnEditTextDelete = null;
    /**
     * Provisional bookmark row height worked out from screen density in onCreateView. The handler
     * later replaces the row heights with a measured value.
     */
    private int iconHeight = 0;
    /**
     * Re-entry guard for taps and searches. It starts false and first becomes true when the
     * handler shows loaded icons. Each action clears it while running and sets it again when it
     * finishes or is refused.
     */
    private boolean canBtnClick = false;
    /**
     * Starts as the displayType argument and is overwritten by getDisplayType from the library
     * database. The values "1" and "2" select the alternate bookmark row and cell layout.
     */
    private String displayType = null;

    /**
     * A single listener dispatches on view id: scroll arrows, barcode, search, and any other view
     * is treated as an icon whose tag carries its LibIconsVO.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.viewLeftScroll || id == R.id.viewLeftScroll1) {
                // The arrows jump straight to pages 0 and 2 with smooth scrolling instead of
                // stepping one page from the current one.
                if (mPager != null) mPager.setCurrentItem(0, true);
            } else if (id == R.id.viewRightScroll || id == R.id.viewRightScroll1) {
                if (mPager != null) mPager.setCurrentItem(2, true);
            } else if (id == R.id.btnBarcode) {
                // Ignored until icons have loaded, or while another action holds the guard.
                if (!canBtnClick) return;
                if (editSearch == null) return;
                canBtnClick = false;

                String libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
                String smartLibYN = ((LibMainActivity)getActivity()).getLibName();
                if(libCode.length() == 0) return;
                if (smartLibYN != null) {
                    if (smartLibYN.trim().length() != 0) {
                        smartLibYN = smartLibYN;
                    }
                }

                // canUse returns two slots: whether the library allows "search", and the message
                // to show when it does not.
                Object[] option = LibropiaUtil.canUse(getActivity().getBaseContext(), libCode, "search");
                boolean isAble = (Boolean) option[0];
                String canMsg = (String) option[1];
                if (!isAble) {
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(getActivity(), "알림", canMsg, "확인");
                    return;
                }

                // Devices without a camera get a message instead of the scanner. Camera permission
                // is only requested when the feature exists.
                boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                if (hasCamera) {
                    PermissionRequest.create()
                            .setPermissions(Manifest.permission.CAMERA)
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    // The guard is released before the scanner opens, and
                                    // onActivityResult releases it again for the scan result.
                                    canBtnClick = true;
                                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                                    startActivityForResult(intent, GlobalVariable.BARCODE_BOOK_SEARCH);
                                }

                                @Override
                                public void onPermissionDenied(List<String> deniedPermissions) {
                                    canBtnClick = true;
                                }
                            })
                            .check();
                } else {
                    canBtnClick = true;
                    LibropiaUtil.showMsgWindow(getActivity(), "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
                }
            } else if (id == R.id.btnSearch) {
                doSearch();
            } else {
                // Views without a tag are ignored, including bookmark cells that the handler
                // emptied.
                if (v.getTag() == null) return;

                if (!canBtnClick) return;
                canBtnClick = false;

                LibIconsVO newInfo = (LibIconsVO) v.getTag();
                if (newInfo != null) {
                    // Icon behaviour lives in LibMainEvent. The guard is released as soon as this
                    // call returns.
                    LibMainEvent.doIconService(getActivity(), newInfo, mPager);
                }
                canBtnClick = true;
            }
        }

    };

    /**
     * Reached from the search button and from the keyboard's search or Enter action. The checks
     * run in this order: guard, library code, LibropiaUtil.canUse, then a non-blank keyword. Each
     * refusal after the code check re-enables taps and shows a message.
     */
    private void doSearch() {
        if (!canBtnClick) return;
        if (editSearch == null) return;
        canBtnClick = false;

        String libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
        String smartLibYN = ((LibMainActivity)getActivity()).getLibName();

        if (libCode.length() == 0)
            return;
        // A blank or missing library name is sent as an empty string, not null.
        if (smartLibYN == null || smartLibYN.trim().length() == 0)
            smartLibYN = "";

        Object[] option = LibropiaUtil.canUse(getActivity().getBaseContext(), libCode, "search");

        boolean isAble = (Boolean) option[0];
        String canMsg = (String) option[1];
        if (!isAble) {
            canBtnClick = true;
            LibropiaUtil.showMsgWindow(getActivity(), "알림", canMsg, "확인");
            return;
        }
        LibManageListDBHelper libDb = new LibManageListDBHelper(getActivity());
        // Reads the library's smart-library flag from the local list database and passes it on as
        // smartLibSearch.
        String smartLibSearch = libDb.getSmartLibYn(libCode);

        // 키워드입력 체크
        String keyWord = editSearch.getText().toString().trim();
        if (keyWord == null || keyWord.length() == 0) {
            canBtnClick = true;
            LibropiaUtil.showMsgWindow(getActivity(), "알림", "검색어를 입력하세요.", "확인");
            return;
        }

        Intent intent = new Intent(getActivity(), LibBookSearchActivity.class);
        intent.putExtra("libCode", libCode);
        intent.putExtra("keyWord", keyWord);
        intent.putExtra("libName", smartLibYN);
        intent.putExtra("smartLibSearch", smartLibSearch);
        // onActivityResult treats request code 17 as a finished book search.
        startActivityForResult(intent, 17);
        // The box is cleared right after launch, so the field is empty when the user comes back.
        editSearch.setText("");
        canBtnClick = true;
    }

    /**
     * Runs on the thread created by startThread.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Pauses 400 ms before loading. An interrupt is only logged, and loading
                // continues.
                Thread.sleep(400);
            } catch (InterruptedException e1) {
                LibropiaLog.show(e1.getMessage());
            }
            // The fragment may be detached during the pause, and getActivity and getResources
            // below need it attached.
            if (!isAdded()) return;

            String libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));

            LibMainData libMainData = new LibMainData();
            ArrayList<LibIconsVO> tmpIconList = libMainData.getLibIcon(getActivity(), libCode);

            // The UI work is handed to handler, whose no-argument constructor binds it to the
            // looper of the thread that created the fragment, so views are touched there and not
            // on this worker.
            // The loaded list travels with the message, and iconList is refilled in place on the
            // handler's thread, because the adapter built there holds this same instance.
            handler.sendMessage(handler.obtainMessage(0, tmpIconList));
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // Taps are re-enabled whether or not the scan returned a result.
        if (requestCode == GlobalVariable.BARCODE_BOOK_SEARCH) {
            canBtnClick = true;
            // 일반도서 Barcode 입력
            if (resultCode == Activity.RESULT_OK) {
                // handle scan result
                String scanData = data.getExtras().getString("SCAN_RESULT");

                String libCode = LibropiaUtil.getSharedData(getActivity(), getResources().getString(R.string.last_user_use_lib_code));
                String smartLibYN = ((LibMainActivity) getActivity()).getLibName();
                if (smartLibYN != null) {
                    if (smartLibYN.trim().length() != 0) {
                        smartLibYN = smartLibYN;
                    } else {
                        smartLibYN = "";
                    }
                } else {
                    smartLibYN = "";
                }

                if (editSearch != null) {
                    // An empty scan or a missing library code ends here without a search.
                    if (scanData.length() == 0) return;
                    if (libCode.length() == 0) return;

                    // The scanned text is shown in the box and used as the keyword for the same
                    // search screen a typed query opens.
                    editSearch.setText(scanData);
                    Intent intent = new Intent(getActivity(), LibBookSearchActivity.class);
                    intent.putExtra("libCode", libCode);
                    intent.putExtra("keyWord", scanData);
                    intent.putExtra("libName", smartLibYN);
                    startActivityForResult(intent, 17);
                }

            }
        } else if(requestCode == 17) {
            // Only a successful return from the search screen triggers a library state change in
            // the activity.
            if (resultCode == Activity.RESULT_OK) {
                //자료실 lib code 변경
                LibMainActivity mainActivity =  (LibMainActivity) getActivity();
                mainActivity.changeLibState();
            }
        } else {
            // Any other request code goes to the base fragment.
            super.onActivityResult(requestCode,resultCode,data);
        }

    }

    /**
     * Needs arguments holding "displayType", so getArguments must not be null. The method binds
     * views and listeners, estimates a row height from the display, then starts the icon load, so
     * the progress view is up while setup continues.
     */
    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {

        displayType = getArguments().getString("displayType");
        View view = aInflater.inflate(R.layout.lib_main_content_home, aContainer, false);
        layoutContent = (LinearLayout) view.findViewById(R.id.layoutContent);
        layoutProgress = (LinearLayout) view.findViewById(R.id.layoutProgress);
        gridContent = (GridView) view.findViewById(R.id.gridContent);
        layoutBookmark = (LinearLayout) view.findViewById(R.id.layoutBookmark);
        layoutBookmark1 = (LinearLayout) view.findViewById(R.id.layoutBookmark1);
        layoutTop = view.findViewById(R.id.contentTop);

        editSearch = (CustomAutoCompleteTextView) view.findViewById(R.id.editSearch);
        btnEditTextDelete = (Button) view.findViewById(R.id.btnEditTextDelete);

        view.findViewById(R.id.btnSearch).setOnClickListener(onClick);
        view.findViewById(R.id.btnBarcode).setOnClickListener(onClick);
        view.findViewById(R.id.viewLeftScroll).setOnClickListener(onClick);
        view.findViewById(R.id.viewRightScroll).setOnClickListener(onClick);
        view.findViewById(R.id.viewLeftScroll1).setOnClickListener(onClick);
        view.findViewById(R.id.viewRightScroll1).setOnClickListener(onClick);

        // Shows the clear button only while the box has text.
        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() > 0) {
                    btnEditTextDelete.setVisibility(View.VISIBLE);
                } else {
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
                // Closes any open suggestion list before clearing, so the list does not stay over
                // an empty box.
                editSearch.dismissDropDown();
                editSearch.setText("");
            }
        });

        WindowManager mgr = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        int statusBarHeight = rectangle.top;


        // iconHeight 구하기
        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(0, 0);
        layParam.width = display.getWidth();
        layParam.height = display.getHeight() - statusBarHeight - ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics()));

        // Screen height minus 165 dp of fixed chrome is the space that gets split into icon rows.
        int contentHeight = display.getHeight() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics());

        int dpWidth = (int) (metrics.widthPixels / metrics.density);
        int dpHeight = (int) (metrics.heightPixels / metrics.density);

        int screenSmallWidth = Math.min(dpWidth, dpHeight);

        View viewScroll = view.findViewById(R.id.viewScroll);
        viewScroll.measure(0, 0);

        // base cell height and spacing in pixels, stepped by screen density
        int cntI = 0;
        int densityPlus = 0;
        // Only a density of exactly 1.5 matches here. Other densities below 2, and densities of 5
        // or more, fall through to the default 100 and 10.
        if(metrics.density == 1.5) {
            cntI = 150;
            densityPlus = 15;
        } else if(metrics.density >= 2 && metrics.density < 2.5) {
            cntI = 200;
            densityPlus = 20;
        } else if(metrics.density >= 2.5 && metrics.density < 3) {
            cntI = 250;
            densityPlus = 25;
        } else if(metrics.density >= 3 && metrics.density < 3.5) {
            cntI = 300;
            densityPlus = 30;
        } else if(metrics.density >= 3.5 && metrics.density < 4) {
            cntI = 350;
            densityPlus = 35;
        } else if(metrics.density >= 4 && metrics.density < 4.5) {
            cntI = 400;
            densityPlus = 40;
        } else if(metrics.density >= 4.5 && metrics.density < 5) {
            cntI = 450;
            densityPlus = 45;
        } else {
            cntI = 100;
            densityPlus = 10;
        }

        // Rounds contentHeight to a whole number of cntI-sized rows, then subtracts the spacing.
        // Example at density 3 on a 2400 px display: 165 dp is 495 px, contentHeight is 1905, 1905
        // / 300 = 6 rows, 1905 / 6 = 317, minus 30 gives 287. contentHeight must be at least cntI
        // so the inner quotient is not zero.
        iconHeight = (contentHeight / (contentHeight / cntI)) - densityPlus;

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

        // Both bookmark rows get the estimate, because either one may be shown depending on
        // displayType.
        layoutBookmark.getLayoutParams().height = iconHeight;
        layoutBookmark1.getLayoutParams().height = iconHeight;

        // Starts the load before the remaining listeners are set; those listeners only touch views
        // already bound above.
        startThread();

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isConsumed = false;
                // Covers both the keyboard's search action and a hardware Enter key.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    // Enter sends a down event and an up event. Only the down, or an action with
                    // no event, runs the search, so one press gives one search.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        doSearch();
                    }
                    // Both Enter events are consumed, so Enter never reaches the text view.
                    isConsumed = true;
                }
                return isConsumed;
            }
        });

        editSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event != null) {
                    // Delete on a blank box calls showKeywordData. Returning false lets the key
                    // still edit the text.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        String sKeyWord = editSearch.getText().toString();
                        if (sKeyWord != null && sKeyWord.trim().length() == 0) {
                            LibBookSearchManger.showKeywordData(getActivity(), editSearch);
                        }
                    }
                }
                return false;
            }
        });

        editSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down on a blank box calls showKeywordData. Returning false keeps
                // normal focus and cursor handling.
                if(editSearch.getText().toString().trim().length() == 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
                    LibBookSearchManger.showKeywordData(getActivity(), editSearch);
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Hides content with INVISIBLE rather than GONE, so layoutContent keeps its laid-out height.
     * The handler and the adapter both divide that height into rows.
     */
    private void startThread() {
        layoutContent.setVisibility(View.INVISIBLE);
        layoutProgress.setVisibility(View.VISIBLE);
        mythread = new Thread(runnable);
        mythread.start();
    }

    /**
     * Called by the owner. Until then, pager arrows and icon actions receive null.
     */
    public void setPager(ViewPager mPager) {
        this.mPager = mPager;
    }

    /**
     * When no library code is stored, saves "000000" as the last-used code. It then reads the
     * library's display type from the database, and any exception, such as a missing record,
     * leaves "0". The result goes into displayType, which callers read instead of the return
     * value.
     */
    private String getDisplayType() {
        try {
            String libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
            if (libCode == null || libCode.trim().length() == 0) {
                libCode = "000000";
                LibropiaUtil.setSharedData(getActivity().getBaseContext(), getResources().getString(R.string.last_user_use_lib_code), libCode);
            }

            LibManageListDBHelper libDb = new LibManageListDBHelper(getActivity());
            displayType = libDb.getLib(libCode).getDisplayType();
        } catch (Exception e) {
            Log.e("getDisplayType ", "error = " + e);
            displayType = "0";
        }

        return displayType;
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // These views are shown and taps unlocked before the isAdded check, so they change
            // even when the fragment has been detached.
            layoutContent.setVisibility(View.VISIBLE);
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;

            if (!isAdded()) return;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Refreshes displayType for the current library before the layouts are chosen.
            getDisplayType();

            iconList.clear();
            iconList.addAll((ArrayList<LibIconsVO>) msg.obj);

            // Content height minus the top area, split into four rows. Example: 1600 px of content
            // and a 400 px top give 300 px rows.
            int height = (layoutContent.getHeight() - layoutTop.getHeight()) / 4;

            layoutBookmark.getLayoutParams().height = height;
            layoutBookmark1.getLayoutParams().height = height;

            // Types "1" and "2" use layoutBookmark1; any other value uses layoutBookmark.
            if(displayType.equals("1") || displayType.equals("2")) {
                layoutBookmark1.setVisibility(View.VISIBLE);
                layoutBookmark.setVisibility(View.GONE);
            } else {
                layoutBookmark.setVisibility(View.VISIBLE);
                layoutBookmark1.setVisibility(View.GONE);
            }

            // The bookmark row takes the first three icons. Cells without an icon are emptied.
            // Icon cells sit at odd child indexes 1, 3 and 5.
            // In each cell, child 0 is the image and child 1 is the title.
            if (iconList != null) {
                for (int j = 0; j < 3; j++) {
                    RelativeLayout userContentInfo = null;
                    if(displayType.equals("1") || displayType.equals("2")) {
                        userContentInfo = (RelativeLayout) layoutBookmark1.getChildAt((j * 2) + 1);
                    } else {
                        userContentInfo = (RelativeLayout) layoutBookmark.getChildAt((j * 2) + 1);
                    }
                    ImageView imgVType = (ImageView) userContentInfo.getChildAt(0);
                    TextView textTitle = (TextView) userContentInfo.getChildAt(1);
                    // With fewer than three icons, the remaining cells are left blank.
                    if (iconList.size() > j) {
                        LibIconsVO vo = iconList.get(j);
                        userContentInfo.setOnClickListener(onClick);
                        userContentInfo.setTag(vo);

                        textTitle.setText(vo.getMenuDesc());
                        if (vo.getIconImage() != null)
                            imgVType.setImageDrawable(vo.getIconImage());
                    } else {
                        // A null tag makes onClick ignore taps on this cell.
                        userContentInfo.setTag(null);
                        textTitle.setText("");
                        imgVType.setImageDrawable(null);
                    }
                }
            }

            // Each load builds a new adapter over the same iconList.
            iconAdapter = new LibIconAdapter(getActivity(), iconList);
            gridContent.setAdapter(iconAdapter);
            iconAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Dropping the reference does not stop a load that is already running. The isAdded checks in
     * the runnable and the handler cover a detached fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mythread != null) {
            mythread = null;
        }
    }

    /**
     * Called when the library changes. It reloads icons for the newly stored code and shows the
     * progress view until they arrive.
     */
    @Override
    public void setChangedLibCode() {
        startThread();
    }

    /**
     * Grid adapter over the icons after the first three, which the bookmark row shows. Cell height
     * is fixed when the adapter is built, from the current layout sizes, and capped by
     * displayType.
     */
    private class LibIconAdapter extends ArrayAdapter<LibIconsVO> {
        private ArrayList<LibIconsVO> list = null;
        private int itemHeight = 0;
        public LibIconAdapter(Context context, ArrayList<LibIconsVO> aList) {
            super(context, 0, aList);
            itemHeight = (layoutContent.getHeight() - layoutTop.getHeight()) / 4;
            // For types "1" and "2", heights over 270 become 270, heights from 211 to 270 become
            // 210, and heights of 210 or less stay. Example: 250 gives 210 and 300 gives 270.
            if(displayType.equals("1") || displayType.equals("2")) {
                if(itemHeight > 270) {
                    itemHeight = 270;
                } else if(itemHeight > 210) {
                    itemHeight = 210;
                }
            } else {
                // Type "0" caps the height at 450. Any other type keeps the measured height.
                if(displayType.equals("0")) {
                    if(itemHeight > 450) {
                        itemHeight = 450;
                    }
                }
            }
            list = aList;
        }

        @Override
        public int getCount() {
            // Example: 10 icons give 7 cells, for positions 0 to 6.
            if (list != null && list.size() > 3) {
                return list.size() - 3;
            } else {
                return 0;
            }
        }

        public class ContentViewHolder {
            View viewLeftLine;
            RelativeLayout layoutParents;
            ImageView imageIcon;
            TextView textTitle;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View currentView = convertView;
            // 현재 표시할 아이템에 대한 뷰가 없을때에만 xml에서 inflate 시킨다.
            ContentViewHolder wrapper = null;
            if (currentView == null) {
                // Each newly inflated cell reloads displayType from the database to pick its
                // layout.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                getDisplayType();

                View defaultView = inflater.inflate(
                        R.layout.lib_main_content_home_cell, parent,
                        false);
                if(displayType.equals("1") || displayType.equals("2")) {
                    currentView = inflater.inflate(
                            R.layout.lib_main_content_home_cell_chungnam, parent,
                            false);
                } else {
                    currentView = defaultView;
                }
                wrapper = new ContentViewHolder();

                wrapper.viewLeftLine = currentView.findViewById(R.id.viewLeftLine);
                wrapper.layoutParents = (RelativeLayout) currentView.findViewById(R.id.layoutParents);
                wrapper.imageIcon = (ImageView) currentView.findViewById(R.id.imageIcon);
                wrapper.textTitle = (TextView) currentView.findViewById(R.id.textTitle);
                currentView.setTag(wrapper);
            } else {
                wrapper = (ContentViewHolder) currentView.getTag();
            }

            // Skips the three bookmark icons, so position 0 shows iconList entry 3. As the handler
            // builds it, list and iconList are the same instance.
            int newpos = position + 3;
            if (list.size() > newpos) {
                LibIconsVO vo = iconList.get(newpos);
                if (vo != null) {
                    if(vo.getMenuDesc() != null) {
                        float textSize = 14;
                        // Title size in sp depends on title length: 6 gives 12.5, 7 gives 10.5, 8
                        // gives 10, over 8 gives 12, and under 6 keeps 14.
                        switch (vo.getMenuDesc().length()) {
                            case 6:
                                textSize = 12.5f;
                                break;
                            case 7:
                                textSize = 10.5f;
                                break;
                            case 8:
                                textSize = 10f;
                                break;
                        }
                        if(vo.getMenuDesc().length() > 8) {
                            textSize = 12f;
                        } else {
                            textSize = textSize;
                        }

                        wrapper.textTitle.setText(vo.getMenuDesc());
                        wrapper.textTitle.setTextSize(textSize);

                        wrapper.layoutParents.setOnClickListener(onClick);
                        // onIconTouch only recolours the title and returns false, so the click
                        // listener still fires.
                        wrapper.layoutParents.setOnTouchListener(onIconTouch);
                        wrapper.layoutParents.setTag(vo);
                        // Uses the capped height worked out in the constructor.
                        wrapper.layoutParents.getLayoutParams().height = itemHeight;
                        if (vo.getIconImage() != null)
                            wrapper.imageIcon.setImageDrawable(vo.getIconImage());
                    }
                }

                // Positions 0, 4, 8 and so on show the left divider line.
                if (position % 4 == 0) {
                    wrapper.viewLeftLine.setVisibility(View.VISIBLE);
                } else {
                    wrapper.viewLeftLine.setVisibility(View.GONE);
                }
            }
            return currentView;
        }

    }

    /**
     * Gives press feedback: the title turns black while pressed and grey on release or cancel. The
     * touched view must be a RelativeLayout whose child 1 is a TextView.
     */
    private View.OnTouchListener onIconTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                ((TextView)((RelativeLayout)v).getChildAt(1)).setTextColor(Color.parseColor("#000000"));
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                ((TextView)((RelativeLayout)v).getChildAt(1)).setTextColor(Color.parseColor("#999999"));
            } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((TextView)((RelativeLayout)v).getChildAt(1)).setTextColor(Color.parseColor("#999999"));
            }
            return false;
        }
    };

}
