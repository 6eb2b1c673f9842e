/*
 * Holds the context for loading one series and starts it. run queries the main store by
 * identifier, and SeriesLoadedHandler hands the result to a background SeriesDataTask that reads
 * these fields back.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

class SeriesLoadTask implements Runnable {
    final MainStore                 mainStore;
    final String                    seriesIdentifier;
    final StoreCatalog              catalog;
    final String                    seriesModifier;
    final DisplayUnit               displayUnit;
    /**
     * Shared among a batch's load tasks and keyed by property. Each finished task removes its own
     * key under the map's lock, and an empty map ends the batch.
     */
    final HashMap                   identifiers;
    final String                    property;
    final RunBlock                  handler;

    SeriesLoadTask(MainStore mainStore, String seriesIdentifier, StoreCatalog catalog, String seriesModifier, DisplayUnit displayUnit, HashMap identifiers, String property, RunBlock handler) {
        this.mainStore        = mainStore;
        this.seriesIdentifier = seriesIdentifier;
        this.catalog          = catalog;
        this.seriesModifier   = seriesModifier;
        this.displayUnit      = displayUnit;
        this.identifiers      = identifiers;
        this.property         = property;
        this.handler          = handler;
    }

    public void run() {
        this.mainStore.querySeriesForIdentifier(this.seriesIdentifier, false, new SeriesLoadedHandler(this));
    }
}
