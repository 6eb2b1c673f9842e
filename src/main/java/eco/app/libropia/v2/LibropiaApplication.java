/*
 * Sets up process-wide services when the app process starts. It stores the application context for
 * the static getAppContext accessor and configures the default Realm database with the book schema
 * version and migration. It then initializes several libraries and the session manager, registers
 * one beacon broadcast receiver, and creates three high-importance notification channels whose IDs
 * are public static fields. All of this runs once in onCreate, before any activity starts.
 */
package eco.app.libropia.v2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.calvirix.toolbox.LemonToolBox;
import com.calvirix.toolbox.utils.AppUtils;
import com.meltenix.eco.epubviewer2module.EpubViewer2Module;

import app.book.SessionManager;

import db.migration.BookSchemaMigration;

import eco.app.libropia.v2.common.variable.GlobalVariable;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class LibropiaApplication extends MultiDexApplication
{
	/**
	 * Public so code that posts notifications can pick a channel; changing an ID creates a new
	 * channel instead of renaming the existing one.
	 */
	public static String channelIdNotice = "N";
	public static String channelIdLib = "L";
	public static String channelIdMark = "M";
	private String channelNameNotice = "공지사항 알림"; 
	private String channelNameLib = "도서관 알림"; 
	private String channelNameAppMark = "청구기호 알림"; 

	/**
	 * Set in onCreate; getAppContext returns null until then.
	 */
	private static Context sAppContext;

	@Override
	public void onCreate()
	{
		super.onCreate();

		/* 전역 컨트롤러 초기화 */
		LibropiaApplication.sAppContext = this;

		// 전역 DB 초기 설정
		Realm.init(this);
		// A schema version with a migration lets an older on-device database be upgraded by
		// BookSchemaMigration when it is opened.
		Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
				.schemaVersion(BookSchemaMigration.SCHEMA_VERSION)
				.migration(new BookSchemaMigration())
				.build());
		
		LemonToolBox.init(this);
		EpubViewer2Module.initialize(this);
		
		// PlugPDF 초기화 성공 여부 확인
		try {
			PlugPDF.init(this, "YOUR_PLUGPDF_LICENSE_KEY");
			// PlugPDF 업데이트 체크 여부 설정
			PlugPDF.setUpdateCheckEnabled(false);
		} catch (PlugPDFException.InvalidLicense | NullPointerException e) {
			// A license or init failure only shows a toast, and startup continues.
			AppUtils.toast(R.string.toast_fail_to_load_plug_pdf);
		}


		SessionManager.init(this);

		/**
		 * Bluetooth ON -> Beacon Scan register Receiver
		 */
		// The same receiver checks the user out of a seat on the exit action.
		IntentFilter beaconFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		beaconFilter.addAction(GlobalVariable.EXIT_LIB);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a receiver flag is required. System broadcasts such as the Bluetooth
			// state change still reach a receiver that is not exported.
			registerReceiver(new BeaconServiceReceiver(), beaconFilter, RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(new BeaconServiceReceiver(), beaconFilter);
		}

		// createNotificationChannel on an ID that already exists keeps the user's settings, so
		// repeating these calls on every start does not reset them.
		NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationChannel noticeChannel = new NotificationChannel(channelIdNotice, channelNameNotice, NotificationManager.IMPORTANCE_HIGH); 
		noticeChannel.setShowBadge(true); 
		noticeChannel.setDescription("도서관 소식을 받을 수 있습니다.");
		notificationManager.createNotificationChannel(noticeChannel);

		NotificationChannel libChannel = new NotificationChannel(channelIdLib, channelNameLib, NotificationManager.IMPORTANCE_HIGH); 
		libChannel.setShowBadge(true); 
		libChannel.setDescription("도서 반납일 안내, 예약정보 안내 등의 알림을 받습니다.");
		notificationManager.createNotificationChannel(libChannel);

		NotificationChannel appMarkChannel = new NotificationChannel(channelIdMark, channelNameAppMark, NotificationManager.IMPORTANCE_HIGH); 
		appMarkChannel.setShowBadge(true); 
		appMarkChannel.setDescription("청구기호 알림을 받습니다.");
		notificationManager.createNotificationChannel(appMarkChannel);
	}

	/**
	 * Returns the context stored in onCreate, for code that has no Context of its own.
	 */
	public static Context getAppContext()
	{
		return LibropiaApplication.sAppContext;
	}

}
