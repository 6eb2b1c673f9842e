package net.jalsavo.storebase;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Store screen controller: it keeps the current catalog, subcatalog and category shown in
 * mCatalogView and stacks extra catalog views in mContainerStack. It also receives store, cloud,
 * storage, audio and touch callbacks.
 */
public class StoreViewBaseController extends SubViewController
		implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate,
		StoreFileStorage.Delegate, StoreBaseView.Delegate,
		BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {

	//--------------------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------------------

	protected boolean mNeedsReloading;

	protected StoreBaseView mScriptOwner;
	protected String mScriptWhenDone;
	protected HashMap<String, String> mVariablesForSubView;
	protected String mFormWhenDone;

	protected String mSubcatalog;
	protected StoreCatalog mCatalog;
	protected DisplayUnit mCategory;
	protected StoreCatalogBaseView mCatalogView;

	protected Size mDetailViewSize;
	protected boolean mFlipsDetailView;
	protected boolean mContainerMode;
	protected StorePopupBaseView mPopupView;
	protected ArrayList<StoreContainerView> mContainerStack;

	protected boolean mDownloadingCatalog;
	protected boolean mPresentingGuidePopup;

	protected PapyrusActionParams mParamsForSubmitting;
	protected StoreObjectView mActionOwner;
	protected PapyrusActionPrompt mActionPrompt;
	protected boolean mSubmittingToURL;
	protected boolean mSubmittingToCloud;
	protected String mActionWhenDone;
	protected HashMap<String, Object> mParamsWhenDone;

	protected PapyrusActionDispatcher mActionDispatcher;

	protected boolean mPlayingBGM;

	protected BKAudioPlayer mAudioPlayer;
	protected BKAudioPlayer mBgmPlayer;
	protected BKAudioRecorder mAudioRecorder;

	protected RunBlock mHandlerForDisplayUnit;
	protected RunBlock mHandlerForReview;
	protected Timer mDateTimer;
	protected Timer mExpiryTimer;


	//--------------------------------------------------------------------------------
	// Presenting Catalog Views
	//--------------------------------------------------------------------------------

	public void presentCatalogViewForCatalog(StoreCatalog catalog) {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(getClassForCatalogView());
		// Start off-screen to the right, then slide in.
		catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
		catalogView.setDelegate(this);
		// Copies the layout of the main catalog view, so mCatalogView must already exist before
		// any catalog view is pushed.
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);

		getRootView().addView(catalogView);
		// The view is attached and pushed before setCatalog and didAppear run, so the stack
		// already holds it while its content loads.
		mContainerStack.add(catalogView);
		catalogView.setCatalog(catalog);
		catalogView.didAppear();

		// Only the x origin changes. With a root width of 1080 the frame starts at (1080, 0, 1080,
		// h) and ends at (0, 0, 1080, h), so the view slides in from the right over 300.
		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				catalogView.setFrame(new Rect(0, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
			}
		});
		trackScreenForStoreView(catalogView);

		// These run after the push, when the new view is the last entry in mContainerStack.
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}

	/**
	 * Same as the single-argument form, but the pushed view opens on the given subcatalog.
	 */
	public void presentCatalogViewForCatalog(StoreCatalog catalog, String subcatalog) {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(getClassForCatalogView());
		// Start off-screen to the right, then slide in.
		catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);

		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		catalogView.setCatalog(catalog, subcatalog);
		catalogView.didAppear();

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				catalogView.setFrame(new Rect(0, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
			}
		});
		trackScreenForStoreView(catalogView);

		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}

	/**
	 * Pushes a catalog view that opens on a category of the catalog rather than on the catalog
	 * root.
	 */
	public void presentCatalogViewForCategory(DisplayUnit category, StoreCatalog catalog) {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(getClassForCatalogView());
		// Start off-screen to the right, then slide in.
		catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);

		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		catalogView.setCategory(category, catalog);
		catalogView.didAppear();

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				catalogView.setFrame(new Rect(0, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
			}
		});
		trackScreenForStoreView(catalogView);

		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}

	/**
	 * Pushes a catalog view for a category and a subcatalog.
	 */
	public void presentCatalogViewForCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(getClassForCatalogView());
		// Start off-screen to the right, then slide in.
		catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);

		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		catalogView.setCategory(category, catalog, subcatalog);
		catalogView.didAppear();

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				catalogView.setFrame(new Rect(0, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
			}
		});
		trackScreenForStoreView(catalogView);

		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}


	//--------------------------------------------------------------------------------
	// Setters
	//--------------------------------------------------------------------------------

	public void setCatalog(StoreCatalog catalog) {
		// Switching the catalog resets the subcatalog and category, so the view never shows a
		// category left over from another catalog.
		mCatalog = catalog;
		mSubcatalog = null;
		mCategory = null;

		// didDisappear comes before the content swap and didAppear after it, so the view sees a
		// full leave-and-return cycle.
		mCatalogView.didDisappear();
		mCatalogView.setCatalog(mCatalog);
		mCatalogView.didAppear();

		dismissPresentedViews();

		// All three values are saved, including the cleared ones, so a later restore does not
		// bring back a stale subcatalog or category.
		saveRecentCatalog();
		saveRecentSubcatalog();
		saveRecentCategory();
		trackScreenForStoreView(mCatalogView);
	}

	public void setCatalog(StoreCatalog catalog, String subcatalog) {
		mCatalog = catalog;
		mSubcatalog = subcatalog;
		mCategory = null;

		mCatalogView.didDisappear();
		mCatalogView.setCatalog(mCatalog, subcatalog);
		mCatalogView.didAppear();

		dismissPresentedViews();

		saveRecentCatalog();
		saveRecentSubcatalog();
		saveRecentCategory();
		trackScreenForStoreView(mCatalogView);
	}

	/**
	 * Keeps mCatalog, so a catalog must already be set. Only the category changes and the
	 * subcatalog is cleared.
	 */
	public void setCategory(DisplayUnit category) {
		mSubcatalog = null;
		mCategory = category;

		mCatalogView.didDisappear();
		mCatalogView.setCategory(mCategory, mCatalog);
		mCatalogView.didAppear();

		dismissPresentedViews();

		saveRecentCatalog();
		saveRecentSubcatalog();
		saveRecentCategory();
		trackScreenForStoreView(mCatalogView);
	}

	/**
	 * Like setCategory(category), but it keeps the given subcatalog instead of clearing it.
	 */
	public void setCategory(DisplayUnit category, String subcatalog) {
		mSubcatalog = subcatalog;
		mCategory = category;

		mCatalogView.didDisappear();
		mCatalogView.setCategory(mCategory, mCatalog, subcatalog);
		mCatalogView.didAppear();

		dismissPresentedViews();

		saveRecentCatalog();
		saveRecentSubcatalog();
		saveRecentCategory();
		trackScreenForStoreView(mCatalogView);
	}


	//--------------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------------

	public StoreViewBaseController(MainViewBaseController controller) {
		super(controller);
	}


	//--------------------------------------------------------------------------------
	// Other Handlers
	//--------------------------------------------------------------------------------

	private void didUpdateCatalog() {
		// After a catalog update the old category object may be out of date, so it is looked up
		// again by identifier. If the identifier is gone, the category and subcatalog are both
		// dropped and the view falls back to the catalog.
		if (mCategory != null) {
			final DisplayUnit newCategory = getCategoryForIdentifier(mCategory.getIdentifier());
			if (newCategory != null) {
				mCategory = newCategory;
			} else {
				mSubcatalog = null;
				mCategory = null;
			}
		}

		dismissPresentedViews();
		reloadCatalogView();

		// mCatalog must be non-null here. Background music starts only when the catalog defines a
		// URL.
		if (mCatalog.getBgmURL() != null) {
			mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
		}
		// unfreeze comes last, after views are dismissed and reloaded.
		unfreeze();
	}


	//--------------------------------------------------------------------------------
	// Restorers
	//--------------------------------------------------------------------------------

	private void restoreRecentCatalog() {
		String subView = getSubView();
		// The key is scoped by sub-view, e.g. sub-view "store" gives "store:RecentCatalog". If no
		// value is stored, mCatalog keeps its current value.
		String key = String.format("%s:RecentCatalog", subView);
		String identifier = BaseKit.getDefaultPreferences().getString(key, null);
		if (identifier != null) {
			mCatalog = getMainStore().getCatalogForIdentifier(identifier);
		}
	}

	private void restoreRecentSubcatalog() {
		// The key includes the catalog identifier, so each catalog remembers its own subcatalog,
		// e.g. "store:c1:RecentSubcatalog". mCatalog must be set first. A missing entry leaves
		// mSubcatalog unchanged.
		String key = String.format("%s:%s:RecentSubcatalog", getSubView(), mCatalog.getIdentifier());
		String subcatalog = BaseKit.getDefaultPreferences().getString(key, null);
		if (subcatalog != null) {
			mSubcatalog = subcatalog;
		}
	}


	//--------------------------------------------------------------------------------
	// Scoping Helpers
	//--------------------------------------------------------------------------------

	protected void addCategoriesForCatalogWithParams(ArrayList<String> result, StoreCatalog catalog, PapyrusActionParams params) {
		// Only the first property found is used, in this order: display-unit, collection,
		// showcase, panes, banner. An optional "category" narrows the last four. If none is
		// present, result is left untouched. Matches are added to result, not written over it.
		String identifier;
		if ((identifier = params.valueForProperty("display-unit")) != null) {
			catalog.addCategoriesForIdentifier(result, identifier);
		} else if ((identifier = params.valueForProperty("collection")) != null) {
			String category = params.valueForProperty("category");
			if (category != null) {
				catalog.addCategoriesInCollectionOfNameForCategory(result, identifier, category);
			} else {
				catalog.addCategoriesInCollectionOfName(result, identifier);
			}
		} else if ((identifier = params.valueForProperty("showcase")) != null) {
			String category = params.valueForProperty("category");
			if (category != null) {
				catalog.addCategoriesInShowcaseOfNameForCategory(result, identifier, category);
			} else {
				catalog.addCategoriesInShowcaseOfName(result, identifier);
			}
		} else if ((identifier = params.valueForProperty("panes")) != null) {
			String category = params.valueForProperty("category");
			if (category != null) {
				catalog.addCategoriesInPanesOfNameForCategory(result, identifier, category);
			} else {
				catalog.addCategoriesInPanesOfName(result, identifier);
			}
		} else if ((identifier = params.valueForProperty("banner")) != null) {
			String category = params.valueForProperty("category");
			if (category != null) {
				catalog.addCategoriesInBannerOfNameForCategory(result, identifier, category);
			} else {
				catalog.addCategoriesInBannerOfName(result, identifier);
			}
		}
	}

	/**
	 * A flag set on the unit wins. Otherwise, including when the unit is null, the catalog flag
	 * decides, so catalog must be non-null.
	 */
	protected boolean adultOnlyForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		if (displayUnit != null && displayUnit.adultOnly()) {
			return true;
		}
		return catalog.adultOnly();
	}

	protected boolean adultOnlyForParams(PapyrusActionParams params) {
		// Missing or unparsable "adult-only" counts as false.
		return params.boolValueForProperty("adult-only", false);
	}

	protected void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, PapyrusActionParams params) {
		String identifier;
		// An auxiliary identifier that does not match a display unit is skipped silently.
		if ((identifier = params.valueForProperty("auxiliary")) != null) {
			DisplayUnit auxiliaryUnit = catalog.getDisplayUnitForIdentifier(identifier);
			if (auxiliaryUnit != null) {
				displayUnit.appendDataDict(auxiliaryUnit.getDataDict());
			}
		}
		// The params-derived dictionary is appended after the auxiliary unit's data, so it comes
		// last.
		HashMap<String, Object> dataDict = getAuxiliaryDictWithParams(params);
		displayUnit.appendDataDict(dataDict);
	}


	//--------------------------------------------------------------------------------
	// Callbacks
	//--------------------------------------------------------------------------------

	@Override
	public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean successfully) {
		// Only the background-music player loops, and only while the store still wants BGM for
		// this catalog. It loops whether or not playback succeeded. The catalog view refreshes
		// after any player finishes.
		if (player == mBgmPlayer) {
			if (getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
				// Loop the background music
				mBgmPlayer.setCurrentTime(0);
				mBgmPlayer.play();
			}
		}
		updateCatalogView();
	}

	@Override
	public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean successfully) {
		updateCatalogView();
	}

	/**
	 * This and the following cloud callbacks with empty bodies take no action in this controller.
	 */
	@Override
	public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int errorCode) {
	}

	@Override
	public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appNames) {
	}

	@Override
	public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> cloudItems, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String channel, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String channel, int errorCode) {
	}

	@Override
	public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appNames, String channel) {
	}

	@Override
	public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> cloudItems, String channel) {
	}

	@Override
	public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int errorCode) {
	}

	@Override
	public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int errorCode) {
	}

	@Override
	public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int errorCode) {
	}

	@Override
	public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int errorCode) {
	}

	@Override
	public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int errorCode) {
	}

	@Override
	public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int errorCode) {
	}

	@Override
	public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
	}

	@Override
	public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
	}

	@Override
	public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
	}

	@Override
	public void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int errorCode) {
	}

	@Override
	public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, Bitmap image, int errorCode) {
	}

	@Override
	public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry userInquiry, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String channel, int errorCode) {
	}

	@Override
	public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String location, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
	}

	@Override
	public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseInfoDict, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
	}

	@Override
	public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
	}

	@Override
	public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int errorCode) {
	}

	@Override
	public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
		// unfreeze runs before the pending handler, which gets null to signal that no review came
		// back. The handler is cleared afterwards so it runs once. If none is pending, nothing
		// happens.
		if (mHandlerForReview != null) {
			unfreeze();
			mHandlerForReview.run(null);
		}
		mHandlerForReview = null;
	}

	@Override
	public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
		// After a failed save, the pending action and script are dropped so they do not run as if
		// the save had succeeded.
		unfreeze();
		cancelScheduledActionWhenDone();
		cancelScheduledScriptWhenDone();
	}

	@Override
	public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int errorCode) {
		// Unfreezes only when a display-unit request was pending. Unlike the review case, the
		// handler is discarded without being called.
		if (mHandlerForDisplayUnit != null) {
			unfreeze();
		}
		mHandlerForDisplayUnit = null;
	}

	@Override
	public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> data, String identifier, int errorCode) {
		// Alerts only for a submission this controller started. Clearing the flag stops later
		// failures of the same kind from alerting again.
		if (mSubmittingToCloud) {
			String errorMessage = BKResources.getLocalizedString(R.string.msg_cloud_999,
					"\uc694\uccad\uc744 \uc644\ub8cc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
			alertMessageWithError(errorMessage, errorCode);
			unfreeze();
			cancelScheduledActionWhenDone();
			cancelScheduledScriptWhenDone();
			mSubmittingToCloud = false;
		}
	}

	@Override
	public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String action, CloudItem cloudItem, int errorCode) {
	}

	@Override
	public boolean canReceiveTouch() {
		// This controller accepts every touch.
		return true;
	}

	@Override
	public void cancelTouchEvent(MotionEvent event) {
	}

	/**
	 * Script, form and owner are cleared together, so no part of a scheduled script is left
	 * behind.
	 */
	public void cancelScheduledScriptWhenDone() {
		mScriptWhenDone = null;
		mFormWhenDone = null;
		mScriptOwner = null;
	}

	/**
	 * Action and its params are cleared together.
	 */
	public void cancelScheduledActionWhenDone() {
		mActionWhenDone = null;
		mParamsWhenDone = null;
	}

}
