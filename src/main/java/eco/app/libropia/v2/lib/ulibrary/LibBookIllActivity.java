/*
 * Shows one book held at another library and lets the user send an inter-library loan request with
 * a chosen pickup library. onCreate reads the book, library and appendix-service values from the
 * Intent extras, sets up the views and starts BookDetailAsyncTask, which fetches the list of
 * possible pickup libraries. setContent and setLibsBtn turn that list into a dropdown, and picking
 * an entry stores its library key in the apply button's tag. The apply button asks for
 * confirmation and then runs BookApplyAsyncTask, sending the radio group's appendix choice along.
 * canBtnClick blocks the dropdown and apply buttons while a request runs, and isApplying and
 * isParentsRefresh decide the result code returned on close.
 */
package eco.app.libropia.v2.lib.ulibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import eco.app.libropia.v2.model.LibropiaDataVO;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

/**
 * 개별서고 상세보기
 * */
public class LibBookIllActivity extends AppCompatActivity{
	private LinearLayout layoutBookInfo = null;//기본정보
	private LinearLayout layoutProgress = null;//프로그레스
	private TextView textNoData = null;//데이터 없는 경우 텍스트.
	private Button btnLibs = null;//도서관 버튼.
	private Button btnApply = null;//신청 버튼.
	
	private View appendixLayout = null;// 추가로 받아야하는 내용 레이아웃
	
	/**
	 * Dropdown of pickup libraries; stays null until setLibsBtn gets a non-empty list, so tapping
	 * btnLibs before then does nothing.
	 */
	private QuickAction quickAction = null;
	
	private RadioGroup appendixRadio = null;// 도서 부록 신청 여부
	private TextView text_userGuide = null;// 이용자에게 안내하는 메시지.
	
	private String libName = null;//서고명
	
	private String bookTitle = null;//도서제목
	private String bookAuthor = null;//도서저자
	private String bookPublisher = null;//도서출판사
	private String haveLibName = null;//소장된 도서관
	private String haveLibCode = null;// 소장된 도서관 코드
	/**
	 * Required by the apply request: if this extra is missing, BookApplyAsyncTask sends nothing
	 * and the user sees the communication error message.
	 */
	private String regNo = null;//대출/예약 key
	private String bookKey = null;
	private String isSwitchYn = "N";
	private String loanKey = null;

	/**
	 * Changed only by the radio listener, so it is sent as "N" when the user never touches the
	 * radio group, even if the appendix layout is visible.
	 */
	private String appendixLoan = "N";// 도서부록 신청 여부 (Y, N)
	
	private String isChange = "N";// 단비 변환 여부

	private String canLoanAppendix = "N";// 도서 부록 대출 가능 여부
	private String canLBookAppendixLillUseYn = "N";// 도서 부록 이용자 상호대차 신청 서비스 가능 여부
	private String canLBookAppendixLoanUseYn = "N";// 도서 부록 이용자 대출 신청 서비스 가능 여부
	private String canLIsLIllTransUseYn = "N";// 상호대차 중계 시스템 이용자 서비스 제공 여부

	private String userGuide = null;// 이용자에게 안내 메시지
	
	/**
	 * Shared by both tasks: cleared in onPreExecute and set again in onPostExecute, so btnLibs and
	 * btnApply ignore taps while a request is in flight; btnClose does not check it.
	 */
	private boolean canBtnClick = true;//버튼 클릭가능여부 - 한번 클릭 후 제어로 사용.
	private boolean isApplying = false;//상호대차 신청 진행중 여부 - 신청 중 닫으면 부모페이지 갱신.
	/**
	 * Set once an apply request succeeds and never cleared, so every later close returns
	 * RESULT_OK.
	 */
	private boolean isParentsRefresh = false;
	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_book_detail_ill);
		
		//insets -------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, content is drawn behind the system bars; the insets listener
            // below then pads the root layout back into the visible area.
            getWindow().setDecorFitsSystemWindows(false);
        }

        // 전체 화면 레이아웃 및 밝은 상태 표시줄 아이콘 설정 (Edge-to-Edge 구현)
        @SuppressWarnings("deprecation")
        int flags = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Deprecated flags give the same full-screen layout on older versions, with dark status
        // bar icons to suit the white bar set next.
        getWindow().getDecorView().setSystemUiVisibility(flags);
        
        // 상태 표시줄 흰색으로 설정
        getWindow().setStatusBarColor(Color.WHITE);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Pads root_layout by the system bar sizes so no content sits under the status or
            // navigation bar; returning the insets unconsumed lets child views still receive them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        //--------------------------------
		
		//상세보기 API - 입력부분.-----------------------------------------------
		if(getIntent().hasExtra("libName")){
			libName = getIntent().getStringExtra("libName");
		}
		if(getIntent().hasExtra("bookTitle")){
			bookTitle = getIntent().getStringExtra("bookTitle");
		}
		if(getIntent().hasExtra("bookAuthor")){
			bookAuthor = getIntent().getStringExtra("bookAuthor");
		}
		if(getIntent().hasExtra("bookPublisher")){
			bookPublisher = getIntent().getStringExtra("bookPublisher");
		}
		if(getIntent().hasExtra("haveLibName")){
			haveLibName = getIntent().getStringExtra("haveLibName");
		}
		if(getIntent().hasExtra("haveLibCode")){
			haveLibCode = getIntent().getStringExtra("haveLibCode");
		}
		if(getIntent().hasExtra("regNo")){
			regNo = getIntent().getStringExtra("regNo");
		}
		if(getIntent().hasExtra("loanKey")){
			loanKey = getIntent().getStringExtra("loanKey");
		}
		if(getIntent().hasExtra("bookKey")){
			bookKey = getIntent().getStringExtra("bookKey");
		}
		
		// An extra can be present but hold null, so the service flags are reset to "N" further
		// down before they are compared.
		if(getIntent().hasExtra("appendixLoanYn")){
		    canLoanAppendix = getIntent().getStringExtra("appendixLoanYn");
            Log.e("LibBookIllActivity", "canLoanAppendix = " + canLoanAppendix);
        }
		if(getIntent().hasExtra("bookAppendixLillUseYn")){
		    canLBookAppendixLillUseYn = getIntent().getStringExtra("bookAppendixLillUseYn");
            Log.e("LibBookIllActivity", "canLBookAppendixLillUseYn = " + canLBookAppendixLillUseYn);
        }
		if(getIntent().hasExtra("bookAppendixLoanUseYn")){
		    canLBookAppendixLoanUseYn = getIntent().getStringExtra("bookAppendixLoanUseYn");
            Log.e("LibBookIllActivity", "canLBookAppendixLoanUseYn = " + canLBookAppendixLoanUseYn);
        }
		if(getIntent().hasExtra("isLIllTransUseYn")){
		    canLIsLIllTransUseYn = getIntent().getStringExtra("isLIllTransUseYn");
            Log.e("LibBookIllActivity", "isLIllTransUseYn = " + canLIsLIllTransUseYn);
        }
		if(getIntent().hasExtra("isChange")){
			isChange = getIntent().getStringExtra("isChange");
		}
		
		if(getIntent().hasExtra("userGuide")){
			userGuide = getIntent().getStringExtra("userGuide");
		}
		
		if(getIntent().hasExtra("isSwitchYn")){
			isSwitchYn = getIntent().getStringExtra("isSwitchYn");
		}
		
		//변수 포함(초기화)
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		textNoData = (TextView)findViewById(R.id.textNoData);
		layoutBookInfo = (LinearLayout)findViewById(R.id.layoutBookInfo);
		btnLibs = (Button)findViewById(R.id.btnLibs);
		btnApply = (Button)findViewById(R.id.btnApply);
		appendixLayout = findViewById(R.id.appendixLayout);
		appendixRadio =(RadioGroup) findViewById(R.id.appendixRadio);
		text_userGuide = (TextView) findViewById(R.id.text_userGuide);
		
		//이벤트
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		//토탈도서검색 - 개별 도서관 화면 구성
		((TextView)findViewById(R.id.textTitle)).setText(libName);//소장도서관	
		
		//부록신청 가능한 경우 부록 신청하는 레이아웃이 보이도록 한다.
		
		//예외처리로(null이면 N으로 처리되도록)
        if(canLIsLIllTransUseYn == null)
            canLIsLIllTransUseYn = "N";
		
		if(canLBookAppendixLillUseYn == null)
			canLBookAppendixLillUseYn = "N";
		
		if(canLBookAppendixLoanUseYn == null)
			canLBookAppendixLoanUseYn = "N";
		
		// Example: relay "Y" with inter-library appendix "Y" shows the layout; relay "N" with loan
		// appendix "Y" also shows it; relay "Y" with inter-library appendix "N" hides it whatever
		// the loan flag is, and any relay value other than Y or N also hides it.
		if(canLIsLIllTransUseYn.equalsIgnoreCase("Y") && canLBookAppendixLillUseYn.equalsIgnoreCase("Y"))
		{
			appendixLayout.setVisibility(View.VISIBLE);
		}
		else if(canLIsLIllTransUseYn.equalsIgnoreCase("N") && canLBookAppendixLoanUseYn.equalsIgnoreCase("Y"))
		{
			appendixLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			appendixLayout.setVisibility(View.GONE);
		}
		
	
		// 이용자 안내 메시지가 있는 경우만 메시지 보여줌.
		
			if (!TextUtils.isEmpty(userGuide)) {
				text_userGuide.setText(userGuide);
				text_userGuide.setVisibility(View.VISIBLE);
			} else {
				text_userGuide.setVisibility(View.GONE);
			}
		
		// 부록 신청 여부
		appendixRadio.setOnCheckedChangeListener(onCheckedChange);
		//-------------------------
		
		//API시작
		new BookDetailAsyncTask().execute();
		
	}


	/**
	 * 화면종료.
	 * */
	private void finishActivity(){
		// RESULT_OK after a successful inter-library request or while one is still running,
		// RESULT_CANCELED in every other case.
		if(isParentsRefresh || isApplying){
			setResult(RESULT_OK);
		}else{
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}
	
	//API 수행
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//버튼 클릭 가능 여부 False로 변경 - 응답 후 다시 true로 변경.
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			LibropiaDataVO rsltVO = null;
			//소장도서관 코드가 있는 경우
			if(haveLibCode != null){
				//http 프로토콜 실행.
				StringBuffer urlLoginComd = new StringBuffer();
				// The query string is built by appending each parameter to the base URL string
				// resource; field values are concatenated as they stand.
				urlLoginComd.append(getResources().getString(R.string.url_libropia_web));
				urlLoginComd.append("serviceName=MB_13_01_01_SERVICE");
				urlLoginComd.append("&libCode="+haveLibCode);//소장도서관 코드
				urlLoginComd.append("&bookKey="+bookKey);//bookKey
				urlLoginComd.append("&isSwitchYn="+isSwitchYn);//전환도서
				urlLoginComd.append("&deviceType="+getResources().getString(R.string.device_type));
				Log.e("도서 상세보기 서비스 -- ", urlLoginComd.toString());
				rsltVO = LibData.getDetailApplyLibList(urlLoginComd.toString());
			}
			return rsltVO;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// Runs on the main thread, so the progress view is hidden and buttons re-enabled
			// before one of three outcomes: a network failure shows the communication message, a
			// result code other than "Y" shows the server message or a default, and "Y" fills the
			// screen from the content list.
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			if(result != null && result.isNextwrokSuccess())
			{
				if(result.getResultCode() != null && result.getResultCode().equals("Y") ){
					// A successful response with no content just hides the book info and shows no
					// message.
					if(result.getContent() == null )
					{
						layoutBookInfo.setVisibility(View.GONE);
					}
					else 
					{
						// The content is expected to be the pickup library list returned by
						// LibData.getDetailApplyLibList.
						ArrayList<LibBookDetailLibsVO> dataList = (ArrayList<LibBookDetailLibsVO>)result.getContent();
						if(dataList != null){
							setContent(dataList);
						}else{
							layoutBookInfo.setVisibility(View.GONE);
						}
					}
				}else{
					String msg = "오류입니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg();
					}
					textNoData.setVisibility(View.VISIBLE);
					layoutBookInfo.setVisibility(View.GONE);
					textNoData.setText(msg);
				}
			}else{
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	
	/**
	 * Fills the book fields from the Intent values, showing an empty string for any null value,
	 * then wires the buttons only when there are pickup libraries.
	 */
	private void setContent(ArrayList<LibBookDetailLibsVO> list){
		//도서제목
		if(bookTitle != null)
			((TextView)findViewById(R.id.textBookTitle)).setText(bookTitle);
		else
			((TextView)findViewById(R.id.textBookTitle)).setText("");
		//작가
		if(bookAuthor != null)
			((TextView)findViewById(R.id.textBookAuthor)).setText(bookAuthor);
		else
			((TextView)findViewById(R.id.textBookAuthor)).setText("");
		//출판사
		if(bookPublisher != null)
			((TextView)findViewById(R.id.textPublisher)).setText(bookPublisher);
		else
			((TextView)findViewById(R.id.textPublisher)).setText("");
		//소장도서관
		if(haveLibName != null)
			((TextView)findViewById(R.id.textHaveLib)).setText(haveLibName);
		else
			((TextView)findViewById(R.id.textHaveLib)).setText("");
		//------------------------------------
		
		if(list == null || list.size() == 0){
			// With an empty list no click listeners are attached, so neither btnApply nor btnLibs
			// responds and no request can be sent.
			btnLibs.setText("수령처가 없습니다.");
			return;	
		}else{
			btnApply.setOnClickListener(onClick);//신청
			btnLibs.setOnClickListener(onClick);//빠른실행
			setLibsBtn(list);//빠른실행에 들어갈 응답값 적용.
		}
	}
	
	/**
	 * 빠른실행 버튼 처리
	 * */
	private void setLibsBtn(final ArrayList<LibBookDetailLibsVO> libs){
		if(libs == null || libs.size() == 0){
			return;
		}
		
		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);
		
		if(quickAction != null){
			// The prompt item takes position 0, so library i sits at position i+1 in the dropdown.
			ActionItem item = new ActionItem();
			item.setTitle("수령처를 선택해주세요");
			quickAction.addActionItem(item);
			
			for(int i =0; i < libs.size();i++){
				//드롭다운에 들어가는 내용
				item = new ActionItem();
				item.setTitle(libs.get(i).getLibName());
				quickAction.addActionItem(item);
			}
		}
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(int pos) {
				//드롭다운 클릭 시
				if(pos == 0){
					btnLibs.setText("수령처를 선택해주세요");
					btnApply.setTag(null);
					quickAction.dismiss();
				}else if(libs.size() > pos-1){
					btnLibs.setText(libs.get(pos-1).getLibName());
					quickAction.dismiss();
					// This tag is the only place the chosen pickup library is kept; it becomes
					// provideLibcode in the apply request.
					btnApply.setTag(libs.get(pos-1).getLibKey());
				}				
			}
		});
		
		btnLibs.setText("수령처를 선택해주세요.");
	}
	
	//BackKey
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through finishActivity, so it returns the same result code as the close
		// button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	private Button.OnClickListener onClick = new Button.OnClickListener() {		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btnClose){
				// Close is not gated by canBtnClick, so the screen can be left during a request;
				// isApplying then makes the result RESULT_OK.
				finishActivity();
			}else if(id == R.id.btnLibs){
				if(!canBtnClick) return;//한번누르고 응답 후 재처리.
				if(quickAction != null)
					quickAction.show(v);
			}else if(id == R.id.btnApply){
				if(!canBtnClick) return;//한번누르고 응답 후 재처리.
				
				
				// The tag is null until a library is picked from the dropdown, so an early tap
				// returns without any message.
				if(btnApply.getTag() == null )
					return;//btn tag가 null인 경우에는 수행안함.
				
				String code = (String)btnApply.getTag();//사용자 선택 도서관코드
				
				// A blank key from the server is caught here and the user is asked to choose a
				// pickup library.
				if(code == null || code.trim().length() == 0){
					LibropiaUtil.showMsgWindow(LibBookIllActivity.this, "알림", "수령처를 선택하세요.", "확인");
					return;
				}
				
				//**개별서고 상호대차 신청 
				showMsgDialog(code);
			}
		}
	};
	
	
	/**
	 * 상호대차신청 메시지 창 
	 * */
	private void showMsgDialog(final String libCode){
		// Showing a dialog after the activity window is gone throws BadTokenException; it is only
		// logged and no request is sent.
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(LibBookIllActivity.this);
			ad.setTitle("알림");
			ad.setMessage("상호대차신청을 하시겠습니까?");
			ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss(); 
					// The confirmed pickup library key becomes params[0] of the apply task.
					new BookApplyAsyncTask().execute(libCode);
				}
			});
			ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ad.create();
			ad.show();
		}catch(WindowManager.BadTokenException e){
			LibropiaLog.show(e.getMessage());
		}
	}
	
	
	
	//API 수행
	private class BookApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//버튼 클릭 가능 여부 False로 변경 - 응답 후 다시 true로 변경.
			canBtnClick = false;
			// While this is true, closing the screen returns RESULT_OK even though the outcome is
			// not yet known.
			isApplying = true;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// If params is empty or any of the pickup code, regNo, holding library code or bookKey
			// is null, nothing is sent and null reaches onPostExecute as a communication error.
			if(params.length == 0)
				return null;
			
			LibropiaDataVO rsltVO = null;
			String provideLibCode = params[0];
			
			//수령처코드가 존재 && 조건 값 존재.
			if(provideLibCode != null && regNo != null && haveLibCode != null && bookKey != null){
				//http 프로토콜 실행.
				StringBuffer urlLoginComd = new StringBuffer();
				urlLoginComd.append(getResources().getString(R.string.url_libropia_web));
				urlLoginComd.append("serviceName=MB_13_01_02_SERVICE");
				urlLoginComd.append("&requestLibcode="+haveLibCode);//소장도서관코드
				urlLoginComd.append("&provideLibcode="+provideLibCode);//사용자가 선택한 수령처 코드
				urlLoginComd.append("&regNo="+regNo);//대출,예약번호
				urlLoginComd.append("&bookKey="+bookKey);//bookKey
				urlLoginComd.append("&loanKey="+loanKey);
				urlLoginComd.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));//사용자 아이디
				urlLoginComd.append("&encryptFromId="+"Y");//아이디 인코딩구분값.
				
				//추가되는 key 값
				urlLoginComd.append("&bookAppendixLoanYn="+appendixLoan);// 도서부록 신청 여부 (Y, N)
				urlLoginComd.append("&switchBookDanbiYn="+isChange);// 단비 변환 여부 (Y, N)
				urlLoginComd.append("&deviceType="+getResources().getString(R.string.device_type));
				
				Log.e("====", urlLoginComd.toString());
				rsltVO = LibropiaData.getSimpleJsonResult(urlLoginComd.toString());
			}
			return rsltVO;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			isApplying = false;
			
			if(result != null && result.isNextwrokSuccess())
			{
				if(result.getResultCode() != null && result.getResultCode().equals("Y") )
				{
					String msg = "신청 되었습니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(LibBookIllActivity.this, "알림", msg, "확인");
					// Hiding the button stops a second request for the same book from this screen;
					// after a failure it stays visible so the user can retry.
					btnApply.setVisibility(View.GONE);//신청버튼 숨김
					//상호대차 신청 후 결과.
					//상호대차 목록이 변경되었으므로 부모페이지를 갱신하라고 알린다.
					isParentsRefresh = true;
					
				}
				else
				{
					String msg = "오류입니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(LibBookIllActivity.this, "알림", msg, "확인");
				}
			}
			else
			{
				LibropiaUtil.showMsgWindow(LibBookIllActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	// 부록신청 라디오그룹 이벤트 리스너
	private RadioGroup.OnCheckedChangeListener onCheckedChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any id other than appendixY counts as "N"; the explicit setChecked calls keep
            // exactly one button checked in step with appendixLoan.
            if (checkedId == R.id.appendixY) {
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
}
