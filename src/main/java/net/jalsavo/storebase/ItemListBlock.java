/*
 * Second step of the product chain: it receives the store items queried for a product and asks the
 * controller for their series, continuing in SeriesBlock.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

class ItemListBlock implements RunBlock {

	final ProductItemsBlock outer;
	final StoreProduct product;

	ItemListBlock(ProductItemsBlock outer, StoreProduct product) {
		this.outer = outer;
		this.product = product;
	}

	public void run(Object obj) {
		// The result must be an ArrayList; its element type is not checked here.
		ArrayList<StoreItem> mainStoreItems = (ArrayList<StoreItem>)obj;
		MainViewBaseController controller = this.outer.controller;
    	controller.querySeriesListForItems(mainStoreItems, new SeriesBlock(this));
	}
}
