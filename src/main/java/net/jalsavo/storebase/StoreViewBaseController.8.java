package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCatalogV1;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import org.liquidplayer.javascript.JSValue;

/**
 * Controller for one store subview. It tracks the current catalog, subcatalog, category and
 * layout, stores them in preferences under the subview's name, and answers script bridge queries
 * against the current catalog.
 */
public class StoreViewBaseController extends SubViewController implements
	MainStore.StoreObserver,
	MainCloud.CloudObserver,
	MyBooksStorage.Delegate,
	StoreFileStorage.Delegate,
	StoreBaseView.Delegate,
	BKAudioPlayer.Delegate,
	BKAudioRecorder.Delegate,
	BKTouchResponder,
	StoreViewBaseControllerExport
{
	protected boolean mNeedsReloading;
	protected boolean mFlipsDetailView;
	protected boolean mContainerMode;
	protected String mSubcatalog;
	protected StoreCatalog mCatalog;
	protected DisplayUnit mCategory;
	protected StoreBaseView mScriptOwner;
	protected String mScriptWhenDone;
	protected String mFormWhenDone;
	protected String mActionWhenDone;
	protected HashMap<String, Object> mParamsWhenDone;
	protected PapyrusActionDispatcher mActionDispatcher;
	protected StoreObjectView mActionOwner;
	protected StoreCatalogBaseView mCatalogView;
	protected StorePopupBaseView mPopupView;
	protected HashMap<String, String> mVariablesForSubView;
	protected Timer mDateTimer;
	protected Timer mExpiryTimer;

	public void setNeedsReloading() {
		mNeedsReloading = true;
	}

	public void setContainerMode(boolean containerMode) {
		mContainerMode = containerMode;
		// In container mode the catalog view is also told to avoid updating.
		mCatalogView.setAvoidsUpdating(containerMode);
	}

	public void setSubcatalog(String subcatalogName) {
		mSubcatalog = subcatalogName;
		// The category belongs to the previous subcatalog. Clearing it here also makes
		// saveRecentCategory below remove the stored category entry.
		mCategory = null; // reset

		// The catalog view gets didDisappear/didAppear around every content swap, so its objects
		// see the old content leave before the new content arrives.
		mCatalogView.didDisappear();
		mCatalogView.setCatalog(mCatalog, subcatalogName);
		mCatalogView.didAppear();

		dismissPresentedViews();

		// The catalog key is keyed by subview only. The other three are keyed by subview and
		// catalog identifier, so mCatalog must be non-null here.
		saveRecentCatalog();
		saveRecentSubcatalog();
		saveRecentCategory();

		trackScreenForStoreView(mCatalogView);
	}

	public void setLayout(String layout) {
		mCatalogView.setLayout(layout);
		reloadCatalogView();

		saveRecentLayout();
	}

	@Override
	public void setSubView(String subviewName) {
		super.setSubView(subviewName);

		// Get catalog for subview.
		StoreCatalog catalog = getMainViewController().getCatalogForSubView(subviewName);
		String subcatalog = getMainViewController().getSubcatalogForSubView(subviewName);
		// The catalog and subcatalog are replaced only when the subview has a catalog. The
		// subcatalog may then become null; otherwise both keep their previous values.
		if (catalog != null) {
			mCatalog = catalog;
			mSubcatalog = subcatalog;
		}
		mVariablesForSubView = getTemplateVariablesForSubView(subviewName);

		// Subcatalog, category and layout keys include the catalog identifier, so the catalog must
		// be settled before they are restored.
		restoreRecentCatalog();
		restoreRecentSubcatalog();
		restoreRecentCategory();
		restoreRecentLayout();

		prepareCatalogView();
		startPlayingBGM();

		// Send analytics.
		if (mCatalogView != null) {
			trackScreenForStoreView(mCatalogView);
		}
	}

	public void setCatalogView(StoreCatalogBaseView catalogView) {
		mCatalogView = catalogView;
	}

	public void setScrollsToTopOnCurrentView() {
		StoreBaseView topmostStoreView = getTopmostStoreView();
		setScrollsToTopOnSubview(topmostStoreView);
	}

	public void resumeObjectsOnCurrentView() {
		StoreBaseView topmostStoreView = getTopmostStoreView();
		// Assumes a topmost store view exists.
		topmostStoreView.didResume();
	}

	@Override
	public void rotateToOrientation(SubViewOrientation orientation) {
		super.rotateToOrientation(orientation);

		// After rotation the popup is reattached to the action owner's host view in the new
		// topmost content view. If no host view exists, the popup is dismissed instead.
		if (mPopupView != null && mActionOwner != null) {
			StoreBaseView topmostContentView = getTopmostContentView();
			StoreBaseView hostView = topmostContentView.getHostViewForObjectView(mActionOwner);
			if (hostView != null) {
				mPopupView.setHostView(hostView);
				mActionOwner = hostView.getOwner();
			}
			else {
				this.dismissPopupView();
			}
		}
		if (mFlipsDetailView) {
			layoutDetailViews();
		}
		reloadCatalogView();

		// A full reload was just done, so any pending reload request is satisfied.
		mNeedsReloading = false;
	}

	public void resetCatalogView() {
		// Hide popup and detail views.
		dismissPresentedViews();

		mVariablesForSubView = getTemplateVariablesForSubView(getSubView());

		// Reapply the current selection.
		if (mCatalogView.getCategory() != null) {
			if (mCatalogView.getSubcatalog() != null) {
				mCatalogView.didDisappear();
				mCatalogView.setCategory(mCatalogView.getCategory(), mCatalogView.getCatalog(), mCatalogView.getSubcatalog());
				mCatalogView.didAppear();
			}
			else {
				mCatalogView.didDisappear();
				mCatalogView.setCategory(mCatalogView.getCategory(), mCatalogView.getCatalog());
				mCatalogView.didAppear();
			}
		}
		else {
			if (mCatalogView.getSubcatalog() != null) {
				mCatalogView.didDisappear();
				mCatalogView.setCatalog(mCatalogView.getCatalog(), mCatalogView.getSubcatalog());
				mCatalogView.didAppear();
			}
			else {
				mCatalogView.didDisappear();
				mCatalogView.setCatalog(mCatalogView.getCatalog());
				mCatalogView.didAppear();
			}
		}
	}

	// Recent catalog.

	protected void restoreRecentCategory() {
		SharedPreferences prefs = BaseKit.getDefaultPreferences();
		// Example: subview "home" and catalog "main" give the key "home:main:RecentCategory".
		String categoryName = prefs.getString(String.format("%s:%s:RecentCategory", this.getSubView(), mCatalog.getIdentifier()), null);

		if (categoryName != null) {
			DisplayUnit category = getCategoryForIdentifier(categoryName);
			// A stored name is used only if the catalog still has that category; stale names leave
			// mCategory unchanged.
			if (category != null) {
				mCategory = category;
			}
		}
	}

	protected void restoreRecentLayout() {
		SharedPreferences prefs = BaseKit.getDefaultPreferences();
		String layoutName = prefs.getString(String.format("%s:%s:RecentLayout", this.getSubView(), mCatalog.getIdentifier()), null);

		if (layoutName != null) {
			mCatalogView.setLayout(layoutName);
		}
	}

	protected void saveRecentCatalog() {
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		String key = String.format("%s:RecentCatalog", this.getSubView());

		// Removing first means a null value clears the stored entry instead of leaving an old one.
		// apply() writes asynchronously.
		editor.remove(key);
		if (mCatalog != null) {
			editor.putString(key, mCatalog.getIdentifier());
		}
		editor.apply();
	}

	protected void saveRecentSubcatalog() {
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		String key = String.format("%s:%s:RecentSubcatalog", this.getSubView(), mCatalog.getIdentifier());

		editor.remove(key);
		if (mSubcatalog != null) {
			editor.putString(key, mSubcatalog);
		}
		editor.apply();
	}

	protected void saveRecentCategory() {
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		String key = String.format("%s:%s:RecentCategory", this.getSubView(), mCatalog.getIdentifier());

		editor.remove(key);
		if (mCategory != null) {
			editor.putString(key, mCategory.getIdentifier());
		}
		editor.apply();
	}

	protected void saveRecentLayout() {
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		String key = String.format("%s:%s:RecentLayout", this.getSubView(), mCatalog.getIdentifier());

		editor.remove(key);
		if (mCatalogView.getLayout() != null) {
			editor.putString(key, mCatalogView.getLayout());
		}
		editor.apply();
	}

	// Scheduled actions/scripts when done.

	public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
		String actionWhenDone = params.valueForProperty("action-when-done");
		// Without "action-when-done" the previously scheduled action and params stay in place.
		if (actionWhenDone != null) {
			HashMap<String, Object> paramsWhenDone = params.paramsForProperty("params-when-done");

			mActionWhenDone = actionWhenDone;
			mParamsWhenDone = paramsWhenDone;
		}
	}

	public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
		String scriptWhenDone = params.valueForProperty("script-when-done");
		if (scriptWhenDone != null) {
			String formWhenDone = params.valueForProperty("form-when-done");

			mScriptWhenDone	= scriptWhenDone;
			mFormWhenDone = formWhenDone;

			// The script owner is the store view enclosing the dispatcher's view. It is null when
			// no dispatcher is set.
			mScriptOwner = mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null;
		}
	}

	protected void saveImageWithParams(PapyrusActionParams params) {
	}

	protected boolean shouldPassToOtherSubViewForActionWithParams(String action, PapyrusActionParams params) {
		String subview = params.valueForProperty("subview");
		// A missing subview, or "__CURRENT__", keeps the action here.
		if (subview == null || subview.equals("__CURRENT__")) return false;

		ArrayList actions = BKArrayList.getArrayWithObjects(new String[]{"subview", "catalog", "subcatalog", "category", "page", "detail", "popup"});
		boolean goesToOtherSubview = params.boolValueForProperty("switch-subview", false);

		// Navigation actions stay in this subview unless switching is requested.
		return !actions.contains(action) || goesToOtherSubview;
	}

	public void saveDisplayUnit(DisplayUnit unit) {
		// The unit is stored in the container of its type, named by its owner. Unknown types are
		// ignored.
		if (unit.getType().equals("showcase")) {
			mCatalog.setDisplayUnitInShowcaseOfName(unit, unit.getOwner());
			return;
		}
		if (unit.getType().equals("collection")) {
			mCatalog.setDisplayUnitInCollectionOfName(unit, unit.getOwner());
			return;
		}
		if (unit.getType().equals("panes")) {
			mCatalog.setDisplayUnitInPanesOfName(unit, unit.getOwner());
			return;
		}
		if (unit.getType().equals("banner")) {
			mCatalog.setDisplayUnitInBannerOfName(unit, unit.getOwner());
		}
	}

	public void showDisplayUnitWithAction(DisplayUnit unit, String action) {
		if (action.equals("page")) {
			presentPageViewForDisplayUnit(unit, mCatalog);
			return;
		}
		if (action.equals("popup")) {
			presentPopupViewForDisplayUnit(unit, mCatalog);
			return;
		}
		if (action.equals("detail")) {
			// If a detail view is already open, the unit is pushed onto its stack; otherwise a new
			// detail view is presented. Unknown actions do nothing.
			if (getTopmostContainerView().getDetailStack().size() > 0) {
				pushDetailViewForDisplayUnit(unit, mCatalog);
				return;
			}
			presentDetailViewForDisplayUnit(unit, mCatalog, null);
		}
	}

	protected void sendToAnalyticsWithParams(PapyrusActionParams params) {
		HashMap<String, Object> event = params.paramsForProperty("event");
		// An empty event map sends nothing.
		if (event.size() > 0) {
			getMainAnalytics().sendEventForCategory(
				BKHashMap.getStringForKey(event, "category"),
				BKHashMap.getStringForKey(event, "action"),
				BKHashMap.getStringForKey(event, "label"),
				BKHashMap.getNumberForKey(event, "value")
			);
		}
	}

	// Script bridge.

	@Override
	public MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext context, String identifier) {
		MyBooksItemList defaultBookcase = getBookcaseStorage().getDefaultBookcase();
		// A null identifier selects the default bookcase.
		MyBooksItemList bookcase = identifier != null ? getBookcaseStorage().getBookcaseForIdentifier(identifier) : defaultBookcase;
		return new MyBooksItemList.Bridge(context, bookcase);
	}

	@Override
	public StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String identifier) {
		// A null identifier selects this controller's current catalog.
		StoreCatalog catalog = identifier != null ? getMainStore().getCatalogForIdentifier(identifier) : mCatalog;
		return new StoreCatalog.Bridge(context, catalog);
	}

	@Override
	public Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier) {
		if (key.equals("product")) {
			StoreProduct product = getMainStore().getProductForIdentifier(identifier);
			if (product != null) {
				return product.getDataDict();
			}
			return null;
		}
		if (key.equals("item")) {
			StoreItem item = getMainStore().getItemForIdentifier(identifier);
			if (item != null) {
				return item.getDataDict();
			}
			return null;
		}
		if (key.equals("membership")) {
			StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
			if (membership != null) {
				return membership.getDataDict();
			}
			return null;
		}
		// Display units are looked up only in the current catalog. Any unknown key yields null.
		if (key.equals("display-unit")) {
			DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		}
		return null;
	}

	@Override
	public void scriptDidFireAction(BKScriptContext context, String action, HashMap<String, Object> map) {
		// Params are built on the calling thread. Firing the action, closing the popup and sending
		// analytics all happen in that order on the main thread.
		PapyrusDataActionParams params = new PapyrusDataActionParams(BKHashMap.safeDictionary(map));
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				didFireAction(action, null, params);
				if (params.boolValueForProperty("close-popup", false)) {
					dismissPopupView();
				}
				mCatalogView.sendAnalyticsEventForParams(params);
			}
		});
	}

	@Override
	public void scriptMembershipForIdentifier(BKScriptContext context, String identifier, JSValue handler) {
		getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
			@Override
			public void run(Object o) {
				StoreMembership membership = (StoreMembership)o;
				SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
				// The query runs even without a handler; the result is then dropped. The handler
				// is called through the script context's operation queue, with null arguments when
				// no subscription info exists.
				if (handler != null) {
					Runnable operation = new Runnable() {
						@Override
						public void run() {
							if (subscriptionInfo != null) {
								Object[] arguments = new Object[]{new SubscriptionInfo.Bridge(context, subscriptionInfo)};
								context.callWithArguments(handler, BKArrayList.getArrayWithObjects(arguments));
							}
							else {
								context.callWithArguments(handler, null);
							}
						}
					};
					context.addOperation(operation);
				}
			}
		});
	}

	@Override
	public Object scriptModuleForKey(BKScriptContext context, String key, String identifier) {
		if (key.equals("catalog")) {
			StoreCatalog catalog = identifier != null ? getMainStore().getCatalogForIdentifier(identifier) : mCatalog;
			return new StoreCatalogV1.Bridge(context, catalog);
		}
		if (key.equals("bookcase")) {
			MyBooksItemList defaultBookcase = getBookcaseStorage().getDefaultBookcase();
			MyBooksItemList bookcase = identifier != null ? getBookcaseStorage().getBookcaseForIdentifier(identifier) : defaultBookcase;
			return new MyBooksItemList.Bridge(context, bookcase);
		}
		if (key.equals("jukebox")) {
			return BKJukebox.getSharedInstance();
		}
		return null;
	}

	@Override
	public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier) {
		PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
		if (objectView != null) {
			return new PapyrusObjectView.Bridge(context, objectView);
		}
		return null;
	}

	@Override
	public void scriptPointsForIdentifier(BKScriptContext context, String identifier, JSValue handler) {
		getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
			@Override
			public void run(Object o) {
				StorePoints points = (StorePoints)o;
				PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
				// The handler is called through the script context's queue, with null arguments
				// when there is no points info, as for memberships.
				if (handler != null) {
					Runnable operation = new Runnable() {
						@Override
						public void run() {
							if (pointsInfo != null) {
								Object[] arguments = new Object[]{new PointsInfo.Bridge(context, pointsInfo)};
								context.callWithArguments(handler, BKArrayList.getArrayWithObjects(arguments));
							}
							else {
								context.callWithArguments(handler, null);
							}
						}
					};
					context.addOperation(operation);
				}
			}
		});
	}

	@Override
	public Object scriptStatusForKey(BKScriptContext context, String key) {
		if (key.equals("network")) {
			// Offline is checked first. Any reachable network that is not cellular reports "wifi".
			if (!BKNetwork.isNetworkReachable()) {
				return "offline";
			}
			if (BKNetwork.isCellularNetwork()) {
				return "cellular";
			}
			return "wifi";
		}
		return null;
	}

	@Override
	public Object scriptValueForKey(BKScriptContext context, String key) {
		if (key.equals("device-id")) {
			return BKDevice.getCurrentDevice().getUniqueIdentifier();
		}
		if (key.equals("device-type")) {
			return BKDevice.getCurrentDevice().getType();
		}
		if (key.equals("device-model")) {
			return BKDevice.getCurrentDevice().getModel();
		}
		if (key.equals("device-manufacturer")) {
			return BKDevice.getCurrentDevice().getManufacturer();
		}
		if (key.equals("device-token")) {
			// This requires the shared app delegate to be a BookAppBaseDelegate; otherwise the
			// cast throws.
			return ((BookAppBaseDelegate)BKAppDelegate.getSharedDelegate()).getDeviceToken();
		}
		if (key.equals("os-version")) {
			return BKDevice.getCurrentDevice().getSystemVersion();
		}
		return null;
	}

	@Override
	public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier) {
		StoreBaseView storeView = getStoreViewForIdentifier(identifier);
		if (storeView != null) {
			return new StoreBaseView.Bridge(context, storeView);
		}
		return null;
	}

	protected void startExpiryTimer() {
		// Fires every 30 000 ms on the main looper. The null check skips ticks that arrive after
		// mExpiryTimer has been cleared.
		mExpiryTimer = TimerUtils.createScheduledTimer(1000L * 30, true, true, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mExpiryTimer != null) {
					handleExpiryTimer();
				}
			}
		});
	}

	protected void startDateTimer() {
		// Fires every 100 ms on the main looper. Ticks are ignored once mDateTimer is cleared.
		mDateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mDateTimer != null) {
					handleDateTimer();
				}
			}
		});
	}
}
