/*
 * Wraps YouTube list and search queries in typed request objects, runs each one on a bounded
 * OperationQueue and reports the outcome to a Delegate and to the RunBlock handler given with each
 * call. A public query or search method fills a request with paging token, limit, session and
 * settings, then sendRequest opens a URLConnection inside a queued operation, records the
 * connection-to-request pair in mRequests and runs that operation's run loop. The URLConnection
 * callbacks look the request up by its connection and buffer body bytes. On a terminal event they
 * hand a dispatch to BaseKit.performBlockOnMainThread, drop the map entry and stop the request's
 * run loop. didFinishToRequest and didFailToRequestWithError then pick the delegate callback from
 * the request's class and from which of its fields is set.
 */
package net.jalsavo.papyrus.venders.youtube;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;

/**
 * Acts as the delegate of every URLConnection it creates, so all four connection callbacks below
 * arrive here and must map the connection back to its request through mRequests.
 */
public class YouTubeAgent implements URLConnection.Delegate {

     /**
      * Each query kind has a failure callback and a success callback. Success passes the parsed
      * items and the next paging token. Failure passes the query's own parameters and an int code,
      * which is an HTTP status, 501 or -1001 (see the connection callbacks). Failures reach only
      * this delegate; the RunBlock handler is run only on success.
      */
     public interface Delegate {
        YouTubeSession getSessionForYouTubeAgent(YouTubeAgent youTubeAgent);
        AppSettings getSettingsForYouTubeAgent(YouTubeAgent youTubeAgent);

        void youtubeAgentDidFailToReceiveChannelsForCategory(YouTubeAgent youTubeAgent, String category, int errorCode);
        void youtubeAgentDidReceiveChannelsForCategory(YouTubeAgent youTubeAgent, ArrayList<Object> items, String category, String token);

        void youtubeAgentDidFailToReceiveChannelsForIdentifiers(YouTubeAgent youTubeAgent, ArrayList<String> identifiers, int errorCode);
        void youtubeAgentDidReceiveChannelsForIdentifiers(YouTubeAgent youTubeAgent, ArrayList<Object> items, ArrayList<String> identifiers, String token);

        void youtubeAgentDidFailToReceiveChannelsForUsername(YouTubeAgent youTubeAgent, String username, int errorCode);
        void youtubeAgentDidReceiveChannelsForUsername(YouTubeAgent youTubeAgent, ArrayList<Object> items, String username, String token);

        void youtubeAgentDidFailToReceivePlaylistsForChannel(YouTubeAgent youTubeAgent, String channel, int errorCode);
        void youtubeAgentDidReceivePlaylistsForChannel(YouTubeAgent youTubeAgent, ArrayList<Object> items, String channel, String token);

        void youtubeAgentDidFailToReceivePlaylistsForIdentifiers(YouTubeAgent youTubeAgent, ArrayList<String> identifiers, int errorCode);
        void youtubeAgentDidReceivePlaylistsForIdentifiers(YouTubeAgent youTubeAgent, ArrayList<Object> items, ArrayList<String> identifiers, String token);

        void youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(YouTubeAgent youTubeAgent, String playlist, int errorCode);
        void youtubeAgentDidReceivePlaylistItemsForPlaylist(YouTubeAgent youTubeAgent, ArrayList<Object> items, String playlist, String token);

        void youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(YouTubeAgent youTubeAgent, ArrayList<String> identifiers, int errorCode);
        void youtubeAgentDidReceivePlaylistItemsForIdentifiers(YouTubeAgent youTubeAgent, ArrayList<Object> items, ArrayList<String> identifiers, String token);

        void youtubeAgentDidFailToReceiveVideosForIdentifiers(YouTubeAgent youTubeAgent, ArrayList<String> identifiers, int errorCode);
        void youtubeAgentDidReceiveVideosForIdentifiers(YouTubeAgent youTubeAgent, ArrayList<Object> items, ArrayList<String> identifiers, String token);

        void youtubeAgentDidFailToSearchResourcesByKeyword(YouTubeAgent youTubeAgent, String keyword, String order, int errorCode);
        void youtubeAgentDidSearchResourcesByKeyword(YouTubeAgent youTubeAgent, ArrayList<Object> items, String keyword, String order, String token);

        void youtubeAgentDidFailToSearchResourcesForChannelByKeyword(YouTubeAgent youTubeAgent, String channel, String keyword, String order, int errorCode);
        void youtubeAgentDidSearchResourcesForChannelByKeyword(YouTubeAgent youTubeAgent, ArrayList<Object> items, String channel, String keyword, String order, String token);

        void youtubeAgentDidFailToSearchChannelsByKeyword(YouTubeAgent youTubeAgent, String keyword, String order, int errorCode);
        void youtubeAgentDidSearchChannelsByKeyword(YouTubeAgent youTubeAgent, ArrayList<Object> items, String keyword, String order, String token);

        void youtubeAgentDidFailToSearchPlaylistsByKeyword(YouTubeAgent youTubeAgent, String keyword, String order, int errorCode);
        void youtubeAgentDidSearchPlaylistsByKeyword(YouTubeAgent youTubeAgent, ArrayList<Object> items, String keyword, String order, String token);

        void youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(YouTubeAgent youTubeAgent, String channel, String keyword, String order, int errorCode);
        void youtubeAgentDidSearchPlaylistsForChannelByKeyword(YouTubeAgent youTubeAgent, ArrayList<Object> items, String channel, String keyword, String order, String token);

        void youtubeAgentDidFailToSearchVideosByKeyword(YouTubeAgent youTubeAgent, String keyword, String order, int errorCode);
        void youtubeAgentDidSearchVideosByKeyword(YouTubeAgent youTubeAgent, ArrayList<Object> items, String keyword, String order, String token);

        void youtubeAgentDidFailToSearchVideosForChannelByKeyword(YouTubeAgent youTubeAgent, String channel, String keyword, String order, int errorCode);
        void youtubeAgentDidSearchVideosForChannelByKeyword(YouTubeAgent youTubeAgent, ArrayList<Object> items, String channel, String keyword, String order, String token);
    }

    /**
     * Each request becomes one operation here, and that operation's run loop is stopped only when
     * its connection reaches a terminal callback.
     */
    protected OperationQueue mOperationQueue;
    private Delegate mDelegate;
    /**
     * Maps each live URLConnection to the request it serves. Entries are added in sendRequest
     * before the connection starts and removed on every terminal callback. Operations for
     * different requests touch the map concurrently, so each helper that reads or writes it
     * synchronizes on the map itself. Once an entry is gone, later callbacks for that connection
     * find null and do nothing.
     */
    protected HashMap<Object, YouTubeRequest> mRequests = new HashMap<Object, YouTubeRequest>();

    public YouTubeAgent() {
        mOperationQueue = new OperationQueue();
        // Lets up to four queued requests run at the same time; further requests stay queued until
        // a slot frees.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    /**
     * Reports a failed request to the delegate only; the handler is not called. The branch is
     * chosen first by the request's class, then by which query field is non-null, checked for
     * channels in the order identifiers, category, username. A ChannelsListRequest with none of
     * the three set reports nothing, and every call is skipped when no delegate is set.
     */
    private void didFailToRequestWithError(YouTubeRequest request, int errorCode) {
        if ( request instanceof ChannelsListRequest) {
            ChannelsListRequest channelsListRequest = (ChannelsListRequest) request;
            if (channelsListRequest.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForIdentifiers(this, channelsListRequest.getIdentifiers(), errorCode);
            } else if (channelsListRequest.getCategory() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForCategory(this, channelsListRequest.getCategory(), errorCode);
            } else if (channelsListRequest.getUsername() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForUsername(this, channelsListRequest.getUsername(), errorCode);
            }
        } else if ( request instanceof PlaylistsListRequest) {
            PlaylistsListRequest playlistsListRequest = (PlaylistsListRequest) request;
            if (playlistsListRequest.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceivePlaylistsForIdentifiers(this, playlistsListRequest.getIdentifiers(), errorCode);
            } else if (playlistsListRequest.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceivePlaylistsForChannel(this, playlistsListRequest.getChannel(), errorCode);
            }
        } else if ( request instanceof PlaylistItemsListRequest) {
            PlaylistItemsListRequest playlistItemsListRequest = (PlaylistItemsListRequest) request;
            if (playlistItemsListRequest.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(this, playlistItemsListRequest.getIdentifiers(), errorCode);
            } else if (playlistItemsListRequest.getPlaylist() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(this, playlistItemsListRequest.getPlaylist(), errorCode);
            }
        } else if ( request instanceof VideosListRequest) {
            VideosListRequest videosListRequest = (VideosListRequest) request;
            // VideosListRequest has a single form, so its failure is reported without checking
            // which field is set.
            if (mDelegate != null)
                mDelegate.youtubeAgentDidFailToReceiveVideosForIdentifiers(this, videosListRequest.getIdentifiers(), errorCode);
        } else if ( request instanceof ResourcesSearchRequest) {
            ResourcesSearchRequest searchRequest = (ResourcesSearchRequest) request;
            // A search request picks the channel-scoped callback when getChannel() is non-null,
            // otherwise the keyword-only one; the same rule picks the success callback in
            // didFinishToRequest.
            if (searchRequest.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchResourcesForChannelByKeyword(this, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), errorCode);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchResourcesByKeyword(this, searchRequest.getKeyword(), searchRequest.getOrder(), errorCode);
            }
        } else if ( request instanceof ChannelsSearchRequest) {
            ChannelsSearchRequest searchRequest = (ChannelsSearchRequest) request;
            if (mDelegate != null)
                mDelegate.youtubeAgentDidFailToSearchChannelsByKeyword(this, searchRequest.getKeyword(), searchRequest.getOrder(), errorCode);
        } else if ( request instanceof PlaylistsSearchRequest) {
            PlaylistsSearchRequest searchRequest = (PlaylistsSearchRequest) request;
            if (searchRequest.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(this, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), errorCode);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchPlaylistsByKeyword(this, searchRequest.getKeyword(), searchRequest.getOrder(), errorCode);
            }
        } else if ( request instanceof VideosSearchRequest) {
            VideosSearchRequest searchRequest = (VideosSearchRequest) request;
            if (searchRequest.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchVideosForChannelByKeyword(this, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), errorCode);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchVideosByKeyword(this, searchRequest.getKeyword(), searchRequest.getOrder(), errorCode);
            }
        }
    }

    /**
     * Reports a successful request. It reads the array under "items" from the request's data
     * dictionary and the next paging token, notifies the delegate if one is set, then runs the
     * request's handler with the same items, so in every branch the delegate sees a page before
     * the handler does. Field precedence matches didFailToRequestWithError, and a request matching
     * no branch gets neither a delegate call nor a handler run.
     */
    private void didFinishToRequest(YouTubeRequest request) {
        if ( request instanceof ChannelsListRequest) {
            ChannelsListRequest channelsListRequest = (ChannelsListRequest)request;
            // items and token are read before branching because every branch for this request type
            // passes the same two values; the token can be passed back as the pageToken argument
            // of the matching query method to fetch the next page.
            ArrayList<Object> items = BKHashMap.getArrayForKey(channelsListRequest.getDataDict(), "items");
            String token = channelsListRequest.getNextPagingToken();
            if ( channelsListRequest.getIdentifiers() != null ) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceiveChannelsForIdentifiers(this, items, channelsListRequest.getIdentifiers(), token);
                // The handler runs after the delegate and receives only the items, not the paging
                // token.
                channelsListRequest.getHandler().run(items);
            } else if ( channelsListRequest.getCategory() != null ) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceiveChannelsForCategory(this, items, channelsListRequest.getCategory(), token);
                channelsListRequest.getHandler().run(items);
            } else if ( channelsListRequest.getUsername() != null ) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceiveChannelsForUsername(this, items, channelsListRequest.getUsername(), token);
                channelsListRequest.getHandler().run(items);
            }
        } else if ( request instanceof PlaylistsListRequest) {
            PlaylistsListRequest playlistsListRequest = (PlaylistsListRequest)request;
            ArrayList<Object> items = BKHashMap.getArrayForKey(playlistsListRequest.getDataDict(), "items");
            String token = playlistsListRequest.getNextPagingToken();
            if (playlistsListRequest.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceivePlaylistsForIdentifiers(this, items, playlistsListRequest.getIdentifiers(), token);
                playlistsListRequest.getHandler().run(items);
            } else if (playlistsListRequest.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceivePlaylistsForChannel(this, items, playlistsListRequest.getChannel(), token);
                playlistsListRequest.getHandler().run(items);
            }
        } else if ( request instanceof PlaylistItemsListRequest) {
            PlaylistItemsListRequest playlistItemsListRequest = (PlaylistItemsListRequest)request;
            ArrayList<Object> items = BKHashMap.getArrayForKey(playlistItemsListRequest.getDataDict(), "items");
            String token = playlistItemsListRequest.getNextPagingToken();
            if (playlistItemsListRequest.getIdentifiers() != null ) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceivePlaylistItemsForIdentifiers(this, items, playlistItemsListRequest.getIdentifiers(), token);
                playlistItemsListRequest.getHandler().run(items);
            } else if (playlistItemsListRequest.getPlaylist() != null ) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceivePlaylistItemsForPlaylist(this, items, playlistItemsListRequest.getPlaylist(), token);
                playlistItemsListRequest.getHandler().run(items);
            }
        } else if ( request instanceof VideosListRequest) {
            VideosListRequest videosListRequest = (VideosListRequest)request;
            ArrayList<Object> items = BKHashMap.getArrayForKey(videosListRequest.getDataDict(), "items");
            String token = videosListRequest.getNextPagingToken();
            if (mDelegate != null)
                mDelegate.youtubeAgentDidReceiveVideosForIdentifiers(this, items, videosListRequest.getIdentifiers(), token);
            videosListRequest.getHandler().run(items);
        } else if ( request instanceof ResourcesSearchRequest) {
            ResourcesSearchRequest searchRequest = (ResourcesSearchRequest)request;
            ArrayList<Object> items = BKHashMap.getArrayForKey(searchRequest.getDataDict(), "items");
            String token = searchRequest.getNextPagingToken();
            if ( searchRequest.getChannel() != null ) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchResourcesForChannelByKeyword(this, items, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), token);
                searchRequest.getHandler().run(items);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchResourcesByKeyword(this, items, searchRequest.getKeyword(), searchRequest.getOrder(), token);
                searchRequest.getHandler().run(items);
            }
        } else if ( request instanceof ChannelsSearchRequest) {
            ChannelsSearchRequest searchRequest = (ChannelsSearchRequest)request;
            ArrayList<Object> items = BKHashMap.getArrayForKey(searchRequest.getDataDict(), "items");
            String token = searchRequest.getNextPagingToken();
            if (mDelegate != null)
                mDelegate.youtubeAgentDidSearchChannelsByKeyword(this, items, searchRequest.getKeyword(), searchRequest.getOrder(), token);
            searchRequest.getHandler().run(items);
        } else if ( request instanceof PlaylistsSearchRequest) {
            PlaylistsSearchRequest searchRequest = (PlaylistsSearchRequest)request;
            ArrayList<Object> items = BKHashMap.getArrayForKey(searchRequest.getDataDict(), "items");
            String token = searchRequest.getNextPagingToken();
            if ( searchRequest.getChannel() != null ) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchPlaylistsForChannelByKeyword(this, items, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), token);
                searchRequest.getHandler().run(items);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchPlaylistsByKeyword(this, items, searchRequest.getKeyword(), searchRequest.getOrder(), token);
                searchRequest.getHandler().run(items);
            }
        } else if ( request instanceof VideosSearchRequest) {
            VideosSearchRequest searchRequest = (VideosSearchRequest)request;
            ArrayList<Object> items = BKHashMap.getArrayForKey(searchRequest.getDataDict(), "items");
            String token = searchRequest.getNextPagingToken();
            if ( searchRequest.getChannel() != null ) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchVideosForChannelByKeyword(this, items, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), token);
                searchRequest.getHandler().run(items);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchVideosByKeyword(this, items, searchRequest.getKeyword(), searchRequest.getOrder(), token);
                searchRequest.getHandler().run(items);
            }
        }
    }

    /**
     * Reverse lookup. It scans every entry under the map lock and returns the connection whose
     * request is this exact object, compared by reference, or null if the request is no longer
     * registered. The cost grows linearly with the number of in-flight requests.
     */
    private URLConnection getConnectionForRequest(YouTubeRequest request) {
        synchronized (mRequests) {
            Set<Object> keys = mRequests.keySet();
            for (Object object : keys) {
                if ( object instanceof URLConnection ) {
                    URLConnection connection = (URLConnection)object;
                    YouTubeRequest aRequest = mRequests.get(connection);
                    if ( aRequest == request )
                        return connection;
                }
            }
            return null;
        }
    }

    /**
     * Returns the request registered for a connection, or null once a terminal callback has
     * removed the connection's entry.
     */
    private YouTubeRequest getRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * The session is taken from the delegate at query time; with no delegate the request gets a
     * null session.
     */
    private YouTubeSession getSession() {
        if ( mDelegate != null ) {
            return mDelegate.getSessionForYouTubeAgent(this);
        }
        return null;
    }

    /**
     * Unlike the session, settings fall back to AppSettings.getMainSettings() when no delegate is
     * set.
     */
    private AppSettings getSettings() {
        if ( mDelegate != null ) {
            return mDelegate.getSettingsForYouTubeAgent(this);
        }
        return AppSettings.getMainSettings();
    }

    private void removeRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    /**
     * Everything in the Runnable runs inside a queued operation, not on the caller's thread. The
     * steps must stay in this order: the request is registered under its connection and given the
     * current run loop before start(), so the first callback can find the request and the terminal
     * callbacks have a run loop to stop.
     */
    private void sendRequest(final YouTubeRequest request) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // The agent itself is passed as the connection's delegate, so every callback of
                // this connection comes back to the URLConnection.Delegate methods below.
                URLConnection connection = new URLConnection(request.getUrlRequest(), YouTubeAgent.this, false);
                setRequestForConnection(request, connection);
                request.setRunLoop(RunLoop.getCurrentRunLoop());

                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // Enters this operation's run loop. It is stopped through stopRunLoopForRequest
                // when the connection fails, finishes, or returns a non-200 status.
                RunLoop.run();
            }
        };
        mOperationQueue.addOperation(run);
    }

    private void setRequestForConnection(YouTubeRequest request, URLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    /**
     * Stops the run loop that sendRequest stored on the request, the one entered by RunLoop.run()
     * in that request's operation.
     */
    private void stopRunLoopForRequest(YouTubeRequest request) {
        request.getRunLoop().stop();
    }

    /**
     * Handles a transport failure. The delegate is told the fixed code -1001, and the errorCode
     * given here is not passed on. A connection with no registered request is ignored.
     */
    @Override
    public void connectionDidFailWithError(URLConnection connection, int errorCode) {
        final YouTubeRequest request = getRequestForConnection(connection);
        if ( request != null ) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request, -1001);
                }
            });
            // Removal comes after the hand-off. The posted Runnable holds its own reference to the
            // request, so dropping the map entry does not affect the pending dispatch.
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Called when the body is complete. A YouTubeDataRequest must first build its buffered bytes
     * into data with buildData(). If that returns false, the request is reported as failed with
     * code 501; otherwise it is reported as finished. Any other non-null request is reported
     * finished directly. In all three cases the entry is removed and the run loop stopped after
     * the dispatch is handed off. A connection whose entry was already removed, for example after
     * a non-200 response, falls through both checks and does nothing.
     */
    @Override
    public void connectionDidFinishLoading(URLConnection connection) {
        final YouTubeRequest request = getRequestForConnection(connection);
        if(request instanceof YouTubeDataRequest ) {
            final YouTubeDataRequest dataRequest = (YouTubeDataRequest)request;
            if (dataRequest.buildData() == false) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToRequestWithError(dataRequest, 501);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            } else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishToRequest(dataRequest);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        } else if ( request != null ) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishToRequest(request);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Buffers body chunks only for a YouTubeDataRequest; chunks with a length of 0 or less are
     * skipped. Bytes for a connection whose entry was removed are dropped because the lookup
     * returns null.
     */
    @Override
    public void connectionDidReceiveData(URLConnection connection, byte[] bytes, int length) {
        YouTubeRequest request = getRequestForConnection(connection);
        if (request instanceof YouTubeDataRequest) {
            YouTubeDataRequest dataRequest = (YouTubeDataRequest)request;
            if (length > 0) {
                dataRequest.appendData(bytes, length);
            }
        }
    }

    /**
     * Any status other than 200 fails the request with that status; for example, a 404 response
     * reaches the delegate as errorCode 404. The entry is removed at once, so any body bytes and
     * finish callback that follow are ignored. A 200 does nothing here and leaves the request
     * registered for the data and finish callbacks.
     */
    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        YouTubeRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();
        // The status and request path are logged only when BaseKit.isDebuggable() is true and the
        // connection still has a request.
        if (BaseKit.isDebuggable() && request != null) {
            Log.d("YouTubeAgent", String.format("statusCode: %d", statusCode));
            Log.d("YouTubeAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }
        if (statusCode != 200 && request != null) {
            // The request is copied into a final local so the anonymous Runnable can capture it.
            final YouTubeRequest request1 = request;
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request1, statusCode);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Category query. The identifiers slot is null, so the dispatch methods fall through to the
     * category branch. Session and settings are read from the delegate now, on the calling thread,
     * not later when the queued operation runs.
     */
    public void queryChannelsForCategory(String category, int limit, String pageToken, RunBlock handler) {
        ChannelsListRequest request = new ChannelsListRequest(null, handler);
        request.setCategory(category);
        request.setPagingToken(pageToken);
        // limit and pageToken are stored on the request as given; no range or null check happens
        // here.
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Identifiers query. A non-null list takes precedence over category and username when results
     * are dispatched.
     */
    public void queryChannelsForIdentifiers(ArrayList<String> identifiers, int limit, String pageToken, RunBlock handler) {
        ChannelsListRequest request = new ChannelsListRequest(identifiers, handler);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Username query. It is reported on the username branch because identifiers is null and no
     * category is set in this method.
     */
    public void queryChannelsForUsername(String username, int limit, String pageToken, RunBlock handler) {
        ChannelsListRequest request = new ChannelsListRequest(null, handler);
        request.setUsername(username);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Playlist items by identifiers. A non-null list takes precedence over a playlist id when
     * results are dispatched.
     */
    public void queryPlaylistItemsForIdentifiers(ArrayList<String> identifiers, int limit, String pageToken, RunBlock handler) {
        PlaylistItemsListRequest request = new PlaylistItemsListRequest(identifiers, handler);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Playlist items of one playlist. Identifiers are null, so both outcomes use the playlist
     * branch.
     */
    public void queryPlaylistItemsForPlaylist(String playlist, int limit, String pageToken, RunBlock handler) {
        PlaylistItemsListRequest request = new PlaylistItemsListRequest(null, handler);
        request.setPlaylist(playlist);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Playlists of one channel. Identifiers are null, so both outcomes use the channel branch.
     */
    public void queryPlaylistsForChannel(String channel, int limit, String pageToken, RunBlock handler) {
        PlaylistsListRequest request = new PlaylistsListRequest(null, handler);
        request.setChannel(channel);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Playlists by identifiers. The non-null list routes both outcomes to the ForIdentifiers
     * callbacks.
     */
    public void queryPlaylistsForIdentifiers(ArrayList<String> identifiers, int limit, String pageToken, RunBlock handler) {
        PlaylistsListRequest request = new PlaylistsListRequest(identifiers, handler);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Videos have only an identifiers form, so both outcomes go to the ForIdentifiers callbacks
     * without a field check.
     */
    public void queryVideosForIdentifiers(ArrayList<String> identifiers, int limit, String pageToken, RunBlock handler) {
        VideosListRequest request = new VideosListRequest(identifiers, handler);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Channel search has no channel-scoped branch in the dispatch methods, so its results always
     * use the keyword-only callbacks.
     */
    public void searchChannelsByKeyword(String keyword, String order, int limit, String pageToken, RunBlock handler) {
        ChannelsSearchRequest request = new ChannelsSearchRequest(keyword, order, handler);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    public void searchPlaylistsByKeyword(String keyword, String order, int limit, String pageToken, RunBlock handler) {
        PlaylistsSearchRequest request = new PlaylistsSearchRequest(keyword, order, handler);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Uses the same request class as searchPlaylistsByKeyword. Setting the channel is what routes
     * both outcomes to the ForChannel callbacks.
     */
    public void searchPlaylistsForChannelByKeyword(String channel, String keyword, String order, int limit, String pageToken, RunBlock handler) {
        PlaylistsSearchRequest request = new PlaylistsSearchRequest(keyword, order, handler);
        request.setChannel(channel);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Keyword search through ResourcesSearchRequest. No channel is set in this method, so the
     * dispatch picks the keyword-only callbacks whenever getChannel() stays null.
     */
    public void searchResourcesByKeyword(String keyword, String order, int limit, String pageToken, RunBlock handler) {
        ResourcesSearchRequest request = new ResourcesSearchRequest(keyword, order, handler);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Setting the channel on the ResourcesSearchRequest routes both outcomes to the
     * ForChannelByKeyword callbacks.
     */
    public void searchResourcesForChannelByKeyword(String channel, String keyword, String order, int limit, String pageToken, RunBlock handler) {
        ResourcesSearchRequest request = new ResourcesSearchRequest(keyword, order, handler);
        request.setChannel(channel);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Keyword video search with no channel set in this method, so the dispatch picks the
     * keyword-only callbacks whenever getChannel() stays null.
     */
    public void searchVideosByKeyword(String keyword, String order, int limit, String pageToken, RunBlock handler) {
        VideosSearchRequest request = new VideosSearchRequest(keyword, order, handler);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Setting the channel on the VideosSearchRequest routes both outcomes to the
     * ForChannelByKeyword callbacks.
     */
    public void searchVideosForChannelByKeyword(String channel, String keyword, String order, int limit, String pageToken, RunBlock handler) {
        VideosSearchRequest request = new VideosSearchRequest(keyword, order, handler);
        request.setChannel(channel);
        request.setPagingToken(pageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());

        sendRequest(request);
    }

    // delegate

    public void setDelegate(Delegate delegate) {
        // The dispatch methods read mDelegate when they run, so replacing or clearing it also
        // affects requests already in flight. With a null delegate, results still reach each
        // request's handler, but failures are reported nowhere.
        mDelegate = delegate;
    }
}
