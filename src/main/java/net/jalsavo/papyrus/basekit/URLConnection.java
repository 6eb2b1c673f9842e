/*
 * Runs one HTTP request on a background thread and reports its progress to a delegate by posting
 * callbacks onto run loops. The constructor flag or start() launches main() through BaseKit, after
 * which the run-loop list can no longer change; if none was scheduled, the run loop current at
 * start time is used. main() opens the HttpURLConnection, follows one 301/302 redirect, posts the
 * response, then streams the body through a shared 32 KB buffer, blocking after each chunk until
 * every run loop has delivered it. cancel() sets a flag that silences callbacks not yet run and
 * wakes the reading thread.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class URLConnection {

    private URLRequest mRequest;
    private Delegate mDelegate;
    /**
     * Run loops that receive every delegate callback; they can only be added or removed before
     * start.
     */
    private ArrayList<RunLoop> mRunLoops;
    /**
     * Set once startInBackground has run; from then on further starts and run-loop changes are
     * ignored.
     */
    private boolean mStarted;

    /**
     * Reused for every chunk and handed to delegates without copying, so the reader waits for
     * delivery before refilling it.
     */
    private byte[] mBuffer;

    /**
     * Guards mReceiveDone and the hand-off between the reader thread and run-loop callbacks;
     * mCondition is signalled when a chunk has been delivered and on cancel.
     */
    private ReentrantLock mThreadLock;
    private Condition mCondition;

    /**
     * Reset by main before each chunk is posted and set by the last run loop to deliver it.
     */
    private boolean mReceiveDone;
    /**
     * Guarded by this object's monitor, not mThreadLock; once true, queued callbacks are skipped
     * and the read loop ends.
     */
    private boolean mCancelled;


    // public

    public interface Delegate {
        /**
         * Each callback is posted to every scheduled run loop, so with two run loops the delegate
         * sees each event twice.
         */
        void connectionDidReceiveResponse(URLConnection connection, URLResponse response);
        /**
         * data is the connection's shared buffer and only its first size bytes are valid; it is
         * refilled by the next read once every run loop has returned.
         */
        void connectionDidReceiveData(URLConnection connection, byte[] data, int size);
        /**
         * main reports every exception with the code -1.
         */
        void connectionDidFailWithError(URLConnection connection, int error);
        void connectionDidFinishLoading(URLConnection connection);
    }

    public interface DataDelegate extends Delegate {
        /**
         * Called on the background thread before a redirect is followed; returning null skips the
         * second request and the redirect response itself is kept.
         */
        URLRequest connectionWillSendRequest(URLConnection connection, URLRequest request, URLResponse response);
    }


    // public method

    public URLConnection(URLRequest request, Delegate delegate, boolean startImmediately) {
        mRequest = request;
        mDelegate = delegate;
        mRunLoops = new ArrayList<>();
        // 32*1024 = 32768 bytes, the most one connectionDidReceiveData call can carry.
        mBuffer = new byte[32*1024];
        mThreadLock = new ReentrantLock();
        mCondition = mThreadLock.newCondition();
        // Starting here leaves no chance to schedule run loops, so callbacks go to the run loop
        // current on the constructing thread.
        if (startImmediately) startInBackground();
    }

    public static String getDefaultUserAgent() {
        return "Mozilla/5.0";
    }

    public void cancel() {
        // Taking the lock keeps the signal from landing between the reader's flag check and its
        // await; a read already blocked in the stream is not interrupted, and the loop sees the
        // flag after it returns.
        mThreadLock.lock();

        synchronized (this) {
            mCancelled = true;
        }
        mCondition.signal();
        mThreadLock.unlock();
    }

    public void scheduleInRunLoop(RunLoop runLoop) {
        synchronized (this) {
            // Each run loop is registered at most once, and never after start.
            if (!mStarted && !mRunLoops.contains(runLoop)) {
                mRunLoops.add(runLoop);
            }
        }
    }

    /**
     * Callbacks read mDelegate when they run, so a change also affects callbacks already queued.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void start() {
        synchronized (this) {
            // Checked under the monitor so two concurrent calls cannot both launch main().
            if (!mStarted) startInBackground();
        }
    }

    public void unscheduleFromRunLoop(RunLoop runLoop) {
        synchronized (this) {
            if (!mStarted && mRunLoops.contains(runLoop)) {
                mRunLoops.remove(runLoop);
            }
        }
    }


    // private method

    private void didFailWithError(final int error) {
        for (RunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        mDelegate.connectionDidFailWithError(URLConnection.this, error);
                    }
                }
            });
        }
    }

    private void didFinishLoading() {
        for (RunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        mDelegate.connectionDidFinishLoading(URLConnection.this);
                    }
                }
            });
        }
    }

    private void didReceiveData(final byte[] data, final int size) {
        // The copy tracks run loops that have not yet delivered this chunk; with two run loops the
        // reader resumes only after both runnables have run.
        final ArrayList<RunLoop> waitingRunLoops = new ArrayList<>(mRunLoops);
        for (RunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        mDelegate.connectionDidReceiveData(URLConnection.this, data, size);
                    }
                    // Synchronized on the copy because runnables from different run loops may run
                    // on different threads.
                    synchronized (waitingRunLoops) {
                        waitingRunLoops.remove(runLoop);
                        if (waitingRunLoops.isEmpty()) {
                            // Runs even when cancelled, so the reader is still released.
                            mThreadLock.lock();
                            mReceiveDone = true;
                            mCondition.signal();
                            mThreadLock.unlock();
                        }
                    }
                }
            });
        }
    }

    private void didReceiveResponse(final URLResponse response) {
        for (RunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        mDelegate.connectionDidReceiveResponse(URLConnection.this, response);
                    }
                }
            });
        }
    }

    private HttpURLConnection getConnectionForRequest(URLRequest request) throws Exception {
        // A malformed URL throws here and main reports error -1.
        URL url = new URL(request.getURL().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        String method = request.getHTTPMethod();
        HashMap<String, String> headerFields = request.getAllHTTPHeaderField();
        byte[] body = request.getHTTPBody();

        connection.setRequestMethod(method);
        // Only connecting is limited, to 10*1000 ms = 10 s.
        connection.setConnectTimeout(10*1000);
        connection.setDoInput(true);

        // Set before the request headers, so a User-Agent in the request replaces this one.
        connection.setRequestProperty("User-Agent", getDefaultUserAgent());

        for (String field : headerFields.keySet()) {
            String value = BKHashMap.getStringForKey(headerFields, field);
            connection.setRequestProperty(field, value);
        }

        // A body switches the connection to output with a fixed length of body.length and is
        // written before main asks for the response code.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream stream = connection.getOutputStream();
            stream.write(body);
            stream.flush();
            stream.close();
        }

        return connection;
    }

    /**
     * HttpURLConnection keeps the status line under a null key, which is skipped; for a repeated
     * header getHeaderField yields only the last value.
     */
    private HashMap<String, String> getHeaderFieldsForConnection(HttpURLConnection connection) {
        HashMap<String, String> result = new HashMap<>();
        Set<String> keys = connection.getHeaderFields().keySet();
        for (String key : keys) {
            if (key != null) {
                String value = connection.getHeaderField(key);
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Returns null instead of throwing; getInputStream throws for error statuses such as 404, so
     * main then finishes without delivering a body.
     */
    private InputStream getInputStreamForConnection(HttpURLConnection connection) {
        InputStream stream = null;

        try {
            stream = connection.getInputStream();
        } catch (Exception e) {
        }

        return stream;
    }

    /**
     * Copies method, body and every header onto a request for the Location URI; the body array is
     * shared, not copied.
     */
    private URLRequest getRedirectRequest(URLRequest originalRequest, Uri location) {
        URLRequest request = new URLRequest();

        request.setURL(location);
        request.setHTTPMethod(originalRequest.getHTTPMethod());
        request.setHTTPBody(originalRequest.getHTTPBody());

        HashMap<String, String> headerFields = originalRequest.getAllHTTPHeaderField();
        for (String field : headerFields.keySet()) {
            String value = headerFields.get(field);
            request.setValueForHTTPHeaderField(field, value);
        }
        return request;
    }

    private boolean isCancelled() {
        synchronized (this) {
            return mCancelled;
        }
    }

    /**
     * Runs on the background thread; any exception, including one from connectionWillSendRequest,
     * becomes one failure callback.
     */
    private void main() {
        HttpURLConnection connection = null;
        try {
            connection = getConnectionForRequest(mRequest);
            int statusCode = connection.getResponseCode();
            HashMap<String, String> headerFields = getHeaderFieldsForConnection(connection);

            URLResponse response = new URLResponse(mRequest.getURL(), statusCode, headerFields);

            // Only one hop is followed: the second response is used whatever its status.
            if (statusCode == 301 || statusCode == 302) {
                String location = connection.getHeaderField("Location");
                URLRequest request = getRedirectRequest(mRequest, Uri.parse(location));
                // 세컨 커넥션을 시작하기 전에 미리 기존 커넥션을 해제함
                connection.disconnect();
                if (mDelegate instanceof DataDelegate) {
                    request = ((DataDelegate) mDelegate).connectionWillSendRequest(this, request, response);
                }
                if (request != null) {
                    connection = getConnectionForRequest(request);
                    statusCode = connection.getResponseCode();
                    headerFields = getHeaderFieldsForConnection(connection);
                    // The redirected response carries the Location URI rather than the original
                    // URL.
                    response = new URLResponse(Uri.parse(location), statusCode, headerFields);
                }
            }

            didReceiveResponse(response);

            InputStream stream = getInputStreamForConnection(connection);

            if (stream != null) {
                // The lock is held while the flags are checked and released during the blocking
                // read and while awaiting delivery, so cancel() can always take it.
                mThreadLock.lock();
                while (!isCancelled()) {
                    // 읽는 동안에는 락을 해제함
                    mThreadLock.unlock();
                    int size = stream.read(mBuffer);
                    mThreadLock.lock();
                    if (size < 0) {
                        didFinishLoading();
                        break;
                    }
                    else {
                        // Cleared before posting so a true left from the previous chunk cannot end
                        // the wait early.
                        mReceiveDone = false;
                        didReceiveData(mBuffer, size);
                        // Blocks until every run loop has taken this chunk, so mBuffer is not
                        // refilled while callbacks may still read it; an interrupt just retries
                        // the wait.
                        while (!mReceiveDone) {
                            if (mCancelled) break;
                            try {
                                mCondition.await();
                            }
                            catch (InterruptedException e) {
                            }
                        }
                    }
                }
                mThreadLock.unlock();
            }
            else {
                // A missing body stream still counts as a finished load.
                didFinishLoading();
            }
            // 완료 또는 취소 작업 후 곧바로 커넥션을 닫도록 한다.
            connection.disconnect();
        }
        catch (Exception e) {
            if (connection != null) connection.disconnect();
            didFailWithError(-1);
        }
    }

    /**
     * Called under the monitor from start(), or from the constructor.
     */
    private void startInBackground() {
        if (mRunLoops.isEmpty()) {
            mRunLoops.add(RunLoop.getCurrentRunLoop());
        }
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                main();
            }
        });
        mStarted = true;
    }
}
