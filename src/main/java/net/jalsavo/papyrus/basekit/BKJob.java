/*
 * Describes a named unit of work, with an optional context object and dispatch delay, that a
 * BKJobQueue runs.
 */
package net.jalsavo.papyrus.basekit;

public class BKJob {
    private BKJobQueue mQueue;
    private String mName;
    private long mDispatchDelay;
    private Object mContext;

    /**
     * Both cancel and finish do nothing until the job has been added to a queue. The queue decides
     * whether the job is actually removed.
     */
    public void cancel() {
        if (mQueue != null) {
            mQueue.cancelJob(this);
        }
    }

    public void finish() {
        if (mQueue != null) {
            mQueue.finishJob(this);
        }
    }

    public Object getContext() {
        return mContext;
    }

    public long getDispatchDelay() {
        return mDispatchDelay;
    }

    public String getName() {
        return mName;
    }

    public BKJobQueue getQueue() {
        return mQueue;
    }

    public void setContext(Object context) {
        mContext = context;
    }

    public void setDispatchDelay(long dispatchDelay) {
        mDispatchDelay = dispatchDelay;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setQueue(BKJobQueue queue) {
        mQueue = queue;
    }
}
