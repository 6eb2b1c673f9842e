/*
 * Builds one series' display data in the background and prepends it to the shared display unit.
 * The last task of the batch schedules the completion callback on the main thread.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;

class SeriesDataTask implements Runnable {
    final SeriesLoadedHandler   handler;
    final StoreSeries           series;

    SeriesDataTask(SeriesLoadedHandler handler, StoreSeries series) {
        this.handler = handler;
        this.series  = series;
    }

    public void run() {
        HashMap dataDict = new HashMap();
        HashMap aux = this.handler.task.catalog.getDataDictForAuxiliaryOfSeries(this.series);
        String prefix = String.format("%sseries.", this.handler.task.seriesModifier);

        // With seriesModifier "side." the prefix is "side.series."; the series' own entries go in
        // before any auxiliary ones.
        BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(this.series.getDataDict()), prefix);

        if (aux != null) {
            BKHashMap.addEntriesFromDictionary(dataDict, aux, prefix);
        }

        synchronized (this.handler.task.displayUnit) {
            this.handler.task.displayUnit.prependDataDict(dataDict);
        }

        // One lock covers the removal and the empty check, so only the task that empties the map
        // schedules the callback.
        synchronized (this.handler.task.identifiers) {
            this.handler.task.identifiers.remove(this.handler.task.property);

            if (this.handler.task.identifiers.size() == 0) {
                BaseKit.performBlockOnMainThread(new SeriesMainThreadCallback(this));
            }
        }
    }
}
