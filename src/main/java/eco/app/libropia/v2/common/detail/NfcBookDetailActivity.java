/*
 * Shows details of a library book found through NFC, and lets the user request a loan for it.
 * onCreate reads the library code, user number, registration number and NFC type from the
 * launching intent, then starts BookDetailAsyncTask. When that task succeeds it stores the parsed
 * result in bookDetail and calls setContent to fill the views. Click handlers share the
 * canBtnClick flag, which each background task clears in onPreExecute and restores in
 * onPostExecute, and most handlers also need bookDetail to be loaded. While the activity is
 * resumed, NFC foreground dispatch sends NDEF and NfcV tags back to this same activity.
 */
package eco.app.libropia.v2.common.detail;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.nfc.NfcActivity;

public class NfcBookDetailActivity extends AppCompatActivity{
	/**
	 * Device NFC adapter, obtained once in onCreate; it is used to turn foreground dispatch on in
	 * onResume and off in onPause.
	 */
	private NfcAdapter mAdapter=null;
	/**
	 * Stays null until BookDetailAsyncTask gets a successful result with content; click handlers,
	 * setContent and BookApplyAsyncTask all read from it.
	 */
	private LibBookDetailVO bookDetail=null;
	private LinearLayout layoutBookInfo=null, layoutProgress=null;
	private TextView textNoData=null, textFavoriteCount=null;
	/**
	 * Picks what happens after a successful loan: "3m" (any case) sets GlobalVariable.mode to 1,
	 * any other non-blank value sets it to 3, and a blank or missing value only shows a warning.
	 */
	private String nfcType=null;
	/**
	 * False while a background task is running, so clicks are ignored during a request; the task
	 * started from onCreate clears it right away in onPreExecute.
	 */
	private boolean canBtnClick=true;
	/**
	 * Copied from intent extras and left null when an extra is absent; the detail lookup needs all
	 * three to be non-blank, and the loan request needs libCode and libUserNo.
	 */
	private String libCode=null, libUserNo=null, regNo=null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.common_nfc_book_detail);
		mAdapter=NfcAdapter.getDefaultAdapter(this);
		layoutProgress=(LinearLayout) findViewById(AppResources.id.layoutProgress);
		textNoData=(TextView) findViewById(AppResources.id.textNoData);
		layoutBookInfo=(LinearLayout) findViewById(AppResources.id.layoutBookInfo);
		textFavoriteCount=(TextView) findViewById(AppResources.id.textFavoriteCount);
		// The favorite count label also acts as a button that adds the book to favorites.
		textFavoriteCount.setOnClickListener(onClick);
		findViewById(AppResources.id.btnAddShelf).setOnClickListener(onClick);
		findViewById(AppResources.id.btnComment).setOnClickListener(onClick);
		findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
		findViewById(AppResources.id.btnReviewCount).setOnClickListener(onClick);
		findViewById(AppResources.id.btnKakao).setOnClickListener(onClick);
		findViewById(AppResources.id.btnFaceBook).setOnClickListener(onClick);
		findViewById(AppResources.id.btnAladin).setOnClickListener(onClick);
		findViewById(AppResources.id.btnKakaoTalk).setOnClickListener(onClick);
		
		((TextView) findViewById(AppResources.id.textTitle)).setText("NFC 대출");
		// Each extra is read only when present, so a missing key leaves its field null, which the
		// later blank checks catch.
		if(getIntent().hasExtra("nfcType")){
			nfcType=getIntent().getStringExtra("nfcType");
		}
		if(getIntent().hasExtra("libCode")){
			libCode=getIntent().getStringExtra("libCode");
		}
		if(getIntent().hasExtra("userNo")){
			libUserNo=getIntent().getStringExtra("userNo");
		}
		if(getIntent().hasExtra("regNo")){
			regNo=getIntent().getStringExtra("regNo");
		}
		// The fetch starts as soon as the views are bound; its onPreExecute shows the progress
		// layout and blocks clicks until onPostExecute runs.
		new BookDetailAsyncTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch may only stay active while the activity is in the foreground, so it
		// is turned off here and turned back on by registerNfcReciver in onResume.
		unregisterNfcReciver();
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerNfcReciver();
	}
	/**
	 * One listener serves every button; most branches first check canBtnClick so that taps made
	 * while a task is running do nothing.
	 */
	private View.OnClickListener onClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id=v.getId();
			if(id==AppResources.id.btnClose){
				finish();
			}else if(id==AppResources.id.btnComment){
				if(!canBtnClick){
					return;
				}
				if(bookDetail==null){
					return;
				}
				// Opens the comment screen with the book's thumbnail, title, author and ISBN; the
				// literal "0" and the two nulls are passed on unchanged.
				BookDetailEvent.goToComment(NfcBookDetailActivity.this, "0", bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getBookIsbn(),null,null);
			}else if(id==AppResources.id.btnAddShelf){
				if(!canBtnClick){
					return;
				}
				if(bookDetail==null){
					return;
				}
				// A null or whitespace-only ISBN shows an alert and stops before navigating; the
				// review and favorite branches make the same check.
				if(bookDetail.getBookIsbn()==null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.","확인");
					return;
				}
				BookDetailEvent.goToBookAddShelf(NfcBookDetailActivity.this, "0",null,bookDetail.getBookIsbn(),null,null,bookDetail.getSaveInfo());

			}else if(id==AppResources.id.btnReviewCount){
				if(!canBtnClick){
					return;
				}
				if(bookDetail==null){
					return;
				}
				if(bookDetail.getBookIsbn()==null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.","확인");
					return;
				}
				BookDetailEvent.goToReviewList(NfcBookDetailActivity.this, "0", bookDetail.getBookIsbn(),null,null);
			}else if(id==AppResources.id.textFavoriteCount){
				if(!canBtnClick){
					return;
				}
				if(bookDetail==null){
					return;
				}
				if(bookDetail.getBookIsbn()==null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.","확인");
					return;
				}
				// The progress layout and count label are handed to AddFavoriteAsyncTask so that
				// it can drive them itself.
				new AddFavoriteAsyncTask(NfcBookDetailActivity.this, layoutProgress,textFavoriteCount).execute(new String[]{bookDetail.getBookIsbn()});
			}else if(id==AppResources.id.btnLoan){
				if(!canBtnClick){
					return;
				}
				// Checks run in a fixed order (library code, user number, book detail, user key,
				// book key), and the first failure shows its own alert and returns. For example,
				// with libCode "  " the library-code alert appears even if bookDetail is also
				// null.
				if(libCode==null || libCode.trim().isEmpty()){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "도서관 부호를 찾을 수 없습니다.","확인");
					return;
				}
				if(libUserNo==null || libUserNo.trim().isEmpty()){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "대출자 번호를 찾을 수 없습니다.","확인");
					return;
				}
				if(bookDetail==null ){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "책 정보를 찾을 수 없습니다.","확인");
					return;
				}
				if(bookDetail.getUserKey()==null || bookDetail.getUserKey().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "이용자 키를 찾을 수 없습니다.","확인");
					return;
				}
				if(bookDetail.getBookKey()==null || bookDetail.getBookKey().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "책 키를 찾을 수 없습니다.","확인");
					return;
				}
				// Every value BookApplyAsyncTask puts into its query has been checked as non-blank
				// just above.
				new BookApplyAsyncTask().execute();
			}else if(id==AppResources.id.btnKakao){
				if(!canBtnClick){
					return;
				}
				// Both sharing branches pass the thumbnail, title, author, publisher and ISBN from
				// bookDetail.
				BookDetailEvent.goToKakaoStrory(NfcBookDetailActivity.this, bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getPublisher(), bookDetail.getBookIsbn());
			}else if(id==AppResources.id.btnKakaoTalk){
				if(!canBtnClick){
					return;
				}
				BookDetailEvent.goToKakaoTalk(NfcBookDetailActivity.this, bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getPublisher(), bookDetail.getBookIsbn());
			}else if(id==AppResources.id.btnFaceBook){
				if(!canBtnClick){
					return;
				}
			}else if(id==AppResources.id.btnAladin){
				if(!canBtnClick){
					return;
				}
				if(bookDetail==null){
					return;
				}
				// A null or blank store URL shows an alert instead of opening the store page.
				if(bookDetail.getAladinUrl()==null || bookDetail.getAladinUrl().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "온라인 서점 URL을 찾을 수 없습니다.","확인");
					return;
				}
				BookDetailEvent.goToAladin(NfcBookDetailActivity.this, bookDetail.getAladinUrl());
			}
		}
	};
	/**
	 * Copies bookDetail into the views; it is called only from BookDetailAsyncTask after
	 * bookDetail has been set non-null. Most text fields fall back to an empty string when their
	 * value is null or blank.
	 */
	private void setContent(){
		// A missing thumbnail URL shows the bundled placeholder image instead of starting a load.
		if(bookDetail.getThumbnailUrl()==null || bookDetail.getThumbnailUrl().trim().length()==0){
			((ImageView) findViewById(AppResources.id.imageBook)).setImageResource(AppResources.drawable.ebook_book_noimages);
		}else{
			ImageLoader.loadImage(bookDetail.getThumbnailUrl(), (ImageView) findViewById(AppResources.id.imageBook));
		}
		if(bookDetail.getTitle()==null || bookDetail.getTitle().trim().length()==0){
			((TextView) findViewById(AppResources.id.textBookTitle)).setText("");
		}else{
			((TextView) findViewById(AppResources.id.textBookTitle)).setText(bookDetail.getTitle());
		}

		if(bookDetail.getBookAuthor()==null || bookDetail.getBookAuthor().trim().length()==0){
			((TextView) findViewById(AppResources.id.textBookAuthor)).setText("");
		}else{
			((TextView) findViewById(AppResources.id.textBookAuthor)).setText(bookDetail.getBookAuthor());
		}
		// The publisher gets a " | " prefix, so a blank publisher leaves the view empty with no
		// separator.
		if(bookDetail.getPublisher()==null || bookDetail.getPublisher().trim().length()==0){
			((TextView) findViewById(AppResources.id.textPublisher)).setText("");
		}else{
			((TextView) findViewById(AppResources.id.textPublisher)).setText(" | "+bookDetail.getPublisher());
		}
		((RatingBar) findViewById(AppResources.id.bookStarPoint)).setRating(bookDetail.getStarPoint());
		// Counts are shown inside parentheses after the label; for example, a review count of "12"
		// shows (12), and a null or blank count shows (0).
		if(bookDetail.getReviewCount()==null || bookDetail.getReviewCount().trim().length()==0){
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰(0)");
		}else{
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰("+bookDetail.getReviewCount()+")");
		}
		if(bookDetail.getReviewCount()==null || bookDetail.getReviewCount().trim().length()==0){
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰(0)");
		}else{
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰("+bookDetail.getReviewCount()+")");
		}
		if(bookDetail.getCommentCount()==null || bookDetail.getCommentCount().trim().length()==0){
			((Button)findViewById(AppResources.id.btnComment)).setText("댓글(0)");
		}else{
			((Button)findViewById(AppResources.id.btnComment)).setText("댓글("+bookDetail.getCommentCount()+")");
		}
		// The favorite count is wrapped in the same way, and a null or blank value shows 0.
		if(bookDetail.getFavoriteCount()==null || bookDetail.getFavoriteCount().trim().length()==0){
			textFavoriteCount.setText("좋아요 : 0 명");
		}else{
			textFavoriteCount.setText("좋아요 : "+bookDetail.getFavoriteCount()+" 명");;
		}
		if(bookDetail.getRegNo()==null || bookDetail.getRegNo().trim().length()==0){
			((TextView) findViewById(AppResources.id.textRegistNo)).setText("");
		}else{
			((TextView) findViewById(AppResources.id.textRegistNo)).setText(bookDetail.getRegNo());
		}

		if(bookDetail.getBookIsbn()==null || bookDetail.getBookIsbn().trim().length()==0){
			((TextView) findViewById(AppResources.id.textIsbnNo)).setText("");
		}else{
			((TextView) findViewById(AppResources.id.textIsbnNo)).setText(bookDetail.getBookIsbn());
		}

		if(bookDetail.getWorkingStatus()==null || bookDetail.getWorkingStatus().trim().length()==0){
			((TextView) findViewById(AppResources.id.textBookStatus)).setText("");
		}else{
			((TextView) findViewById(AppResources.id.textBookStatus)).setText(bookDetail.getWorkingStatus());
		}
		if(bookDetail.getCallNo()==null || bookDetail.getCallNo().trim().length()==0){
			((TextView) findViewById(AppResources.id.textCallNo)).setText("");
		}else{
			if(bookDetail.getCallNo().length()>=16){
				String temp1=bookDetail.getCallNo().substring(15, bookDetail.getCallNo().length());
				((TextView) findViewById(AppResources.id.textCallNo)).setText(bookDetail.getCallNo().substring(0,15)+"<br>"+bookDetail.getCallNo().substring(15, bookDetail.getCallNo().length()));
			}
			((TextView) findViewById(AppResources.id.textCallNo)).setText(bookDetail.getCallNo());
		}
		if(bookDetail.getBookLocation()==null || bookDetail.getBookLocation().trim().length()==0){
			((TextView) findViewById(AppResources.id.textLocation)).setText("");
		}else{
			((TextView) findViewById(AppResources.id.textLocation)).setText(bookDetail.getBookLocation());
		}
		// Only a libLoanUserYn of "y" or "Y" (after trimming) shows the loan button and attaches
		// its listener. Any other value hides the button and detaches the listener.
		if(bookDetail.getLibLoanUserYn()!=null && bookDetail.getLibLoanUserYn().trim().equalsIgnoreCase("y")){
			findViewById(AppResources.id.btnLoan).setVisibility(View.VISIBLE);
			findViewById(AppResources.id.btnLoan).setOnClickListener(onClick);
		}else{
			findViewById(AppResources.id.btnLoan).setVisibility(View.GONE);
			findViewById(AppResources.id.btnLoan).setOnClickListener(null);
			// The message explaining why the loan is not possible is made visible only when it is
			// non-blank.
			if(bookDetail.getMsgCanNotLoan()==null || bookDetail.getMsgCanNotLoan().trim().length()==0){
				findViewById(AppResources.id.textMsg).setVisibility(View.GONE);
				((TextView) findViewById(AppResources.id.textMsg)).setText(bookDetail.getMsgCanNotLoan());
			}else{
				findViewById(AppResources.id.textMsg).setVisibility(View.VISIBLE);
				((TextView) findViewById(AppResources.id.textMsg)).setText(bookDetail.getMsgCanNotLoan());
			}
		}
	}
	/**
	 * Loads the book detail for the current library, user and registration number; its execute()
	 * arguments are ignored.
	 */
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// Returns null without any network call if any of the three keys is blank, and
			// onPostExecute then shows the communication-error message.
			if(libCode==null || libCode.trim().length()==0 || libUserNo==null || libUserNo.trim().length()==0||regNo==null || regNo.trim().length()==0){
				return null;
			}		
			// The request URL is the base URL string resource followed by the service name and the
			// three values, concatenated as they are.
			StringBuffer sb=new StringBuffer();
			sb.append(getResources().getString(AppResources.string.url_libropia_web));
			sb.append("serviceName=").append("MB_20_03_01_SERVICE");
			sb.append("&libCode="+libCode);
			sb.append("&libUserNo="+libUserNo);
			sb.append("&regNo="+regNo);
			LibropiaDataVO resultData = LibData.getNfcBookDetail(sb.toString());
			return resultData;
		}
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// The progress layout is hidden and clicks are re-enabled before the result is
			// checked, so every outcome unblocks the buttons.
			layoutProgress.setVisibility(View.GONE);
			canBtnClick=true;
			// A null result or a failed network flag shows the communication-error text in place
			// of the book info.
			if(result==null || !result.isNextwrokSuccess()){
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
				return;
			}else{
				// Success needs a result code of exactly "Y", which is case-sensitive unlike the
				// loan flag. Otherwise the server's message is shown, or a default error text when
				// that message is empty.
				if(result.getResultCode()==null || !result.getResultCode().equals("Y")){
					String errorMsg="오류입니다.";
					if(result.getResultMsg()!=null && result.getResultMsg().length()!=0){
						errorMsg=result.getResultMsg();
					}
					textNoData.setVisibility(View.VISIBLE);
					layoutBookInfo.setVisibility(View.GONE);
					textNoData.setText(errorMsg);
					return;
				}else{
					// The content is cast to LibBookDetailVO; when there is no content, the book
					// info is simply hidden.
					if(result.getContent()!=null){
						bookDetail=(LibBookDetailVO) result.getContent();
						if(bookDetail!=null){
							setContent();
							return;
						}		
					}
					layoutBookInfo.setVisibility(View.GONE);
					return;
				}
			}

		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick=false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The PendingIntent targets this same activity class with SINGLE_TOP, so a scanned tag is
	 * delivered to the running instance and does not stack a new one. FLAG_MUTABLE lets the NFC
	 * system add the tag extras to the intent.
	 */
	private void registerNfcReciver(){
		Intent nfcIntent = new Intent(this, getClass());
		nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, PendingIntent.FLAG_MUTABLE);
		IntentFilter[] filters = new IntentFilter[1];
		// The filter accepts NDEF tags of any MIME type; the catch only turns the checked
		// exception into an unchecked one.
		filters[0] = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			filters[0].addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		// Besides NDEF, only tags that expose the NfcV technology are dispatched here.
		String[][] techList = new String[][] { new String[] { NfcV.class.getName() } };
		mAdapter.enableForegroundDispatch(this, pendingIntent, filters, techList);
	}
	private void unregisterNfcReciver(){
		mAdapter.disableForegroundDispatch(this);
	}
	/**
	 * Sends the loan request for the loaded book; it is started only from the loan button after
	 * its checks pass.
	 */
	private class BookApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			// The query adds the user key and book key from bookDetail and the device type string
			// resource to the library code and user number.
			StringBuffer sb=new StringBuffer();
			sb.append(getResources().getString(AppResources.string.url_libropia_web));
			sb.append("serviceName=").append("MB_20_04_01_SERVICE");
			sb.append("&libCode="+libCode);
			sb.append("&libUserNo="+libUserNo);
			sb.append("&userKey="+bookDetail.getUserKey());
			sb.append("&bookKey="+bookDetail.getBookKey());
			sb.append("&deviceType="+getResources().getString(AppResources.string.device_type));

			LibropiaDataVO resultData = LibropiaData.getSimpleJsonResult(sb.toString());

			return resultData;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// As with the detail task, the buttons are unblocked before the outcome is examined.
			layoutProgress.setVisibility(View.GONE);
			canBtnClick=true;
			if(result==null || !result.isNextwrokSuccess()){
				LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication),"확인");
			}else{
				// Only a result code of exactly "Y" counts as success and moves on to loanResult;
				// anything else shows the server message or a default error in a dialog.
				if(result.getResultCode()==null || !result.getResultCode().equals("Y")){
					String errorMsg="오류입니다.";
					if(result.getResultMsg()!=null && result.getResultMsg().length()!=0){
						errorMsg=result.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", errorMsg,"확인");
				}else{
					loanResult();
				}
			}		
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick=false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Tells the user to tag the book once more to release its security; the dialog's button then
	 * decides the next step.
	 */
	private void loanResult(){
		showMsgSuccessWindow("대출처리중","태그를 한번 더 인식하여 보안 해제를 하시면 대출이 완료 됩니다.","확인");
	}
	/**
	 * Shows a one-button dialog; a BadTokenException, which is raised when the activity's window
	 * can no longer host a dialog, is logged and not rethrown.
	 */
	private void showMsgSuccessWindow(String title, String msg, String btnName){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// With no nfcType, the user is only told that the loan went through but
					// security was not released. Otherwise the mode is set, NfcActivity is started
					// with isResult true, and this activity finishes.
					if(nfcType==null || nfcType.trim().length()==0){
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "대출 되었으나 보안 해제 되지 않았습니다.\n도서관 직원에게 문의 바랍니다.","확인");
					}else{
						if(nfcType.equalsIgnoreCase("3m")){
							GlobalVariable.mode=1;
						}else{
							GlobalVariable.mode=3;
						}
						Intent intent=new Intent(NfcBookDetailActivity.this,NfcActivity.class);
						intent.putExtra("isResult", true);
						startActivity(intent);
						finish();
					}
				}
			});
			builder.create();
			// show() builds the dialog from the builder and displays it.
			builder.show();
		}catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}
}
