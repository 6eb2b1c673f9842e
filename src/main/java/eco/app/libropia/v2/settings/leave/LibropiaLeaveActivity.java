/*
 * Lets a signed-in member withdraw their membership after re-entering their password. Both buttons
 * share one listener. The leave button checks the input, and showMsg asks for confirmation. Only
 * then does LeaveAsyncTask send the stored user id and the encrypted password to the web service.
 * If the server answers with result code "Y", the task removes the local library, card and e-book
 * data and blanks the stored account values. It then shows a non-cancelable message whose button
 * opens LibropiaActivity and finishes this screen.
 */
package eco.app.libropia.v2.settings.leave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.AppResources.id;
import eco.app.libropia.v2.AppResources.layout;
import eco.app.libropia.v2.AppResources.string;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LibropiaLeaveActivity extends AppCompatActivity
{
	/**
	 * Assigned at the end of onCreate and read only from the leave branch of onClick, so it is set
	 * before either button can be pressed.
	 */
	private EditText editPw = null;

	/**
	 * One listener serves both buttons and branches on the view id; any other id is ignored.
	 */
	private OnClickListener onClick = new OnClickListener(){

		@Override
		public void onClick(View v)
		{
			if(v.getId() == id.btnClose)
			{
				finish();
			}
			else if(v.getId() == id.btnLeave)
			{
				// Trimming here turns whitespace-only input into an empty string, which triggers
				// the prompt below; the trimmed text is what gets sent.
				String pw = editPw.getText().toString().trim();

				if(pw == null || pw.trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(LibropiaLeaveActivity.this, "알림", "비밀번호를 입력하세요", "확인");
					return;
				}
				showMsg(pw);
			}
		}
	};

	/**
	 * Nothing is sent until the user taps the positive button; userPw is final so the anonymous
	 * listener can capture it. If the activity window is already gone, the BadTokenException is
	 * logged and no dialog appears.
	 */
	private void showMsg(final String userPw)
	{
		try
		{

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");
			builder.setMessage("회원 탈퇴를 하시겠습니까?");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();

					// A new task instance is created on each confirmation, since an AsyncTask can
					// be executed only once.
					new LeaveAsyncTask().execute(userPw);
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
			//**In case of crash-> use this Exceptions
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * Runs the leave request off the main thread and returns the parsed result, or null when the
	 * arguments are unusable; onPostExecute then acts on it on the UI thread.
	 */
	private class LeaveAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog = null;
		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{
			String userId = null;
			String userPw = null;

			// Stays "N" unless encodePw returns normally; it is sent as encryptYn so the server
			// knows whether the password was encrypted.
			String passwordFl = "N";

			// 전달 인자 처리
			// 0 -> 비밀번호
			if (params != null && params.length != 1)
				return null;

			// The check above returns null unless exactly one argument was passed; a null result
			// makes onPostExecute show the communication error.
			userId = LibropiaUtil.getUserId(getApplicationContext(), true, true);
			userPw = params[0];

			// 전달 인자 처리 실패
			if (userId == null || userId.trim().length() == 0 || userPw == null || userPw.trim().length() == 0)
				return null;

			// The password is URL-encoded before encryption, and the value that results is encoded
			// again at the next step for the query string.
			String pw = LibropiaUtil.getEncodedStr(userPw);
			try
			{
				// init() must run before encodePw. Any listed exception leaves pw and passwordFl
				// as they were, and the request still goes out.
				PasswordCrypt passwordCrypt = new PasswordCrypt(LibropiaLeaveActivity.this);
				passwordCrypt.init();
				pw = passwordCrypt.encodePw(pw);
				passwordFl = "Y";
			}
			catch (InvalidKeyException e)
			{
			}
			catch (NoSuchAlgorithmException e)
			{
			}
			catch (NoSuchPaddingException e)
			{
			} catch (InvalidAlgorithmParameterException e) {
			}catch (IllegalBlockSizeException e) {
			}catch (BadPaddingException e) {
			}catch (IOException e) {
			}

			pw = LibropiaUtil.getEncodedStr(pw);
			StringBuffer urlBuffer = new StringBuffer();
			// The parameters are appended directly after the url_libropia_web resource without
			// adding a separator, so that string is the prefix the first parameter follows.
			urlBuffer.append(getResources().getString(string.url_libropia_web)) // 웹 경로
					.append("serviceName=MB_04_01_09_SERVICE") // 서비스명
					.append("&userId=" + userId) // 아이디
					.append("&encryptFromId=Y")
					.append("&userPassword=" + pw) // 패스워드
					.append("&encryptYn=" + passwordFl); // 패스워드 암호화 유무

			return LibropiaData.getUserInfoData(urlBuffer.toString());
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Failure to show the spinner is only logged, so the request still runs without it.
			progressDialog = new ProgressDialog(LibropiaLeaveActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로딩 중입니다.");
			try
			{
				// **In case of crash-> use this Exceptions
				// **NotUse NullPointException
				progressDialog.show();
			}
			catch (android.view.WindowManager.BadTokenException e)
			{
				// **In case of crash-> use this Exceptions
				LibropiaLog.show(e.getMessage());
			}
			catch (IllegalArgumentException e)
			{
				// **In case of crash-> use this Exceptions
				LibropiaLog.show(e.getMessage());
			}
		}
		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{
			// The dialog is dismissed only if it is still showing, and window errors are logged
			// instead of crashing.
			if (progressDialog != null && progressDialog.isShowing())
			{
				try
				{
					// **In case of crash-> use this Exceptions
					// **NotUse NullPointException
					progressDialog.dismiss();
				}
				catch (android.view.WindowManager.BadTokenException e)
				{
					// **In case of crash-> use this Exceptions
					LibropiaLog.show(e.getMessage());
				}
				catch (IllegalArgumentException e)
				{
					// **In case of crash-> use this Exceptions
					LibropiaLog.show(e.getMessage());
				}
			}

			// There are three outcomes. Code "Y" wipes local data and leaves the screen. Any other
			// code on a successful network call shows the server message or a fallback. A null
			// result or network failure shows the generic communication message.
			if(result != null &&  result.isNextwrokSuccess())
			{
				 if(result.getResultCode() != null &&  result.getResultCode().equals("Y"))
				 {
					// DB 삭제
					new LibManageListDBHelper(getApplicationContext()).removeAllData();
					// The e-book database is opened before its rows are deleted and closed
					// afterwards. The two list helpers are used directly.
					LibCardListDBHelper libCardListDBHelper = new LibCardListDBHelper(getApplicationContext());
					libCardListDBHelper.deleteAllLibCard();
					EBookDBHelper _DBHelper = new EBookDBHelper(getApplicationContext());
					_DBHelper.openDataBase();
					_DBHelper.delAllEbook();
					_DBHelper.closeDataBase();
					// SharedPreference 삭제
					LibropiaUtil.setUserId(getApplicationContext(), "");
					LibropiaUtil.setUserPw(getApplicationContext(), "");
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(string.libropia_user_nickname), "");
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(string.libropia_user_sex), "");
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(string.show_libropia_push_use), "");
					LibropiaUtil.clearData(getApplicationContext());
					String msg = null;
					// The server's message is preferred; an empty or missing message falls back to
					// a fixed text.
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
						 msg = result.getResultMsg();
					else
						 msg = "회원 탈퇴 되었습니다.";
					 showMsgWindowFinish(LibropiaLeaveActivity.this, "알림",msg ,"확인");
				 }
				 else
				 {
						String msg = null;
						if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
							 msg = result.getResultMsg();
						else
							 msg = "오류입니다.";
						LibropiaUtil.showMsgWindow(LibropiaLeaveActivity.this, "알림", msg,"확인");
				 }
			}
			else
			{
				LibropiaUtil.showMsgWindow(LibropiaLeaveActivity.this, "알림", getResources().getString(string.msg_can_not_communication),"확인");
			}
		}
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}
	/**
	 * The dialog is not cancelable, so its only exit is the confirm button. That button starts
	 * LibropiaActivity, sets RESULT_OK and finishes the given activity. A BadTokenException is
	 * logged, and in that case the activity stays open.
	 */
	private void showMsgWindowFinish(final Activity activity, String title, String msg, String confirm)
	{
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(title);
					builder.setMessage(msg);
					builder.setCancelable(false);

					builder.setPositiveButton(confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							Intent intent = new Intent(activity, LibropiaActivity.class);
							activity.startActivity(intent);
							activity.setResult(Activity.RESULT_OK);
							activity.finish();
						}
					});
					builder.create();
					builder.show();

				}
				catch (WindowManager.BadTokenException e)
				{
					// **In case of crash-> use this Exceptions
					LibropiaLog.show(e.getMessage());
				}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(layout.setting_leave);

		// On API 30 and above the window stops fitting system windows. Together with the
		// fullscreen layout flag below, this lets content draw under the status and navigation
		// bars.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R){
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		//상태바 색 바꿔줌
		getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));

		// 대상이 되는 View
		View rootLayout = findViewById(id.root_layout);
		// WindowInsets 리스너는 무조건 android.view.View 타입에만 등록 가능
		ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			// Padding the root by the system-bar insets keeps content clear of the bars; the
			// insets are returned unconsumed so children still receive them.
			rootLayout.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});

		((TextView)findViewById(id.textTitle)).setText("회 원 탈 퇴");
		// Both buttons share the onClick listener, which dispatches on their ids.
		findViewById(id.btnClose).setOnClickListener(onClick);
		findViewById(id.btnLeave).setOnClickListener(onClick);

		editPw = (EditText)findViewById(id.editPw);
	}
}
