/*
 * Form for posting a comment and star rating on a book named by Intent extras. Clicks route
 * through one listener: confirm calls doApply, which validates the input and runs
 * CommentAsyncTask, while close, cancel and a tap on layoutParents finish the screen. The task
 * builds the request URL from the extras and the user id, sends it, and reports success or the
 * server's error in a dialog. canBtnClick is false while a request is pending, which blocks
 * resubmission and the cancel button.
 */
package eco.app.libropia.v2.social.comment;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class UserCommentRegistActivity extends androidx.appcompat.app.AppCompatActivity
{
	private LinearLayout layoutProgress = null;
	private EditText editContent = null;// 댓글 입력창
	private RatingBar bookStarPoint = null;//별점 입력
	private boolean canBtnClick = true;// 버튼 클릭 가능 여부
	private String bookType = null;// 도서 구분
	private String isbn = null;// ISBN
	private String comcode = null;// 수집코드
	private String comKey = null;// 수집키

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//화면 방향을 고정
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(AppResources.layout.user_comment_regist);
		
		//isbn 확인
		if(this.getIntent().hasExtra("isbn") == true)
		{
			this.isbn = this.getIntent().getStringExtra("isbn");
		}
		
		//서비스 구분 값 확인
		if(this.getIntent().hasExtra("bookType") == true)
		{
			this.bookType = this.getIntent().getStringExtra("bookType");
		}
		
		//comcode 값 확인
		if(this.getIntent().hasExtra("comcode") == true)
		{
			this.comcode = this.getIntent().getStringExtra("comcode");
		}
		
		//comKey 값 확인
		if(this.getIntent().hasExtra("comKey") == true)
		{
			this.comKey = this.getIntent().getStringExtra("comKey");
		}
		
		layoutProgress = (LinearLayout)this.findViewById(AppResources.id.layoutProgress);
		editContent = (EditText)this.findViewById(AppResources.id.editContent);
		bookStarPoint = (RatingBar)this.findViewById(AppResources.id.bookStarPoint);
		this.findViewById(AppResources.id.btnConfirm).setOnClickListener(onClick);// 작성완료 버튼핸들링
		this.findViewById(AppResources.id.btnClose).setOnClickListener(onClick);// 닫기 버튼핸들링
		this.findViewById(AppResources.id.btnCancel).setOnClickListener(onClick);// 취소 버튼핸들링
		this.findViewById(AppResources.id.layoutParents).setOnClickListener(onClick);// 입력창 밖부분 핸들링
		// onClick has no branch for layoutApply, so taps on it do nothing here.
		this.findViewById(AppResources.id.layoutApply).setOnClickListener(onClick);// 댓글 입력창 핸들링 
	}
	
	/**
	 * 작성완료 메소드
	 */
	private void doApply() 
	{
		// Ignores repeat taps while a post is already in flight.
		if(this.canBtnClick == false)
		{
			return;
		}
		
		if(this.bookType == null)
		{
			return;
		}
		
		// 댓글 데이터 확인
		String content = this.editContent.getText().toString().trim();
		
		// Text that is empty after trimming shows a prompt instead of posting.
		if(content.length() == 0)
		{
			// 알림 팝업으로 입력 안내
			LibropiaUtil.showMsgWindow(UserCommentRegistActivity.this,"알림","댓글을 입력하세요.", "확인");
			return;
		}

		// 별점 데이터 확인
		float star = this.bookStarPoint.getRating();
		
		// Checked after the text, so an empty comment gets its prompt even when the ISBN is
		// missing; a missing ISBN itself ends silently.
		if(this.isbn == null || this.isbn.trim().length() == 0)
		{
			return;
		}
		
		CommentAsyncTask task = new CommentAsyncTask();
		// doInBackground reads the comment text as params[0] and the rating as params[1].
		task.execute(content, String.valueOf(star));
	}
	
	/**
	 * 댓글 등록을 처리하는 쓰레드 (onPre -> doIn -> onPost)
	 */
	private class CommentAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		// 작업의 시작시에 실행되는 메소드
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Stays false until onPostExecute, which blocks confirm and cancel during the request.
			canBtnClick = false;
			
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{

		}			
		
		// 작업의 로직이 포함된 메소드
		@Override
		protected LibropiaDataVO doInBackground(String... params) 
		{
			// 파라미터 오류 체크 
			if(params.length > 2)
			{
				return null;	
			}
			
			// Only the comment text is encoded with getEncodedStr; every other value is appended
			// to the URL as it is.
			String content = LibropiaUtil.getEncodedStr(params[0]);
			String star = params[1];
			
			StringBuffer urlbuffer = new StringBuffer();
			
			urlbuffer.append(UserCommentRegistActivity.this.getResources().getString(AppResources.string.url_libropia_web));
			
			// bookType "1" also sends comCode and comKey; any other type identifies the book by
			// ISBN alone.
			if(bookType.equals("1") == true)
			{
				urlbuffer.append("serviceName=MB_21_02_01_SERVICE");
				urlbuffer.append("&comCode=" + comcode);
				urlbuffer.append("&comKey=" + comKey);
			}
			else
			{
				urlbuffer.append("serviceName=MB_21_01_01_SERVICE");
			}
			
			urlbuffer.append("&userId=" + LibropiaUtil.getUserId(UserCommentRegistActivity.this.getApplicationContext(), true, true));
			// Sent with the user id from getUserId as the encryption flag for that id.
			urlbuffer.append("&encryptFromId=" + "Y");// userID 암호화값
			urlbuffer.append("&bookIsbn=" + isbn);
			urlbuffer.append("&comment=" + content);
			urlbuffer.append("&starPoint=" + star);
			urlbuffer.append("&deviceType=" + UserCommentRegistActivity.this.getResources().getString(AppResources.string.device_type));
			
			return LibropiaData.getSimpleJsonResult(urlbuffer.toString());
		}

		// protected void onPreExecute()이후 작업이 처리되고 난 다음 실행되는 메소드
		@Override
		protected void onPostExecute(LibropiaDataVO result) 
		{
			layoutProgress.setVisibility(View.GONE);
			// Reset before the dialogs so the user can correct the input and submit again after an
			// error.
			canBtnClick = true;
			
			// 통신 결과 확인
			if(result != null && result.isNextwrokSuccess() == true)
			{
				if(result.getResultCode() != null && result.getResultCode().equals("Y") == true)
				{
					// Success uses showMsgWindowFinish; failures use showMsgWindow, with the
					// server message or a generic text.
					LibropiaUtil.showMsgWindowFinish(UserCommentRegistActivity.this,"알림","입력 되었습니다.", "확인");
				}
				else
				{
					String errorMsg = "";
					
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
					{
						errorMsg = result.getResultMsg();
					}
					else
					{
						errorMsg = "오류입니다.";
					}
					
					LibropiaUtil.showMsgWindow(UserCommentRegistActivity.this,"알림",errorMsg, "확인");
				}
			}
			else
			{
				LibropiaUtil.showMsgWindow(UserCommentRegistActivity.this,"알림",getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}
	}

	/**
	 * 버튼 클릭시의 액션을 담당하는 리스너
	 */
	private View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// 닫기 버튼
			if(v.getId() == AppResources.id.btnClose)
			{
				finish();
			}
			// 입력창 밖부분 핸들링
			else if(v.getId() == AppResources.id.layoutParents)
			{
				finish();
			}
			// 작성완료 버튼 핸들링
			else if(v.getId() == AppResources.id.btnConfirm)
			{
				doApply();
			}
			// 취소 버튼 핸들링
			else if(v.getId() == AppResources.id.btnCancel)
			{
				// Cancel is ignored during a request, while close and a tap on layoutParents still
				// finish the screen.
				if(canBtnClick == false)
				{
					return;
				}
				
				finish();
			}
		}
	};		
}
