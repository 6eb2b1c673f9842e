/*
 * Stores new Firebase tokens under "pushToken" and turns incoming data messages into
 * notifications. The channel id, ticker, title, message and pushType are read from the data map. A
 * message with a pushType opens HomePageWebView on a notice URL carrying the user id. A message
 * without one opens PushDialogActivity with the title and text. Messages with a null or blank text
 * are dropped.
 */
package eco.app.libropia.v2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.push.PushDialogActivity;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

public class FCMService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		LibropiaUtil.setSharedData(this, "pushToken", token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// All fields come from the data payload, not a notification payload, so missing keys
		// arrive as null.
		String id = remoteMessage.getData().get("channelId");
		String ticker = remoteMessage.getData().get("ticker");
		String title = remoteMessage.getData().get("title");
		String msg = remoteMessage.getData().get("msg");
		String pushType = remoteMessage.getData().get("pushType");

		// Only the presence of pushType matters; its value is never inspected.
		if(pushType != null) {
			if(msg != null && msg.trim().length() != 0) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id).setSmallIcon(R.drawable.icon_libropia_app).setTicker(ticker).setContentTitle(title).setContentText(msg).setPriority(NotificationCompat.PRIORITY_MAX);
				// All bits set requests every default (sound, vibration, lights), as
				// NotificationCompat.DEFAULT_ALL does.
				builder.setDefaults(0xFFFFFFFF);

				// The user id is appended unencoded to the fixed notice address and handed to the
				// web view as the "webViewUrl" extra.
				String url = "https://portal.example/notice/notify.jsp?portalId=" + LibropiaUtil.getUserId(this, true, false);

				Intent intent = new Intent(this, HomePageWebView.class);
				intent.putExtra("webViewUrl", url);

				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target
				// activity and replaces its extras with the latest message's.
				builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				// The fixed id 101 makes each new notification replace the previous one, so only
				// the latest push stays visible.
				notificationManager.notify(101, builder.build());
			}
		} else {
			if(msg != null && msg.trim().length() != 0) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id).setSmallIcon(R.drawable.icon_libropia_app).setTicker(title).setContentTitle(title).setContentText(msg).setPriority(NotificationCompat.PRIORITY_MAX);
				builder.setDefaults(0xFFFFFFFF);

				// The title is passed as "ticker", so the dialog receives the title, not the
				// payload's ticker field.
				Intent intent = new Intent(this, PushDialogActivity.class);
				intent.putExtra("ticker", title);
				intent.putExtra("msg", msg);
				builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				notificationManager.notify(101, builder.build());
			}
		}
	}

}
