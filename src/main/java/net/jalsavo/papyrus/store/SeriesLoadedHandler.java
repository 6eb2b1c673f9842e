/*
 * Receives the series from the store query, casts it to StoreSeries and queues a SeriesDataTask
 * for it on a background thread.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;

class SeriesLoadedHandler implements RunBlock {
    final SeriesLoadTask        task;

    SeriesLoadedHandler(SeriesLoadTask task) {
        this.task = task;
    }

    public void run(Object obj) {
        StoreSeries series = (StoreSeries)obj;

        BaseKit.performBlockInBackground(new SeriesDataTask(this, series));
    }
}
