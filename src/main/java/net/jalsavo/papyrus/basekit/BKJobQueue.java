/*
 * Runs jobs strictly one at a time in FIFO order. The head job is dispatched after a delay to the
 * first registered handler that accepts it, and it stays at the head in a waiting state until
 * finish is called. A generation counter voids pending dispatch callbacks whose head job was
 * canceled.
 */
package net.jalsavo.papyrus.basekit;

import android.util.Log;

import java.util.ArrayList;

public class BKJobQueue {
    /**
     * Created lazily on the first getDefaultQueue call.
     */
    static private BKJobQueue sDefaultQueue;

    protected ArrayList<BKJob> mJobs;
    protected ArrayList<BKJobHandler> mHandlers;
    /**
     * True from handler dispatch until the head job finishes. While it is set, the head can only
     * be finished, not canceled.
     */
    protected boolean mWaiting;
    /**
     * Each scheduled dispatch captures this value; a dispatch callback runs only if the value is
     * unchanged.
     */
    private int mDispatchGeneration;

    public BKJobQueue() {
        mJobs = new ArrayList<>();
        mHandlers = new ArrayList<>();
    }

    public void addJobNamed(String name) {
        addJobNamed(name, null);
    }

    public void addJobNamed(String name, Object context) {
        addJobNamed(name, context, 0);
    }

    public void addJobNamed(final String name, final Object context, long dispatchDelay) {
        BKJob job = new BKJob();

        job.setName(name);
        job.setContext(context);
        job.setDispatchDelay(dispatchDelay);
        addJob(job);
    }

    /**
     * mWaiting is set before the handlers run, so a handler may call finish synchronously. A job
     * no handler accepts is finished right away, so the queue keeps moving.
     */
    private void __dispatch__() {
        mWaiting = true;

        BKJob job = mJobs.get(0);
        boolean handled = false;

        for (BKJobHandler handler : mHandlers) {
            handled = handler.handleJob(job);

            if (handled) {
                break;
            }
        }

        if (!handled) {
            Log.d("BKJobQueue", String.format("No handler found for job (\"%s\")", job.getName()));
            job.finish();
        }
    }

    private void dispatchJob() {
        final BKJobQueue self = this;
        final int generation = ++mDispatchGeneration;
        // The delay is at least 100 ms. For example, a delay of 0 waits 100 ms, and a delay of 500
        // waits 500 ms.
        BaseKit.performBlockAfterDelay(Math.max(mJobs.get(0).getDispatchDelay(), 100), new Runnable() {
            @Override
            public void run() {
                if (generation == self.mDispatchGeneration) {
                    self.__dispatch__();
                }
            }
        });
    }

    static public BKJobQueue getDefaultQueue() {
        if (sDefaultQueue == null) {
            sDefaultQueue = new BKJobQueue();
        }

        return sDefaultQueue;
    }

    public void addJob(BKJob job) {
        mJobs.add(job);
        job.setQueue(this);
        Log.d("BKJobQueue", String.format("BKJob \"%s\" added", job.getName()));

        // Dispatches only when the queue was empty; otherwise finishing or canceling the current
        // head schedules the next job.
        if (mJobs.size() == 1) {
            dispatchJob();
        }
    }

    public void addJobHandler(BKJobHandler handler) {
        int index = mHandlers.indexOf(handler);

        if (index == -1) {
            mHandlers.add(handler);
        }
    }

    public boolean cancelJob(BKJob job) {
        boolean canceled;
        int index = mJobs.indexOf(job);

        if (index != -1) {
            // A head not yet dispatched is removed, and the generation bump voids its pending
            // callback before the next head is scheduled.
            if (index == 0) {
                if (!mWaiting) {
                    Log.d("BKJobQueue", String.format("BKJob \"%s\" canceled", job.getName()));
                    mJobs.remove(0);
                    mDispatchGeneration++;

                    if (mJobs.size() > 0) {
                        dispatchJob();
                    }

                    canceled = true;
                } else {
                    /* If the job is currently waiting, we can't cancel it now.
                       We need to explicitly call finish() method. */
                    canceled = false;
                }
            } else {
                Log.d("BKJobQueue", String.format("BKJob \"%s\" canceled", job.getName()));
                // Jobs behind the head are never scheduled, so removing them needs no generation
                // change.
                mJobs.remove(index);
                canceled = true;
            }
        } else {
            canceled = false;
        }

        return canceled;
    }

    public boolean finishJob(BKJob job) {
        boolean removed;

        // Only the dispatched head job can finish; other jobs return false and stay queued.
        if (mWaiting && mJobs.size() > 0 && mJobs.get(0) == job) {
            Log.d("BKJobQueue", String.format("BKJob \"%s\" removed", job.getName()));
            job.setQueue(null);
            mJobs.remove(0);

            if (mJobs.size() == 0) {
                Log.d("BKJobQueue", "BKJobQueue empty");
            }

            mWaiting = false;

            if (mJobs.size() > 0) {
                dispatchJob();
            }

            removed = true;
        } else {
            removed = false;
        }

        return removed;
    }

    public void removeJobHandler(BKJobHandler handler) {
        mHandlers.remove(handler);
    }
}
