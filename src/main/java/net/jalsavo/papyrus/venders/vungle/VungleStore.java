package net.jalsavo.papyrus.venders.vungle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import net.jalsavo.papyrus.app.AppSettings;

/**
 * The app's side of Vungle video ads (app ID at "Vungle/AppID" of the settings). The Vungle SDK is
 * not part of the build, so no ad is ever available: playAd reports a failure to the observers
 * on the main looper after it has returned, as the SDK's callback comes, and no ad finishes or
 * grants a reward.
 */
public class VungleStore {

	public interface VungleStoreObserver {
		void vungleStoreDidFinishAd(VungleStore store);
		void vungleStoreDidFailToPlayAd(VungleStore store);
	}

	protected ArrayList<VungleStoreObserver> mObservers;

	private static VungleStore sMainStore;

	public VungleStore() {
		mObservers = new ArrayList<VungleStoreObserver>();
	}

	public static VungleStore getMainStore() {
		if (sMainStore == null) {
			sMainStore = new VungleStore();
		}
		return sMainStore;
	}

	public void addObserver(VungleStoreObserver observer) {
		synchronized (mObservers) {
			if (mObservers.indexOf(observer) < 0) {
				mObservers.add(observer);
			}
		}
	}

	public void removeObserver(VungleStoreObserver observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	public String getAppID() {
		return AppSettings.getMainSettings().getStringAtPath("Vungle/AppID");
	}

	public void didEnterBackground() {
		// Nothing is playing.
	}

	public void didEnterForeground() {
		// Nothing is playing.
	}

	public boolean isAdPlayable() {
		return false;
	}

	public void playAd() {
		if (!isAdPlayable()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					didFailToPlayAd();
				}
			});
		}
	}

	protected void didFailToPlayAd() {
		ArrayList<VungleStoreObserver> observers;
		synchronized (mObservers) {
			observers = new ArrayList<VungleStoreObserver>(mObservers);
		}
		for (VungleStoreObserver observer : observers) {
			observer.vungleStoreDidFailToPlayAd(this);
		}
	}
}
