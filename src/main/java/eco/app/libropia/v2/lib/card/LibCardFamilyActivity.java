/*
 * Shows the family members' library cards for the library code kept in shared data, as swipeable
 * pages, and runs a desk "smart certification" for the card on screen. Each onResume starts
 * DataAsyncTask, which fetches the cards from the web service (falling back to the local card DB
 * on failure), decodes their barcode and QR images and stores the default card's images in the DB.
 * Its onPostExecute swaps the result into cardList and calls setImage. setImage builds one cell
 * per card, and a page switch updates screenNum and the status panel through setUserInfo. The
 * smart button opens the camera capture, and onActivityResult passes the scanned code and the
 * current card's member number to SmartCertifyAsyncTask.
 */
package eco.app.libropia.v2.lib.card;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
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
import eco.app.libropia.v2.lib.family.LibFamilyManageActivity;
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
 * 도서관 카드 - 가족회원
 */
public class LibCardFamilyActivity extends AppCompatActivity {

	/**
	 * Cards in page order; index i is cell i and slider screen i. It is replaced only on the UI
	 * thread, emptied in DataAsyncTask.onPreExecute and refilled in onPostExecute, so any lookup
	 * during a load finds it empty.
	 */
	private ArrayList<UserInfoVO> cardList = new ArrayList<UserInfoVO>();

	private LayoutInflater layoutInflater = null;
	private DisplayMetrics dm = null;
	private SlidingMenuLayout slideMenuLayout = null;
	private PageDotsView drawPoint = null;
	private LinearLayout layoutProgress = null;
	private LinearLayout pointLayout = null;
	private ImageButton btnSmart = null;

	private String libCode = null;
	private LibCardListDBHelper cardListHelper = null;
	/**
	 * False from the start of a card load until it finishes; the member-number and smart buttons
	 * return early while it is false.
	 */
	private boolean canBtnClick = true;

	/**
	 * Index of the page on screen, 0-based. It is kept across reloads so setImage reopens the same
	 * page, but a reload with fewer cards can leave it past the end, which is why every read
	 * checks the list size first.
	 */
	private int screenNum = 0;

	/**
	 * One listener shared by the close, manage, member-number and smart buttons, dispatching on
	 * the clicked view's id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnClose) {
				finish();
			} else if(v.getId() == R.id.btnManage) {
				Intent intent = new Intent(LibCardFamilyActivity.this, LibFamilyManageActivity.class);
				startActivity(intent);
			} else if(v.getId() == R.id.btnUserNo) {
				if(canBtnClick == false)
					return;

				// Guards against screenNum being out of range, e.g. while a load has emptied
				// cardList; then the tap does nothing.
				if(cardList.size() > screenNum) {
					UserInfoVO userVo = cardList.get(screenNum);
					if(userVo == null || userVo.getUserName() == null || userVo.getLibUserNo() == null)
						return;

					// 알림
					LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, cardList.get(screenNum).getUserName()+"님의 회원번호", userVo.getLibUserNo(), "확인");
				}

			} else if(v.getId() == R.id.btnSmart) {		// 스마트인증
				if(canBtnClick == false)
					return;

				// 카메라 사용가능 여부 체크
				if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					// A grant opens the capture screen; a denial does nothing.
					PermissionListener permissionlistener = new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							// 카메라 권한 받았을 때
							// 콘텐츠 캡처 interface
							Intent in = new Intent(LibCardFamilyActivity.this, CaptureActivity.class);
							// The result comes back to onActivityResult under this request code.
							startActivityForResult(in, GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY);
						}

						@Override
						public void onPermissionDenied(List<String> deniedPermissions) {}
					};

					// 퍼미션
					TedPermission.create()
					.setPermissions("android.permission.CAMERA")
					.setPermissionListener(permissionlistener)
					.check();
					
				} else {
					// 카메라 기능을 사용할 수 없을 때
					LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
				}
			}
		}
	};

	/**
	 * OnScreenSwitchListener 멤버 변수
	 */
	private final SlidingMenuLayout.ScreenSwitchListener onScreenSwitchListener = new SlidingMenuLayout.ScreenSwitchListener() {
		@Override
		public void onScreenSwitched(int screen) {
			// PageDotsView pages are 1-based, so screen 0 shows page 1. This listener is
			// registered in setImage only after drawPoint is created.
			drawPoint.setCurrentPage(screen+1);

			// A screen index beyond cardList leaves screenNum and the panel unchanged.
			if(cardList.size() > screen) {
				screenNum = screen;
				setUserInfo(cardList.get(screen));
			}
		}
	};

	/**
	 * UI정보 세팅하기
	 * @param cardVo
	 */
	private void setUserInfo(UserInfoVO cardVo) {
		// Fills the panel outside the cells for one card. Example: loan count 3 and appendix count
		// 1 give "도서 3건\n부록 1건". The status turns red and "<date>까지" is shown only when the status
		// is non-null, not "정상" and the stop date is non-blank. Otherwise the status is black and
		// the stop date is hidden.
		if(cardVo == null) 
			return;

		// 대출현황
		if(cardVo.getLoanCount() != null) {
			((TextView)findViewById(R.id.textLoanCount)).setText("도서 "+cardVo.getLoanCount()+"건\n부록 "+cardVo.getAppendixCount()+"건");
		} else {
			((TextView)findViewById(R.id.textLoanCount)).setText("");
		}

		// 상태
		if(cardVo.getMyStatus() != null) {
			((TextView)findViewById(R.id.textMyStatus)).setText(cardVo.getMyStatus());
		} else {
			((TextView)findViewById(R.id.textMyStatus)).setText(cardVo.getMyStatus());
		}

		// 중지일자
		if(cardVo.getMyStatus() == null || cardVo.getMyStatus().equals("정상") == true
				|| cardVo.getLoanStopDate() == null || cardVo.getLoanStopDate().trim().length() == 0) {
			// 정상일 경우
			((TextView)findViewById(R.id.textMyStatus)).setTextColor(Color.parseColor("#000000"));

			((TextView)findViewById(R.id.textStopDate)).setVisibility(View.GONE);

		} else {
			// 정상이 아닐 경우
			((TextView)findViewById(R.id.textMyStatus)).setTextColor(Color.parseColor("#ff0000"));
			((TextView)findViewById(R.id.textStopDate)).setTextColor(Color.parseColor("#ff0000"));

			((TextView)findViewById(R.id.textStopDate)).setText(cardVo.getLoanStopDate()+"까지");
			((TextView)findViewById(R.id.textStopDate)).setVisibility(View.VISIBLE);
			
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 스마트인증 바코드 스캔 결과
		if (requestCode == GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY) {
			// The scan result is read only on RESULT_OK.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String scanResult = extras.getString("SCAN_RESULT");
				// Scans shorter than 11 characters are ignored without a message. For longer ones,
				// only the first 11 characters are sent, e.g. a 14-character scan sends its first
				// 11.
				if (scanResult != null && (scanResult.length() >= 11)) {
					String deskBarCode = scanResult.substring(0, 11);
					UserInfoVO userVo = null;
					
					// If screenNum is past the end after a reload, the last card is used instead,
					// e.g. screenNum 3 with 2 cards uses index 1. An empty list gives null.
					try {
						userVo = cardList.get(screenNum);
					} catch(IndexOutOfBoundsException ie) {
						userVo = cardList.isEmpty() ? null : cardList.get(cardList.size()-1);
					}
					
					// A missing or blank member number stops before any network call.
					if(userVo == null || userVo.getLibUserNo() == null || userVo.getLibUserNo().trim().length() == 0) {
						LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", "대출자 번호를 찾을 수 없습니다.", "확인");
					} else {
						// 스마트 인증
						new SmartCertifyAsyncTask().execute(new String[] {deskBarCode, userVo.getLibUserNo()});
					}
				}
			}
		} else {
			// Other request codes go to the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_card_family);

		// From Android 11 on, the window is laid out behind the system bars instead of being
		// fitted inside them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {    // >= Android 11
			getWindow().setDecorFitsSystemWindows(false);
		}

		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

		getWindow().setStatusBarColor(Color.WHITE);

		// Because content is drawn behind the bars, the root layout is padded by the system bar
		// insets so the controls stay clear of the status and navigation bars.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
			Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(statusInsets.left, statusInsets.top, statusInsets.right, statusInsets.bottom);
			return insets;
		});
		
		// 생성
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		slideMenuLayout = (SlidingMenuLayout)findViewById(R.id.slideLayout);
		pointLayout = (LinearLayout)findViewById(R.id.pagePoint);
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		btnSmart = (ImageButton)findViewById(R.id.btnSmart);

		// 버튼 클릭이벤트 리스너
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnManage).setOnClickListener(onClick);
		findViewById(R.id.btnUserNo).setOnClickListener(onClick);
		btnSmart.setOnClickListener(onClick);

		// Read once here and used by DataAsyncTask for both the network request and the DB.
		// SmartCertifyAsyncTask reads the same key again when it runs.
		libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
		cardListHelper = new LibCardListDBHelper(getApplicationContext());

		// The title stays empty when the intent carries no "libName".
		String libName = "";
		// 도서관 이름
		if(getIntent().hasExtra("libName") == true) {
			libName = getIntent().getStringExtra("libName");
		}

		((TextView)findViewById(R.id.textTitle)).setText(libName);
	}

	/**
	 * Reloads on every return to the foreground, e.g. coming back from the family management
	 * screen, so changes made there show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// data가져오기
		new DataAsyncTask().execute();
	}

	/**
	 * 이미지 설정하기
	 */
	public void setImage() {

		// 레이아웃 클리어
		slideMenuLayout.removeAllViews();

		// 부모 widget
		View layoutSlideParent = (LinearLayout) findViewById(R.id.layoutSlideParent);

		// One horizontal row holds all the cells; the slider pages across it.
		LinearLayout slideLayout = new LinearLayout(getApplicationContext());
		slideLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Each cell is given the parent's current width so one cell fills one page. This relies on
		// the parent already being laid out when this runs, since a view not yet measured reports
		// 0.
		layout_params.width = layoutSlideParent.getWidth();

		final int CARDCOUNT = cardList.size();
		
		// 포인트 설정
		drawPoint = new PageDotsView(getApplicationContext());
		// A new dot view is created on each rebuild and set to the restored page.
		drawPoint.setPageCount(CARDCOUNT);
		drawPoint.setCurrentPage(screenNum+1);
		
		// pointLayout
		if(pointLayout.getChildCount() != 0) {
			pointLayout.removeAllViews();
		}

		pointLayout.addView(drawPoint);
		
		// Dots are shown only for two or more cards; INVISIBLE keeps their space in the layout.
		if(CARDCOUNT > 1) {
			pointLayout.setVisibility(View.VISIBLE);
		} else {
			pointLayout.setVisibility(View.INVISIBLE);
		}

		// The slider is told the page count before its content is added.
		slideMenuLayout.setLayoutCount(CARDCOUNT);

		for (int i = 0; i < CARDCOUNT; i++) {
			
			final UserInfoVO member = cardList.get(i);
			// The cell is inflated even for a null entry and added below, so cell indexes stay
			// aligned with cardList and the dots.
			View inflater = layoutInflater.inflate(R.layout.lib_card_family_cell, null);

			// Missing images leave the image views empty. The member number is shown plainly only
			// when the show type is "y" in any case; otherwise it is masked with
			// PasswordTransformationMethod.
			if(member != null) {
				
				// qr이미지
				if(member.getQrcode() != null) {
					((ImageView)inflater.findViewById(R.id.imageQr)).setImageBitmap(member.getQrcode());
				}

				// 바코드이미지
				if(member.getBarcode() != null) {
					((ImageView)inflater.findViewById(R.id.imageBarcode)).setImageBitmap(member.getBarcode());
				}

				// 비밀번호 노출여부
				if(member.getUserNoShowType() != null && member.getUserNoShowType().equalsIgnoreCase("y")) {
					((TextView)inflater.findViewById(R.id.textPw)).setTransformationMethod(null);
				} else {
					((TextView)inflater.findViewById(R.id.textPw)).setTransformationMethod(new PasswordTransformationMethod());
				}

				((TextView)inflater.findViewById(R.id.textIdTitle)).setText("성      명");
				((TextView)inflater.findViewById(R.id.textPwTitle)).setText("회원번호");

				// 성명
				if(member.getUserName() != null) {
					((TextView)inflater.findViewById(R.id.textId)).setText(member.getUserName());
				} else {
					((TextView)inflater.findViewById(R.id.textId)).setText("");
				}

				// 회원번호
				if(member.getLibUserNo() != null) {
					((TextView)inflater.findViewById(R.id.textPw)).setText(member.getLibUserNo());
				} else {
					((TextView)inflater.findViewById(R.id.textPw)).setText(member.getLibUserNo());
				}

				// Tapping a cell opens the member card screen for that card's number. A blank
				// number shows an alert instead.
				inflater.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(member.getLibUserNo() == null || member.getLibUserNo().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", "회원 번호를 알 수 없습니다.", "확인");
							return;
						}
						
						Intent intent = new Intent(LibCardFamilyActivity.this, LibMainMemberCardActivity.class);
						intent.putExtra("libUserNo", member.getLibUserNo());
						
						startActivity(intent);
					}
				});

			}

			// Cells are appended in list order, so slider screen i always shows cardList index i.
			slideLayout.addView(inflater, layout_params);
		}

		// The listener is set as the new content is added, and drawPoint already refers to the new
		// dot view.
		slideMenuLayout.setOnScreenSwitchListener(onScreenSwitchListener);
		slideMenuLayout.addView(slideLayout);

		// Refreshes the panel for the restored page, since no page switch fires on a rebuild.
		if(cardList.size() > screenNum) {
			setUserInfo(cardList.get(screenNum));
		}
	}

	/**
	 * 가족회원 카드 조회 Task
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Null unless the local manage DB has a flag for libCode; onPostExecute shows the smart
		 * button only for "y".
		 */
		private String isUseSmartCertify = null;
		/**
		 * Filled on the worker thread and copied to cardList only in onPostExecute on the UI
		 * thread.
		 */
		private final ArrayList<UserInfoVO> loadedList = new ArrayList<UserInfoVO>();
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean isSuccess = false;
			// Cards are collected in this task's own list on the worker thread and handed to
			// cardList on the UI thread in onPostExecute.
			loadedList.clear();

			// 스마트 인증 사용가능 여부
			LibManageListDBHelper helper = new LibManageListDBHelper(getApplicationContext());
			// The smart flag is looked up even when libCode is blank.
			UserInfoVO manageVo = helper.getLibMainUserInfo(LibCardFamilyActivity.this, libCode, "L");		// 스마트인증도서관 조회
			if(manageVo != null && manageVo.getUserSmartCertify() != null) {
				isUseSmartCertify = manageVo.getUserSmartCertify();
			}

			// With a blank libCode nothing is loaded and the screen ends up with no cards.
			if(libCode != null && libCode.trim().length() != 0) {
				// Parameters are appended to the service URL as they are; only the desk barcode in
				// the smart certification request is URI-encoded.
				LibropiaDataVO responseVo = LibData.getLibFamilyCardData(new StringBuffer()
						.append(getResources().getString(R.string.url_libropia_web))
						.append("serviceName=MB_04_05_03_SERVICE")
						.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true)) 
						.append("&encryptFromId=Y")
						.append("&libCode=" + libCode) 
						.append("&deviceType=" + getResources().getString(R.string.device_type))
						.toString());

				//리스트 추가
				if(responseVo != null && responseVo.isNextwrokSuccess() == true
						&& responseVo.getResultCode() != null && responseVo.getResultCode().trim().equalsIgnoreCase("y") == true
						&& responseVo.getContent() != null) {

					// On success the content is taken as a list of TempLibCardInfoVO.
					ArrayList<TempLibCardInfoVO> tempLibCardList = (ArrayList<TempLibCardInfoVO>) responseVo.getContent();
					// Stored cards for libCode are deleted only when a non-empty list arrives. An
					// empty successful list leaves the DB alone and shows no cards.
					if(tempLibCardList != null && tempLibCardList.size() != 0) {
						cardListHelper.deleteLibCard(libCode);	// 데이터 전체 삭제

						for(int i = 0 ; i < tempLibCardList.size() ; i ++) {
							TempLibCardInfoVO libCardVo = tempLibCardList.get(i);
							// Null entries are skipped, so cardList can be shorter than the
							// response.
							if(libCardVo == null) 
								continue;

							UserInfoVO cardVo = new UserInfoVO();
							cardVo.setLoanCount(libCardVo.getLoanCount());
							cardVo.setMyStatus(libCardVo.getUserState());
							cardVo.setLibUserNo(libCardVo.getLibUserNo());
							cardVo.setIsDefaultYn(libCardVo.getIsDefaultYn());
							cardVo.setUserNoShowType(libCardVo.getUserNoShowYn());
							cardVo.setUserName(libCardVo.getUserName());
							cardVo.setLoanStopDate(libCardVo.getLoanStopDate());
							cardVo.setAppendixCount(libCardVo.getAppendixCount());

							byte[] barcodebyteArr = null;
							byte[] qrbyteArr = null;
							// Images arrive as strings and are decoded to bytes; a null string
							// leaves that image null.
							if(libCardVo.getBarcode() != null)
								barcodebyteArr = LibropiaUtil.getDecodeImage(libCardVo.getBarcode().getBytes());

							if(libCardVo.getQrcode() != null)
								qrbyteArr = LibropiaUtil.getDecodeImage(libCardVo.getQrcode().getBytes());

							// 대표회원일 경우 DB에 저장한다.
							if(barcodebyteArr != null && qrbyteArr != null) {
								// Only a default card ("Y") with both images is stored. With 0 "Y"
								// rows it is inserted, with more than 1 they are deleted and one
								// is inserted, and with exactly 1 it is updated. The DB ends with
								// one "Y" row, and if several default cards arrive, the last one
								// wins.
								if(cardVo.getIsDefaultYn() != null && cardVo.getIsDefaultYn().equalsIgnoreCase("Y")) {
									int ydataCount = cardListHelper.getLibCount(LibCardFamilyActivity.this, libCode, "Y"); 
									if(ydataCount == 0) {
										cardListHelper.insertInitLibCardData(LibCardFamilyActivity.this, libCode, cardVo.getUserName(), cardVo.getLibUserNo(), "Y", cardVo.getUserNoShowType(), barcodebyteArr, qrbyteArr);
									} else if(ydataCount > 1) {
										// 전체삭제 후 insert
										cardListHelper.deleteLibCard(libCode, "Y");
										cardListHelper.insertInitLibCardData(LibCardFamilyActivity.this, libCode, cardVo.getUserName(), cardVo.getLibUserNo(), "Y", cardVo.getUserNoShowType(), barcodebyteArr, qrbyteArr);
									} else {
										// update
										cardListHelper.updateLibCardData(LibCardFamilyActivity.this, libCode, cardVo.getUserName(), cardVo.getLibUserNo(), "Y", cardVo.getUserNoShowType(), barcodebyteArr, qrbyteArr);
									}
								}
							}

							// 이미지 화
							if(qrbyteArr != null)
								cardVo.setQrcode(BitmapFactory.decodeByteArray(qrbyteArr, 0, qrbyteArr.length));

							// decodeByteArray returns null for bytes it cannot decode, which
							// leaves that image view empty in setImage.
							if(barcodebyteArr != null)
								cardVo.setBarcode(BitmapFactory.decodeByteArray(barcodebyteArr, 0, barcodebyteArr.length));

							// Every non-null entry is shown, default or not, whether or not its
							// images decoded.
							loadedList.add(cardVo);
						}
					}
				} else {		// 데이터 가져오기 실패
					// 로컬 데이터 가져오기
					ArrayList<UserInfoVO> localDbList = cardListHelper.getLibCardList(LibCardFamilyActivity.this, libCode);

					for(int i = 0 ; i < localDbList.size() ; i ++) {
						loadedList.add(localDbList.get(i));
					}
				}
			}
			return isSuccess;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// 스마트 인증
			if(isUseSmartCertify != null && isUseSmartCertify.equalsIgnoreCase("y")) {
				// The smart button is visible and clickable only for flag "y", in any case;
				// otherwise it is hidden and its listener is removed.
				btnSmart.setVisibility(View.VISIBLE);
				btnSmart.setOnClickListener(onClick);
			} else {
				btnSmart.setVisibility(View.GONE);
				btnSmart.setOnClickListener(null);
			}
			
			// The list is swapped, the cells are rebuilt, and only then are the buttons
			// re-enabled, so clicks never see a half-built list.
			cardList.clear();
			cardList.addAll(loadedList);
			setImage();
			canBtnClick = true;
			layoutProgress.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shows the loading view and disables the buttons. cardList is emptied, while the old
			// cells stay on screen until setImage rebuilds them.
			layoutProgress.setVisibility(View.VISIBLE);
			canBtnClick = false;
			cardList.clear();
		}
	}

	/**
	 * 스마트 인증하기 Task
	 */
	private class SmartCertifyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog dialog = null; 
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			LibropiaDataVO responseVo = null;
			
			// Parameter order is the 11-character desk code first, then the member number,
			// matching the execute call in onActivityResult.
			String deskTopBarcode = params[0];
			String userBarcode = params[1];
			
			// A null desk code skips the request and returns null, which shows the communication
			// error message.
			if(deskTopBarcode != null) {
				String lastLibCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
				
				responseVo = LibropiaData.getSimpleJsonResult(new StringBuffer()
				.append(getResources().getString(R.string.url_libropia_web))
				.append("serviceName=MB_04_06_01_SERVICE")
				.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true)) 
				.append("&encryptFromId=Y")
				.append("&choiceLibCode=" + lastLibCode)
				.append("&userBarcode=" + userBarcode)
				.append("&deskTopBarcode=" + Uri.encode(deskTopBarcode)) 
				.append("&deviceType=" + getResources().getString(R.string.device_type))
				.toString());
			}
			
			return responseVo;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO responseVo) {
			
			// Dismissal can fail if the activity's window is gone by the time the task ends; those
			// exceptions are logged rather than thrown.
			if(dialog != null && dialog.isShowing() == true) {
				try {
					dialog.dismiss();
				} catch (WindowManager.BadTokenException be) { LibropiaLog.show(be.getMessage());
				} catch (IllegalArgumentException ie) { LibropiaLog.show(ie.getMessage()); }
			}
			
			// There are three outcomes: success for result code "y", the server's failure message,
			// or the communication error when the response is null or the network failed.
			if(responseVo != null && responseVo.isNextwrokSuccess()) {
				if(responseVo.getResultCode() != null && responseVo.getResultCode().trim().equalsIgnoreCase("y")) {
					LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", "인증 되었습니다.", "확인");
				} else {		// 실패
					String resultMsg = "";
					// An empty or missing server message is replaced with a generic error text.
					if(responseVo.getResultMsg() != null && responseVo.getResultMsg().length() != 0) {
						resultMsg = responseVo.getResultMsg();
					} else {
						resultMsg = "오류입니다.";
					}
					
					LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", resultMsg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(LibCardFamilyActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("인증 중입니다.");
            // Showing the dialog can fail when the activity is no longer valid; the exception is
            // logged and the request still runs.
            try{
            	dialog.show();
            } catch (WindowManager.BadTokenException be) { LibropiaLog.show(be.getMessage());
			} catch (IllegalArgumentException ie) { LibropiaLog.show(ie.getMessage()); }
		}
	}
}
