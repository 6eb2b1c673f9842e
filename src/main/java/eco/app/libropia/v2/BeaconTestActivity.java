/*
 * Test screen that shows beacon identifiers in eight text views. When a service connects, the
 * connection wraps its binder in a Messenger and sends it a Message carrying, in obj, a Messenger
 * around BeaconTestHandler so the service can reply. Each reply is expected to carry an Object[]
 * holding the scanned-beacon array followed by three single beacons. The handler clears all views,
 * then writes major and minor ids into them.
 */
package eco.app.libropia.v2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;

/*
 * 비콘 처리 예제 액티비티
 */

public class BeaconTestActivity extends androidx.appcompat.app.AppCompatActivity  {
	private TextView[] statusViews;

	private Messenger serviceMessenger;
	/**
	 * serviceMessenger is the only state shared with the rest of the activity; it is set on
	 * connect and cleared to null on disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			serviceMessenger = new Messenger(service);

			if (serviceMessenger != null) {
				// The reply channel travels in obj rather than replyTo, so the receiving service
				// must read it from there.
				Message message = new Message();
				message.obj = new Messenger(new BeaconTestHandler());

				try {
					serviceMessenger.send(message);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_beacon_test);

		// Slots 0-4 are meant for the scan list and slots 5-7 for the universe, personal and
		// notice beacons in that order.
		statusViews = new TextView[8];
		statusViews[0] = (TextView) findViewById(R.id.b1);
		statusViews[1] = (TextView) findViewById(R.id.b2);
		statusViews[2] = (TextView) findViewById(R.id.b3);
		statusViews[3] = (TextView) findViewById(R.id.b4);
		statusViews[4] = (TextView) findViewById(R.id.b5);
		statusViews[5] = (TextView) findViewById(R.id.b6);
		statusViews[6] = (TextView) findViewById(R.id.b7);
		statusViews[7] = (TextView) findViewById(R.id.b8);

		new com.dalmerix.bookapp.ViewerActivity().attach(BeaconTestActivity.this);
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();

	}

	private class BeaconTestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj must be an Object[] with at least four elements in this order; any other
			// shape throws ClassCastException or ArrayIndexOutOfBoundsException here.
			Beacon[] arrBeaconScan = (Beacon[]) ((Object[])msg.obj)[0];
			Beacon cUniverseBeacon = (Beacon) ((Object[]) msg.obj)[1];
			Beacon cPersonalBeacon = (Beacon) ((Object[]) msg.obj)[2];
			Beacon cNoticeBeacon = (Beacon) ((Object[]) msg.obj)[3];

			// Clearing first keeps text from an earlier, longer scan from lingering in slots the
			// new scan does not fill.
			for(int i=0; i < statusViews.length; i++) {
				statusViews[i].setText("");
			}

			if (arrBeaconScan != null) {
				// Scanned beacon i goes into view i, so the array may hold at most eight beacons;
				// any entries past index 4 share slots 5-7 and are overwritten by the single
				// beacons below whenever those are non-null.
				for (int i = 0; i < arrBeaconScan.length; i++) {
					// id2 is shown as MAJOR and id3 as MINOR, with no separator between them, e.g.
					// "MAJOR : 100MINOR : 5".
					statusViews[i].setText("MAJOR : " + arrBeaconScan[i].getId2().toString() + "MINOR : " + arrBeaconScan[i].getId3().toString());
				}
			}

			if (cUniverseBeacon != null) {
				statusViews[5].setText("MAJOR : " + cUniverseBeacon.getId2().toString() + "MINOR : " + cUniverseBeacon.getId3().toString());
			}

			if (cPersonalBeacon != null) {
				statusViews[6].setText("MAJOR : " + cPersonalBeacon.getId2().toString() + "MINOR : " + cPersonalBeacon.getId3().toString());
			}

			if (cNoticeBeacon != null) {
				statusViews[7].setText("MAJOR : " + cNoticeBeacon.getId2().toString() + "MINOR : " + cNoticeBeacon.getId3().toString());
			}
		}
	}

}
