/*
 * Runs on the main thread once a product batch's data is built, calling the caller's handler with
 * null.
 */
package net.jalsavo.papyrus.store;

class ProductMainThreadCallback implements Runnable {
    final ProductDataTask   dataTask;

    ProductMainThreadCallback(ProductDataTask dataTask) {
        this.dataTask = dataTask;
    }

    public void run() {
        this.dataTask.handler.task.handler.run(null);
    }
}
