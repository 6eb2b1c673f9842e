/*
 * On token refresh, reads the current Firebase instance token, logs it, and stores it in shared
 * data under "pushToken", the same key FCMService.onNewToken writes.
 */
package eco.app.libropia.v2;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import eco.app.libropia.v2.common.util.LibropiaUtil;

public class FCMRegistService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String token = FirebaseInstanceId.getInstance().getToken();
		Log.d("token", token);
		LibropiaUtil.setSharedData(FCMRegistService.this, "pushToken", token);
	}
}
