/*
 * Shows the details of one library book and the actions offered for it. onCreate reads the
 * caller's extras, wires the buttons to the shared onClick listener and starts BookDetailAsyncTask
 * on detailUrl. A successful load stores bookDetail, and setContent fills the views and marks each
 * action button selected when that action is not available. Every network task sets canBtnClick to
 * false and shows layoutProgress while it runs, so taps are ignored until it finishes. Login is
 * checked through LibropiaUtil.canUse before reserving, inter-library loans, unmanned pickup and
 * e-book loans; an OPMS e-book loan continues in a WebView that has no parent view.
 */
package eco.app.libropia.v2.common.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaApplication;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.lib.ulibrary.LibBookIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookIpIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookMuinActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.push.PushDialogActivity;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import kr.co.obrinex.common.image.ImageLoader;

public class LibBookDetailActivity extends AppCompatActivity
{

	/**
	 * Null until BookDetailAsyncTask delivers content, and set back to null before each reload in
	 * onActivityResult; every action branch in onClick checks it first.
	 */
	private LibBookDetailVO bookDetail     = null;
	private LinearLayout    layoutBookInfo = null;

	/** 로딩 화면 */
	private LinearLayout layoutProgress = null;
	/**	검색된 결과가 없을 경우 표시 */			 
	private TextView textNoData = null;
	// 좋아요 추가 버튼
	private TextView textFavoriteCount = null;

	/** 상세정보 화면을 보여줄 URL */
	private String detailUrl   = null;
	/**
	 * Shown in the title bar and passed as "libName" to the loan activities.
	 */
	private String libName     = null;
	/**
	 * A non-empty value hides the add-to-shelf button in onCreate.
	 */
	private String serviceType = null;
	/**
	 * Set to false in each task's onPreExecute and back to true in its onPostExecute, so button
	 * taps made during a request are dropped.
	 */
	private boolean canBtnClick = true;
	
	/**
	 * Set when a login screen returns RESULT_OK; finishDetailActivity then reports RESULT_OK to
	 * the caller of this screen.
	 */
	private boolean isLogindInThisWindow = false;
	
	/** 도서관 코드 */
	private String libCode = null;

	/**
	 * Kept so the WebView made by lendOPMSEbook can be destroyed when a new loan replaces it or
	 * when the activity is destroyed.
	 */
	private WebView opmsWebView = null;
	
	/**
	 * One listener serves every button on the screen and branches on the view id; most branches
	 * require canBtnClick and a loaded bookDetail.
	 */
	private View.OnClickListener onClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int id = v.getId();

			if (id == AppResources.id.btnClose)
			{
				finishDetailActivity();
			}
			else if (id == AppResources.id.btnAddShelf)
			{
				// Ignores the tap while a request is running or before the details have loaded.
				if (!canBtnClick || bookDetail == null)
					return;

				// Adding to the shelf needs an ISBN; a null or blank one shows a message instead.
				if (bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}

				BookDetailEvent.goToBookAddShelf(LibBookDetailActivity.this, "0", libCode, bookDetail.getBookIsbn(), null, null, bookDetail.getSaveInfo());
			}
			else if (id == AppResources.id.btnReviewCount)
			{
				if (!canBtnClick || bookDetail == null)
					return;
				
				// Review lists are keyed by ISBN, so a missing ISBN stops here with a message.
				if (bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}
				
				BookDetailEvent.goToReviewList(LibBookDetailActivity.this, "0", bookDetail.getBookIsbn(), null, null);
				
			}
			else if (id == AppResources.id.btnReservation)
			{
				
				if (!canBtnClick || bookDetail == null)
					return;
				
				// A selected button means setContent found reservation not offered for this copy,
				// so the tap does nothing.
				if (v.isSelected())
					return;
				
				if (libCode == null || libCode.trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}

				// Without a reservation URL the tap returns without any message.
				if (bookDetail.getReservationUrl() == null || bookDetail.getReservationUrl().trim().length() == 0)
					return;

				// canUse returns an array whose first element is read as a Boolean login state; a
				// null array or a null element means the library could not be resolved, false
				// opens the login window for libCode, and true goes on to the confirmation dialog.
				Object[] obj = LibropiaUtil.canUse(getApplicationContext(), libCode, "login");
				if (obj == null || obj[0] == null || obj[1] == null)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}
				else if (!(Boolean) obj[0])
				{
					LibropiaUtil.showLoginWindow(LibBookDetailActivity.this, libCode, false);
					return;
				}
				else
				{
					// The reservation URL is read again when the user confirms, inside
					// showReservationMsgWindow.
					showReservationMsgWindow(LibBookDetailActivity.this, "알림", bookDetail.getTitle());
				}

			}
			else if (id == AppResources.id.btnIll)
			{
				if (!canBtnClick || bookDetail == null)
					return;

				// Selected means setContent found neither inter-library flag set to "Y".
				if (v.isSelected())
					return;
				
				if (libCode == null || libCode.trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}

				// An inter-library loan needs a registration code; without one the tap is dropped
				// silently.
				if (bookDetail.getRegCode() == null || bookDetail.getRegCode().trim().length() == 0)
					return;

				Object[] obj = LibropiaUtil.canUse(getApplicationContext(), libCode, "login");
				if (obj == null || obj[0] == null || obj[1] == null)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}
				else if (!(Boolean) obj[0])
				{
					LibropiaUtil.showLoginWindow(LibBookDetailActivity.this, libCode, false);
					return;
				}
				else
				{
					// Both branches target different activities but send mostly the same extras;
					// the result comes back to onActivityResult under ILL_ACTIVITY.
					Intent intent;
					
					// 타관대출지원시스템
					if (bookDetail.getIsLIllTransUse() != null && bookDetail.getIsLIllTransUse().equalsIgnoreCase("Y"))
					{
						intent = new Intent(LibBookDetailActivity.this, LibBookIpIllActivity.class);
						intent.putExtra("libName", libName);
						intent.putExtra("bookTitle", bookDetail.getTitle());
						intent.putExtra("bookAuthor", bookDetail.getBookAuthor());
						intent.putExtra("bookPublisher", bookDetail.getPublisher());
						intent.putExtra("haveLibName", bookDetail.getLibName());
						intent.putExtra("haveLibCode", libCode);
						
						intent.putExtra("regNo", bookDetail.getRegNo());
						intent.putExtra("bookKey", bookDetail.getBookKey());
						intent.putExtra("loanKey", bookDetail.getLoanKey());
						
						intent.putExtra("speciesKey", bookDetail.getBookSpeciesKey());
						
						// In this branch "appendixLoanYn" carries the ILL appendix flag, while the
						// plain Ill branch fills it with the loan appendix flag and the unmanned
						// branch with the manless flag.
						intent.putExtra("appendixLoanYn", bookDetail.getBookAppendixLillUseYn());	// 부록 대출 여부
						intent.putExtra("bookAppendixLillUseYn", bookDetail.getBookAppendixLillUseYn());	// 부록 대출 여부
						intent.putExtra("bookAppendixLoanUseYn", bookDetail.getBookAppendixLoanUseYn());	// 부록 대출 여부
						intent.putExtra("isLIllTransUseYn", bookDetail.getIsLIllTransUseYn());	// 타관대출지원 여부
						intent.putExtra("speciesKey", bookDetail.getBookSpeciesKey());
						
						// This screen always reports "N" for isSwitchYn.
						intent.putExtra("isSwitchYn", "N");

						// The guide extra is added only when it has text, so the receiver can test
						// for its presence.
						if (!TextUtils.isEmpty(bookDetail.getUserGuide()))
						{
							intent.putExtra("userGuide", bookDetail.getUserGuide());
						}
					}
					else
					{
						intent = new Intent(LibBookDetailActivity.this, LibBookIllActivity.class);
						intent.putExtra("libName", libName);
						intent.putExtra("bookTitle", bookDetail.getTitle());
						intent.putExtra("bookAuthor", bookDetail.getBookAuthor());
						intent.putExtra("bookPublisher", bookDetail.getPublisher());
						intent.putExtra("haveLibName", bookDetail.getLibName());
						intent.putExtra("haveLibCode", libCode);

						intent.putExtra("regNo", bookDetail.getRegNo());
						intent.putExtra("bookKey", bookDetail.getBookKey());
						intent.putExtra("loanKey", bookDetail.getLoanKey());

						intent.putExtra("appendixLoanYn", bookDetail.getBookAppendixLoanUseYn());	// 부록 대출 여부
						
						intent.putExtra("bookAppendixLillUseYn", bookDetail.getBookAppendixLillUseYn());	// 부록 대출 여부
						intent.putExtra("bookAppendixLoanUseYn", bookDetail.getBookAppendixLoanUseYn());	// 부록 대출 여부
						intent.putExtra("isLIllTransUseYn", bookDetail.getIsLIllTransUseYn());	// 타관대출지원 여부
						intent.putExtra("speciesKey", bookDetail.getBookSpeciesKey());
						
						intent.putExtra("isSwitchYn", "N");
						
						if (!TextUtils.isEmpty(bookDetail.getUserGuide()))
						{
							intent.putExtra("userGuide", bookDetail.getUserGuide());
						}
					}
					
					// A RESULT_OK reply clears bookDetail and reloads the details so loan state is
					// current.
					startActivityForResult(intent, GlobalVariable.ILL_ACTIVITY);
				}
				
			}
			else if (id == AppResources.id.sendReqSign)
			{
				if (!canBtnClick || bookDetail == null)
					return;

				// The button behind this id is shown only for the library codes listed in
				// onCreate.
				new SignAsyncTask().execute();
			}
			else if (id == AppResources.id.btnUnman)
			{
				if (!canBtnClick || bookDetail == null)
					return;

				if (v.isSelected())
					return;

				if (libCode == null || libCode.trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}

				// Unmanned pickup uses the same registration-code precondition as the
				// inter-library loan.
				if (bookDetail.getRegCode() == null || bookDetail.getRegCode().trim().length() == 0)
					return;

				Object[] obj = LibropiaUtil.canUse(getApplicationContext(), libCode, "login");
				if (obj == null || obj[0] == null || obj[1] == null)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}
				else if (!(Boolean) obj[0])
				{
					LibropiaUtil.showLoginWindow(LibBookDetailActivity.this, libCode, false);
					return;
				}
				else
				{
					// Unlike the loan screens, this screen also receives the book's own library
					// code and gets no registration number.
					Intent intent = new Intent(LibBookDetailActivity.this, LibBookMuinActivity.class);
					intent.putExtra("libName", libName);
					intent.putExtra("bookTitle", bookDetail.getTitle());
					intent.putExtra("bookAuthor", bookDetail.getBookAuthor());
					intent.putExtra("bookPublisher", bookDetail.getPublisher());
					intent.putExtra("haveLibName", bookDetail.getLibName());
					intent.putExtra("haveLibCode", libCode);

					intent.putExtra("bookKey", bookDetail.getBookKey());
					intent.putExtra("loanKey", bookDetail.getLoanKey());
					intent.putExtra("bookLibCode", bookDetail.getLibCode());

					intent.putExtra("appendixLoanYn", bookDetail.getBookAppendixLoanManlessYn());	// 부록 대출 여부

					intent.putExtra("bookAppendixLillUseYn", bookDetail.getBookAppendixLillUseYn());	// 부록 대출 여부
					intent.putExtra("bookAppendixLoanUseYn", bookDetail.getBookAppendixLoanUseYn());	// 부록 대출 여부
					intent.putExtra("isLIllTransUseYn", bookDetail.getIsLIllTransUseYn());	// 타관대출지원 여부
					
					// Handled like ILL_ACTIVITY: RESULT_OK triggers a reload of the details.
					startActivityForResult(intent, GlobalVariable.MUIN_ACTIVITY);
				}
			}
			else if (id == AppResources.id.btnComment)
			{
				if (!canBtnClick || bookDetail == null)
					return;
				
				BookDetailEvent.goToComment(LibBookDetailActivity.this, "0", bookDetail.getThumbnailUrl(),
						bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getBookIsbn(), null, null);
			}
			// 좋아요 추가
			else if (id == AppResources.id.textFavoriteCount)
			{
				if (!canBtnClick || bookDetail == null)
					return;

				if (bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}

				// The task is handed the progress layout and the count view along with the ISBN it
				// sends.
				new AddFavoriteAsyncTask(LibBookDetailActivity.this, layoutProgress, textFavoriteCount)
						.execute(bookDetail.getBookIsbn());
			}
			// 카카오톡 스토리 추가
			else if (id == AppResources.id.btnKakao)
			{
				if (!canBtnClick || bookDetail == null)
					return;
				
				// Both sharing buttons pass the thumbnail, title, author, publisher and ISBN to
				// BookDetailEvent.
				BookDetailEvent.goToKakaoStrory(LibBookDetailActivity.this, bookDetail.getThumbnailUrl(),
						bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getPublisher(), bookDetail.getBookIsbn());
			}
			// 카카오톡
			else if (id == AppResources.id.btnKakaoTalk)
			{
				if (!canBtnClick || bookDetail == null)
					return;
				BookDetailEvent.goToKakaoTalk(LibBookDetailActivity.this, bookDetail.getThumbnailUrl(),
						bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getPublisher(), bookDetail.getBookIsbn());
			}
			else if (id == AppResources.id.btnFaceBook)
			{
				if (!canBtnClick)
					return;
			}
			// 앨라딘
			else if (id == AppResources.id.btnAladin)
			{
				if (!canBtnClick || bookDetail == null)
					return;

				// The online bookstore button needs a URL from the detail data; a blank one shows
				// a message.
				if (bookDetail.getAladinUrl() == null || bookDetail.getAladinUrl().trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "온라인 서점 URL을 찾을 수 없습니다.", "확인");
					return;
				}

				BookDetailEvent.goToAladin(LibBookDetailActivity.this, bookDetail.getAladinUrl());
			}
			else if (id == AppResources.id.btnLoanEbook)
			{
				if (!canBtnClick || bookDetail == null)
					return;
				else {
					// Selected here means the e-book lending flag was not "Y" in setContent; the
					// user is pointed to the main e-book menu instead.
					View btnLoanEBook = findViewById(AppResources.id.btnLoanEbook);
					if (btnLoanEBook.isSelected()) {
						LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "메인화면의 전자책 메뉴에서 이용하시기 바랍니다.", "확인");
						return;
					}
				}
				
				String clibCode = libCode;
				// The same login check as the other loan actions, run against the screen's library
				// code.
				Object[] obj = LibropiaUtil.canUse(getApplicationContext(), clibCode, "login");
				if (obj == null || obj[0] == null || obj[1] == null)
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}
				else if (!(Boolean) obj[0])
				{
					LibropiaUtil.showLoginWindow(LibBookDetailActivity.this, clibCode, false);
					return;
				}
				else
				{
					// The loan URL is checked only after login succeeds, so a logged-out user sees
					// the login window first.
					if (bookDetail.getEbookLentServiceUrl() == null || bookDetail.getEbookLentServiceUrl().trim().length() == 0)
					{
						LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "대출 URL을 찾을 수 없습니다.", "확인");
						return;
					}
					else
					{
						// Confirmation comes first; LoanEbookAsyncTask starts only from the
						// dialog's positive button.
						showEbookLoanMsgWindow(bookDetail.getTitle(), bookDetail.getEbookLentServiceUrl());
					}
				}
			}
		}

	};

	/**
	 * 창을 닫을 경우의 처리
	 */
	private void finishDetailActivity()
	{
		// Both the close button and the back key come here, so a login done on this screen is
		// reported to the caller either way.
		if (isLogindInThisWindow)
		{
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * Fills the "##userId##" placeholder in an e-book URL with the stored e-book user id for the
	 * last used library, or removes it. With "a?id=##userId##&b=1" and id "kim" the result is
	 * "a?id=kim&b=1"; with no stored library code or no id it becomes "a?id=&b=1". It is called
	 * from doInBackground, so the database lookup runs off the main thread; null input returns
	 * null.
	 */
	private String getReplacedStr(String orgStr)
	{

		if (orgStr == null){
			return null;
		}

		if (orgStr.contains("##userId##"))
		{
			String clibCode;
			String tmpUserId;
			tmpUserId = "";
			// The library code comes from shared data saved elsewhere, not from this screen's
			// libCode.
			clibCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(AppResources.string.last_user_use_lib_code));
			if (clibCode == null || clibCode.trim().length() == 0){
			}else{
				LibManageListDBHelper dbHelper = new LibManageListDBHelper(getApplicationContext());
				UserSyncDataVO userSyncDataVO = dbHelper.getCertifyInfo(this, clibCode);

				if (userSyncDataVO.getEbookUserId() == null || userSyncDataVO.getEbookUserId().trim().length() == 0){
				}else{
					tmpUserId = userSyncDataVO.getEbookUserId();
					// String.replace swaps every occurrence of the placeholder, not only the
					// first.
					return orgStr.replace("##userId##", tmpUserId);
				}
			}

			orgStr = orgStr.replace("##userId##", "");
		}

		return orgStr;
	}

	/**
	 * 내부 함수에서 호출되는 대기자 데이터리턴하기 위한 함수
	 * @return
	 */
	private String getReserveCountData()
	{

		// Called only from setContent after the count was checked to be non-null and non-blank; a
		// count of "3" gives "[예약:3명]".
		if (bookDetail.getReserveUserCount().trim().length() != 0)
		{
			return "[예약:" + bookDetail.getReserveUserCount() + "명]";
		}

		return "[예약:0명]";
	}

	/**
	 * 내부 함수에서 호출되는 반납 예정일 데이터 리턴하기 위한 함수
	 * @return
	 */
	private String getReturnPlanData()
	{
		// Like getReserveCountData, reached only after a non-blank check; "2024-01-31" style
		// values are wrapped as "[반납예정일:...]".
		if (bookDetail.getReturnPlanDate().trim().length() != 0)
		{
			return "[반납예정일:" + bookDetail.getReturnPlanDate() + "]";
		}

		return "";
	}

	/**
	 * Any earlier OPMS WebView is destroyed before a new one replaces it, so only one exists at a
	 * time. The view is never added to the layout: it loads the URL in the background with
	 * JavaScript on, shows progress through OpmsWebChromeClient, and reports completion through
	 * OpmsWebViewClient.
	 */
	private void lendOPMSEbook(String url)
	{

		if (opmsWebView != null)
		{
			opmsWebView.destroy();
		}
		WebView webView = new WebView(getBaseContext());
		opmsWebView = webView;
		webView.setWebViewClient(new OpmsWebViewClient());
		webView.setWebChromeClient(new OpmsWebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	/**
	 * 상세정보 내용을 화면에 표시해 주기 위한 함수
	 */
	private void setContent()
	{
		// 썸네일
		if (bookDetail.getThumbnailUrl() != null && bookDetail.getThumbnailUrl().trim().length() != 0)
		{
			// ImageLoader fetches the thumbnail into imageBook; a blank URL shows the bundled
			// no-image drawable instead.
			ImageLoader.loadImage(bookDetail.getThumbnailUrl(),
					(ImageView) findViewById(AppResources.id.imageBook));
		}
		else
		{
			((ImageView) findViewById(AppResources.id.imageBook)).setImageResource(AppResources.drawable.ebook_book_noimages);
		}

		// 타이틀
		if (bookDetail.getTitle() != null && bookDetail.getTitle().trim().length() != 0)
		{
			((TextView) findViewById(AppResources.id.textBookTitle)).setText(bookDetail.getTitle());
		}
		else
		{
			((TextView) findViewById(AppResources.id.textBookTitle)).setText("");
		}

		// 저자
		if (bookDetail.getBookAuthor() != null && bookDetail.getBookAuthor().trim().length() != 0)
		{
			((TextView) findViewById(AppResources.id.textBookAuthor)).setText(bookDetail.getBookAuthor());
		}
		else
		{
			((TextView) findViewById(AppResources.id.textBookAuthor)).setText("");
		}

		// 출판사
		if (bookDetail.getPublisher() != null && bookDetail.getPublisher().trim().length() != 0)
		{
			((TextView) findViewById(AppResources.id.textPublisher)).setText(" | " + bookDetail.getPublisher());
		}
		else
		{
			((TextView) findViewById(AppResources.id.textPublisher)).setText("");
		}

		// 점수
		((RatingBar) findViewById(AppResources.id.bookStarPoint)).setRating(bookDetail.getStarPoint());

		// 리뷰
		if (bookDetail.getReviewCount() != null && bookDetail.getReviewCount().trim().length() != 0)
		{
			((Button) findViewById(AppResources.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount()
					+ ")");
		}
		else
		{
			((Button) findViewById(AppResources.id.btnReviewCount)).setText("리뷰(0)");
		}

		if (bookDetail.getReviewCount() != null && bookDetail.getReviewCount().trim().length() != 0)
		{
			((Button) findViewById(AppResources.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount()
					+ ")");
		}
		else
		{
			((Button) findViewById(AppResources.id.btnReviewCount)).setText("리뷰(0)");
		}

		// 댓글수 
		if (bookDetail.getCommentCount() != null && bookDetail.getCommentCount().trim().length() != 0)
		{
			((Button) findViewById(AppResources.id.btnComment)).setText("댓글(" + bookDetail.getCommentCount() + ")");
		}
		else
		{
			((Button) findViewById(AppResources.id.btnComment)).setText("댓글(0)");
		}

		// 좋아요 수
		if (bookDetail.getFavoriteCount() != null && bookDetail.getFavoriteCount().trim().length() != 0)
		{
			// The same label format is used whether or not the server sent a count, with 0 as the
			// fallback.
			textFavoriteCount.setText("좋아요 : " + bookDetail.getFavoriteCount() + " 명");
		}
		else
		{
			textFavoriteCount.setText("좋아요 : 0 명");
		}

		// 등록번호
		if (bookDetail.getRegNo() != null && bookDetail.getRegNo().trim().length() != 0)
		{
			((TextView) findViewById(AppResources.id.textRegistNo)).setText(bookDetail.getRegNo());
		}
		else
		{
			((TextView) findViewById(AppResources.id.textRegistNo)).setText("");
		}

		// ISBN 번호
		if (bookDetail.getBookIsbn() != null && bookDetail.getBookIsbn().trim().length() != 0)
		{
			((TextView) findViewById(AppResources.id.textIsbnNo)).setText(bookDetail.getBookIsbn());
		}
		else
		{
			((TextView) findViewById(AppResources.id.textIsbnNo)).setText("");
		}

		// 책상태
		if (bookDetail.getWorkingStatus() != null && bookDetail.getWorkingStatus().trim().length() != 0)
		{
			((TextView) findViewById(AppResources.id.textBookStatus)).setText(bookDetail.getWorkingStatus());

			//반납 예정일
			if (bookDetail.getReturnPlanDate() != null && bookDetail.getReturnPlanDate().trim().length() != 0)
			{
				// The return date line appears only when the book status is present and a date was
				// sent.
				findViewById(AppResources.id.textReturnDate).setVisibility(View.VISIBLE);
				((TextView) findViewById(AppResources.id.textReturnDate)).setText(getReturnPlanData());
			}
			else
			{
				findViewById(AppResources.id.textReturnDate).setVisibility(View.GONE);
			}

			// 예약수
			if (bookDetail.getReserveUserCount() != null && bookDetail.getReserveUserCount().trim().length() != 0)
			{
				// The reservation count line follows the same rule as the return date line.
				findViewById(AppResources.id.textReserveCount).setVisibility(View.VISIBLE);
				((TextView) findViewById(AppResources.id.textReserveCount)).setText(getReserveCountData());
			}
			else
			{
				findViewById(AppResources.id.textReserveCount).setVisibility(View.GONE);
			}

		}
		else
		{
			((TextView) findViewById(AppResources.id.textBookStatus)).setText("");
			// In this branch only the return date view is hidden; the reservation count view keeps
			// its current visibility.
			findViewById(AppResources.id.textReturnDate).setVisibility(View.GONE);
		}

		// 청구기호
		if (bookDetail.getCallNo() != null && bookDetail.getCallNo().trim().length() != 0)
		{
			// Long call numbers are split after the 15th character onto two lines; a 20-character
			// value shows 15 characters, a newline, then the last 5.
			if (bookDetail.getCallNo().length() >= 16)
			{
				bookDetail.getCallNo().substring(15, bookDetail.getCallNo().length());
				((TextView) findViewById(AppResources.id.textCallNo)).setText(bookDetail.getCallNo().substring(0,
						15)
						+ "\n" + bookDetail.getCallNo().substring(15, bookDetail.getCallNo().length()));
			}
			else
			{
				((TextView) findViewById(AppResources.id.textCallNo)).setText(bookDetail.getCallNo());
			}
		}
		else
		{
			((TextView) findViewById(AppResources.id.textCallNo)).setText("");
		}

		// 소장위치
		if (bookDetail.getBookLocation() != null && bookDetail.getBookLocation().trim().length() != 0)
		{
			((TextView) findViewById(AppResources.id.textLocation)).setText(bookDetail.getBookLocation());
		}
		else
		{
			((TextView) findViewById(AppResources.id.textLocation)).setText("");
		}

		// The listener is attached in both branches; the selected state alone marks reservation as
		// unavailable, and onClick returns early for a selected button.
		if (bookDetail.getIsReservationUse() != null && bookDetail.getIsReservationUse().equalsIgnoreCase("Y"))
		{
			((Button) findViewById(AppResources.id.btnReservation)).setSelected(false);
			((Button) findViewById(AppResources.id.btnReservation)).setOnClickListener(onClick);
		}
		else
		{
			((Button) findViewById(AppResources.id.btnReservation)).setSelected(true);
			((Button) findViewById(AppResources.id.btnReservation)).setOnClickListener(onClick);
		}

		// Inter-library loan is enabled when either of the two transfer flags is "Y", compared
		// without regard to case.
		if ((bookDetail.getIsIllTransUse() != null && bookDetail.getIsIllTransUse().equalsIgnoreCase("Y") || (bookDetail.getIsLIllTransUse() != null && bookDetail.getIsLIllTransUse().equalsIgnoreCase("Y")))){
			((Button) findViewById(AppResources.id.btnIll)).setSelected(false);
			((Button) findViewById(AppResources.id.btnIll)).setOnClickListener(onClick);
		}else{
			((Button) findViewById(AppResources.id.btnIll)).setSelected(true);
			((Button) findViewById(AppResources.id.btnIll)).setOnClickListener(onClick);
		}

		// Unmanned pickup follows the same selected-state rule as reservation.
		if (bookDetail.getIsUnmanUse() != null && bookDetail.getIsUnmanUse().equalsIgnoreCase("Y"))
		{
			((Button) findViewById(AppResources.id.btnUnman)).setSelected(false);
			((Button) findViewById(AppResources.id.btnUnman)).setOnClickListener(onClick);
		}
		else
		{
			((Button) findViewById(AppResources.id.btnUnman)).setSelected(true);
			((Button) findViewById(AppResources.id.btnUnman)).setOnClickListener(onClick);
		}

		// 무인예약 버튼명 변경
		if (bookDetail.getUnmanUseBtnText() != null && bookDetail.getUnmanUseBtnText().trim().length() != 0)
		{
			((TextView) findViewById(AppResources.id.btnUnman)).setText(bookDetail.getUnmanUseBtnText());
		}
		else
		{
			((TextView) findViewById(AppResources.id.btnUnman)).setText("무인예약");
		}

		
		// E-Book 관련
		if (bookDetail.getEbookYn() != null && bookDetail.getEbookYn().equalsIgnoreCase("Y"))
		{
			// INVISIBLE keeps the printed-book area's space in the layout while the e-book area is
			// shown over it.
			findViewById(AppResources.id.layoutBook).setVisibility(View.INVISIBLE);
			findViewById(AppResources.id.layoutEBook).setVisibility(View.VISIBLE);

			// The e-book loan button gets its listener only for e-books; its selected state
			// mirrors the lending flag, which onClick checks.
			findViewById(AppResources.id.btnLoanEbook).setOnClickListener(onClick);
			if (bookDetail.getEbookLendingYn() != null && bookDetail.getEbookLendingYn().equalsIgnoreCase("Y"))
			{
				findViewById(AppResources.id.btnLoanEbook).setSelected(false);
			}
			else
			{
				findViewById(AppResources.id.btnLoanEbook).setSelected(true);
			}
		}
		else
		{
			findViewById(AppResources.id.layoutBook).setVisibility(View.VISIBLE);
			findViewById(AppResources.id.layoutEBook).setVisibility(View.INVISIBLE);
		}

		// The size line is filled when either the page count or the file size is present; with
		// page "300", size "2MB" and material "CD" it reads "300/ 2MB/ CD".
		if ((bookDetail.getEbookSize() != null && bookDetail.getEbookSize().trim().length() != 0) || (bookDetail.getBookPage() != null && bookDetail.getBookPage().trim().length() != 0))
		{
			TextView textBookSize = ((TextView) findViewById(AppResources.id.textBookSize));
			textBookSize.setText(bookDetail.getBookPage() + "/ " + bookDetail.getEbookSize());
			if (bookDetail.getBookCcompMat() != null && bookDetail.getBookCcompMat().trim().length() != 0)
			{
				textBookSize.setText(bookDetail.getBookPage() + "/ " + bookDetail.getEbookSize() + "/ " + bookDetail.getBookCcompMat());
			}
		}
	}

	/**
	 * E-book 대출 유무 확인 창을 띄우기 위한 함수
	 * 
	 * @param title
	 */
	private void showEbookLoanMsgWindow(String title, final String url)
	{
		// Building or showing the dialog can throw BadTokenException if the window is gone; the
		// error is logged and no dialog appears.
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(LibBookDetailActivity.this);
			builder.setTitle("알림");
			builder.setMessage(title + " 전자책을 대출 하시겠습니까?");
			builder.setPositiveButton("대출", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// The loan URL captured when the dialog was built is sent to
					// LoanEbookAsyncTask.
					new LoanEbookAsyncTask().execute(url);
				}

			});
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}

			});

			builder.create();
			builder.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			LibropiaLog.show(e.getMessage());
		}
	}

	/**
	 * 예약을 위한 확인 창
	 * 
	 * @param title
	 */
	private void showReservationMsgWindow(final Activity activity, String title, String bookTitle)
	{
		try
		{
			// The dialog is built on the activity passed in; the positive button reads
			// bookDetail's reservation URL at tap time, so a reload in between would use the new
			// details.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(bookTitle + " 도서를 예약 하시겠습니까?");
			builder.setPositiveButton("예약", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					BookReserveAsyncTask task = new BookReserveAsyncTask();
					task.execute(bookDetail.getReservationUrl());
				}

			});
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}

			});

			builder.create();
			builder.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			LibropiaLog.show(e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful loan or unmanned request clears bookDetail so taps are ignored until the
		// refreshed details arrive; these branches return before calling super.
		if (requestCode == GlobalVariable.ILL_ACTIVITY)
		{
			if (resultCode == RESULT_OK)
			{
				bookDetail = null;
				new BookDetailAsyncTask().execute(detailUrl);
				return;
			}
		}
		else if (requestCode == GlobalVariable.MUIN_ACTIVITY)
		{
			if (resultCode == RESULT_OK)
			{
				bookDetail = null;
				new BookDetailAsyncTask().execute(detailUrl);
				return;
			}
		}
		else if (requestCode == GlobalVariable.LOGIN_ACTIVITY)
		{
			if (resultCode == RESULT_OK)
			{
				// Only the flag is set here; the caller learns about the login when this screen
				// closes.
				isLogindInThisWindow = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.lib_book_detail);
		
		// On API 30 and later the window draws behind the system bars; the system UI flags below
		// give the same layout on older versions and dark status-bar icons on the white bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(Color.WHITE);
		// 시스템 바 영역만큼 루트 레이아웃에 여백을 준다
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.root_layout), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return windowInsets;
		});

		// 타이틀 지정
		if (getIntent().hasExtra("bookTitle") && getIntent().getStringExtra("bookTitle") != null && getIntent().getStringExtra("bookTitle").trim().length() != 0)
		{
			setTitle(getIntent().getStringExtra("bookTitle") + " 상세보기");
		}
		else
		{
			setTitle("도서 상세보기");
		}

		// Each extra is read only when present; absent ones leave the field null.
		if (getIntent().hasExtra("detailUrl"))
		{
			detailUrl = getIntent().getStringExtra("detailUrl");
		}

		if (getIntent().hasExtra("libName"))
		{
			libName = getIntent().getStringExtra("libName");
		}

		if (getIntent().hasExtra("serviceType"))
		{
			serviceType = getIntent().getStringExtra("serviceType");
		}

		if (getIntent().hasExtra("libCode"))
		{
			libCode = getIntent().getStringExtra("libCode");
		}

		// layoutProgress is shared by all tasks and the WebView's progress callback.
		layoutProgress = (LinearLayout) findViewById(AppResources.id.layoutProgress);

		// 검색된 결과가 없을 경우
		textNoData = (TextView) findViewById(AppResources.id.textNoData);
		layoutBookInfo = (LinearLayout) findViewById(AppResources.id.layoutBookInfo);

		// View 참조
		textFavoriteCount = (TextView) findViewById(AppResources.id.textFavoriteCount);

		// Any non-empty serviceType removes the shelf button without attaching a listener.
		if (serviceType != null && serviceType.trim().length() != 0)
		{
			findViewById(AppResources.id.btnAddShelf).setVisibility(View.GONE);
		}
		else
		{
			findViewById(AppResources.id.btnAddShelf).setOnClickListener(onClick);
		}

		// 좋아요 추가
		textFavoriteCount.setOnClickListener(onClick);
		// 버튼에 이벤트 추가
		findViewById(AppResources.id.btnReviewCount).setOnClickListener(onClick);
		findViewById(AppResources.id.btnComment).setOnClickListener(onClick);
		findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
		findViewById(AppResources.id.btnFaceBook).setOnClickListener(onClick);
		// 카카오톡 스토리
		findViewById(AppResources.id.btnKakao).setOnClickListener(onClick);
		// 카카오톡
		findViewById(AppResources.id.btnKakaoTalk).setOnClickListener(onClick);
		// 앨라딘
		findViewById(AppResources.id.btnAladin).setOnClickListener(onClick);

		// Only these listed library codes make the call-number send button visible and give it the
		// listener.
		if (libCode != null && (libCode.equals("999996") ||
			libCode.equals("128058") ||
			libCode.equals("128005") || 
			libCode.equals("128047") ||
			libCode.equals("128099") ||
			libCode.equals("128121")))
		{
			findViewById(AppResources.id.sendReqSign).setVisibility(View.VISIBLE);
			findViewById(AppResources.id.sendReqSign).setOnClickListener(onClick);
		}
		
		((TextView) findViewById(AppResources.id.textTitle)).setText(libName);
		// The first load runs with the detailUrl taken from the intent.
		BookDetailAsyncTask task = new BookDetailAsyncTask();
		task.execute(detailUrl);

	}
 
	@Override
	protected void onDestroy()
	{
		// Destroying the WebView here releases the one created by an OPMS loan when the screen
		// closes.
		if (opmsWebView != null)
		{
			opmsWebView.destroy();
			opmsWebView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is routed through finishDetailActivity so the login result is still set. Returning
		// true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishDetailActivity();

			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * 청구기호 전송 처리
	 * 
	 *
	 */
	private class SignAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{

		@Override
		protected void onProgressUpdate(Integer... values)
		{ 
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{

			// Builds a GET URL for the send service from the user's library number and id, the
			// library code, the book key and the book fields; text fields go through
			// getEncodedStr, the user values do not, and handPhoneNo is sent empty.
			StringBuffer buff = new StringBuffer();
			buff.append(getString(AppResources.string.url_libropia_web)).append("serviceName=MB_25_04_01_SERVICE");
			buff.append("&userNo=" + LibropiaUtil.getUserLibNumber(LibBookDetailActivity.this, libCode));
			buff.append("&userId=" + LibropiaUtil.getUserId(LibBookDetailActivity.this, true, true));
			buff.append("&encryptFromId=Y");
			buff.append("&handPhoneNo=");
			buff.append("&libCode=" + libCode);
			buff.append("&bookKey=" + bookDetail.getBookKey());
			buff.append("&callNo=" + LibropiaUtil.getEncodedStr(bookDetail.getCallNo()));
			buff.append("&bookTitle=" + LibropiaUtil.getEncodedStr(bookDetail.getTitle()));
			buff.append("&bookAuthor=" + LibropiaUtil.getEncodedStr(bookDetail.getBookAuthor()));
			buff.append("&bookPublisher=" + LibropiaUtil.getEncodedStr(bookDetail.getPublisher()));

			buff.append("&bookPublisherYear=" + LibropiaUtil.getEncodedStr(bookDetail.getPublisherYear()));
			buff.append("&libraryBookLocationRoom=" + LibropiaUtil.getEncodedStr(bookDetail.getBookLocation()));
			buff.append("&bookThumbnailURL=" + LibropiaUtil.getEncodedStr(bookDetail.getThumbnailUrl()));
			buff.append("&bookISBN=" + LibropiaUtil.getEncodedStr(bookDetail.getBookIsbn()));

			// getSimpleJsonResult is called for the built URL; its result is handled in
			// onPostExecute.
			LibropiaDataVO dataVO = LibropiaData.getSimpleJsonResult(buff.toString());

			return dataVO;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{
			// The overlay is hidden and taps re-enabled before any result branch, so they also
			// recover after a failure.
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			if (result != null && result.isNextwrokSuccess())
			{
				// As in the other tasks, only a result code of exactly "Y" counts as success.
				if (result.getResultCode() != null && result.getResultCode().equals("Y"))
				{

					// On success a dialog confirms the send and a notification repeats the title,
					// call number and location.
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "청구기호 전송이 완료되었습니다.", "확인");
					LibBookDetailActivity activity = LibBookDetailActivity.this;
					String channelIdMark = LibropiaApplication.channelIdMark;
					NotificationCompat.Builder builder = new NotificationCompat.Builder(LibBookDetailActivity.this, channelIdMark)
							.setSmallIcon(AppResources.drawable.icon_libropia_app)
							.setTicker("청구기호 전송")
							.setContentTitle("청구기호 전송").setContentText("제목 : " + bookDetail.getTitle() +
									"\n청구기호 : " + bookDetail.getCallNo() +
									"\n소장위치 : " + bookDetail.getBookLocation());

					// Every bit is set, turning on all default sound, vibration and light
					// behaviour.
					builder.setDefaults(0xFFFFFFFF);

					// Tapping the notification opens PushDialogActivity with the ticker and the
					// same three-line message.
					Intent intent = new Intent(LibBookDetailActivity.this, PushDialogActivity.class);
					intent.putExtra("ticker", "청구기호가 전송되었습니다");

					String strMsg = "제목 : " + bookDetail.getTitle() +
							"\n청구기호 : " + bookDetail.getCallNo() +
							"\n소장위치 : " + bookDetail.getBookLocation();

					intent.putExtra("msg", strMsg);
					// Request code 0 with FLAG_UPDATE_CURRENT means a later send updates the
					// extras of the same PendingIntent; FLAG_IMMUTABLE states the mutability that
					// newer platform versions require.
					builder.setContentIntent(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed id means each new send replaces the previous notification instead
					// of stacking.
					nm.notify(101, builder.build());

				}
				else
				{
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
				}

			}
			else
			{
				LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Disables taps and shows the overlay until onPostExecute.
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 전자책 대출 처리
	 * 
	 *
	 */
	private class LoanEbookAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{

		@Override
		protected void onProgressUpdate(Integer... values)
		{ 
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{

			LibropiaDataVO dataVO = null;
			// Without a URL the task returns null, which onPostExecute reports as a communication
			// error.
			if (params.length == 0)
			{
				return null;
			}
			String url = params[0];

			// The user id placeholder is filled here in the background, just before the request.
			url = getReplacedStr(url);
			dataVO = LibData.getMemberRegistResult(url);

			return dataVO;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			if (result != null && result.isNextwrokSuccess())
			{
				if (result.getResultCode() != null && result.getResultCode().equals("Y"))
				{
					// An option of "OPMS", in any case, means the content holds a URL to finish
					// the loan in a WebView; the success message then comes from OpmsWebViewClient
					// instead of here.
					if (result.getOption() != null)
					{
						String libType = (String) result.getOption();
						if (libType != null && libType.equalsIgnoreCase("OPMS"))
						{

							if (result.getContent() != null)
							{
								String url = (String) result.getContent();
								if (url != null && url.trim().length() != 0)
								{
									lendOPMSEbook(url);
									return;
								}
							}

							// An OPMS result without a usable URL ends with this message rather
							// than the success text.
							LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "전자책 대출 링크를 찾을 수 없습니다.", "확인");
							return;

						}
					}

					// Any other successful result shows the loan message with instructions for
					// opening the e-book.
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "대출 처리되었습니다.\n<전자책 보는방법>\n1.\"개인컨텐츠\"탭 선택\n2.상단 좌측 버튼\n3.\"전자책\"선택", "확인");
				}
				else
				{
					// A generic error text is used when the server sent no message.
					String msg = "오류입니다.";
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
					{
						msg = result.getResultMsg();
					}

					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", msg, "확인");
				}

			}
			else
			{
				LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}

	private class OpmsWebViewClient extends WebViewClient
	{

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			// The loan counts as finished when a page whose URL contains this path, compared in
			// lower case, finishes loading.
			if (url.toLowerCase().contains("pay/down.aspx"))
			{
				LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "대출 처리되었습니다.\n<전자책 보는방법>\n1.\"개인컨텐츠\"탭 선택\n2.상단 좌측 버튼\n3.\"전자책\"선택", "확인");
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	private class OpmsWebChromeClient extends WebChromeClient
	{

		/**
		 * Page alerts are shown as native dialogs; OK confirms the JsResult, and the dialog is not
		 * cancelable so the page waits for OK. If the window is gone the result is cancelled so
		 * the script is not left waiting. Returning true tells the WebView the alert was handled.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			try
			{
				AlertDialog.Builder b = new AlertDialog.Builder(LibBookDetailActivity.this);
				b.setTitle("알림");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				});
				b.setCancelable(false);
				b.create();
				b.show();
			}
			catch (WindowManager.BadTokenException e)
			{
				LibropiaLog.show(e.getMessage());
				result.cancel();
			}

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			if (view != null)
			{
				// The same overlay used by the tasks tracks page loading, hidden once progress
				// reaches 100.
				if (newProgress >= 100)
				{
					layoutProgress.setVisibility(View.GONE);
				}
				else
				{
					layoutProgress.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * 도서 예약을 하기 위한 네트워킹
	 *
	 */
	private class BookReserveAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{

		@Override
		protected void onProgressUpdate(Integer... values)
		{ 
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{

			LibropiaDataVO dataVO = null;
			if (params.length == 0)
			{
				return null;
			}
			String url = params[0];

			// The reservation URL is logged before the request.
			Log.e("BookReserveAsyncTask ", "url - " + url);

			dataVO = LibropiaData.getSimpleJsonResult(url);

			return dataVO;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			if (result != null && result.isNextwrokSuccess())
			{
				if (result.getResultCode() != null && result.getResultCode().equals("Y"))
				{
					// On success the server's own message is shown as the confirmation.
					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", result.getResultMsg(), "확인");
				}
				else
				{
					// Failures show the server's message when present, otherwise the generic error
					// text.
					String msg = "오류입니다.";
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
					{
						msg = result.getResultMsg();
					}

					LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", msg, "확인");
				}

			}
			else
			{
				LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 상세 검색 
	 *
	 */
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{
			// No URL yields null, which onPostExecute reports as a communication error.
			if (params.length == 0)
			{
				return null; 
			}
			// The device number is appended with "&", so detailUrl is expected to already carry a
			// query string.
			String sendUrl = params[0] + 
					"&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext());
			Log.e("책 상세정보 호출 URL = ", sendUrl.toString());
			LibropiaDataVO dataVO = LibData.getBookDetail(sendUrl);

			return dataVO;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			// A "Y" result with content fills the screen, a "Y" result without content only hides
			// the info area, other codes show the server's message in textNoData, and a network
			// failure shows the communication message.
			if (result != null && result.isNextwrokSuccess())
			{
				if (result.getResultCode() != null && result.getResultCode().equals("Y"))
				{
					// 데이터가 있으나 데이터가 없을경우
					if (result.getContent() != null)
					{
						// The content is cast to LibBookDetailVO and stored for every click
						// handler; setContent runs only when it is non-null.
						bookDetail = (LibBookDetailVO) result.getContent();
						if (bookDetail != null)
						{
							setContent();
						}
						else
						{
							layoutBookInfo.setVisibility(View.GONE);
						}
					}
					else
					{
						layoutBookInfo.setVisibility(View.GONE);
					}

				}
				else
				{
					String msg = "오류입니다.";
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
					{
						msg = result.getResultMsg();
					}

					// textNoData is made visible and the info area hidden before the message is
					// set.
					textNoData.setVisibility(View.VISIBLE);
					layoutBookInfo.setVisibility(View.GONE);
					textNoData.setText(msg);
				}
			}
			else
			{
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
			}

		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Disables taps and shows the overlay for the whole request, including reloads started
			// from onActivityResult.
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}
}
