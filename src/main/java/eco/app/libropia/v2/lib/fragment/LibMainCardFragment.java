/*
 * Shows the library card tab for the library whose code is kept in shared data as the last one
 * used. startThread runs the shared runnable on a new thread, which reads the user's record from
 * the manage database, fetches fresh card data over HTTP, caches the barcode and QR images in the
 * card database, and then posts an empty message. The handler turns libCard into one child of
 * layoutCardParents: a temporary card form, a login form or the full member card. Login and SMS
 * auth-number requests run as AsyncTasks, and a successful login starts a new load. onAttach must
 * run before onCreateView, because the database helpers and the inflater are built from context.
 */
package eco.app.libropia.v2.lib.fragment;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.lib.LibMainMemberCardActivity;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivityDangjin;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.lib.modify.LibModifyActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.obrinex.common.barcode.CaptureActivity;
import permission.PermissionRequest;

/**
 * 관리 도서관의 대출자 카드 정보가 표시 된다. <br />
 * 라이브러리회원증 인증이 안 된 경우 인증을 위한 로그인 화면이 표시 된다. <br />
 * 라이브러리회원증 동의가 없는 도서관은 임시회원증 생성을 위한 화면이 표시 된다. <br />
 * 이 화면에서 대출자번호를 입력하면 임시회원증정보가 표시된다.<br />
 *
 * @see LibModifyActivity
 * @see LibMainMemberCardActivity
 * @see UserInfoVO
 * @see AppResources.layout#lib_main_content_card_card
 * @see AppResources.layout#lib_main_content_card_temp
 */

public class LibMainCardFragment extends LibMainFragment {
	/**
	 * 도서관 관리 데이터
	 */
	private LibManageListDBHelper manageHelper = null;
	/**
	 * 대출자 카드 정보
	 */
	private LibCardListDBHelper cardListHelper = null;
	
	/**
	 * Set from the context's inflater service in onCreateView and used by the handler to inflate
	 * each card layout.
	 */
	private LayoutInflater layoutInflater = null;
	/**
	 * 화면이 표시되는 주체
	 */
	private LinearLayout layoutCardParents = null;
	/**
	 * 화면 로딩시 사용자 정보를 읽어들일 때 표시되는 프로그레스바
	 */
	private LinearLayout layoutProgress = null;
	/**
	 * 임시회원증을 만들기 위한 대출자 번호 입력칸
	 */
	private EditText editMember = null;
	/**
	 * 프래그먼트가 붙은 Activity
	 */
	private Activity context = null;
	/**
	 * 속성값
	 */
	private LinearLayout.LayoutParams fillParams = null;
	/**
	 * 사용자 데이터를 읽어들이기 위한 스레드
	 */
	private volatile Thread mythread = null;
	/**
	 * 화면에 표시되는 도서관 사용자 정보
	 */
	private UserInfoVO libCard = null;
	/**
	 * SMS의 수신상태를 파악하기 위한 BroadcastReceiver
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * 인증번호 카운터
	 */
	private CountDownTimer countTimer = null;
	/**
	 * 인증번호 전송을 위한 AsyncTask
	 */
	private AuthAsynctask authTask = null;
	/**
	 * 협력회원 도서관이면 1, 아니면 0
	 */
	private int serviceNum = 0;
	/**
	 * 화면에서 제공하는 모든 기능
	 */
	private OnClickListener onClick = new OnClickListener() {
		// One listener shared by the buttons and card views the handler wires, chosen by view id.
		// Tags carry the data: btnUserNo and layoutMemberCard hold the user number string, and
		// btnCreate and btnDel hold the UserInfoVO from the last render.
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The handler sets the button's selected state to true when the user's smart-certify
			// flag is not "y", and to false when it is.
			if(id == AppResources.id.btnSmart){//스마트인증 체크 여부
				if(v.isSelected()){
					LibropiaUtil.showMsgWindow(context, "알림", "스마트폰 인증을 사용하지 않는 도서관입니다..", "확인");
				}else{
					// Without a camera there is nothing to scan, so the permission request is
					// skipped and only a message is shown.
					if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						LibropiaUtil.showMsgWindow(context, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
					} else {
						// The scanner is started through the host activity, so its result goes to
						// the activity's onActivityResult under BARCODE_SMARTPHONE_ACTIVITY, not
						// to this fragment. A denial does nothing.
						PermissionListener permissionlistener = new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								Intent intent = new Intent(context, CaptureActivity.class);
								context.startActivityForResult(intent, GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY);
							}
							@Override
							public void onPermissionDenied(List<String> deniedPermissions) {}
						};
						PermissionRequest.create()
								.setPermissions(permission.CAMERA)
								.setPermissionListener(permissionlistener)
								.check();
					}
				}
			}else if(id == AppResources.id.btnUserNo){
				//팝업창으로 대출자번호(라이브러리 회원증 바코드) 보여주기
				if(v.getTag() == null)return;
				// The handler tags the button with libCard.getLibUserNo(), which can be null, so
				// this second check is needed before the copyable popup is shown.
				String userNo = (String)v.getTag();
				if(userNo == null)return;
					LibropiaUtil.showMsgWindowCopy(context, "대출자번호", userNo, "확인");
			}else if(id == AppResources.id.btnModify){
				//도서관 인증정보 변경을 위한 LibModifyActivity 호출
				Intent intent = new Intent(context, LibModifyActivity.class);
				// This is the fragment's own startActivityForResult, so the result comes back to
				// onActivityResult below, where RESULT_OK starts a reload.
				startActivityForResult(intent, GlobalVariable.MODIFY_ACTIVITY);
			}else if(id == AppResources.id.layoutMemberCard){
				//도서관 회원증 세부페이지로 이동
				if(v.getTag() == null){
					LibropiaUtil.showMsgWindow(context, "알림", "회원 번호를 알 수 없습니다.", "확인");
					return;
				}
				// A blank or whitespace-only number is treated like a missing one. Otherwise the
				// number goes to the detail screen under the extra key "libUserNo".
				String memberNo = (String)v.getTag();
				if(memberNo == null || memberNo.trim().length() == 0){
					LibropiaUtil.showMsgWindow(context, "알림", "회원 번호를 알 수 없습니다.", "확인");
				}else{
					Intent intent = new Intent(context, LibMainMemberCardActivity.class);
					intent.putExtra("libUserNo", memberNo);
					startActivity(intent);
				}
			}else if(id == AppResources.id.textChildFamily){
				//다자녀회원증 보기
				Intent intent = new Intent(context, LibCardFamilyActivityDangjin.class);
				// The cast needs the host to be a LibMainActivity; any other host throws
				// ClassCastException.
				intent.putExtra("libName", ((LibMainActivity)context).getLibName());
				startActivity(intent);
			}else if(id == AppResources.id.btnCreate){
				//임시회원증 생성
				doTempLogin(v);
			}else if(id == AppResources.id.btnDel){
				//임시회원증 삭제
				UserInfoVO libUser = (UserInfoVO)v.getTag();
				// The tag is the libCard drawn at the last render, so these checks see the state
				// the user saw, not a newer load.
				if(libUser == null){
					LibropiaUtil.showMsgWindow(context, "알림", "회원 정보를 알 수 없습니다.", "확인");
				}else{
					if(libUser.getTempUserNo() == null || libUser.getTempUserNo().trim().length() == 0){
						LibropiaUtil.showMsgWindow(context, "알림", "삭제대상 회원증이 존재하지 않습니다.", "확인");
					}else{
						if(libUser.getLibCode() == null || libUser.getLibCode().trim().length() == 0){
							LibropiaUtil.showMsgWindow(context, "알림", "도서관 부호를 알 수 없습니다.", "확인");
						}else{
							// The cached card for this library is removed and the temporary number
							// in the manage database is cleared. The reload then finds neither, so
							// the form shows the empty temporary card.
							cardListHelper.deleteLibCard(libUser.getLibCode());
							manageHelper.updateTempUserNo(libUser.getLibCode(), "");
							startThread();
						}
					}
					
				}
				
				
			}
		}
	};
	/**
	 * 현재 오픈된 도서관의 사용자 데이터를 BackGround로 읽어들임
	 */
	private Runnable runnable = new Runnable() {
		
		// The runnable is one shared instance and run is synchronized on it. Because of that, a
		// second thread waits here until the first one finishes its load.
		@Override
		public synchronized void run() {
			try {
				// This short pause means an earlier thread is usually still sleeping when a newer
				// startThread replaces mythread, so it stops at the check below. An interrupt is
				// only logged.
				Thread.sleep(400);
			} catch (InterruptedException e) {
				LibropiaLog.show(e.getMessage());
			}
			// getResources() throws once the fragment is detached, so a detached fragment loads
			// nothing.
			if(isAdded() == false)return;
			// A thread that is no longer the latest one stops before loading anything.
			if(Thread.currentThread() != mythread)return;
			try{
				// An empty code loads nothing and libCard keeps whatever it held, but the message
				// is still posted, so the handler redraws that value or clears the area when it is
				// null.
				String libCode = LibropiaUtil.getSharedData(context, getResources().getString(AppResources.string.last_user_use_lib_code));
				if(libCode == null || libCode.trim().length() == 0){//사용 도서관이 없으면 UI호출 스레드에서 UI올리기 
				}else{
					// The "L" argument is passed through to the manage helper. The result carries
					// the agreement, certification, temporary-number and login-window fields the
					// handler branches on.
					libCard = manageHelper.getLibMainUserInfo(context, libCode, "L");
					LibInfoVO libInfo = manageHelper.getLib(LibropiaUtil.getSharedData(context, getResources().getString(AppResources.string.last_user_use_lib_code)));
					// serviceNum becomes 1 only when the library's associate-member flag is "Y" in
					// any case, and 0 when the library is not found. It selects the service name
					// below.
					if(libInfo != null && libInfo.getIsAssocMemberYn() != null && libInfo.getIsAssocMemberYn().equalsIgnoreCase("Y"))
							serviceNum = 1;
						else
							serviceNum = 0;
					// A null record is left as it is; the handler then shows an empty area.
					if(libCard == null){
					}else{
						// The code is stored on libCard so that btnDel and doTempLogin, which read
						// it from the view tag, know which library to change.
						libCard.setLibCode(libCode);
						//라이브러리회원증이 존재하는 경우 라이브러리회원증 정보를 읽어옴
						if(libCard.getIsLibAgree() != null && libCard.getIsLibAgree().trim().equalsIgnoreCase("Y")){

							// Only an agreed library with a non-blank user number is fetched.
							// Otherwise libCard stays as the manage database gave it, and the
							// handler shows the login form or a card without a barcode.
							if(libCard.getLibUserNo() != null && libCard.getLibUserNo().trim().length() != 0){
								StringBuffer urlStr = new StringBuffer();
								urlStr.append(getResources().getString(AppResources.string.url_libropia_web));
								if(serviceNum == 0){
									urlStr.append("serviceName=MB_04_04_01_SERVICE");
								}else{//협력회원 도서관
									urlStr.append("serviceName=MB_04_04_03_SERVICE");
								}
								// The app user id is requested with both boolean flags set, and
								// encryptFromId=Y goes along with it in the query.
								urlStr.append("&userId="+LibropiaUtil.getUserId(context, true, true));
								urlStr.append("&encryptFromId=Y");
								urlStr.append("&libCode="+libCode);
								// The user number is URL-encoded as UTF-8. For example "12 34" is
								// sent as "12+34". The library code is appended without encoding.
								urlStr.append("&libUserNo="+URLEncoder.encode(libCard.getLibUserNo(), "utf-8"));
								urlStr.append("&deviceType="+getResources().getString(AppResources.string.device_type));
								
								LibropiaDataVO getData = LibData.getLibCardData(urlStr.toString());
								// The response counts only if the network call succeeded, the
								// trimmed result code is "y" in any case and content is present.
								// Any failure falls to the cached copy below.
								if(getData != null && getData.isNextwrokSuccess()
										&& getData.getResultCode() != null && getData.getResultCode().trim().equalsIgnoreCase("y")
										&& getData.getContent() != null){
									TempLibCardInfoVO cardInfo = (TempLibCardInfoVO)getData.getContent();
									if(cardInfo != null){
										//UI 수정을 위해 UserInfoVO에 데이터 처리
										libCard.setLoanCount(cardInfo.getLoanCount());
										libCard.setMyStatus(cardInfo.getUserState());
										libCard.setUserName(cardInfo.getUserName());
										// The server's show flag decides in the handler whether
										// the member number is shown in plain text or masked.
										libCard.setUserNoShowType(cardInfo.getUserNoShowYn());
										libCard.setLoanStopDate(cardInfo.getLoanStopDate());
										libCard.setAppendixCount(cardInfo.getAppendixCount());
										libCard.setKiMemberYn(cardInfo.getKlMemberYn());
										libCard.setIllMemberYn(cardInfo.getIllMemberYn());
										libCard.setChildrenFamily(cardInfo.getChildrenFamily());
										libCard.setUserStatusMessage(cardInfo.getUserStatusMessage());
										// Each image string is turned into bytes with the default
										// charset and passed to getDecodeImage. A null string
										// leaves its array null.
										String barString = cardInfo.getBarcode();
										String qrString = cardInfo.getQrcode();

										byte[] barData = null;
										byte[] qrData = null;
										
										if(barString != null)
											barData = LibropiaUtil.getDecodeImage(barString.getBytes());
										if(qrString != null)
											qrData = LibropiaUtil.getDecodeImage(qrString.getBytes());
										
										
										// Both images must decode before anything is cached, so a
										// half response never replaces a stored row.
										if(barData != null && qrData != null){
											// This keeps exactly one "Y" row per library. A count
											// of 0 inserts, a count of 2 deletes the rows and
											// inserts one, and a count of 1 updates in place.
											int col = cardListHelper.getLibCount(context, libCode, "Y");
											if(col == 0){//row가 없으면
												cardListHelper.insertInitLibCardData(context,
														libCode,
														libCard.getUserName(),
														libCard.getLibUserNo(),
														"Y",
														libCard.getUserNoShowType(),
														barData,
														qrData);
											}else if(col > 1){
												//row가 여러 개면 지우고 다시 저장
												cardListHelper.deleteLibCard(libCode, "Y");
												cardListHelper.insertInitLibCardData(context,
														libCode,
														libCard.getUserName(),
														libCard.getLibUserNo(),
														"Y",
														libCard.getUserNoShowType(),
														barData,
														qrData);
												
											}else{
												cardListHelper.updateLibCardData(context,
														libCode,
														libCard.getUserName(),
														libCard.getLibUserNo(),
														"Y",
														libCard.getUserNoShowType(),
														barData,
														qrData);
											}
										}
										
										
										// Bitmaps are set on libCard even when only one image
										// decoded; the missing one keeps its earlier value.
										if(qrData != null)
											libCard.setQrcode(BitmapFactory.decodeByteArray(qrData, 0, qrData.length));
										if(barData != null)
											libCard.setBarcode(BitmapFactory.decodeByteArray(barData, 0, barData.length));
									}
								}else{//정보를 받아오지 못하면 내부에 저장된 정보로 화면만들기
									// On failure the screen is built from the cached row. Loan
									// count and status are set to "", so the handler leaves the
									// loan text empty.
									UserInfoVO cardInfo = cardListHelper.getUserLibInfo(context, libCode, libCard.getLibUserNo(), "Y");
									libCard.setLoanCount("");
									libCard.setMyStatus("");
									libCard.setUserName(cardInfo.getUserName());
									libCard.setBarcode(cardInfo.getBarcode());
									libCard.setQrcode(cardInfo.getQrcode());
									libCard.setUserNoShowType(cardInfo.getUserNoShowType());
								}
							}
						}else if(libCard.getTempUserNo() != null && libCard.getTempUserNo().trim().length() != 0){
							//임시회원증 번호가 있으면 임시회원증 정보를 읽어옴
							String userNo;
							// encryptYn tells the server whether libUserNo holds the encrypted or
							// the plain number.
							String encryptYn;
							// Any of the listed crypto or IO failures falls back to sending the
							// number as stored, with encryptYn "N".
							try{
								PasswordCrypt crypt = new PasswordCrypt(context);
								crypt.init();
								userNo = crypt.encodePw(libCard.getTempUserNo());
								encryptYn = "Y";
							}catch(InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException e){
								//암호화 실패 시 원래 번호를 그대로 전송
								userNo = libCard.getTempUserNo();
								encryptYn = "N";
							}
							// The encoded result of getEncodedStr goes into the query as
							// libUserNo.
							String encodedUserNo = LibropiaUtil.getEncodedStr(userNo);
							
							StringBuffer urlStr = new StringBuffer();
							urlStr.append(getResources().getString(AppResources.string.url_libropia_web));
							urlStr.append("serviceName=MB_04_04_02_SERVICE");
							urlStr.append("&userId="+LibropiaUtil.getUserId(context, true, true));
							urlStr.append("&encryptFromId=Y");
							urlStr.append("&libCode="+libCode);
							urlStr.append("&encryptYn="+encryptYn);
							urlStr.append("&libUserNo="+encodedUserNo);
							
							LibropiaDataVO getData = LibData.getLibCardData(urlStr.toString());
							if(getData != null && getData.isNextwrokSuccess()
									&& getData.getResultCode() != null && getData.getResultCode().trim().equalsIgnoreCase("y")
									&& getData.getContent() != null){
								// The temporary-card response carries only images. Loan count and
								// status are blanked, and the name and show type keep their
								// earlier values.
								TempLibCardInfoVO cardInfo = (TempLibCardInfoVO)getData.getContent();
								if(cardInfo != null){
									libCard.setLoanCount("");
									libCard.setMyStatus("");
									String barString = cardInfo.getBarcode();
									String qrString = cardInfo.getQrcode();

									byte[] barData = null;
									byte[] qrData = null;
									
									if(barString != null)
										barData = LibropiaUtil.getDecodeImage(barString.getBytes());
									if(qrString != null)
										qrData = LibropiaUtil.getDecodeImage(qrString.getBytes());
									
									// The QR bitmap is set as soon as it decodes, the barcode only
									// after the cache step; each one depends only on its own data.
									if(qrData != null)
										libCard.setQrcode(BitmapFactory.decodeByteArray(qrData, 0, qrData.length));
									
									// The same one-row rule as the member card applies, but the
									// name and show type are stored as "" and the temporary number
									// is stored as the user number.
									if(barData != null && qrData != null){
										int col = cardListHelper.getLibCount(context, libCode, "Y");
										if(col == 0){//row가 없으면
											cardListHelper.insertInitLibCardData(context,
													libCode,
													"",
													libCard.getTempUserNo(),
													"Y",
													"",
													barData,
													qrData);
										}else if(col > 1){
											//row가 여러 개면 지우고 다시 저장
											cardListHelper.deleteLibCard(libCode, "Y");
											cardListHelper.insertInitLibCardData(context,
													libCode,
													"",
													libCard.getTempUserNo(),
													"Y",
													"",
													barData,
													qrData);
										}else{
											cardListHelper.updateLibCardData(context,
													libCode,
													"",
													libCard.getTempUserNo(),
													"Y",
													"",
													barData,
													qrData);
										}
									}
									
									if(barData != null)
										libCard.setBarcode(BitmapFactory.decodeByteArray(barData, 0, barData.length));
								}
							}
						}else if(cardListHelper.getLibCount(context, libCode, "Y") != 0){
							/*
							 * 관리도서관 정보에 임시회원증 번호가 없을 때 로컬에 저장된 임시회원증 정보가 있다면
							 * 그 번호를 관리도서관 db 회원증번호에 저장해 주도록 한다.
							 */
							UserInfoVO old = cardListHelper.getTempUserLibInfo(context, libCode);
							// A cached row without a user number is ignored, and the screen shows
							// no temporary card.
							if(old == null || old.getLibUserNo() == null || old.getLibUserNo().trim().length() == 0){
							}else{
								// The cached images are shown at once, without a network call.
								libCard.setBarcode(old.getBarcode());
								libCard.setQrcode(old.getQrcode());
								libCard.setTempUserNo(old.getLibUserNo());
								//업데이트 한다.
								manageHelper.updateTempUserNo(libCard.getLibCode(), old.getLibUserNo());
							}
						}
					}
					
					
				}
				// Reached on every path except an IOException. Only the latest thread posts.
				if(Thread.currentThread() == mythread)handler.sendEmptyMessage(0);
			}catch(IOException e){
				// The handler is not posted after this exception, so the progress view stays up
				// until a later load posts.
				LibropiaLog.show(e.getMessage());
			}
		}
	};
	/**
	 * 본 뷰에서 생성되는 메시지를 수신하는 핸들러
	 */
	private Handler handler = new Handler(){

		// The message content is never read; each post rebuilds the area from libCard.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The progress view is hidden and the area cleared before the null and isAdded checks,
			// so those early returns leave an empty area.
			layoutProgress.setVisibility(View.GONE);
			layoutCardParents.removeAllViews();
			if(libCard == null)return;
			if(isAdded() == false)return;
			
			// A null agreement flag, or any value other than "Y", selects the temporary card
			// layout.
			if(libCard.getIsLibAgree() == null || libCard.getIsLibAgree().equalsIgnoreCase("Y") == false){
				
				/**
				 * 임시회원증 보여주기
				 */
				View tempCardView = layoutInflater.inflate(AppResources.layout.lib_main_content_card_temp, null);
				
				// A null or "N" temporary-card flag shows only the unavailable message; any other
				// value shows the form.
				if(libCard.getIsTempCardUse() == null || libCard.getIsTempCardUse().equalsIgnoreCase("N")){
					tempCardView.findViewById(AppResources.id.textNoTempCardUse).setVisibility(View.VISIBLE);
					tempCardView.findViewById(AppResources.id.layoutTempCard).setVisibility(View.GONE);
					layoutCardParents.addView(tempCardView, fillParams);
				}else{
					tempCardView.findViewById(AppResources.id.layoutTempCard).setVisibility(View.VISIBLE);
					tempCardView.findViewById(AppResources.id.textNoTempCardUse).setVisibility(View.GONE);
					
					// btnCreate is final so that the editor listener below can pass it to
					// doTempLogin, whose tag check needs it.
					final View btnCreate = tempCardView.findViewById(AppResources.id.btnCreate);
					View btnDel = tempCardView.findViewById(AppResources.id.btnDel);
					btnCreate.setOnClickListener(onClick);
					btnCreate.setTag(libCard);
					btnDel.setOnClickListener(onClick);
					btnDel.setTag(libCard);
					// editMember is replaced on each temporary render, and doTempLogin reads the
					// field from the newest view.
					editMember = (EditText)tempCardView.findViewById(AppResources.id.editMember);
					editMember.setText("");
					// With no temporary number only the hint message shows. Otherwise the number,
					// QR and barcode are shown, and a null bitmap leaves its ImageView empty.
					if(libCard.getTempUserNo() == null || libCard.getTempUserNo().trim().length() == 0){
						tempCardView.findViewById(AppResources.id.layoutTempBarcode).setVisibility(View.GONE);
						tempCardView.findViewById(AppResources.id.tempCardMsgView).setVisibility(View.VISIBLE);
					}else{
						tempCardView.findViewById(AppResources.id.layoutTempBarcode).setVisibility(View.VISIBLE);
						tempCardView.findViewById(AppResources.id.tempCardMsgView).setVisibility(View.GONE);
						((TextView)tempCardView.findViewById(AppResources.id.textTempUserNo)).setText(libCard.getTempUserNo());
						((ImageView)tempCardView.findViewById(AppResources.id.imageTempQr)).setImageBitmap(libCard.getQrcode());
						((ImageView)tempCardView.findViewById(AppResources.id.imageTempBarcode)).setImageBitmap(libCard.getBarcode());
					}
					
					layoutCardParents.addView(tempCardView, fillParams);
					
					// Pressing Done or Enter in the member field does the same as tapping
					// btnCreate.
					editMember.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
								doTempLogin(btnCreate);
								return true;
							}else{
								return false;
							}
						}
					});
				}
				
			}else{
				//라이브러리 인증여부
				if(libCard.getCerfityYn() == null || libCard.getCerfityYn().equalsIgnoreCase("y") == false){
					//로그인 안됨.. 인증 로그인
					View loginView = layoutInflater.inflate(AppResources.layout.lib_main_content_card_login, null);
					
					// The server's login window list decides the form: 2 entries give id and
					// password, 3 add the card password. Any other size leaves the login button
					// without a handler.
					ArrayList<LoginWindowInfoVO> loginWindowList = libCard.getLoginWindowList();
					
					// The SMS block is shown only when the library uses SMS auth and
					// getSimOperator returns a non-blank value. doLogin and loginBtnClick test the
					// same condition.
					if(libCard.getIsSmsAuthUse() != null && libCard.getIsSmsAuthUse().equalsIgnoreCase("Y")){//SMS인증 사용
						String simNum = LibropiaUtil.getSimOperator(context);
						if(simNum == null || simNum.trim().length() == 0){//사용안할 때 표시
							loginView.findViewById(AppResources.id.layoutSmsAuth).setVisibility(View.GONE);
						}else{
							loginView.findViewById(AppResources.id.layoutSmsAuth).setVisibility(View.VISIBLE);
						}
						
					}else{//사용안함..
						loginView.findViewById(AppResources.id.layoutSmsAuth).setVisibility(View.GONE);
					}
					
					
					// These views are final because the listeners in loginBtnClick capture them.
					final EditText editPhoneNum = (EditText)loginView.findViewById(AppResources.id.editPhoneNum);
					final EditText editAuthNum = (EditText)loginView.findViewById(AppResources.id.editAuthNum);
					final TextView textTime = (TextView)loginView.findViewById(AppResources.id.textTime);
					final CheckBox checkAgree = (CheckBox)loginView.findViewById(AppResources.id.checkAgree);
					
					
					if(loginWindowList.size() == 2){
						
						final EditText editId = (EditText)loginView.findViewById(AppResources.id.editId);
						final EditText editPw = (EditText)loginView.findViewById(AppResources.id.editPw);
						editId.setText("");
						editPw.setText("");
						// Each field's input type follows the text type at the same list index.
						// Only the word "password", in any case, selects the first value, and any
						// other text type gets the second.
						if(loginWindowList.get(0).getTextType().equalsIgnoreCase("password")){
							editId.setInputType(0x00000081);
						}else{
							editId.setInputType(0x00000001);
						}
						
						if(loginWindowList.get(1).getTextType().equalsIgnoreCase("password")){
							editPw.setInputType(0x00000081);
						}else{
							editPw.setInputType(0x00000001);
						}
						
						// Hints and content descriptions use the server's display names; the same
						// names appear in doLogin's missing-input messages.
						editId.setHint(loginWindowList.get(0).getDisplayName());
						editId.setContentDescription(loginWindowList.get(0).getDisplayName());
						
						editPw.setHint(loginWindowList.get(1).getDisplayName());
						editPw.setContentDescription(loginWindowList.get(1).getDisplayName());
						
						final View v = loginView.findViewById(AppResources.id.btnLogin);
						
						// A null card-password field tells doLogin and the editor listeners that
						// this is the two-field form.
						loginBtnClick(v, editId, editPw, null, editPhoneNum, editAuthNum, loginView.findViewById(AppResources.id.btnAuth), textTime, checkAgree, loginWindowList.get(0).getDisplayName(), loginWindowList.get(1).getDisplayName(), null, libCard.getCertifyKind(), libCard.getIsSmsAuthUse());
						
					}else if(loginWindowList.size() == 3){
						final EditText editId = (EditText)loginView.findViewById(AppResources.id.editId);
						final EditText editPw = (EditText)loginView.findViewById(AppResources.id.editPw);
						final EditText editCardPw = (EditText)loginView.findViewById(AppResources.id.editCardPw);
						
						editId.setText("");
						editPw.setText("");
						editCardPw.setText("");
						
						// The card-password field is shown only in the three-field form; the
						// two-field branch never changes it.
						editCardPw.setVisibility(View.VISIBLE);
						
						if(loginWindowList.get(0).getTextType().equalsIgnoreCase("password")){
							editId.setInputType(0x00000081);
						}else{
							editId.setInputType(0x00000001);
						}
						
						if(loginWindowList.get(1).getTextType().equalsIgnoreCase("password")){
							editPw.setInputType(0x00000081);
						}else{
							editPw.setInputType(0x00000001);
						}
						
						if(loginWindowList.get(2).getTextType().equalsIgnoreCase("password")){
							editCardPw.setInputType(0x00000081);
						}else{
							editCardPw.setInputType(0x00000001);
						}
						editId.setHint(loginWindowList.get(0).getDisplayName());
						editId.setContentDescription(loginWindowList.get(0).getDisplayName());
						
						editPw.setHint(loginWindowList.get(1).getDisplayName());
						editPw.setContentDescription(loginWindowList.get(1).getDisplayName());
						
						editCardPw.setHint(loginWindowList.get(2).getDisplayName());
						editCardPw.setContentDescription(loginWindowList.get(2).getDisplayName());
						
						final View v = loginView.findViewById(AppResources.id.btnLogin);
						// The three-field form passes editCardPw, so Enter on the password field
						// is left to default handling and Enter on the card password submits.
						loginBtnClick(v, editId, editPw, editCardPw, editPhoneNum, editAuthNum, loginView.findViewById(AppResources.id.btnAuth), textTime, checkAgree, loginWindowList.get(0).getDisplayName(), loginWindowList.get(1).getDisplayName(), loginWindowList.get(2).getDisplayName(), libCard.getCertifyKind(), libCard.getIsSmsAuthUse());
						
					}
					
					
					
					layoutCardParents.addView(loginView, fillParams);
				}else{
					// A certified account gets the full card, and whether a barcode exists decides
					// between the card view and the barcode hint.
					View fillView = layoutInflater.inflate(AppResources.layout.lib_main_content_card_card, null);
					
					View memberView = fillView.findViewById(AppResources.id.layoutMemberCard);
					// The tag is set even when no barcode exists, but a click listener is added
					// only in the barcode branch.
					memberView.setTag(libCard.getLibUserNo());
					
					TextView textId = (TextView)fillView.findViewById(AppResources.id.textId);
					TextView textPw = (TextView)fillView.findViewById(AppResources.id.textPw);
					TextView textIdTitle = (TextView)fillView.findViewById(AppResources.id.textIdTitle);
					TextView textPwTitle = (TextView)fillView.findViewById(AppResources.id.textPwTitle);
					TextView textKimember = (TextView)fillView.findViewById(AppResources.id.textKimember);
					TextView textLillMember = (TextView)fillView.findViewById(AppResources.id.textLillMember);
					TextView textChildFamily = (TextView)fillView.findViewById(AppResources.id.textChildFamily);
					Button btnUserNo = (Button)fillView.findViewById(AppResources.id.btnUserNo);
					ImageButton btnSmart = (ImageButton)fillView.findViewById(AppResources.id.btnSmart);

					// Only a show type of "y" in any case reveals the number; null or any other
					// value masks it with dots.
					if(libCard.getUserNoShowType() != null && libCard.getUserNoShowType().equalsIgnoreCase("y")){
						textPw.setTransformationMethod(null);
					}else{
						//대출자번호는 비밀번호 형태로 표시
						textPw.setTransformationMethod(new PasswordTransformationMethod());
					}
					
					// A barcode bitmap is the sign that card data was loaded, from the server or
					// from the cache.
					if(libCard.getBarcode() != null){//현재 등록된 도서관 대출자번호가 있을 때 바코드 생성
						memberView.setOnClickListener(onClick);
						fillView.findViewById(AppResources.id.textBarcodeIntro).setVisibility(View.GONE);//바코드 생성 관련 메뉴얼 생략
						((TextView)fillView.findViewById(AppResources.id.textCardEnlarge)).setText("회원증을 누르면 이미지가 상단에 표시됩니다.");//바코드 생성 관련 메뉴얼 생성
						textIdTitle.setText("성      명");
						textPwTitle.setText("회원번호");
						textId.setText(libCard.getUserName());
						// The family text is shown and clickable only when the value is non-null
						// and non-empty. It is given a leading space.
						if(libCard.getChildrenFamily()!=null && !libCard.getChildrenFamily().equalsIgnoreCase("")) {
							textChildFamily.setText(" " + libCard.getChildrenFamily());
							textChildFamily.setOnClickListener(onClick);
						}
						textPw.setText(libCard.getLibUserNo());
						// A blank loan count leaves the text empty. For example a loan count "3"
						// and an appendix count "1" show "도서 3건" and "부록 1건" on two lines.
						if(libCard.getLoanCount() == null || libCard.getLoanCount().trim().length() == 0){
							((TextView)fillView.findViewById(AppResources.id.textLoanCount)).setText("");
						}else{
							((TextView)fillView.findViewById(AppResources.id.textLoanCount)).setText("도서 "+libCard.getLoanCount()+"건\n부록 "+libCard.getAppendixCount()+"건");
						}
						((TextView)fillView.findViewById(AppResources.id.textMyStatus)).setText(libCard.getMyStatus());
						// The status message view shows only for non-blank text, so an empty
						// server message takes no space.
						if(libCard.getUserStatusMessage() != null && libCard.getUserStatusMessage().trim().length() != 0){
							((TextView)fillView.findViewById(AppResources.id.textStatusMessage)).setVisibility(View.VISIBLE);
							((TextView)fillView.findViewById(AppResources.id.textStatusMessage)).setText(libCard.getUserStatusMessage());
						}else{
							((TextView)fillView.findViewById(AppResources.id.textStatusMessage)).setVisibility(View.GONE);
						}

						((ImageView)fillView.findViewById(AppResources.id.imageQr)).setImageBitmap(libCard.getQrcode());
						((ImageView)fillView.findViewById(AppResources.id.imageBarcode)).setImageBitmap(libCard.getBarcode());
						((ImageButton)fillView.findViewById(AppResources.id.btnModify)).setOnClickListener(onClick);

						// Black text with no stop date is used when the status is null, equals
						// "정상", or the stop date is blank. Otherwise both are red and the date is
						// followed by "까지".
						if(libCard.getMyStatus() == null || libCard.getMyStatus().equals("정상") || libCard.getLoanStopDate() == null || libCard.getLoanStopDate().trim().length() == 0){
							((TextView)fillView.findViewById(AppResources.id.textMyStatus)).setTextColor(Color.parseColor("#000000"));
							((TextView)fillView.findViewById(AppResources.id.textStopDate)).setVisibility(View.GONE);
						}else{
							((TextView)fillView.findViewById(AppResources.id.textMyStatus)).setTextColor(Color.parseColor("#ff0000"));//myStatus는 빨간색
							((TextView)fillView.findViewById(AppResources.id.textStopDate)).setTextColor(Color.parseColor("#ff0000"));
							((TextView)fillView.findViewById(AppResources.id.textStopDate)).setText(libCard.getLoanStopDate()+"까지");
							((TextView)fillView.findViewById(AppResources.id.textStopDate)).setVisibility(View.VISIBLE);
						}
						
						// Each membership badge shows only for a "Y" flag in any case; null hides
						// it.
						if(libCard.getKiMemberYn() != null && libCard.getKiMemberYn().equalsIgnoreCase("Y")){
							textKimember.setVisibility(View.VISIBLE);
						}else{
							textKimember.setVisibility(View.GONE);
						}
						
						if(libCard.getIllMemberYn() != null && libCard.getIllMemberYn().equalsIgnoreCase("Y")){
							textLillMember.setVisibility(View.VISIBLE);
						}else{
							textLillMember.setVisibility(View.GONE);
						}
						
						// The user-number button is tagged with the same number as the card, and
						// the shared listener shows it in a copyable popup.
						btnUserNo.setOnClickListener(onClick);
						btnUserNo.setTag(libCard.getLibUserNo());
						//스마트인증 사용 여부에 따라 버튼 상태 변경
						if(libCard.getUserSmartCertify() != null && libCard.getUserSmartCertify().equalsIgnoreCase("y")){
							btnSmart.setSelected(false);
							btnSmart.setOnClickListener(onClick);
						}else{
							btnSmart.setSelected(true);
							btnSmart.setOnClickListener(null);
						}

						
					}else{//대출자번호가 없을 때 바코드 생성을 위해 관련 메뉴 얼 생성
						// Tapping the hint starts a fresh load, and the modify button stays active
						// so the account can be changed.
						fillView.findViewById(AppResources.id.textBarcodeIntro).setVisibility(View.VISIBLE);//바코드 생성 관련 메뉴얼 생성
						fillView.findViewById(AppResources.id.textBarcodeIntro).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The reload goes through startThread, so the progress view shows
								// again and the newest-thread rule applies.
								LibMainCardFragment.this.startThread();
								
							}
						});
						((ImageButton)fillView.findViewById(AppResources.id.btnModify)).setOnClickListener(onClick);
						((TextView)fillView.findViewById(AppResources.id.textCardEnlarge)).setText("");//카드영역 확대 설명
					}
					
					// The card view is added with fillParams, like the other layouts, and fills
					// the area.
					layoutCardParents.addView(fillView, fillParams);
				}
			}
					
				
			
		}
	};
	
	/**
	 * Called from the SMS receiver. Only SMS_RECEIVED intents with a "pdus" extra are read, and
	 * sms ends up holding the body of the last PDU in the array.
	 */
	private void checkSMS(Intent intent, EditText editAuthNum) {
		String action = intent.getAction();
		
		// =========== SMS가 오는지 확인하는 메소드 입니다. ===========
		if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
			// Bundle 변수에 SMS메시지 내용을 받아옵니다.
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				Object[] objs = (Object[])bundle.get("pdus");
				SmsMessage[] messages = new SmsMessage[objs.length];
				String sms = null;
				for(int i=0;i<objs.length;i++){
					messages[i] = SmsMessage.createFromPdu((byte[])objs[i]);
					sms = messages[i].getDisplayMessageBody();
				}
				if(sms != null){
					// Messages without the fixed bracketed marker are ignored, so other texts
					// never fill the field.
					if(sms.contains("[리브로피아]")){//특정 단어가 포함되어 있을 때만 처리
						if(sms.contains("[") && sms.contains("]")){
							// The text between the last "[" and the last "]" is used. For a body
							// ending in "[482913]" the auth field gets 482913.
							String numData = sms.substring(sms.lastIndexOf("[")+1, sms.lastIndexOf("]"));
							editAuthNum.setText(numData);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Validates the form in a fixed order: SMS consent, phone and auth number, then id, password
	 * and card password. Each failure shows a message and returns, and only full success starts
	 * LoginAsyncTask.
	 */
	private void doLogin(View v, EditText editId, EditText editPw, EditText editCardPw, EditText editPhoneNum, EditText editAuthNum, CheckBox checkAgree, String idDiplayName, String pwDiplayName, String cardPwDisplayName, String certifyId, String smsAuthUseYn){
		// When SMS auth is off or the SIM check fails, both values stay "" and are sent empty.
		String phoneNum = "";
		String authNum = "";
		
		if(smsAuthUseYn != null && smsAuthUseYn.equalsIgnoreCase("Y")){
			String simNum = LibropiaUtil.getSimOperator(context);
			if(simNum != null && simNum.trim().length() != 0){
				if(checkAgree.isChecked() == false){
					LibropiaUtil.showMsgWindow(context, "알림", "동의함에 체크하시기 바랍니다.", "확인");
					return;
				}
				phoneNum = editPhoneNum.getText().toString().trim();
				authNum = editAuthNum.getText().toString().trim();
				
				if(phoneNum.length() == 0){
					LibropiaUtil.showMsgWindow(context, "알림", "전화번호를 입력하세요.", "확인");
					return;
				}
				if(authNum.length() == 0){
					LibropiaUtil.showMsgWindow(context, "알림", "인증번호 발송 버튼을 누르신 후 발송된 문자메시지의 인증번호를 입력하세요.", "확인");
					return;
				}
			}
		}
		
		String inputUserId = editId.getText().toString().trim();
		String inputUserPw = editPw.getText().toString().trim();
		String inputCardPw = "";
		
		if(inputUserId.length() == 0){
			// The message starts with the server's display name for the field, so it matches the
			// hint the user saw.
			LibropiaUtil.showMsgWindow(context, "알림", idDiplayName+" 입력하세요.", "확인");
			return;
		}
		if(inputUserPw.length() == 0){
			LibropiaUtil.showMsgWindow(context, "알림", pwDiplayName+" 입력하세요.", "확인");
			return;
		}
		
		// A null field means the two-field form, or Enter on the password field; inputCardPw then
		// stays "".
		if(editCardPw != null){
			inputCardPw = editCardPw.getText().toString().trim();
			if(inputCardPw.length() == 0){
				LibropiaUtil.showMsgWindow(context, "알림", cardPwDisplayName+" 입력하세요.", "확인");
				return;
			}
			
			// The card password must pass isValidNumberOnly before any request is made.
			if(LibropiaUtil.isValidNumberOnly(inputCardPw) == false){
				LibropiaUtil.showMsgWindow(context,"알림", cardPwDisplayName+" "+" 4자리 숫자값만 입력가능 합니다.","확인");
				return;
			}

		}
		
		// The keyboard is hidden using the password field's window token before the request
		// starts.
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);//키보드 내려감
		imm.hideSoftInputFromWindow(editPw.getWindowToken(), 0);
		LoginAsyncTask task = new LoginAsyncTask();
		// The order of the six values must match the params indices in
		// LoginAsyncTask.doInBackground.
		task.execute(inputUserId, inputUserPw, inputCardPw, certifyId, phoneNum, authNum);
		
		
	}
	
	/**
	 * 임시회원증생성
	 * 
	 * @param v
	 */
	private void doTempLogin(View v){
		// editMember must be set by a temporary render before this runs, because its window token
		// is read first. A view with no tag only hides the keyboard.
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editMember.getWindowToken(), 0);
		if(v.getTag() == null){
			
		}else{
			UserInfoVO user = (UserInfoVO)v.getTag();
			if(user == null)return;
			// A user who already has a temporary number must delete it first, so only one number
			// is kept per library.
			if(user.getTempUserNo() != null && user.getTempUserNo().trim().length() != 0){
				LibropiaUtil.showMsgWindow(context, "알림", "기존 회원증을 삭제해 주세요.", "확인");
				return;
			}
			if(editMember != null){
				String memberNo = editMember.getText().toString().trim();
				if(memberNo == null || memberNo.trim().length() == 0){
					LibropiaUtil.showMsgWindow(context, "알림", "회원 번호를 입력하세요.", "확인");
					return;
				}
				// The number must pass isValidNumberOnly; a failing value is not saved.
				if(LibropiaUtil.isValidNumberOnly(memberNo) == false){
					LibropiaUtil.showMsgWindow(context, "알림", "숫자만 입력 가능합니다.", "확인");
					return;
				}
				// A blank library code returns without a message, and nothing is written.
				if(user.getLibCode() == null || user.getLibCode().trim().length() == 0){
					return;
				}
				
				
				// Only the number is saved locally. The reload's temporary-number branch then
				// fetches and caches the images from the server.
				manageHelper.updateTempUserNo(user.getLibCode(), memberNo);
				startThread();
			}
		}
		
	}
	/**
	 * 스마트폰 및 패드의 엔터키(결과 확인) 포함한 로그인 버튼 중계용
	 * 
	 * @param v
	 * @param editId
	 * @param editPw
	 */
	private void loginBtnClick(final View v, final EditText editId, final EditText editPw, final EditText editCardPw, final EditText editPhoneNum, final EditText editAuthNum, View btnAuth, final TextView textTime, final CheckBox checkAgree, final String idDiplayName, final String pwDiplayName, final String cardPwDisplayName, final String certifyId, final String smsAuthUseYn){
		// Wires the login button, Enter handling and, when SMS auth applies, the auth button and
		// SMS receiver, for one rendered login form. It runs again on each login render.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin(v, editId, editPw, editCardPw, editPhoneNum, editAuthNum, checkAgree, idDiplayName, pwDiplayName, cardPwDisplayName, certifyId, smsAuthUseYn);
			}
		});
		
		editPw.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Enter on the password field logs in only in the two-field form. With a
				// card-password field it returns false, so the default editor action runs instead.
				if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					if(editCardPw != null)return false;
					doLogin(v, editId, editPw, null, editPhoneNum, editAuthNum, checkAgree, idDiplayName, pwDiplayName, cardPwDisplayName, certifyId, smsAuthUseYn);
					return true;
				}else{
					return false;
				}
			}
		});
		
		if(editCardPw!= null){
			editCardPw.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					// In the three-field form the card-password field is the one that submits on
					// Done or Enter.
					if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
						doLogin(v, editId, editPw, editCardPw, editPhoneNum, editAuthNum, checkAgree, idDiplayName, pwDiplayName, cardPwDisplayName, certifyId, smsAuthUseYn);
						return true;
					}else{
						return false;
					}
				}
			});
		}
		
		// Same condition as the SMS layout: the library uses SMS auth and the SIM operator is
		// non-blank. Otherwise no receiver or auth handler is set up.
		if(smsAuthUseYn != null && smsAuthUseYn.equalsIgnoreCase("Y")){
			String simNum = LibropiaUtil.getSimOperator(context);
			if(simNum != null && simNum.trim().length() != 0){
				btnAuth.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Consent is checked first, then a non-empty, numeric phone number, before
						// the field is locked.
						if(checkAgree.isChecked() == false){
							LibropiaUtil.showMsgWindow(context, "알림", "동의함에 체크하시기 바랍니다.", "확인");
							return;
						}
						
						String phoneNum = editPhoneNum.getText().toString().trim();
						
						if(phoneNum.length() == 0){
							LibropiaUtil.showMsgWindow(context, "알림", "전화번호를 입력하세요.", "확인");
							return;
						}
						
						if(LibropiaUtil.isValidNumberOnly(phoneNum) == false){
							LibropiaUtil.showMsgWindow(context, "알림", "전화번호는 숫자만 입력 가능합니다.", "확인");
							return;
						}
						
						// The phone field is disabled while the countdown runs, so the number
						// being verified cannot change; the timer's onFinish enables it again.
						editPhoneNum.setEnabled(false);
						editPhoneNum.setFocusable(true);
						
						btnAuth.setBackgroundResource(AppResources.drawable.btn_send_mail_repeat);
						
						// The countdown starts before the request, so the remaining time shows
						// even while the request is still in flight.
						showTime(editPhoneNum, textTime, btnAuth);
						
						// authTask is kept in a field so the receiver can cancel it once a message
						// arrives.
						authTask = new AuthAsynctask();
						authTask.execute(phoneNum);
					}
				});
				
				// The phone field is prefilled from getUserPhoneNum, and the user can edit it
				// before sending.
				editPhoneNum.setText(LibropiaUtil.getUserPhoneNum(context));
					
				// A receiver from an earlier render is unregistered first, so only one stays
				// registered on the application context.
				if(receiver != null){
					context.getApplicationContext().unregisterReceiver(receiver);
				}
				// Any incoming SMS cancels a running auth request. AsyncTask then calls
				// onCancelled instead of onPostExecute, so no sent or failed message appears, and
				// the code is parsed into the auth field.
				receiver = new BroadcastReceiver() {
	
					@Override
					public void onReceive(Context ctx, Intent intent) {
						if(authTask != null && authTask.isCancelled() == false){
							authTask.cancel(true);
						}
						checkSMS(intent, editAuthNum);
					}
				};
				
				// The filter matches only SMS_RECEIVED, and the BROADCAST_SMS permission argument
				// accepts broadcasts only from senders holding that permission.
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.provider.Telephony.SMS_RECEIVED");
				// API 33 and later use the overload that takes receiver flags, marking the
				// receiver exported so broadcasts from outside the app reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context.getApplicationContext().registerReceiver(receiver, filter, permission.BROADCAST_SMS, null, Context.RECEIVER_EXPORTED);
				} else {
					context.getApplicationContext().registerReceiver(receiver, filter, permission.BROADCAST_SMS, null);
				}
			}else{}
		}else{}
	}
	
	/**
	 * 인증번호를 입력하기 위한 남은 시간 표시<br />
	 * 2분 동안 1초 간격으로 표시
	 * 
	 * @param editPhoneNum
	 * @param textTime
	 * @param btnAuth
	 */
	private void showTime(final EditText editPhoneNum, final TextView textTime, final View btnAuth){
		// Any running countdown is cancelled first, so tapping send again restarts from full time
		// instead of running two timers.
		stopTimer();
		final SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
		// Counts down 120,000 ms with a tick every 1,000 ms, about 120 updates before onFinish.
		countTimer = new CountDownTimer(120000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// The time left in milliseconds is wrapped in a Date and shown as minutes and
				// seconds with the mm:ss pattern.
				textTime.setText(dateFormat.format(new Date(millisUntilFinished)));
			}
			
			@Override
			public void onFinish() {
				// When time runs out the phone field is enabled again, the time text is cleared
				// and the button gets its send background back.
				editPhoneNum.setEnabled(true);
				editPhoneNum.setFocusable(true);
				
				textTime.setText("");
				btnAuth.setBackgroundResource(AppResources.drawable.btn_send_auth);
				// This clears the timer field, so a later stopTimer has nothing to cancel.
				stopTimer();
			}
		}.start();
	}
	
	
	
	/**
	 * login data를 비동기식으로 가져오기 위한 thread호출
	 */
	private void startThread(){
		// Each call starts a new thread. Threads run one at a time; an earlier thread that has not
		// begun loading stops, and only the latest thread posts to the handler.
		layoutProgress.setVisibility(View.VISIBLE);
		// A new thread is made on each call and earlier ones are not interrupted; the runnable's
		// checks against mythread decide which thread posts.
		mythread = new Thread(runnable);
		mythread.start();
	}
	
	/**
	 * Safe to call repeatedly: a null timer is skipped, and a cancelled one is cleared.
	 */
	private void stopTimer(){
		if(countTimer != null){
			countTimer.cancel();
			countTimer = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only MODIFY_ACTIVITY is handled here, and only RESULT_OK reloads; other request codes go
		// to the superclass.
		if(requestCode == GlobalVariable.MODIFY_ACTIVITY){
			if(resultCode == Activity.RESULT_OK){
				startThread();
			}else{}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with attachToRoot false; the framework attaches the returned
		// view.
		View v = inflater.inflate(AppResources.layout.lib_main_content_card, container, false);
		
		// Both helpers are built from the activity saved in onAttach, which must have run first.
		manageHelper = new LibManageListDBHelper(context);
		cardListHelper = new LibCardListDBHelper(context);
		
		// The same MATCH_PARENT params object is reused for every card, login or temporary view
		// the handler adds.
		fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutInflater = (LayoutInflater) context.getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
		
		layoutCardParents = (LinearLayout)v.findViewById(AppResources.id.layoutCardParents);
		layoutProgress = (LinearLayout)v.findViewById(AppResources.id.layoutProgress);
		
		// The first load starts here, after the views the handler touches have been found.
		startThread();
		
		return v;
	}
	
	@Override
    public void onAttach(Context activity) {
        // The cast needs the host to be an Activity; the fragment also uses it for
        // startActivityForResult and the LibMainActivity casts.
        super.onAttach(activity);
        this.context = (Activity) activity;
    }

	/**
	 * 스레드 참조 해제
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(mythread != null){
            // Clearing mythread makes any running load fail the current-thread checks, so it does
            // not post to the handler after the views are gone.
            mythread = null;
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The receiver is unregistered from the application context it was registered on, and the
		// countdown stops. Both are set up again only when a login form is drawn.
		if(receiver != null){
			//등록할 때 사용한 application context로 해제
			context.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
		stopTimer();
	}
	/**
	 * 도서관 정보를 새로불러들임
	 */
	@Override
	public void setChangedLibCode() {
		// The last-used library code in shared data has changed, so the card area is reloaded for
		// the new library.
		startThread();
	}

	/**
	 * 도서관별 대출자 번호 또는 임시회원증을 만들기 위한 도서관 정보를 이용하기위한 로그인
	 * 
	 * <p>
	 * GET 기반 API호출로 최대 4개의 정보를 가지고 있다.
	 * <li>
	 * 아이디
	 * <li>
	 * 비밀번호
	 * <li>
	 * 대출자번호로써 비밀번호를 사용한다면 4자리 숫자만 사용가능하다. 중복이 허용됨<br />
	 * 웹사용자의 관점에서는 필수가 아닐 수 있으니 사용가능 하다는 기능을 설명하는 문구가 필요
	 * </p>
	 * @see LibMainActivity#changeLibState()
	 * @see LibData#getLoginResult(String)
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		
		/**
		 * The fields are filled in doInBackground and read in onPostExecute, which needs the
		 * library code, id and password to store a successful login.
		 */
		private ProgressDialog progressDialog = null;
		//공통
		private String libCode = null;
		private String userId = null;
		private String userPw = null;
		private String userCardPw = null;
		private String certifyId = null;
		private String phoneNum = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelling the dialog cancels the task with interruption, and AsyncTask then calls
			// onCancelled instead of onPostExecute.
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			
			// Showing the dialog can throw BadTokenException once the activity window is gone;
			// that is logged and the request still runs.
			try{
				progressDialog.show();
			}catch(BadTokenException e){
				LibropiaLog.show(e.getMessage());
			}catch(IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
			
			
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// Returning null when detached makes onPostExecute show nothing, because it checks
			// isAdded too.
			if(isAdded() == false)return null;
			
			LibropiaDataVO result = null;
			
			// The library code is read when the task runs, not when the form was drawn.
			libCode = LibropiaUtil.getSharedData(context, getResources().getString(AppResources.string.last_user_use_lib_code));
			
			// Indices follow the order in doLogin's execute call: id, password, card password,
			// certify id, phone, auth number.
			userId = params[0];
			userPw = params[1];
			userCardPw = params[2];
			certifyId = params[3];
			phoneNum = params[4];
			String authNum = params[5];
			
			// An empty library code returns null, which onPostExecute reports as a communication
			// failure.
			if(libCode.length() == 0){
				return result;
			}
			if(userId == null)return result;
			if(userPw == null)return result;
			if(certifyId == null)return result;
			
			// A null card password is sent as an empty value rather than the word null.
			if(userCardPw == null){
				userCardPw = "";
			}
			
			//아이디, 비밀번호, 회원증번호 등 한글과 같은 데이터가 있을지 모르기 때문에.. 
			String id = LibropiaUtil.getEncodedStr(userId);
			String pw = LibropiaUtil.getEncodedStr(userPw);
			String cardPw = userCardPw;
			// Only a non-blank card password is encoded; a blank one is sent as it is.
			if(cardPw != null && cardPw.trim().length() != 0){
				cardPw = LibropiaUtil.getEncodedStr(cardPw);
			}
			
			StringBuffer urlStr = new StringBuffer();
						
			urlStr.append(getResources().getString(AppResources.string.url_libropia_web));
			urlStr.append("serviceName=MB_04_03_01_SERVICE");
			urlStr.append("&userId="+LibropiaUtil.getUserId(context, true, true));
			urlStr.append("&encryptFromId=Y");
			urlStr.append("&libCode="+libCode);
			urlStr.append("&libUserId="+id);
			urlStr.append("&libUserPw="+pw);
			urlStr.append("&libCardPw="+cardPw);
			urlStr.append("&certifyId="+certifyId);
			urlStr.append("&authNum="+authNum);
			
			urlStr.append("&deviceType="+getResources().getString(AppResources.string.device_type));
			// The phone number is passed through getPhoneNum with both flags set, and its result
			// becomes encryptFromPhoneNum.
			urlStr.append("&encryptFromPhoneNum="+LibropiaUtil.getPhoneNum(context, true, true, phoneNum));
			
			result = LibData.getLoginResult(urlStr.toString());
			
			return result;
		}
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// The dialog is dismissed only when it is still showing and the task was not
			// cancelled; window errors are logged.
			if(progressDialog != null && progressDialog.isShowing() && isCancelled() == false){
				try{
					progressDialog.dismiss();
				}catch(BadTokenException e){
					LibropiaLog.show(e.getMessage());
				}catch(IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			
			if(isAdded() == false)return;
			
			// A null result or a network failure shows the shared communication message.
			if(result == null || result.isNextwrokSuccess() == false){
				LibropiaUtil.showMsgWindow(context, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}else{
				// Success here needs a result code of exactly "Y", case-sensitive, unlike the "y"
				// checks in the load thread. The server message replaces the default text when
				// present.
				if(result.getResultCode() == null || result.getResultCode().equals("Y") == false){//인증 실패
					String msg = "인증 되지 않았습니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg(); 
					}
					LibropiaUtil.showMsgWindow(context, "알림", msg, "확인");
				}else{
					if(result.getContent() != null){
						// A successful login must return exactly three non-blank strings. They are
						// saved trimmed with the id, password and "Y", a reload starts, and the
						// activity is told the state changed.
						String[] content = (String[])result.getContent();
						if(content.length == 3){
							if(content[0] != null && content[0].length() != 0){
								if(content[1] != null && content[1].trim().length() != 0){
									if(content[2] != null && content[2].trim().length() != 0){
										
										manageHelper.updateLibData(context, libCode, userId, userPw, content[0].trim(), content[1].trim(), content[2].trim(), "Y");
										startThread();
										((LibMainActivity)context).changeLibState();
										LibropiaUtil.showMsgWindow(context, "알림", result.getResultMsg(), "확인");
										return;
									}
								}
							}
						}
						// A successful code without three usable values shows the server message
						// and saves nothing.
						LibropiaUtil.showMsgWindow(context, "알림", result.getResultMsg(), "확인");
					}
				}
			}
			return;
		}
		
		@Override
		protected void onProgressUpdate(Integer... integers) {
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * 인증번호 SMS 발송 요청
	 * 
	 * @see LibropiaDataVO
	 * @see LibropiaData#getSimpleJsonResult(String)
	 */
	@SuppressLint("StaticFieldLeak")
	private class AuthAsynctask extends AsyncTask<String, Integer, LibropiaDataVO>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The toast appears on the UI thread before the request leaves, while the countdown is
			// already running.
			Toast.makeText(context, "인증번호 발송이 요청되었습니다.", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// When detached, no request is made and onPostExecute returns at its own isAdded
			// check.
			if(isAdded() == false)return null;
			
			LibropiaDataVO result = null;
			
			String phoneNum = params[0];
			StringBuffer urlStr = new StringBuffer();
						
			urlStr.append(getResources().getString(AppResources.string.url_libropia_web));
			urlStr.append("serviceName=MB_04_07_01_SERVICE");
			urlStr.append("&userId="+LibropiaUtil.getUserId(context, true, true));
			urlStr.append("&encryptFromId=Y");
			// The phone number is passed through getPhoneNum with both flags, and
			// encryptFromPhoneNum=Y is sent with it.
			urlStr.append("&phoneNumber="+LibropiaUtil.getPhoneNum(context, true, true, phoneNum));
			urlStr.append("&encryptFromPhoneNum=Y");
			
			urlStr.append("&deviceType="+getResources().getString(AppResources.string.device_type));
			
			result = LibropiaData.getSimpleJsonResult(urlStr.toString());
			
			return result;
		}
		
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if(isAdded() == false)return;
			
			// On failure the countdown is cancelled without running onFinish, and the error
			// message is shown.
			if(result == null || result.isNextwrokSuccess() == false){
				LibropiaUtil.showMsgWindow(context, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
				stopTimer();
			}else{
				// Any result code other than "Y", in any case, counts as a send failure; the
				// server message is used when present.
				if(result.getResultCode() == null || result.getResultCode().equalsIgnoreCase("Y") == false){//발송 실패
					String msg = "발송 되지 않았습니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg(); 
					}
					stopTimer();
					LibropiaUtil.showMsgWindow(context, "알림", msg, "확인");
				}else{
					// On success the countdown keeps running until the SMS arrives and cancels
					// this task, or until time runs out.
					Toast.makeText(context, "인증번호가 발송되었습니다.", Toast.LENGTH_SHORT).show();
				}
			}
			return;
		}
		
		@Override
		protected void onProgressUpdate(Integer... integers) {
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
