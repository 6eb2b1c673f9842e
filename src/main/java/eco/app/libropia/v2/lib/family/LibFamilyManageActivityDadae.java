/*
 * Lets the user manage the family (child) library memberships linked to the last library they
 * used: it lists the linked cards, signs in and links a new member card, and deletes linked cards
 * other than the default one. On start, EditDataAsyncTask reads the main user's login-field layout
 * from the local database, then starts DataAsyncTask, which fetches the family card list from the
 * web service into listData for ListArrayAdapter. LoginAsyncTask and DeleteAsyncTask each call a
 * web service and, on success, start DataAsyncTask again to refresh the list. The shared
 * canBtnClick flag blocks the delete and login actions while a task is running, and libCode
 * decides which library every request targets.
 */
package eco.app.libropia.v2.lib.family;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

public class LibFamilyManageActivityDadae extends AppCompatActivity {

	/**
	 * Backing list shared by reference with ListArrayAdapter; DataAsyncTask clears and refills it
	 * in place, then notifies the adapter, so the list object itself must never be replaced.
	 */
	private ArrayList<TempLibCardInfoVO>	listData			= new ArrayList<TempLibCardInfoVO>();
	private ArrayAdapter<TempLibCardInfoVO>	listAdapter			= null;

	private ListView						listUser			= null;

	/* Layout ---------------------------------------------- */
	private TextView						textNoData			= null;
	private LinearLayout					layoutProgress		= null;

	/* Edit Layout ----------------------------------------- */
	private EditText						editId				= null;
	private EditText						editPw				= null;
	private EditText						editHomePw			= null;
	private Button							btnLogin			= null;

	/**
	 * Read once in onCreate; if null or blank, neither EditDataAsyncTask nor DataAsyncTask queries
	 * anything, so the screen ends up showing the communication-failure text.
	 */
	private String							libCode				= null;
	/**
	 * Gate shared by every task: set false in each task's onPreExecute and set true again in
	 * onPostExecute or when the progress dialog is cancelled; the delete and login handlers return
	 * silently while it is false.
	 */
	private boolean							canBtnClick			= true;


	/* Activity Method ------------------------------------- */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(AppResources.layout.lib_family_manage_dadae);


		// The preference key is itself a string resource, so the stored value is looked up under
		// that resource's text.
		libCode = LibropiaUtil.getSharedData(getApplicationContext(), this.getResources().getString(AppResources.string.last_user_use_lib_code));

		layoutProgress = (LinearLayout) findViewById(AppResources.id.layoutProgress);
		textNoData = (TextView) findViewById(AppResources.id.textNoData);

		listUser = (ListView) findViewById(AppResources.id.listUser);

		// The adapter is given listData itself, not a copy, which is what lets the refresh in
		// DataAsyncTask show up after notifyDataSetChanged.
		listAdapter = new ListArrayAdapter(getApplicationContext(), AppResources.layout.lib_family_manage_cell, listData);
		listUser.setAdapter(listAdapter);

		editId = (EditText) findViewById(AppResources.id.editId);
		editPw = (EditText) findViewById(AppResources.id.editPw);
		editHomePw = (EditText) findViewById(AppResources.id.editHomePw);
		btnLogin = (Button) findViewById(AppResources.id.btnLogin);

		((TextView) findViewById(AppResources.id.textTitle)).setText("자녀회원관리");
		// A single listener serves the close button, the login button and every row's delete icon,
		// and tells them apart by view id.
		findViewById(AppResources.id.btnClose).setOnClickListener(onClick);

		btnLogin.setOnClickListener(onClick);

		// Starts the load chain: EditDataAsyncTask sets up the login fields and then starts
		// DataAsyncTask to fill the list.
		new EditDataAsyncTask().execute();

	}

	/* Event --------------------------------------------- */
	private View.OnClickListener	onClick	= new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if (v.getId() == AppResources.id.btnClose) {
				finish();

			} else if (v.getId() == AppResources.id.imageDelete) {

				// Ignores taps while any task is still running, so a second delete cannot start
				// before the list has been refreshed.
				if (!canBtnClick) {
					return;
				}

				if (v.getTag() == null) {
					return;
				}

				// The tag is the row's card object, set by ListArrayAdapter.getView only on
				// non-default rows.
				final TempLibCardInfoVO libCard = (TempLibCardInfoVO) v.getTag();

				// A blank or missing user number cannot identify the card on the server, so an
				// alert is shown instead of the confirmation dialog.
				if (libCard == null || libCard.getLibUserNo() == null || libCard.getLibUserNo().trim().length() == 0){
					LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", "대출자 번호를 알 수 없습니다.", "확인");
					return;
				}

				showMsgDialog(libCard);

			} else if (v.getId() == AppResources.id.btnLogin) {
				doLogin(v);
			}
		}
	};

	private void doLogin(View v)
	{
		if (!canBtnClick) {
			return;
		}

		// The login button's tag is set only in setEditInfo; if the main user's info could not be
		// loaded, the tag stays null and login does nothing.
		if (v.getTag() == null) {
			return;
		}

		UserInfoVO userInfo = (UserInfoVO) v.getTag();


		// check param
		String userId = editId.getText().toString().trim();
		String userPw = editPw.getText().toString().trim();
		String userCardPw = "";

		// Messages use the server-supplied field labels, so index 0 labels the id field, 1 the
		// password field and 2 the optional third field; the list must hold at least as many
		// entries as the fields being checked.
		if (userId.length() == 0) {
			LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", userInfo.getLoginWindowList().get(0).getDisplayName() + " 입력하세요.", "확인");
			return;
		} else if (userPw.length() == 0) {
			LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", userInfo.getLoginWindowList().get(1).getDisplayName() + " 입력하세요.", "확인");
			return;
		} else if (editHomePw.getVisibility() == View.VISIBLE) {

			// The third field is validated only when setEditInfo has made it visible, which
			// happens only for a three-entry field list; otherwise the card password is sent as an
			// empty string.
			String fieldName = userInfo.getLoginWindowList().get(2).getDisplayName();
			userCardPw = editHomePw.getText().toString().trim();

			if (userCardPw.length() == 0) {
			LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", fieldName + " 입력하세요.", "확인");
			return;
			} else if (!LibropiaUtil.isValidNumberOnly(userCardPw)) {
				// Rejects input that isValidNumberOnly does not accept; the length is not checked
				// at this point.
				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", fieldName + "  4자리 숫자값만 입력가능 합니다.", "확인");
				return;
			}
		}

		// Parameter order matters: LoginAsyncTask reads them by position as id, password, card
		// password and certify kind, and returns no result unless exactly four are passed.
		new LoginAsyncTask().execute(userId, userPw, userCardPw, userInfo.getCertifyKind());

	}

	private void setEditInfo(UserInfoVO userInfo)
	{

		ArrayList<LoginWindowInfoVO> list = userInfo.getLoginWindowList();

		// Two login fields hide the third input; three show it. Any other count leaves the fields
		// as the layout defines them but still tags the button.
		if (list.size() == 2) {
			editHomePw.setVisibility(View.GONE);

			// A field whose text type is "password" gets the first input-type value; any other
			// type gets the second. The comparison ignores case.
			if (list.get(0).getTextType().equalsIgnoreCase("password")) {
				editId.setInputType(0x00000081);
			} else {
				editId.setInputType(0x00000001);
			}
			
			if (list.get(1).getTextType().equalsIgnoreCase("password")) {
				editPw.setInputType(0x00000081);
			} else {
				editPw.setInputType(0x00000001);
			}

			editId.setHint(list.get(0).getDisplayName());
			editId.setContentDescription(list.get(0).getDisplayName());
			editPw.setHint(list.get(1).getDisplayName());
			editPw.setContentDescription(list.get(1).getDisplayName());
		} else if (list.size() == 3) {
			editHomePw.setVisibility(View.VISIBLE);
			if (list.get(0).getTextType().equalsIgnoreCase("password")) {
				editId.setInputType(0x00000081);
			} else {
				editId.setInputType(0x00000001);
			}
			if (list.get(1).getTextType().equalsIgnoreCase("password")) {
				editPw.setInputType(0x00000081);
			} else {
				editPw.setInputType(0x00000001);
			}
			if (list.get(2).getTextType().equalsIgnoreCase("password")) {
				editHomePw.setInputType(0x00000081);
			} else {
				editHomePw.setInputType(0x00000001);
			}
			editId.setHint(list.get(0).getDisplayName());
			editId.setContentDescription(list.get(0).getDisplayName());
			editPw.setHint(list.get(1).getDisplayName());
			editPw.setContentDescription(list.get(1).getDisplayName());
			editHomePw.setHint(list.get(2).getDisplayName());
			editHomePw.setContentDescription(list.get(2).getDisplayName());
		}

		// Storing the user info on the button is what enables doLogin, which reads the field
		// labels and the certify kind from it.
		btnLogin.setTag(userInfo);

		editPw.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// When the third field is shown, Done or Enter on the password field is left
					// unhandled, so login starts only from the last field.
					if (editHomePw.getVisibility() == View.VISIBLE) {
						return false;
					}

					doLogin(btnLogin);
					return true;
				}
				return false;
			}
		});

		editHomePw.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The third field is the last input when visible, so Done or Enter here always
				// tries to log in.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					doLogin(btnLogin);
					return true;
				}
				return false;
			}
		});
	}

	private void showMsgDialog(final TempLibCardInfoVO libCard)
	{
		try {

			String userName = libCard.getUserName();

			String msg = "회원인증을 삭제하시겠습니까?";

			// When the card has a non-blank user name, the name is put in front of the
			// confirmation question; otherwise the plain question is shown.
			if (userName != null && userName.trim().length() != 0) {
				msg = userName + " 님의 " + msg;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");

			builder.setMessage(msg);

			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

				/*
				 * (non-Javadoc)
				 *
				 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
				 */
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					// Deletion runs only after the user confirms; the user number was checked as
					// non-blank before this dialog was built.
					new DeleteAsyncTask().execute(libCard.getLibUserNo());
				}
			});

			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			final AlertDialog dlg = builder.create();

			dlg.show();
		} catch (BadTokenException e) {
			// Showing a dialog when the activity window is no longer valid throws
			// BadTokenException; it is logged and no dialog appears.
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * Row adapter that inflates the given cell layout and reuses inflated rows through a view
	 * holder kept in the row's tag.
	 */
	private class ListArrayAdapter extends ArrayAdapter<TempLibCardInfoVO> {
		
		private int								layoutResource;
		private ArrayList<TempLibCardInfoVO>	items;
		
		public ListArrayAdapter(Context context, int _r, ArrayList<TempLibCardInfoVO> _items) {
			super(context, _r, _items);
			this.items = _items;
			this.layoutResource = _r;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			MenuListViewHolder holder = null;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// saved in its tag is reused.
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutResource, parent, false);

				holder = new MenuListViewHolder();

				holder.textUserId = (TextView) convertView.findViewById(AppResources.id.textUserId);
				holder.imageDefault		= (ImageView) convertView.findViewById(AppResources.id.imageDefault);
				holder.imageDelete = (ImageView) convertView.findViewById(AppResources.id.imageDelete);

				convertView.setTag(holder);
			} else {
				holder = (MenuListViewHolder) convertView.getTag();
			}

			// The size check guards against the list being cleared while the list view is still
			// asking for rows.
			if (items.size() > position) {

				final TempLibCardInfoVO vo = items.get(position);

				if (vo != null) {

					if (vo.getUserName() != null) {
						holder.textUserId.setText(vo.getUserName());
					}
					
					// The default member (flag "y", any case) cannot be deleted: its delete icon
					// is hidden and its listener cleared, so a recycled row cannot keep an old
					// card's delete action.
					if (vo.getIsDefaultYn() != null && vo.getIsDefaultYn().equalsIgnoreCase("y")) {
						holder.imageDefault.setImageResource(AppResources.drawable.icon_familymember_default);
						holder.imageDelete.setVisibility(View.GONE);
						holder.imageDelete.setOnClickListener(null);
					} else {
						holder.imageDefault.setImageResource(AppResources.drawable.icon_familymember_family);
						holder.imageDelete.setVisibility(View.VISIBLE);
						holder.imageDelete.setOnClickListener(onClick);
						// The card is stored on the icon so the shared click listener knows which
						// card to delete.
						holder.imageDelete.setTag(vo);
					}

				}

			}

			return convertView;
		}

		public class MenuListViewHolder {

			public TextView textUserId;
			public ImageView imageDefault;

			public ImageView imageDelete;
		}
	}

	/* -------------------------------------------------- */


	/* AsyncTask ---------------------------------------- */

	/**
	 * Get Data
	 */
	private class EditDataAsyncTask extends AsyncTask<String, Integer, UserInfoVO> {
		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			layoutProgress.setVisibility(View.VISIBLE);
			canBtnClick = false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected UserInfoVO doInBackground(String... params)
		{
			UserInfoVO returnVo = null;

			// Reads the main user's login-window info for this library from the local database;
			// the result is null when libCode is missing.
			if (libCode != null && libCode.trim().length() != 0) {
				LibManageListDBHelper libManageListDBHelper = new LibManageListDBHelper(getApplicationContext());
				returnVo = libManageListDBHelper.getLibMainUserInfo(LibFamilyManageActivityDadae.this, libCode, "L");
			}

			return returnVo;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(UserInfoVO userInfo)
		{
			
			// The list fetch starts whatever the result is, so the list still loads even when the
			// login fields cannot be set up.
			new DataAsyncTask().execute();
			
			if (userInfo != null) {
				setEditInfo(userInfo);
			}

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	/* -------------------------------------------------- */

	/**
	 * Run Service
	 */
	private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private ProgressDialog	progressDialog	= null;

		/**
		 * Filled from the parameters in doInBackground.
		 */
		private String			userId			= null;
		private String			userPw			= null;
		private String			userCardPw		= null;
		private String			certifyId		= null;

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Blocks the delete and login actions until onPostExecute or the dialog's cancel
			// handler sets the flag back.
			canBtnClick = false;

			// --------------------------------------------------------
			progressDialog = new ProgressDialog(LibFamilyManageActivityDadae.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");
			progressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the task and re-enables the buttons
					// at once, because a cancelled AsyncTask calls onCancelled instead of
					// onPostExecute.
					LoginAsyncTask.this.cancel(true);
					canBtnClick = true;
				}
			});

			// Showing the dialog can throw if the activity window is gone; the exception is logged
			// and the task continues without a visible dialog.
			try {
				progressDialog.show();
			} catch (BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{

			LibropiaDataVO resultVo = null;

			// A wrong parameter count returns null, which onPostExecute reports as a communication
			// failure.
			if (params.length != 4) {
				return resultVo;
			}

			userId = params[0];
			userPw = params[1];
			userCardPw = params[2];
			certifyId = params[3];

			if (libCode.length() == 0) {
				return resultVo;
			}

			if (userId == null || userPw == null || certifyId == null) {
				return resultVo;
			}

			// A null card password becomes empty, so the libCardPw parameter is always present,
			// even when the screen has no third field.
			if (userCardPw == null) {
				userCardPw = "";
			}

			// Encode login values
			String sendUserId = LibropiaUtil.getEncodedStr(userId);
			String sendUserPw = LibropiaUtil.getEncodedStr(userPw);
			String sendUserCardPw = LibropiaUtil.getEncodedStr(userCardPw);


			// Builds the login request as a query string on the base web URL: the app user's id
			// with encryptFromId=Y, the library code, the encoded credentials, the certify kind
			// and the device type.
			StringBuffer urlBuffer = new StringBuffer();

			urlBuffer.append(getResources().getString(AppResources.string.url_libropia_web));

			urlBuffer.append("serviceName=MB_04_05_01_SERVICE");
			urlBuffer.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			urlBuffer.append("&encryptFromId=Y");

			urlBuffer.append("&libCode=" + libCode);
			urlBuffer.append("&libUserId=" + sendUserId);
			urlBuffer.append("&libUserPw=" + sendUserPw);
			urlBuffer.append("&libCardPw=" + sendUserCardPw);
			urlBuffer.append("&certifyId=" + certifyId);

			urlBuffer.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

			// The request runs on this background thread; a null result means no response was
			// obtained.
			resultVo = LibropiaData.getSimpleJsonResult(urlBuffer.toString());

			return resultVo;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(LibropiaDataVO resultVo)
		{
			// The dialog is dismissed only if it is still showing; dismissal errors from a closed
			// window are logged and ignored.
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// Re-enabled before any result check, so the buttons work again after both success and
			// failure.
			canBtnClick = true;

			if (resultVo == null || !resultVo.isNextwrokSuccess()) {
				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
				return;
			}

			// Only a result code of exactly "Y" counts as success; otherwise the server's message
			// is shown, or a fixed text if the message is empty.
			if (resultVo.getResultCode() == null || !resultVo.getResultCode().equals("Y")) {

				String message = "인증 되지 않았습니다.";

				if (resultVo.getResultMsg() != null && resultVo.getResultMsg().length() != 0) {
					message = resultVo.getResultMsg();
				}

				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", message, "확인");
				return;
			}

			// The inputs are cleared only after a successful link, so a failed attempt keeps what
			// the user typed.
			editId.setText("");
			editPw.setText("");
			editHomePw.setText("");

			LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", "인증 되었습니다.", "확인");

			// Reloads the family list so the newly linked member appears.
			new DataAsyncTask().execute();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	private class DeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private ProgressDialog	progressDialog	= null;
		private String			userNo			= null;

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			canBtnClick = false;

			// --------------------------------------------------------
			progressDialog = new ProgressDialog(LibFamilyManageActivityDadae.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("삭제 중입니다.");
			progressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					DeleteAsyncTask.this.cancel(true);
					canBtnClick = true;
				}
			});

			try {
				progressDialog.show();
			} catch (BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{

			// Only the first parameter is read, so callers must pass the user number first.
			userNo = params[0];

			if (libCode.length() == 0) {
				return null;
			}

			StringBuffer urlBuffer = new StringBuffer();

			urlBuffer.append(getResources().getString(AppResources.string.url_libropia_web));

			urlBuffer.append("serviceName=MB_04_05_02_SERVICE");
			urlBuffer.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			urlBuffer.append("&encryptFromId=Y");

			urlBuffer.append("&libCode=" + libCode);
			// The card is identified on the server by library code and user number.
			urlBuffer.append("&libUserNo=" + userNo);

			urlBuffer.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

			return LibropiaData.getSimpleJsonResult(urlBuffer.toString());
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(LibropiaDataVO resultVo)
		{
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			canBtnClick = true;

			if (resultVo == null || !resultVo.isNextwrokSuccess()) {
				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
				return;
			}

			if (resultVo.getResultCode() == null || !resultVo.getResultCode().equals("Y")) {

				String message = "삭제 되지 않았습니다.";

				if (resultVo.getResultMsg() != null && resultVo.getResultMsg().length() != 0) {
					message = resultVo.getResultMsg();
				}

				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", message, "확인");
				return;
			}

			// The card is removed from the local database only after the server confirms the
			// deletion, so a failed request leaves local data unchanged.
			LibCardListDBHelper libCardListDBHelper = new LibCardListDBHelper(getApplicationContext());
			libCardListDBHelper.deleteLibCard(LibFamilyManageActivityDadae.this, libCode, userNo);

			LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", "삭제 되었습니다.", "확인");
			
			// Reloads the list so the deleted member disappears from the screen.
			new DataAsyncTask().execute();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}
	
	/**
	 * Get Data
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			layoutProgress.setVisibility(View.VISIBLE);
			canBtnClick = false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{
			LibropiaDataVO returnVo = null;

			// With no library code nothing is requested and null is returned, which onPostExecute
			// shows as a communication failure.
			if (libCode != null && libCode.trim().length() != 0) {

				// Get Data
				StringBuffer urlBuffer = new StringBuffer();

				urlBuffer.append(getResources().getString(AppResources.string.url_libropia_web));
				urlBuffer.append("serviceName=MB_04_05_03_SERVICE");
				urlBuffer.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				urlBuffer.append("&encryptFromId=Y");
				urlBuffer.append("&libCode=" + libCode);
				urlBuffer.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

				// LibData.getLibFamilyCardData parses the response; its content is read later as a
				// list of TempLibCardInfoVO.
				returnVo = LibData.getLibFamilyCardData(urlBuffer.toString());
			}

			return returnVo;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{

			// The list is cleared before the result is checked, so a failed fetch leaves the list
			// empty instead of showing stale entries.
			listData.clear();

			if (result != null && result.getContent() != null) {
				// The content is cast without a check; its elements are copied one by one into the
				// shared listData so the adapter keeps its reference.
				ArrayList<TempLibCardInfoVO> tempList = (ArrayList<TempLibCardInfoVO>) result.getContent();
				for (int i = 0; i < tempList.size(); i++) {
					listData.add(tempList.get(i));
				}
			}
			listAdapter.notifyDataSetChanged();

			canBtnClick = true;
			layoutProgress.setVisibility(View.GONE);

			// 자료가 없거나 오류 일때..
			if (result == null || !result.isNextwrokSuccess()) {
				// A null or failed network result shows the communication-failure text in place of
				// the list.
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
				return;
			}

			// As in the other tasks, only result code "Y" counts as success; otherwise the server
			// message, or a fixed error text, is shown.
			if (result.getResultCode() == null || !result.getResultCode().equals("Y")) {

				String errorMsg = "오류입니다.";

				if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
					errorMsg = result.getResultMsg();
				}

				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(errorMsg);
				return;
			}

			// On success the list is shown and the no-data text hidden; the second notify repeats
			// the earlier one after the visibility change.
			listUser.setVisibility(View.VISIBLE);
			textNoData.setVisibility(View.GONE);
			listAdapter.notifyDataSetChanged();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	/* -------------------------------------------------- */
}
