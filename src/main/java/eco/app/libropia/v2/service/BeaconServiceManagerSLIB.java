/*
 * Reports ranged beacons to the rest of the app through local broadcasts. A process-wide singleton
 * ranges one fixed region given by UUID, major and minor literals. Each callback sends either a
 * found intent, carrying the first beacon's identifiers and RSSI, or a not-found intent with no
 * extras. startScan configures the shared BeaconManager, creates a new bootstrap and starts
 * ranging. onBeaconServiceConnect replaces every registered notifier with an anonymous one that
 * sends the same broadcasts. stopScan disables the bootstrap, stops ranging and unregisters this
 * instance. BeaconServiceSLIB ranges a region with the same unique id through the same
 * application-wide BeaconManager.
 */
package eco.app.libropia.v2.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconServiceManagerSLIB implements BeaconConsumer, BootstrapNotifier, RangeNotifier {

	private static BeaconServiceManagerSLIB sInstance = null;
	private Context context; 

    private BeaconManager beaconManager = null;
	private String TAG = "BeaconService";
	private int counter = 0;
	private boolean canDataLoad = true;
	private String libCode = "";
	private Beacon outerBeacon = null;
	private Beacon innerBeacon = null;
	private Beacon firstBeacon = null;
	private boolean inFlag = false;
	private boolean outFlag = false;
	private boolean libArrival = false;

	
	private Messenger messenger = null;

	private Region region = null;
	private RegionBootstrap regionBootstrap = null;
	private int detectCount = 0;
	private int nDetectCount = 0;
	
    /** singleton */
    private BeaconServiceManagerSLIB(Context context) {
        // Keeps only the application context, so the singleton holds no reference to the caller's
        // own context.
        this.context = context.getApplicationContext();
        // Major and minor are fixed, so only beacons with all three identifiers match, and their
        // beacon_id ends in "_82_200".
        this.region = new Region("test2", Identifier.parse("270BBC92-0246-436B-A993-2944D2C53AE1"), Identifier.parse("82"), Identifier.parse("200"));
        this.libCode = LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code));
    }
    /** Get instance */
    public static BeaconServiceManagerSLIB getInstance(Context context) {
        // Only the first call builds the instance; later calls return it and ignore their context
        // argument.
        if (sInstance == null) {
            sInstance = new BeaconServiceManagerSLIB(context);
        }
        return sInstance;
    }

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return context.bindService(service, conn, flags);
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {}

	@Override
	public void didEnterRegion(Region region) {}

	@Override
	public void didExitRegion(Region region) {}

	/** Broadcasts the first ranged beacon locally, or that none was found. */
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		Handler h1 = new Handler(this.getApplicationContext().getMainLooper());
		// An empty cycle still produces a broadcast, so receivers get exactly one intent per
		// ranging callback.
		if(beacons.size() > 0) {
			Beacon beacon = (Beacon)beacons.toArray()[0];
			Intent i_beacon = new Intent("eco.app.smartlibrary.beacon");
			// The id is the three identifiers joined by underscores, for example "<uuid>_82_200"
			// for this region.
			i_beacon.putExtra("beacon_id", beacon.getId1().toString() + "_" + beacon.getId2().toString() + "_" + beacon.getId3().toString());
			i_beacon.putExtra("rssi", beacon.getRssi());
			// LocalBroadcastManager delivers the intent only to receivers inside this process.
			LocalBroadcastManager.getInstance(this.context).sendBroadcast(i_beacon);
		} else {
			Intent i_beacon = new Intent("eco.app.smartlibrary.beacon.not.found");
			LocalBroadcastManager.getInstance(this.context).sendBroadcast(i_beacon);
		}
	}

	@Override
	public Context getApplicationContext() {
		return context;
	}

	@Override
	public void onBeaconServiceConnect() {
		// UI Thread 접근을 위한 Handler 선언 
		Handler h1 = new Handler(this.getApplicationContext().getMainLooper());
		// Clearing all notifiers also drops the registration of this instance made in startScan.
		// After connection, each callback is therefore reported only by the anonymous notifier
		// below.
		beaconManager.removeAllRangeNotifiers();
		beaconManager.addRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection anBeacons, Region region) {
				
					if(anBeacons.size() > 0) {
					Beacon[] beaconArray = (Beacon[]) anBeacons.toArray(new Beacon[anBeacons.size()]); 
						Intent i_beacon = new Intent("eco.app.smartlibrary.beacon");
						i_beacon.putExtra("beacon_id", ((Beacon)anBeacons.toArray()[0]).getId1().toString() + "_" + ((Beacon)anBeacons.toArray()[0]).getId2().toString() + "_" + ((Beacon)anBeacons.toArray()[0]).getId3().toString());
						i_beacon.putExtra("rssi", ((Beacon)anBeacons.toArray()[0]).getRssi());
						LocalBroadcastManager.getInstance(context).sendBroadcast(i_beacon);
				} else {
					Intent i_beacon = new Intent("eco.app.smartlibrary.beacon.not.found");
					LocalBroadcastManager.getInstance(context).sendBroadcast(i_beacon);
				}
			}
		});	
		try {
			// Ranging starts once the library service is connected. A RemoteException is logged
			// and not rethrown.
			beaconManager.startRangingBeaconsInRegion(this.region);
		} catch (RemoteException e1) {
			LibropiaLog.show(e1.getMessage());
		}
	}

	public void startScan() {
		beaconManager = BeaconManager.getInstanceForApplication(context);
		// Registered before configuration, so this instance receives callbacks from the moment
		// ranging starts.
		beaconManager.addRangeNotifier(this);
		RangedBeacon.setSampleExpirationMilliseconds(1000L);
		beaconManager.setBackgroundMode(false);
		beaconManager.setBackgroundScanPeriod(1000L);
		// A zero pause means background scans would run back to back, but background mode is off
		// here.
		beaconManager.setBackgroundBetweenScanPeriod(0L);
		// The layout is added only while fewer than two parsers are registered, so repeated
		// startScan calls stop appending it once the count reaches two.
		if(beaconManager.getBeaconParsers() == null || BeaconManager.getInstanceForApplication(context).getBeaconParsers().size() < 2) {
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
		}
		// The previous bootstrap is disabled first, so repeated starts leave only one active.
		if(regionBootstrap != null) regionBootstrap.disable();
		this.regionBootstrap = new RegionBootstrap(this, region);
		regionBootstrap.addRegion(region);
        try {
            beaconManager.addRangeNotifier(this);
        	beaconManager.startRangingBeaconsInRegion(this.region);
            beaconManager.setBackgroundMode(false);
            // A 5000 ms scan plus a 1000 ms pause gives about one ranging callback every six
            // seconds.
            beaconManager.setForegroundScanPeriod(5000L);
            beaconManager.setForegroundBetweenScanPeriod(1000L);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
			// Applies the changed periods to scanning that is already running.
			beaconManager.updateScanPeriods();
		} catch (RemoteException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	public void stopScan() {
		// Calling this before startScan does nothing, because both fields are still null.
		if(regionBootstrap != null) regionBootstrap.disable();
		if(beaconManager != null) {
			try {
				beaconManager.stopRangingBeaconsInRegion(this.region);
			} catch (RemoteException e) {
				LibropiaLog.show(e.getMessage());
			}
			// Only this instance is unregistered; a notifier installed by onBeaconServiceConnect
			// stays registered.
			beaconManager.removeRangeNotifier(this);
		}
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		context.unbindService(conn);
	}

    private class SimpleAsyncTask extends AsyncTask<String, Void, Void> {
         @Override
         protected Void doInBackground(String... uris) {
             // Only the first URL is requested, and its JSON result is discarded.
             new LibropiaJsonNetwork().getJsonData(uris[0]);
             return null;
         }
    }	
}
