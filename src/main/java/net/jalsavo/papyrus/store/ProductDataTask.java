/*
 * Builds one product's display data in the background, adds the store's discount rate and prepends
 * the result to the shared display unit. The batch's last task triggers the main-thread
 * completion.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;

class ProductDataTask implements Runnable {
    final ProductLoadedHandler  handler;
    final StoreProduct          product;

    ProductDataTask(ProductLoadedHandler handler, StoreProduct product) {
        this.handler = handler;
        this.product = product;
    }

    public void run() {
        HashMap dataDict = new HashMap();
        HashMap aux = this.handler.task.catalog.getDataDictForAuxiliaryOfProduct(this.product);
        // With productModifier "main." the prefix is "main.product.".
        String prefix = String.format("%sproduct.", this.handler.task.productModifier);

        if (this.product.getDataDict() != null) {
            BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(this.product.getDataDict()), prefix);

            // The discount rate is only added when the product has its own data dictionary;
            // without one, only auxiliary entries are merged.
            BKHashMap.setValueForKey(dataDict, this.handler.task.mainStore.discountRateForProduct(this.product), "discount-rate", prefix);
        }

        if (aux != null) {
            BKHashMap.addEntriesFromDictionary(dataDict, aux, prefix);
        }

        synchronized (this.handler.task.displayUnit) {
            this.handler.task.displayUnit.prependDataDict(dataDict);
        }

        // Removal and the empty check share one lock, so only the task that empties the map
        // schedules the callback.
        synchronized (this.handler.task.identifiers) {
            this.handler.task.identifiers.remove(this.handler.task.property);

            if (this.handler.task.identifiers.size() == 0) {
                BaseKit.performBlockOnMainThread(new ProductMainThreadCallback(this));
            }
        }
    }
}
