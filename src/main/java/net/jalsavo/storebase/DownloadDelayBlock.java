/*
 * Runnable that SeriesBlock schedules after a delay; it follows three outer links to the product
 * chain's controller and downloads the held books item immediately.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.mybooks.MyBooksItem;

class DownloadDelayBlock implements Runnable {
    final SeriesBlock outer;
    final MyBooksItem booksItem;

    DownloadDelayBlock(SeriesBlock outer, MyBooksItem booksItem) {
        this.outer = outer;
        this.booksItem = booksItem;
    }

    @Override
    public void run() {
        this.outer.outer.outer.controller.downloadItemImmediately(this.booksItem);
    }
}
