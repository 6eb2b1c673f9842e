/*
 * Shows AdColony interstitial ads and tells registered observers how each attempt ended. A shared
 * instance, created on first use, configures the SDK once from the app ID and zone list in app
 * settings. showAdWithZoneID requests an interstitial and shows it as soon as it is filled; it
 * then reports the close as finished, or a no-fill as failed. The observer list is locked on
 * itself, and notifications loop over a copy, so an observer may add or remove itself inside a
 * callback.
 */
package net.jalsavo.papyrus.venders.adcolony;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import java.util.ArrayList;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class AdColonyStore {
	private String mBasePath;
	
	public interface AdColonyObserver {
		void adColonyStoreDidFinishAdForZoneID(AdColonyStore store, String zoneID);
		void adColonyStoreDidFailToShowAdForZoneID(AdColonyStore store, String zoneID);
	}
	
	/**
	 * Holds each observer once; every access locks on this list.
	 */
	protected ArrayList<AdColonyObserver> mObservers;

	public AdColonyStore(String basePath) {
		mBasePath = basePath;
		
		// Creates the base directory if it is not there yet, before configuration runs.
		if (!BKFileManager.directoryExistsAtPath(basePath)) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}
		
		mObservers = new ArrayList<AdColonyObserver>();
		
		configureAds();
	}
	
	private void configureAds() {
		// Configuration is skipped when either setting is missing. Each zone entry must be a
		// String, since toArray into a String[] rejects other element types.
		if (getAppID() != null && getZoneIDs() != null) {
			AdColony.configure(BKViewController.getTopmostViewController(), getAppID(), getZoneIDs().toArray(new String[]{}));
		}
	}

	private static AdColonyStore sMainStore;

	/**
	 * Creates the store under AdColony in the library directory on the first call and returns that
	 * same store afterwards.
	 */
	public static AdColonyStore getMainStore() {
		if (sMainStore == null) {
			String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "AdColony");
			sMainStore = new AdColonyStore(basePath);
		}
		return sMainStore;
	}
	
	public void addObserver(AdColonyObserver observer) {
		synchronized (mObservers) {
			if (mObservers.indexOf(observer) < 0) {
				mObservers.add(observer);
			}
		}
	}
	
	protected void didFailToShowAdForZoneID(String zoneID) {
		synchronized (mObservers) {
			ArrayList<AdColonyObserver> observers = new ArrayList<AdColonyObserver>(mObservers);
			for (AdColonyObserver i : observers) {
				i.adColonyStoreDidFailToShowAdForZoneID(this, zoneID);
			}
		}
	}
	
	protected void didFinishAdForZoneID(String zoneID) {
		synchronized (mObservers) {
			ArrayList<AdColonyObserver> observers = new ArrayList<AdColonyObserver>(mObservers);
			for (AdColonyObserver i : observers) {
				i.adColonyStoreDidFinishAdForZoneID(this, zoneID);
			}
		}
	}

	public String getAppID() {
		return AppSettings.getMainSettings().getStringAtPath("AdColony/AppID");
	}
	
	public ArrayList<Object> getZoneIDs() {
		return AppSettings.getMainSettings().getArrayAtPath("AdColony/ZoneIDs");
	}
	
	public void removeObserver(AdColonyObserver observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}
	
	/**
	 * With a null zoneID the configured zone list must exist and be non-empty, or the get(0)
	 * fallback fails.
	 */
	public void showAdWithZoneID(final String zoneID) {
		// Falls back to the first configured zone, but observers get the zone ID as passed in.
		AdColony.requestInterstitial(zoneID != null ? zoneID : (String)getZoneIDs().get(0), new AdColonyInterstitialListener() {
			@Override
			public void onClosed(AdColonyInterstitial zone) {
				didFinishAdForZoneID(zoneID);
			}
			@Override
			public void onRequestFilled(AdColonyInterstitial zone) {
				// A filled request is shown straight away; its later close reports the finish.
				zone.show();
			}
			@Override
			public void onRequestNotFilled(AdColonyZone zone) {
				didFailToShowAdForZoneID(zoneID);
			}
		});
	}
	
}
