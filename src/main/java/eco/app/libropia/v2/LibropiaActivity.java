/*
 * Runs the app's start-up sequence and ends on the library main screen. The permission request
 * starts StartAsyncTask whether granted or denied; it prepares the default DB, swaps in a newer
 * one from the server and fetches the notice. The notice screen, or checkLogin without one,
 * follows; checkLogin opens the login screen when no user id is stored, else SyncAsyncTask.
 * SyncAsyncTask sends members who have not agreed to the terms to the agreement screen, otherwise
 * refreshes the local library list and opens the main screen.
 */
package eco.app.libropia.v2;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import eco.app.libropia.v2.common.db.LibDefaultDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.member.LibropiaMemberLoginActivity;
import eco.app.libropia.v2.member.LibropiaUserAgreementActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.LibropiaNoticeVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import permission.PermissionRequest;

/**
 * 앱 시작 화면: 권한 요청, 기본 DB 준비, 공지, 로그인, 도서관 회원정보 동기화 후 도서관 메인으로 이동
 */
public class LibropiaActivity extends AppCompatActivity {

	/**
	 * Named by a class string and started with setClassName; CommonActivity lists the same name as
	 * its first tab.
	 */
	private static final String MAIN_ACTIVITY = "eco.app.libropia.v2.lib.LibMainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libropia);

		// 위치 권한은 없어도 앱은 계속 시작한다.
		PermissionRequest.create()
				.setRationaleMessage(R.string.msg_permission_info)
				.setDeniedMessage(R.string.deny_message_essential_permission)
				.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
				.setPermissionListener(new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						new StartAsyncTask().execute();
					}

					@Override
					public void onPermissionDenied(List<String> deniedPermissions) {
						new StartAsyncTask().execute();
					}
				}).check();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == GlobalVariable.LIBROPIA_NOTICE_ACTIVITY) {
			Bundle extras = data != null ? data.getExtras() : null;
			if(extras != null && extras.getBoolean("checked") && extras.getString("id") != null) {
				// 다시 보지 않기: 같은 id의 공지는 더 띄우지 않음
				LibropiaUtil.setSharedData(this, getString(R.string.libropia_notice_flag), extras.getString("id"));
			}
			// A notice with runApp "N" closes the app; any other notice result, whatever its
			// result code, continues to the login check.
			if(extras != null && "N".equalsIgnoreCase(extras.getString("runApp"))) {
				finishApp();
				return;
			}
			checkLogin();
		} else if(requestCode == GlobalVariable.LIBROPIA_LOGIN_ACTIVITY) {
			// Leaving the login screen without RESULT_OK, for example with the back key, ends the
			// app.
			if(resultCode == RESULT_OK) {
				new SyncAsyncTask().execute();
			} else {
				finishApp();
			}
		}
	}

	private void finishApp() {
		Toast.makeText(this, R.string.toast_finish_app, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void checkLogin() {
		String userId = LibropiaUtil.getUserId(this, true, false);
		// An id that is empty or only white space counts as not logged in.
		if(userId == null || userId.trim().length() == 0) {
			startActivityForResult(new Intent(this, LibropiaMemberLoginActivity.class), GlobalVariable.LIBROPIA_LOGIN_ACTIVITY);
		} else {
			new SyncAsyncTask().execute();
		}
	}

	/**
	 * E.g. serviceUrl("MB_04_02_01_SERVICE") gives the base address followed by
	 * serviceName=MB_04_02_01_SERVICE&userId=<id>&encryptFromId=Y&deviceType=<type>; the values
	 * are appended without URL encoding.
	 */
	private String serviceUrl(String serviceName) {
		return getString(R.string.url_libropia_web) + "serviceName=" + serviceName
				+ "&userId=" + LibropiaUtil.getUserId(this, false, true)
				+ "&encryptFromId=Y"
				+ "&deviceType=" + getString(R.string.device_type);
	}

	private static byte[] download(String address) throws IOException {
		// The whole body is collected in memory; try-with-resources closes the stream even when a
		// read fails.
		try (InputStream in = new URL(address).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * 기본 DB(메뉴, 인증종류) 준비와 최신 버전 교체, 공지 조회
	 */
	private class StartAsyncTask extends AsyncTask<Void, Void, LibropiaNoticeVO> {
		@Override
		protected LibropiaNoticeVO doInBackground(Void... params) {
			LibDefaultDBHelper defaultDB = new LibDefaultDBHelper(LibropiaActivity.this);
			// Runs before the version check, so the default DB exists even when the server cannot
			// be reached or the download fails.
			defaultDB.initCreateDataBase();

			LibropiaDataVO version = LibropiaData.getSqliteVersion(serviceUrl("MB_23_03_01_SERVICE"));
			if(version.getContent() instanceof String[]) {
				String[] data = (String[]) version.getContent();
				String versionKey = getString(R.string.version_default_db);
				// data[0] is the download address and data[1] the server's DB version; the DB is
				// replaced only when that version differs from the saved one.
				if(data[0] != null && data[1] != null && !data[1].equals(LibropiaUtil.getSharedData(LibropiaActivity.this, versionKey))) {
					try {
						defaultDB.updateDataBase(download(data[0]));
						// The version is saved only after updateDataBase returns, so a failed
						// download is tried again at the next start.
						LibropiaUtil.setSharedData(LibropiaActivity.this, versionKey, data[1]);
					} catch (IOException e) {
						LibropiaLog.show(e.getMessage());
					}
				}
			}
			return new LibropiaNoticeHandler().getLibropiaNotice(getString(R.string.url_libropia_notice));
		}

		@Override
		protected void onPostExecute(LibropiaNoticeVO notice) {
			// The activity may have been closed while the task ran; nothing is started then.
			if(isFinishing()) {
				return;
			}
			// Shown only when enabled and its id differs from the one saved by "don't show again";
			// String.valueOf lets a non-text id be compared with the saved text.
			if(notice != null && "Y".equalsIgnoreCase(notice.getEnable())
					&& !String.valueOf(notice.getId()).equals(LibropiaUtil.getSharedData(LibropiaActivity.this, getString(R.string.libropia_notice_flag)))) {
				Intent intent = new Intent(LibropiaActivity.this, LibropiaNoticeActivity.class);
				intent.putExtra("show", notice.getDontShowAgain());
				intent.putExtra("id", notice.getId());
				intent.putExtra("runApp", notice.getRunApp());
				intent.putExtra("url", notice.getContent());
				startActivityForResult(intent, GlobalVariable.LIBROPIA_NOTICE_ACTIVITY);
			} else {
				checkLogin();
			}
		}
	}

	/**
	 * 약관동의 여부 확인 후 가입한 도서관들의 회원정보를 받아 저장
	 */
	private class SyncAsyncTask extends AsyncTask<Void, Void, LibropiaDataVO> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on the
		 * main thread.
		 */
		private boolean agreed = true;

		@Override
		protected LibropiaDataVO doInBackground(Void... params) {
			LibropiaDataVO agree = LibropiaData.getUserAgreeYn(serviceUrl("MB_04_02_01_SERVICE"));
			if("N".equals(agree.getContent())) {
				agreed = false;
				return agree;
			}
			LibropiaDataVO sync = LibropiaData.getUserSyncData(serviceUrl("MB_04_08_01_SERVICE"));
			// The local list is cleared and refilled only when the server sent a list, so a failed
			// request keeps the stored list.
			if(sync.getContent() instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<UserSyncDataVO> list = (ArrayList<UserSyncDataVO>) sync.getContent();
				// 서버의 목록으로 바꿈 (setSyncData는 행을 덧붙이기만 함)
				LibManageListDBHelper libDB = new LibManageListDBHelper(LibropiaActivity.this);
				libDB.removeAllData();
				libDB.setSyncData(LibropiaActivity.this, list);
			}
			return sync;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if(isFinishing()) {
				return;
			}
			if(!agreed) {
				// 약관에 동의하지 않은 회원은 약관동의부터
				startActivity(new Intent(LibropiaActivity.this, LibropiaUserAgreementActivity.class));
				finish();
				return;
			}
			// A failed sync only shows a toast; the main screen still opens.
			if(!result.isNextwrokSuccess()) {
				Toast.makeText(LibropiaActivity.this, R.string.msg_can_not_communication, Toast.LENGTH_SHORT).show();
			}
			Intent intent = new Intent();
			intent.setClassName(LibropiaActivity.this, MAIN_ACTIVITY);
			startActivity(intent);
			finish();
		}
	}
}
