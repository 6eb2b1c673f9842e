/*
 * Last step of the product chain: once series for the product's items are queried, it previews the
 * product's main item and opens it, first downloading the book after a delay if no valid copy is
 * stored. The controller and params come from ProductItemsBlock two outer links away, and the
 * product comes from ItemListBlock.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreItem;

class SeriesBlock implements RunBlock {

	final ItemListBlock outer;
	
	SeriesBlock(ItemListBlock outer) {
		this.outer = outer;
	}
	
	public void run(Object obj) {
		MainViewBaseController controller = outer.outer.controller;
		
		// A product without a main item ends here with no action.
		if (outer.product.hasMainItem()) {
			// 주요 아이템을 미리보기로 추가하고 연다.
			StoreItem item = controller.mMainStore.getItemForIdentifier(this.outer.product.getMainItem());
			MyBooksItem booksItem = controller.mBooksStorage.getItemForIdentifier(item.getIdentifier());
			String initialEpisode = this.outer.outer.params.valueForProperty("episode");
			boolean ignoreAddingItems = this.outer.outer.params.boolValueForProperty("ignore-adding-items", controller.ignoresAddingItems());
			// Preview runs before the book check, so the item is added even when the network check
			// below stops the flow.
			controller.previewItems(BKArrayList.getArrayWithObjects(item), ignoreAddingItems, this.outer.product);
			if (!booksItem.hasValidBook()) {
				if (BKNetwork.isNetworkReachable() == false) {
					String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
					controller.alertMessage(message);
					return;
				}
				// 다운로드를 하는 중이라는 보기를 띄운다.
				String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
				controller.freezeWithProgressMessage(message);
				// 잠시 후에 예약된 아이템을 다운로드한다.
				BaseKit.performBlockAfterDelay(10, new DownloadDelayBlock(this, booksItem));
				// 다운로드가 끝나면 최초 에피소드를 연다.
				controller.mItemToOpen = booksItem;
				controller.mEpisodeToOpen = initialEpisode;
				controller.mIgnoreLocationWhenOpen = false;
				return;
			}
			// Reached only when a valid book already exists, so the episode opens without any
			// download.
			controller.openBookForItem(booksItem, initialEpisode, false);
		}
	}
}
