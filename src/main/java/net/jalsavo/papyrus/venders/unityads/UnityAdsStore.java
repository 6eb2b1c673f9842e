/*
 * Wraps the Unity Ads SDK in one app-wide store that initializes the SDK with the game ID from the
 * main settings, shows ads and passes outcomes to registered observers. showAdWithPlacementID
 * either shows an ad and records its placement with mShowingAd set, or reports not-ready to
 * observers after a delay. The SDK's finish and error callbacks act only while mShowingAd is set.
 * They notify observers with the recorded placement, then clear both fields, so a shown ad yields
 * at most one outcome.
 */
package net.jalsavo.papyrus.venders.unityads;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class UnityAdsStore implements IUnityAdsListener {
    private String mBasePath;
    protected ArrayList<UnityAdsObserver> mObservers;
    protected String mPlacementID;
    /**
     * True only between a show call and the SDK's finish or error callback; it keeps stray SDK
     * callbacks from reaching observers.
     */
    protected boolean mShowingAd;
    private static UnityAdsStore sMainStore;

    public UnityAdsStore(String basePath) {
        mBasePath = basePath;
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        mObservers = new ArrayList<UnityAdsObserver>();

        // Initialization runs in the constructor, so the first getMainStore call starts the SDK.
        configureAds();
    }

    public static UnityAdsStore getMainStore() {
        if (sMainStore == null) {
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "UnityAds");
            sMainStore = new UnityAdsStore(basePath);
        }
        return sMainStore;
    }

    /*
       Private methods
     */

    private void configureAds() {
        // Debuggable builds initialize the SDK in test mode.
        boolean testMode = BaseKit.isDebuggable();
        // Without a game ID in the main settings, the SDK is never initialized.
        if (getGameID() != null)
            UnityAds.initialize(BaseKit.getMainActivity(), getGameID(), this, testMode);
    }

    /*
       Public methods
     */

    public void addObserver(UnityAdsObserver observer) {
        synchronized (mObservers) {
            // An observer already in the list is not added twice.
            if (mObservers.indexOf(observer) < 0)
                mObservers.add(observer);
        }
    }

    protected void didFailToShowAdForPlacementIDWithError(String placementID, UnityAds.UnityAdsError error) {
        synchronized (mObservers) {
            // Iterates a copy, so an observer may add or remove observers from inside its callback
            // without breaking the loop.
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers)
                observer.unityAdsStoreDidFailToShowAdForPlacementIDWithError(this, placementID, error);
        }
    }

    protected void didFinishAdForPlacementID(String placementID) {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers)
                observer.unityAdsStoreDidFinishAdForPlacementID(this, placementID);
        }
    }

    protected void didNotReadyAdForPlacementID(String placementID) {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers)
                observer.unityAdsStoreDidNotReadyAdForPlacementID(this, placementID);
        }
    }

    public String getGameID() {
        AppSettings settings = AppSettings.getMainSettings();
        String gameID = settings.getStringAtPath("UnityAds/GameID");
        return gameID;
    }

    @Override
    public void onUnityAdsError(final UnityAds.UnityAdsError error, final String message) {
        if (mShowingAd) {
            // The error callback carries no placement, so the one recorded at show time is
            // reported.
            didFailToShowAdForPlacementIDWithError(mPlacementID, error);
            mPlacementID = null;
            mShowingAd = false;
        }
    }

    @Override
    public void onUnityAdsFinish(final String placementID, final UnityAds.FinishState state) {
        if (mShowingAd) {
            // Reports the recorded placement and ignores the finish state, so observers get the
            // same call however the ad ended.
            didFinishAdForPlacementID(mPlacementID);
            mPlacementID = null;
            mShowingAd = false;
        }
    }

    @Override
    public void onUnityAdsReady(final String placementID) {
        // nothing to do
    }

    @Override
    public void onUnityAdsStart(final String placementID) {
        // nothing to do
    }

    public void removeObserver(UnityAdsObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void showAdWithPlacementID(final String placementID) {
        final BKViewController rootViewController = BKViewController.getRootViewController();
        // A null placement uses the SDK's no-argument isReady and show overloads.
        if (placementID != null ? !UnityAds.isReady(placementID) : !UnityAds.isReady()) {
            // The not-ready report is posted for later and never made from inside this call; the
            // showing state is left unchanged.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didNotReadyAdForPlacementID(placementID);
                }
            });
        } else {
            if (placementID != null)
                UnityAds.show(rootViewController, placementID);
            else
                UnityAds.show(rootViewController);
            // Recorded after show returns; the finish or error callback reads and clears it.
            mPlacementID = placementID;
            mShowingAd = true;
        }
    }

    /**
     * After a show, an observer gets the finish or failure callback; when no ad was ready to show,
     * it gets the not-ready callback instead.
     */
    public interface UnityAdsObserver {
        public void unityAdsStoreDidFailToShowAdForPlacementIDWithError(UnityAdsStore store, String placementID, UnityAds.UnityAdsError error);
        public void unityAdsStoreDidFinishAdForPlacementID(UnityAdsStore store, String placementID);
        public void unityAdsStoreDidNotReadyAdForPlacementID(UnityAdsStore store, String placementID);
    }
}
