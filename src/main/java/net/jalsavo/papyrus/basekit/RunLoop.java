/*
 * Gives a thread a task queue that it drains itself: a thread calls run to process posted
 * runnables in order until stop. Each thread gets its own RunLoop from a ThreadLocal, while every
 * instance sends posts through one shared background HandlerThread. That thread appends the
 * runnable to the instance's queue under its lock and wakes the looping thread. The loop takes
 * items from the front under the same lock and runs them with the lock released. Other threads
 * must be handed the instance obtained on the looping thread, since calling getCurrentRunLoop on
 * their own thread yields a different one.
 */
package net.jalsavo.papyrus.basekit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RunLoop {

    //------------------------------------------------------------------------------------------------------------------
    // RunLoop.PrivateInterface interface
    //------------------------------------------------------------------------------------------------------------------

    private static final ThreadLocal<RunLoop> sThreadLocal = new ThreadLocal<RunLoop>();
    /**
     * An empty marker compared by identity; the loop ends when it reaches this marker and never
     * runs it.
     */
    private static final Runnable sRequestToStop = new Runnable() {
        @Override
        public void run() {
        }
    };

    private static HandlerThread sLoopThread;
    private Looper mLooper;
    private ArrayList<Runnable> mQueue;
    private ReentrantLock mThreadLock;
    private Condition mCondition;

    //------------------------------------------------------------------------------------------------------------------
    // RunLoop class
    //------------------------------------------------------------------------------------------------------------------

    private RunLoop() {
        super();
        //
        mLooper = getHandlerLooper();
        mQueue = new ArrayList<Runnable>();
        mThreadLock = new ReentrantLock();
        mCondition = mThreadLock.newCondition();
    }

    public static RunLoop getCurrentRunLoop() {
        synchronized (RunLoop.class) {
            if (sThreadLocal.get() == null) {
                sThreadLocal.set(new RunLoop());
            }
            return sThreadLocal.get();
        }
    }

    private Looper getHandlerLooper() {
        synchronized (RunLoop.class) {
            if (sLoopThread == null) {
                sLoopThread = new HandlerThread("RunLoop");
                sLoopThread.start();
                // Waits, through ThreadUtils, for the thread to be alive before its looper is
                // requested.
                ThreadUtils.waitUntilAlive(sLoopThread);
            }
            return sLoopThread.getLooper();
        }
    }

    private void loop() {
        while (true) {
            Runnable currentRunnable;

            // get current runnable
            mThreadLock.lock();
            // A loop rather than an if: an interrupt, or a wakeup with nothing queued, goes back
            // to waiting instead of reading an empty list.
            while (mQueue.isEmpty()) {
                try {
                    mCondition.await();
                } catch (InterruptedException e) {
                    // NOP
                }
            }
            currentRunnable = mQueue.get(0);
            mQueue.remove(0);
            // check if it is a request to stop
            if (currentRunnable == sRequestToStop) {
                mThreadLock.unlock();
                break;
            }
            // Unlocked before running so that posts and stop can add to the queue while the task
            // runs.
            mThreadLock.unlock();

            // run the current runnable
            try {
                currentRunnable.run();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------------------------------------------------

    public static void run() {
        RunLoop runLoop = RunLoop.getCurrentRunLoop();
        //
        runLoop.loop();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    public void post(final Runnable runnable) {
        // Enqueueing happens on the shared handler thread, so runnables posted from one thread
        // reach the queue in posting order.
        new Handler(mLooper).post(new Runnable() {
            @Override
            public void run() {
                mThreadLock.lock();
                //
                mQueue.add(runnable);
                mCondition.signal();
                //
                mThreadLock.unlock();
            }
        });
    }

    public void stop() {
        // Goes straight to the queue without the handler. Pending runnables are dropped and the
        // marker becomes the only item, so the loop ends after the task it is currently running.
        // Runnables whose handler step runs later land behind the marker and are left for any
        // later call to run.
        mThreadLock.lock();
        //
        mQueue.clear();
        mQueue.add(sRequestToStop);
        mCondition.signal();
        //
        mThreadLock.unlock();
    }
}
