/*
 * Drives a Robolectric-built FCMService by calling its callbacks directly. A new token must be
 * stored in shared data under "pushToken". A data-only message must yield notification 101 on the
 * message's channel, with an immutable content intent that carries the message text to the push
 * dialog.
 */
package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.push.PushDialogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/** Push messages: the token is kept, a message becomes a notification that opens the push dialog. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    @Test
    public void tokenIsKeptAndAMessageOpensThePushDialog() {
        Context app = RuntimeEnvironment.getApplication();
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", LibropiaUtil.getSharedData(app, "pushToken"));

        // The message has data fields only, so the service has to build the notification itself
        // from channelId, title and msg.
        service.onMessageReceived(new RemoteMessage.Builder("device").addData("channelId", "N")
                .addData("title", "반납 안내").addData("msg", "내일이 반납일입니다.").build());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 101 is fixed by the service. Under any other id getNotification returns null and
        // the next line fails with a NullPointerException.
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("N", notification.getChannelId());
        ShadowPendingIntent pending = shadowOf(notification.contentIntent);
        assertTrue(pending.isImmutable());
        // getSavedIntent returns the intent wrapped by the PendingIntent, so its extras are what
        // the dialog will receive.
        Intent open = pending.getSavedIntent();
        assertEquals(PushDialogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("내일이 반납일입니다.", open.getStringExtra("msg"));
    }
}
