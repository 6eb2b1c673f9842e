/*
 * Handles two kinds of broadcast. When the stored last-used library code is one of five fixed
 * values, a Bluetooth adapter state change starts or stops scanning through the
 * BeaconServiceManager singleton. Separately, an "eco.app.libropia.exit" action builds a request
 * URL from stored user data and the intent's room and seat extras. That URL goes to a background
 * task, which toasts the server's message, or a fixed checkout-failure text if no result comes
 * back.
 */
package eco.app.libropia.v2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.service.BeaconService;
import eco.app.libropia.v2.service.BeaconServiceManager;

public class BeaconServiceReceiver extends BroadcastReceiver {

    /**
     * Passes the URL in params[0] to LibropiaData.getSimpleJsonResult off the main thread, then
     * toasts on the main thread; a null result shows the fixed "checkout failed, please check out
     * manually" text instead of a server message.
     */
    private class SimpleAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private Context context = null;

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			return LibropiaData.getSimpleJsonResult(params[0]);
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (result != null) {
				Toast.makeText(context, result.getResultMsg(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "퇴실 처리 실패.\n직접 퇴실처리 해 주시기 바랍니다.", Toast.LENGTH_LONG).show();
			}
		}

		public SimpleAsyncTask(Context context) {
			this.context = context;
		}

	}

    @Override
	public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BeaconService.class);

		// The library code comes from shared data under the key held in
		// R.string.last_user_use_lib_code; a null code skips the scan branch entirely.
		String libCode = LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code));

		Bundle extras = intent.getExtras();
		if (extras != null) extras = intent.getExtras();

		LibropiaLog.show(intent.toString());

		// Only these five codes get automatic scan control; for example, code "128005" with
		// EXTRA_STATE STATE_ON calls startScan, while any other code ignores Bluetooth changes.
		if(libCode != null && (libCode.equals("999996") ||
							   libCode.equals("128058") ||
							   libCode.equals("128005") ||
							   libCode.equals("128047") ||
							   libCode.equals("128099"))) {

				if(intent.getAction().equalsIgnoreCase(android.bluetooth.
					BluetoothAdapter.ACTION_STATE_CHANGED) && libCode != null){
					// A missing EXTRA_STATE defaults to 0, which matches none of the adapter state
					// constants, so no case runs and scanning is left as it was.
					switch(intent.getIntExtra(android.bluetooth.
							BluetoothAdapter.EXTRA_STATE, 0)){
						// STATE_TURNING_ON falls through to STATE_ON, so scanning is requested as
						// soon as the adapter starts powering up.
						case BluetoothAdapter.STATE_TURNING_ON:
						case BluetoothAdapter.STATE_ON:
							BeaconServiceManager.getInstance(context).startScan();

						break;

						case BluetoothAdapter.STATE_OFF:
						case BluetoothAdapter.STATE_TURNING_OFF:
							BeaconServiceManager.getInstance(context).stopScan();

						break;
					}
				}
		}

		// The exit action is checked independently of the library-code filter above, so it is
		// handled for any library.
		if(intent.getAction().equalsIgnoreCase("eco.app.libropia.exit")){
			SimpleAsyncTask simpleAsyncTask = new SimpleAsyncTask(context);

			// The first parameter is appended with no separator, so the base string from
			// R.string.url_libropia_web must already end where query parameters begin; values are
			// appended unencoded, and a missing extra becomes the text "null".
			StringBuffer sb = new StringBuffer();
			sb.append(context.getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_25_01_11_SERVICE");
			sb.append("&libCode=" + LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code)));
			sb.append("&userId=" + LibropiaUtil.getUserId(context, true, true));
			sb.append("&encryptFromId=" + "Y");
			sb.append("&userNo=" + LibropiaUtil.getUserLibNumber(context, LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code))));
			sb.append("&roomNo=" + extras.getString("roomNo"));
			sb.append("&seatNo=" + extras.getString("seatNo"));
			sb.append("&seatName=" + extras.getString("seatName"));
			sb.append("&deviceType=" + "003");
			simpleAsyncTask.execute(sb.toString());
		}
	}
}
