/*
 * Shows the details of one book loaded from a detail URL passed in the launching intent, and
 * routes taps to comment, review, shelf, favourite, wish-application, sharing and online-store
 * actions. onCreate wires the views and listeners, then starts BookDetailAsyncTask, which fetches
 * the book on a worker thread and, on success, stores it in bookDetail and calls setContent to
 * fill the screen. canBtnClick and bookDetail are the state shared between the task and the click
 * listener: handlers that need the book return early while the load runs or after it fails. A
 * successful result for request code 1001 sends a refresh broadcast.
 */
package eco.app.libropia.v2.common.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.websearch.WebSearchApplyActivity;
import kr.co.obrinex.common.image.ImageLoader;

public class WebSearchDetailActivity extends AppCompatActivity{

	/**
	 * Set only when a load succeeds and stays null on every failure path, so each click branch
	 * that reads it checks for null first.
	 */
	private LibBookDetailVO	bookDetail = null;
	
	/**
	 * Holds the book fields; hidden whenever the load fails or returns no content.
	 */
	private LinearLayout 	layoutBookInfo = null; 
	/**
	 * Shown while the detail load runs and also handed to AddFavoriteAsyncTask.
	 */
	private LinearLayout	layoutProgress = null; 
	/**
	 * Shown with an error message only on communication or result-code failures.
	 */
	private TextView		textNoData	 = null;
	
	/**
	 * Also passed to AddFavoriteAsyncTask along with layoutProgress.
	 */
	private TextView		textFavoriteCount	 = null;
	
	/**
	 * Stays null if the intent has no "detailUrl" extra, and is still passed to the task, which
	 * hands it to LibData.getBookDetail.
	 */
	private String detailUrl = null;
	/**
	 * Cleared in onPreExecute and set again in onPostExecute, so taps during loading are ignored.
	 * It starts true, but bookDetail is null until a load succeeds, so guarded handlers still do
	 * nothing before then.
	 */
	private boolean canBtnClick = true;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1001 with RESULT_OK sends the refresh broadcast; any other result does
		// nothing beyond the superclass call.
		if (requestCode == 1001) {
		    if(resultCode == Activity.RESULT_OK) {
				try{
		            Intent broadcastIntent = new Intent("co.kr.eco.app.libropia.refresh");
		            sendBroadcast(broadcastIntent);
		        }catch(NullPointerException e){
					LibropiaLog.show(e.getMessage());
		        }
		    }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylib_web_search_detail);

		// setDecorFitsSystemWindows exists only from API 30, so older versions rely on the legacy
		// layout flags set next.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			this.getWindow().setDecorFitsSystemWindows(false);
		}
		// Draw behind the status bar with dark status bar icons
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.WHITE);
        // Because content is drawn under the system bars, the root layout is padded by the
        // system-bar insets so nothing sits under the status or navigation bar; returning the
        // insets unconsumed lets child views receive them too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply the insets paddings to the view.
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

            return windowInsets;
        });

		if (getIntent().hasExtra("detailUrl")) {
			detailUrl = getIntent().getStringExtra("detailUrl");
		}
		
		// Used only to decide whether the add-to-shelf button is usable.
		String serviceType = null;
		if (getIntent().hasExtra("serviceType")) {
			serviceType = getIntent().getStringExtra("serviceType");
		}
		
		layoutProgress= (LinearLayout)findViewById(R.id.layoutProgress);
		textNoData= (TextView)findViewById(R.id.textNoData);
		layoutBookInfo = (LinearLayout)findViewById(R.id.layoutBookInfo);
		textFavoriteCount = (TextView)findViewById(R.id.textFavoriteCount);
		
		// A null, empty or whitespace-only serviceType keeps the shelf button clickable; any other
		// value hides it. For example "  " trims to length 0, so the button stays.
		if(serviceType == null || serviceType.trim().length() == 0){
			findViewById(R.id.btnAddShelf).setOnClickListener(onClick);
		}else{
			findViewById(R.id.btnAddShelf).setVisibility(View.GONE);
		}

		textFavoriteCount.setOnClickListener(onClick);
		findViewById(R.id.btnComment).setOnClickListener(onClick);
		findViewById(R.id.btnApplyWish).setOnClickListener(onClick);
		
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnReviewCount).setOnClickListener(onClick);
		findViewById(R.id.btnKakao).setOnClickListener(onClick);
		findViewById(R.id.btnFaceBook).setOnClickListener(onClick);
		findViewById(R.id.btnAladin).setOnClickListener(onClick);
		findViewById(R.id.btnKakaoTalk).setOnClickListener(onClick);

		((TextView)findViewById(R.id.textTitle)).setText("상세보기");
		
		// Started after every listener is attached; taps that arrive before the result are blocked
		// by canBtnClick or the null bookDetail.
		new BookDetailAsyncTask().execute(detailUrl);
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread and may touch views, while
	 * doInBackground performs the fetch on a worker thread.
	 */
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;	
			layoutProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// With no argument there is nothing to fetch; the null result sends onPostExecute to
			// the communication-error branch.
			if(params.length == 0 ) return null;
			return LibData.getBookDetail(params[0]);
		}
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// Progress is hidden and taps re-enabled before the result is checked, so every
			// failure path below still leaves the screen interactive.
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			// Checks run in order: transport failure, then server result code, then missing
			// content; each one adjusts the views and returns before setContent.
			if(result == null || result.isNextwrokSuccess() == false ){
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
				return;
			}
			
			// Any result code other than exactly "Y", including null, counts as failure; the
			// server message is shown, or fixed fallback text when that message is null or empty.
			if(result.getResultCode()== null || result.getResultCode().equals("Y") == false ){
				String msg = (result.getResultMsg() == null || result.getResultMsg().length() == 0)?"오류입니다.":result.getResultMsg() ;
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(msg);
				return;
			}
			
			// Missing content only hides the book area and leaves textNoData hidden.
			if(result.getContent() == null ){
				layoutBookInfo.setVisibility(View.GONE);
				return;
			}
			
			// The cast requires the content to be a LibBookDetailVO; any other type throws
			// ClassCastException here.
			bookDetail = (LibBookDetailVO) result.getContent();
			
			if(bookDetail == null ){
				layoutBookInfo.setVisibility(View.GONE);
				return;
			}
			setContent();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	

	/**
	 * Called only after bookDetail is set non-null. Each text field treats a null or
	 * whitespace-only value as empty and clears the view instead of showing it, while the count
	 * labels fall back to 0.
	 */
	private void	setContent(){

		// A missing thumbnail URL shows the bundled placeholder; otherwise ImageLoader loads the
		// URL into the same ImageView.
		if(bookDetail.getThumbnailUrl() == null || bookDetail.getThumbnailUrl().trim().length() == 0 ){
			((ImageView)findViewById(R.id.imageBook)).setImageResource(R.drawable.ebook_book_noimages);
		}else{
			ImageLoader.loadImage(bookDetail.getThumbnailUrl(),(ImageView)findViewById(R.id.imageBook));
		}
		if(bookDetail.getTitle() == null || bookDetail.getTitle().trim().length() == 0 ){
			((TextView)findViewById(R.id.textBookTitle)).setText("");
		}else{
			((TextView)findViewById(R.id.textBookTitle)).setText(bookDetail.getTitle());
		}
		
		if(bookDetail.getBookAuthor()== null || bookDetail.getBookAuthor().trim().length() == 0 ){
			((TextView)findViewById(R.id.textBookAuthor)).setText("");
		}else{
			((TextView)findViewById(R.id.textBookAuthor)).setText(bookDetail.getBookAuthor());
		}
		
		// The header line prefixes the publisher with " | " so it reads after the author, e.g.
		// "ABC" becomes " | ABC"; the publisher field further down shows it without the prefix.
		if(bookDetail.getPublisher()== null || bookDetail.getPublisher().trim().length() == 0 ){
			((TextView)findViewById(R.id.textPublisher)).setText("");
		}else{
			((TextView)findViewById(R.id.textPublisher)).setText(" | "+bookDetail.getPublisher());
		}
		((RatingBar)findViewById(R.id.bookStarPoint)).setRating(bookDetail.getStarPoint());
		
		// The server string is inserted between the parentheses as is, so "12" gives a count of 12
		// and null or blank gives 0.
		if(bookDetail.getReviewCount()== null || bookDetail.getReviewCount().trim().length() == 0 ){
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}else{
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰("+bookDetail.getReviewCount()+")");
		}
		
		if(bookDetail.getReviewCount()== null || bookDetail.getReviewCount().trim().length() == 0 ){
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}else{
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰("+bookDetail.getReviewCount()+")");
		}
		
		if(bookDetail.getCommentCount()== null || bookDetail.getCommentCount().trim().length() == 0 ){
			((Button)findViewById(R.id.btnComment)).setText("댓글(0)");
		}else{
			((Button)findViewById(R.id.btnComment)).setText("댓글("+bookDetail.getCommentCount()+")");
		}
		
		if(bookDetail.getFavoriteCount()== null || bookDetail.getFavoriteCount().trim().length() == 0 ){
			((TextView)findViewById(R.id.textFavoriteCount)).setText("좋아요 : 0 명");
		}else{
			((TextView)findViewById(R.id.textFavoriteCount)).setText("좋아요 : "+bookDetail.getFavoriteCount()+" 명"); 
		}
		
		if(bookDetail.getBookIsbn()== null || bookDetail.getBookIsbn().trim().length() == 0 ){
			((TextView)findViewById(R.id.textIsbnNo)).setText("");
		}else{
			((TextView)findViewById(R.id.textIsbnNo)).setText(bookDetail.getBookIsbn());
		}
		
		if(bookDetail.getPublisher()== null || bookDetail.getPublisher().trim().length() == 0 ){
			((TextView)findViewById(R.id.textBookPublisher)).setText("");
		}else{
			((TextView)findViewById(R.id.textBookPublisher)).setText(bookDetail.getPublisher());
		}
		
		if(bookDetail.getPublisherYear()== null || bookDetail.getPublisherYear().trim().length() == 0 ){
			((TextView)findViewById(R.id.textPublishDate)).setText("");
		}else{
			((TextView)findViewById(R.id.textPublishDate)).setText(bookDetail.getPublisherYear());
		}
		
		if(bookDetail.getBookPrice()== null || bookDetail.getBookPrice().trim().length() == 0 ){
			((TextView)findViewById(R.id.textPrice)).setText("");
		}else{
			((TextView)findViewById(R.id.textPrice)).setText(bookDetail.getBookPrice());
		}
		
		if(bookDetail.getBookAuthor()== null || bookDetail.getBookAuthor().trim().length() == 0 ){
			((TextView)findViewById(R.id.textAuthor)).setText("");
		}else{
			((TextView)findViewById(R.id.textAuthor)).setText(bookDetail.getBookAuthor());
		}

	}
	

	/**
	 * One listener serves every wired view, dispatched by view id. Every branch except close
	 * returns while canBtnClick is false, and those that read bookDetail also return while it is
	 * null.
	 */
	private OnClickListener onClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnClose) {
				finish();
				
			} else if (id == R.id.btnComment) {
				if (canBtnClick == false || bookDetail == null ) return ;
				// Unlike the shelf, review, favourite and wish branches, this one has no ISBN
				// check, so an empty ISBN is passed through.
				BookDetailEvent.goToComment(WebSearchDetailActivity.this
						, "0"
						, bookDetail.getThumbnailUrl()
						, bookDetail.getTitle()
						, bookDetail.getBookAuthor()
						, bookDetail.getBookIsbn(),null,null);
				
			} else if (id == R.id.btnAddShelf) {
				if (canBtnClick == false || bookDetail == null ) return ;
				// A null or whitespace-only ISBN shows a message dialog instead of navigating; the
				// review, favourite and wish branches repeat the same check.
				if(bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
				}else{
					// Passes the ISBN together with the save info from the loaded detail.
					BookDetailEvent.goToBookAddShelf(WebSearchDetailActivity.this , "0" , null, bookDetail.getBookIsbn(), null, null,bookDetail.getSaveInfo());
				}
			} else if (id == R.id.btnReviewCount) {
				if (canBtnClick == false || bookDetail == null ) return ;
				if(bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
				}else{
					BookDetailEvent.goToReviewList(WebSearchDetailActivity.this , "0" , bookDetail.getBookIsbn(), null, null);
				}
			} else if (id == R.id.textFavoriteCount) {
				
				if (canBtnClick == false || bookDetail == null ) return ;
				if(bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
				}else{
					// A new task is created per tap because an AsyncTask instance can execute only
					// once; it receives the progress layout and the favourite-count view.
					AddFavoriteAsyncTask task = new AddFavoriteAsyncTask(WebSearchDetailActivity.this, layoutProgress, textFavoriteCount);
					task.execute(bookDetail.getBookIsbn());
				}
				
			} else if (id == R.id.btnApplyWish) {
				if (canBtnClick == false || bookDetail == null ) return ;
				
				if(bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return ;
				}
				
				// Started with startActivity rather than for a result, so returning from it never
				// reaches onActivityResult. Each extra takes the getter's value as is, so a null
				// field arrives as a null extra.
				Intent intentWeb = new Intent(WebSearchDetailActivity.this, WebSearchApplyActivity.class);
				intentWeb.putExtra("isbn",bookDetail.getBookIsbn());
				intentWeb.putExtra("bookTitle",bookDetail.getTitle());
				intentWeb.putExtra("bookAuthor",bookDetail.getBookAuthor());
				intentWeb.putExtra("bookPublisher",bookDetail.getPublisher());
				intentWeb.putExtra("bookPubYear",bookDetail.getPublisherYear());
				intentWeb.putExtra("bookPrice",bookDetail.getBookPrice());
				intentWeb.putExtra("mallType",bookDetail.getMallType());
				startActivity(intentWeb); 
				
			} else if (id == R.id.btnKakao) {
				if (canBtnClick == false || bookDetail == null ) return ;
				// Sharing passes thumbnail, title, author, publisher and ISBN without any
				// empty-value check.
				BookDetailEvent.goToKakaoStrory(WebSearchDetailActivity.this 
					, bookDetail.getThumbnailUrl()
					, bookDetail.getTitle()
					, bookDetail.getBookAuthor()
					, bookDetail.getPublisher()
					, bookDetail.getBookIsbn());
			} else if (id == R.id.btnKakaoTalk) {
				if (canBtnClick == false || bookDetail == null ) return ;
				BookDetailEvent.goToKakaoTalk(WebSearchDetailActivity.this 
					, bookDetail.getThumbnailUrl()
					, bookDetail.getTitle()
					, bookDetail.getBookAuthor()
					, bookDetail.getPublisher()
					, bookDetail.getBookIsbn());
			} else if (id == R.id.btnFaceBook) {
				if (canBtnClick == false ) return ;
				
			} else if (id == R.id.btnAladin) {
				if (canBtnClick == false || bookDetail == null) return ;
				// Needs a non-blank online-store URL from the detail; otherwise a message dialog
				// is shown instead.
				if(bookDetail.getAladinUrl() == null || bookDetail.getAladinUrl().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this, "알림", "온라인 서점 URL을 찾을 수 없습니다.", "확인");
				}else{
					BookDetailEvent.goToAladin(WebSearchDetailActivity.this   , bookDetail.getAladinUrl());
				}
			}
		}
	};
}
