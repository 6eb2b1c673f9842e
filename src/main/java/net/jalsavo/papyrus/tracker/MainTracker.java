/*
 * Shares one tracker per identifier. It forwards user-stats queries and track-list saves to a
 * TrackerAgent and passes the agent's results on to registered observers. The agent calls back
 * through the TrackerAgent.Delegate methods, reading the cloud session and app settings this
 * tracker borrowed from MainCloud and AppSettings for the same identifier.
 * getMainTrackerForIdentifier caches instances and takes a reference; releaseMainTracker gives
 * that reference back. didRelease returns the borrowed cloud and settings and removes the cache
 * entry.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;

public class MainTracker extends BKSingleInstance implements TrackerAgent.Delegate {

    /**
     * Each callback receives the tracker as its first argument. The period, track list, stats map
     * and integer error are passed on exactly as the agent reported them.
     */
    public static interface TrackerObserver {
        void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int error);
        void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> trackList, int error);
        void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String,Object> statsInfo, String period);
        void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> trackList);
    }
    
    /**
     * Cache keyed by identifier, with "__MAIN__" standing for null. Once created, it is guarded by
     * its own monitor, which didRelease also takes before removing an entry.
     */
    private static HashMap<String,MainTracker> sMainTrackers = null;
    
    protected TrackerAgent mAgent;
    protected MainCloud mMainCloud;
    protected AppSettings mAppSettings;
    protected ArrayList<TrackerObserver> mObservers;
    
    private String mBasePath;
    private String mIdentifier;
    
    /**
     * Only stored and returned here; none of the methods shown read it.
     */
    private String mSessionKey;
 
    public MainTracker(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        mAgent = new TrackerAgent(identifier);
        // The delegate is set at construction, so the agent can fetch the session and settings
        // through this object and its results reach the observer methods below.
        mAgent.setDelegate(this);
        mObservers = new ArrayList<>();
    }

    public static MainTracker getMainTracker() {
        return getMainTrackerForIdentifier(null);
    }
    
    public static MainTracker getMainTrackerForIdentifier(String identifier) {
        // The map is created lazily under the class lock. The second block locks on the map
        // itself, so lookup, creation and lockRef do not interleave with the removal in
        // didRelease.
        synchronized (MainTracker.class) {
            if (sMainTrackers==null) {
                sMainTrackers = new HashMap<String, MainTracker>();
            }
        }
        synchronized (sMainTrackers) {
            String hashKey = identifier!=null ? identifier : "__MAIN__";
            MainTracker tracker = sMainTrackers.get(hashKey);
            if (tracker==null) {
                String libPath = BaseKit.getPathForLibraryDirectory();
                String trackerBasePath = BKString.getStringByAppendingPathComponent(libPath, "Tracker");
                // A null identifier gives "<library>/Tracker". Any other identifier, for example
                // "kids", gives "<library>/kids", the same directory WishList uses for that
                // identifier.
                String storeBasePath = identifier!=null ? BKString.getStringByAppendingPathComponent(libPath,identifier) : trackerBasePath;
                tracker = new MainTracker(storeBasePath,identifier);
                sMainTrackers.put(hashKey,tracker);
            }
            // Every call takes a reference, so each needs a matching releaseMainTracker.
            tracker.lockRef();
            return tracker;
        }
    }

    public static void releaseMainTracker(MainTracker tracker) {
        tracker.unlockRef();
    }
    
    /**
     * Registering the same observer again is ignored, so one observer is never notified twice for
     * a single event.
     */
    public void addObserver(TrackerObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    @Override
    public void didRelease() {
        super.didRelease();
        MainCloud.releaseMainCloud(mMainCloud);
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainTrackers) {
            String hashKey = mIdentifier!=null ? mIdentifier : "__MAIN__";
            sMainTrackers.remove(hashKey);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }
    
    @Override
    public CloudSession getSessionForTrackerAgent(TrackerAgent agent) {
        // The session is read from MainCloud on each call rather than cached, so the agent always
        // gets the cloud's current session.
        return mMainCloud.getSession();
    }
    
    public String getSessionKey() {
        return mSessionKey;
    }
    
    @Override
    public AppSettings getSettingsForTrackerAgent(TrackerAgent agent) {
        return mAppSettings;
    }
    
    /**
     * Passed straight to the agent along with the handler; this tracker does not alter the period
     * or the range.
     */
    public void queryUserStatsForPeriod(String period, Range range, RunBlock handler) {
        mAgent.queryUserStatsForPeriod(period, range, handler);
    }
    
    public void removeObserver(TrackerObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }
    
    public void saveTrackList(ArrayList<TrackRecord> trackList) {
        mAgent.saveTrackList(trackList);
    }
    
    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }
    
    // --------------------------------------------------------------------------------
    // TrackerAgent.Delegate Methods
    // --------------------------------------------------------------------------------

    @Override
    public void trackerAgentDidFailToReceiveUserStatsForPeriod(TrackerAgent agent, String period, int error) {
        synchronized (mObservers) {
            // Observers are notified from a copy of the list, so an observer that calls
            // removeObserver or addObserver during its callback does not disturb the loop. The
            // lock is reentrant, so such calls from the same thread do not block.
            ArrayList<TrackerObserver> observers = new ArrayList<>(mObservers);
            for (TrackerObserver observer : observers) {
                // Null entries are skipped, because addObserver does not reject a null observer.
                if (observer!=null) {
                    observer.trackerDidFailToReceiveUserStatsForPeriod(this, period, error);
                }
            }
        }
    }
    
    @Override
    public void trackerAgentDidFailToSaveTrackListWithError(TrackerAgent agent, ArrayList<TrackRecord> trackList, int error) {
        synchronized (mObservers) {
            // Uses the same copy-then-notify pattern; the track list that failed is handed to
            // observers as the agent reported it.
            ArrayList<TrackerObserver> observers = new ArrayList<>(mObservers);
            for (TrackerObserver observer : observers) {
                if (observer!=null) {
                    observer.trackerDidFailToSaveTrackListWithError(this, trackList, error);
                }
            }
        }
    }    
    
    @Override
    public void trackerAgentDidReceiveUserStats(TrackerAgent agent, HashMap<String, Object> statsInfo, String period) {
        synchronized (mObservers) {
            ArrayList<TrackerObserver> observers = new ArrayList<>(mObservers);
            for (TrackerObserver observer : observers) {
                if (observer!=null) {
                    observer.trackerDidReceiveUserStats(this, statsInfo, period);
                }
            }
        }
    }    
    
    @Override
    public void trackerAgentDidSaveTrackList(TrackerAgent agent, ArrayList<TrackRecord> trackList) {
        synchronized (mObservers) {
            ArrayList<TrackerObserver> observers = new ArrayList<>(mObservers);
            for (TrackerObserver observer : observers) {
                if (observer!=null) {
                    observer.trackerDidSaveTrackList(this, trackList);
                }
            }
        }
    }    
}
