/*
 * Callback run with a StoreItem: it queries by identifier the series listed on that item and then
 * passes control to an ItemRestoreBlock. That block reads the controller, params and books item
 * stored here to restore, preview, schedule a download of or buy the item, and reaches the catalog
 * through this block when a product must be sold.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;

class ItemSeriesIdentifiersBlock implements RunBlock {

	final MainViewBaseController controller;
	final PapyrusActionParams params;
	final MyBooksItem booksItem;
	final StoreCatalog catalog;

	ItemSeriesIdentifiersBlock(MainViewBaseController controller, PapyrusActionParams params, MyBooksItem booksItem, StoreCatalog catalog) {
		this.controller = controller;
		this.params = params;
		this.booksItem = booksItem;
		this.catalog = catalog;
	}

	public void run(Object obj) {
		StoreItem item = (StoreItem)obj;
	    controller.querySeriesListForIdentifiers(BKArrayList.safeArray(item.getSeries()), false, new ItemRestoreBlock(this, item));
	}
}
