/*
 * Shows one book's application screen: it loads details from the server for the holding library,
 * lets the user pick a pickup place and an appendix option, and sends an application. onCreate
 * reads the intent extras, binds the views and starts BookDetailAsyncTask. That task's result goes
 * to setContent, which wires the library and apply buttons only when the server returns pickup
 * places. The QuickAction popup built by setLibsBtn stores the chosen library key as the apply
 * button's tag, and an apply click confirms it in a dialog before BookApplyAsyncTask sends the
 * request. The canBtnClick, isApplying and isParentsRefresh fields are shared by the tasks and the
 * click handlers; they block taps while a request runs and decide the result code returned on
 * exit.
 */
package eco.app.libropia.v2.lib.ulibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailMuinVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

public class LibBookMuinActivity extends AppCompatActivity {
	//=============================================================================================================
	//================================================= resource ==================================================
	//=============================================================================================================
	private LinearLayout layoutBookInfo		= null;
	/**
	 * Shown from each task's onPreExecute until its onPostExecute, covering both the detail load
	 * and the application.
	 */
	private LinearLayout layoutProgress 	= null; //프로그래스
	/**
	 * Made visible with the server's message or a communication error when the detail load fails,
	 * and the book info is hidden in its place.
	 */
	private TextView textNoData				= null;
	
	private Button btnLibs		= null;
	/**
	 * Its tag carries the selected pickup library key, or null when nothing or the header row is
	 * selected.
	 */
	private Button btnApply		= null;
	private	EditText editPhoneNum= null; //전화번호

	private View appendixLayout = null;
	/**
	 * Stays null until setLibsBtn runs, which only happens when the server returns at least one
	 * pickup place, so the btnLibs handler checks it first.
	 */
	private QuickAction quickAction 				= null;
	private RadioGroup appendixRadio		= null;
	
	
	private String libName					= null;
	private String bookTitle					= null;
	private String bookAuthor				= null;
	private String bookPublisher			= null;
	private String haveLibName			= null;
	/**
	 * Both requests need this code; without it the detail task returns null and the screen shows
	 * the communication error.
	 */
	private String haveLibCode 			= null;
	private String bookKey					= null;
	/**
	 * Filled from the server's button name and reused as the verb in the confirmation message.
	 */
	private String btnServiceName		= null;
	private String bookLibCode			= null;
	/**
	 * Sent as bookAppendixLoanYn on every application, including when the appendix choice is
	 * hidden, so the default "Y" goes out then.
	 */
	private String appendixLoan			=  "Y";
	/**
	 * Forwarded unchanged as switchBookDanbiYn; "N" unless the caller passes the extra.
	 */
	private String isChange					= "N";
	/**
	 * Only a case-insensitive "Y" reveals the appendix choice.
	 */
	private String canLoanAppendix = "N";

	/**
	 * False from each task's onPreExecute until its onPostExecute, which makes the library and
	 * apply buttons ignore taps meanwhile.
	 */
	private boolean canBtnClick = true;
	private boolean isParentsRefresh =false;
	/**
	 * True only while BookApplyAsyncTask is running, so that closing the screen mid-request still
	 * reports RESULT_OK.
	 */
	private boolean isApplying = false;
	
	
	//=============================================================================================================
	//================================================ override ===================================================
	//=============================================================================================================
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_book_detail_muin);


		// On API 30 and above the window is told not to fit system windows; older versions rely on
		// the layout flags set next.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().setStatusBarColor(Color.WHITE);

		// The content is drawn edge to edge, so the root is padded by the system bar insets to
		// keep it out from under the status and navigation bars.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;

		});

		// Each extra is read only when present, so missing ones keep the field defaults (null, or
		// the "Y"/"N" values above).
		if(getIntent().hasExtra("libName"))
			libName = getIntent().getStringExtra("libName");
		if(getIntent().hasExtra("bookTitle"))
			bookTitle = getIntent().getStringExtra("bookTitle");
		if(getIntent().hasExtra("bookAuthor"))
			bookAuthor = getIntent().getStringExtra("bookAuthor");
		if(getIntent().hasExtra("bookPublisher"))
			bookPublisher = getIntent().getStringExtra("bookPublisher");
		if(getIntent().hasExtra("haveLibName"))
			haveLibName = getIntent().getStringExtra("haveLibName");
		if(getIntent().hasExtra("haveLibCode"))
			haveLibCode = getIntent().getStringExtra("haveLibCode");
		if(getIntent().hasExtra("bookKey"))
			bookKey = getIntent().getStringExtra("bookKey");
		if(getIntent().hasExtra("bookLibCode"))
			bookLibCode = getIntent().getStringExtra("bookLibCode");
		if(getIntent().hasExtra("appendixLoanYn"))
			canLoanAppendix = getIntent().getStringExtra("appendixLoanYn");
		if(getIntent().hasExtra("isChange"))
			isChange = getIntent().getStringExtra("isChange");
		
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		textNoData = (TextView) findViewById(R.id.textNoData);
		
		layoutBookInfo = (LinearLayout) findViewById(R.id.layoutBookInfo);
		btnLibs = (Button) findViewById(R.id.btnLibs);
		btnApply = (Button) findViewById(R.id.btnApply);
		editPhoneNum = (EditText) findViewById(R.id.editPhoneNum);
		appendixLayout = findViewById(R.id.appendixLayout);
		appendixRadio = (RadioGroup) findViewById(R.id.appendixRadio);
		
		// Only the close button is wired here; btnLibs and btnApply get their listener in
		// setContent, and only when the server lists pickup places.
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		
		((TextView) findViewById(R.id.textTitle)).setText(libName);
		
		if(canLoanAppendix != null && canLoanAppendix.equalsIgnoreCase("Y"))
			appendixLayout.setVisibility(View.VISIBLE);
		appendixRadio.setOnCheckedChangeListener(onCheckedChange);
		
		// The detail request starts at once; its onPreExecute disables the buttons and shows the
		// progress layout.
		new BookDetailAsyncTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through finishActivity so the result code is set; every other key keeps
		// the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}


	private RadioGroup.OnCheckedChangeListener onCheckedChange = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Keeps the two buttons mutually exclusive and records the choice; any checked id
			// other than appendixY counts as "N".
			if(checkedId == R.id.appendixY) {
				((RadioButton) findViewById(checkedId)).setChecked(true);
				((RadioButton) findViewById(R.id.appendixN)).setChecked(false);

				appendixLoan = "Y";
			} else {
				((RadioButton) findViewById(checkedId)).setChecked(true);
				((RadioButton) findViewById(R.id.appendixY)).setChecked(false);
				
				appendixLoan = "N";
			}
		}
	};
	
	
	//=============================================================================================================
	/********************************************** onClick **************************************************/
	//=============================================================================================================
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if(id == R.id.btnClose) {
				finishActivity();
			} else if(id == R.id.btnLibs) {
				
				// A tap while a request is in flight is dropped.
				if(!canBtnClick)
					return;
				
				if(quickAction != null) {
					quickAction.show(v);
				}
				
			} else if(id == R.id.btnApply) {
				
				if(!canBtnClick)
					return;
				
				// With no tag (no place picked, or the header row chosen) the tap does nothing; a
				// blank string tag shows the prompt window instead of the dialog.
				if(btnApply.getTag() != null) {
					String libCode = (String) btnApply.getTag();
					if(libCode != null && libCode.trim().length() != 0) {
						showMsgDialog(libCode);
					} else {
						LibropiaUtil.showMsgWindow(LibBookMuinActivity.this, "알림", "수령처를 입력하세요.", "확인");
					}
					
				}
				
			}
			
		}
	};
	
	private void finishActivity(){
		
		// isParentsRefresh becomes true only after a successful application. The caller then gets
		// RESULT_OK, as it does when closed while an application is still running; every other
		// exit gives RESULT_CANCELED.
		if(isParentsRefresh || isApplying)
			setResult(Activity.RESULT_OK);
		else
			setResult(Activity.RESULT_CANCELED);
		
		finish();
		
	}
	
	//=============================================================================================================
	/********************************************** 내부 함수  **************************************************/
	//=============================================================================================================
	private void setContent(LibBookDetailMuinVO vo) {
		
		
	
		// Missing extras become empty text, so the layout's own placeholder text never shows.
		if(bookTitle != null)
			((TextView) findViewById(R.id.textBookTitle)).setText(bookTitle);
		else 
			((TextView) findViewById(R.id.textBookTitle)).setText("");
		
		if(bookAuthor != null)
			((TextView) findViewById(R.id.textBookAuthor)).setText(bookAuthor);
		else 
			((TextView) findViewById(R.id.textBookAuthor)).setText("");
		
		if(bookPublisher != null)
			((TextView) findViewById(R.id.textPublisher)).setText(bookPublisher);
		else 
			((TextView) findViewById(R.id.textPublisher)).setText("");
		
		if(haveLibName != null)
			((TextView) findViewById(R.id.textHaveLib)).setText(haveLibName);
		else 
			((TextView) findViewById(R.id.textHaveLib)).setText("");
		
		// Without a server button name the layout's own label and a null btnServiceName remain.
		if(vo.getBtnName() != null){
			btnServiceName = vo.getBtnName();
			btnApply.setText(btnServiceName);
		}
		
		if(vo.getUserPhoneNum() != null){
			editPhoneNum.setText(vo.getUserPhoneNum());
		}
		
		
		// The guide appears only when the display flag is "Y" and guide text exists; in every
		// other case it is hidden.
		if(vo.getUserGuideDiplayYn() != null && vo.getUserGuideDiplayYn().equalsIgnoreCase("Y") && vo.getUserGuide() != null) {
			findViewById(R.id.textUserGuide).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textUserGuide)).setText(vo.getUserGuide());
		}else {
			findViewById(R.id.textUserGuide).setVisibility(View.GONE);
		}
		
		
		// When the list is null or empty neither button gets a listener, so the user cannot start
		// an application from this screen.
		if(vo.getLibList() != null && vo.getLibList().size() != 0){
			btnApply.setOnClickListener(onClick);
			btnLibs.setOnClickListener(onClick);
			setLibsBtn(vo);
		}else{
			btnLibs.setText("수령처가 없습니다.");
		}
		
	}

	private void setLibsBtn(LibBookDetailMuinVO vo){
		//퀵액션설정
		final ArrayList<LibBookDetailLibsVO> muinLibList = vo.getLibList();
		// A new popup is built on each call; setContent runs once per detail load, so there is one
		// popup per screen.
		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);
		
		if(quickAction != null){
			// The header row sits at position 0, which moves every library down by one, so library
			// i is at position i + 1.
			ActionItem addItem	= new ActionItem();
			addItem.setTitle("수령처를 선택해주세요");
			quickAction.addActionItem(addItem);
			
			for(int i=0; i<muinLibList.size();i++){
				ActionItem item 	= new ActionItem();
				item.setTitle(muinLibList.get(i).getLibName());
				quickAction.addActionItem(item);
			}
		}
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
			@Override
			public void onItemClick(int position) {
				// Position 0 clears the selection. Position p maps to muinLibList[p - 1]: for
				// example, position 2 puts the second library's name on btnLibs and its libKey in
				// the tag. Positions past the list end are ignored and leave the popup open.
				if(position == 0){
					quickAction.dismiss();
					btnLibs.setText("수령처를 선택해주세요");
					btnApply.setTag(null);
				}else if(muinLibList.size()>position-1){
					btnLibs.setText(muinLibList.get(position-1).getLibName());
					quickAction.dismiss();
					btnApply.setTag(muinLibList.get(position-1).getLibKey());
				}
			}
		});
		btnLibs.setText("수령처를 선택해주세요.");
		
	}
	

	private void showMsgDialog(final String libCode) {
		try {
			String msg = btnServiceName + "을 하시겠습니까?";
			// An extra notice is appended only when the library name contains that specific
			// library name.
			if(libName.contains("미추홀도서관")) {
				msg += "\n\n(신청도서는 선택하신 수령장소에서만 대출이 가능하며, 예약취소 후 자료실 데스크에서의 대출은 제한될 수 있습니다.)";
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("알림");
			builder.setMessage(msg);
			builder.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// The application starts only after the user confirms, with the key
							// already checked to be non-blank.
							new BookApplyAsyncTask().execute(libCode);
						}
			});
			builder.setNegativeButton("취소",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}

			});
			builder.create();
			builder.show();
		} catch(WindowManager.BadTokenException e){
			LibropiaLog.show(e.getMessage());
		}
	}
	
	
	//=============================================================================================================
	//=============================================== inner class =================================================
	//=============================================================================================================
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			LibropiaDataVO vo = null;
			if(haveLibCode != null) {
				StringBuffer sbUrl	= new StringBuffer();
				
				sbUrl.append(getResources().getString(R.string.url_libropia_web));
				sbUrl.append("serviceName=MB_13_02_09_SERVICE");
				sbUrl.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sbUrl.append("&encryptFromId=" + "Y");
				sbUrl.append("&libCode=" + haveLibCode);
				sbUrl.append("&bookLibCode=" + bookLibCode);
				sbUrl.append("&deviceType=" + getResources().getString(R.string.device_type));
				
				// The parsed content is cast to LibBookDetailMuinVO in onPostExecute, so this call
				// has to return that type as its content.
				vo = LibData.getMuinInfo(sbUrl.toString());
			}
			
			return vo;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// The progress layout is hidden and the buttons are re-enabled before the result is
			// examined, so they work again after a failure too.
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			// A successful call with code "Y" fills the screen, or hides the book info when no
			// content came back. Any other code shows the server message, or a default when that
			// message is empty. A null result or a network failure shows the communication
			// message.
			if(result != null && result.isNextwrokSuccess()) {
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
					
					if(result.getContent() != null) {
						LibBookDetailMuinVO vo = (LibBookDetailMuinVO) result.getContent();
						
						if(vo != null) {
							setContent(vo); 
						} else {
							layoutBookInfo.setVisibility(View.GONE);
						}
						
					} else {
						layoutBookInfo.setVisibility(View.GONE);
					}
					
				} else {
					String msg = "오류입니다.";
					
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						msg = result.getResultMsg();
					}
					
					textNoData.setVisibility(View.VISIBLE);
					layoutBookInfo.setVisibility(View.GONE);
					
					textNoData.setText(msg);
				}
			} else {
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
				
				
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {}
	}

	/**
	 * Sends the application for the chosen pickup place and, on success, hides the apply button
	 * and marks the caller for refresh.
	 */
	private class BookApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			LibropiaDataVO vo = null;
			
			// params[0] is the pickup library key passed from the confirmation dialog.
			if(params.length == 0)
				return null;
			String libCode = params[0];
			// If bookKey or haveLibCode is missing, no request is made and null comes back, which
			// onPostExecute reports as a communication error.
			if(libCode != null && bookKey != null && haveLibCode != null){
				
				String phoneNum = editPhoneNum.getText().toString();

				StringBuffer sbUrl	= new StringBuffer();
				
				sbUrl.append(getResources().getString(R.string.url_libropia_web));
				sbUrl.append("serviceName=MB_13_02_10_SERVICE");
				sbUrl.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sbUrl.append("&encryptFromId=" + "Y");
				sbUrl.append("&libCode=" + haveLibCode);
				sbUrl.append("&takePlace=" + libCode);
				sbUrl.append("&bookKey=" + bookKey);
				sbUrl.append("&bookLibCode=" + bookLibCode);
				// The typed number goes through LibropiaUtil.getPhoneNum before it is appended,
				// together with encryptFromPhoneNum=Y below.
				sbUrl.append("&phoneNumber=" + LibropiaUtil.getPhoneNum(getApplicationContext(), true, true, phoneNum));
				sbUrl.append("&bookAppendixLoanYn=" + appendixLoan);
				sbUrl.append("&switchBookDanbiYn=" + isChange);

				sbUrl.append("&deviceType=" + getResources().getString(R.string.device_type));
				sbUrl.append("&encryptFromPhoneNum=Y");
				
				vo = LibropiaData.getSimpleJsonResult(sbUrl.toString());
			}
			
			return vo;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			// Cleared before the result is checked, so after a failed application the screen exits
			// with RESULT_CANCELED unless an earlier one succeeded.
			isApplying = false;
			
			if(result != null && result.isNextwrokSuccess()) {
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
					
					String msg = "신청 되었습니다.";
					
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) 
						msg = result.getResultMsg();
					
					LibropiaUtil.showMsgWindow(LibBookMuinActivity.this, "알림", msg, "확인");
					// Hiding the button stops a second application for the same book from this
					// screen; the flag set next makes the exit report RESULT_OK.
					btnApply.setVisibility(View.GONE);
					
					isParentsRefresh = true;
				} else {
					String msg = "오류입니다.";
					
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0) 
						msg = result.getResultMsg();
					
					LibropiaUtil.showMsgWindow(LibBookMuinActivity.this, "알림", msg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(LibBookMuinActivity.this, "알림", 
						getResources().getString(R.string.msg_can_not_communication), "확인");
			}
				
				
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			// Set here, before the request leaves, so even an exit during the request reports
			// RESULT_OK.
			isApplying = true;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {}
	}
}
