/*
 * Takes the product delivered by the store query, casts it to StoreProduct and queues a
 * ProductDataTask for it on a background thread.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;

class ProductLoadedHandler implements RunBlock {
    final ProductLoadTask   task;

    ProductLoadedHandler(ProductLoadTask task) {
        this.task = task;
    }

    public void run(Object obj) {
        StoreProduct    product = (StoreProduct)obj;

        BaseKit.performBlockInBackground(new ProductDataTask(this, product));
    }
}
