/*
 * Callback that runs when a product list arrives and, before passing that same list to the wrapped
 * handler, gets store items known to MainCloud loaded. It first queries store items for the
 * products, then asks the store again for every identifier in the cloud's item list and item cache
 * that the first query did not return, then loads series for those items. Results of these queries
 * are not forwarded; the wrapped handler always receives the original product list, posted to the
 * main thread.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreItem;

class ProductItemsHandler implements RunBlock {

    final MainCloud cloud;
    final RunBlock handler;

    ProductItemsHandler(MainCloud cloud, RunBlock handler) {
        this.cloud = cloud;
        this.handler = handler;
    }

    @Override
    public void run(Object o) {
        final ArrayList productList = (ArrayList)o;
        cloud.mMainStore.queryItemListForProducts(productList, new RunBlock() {
            @Override
            public void run(Object o) {
                ArrayList<StoreItem> items = (ArrayList<StoreItem>)o;
                // Keys are read from both maps when this callback runs, so items added to either
                // map later are not part of the follow-up query.
                ArrayList<String> queries = new ArrayList<>(cloud.mItemList.keySet());
                queries.addAll(cloud.mItemCache.keySet());
                // exclude existing items from query list
                for (StoreItem item : items) {
                    queries.remove(item.getIdentifier());
                }
                // If every known identifier came back from the product query, the two follow-up
                // queries are skipped entirely.
                if (queries.size() > 0) {
                    cloud.mMainStore.queryItemListForIdentifiers(queries, false, new RunBlock() {
                        @Override
                        public void run(Object o) {
                            ArrayList<StoreItem> items = (ArrayList<StoreItem>)o;
                            cloud.mMainStore.querySeriesListForItems(items, new RunBlock() {
                                @Override
                                public void run(Object o) {
                                    // notify product results on the main thread
                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.run(productList);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                else {
                    // notify product results on the main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(productList);
                        }
                    });
                }
            }
        });
    }

}
