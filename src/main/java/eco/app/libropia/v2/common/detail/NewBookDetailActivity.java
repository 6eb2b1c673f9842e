/*
 * Shows the details of one newly published book, looked up by the ISBN passed in the launching
 * intent. onCreate reads the title, ISBN and serviceType extras, binds the views to one shared
 * click listener, and starts BookDetailAsyncTask to fetch the detail from the server in the
 * background. On success the result is stored in bookDetail and setContent fills the views. The
 * listener dispatches by view id, and most actions need bookDetail and are gated by canBtnClick,
 * which is cleared when a load starts and set again only after a successful load. Three tab
 * buttons (abstract, contents, author) swap the text of one content view through setIntroText.
 */
package eco.app.libropia.v2.common.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.websearch.WebSearchApplyActivity;
import eco.app.libropia.v2.newbook.data.NewBookData;
import eco.app.libropia.v2.newbook.model.NewBookDetailVO;
import kr.co.obrinex.common.image.ImageLoader;

public class NewBookDetailActivity extends AppCompatActivity{
	
	/**
	 * Stays null until a load succeeds, and every click action that reads it checks for null
	 * first.
	 */
	private NewBookDetailVO bookDetail = null;
	/**
	 * Taken from the "bookIsbn" extra; when the extra is absent it stays null, no request is sent,
	 * and an error message is shown instead.
	 */
	private String bookIsbn = null;
	
	private LinearLayout layoutBookInfo = null; // 도서 정보가 나타날 레이아웃
	private LinearLayout layoutProgress = null; // 진행 바
	private TextView textNoData = null;
	
	private Button btnAuthor = null; // 저자 소개
	private Button btnIndex = null; // 목차
	private Button btnAbstract = null; // 초록
	private TextView textFavoriteCount = null; // 좋아요
	
	/**
	 * True only until the first task's onPreExecute, so only the first load makes the progress
	 * layout visible.
	 */
	private boolean isActivityInit = true; // Activity초기 생성 여부 검사
	/**
	 * Cleared by onPreExecute and set back to true only after a successful load, so after a failed
	 * load every gated button stays inert. If no load ever starts (null ISBN), it stays true.
	 */
	private boolean canBtnClick = true; // 버튼 클릭 가능상태
	 
	
	// 버튼 클릭 리스너
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			// Close is the only action not gated by canBtnClick, so the screen can still be closed
			// while loading or after a failed load.
			if(id == AppResources.id.btnClose) {
				finish(); // 상세보기 화면 닫기
			}
			else if(id == AppResources.id.btnComment) {
				// 코멘트 버튼 클릭 -> 코멘트 리스트 화면 출력
				if(canBtnClick == false) return;
				if(bookDetail == null) return;
				// The comment list screen receives the loaded book's thumbnail URL, title, author
				// and ISBN.
				BookDetailEvent.goToComment(NewBookDetailActivity.this,
						"0", 
						bookDetail.getBookThumbnailURL(), // 책 이미지 URL
						bookDetail.getBookTitle(), 
						bookDetail.getBookAuthor(), 
						bookDetail.getBookISBN(),
						null, null);
			}
			else if(id == AppResources.id.btnAddShelf) {
				// 서재에 담기 -> 추가될 서재 선택 화면 출력
				if(canBtnClick == false) return;
				if(bookDetail == null) return;
				// A null ISBN or a whitespace-only one such as "  " (which trims to empty) stops
				// here with a dialog instead of opening the shelf chooser. The same check guards
				// the review, favourite and wish actions below.
				if(bookDetail.getBookISBN() == null || bookDetail.getBookISBN().trim().isEmpty()) {
					// ISBN을 가져오지 못함
					LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}
				
				// The holding information from the detail response is passed along with the ISBN,
				// so the shelf chooser sees the loaded copy data.
				BookDetailEvent.goToBookAddShelf(NewBookDetailActivity.this,
						"0", 
						null,
						bookDetail.getBookISBN(), // 책 ISBN 
						null, null,
						bookDetail.getSaveInfo()); // 소장정보
			}
			else if(id == AppResources.id.btnReviewCount) {
				// 리뷰 정보
				if(canBtnClick == false) return;
				if(bookDetail == null) return;
				if(bookDetail.getBookISBN() == null || bookDetail.getBookISBN().trim().isEmpty()) {
					// ISBN을 가져오지 못함
					LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}
				
				// 리뷰 리스트 화면 출력
				BookDetailEvent.goToReviewList(NewBookDetailActivity.this, 
						"0", 
						bookDetail.getBookISBN(), 
						null, null);
			}
			else if(id == AppResources.id.textFavoriteCount) {
				// 좋아요 버튼 클릭 -> 서버에 좋아요 추가 명령 전송
				if(canBtnClick == false) return;
				if(bookDetail == null) return;
				if(bookDetail.getBookISBN() == null || bookDetail.getBookISBN().trim().isEmpty()) {
					// ISBN을 가져오지 못함
					LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}
				
				// The ISBN is the task's only parameter; the progress layout and the favourite
				// count view are handed to the task so it can work with them.
				new AddFavoriteAsyncTask(NewBookDetailActivity.this, layoutProgress, textFavoriteCount).execute(bookDetail.getBookISBN());
			}
			
			/* 책 정보 버튼 클릭 */
			else if(id == AppResources.id.btnAbstract) {
				// 초록
				if(canBtnClick == false) return;
				// Tapping the tab that is already selected does nothing, so its text is not
				// rendered again. The three setSelected calls keep exactly one of the three tabs
				// selected.
				if(btnAbstract.isSelected() == true) return;
				btnAbstract.setSelected(true);
				btnIndex.setSelected(false);
				btnAuthor.setSelected(false);
				// A null bookDetail also falls back to the "no abstract" text. For example, with
				// no ISBN no load runs, canBtnClick stays true, and each tab shows its fallback
				// message.
				if(bookDetail == null || bookDetail.getBookAbstracts() == null || bookDetail.getBookAbstracts().trim().isEmpty()) {
					setIntroText("초록이 없습니다.");
				}
				else {
					setIntroText(bookDetail.getBookAbstracts());
				}
			}
			else if(id == AppResources.id.btnIndex) {
				// 목차
				if(canBtnClick == false) return;
				// Same pattern as the abstract tab: ignore a repeat tap, select only this tab, and
				// show the contents or a fallback text.
				if(btnIndex.isSelected() == true) return;
				btnAbstract.setSelected(false);
				btnIndex.setSelected(true);
				btnAuthor.setSelected(false);
				if(bookDetail == null || bookDetail.getBookContents() == null || bookDetail.getBookContents().trim().isEmpty()) {
					setIntroText("목차가 없습니다.");
				}
				else {
					setIntroText(bookDetail.getBookContents());
				}
			}
			else if(id == AppResources.id.btnAuthor) {
				// 저자 소개
				if(canBtnClick == false) return;
				// Same pattern for the author introduction, which is also the tab selected when
				// the screen opens.
				if(btnAuthor.isSelected() == true) return;
				btnAbstract.setSelected(false);
				btnIndex.setSelected(false);
				btnAuthor.setSelected(true);
				if(bookDetail == null || bookDetail.getBookAuthorIntro() == null || bookDetail.getBookAuthorIntro().trim().isEmpty()) {
					setIntroText("저자 소개가 없습니다.");
				}
				else {
					setIntroText(bookDetail.getBookAuthorIntro());
				}
			}
			else if(id == AppResources.id.btnApplyWish) {
				// 웹 수집의뢰 신청
				if(canBtnClick == false) return;
				if(bookDetail == null) return;
				if(bookDetail.getBookISBN() == null || bookDetail.getBookISBN().trim().isEmpty()) {
					LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}
				
				// 도서 수집의뢰하기 화면 출력
				Intent intentActivity = new Intent(NewBookDetailActivity.this, WebSearchApplyActivity.class);
				intentActivity.putExtra("isbn", bookDetail.getBookISBN());
				intentActivity.putExtra("bookTitle", bookDetail.getBookTitle());
				intentActivity.putExtra("bookAuthor", bookDetail.getBookAuthor());
				intentActivity.putExtra("bookPublisher", bookDetail.getBookPublisher());
				intentActivity.putExtra("bookPubYear", bookDetail.getBookPublisherYear());
				intentActivity.putExtra("bookPrice", "");
				
				
				startActivity(intentActivity);
				
			}
			
			/* 다른 서비스 연결 */
			else if(id == AppResources.id.btnKakao) {
				// 카카오스토리 URL 전송
				if(canBtnClick == false) return;
				if(bookDetail == null) return;
				// Sharing sends the thumbnail, title, author, publisher and ISBN without an ISBN
				// check, unlike the shelf and review actions.
				BookDetailEvent.goToKakaoStrory(NewBookDetailActivity.this, 
						bookDetail.getBookThumbnailURL(), // 책 썸네일 이미지 URL
						bookDetail.getBookTitle(), // 책 제목
						bookDetail.getBookAuthor(), // 책 저자
						bookDetail.getBookPublisher(), // 출판사
						bookDetail.getBookISBN()); // 책 ISBN
			}
			else if(id == AppResources.id.btnKakaoTalk) {
				// 카카오톡 URL 전송
				if(canBtnClick == false) return;
				if(bookDetail == null) return;
				BookDetailEvent.goToKakaoTalk(NewBookDetailActivity.this, 
						bookDetail.getBookThumbnailURL(), // 책 썸네일 이미지 URL
						bookDetail.getBookTitle(), // 책 제목
						bookDetail.getBookAuthor(), // 책 저자
						bookDetail.getBookPublisher(), // 출판사
						bookDetail.getBookISBN()); // 책 ISBN
			}
			else if(id == AppResources.id.btnFaceBook) {
				// 페이스북은 아무 동작도 하지 않음
				if(canBtnClick == false) return;
			}
			else if(id == AppResources.id.btnAladin) {
				// 알라딘 서점 URL 전송
				if(canBtnClick == false) return;
				if(bookDetail == null) return;
				// A null or blank store URL shows a dialog rather than opening an empty link.
				if(bookDetail.getAladinUrl() == null || bookDetail.getAladinUrl().trim().isEmpty()) {
					LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "온라인 서점 URL을 찾을 수 없습니다.", "확인");
					return;
				}
				BookDetailEvent.goToAladin(NewBookDetailActivity.this, bookDetail.getAladinUrl());
			}
			
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.layout.newbook_detail);
		
		// serviceType이 있으면 서재에 담기 버튼을 숨김
		String serviceType = null;
		
		// The book title is used in the activity title only when the extra is present, non-null
		// and not blank. For example, "Foo" gives "Foo 상세보기"; otherwise the default title is used.
		if(getIntent().hasExtra("bookTitle") && getIntent().getStringExtra("bookTitle") != null && getIntent().getStringExtra("bookTitle").trim().length() != 0) {
			// 도서 제목으로 타이틀 결정
			setTitle(getIntent().getStringExtra("bookTitle") + " 상세보기");
		}
		else {
			// 기본 타이틀 설정
			setTitle("새로나온 책 상세보기");
		}
		
		if(getIntent().hasExtra("bookIsbn") == true) {
			bookIsbn = getIntent().getStringExtra("bookIsbn");
		}
		// Any non-blank serviceType hides the add-to-shelf button below, and its click listener is
		// never registered.
		if(getIntent().hasExtra("serviceType") == true) {
			serviceType = getIntent().getStringExtra("serviceType");
		}
		
		// 공통 레이아웃 초기화
		layoutProgress = (LinearLayout)findViewById(AppResources.id.layoutProgress); // 진행바 출력 레이아웃
		textNoData = (TextView)findViewById(AppResources.id.textNoData); // 데이터가 없을 때 출력될 메시지 레이블
		layoutBookInfo = (LinearLayout)findViewById(AppResources.id.layoutBookInfo); // 도서 정보가 출력될 레이아웃
		// 책 소개 버튼
		btnAbstract = (Button)findViewById(AppResources.id.btnAbstract); // 초록
		btnIndex = (Button)findViewById(AppResources.id.btnIndex); // 목차
		btnAuthor = (Button)findViewById(AppResources.id.btnAuthor); // 저자 소개
		textFavoriteCount = (TextView)findViewById(AppResources.id.textFavoriteCount); // 좋아요 수
		
		// 이벤트 리스너 등록
		textFavoriteCount.setOnClickListener(onClick);
		btnIndex.setOnClickListener(onClick);
		btnAuthor.setOnClickListener(onClick);
		btnAbstract.setOnClickListener(onClick);
		// The author tab starts selected to match the author introduction that setContent shows
		// first.
		btnAuthor.setSelected(true); // 초기 버튼 설정은 작가 소개 선택
		
		// 서재에 담기 초기화
		if(serviceType != null && serviceType.trim().length() != 0) {
			// 서재 버튼 숨김
			findViewById(AppResources.id.btnAddShelf).setVisibility(View.GONE);
		}
		else {
			// Registered only when the shelf button stays visible.
			findViewById(AppResources.id.btnAddShelf).setOnClickListener(onClick);
		}
		findViewById(AppResources.id.btnApplyWish).setOnClickListener(onClick);
		findViewById(AppResources.id.btnReviewCount).setOnClickListener(onClick);
		findViewById(AppResources.id.btnComment).setOnClickListener(onClick);
		findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
		
		// 공유, 스크랩 기능
		findViewById(AppResources.id.btnKakao).setOnClickListener(onClick); // 카카오스토리
		findViewById(AppResources.id.btnFaceBook).setOnClickListener(onClick); // 페이스북
		findViewById(AppResources.id.btnAladin).setOnClickListener(onClick); // 알라딘
		findViewById(AppResources.id.btnKakaoTalk).setOnClickListener(onClick); // 카카오톡
		
		// 기본 타이틀 설정
		((TextView)findViewById(AppResources.id.textTitle)).setText("상세보기");
		
		// Only a null ISBN skips the request; an empty string is still sent. The "" argument
		// exists only so that params is not empty; its value is never read.
		if(bookIsbn != null) {
			// 현재 화면 조회를 위한 서버 통신 시작
			new BookDetailAsyncTask().execute("");
		}
		else {
			// 필수 파라미터가 없습니다.
			textNoData.setVisibility(View.VISIBLE);
			// The book layout is hidden so the no-data label is the only content shown.
			layoutBookInfo.setVisibility(View.GONE);
			textNoData.setText("도서 ISBN을 찾을 수 없습니다.");
		}
	}
	
	// 상세정보를 조회합니다.
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// With no parameters it returns null, which onPostExecute reports as a communication
			// failure. Otherwise the request URL is the url_libropia_web resource followed by the
			// service name and a bookIsbn query parameter.
			if(params.length == 0) return null;
			
			// 현재 화면에서 출력 될 데이터를 조회합니다.
			return NewBookData.getBookDetail(new StringBuffer()
				.append(getResources().getString(AppResources.string.url_libropia_web)).append("serviceName=MB_07_01_03_SERVICE")
				.append("&bookIsbn=" + bookIsbn).toString());
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			
			// The progress layout is hidden for every outcome, before any branch returns.
			layoutProgress.setVisibility(View.GONE); // 진행바 레이아웃 숨김
			
			// A null result or a failed network call shows the communication error string and
			// hides the book layout.
			if(result == null || result.isNextwrokSuccess() == false) {
				// 연결이 실패함
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
				return;
			}
			
			// Any result code other than "Y", including null, counts as a server error. For
			// example, code "N" with an empty message shows "오류입니다.", while a non-empty server
			// message is shown as-is.
			if(result.getResultCode() == null || result.getResultCode().equals("Y") == false) {
				// 연결은 성공
				String resultMsg = "오류입니다.";
				
				if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
					resultMsg = result.getResultMsg();
				}
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(resultMsg);
				return;
			}
			
			// When the content is null, only the book layout is hidden: no message is set and
			// canBtnClick stays false.
			if(result.getContent() != null) {
				bookDetail = (NewBookDetailVO) result.getContent();
				
				if(bookDetail != null) {
					// 화면 설정
					setContent();
					// This is the only place that re-enables the buttons after a load.
					canBtnClick = true;
					return;
				}
			}
			
			layoutBookInfo.setVisibility(View.GONE);
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Disabled first, so no handler can run against stale or missing data during the
			// request.
			canBtnClick = false;
			
			// Checked and cleared here so that only the first load shows the progress layout.
			if(isActivityInit == true) {
				isActivityInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
	// 조회한 데이터를 각 레이아웃에 적용합니다.
	private void setContent() {
		
		// Requires bookDetail to be non-null; onPostExecute calls this only after checking that. A
		// blank thumbnail URL shows the bundled no-image drawable instead of starting a load.
		if(bookDetail.getBookThumbnailURL() == null || bookDetail.getBookThumbnailURL().trim().length() == 0) {
			((ImageView)findViewById(AppResources.id.imageBook)).setImageResource(AppResources.drawable.ebook_book_noimages);
		}
		else {
			ImageLoader.loadImage(bookDetail.getBookThumbnailURL(), ((ImageView)findViewById(AppResources.id.imageBook)));
		}
		
		// Each blank text field is set to an empty string rather than left with the layout's text.
		if(bookDetail.getBookTitle() == null || bookDetail.getBookTitle().trim().length() == 0) {
			((TextView)findViewById(AppResources.id.textBookTitle)).setText("");
		}
		else {
			((TextView)findViewById(AppResources.id.textBookTitle)).setText(bookDetail.getBookTitle());
		}
		
		// The author gets a " | " suffix to separate it from the publisher shown next; a blank
		// author leaves no separator.
		if(bookDetail.getBookAuthor() == null || bookDetail.getBookAuthor().trim().length() == 0) {
			((TextView)findViewById(AppResources.id.textBookAuthor)).setText("");
		}
		else {
			((TextView)findViewById(AppResources.id.textBookAuthor)).setText(bookDetail.getBookAuthor() + " | ");
		}
		
		if(bookDetail.getBookPublisher() == null || bookDetail.getBookPublisher().trim().length() == 0) {
			((TextView)findViewById(AppResources.id.textPublisher)).setText("");
		}
		else {
			((TextView)findViewById(AppResources.id.textPublisher)).setText(bookDetail.getBookPublisher());
		}
		
		((RatingBar)findViewById(AppResources.id.bookStarPoint)).setRating(bookDetail.getBookStarPoint());
		
		if(bookDetail.getBookISBN() == null || bookDetail.getBookISBN().trim().length() == 0) {
			((TextView)findViewById(AppResources.id.textIsbn)).setText("");
		}
		else {
			((TextView)findViewById(AppResources.id.textIsbn)).setText(bookDetail.getBookISBN());
		}
		
		// The counts arrive as strings, and a blank count shows as zero. For example, "12" gives
		// "리뷰(12)" and null gives "리뷰(0)".
		if(bookDetail.getReviewsCount() == null || bookDetail.getReviewsCount().trim().length() == 0) {
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰(0)");
		}
		else {
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewsCount() + ")");
		}
		
		if(bookDetail.getBookCommentCount() == null || bookDetail.getBookCommentCount().trim().length() == 0) {
			((Button)findViewById(AppResources.id.btnComment)).setText("댓글(0)");
		}
		else {
			((Button)findViewById(AppResources.id.btnComment)).setText("댓글(" + bookDetail.getBookCommentCount() + ")");
		}
		
		// The favourite count is written to the same view that the favourite click passes to
		// AddFavoriteAsyncTask.
		if(bookDetail.getFavoriteCount() == null || bookDetail.getFavoriteCount().trim().length() == 0) {
			textFavoriteCount.setText("좋아요 : 0 명");
		}
		else {
			textFavoriteCount.setText("좋아요 : " + bookDetail.getFavoriteCount() + " 명");
		}
		
		// 초기 선택된 저자 소개 버튼에 맞춰 작가 소개 정보 출력
		if(bookDetail.getBookAuthorIntro() == null || bookDetail.getBookAuthorIntro().trim().length() == 0) {
			// Matches the initially selected author tab, so the content view and the tab selection
			// agree after loading.
			setIntroText("저자 소개가 없습니다.");
		}
		else {
			setIntroText(bookDetail.getBookAuthorIntro());
		}
	}
	
	/**
	 * All tab text and the initial author introduction pass through here, so server text and
	 * fallback messages are both rendered as HTML.
	 */
	private void setIntroText(String text) {
		// The content view is looked up on every call instead of being cached in a field.
		TextView content = (TextView)findViewById(AppResources.id.textContent);
		// Html.fromHtml renders tags instead of showing them. For example, "a<br>b" shows on two
		// lines, and "&lt;" shows as "<".
		content.setText(Html.fromHtml(text)); // html태그를 인식하기 위함
	}
}
