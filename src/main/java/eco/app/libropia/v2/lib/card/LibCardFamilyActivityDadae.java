/*
 * Shows one library's family member cards as horizontally swipeable pages, each with a QR code,
 * barcode, name and member number, and lets the user confirm a scanned desk barcode for the
 * selected member. Every onResume runs DataAsyncTask, which reads the main login's smart-certify
 * flag, fetches the family cards from the web service and caches the default card, or loads the
 * cached cards when the fetch fails; its onPostExecute rebuilds the pages through setImage. The
 * shared cardList and the page index screenNum decide which member the buttons, the summary text
 * and the scan result use. canBtnClick blocks buttons and page tracking while the list is rebuilt.
 * A successful scan is sent with the member number to SmartCertifyAsyncTask.
 */
package eco.app.libropia.v2.lib.card;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibMainMemberCardActivity;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.family.LibFamilyManageActivityDadae;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.util.ArrayList;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.view.PageDotsView;
import kr.co.obrinex.common.view.SlidingMenuLayout;

/**
 * Screen state lives in fields shared by the UI thread and DataAsyncTask's background thread,
 * mainly cardList, screenNum and canBtnClick.
 */
public class LibCardFamilyActivityDadae extends AppCompatActivity {
    /**
     * Filled in doInBackground and read on the UI thread by setImage, the page-switch listener and
     * the button handlers. It is cleared in onPreExecute and again in doInBackground, so each
     * refresh starts empty.
     */
    private ArrayList<UserInfoVO> cardList = new ArrayList<UserInfoVO>();
    private LayoutInflater layoutInflater = null;
    private DisplayMetrics dm = null;
    private SlidingMenuLayout slideMenuLayout = null;
    /**
     * Recreated on every setImage call; the page-switch listener moves its highlighted dot.
     */
    private PageDotsView                drawPoint = null;
    private LinearLayout layoutProgress = null;
    private LinearLayout pointLayout = null;
    private Button btnSmart = null;

    private String libCode = null;
    private LibCardListDBHelper cardListHelper = null;

    /**
     * False from DataAsyncTask.onPreExecute until its onPostExecute finishes, so clicks and page
     * switches are ignored while cardList is half built.
     */
    private boolean canBtnClick = true;

    /**
     * Zero-based index of the card page last reported by the slide layout. It is not reset on
     * refresh, so after the list shrinks it can point past the end; every reader checks
     * cardList.size() > screenNum first.
     */
    private int screenNum = 0;

    /**
     * One listener serves four buttons and dispatches on the view id.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btnClose) {
                finish();
            } else if(v.getId() == R.id.btnManage) {
                Intent intent = new Intent(LibCardFamilyActivityDadae.this, LibFamilyManageActivityDadae.class);
                startActivity(intent);
            } else if(v.getId() == R.id.btnUserNo) {
                // While cards are loading the member-number button does nothing.
                if(canBtnClick == false) return;

                // With two cards and screenNum 2 this check fails and no dialog opens.
                if(cardList.size() > screenNum) {
                    UserInfoVO info = cardList.get(screenNum);
                    if(info != null) {
                        if (info.getUserName() != null && info.getLibUserNo() != null) {
                            // The dialog opens only when both the name and the member number are
                            // present; otherwise the tap is silently ignored.
                            LibropiaUtil.showMsgWindow(LibCardFamilyActivityDadae.this,cardList.get(screenNum).getUserName() + "님의 회원번호", info.getLibUserNo(), "확인");
                        }
                    }
                }
            } else if(v.getId() == R.id.btnSmart) {
                if(canBtnClick == false) return;

                // 기기에 카메라가 있는 지 체크
                boolean isCamera = LibCardFamilyActivityDadae.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

                if(isCamera == true) {
                    // On grant, the scanner starts with the request code that onActivityResult
                    // checks. On denial nothing happens and no message is shown.
                    PermissionListener permissionlistener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent(LibCardFamilyActivityDadae.this, CaptureActivity.class);
                            startActivityForResult(intent, GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                        }
                    };

                    // TedPermission requests the camera permission if needed and reports the
                    // outcome to the listener above.
                    TedPermission.create()
                            .setPermissions(Manifest.permission.CAMERA)
                            .setPermissionListener(permissionlistener)
                            .check();
                } else {
                    LibropiaUtil.showMsgWindow(LibCardFamilyActivityDadae.this, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
                }
            }
        }
    };

    /**
     * Only the barcode request code is handled here; any other request goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // The scanner returns its text in the SCAN_RESULT extra.
                String barcode = data.getExtras().getString("SCAN_RESULT");
                // Scans shorter than 11 characters are dropped without a message. Longer ones are
                // cut to their first 11: a scan of ABCDEFGHIJKLM becomes ABCDEFGHIJK.
                if(barcode != null && barcode.length() >= 11) {
                    String dektopNo = barcode.substring(0, 11);

                    // The scan is checked against the card on the page currently shown.
                    UserInfoVO info = cardList.size() > screenNum ? cardList.get(screenNum) : null;
                    if (info == null || info.getLibUserNo() == null || info.getLibUserNo().trim().length() == 0) {

                        LibropiaUtil.showMsgWindow(LibCardFamilyActivityDadae.this, "알림", "대출자 번호를 찾을 수 없습니다.", "확인");
                    } else {
                        // Argument order matters: SmartCertifyAsyncTask reads the desk number as
                        // strings[0] and the member number as strings[1].
                        new SmartCertifyAsyncTask().execute(dektopNo, info.getLibUserNo());
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only wires up the views and reads the library code and title. The card data is loaded in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_card_family_dadae);

        // On API 30 and up this lets content draw behind the system bars. Older versions get the
        // same effect from the layout flags on the next line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.WHITE);

        // Pads the root layout by the system-bar insets so content drawn edge to edge is not
        // hidden under the bars. It returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {

            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);

            return insets;
        });

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        slideMenuLayout = (SlidingMenuLayout) findViewById(R.id.slideLayout);
        pointLayout = (LinearLayout) findViewById(R.id.pagePoint);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

        btnSmart = (Button) findViewById(R.id.btnSmart);

        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnManage).setOnClickListener(onClick);
        findViewById(R.id.btnUserNo).setOnClickListener(onClick);
        btnSmart.setOnClickListener(onClick);

        // libCode keys both the local card cache and the web request. If it is null or blank,
        // DataAsyncTask loads nothing and no pages appear.
        libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

        cardListHelper = new LibCardListDBHelper(getApplicationContext());

        // The title stays empty unless the caller passes libName.
        String libName = "";
        if(getIntent().hasExtra("libName")) {
            libName = getIntent().getStringExtra("libName");
        }
        ((TextView) findViewById(R.id.textTitle)).setText(libName);
    }

    /**
     * Cards reload on every resume, including a return from the family management screen opened by
     * btnManage, so changes made there show up.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A new task is needed on each resume because an AsyncTask instance can execute only once.
        DataAsyncTask task = new DataAsyncTask();
        task.execute();
    }

    /**
     * Its Boolean result is always false and onPostExecute ignores it. The useful results are
     * cardList and isUseSmartCertify.
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Written in the background and read in onPostExecute. If it stays null, the smart-certify
         * button is hidden.
         */
        private String isUseSmartCertify = null;

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean mResultFlag = false;

            cardList.clear();

            // 기존 로그인 정보 조회
            LibManageListDBHelper userDbHelper = new LibManageListDBHelper(getApplicationContext());
            // The main user's stored login for this library supplies only the smart-certify flag
            // here.
            UserInfoVO userInfo = userDbHelper.getLibMainUserInfo(LibCardFamilyActivityDadae.this, libCode, "L");
            if(userInfo != null) {
                if(userInfo.getUserSmartCertify() != null) {
                    isUseSmartCertify = userInfo.getUserSmartCertify();
                }
            }

            // The URL is built by plain concatenation, so the values are appended exactly as they
            // are.
            if(libCode != null && libCode.trim().length() != 0) {
                StringBuffer urlStrb = new StringBuffer()
                        .append(getResources().getString(R.string.url_libropia_web))
                        .append("serviceName=MB_04_05_03_SERVICE")
                        .append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true))
                        .append("&encryptFromId=Y")
                        .append("&libCode=" + libCode)
                        .append("&deviceType=" + getResources().getString(R.string.device_type))
                        ;

                LibropiaDataVO libFamilyCardData = LibData.getLibFamilyCardData(urlStrb.toString());
                // Success needs a network success, a result code of y (case-insensitive, trimmed)
                // and non-null content. Any other outcome falls back to the cached cards in the
                // else branch.
                if(libFamilyCardData != null && libFamilyCardData.isNextwrokSuccess() && libFamilyCardData.getResultCode() != null && libFamilyCardData.getResultCode().trim().equalsIgnoreCase("y") && libFamilyCardData.getContent() != null) {
                    ArrayList<TempLibCardInfoVO> libList = (ArrayList<TempLibCardInfoVO>) libFamilyCardData.getContent();
                    // An empty server list leaves the cache untouched and cardList empty, so no
                    // pages are shown and there is no fallback.
                    if(libList.size() != 0) {
                        // The library's cached cards are deleted before the loop. Inside the loop
                        // only the default card that has both images is written back.
                        cardListHelper.deleteLibCard(libCode);

                        for(int i = 0; i < libList.size(); i++) {
                            TempLibCardInfoVO tempVo = libList.get(i);
                            if(tempVo != null) {
                                UserInfoVO vo = new UserInfoVO();
                                vo.setLoanCount(tempVo.getLoanCount());
                                vo.setMyStatus(tempVo.getUserState());
                                vo.setLibUserNo(tempVo.getLibUserNo());
                                vo.setIsDefaultYn(tempVo.getIsDefaultYn());
                                vo.setUserNoShowType(tempVo.getUserNoShowYn());
                                vo.setUserName(tempVo.getUserName());
                                vo.setLoanStopDate(tempVo.getLoanStopDate());
                                vo.setAppendixCount(tempVo.getAppendixCount());

                                String barcode = tempVo.getBarcode();
                                String qrcode = tempVo.getQrcode();

                                byte[] barCodeByte = null;
                                byte[] qrCodeByte = null;

                                if(barcode != null) {
                                    // The server's barcode and QR values are text passed through
                                    // getDecodeImage to get image bytes. A null value leaves its
                                    // bytes null.
                                    barCodeByte = LibropiaUtil.getDecodeImage(barcode.getBytes());
                                }
                                if(qrcode != null) {
                                    qrCodeByte = LibropiaUtil.getDecodeImage(qrcode.getBytes());
                                }

                                // Only the default card with both images goes to the cache, so the
                                // cache holds at most one default row.
                                if(barCodeByte != null && qrCodeByte != null && vo.getIsDefaultYn() != null && vo.getIsDefaultYn().equalsIgnoreCase("Y")) {
                                    // Keeps exactly one default row. With no row it inserts one.
                                    // With more than one, for example two leftovers, it deletes
                                    // them all and inserts one. With exactly one it updates that
                                    // row in place.
                                    int count = cardListHelper.getLibCount(LibCardFamilyActivityDadae.this, libCode, "Y");

                                    if(count == 0) {
                                        cardListHelper.insertInitLibCardData(LibCardFamilyActivityDadae.this, libCode, vo.getUserName(), vo.getLibUserNo(), "Y", vo.getUserNoShowType(), barCodeByte, qrCodeByte);
                                    } else if(count > 1) {
                                        cardListHelper.deleteLibCard(libCode, "Y");
                                        cardListHelper.insertInitLibCardData(LibCardFamilyActivityDadae.this, libCode, vo.getUserName(), vo.getLibUserNo(), "Y", vo.getUserNoShowType(), barCodeByte, qrCodeByte);
                                    } else {
                                        cardListHelper.updateLibCardData(LibCardFamilyActivityDadae.this, libCode, vo.getUserName(), vo.getLibUserNo(), "Y", vo.getUserNoShowType(), barCodeByte, qrCodeByte);
                                    }
                                }

                                // Bitmaps are decoded here on the background thread, so setImage
                                // only assigns them. decodeByteArray yields null for bytes that
                                // are not an image.
                                if(qrCodeByte != null) {
                                    vo.setQrcode(BitmapFactory.decodeByteArray(qrCodeByte, 0, qrCodeByte.length));
                                }
                                if(barCodeByte != null) {
                                    vo.setBarcode(BitmapFactory.decodeByteArray(barCodeByte, 0, barCodeByte.length));
                                }

                                // Every non-null entry becomes a page, even one without images.
                                cardList.add(vo);
                            }
                        }
                    }
                } else {
                    // This branch covers network or server failure: cached cards for this library
                    // are shown instead.
                    ArrayList<UserInfoVO> libList = cardListHelper.getLibCardList(LibCardFamilyActivityDadae.this, libCode);

                    for(int i = 0; i < libList.size(); i++) {
                        cardList.add(libList.get(i));
                    }
                }
            }

            // Always false; no branch sets it.
            return mResultFlag;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread before the background work. It shows the spinner, blocks buttons
         * and empties the list so no stale card is read.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layoutProgress.setVisibility(View.VISIBLE);
            canBtnClick = false;

            cardList.clear();
        }

        /**
         * The smart-certify button is shown only when the flag is y. When hidden, its listener is
         * also removed. Buttons are re-enabled only after the pages are rebuilt.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(isUseSmartCertify != null && isUseSmartCertify.equalsIgnoreCase("y")) {
                btnSmart.setVisibility(View.VISIBLE);
                btnSmart.setOnClickListener(onClick);
            } else {
                btnSmart.setVisibility(View.GONE);
                btnSmart.setOnClickListener(null);
            }
            setImage();

            canBtnClick = true;
            layoutProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds all card pages from cardList. It clears the slide layout and places one inflated
     * cell per card in a horizontal row, each cell as wide as layoutSlideParent. It then replaces
     * the page dots, attaches the switch listener and fills the summary for the card at screenNum.
     */
    public void setImage() {
        slideMenuLayout.removeAllViews();
        LinearLayout layout = (LinearLayout)findViewById(R.id.layoutSlideParent);
        LinearLayout content = new LinearLayout(getApplicationContext());

        content.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The width is read from the parent's current layout, so each cell matches the visible
        // slide area.
        param.width = layout.getWidth();

        int screenCount = cardList.size();

        drawPoint = new PageDotsView(getApplicationContext());
        drawPoint.setPageCount(screenCount);
        // PageDotsView counts pages from 1, so screenNum 0 highlights the first dot.
        drawPoint.setCurrentPage(screenNum + 1);

        if(pointLayout.getChildCount() != 0) {
            pointLayout.removeAllViews();
        }
        pointLayout.addView(drawPoint);

        // Dots show only with two or more cards. INVISIBLE keeps their space, so the layout does
        // not shift.
        if(screenCount > 1) {
            pointLayout.setVisibility(View.VISIBLE);
        } else {
            pointLayout.setVisibility(View.INVISIBLE);
        }

        slideMenuLayout.setLayoutCount(screenCount);

        for(int i = 0; i < screenCount; i++) {
            final UserInfoVO member = cardList.get(i);

            // The cell is inflated with no parent; its size comes from param when it is added
            // below.
            View imgView = layoutInflater.inflate(R.layout.lib_card_family_cell, null);

            if(member != null) {
                if(member.getQrcode() != null) {
                    ((ImageView) imgView.findViewById(R.id.imageQr)).setImageBitmap(member.getQrcode());
                }

                if(member.getBarcode() != null) {
                    ((ImageView) imgView.findViewById(R.id.imageBarcode)).setImageBitmap(member.getBarcode());
                }

                // Show type y displays the member number in plain text; any other value, including
                // null, masks it like a password.
                if(member.getUserNoShowType() != null && member.getUserNoShowType().equalsIgnoreCase("y")) {
                    ((TextView) imgView.findViewById(R.id.textPw)).setTransformationMethod(null);
                } else {
                    ((TextView) imgView.findViewById(R.id.textPw)).setTransformationMethod(new PasswordTransformationMethod());
                }

                ((TextView) imgView.findViewById(R.id.textIdTitle)).setText("성      명");
                ((TextView) imgView.findViewById(R.id.textPwTitle)).setText("회원번호");

                if(member.getUserName() != null) {
                    ((TextView) imgView.findViewById(R.id.textId)).setText(member.getUserName());
                } else {
                    ((TextView) imgView.findViewById(R.id.textId)).setText("");
                }

                if(member.getLibUserNo() != null) {
                    ((TextView) imgView.findViewById(R.id.textPw)).setText(member.getLibUserNo());
                } else {
                    ((TextView) imgView.findViewById(R.id.textPw)).setText(member.getLibUserNo());
                }

                // Tapping a card opens LibMainMemberCardActivity for that member. A blank or
                // missing member number shows a notice instead.
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(member.getLibUserNo() == null || member.getLibUserNo().trim().length() == 0) {
                            LibropiaUtil.showMsgWindow(LibCardFamilyActivityDadae.this, "알림", "회원 번호를 알 수 없습니다.", "확인");
                            return;
                        } else {
                            Intent intent = new Intent(LibCardFamilyActivityDadae.this, LibMainMemberCardActivity.class);
                            intent.putExtra("libUserNo", member.getLibUserNo());
                            startActivity(intent);
                        }
                    }
                });
            }

            // A null card still adds a blank cell, so the page count matches the dot count.
            content.addView(imgView, param);
        }

        slideMenuLayout.setOnScreenSwitchListener(onScreenSwitchListener);
        slideMenuLayout.addView(content);

        // The summary is filled only when screenNum still indexes a card. Otherwise the previous
        // summary text stays.
        if(cardList.size() > screenNum) {
            setUserInfo(cardList.get(screenNum));
        }
    }

    /**
     * Receives zero-based page indexes from the slide layout. The dots are updated even while
     * loading, using screen + 1 because dots count from 1.
     */
    private final SlidingMenuLayout.ScreenSwitchListener onScreenSwitchListener = new SlidingMenuLayout.ScreenSwitchListener() {
        @Override
        public void onScreenSwitched(int screen) {
            drawPoint.setCurrentPage(screen + 1);

            // screenNum changes only for an index inside the list, so the button handlers never
            // index past its end. The list is not read while DataAsyncTask rebuilds it.
            if(canBtnClick && cardList.size() > screen) {
                screenNum = screen;

                setUserInfo(cardList.get(screen));
            }
        }
    };

    /**
     * Fills the summary area under the pages. A null card leaves the previous text in place.
     */
    private void setUserInfo(UserInfoVO userInfo) {
        if(userInfo == null) return;

        // With loan count 3 and appendix count 1, the text reads 도서 3건, then a line break, then 부록
        // 1건.
        if(userInfo.getLoanCount() != null) {
            ((TextView) findViewById(R.id.textLoanCount)).setText("도서 " + userInfo.getLoanCount() + "건\n부록 " + userInfo.getAppendixCount() + "건");
        } else {
            ((TextView) findViewById(R.id.textLoanCount)).setText("");
        }

        if(userInfo.getMyStatus() != null) {
            ((TextView) findViewById(R.id.textMyStatus)).setText(userInfo.getMyStatus());
        } else {
            ((TextView) findViewById(R.id.textMyStatus)).setText(userInfo.getMyStatus());
        }

        // Status and stop date turn red, and the date shows with 까지 appended, only when the status
        // is not 정상 and a non-blank stop date exists. Otherwise the status is black and the date
        // is hidden.
        if(userInfo.getMyStatus() != null && !userInfo.getMyStatus().equals("정상") && userInfo.getLoanStopDate() != null && userInfo.getLoanStopDate().trim().length() != 0) {
            ((TextView) findViewById(R.id.textMyStatus)).setTextColor(Color.parseColor("#ff0000"));
            ((TextView) findViewById(R.id.textStopDate)).setTextColor(Color.parseColor("#ff0000"));
            ((TextView) findViewById(R.id.textStopDate)).setText(userInfo.getLoanStopDate() + "까지");

            ((TextView) findViewById(R.id.textStopDate)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.textMyStatus)).setTextColor(Color.parseColor("#000000"));
            ((TextView) findViewById(R.id.textStopDate)).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the scanned desk barcode and the member number to the certify service and reports the
     * outcome in a dialog, with a spinner shown meanwhile.
     */
    private class SmartCertifyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        private ProgressDialog progressDialog = null;

        @Override
        protected LibropiaDataVO doInBackground(String... strings) {
            LibropiaDataVO vo = null;

            String deskTopBarcode = strings[0];
            String userBarcode = strings[1];

            // A null desk barcode skips the request and returns null, which onPostExecute reports
            // as a communication failure.
            if(deskTopBarcode != null) {
                // The library code is read again from shared data rather than taken from the
                // activity field, and is sent as choiceLibCode.
                String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

                StringBuffer urlStrb = new StringBuffer()
                        .append(getResources().getString(R.string.url_libropia_web))
                        .append("serviceName=MB_04_06_01_SERVICE")
                        .append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true))
                        .append("&encryptFromId=" + "Y")
                        .append("&choiceLibCode=" + libCode)
                        .append("&userBarcode=" + userBarcode)
                        .append("&deskTopBarcode=" + deskTopBarcode)
                        .append("&deviceType=" + getResources().getString(R.string.device_type));

                vo = LibropiaData.getSimpleJsonResult(urlStrb.toString());
            }

            return vo;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LibCardFamilyActivityDadae.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다.");

            // Showing and dismissing the spinner are wrapped so a window that is no longer valid
            // is logged rather than crashing the screen.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(LibropiaDataVO aBoolean) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            String valiMsg;

            // There are three outcomes. A network success with result code y shows a fixed success
            // notice. A network success with any other code shows the server's message, or a
            // generic error when that message is empty. A null result or a network failure shows
            // the communication-error string.
            if(aBoolean != null && aBoolean.isNextwrokSuccess()) {
                if(aBoolean.getResultCode() != null && aBoolean.getResultCode().trim().equalsIgnoreCase("y")) {
                    valiMsg = "인증 되었습니다.";
                    LibropiaUtil.showMsgWindow(LibCardFamilyActivityDadae.this, "알림", valiMsg, "확인");
                } else {
                    if(aBoolean.getResultMsg() != null && aBoolean.getResultMsg().length() != 0) {
                        valiMsg = aBoolean.getResultMsg();
                    } else {
                        valiMsg = "오류입니다.";
                    }

                    LibropiaUtil.showMsgWindow(LibCardFamilyActivityDadae.this, "알림", valiMsg, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(LibCardFamilyActivityDadae.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }
    }
}
