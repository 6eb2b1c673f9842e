/*
 * Runs on the main thread after a series batch finishes, calling the caller's handler with null.
 */
package net.jalsavo.papyrus.store;

class SeriesMainThreadCallback implements Runnable {
    final SeriesDataTask    dataTask;

    SeriesMainThreadCallback(SeriesDataTask dataTask) {
        this.dataTask = dataTask;
    }

    public void run() {
        this.dataTask.handler.task.handler.run(null);
    }
}
