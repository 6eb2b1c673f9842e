/*
 * Callback run with a single StoreItem: it wraps the item in a one-element list, queries the
 * controller for that item's series, and then passes control to an ItemPurchaseBlock, which reads
 * the controller, params and catalog stored here to open, download or buy it.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;

class ItemSeriesBlock implements RunBlock {
	final MainViewBaseController controller;
	final PapyrusActionParams params;
	final StoreCatalog catalog;

	ItemSeriesBlock(MainViewBaseController controller, PapyrusActionParams params, StoreCatalog catalog) {
		this.controller = controller;
		this.params = params;
		this.catalog = catalog;
	}

	public void run(Object obj) {
		StoreItem item = (StoreItem) obj;
        	controller.querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new ItemPurchaseBlock(this, item));
	}
}
