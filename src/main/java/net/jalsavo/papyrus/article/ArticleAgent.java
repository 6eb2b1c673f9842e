/*
 * Runs article requests against a server, namely downloads, likes, status queries and
 * recommendation-list queries, and reports their outcomes to a Delegate. Each request gets its own
 * URLConnection on an OperationQueue worker thread, which then spins that thread's RunLoop until
 * the request ends. Callbacks find their request through mRequests, which is keyed by the
 * connection or, for a remote transfer, by the follow-up URLStream. Downloads write into
 * "path.tmp" and resume from that file's size. On success the temp file is moved to the final
 * path. Every delegate notification is posted through BaseKit.performBlockOnMainThread.
 */
package net.jalsavo.papyrus.article;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.FileHandle;
import net.jalsavo.papyrus.basekit.FtpStream;
import net.jalsavo.papyrus.basekit.HttpStream;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.basekit.URLStream;
import net.jalsavo.papyrus.basekit.URLUtils;

/**
 * Acts as the delegate of both its URLConnections and its URLStreams, so every network callback
 * for every request lands in this one object and is routed by looking up mRequests.
 */
public class ArticleAgent implements
        URLConnection.Delegate,
        URLStream.Delegate {
    /**
     * Every callback except getSettingsForArticleAgent is posted through
     * BaseKit.performBlockOnMainThread. getSettingsForArticleAgent is called on whichever thread
     * starts a request.
     */
    public interface Delegate {
        /**
         * fileSize is the total size including bytes already on disk. For example, a resumed
         * download with 4096 bytes kept and Content-Length 10000 reports 14096.
         */
        void articleAgentWillStartDownloadArticle(ArticleAgent articleAgent, String article, long fileSize);
        /**
         * portion is the running total received so far, taken from getReceivedSize, not the size
         * of the latest chunk.
         */
        void articleAgentDidReceivePortionOfArticle(ArticleAgent articleAgent, String article, long portion);
        void articleAgentDidFinishDownloadArticle(ArticleAgent articleAgent, String article);
        /**
         * errorCode is -1001 for connection, stream, file-write and file-move failures, or the
         * HTTP status code when the response is not 200.
         */
        void articleAgentDidFailToDownloadArticleWithError(ArticleAgent articleAgent, String article, int errorCode);
        void articleAgentDidLikeArticle(ArticleAgent articleAgent, String article);
        /**
         * errorCode is the connection's own code, the HTTP status code, or 501 when the response
         * body could not be built into data.
         */
        void articleAgentDidFailToLikeArticleWithError(ArticleAgent articleAgent, String article, int errorCode);
        void articleAgentDidReceiveStatusForArticle(ArticleAgent articleAgent, HashMap<String, Object> status, String article);
        void articleAgentDidFailToReceiveStatusForArticleWithError(ArticleAgent articleAgent, String article, int errorCode);
        void articleAgentDidReceiveRecommendListForArticle(ArticleAgent articleAgent, ArrayList<Object> list, String article);
        void articleAgentDidFailToReceiveRecommendListForArticleWithError(ArticleAgent articleAgent, String article, int errorCode);
        AppSettings getSettingsForArticleAgent(ArticleAgent articleAgent);
    }

    /**
     * Download request sent with command "article". It is an inner class, so it can only be
     * created from an ArticleAgent instance, as downloadArticle does.
     */
    public class ArticleDownloadRequest extends ArticleFileRequest {
        public ArticleDownloadRequest(String query) {
            super(query);
        }

        @Override
        protected String getCommand() {
            return "article";
        }

        @Override
        protected boolean isSecure() {
            return false;
        }
    }

    /**
     * Like request sent with command "like". Success is reported through
     * articleAgentDidLikeArticle with no payload.
     */
    public class ArticleLikeRequest extends ArticleDataRequest {
        public ArticleLikeRequest(String query) {
            super(query);
        }

        @Override
        protected String getCommand() {
            return "like";
        }

        @Override
        protected boolean isSecure() {
            return false;
        }
    }

    /**
     * Status request sent with command "status". Its parsed dictionary is handed to
     * articleAgentDidReceiveStatusForArticle.
     */
    public class ArticleStatusRequest extends ArticleDataRequest {
        public ArticleStatusRequest(String query) {
            super(query);
        }

        @Override
        protected String getCommand() {
            return "status";
        }

        @Override
        protected boolean isSecure() {
            return false;
        }
    }

    /**
     * Keys are URLConnection or URLStream objects, and values are the request each one serves. A
     * download is keyed by its connection during the command phase and by its stream during a
     * remote transfer. All access locks the map, because callbacks run on worker threads while
     * cancel and isArticleDownloading run on the caller's thread.
     */
    protected HashMap<Object, ArticleRequest> mRequests;
    /**
     * Each queued operation occupies its worker until stopRunLoopForRequest stops that worker's
     * run loop. With four as the limit, later requests wait in the queue until a running one ends.
     */
    protected OperationQueue mOperationQueue;
    private Delegate mDelegate;
    private String mIdentifier;

    /**
     * The identifier is only stored and returned by getIdentifier. It does not affect requests.
     */
    public ArticleAgent(String identifer) {
        mIdentifier = identifer;
        mRequests = new HashMap<Object, ArticleRequest>();
        mOperationQueue = new OperationQueue();
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    /**
     * Settings are captured once per request when it is created. Without a delegate, the app's
     * main settings are used.
     */
    private AppSettings getSettings() {
        if (mDelegate != null) {
            return mDelegate.getSettingsForArticleAgent(this);
        }

        return AppSettings.getMainSettings();
    }

    private URLStream getHttpStreamToDownloadFileWithURL(Uri URL, long offset) {
        // As StoreAgent does: the URL's user info goes as Basic authorization, and only the bytes
        // from offset on are asked for.
        HttpStream stream = new HttpStream(URL);
        String userInfo = URL.getUserInfo();
        if (userInfo != null) {
            stream.setHeaderField("Authorization", "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP));
        }
        // For example, an offset of 1500 yields the header "bytes=1500-". An offset of 0 asks for
        // the whole file.
        stream.setHeaderField("Range", String.format("bytes=%d-", Long.valueOf(offset)));
        return stream;
    }

    /**
     * FTP has no Range header, so the resume offset is passed straight to FtpStream.
     */
    private URLStream getFtpStreamToDownloadFileWithURL(Uri URL, long offset) {
        return new FtpStream(URL, offset);
    }

    /**
     * Does all network work on an OperationQueue worker. The connection is built, registered,
     * scheduled and started there, and then RunLoop.run processes its callbacks on that same
     * thread.
     */
    private void sendRequest(final ArticleRequest request) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                URLConnection connection = new URLConnection(request.getPostRequest(), ArticleAgent.this, false);
                // Registered before start, so that the first callback can already find its
                // request.
                setRequestForConnection(request, connection);

                // The request keeps the worker's run loop so that callbacks and
                // cancelDownloadingArticle can later unschedule from it and stop it.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());

                connection.start();

                RunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Stopping the run loop lets RunLoop.run return in sendRequest's operation, which ends the
     * operation and frees a queue slot.
     */
    private void stopRunLoopForRequest(ArticleRequest request) {
        request.getRunLoop().stop();
    }

    private void setRequestForConnection(ArticleRequest request, URLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private ArticleRequest getRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Reverse lookup by identity, done with a linear scan over the keys. It returns null once the
     * request has moved on to a stream or has been removed.
     */
    private URLConnection getConnectionForRequest(ArticleRequest request) {
        synchronized (mRequests) {
            Iterator it = mRequests.keySet().iterator();

            while (it.hasNext()) {
                Object key = it.next();
                if (key instanceof URLConnection) {
                    URLConnection connection = (URLConnection)key;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
        }

        return null;
    }

    private void setRequestForStream(ArticleRequest request, URLStream stream) {
        synchronized (mRequests) {
            mRequests.put(stream, request);
        }
    }

    private void removeRequestForStream(URLStream stream) {
        synchronized (mRequests) {
            mRequests.remove(stream);
        }
    }

    private ArticleRequest getRequestForStream(URLStream stream) {
        synchronized (mRequests) {
            return mRequests.get(stream);
        }
    }

    /**
     * Same identity scan as getConnectionForRequest, but over URLStream keys. It returns null
     * while the request is still in its connection phase.
     */
    private URLStream getStreamForRequest(ArticleRequest request) {
        synchronized (mRequests) {
            Iterator it = mRequests.keySet().iterator();

            while (it.hasNext()) {
                Object key = it.next();
                if (key instanceof URLStream) {
                    URLStream stream = (URLStream)key;
                    if (mRequests.get(stream) == request) {
                        return stream;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches on getArticle().equals, so the first registered download for that article is
     * returned in HashMap iteration order. A download whose operation has not yet run is not
     * registered, so it is not found.
     */
    private ArticleDownloadRequest getArticleRequestForArticle(String article) {
        synchronized (mRequests) {
            Iterator it = mRequests.values().iterator();

            while (it.hasNext()) {
                ArticleRequest request = (ArticleRequest)it.next();

                if (request instanceof ArticleDownloadRequest) {
                    ArticleDownloadRequest dr = (ArticleDownloadRequest)request;
                    if (dr.getArticle().equals(article)) {
                        return dr;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only download requests produce this notification. Other ArticleFileRequest kinds are
     * silently skipped.
     */
    private void willStartDownloadForRequest(ArticleFileRequest request) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest dr = (ArticleDownloadRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentWillStartDownloadArticle(this, dr.getArticle(), dr.getFileSize());
            }
        }
    }

    private void didReceiveDataForRequest(ArticleFileRequest request) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest dr = (ArticleDownloadRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidReceivePortionOfArticle(this, dr.getArticle(), dr.getReceivedSize());
            }
        }
    }

    /**
     * Finish and failure helpers run on the main thread, posted by the callbacks below. They call
     * the delegate only when one is set at that moment.
     */
    private void didFinishDownloadForRequest(ArticleRequest request) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest dr = (ArticleDownloadRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidFinishDownloadArticle(this, dr.getArticle());
            }
        }
    }

    private void didFailToDownloadForRequestWithError(ArticleRequest request, int errorCode) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest dr = (ArticleDownloadRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToDownloadArticleWithError(this, dr.getArticle(), errorCode);
            }
        }
    }

    /**
     * Success dispatch for the data requests: like, status and recommendation list. Download
     * successes go through didFinishDownloadForRequest, not through here.
     */
    private void didFinishToRequest(ArticleRequest request) {
        if (request instanceof ArticleLikeRequest) {
            ArticleLikeRequest lr = (ArticleLikeRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidLikeArticle(this, lr.getArticle());
            }
        } else if (request instanceof ArticleStatusRequest) {
            ArticleStatusRequest sr = (ArticleStatusRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidReceiveStatusForArticle(this, sr.getDataDict(), sr.getArticle());
            }
        } else if (request instanceof RecommendListRequest) {
            RecommendListRequest rr = (RecommendListRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidReceiveRecommendListForArticle(this, rr.getDataArray(), rr.getArticle());
            }
        }
    }

    /**
     * Failure dispatch for every request kind, with each type routed to its own delegate method. A
     * request of any other type is dropped.
     */
    private void didFailToRequestWithError(ArticleRequest request, int errorCode) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest dr = (ArticleDownloadRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToDownloadArticleWithError(this, dr.getArticle(), errorCode);
            }
        } else if (request instanceof ArticleLikeRequest) {
            ArticleLikeRequest lr = (ArticleLikeRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToLikeArticleWithError(this, lr.getArticle(), errorCode);
            }
        } else if (request instanceof ArticleStatusRequest) {
            ArticleStatusRequest sr = (ArticleStatusRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToReceiveStatusForArticleWithError(this, sr.getArticle(), errorCode);
            }
        } else if (request instanceof RecommendListRequest) {
            RecommendListRequest rr = (RecommendListRequest)request;

            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToReceiveRecommendListForArticleWithError(this, rr.getArticle(), errorCode);
            }
        }
    }

    /**
     * Tears down whichever phase the download is in, whether connection or stream. It then closes
     * the file handle and deletes the temp file, so a cancelled download restarts from zero next
     * time. Close and delete errors are swallowed. No delegate callback is sent for a cancel.
     */
    public void cancelDownloadingArticle(String article) {
        ArticleDownloadRequest request = getArticleRequestForArticle(article);

        if (request != null) {
            URLConnection connection = getConnectionForRequest(request);

            if (connection != null) {
                connection.unscheduleFromRunLoop(request.getRunLoop());
                connection.cancel();
                removeRequestForConnection(connection);
            }

            URLStream stream = getStreamForRequest(request);

            if (stream != null) {
                stream.removeFromRunLoop(request.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }

            try {
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {}

            stopRunLoopForRequest(request);
        }
    }

    /**
     * Prepares a resumable download. For path "/a/b.pdf", data goes to "/a/b.pdf.tmp". If that
     * file already holds 4096 bytes, received size starts at 4096 and "offset" is sent as "4096",
     * so the server returns only the rest.
     */
    public void downloadArticle(String article, String path) {
        ArticleDownloadRequest request = new ArticleDownloadRequest(article);
        String tempPath = path + ".tmp";

        // Missing parent directories and an empty temp file are created first, so that the file
        // handle can be opened and its size read as 0.
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            String tempDirPath  = BKString.getStringByDeletingLastPathComponent(tempPath);
            BKFileManager.createDirectoryAtPath(tempDirPath, true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        request.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
        request.setReceivedSize(BKFileManager.getFileSizeAtPath(tempPath));
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSettings(getSettings());

        sendRequest(request);
    }

    /**
     * Like, status and recommendation-list requests carry only the article and the settings. Their
     * result arrives through the delegate.
     */
    public void likeArticle(String article) {
        ArticleRequest request = new ArticleLikeRequest(article);
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryStatusForArticle(String article) {
        ArticleRequest request = new ArticleStatusRequest(article);
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryRecommendListForArticle(String article) {
        ArticleRequest request = new RecommendListRequest(article);
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * True only while a download's connection or stream is registered. Before its queued operation
     * starts, and after it ends or is cancelled, this returns false.
     */
    public boolean isArticleDownloading(String article) {
        return (getArticleRequestForArticle(article) != null);
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * File requests always report -1001 rather than the connection's code, and keep the temp file
     * so that a later downloadArticle resumes it. Other requests pass the connection's errorCode
     * through. In both branches the entry is removed and the worker's run loop stopped.
     */
    @Override
    public void connectionDidFailWithError(URLConnection connection, final int errorCode) {
        final ArticleRequest request = getRequestForConnection(connection);

        if (request instanceof ArticleFileRequest) {
            final ArticleFileRequest fr = (ArticleFileRequest)request;

            try {
                fr.getFileStream().close();
            } catch (Exception e) {}

            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(fr, -1001);
                }
            });

            removeRequestForConnection(connection);
            stopRunLoopForRequest(fr);
        } else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request, errorCode);
                }
            });

            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Called on the worker's run loop when the command response body is complete. A remote
     * transfer switches to a URLStream. A direct download closes and moves its temp file. A data
     * request parses its body, or reports 501 if parsing fails.
     */
    @Override
    public void connectionDidFinishLoading(URLConnection connection) {
        final ArticleRequest request = getRequestForConnection(connection);

        if (request instanceof ArticleFileRequest) {
            final ArticleFileRequest fr = (ArticleFileRequest)request;

            if (fr.isRemoteTransfer()) {
                // In a remote transfer the response body collected by connectionDidReceiveData is
                // itself a URL, and it is converted here from its bytes.
                Uri URL = URLUtils.getURLWithString(BKString.getStringWithByteArray(fr.getRemoteURL()));
                URLStream stream = null;

                if (URL.getScheme().equals("http") || URL.getScheme().equals("https")) {
                    // The stream starts at the bytes already on disk, so a resumed remote download
                    // fetches only the remainder.
                    stream = getHttpStreamToDownloadFileWithURL(URL, fr.getReceivedSize());
                } else if (URL.getScheme().equals("ftp")) {
                    stream = getFtpStreamToDownloadFileWithURL(URL, fr.getReceivedSize());
                }

                stream.setDelegate(this);
                // Scheduled on the same worker run loop, which is left running. This is why this
                // branch does not call stopRunLoopForRequest.
                stream.scheduleInRunLoop(fr.getRunLoop());
                stream.open();

                // The stream entry is added before the connection entry is removed, so the request
                // stays findable by article throughout the switch.
                setRequestForStream(fr, stream);
                removeRequestForConnection(connection);
            } else {
                // Closing before the move makes sure all written data is in the temp file when it
                // becomes the final file. If either step throws, the download is reported as
                // failed with -1001.
                try {
                    fr.getFileStream().close();
                    if (!BKFileManager.moveItemAtPath(fr.getTempPath(), fr.getPath())) {
                        throw new Exception("move failed");
                    }
                } catch (Exception e) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            didFailToRequestWithError(fr, -1001);
                        }
                    });

                    removeRequestForConnection(connection);
                    stopRunLoopForRequest(fr);
                    return;
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadForRequest(fr);
                    }
                });

                removeRequestForConnection(connection);
                stopRunLoopForRequest(fr);
            }
        } else if (request instanceof ArticleDataRequest) {
            final ArticleDataRequest dr = (ArticleDataRequest)request;

            // buildData turns the accumulated body into the dictionary or array the success
            // callbacks read. Failure is reported as 501.
            if (dr.buildData()) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishToRequest(dr);
                    }
                });

                removeRequestForConnection(connection);
                stopRunLoopForRequest(dr);
            } else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToRequestWithError(dr, 501);
                    }
                });

                removeRequestForConnection(connection);
                stopRunLoopForRequest(dr);
            }
        } else if (request != null) {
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
     * Remote transfers collect body bytes into the remote URL buffer. Direct downloads write each
     * chunk to the temp file and post progress. Data requests accumulate the body for buildData.
     */
    @Override
    public void connectionDidReceiveData(URLConnection connection, byte[] data, int size) {
        ArticleRequest request = getRequestForConnection(connection);

        if (request instanceof ArticleFileRequest) {
            final ArticleFileRequest fr = (ArticleFileRequest)request;

            if (fr.isRemoteTransfer()) {
                ArrayList<Byte> URL = fr.getRemoteURL();

                for (int i = 0; i < size; i++) {
                    URL.add(Byte.valueOf(data[i]));
                }
            } else {
                try {
                    // Received size advances only after a successful write, so it always matches
                    // what the temp file holds.
                    fr.getFileStream().write(data, 0, size);
                    fr.setReceivedSize(fr.getReceivedSize() + size);
                } catch (Exception e) {
                    // A write failure stops the transfer at once. The connection is unscheduled
                    // and cancelled before the file closes, so no further data arrives for a
                    // closed handle.
                    connection.unscheduleFromRunLoop(fr.getRunLoop());
                    connection.cancel();

                    try {
                        fr.getFileStream().close();
                    } catch (Exception e2) {}

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            didFailToRequestWithError(fr, -1001);
                        }
                    });

                    removeRequestForConnection(connection);
                    stopRunLoopForRequest(fr);
                    return;
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didReceiveDataForRequest(fr);
                    }
                });
            }
        } else if (request instanceof ArticleDataRequest) {
            final ArticleDataRequest dr = (ArticleDataRequest)request;

            if (size > 0) {
                dr.appendData(data, size);
            }
        }
    }

    /**
     * Any status other than 200, including other 2xx codes, fails the request with the status as
     * error code. A download's file handle is closed, but its temp file is kept.
     */
    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        final ArticleRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("ArticleAgent", String.format("statusCode: %d", statusCode));
            Log.d("ArticleAgent", String.format("pathForURL: %s", request != null ? request.getPathForURL() : null));
        }

        if (statusCode != 200) {
            if (request != null) {
                if (request instanceof ArticleFileRequest) {
                    try {
                        ((ArticleFileRequest)request).getFileStream().close();
                    } catch (Exception e) {}
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToRequestWithError(request, statusCode);
                    }
                });

                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        } else if (request instanceof ArticleFileRequest) {
            final ArticleFileRequest fr = (ArticleFileRequest)request;
            HashMap<String, String> headers = response.getAllHeaderFields();

            // The Content-Transfer-Type header decides, through isRemoteTransfer, whether the body
            // is the file itself or a URL to fetch it from.
            fr.setTransferType(headers.get("Content-Transfer-Type"));
            if (fr.isRemoteTransfer()) {
                // For a remote transfer, Remote-Content-Length is taken as the whole size without
                // adding bytes already received. The start notification waits for the first stream
                // bytes.
                fr.setFileSize(BKString.getLongValue(headers.get("Remote-Content-Length")));
            } else {
                String lengthString = headers.get("Content-Length");
                // Content-Length covers only bytes after the offset. For example, 4096 already
                // received plus a Content-Length of 10000 gives a file size of 14096.
                fr.setFileSize(fr.getReceivedSize() + BKString.getLongValue(lengthString));

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        willStartDownloadForRequest(fr);
                    }
                });
            }

            String disposition = headers.get("Content-Disposition");
            if (disposition != null) {
                // Group 1 takes everything after "filename=". For example, "attachment;
                // filename=a.pdf" gives "a.pdf", and a quoted name keeps its quotes.
                String pattern = "attachment;[ \\t]*filename=(.+)";
                String filename = BKString.searchStringWithPattern(disposition, pattern, 1);

                if (filename != null) {
                    fr.setFilename(filename);
                }
            }
        }
    }

    /**
     * Handles events of the remote-transfer stream on the worker's run loop. Events for a stream
     * that is no longer registered, such as after cancel, are ignored.
     */
    @Override
    public void streamDidRequestToHandleEvent(final URLStream stream, URLStream.Event event) {
        final ArticleFileRequest fr = (ArticleFileRequest)getRequestForStream(stream);
        if (fr == null) {
            return;
        }
        final URLStream st = getStreamForRequest(fr);

        if (event == URLStream.Event.HasBytesAvailable) {
            // The start callback fires only once per request. An HTTP Content-Length, when
            // present, replaces the file size set from Remote-Content-Length. It counts only the
            // bytes after the offset, so it is added to the bytes already received.
            if (!fr.isDownloadStarted()) {
                if (stream instanceof HttpStream) {
                    HttpStream httpStream = (HttpStream)stream;
                    String lengthString = httpStream.getHeaderField("Content-Length");

                    if (lengthString != null){
                        fr.setFileSize(fr.getReceivedSize() + Long.parseLong(lengthString));
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        willStartDownloadForRequest(fr);
                    }
                });

                fr.setDownloadStarted(true);
            }

            // At most 32768 bytes are read per event. A negative count is a read error, and zero
            // does nothing.
            final byte []buffer = new byte[32768];
            int size = stream.readData(buffer, buffer.length);

            // A read error is handled the same way as ErrorOccurred. The stream and file are
            // closed, -1001 is reported, and the temp file is kept for a later resume.
            if (size < 0) {
                st.removeFromRunLoop(fr.getRunLoop());
                st.close();

                try {
                    fr.getFileStream().close();
                } catch (Exception e) {}

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToDownloadForRequestWithError(fr, -1001);
                    }
                });

                removeRequestForStream(st);
                stopRunLoopForRequest(fr);
            } else if (size > 0) {
                try {
                    fr.getFileStream().write(buffer, 0, size);
                    fr.setReceivedSize(fr.getReceivedSize() + size);
                } catch (Exception e) {
                    // A write failure is routed through the ErrorOccurred branch, so that cleanup
                    // and reporting happen in one place.
                    streamDidRequestToHandleEvent(stream, URLStream.Event.ErrorOccurred);
                    return;
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didReceiveDataForRequest(fr);
                    }
                });
            }
        } else if (event == URLStream.Event.ErrorOccurred) {
            // The temp file is not deleted here, so calling downloadArticle again resumes from its
            // size.
            st.removeFromRunLoop(fr.getRunLoop());
            st.close();

            try {
                fr.getFileStream().close();
            } catch (Exception e) {}

            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToDownloadForRequestWithError(fr, -1001);
                }
            });

            removeRequestForStream(st);
            stopRunLoopForRequest(fr);
        } else if (event == URLStream.Event.EndEncountered) {
            st.removeFromRunLoop(fr.getRunLoop());
            st.close();

            try {
                fr.getFileStream().close();
                if (!BKFileManager.moveItemAtPath(fr.getTempPath(), fr.getPath())) {
                    throw new Exception("move failed");
                }
            } catch (Exception e) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToDownloadForRequestWithError(fr, -1001);
                    }
                });

                removeRequestForStream(st);
                stopRunLoopForRequest(fr);
                return;
            }

            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishDownloadForRequest(fr);
                }
            });

            removeRequestForStream(st);
            stopRunLoopForRequest(fr);
        }
    }
}
