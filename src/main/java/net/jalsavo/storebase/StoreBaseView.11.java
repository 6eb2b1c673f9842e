package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * The view is both data source and delegate for panes, banner, showcase, card and cell object
 * views, but only the data source for widget views.
 */
public class StoreBaseView extends BKView
	implements PapyrusSbmlView.Delegate,
		PanesObjectView.DataSource, PanesObjectView.Delegate,
		BannerObjectView.DataSource, BannerObjectView.Delegate,
		ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
		CardObjectView.DataSource, CardObjectView.Delegate,
		CellObjectView.DataSource, CellObjectView.Delegate,
		WidgetObjectView.DataSource,
		StoreBaseViewExport
{
	// Implemented by the host to supply lookups, callbacks and queries to the store view.
	public interface Delegate extends BKScrollView.Delegate
	{
		/**
		 * The view gets each of these services from the host rather than holding them itself.
		 * Passing the asking view lets one host serve several store views.
		 */
		ArticleStore getArticleStoreForStoreView(StoreBaseView storeView);

		MainStore getMainStoreForStoreView(StoreBaseView storeView);
		WishList getWishListForStoreView(StoreBaseView storeView);
		MyBooksStorage getBooksStorageForStoreView(StoreBaseView storeView);
		BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView storeView);
		PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView storeView);
		PackageStorage getPackageStorageForStoreView(StoreBaseView storeView);
		ReadingNoteList getReadingNotesForStoreView(StoreBaseView storeView);
		RecentBookList getRecentBooksForStoreView(StoreBaseView storeView);
		ReadingHistory getReadingHistoryForStoreView(StoreBaseView storeView);
		ReadingSeries getReadingSeriesForStoreView(StoreBaseView storeView);
		MainTracker getMainTrackerForStoreView(StoreBaseView storeView);
		MainCloud getMainCloudForStoreView(StoreBaseView storeView);
		MainAnalytics getMainAnalyticsForStoreView(StoreBaseView storeView);
		StoreFileStorage getFileStorageForStoreView(StoreBaseView storeView);
		BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView storeView);
		AppSettings getAppSettingsForStoreView(StoreBaseView storeView);
		UserSettings getUserSettingsForStoreView(StoreBaseView storeView);
		SharedPreferences getUserDefaultsForStoreView(StoreBaseView storeView);
		HashMap<String,String> getEnvironmentForStoreView(StoreBaseView storeView);
		HashMap<String,String> getTemplateVariablesForStoreView(StoreBaseView storeView);
		BKViewController getRootViewControllerForStoreView(StoreBaseView storeView);
		StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeView);
		StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeView);
		StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeView);
		ViewGroup getFullscreenViewForStoreView(StoreBaseView storeView);
		String getContainingSubViewForStoreView(StoreBaseView storeView);
		String getAppIDForStoreView(StoreBaseView storeView);
		void storeViewAddOperation(StoreBaseView storeView, Runnable op);
		/**
		 * Unlike most methods here, this and the next take no store view, so the answer can depend
		 * only on the URL and media type, not on which view asks.
		 */
		boolean storeViewIsPlayingURLForMedia(Uri url, String mediaType);
		boolean storeViewCanPlayWithURLForMedia(Uri url, String mediaType);

		/**
		 * The dispatcher and params are passed along with the action type, so the host can act on
		 * the fired action itself.
		 */
		void storeViewDidFireAction(StoreBaseView storeView, String actionType, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams);
		boolean storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product);
		boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean checkAllCards);
		boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean checkAllCards);
		StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem item);

		/**
		 * The host builds the view for an object and is handed the SBML view and helper together
		 * with the object.
		 */
		PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper);

		void storeViewDidRequestToDismissPopupView(StoreBaseView storeView);
		void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message);
		void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView);
		void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, String identifier);
		void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView);

		boolean storeViewIsLandscape(StoreBaseView storeView);

		/**
		 * These two are a pair: one reports that a reload of an object view was scheduled, the
		 * other that it was cancelled.
		 */
		void storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView view);
		void storeViewDidScheduleToReloadView(StoreBaseView storeView, StoreObjectView view);

		/**
		 * Both lookups are keyed by the same time source name and return a double.
		 */
		double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource);
		double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource);

		boolean isPlayingBGMForStoreView(StoreBaseView storeView);
		/**
		 * Also takes no store view, so the answer is per URL and media type alone.
		 */
		boolean storeViewIsRecordingURLForMedia(Uri url, String mediaType);
		void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView);
	}
}
