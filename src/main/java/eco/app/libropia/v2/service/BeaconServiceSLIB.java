/*
 * An Android Service that ranges beacons in the fixed "test2" region and forwards the results as
 * the same local broadcasts BeaconServiceManagerSLIB sends. onCreate registers the service as a
 * range notifier and starts ranging at once. onStartCommand configures background scanning on the
 * shared BeaconManager and binds the service as a consumer, which leads to onBeaconServiceConnect
 * installing the broadcasting notifier. onDestroy reverses these steps and relies on
 * onStartCommand having assigned beaconManager. onBind returns null, so clients can start the
 * service but cannot bind to it.
 */
package eco.app.libropia.v2.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eco.app.libropia.v2.R;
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

public class BeaconServiceSLIB extends Service implements BeaconConsumer, BootstrapNotifier, RangeNotifier {

	/**
	 * Assigned only in onStartCommand, so onBeaconServiceConnect and onDestroy depend on that call
	 * having happened.
	 */
	private BeaconManager beaconManager = null;
	private String TAG = "BeaconServiceSLIB";
	private String libCode = "";
	private BeaconServiceManagerSLIB serviceManager = null;

	private RegionBootstrap regionBootstrap = null;

	@Override
	public void didDetermineStateForRegion(int state, Region region) {}

	@Override
	public void didEnterRegion(Region region) {}

	@Override
	public void didExitRegion(Region region) {}

	/**
	 * Registered in onCreate, but it does nothing; the anonymous notifier set on connection sends
	 * the broadcasts.
	 */
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> anBeacons, Region region) {}

	@Override
	public void onBeaconServiceConnect() {
		// UI Thread 접근을 위한 Handler 선언 
		Handler h1 = new Handler(this.getApplicationContext().getMainLooper());
		// Found and not-found intents match those of BeaconServiceManagerSLIB, so the same
		// receivers handle both sources.
		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection anBeacons, Region region) {
				if(anBeacons.size() > 0) {
					Beacon beacon = (Beacon)anBeacons.toArray()[0];
					Intent i_beacon = new Intent("eco.app.smartlibrary.beacon");
					i_beacon.putExtra("beacon_id", beacon.getId1().toString() + "_" + beacon.getId2().toString() + "_" + beacon.getId3().toString());
					i_beacon.putExtra("rssi", beacon.getRssi());
					LocalBroadcastManager.getInstance(BeaconServiceSLIB.this).sendBroadcast(i_beacon);
				} else {
					Intent i_beacon = new Intent("eco.app.smartlibrary.beacon.not.found");
					LocalBroadcastManager.getInstance(BeaconServiceSLIB.this).sendBroadcast(i_beacon);
				}
			}
		});
		try {
			// A new Region is built with the same unique id and identifiers used in onCreate and
			// onDestroy.
			beaconManager.startRangingBeaconsInRegion(new Region("test2", Identifier.parse("270BBC92-0246-436B-A993-2944D2C53AE1"), Identifier.parse("82"), Identifier.parse("200")));
		} catch (RemoteException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) { 
		return null;
	}

	@Override
	public void onCreate() { 
		super.onCreate();
		this.libCode = LibropiaUtil.getSharedData(this, this.getString(R.string.last_user_use_lib_code));

		// If no singleton exists yet, this creates it using the service's application context.
		this.serviceManager = BeaconServiceManagerSLIB.getInstance(this);
		Region region = new Region("test2", Identifier.parse("270BBC92-0246-436B-A993-2944D2C53AE1"), Identifier.parse("82"), Identifier.parse("200"));
		 
		// The bootstrap reports region events to the service's empty didEnterRegion, didExitRegion
		// and didDetermineStateForRegion methods.
		this.regionBootstrap = new RegionBootstrap(this, region);
		BeaconManager.getInstanceForApplication(this).getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
		BeaconManager.getInstanceForApplication(this).addRangeNotifier(this);
		try {
			// Ranging is requested here, before onStartCommand binds the service. A failure is
			// only printed.
			BeaconManager.getInstanceForApplication(this).startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		} 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.regionBootstrap != null) {
			this.regionBootstrap.disable();
			this.regionBootstrap = null;
		}
		BeaconManager.getInstanceForApplication(this).removeRangeNotifier(this);
		try {
			// Stops ranging for a Region rebuilt with the same unique id and identifiers as the
			// one started in onCreate.
			BeaconManager.getInstanceForApplication(this).stopRangingBeaconsInRegion(new Region("test2", Identifier.parse("270BBC92-0246-436B-A993-2944D2C53AE1"), Identifier.parse("82"), Identifier.parse("200")));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Ends the consumer binding made in onStartCommand.
		this.beaconManager.unbind(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		this.beaconManager = BeaconManager.getInstanceForApplication(this);
		this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
		RangedBeacon.setSampleExpirationMilliseconds(1000L);
		// Background mode with a 1000 ms scan and no pause scans continuously.
		this.beaconManager.setBackgroundMode(true);
		this.beaconManager.setBackgroundScanPeriod(1000L);
		this.beaconManager.setBackgroundBetweenScanPeriod(0L); 
		try {
			this.beaconManager .updateScanPeriods();
		} catch (RemoteException e) {
			LibropiaLog.show(e.getMessage());
		}
		// Binding makes the library call onBeaconServiceConnect once its scanning service is
		// connected.
		this.beaconManager.bind(this);
		return super.onStartCommand(intent, flags, startId);
	} 
}
