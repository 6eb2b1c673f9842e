/*
 * Streams bytes from an InputStream supplied by a subclass's connect() to a delegate as stream
 * events. open() runs main() on a background thread, which reads up to 32 KB at a time into a
 * ByteArrayInputStream, posts HasBytesAvailable to each scheduled run loop, then sleeps until
 * readData or close() wakes it. Events are dropped once close() has run, and run loops can only be
 * added or removed before open().
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class URLStream {

    public enum Event {
        OpenCompleted,
        HasBytesAvailable,
        ErrorOccurred,
        EndEncountered,
    }

    public interface Delegate {
        void streamDidRequestToHandleEvent(URLStream stream, Event event);
    }

    public URLStream(Uri url) {
        mURL = url;
        mRunLoops = new ArrayList<>();
        mBuffer = new byte[32*1024];
        mThreadLock = new ReentrantLock();
        mCondition = mThreadLock.newCondition();
    }

    public void open() {
        synchronized (this) {
            if (!mStarted) startInBackground();
        }
    }

    /**
     * signalAll wakes the reader so it sees the flag at its next loop check and closes the input
     * stream.
     */
    public void close() {
        mThreadLock.lock();
        synchronized (this) {
            mClosed = true;
        }
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    /**
     * Reads up to size bytes of the current chunk under the lock, then wakes the reader, which
     * reposts HasBytesAvailable while bytes remain or fetches the next chunk; a 32768-byte chunk
     * read 8192 at a time gives four events.
     */
    public int readData(byte[] buffer, int size) {
        int nread = 0;

        mThreadLock.lock();
        nread = mByteStream.read(buffer, 0, size);
        mCondition.signalAll();
        mThreadLock.unlock();

        return nread;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void removeFromRunLoop(RunLoop runLoop) {
        synchronized (this) {
            if (!mStarted && mRunLoops.contains(runLoop)) {
                mRunLoops.remove(runLoop);
            }
        }
    }

    public void scheduleInRunLoop(RunLoop runLoop) {
        synchronized (this) {
            if (!mStarted && !mRunLoops.contains(runLoop)) {
                mRunLoops.add(runLoop);
            }
        }
    }


    // must override

    protected InputStream connect() {
        // 하위 클래스에서 형식에 맞춰 구현하여야 함
        return null;
    }


    // fields

    protected Uri mURL;
    protected Delegate mDelegate;

    /**
     * mByteStream wraps this array without copying, so a new read is made only after the previous
     * chunk is fully drained.
     */
    private byte[] mBuffer;

    private ArrayList<RunLoop> mRunLoops;
    private boolean mStarted;
    private boolean mClosed;

    private InputStream mInputStream;
    /**
     * Current chunk over mBuffer; null until the first read.
     */
    private ByteArrayInputStream mByteStream;

    private ReentrantLock mThreadLock;
    private Condition mCondition;


    // private

    private void didRequestToHandleEvent(final Event event) {
        // Posts one runnable per run loop and checks for close when each runs, not when posted.
        for (RunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isClosed()) {
                        mDelegate.streamDidRequestToHandleEvent(URLStream.this, event);
                    }
                }
            });
        }
    }

    private boolean isClosed() {
        synchronized (this) {
            return mClosed;
        }
    }

    private void main() {
        try {
            // A null from connect() is reported as ErrorOccurred with no OpenCompleted.
            mInputStream = connect();

            if (mInputStream == null) {
                didRequestToHandleEvent(Event.ErrorOccurred);
                return;
            }

            didRequestToHandleEvent(Event.OpenCompleted);

            while (!isClosed()) {
                mThreadLock.lock();
                // Refilling only a drained chunk keeps mBuffer from being overwritten while
                // unread.
                if (mByteStream == null || mByteStream.available() == 0) {
                    int size = mInputStream.read(mBuffer);
                    if (size < 0) {
                        didRequestToHandleEvent(Event.EndEncountered);
                        mThreadLock.unlock();
                        break;
                    }
                    else {
                        mByteStream = new ByteArrayInputStream(mBuffer, 0, size);
                    }
                }
                didRequestToHandleEvent(Event.HasBytesAvailable);
                try {
                    // Waits for readData or close(); an interrupt just continues the loop.
                    mCondition.await();
                }
                catch (InterruptedException e) {
                }
                mThreadLock.unlock();
            }

            mInputStream.close();
        }
        catch (IOException e) {
            // The read can fail while the lock is held, so it is released only if this thread owns
            // it.
            if (mThreadLock.isHeldByCurrentThread()) {
                mThreadLock.unlock();
            }
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                }
                catch (IOException ignored) {
                }
            }
            didRequestToHandleEvent(Event.ErrorOccurred);
        }
    }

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
