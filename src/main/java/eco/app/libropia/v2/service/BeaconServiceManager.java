/*
 * Reports ranged beacons to a web endpoint. A process-wide singleton ranges one region whose UUID
 * comes from a string resource. Each ranging callback with at least one beacon turns the first
 * beacon's identifiers, signal strength and distance into a query string appended to a base URL
 * taken from a resource. The request runs on a background AsyncTask and its response is ignored.
 * startScan is the only place beaconManager is assigned, so it must run before
 * onBeaconServiceConnect. stopScan turns off the bootstrap and ranging that startScan began.
 */
package eco.app.libropia.v2.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.RemoteException;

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

public class BeaconServiceManager implements BeaconConsumer, BootstrapNotifier, RangeNotifier {

	private static BeaconServiceManager sInstance = null;
	/**
	 * Set from getApplicationContext in the constructor, so the singleton keeps no reference to
	 * the caller's own context.
	 */
	private Context context; 

    private BeaconManager beaconManager = null;
	private String TAG = "BeaconService";
	private int counter = 0;
	/**
	 * Read once at construction, so a later change to the stored value is not seen by this
	 * instance.
	 */
	private String libCode = "";
	private Messenger messenger = null;

	private Region region = null;
	private RegionBootstrap regionBootstrap = null;
	private int detectCount = 0;
	private int nDetectCount = 0;
	
    /** singleton */
    private BeaconServiceManager(Context context) {
        this.context = context.getApplicationContext();
        // Null major and minor let the region match any beacon that carries the resource UUID.
        this.region = new Region("test", Identifier.parse(context.getString(R.string.ys_beacon_uuid)), null, null);
        this.libCode = LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code));
    }
    /** Get instance */
    public static BeaconServiceManager getInstance(Context context) {
        // Only the first call builds the instance; later calls return it and ignore their context
        // argument.
        if (sInstance == null) {
            sInstance = new BeaconServiceManager(context);
        }
        return sInstance;
    }

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// BeaconConsumer binding is delegated to the stored application context.
		return context.bindService(service, conn, flags);
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {}

	@Override
	public void didEnterRegion(Region region) {}

	@Override
	public void didExitRegion(Region region) {}

	/** Reports the first ranged beacon to the server. */
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		// An empty cycle sends nothing. "First" is whatever the collection's iteration yields
		// first, not the nearest beacon.
		if(beacons.size() > 0) {
			Beacon[] beaconArray = beacons.toArray(new Beacon[beacons.size()]); 
			// For example, a beacon with RSSI -70 and distance 2.5 gives a URL ending
			// "...&rssi=-70&accuracy=2.5&deviceType=003", with the uuid, major and minor values
			// before it.
			new SimpleAsyncTask().execute(
					new StringBuffer().append(context.getString(R.string.url_libropia_web))
						.append("serviceName=MB_25_03_03_SERVICE")
						.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(context))
						.append("&libCode=" + libCode)
						.append("&uuid=" + ((Beacon) beacons.toArray()[0]).getId1().toString())
						.append("&major=" + ((Beacon) beacons.toArray()[0]).getId2().toString())
						.append("&minor=" + ((Beacon) beacons.toArray()[0]).getId3().toString())
						.append("&rssi=" + ((Beacon) beacons.toArray()[0]).getRssi())
						.append("&accuracy=" + ((Beacon) beacons.toArray()[0]).getDistance())
						.append("&deviceType=003")
						.toString()
					);
		}
	}

	@Override
	public Context getApplicationContext() {
		return context;
	}

	@Override
	public void onBeaconServiceConnect() {
		// Installs an anonymous notifier that builds and sends the same report as
		// didRangeBeaconsInRegion.
		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection anBeacons, Region region) {
				if(anBeacons.size() > 0) {
					Beacon[] beaconArray = (Beacon[]) anBeacons.toArray(new Beacon[anBeacons.size()]); 
					new SimpleAsyncTask().execute(
							new StringBuffer().append(context.getString(R.string.url_libropia_web))
								.append("serviceName=MB_25_03_03_SERVICE")
								.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(context))
								.append("&libCode=" + libCode)
								.append("&uuid=" + ((Beacon) anBeacons.toArray()[0]).getId1().toString())
								.append("&major=" + ((Beacon) anBeacons.toArray()[0]).getId2().toString())
								.append("&minor=" + ((Beacon) anBeacons.toArray()[0]).getId3().toString())
								.append("&rssi=" + ((Beacon) anBeacons.toArray()[0]).getRssi())
								.append("&accuracy=" + ((Beacon) anBeacons.toArray()[0]).getDistance())
								.append("&deviceType=003")
								.toString()
							);
				}
			}
		});
		try {
			// Ranging starts here, once the library service is connected. A RemoteException is
			// logged and not rethrown.
			beaconManager.startRangingBeaconsInRegion(this.region);
		} catch (RemoteException e1) {
			LibropiaLog.show(e1.getMessage());
		}
	}

	public void startScan() {
		this.beaconManager = BeaconManager.getInstanceForApplication(context);
		// Old RSSI samples expire after 1000 ms, so averaged signal values follow recent readings.
		RangedBeacon.setSampleExpirationMilliseconds(1000L);
		beaconManager.setBackgroundMode(true);
		beaconManager.setBackgroundScanPeriod(1000L);
		beaconManager.setBackgroundBetweenScanPeriod(1000L);
		// The layout is added only while fewer than two parsers are registered, so repeated
		// startScan calls stop appending it once the count reaches two.
		if(beaconManager.getBeaconParsers() == null || BeaconManager.getInstanceForApplication(context).getBeaconParsers().size() < 2) {
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
		}
		// The previous bootstrap is disabled before a new one is made, so repeated starts leave
		// only one active.
		if(regionBootstrap != null) regionBootstrap.disable();
		this.regionBootstrap = new RegionBootstrap(this, region);
        try {
            beaconManager.addRangeNotifier(this);
        	beaconManager.startRangingBeaconsInRegion(this.region);
            // After ranging starts, scanning switches to foreground mode: 1000 ms scan plus 1000
            // ms pause, about one cycle every two seconds.
            beaconManager.setBackgroundMode(false);
            beaconManager.setForegroundScanPeriod(1000L);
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
