/*
 * Builds one item's display data on a background thread and prepends it to the shared display
 * unit. Only the last task to finish among those sharing the identifiers map schedules the
 * caller's completion on the main thread.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;

class ItemDataTask implements Runnable {
    final ItemLoadedHandler     handler;
    final StoreItem             item;

    ItemDataTask(ItemLoadedHandler handler, StoreItem item) {
        this.handler = handler;
        this.item    = item;
    }

    public void run() {
        HashMap dataDict = new HashMap();
        HashMap aux = this.handler.task.catalog.getDataDictForAuxiliaryOfItem(this.item);
        // With itemModifier "cover." the prefix is "cover.item.", so the purchase flag below lands
        // under "cover.item.valid".
        String prefix = String.format("%sitem.", this.handler.task.itemModifier);

        if (this.item.getDataDict() != null) {
            BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(this.item.getDataDict()), prefix);
        }

        if (aux != null) {
            BKHashMap.addEntriesFromDictionary(dataDict, aux, prefix);
        }

        // The flag is only ever set to "yes"; an unpurchased item simply has no valid key.
        if (this.handler.task.mainStore.containsItemInPurchasedProducts(this.item, true)) {
            dataDict.put(String.format("%svalid", prefix), "yes");
        }

        synchronized (this.handler.task.displayUnit) {
            this.handler.task.displayUnit.prependDataDict(dataDict);
        }

        // Several tasks share this map. Removing this task's property and checking for empty under
        // one lock means only the task that empties it schedules the callback.
        synchronized (this.handler.task.identifiers) {
            this.handler.task.identifiers.remove(this.handler.task.property);

            if (this.handler.task.identifiers.size() == 0) {
                BaseKit.performBlockOnMainThread(new ItemMainThreadCallback(this));
            }
        }
    }
}
