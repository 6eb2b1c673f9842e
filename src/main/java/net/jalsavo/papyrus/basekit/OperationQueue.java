/*
 * Runs Runnables on low-priority threads in a pool that starts empty and grows before tasks wait
 * in an unbounded queue. WorkQueue refuses a task while the pool can still grow and has no idle
 * thread, and that refusal makes the executor add a thread. Once the pool is full,
 * rejectedExecution puts the task into the queue instead of dropping it.
 */
package net.jalsavo.papyrus.basekit;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OperationQueue implements RejectedExecutionHandler {

    /**
     * With 4 processors this allows 9 threads.
     */
    private static final int MAXIMUM_POOL_SIZE = 1 + Runtime.getRuntime().availableProcessors() * 2;
    private static final int KEEP_ALIVE = 10;

    private final ThreadPoolExecutor mThreadPool;

    /**
     * WorkQueue reads the executor on every offer, so it is linked right after construction,
     * before any operation can be added.
     */
    public OperationQueue() {
        mThreadPool = new ThreadPoolExecutor(0,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE,
            TimeUnit.SECONDS,
            new WorkQueue(),
            new WorkerFactory()
        );

        ((WorkQueue)mThreadPool.getQueue()).setThreadPool(mThreadPool);
        mThreadPool.setRejectedExecutionHandler(this);
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    public void addOperation(Runnable operation) {
        mThreadPool.execute(operation);
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        try {
            executor.getQueue().put(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void release() {
        mThreadPool.shutdown();
    }

    public void setMaxConcurrentOperationCount(int count) {
        // setMaximumPoolSize rejects counts below 1. offer reads the limit each time, so a new
        // limit applies to later operations.
        mThreadPool.setMaximumPoolSize(count);
    }

    private static final class WorkQueue extends LinkedBlockingQueue<Runnable> {

        private ThreadPoolExecutor mThreadPool;

        @Override
        public boolean offer(Runnable runnable) {
            final int poolSize = mThreadPool.getPoolSize();
            final int maximumPoolSize = mThreadPool.getMaximumPoolSize();
            final int activeCount = mThreadPool.getActiveCount();

            // With 2 threads both busy and a maximum of 9, offer returns false and a third thread
            // starts. If a thread is idle, the task is queued for it.
            if (poolSize < maximumPoolSize && poolSize <= activeCount) {
                return false;
            } else {
                return super.offer(runnable);
            }
        }

        public void setThreadPool(ThreadPoolExecutor threadPool) {
            mThreadPool = threadPool;
        }
    }

    private static final class WorkerFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            // An exception that escapes an operation is printed and ends that worker thread.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    ex.printStackTrace();
                }
            });
            return thread;
        }
    }
}
