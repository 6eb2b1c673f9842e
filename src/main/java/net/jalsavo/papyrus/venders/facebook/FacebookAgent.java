/*
 * Runs paged list queries for a page's posts or a post's attachments against the remote social API
 * and reports the results to a delegate. Each query builds a request carrying the delegate's
 * session and settings, and sendRequest queues a worker on an OperationQueue that runs four at a
 * time. The worker opens a URLConnection, records it in mRequests and spins its own RunLoop. The
 * connection callbacks find the request by its connection and buffer the body bytes. On a non-200
 * status, a failure or the end of loading they post the outcome to the main thread, drop the
 * mapping and stop the worker's run loop.
 */
package net.jalsavo.papyrus.venders.facebook;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;

public class FacebookAgent implements URLConnection.Delegate
{
    /**
     * Supplies the session and settings for new requests and receives every finished or failed
     * query; result and failure callbacks are posted to the main thread.
     */
    public interface Delegate
    {
        public FacebookSession getSessionForFacebookAgent(FacebookAgent agent);
        public AppSettings getSettingsForFacebookAgent(FacebookAgent agent);
        public void facebookAgentDidReceivePostsForPage(FacebookAgent agent, ArrayList<Object> posts, String page, String nextPagingToken, int nextUntil);
        public void facebookAgentDidFailToReceivePostsForPage(FacebookAgent agent, String page, int errorCode);
        public void facebookAgentDidReceiveAttachmentsForPost(FacebookAgent agent, ArrayList<Object> attachments, String post, String nextPagingToken, int nextUntil);
        public void facebookAgentDidFailToReceiveAttachmentsForPost(FacebookAgent agent, String post, int errorCode);
    }

    private Delegate mDelegate;
    protected OperationQueue mOperationQueue;
    /**
     * Maps each live URLConnection to its request; it is written on worker threads and read from
     * connection callbacks, so each access synchronizes on the map.
     */
    protected HashMap<Object, FacebookRequest> mRequests = new HashMap<Object, FacebookRequest>();

    public FacebookAgent()
    {
        mOperationQueue = new OperationQueue();
        // At most four queries run at once, and each holds its worker for its whole life because
        // the worker blocks in its run loop.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    // - Private methods
    private void didFailToRequestWithError(FacebookRequest request, int errorCode)
    {
        // Dispatches on the concrete request type; a failure of any other request type notifies no
        // one.
        if (request instanceof PagePostsRequest) {
            PagePostsRequest postsRequest = (PagePostsRequest)request;
            if (mDelegate != null) {
                mDelegate.facebookAgentDidFailToReceivePostsForPage(this, postsRequest.getPage(), errorCode);
            }
        } else if (request instanceof PostAttachmentsRequest) {
            PostAttachmentsRequest attachmentsRequest = (PostAttachmentsRequest)request;
            if (mDelegate != null) {
                mDelegate.facebookAgentDidFailToReceiveAttachmentsForPost(this, attachmentsRequest.getPost(), errorCode);
            }
        }
    }

    /**
     * Runs on the main thread; the delegate is told first, then the request's own handler receives
     * the same data array.
     */
    private void didFinishToRequest(FacebookRequest request)
    {
        if (request instanceof PagePostsRequest) {
            PagePostsRequest postsRequest = (PagePostsRequest)request;
            HashMap<String, Object> dataDict = postsRequest.getDataDict();
            // Only the object form of the body is read; its data key holds the list of results.
            ArrayList<Object> data = BKHashMap.getArrayForKey(dataDict, "data");
            // The paging hints are parsed from the paging.next link of the response by
            // FacebookListRequest.
            String nextPagingToken = postsRequest.getNextPagingToken();
            int nextUntil = postsRequest.getNextUntil();
            if (mDelegate != null) {
                mDelegate.facebookAgentDidReceivePostsForPage(this, data, postsRequest.getPage(), nextPagingToken, nextUntil);
            }
            // The handler is called whether or not a delegate is set.
            postsRequest.getHandler().run(data);
        } else if (request instanceof PostAttachmentsRequest) {
            PostAttachmentsRequest attachmentsRequest = (PostAttachmentsRequest)request;
            HashMap<String, Object> dataDict = attachmentsRequest.getDataDict();
            ArrayList<Object> data = BKHashMap.getArrayForKey(dataDict, "data");
            String nextPagingToken = attachmentsRequest.getNextPagingToken();
            int nextUntil = attachmentsRequest.getNextUntil();
            if (mDelegate != null) {
                mDelegate.facebookAgentDidReceiveAttachmentsForPost(this, data, attachmentsRequest.getPost(), nextPagingToken, nextUntil);
            }
            attachmentsRequest.getHandler().run(data);
        }
    }

    /**
     * Reverse lookup by a linear scan of the map; returns null once the request is no longer
     * registered.
     */
    private URLConnection getConnectionForRequest(FacebookRequest request)
    {
        synchronized (mRequests) {
            for (Object key : mRequests.keySet()) {
                if (key instanceof URLConnection) {
                    URLConnection connection = (URLConnection)key;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
            return null;
        }
    }

    private FacebookRequest getRequestForConnection(URLConnection connection)
    {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    private FacebookSession getSession()
    {
        if (mDelegate != null) {
            return mDelegate.getSessionForFacebookAgent(this);
        } else {
            return null;
        }
    }

    private AppSettings getSettings()
    {
        if (mDelegate != null) {
            return mDelegate.getSettingsForFacebookAgent(this);
        } else {
            return null;
        }
    }

    private void removeRequestForConnection(URLConnection connection)
    {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private void sendRequest(FacebookRequest request)
    {
        // The connection is created inside the worker so that it is scheduled on that worker's own
        // run loop.
        Runnable operation = new Runnable()
        {
            @Override
            public void run() {
                URLConnection connection = new URLConnection(request.getUrlRequest(), FacebookAgent.this, false);
                // Registered before start, so the first callback can already find its request.
                FacebookAgent.this.setRequestForConnection(request, connection);
                // Stored so that a later callback can stop exactly this worker's loop.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Keeps this worker's run loop alive until the request stops it
                RunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    private void setRequestForConnection(FacebookRequest request, URLConnection connection)
    {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void stopRunLoopForRequest(FacebookRequest request)
    {
        // Ends the RunLoop.run() call in the worker, which lets the operation finish and frees its
        // queue slot.
        request.getRunLoop().stop();
    }

    // - Implement URLConnection.Delegate interface
    @Override
    public void connectionDidFailWithError(URLConnection connection, int errorCode)
    {
        final FacebookRequest request = getRequestForConnection(connection);
        // A missing entry means the request was already completed and removed, so this callback is
        // ignored.
        if (request == null) {
            return;
        }
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run() {
                // The delegate receives -1001 here, whatever errorCode the connection reported.
                FacebookAgent.this.didFailToRequestWithError(request, -1001);
            }
        });
        // The mapping is removed and the loop stopped on this thread right away, while the
        // notification waits on the main thread.
        removeRequestForConnection(connection);
        stopRunLoopForRequest(request);
    }

    @Override
    public void connectionDidFinishLoading(URLConnection connection)
    {
        FacebookRequest request = getRequestForConnection(connection);
        // A data request must first parse its buffered body; if parsing fails, the delegate gets
        // error 501 and no result.
        if (request instanceof FacebookDataRequest) {
            final FacebookDataRequest dataRequest = (FacebookDataRequest)request;
            if (!dataRequest.buildData()) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        FacebookAgent.this.didFailToRequestWithError(dataRequest, 501);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            } else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        FacebookAgent.this.didFinishToRequest(dataRequest);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        } else {
            // A request that is not a data request finishes without parsing, unless it was already
            // removed.
            if (request == null) {
                return;
            }
            final FacebookRequest request_ = request;
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FacebookAgent.this.didFinishToRequest(request_);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request_);
        }
    }

    @Override
    public void connectionDidReceiveData(URLConnection connection, byte[] data, int length)
    {
        FacebookRequest request = getRequestForConnection(connection);
        // Bytes are buffered only for data requests, and only the first length bytes of data
        // count.
        if (request instanceof FacebookDataRequest) {
            FacebookDataRequest dataRequest = (FacebookDataRequest)request;
            if (length > 0) {
                dataRequest.appendData(data, length);
            }
        }
    }

    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response)
    {
        final FacebookRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();
        if (BaseKit.isDebuggable()) {
            Log.d("FacebookAgent", String.format("statusCode: %d", statusCode));
            Log.d("FacebookAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Any status other than 200 ends the request at once, e.g. a 404 reaches the delegate as
        // errorCode 404. Later data or finish callbacks then find no request and do nothing.
        if (statusCode != 200) {
            if (request == null) {
                return;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {

                @Override
                public void run() {
                    FacebookAgent.this.didFailToRequestWithError(request, statusCode);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    // - Public methods
    public Delegate getDelegate()
    {
        return mDelegate;
    }

    /**
     * A limit or until of zero or less, or a null pagingToken, leaves that query parameter out. On
     * success the handler runs on the main thread with the data array.
     */
    public void queryAttachmentsForPost(String postId, int limit, String pagingToken, int until, RunBlock handler)
    {
        PostAttachmentsRequest request = new PostAttachmentsRequest(handler);
        request.setPost(postId);
        request.setPagingToken(pagingToken);
        request.setUntil(until);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Same flow as queryAttachmentsForPost, with the page id in place of the post id.
     */
    public void queryPostsForPage(String pageId, int limit, String pagingToken, int until, RunBlock handler)
    {
        PagePostsRequest request = new PagePostsRequest(handler);
        request.setPage(pageId);
        request.setPagingToken(pagingToken);
        request.setUntil(until);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Set this before querying: requests take their session and settings from the delegate at
     * creation, and both are null without one.
     */
    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }
}
