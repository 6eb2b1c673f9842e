/*
 * Sends tracker requests over HTTP and reports their results to a delegate. Each request runs as
 * an operation on an OperationQueue worker thread. That operation creates a URLConnection, records
 * the connection-to-request pair in a shared map, and runs that thread's RunLoop until a
 * connection callback stops it. The callbacks find the request through the map, remove the pair
 * and stop the loop. Each of them posts its success or failure handling to the main thread. There,
 * didFinishToRequest and didFailToRequestWithError pick the delegate method by request subclass.
 */
package net.jalsavo.papyrus.tracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.cloud.CloudSession;

public class TrackerAgent implements URLConnection.Delegate {
    /**
     * The agent asks the delegate for its session and settings each time a request is built. All
     * four result callbacks are posted to the main thread through
     * BaseKit.performBlockOnMainThread.
     */
    abstract public interface Delegate {
        CloudSession getSessionForTrackerAgent(TrackerAgent agent);
        AppSettings getSettingsForTrackerAgent(TrackerAgent agent);

        void trackerAgentDidSaveTrackList(TrackerAgent agent, ArrayList<TrackRecord> tracks);
        void trackerAgentDidFailToSaveTrackListWithError(TrackerAgent agent, ArrayList<TrackRecord> tracks, int statusCode);
        void trackerAgentDidReceiveUserStats(TrackerAgent agent, HashMap<String, Object> dataDict, String period);
        void trackerAgentDidFailToReceiveUserStatsForPeriod(TrackerAgent agent, String period, int statusCode);
    }

    protected OperationQueue mOperationQueue;
    private String mIdentifier;
    private Delegate mDelegate;

    /**
     * Keyed by the URLConnection object. It is written and read from several queue worker threads,
     * so every access synchronizes on the map itself.
     */
    protected HashMap<Object, TrackerRequest> mRequests = new HashMap<>();

    //--------------------------------------------------------------------------------

    public TrackerAgent(String identifier) {
        mOperationQueue = new OperationQueue();
        // This caps the queue at four concurrent operations. Each operation holds its worker until
        // its request ends, so this bounds how many requests are in flight at once.
        mOperationQueue.setMaxConcurrentOperationCount(4);
        mIdentifier = identifier;
    }

    //--------------------------------------------------------------------------------

    private void sendRequest(final TrackerRequest request) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The agent itself is passed as the connection delegate, so every callback below
                // is for a connection created here.
                URLConnection connection = new URLConnection(
                        request.getUrlRequest(), TrackerAgent.this, false);
                // The pair is registered before start(), so even the first callback can find its
                // request.
                setRequestForConnection(request, connection);
                // The current thread's run loop is stored on the request before the connection is
                // scheduled, so stopRunLoopForRequest can always reach it.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // RunLoop.run() blocks this worker thread and delivers the connection callbacks on
                // it until stopRunLoopForRequest ends the loop.
                RunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    private void stopRunLoopForRequest(TrackerRequest request) {
        // The run loop is never null here, because sendRequest sets it before the connection
        // starts and any callback can arrive.
        request.getRunLoop().stop();
    }

    //--------------------------------------------------------------------------------

    private void setRequestForConnection(TrackerRequest request, URLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private TrackerRequest getRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    private void removeRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    /**
     * Scans every entry and compares requests by identity. It returns the first matching
     * connection, or null when the request is not in the map.
     */
    private URLConnection getConnectionForRequest(TrackerRequest request) {
        synchronized (mRequests) {
            for (Object object : mRequests.keySet()) {
                if (object instanceof URLConnection) {
                    URLConnection connection = (URLConnection) object;
                    if (mRequests.get(connection) == request)
                        return connection;
                }
            }
            return null;
        }
    }

    //--------------------------------------------------------------------------------

    public void saveTrackList(ArrayList<TrackRecord> tracks) {
        // The session, settings and app id are captured when the request is built. Changing the
        // delegate later does not affect a request already queued.
        TrackerRequest request = new TrackListRegisterRequest(tracks);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Runs on the main thread. A save result carries back the original track list. A stats result
     * goes first to the delegate, if there is one, and then to the request's own handler.
     */
    private void didFinishToRequest(TrackerRequest request) {
        if (request instanceof TrackListRegisterRequest) {
            TrackListRegisterRequest trackListRequest = (TrackListRegisterRequest) request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidSaveTrackList(this, trackListRequest.getTracks());
        } else if (request instanceof UserStatsListRequest) {
            UserStatsListRequest userStatsListRequest = (UserStatsListRequest) request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidReceiveUserStats(this, userStatsListRequest.getDataDict(), userStatsListRequest.getPeriod());
            // The handler runs even when there is no delegate. It receives the parsed dictionary,
            // which stays null when the body parsed as an array.
            userStatsListRequest.getHandler().run(userStatsListRequest.getDataDict());
        }
    }

    /**
     * Runs on the main thread with the code chosen by the connection callback, for example 404
     * from a non-200 response.
     */
    private void didFailToRequestWithError(TrackerRequest request, int statusCode) {
        if (request instanceof TrackListRegisterRequest) {
            TrackListRegisterRequest trackListRequest = (TrackListRegisterRequest) request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidFailToSaveTrackListWithError(this, trackListRequest.getTracks(), statusCode);
        } else if (request instanceof UserStatsListRequest) {
            UserStatsListRequest userStatsListRequest = (UserStatsListRequest) request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidFailToReceiveUserStatsForPeriod(this, userStatsListRequest.getPeriod(), statusCode);
        }
    }

    //--------------------------------------------------------------------------------

    public void queryUserStatsForPeriod(String period, Range period_range, RunBlock handler) {
        TrackerRequest request = new UserStatsListRequest(period, period_range, handler);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    //--------------------------------------------------------------------------------

    private CloudSession getSession() {
        // With no delegate there is no session, so the request has user id "anonymous" and no
        // Session-Key header.
        if (mDelegate != null)
            return mDelegate.getSessionForTrackerAgent(this);
        return null;
    }

    private AppSettings getSettings() {
        if (mDelegate != null)
            return mDelegate.getSettingsForTrackerAgent(this);
        // With no delegate, settings fall back to the main settings, so getBaseURL still has a
        // host and version to read.
        return AppSettings.getMainSettings();
    }

    //--------------------------------------------------------------------------------

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    //--------------------------------------------------------------------------------

    public String getIdentifier() {
        return mIdentifier;
    }

    //--------------------------------------------------------------------------------

    @Override
    public void connectionDidFailWithError(URLConnection connection, int statusCode) {
        // A null request means this connection was already ended by an earlier callback, so the
        // call is ignored.
        final TrackerRequest request = getRequestForConnection(connection);
        if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A transport failure is always reported with the fixed code -1001, not the
                    // statusCode passed to this callback.
                    didFailToRequestWithError(request, -1001);
                }
            });
            // Removing the pair right after posting is harmless, because the posted block already
            // holds the request. Removal also makes any later callbacks for this connection find
            // nothing.
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFinishLoading(URLConnection connection) {
        TrackerRequest request = getRequestForConnection(connection);
        if (request instanceof TrackerDataRequest) {
            final TrackerDataRequest dataRequest = (TrackerDataRequest) request;
            // The buffered body is parsed on the worker thread, before anything is posted. Only
            // the result is handed to the main thread.
            final boolean success = dataRequest.buildData();
            if (!success) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A body the parser does not turn into a map or a list ends the request
                        // with code 501.
                        didFailToRequestWithError(dataRequest, 501);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
                return;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishToRequest(dataRequest);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(dataRequest);
        } else if (request != null) {
            final TrackerRequest finalRequest = request;
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishToRequest(finalRequest);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidReceiveData(URLConnection connection, byte[] data, int length) {
        TrackerRequest request = getRequestForConnection(connection);
        if (request instanceof TrackerDataRequest) {
            TrackerDataRequest dataRequest = (TrackerDataRequest) request;
            // Empty chunks are skipped, and only the first length bytes of data are appended.
            if (length > 0)
                dataRequest.appendData(data, length);
        }
    }

    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        final TrackerRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("TrackerAgent", String.format("statusCode: %d", statusCode));
            Log.d("TrackerAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Only status 200 lets loading continue. Any other code, say 500, calls
        // didFailToRequestWithError(request, 500) and removes the pair. The following data and
        // finish callbacks then find null and do nothing.
        if (statusCode == 200) {
            // Do nothing.
        } else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request, statusCode);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }
}
