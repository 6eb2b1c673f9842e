/*
 * First step of the product chain: given a StoreProduct, it queries the store items whose
 * identifiers the product lists and continues in ItemListBlock. That block fetches their series
 * and leads to SeriesBlock, which opens the main item; all three read the controller and params
 * kept here.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreProduct;

class ProductItemsBlock implements RunBlock {

	final MainViewBaseController controller;
	final PapyrusActionParams params;

	ProductItemsBlock(MainViewBaseController controller, PapyrusActionParams params) {
		this.controller = controller;
		this.params = params;
	}
	
	public void run(Object obj) {
		StoreProduct product = (StoreProduct)obj;
    	// 패키지가 포함하고 있는 아이템들의 정보들을 값을 조회한다.
    	ArrayList<String> mainItemList = BKArrayList.safeArray(product.getItems());
    	this.controller.queryItemListForIdentifiers(mainItemList, false, new ItemListBlock(this, product));
	}
}
