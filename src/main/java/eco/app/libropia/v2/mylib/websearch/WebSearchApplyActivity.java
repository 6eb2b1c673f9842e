/*
 * Lets the user send a wish-book request for one book, passed in as intent extras, to one of their
 * authenticated libraries. onCreate reads the extras and starts DataAsyncTask, which loads the
 * user's libraries; setLibsBtn turns that list into a QuickAction popup on btnSelectLib. Picking a
 * library stores its key as btnApply's tag and starts CheckFirstUseAsyncTask, which shows or hides
 * the first-loan option for that library. Tapping apply runs doApply, which checks its inputs and
 * starts ApplyAsyncTask. The canBtnClick flag and the progress layout are shared by all three
 * tasks, so library selection and apply are ignored while any request runs.
 */
package eco.app.libropia.v2.mylib.websearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

public class WebSearchApplyActivity extends AppCompatActivity {

	private LinearLayout layoutProgress = null;
	private LinearLayout layoutApply = null;
	private LinearLayout layoutContent = null;
	private QuickAction quickAction = null;
	private ImageView imageCheck = null;
	private ImageView imageCheckFirst = null;
	private Button btnSelectLib = null;
	private Button btnApply = null;
	private TextView textNoData = null;
	private EditText editContent = null;
	private LinearLayout layoutFirstUse = null;	

	/**
	 * Set false in each task's onPreExecute and true again in onPostExecute; btnSelectLib and
	 * doApply return early while it is false.
	 */
	private boolean canBtnClick = true;
	
	/**
	 * Book fields stay null when the intent lacks the matching extra; doApply refuses to send a
	 * request only for a missing or blank isbn.
	 */
	private String isbn = null;
	private String bookTitle = null;
	private String bookAuthor = null;
	private String bookPublisher = null;
	private String bookPubYear = null;
	private String bookPrice = null;
	private String mallType = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(AppResources.layout.mylib_web_search_apply);
		
		layoutApply = (LinearLayout) findViewById(AppResources.id.layoutApply);
		layoutContent = (LinearLayout) findViewById(AppResources.id.layoutContent);
		textNoData = (TextView) findViewById(AppResources.id.textNoData);
		layoutProgress = (LinearLayout) findViewById(AppResources.id.layoutProgress);
		btnSelectLib = (Button) findViewById(AppResources.id.btnSelectLib);
		btnApply = (Button) findViewById(AppResources.id.btnApply);
		imageCheck = (ImageView) findViewById(AppResources.id.imageCheck);
		imageCheckFirst = (ImageView) findViewById(AppResources.id.imageCheckFirst);
		editContent = (EditText) findViewById(AppResources.id.editContent);
		layoutFirstUse = (LinearLayout) findViewById(AppResources.id.layoutFirstUse);

		
		btnApply.setOnClickListener(onClick);
		// The SMS checkbox starts selected, so smsReceiveYn is sent as "Y" unless the user clears
		// it.
		imageCheck.setSelected(true);
		imageCheckFirst.setOnClickListener(onClick);
		imageCheck.setOnClickListener(onClick);
		
		findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
		findViewById(AppResources.id.btnCancel).setOnClickListener(onClick);
		// Taps on the outer container and on btnClose or btnCancel all end the activity.
		findViewById(AppResources.id.layoutParents).setOnClickListener(onClick);
		layoutApply.setOnClickListener(onClick);
		
		if(getIntent().hasExtra("isbn")){
			this.isbn = getIntent().getStringExtra("isbn");
		}
		if(getIntent().hasExtra("bookTitle")){
			this.bookTitle = getIntent().getStringExtra("bookTitle");
		}
		if(getIntent().hasExtra("bookAuthor")){
			this.bookAuthor = getIntent().getStringExtra("bookAuthor");
		}
		if(getIntent().hasExtra("bookPublisher")){
			this.bookPublisher = getIntent().getStringExtra("bookPublisher");
		}
		if(getIntent().hasExtra("bookPubYear")){
			this.bookPubYear = getIntent().getStringExtra("bookPubYear");
		}
		if(getIntent().hasExtra("bookPrice")){
			this.bookPrice = getIntent().getStringExtra("bookPrice");
		}
		if(getIntent().hasExtra("mallType")){
			this.mallType = getIntent().getStringExtra("mallType");
		}
		
		// btnSelectLib gets its listener only after this task returns a library list, so the
		// selector does nothing until then.
		new DataAsyncTask().execute();
		// Reads the library code saved in shared data under last_user_use_lib_code; when it is
		// 121026, the msg_gijang_wish notice opens at once.
		String userLibCode = LibropiaUtil.getSharedData(getBaseContext(), this.getResources().getString(AppResources.string.last_user_use_lib_code));

		// 121026 도서관은 희망도서 신청 안내 메시지를 보여준다.
		if(userLibCode != null && (userLibCode.equals("121026"))  ) {
			LibropiaUtil.showMsgWindow(this, "희망도서 신청 안내", 
				getResources().getString(AppResources.string.msg_gijang_wish), "확인");
		}
	}
	
	
	/**
	 * Loads the user's libraries through MB_08_01_02_SERVICE; the result content is read as a list
	 * of LibBookDetailLibsVO.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			StringBuffer strBuf = new StringBuffer();
			// The user id comes from LibropiaUtil.getUserId with both flags true, paired with
			// encryptFromId=Y in the query.
			strBuf.append(getResources().getString(AppResources.string.url_libropia_web))
				.append("serviceName=MB_08_01_02_SERVICE")
				.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true))
				.append("&encryptFromId=Y")
				.append("&deviceType="+getResources().getString(AppResources.string.device_type));

			LibropiaDataVO libsVo = MyLibData.getMyLibList(strBuf.toString());
			return libsVo;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;

			// Three outcomes: a network failure shows msg_can_not_communication, a result code
			// other than "Y" shows the server message or a default text, and "Y" with content
			// builds the selector.
			if(result != null && result.isNextwrokSuccess()){
				if(result.getResultCode() != null && result.getResultCode().equals("Y")){
					if(result.getContent() != null){
						@SuppressWarnings("unchecked")
						ArrayList<LibBookDetailLibsVO>  libsList = (ArrayList<LibBookDetailLibsVO>)result.getContent();
						
						// An empty list opens a dialog that cannot be cancelled, and its button
						// ends the activity; setLibsBtn then returns early on the empty list, so
						// the selector keeps no popup.
						if(libsList != null && libsList.isEmpty()){
							AlertDialog.Builder builder = new AlertDialog.Builder(WebSearchApplyActivity.this);
							builder.setTitle("안내");
							builder.setMessage("인증된 도서관이 없습니다.\n도서관 인증 후 이용하시기 바랍니다.");
							builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
									WebSearchApplyActivity.this.finish();
								}
							});
							builder.setCancelable(false);
							builder.create();
							builder.show();
						}
						
						
						if(libsList != null){
							btnSelectLib.setOnClickListener(onClick);
							setLibsBtn(libsList);
						}
						
						// Returning here keeps layoutContent visible; only the paths below hide
						// it.
						return;
					} 
					// Result code "Y" with null content hides the form but leaves textNoData
					// unchanged.
					layoutContent.setVisibility(View.INVISIBLE);
				} else{
					String errorMsg = "오류입니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						errorMsg = result.getResultMsg();
					} 
					textNoData.setVisibility(View.VISIBLE);
					layoutContent.setVisibility(View.INVISIBLE);
					textNoData.setText(errorMsg);
				}
			} else{
				textNoData.setVisibility(View.VISIBLE);
				layoutContent.setVisibility(View.INVISIBLE);
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
			}
		}
	}
	
	//첫대출 사용여부 확인된 도서관 정보.
	private class CheckFirstUseAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		/**
		 * Asks MB_08_01_05_SERVICE whether the chosen library supports first-loan use; it is
		 * started from the selector with the library key as its only parameter.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// A missing or null library code makes doInBackground return null, which onPostExecute
			// reports as a communication failure.
			if(params.length < 1){
				return null;
			}
			String libCode = params[0];			//도서관 코드.
			if(libCode == null){
				return null;
			}
			
			StringBuffer strBuf = new StringBuffer();
			strBuf.append(getResources().getString(AppResources.string.url_libropia_web))
				.append("serviceName=MB_08_01_05_SERVICE")
				.append("&libCode="+libCode)
				.append("&deviceType="+getResources().getString(AppResources.string.device_type));

			LibropiaDataVO resultVo = MyLibData.getFirstUseYn(strBuf.toString());
			// The library code travels in the result's option field so onPostExecute can check it
			// for 121026 without a field on the activity.
			resultVo.setOption(libCode);
			return resultVo;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			if(result != null && result.isNextwrokSuccess()){
				if(result.getResultCode() != null && result.getResultCode().equals("Y")){
					if(result.getContent() != null){
						String firstYn = (String)result.getContent();
						// A "Y" answer, in any letter case, shows the first-loan row, selects both
						// checkboxes and removes the SMS checkbox's listener, so SMS stays on
						// while first-loan is chosen; any other value hides the row and clears
						// first-loan.
						if(firstYn != null && firstYn.equalsIgnoreCase("Y")){
							layoutFirstUse.setVisibility(View.VISIBLE);
							imageCheckFirst.setSelected(true);
							imageCheck.setSelected(true);
							imageCheck.setOnClickListener(null);
						} else{
							layoutFirstUse.setVisibility(View.GONE);
							imageCheckFirst.setSelected(false);
							imageCheck.setOnClickListener(onClick);
						}
						
						if((String)result.getOption() != null && ((String)result.getOption()).equals("121026")){
							LibropiaUtil.showMsgWindow(
								WebSearchApplyActivity.this,
								"희망도서 신청 안내", 
								getResources().getString(AppResources.string.msg_gijang_wish),
								"확인");
						}
						
						return;
					} 
					layoutContent.setVisibility(View.INVISIBLE);
				} else{
					String errorMsg = "오류입니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						errorMsg = result.getResultMsg();
					} 
					textNoData.setVisibility(View.VISIBLE);
					layoutContent.setVisibility(View.INVISIBLE);
					textNoData.setText(errorMsg);
				}
			} else{
				textNoData.setVisibility(View.VISIBLE);
				layoutContent.setVisibility(View.INVISIBLE);
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
			}
		}
	}
	
	
	//신청작업.
	private class ApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		/**
		 * Sends the wish-book request; it takes exactly two parameters, the library code and the
		 * request reason, and reads both checkbox states itself.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// A wrong parameter count gives a null result, which onPostExecute shows as the
			// communication-failure message.
			if(params == null || params.length != 2){
				return null;
			}
			String libCode = params[0];			//도서관 코드.
			String requestReason = params[1];	//신청사유.
			// Each checkbox's selected state becomes a "Y"/"N" flag: imageCheck feeds smsReceiveYn
			// and imageCheckFirst feeds firstLoanUseYn.
			String smsReceiveYn = (imageCheck.isSelected() ? "Y":"N");
			String firstLoanUseYn = (imageCheckFirst.isSelected() ? "Y":"N");
			
			StringBuffer strBuf = new StringBuffer();
			// Title, author, publisher and reason pass through getEncodedStr before they go into
			// the query string; the other values are appended as they are.
			strBuf.append(getResources().getString(AppResources.string.url_libropia_web))
				.append("serviceName=MB_08_01_01_SERVICE")
				.append("&libCode="+libCode)
				.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true))
				.append("&encryptFromId=Y")
				.append("&bookIsbn="+isbn)
				.append("&bookTitle="+LibropiaUtil.getEncodedStr(bookTitle))
				.append("&bookAuthor="+LibropiaUtil.getEncodedStr(bookAuthor))
				.append("&bookPublisher="+LibropiaUtil.getEncodedStr(bookPublisher))
				.append("&bookPubYear="+bookPubYear)
				.append("&requestReason="+LibropiaUtil.getEncodedStr(requestReason))
				.append("&bookPrice="+bookPrice)
				.append("&smsReceiveYn="+smsReceiveYn)
				.append("&firstLoanUseYn="+firstLoanUseYn)
				.append("&deviceType="+getResources().getString(AppResources.string.device_type))
				.append("&mallType="+mallType);

			LibropiaDataVO resultVo = LibropiaData.getSimpleJsonResult(strBuf.toString());
			return resultVo;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			if(result != null && result.isNextwrokSuccess()){
				// Success shows the server's message through showMsgWindowFinish; failures use
				// showMsgWindow and leave the form open for another try.
				if(result.getResultCode() != null && result.getResultCode().equals("Y")){
					LibropiaUtil.showMsgWindowFinish(
						WebSearchApplyActivity.this,
						"알림", 
						result.getResultMsg(),
						"확인");
					
					return;
				} else{
					String errorMsg = "오류입니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						errorMsg = result.getResultMsg();
					} 

					LibropiaUtil.showMsgWindow(
						WebSearchApplyActivity.this,
						"알림", 
						errorMsg,
						"확인");
				}
			} else{
				LibropiaUtil.showMsgWindow(
					WebSearchApplyActivity.this,
					"알림", 
					getResources().getString(AppResources.string.msg_can_not_communication),
					"확인");
			}
		}
	}
	
	
	/**
	 * One listener serves every clickable view and branches on the view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int buttonId = v.getId();
			
			if (buttonId == AppResources.id.btnClose) {
				finish();
			
			} else if (buttonId == AppResources.id.btnSelectLib) {
				// Selection is ignored while a task runs, and quickAction stays null until
				// setLibsBtn has built it from a non-empty list.
				if(!canBtnClick){
					return;
				}
				
				if(quickAction != null){
					quickAction.show(v);
				}
				
				
			} else if (buttonId == AppResources.id.layoutParents) {
				finish();
			} else if (buttonId == AppResources.id.imageCheckFirst) {
				// Clearing first-loan gives the SMS checkbox back its listener; selecting
				// first-loan forces SMS on and locks it, the same rule CheckFirstUseAsyncTask
				// applies.
				if(imageCheckFirst.isSelected()){
					imageCheckFirst.setSelected(false);
					imageCheck.setOnClickListener(onClick);
					
					
				} else{
					imageCheckFirst.setSelected(true);
					imageCheck.setSelected(true);
					imageCheck.setOnClickListener(null);
				}
			} else if (buttonId == AppResources.id.imageCheck) {
				if(imageCheck.isSelected()){
					imageCheck.setSelected(false);
				} else{
					imageCheck.setSelected(true);
				}
			} else if (buttonId == AppResources.id.btnApply) {
				doApply(v);
			} else if (buttonId == AppResources.id.btnCancel) {
				finish();
			}
		}
	};
	
	
	//신청하기.
	private void doApply(View v){
		// v is btnApply, whose tag holds the library key chosen in the popup. The checks run in
		// order (isbn, library tag, blank key, reason), and the first failure shows its message
		// and stops.
		if(!canBtnClick){
			return;
		}
		
		if(isbn == null || isbn.trim().length() == 0){
			LibropiaUtil.showMsgWindow(
				WebSearchApplyActivity.this,
				"알림", 
				"ISBN을 찾을 수 없습니다.",
				"확인");
			return;
		}
		
		if(v.getTag() == null){
			LibropiaUtil.showMsgWindow(
				WebSearchApplyActivity.this,
				"알림", 
				"대상 도서관을 선택하세요.",
				"확인");
			return;
		}
		String libCode = (String)v.getTag();
		
		if(libCode == null || libCode.trim().length() == 0){
			LibropiaUtil.showMsgWindow(
				WebSearchApplyActivity.this,
				"알림", 
				"도서관 부호를 찾을 수 없습니다.",
				"확인");
			return;
		}

		// The reason is trimmed first, so input made only of spaces counts as empty.
		String requestReason = editContent.getText().toString().trim();
		if(requestReason == null || requestReason.length() == 0){
			LibropiaUtil.showMsgWindow(
				WebSearchApplyActivity.this,
				"알림", 
				"신청 의견을 입력하세요.",
				"확인");
			return;
		}
		
		ApplyAsyncTask asyncTask = new ApplyAsyncTask();
		String[] param = {
			libCode,
			requestReason
		};
		asyncTask.execute(param);
	}
	
	
	/**
	 * Builds the popup with the prompt text as item 0 and one item per library after it, so popup
	 * position p maps to libs.get(p - 1).
	 */
	private void setLibsBtn(final ArrayList<LibBookDetailLibsVO> libs){
		if(libs == null || libs.size() == 0){
			return;
		}

		// A new QuickAction replaces any earlier one each time the list loads.
		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);
		
		if(quickAction != null){
			ActionItem item = new ActionItem();
			item.setTitle("대상 도서관을 선택하세요.");
			quickAction.addActionItem(item);
			
			for(int i = 0; i < libs.size(); i++){
				item = new ActionItem();
				item.setTitle(libs.get(i).getLibName());
				quickAction.addActionItem(item);
			}
		}

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int position) {
		        // Position 0 is the prompt: it resets the button text and clears btnApply's tag,
		        // so doApply asks for a library again.
		        if(position == 0){
		        	quickAction.dismiss();
		        	// The same prompt text is set at the end of setLibsBtn, so the button shows it
		        	// before the user makes any choice.
		        	btnSelectLib.setText("대상 도서관을 선택하세요.");
		        	btnApply.setTag(null);
		        } else{
		        	// For example, with two libraries, positions 1 and 2 map to indexes 0 and 1,
		        	// and this guard drops any position above 2.
		        	if(libs.size() > position-1){
		        		btnSelectLib.setText(libs.get(position-1).getLibName());
		        		quickAction.dismiss();
						btnApply.setTag(libs.get(position-1).getLibKey());
						
						//도서관 개별 안내메시지가 있는 경우 출력.
						if(libs.get(position-1).getNoticeDisplayYN().equalsIgnoreCase("Y")){
							// Shows the library's own wish-book notice when its noticeDisplayYN is
							// "Y", in any letter case.
							LibropiaUtil.showMsgWindow(
								WebSearchApplyActivity.this,
								"알림", 
								libs.get(position-1).getWishBookNotice(),
								"확인");
						}
						
						//첫대출 사용여부 확인된 도서관 정보.
						CheckFirstUseAsyncTask firstTask = new CheckFirstUseAsyncTask();
						// Each selection starts a new first-loan check for the chosen library key;
						// the result resets the first-loan and SMS checkboxes for that library.
						String[] firstParams = {
							libs.get(position-1).getLibKey()
						};
						firstTask.execute(firstParams);
		        	}
		        }
		    }
		});

		
		//초기 선언
		btnSelectLib.setText("대상 도서관을 선택하세요.");
	}
}
