/*
 * Shows the detail screen for one e-book and runs the loan and download flows for it. onCreate
 * reads the launch extras, binds every button to one shared click listener and starts
 * BookDetailAsyncTask. When that task succeeds it stores ebookDetail, fills the screen through
 * setContent, then starts SocialAsyncTask for the review, comment and like counts. The canBtnClick
 * flag is shared by all three background tasks and blocks most buttons while one is running. A
 * confirmed loan is routed by platform type to one of these: a lend request, an EPUB download, or
 * a WebView page whose download link starts OPMSBookInfoAsyncTask and then a download.
 */
package eco.app.libropia.v2.common.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.BadTokenException;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.download.EbookDownLoadAsyncTask;
import eco.app.libropia.v2.ebook.model.EbookDetailInfoVO;
import eco.app.libropia.v2.ebook.model.EbookDetailSocialVO;
import eco.app.libropia.v2.ebook.model.EbookTimeLoanVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;
import kr.co.obrinex.common.sliding_down.QuickAction.OnActionItemClickListener;

import java.util.ArrayList;

public class EBookDetailActivity extends AppCompatActivity {

	/**
	 * Set only when BookDetailAsyncTask gets content back, and null before that. Most click
	 * branches return while it is null. loanEbook, setContent and the background tasks read it
	 * with no check, because they are reached only after the detail has loaded.
	 */
	private EbookDetailInfoVO ebookDetail = null;
	/**
	 * Popup of loan-time options built by setTimeOption. It stays null when the time list is
	 * empty, and the btnTimeLoan click branch then shows nothing.
	 */
	private QuickAction quickAction = null;
	/**
	 * Hour pickers built by setStartEndTime. They are rebuilt each time a variable_time option
	 * becomes current.
	 */
	private QuickAction quickActionStartTime = null;
	private QuickAction quickActionEndTime = null;
	
	// 상세 관련 
	private LinearLayout layoutEbookInfo = null;
	private LinearLayout layoutProgress = null;
	private LinearLayout layoutTime = null;
	private LinearLayout layoutTimeOption = null;
	
	private TextView textNoData = null;
	
	private Button btnIntro = null;
	private Button btnIndex = null;
	private Button btnAuthor = null;
	private Button btnTimeLoan = null;
	private Button btnStartTime = null;
	private Button btnEndTime = null;
	
	private TextView textFavoriteCount = null;
	private View btnEbookLoan = null;
	
	/**
	 * Makes BookDetailAsyncTask show the progress layout only on its first run. Its onPreExecute
	 * clears the flag.
	 */
	private boolean isActivityInit = true;
	/**
	 * Busy flag shared by the tasks. Each task clears it in onPreExecute and sets it again when it
	 * finishes. BookDetailAsyncTask sets it again only after the detail is shown, so after a
	 * failed load every button that checks it stays inactive.
	 */
	private boolean canBtnClick = true;
	
	/**
	 * Copied from the launch extras in onCreate. A non-blank value hides the add-to-shelf button
	 * and makes getReplacedStr take the library code from choiceLibCode instead of shared
	 * preferences.
	 */
	private String serviceType = null;
	private String choiceLibCode = null;
	private String comcode = null;
	
	/**
	 * Fills the placeholders of a server URL before it is requested. It runs inside
	 * doInBackground, so the database lookup below happens off the UI thread. "##keyword##" is
	 * always removed. "##user_id##" becomes the e-book user id stored for the chosen library, or
	 * an empty string when no library code or no user id is found. A null URL is returned as null.
	 */
	private String getReplacedStr(String urlStr) {
		
		if(urlStr == null)
			return null;
		
		if(urlStr.contains("##keyword##"))
			urlStr = urlStr.replace("##keyword##", "");
		
		if(urlStr.contains("##user_id##")) {
		
			String libCode = null;
				
			// Which library code is used depends on how the screen was opened. With a service
			// type, the code passed in the intent is used; otherwise the library the user last
			// selected, read from shared preferences.
			if(serviceType != null && serviceType.trim().length() != 0) {
					
				libCode = choiceLibCode;
					
			}
			else {
				libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code));
			}

			// With no library there is no stored user id to look up, so the placeholder is dropped
			// and the request goes out without it.
			if(libCode == null || libCode.trim().length() == 0) {
				return urlStr.replace("##user_id##", "");
			}
			
			LibManageListDBHelper dbHelper = new LibManageListDBHelper(getApplicationContext());
			// Reads the certification record saved for that library; the e-book user id comes from
			// it.
			UserSyncDataVO syncData = dbHelper.getCertifyInfo(this, libCode);
			
			if(syncData.getEbookUserId() == null || syncData.getEbookUserId().trim().length() == 0) {
				
				return urlStr.replace("##user_id##", "");
			}
			
			urlStr = urlStr.replace("##user_id##", syncData.getEbookUserId());
		}
		
		return urlStr;
	}

	/**
	 * A single listener serves every clickable view and picks the action by view id. The close and
	 * time-picker branches ignore canBtnClick; the other branches return while a task is running.
	 */
	private OnClickListener onClick = new OnClickListener() {
		

		public void onClick(View v) {
			
			if(v.getId() == R.id.btnClose) {
				finish();
			}			
			else if(v.getId() == R.id.btnComment) {

				// 댓글 화면으로 이동 
				if(!canBtnClick) return;

				if(ebookDetail == null) return;
				
				// The comment screen receives the thumbnail, title, author, ISBN, id and comcode
				// from the loaded detail.
				BookDetailEvent.goToComment((AppCompatActivity)EBookDetailActivity.this, "1", ebookDetail.getThumnail(), ebookDetail.getTitle(), ebookDetail.getAuthor(), ebookDetail.getIsbn(), ebookDetail.getId(), ebookDetail.getComcode());
			}
			else if(v.getId() == R.id.btnAddShelf) {
				
				if(!canBtnClick) return;
				if(ebookDetail == null) return;
							
				// ISBN, id and comcode must all be non-blank before leaving for another screen.
				// The first one that is missing is reported in a dialog and nothing else happens.
				// The review and like branches below run the same checks in the same order.
				if(ebookDetail.getIsbn() == null || ebookDetail.getIsbn().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
				}
				else if(ebookDetail.getId() == null || ebookDetail.getId().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ID를 찾을 수 없습니다.", "확인");
				}
				else if(ebookDetail.getComcode() == null || ebookDetail.getComcode().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "COMCODE를 찾을 수 없습니다.", "확인");
				}
				else {
					
					// This local variable hides the field of the same name, so the shelf call
					// always uses the library saved in shared preferences. When serviceType is set
					// the shelf button is hidden in onCreate, so this branch cannot be reached
					// then.
					String choiceLibCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code));			
					BookDetailEvent.goToBookAddShelf((AppCompatActivity)EBookDetailActivity.this, "1", choiceLibCode, ebookDetail.getIsbn(), ebookDetail.getId(), ebookDetail.getComcode(), "");
				}
			}
			else if(v.getId() == R.id.btnReviewCount) {
				
				// 리뷰 상세 화면으로 이동 			
				if(!canBtnClick) return;
				if(ebookDetail == null) return;
							
				if(ebookDetail.getIsbn() == null || ebookDetail.getIsbn().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
				}
				else if(ebookDetail.getId() == null || ebookDetail.getId().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ID를 찾을 수 없습니다.", "확인");
				}
				else if(ebookDetail.getComcode() == null || ebookDetail.getComcode().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "COMCODE를 찾을 수 없습니다.", "확인");
				}
				else {
					
					BookDetailEvent.goToReviewList((AppCompatActivity)EBookDetailActivity.this, "1", ebookDetail.getIsbn(), ebookDetail.getId(), ebookDetail.getComcode());
				}
			}
			else if(v.getId() == R.id.textFavoriteCount) {
				
				// 좋아요 추가  			
				if(!canBtnClick) return;
				if(ebookDetail == null) return;
				
				if(ebookDetail.getIsbn() == null || ebookDetail.getIsbn().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
				}
				else if(ebookDetail.getId() == null || ebookDetail.getId().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ID를 찾을 수 없습니다.", "확인");
				}
				else if(ebookDetail.getComcode() == null || ebookDetail.getComcode().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "COMCODE를 찾을 수 없습니다.", "확인");
				}
				else {
					
					// The like task receives the progress layout and the like-count view, so it
					// can show progress and update the count itself.
					AddFavoriteAsyncTask favoriteTask = new AddFavoriteAsyncTask(EBookDetailActivity.this, layoutProgress, textFavoriteCount);
					favoriteTask.execute(ebookDetail.getIsbn(), ebookDetail.getComcode(), ebookDetail.getId());					
				}
				
			}			
			else if(v.getId() == R.id.btnEbookLoan) {
				
				// 전자책 대출 
				if(!canBtnClick) return;
				if(ebookDetail == null) return;
				
				showLoanMsg();
			}
			else if(v.getId() == R.id.btnIntro) {
				
				// 전자책 책 소개  			
				if(!canBtnClick) return;
				// Tapping the tab that is already selected does nothing, so the text is not reset.
				// Each tab branch selects itself, clears the other two and shows its text, or a
				// fixed "none" message when that field is blank.
				if(btnIntro.isSelected()) return;
				
				btnIntro.setSelected(true);
				btnIndex.setSelected(false);	
				btnAuthor.setSelected(false);
				
				if(ebookDetail != null && ebookDetail.getSummary() != null && ebookDetail.getSummary().trim().length() != 0) {
										
					setIntroText(ebookDetail.getSummary());
				}
				else {
					setIntroText("책 소개가 없습니다.");
				}								
			}
			
			else if(v.getId() == R.id.btnIndex) {
				
				// 전자책 책 목차  			
				if(!canBtnClick) return;
				if(btnIndex.isSelected()) return;
				
				btnIntro.setSelected(false);
				btnIndex.setSelected(true);	
				btnAuthor.setSelected(false);
				
				if(ebookDetail != null && ebookDetail.getBookIndex() != null && ebookDetail.getBookIndex().trim().length() != 0) {
					
					setIntroText(ebookDetail.getBookIndex());
				}
				else {
					setIntroText("목차가 없습니다.");
				}
			}
			
			else if(v.getId() == R.id.btnAuthor) {
				
				// 전자책 저자 소개 			
				if(!canBtnClick) return;
				if(btnAuthor.isSelected()) return;
				
				btnIntro.setSelected(false);
				btnIndex.setSelected(false);	
				btnAuthor.setSelected(true);
				
				if(ebookDetail != null && ebookDetail.getAuthorInfo() != null && ebookDetail.getAuthorInfo().trim().length() != 0) {
					
					setIntroText(ebookDetail.getAuthorInfo());
				}
				else {
					setIntroText("저자 소개가 없습니다.");
				}
			}
			
			else if(v.getId() == R.id.btnTimeLoan) {
				
				// quickAction is null when the server sent no loan-time options, so the tap is
				// ignored.
				if(quickAction != null) {
					
					quickAction.show(v);					
				}
			}	
			
			else if(v.getId() == R.id.btnStartTime) {
				
				if(quickActionStartTime != null) {
					
					quickActionStartTime.show(v);
				}
			}	
			
			else if(v.getId() == R.id.btnEndTime) {
				
				if(quickActionEndTime != null) {
					
					quickActionEndTime.show(v);
				}
			}	
			else if(v.getId() == R.id.btnKakao) {
				
				if(!canBtnClick) return;
				
				LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림","서비스 준비중입니다.", "확인");
			}
			
			else if(v.getId() == R.id.btnKakaoTalk) {
				
				if(!canBtnClick) return;
				
				LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림","서비스 준비중입니다.", "확인");
			}
			
			else if(v.getId() == R.id.btnFaceBook) {
				
				if(!canBtnClick) return;
				
			}
			
		}
	};
	
	/**
	 * Sends a confirmed loan down one path chosen by platform type. ECO and GWANAK lend through
	 * the time option stored as btnTimeLoan's tag. LIBROPIA downloads directly. opms lends inside
	 * a WebView. Every other value, including a null platform type, sends the book's lent link
	 * through EBookLendAsyncTask. The LIBROPIA and opms branches also need a non-blank link;
	 * without one, control falls through to that last path.
	 */
	private void loanEbook() {
		
		if(ebookDetail.getPlatformType() != null && (ebookDetail.getPlatformType().equalsIgnoreCase("ECO") || ebookDetail.getPlatformType().equalsIgnoreCase("GWANAK"))) { // 대출 링크 하는 부분
			
			// If no time option was stored, which happens when the time list was empty, the
			// ECO/GWANAK branch sends nothing.
			if(btnTimeLoan.getTag() == null) {
				
			}
			else {
				EbookTimeLoanVO timeVO = (EbookTimeLoanVO)btnTimeLoan.getTag();
				
				if(timeVO != null) {
					
					if(timeVO.getLentLink() != null && timeVO.getLentLink().trim().length() != 0) {

						String lentLink = timeVO.getLentLink();
						
						// Only variable_time options let the user choose hours. Fixed options send
						// their lent link unchanged.
						if(timeVO.getInputOption() != null && timeVO.getInputOption().equalsIgnoreCase("variable_time")) {
							// 시리는 시간을 선택하는 부분 가능 
							
							// 시리는 시간 선택하는 부분 
							if(btnStartTime.getText() != null && btnEndTime.getText() != null) {
							
								int startNum = Integer.parseInt(btnStartTime.getText().toString());
								int endNum = Integer.parseInt(btnEndTime.getText().toString());
								
								// The range must end after it starts. Start 5 with end 5, or start
								// 7 with end 3, shows a dialog and sends nothing.
								if(startNum > endNum) {
									
									LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "시작 시간이 끝 시간 보다 큽니다.", "확인");
									return;
								}
								else if(startNum == endNum) {
									
									LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "시작 시간과 끝 시간이 같습니다.", "확인");
									return;
								}
								else {
									
									// The chosen hours replace the placeholder as "start,end".
									// Start 9 and end 12 give "9,12" in the link.
									lentLink = lentLink.replace("##time_range##", startNum  + "," + endNum);
								}
							}
						}

						EBookLendAsyncTask lendTask  = new EBookLendAsyncTask();
						lendTask.execute(lentLink);
					}
				}
			}
		}
		else if(ebookDetail.getPlatformType() != null && ebookDetail.getPlatformType().equalsIgnoreCase("LIBROPIA") && ebookDetail.getDownloadLink() != null && ebookDetail.getDownloadLink().trim().length() != 0) {

			// 전자도서관 다운로드  링크 처리 
			String downLoadUrl = ebookDetail.getDownloadLink();
			String ebookId = ebookDetail.getId();
			String title = ebookDetail.getTitle();
			String author = ebookDetail.getAuthor();
			String thumnail = ebookDetail.getThumnail();
			String ebookLibName = ebookDetail.getEbookLibName();
			String platForm = ebookDetail.getPlatformType();
			
			// The download task receives a record with comcode LIBROPIA, file type EPUB and the
			// book's id and ISBN. The book's title, author and cover go in the execute arguments
			// below.
			MyLibEbookVO ebookVO = new MyLibEbookVO();
			ebookVO.setComcode("LIBROPIA");
			ebookVO.setId(ebookId);
			ebookVO.setFileType("EPUB");
			ebookVO.setIsbn(ebookDetail.getIsbn());
			
			EbookDownLoadAsyncTask keyTask  = new EbookDownLoadAsyncTask(EBookDetailActivity.this, ebookVO, ebookLibName, "detail");

			
			keyTask.execute(downLoadUrl, ebookId, platForm, title, author, thumnail);
		}
		else if(ebookDetail.getPlatformType() != null && ebookDetail.getPlatformType().equalsIgnoreCase("opms") && ebookDetail.getLentListLink() != null && ebookDetail.getLentListLink().trim().length() != 0) { // OPMS 대출시 
			
			// The condition requires the loan-list link because OPMSBookInfoAsyncTask later reads
			// that list. The page loaded in the WebView is the book's lent link.
			lendOPMSEbook(ebookDetail.getLentLink());
		}
		
		else { 

			// Default path: a plain lend request whose URL placeholders are filled in the
			// background.
			EBookLendAsyncTask lendTask  = new EBookLendAsyncTask();
			lendTask.execute(ebookDetail.getLentLink());			
		}
	}
	
	/**
	 * Copies ebookDetail into the views. Blank text fields become empty strings or fixed messages,
	 * and a blank thumbnail shows the built-in no-image picture.
	 */
	private void setContent() {

		// 썸네일 처리 
		if(ebookDetail.getThumnail() != null && ebookDetail.getThumnail().trim().length() != 0) {						
			ImageLoader.loadImage(ebookDetail.getThumnail(), ((ImageView)findViewById(R.id.imageBook)));
		}
		else {
			((ImageView)findViewById(R.id.imageBook)).setImageResource(R.drawable.ebook_book_noimages);
		}
		
		// 코드 처리 
		if(ebookDetail.getComcode() != null && ebookDetail.getComcode().trim().length() != 0) {
			
			((TextView)findViewById(R.id.textComcode)).setText(ebookDetail.getComcode());		
			// The holding and loan counts are shown only when a comcode exists. A blank count is
			// shown as 0.
			findViewById(R.id.textHaveCount).setVisibility(View.VISIBLE);
			findViewById(R.id.textLoanCount).setVisibility(View.VISIBLE);
			
			// 보유 처리 
			if(ebookDetail.getVolumnCount() != null && ebookDetail.getVolumnCount().trim().length() != 0) {
				((TextView)findViewById(R.id.textHaveCount)).setText(Html.fromHtml("<font color=#000000><b>보유: </b></font>" + ebookDetail.getVolumnCount()));
			}
			else {
				((TextView)findViewById(R.id.textHaveCount)).setText("보유: 0");
			}
			
			// 대출 처리 
			if(ebookDetail.getLentCount() != null && ebookDetail.getLentCount().trim().length() != 0) {
				((TextView)findViewById(R.id.textLoanCount)).setText(Html.fromHtml("<font color=#000000><b>대출 : </b></font>" + ebookDetail.getLentCount()));
			}
			else {
				((TextView)findViewById(R.id.textLoanCount)).setText("대출 : 0");
			}
		}
		else {
			
			((TextView)findViewById(R.id.textComcode)).setText("");
			findViewById(R.id.textHaveCount).setVisibility(View.GONE);
			findViewById(R.id.textLoanCount).setVisibility(View.GONE);
		}
		
		// 타틀 처리 
		if(ebookDetail.getTitle() != null && ebookDetail.getTitle().trim().length() != 0) {
			((TextView)findViewById(R.id.textBookTitle)).setText(ebookDetail.getTitle());
		}
		else {
			((TextView)findViewById(R.id.textBookTitle)).setText("");
		}
		
		// 저자 처리 
		if(ebookDetail.getAuthor() != null && ebookDetail.getAuthor().trim().length() != 0) {
			((TextView)findViewById(R.id.textBookAuthor)).setText(ebookDetail.getAuthor() + " | ");
		}
		else {
			((TextView)findViewById(R.id.textBookAuthor)).setText("");
		}
		
		// 전자책 대출 가능 여부 
		if(ebookDetail.getLendingFlag() != null && ebookDetail.getLendingFlag().equals("Y")) {
			// The loan button gets its click listener only here, so it reacts only to books whose
			// lending flag is exactly "Y".
			btnEbookLoan.setVisibility(View.VISIBLE);
			btnEbookLoan.setOnClickListener(onClick);
		}
		else {			
			btnEbookLoan.setVisibility(View.GONE);
		}
		
		// 전자책 소개 
		if(ebookDetail.getSummary() != null && ebookDetail.getSummary().trim().length() != 0) {
			setIntroText(ebookDetail.getSummary());
		}
		else {
			setIntroText("책 소개가 없습니다.");
		}
		
		// 전자도서판의 ECO, GWANAK 만 시간 대출 부분 처리 
		if(ebookDetail.getPlatformType() != null && (ebookDetail.getPlatformType().equalsIgnoreCase("ECO") || ebookDetail.getPlatformType().equalsIgnoreCase("GWANAK"))) {
			
			// Only ECO and GWANAK books show the time section and build the time options. For
			// other platforms layoutTime keeps the visibility the layout gives it.
			layoutTime.setVisibility(View.VISIBLE);
			setTimeOption(ebookDetail.getTimeList());
		}		
	}
	
	/**
	 * The text is parsed as HTML, so server summaries can carry markup; the plain fallback
	 * messages pass through unchanged.
	 */
	private void setIntroText(String introText) {
		
		((TextView)findViewById(R.id.textContent)).setText(Html.fromHtml(introText));
	}

	/**
	 * Shows the rating and the three counts. A blank count is shown as 0. Both callers check vo
	 * for null before calling.
	 */
	private void setSocialContent(EbookDetailSocialVO vo) {
		
		// 리뷰수, 통계수, 댓글수 처리 
		((RatingBar)findViewById(R.id.bookStarPoint)).setRating(vo.getBookStarPoint());
		
		if(vo.getReviewCount() != null && vo.getReviewCount().trim().length() != 0) {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + vo.getReviewCount() + ")");		
		}
		else {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");	
		}
		
		if(vo.getBookCommentCount() != null && vo.getBookCommentCount().trim().length() != 0) {
			((Button)findViewById(R.id.btnComment)).setText("댓글(" + vo.getBookCommentCount() + ")");
		}
		else {
			((Button)findViewById(R.id.btnComment)).setText("댓글(0)");
		}
				
		if(vo.getFavoriteCount() != null && vo.getFavoriteCount().trim().length() != 0) {
			textFavoriteCount.setText("좋아요 : " + vo.getFavoriteCount() + " 명");
		}
		else {
			textFavoriteCount.setText("좋아요 : 0 명");
		}
	}

	
	/**
	 * Builds the start and end hour pickers and resets the range to 0–1. It keeps the start hour
	 * below the end hour by moving the other value when a pick would break that.
	 */
	private void setStartEndTime(final ArrayList<EbookTimeLoanVO> timeList) {
				
		quickActionStartTime = new QuickAction(getApplicationContext());
		quickActionStartTime.setAnimStyle(3);
						
		if(quickActionStartTime != null) {
			
			// Start items are titled 0 to 23, so the position of a picked item equals the hour it
			// shows.
			for(int i = 0; i < 24; i++) { // 시작시간은 0~23 까지
				
				ActionItem item = new ActionItem();
				item.setTitle(i + "");
				quickActionStartTime.addActionItem(item);
			}
		}
		
		quickActionStartTime.setOnActionItemClickListener(new OnActionItemClickListener() {
			
			public void onItemClick(int pos) {
				
				btnStartTime.setText(pos+ "");
				quickActionStartTime.dismiss();
				
				// 시작 시간과 끝 시간 edit
				if(btnEndTime.getText() == null) {
										
				}
				else {
					// If the new start is not before the end, the end moves to one hour after it.
					// With end 10, picking start 10 or start 15 sets end to 11 or 16, and picking
					// start 23 sets end to 24.
					if(pos >= Integer.parseInt(btnEndTime.getText().toString())) {
						// 시작 시간이 끝 시간보다 큼 
						
						btnEndTime.setText((pos + 1)+ "");
					}
				}
			}
		});
		
		quickActionEndTime = new QuickAction(getApplicationContext());
		quickActionEndTime.setAnimStyle(3);
				
		// End items are titled 1 to 24, so the hour shown is the item position plus one.
		for(int i = 1; i < 25; i++) { // 끝시간은 1~24 까지
			
			ActionItem item = new ActionItem();
			item.setTitle(i + "");
			quickActionEndTime.addActionItem(item);
		}
		
		quickActionEndTime.setOnActionItemClickListener(new OnActionItemClickListener() {
			
			public void onItemClick(int pos) {
				
				// Position 0 shows hour 1, so the text is pos + 1.
				btnEndTime.setText((pos + 1)+ "");
				quickActionEndTime.dismiss();
				
				// 시작 시간과 끝 시간 edit
				if(btnStartTime.getText() == null) {
										
				}
				else {
					// The end hour is pos + 1. When pos is not above the start hour, the start
					// becomes pos, one hour before the end. With start 10, picking end position 5
					// (hour 6) sets start to 5, giving 5–6.
					if(pos <= Integer.parseInt(btnStartTime.getText().toString())) {
						// 끝 시간이 시작 시간 보다 작음
						
						btnStartTime.setText(pos + "");
					}
				}
			}
		});
		
		// These starting values make a valid one-hour range, so loanEbook can read both buttons as
		// numbers right away.
		btnStartTime.setText("0");
		btnEndTime.setText("1");
	}
	
	/**
	 * Builds the popup of server-supplied loan-time options and makes the first option the current
	 * one. The current option is kept as btnTimeLoan's tag, and loanEbook reads it from there.
	 */
	private void setTimeOption(final ArrayList<EbookTimeLoanVO> timeList) {
		
		// 대출 시간 처리 
		if(timeList == null || timeList.size() == 0) {
			btnTimeLoan.setText("선택 가능한 시간이 없습니다.");
			return;
		}
		
		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);
		
		for(int i = 0; i < timeList.size(); i++) {
			
			EbookTimeLoanVO vo = timeList.get(i);
			
			ActionItem item = new ActionItem();
			item.setTitle(vo.getDisplayData());
			quickAction.addActionItem(item);
		}
		
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
			
			public void onItemClick(int pos) {
				
				// The picked position is checked against the list before use.
				if(timeList.size() > pos) {
					
					EbookTimeLoanVO vo = timeList.get(pos);
					
					if(vo != null) {
						// vo 설정하는 부분 
						
						btnTimeLoan.setText(vo.getDisplayData());

						// 시간을 선택하는 부분 처리 
						if(vo.getInputOption() != null && vo.getInputOption().equalsIgnoreCase("variable_time")) {
							
							// Storing the picked option in the tag is what tells loanEbook which
							// link to call. variable_time options also show the hour pickers and
							// reset them to 0–1.
							btnTimeLoan.setTag(vo);
							layoutTimeOption.setVisibility(View.VISIBLE);
							
							setStartEndTime(timeList);
						}
						else {
							
							btnTimeLoan.setTag(vo);
							layoutTimeOption.setVisibility(View.GONE);
						}
					}
				}
				
				quickAction.dismiss();
			}
		});
		
		// The first option is the default until the user picks another. The hour pickers are built
		// for it only if it is a variable_time option.
		btnTimeLoan.setTag(timeList.get(0));
		btnTimeLoan.setText(timeList.get(0).getDisplayData());
		
		if(timeList.get(0).getInputOption() != null && timeList.get(0).getInputOption().equalsIgnoreCase("variable_time")) {
			
			layoutTimeOption.setVisibility(View.VISIBLE);
			setStartEndTime(timeList);
		}
	}
	
	/**
	 * Lends an OPMS book by loading the lent URL in the screen's WebView. JavaScript is enabled
	 * because the page's alerts and the script injected in onPageFinished depend on it. The two
	 * clients set here handle alerts, progress and the download link.
	 */
	private void lendOPMSEbook(String postDatas) {
		
		WebView webView = (WebView) findViewById(R.id.webviewOpms);
		webView.setWebViewClient(new OpmsWebViewClient());
		webView.setWebChromeClient(new OpmsWebChromeClient());
		    	
		WebSettings settings = webView.getSettings();    	
    	settings.setJavaScriptEnabled(true);
    	
    	// 전자책 대출  
    	webView.loadUrl(postDatas);    	
	}
	
	private class OpmsWebChromeClient extends WebChromeClient {

		/**
		 * Shows page alerts as a native dialog and returns true, so the WebView shows none of its
		 * own.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(EBookDetailActivity.this);
				builder.setTitle("알림");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Confirming lets the page script continue past its alert.
						result.confirm();
					}
				});
				
				builder.setCancelable(false);
				builder.create();
				builder.show();
			}
			catch(BadTokenException e) {
				LibropiaLog.show(e.getMessage()); 
				// If the window is gone the dialog cannot be shown. The alert is cancelled so the
				// page script is not left waiting.
				result.cancel();
			}

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			
			if(view == null) return;
			
			// The shared progress layout is shown while a page loads and hidden once progress
			// reaches 100.
			if(newProgress >= 100) {
				
				layoutProgress.setVisibility(View.GONE);
			}
			else {
				
				layoutProgress.setVisibility(View.VISIBLE);
			}			
		}
	}
	
	private class OpmsWebViewClient extends WebViewClient {
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			//앱을 다운로드 하는 부분 
			if(url.toLowerCase().contains("toapp://download") ) {
			
				String libSeq = url.substring(url.lastIndexOf("=")+1);

				// 다운로드 하시겠습니까? 처리 
    			showDownMsg(libSeq);

				return true;
			}	
			else {
				return super.shouldOverrideUrlLoading(view, url);	
			}
							
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// On the payment download page, a script finds the first anchor whose href contains
			// 'DownLoad?LIB_SEQ' and navigates to it, so the user does not have to tap the link.
			if(url.toLowerCase().contains("pay/down.aspx") ) {

				String jsString ="";
				
				// document 가져옴
				jsString += "var items = document.getElementsByTagName('a');";
				
				// document 루프 돌림 
				jsString +="for(var i = 0; i < items.length; i++){";
				
				// 항목 설정 
				jsString +="\tvar item = items[i];";
				
				// 속성중 href 값을 가져옴 
				jsString +="\tvar aTagValue = item.getAttribute('href');";
				
				// 속성중 DownLoad 가 있는지 체킹 
				jsString +="\tif(aTagValue && aTagValue.indexOf('DownLoad?LIB_SEQ') != -1){";
				
				// 현제 url 을 aTagValue 로 설정 
				jsString +="\t\tlocation.href = aTagValue;";
				
				// dom 루프 break
				jsString +="\t\t break;";
				
				jsString +=" \t}";
	
				jsString +=" }";
				
				view.loadUrl("javascript:" + jsString);				
			}			
			
		}
	}
	
	/**
	 * Runs after the page reports the loan. It hides the loan button, then asks whether to
	 * download now; on OK, OPMSBookInfoAsyncTask looks up the loan with the key from the
	 * intercepted URL.
	 */
	private void showDownMsg(final String downNum) {
		
		try {
			// The loan is already made at this point, so the button is hidden even if the user
			// declines the download.
			btnEbookLoan.setVisibility(View.GONE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(EBookDetailActivity.this);
			builder.setTitle("알림");
			builder.setMessage("대출 처리 되었습니다.\n다운로드 받으시겠습니까?");
			builder.setPositiveButton("확인", 
					new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							
							OPMSBookInfoAsyncTask bookInfoTask = new OPMSBookInfoAsyncTask(downNum);
							bookInfoTask.execute();							
						}
					});

			builder.setNegativeButton("취소", 
					new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});

			builder.setCancelable(false);
			builder.create();
			builder.show();
		}
		catch(BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * Looks up the user's OPMS loan list for the record matching a loan key, then starts the
	 * download for it. A cancellable spinner is shown meanwhile.
	 */
	public class OPMSBookInfoAsyncTask extends AsyncTask<String, Integer, MyLibEbookVO> {
		
		private ProgressDialog progressDialog = null;
		private String downNum = "";

		public OPMSBookInfoAsyncTask(String downNum) {
			
			this.downNum = downNum;;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(EBookDetailActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("다운로드 정보 생성중..");
			
			progressDialog.setOnCancelListener(new OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					
					// Cancelling the spinner, for example with the back key, also cancels the
					// task.
					OPMSBookInfoAsyncTask.this.cancel(true);
				}
			}); 
			
			try {
				progressDialog.show();
			}
			catch(BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}
			catch(IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		/**
		 * Returns the first loan whose lent key equals downNum and whose library name equals the
		 * book's. A failed request, a result code other than "Y", a blank loan-list link or no
		 * match all give null.
		 */
		@Override
		protected MyLibEbookVO doInBackground(String... params) {
			
			// OPMS 상세 정보 가져옴 
			if(ebookDetail.getLentListLink() != null && ebookDetail.getLentListLink().trim().length() != 0) {
								
				// OPMS 대출 목록 가져옴 
				LibropiaDataVO dataVO = MyLibData.getMyLibEbookList(EBookDetailActivity.this, ebookDetail.getLentListLink());
				
				if(dataVO != null && dataVO.isNextwrokSuccess() && dataVO.getResultCode() != null && dataVO.getResultCode().equals("Y")) {
					
					if(dataVO.getContent() != null) {
						
						ArrayList<MyLibEbookVO> ebookList = (ArrayList<MyLibEbookVO>)dataVO.getContent();
						
						if(ebookList != null) {
							// 대출목록 돌리는 부분
							for(int i = 0; i < ebookList.size(); i++) {
								
								if(ebookList.get(i) != null && ebookList.get(i).getLentKey() != null && ebookList.get(i).getLentKey().equals(downNum)) {
									// OPMS 대출 번호가 같은지 확인
									
									if(ebookList.get(i).getEbookLibName() != null && ebookList.get(i).getEbookLibName().equals(ebookDetail.getEbookLibName())) {
										// 전자도서관 이름이 같은지 확인
										
										return ebookList.get(i);
									}
								}
							}
						}
					}
				}				
			}
			else {
				return null;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(MyLibEbookVO ebookVO) {
			
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {

				try {
					progressDialog.dismiss();
				}
				catch(BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}
				catch(IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
			
			if(ebookVO != null) {
				
				String ebookLibName = ebookDetail.getEbookLibName();
				
				// A found record goes to the download task with an empty URL, the loan key and
				// platform "OPMS". The record itself carries the rest of the download data.
				EbookDownLoadAsyncTask downKeyTask  = new EbookDownLoadAsyncTask(EBookDetailActivity.this, ebookVO, ebookLibName, "detail");
				downKeyTask.execute("", downNum, "OPMS");				
			}
			else {
				
				// With no matching record, the user is told to download again from their personal
				// content.
				LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "다운로드 정보를 가져올 수 없습니다.\n개인컨텐츠에서 다시 다운로드 하시기 바랍니다.", "확인");
			}
		}
	}
	
	/**
	 * Asks the user to confirm the loan, naming the title when there is one; only OK calls
	 * loanEbook.
	 */
	private void showLoanMsg() {
		
		try {
			
			String loanTitle = "";
			
			if(ebookDetail.getTitle() != null) {
							
				loanTitle = ebookDetail.getTitle() + " 전자책을 대출 하시겠습니까?";
			}
			else {
				loanTitle = "전자책을 대출 하시겠습니까?";
			}		
			
			AlertDialog.Builder builder = new AlertDialog.Builder(EBookDetailActivity.this);
			builder.setTitle("알림");
			builder.setMessage(loanTitle);
			builder.setPositiveButton("확인", new android.content.DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int which) {
	
					dialog.dismiss();
					
					// 대출요청  
					loanEbook();
				}
			});
			
			builder.setNegativeButton("취소", new android.content.DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
				}
			});
			
			builder.setCancelable(false);
			builder.create();
			builder.show();
		}
		catch(BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebook_detail);
		
		// From Android 11 the window draws behind the system bars. The flags on the next line do
		// the same on older versions and give dark status-bar icons on the white bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(Color.WHITE);

		// Pads the root layout by the system-bar insets so content stays out from under the bars.
		// The insets are returned unconsumed, so child views receive them as well.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (view, insets) -> {
            Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom);
            return insets;

        });

		
		if(getIntent().hasExtra("bookTitle") && getIntent().getStringExtra("bookTitle") != null && getIntent().getStringExtra("bookTitle").trim().length() != 0) {	
			
			setTitle(getIntent().getStringExtra("bookTitle") + " 상세보기");
		}	
		else {
			
			setTitle("전자책 상세보기");
		}
		
		String detailUrl = null;
		
		// When the extra is missing, detailUrl stays null and getReplacedStr passes that null on
		// to the detail request.
		if(getIntent().hasExtra("detailUrl")) {
			detailUrl = getIntent().getStringExtra("detailUrl");
		}
		
		if(getIntent().hasExtra("serviceType")) {
			
			serviceType = getIntent().getStringExtra("serviceType");
		}
		
		if(getIntent().hasExtra("choiceLibCode")) {
			
			choiceLibCode = getIntent().getStringExtra("choiceLibCode");
		}		
		
		if(getIntent().hasExtra("comcode")) {
			
			comcode = getIntent().getStringExtra("comcode");
		}			
			
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		textNoData = (TextView)findViewById(R.id.textNoData);
		layoutEbookInfo = (LinearLayout)findViewById(R.id.layoutEbookInfo);
		layoutTime = (LinearLayout)findViewById(R.id.layoutTime);
		layoutTimeOption = (LinearLayout)findViewById(R.id.layoutTimeOption);
		
		btnIntro = (Button)findViewById(R.id.btnIntro);
		btnIndex = (Button)findViewById(R.id.btnIndex);
		btnAuthor = (Button)findViewById(R.id.btnAuthor);
		btnTimeLoan = (Button)findViewById(R.id.btnTimeLoan);
		btnStartTime = (Button)findViewById(R.id.btnStartTime);
		btnEndTime = (Button)findViewById(R.id.btnEndTime);
		
		textFavoriteCount = (TextView)findViewById(R.id.textFavoriteCount);
		btnEbookLoan = findViewById(R.id.btnEbookLoan);
 

		// 시작/끝 시간 설정 부분
		btnStartTime.setOnClickListener(onClick);
		btnEndTime.setOnClickListener(onClick);
	
		// 시간 선택 버튼 이벤트 처리 
		btnTimeLoan.setOnClickListener(onClick);
		
		// 탭 버튼 이벤트 처리 
		btnIntro.setSelected(true);		
		
		btnIntro.setOnClickListener(onClick);
		btnIndex.setOnClickListener(onClick);
		btnAuthor.setOnClickListener(onClick);
		
		textFavoriteCount.setOnClickListener(onClick); // 좋아요 이벤트 처리 
				
		findViewById(R.id.btnReviewCount).setOnClickListener(onClick); // 리뷰 수/상세 이벤트 처리 
		findViewById(R.id.btnComment).setOnClickListener(onClick); // 댓글 수/상세 이벤트 처리 
		findViewById(R.id.btnClose).setOnClickListener(onClick); // 닫기 처리
		
		findViewById(R.id.btnKakao).setOnClickListener(onClick);
		findViewById(R.id.btnFaceBook).setOnClickListener(onClick);
		findViewById(R.id.btnKakaoTalk).setOnClickListener(onClick);	
		
		// With a service type the shelf button is hidden and never gets a listener.
		if(serviceType != null && serviceType.trim().length() != 0) {
			// 서재 담아가기 버튼 숨김  			
			findViewById(R.id.btnAddShelf).setVisibility(View.GONE);
		}		
		else {			
			// 서재 담아가기 이벤트 처리 
			findViewById(R.id.btnAddShelf).setOnClickListener(onClick);
		}
		
		// 타이틀 설정 
		((TextView)findViewById(R.id.textTitle)).setText("전자책 상세보기");
		
		// 상세 정보 가져오는 부분 
		BookDetailAsyncTask task = new BookDetailAsyncTask();
		// Loading starts here, and everything else on the screen waits for this task's result.
		task.execute(detailUrl);				
	}	
	
	/**
	 * Sends one lend request and reports the outcome in a dialog. It blocks buttons and shows the
	 * spinner while the request runs.
	 */
	private class EBookLendAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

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
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			
			if(params.length == 0) return null;
			String url = null; 

			url = params[0];
			
			LibropiaDataVO dataVO = null;
			
			// Placeholders are filled here in the background, because getReplacedStr may read the
			// database.
			dataVO = EbookData.getSimpleResult(getReplacedStr(url));
			
			return dataVO;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO dataVO) {
			
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;

			if(dataVO == null || !dataVO.isNextwrokSuccess()) {
				LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");				
				return;
			}					
			
			// A result code of "Y" or "OK", in any letter case, counts as success and the user is
			// told where to find the book.
			if(dataVO.getResultCode() != null && (dataVO.getResultCode().equalsIgnoreCase("Y") || dataVO.getResultCode().equalsIgnoreCase("OK"))) {
				// 정상 대출 처리가 되었을 경우 
					
				LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "대출 처리되었습니다.\n<전자책 보는방법>\n1.\"개인컨텐츠\"탭 선택\n2.상단 좌측 버튼\n3.\"전자책\"선택", "확인");
			}		
			else {
				
				// Any other code shows the server's message, or a generic error when the message
				// is empty.
				String msg = "오류입니다.";
				
				if(dataVO.getResultMsg() != null && dataVO.getResultMsg().length() != 0) {
					msg = dataVO.getResultMsg();
				}

				LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", msg, "확인");
				
				return;
			}			
		}		
	}
	
	/**
	 * Fetches the rating and the review, comment and like counts once the detail has loaded. It
	 * blocks buttons while it runs.
	 */
	private class SocialAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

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
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			
			String comcode = null;
			String id = null;
			String isbn = null;			
			
			if(ebookDetail.getComcode() != null && ebookDetail.getComcode().trim().length() != 0) {
				
				comcode = ebookDetail.getComcode();
			}
			
			if(ebookDetail.getId() != null && ebookDetail.getId().trim().length() != 0) {
				
				id = ebookDetail.getId();
			}
			
			if(ebookDetail.getIsbn() != null && ebookDetail.getIsbn().trim().length() != 0) {
				
				isbn = ebookDetail.getIsbn();
			}			
			
			// A request is made only when comcode, id and ISBN are all non-blank. Otherwise null
			// is returned and the counts are shown as zero.
			if(comcode == null || comcode.trim().length() == 0) {
				
				return null;
			}
			else if(id == null || id.trim().length() == 0) {
				
				return null;
			}
			else if(isbn == null || isbn.trim().length() == 0) {
				
				return null;
			}
			
			LibropiaDataVO dataVO = null;
			
			// 소셜 정보 가져오는 부분 
			StringBuffer urlBuffer = new StringBuffer();
			// The request is the base web URL from resources followed by a fixed service name and
			// the book's comcode, id and ISBN as query parameters.
			urlBuffer.append(getResources().getString(R.string.url_libropia_web));
			urlBuffer.append("serviceName=MB_21_04_01_SERVICE");
			urlBuffer.append("&comCode=" + comcode);
			urlBuffer.append("&comKey=" + id);
			urlBuffer.append("&bookIsbn=" + isbn);		
			
			dataVO = EbookData.getDetailSocial(urlBuffer.toString());
			
			return dataVO;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO dataVO) {
			
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			// 데이터 없을 경우 
			if(dataVO == null || dataVO.getContent() == null) {
				
				// 리뷰수, 좋아요 , 댓글수 처리 
				((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
				((Button)findViewById(R.id.btnComment)).setText("댓글(0)");
				textFavoriteCount.setText("좋아요 : 0 명");
				
				return;
			}
			
			EbookDetailSocialVO socialVO = (EbookDetailSocialVO)dataVO.getContent();
			
			if(socialVO == null) {
				
				((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
				((Button)findViewById(R.id.btnComment)).setText("댓글(0)");
				textFavoriteCount.setText("좋아요 : 0 명");
				
				return;
			}
			
			setSocialContent(socialVO);
		}
		
	}
	
	/**
	 * Fetches and parses the book detail from the launch URL. It fills the screen, or replaces it
	 * with a message, and then starts the social request.
	 */
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			canBtnClick = false;
			
			// The progress layout is shown only on the first run.
			if(isActivityInit) {
				
				isActivityInit = false;				
				
				layoutProgress.setVisibility(View.VISIBLE);
			}			
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			
			if(params.length == 0) return null;
			
			String detailUrl = null;
			
			detailUrl = params[0];
			
			LibropiaDataVO dataVO = null;
			
			// 전자책 상세 정보 가져오는 부분 
			dataVO = EbookData.getEbookDetail(getReplacedStr(detailUrl));
			
			return dataVO;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO dataVO) {
			
			layoutProgress.setVisibility(View.GONE);
			
			// 데이터 없을 경우 
			if(dataVO == null || !dataVO.isNextwrokSuccess()) {
				
				textNoData.setVisibility(View.VISIBLE);
				layoutEbookInfo.setVisibility(View.GONE);
				
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
				return;
			}
			
			// This check needs exactly "Y" and is case-sensitive, unlike the lend task, which also
			// accepts "OK".
			if(dataVO.getResultCode() == null || !dataVO.getResultCode().equals("Y")) {
		    	
				String msg = "오류입니다.";
				
				if(dataVO.getResultMsg() != null && dataVO.getResultMsg().length() != 0) {
					
					msg = dataVO.getResultMsg();
				}
				
		    	
		    	textNoData.setVisibility(View.VISIBLE);
		    	layoutEbookInfo.setVisibility(View.GONE);
		    	
		    	textNoData.setText(msg);
		    	return;
		    }
			
			if(dataVO.getContent() != null) {
				
				ebookDetail = (EbookDetailInfoVO)dataVO.getContent();
			}			
			
			// With no detail object the info layout is hidden. No message is shown and canBtnClick
			// stays false.
			if(ebookDetail == null) {
				
				layoutEbookInfo.setVisibility(View.GONE);
				return;
			}
			
			// The screen is filled before buttons are enabled, so no click handler sees a
			// half-built screen. The social task runs last because it needs the detail's comcode,
			// id and ISBN.
			setContent();
			
			canBtnClick = true;
			
			// 소셜 
			SocialAsyncTask socialTask = new SocialAsyncTask();
			socialTask.execute();	
		}		
	}
}
