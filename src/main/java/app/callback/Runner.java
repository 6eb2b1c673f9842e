/*
 * Runs a Task on a worker thread and returns the task's result.
 */
package app.callback;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface Runner {
    <T> T execute(Task<T> task);
    
    interface Task<T> {
        T get();
    }
}
