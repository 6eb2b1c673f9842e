/*
 * Runnable that ItemPurchaseBlock schedules after a delay; it follows two outer links to
 * ItemSeriesBlock's controller and downloads the held books item immediately.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.mybooks.MyBooksItem;

class ItemDownloadDelayBlock implements Runnable {
    final ItemPurchaseBlock outer;
    final MyBooksItem booksItem;

    ItemDownloadDelayBlock(ItemPurchaseBlock outer, MyBooksItem booksItem) {
        this.outer = outer;
        this.booksItem = booksItem;
    }

    @Override
    public void run() {
        this.outer.outer.controller.downloadItemImmediately(this.booksItem);
    }
}
