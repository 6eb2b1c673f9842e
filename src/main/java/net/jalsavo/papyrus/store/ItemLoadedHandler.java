/*
 * Receives the queried item, casts it to StoreItem and queues an ItemDataTask for it in the
 * background.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;

class ItemLoadedHandler implements RunBlock {
    final ItemLoadTask          task;

    ItemLoadedHandler(ItemLoadTask task) {
        this.task = task;
    }

    public void run(Object obj) {
        StoreItem   item = (StoreItem)obj;

        BaseKit.performBlockInBackground(new ItemDataTask(this, item));
    }
}
