/*
 * Shows one book's details and a paged list of user comments from the server, where the user can
 * delete their own comments, report other users' comments or open the comment-writing screen.
 * onCreate reads the book fields from the intent extras, and onResume cancels any running load,
 * resets the list through initList and starts DataAsyncTask for page 1. Each DataAsyncTask appends
 * one page to listData. ListArrayAdapter renders rows from that same list and starts the next page
 * when the last row is drawn. The canDataLoad flag is shared by both tasks and the click handler
 * as a busy guard. A confirmed delete runs CommentDelAsyncTask, which reloads from page 1 on
 * success.
 */
package eco.app.libropia.v2.social.comment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.social.data.SocialData;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.view.ThumbnailZoomAnimator;

public class UserCommentBookDetailActivity extends AppCompatActivity{    
	/**
	 * Sent as pageCount, and getView pages further only once at least this many items are loaded.
	 */
	private final int ITEMS_PER_PAGE = 10;		//한 페이지에 아이템 개수
	/**
	 * The adapter is built on this same list, so appending here and calling notifyDataSetChanged
	 * shows the new rows.
	 */
	private ArrayList<UserCommentVO> listData = new ArrayList<>();
	private ArrayAdapter<UserCommentVO> listAdapter = null;
	private LinearLayout layoutProgress = null;
	private ListView listComment = null;
	private TextView textNoData = null;
	private TextView textWrittenCount = null;
	/**
	 * Shown while more pages remain; added when the adapter is created and removed once totalCount
	 * is at most listData.size().
	 */
	private View footer = null;
	/**
	 * Stays 0 if the server never returns a count, so the footer is then removed after the first
	 * page.
	 */
	private int totalCount = 0;
	/**
	 * One-based page number sent as currentCount; getView increments it before each further load.
	 */
	private int page = 1;
	/**
	 * Lets the progress layout appear only for the first load after initList, not for later pages.
	 */
	private boolean isInit = true;
	private boolean canDataLoad = true;		//데이터 로드 가능 여부
	/**
	 * Kept so onResume can cancel a load still in flight before starting a new one.
	 */
	private DataAsyncTask dataTask = null;
	
	private String bookType = null;
	private String imageUrl = "";
	private String title = "";
	private String author = "";
	private String isbn = "";
	private String comcode = "";
	private String comKey = "";
	/**
	 * Compared with each comment's user id to choose between the delete button and the report
	 * button.
	 */
	private String userId = null;
	
	/**
	 * Resets paging to page 1 and drops the adapter, so the next onPostExecute re-adds the footer
	 * and sets a fresh adapter. The adapter is notified before being nulled so the list view
	 * redraws empty at once.
	 */
	private void initList() {
		this.page = 1;
		this.isInit = true;
		
		this.listData.clear();

		if (this.listComment != null) {
			this.listComment.removeFooterView(this.footer);
		}

		if (this.listAdapter != null) {
			this.listAdapter.notifyDataSetChanged();
			this.listAdapter = null;
		}
	}
	
	//책상세정보 셋팅
	private void setBookDetail() {
		// A null or blank URL shows the bundled no-image drawable instead of loading.
		ImageView imgBookCover = (ImageView)findViewById(R.id.imageBook);  //이미지
		
		//이미지가 없는 경우
		if (this.imageUrl == null || this.imageUrl.trim().length() == 0) {
			imgBookCover.setImageResource(R.drawable.ebook_book_noimages);
		}
		else {
			ImageLoader.loadImage(this.imageUrl, imgBookCover);
		}
		
		((TextView)findViewById(R.id.textBookTitle)).setText(this.title);
		((TextView)findViewById(R.id.textAuthor)).setText(this.author);
		((TextView)findViewById(R.id.textIsbn)).setText("ISBN : " + this.isbn);
	}
	
	//'삭제' 메시지
	private void showDeleteMsg(final String writeDate) {
		// A BadTokenException, raised when the activity window can no longer show a dialog, is
		// only logged.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("알림");
			builder.setMessage("삭제 하시겠습니까?");
			
			builder.setPositiveButton("삭제", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// writeDate is the value set as the row's delete-button tag and is passed to
					// the delete request.
					new CommentDelAsyncTask().execute(writeDate);
				}
			});
			
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			// Not cancellable, so the dialog closes only through one of its two buttons.
			builder.setCancelable(false);
			builder.create();
			builder.show();
		}
		catch(WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * 버튼 클릭 이벤트
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		// Handles the close and write buttons and every row's delete and report buttons,
		// dispatching on view id.
		public void onClick(View v) {
			if (v.getId() == R.id.btnClose) {				
				finish();
			}
			else if (v.getId() == R.id.btnDel) {
				// The tag is the writeDate set in getView, and bookType must be set because the
				// delete task calls bookType.equals.
				if (!canDataLoad || v.getTag() == null || bookType == null) return;
				
				String writeDate = (String)v.getTag();
				
				showDeleteMsg(writeDate);				
			}
			else if (v.getId() == R.id.btnWriteComment) {	
				// Ignored while a load or delete task is running.
				if (!canDataLoad) return;
				
				//isbn 없으면 등록안되게
				if (isbn == null || isbn.trim().length() == 0 || bookType == null) {
					LibropiaUtil.showMsgWindow(UserCommentBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}

				Intent intent = new Intent(UserCommentBookDetailActivity.this, UserCommentRegistActivity.class);
				intent.putExtra("isbn", isbn);
				intent.putExtra("bookType", bookType);
				intent.putExtra("comcode", comcode);
				intent.putExtra("comKey", comKey);
				// When the user returns, onResume reloads the list from page 1, so a new comment
				// shows up.
				startActivity(intent);
			} else if (v.getId() == R.id.btnReport) {

				// The tag is the row position set by getView, used to look up the comment in
				// listData.
				if (!canDataLoad || v.getTag() == null) return;

				int position = (int)v.getTag();

				ReportDialog.newInstance(title, isbn, listData.get(position).getCommentBody(),
						listData.get(position).getWriter(), listData.get(position).getUserId(),
						listData.get(position).getWriteDate()).show(getSupportFragmentManager(), "reportDialog");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_comment_book_detail);

		LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		this.layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress); 		//로딩 레이아웃
		this.listComment = (ListView)findViewById(R.id.listComment);				//리스트뷰
		this.textNoData = (TextView)findViewById(R.id.textNoData);					//데이터 없음 텍스트
		this.textWrittenCount = (TextView)findViewById(R.id.textWrittenCount);		//작성자숫자 텍스트		
		// Inflated once and reused: added and removed as the paging state changes.
		this.footer = mInflater.inflate(R.layout.listfooter, null);					//리스트 푸터
		
		findViewById(R.id.btnWriteComment).setOnClickListener(this.onClick);			//댓글쓰기 버튼 클릭 이벤트
		findViewById(R.id.btnClose).setOnClickListener(this.onClick);					//닫기 버튼 클릭 이벤트
		
		//리스트 디바이더
		this.listComment.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		this.listComment.setDividerHeight(2);
		
		if (getIntent().hasExtra("bookType")) {			// 1:e-book
			this.bookType = getIntent().getStringExtra("bookType");
		}
		if (getIntent().hasExtra("imageUrl")) {			//이미지
			this.imageUrl = getIntent().getStringExtra("imageUrl");
		}
		if (getIntent().hasExtra("title")) {			//제목
			this.title = getIntent().getStringExtra("title");
		}
		if (getIntent().hasExtra("author")) {			//저자
			this.author = getIntent().getStringExtra("author");
		}
		if (getIntent().hasExtra("isbn")) {				//isbn
			this.isbn = getIntent().getStringExtra("isbn");
		}
		if (getIntent().hasExtra("comcode")) {			//도서관코드
			this.comcode = getIntent().getStringExtra("comcode");
		}
		if (getIntent().hasExtra("comKey")) {			//도서관코드 변환값
			this.comKey = getIntent().getStringExtra("comKey");
		}
		
		// getStringExtra can return null even when the key exists, and string concatenation would
		// put the text "null" into the request URL.
		if (this.comcode == null) {
			this.comcode = "";
		}
		
		if (this.comKey == null) {
			this.comKey = "";
		}
		
		if (this.isbn == null) {
			this.isbn = "";
		}
		
		if (this.title != null && this.title.trim().length() != 0) {
			setTitle(this.title + "의 이용자 댓글 보기");
		}
		else {
			setTitle("이용자 댓글 도서 상세보기");
		}
		
		//타이틀
		String pageTxt = "";
		
		// bookType "1" selects the e-book label; any other value, including null, selects the
		// general-book label.
		if (this.bookType != null && this.bookType.equals("1")) {			
			pageTxt = "전자책 댓글";
		}
		else {
			pageTxt = "일반도서 댓글";
		}
		
		((TextView)findViewById(R.id.textTitle)).setText(pageTxt);
		
		this.userId = LibropiaUtil.getUserId(getApplicationContext(), false, false);
		
		//책상세정보 셋팅
		setBookDetail();
	}

	@Override
	protected void onResume() {
		// Runs after onCreate and on each return to the screen, so the list is always rebuilt from
		// page 1.
		super.onResume();
		
		if (dataTask != null) {
			// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the old
			// task cannot append to the reset list.
			dataTask.cancel(true);
		}
		
		initList();
		
		dataTask = new DataAsyncTask();
		dataTask.execute();
	}

	/**
	 * 댓글 리스트 가져오기<br>
	 * 1:e-book
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		@Override
		protected LibropiaDataVO doInBackground(String... parmas) {
			//요청 URL 셋팅
			StringBuffer sbURL = new StringBuffer();
			// The query is appended straight to the base URL resource; for example, page 2 gives
			// currentCount=2&pageCount=10.
			sbURL.append(getResources().getString(R.string.url_libropia_web));

			if ("1".equals(bookType)) {			//e-book 댓글
				sbURL.append("serviceName=MB_21_02_02_SERVICE");	
			}
			else {
				sbURL.append("serviceName=MB_21_01_02_SERVICE");
			}
	
			sbURL.append("&currentCount=" + page);							//현재 페이지
			sbURL.append("&pageCount=" + ITEMS_PER_PAGE);					//페이지 개수			
			sbURL.append("&bookIsbn=" + isbn);								//isbn			
			sbURL.append("&comCode=" + comcode);							//도서관코드			
			sbURL.append("&comKey=" + comKey);								//도서관코드 변환값			
			sbURL.append("&deviceType=" + getResources().getString(R.string.device_type));
			
			//댓글 리스트 요청
			return SocialData.getCommentList(sbURL.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// Stops a cancelled task from changing the list or the views.
			if (isCancelled()) return;
			
			if (result != null && result.getContent() != null) {
				// Appended rather than replaced, so pages add up in listData until initList clears
				// it.
				ArrayList<UserCommentVO> resultData = (ArrayList<UserCommentVO>) result.getContent();

				for (int i = 0; i < resultData.size(); i++) {
					listData.add(resultData.get(i));					
				}

				if (result.getTotalCount() != null) {
					// Updated only when a count is present, so a failed response keeps the
					// previous total.
					totalCount = Integer.parseInt(result.getTotalCount());
					textWrittenCount.setText("참여자 수 " + totalCount  + " 명");
				}
			}
			else {
				textWrittenCount.setText("");
			}
			
			layoutProgress.setVisibility(View.GONE);
			
			// Only the first response after initList creates the adapter and adds the footer;
			// later pages reuse both.
			if (listAdapter == null) {
				listComment.addFooterView(footer);

				listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.user_comment_book_detail_cell, listData);
				listComment.setAdapter(listAdapter);
			}
			
			//푸터 삭제
			if (totalCount <= listData.size()) {
				listComment.removeFooterView(footer);
			}
			
			// Reopens paging and the buttons now that the response has been handled.
			canDataLoad = true;

			// A network failure shows the communication message; a code other than "Y" shows the
			// server message or a generic one.
			if (result != null && result.isNextwrokSuccess()) {
				if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
					//데이터 없음 셋팅
					if (listData.size() == 0) {
						String resultMsg = null;

						// On success with no rows, the server message is preferred and the no-data
						// string resource is the fallback.
						if (result.getResultMsg() == null || result.getResultMsg().length() == 0) {
							resultMsg = getResources().getString(R.string.msg_no_data);
						}
						else {
							resultMsg = result.getResultMsg();
						}

						listComment.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(resultMsg);
					}
					else {
						listComment.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}

					// Redraws the list so the appended page becomes visible.
					listAdapter.notifyDataSetChanged();
				}
				else {
					String resultMsg = "오류입니다.";
					
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						resultMsg = result.getResultMsg();
					}
					
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(resultMsg);
				}
			}
			else {
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}		
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Set before doInBackground starts, so getView does not start a second load for the
			// same page.
			canDataLoad = false;
			
			if (isInit) {
				isInit = false;
				
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//list adapter
	private class ListArrayAdapter extends ArrayAdapter<UserCommentVO> {
		private ArrayList<UserCommentVO> items = null;
		private int resource = -1;

		public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<UserCommentVO> objects) {
			super(context, textViewResourceId, objects);
			// The same list the activity fills, which is why getView also reads listData.size().
			this.items = objects;
			this.resource = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MenuListViewHolder viewHolder;

			// Holder pattern: child views are looked up once per inflated row and reused when the
			// row is recycled.
			if (v == null) {
				LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(this.resource, parent, false);

				viewHolder = new MenuListViewHolder();

				viewHolder.imageUser = (ImageButton)v.findViewById(R.id.imageUser);
				viewHolder.textWriter = (TextView)v.findViewById(R.id.textWriter);
				viewHolder.textContent = (TextView)v.findViewById(R.id.textContent);
				viewHolder.textDate = (TextView)v.findViewById(R.id.textDate);
				viewHolder.btnDel = (Button)v.findViewById(R.id.btnDel);
				viewHolder.bookStarPoint = (RatingBar)v.findViewById(R.id.bookStarPoint);
				viewHolder.btnReport = (Button)v.findViewById(R.id.btnReport);
				
				v.setTag(viewHolder);
			}
			else {
				viewHolder = (MenuListViewHolder)v.getTag();
			}

			// Bounds check against the backing list before reading the row's comment.
			if (this.items.size() > position) {
				UserCommentVO resultData = this.items.get(position);

				if (resultData != null) {
					if (resultData.getUserProfile() != null && resultData.getUserProfile().length() != 0) {
						ImageLoader.loadImage(resultData.getUserProfile(), viewHolder.imageUser);

						// A profile image path containing the default-image marker gets no zoom
						// listener; a recycled row has its listener cleared.
						if (!resultData.getUserProfile().contains("default$.png")) {
							final ImageView imageView = viewHolder.imageUser;
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Drawable drawable = imageView.getDrawable();
									new ThumbnailZoomAnimator().zoomFromThumbnail(UserCommentBookDetailActivity.this, imageView, drawable);
								}
							});
						} else {
							viewHolder.imageUser.setOnClickListener(null);
						}
					}
					else {
						if (viewHolder.imageUser != null) {
							if (resultData.getUserSex() != null && resultData.getUserSex().equalsIgnoreCase("f")) {
								viewHolder.imageUser.setImageResource(R.drawable.user_icon_w);
							}
							else {
								viewHolder.imageUser.setImageResource(R.drawable.user_icon);
							}
							// Cleared because a recycled row may still carry a zoom listener from
							// an earlier comment.
							viewHolder.imageUser.setOnClickListener(null);
						}
					}

					if (resultData.getCommentBody() != null) {
						viewHolder.textContent.setText(resultData.getCommentBody());
					}
					else {
						viewHolder.textContent.setText("");
					}

					if (resultData.getUserId() != null) {
						viewHolder.textWriter.setText(resultData.getWriter());
					}
					else {
						viewHolder.textWriter.setText("");
					}
					
					if (resultData.getWriteDate() != null) {
						viewHolder.textDate.setText(resultData.getWriteDate());
					}
					else {
						viewHolder.textDate.setText(resultData.getWriteDate());
					}
					
					viewHolder.bookStarPoint.setRating(resultData.getStarPoint());
					
					//본인 아이디에 '삭제' 버튼
					if (resultData.getUserId() != null && resultData.getUserId().equals(userId) && resultData.getWriteDate() != null && resultData.getWriteDate().trim().length() != 0) {
						viewHolder.btnDel.setVisibility(View.VISIBLE);
						viewHolder.btnDel.setOnClickListener(onClick);
						viewHolder.btnDel.setTag(resultData.getWriteDate());
						viewHolder.btnReport.setVisibility(View.GONE);
						viewHolder.btnReport.setTag(null);
					}
					else {
						viewHolder.btnDel.setVisibility(View.GONE);
						viewHolder.btnDel.setTag(null);
						viewHolder.btnReport.setVisibility(View.VISIBLE);
						viewHolder.btnReport.setOnClickListener(onClick);
						// The position lets the click handler fetch this comment's fields for the
						// report dialog.
						viewHolder.btnReport.setTag(position);
					}
				}
			}
			
			//파싱된 아이템 수
			int itemCnt = listData.size();
			
			//데이터 파싱 가능 하고 토탈개수가 현재 파싱된 개수보다 큰 경우
			if (ITEMS_PER_PAGE <= itemCnt && totalCount > itemCnt) {
				//맨마지막
				if (position == itemCnt - 1) {
					// getView can run for the last row several times, and this flag keeps it to
					// one load per page.
					if (canDataLoad) {
						page++;
						
						dataTask = new DataAsyncTask();
						dataTask.execute();
					}
				}
			}
			
			return v;
		}

		//리스트 셀 뷰 홀더
		public class MenuListViewHolder {
			public ImageButton imageUser;
			public TextView textWriter;
			public TextView textContent;
			public TextView textDate;
			public Button btnDel;
			public RatingBar bookStarPoint;
			public Button btnReport;
		}
	}
	
	/**
	 * 댓글 삭제
	 */
	private class CommentDelAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		@Override
		protected LibropiaDataVO doInBackground(String... parmas) {
			// With no write date, null is returned and onPostExecute shows the
			// communication-failure message.
			if (parmas.length == 0) {
				return null;
			}
			
			//write date
			String writeDate = LibropiaUtil.getEncodedStr(parmas[0]);
			
			//요청 URL 셋팅
			StringBuffer sbURL = new StringBuffer();
			sbURL.append(getResources().getString(R.string.url_libropia_web));

			if (bookType.equals("1")) {			//e-book 댓글
				sbURL.append("serviceName=MB_21_02_03_SERVICE");	
			}
			else {
				sbURL.append("serviceName=MB_21_01_03_SERVICE");
			}

			sbURL.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sbURL.append("&encryptFromId=" + "Y");
			
			sbURL.append("&writeDate=" + writeDate);
			
			// The delete service is chosen by bookType in the same way as the list services.
			return LibropiaData.getSimpleJsonResult(sbURL.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// Hides the progress layout that onPreExecute showed.
			layoutProgress.setVisibility(View.GONE);
			
			canDataLoad = true;

			if (result != null && result.isNextwrokSuccess()) {
				if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
					LibropiaUtil.showMsgWindow(UserCommentBookDetailActivity.this, "알림", "삭제 되었습니다.", "확인");
					
					// Reloads from page 1 so the deleted row disappears and the participant count
					// is fetched again.
					initList();
					
					dataTask = new DataAsyncTask();
					dataTask.execute();
				}
				else {
					String resultMsg = "오류입니다.";
					
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						resultMsg = result.getResultMsg();
					}
					
					LibropiaUtil.showMsgWindow(UserCommentBookDetailActivity.this, "알림", resultMsg, "확인");
				}
			}
			else {
				LibropiaUtil.showMsgWindow(UserCommentBookDetailActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Blocks the other buttons and paging until the delete response has been handled.
			canDataLoad = false;
			
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}
}
