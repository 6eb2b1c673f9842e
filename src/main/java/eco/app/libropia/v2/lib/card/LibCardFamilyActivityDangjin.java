/*
 * Shows a library's family member cards as swipeable pages, each with a QR code, barcode, name and
 * member number, plus a status panel for the member on screen. On creation it reads the last used
 * library code and starts DataAsyncTask, which fetches member data from the web service in the
 * background, decodes the code images, keeps the default card row in the local card database in
 * step, and hands its list to the UI thread. setImage then rebuilds the pages and page dots from
 * cardList, and the screen switch listener keeps screenNum and the status panel on the shown card.
 * A barcode scan result starts SmartCertifyAsyncTask, which sends the scanned code with the shown
 * member's number and reports the server's answer in a message window.
 */
package eco.app.libropia.v2.lib.card;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibMainMemberCardActivity;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.util.ArrayList;

import kr.co.obrinex.common.view.PageDotsView;
import kr.co.obrinex.common.view.SlidingMenuLayout;

public class LibCardFamilyActivityDangjin extends AppCompatActivity{
	/**
	 * Cards shown as pages, in page order. It is changed only on the UI thread, in DataAsyncTask's
	 * onPreExecute and onPostExecute, so the click, scan and page switch handlers read it there
	 * without locking.
	 */
	private ArrayList<UserInfoVO> cardList = new ArrayList<UserInfoVO>();
	private LayoutInflater layoutInflater = null;
	private DisplayMetrics dm = null;
	private SlidingMenuLayout slideMenuLayout = null;
	private PageDotsView drawPoint = null;
	private LinearLayout layoutProgress = null;
	private LinearLayout pointLayout = null;
	private String libCode = null;
	private LibCardListDBHelper cardListHelper = null;
	/**
	 * False while DataAsyncTask runs, so the member number button does nothing until the list is
	 * loaded; the close button does not check it.
	 */
	private boolean canBtnClick = true;
	/**
	 * Zero-based index of the card now on screen. It is kept across reloads, so every use first
	 * checks it against cardList's size, since the list can be shorter or empty.
	 */
	private int screenNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.layout.lib_card_family_dangjin);
		layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		dm = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);	
		
		slideMenuLayout = (SlidingMenuLayout)findViewById(AppResources.id.slideLayout);
		pointLayout = (LinearLayout)findViewById(AppResources.id.pagePoint);
		layoutProgress = (LinearLayout)findViewById(AppResources.id.layoutProgress);
		
		findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
		findViewById(AppResources.id.btnUserNo).setOnClickListener(onClick);			
		
		// The library code comes from shared data under a key held in string resources; when it is
		// missing or blank, DataAsyncTask sends no request and the screen ends in the empty-list
		// dialog.
		libCode = LibropiaUtil.getSharedData(this.getApplicationContext(), this.getResources().getString(AppResources.string.last_user_use_lib_code));
		cardListHelper = new LibCardListDBHelper(this.getApplicationContext());
		
		String libName = "";
		if (getIntent().hasExtra("libName")){				
			libName = getIntent().getStringExtra("libName");
		}
				
		((TextView)findViewById(AppResources.id.textTitle)).setText(libName);
		
		// Must run after libCode and cardListHelper are set, because the background task reads
		// both.
		new DataAsyncTask().execute();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
	}	
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the barcode scan request is handled here; every other request code goes to the
        // superclass.
        switch (requestCode) {
        // barcode scan result
        case GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                        String contents = data.getExtras().getString("SCAN_RESULT");                        
                        // Scans shorter than 11 characters are dropped with no message; longer
                        // ones keep only their first 11, so a 14-character scan sends its leading
                        // 11 characters as the desk barcode.
                        if (contents != null && contents.length()>=11){
                        	String deskBarcode = contents.substring(0,11);
                        	
                        	//대출자번호를 이용해 인증받는다.
                        	UserInfoVO member = cardList.size()>screenNum ? cardList.get(screenNum) : null;                    	
                    		if (member == null || member.getLibUserNo() == null || member.getLibUserNo().trim().length()==0){
                    			LibropiaUtil.showMsgWindow(this, "알림", "대출자 번호를 찾을 수 없습니다.", "확인");
                    		}else{
                    			new SmartCertifyAsyncTask().execute(deskBarcode, member.getLibUserNo());	
                    		}
                        }
                }
                break;
        default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
	}

	/**
	 * Loads the family card data off the UI thread. It fills its own loadedList and copies it into
	 * cardList only in onPostExecute, so the background thread never touches cardList.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, Boolean> {
		private String isUseSmartCertify = null;
		private ArrayList<UserInfoVO> loadedList = new ArrayList<UserInfoVO>();
		
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean isSuccess = false;
			
			// The card list is cleared in onPreExecute. Clearing the task's own list here starts
			// the background fill from empty.
			loadedList.clear();
			UserInfoVO userInfo = null;
			LibropiaDataVO info = null;			
			
			LibManageListDBHelper manageDBHelper = new LibManageListDBHelper(getApplicationContext());	
			// The main user record for this library supplies the member number sent with the
			// request.
			userInfo = manageDBHelper.getLibMainUserInfo(LibCardFamilyActivityDangjin.this, libCode, "L");
			if (userInfo != null && userInfo.getUserSmartCertify() != null){
			 	isUseSmartCertify = userInfo.getUserSmartCertify();
			}
		
			// With no stored library code or main user record no request is made. The list stays
			// empty and setImage then shows the dialog that closes this screen.
			if (userInfo != null && libCode != null && libCode.trim().length()!=0){
				StringBuffer buf = new StringBuffer();
					buf.append(getResources().getString(AppResources.string.url_libropia_web));
					buf.append("serviceName=MB_04_04_01_SERVICE");//자녀회원정보를 조회하기 위함
					buf.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));
					buf.append("&encryptFromId=Y");
					buf.append("&libCode="+libCode);
					buf.append("&libUserNo="+userInfo.getLibUserNo());
					buf.append("&deviceType="+getResources().getString(AppResources.string.device_type));
					buf.append("&multiChild=Y");
				
				info = LibData.getLibCardData(buf.toString());				
			
				// The reply is used only when the network call succeeded, the result code is Y in
				// any letter case and the content is non-null; any other reply leaves loadedList
				// empty, which setImage turns into the closing dialog.
				if (info != null && info.isNextwrokSuccess()){
					if (info.getResultCode() !=null && info.getResultCode().trim().equalsIgnoreCase("Y")){
						// A reply yields at most one UserInfoVO, built field by field from the
						// TempLibCardInfoVO content.
						TempLibCardInfoVO temp = (TempLibCardInfoVO)info.getContent();
						if (temp != null){
							UserInfoVO userInfoFa = new UserInfoVO();	
							userInfoFa.setLoanCount(temp.getLoanCount());
							userInfoFa.setMyStatus(temp.getUserState());
							userInfoFa.setLibUserNo(temp.getLibUserNo());										
							userInfoFa.setIsDefaultYn(temp.getIsDefaultYn());
							userInfoFa.setUserNoShowType(temp.getUserNoShowYn());
							userInfoFa.setUserName(temp.getUserName());
							userInfoFa.setLoanStopDate(temp.getLoanStopDate());
							userInfoFa.setAppendixCount(temp.getAppendixCount());
							
							String bar = temp.getBarcode();
							String qr = temp.getQrcode();
							
							byte[] decodeBar = null;
							byte[] decodeQr = null;
							Bitmap bm = null;
							
							// Each code arrives as text whose bytes go through getDecodeImage; a
							// null string leaves that image null.
							if (bar != null){
								decodeBar = LibropiaUtil.getDecodeImage(bar.getBytes());
							}
							if (qr != null){
								decodeQr = LibropiaUtil.getDecodeImage(qr.getBytes());
							}
							
							// The local card database is written only when both images decoded and
							// the member is marked as the default one.
							if (decodeBar != null && decodeQr != null){
								if (userInfoFa.getIsDefaultYn() != null && userInfoFa.getIsDefaultYn().equalsIgnoreCase("Y")){
									//먼저 바코드와 qr코드를 데이터베이스에 넣는다.
									int count = cardListHelper.getLibCount(LibCardFamilyActivityDangjin.this, libCode, "Y");
									
									// The row count for the default card decides the write: 0 rows
									// inserts one, more than 1 deletes them all and inserts one,
									// exactly 1 updates it, so one row is left in each case.
									if (count == 0){
										cardListHelper.insertInitLibCardData(LibCardFamilyActivityDangjin.this, libCode, userInfoFa.getUserName(), userInfoFa.getLibUserNo(), "Y",  userInfoFa.getUserNoShowType(), decodeBar, decodeQr);
									}else if (count > 1){
										cardListHelper.deleteLibCard(libCode, "Y");											
										cardListHelper.insertInitLibCardData(LibCardFamilyActivityDangjin.this, libCode, userInfoFa.getUserName(), userInfoFa.getLibUserNo(), "Y",  userInfoFa.getUserNoShowType(), decodeBar, decodeQr);
									}else{
										cardListHelper.updateLibCardData(LibCardFamilyActivityDangjin.this, libCode, userInfoFa.getUserName(), userInfoFa.getLibUserNo(), "Y",  userInfoFa.getUserNoShowType(), decodeBar, decodeQr);
									}
								}
							}
								
							//qr
							if (decodeQr != null){
								// The images become Bitmaps independently, so a member whose QR
								// decoded but barcode did not still gets a QR image; bm is reused
								// for both.
								bm = BitmapFactory.decodeByteArray(decodeQr ,0, decodeQr.length);												
								userInfoFa.setQrcode(bm);
							}
							//bar
							if (decodeBar != null){
								bm = BitmapFactory.decodeByteArray(decodeBar ,0, decodeBar.length);												
								userInfoFa.setBarcode(bm);
							}							
							// The member is added even when neither image decoded, so the page
							// then shows only the text fields.
							loadedList.add(userInfoFa);
						}
					}
				}
			}
			
			return isSuccess;
		}		
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Replaces the list wholesale on the UI thread and rebuilds the pages before enabling
			// the button and hiding the spinner.
			cardList.clear();
			cardList.addAll(loadedList);
			setImage();
			
			canBtnClick = true;
			layoutProgress.setVisibility(View.GONE);
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {}
		@Override
		protected void onCancelled() {super.onCancelled();}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
			canBtnClick = false;
			// With the list cleared during loading, the button and scan handlers find no member
			// and do nothing or show their alert.
			cardList.clear();
		}
	}
	
	
	/**
	 * Rebuilds every page from cardList: one inflated cell per member, laid side by side in a
	 * horizontal row inside slideMenuLayout, plus the page dots and the status panel for the card
	 * at screenNum. It is called from DataAsyncTask's onPostExecute once the list is filled.
	 */
	public void setImage(){
		slideMenuLayout.removeAllViews();
		
		LinearLayout parentLayout = (LinearLayout)this.findViewById(AppResources.id.layoutSlideParent);
		
		LinearLayout childLayout = new LinearLayout(getApplicationContext());
		childLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout.LayoutParams params = null;
		params = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Each cell takes the current width of layoutSlideParent, so one cell fills one page of
		// the sliding layout.
		params.width = parentLayout.getWidth();		

		int size = cardList.size();		
		drawPoint = new PageDotsView(getApplicationContext());		
		drawPoint.setPageCount(size);	
		// PageDotsView takes a one-based page, so screenNum 0 marks the first dot.
		drawPoint.setCurrentPage(screenNum+1);

		if (pointLayout.getChildCount() != 0){
			pointLayout.removeAllViews();
		}
		pointLayout.addView(drawPoint);
		
		// Dots are shown only for two or more cards; INVISIBLE rather than GONE keeps their space
		// in the layout.
		if (size > 1){		
			pointLayout.setVisibility(View.VISIBLE);
		}else{
			pointLayout.setVisibility(View.INVISIBLE);
		}
		
		slideMenuLayout.setLayoutCount(size);
		
		for (int i=0; i<size; i++){	
			final UserInfoVO member = cardList.get(i);	
			View v = layoutInflater.inflate(AppResources.layout.lib_card_family_cell, null);
			if (member != null){
				if (member.getQrcode() != null){
					((ImageView)v.findViewById(AppResources.id.imageQr)).setImageBitmap(member.getQrcode());
				}
				
				if (member.getBarcode() != null){
					((ImageView)v.findViewById(AppResources.id.imageBarcode)).setImageBitmap(member.getBarcode());
				}
				
				// The member number is masked unless the show type is y in any letter case; a null
				// show type also masks it.
				if (member.getUserNoShowType() != null && member.getUserNoShowType().equalsIgnoreCase("y")){						
					((TextView)v.findViewById(AppResources.id.textPw)).setTransformationMethod(null); 
				}else{
					 ((TextView)v.findViewById(AppResources.id.textPw)).setTransformationMethod(new PasswordTransformationMethod());
				}
				
				((TextView)v.findViewById(AppResources.id.textIdTitle)).setText("성      명");
				((TextView)v.findViewById(AppResources.id.textPwTitle)).setText("회원번호");
			
				if (member.getUserName() != null){
					((TextView)v.findViewById(AppResources.id.textId)).setText(member.getUserName());
				}else{
					((TextView)v.findViewById(AppResources.id.textId)).setText("");
				}
				
				if (member.getLibUserNo() != null){
					((TextView)v.findViewById(AppResources.id.textPw)).setText(member.getLibUserNo());
				}else{
					((TextView)v.findViewById(AppResources.id.textPw)).setText(member.getLibUserNo());
				}
				
				// Tapping a card opens LibMainMemberCardActivity with that member's number, or
				// shows an alert when the number is null or blank.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (member.getLibUserNo() == null || member.getLibUserNo().trim().length()==0){
							LibropiaUtil.showMsgWindow(LibCardFamilyActivityDangjin.this, "알림", "회원 번호를 알 수 없습니다.", "확인");
						}else{
							Intent intent = new Intent(LibCardFamilyActivityDangjin.this, LibMainMemberCardActivity.class);
							intent.putExtra("libUserNo", member.getLibUserNo());
							startActivity(intent);
						}						
					}				
				});
			}

			// Runs for null members too, so the row holds as many cells as the count given to
			// setLayoutCount.
			childLayout.addView(v, params);
		}	
	
		slideMenuLayout.setOnScreenSwitchListener(onScreenSwitchListener);
		slideMenuLayout.addView(childLayout);
	
		if (cardList.size()>screenNum){
			setUserInfo(cardList.get(screenNum));
		}
		
		// An empty list shows a dialog that cannot be cancelled and whose only button closes this
		// activity, so the screen never stays open with no cards.
		if (cardList.size()<=0){			
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("안내");
				adb.setMessage("다자녀회원이 아닙니다.\n다자녀회원만 이용하실 수 있습니다.");				
				adb.setPositiveButton("확인", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						LibCardFamilyActivityDangjin.this.finish();
					}
				});
				adb.setCancelable(false);					
				adb.create();
				adb.show();			
		}		
	}
	
    private View.OnClickListener onClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (v.getId()==AppResources.id.btnClose) {
				LibCardFamilyActivityDangjin.this.finish();
			}else if (v.getId()==AppResources.id.btnUserNo){
				// Taps while DataAsyncTask runs are dropped.
				if (canBtnClick==false){return;}
				
				if (cardList.size()>screenNum){
					UserInfoVO member = cardList.get(screenNum);
					// Shows the member number in a message window titled with the member's name;
					// if either value is null the tap does nothing.
					if (member != null && member.getUserName() != null && member.getLibUserNo() != null){
						LibropiaUtil.showMsgWindow(LibCardFamilyActivityDangjin.this, cardList.get(screenNum).getUserName() + "님의 회원번호", member.getLibUserNo(), "확인");
					}
				}					
			}
		}  		
    };

	private final SlidingMenuLayout.ScreenSwitchListener onScreenSwitchListener = new SlidingMenuLayout.ScreenSwitchListener() {
		@Override
		public void onScreenSwitched(int screen) {	
			// The dots follow every switch, but screenNum and the status panel change only when
			// screen indexes an existing card.
			drawPoint.setCurrentPage(screen+1);
			
			if (cardList.size()>screen){
				screenNum = screen;
				setUserInfo(cardList.get(screen));
			}
		}
	};
	
	/**
	 * Fills the shared status panel from one member. It runs from setImage and on every page
	 * switch, so each branch sets colour and stop date visibility itself, keeping nothing from the
	 * previous member.
	 */
	private void setUserInfo(UserInfoVO member){		
		if (member == null){return;}
		
		// With a loan count of 3 and an appendix count of 1 the text is two lines, "도서 3건" then
		// "부록 1건"; a null loan count clears the text.
		if (member.getLoanCount() != null){
			((TextView)findViewById(AppResources.id.textLoanCount)).setText("도서 "+member.getLoanCount()+"건" 
					+ "\n" + "부록 "+member.getAppendixCount()+"건");
		}else{
			((TextView)findViewById(AppResources.id.textLoanCount)).setText("");
		}
		
		if (member.getMyStatus() != null){
			((TextView)findViewById(AppResources.id.textMyStatus)).setText(member.getMyStatus());
		}else{
			((TextView)findViewById(AppResources.id.textMyStatus)).setText(member.getMyStatus());
		}
		
		// Red status and a visible stop date need a non-null status other than "정상" and a
		// non-blank stop date; any other status with no stop date stays black with the date
		// hidden.
		if (member.getMyStatus() != null && !member.getMyStatus().equals("정상") && member.getLoanStopDate() != null && member.getLoanStopDate().trim().length()!=0){
			((TextView)findViewById(AppResources.id.textMyStatus)).setTextColor(Color.parseColor("#ff0000"));
			((TextView)findViewById(AppResources.id.textStopDate)).setTextColor(Color.parseColor("#ff0000"));
			((TextView)findViewById(AppResources.id.textStopDate)).setText(member.getLoanStopDate() + "까지");
			((TextView)findViewById(AppResources.id.textStopDate)).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(AppResources.id.textMyStatus)).setTextColor(Color.parseColor("#000000"));
			((TextView)findViewById(AppResources.id.textStopDate)).setVisibility(View.GONE);
		}
	}
    /**
     * Sends one smart certification request behind a spinner dialog; params[0] is the desk barcode
     * and params[1] the member number, sent as userBarcode.
     */
    private class SmartCertifyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		private ProgressDialog progressDialog = null;
		
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			String deskBarcode = params[0];
			String userBarcode = params[1];
			
			LibropiaDataVO result = null;
			
			if (deskBarcode != null){
				// The library code is read again from shared data under the same key as the
				// libCode field rather than from that field.
				String choiceLibCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(AppResources.string.last_user_use_lib_code));				
				
				StringBuffer buf = new StringBuffer();
				buf.append(getResources().getString(AppResources.string.url_libropia_web));
				buf.append("serviceName=MB_04_06_01_SERVICE");
				buf.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));
				buf.append("&encryptFromId=Y");
				buf.append("&choiceLibCode="+choiceLibCode);
				buf.append("&userBarcode="+userBarcode);
				buf.append("&deskTopBarcode="+deskBarcode);	
				buf.append("&deviceType="+getResources().getString(AppResources.string.device_type));
				
				// The result stays null when deskBarcode is null, and onPostExecute reports null
				// as a communication failure.
				result = LibropiaData.getSimpleJsonResult(buf.toString());
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(LibropiaDataVO myInfo) {				
			// Dismissing can throw these exceptions when the activity window is gone; they are
			// logged and the result message is still shown.
			if(progressDialog != null && progressDialog.isShowing()){
				try{
					progressDialog.dismiss();
			    }				    
			    catch(WindowManager.BadTokenException e){
			         LibropiaLog.show(e.getMessage());
			    }
				catch(IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			
			// Three outcomes: result code y in any letter case shows success, any other code shows
			// the server's message, and a null result or failed network call shows the
			// communication error.
			if (myInfo != null && myInfo.isNextwrokSuccess()){
				if (myInfo.getResultCode() != null && myInfo.getResultCode().trim().equalsIgnoreCase("y")){
					
					LibropiaUtil.showMsgWindow(LibCardFamilyActivityDangjin.this, "알림", "인증 되었습니다.", "확인");
				}else{
					// Used only when the server sends no message or an empty one.
					String errMsg = "오류입니다.";
					
					if (myInfo.getResultMsg()!=null && myInfo.getResultMsg().length()!=0){
						errMsg = myInfo.getResultMsg();
					}
					
					LibropiaUtil.showMsgWindow(LibCardFamilyActivityDangjin.this, "알림", errMsg, "확인");
				}
			}else{
				LibropiaUtil.showMsgWindow(LibCardFamilyActivityDangjin.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {}
		@Override
		protected void onCancelled() {super.onCancelled();}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LibCardFamilyActivityDangjin.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");
			
			// Showing the dialog is guarded the same way; on failure the request still runs, and
			// onPostExecute skips the dismissal because the dialog is not showing.
			try{
				progressDialog.show();
		    }				    
		    catch(WindowManager.BadTokenException e){
		         LibropiaLog.show(e.getMessage());
		    }
			catch(IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
		}
	}
}
