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
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import java.util.Date;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.store.StoreProduct;
import android.net.Uri;
import android.view.View;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import android.graphics.Color;
import android.view.ViewGroup;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import android.content.SharedPreferences;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import java.util.Iterator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.StoreCatalogV1;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import org.liquidplayer.javascript.JSValue;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import android.util.Log;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.sbml.Point;
import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;

public class StoreViewBaseController extends SubViewController
		implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate,
		StoreFileStorage.Delegate, StoreBaseView.Delegate,
		BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {

	//--------------------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------------------

	protected boolean mNeedsReloading;

	/**
	 * Store view whose scripting runs the scheduled script-when-done; taken from the dispatcher's
	 * enclosing store view when the script is scheduled, and when null the topmost store view at
	 * run time is used instead.
	 */
	protected StoreBaseView mScriptOwner;
	/**
	 * Script text from the "script-when-done" parameter; performScriptWhenDoneWithResult runs it
	 * at most once and clears it, and the cancel path clears it when a submission fails.
	 */
	protected String mScriptWhenDone;
	/**
	 * Template variables for this subview, built as "subview.<key>" entries from the MainApp
	 * catalog's display unit for the subview and merged into every store view's template
	 * variables.
	 */
	protected HashMap<String, String> mVariablesForSubView;
	/**
	 * Form identifier from "form-when-done"; that form is validated before the scheduled script
	 * runs and its data becomes the script's parameters.
	 */
	protected String mFormWhenDone;

	/**
	 * Name of the subcatalog shown in the root catalog view; null means the whole catalog, and
	 * category lookups go through the subcatalog when it is set.
	 */
	protected String mSubcatalog;
	/**
	 * Catalog of the root catalog view; actions compare their target catalog to it by reference to
	 * decide whether to replace the root view or present a new one.
	 */
	protected StoreCatalog mCatalog;
	/**
	 * Category selected in the root catalog view, or null for the catalog's own top level;
	 * persisted per subview and catalog.
	 */
	protected DisplayUnit mCategory;
	/**
	 * Root container view of this subview; it is never placed in mContainerStack, so the stack
	 * lookups fall back to it when the stack is empty.
	 */
	protected StoreCatalogBaseView mCatalogView;

	/**
	 * Size of the detail container as laid out in XML, captured once in viewDidLoad and used to
	 * centre the flipped detail container.
	 */
	protected Size mDetailViewSize;
	/**
	 * True on tablets: detail views then fade in over a dimmed overlay in a centred frame,
	 * otherwise they slide in from the right over the full root view.
	 */
	protected boolean mFlipsDetailView;
	/**
	 * Mirrors the catalog view's avoidsUpdating flag; set through setContainerMode and reapplied
	 * in viewDidLoad.
	 */
	protected boolean mContainerMode;
	/**
	 * The single presented popup; while it is set it is the topmost store view, so actions,
	 * scripts and back presses reach it first.
	 */
	protected StorePopupBaseView mPopupView;
	/**
	 * Catalog and page views pushed above the root catalog view, oldest first; the last element is
	 * the topmost container and owns the detail stack that detail actions work on.
	 */
	protected ArrayList<StoreContainerView> mContainerStack;

	/**
	 * Set while a catalog belonging to another app is being downloaded for an action, so repeated
	 * actions do not start a second download; cleared in the download handler after the action is
	 * fired again.
	 */
	protected boolean mDownloadingCatalog;
	/**
	 * Set while a guide popup requested by a store view is shown; dismissPopupView then marks that
	 * popup's display unit as snoozed before clearing the flag.
	 */
	protected boolean mPresentingGuidePopup;

	/**
	 * Parameters of the pending URL submission, kept so the successful result can be stored in the
	 * catalog with the same container parameters.
	 */
	protected PapyrusActionParams mParamsForSubmitting;
	/**
	 * Owner object of the host view that presented the popup, used on rotation to find the popup's
	 * new host view.
	 */
	protected StoreObjectView mActionOwner;
	/**
	 * Prompt shown under tag 9999 by the "prompt" action; the button callback reads its buttons
	 * and dispatcher and then clears it.
	 */
	protected PapyrusActionPrompt mActionPrompt;
	/**
	 * Set while a form is submitted to a URL through the store, so the store's success and failure
	 * callbacks only react to submissions made here.
	 */
	protected boolean mSubmittingToURL;
	/**
	 * Set while form data is saved to the cloud, so the user-data save callbacks only show
	 * messages and finish scheduled work for submissions made here.
	 */
	protected boolean mSubmittingToCloud;
	/**
	 * Action from "action-when-done", fired once when the current operation finishes successfully
	 * and dropped on failure.
	 */
	protected String mActionWhenDone;
	/**
	 * Parameters from "params-when-done" for mActionWhenDone; the operation's result dictionary is
	 * merged over them before firing.
	 */
	protected HashMap<String, Object> mParamsWhenDone;

	/**
	 * Dispatcher of the most recently fired action; presentations use its view to find the host
	 * store view, and scheduled and post actions are fired with it.
	 */
	protected PapyrusActionDispatcher mActionDispatcher;

	/**
	 * Whether background music is currently on for this subview; toggled by the "bgm" action and
	 * reported to store views.
	 */
	protected boolean mPlayingBGM;

	/**
	 * Player for actions with media "audio"; its URL is compared with the requested URL to decide
	 * between pausing, resuming and starting playback.
	 */
	protected BKAudioPlayer mAudioPlayer;
	/**
	 * Player for the catalog's background music; it loops by restarting when it finishes while the
	 * store still allows music for the catalog.
	 */
	protected BKAudioPlayer mBgmPlayer;
	/**
	 * Recorder for audio recording actions; its URL identifies which recording a pause or stop
	 * request refers to.
	 */
	protected BKAudioRecorder mAudioRecorder;

	/**
	 * Continuation for a pending cloud user-data inquiry; the cloud success callback runs it with
	 * the built display unit and both callbacks then clear it.
	 */
	protected RunBlock mHandlerForDisplayUnit;
	/**
	 * Continuation for a pending cloud review inquiry; run with the review on success or with null
	 * on failure, then cleared.
	 */
	protected RunBlock mHandlerForReview;
	/**
	 * Repeating timer that refreshes date labels, media views and time views while the view is
	 * visible.
	 */
	protected Timer mDateTimer;
	/**
	 * Repeating timer that refreshes expiry labels while the view is visible.
	 */
	protected Timer mExpiryTimer;


	//--------------------------------------------------------------------------------
	// Presenting Catalog Views
	//--------------------------------------------------------------------------------

	public void presentCatalogViewForCatalog(StoreCatalog catalog) {
		// Loads the subclass-selected catalog view class and places it one root width to the
		// right, so it slides in; for a root view 360 wide the frame starts at x 360 and animates
		// to x 0.
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(getClassForCatalogView());
		// Start off-screen to the right, then slide in.
		catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
		// The pushed view reports its actions back here and copies the root view's layout so
		// pushed catalogs look like the root.
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		// Popup mode is what makes a later "catalog-back" action dismiss this view instead of
		// dismissing the whole popup controller.
		catalogView.setPopupMode(true);

		getRootView().addView(catalogView);
		// Pushed before the catalog is set so that lookups of the topmost container already find
		// the new view while it configures itself.
		mContainerStack.add(catalogView);
		catalogView.setCatalog(catalog);
		catalogView.didAppear();

		// Slides the view over 300 ms from its off-screen frame to the full root bounds.
		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				catalogView.setFrame(new Rect(0, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
			}
		});
		// Analytics, points inquiry and scroll-to-top are all applied to the topmost store view,
		// which is now the pushed catalog view.
		trackScreenForStoreView(catalogView);

		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}

	/**
	 * Same push as the single-argument overload, but the pushed view opens on the named
	 * subcatalog.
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
		// Only the configuring call differs from the other overloads; frame, delegate, layout,
		// stack and animation steps are identical.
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
	 * Same push sequence as presentCatalogViewForCatalog, but the pushed view opens on a category
	 * of the given catalog.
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
	 * Category push that also restricts the category lookup to the given subcatalog.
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
		// Replaces the root catalog; subcatalog and category are reset because they belonged to
		// the previous catalog.
		mCatalog = catalog;
		mSubcatalog = null;
		mCategory = null;

		// The disappear/appear pair brackets the change so the catalog view suspends and resumes
		// its content around the reload.
		mCatalogView.didDisappear();
		mCatalogView.setCatalog(mCatalog);
		mCatalogView.didAppear();

		// Pushed catalogs, pages, detail views and non-snoozed popups are torn down so the new
		// catalog is shown alone.
		dismissPresentedViews();

		// All three are saved every time; the subcatalog and category keys include the current
		// catalog identifier, so mCatalog must be assigned before these calls.
		saveRecentCatalog();
		saveRecentSubcatalog();
		saveRecentCategory();
		trackScreenForStoreView(mCatalogView);
	}

	/**
	 * Replaces the root catalog and opens it on the given subcatalog, clearing the category that
	 * belonged to the old selection.
	 */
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
	 * Selects a category inside the current root catalog; any subcatalog is dropped, so the
	 * category is shown outside a subcatalog.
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
	 * Selects a category that is looked up within the given subcatalog of the current root
	 * catalog.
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
		// Fields are set up later in initController, which the superclass is expected to call, not
		// in this constructor.
		super(controller);
	}


	//--------------------------------------------------------------------------------
	// Other Handlers
	//--------------------------------------------------------------------------------

	private void didUpdateCatalog() {
		// After a catalog refresh the old category object may be stale, so it is looked up again
		// by identifier; if it vanished, the selection falls back to the whole catalog.
		if (mCategory != null) {
			final DisplayUnit newCategory = getCategoryForIdentifier(mCategory.getIdentifier());
			if (newCategory != null) {
				mCategory = newCategory;
			} else {
				mSubcatalog = null;
				mCategory = null;
			}
		}

		// Presented views showed the old catalog content, so they are removed before the root view
		// reloads.
		dismissPresentedViews();
		reloadCatalogView();

		// Background music restarts from the refreshed catalog's URL, then the freeze placed while
		// updating is lifted.
		if (mCatalog.getBgmURL() != null) {
			mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
		}
		unfreeze();
	}


	//--------------------------------------------------------------------------------
	// Restorers
	//--------------------------------------------------------------------------------

	private void restoreRecentCatalog() {
		// Key is "<subview>:RecentCatalog"; for subview "books" it is "books:RecentCatalog". With
		// no stored identifier the catalog chosen earlier stays.
		String subView = getSubView();
		String key = String.format("%s:RecentCatalog", subView);
		String identifier = BaseKit.getDefaultPreferences().getString(key, null);
		if (identifier != null) {
			mCatalog = getMainStore().getCatalogForIdentifier(identifier);
		}
	}

	private void restoreRecentSubcatalog() {
		// Key is "<subview>:<catalog id>:RecentSubcatalog", so each catalog remembers its own
		// subcatalog; it must run after the catalog is restored, and a missing value keeps the
		// current subcatalog.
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
		// Adds the given category identifiers to one target chosen in fixed precedence: a display
		// unit, then a collection, showcase, panes or banner by name; "category" narrows a
		// container target to one category, and with none of these keys nothing changes.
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
	 * A unit flagged adult-only wins; otherwise, including a null unit, the catalog's own flag
	 * decides.
	 */
	protected boolean adultOnlyForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		if (displayUnit != null && displayUnit.adultOnly()) {
			return true;
		}
		return catalog.adultOnly();
	}

	/**
	 * Absent "adult-only" means the action needs no adult check.
	 */
	protected boolean adultOnlyForParams(PapyrusActionParams params) {
		return params.boolValueForProperty("adult-only", false);
	}

	/**
	 * Merges, in order, the data of the catalog's display unit named by "auxiliary" (skipped when
	 * not found) and then the navibar, title and module flags taken from the parameters.
	 */
	protected void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, PapyrusActionParams params) {
		String identifier;
		if ((identifier = params.valueForProperty("auxiliary")) != null) {
			DisplayUnit auxiliaryUnit = catalog.getDisplayUnitForIdentifier(identifier);
			if (auxiliaryUnit != null) {
				displayUnit.appendDataDict(auxiliaryUnit.getDataDict());
			}
		}
		HashMap<String, Object> dataDict = getAuxiliaryDictWithParams(params);
		displayUnit.appendDataDict(dataDict);
	}


	//--------------------------------------------------------------------------------
	// Callbacks
	//--------------------------------------------------------------------------------

	@Override
	public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean successfully) {
		// Only the background player loops: it is rewound and restarted while the store still says
		// music should play for the current catalog.
		if (player == mBgmPlayer) {
			if (getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
				// Loop the background music
				mBgmPlayer.setCurrentTime(0);
				mBgmPlayer.play();
			}
		}
		// Any finished audio changes play buttons and media state, so every store view is
		// refreshed.
		updateCatalogView();
	}

	@Override
	public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean successfully) {
		// Recording end changes record buttons, so the views are refreshed.
		updateCatalogView();
	}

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
		// A failed review inquiry still runs the pending handler, with a null review, so the
		// requested view is shown without review data; the freeze is lifted only when a handler
		// was pending.
		if (mHandlerForReview != null) {
			unfreeze();
			mHandlerForReview.run(null);
		}
		// Cleared in every case so a later unrelated callback cannot run a stale handler.
		mHandlerForReview = null;
	}

	@Override
	public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
		// Review could not be saved: the freeze ends and the action and script scheduled for
		// success are dropped.
		unfreeze();
		cancelScheduledActionWhenDone();
		cancelScheduledScriptWhenDone();
	}

	@Override
	public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int errorCode) {
		// Unlike the review failure, the pending handler is dropped without running, so the page,
		// popup or detail view that needed the cloud data is not presented.
		if (mHandlerForDisplayUnit != null) {
			unfreeze();
		}
		mHandlerForDisplayUnit = null;
	}

	@Override
	public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> data, String identifier, int errorCode) {
		// Only reacts to saves started by submitFormDataToCloudWithParams; the localized message
		// is shown with the error code, and the work scheduled for success is discarded.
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
		// Lets this controller act as touch responder for the dim view behind flipped detail
		// views.
		return true;
	}

	@Override
	public void cancelTouchEvent(MotionEvent event) {
	}

	/**
	 * Drops the scheduled script, its form and its owner together so none of them leaks into the
	 * next scheduled script.
	 */
	public void cancelScheduledScriptWhenDone() {
		mScriptWhenDone = null;
		mFormWhenDone = null;
		mScriptOwner = null;
	}

	/**
	 * Drops the scheduled action and its parameters without firing them.
	 */
	public void cancelScheduledActionWhenDone() {
		mActionWhenDone = null;
		mParamsWhenDone = null;
	}

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String errorCode) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> devices) {

    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int status) {

    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud cloud, Bitmap image) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item) {

    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int status) {

    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long updateId, long modifiedAt, Date modifiedDate, CloudItem item, String status) {

    }

    @Override
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
        // Lifts the freeze placed by queryDisplayUnitForParams and runs the handler, which folds
        // the review into the display unit and presents it.
        if (mHandlerForReview != null) {
            unfreeze();
            mHandlerForReview.run(review);
        }
        mHandlerForReview = null;
    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, final String identifier) {
        // Only acts when a display-unit query is pending; the user data becomes a cloud-owned
        // showcase unit, and "id" and "has-own-sbml" are put after the user data so they override
        // keys of the same name.
        if (mHandlerForDisplayUnit != null) {
            HashMap<String, Object> o = new HashMap<String, Object>() {{
                if (userData != null) putAll(userData);
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "cloud", o);
            unfreeze();
            mHandlerForDisplayUnit.run(displayUnit);
        }
        mHandlerForDisplayUnit = null;
    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {

    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem item) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchases, HashMap<String, Integer> errorCodes) {

    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> userInfo) {

    }

    @Override
    public void cloudDidRepairDevice(MainCloud cloud) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int status) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud cloud, Bitmap image) {

    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int status) {

    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long updateId, long modifiedAt, Date modifiedDate, CloudItem item, String errorCode) {

    }

    @Override
    public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
        // Review saved: the readings views reload to show it, then the scheduled action and script
        // run with no result.
        unfreeze();
        reloadReadingsView();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(null);
    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {
        // Only for saves started here: a localized confirmation toast is shown, the freeze lifted
        // and the scheduled work run before the flag clears.
        if (mSubmittingToCloud) {
            showMessage(BKResources.getLocalizedString(net.jalsavo.papyrus.R.string.msg_cloud_034, "내용이 등록되었습니다."));
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mSubmittingToCloud = false;
        }
    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> userInfo) {

    }

    protected void copyTextWithParams(PapyrusActionParams params) {
        // Text defaults to empty and target to "clipboard"; any other target leaves the clipboard
        // untouched and shows nothing.
        String text   = params.valueForProperty("text", "");
        String target = params.valueForProperty("target", "clipboard");

        if (target.equals("clipboard")) {
            ClipboardManager clipBoard = (ClipboardManager) BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip has no label; the previous primary clip is replaced.
            clipBoard.setPrimaryClip(ClipData.newPlainText(null, text));

            showMessage(BKResources.getLocalizedString(net.jalsavo.papyrus.R.string.msg_data_006, "클립보드에 복사되었습니다."));
        }
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int tag) {
        // Tag 9999 comes from the "prompt" action; the chosen button's action is fired 10 ms later
        // on the prompt's own dispatcher and may close the popup, while its post action and post
        // script are queued at once.
        if (tag == 9999) {
            PapyrusPromptButton promptButton = mActionPrompt.getButtonAtIndex(buttonIndex);
            if (promptButton != null) {
                PapyrusDataActionParams params = new PapyrusDataActionParams(promptButton.getParams());
                PapyrusActionDispatcher dispatcher = mActionPrompt.getDispatcher();
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(promptButton.getAction(), dispatcher, params);
                        if (params.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                    }
                });
                // Post actions from a prompt button go through the most recent dispatcher, which
                // is the prompt's dispatcher unless another action fired meanwhile.
                performPostActionForParams(params, mActionDispatcher);
                performPostScriptForParams(params);
            }
            // Cleared even when the index matched no button, so each prompt is answered once.
            mActionPrompt = null;
        } else if (tag == 1001) {
            // Tag 1001 is MESSAGE_RESTORE_PURCHASES, set by promptToRestorePurchases.
            getMainViewController().restorePurchases();
        }
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        // Only the topmost store view is resumed or suspended; views beneath stay suspended from
        // when they were covered.
        resumeObjectsOnCurrentView();
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        suspendObjectsOnCurrentView();
    }

	//////////////////////////////////////////////////////////////////
	// action handlers

	protected void didFireAction(final String action, final PapyrusActionDispatcher dispatcher, final PapyrusActionParams params) {
		// Stored first so that any view this action presents can find its host store view through
		// the dispatcher.
		mActionDispatcher = dispatcher;

		// should another sub view handle this action?
		if (shouldPassToOtherSubViewForActionWithParams(action, params)) {
			// The action and all its parameters are packed into a unit of type "action" and handed
			// to the main controller, which routes it to the named subview.
			DisplayUnit unit = getDisplayUnitForAction(action, params);
			getMainViewController().performActionForDisplayUnit(action, unit, null);
			return;
		}

		// is the login required?
		{
			// Login is checked before the adult and network gates, so a logged-out user sees the
			// login prompt first.
			if (loginRequiredForParams(params) && !getMainCloud().isLoggedIn()) {
				String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
				promptToLoginWithMessage(message);
				return;
			}
		}

		// is the adult-only?
		{
			// Adult-only actions present the adult view instead of running when the store does not
			// report the user as adult.
			if (adultOnlyForParams(params) && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();
				return;
			}
		}

		// is the network required but not available?
		{
			// Only actions flagged "needs-network" check reachability; the localized alert
			// replaces the action.
			if (needsNetworkForParams(params)) {
				if (!BKNetwork.isNetworkReachable()) {
					String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
					alertMessage(message);
					return;
				}
			}
		}

		// handle object targeted
		if (isObjectTargetedForParams(params)) {
			// Object-targeted actions are performed by the object itself and never reach the
			// action-name branches below, even when no live object is found.
			PapyrusObjectView objectView = getObjectViewForParams(params);
			if (objectView != null && !objectView.destroyed()) {
				objectView.performAction(action, params);
			}
			return;
		}

		// handle owner targeted
		if (isOwnerTargetedForParams(params)) {
			// Same as the object target, but the view is found through the "owner" parameter.
			PapyrusObjectView ownerView = getOwnerViewForParams(params);
			if (ownerView != null && !ownerView.destroyed()) {
				ownerView.performAction(action, params);
			}
			return;
		}

		// handle group targeted
		if (isGroupTargetedForParams(params)) {
			// Each live view in the group receives the action; a null group list, as returned for
			// an unknown subview, does nothing.
			ArrayList<PapyrusObjectView> groupedViews = getObjectViewsForParams(params);
			if (groupedViews != null) {
				for (PapyrusObjectView objectView : groupedViews) {
					if (!objectView.destroyed()) {
						objectView.performAction(action, params);
					}
				}
			}
			return;
		}

		// structure actions

		if (action.equals("layout")) {
			// Changes the root catalog view's layout, reloads all views and persists the layout.
			String layout = params.valueForProperty("layout");
			setLayout(layout);

		} else if (action.equals("reload")) {
			// Target "catalog" reloads every view in this subview; any other target reloads only
			// the topmost store view.
			String target = params.valueForProperty("target");
			if (target != null && target.equals("catalog")) {
				reloadCatalogView();
			} else {
				StoreBaseView topmostStoreView = getTopmostStoreView();
				topmostStoreView.reloadData();
			}

		} else if (action.equals("update") && params.valueForProperty("item") != null) {
			// an item's update (its newer book) is the main controller's, as "remove" of an item is
			getMainViewController().performActionWithParams(action, params, mCatalog);

		} else if (action.equals("update")) {
			// Without an item, "update" only refreshes the status of the topmost store view.
			StoreBaseView topmostStoreView = getTopmostStoreView();
			topmostStoreView.updateStatus();

		} else if (action.equals("catalog")) {
			// For "catalog": a catalog belonging to another app that is not the current one is
			// opened through the main controller; otherwise the adult gate applies, then the
			// catalog is either pushed or replaces the root.
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			String target = params.valueForProperty("target");

			// The reference comparison with mCatalog decides whether this is a different catalog
			// object, not a comparison of identifiers.
			if (catalog.getAppID() != null && catalog != mCatalog) {
				getMainViewController().openCatalogForIdentifier(catalog.getIdentifier());

			} else if (catalog.adultOnly() && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();

			} else if (needsToPresentForTarget(target, catalog)) {
				if (subcatalog != null) {
					presentCatalogViewForCatalog(catalog, subcatalog);
				} else {
					presentCatalogViewForCatalog(catalog);
				}

			} else {
				// A subcatalog keeps the current root catalog and only switches its subcatalog.
				if (subcatalog != null) {
					setSubcatalog(subcatalog);
				} else {
					setCatalog(catalog);
				}
			}

		} else if (action.equals("subcatalog")) {
			// For "subcatalog", a foreign-app catalog is downloaded first and the same action is
			// fired again from the download handler, instead of being opened elsewhere.
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			String target = params.valueForProperty("target");

			if (catalog.getAppID() != null && catalog != mCatalog) {
				if (!mDownloadingCatalog) {
					getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
						@Override
						public void run(Object obj) {
							didFireAction(action, dispatcher, params);
							mDownloadingCatalog = false;
						}
					});
					// Set after the download call so a repeated action while downloading is
					// ignored; the handler clears it once the re-fired action has run.
					mDownloadingCatalog = true;
				}

			} else if (catalog.adultOnly() && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();

			} else if (needsToPresentForTarget(target, catalog)) {
				presentCatalogViewForCatalog(catalog, subcatalog);

			} else {
				// Replaces the root catalog; a null subcatalog clears the current one.
				setCatalog(catalog, subcatalog);
			}

		} else if (action.equals("catalog-back")) {
			// A pushed catalog view in popup mode is slid away; the root catalog view instead
			// dismisses the popup controller that hosts this subview.
			if (getTopmostCatalogView().isPopupMode()) {
				dismissCatalogView();
			} else {
				dismissPopupViewController();
			}

		} else if (action.equals("category")) {
			// For "category", the category is resolved in the target catalog, creating an ad-hoc
			// unit if needed; foreign-app catalogs are downloaded and the action re-fired.
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			DisplayUnit category = getCategoryForParams(params, catalog);
			String target = params.valueForProperty("target");

			if (catalog.getAppID() != null && catalog != mCatalog) {
				if (!mDownloadingCatalog) {
					getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
						@Override
						public void run(Object obj) {
							didFireAction(action, dispatcher, params);
							mDownloadingCatalog = false;
						}
					});
					mDownloadingCatalog = true;
				}

			} else if (adultOnlyForDisplayUnit(category, catalog) && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();

			} else if (needsToPresentForTarget(target, catalog)) {
				if (subcatalog != null) {
					presentCatalogViewForCategory(category, catalog, subcatalog);
				} else {
					presentCatalogViewForCategory(category, catalog);
				}

			} else {
				// When staying in place with a different catalog, the root catalog is switched
				// first because setCategory works within mCatalog.
				if (catalog != mCatalog) {
					setCatalog(catalog);
				}
				if (subcatalog != null) {
					setCategory(category, subcatalog);
				} else {
					setCategory(category);
				}
			}

		} else if (action.equals("category-back")) {
			// Only dismisses when the last pushed container is a catalog view; pages and the root
			// view are left alone.
			StoreContainerView containerView = (StoreContainerView) BKArrayList.getLastObject(mContainerStack);
			if (containerView instanceof StoreCatalogBaseView) {
				dismissCatalogView();
			}

		} else if (action.equals("page")) {
			// Display units can arrive asynchronously from the cloud, so the rest of the "page"
			// handling runs inside the query's handler, which runs only when a unit is produced.
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object obj) {
					DisplayUnit displayUnit = (DisplayUnit)obj;
					String target = params.valueForProperty("target");

					// Here the download guard is part of the condition, so a repeat while
					// downloading falls through to the adult and present branches instead of doing
					// nothing.
					if (catalog.getAppID() != null && catalog != mCatalog && !mDownloadingCatalog) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object result) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;

					} else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();

					} else if (needsToPresentForTarget(target, catalog)) {
						presentPageViewForDisplayUnit(displayUnit, catalog);

					} else {
						// With target "self" or the same catalog, an existing topmost page is
						// reused: it extends the unit first, then swaps content inside a
						// disappear/appear pair.
						StoreContainerView containerView = getTopmostContainerView();
						if (containerView instanceof StorePageBaseView) {
							// update the current page view
							final StorePageBaseView pageView = (StorePageBaseView)containerView;
							pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object result) {
									pageView.didDisappear();
									pageView.setDisplayUnit(displayUnit, catalog);
									pageView.didAppear();
									// update the information
									trackScreenForStoreView(pageView);
									updatePointsLabelsOnCurrentView();
									setScrollsToTopOnCurrentView();
								}
							});
						} else {
							// if there is no page view, present the page
							presentPageViewForDisplayUnit(displayUnit, catalog);
						}
					}
				}
			});

		} else if (action.equals("page-back")) {
			StoreContainerView containerView = (StoreContainerView) BKArrayList.getLastObject(mContainerStack);
			if (containerView instanceof StorePageBaseView) {
				dismissPageView();
			}

		} else if (action.equals("popup")) {
			// "popup" follows the same download, adult and present-or-reuse steps as "page", but
			// works on the single popup view.
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object obj) {
					DisplayUnit displayUnit = (DisplayUnit)obj;
					String target = params.valueForProperty("target");

					if (catalog.getAppID() != null && catalog != mCatalog && !mDownloadingCatalog) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object result) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;

					} else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();

					} else if (needsToPresentForTarget(target, catalog)) {
						presentPopupViewForDisplayUnit(displayUnit, catalog);

					} else {
						// Reuse applies only when the popup is currently topmost; otherwise a new
						// popup is presented.
						StoreBaseView topmostStoreView = getTopmostStoreView();
						if (topmostStoreView instanceof StorePopupBaseView) {
							// update the current popup view
							final StorePopupBaseView popupView = (StorePopupBaseView)topmostStoreView;
							popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object obj) {
									popupView.didDisappear();
									popupView.setDisplayUnit(displayUnit, catalog);
									popupView.didAppear();
									// update the information
									trackScreenForStoreView(popupView);
									updatePointsLabelsOnCurrentView();
									setScrollsToTopOnCurrentView();
								}
							});
						} else {
							// if there is no popup view, present the popup
							presentPopupViewForDisplayUnit(displayUnit, catalog);
						}
					}
				}
			});

		} else if (action.equals("popup-close")) {
			// No-op when no popup is shown.
			if (mPopupView != null) {
				dismissPopupView();
			}

		} else if (action.equals("detail")) {
			// "detail" resolves the unit like "page", then either starts a detail stack on the
			// topmost container or adds to an existing one.
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object obj) {
					DisplayUnit displayUnit = (DisplayUnit)obj;
					String target = params.valueForProperty("target");

					if (catalog.getAppID() != null && catalog != mCatalog && !mDownloadingCatalog) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object result) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;

					} else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();

					} else {
						// When forced, an empty detail stack gets a newly presented detail
						// container and a non-empty one gets a pushed view, so the stack grows by
						// one.
						boolean forcePushing = needsToPresentForTarget(target, catalog);
						View coverView;
						if (forcePushing) {
							StoreContainerView topmostContainerView = getTopmostContainerView();
							// The cover view comes from the store view that dispatched the action;
							// without a dispatcher it is null.
							StoreBaseView storeBaseView = (dispatcher != null) ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
							coverView = (storeBaseView != null) ? storeBaseView.getDefaultCoverView() : null;
							if (topmostContainerView.getDetailStack().size() == 0) {
								// if the detail stack of the current container view is empty, present the detail view
								presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
							} else {
								// otherwise, push the detail view to the current container view
								pushDetailViewForDisplayUnit(displayUnit, catalog);
							}
						} else {
							StoreContainerView topmostContainerView = getTopmostContainerView();
							StoreBaseView storeBaseView = (dispatcher != null) ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
							coverView = (storeBaseView != null) ? storeBaseView.getDefaultCoverView() : null;
							// When not forced, the topmost detail view is reused by swapping in
							// the new unit, and only an empty stack presents a new detail view.
							if (topmostContainerView.getDetailStack().size() > 0) {
								final StoreDetailBaseView detailView = (StoreDetailBaseView) BKArrayList.getLastObject(topmostContainerView.getDetailStack());
								detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
									@Override
									public void run(Object result) {
										detailView.didDisappear();
										detailView.setDisplayUnit(displayUnit, catalog);
										detailView.didAppear();
									}
								});
							} else {
								presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
							}
						}
					}
				}
			});

		} else if (action.equals("detail-back")) {
			// With two or more detail views only the top one is popped; with exactly one the whole
			// detail container is dismissed; with none nothing happens.
			StoreContainerView topmostContainerView = getTopmostContainerView();
			if (topmostContainerView.getDetailStack().size() > 0) {
				if (topmostContainerView.getDetailStack().size() > 1) {
					popDetailView();
				} else {
					dismissDetailView();
				}
			}

		} else if (action.equals("submit")) {
			// "submit" requires a form that validates; the data then goes to the cloud, to a URL,
			// or into the catalog, checked in that order.
			String formId = params.valueForProperty("form");
			if (formId != null) {
				StoreBaseView storeBaseView = getTopmostStoreView();
				if (storeBaseView.validateFormDataForIdentifier(formId)) {
					StoreCatalog catalog = getCatalogForParams(params);
					HashMap<String,Object> formData = storeBaseView.getFormDataForIdentifier(formId);
					if (formData != null) {
						// submit to the cloud
						String target = params.valueForProperty("target");
						// Cloud and URL submissions finish asynchronously, so the when-done action
						// and script are only scheduled here and run from the success callbacks.
						if (target != null && target.equals("cloud")) {
							submitFormDataToCloudWithParams(formData, params);
							storeBaseView.resignFirstResponder();
							scheduleActionWhenDoneWithParams(params);
							scheduleScriptWhenDoneWithParams(params);
							return;
						}
						// submit to the given URL
						Uri url = params.URLForProperty("url");
						if (url != null) {
							submitFormDataToURLWithParams(formData, url, params);
							storeBaseView.resignFirstResponder();
							scheduleActionWhenDoneWithParams(params);
							scheduleScriptWhenDoneWithParams(params);
							return;
						}
						// submit to the catalog
						submitFormDataForCatalogWithParams(formData, catalog, params);
						storeBaseView.resignFirstResponder();
						scheduleActionWhenDoneWithParams(params);
						performActionWhenDoneWithResult(null);
						scheduleScriptWhenDoneWithParams(params);
						performScriptWhenDoneWithResult(null);
					}
				}
			}

		} else if (action.equals("categorize")) {
			// "categorize" adds and removes category identifiers on the unit or container named by
			// the parameters.
			StoreCatalog catalog = getCatalogForParams(params);

			// categories to add
			ArrayList<String> categoriesToAdd = params.valuesForProperty("categories-to-add");
			if (categoriesToAdd != null) {
				boolean toggle = params.boolValueForProperty("toggle", false);
				// With "toggle", categories the target already reports having are removed instead
				// of added, and the action finishes right there.
				if (toggle && hasCategoriesForCatalogWithParams(categoriesToAdd, catalog, params)) {
					removeCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
					scheduleActionWhenDoneWithParams(params);
					performActionWhenDoneWithResult(null);
					scheduleScriptWhenDoneWithParams(params);
					performScriptWhenDoneWithResult(null);
					return;
				}
				// Before adding categories to a display unit that the catalog lacks, the unit is
				// created from the named form, so the categories have a unit to attach to.
				if (!hasDisplayUnitForCatalogWithParams(catalog, params)) {
					String formId = params.valueForProperty("form");
					if (formId != null) {
						StoreBaseView storeBaseView = getTopmostStoreView();
						HashMap<String,Object> formData = storeBaseView.getFormDataForIdentifier(formId);
						if (formData != null) {
							submitFormDataForCatalogWithParams(formData, catalog, params);
						}
					}
				}
				addCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
			}

			// categories to remove
			ArrayList<String> categoriesToRemove = params.valuesForProperty("categories-to-remove");
			if (categoriesToRemove != null) {
				removeCategoriesForCatalogWithParams(categoriesToRemove, catalog, params);
			}

			// Both lists are applied before the when-done action and script run, so they see the
			// updated categories.
			scheduleActionWhenDoneWithParams(params);
			performActionWhenDoneWithResult(null);
			scheduleScriptWhenDoneWithParams(params);
			performScriptWhenDoneWithResult(null);

		} else if (action.equals("remove")) {
			StoreCatalog catalog = getCatalogForParams(params);
			// Any container key makes this a catalog-level removal of display units; without one,
			// the removal (for example of an item) belongs to the main controller.
			boolean removingCategories = params.hasValueForProperties(
				BKArrayList.getArrayWithObjects(new String[]{"collection", "showcase", "panes", "banner"})
			);
			if (removingCategories) {
				removeDisplayUnitsForCatalogWithParams(catalog, params);
				scheduleActionWhenDoneWithParams(params);
				performActionWhenDoneWithResult(null);
				scheduleScriptWhenDoneWithParams(params);
				performScriptWhenDoneWithResult(null);
			} else {
				// let the main controller process the action
				getMainViewController().performActionWithParams(action, params, catalog);
			}

		} else if (action.equals("review")) {
			// "review" needs a valid form and an item identifier; the review is built from the
			// form's "text" and stored on the books-storage item first.
			String formId = params.valueForProperty("form");
			if (formId != null) {
				StoreBaseView storeBaseView = getTopmostStoreView();
				if (storeBaseView.validateFormDataForIdentifier(formId)) {
					HashMap<String,Object> formData = storeBaseView.getFormDataForIdentifier(formId);
					String identifier = params.valueForProperty("item");
					if (formData != null && identifier != null) {
						MyBooksItem item = getBooksStorage().getItemForIdentifier(identifier);
						PapyrusReview review = getReviewFromFormData(formData);
						item.setReview(review);
						storeBaseView.resignFirstResponder();

						// Items known to the cloud are saved there, and the when-done work waits
						// for the save callbacks; local-only items reload the readings views and
						// finish at once.
						CloudItem cloudItem = getMainCloud().getItemForIdentifier(identifier);
						if (cloudItem != null) {
							String message = BKResources.getLocalizedString(AppResourceIds.string.info_registering, "등록 중...");
							freezeWithMessage(message);
							getMainCloud().saveReviewForItem(review, cloudItem);
							scheduleActionWhenDoneWithParams(params);
							scheduleScriptWhenDoneWithParams(params);
						} else {
							reloadReadingsView();
							scheduleActionWhenDoneWithParams(params);
							performActionWhenDoneWithResult(null);
							scheduleScriptWhenDoneWithParams(params);
							performScriptWhenDoneWithResult(null);
						}
					}
				}
			}

		} else if (action.equals("play")) {
			// Media defaults to "audio"; after starting, the views refresh so play buttons reflect
			// the new state.
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				playAudioWithParams(params);
				updateCatalogView();
			} else if (media.equals("video")) {
				playVideoWithParams(params);
				updateCatalogView();
			}

		} else if (action.equals("record")) {
			// Recording also defaults to audio media and refreshes views afterwards.
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				recordAudioWithParams(params);
				updateCatalogView();
			} else if (media.equals("video")){
				recordVideoWithParams(params);
				updateCatalogView();
			}

		} else if (action.equals("pause")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				pauseAudioWithParams(params);
				updateCatalogView();
			} else if (media.equals("video")) {
				pauseVideoWithParams(params);
				updateCatalogView();
			}

		} else if (action.equals("stop")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				stopAudioWithParams(params);
				updateCatalogView();
			} else if (media.equals("video")) {
				stopVideoWithParams(params);
				updateCatalogView();
			}

		} else if (action.equals("save")) {
			// Only media "image" is handled; the when-done work is scheduled but not run here.
			String media = params.valueForProperty("media", "image");
			if (media.equals("image")) {
				saveImageWithParams(params);
				scheduleActionWhenDoneWithParams(params);
				scheduleScriptWhenDoneWithParams(params);
			}

		} else if (action.equals("copy")) {
			// Only text copying is handled; other media values do nothing.
			String media = params.valueForProperty("media", "text");
			if (media.equals("text")) {
				copyTextWithParams(params);
			}

		} else if (action.equals("share")) {

		} else if (action.equals("bgm")) {
			// Flips background music and persists the choice per catalog.
			togglePlayingBGM();

		} else if (action.equals("toggle")) {
			// An "object" identifier takes precedence over a "group"; only input controls can
			// toggle, other views are ignored.
			PapyrusObjectView objectView;
			{
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView != null) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.toggleState();
						}
					}
					return;
				}
			}
			// toggle all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						if (objectView != null) {
							if (objectView instanceof PapyrusInputControl) {
								PapyrusInputControl control = (PapyrusInputControl)objectView;
								control.toggleState();
							}
						}
					}
					return;
				}
			}

		} else if (action.equals("clear")) {
			PapyrusObjectView objectView;
			{
				// Clears one input control, or every input control in the group; non-input views
				// are skipped.
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView instanceof PapyrusInputControl) {
						PapyrusInputControl control = (PapyrusInputControl)objectView;
						control.clear();
					}
					return;
				}
			}
			// clear all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.clear();
						}
					}
					return;
				}
			}

		} else if (action.equals("property")) {
			PapyrusObjectView objectView;
			{
				// Sets the "properties" dictionary on one object or on each object of the group.
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					HashMap<String,Object> properties = params.paramsForProperty("properties");
					if (objectView != null) {
						objectView.setProperties(properties);
					}
					return;
				}
			}
			// set the properties of all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					HashMap<String,Object> properties = params.paramsForProperty("properties");
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						objectView.setProperties(properties);
					}
					return;
				}
			}

		} else if (action.equals("show")) {
			PapyrusObjectView objectView;
			{
				// With "toggle", a visible object is hidden, and a hidden one is shown; without it
				// the object is always shown.
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView != null) {
						boolean toggle = params.boolValueForProperty("toggle", false);
						if (toggle && !objectView.isHidden()) {
							objectView.setHidden(true);
						} else {
							objectView.setHidden(false);
						}
					}
					return;
				}
			}
			// show all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						boolean toggle = params.boolValueForProperty("toggle", false);
						if (toggle && !objectView.isHidden()) {
							objectView.setHidden(true);
						} else {
							objectView.setHidden(false);
						}
					}
				}
			}

		} else if (action.equals("hide")) {
			PapyrusObjectView objectView;
			{
				// Hides one object or every object in the group.
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView != null) {
						objectView.setHidden(true);
					}
					return;
				}
			}
			// hide all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						objectView.setHidden(true);
					}
				}
			}

		} else if (action.equals("reset")) {
			PapyrusObjectView objectView;
			{
				// Restores one object's or each grouped object's state parameters.
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView != null) {
						objectView.resetStateParams();
					}
					return;
				}
			}
			// reset all in the group
			{
				String groupId = params.valueForProperty("group");
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						objectView.resetStateParams();
					}
					return;
				}
			}

		} else if (action.equals("answer")) {
			{
				// For a single object, showing its answer and reading whether it is wrong picks
				// the message key; a non-input object counts as correct.
				boolean correct;
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					PapyrusObjectView objectView = getObjectViewForIdentifier(objectId);
					if (objectView instanceof PapyrusInputControl) {
						PapyrusInputControl control = (PapyrusInputControl)objectView;
						control.setAnswerVisible(true);
						correct = !control.isWrongAnswer();
					} else {
						correct = true;
					}
					String key = correct ? "message-when-right" : "message-when-wrong";
					String message = params.valueForProperty(key);
					if (message != null) {
						alertMessage(message);
					}
					return;
				}
			}
			// check the answers of all in the group
			{
				// Every input control in the group must be right; with three controls and one
				// wrong, "message-when-wrong" is shown, and a group with no controls counts as
				// right.
				boolean correct = true;
				String groupId = params.valueForProperty("group");
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.setAnswerVisible(true);
							correct = correct && !control.isWrongAnswer();
						}
					}
					String key = correct ? "message-when-right" : "message-when-wrong";
					final String message = params.valueForProperty(key);
					if (message != null) {
						alertMessage(message);
					}
				}
			}

		} else if (action.equals("script")) {
			// The form is validated and captured when the action fires; the script itself runs
			// later on the operation queue against the topmost store view of that moment.
			final String script = params.valueForProperty("script");
			if (script != null) {
				final StoreBaseView storeBaseView = getTopmostStoreView();
				String formId = params.valueForProperty("form");
				if (formId == null || storeBaseView.validateFormDataForIdentifier(formId)) {
					final HashMap<String,Object> formData = (formId != null) ? storeBaseView.getFormDataForIdentifier(formId) : null;
					addOperation(new Runnable() {
						@Override
						public void run() {
							storeBaseView.performScript(script, formData);
						}
					});
				}
			}

		} else if (action.equals("snooze")) {
			// Only "autorun" snoozing is supported, applied to the current root catalog.
			String target = params.valueForProperty("target");
			if (target != null && target.equals("autorun")) {
				getMainStore().snoozeAutorunForCatalog(mCatalog);
			}

		} else if (action.equals("prompt")) {
			// The prompt is shown under tag 9999 and stored afterwards, so didClickButtonAtIndex
			// can look up the pressed button; a cancel button gets a localized label.
			PapyrusActionPrompt prompt = new PapyrusActionPrompt(params, mActionDispatcher);
			ArrayList<String> buttonLabels = prompt.getButtonLabels();
			String cancelButtonLabel = null;
			if (prompt.hasCancelButton()) {
				cancelButtonLabel = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
			}
			promptMessageWithNumber(9999, prompt.getTitle(), prompt.getMessage(), cancelButtonLabel, buttonLabels);
			mActionPrompt = prompt;

		} else if (action.equals("alert")) {
			String message = params.valueForProperty("message");
			if (message != null) {
				// An "error" value other than 0 is shown with its code; 0 or absent gives a plain
				// alert.
				int errorCode = params.intValueForProperty("error", 0);
				if (errorCode != 0) {
					alertMessageWithError(message, errorCode);
				} else {
					alertMessage(message);
				}
			}
		} else if (action.equals("toast")) {
			String message = params.valueForProperty("message");
			if (message != null) {
				showMessage(message);
			}
		} else if (action.equals("freeze")) {
			// Freeze with the given message, which may be null; "unfreeze" lifts it.
			String message = params.valueForProperty("message");
			freezeWithMessage(message);
		} else if (action.equals("unfreeze")) {
			unfreeze();
		} else if (action.equals("analytics")) {
			sendToAnalyticsWithParams(params);
		} else {
			// Any action not handled above goes to the main controller with the current root
			// catalog.
			getMainViewController().performActionWithParams(action, params, mCatalog);
		}
	}

    
    // MARK: -
    // MARK: didReceiveMemoryWarning
    @Override public void didReceiveMemoryWarning() {
        // Caches are dropped across the whole hierarchy: each pushed container's detail views and
        // the container, then the root's detail views, the popup and the root itself.
        super.didReceiveMemoryWarning();
        
        for ( StoreContainerView containerView : mContainerStack ) {
            for ( StoreBaseView view : containerView.getDetailStack() ) {
                view.discardCaches();
            }
            containerView.discardCaches();
        }
        for ( StoreBaseView view : mCatalogView.getDetailStack() ) {
            view.discardCaches();
        }
        if ( mPopupView != null ) {
            mPopupView.discardCaches();
        }
        mCatalogView.discardCaches();
    }

    
    // MARK: -
    // MARK: View Management
    @Override public void disappearSubviews() {
    	// Notifies every view in the same order as the other tree walks: pushed containers'
    	// details then containers, root details, popup, root.
    	for ( StoreContainerView containerView : mContainerStack ) {
            for ( StoreBaseView view : containerView.getDetailStack() ) {
                view.didDisappear();
            }
            containerView.didDisappear();
        }
        for ( StoreBaseView view : mCatalogView.getDetailStack() ) {
            view.didDisappear();
        }
        if ( mPopupView != null ) {
            mPopupView.didDisappear();
        }
        mCatalogView.didDisappear();
    }

    
    /**
     * Expects the last pushed container to be a catalog view; it slides right over 300 ms and is
     * removed and released only when the animation completes.
     */
    public void dismissCatalogView() {
        // Animate.
    	final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BKArrayList.getLastObject(mContainerStack);
        final float originX = BKView.getBounds(this.getRootView()).width;
        final float width = BKView.getBounds(this.getRootView()).width;
        final float height = BKView.getBounds(this.getRootView()).height;
        BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
                catalogView.setFrame(new Rect(originX, 0, width, height));
			}
        	}, new BKAnimator.AnimationHandler() {
        		@Override
        		public void onComplete() {
        			catalogView.didDisappear();
        			catalogView.removeFromSuperview();
        			catalogView.release();
        		}
        	}
        );
        
        // Attenuate a bit.
        BKArrayList.removeLastObject(mContainerStack);
        
        // Update the view.
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

    
    /**
     * Dismisses the topmost container's whole detail stack; a copy of the stack is taken so the
     * completion handler still knows the views after the stack is cleared below.
     */
    public void dismissDetailView() {
        // Animate.
        final StoreContainerView containerView = this.getTopmostContainerView();
        final ArrayList<StoreDetailBaseView> detailStack = new ArrayList<StoreDetailBaseView>(containerView.getDetailStack());
        // Tablet: the detail container fades out while the dim view turns transparent, then both
        // leave the hierarchy.
        if ( this.mFlipsDetailView ) {
            BKAnimator.animateWithDuration(300, new Runnable() {
    			@Override
    			public void run() {
                    containerView.getDetailContainer().setAlpha( 0.0f );
                    containerView.getDimView().setBackgroundColor( Color.TRANSPARENT );
    			}
            	}, new BKAnimator.AnimationHandler() {
            		@Override
            		public void onComplete() {
            			containerView.getDetailContainer().releaseChildren();
            			containerView.getDetailContainer().removeAllViews();
            			containerView.getDetailContainer().removeFromSuperview();
            			containerView.getDimView().removeFromSuperview();
            		}
            	}
            );
        }
        else {
            // Phone: the container slides one width to the right, raised by the status bar height
            // when the bar is visible, and each detail view is told it disappeared once the slide
            // ends.
            final boolean statusBarVisible = !this.isStatusBarHidden();
            final float statusBarHeight = BaseKit.getStatusBarHeight();
            BKAnimator.animateWithDuration(300, new Runnable() {
    			@Override
    			public void run() {
    				float originX = containerView.getDetailContainer().getBounds().width;
			    	float originY = (statusBarVisible) ? -statusBarHeight : 0.0f;
			    	float width = containerView.getDetailContainer().getBounds().width;
			    	float height = containerView.getDetailContainer().getBounds().height;
    				containerView.getDetailContainer().setFrame(new Rect(originX, originY, width, height));
    			}
            	}, new BKAnimator.AnimationHandler() {
            		@Override
            		public void onComplete() {
            			for ( StoreDetailBaseView detailView : detailStack ) {
                            detailView.didDisappear();
                        }
            			containerView.getDetailContainer().releaseChildren();
            			containerView.getDetailContainer().removeAllViews();
            			containerView.getDetailContainer().removeFromSuperview();
                    }
            	}
            );
        }
        
        // Attenuate a bit.
        containerView.getDetailStack().clear();
        
        // Update the view.
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

    
    /**
     * Expects the last pushed container to be a page view; it slides right, raised by the status
     * bar and taller by the same amount when the bar is visible, and is released after the slide.
     */
    public void dismissPageView() {
        // Animate.
        final StorePageBaseView pageView = (StorePageBaseView)BKArrayList.getLastObject(mContainerStack);
    	final boolean statusBarVisible = !isStatusBarHidden();
    	final float statusBarHeight = BaseKit.getStatusBarHeight();
        BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float originX = BKView.getBounds(getRootView()).width;
            	float originY = (statusBarVisible) ? -statusBarHeight : 0.0f;
            	float width = BKView.getBounds(getRootView()).width;
				float height = BKView.getBounds(getRootView()).height + ((statusBarVisible) ? statusBarHeight : 0.0f);
				pageView.setFrame(new Rect(originX, originY, width, height));
			}
        	}, new BKAnimator.AnimationHandler() {
        		@Override
        		public void onComplete() {
        			pageView.didDisappear();
        			pageView.removeFromSuperview();
        			pageView.release();
        		}
        	}
        );
        
        // Attenuate a bit.
        BKArrayList.removeLastObject(mContainerStack);
        
        // Update the view.
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

    
    /**
     * Fades the popup out over 300 ms and releases it afterwards; the field is cleared right away
     * so the view beneath becomes topmost.
     */
    public void dismissPopupView() {
        // Animate.
    	final StorePopupBaseView popupView = mPopupView;
        BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				popupView.setAlpha(0.0f);
			}
        	}, new BKAnimator.AnimationHandler() {
        		@Override
        		public void onComplete() {
        			popupView.didDisappear();
        			popupView.removeFromSuperview();
        			popupView.release();
        		}
        	}
        );
        
        // Snoozing
        if ( mPresentingGuidePopup ) {
        	DisplayUnit windowUnit = popupView.getDisplayUnit();
            windowUnit.appendDataDict(new HashMap<String, Object>() {{
                put("snooze", "yes");
            }});
            popupView.getCatalog().setDisplayUnitInShowcaseOfName(windowUnit, windowUnit.getOwner());
        }
        
        // Update the view.
        mPresentingGuidePopup = false;
        mPopupView = null;
        mActionOwner = null;
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

    
    /**
     * Tears down without animation: every pushed container with its detail views and dim view,
     * then the root's detail views; the containers themselves are removed but not released here.
     */
    @Override
	public void dismissPresentedViews() {
        // Remove all detail views.
        for ( StoreContainerView containerView : mContainerStack ) {
            for ( StoreDetailBaseView detailView : containerView.getDetailStack() ) {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }
            if ( containerView.getDimView() != null ) {
                containerView.getDimView().removeFromSuperview();
            }
            containerView.removeFromSuperview();
        }
        for ( StoreDetailBaseView detailView : mCatalogView.getDetailStack() ) {
            detailView.didDisappear();
            detailView.removeFromSuperview();
            detailView.release();
        }
        
        // Dismiss the popup view.
        if ( mPopupView != null && BKHashMap.getBoolForKey(mPopupView.getDisplayUnit().getDataDict(), "snooze") == false ) {
            this.dismissPopupView();
        }
        
        // It's time to clear the memories.
        mContainerStack.clear();
        if ( mCatalogView.getDimView() != null ) {
            mCatalogView.getDimView().removeFromSuperview();
        }
        mCatalogView.getDetailContainer().removeFromSuperview();
        mCatalogView.getDetailStack().clear();
        
        // Normalize frame of the content view.
        if ( BKView.getFrame(this.getView()).x < 0 ) {
        	float originY = BKView.getFrame(this.getView()).y;
        	float width = BKView.getBounds(this.getView()).width;
        	float height = BKView.getBounds(this.getView()).height;
            BKView.setFrame(this.getView(), new Rect(0.0f, originY, width, height));
        }
        
        // Update the view.
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

    
    // MARK: -
    // MARK: View Classes
    public Class getClassForCatalogView() {
        // Subclasses override these class getters to have their own XML-backed view classes loaded
        // for catalogs, details, pages and popups.
        return StoreCatalogBaseView.class;
    }

    
    public Class getClassForDetailView() {
        return StoreDetailBaseView.class;
    }

    
    public Class getClassForPageView() {
        return StorePageBaseView.class;
    }

    
    public Class getClassForPopupView() {
        return StorePopupBaseView.class;
    }

    
    // MARK: -
    // MARK: Parameter Utilities
    protected StoreCatalog getCatalogForParams(PapyrusActionParams params) {
        // An identifier without an app part is qualified with the current catalog's app when that
        // catalog belongs to an app; for app "A" and "catalog" "Sub" the lookup uses
        // getIdentifierForAppID("A", "Sub").
        String catalogId = params.valueForProperty("catalog");
        if ( catalogId != null ) {
            String catalogAppID = PapyrusCatalog.getAppIDForIdentifier(catalogId);
            String catalogName = PapyrusCatalog.getNameForIdentifier(catalogId);
            if ( mCatalog.getAppID() != null && catalogAppID == null ) {
                catalogId = PapyrusCatalog.getIdentifierForAppID(mCatalog.getAppID(), catalogName);
            }
            return this.getMainStore().getCatalogForIdentifier(catalogId);
        }
        
        // Without "catalog", the topmost store view's catalog is used, which may be a pushed or
        // popup catalog rather than mCatalog.
        return this.getCurrentCatalog();
    }

    
    protected DisplayUnit getCategoryForIdentifier(String identifier) {
    	DisplayUnit category = null;
        // Within a subcatalog the category is looked up there, otherwise at the catalog's top
        // level.
        if ( mSubcatalog != null ) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, mSubcatalog);
        }
        else {
            category = mCatalog.getCategoryForIdentifier(identifier);
        }
        return category;
    }

    
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params, StoreCatalog catalog) {
    	DisplayUnit category = null;
        String categoryId = params.valueForProperty("category");
        if ( categoryId != null ) {
            // Lookup falls back from the catalog, to the named subcatalog, to an ad-hoc category
            // with its own SBML owned by the subcatalog or catalog identifier; without "category"
            // the result is null.
            category = catalog.getCategoryForIdentifier(categoryId);
            if ( category == null ) {
                String catalogId = params.valueForProperty("subcatalog");
                if ( catalogId != null ) {
                    category = catalog.getCategoryForIdentifierInSubcatalog(categoryId, catalogId);
                }
                if ( category == null ) {
                    HashMap<String, Object> dataDict = this.getDataDictForIdentifier(categoryId, params);
                    category = new DisplayUnit(categoryId, "category", (catalogId != null) ? catalogId : catalog.getIdentifier(), dataDict);
                }
            }
        }
        return category;
    }

    
    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog) {
    	DisplayUnit displayUnit = null;
        String unitId = params.valueForProperty("display-unit");
        if ( unitId != null ) {
            // Lookup falls back from the catalog, to a unit carried in the parameters, to a new
            // unit; the environment is attached in every case where "display-unit" is present.
            displayUnit = catalog.getDisplayUnitForIdentifier(unitId);
            if ( displayUnit == null ) {
                displayUnit = params.getDisplayUnit();
            }
            if ( displayUnit == null ) {
                HashMap<String, Object> dataDict = this.getDataDictForIdentifier(unitId, params);
                String owner = params.valueForProperty("subcatalog");
                if ( owner == null ) {
                    owner = catalog.getIdentifier();
                }
                String purpose = "anonymous";
                // The first container key found, in order collection, panes, showcase, banner,
                // gives both the purpose and the owner; for display-unit "x" with showcase "main"
                // the unit is ("x", "showcase", "main"), and with none it is "anonymous" owned by
                // the subcatalog or catalog.
                for ( String matchedPurpose : BKArrayList.getArrayWithObjects("collection", "panes", "showcase", "banner") ) {
                    if ( params.valueForProperty(matchedPurpose) != null ) {
                        purpose = matchedPurpose;
                        owner = params.valueForProperty(matchedPurpose);
                        break;
                    }
                }
                displayUnit = new DisplayUnit(unitId, purpose, owner, dataDict);
            }
            displayUnit.setEnvironment(this.getEnvironmentForDisplayUnit(displayUnit, params));
        }
        return displayUnit;
    }

    
    protected DisplayUnit getDisplayUnitForAction(String actionId, PapyrusActionParams actionParams) {
    	HashMap<String, Object> dataDict = new HashMap<String, Object>();
        // Every parameter is copied as a string value into the new unit's data.
        for ( String property : actionParams.getProperties() ) {
            dataDict.put(property, actionParams.valueForProperty(property));
        }
        return new DisplayUnit(actionId, "action", actionId, dataDict);
    }

    
    protected HashMap<String, Object> getDataDictForIdentifier(String identifier, PapyrusActionParams params) {
    	HashMap<String, Object> dataDict = new HashMap<String, Object>();
        // Units built from an identifier alone are marked as having their own SBML; "data-url" is
        // copied only when "data-downloadable" is true.
        dataDict.put("id", identifier);
        dataDict.put("has-own-sbml", "yes");
        boolean downloadable = params.boolValueForProperty("data-downloadable", false);
        if ( downloadable == true ) {
            String dataUrl = params.valueForProperty("data-url");
            if ( dataUrl != null ) {
                dataDict.put("data-url", dataUrl);
            }
            dataDict.put("data-downloadable", "yes");
        }
        return dataDict;
    }

    
    protected HashMap<String, Object> getEnvironmentForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams params) {
    	HashMap<String, Object> environment = new HashMap<String, Object>();
        // Explicit parameters win over the unit's stored data for catalog, subcatalog, category
        // and alternate-name; keys found in neither are left out.
        for ( String key : BKArrayList.getArrayWithObjects("catalog", "subcatalog", "category", "alternate-name") ) {
            String value = params.valueForProperty(key);
            if ( value == null ) {
                value = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
            }
            if ( value != null ) {
                environment.put(key, value);
            }
        }
        return environment;
    }

    
    protected HashMap<String, Object> getAuxiliaryDictForIdentifierWithReview(String itemId, PapyrusReview review) {
    	HashMap<String, Object> auxiliaryDict = new HashMap<String, Object>();
        // The item identifier fills both "review.id" and "review.item"; text and update time are
        // added only when a review exists, the time formatted as "yyyy-MM-dd HH:mm:ss".
        auxiliaryDict.put("review.id", itemId);
        auxiliaryDict.put("review.item", itemId);
        if ( review != null ) {
            auxiliaryDict.put("review.text", review.getText());
            auxiliaryDict.put("review.updated-at", this.getStringFromDate(review.getUpdatedDate()));
        }
        return auxiliaryDict;
    }

    
    protected HashMap<String, Object> getDataDictForFormData(HashMap<String, Object> formData, PapyrusActionParams params) {
    	HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String auxiliary = params.valueForProperty("auxiliary");
        // The auxiliary name is stored before the form values, so a form field named "auxiliary"
        // replaces it.
        if ( auxiliary != null ) {
            dataDict.put("auxiliary", auxiliary);
        }
        dataDict.putAll(formData);
        return dataDict;
    }

    
    protected HashMap<String, Object> getAuxiliaryDictWithParams(PapyrusActionParams params) {
    	HashMap<String, Object> auxiliaryDict = new HashMap<String, Object>();
        // Each flag is stored only when true, as "yes"; "navibar-title" falls back to "title" when
        // absent.
        if ( params.boolValueForProperty("has-own-navibar", false) == true ) {
            auxiliaryDict.put("has-own-navibar", "yes");
        }
        if ( params.boolValueForProperty("hides-navibar", false) == true ) {
            auxiliaryDict.put("hides-navibar", "yes");
        }
        boolean hasOwnTitle = params.boolValueForProperty("has-own-title", false);
        if ( hasOwnTitle == true ) {
            auxiliaryDict.put("has-own-title", "yes");
        }
        String navibarTitle = params.valueForProperty("navibar-title", null);
        if ( navibarTitle == null ) {
            navibarTitle = params.valueForProperty("title", null);
        }
        if ( navibarTitle != null ) {
            auxiliaryDict.put("navibar-title", navibarTitle);
        }
        String module = params.valueForProperty("module");
        if ( module != null ) {
            auxiliaryDict.put("module", module);
        }
        return auxiliaryDict;
    }

    
    // MARK: -
    // MARK: File Utilities
    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // Root path defaults to "catalog"; a non-empty "dir-path" is appended, so root "library"
        // with dir-path "notes" gives the library directory plus "/notes".
        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = this.getPathForRootPath(rootPath, catalog);
        String subPath = params.valueForProperty("dir-path");
        if ( subPath != null && subPath.length() > 0 ) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, subPath);
        }
        return basePath;
    }

    
    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // An explicit "path" wins; otherwise "filename" is joined to the base path, and with
        // neither the result is null.
        String filePath = params.valueForProperty("path");
        if ( filePath == null ) {
            String fileName = params.valueForProperty("filename");
            if ( fileName != null ) {
                String basePath = this.getBasePathForCatalogWithParams(catalog, params);
                filePath = BKString.getStringByAppendingPathComponent(basePath, fileName);
            }
        }
        return filePath;
    }

    
    // MARK: -
    // MARK: Receptionist
    protected StoreCatalog getCurrentCatalog() {
        // Uses the topmost store view, so a popup's catalog wins over the root catalog.
        return this.getTopmostStoreView().getCatalog();
    }

    
    protected StoreBaseView getHostViewForActionDispatcher(PapyrusActionDispatcher actionDispatcher) {
    	StoreBaseView hostView;
        // The dispatcher's enclosing store view is preferred; without it, the topmost content view
        // below any popup is used.
        if ( actionDispatcher != null ) {
            hostView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
        }
        else {
            hostView = null;
        }
        if ( hostView == null ) {
            hostView = this.getTopmostContentView();
        }
        return hostView;
    }

    
    // MARK: -
    // MARK: StoreViewControllerExport
    protected StoreCatalog getDefaultCatalog() {
    	// Catalog with the fixed identifier "Default", used until setSubView picks another.
    	return this.getMainStore().getCatalogForIdentifier("Default");
    }

    
    protected String getDefaultSubcatalog() {
        return null;
    }

    
    public StoreCatalogBaseView getCatalogView() {
        return mCatalogView;
    }

    
    // MARK: -
    // MARK: StoreBaseViewDelegate
    protected Rect getDetailViewFrame() {
    	boolean statusBarVisible = !this.isStatusBarHidden();
    	float statusBarHeight = BaseKit.getStatusBarHeight();
    	// Centres the fixed detail size in the root view, shifted by half the status bar when
    	// visible; with root 1024x768, size 540x620 and a visible 20-pixel bar this gives x 242, y
    	// 84 and height 600.
    	float originX = (BKView.getBounds(this.getRootView()).width - mDetailViewSize.width) / 2;
        float originY = (BKView.getBounds(this.getRootView()).height - mDetailViewSize.height + ((statusBarVisible) ? statusBarHeight : 0.0f)) / 2;
        float width = mDetailViewSize.width;
        float height = mDetailViewSize.height - (!statusBarVisible? 0.0f : statusBarHeight);
        return new Rect(originX, originY, width, height);
    }

    
    @Override public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView view) {
    	StoreCatalogBaseView catalogView;
        // A view not yet attached to a parent is resolved through its owner object instead of its
        // own ancestors.
        if ( view.getParent() == null && view.getOwner() != null ) {
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(view.getOwner());
        }
        else {
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(view);
        }
        return catalogView;
    }

    
    @Override public String getContainingSubViewForStoreView(StoreBaseView view) {
    	String subView = null;
        // Detached views and views under this controller's root report this subview; others get
        // null.
        if ( view.getParent() == null || BKView.isDescendantOfView(view, this.getRootView()) == true ) {
        	subView = this.getSubView();
        }
        return subView;
    }

    
    @Override public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView view) {
    	HashMap<String, String> environment = new HashMap<String, String>();
        // Only "SUBVIEW" is provided, and only when a subview name is set.
        if ( this.getSubView() != null ) {
            environment.put("SUBVIEW", this.getSubView());
        }
        return environment;
    }

    
    @Override public String getAppIDForStoreView(StoreBaseView view) {
        return this.getAppID();
    }

    
    @Override public AppSettings getAppSettingsForStoreView(StoreBaseView view) {
        return this.getAppSettings();
    }

    
    @Override public ArticleStore getArticleStoreForStoreView(StoreBaseView view) {
        return this.getArticleStore();
    }

    
    @Override public BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView view) {
        return this.getBookcaseStorage();
    }

    
    @Override public MyBooksStorage getBooksStorageForStoreView(StoreBaseView view) {
        return this.getBooksStorage();
    }

    
    @Override public StoreFileStorage getFileStorageForStoreView(StoreBaseView view) {
        return this.getFileStorage();
    }

    
    @Override public ViewGroup getFullscreenViewForStoreView(StoreBaseView view) {
        return this.getMainViewController().getFullscreenView();
    }

    /**
     * The identifiers of the memberships required by this view controller. None by default.
     */
    public ArrayList<String> getReqiredMemberships() {
        // Returning null means no membership is needed to show this subview.
        return null;
    }

    /**
     * Get the {@link MainAnalytics} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public MainAnalytics getMainAnalyticsForStoreView(StoreBaseView v) {
        return getMainAnalytics();
    }

    /**
     * Get the {@link MainCloud} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public MainCloud getMainCloudForStoreView(StoreBaseView v) {
        return getMainCloud();
    }

    /**
     * Get the {@link MainStore} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public MainStore getMainStoreForStoreView(StoreBaseView v) {
        return getMainStore();
    }

    /**
     * Get the {@link MainTracker} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public MainTracker getMainTrackerForStoreView(StoreBaseView v) {
        return getMainTracker();
    }

    /**
     * Get the {@link BKMediaTime} built from the "begin-time" and "end-time" parameters.
     */
    protected BKMediaTime getMediaTimeForParams(PapyrusActionParams params) {
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(params.timeIntervalForProperty("begin-time"));
        time.setEndTime(params.timeIntervalForProperty("end-time"));
        return time;
    }

    /**
     * Get the {@link PapyrusObjectView} instance by finding the specified identifier in the topmost storeview.
     */
    protected PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        return getTopmostStoreView().getObjectViewForIdentifier(identifier);
    }

    /**
     * Get the {@link PapyrusObjectView} instance specified by the parameters.
     */
    protected PapyrusObjectView getObjectViewForParams(PapyrusActionParams params) {
        String objectIdentifier = params.valueForProperty("object");

        if (objectIdentifier != null) {
            //
            // Find object in the specified subview
            //
            String subviewName = params.valueForProperty("subview");

            // A missing subview or "__CURRENT__" searches this controller; any other name asks the
            // main controller for that subview's controller, which is cast to this class.
            if (subviewName == null || subviewName.equals("__CURRENT__")) {
                return getObjectViewForIdentifier(objectIdentifier);
            } else {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subviewName);

                if (controller != null) {
                    return controller.getObjectViewForIdentifier(objectIdentifier);
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Get {@link PapyrusObjectView} instances for the specified group name from the topmost storeview.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        return getTopmostStoreView().getObjectViewsForGroup(groupName);
    }

    /**
     * Get {@link PapyrusObjectView} instances specified by the parameters.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForParams(PapyrusActionParams params) {
        String groupName = params.valueForProperty("group");

        if (groupName != null) {
            //
            // Find object in the specified subview
            //
            String subviewName = params.valueForProperty("subview");

            // Group lookups use the same subview rule as object lookups; an unknown subview yields
            // null.
            if (subviewName == null || subviewName.equals("__CURRENT__")) {
                return getObjectViewsForGroup(groupName);
            } else {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subviewName);

                if (controller != null) {
                    return controller.getObjectViewsForGroup(groupName);
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Get the {@link PapyrusObjectView} instance specified by the "owner" parameter.
     */
    protected PapyrusObjectView getOwnerViewForParams(PapyrusActionParams params) {
        String objectIdentifier = params.valueForProperty("owner");

        if (objectIdentifier != null) {
            //
            // Find object in the specified subview
            //
            String subviewName = params.valueForProperty("subview");

            // Resolves the "owner" identifier with the same subview rule as objects.
            if (subviewName == null || subviewName.equals("__CURRENT__")) {
                return getObjectViewForIdentifier(objectIdentifier);
            } else {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subviewName);

                if (controller != null) {
                    return controller.getObjectViewForIdentifier(objectIdentifier);
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Get the directory for the rootpath.
     */
    protected String getPathForRootPath(String rootPath, StoreCatalog collection) {
        StoreCatalog catalog;

        if (rootPath.startsWith("catalog")) {
            // Root paths starting with "catalog" may name a catalog after a dot and a location
            // after "@"; "catalog.Books@resource" selects catalog "Books" and its resource
            // location.
            Matcher matcher = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");

            //
            // Get the catalog from the identifier. Use the collection if there is no catalog. 
            //
            if (matcher != null && matcher.group(2) != null) {
                // Group 2 is the catalog name between the dot and "@"; when it is absent the
                // catalog passed in is used.
                String catalogIdentifier = matcher.group(2);

                if (catalogIdentifier.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                } else {
                    catalog = collection;
                }
            } else {
                catalog = collection;
            }

            // Location "resource" gives the asset path for embedded catalogs and the resource path
            // otherwise; any other case gives the catalog's data path.
            if (matcher != null && matcher.group(4) != null && matcher.group(4).equals("resource")) {
                if (catalog.isEmbeded()) {
                    return catalog.getAssetPath();
                } else {
                    return catalog.getResourcePath();
                }
            } else {
                return catalog.getDataPath();
            }
        } else {
            // Non-catalog roots map "library" and "cache" to their directories; every other value
            // means the documents directory.
            if (rootPath.equals("library")) {
                return BaseKit.getPathForLibraryDirectory();
            } else if (rootPath.equals("cache")) {
                return BaseKit.getPathForCacheDirectory();
            } else {
                return BaseKit.getPathForDocumentDirectory();
            }
        }
    }

    /**
     * Get the {@link PackageStorage} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public PackageStorage getPackageStorageForStoreView(StoreBaseView v) {
        return getPackageStorage();
    }

    /**
     * Get the {@link PlaylistStorage} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView v) {
        return getPlaylistStorage();
    }

    /**
     * Get the {@link ReadingHistory} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public ReadingHistory getReadingHistoryForStoreView(StoreBaseView v) {
        return getReadingHistory();
    }

    /**
     * Get the {@link ReadingNoteList} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public ReadingNoteList getReadingNotesForStoreView(StoreBaseView v) {
        return getReadingNotes();
    }

    /**
     * Get the {@link ReadingSeries} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public ReadingSeries getReadingSeriesForStoreView(StoreBaseView v) {
        return getReadingSeries();
    }

    /**
     * Get the {@link RecentBookList} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public RecentBookList getRecentBooksForStoreView(StoreBaseView v) {
        return getRecentBooks();
    }

    /**
     * Build a local {@link PapyrusReview} from the "text" entry of the form data.
     */
    protected PapyrusReview getReviewFromFormData(HashMap<String, Object> formData) {
        PapyrusReview review = new PapyrusReview();
        // The review is marked as local and stamped with the current time.
        review.setText(BKHashMap.getStringForKey(formData, "text"));
        review.setUpdatedDate(new Date());
        review.setSource("local");
        return review;
    }

    /**
     * Get the root {@link BKViewController} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public BKViewController getRootViewControllerForStoreView(StoreBaseView v) {
        return getMainViewController();
    }

    /**
     * Get the {@link BKScriptRuntime} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView v) {
        return getScriptRuntime();
    }

    /**
     * Get the {@link StoreBaseView} instance by finding the specified identifier in the topmost storeview.
     */
    protected StoreBaseView getStoreViewForIdentifier(String identifier) {
        return getTopmostStoreView().getStoreViewForIdentifier(identifier);
    }

    /**
     * Get the string representation for the specified date in the "yyyy-MM-dd HH:mm:ss" format.
     */
    protected String getStringFromDate(Date date) {
        DateFormatter formatter = new DateFormatter();
        // Pattern with 24-hour hours; the same format is used for review update times.
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    /**
     * Get the subcatalog from the parameters.
     */
    protected String getSubcatalogForParams(PapyrusActionParams params, StoreCatalog catalog) {
        // The catalog argument is not consulted; only the "subcatalog" parameter matters.
        String subcatalogId = params.valueForProperty("subcatalog");

        if (subcatalogId != null) {
            return subcatalogId;
        }
        else {
            return null;
        }
    }

    /**
     * Get the dictionary of template variables for the specified {@link StoreBaseView}.
     */
    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView v) {
        HashMap<String, String> variables = new HashMap<>();

        //
        // Check the main subview name
        //
        if (getSubView() != null) {
            // Subview variables are merged after "SUBVIEW", so a stored "SUBVIEW" key would
            // replace it.
            variables.put("SUBVIEW", getSubView());
        }

        //
        // Get the variables from the user data
        //
        if (mVariablesForSubView != null) {
            variables.putAll(mVariablesForSubView);
        }

        return variables;
    }

    /**
     * Get the dictionary of template variables for the specified subview name.
     */
    protected HashMap<String, String> getTemplateVariablesForSubView(String subviewName) {
        HashMap<String, String> variables = new HashMap<>();

        // Uses the subview's display unit in the catalog named "MainApp".
        DisplayUnit displayUnit = getMainStore().getCatalogForIdentifier("MainApp").getDisplayUnitForSubView(subviewName);

        if (displayUnit != null) {
            if (displayUnit.getDataDict() != null) {
                for (String prop : displayUnit.getDataDict().keySet()) {
                    Object val = displayUnit.getDataDict().get(prop);

                    // Only string values are kept, prefixed with "subview."; data {"title":
                    // "Books", "count": 3} yields {"subview.title": "Books"}.
                    if (val instanceof String) {
                        variables.put(String.format("subview.%s", prop), (String)val);
                    }
                }
            }
        }

        return variables;
    }

    /**
     * Get the topmost container view if it is a {@link StoreCatalogBaseView}, otherwise the mCatalogView.
     */
    public StoreCatalogBaseView getTopmostCatalogView() {
        // A page on top of the stack does not count, so the root catalog view is returned then.
        StoreContainerView containerView = getTopmostContainerView();

        if (containerView instanceof StoreCatalogBaseView) {
            return (StoreCatalogBaseView)containerView;
        }
        else {
            return mCatalogView;
        }
    }

    /**
     * Get the topmost {@link StoreContainerView} instance in the container stack. If the container stack is empty, return the mCatalogView.
     */
    public StoreContainerView getTopmostContainerView() {
        if (mContainerStack.size() > 0) {
            return (StoreContainerView)BKArrayList.getLastObject(mContainerStack);
        }
        else {
            return mCatalogView;
        }
    }

    /**
     * Get the topmost {@link StoreBaseView} instance in the detail stack of the topmost container view or the topmost container view itself. 
     */
    public StoreBaseView getTopmostContentView() {
        StoreContainerView containerView = getTopmostContainerView();

        // The last detail view of the topmost container wins over the container itself.
        if (containerView.getDetailStack().size() > 0) {
            return (StoreBaseView)BKArrayList.getLastObject(containerView.getDetailStack());
        } else {
            return containerView;
        }
    }

    /**
     * Get the topmost {@link StoreBaseView} instance in the detail stack of the topmost container view or the topmost container view itself. 
     */
    @Override
    public StoreBaseView getTopmostContentViewForStoreView(StoreBaseView v) {
        // Widget and navibar views, or views whose owner's catalog view is exactly one of those
        // classes, act as their own topmost view so their actions stay local; other views get the
        // stack's topmost content view.
        for (Object valueClass : BKArrayList.getArrayWithObjects(StoreWidgetView.class,
            SubViewNavibarView.class)) {
            Class valueClass2 = (Class)valueClass;
            //
            // Check for the catalogview that owns the view.
            //
            if (v.getOwner() != null) {
                StoreCatalogBaseView catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(v.getOwner());

                if (catalogView != null && catalogView.getClass().equals(valueClass2)) {
                    return catalogView;
                }
            }

            if (v.getClass().equals(valueClass2)) {
                return v;
            }
        }

        return getTopmostContentView();
    }

    /**
     * Get the topmost {@link StoreBaseView} instance that is in the storeview hierarchy.
     */
    public StoreBaseView getTopmostStoreView() {
        // The popup comes first, so actions and scripts target it while it is shown.
        if (mPopupView != null) {
            return mPopupView;
        }
        else {
            return getTopmostContentView();
        }
    }

    /**
     * Get the topmost {@link StoreBaseView} instance that is in the storeview hierarchy.
     */
    @Override
    public StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView v) {
        // Same widget and navibar rule as the content-view lookup, but the fallback includes the
        // popup.
        for (Object valueClass : BKArrayList.getArrayWithObjects(StoreWidgetView.class, SubViewNavibarView.class)) {
            Class valueClass2 = (Class)valueClass;
            //
            // Check for the catalogview that owns the view.
            //
            if (v.getOwner() != null) {
                StoreCatalogBaseView catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(v.getOwner());

                if (catalogView != null && catalogView.getClass().equals(valueClass2)) {
                    return catalogView;
                }
            }

            if (v.getClass().equals(valueClass2)) {
                return v;
            }
        }

        return getTopmostStoreView();
    }

    /**
     * Get the audio url from the parameters.
     */
    protected Uri getURLForAudioWithParams(PapyrusActionParams params, boolean checkExistance) {
        // An explicit "url" wins; otherwise "filename" is tried in order as a recording (extension
        // changed to "m4a"), then under the catalog's data path, then as an "Audios" resource;
        // without a filename, "path" is used.
        Uri url = params.URLForProperty("url");

        if (url == null) {
            PapyrusResourceLoader loader = getTopmostStoreView().getResourceLoader();
            String audioFilename = params.valueForProperty("filename");
            if (audioFilename != null) {
                // For filename "hello.mp3" the recording candidate is the "Records" data path
                // ending in "hello.m4a".
                String audioPath = BKString.getStringByAppendingPathExtension(
                BKString.getStringByDeletingPathExtension(loader.getDataPathWithName(audioFilename, "Records")),
                "m4a");
                //
                // There could be an AAC file created from a recording.
                //
                if (!checkExistance && !BKFileManager.fileExistsAtPath(audioPath)) {
                    //
                    // Get the audio file from the data path 
                    //
                    audioPath = BKString.getStringByAppendingPathComponent(getBasePathForCatalogWithParams(mCatalog, params), audioFilename);

                    if (!BKFileManager.fileExistsAtPath(audioPath)) {
                        //
                        // Find the audio file from the resource path.
                        //
                        audioPath = loader.getResourcePathWithName(audioFilename, "Audios");
                    }
                }
                if (audioPath != null) {
                    url = URLUtils.getFileURLWithPath(audioPath);
                }
            } else {
                String path = params.valueForProperty("path");
                if (path != null) {
                    url = URLUtils.getFileURLWithPath(path);
                }
            }
        }

        return url;
    }

    /**
     * Get the url from the parameters.
     */
    protected Uri getURLForParams(PapyrusActionParams params) {
        // A resource named by "filename" is preferred over an explicit "url".
        PapyrusResourceLoader loader = getTopmostStoreView().getResourceLoader();
        String filename = params.valueForProperty("filename");

        if (filename != null) {
            String path = loader.getResourcePathWithName(filename);
            if (path != null) {
                return URLUtils.getFileURLWithPath(path);
            }
        }

        Uri uri = params.URLForProperty("url");
        if (uri != null)
            return uri;

        return null;
    }

    /**
     * Get the video url from the parameters.
     */
    protected Uri getURLForVideoWithParams(PapyrusActionParams params, boolean checkExistance)
    {
        // Same order as for audio, but recordings keep their own extension and resources come from
        // "Videos".
        Uri url = params.URLForProperty("url");

        if (url == null) {
            PapyrusResourceLoader loader = getTopmostStoreView().getResourceLoader();
            String videoFilename = params.valueForProperty("filename");
            if (videoFilename != null) {
                String videoPath = loader.getDataPathWithName(videoFilename, "Records");
                //
                // There could be a video file created from a recording.
                //
                if (!checkExistance && !BKFileManager.fileExistsAtPath(videoPath)) {
                    //
                    // Get the video file from the data path 
                    //
                    videoPath = BKString.getStringByAppendingPathComponent(getBasePathForCatalogWithParams(mCatalog, params), videoFilename);

                    if (!BKFileManager.fileExistsAtPath(videoPath)) {
                        //
                        // Find the video file from the resource path.
                        //
                        videoPath = loader.getResourcePathWithName(videoFilename, "Videos");
                    }
                }
                if (videoPath != null) {
                    url = URLUtils.getFileURLWithPath(videoPath);
                }
            } else {
                String path = params.valueForProperty("path");
                if (path != null) {
                    url = URLUtils.getFileURLWithPath(path);
                }
            }
        }

        return url;
    }

    /**
     * Get the {@link SharedPreferences} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public SharedPreferences getUserDefaultsForStoreView(StoreBaseView v) {
        return getUserDefaults();
    }

    /**
     * Get the {@link UserSettings} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public UserSettings getUserSettingsForStoreView(StoreBaseView v) {
        return getUserSettings();
    }

    /**
     * Get the {@link WishList} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public WishList getWishListForStoreView(StoreBaseView v) {
        return getWishList();
    }

    @Override
    protected String getXmlName() {
        // Tablets and phones load different controller layouts.
        if (BaseKit.isTablet()) {
            return "storeview_controller_tablet";
        }
        else {
            return "storeview_controller_phone";
        }
    }

    /**
     * Get the supported orientations for the view.
     */
    @Override
    public int getSupportedOrientations() {
        // Allowed orientations come from the main controller per subview; ["portrait"] gives only
        // the portrait mask.
        ArrayList<String> orientations = getMainViewController().getOrientationForSubView(getSubView());
        int orientationMask = 0;

        if (orientations != null) {
            if (orientations.contains("portrait"))
                orientationMask |= SubViewOrientationMaskPortrait;

            if (orientations.contains("landscape"))
                orientationMask |= SubViewOrientationMaskLandscape;
        }

        // With none configured every orientation is allowed, except landscape on phones.
        if (orientationMask == 0) {
            orientationMask = SubViewOrientationMaskAll;

            if (BaseKit.isPhone()) {
                orientationMask &= ~SubViewOrientationMaskLandscape;
            }
        }

        return orientationMask;
    }

    /**
     * Handle the back pressed event for a subview.
     */
    @Override
    protected boolean handleBackPressed(){
        // The topmost store view handles back first; then the popup closes, then one detail view
        // pops or the only one is dismissed, then a pushed catalog or page is dismissed.
        if (getTopmostStoreView().handleBackPressed()) {
            return true;
        }

        if (mPopupView != null) {
            dismissPopupView();
            return true;
        }

        StoreContainerView containerView = getTopmostContainerView();

        if (containerView.getDetailStack().size() > 0) {
            if (containerView.getDetailStack().size() > 1) {
                popDetailView();
                return true;
            } else {
                dismissDetailView();
                return true;
            }
        } else if (containerView != mCatalogView) {
            if (containerView instanceof StoreCatalogBaseView) {
                dismissCatalogView();
                return true;
            } else if (containerView instanceof StorePageBaseView) {
                dismissPageView();
                return true;
            } else {
                // Any other pushed container type consumes back without dismissing anything.
                return true;
            }
        }

        // Only with nothing presented over the root catalog view does the superclass handle back.
        return super.handleBackPressed();
    }

    /**
     * Refresh the date labels, media views and time views.
     */
    protected void handleDateTimer() {
        // Date, media and time views are refreshed together on every tick of the 100 ms timer.
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    /**
     * Refresh the expiry labels.
     */
    protected void handleExpiryTimer() {
        updateExpiryLabels();
    }

    /**
     * Handle the job.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean handleJob(BKJob job) {
        // Jobs carry a "subview" name; only the controller whose subview matches handles and
        // finishes them, others return false so another handler can take the job.
        if (job.getName().equals("StoreView:PerformAction")) {
            HashMap dict = (HashMap)job.getContext();
            String subviewName = BKHashMap.getStringForKey(dict, "subview");
            final String action = BKHashMap.getStringForKey(dict, "action");
            final PapyrusActionParams params = (PapyrusActionParams)dict.get("params");

            if (subviewName.equals(getSubView())) {
                // Fired with no dispatcher, so presented views find their host through the topmost
                // content view.
                didFireAction(action, null, params);
                job.finish();
                return true;
            }

            return false;
        } else if (job.getName().equals("StoreView:PerformScript")) {
            HashMap dict = (HashMap)job.getContext();
            String subviewName = BKHashMap.getStringForKey(dict, "subview");
            final String script = BKHashMap.getStringForKey(dict, "script");
            final HashMap formData = BKHashMap.getDictionaryForKey(dict, "formData");

            if (subviewName.equals(getSubView())) {
                //
                // Execute the script
                //
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        // Scripts from jobs always run on the root catalog view, not on the
                        // topmost view.
                        mCatalogView.performScript(script, formData);
                    }
                });
                job.finish();
                return true;
            }

            return false;
        }

        return super.handleJob(job);
    }

    /**
     * Handle the touch event. It is required to implement the interface {@link BKTouchResponder}.
     */
    @Override
    public void handleTouchEvent(MotionEvent event)
    {
        // Masking strips the pointer index so multi-touch lift events compare correctly; only the
        // lift of the last pointer is forwarded.
        int phase = event.getAction() & MotionEvent.ACTION_MASK;

        if (phase == MotionEvent.ACTION_UP) {
            touchesEnded(event);
        }
    }

    /**
     * Check whether the catalog has categories specified by the tag and the parameters. 
     */
    protected boolean hasCategoriesForCatalogWithParams(ArrayList<String> categoryIds, StoreCatalog catalog, PapyrusActionParams params) {
        // Uses the same target precedence as adding and removing categories; with no target key
        // the answer is false.
        String displayUnitIdentifier = params.valueForProperty("display-unit");

        if (displayUnitIdentifier != null) {
            return catalog.hasCategoriesForIdentifier(categoryIds, displayUnitIdentifier);
        }

        String itemTag = params.valueForProperty("collection");

        if (itemTag != null) {
            String categoryId = params.valueForProperty("category");

            if (categoryId != null) {
                return catalog.hasCategoriesInCollectionOfNameForCategory(categoryIds, itemTag, categoryId);     
            }
            else {
                return catalog.hasCategoriesInCollectionOfName(categoryIds, itemTag);
            }
        }

        itemTag = params.valueForProperty("showcase");
        if (itemTag != null)
        {
            String categoryId = params.valueForProperty("category");

            if (categoryId != null) {
                return catalog.hasCategoriesInShowcaseOfNameForCategory(categoryIds, itemTag, categoryId);       
            }
            else {
                return catalog.hasCategoriesInShowcaseOfName(categoryIds, itemTag);
            }
        }

        itemTag = params.valueForProperty("panes");
        if (itemTag != null)
        {
            String categoryId = params.valueForProperty("category");

            if (categoryId != null) {
                return catalog.hasCategoriesInPanesOfNameForCategory(categoryIds, itemTag, categoryId); 
            }
            else {
                return catalog.hasCategoriesInPanesOfName(categoryIds, itemTag);
            }
        }

        itemTag = params.valueForProperty("banner");
        if (itemTag != null)
        {
            String categoryId = params.valueForProperty("category");

            if (categoryId != null) {
                return catalog.hasCategoriesInBannerOfNameForCategory(categoryIds, itemTag, categoryId); 
            }
            else {
                return catalog.hasCategoriesInBannerOfName(categoryIds, itemTag);
            }
        }

        return false;
    }

    /**
     * Check whether the specified catalog has the display unit specified by the parameters. 
     */
    protected boolean hasDisplayUnitForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // Only a "display-unit" target can be checked; container targets give false.
        String displayUnitIdentifier = params.valueForProperty("display-unit");

        if (displayUnitIdentifier != null) {
            return catalog.hasDisplayUnitForIdentifier(displayUnitIdentifier);
        }

        return false;
    }

    //--------------------------------------------------------------------------------
    // Initialization

    @Override
    protected void initController() {
        super.initController();

        // Creates the container stack and three media objects, each reporting back here.
        this.mContainerStack = new ArrayList<StoreContainerView>();
        this.mAudioPlayer = new BKAudioPlayer();
        this.mAudioPlayer.setDelegate(this);
        this.mAudioRecorder = new BKAudioRecorder();
        this.mAudioRecorder.setDelegate(this);
        this.mBgmPlayer = new BKAudioPlayer();
        this.mBgmPlayer.setDelegate(this);

        // Defaults that setSubView later replaces with the subview's catalog or the restored one.
        this.mCatalog = this.getDefaultCatalog();
        this.mSubcatalog = this.getDefaultSubcatalog();
    }

    //--------------------------------------------------------------------------------

    public boolean isContainerMode() {
        return this.mContainerMode;
    }

    /**
     * The three target tests compare "target" with "group", "object" and "owner"; any other value,
     * or none, means the action is handled by name.
     */
    protected boolean isGroupTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("group"));
    }

    @Override
    public boolean isLoginRequired() {
        // Login need follows the current root catalog.
        return this.mCatalog.isLoginRequired();
    }

    protected boolean isObjectTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("object"));
    }

    protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("owner"));
    }

    @Override
    public boolean isPlayingBGMForStoreView(StoreBaseView storeView) {
        return this.mPlayingBGM;
    }

    @Override
    public boolean isUserInteractionEnabled() {
        return true;
    }

    /**
     * After rotation, visible detail containers are re-centred; hidden ones keep their frames.
     */
    protected void layoutDetailViews() {
        for (StoreContainerView containerView : this.mContainerStack) {
            if (!containerView.getDetailContainer().isHidden()) {
                containerView.getDetailContainer().setFrame(this.getDetailViewFrame());
            }
        }

        if (!this.mCatalogView.getDetailContainer().isHidden()) {
            this.mCatalogView.getDetailContainer().setFrame(this.getDetailViewFrame());
        }
    }

    protected boolean loginRequiredForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("login-required", false);
    }

    @Override
    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage) {

    }

    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int statusCode) {
        // 404 leads to the restore-purchases prompt; 206 is silent; -1001 shows a network message;
        // other codes show the localized failure with the item title.
        if (statusCode == 404) {
            this.promptToRestorePurchases();
            this.updateCatalogView();
            return;
        }

        if (statusCode != 206) {
            String defaultMessage = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
            String message = String.format(defaultMessage, item.getTitle());
            if (statusCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, statusCode);
        }

        this.updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String location, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage storage, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String location, int statusCode) {

    }

    @Override
    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item) {
        // Download progress and completion change item buttons, so all views refresh.
        this.updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage storage) {
        // The synced marks and places reach the readings views of every store page, as a reading
        // does (whichever page holds the storage when the sync ends).
        getMainViewController().reloadReadingsView();
    }

    @Override
    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long portion) {

    }

    @Override
    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String location) {

    }

    @Override
    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item) {

    }

    @Override
    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item) {

    }

    @Override
    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String location) {

    }

    @Override
    public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long totalBytes) {
        this.updateCatalogView();
    }

    protected boolean needsInquiringPoints() {
        // True as soon as any store view in the hierarchy needs points, so a purchase triggers a
        // points inquiry only when something will show them.
        for (StoreContainerView container : this.mContainerStack) {
            for (StoreDetailBaseView detailView : container.getDetailStack()) {
                if (detailView.needsInquiringPoints()) {
                    return true;
                }
            }
            if (container.needsInquiringPoints()) {
                return true;
            }
        }

        for (StoreDetailBaseView detailView : this.mCatalogView.getDetailStack()) {
            if (detailView.needsInquiringPoints()) {
                return true;
            }
        }

        if (this.mPopupView != null && this.mPopupView.needsInquiringPoints()) {
            return true;
        }

        return this.mCatalogView.needsInquiringPoints();
    }

    protected boolean needsNetworkForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("needs-network", false);
    }

    protected boolean needsToPresentForTarget(String target, StoreCatalog catalog) {
        // "self" stays in place and "popup" always presents; otherwise a catalog other than
        // mCatalog is presented, so the root only changes for the same catalog.
        if (target != null && target.equals("self")) {
            return false;
        }

        if (target != null && target.equals("popup")) {
            return true;
        }

        return (catalog != this.mCatalog);
    }

    protected void pauseAudioWithParams(PapyrusActionParams params) {
        // The player matches when no URL resolves or the URL equals its current one; otherwise the
        // recorder is checked using the recording path resolved with checkExistance true.
        Uri url = this.getURLForAudioWithParams(params, false);
        if (this.mAudioPlayer.isPlaying() && (url == null || url.equals(this.mAudioPlayer.getURL()))) {
            this.mAudioPlayer.pause();

            String messageWhenPause = params.valueForProperty("message-when-pause");
            if (messageWhenPause != null) {
                this.showMessage(messageWhenPause);
            }
        } else {
            url = this.getURLForAudioWithParams(params, true);
            if (this.mAudioRecorder.isRecording() && (url == null || url.equals(this.mAudioRecorder.getURL()))) {
                this.mAudioRecorder.pause();

                String messageWhenPause = params.valueForProperty("message-when-pause");
                if (messageWhenPause != null) {
                    this.showMessage(messageWhenPause);
                }
            }
        }
    }

    protected void pauseVideoWithParams(PapyrusActionParams params) {
        this.getURLForVideoWithParams(params, false);

        this.getURLForVideoWithParams(params, true);
    }

    public void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        if (this.mActionWhenDone != null) {
            // Copies the stored parameters and merges the result over them, so result keys win.
            HashMap<String, Object> params = new HashMap<String, Object>(this.mParamsWhenDone);
            if (result != null) {
                params.putAll(result);
            }
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

            final String actionWhenDone = this.mActionWhenDone;
            // Fired after a 10 ms delay with the last dispatcher; "close-popup" then dismisses the
            // popup.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    StoreViewBaseController.this.didFireAction(actionWhenDone, StoreViewBaseController.this.mActionDispatcher, actionParams);

                    if (actionParams.boolValueForProperty("close-popup", false)) {
                        StoreViewBaseController.this.dismissPopupView();
                    }
                }
            });

            // Post action and post script of the when-done parameters are queued right away, not
            // after the delayed action.
            this.performPostActionForParams(actionParams, this.mActionDispatcher);
            this.performPostScriptForParams(actionParams);

            // Cleared so the same when-done action cannot fire twice.
            this.mActionWhenDone = null;
            this.mParamsWhenDone = null;
        }
    }

    public void performPostActionForParams(PapyrusActionParams params, PapyrusActionDispatcher dispatcher) {
        // Parameters come from "post-params"; the action fires 10 ms later, and "close-popup" is
        // read from the original parameters.
        String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap<String, Object> postParams = params.paramsForProperty("post-params");
            final PapyrusDataActionParams dataParams = new PapyrusDataActionParams(postParams);

            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    StoreViewBaseController.this.didFireAction(postAction, dispatcher, dataParams);

                    if (params.boolValueForProperty("close-popup", false)) {
                        StoreViewBaseController.this.dismissPopupView();
                    }
                }
            });
        }
    }

    public void performPostScriptForParams(PapyrusActionParams params) {
        final String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action");
        // Runs "post-script" unless "post-action" is "script"; a named "post-form" must validate,
        // and its data is captured now while the script runs later from the queue.
        if (postScript != null && !"script".equals(postAction)) {
            final StoreBaseView topmostView = this.getTopmostStoreView();
            String postForm = params.valueForProperty("post-form");
            if (postForm == null || topmostView.validateFormDataForIdentifier(postForm)) {
                HashMap<String, Object> formData = (postForm != null ? topmostView.getFormDataForIdentifier(postForm) : null);

                final HashMap<String, Object> finalFormData = formData;
                this.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        topmostView.performScript(postScript, finalFormData);
                    }
                });
            }
        }
    }

    public void performScriptWhenDoneWithResult(final HashMap<String, Object> result) {
        if (this.mScriptWhenDone != null) {
            // The form is validated on the script's owner, or the topmost store view when none; on
            // failure the script is dropped yet the fields are still cleared.
            if (this.mFormWhenDone == null || (this.mScriptOwner != null ? this.mScriptOwner : this.getTopmostStoreView()).validateFormDataForIdentifier(this.mFormWhenDone)) {
                StoreBaseView storeView = (this.mScriptOwner != null ? this.mScriptOwner : this.getTopmostStoreView());

                HashMap<String, Object> formData = (this.mFormWhenDone != null ? storeView.getFormDataForIdentifier(this.mFormWhenDone) : null);

                // Form values form the base and the result is merged over them, so result keys
                // win.
                final HashMap<String, Object> params = (formData != null ? new HashMap<String, Object>(formData) : new HashMap<String, Object>());
                if (result != null) {
                    params.putAll(result);
                }

                final StoreBaseView scriptOwner = storeView;
                final String scriptWhenDone = this.mScriptWhenDone;
                this.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        scriptOwner.performScript(scriptWhenDone, params);
                    }
                });
            }

            this.mScriptWhenDone = null;
            this.mFormWhenDone = null;
            this.mScriptOwner = null;
        }
    }

    protected void playAudioWithParams(PapyrusActionParams params) {
        Uri url = this.getURLForAudioWithParams(params, false);
        // Three cases: with "toggle" a playing matching sound pauses; a paused matching sound
        // resumes; otherwise a resolved URL starts over with the begin and end times from the
        // parameters.
        if (params.boolValueForProperty("toggle", false) &&
                this.mAudioPlayer.isPlaying() && (url == null || url.equals(this.mAudioPlayer.getURL()))) {
            this.mAudioPlayer.pause();

            String messageWhenPause = params.valueForProperty("message-when-pause");
            if (messageWhenPause != null) {
                this.showMessage(messageWhenPause);
            }
        } else if (this.mAudioPlayer.isPaused() && (url == null || url.equals(this.mAudioPlayer.getURL()))) {
            this.mAudioPlayer.play();

            String messageWhenPlay = params.valueForProperty("message-when-play");
            if (messageWhenPlay != null) {
                this.showMessage(messageWhenPlay);
            }
        } else if (url != null) {
            this.mAudioPlayer.playWithURL(url, this.getMediaTimeForParams(params));

            String messageWhenPlay = params.valueForProperty("message-when-play");
            if (messageWhenPlay != null) {
                this.showMessage(messageWhenPlay);
            }
        }
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        this.getURLForVideoWithParams(params, false);
    }

    public void popDetailView() {
        final StoreContainerView containerView = this.getTopmostContainerView();
        // Slides the top detail view right and releases it after 300 ms; it leaves the stack at
        // once so updates below target the view under it.
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BKArrayList.getLastObject(containerView.getDetailStack());
        BKAnimator.animateWithDuration(300L,
                new Runnable() {
                    @Override
                    public void run() {
                        float x = containerView.getDetailContainer().getBounds().width;
                        float y = 0;
                        float width = containerView.getDetailContainer().getBounds().width;
                        float height = containerView.getDetailContainer().getBounds().height;
                        detailView.setFrame(new Rect(x, y, width, height));
                    }
                },
                new BKAnimator.AnimationHandler() {
                    @Override
                    public void onComplete() {
                        detailView.didDisappear();
                        detailView.removeFromSuperview();
                        detailView.release();
                    }
                });

        BKArrayList.removeLastObject(containerView.getDetailStack());

        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();

        this.updatePointsLabelsOnCurrentView();

        this.setScrollsToTopOnCurrentView();
    }

    protected void prepareCatalogView() {
        // The previous avoidsUpdating value is kept so the view's content can be set without
        // triggering updates and the flag restored afterwards.
        boolean avoidsUpdating = this.mCatalogView.avoidsUpdating();

        this.mCatalogView.setAvoidsUpdating(true);

        // Applies the current category or catalog, each with or without the subcatalog.
        if (this.mCategory != null) {
            if (this.mSubcatalog != null) {
                this.mCatalogView.setCategory(this.mCategory, this.mCatalog, this.mSubcatalog);
            } else {
                this.mCatalogView.setCategory(this.mCategory, this.mCatalog);
            }
        } else {
            if (this.mSubcatalog != null) {
                this.mCatalogView.setCatalog(this.mCatalog, this.mSubcatalog);
            } else {
                this.mCatalogView.setCatalog(this.mCatalog);
            }
        }

        this.mCatalogView.setAvoidsUpdating(avoidsUpdating);
    }

    public void presentDetailViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, final View senderView) {
        Class classForDetailView = this.getClassForDetailView();
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(classForDetailView);

        StoreBaseView hostView;
        // The host view comes from the last dispatcher; without one it stays null.
        if (this.mActionDispatcher != null) {
            hostView = StoreBaseView.getStoreViewForDescendant(this.mActionDispatcher.getView());
        } else {
            hostView = null;
        }

        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(this.mCatalogView.getLayout());

        final StoreDetailBaseView finalDetailView = detailView;
        // The unit may need extending asynchronously, so layout and animation happen in the
        // completion handler.
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object userInfo) {
                final StoreContainerView containerView = StoreViewBaseController.this.getTopmostContainerView();

                // Tablet: a transparent, non-interactive dim view covers the root and holds the
                // centred detail container at alpha 0.
                if (StoreViewBaseController.this.mFlipsDetailView) {
                    containerView.getDimView().setFrame(BKView.getBounds(StoreViewBaseController.this.getRootView()));
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                    containerView.getDimView().setUserInteractionEnabled(false);
                    StoreViewBaseController.this.getRootView().addView(containerView.getDimView());

                    containerView.getDetailContainer().setFrame(StoreViewBaseController.this.getDetailViewFrame());
                    containerView.getDimView().addView(containerView.getDetailContainer());
                    containerView.getDetailContainer().setAlpha(0);
                } else {
                    // Phone: the detail container starts one root width to the right at full size.
                    float x = BKView.getBounds(StoreViewBaseController.this.getRootView()).width;
                    float y = 0;
                    float width = BKView.getBounds(StoreViewBaseController.this.getRootView()).width;
                    float height = BKView.getBounds(StoreViewBaseController.this.getRootView()).height;
                    containerView.getDetailContainer().setFrame(new Rect(x, y, width, height));
                    StoreViewBaseController.this.getRootView().addView(containerView.getDetailContainer());
                }
                finalDetailView.setFrame(containerView.getDetailContainer().getBounds());
                // Tablets hide the detail view's back button; a tap outside the container closes
                // it.
                finalDetailView.setBackButtonHidden(BaseKit.isTablet());
                // The current topmost view is suspended before the detail view is added and
                // becomes topmost.
                StoreViewBaseController.this.suspendObjectsOnCurrentView();

                containerView.getDetailContainer().addView(finalDetailView);
                containerView.getDetailStack().add(finalDetailView);

                finalDetailView.setDisplayUnit(displayUnit, catalog);
                finalDetailView.didAppear();

                if (StoreViewBaseController.this.mFlipsDetailView) {
                    BKAnimator.animateWithDuration(300L,
                            new Runnable() {
                                @Override
                                public void run() {
                                    containerView.getDetailContainer().setAlpha(1);
                                    // Fades the container in and darkens the dim view to black
                                    // with alpha 179 of 255; touches on it are enabled only after
                                    // the fade so taps during the animation are ignored.
                                    containerView.getDimView().setBackgroundColor(Color.argb(179, 0, 0, 0));
                                }
                            },
                            new BKAnimator.AnimationHandler() {
                                @Override
                                public void onComplete() {
                                    containerView.getDimView().setUserInteractionEnabled(true);
                                    containerView.getDimView().setTouchResponder(StoreViewBaseController.this);
                                }
                            });
                } else {
                    BKAnimator.animateWithDuration(300L,
                            new Runnable() {
                                @Override
                                public void run() {
                                    float x = 0;
                                    float y = 0;
                                    float width = BKView.getBounds(StoreViewBaseController.this.getRootView()).width;
                                    float height = BKView.getBounds(StoreViewBaseController.this.getRootView()).height;
                                    containerView.getDetailContainer().setFrame(new Rect(x, y, width, height));
                                }
                            });
                }

                StoreViewBaseController.this.trackScreenForStoreView(finalDetailView);

                StoreViewBaseController.this.updatePointsLabelsOnCurrentView();

                StoreViewBaseController.this.setScrollsToTopOnCurrentView();

                // Lifts the freeze that the call below places when the extension is still pending.
                StoreViewBaseController.this.unfreeze();
            }
        });

        // A view with no catalog yet is still waiting for its unit, so the screen is frozen until
        // the handler runs.
        if (detailView.getCatalog() == null) {
            this.freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    //
    // Showing views for display units
    //

    public void presentPageViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog)
    {
        final StorePageBaseView pageView = (StorePageBaseView)BaseKit.loadFromXmlForClass(getClassForPageView());
        StoreBaseView hostView = null;

        if (mActionDispatcher != null)
            hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());

        pageView.setDelegate(this);
        pageView.setHostView(hostView);
        pageView.setLayout(mCatalogView.getLayout());

        // Page setup waits for the unit to be extended; the page starts one root width right, is
        // pushed onto the container stack and slides in over 300 ms.
        pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object ctx) {
                // Set initial frame of page view
                pageView.setFrame(new Rect(
                        BKView.getBounds(getRootView()).width, 0,
                        BKView.getBounds(getRootView()).width,BKView.getBounds(getRootView()).height));

                // Suspend objects on current view
                suspendObjectsOnCurrentView();

                // Add page view to view container
                getRootView().addView(pageView);

                // Append page view to container view
                mContainerStack.add(pageView);

                // Bind page view with Display Unit
                pageView.setDisplayUnit(displayUnit, catalog);

                // Page view did appear.
                pageView.didAppear();

                // Animate page view into position
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        pageView.setFrame(new Rect(
                                0, 0,
                                BKView.getBounds(getRootView()).width,BKView.getBounds(getRootView()).height));
                    }
                });

                // Track screen for page view
                trackScreenForStoreView(pageView);

                // Update points labels
                updatePointsLabelsOnCurrentView();

                // Let page view enable to scroll to top
                setScrollsToTopOnCurrentView();

                // Unfreeze
                unfreeze();
            }
        });

        // Frozen only while the extension is pending, which the handler then ends.
        if (pageView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(
                    AppResourceIds.string.info_requesting, "요청 중..."));
        }
    }

    public void presentPopupViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog)
    {
        final StorePopupBaseView popupView = (StorePopupBaseView)BaseKit.loadFromXmlForClass(getClassForPopupView());
        // Host view falls back to the topmost content view when no dispatcher is available.
        final StoreBaseView hostView = getHostViewForActionDispatcher(mActionDispatcher);

        popupView.setDelegate(this);
        popupView.setHostView(hostView);
        popupView.setLayout(mCatalogView.getLayout());

        // Remembered so rotation can find the popup's host again.
        mActionOwner = hostView != null ? hostView.getOwner() : null;

        // The popup covers the whole root view and fades in; a previous popup fades out and is
        // released, so only one popup exists.
        popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object ctx) {
                // Set frame of popup view
                popupView.setFrame(new Rect(
                        0, 0,
                        BKView.getBounds(getRootView()).width,BKView.getBounds(getRootView()).height));

                // Set initial alpha of popup view
                popupView.setAlpha(0.0f);

                // Add popup view to view container
                getRootView().addView(popupView);

                // Animate last popup view out
                final StorePopupBaseView lastPopupView = mPopupView;
                if (lastPopupView != null) {
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            lastPopupView.setAlpha(0.0f);
                        }
                    }, new BKAnimator.AnimationHandler() {
                        public void onComplete() {
                            lastPopupView.removeFromSuperview();
                            lastPopupView.release();
                        }
                    });
                    // The old popup is told it disappeared immediately, before its fade ends.
                    lastPopupView.didDisappear();
                }

                // Suspend objects on current view
                suspendObjectsOnCurrentView();

                // Make popup view the current popup view
                mPopupView = popupView;

                // Bind popup view with Display Unit
                popupView.setDisplayUnit(displayUnit, catalog);

                // Popup view did appear.
                popupView.didAppear();

                // Animate popup view into position
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        popupView.setAlpha(1.0f);
                    }
                });

                // Track screen for popup view
                trackScreenForStoreView(popupView);

                // Update points labels
                updatePointsLabelsOnCurrentView();

                // Let popup view enable to scroll to top
                setScrollsToTopOnCurrentView();

                // Unfreeze
                unfreeze();
            }
        });

        if (popupView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(
                    AppResourceIds.string.info_requesting, "요청 중..."));
        }
    }

    /**
     * Prompt tag checked in didClickButtonAtIndex to start restoring purchases.
     */
    static final int MESSAGE_RESTORE_PURCHASES = 1001;

    protected void promptToRestorePurchases()
    {
        // Localized title, message and one button label; no cancel button is shown.
        String message = BKResources.getLocalizedString(
                AppResourceIds.string.msg_mybooks_025, "구매 복원을 진행합니다.");
        promptMessageWithNumber(MESSAGE_RESTORE_PURCHASES,
                BKResources.getLocalizedString(
                        AppResourceIds.string.alert_notify, "알림"),
                message, null, BKResources.getLocalizedString(
                        AppResourceIds.string.label_restore_purchases, "구매 복원"), null);
    }

    /**
     * Adds another detail view on top of the topmost container's existing detail stack; it slides
     * in from the right inside the detail container.
     */
    public void pushDetailViewForDisplayUnit(final DisplayUnit displayUnit,
                                             final StoreCatalog catalog)
    {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        StoreBaseView hostView = null;

        if (mActionDispatcher != null)
            hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());

        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());

        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object ctx) {
                // Get topmost container view
                final StoreContainerView containerView = getTopmostContainerView();

                // Set initial frame of detail view
                detailView.setFrame(new Rect(
                        containerView.getDetailContainer().getBounds().width, 0,
                        containerView.getDetailContainer().getBounds().width,containerView.getDetailContainer().getBounds().height));

                // Suspend objects on current view
                suspendObjectsOnCurrentView();

                // Add detail view to container view
                containerView.getDetailContainer().addView(detailView);

                // Append detail view to detail stack
                containerView.getDetailStack().add(detailView);

                // Bind detail view with Display Unit
                detailView.setDisplayUnit(displayUnit, catalog);

                // Detail view did appear.
                detailView.didAppear();

                // Animate detail view into position
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        detailView.setFrame(new Rect(
                                0, 0,
                                containerView.getDetailContainer().getBounds().width,containerView.getDetailContainer().getBounds().height));
                    }
                });

                // Track screen for detail view
                trackScreenForStoreView(detailView);

                // Update points labels
                updatePointsLabelsOnCurrentView();

                // Let detail view enable to scroll to top
                setScrollsToTopOnCurrentView();

                // Unfreeze
                unfreeze();
            }
        });

        if (detailView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(
                    AppResourceIds.string.info_requesting, "요청 중..."));
        }
    }

    //
    // Querying display unit
    //

    protected void queryDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog,
                                             RunBlock handler)
    {
        // Values are copied into finals so the asynchronous handlers can use them.
        final StoreCatalog displayUnitCatalog = catalog;
        final PapyrusActionParams displayUnitParams = params;
        final RunBlock handlerForDisplayUnit = handler;

        final String source = params.valueForProperty("source");
        // Source "cloud" fetches user data for "display-unit" and continues in the cloud callback;
        // without an identifier nothing is presented.
        if (source != null && source.equals("cloud"))
        {
            String identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                freezeWithMessage(BKResources.getLocalizedString(
                        AppResourceIds.string.info_requesting, "요청 중..."));
                getMainCloud().inquireUserDataForIdentifier(identifier);
                // The continuation adds the auxiliary data and hands the unit to the caller's
                // handler.
                mHandlerForDisplayUnit = new RunBlock() {
                    public void run(Object ctx) {
                        DisplayUnit displayUnit = (DisplayUnit)ctx;
                        appendAuxiliaryForDisplayUnit(displayUnit, displayUnitCatalog, displayUnitParams);
                        handlerForDisplayUnit.run(displayUnit);
                    }
                };
            }
        }
        else if (source != null && source.equals("review"))
        {
            // Source "review" shows a unit with review fields added, taken from the cloud when the
            // item is a cloud item.
            final DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            final String itemIdentifier = params.valueForProperty("item");
            CloudItem item = null;

            if (itemIdentifier != null)
                item = getMainCloud().getItemForIdentifier(itemIdentifier);

            if (item != null) {
                //
                // Query review of item on the cloud
                //
                freezeWithMessage(BKResources.getLocalizedString(
                        AppResourceIds.string.info_requesting, "요청 중..."));
                getMainCloud().inquireReviewForItem(item);
                // The continuation folds in the review (null on failure) together with the
                // auxiliary data.
                mHandlerForReview = new RunBlock() {
                    public void run(Object ctx) {
                        HashMap<String, Object> dict = getAuxiliaryDictForIdentifierWithReview(itemIdentifier, (PapyrusReview)ctx);
                        appendAuxiliaryForDisplayUnit(displayUnit, displayUnitCatalog, displayUnitParams);
                        displayUnit.appendDataDict(dict);
                        handlerForDisplayUnit.run(displayUnit);
                    }
                };
            }
            else {
                //
                // Query review of item on my books storage
                //
                HashMap<String, Object> dict = getAuxiliaryDictForIdentifierWithReview(itemIdentifier,
                        getBooksStorage().getItemForIdentifier(itemIdentifier).getReview());
                appendAuxiliaryForDisplayUnit(displayUnit, displayUnitCatalog, displayUnitParams);
                displayUnit.appendDataDict(dict);
                handlerForDisplayUnit.run(displayUnit);
            }
        }
        else {
            // Default source: the unit is resolved synchronously, and nothing happens when no
            // "display-unit" was given.
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                handler.run(displayUnit);
            }
        }
    }

    //
    // Recording media
    //

    protected void recordAudioWithParams(PapyrusActionParams params)
    {
        // The recording path is resolved without fallbacks; with "toggle" an active matching
        // recording pauses, a paused matching one continues, otherwise a new recording starts at
        // the resolved URL.
        Uri url = getURLForAudioWithParams(params, true);

        if (params.boolValueForProperty("toggle", false) && !mAudioRecorder.isStopped() &&
            (url == null || url.equals(mAudioRecorder.getURL())))
        {
            mAudioRecorder.pause();

            String message = params.valueForProperty("message-when-pause");
            if (message != null)
                showMessage(message);
        }
        else if (mAudioRecorder.isPaused() &&
                (url == null || url.equals(mAudioRecorder.getURL())))
        {
            mAudioRecorder.record();

            String message = params.valueForProperty("message-when-record");
            if (message != null)
                showMessage(message);
        }
        else if (url != null) {
            mAudioRecorder.recordWithURL(url, getMediaTimeForParams(params));

            String message = params.valueForProperty("message-when-record");
            if (message != null)
                showMessage(message);
        }
    }

    protected void recordVideoWithParams(PapyrusActionParams params)
    {
        getURLForVideoWithParams(params, true);
    }

    //
    // Overrides
    //

    public void release()
    {
        // Releases the three media objects after the superclass.
        super.release();

        mAudioPlayer.release();
        mAudioRecorder.release();
        mBgmPlayer.release();
    }

    //
    // Reloading views
    //

    public void reloadCatalogView()
    {
        // Reloads every store view in the hierarchy in the standard order, ending with the root
        // catalog view.
        Iterator<StoreContainerView> itContainer = mContainerStack.iterator();
        while (itContainer.hasNext())
        {
            StoreContainerView containerView = itContainer.next();
            Iterator<? extends StoreBaseView> itDetail = containerView.getDetailStack().iterator();
            while (itDetail.hasNext())
            {
                StoreBaseView detailView = itDetail.next();
                detailView.reloadData();
            }
            containerView.reloadData();
        }

        Iterator<? extends StoreBaseView> itDetail = mCatalogView.getDetailStack().iterator();
        while (itDetail.hasNext())
        {
            StoreBaseView detailView = itDetail.next();
            detailView.reloadData();
        }

        if (mPopupView != null)
            mPopupView.reloadData();

        mCatalogView.reloadData();
    }

    public void reloadMyBooksView()
    {
        // Same walk as reloadCatalogView, reloading only book-related content.
        Iterator<StoreContainerView> itContainer = mContainerStack.iterator();

        while (itContainer.hasNext()) {
            StoreContainerView containerView = itContainer.next();
            Iterator<? extends StoreBaseView> itDetail = containerView.getDetailStack().iterator();
            while (itDetail.hasNext()) {
                StoreBaseView detailView = itDetail.next();
                detailView.reloadMyBooksView();
            }
            containerView.reloadMyBooksView();
        }

        Iterator<? extends StoreBaseView> itDetail = mCatalogView.getDetailStack().iterator();
        while (itDetail.hasNext())
        {
            StoreBaseView detailView = itDetail.next();
            detailView.reloadMyBooksView();
        }

        if (mPopupView != null)
            mPopupView.reloadMyBooksView();

        mCatalogView.reloadMyBooksView();
    }

    public void reloadPurchasesView()
    {
        // Same walk, reloading purchase-related content.
        Iterator<StoreContainerView> itContainer = mContainerStack.iterator();
        while (itContainer.hasNext())
        {
            StoreContainerView containerView = itContainer.next();
            Iterator<? extends StoreBaseView> itDetail = containerView.getDetailStack().iterator();
            while (itDetail.hasNext())
            {
                StoreBaseView detailView = itDetail.next();
                detailView.reloadPurchasesView();
            }
            containerView.reloadPurchasesView();
        }

        Iterator<? extends StoreBaseView> itDetail = mCatalogView.getDetailStack().iterator();
        while (itDetail.hasNext())
        {
            StoreBaseView detailView = itDetail.next();
            detailView.reloadPurchasesView();
        }

        if (mPopupView != null)
            mPopupView.reloadPurchasesView();

        mCatalogView.reloadPurchasesView();
    }

    public void reloadReadingsView()
    {
        // Same walk, reloading readings content such as reviews.
        Iterator<StoreContainerView> itContainer = mContainerStack.iterator();
        while (itContainer.hasNext())
        {
            StoreContainerView containerView = itContainer.next();
            Iterator<? extends StoreBaseView> itDetail = containerView.getDetailStack().iterator();
            while (itDetail.hasNext())
            {
                StoreBaseView detailView = itDetail.next();
                detailView.reloadReadingsView();
            }
            containerView.reloadReadingsView();
        }

        Iterator<? extends StoreBaseView> itDetail = mCatalogView.getDetailStack().iterator();
        while (itDetail.hasNext())
        {
            StoreBaseView detailView = itDetail.next();
            detailView.reloadReadingsView();
        }

        if (mPopupView != null)
            mPopupView.reloadReadingsView();

        mCatalogView.reloadReadingsView();
    }

    public void reloadScheduledViewsOnCurrentView()
    {
        // Only the topmost container reloads the views scheduled on it.
        getTopmostContainerView().reloadScheduledViews();
    }

    //
    // Removing data from catalog
    //

    protected void removeCategoriesForCatalogWithParams(ArrayList<String> identifiers,
                                                        StoreCatalog catalog,
                                                        PapyrusActionParams params)
    {

        // First matching target wins, in the order display-unit, collection, showcase, panes,
        // banner; "category" narrows a container target.
        String itemIdentifier = params.valueForProperty("display-unit");
        if (itemIdentifier != null) {
            catalog.removeCategoriesForIdentifier(identifiers, itemIdentifier);
            return;
        }

        String collectionName = params.valueForProperty("collection");
        if (collectionName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeCategoriesInCollectionOfNameForCategory(identifiers, collectionName, categoryName);
            }
            else {
                catalog.removeCategoriesInCollectionOfName(identifiers, collectionName);
            }
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if (showcaseName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeCategoriesInShowcaseOfNameForCategory(identifiers, showcaseName, categoryName);
            }
            else {
                catalog.removeCategoriesInShowcaseOfName(identifiers, showcaseName);
            }
            return;
        }

        String panesName = params.valueForProperty("panes");
        if (panesName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeCategoriesInPanesOfNameForCategory(identifiers, panesName, categoryName);
            }
            else {
                catalog.removeCategoriesInPanesOfName(identifiers, panesName);
            }
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if (bannerName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeCategoriesInBannerOfNameForCategory(identifiers, bannerName, categoryName);
            }
            else {
                catalog.removeCategoriesInBannerOfName(identifiers, bannerName);
            }
            return;
        }
    }

    protected void removeDisplayUnitsForCatalogWithParams(StoreCatalog catalog,
                                                          PapyrusActionParams params)
    {
        // Within each container, a category removes its units, then a display unit removes one
        // unit, otherwise the whole container is emptied; containers are checked as collection,
        // showcase, panes, banner.
        String collectionName = params.valueForProperty("collection");
        if (collectionName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
                return;
            }

            String itemIdentifier = params.valueForProperty("display-unit");
            if (itemIdentifier != null) {
                catalog.removeDisplayUnitForIdentifierInCollectionOfName(itemIdentifier, collectionName);
                return;
            }

            catalog.removeDisplayUnitsInCollectionOfName(collectionName);
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if (showcaseName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
                return;
            }

            String itemIdentifier = params.valueForProperty("display-unit");
            if (itemIdentifier != null) {
                catalog.removeDisplayUnitForIdentifierInShowcaseOfName(itemIdentifier, showcaseName);
                return;
            }

            catalog.removeDisplayUnitsInShowcaseOfName(showcaseName);
            return;
        }

        String panesName = params.valueForProperty("panes");
        if (panesName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeDisplayUnitsInPanesOfNameForCategory(panesName, categoryName);
                return;
            }

            String itemIdentifier = params.valueForProperty("display-unit");
            if (itemIdentifier != null) {
                catalog.removeDisplayUnitForIdentifierInPanesOfName(itemIdentifier, panesName);
                return;
            }

            catalog.removeDisplayUnitsInPanesOfName(panesName);
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if (bannerName != null) {
            String categoryName = params.valueForProperty("category");
            if (categoryName != null) {
                catalog.removeDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
                return;
            }

            String itemIdentifier = params.valueForProperty("display-unit");
            if (itemIdentifier != null) {
                catalog.removeDisplayUnitForIdentifierInBannerOfName(itemIdentifier, bannerName);
                return;
            }

            catalog.removeDisplayUnitsInBannerOfName(bannerName);
        }
    }

	public void setNeedsReloading() {
		// Consumed by the next viewWillAppear, which re-runs rotation handling and clears it.
		mNeedsReloading = true;
	}

	public void setContainerMode(boolean containerMode) {
		mContainerMode = containerMode;
		// Container mode keeps the root catalog view from updating on its own.
		mCatalogView.setAvoidsUpdating(containerMode);
	}

	public void setSubcatalog(String subcatalogName) {
		// Switches the root view to a subcatalog of the current catalog, dropping the category and
		// presented views and persisting the selection.
		mSubcatalog = subcatalogName;
		mCategory = null; // reset

		mCatalogView.didDisappear();
		mCatalogView.setCatalog(mCatalog, subcatalogName);
		mCatalogView.didAppear();

		dismissPresentedViews();

		saveRecentCatalog();
		saveRecentSubcatalog();
		saveRecentCategory();

		trackScreenForStoreView(mCatalogView);
	}

	public void setLayout(String layout) {
		// Reloads every view, since layout affects all of them, then persists the layout.
		mCatalogView.setLayout(layout);
		reloadCatalogView();

		saveRecentLayout();
	}

	@Override
	public void setSubView(String subviewName) {
		// Order matters: the catalog comes from the main controller, then stored values override
		// it and the subcatalog, category and layout are restored under keys that include the
		// chosen catalog.
		super.setSubView(subviewName);

		// Get catalog for subview.
		StoreCatalog catalog = getMainViewController().getCatalogForSubView(subviewName);
		String subcatalog = getMainViewController().getSubcatalogForSubView(subviewName);
		// Without a catalog for the subview, the previous catalog and subcatalog are kept.
		if (catalog != null) {
			mCatalog = catalog;
			mSubcatalog = subcatalog;
		}
		mVariablesForSubView = getTemplateVariablesForSubView(subviewName);

		restoreRecentCatalog();
		restoreRecentSubcatalog();
		restoreRecentCategory();
		restoreRecentLayout();

		prepareCatalogView();
		// Music starts only when the store allows it for the restored catalog.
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
		topmostStoreView.didResume();
	}

	@Override
	public void rotateToOrientation(SubViewOrientation orientation) {
		super.rotateToOrientation(orientation);

		// After rotation the popup's host is looked up again from the action owner; if it is gone,
		// the popup is dismissed.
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
		// Only flipped detail views need re-centring.
		if (mFlipsDetailView) {
			layoutDetailViews();
		}
		reloadCatalogView();

		// Rotation work is done, so a pending reload from setNeedsReloading is satisfied.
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
		// Key "<subview>:<catalog id>:RecentCategory"; a stored category missing from the catalog
		// is ignored.
		String categoryName = prefs.getString(String.format("%s:%s:RecentCategory", this.getSubView(), mCatalog.getIdentifier()), null);

		if (categoryName != null) {
			DisplayUnit category = getCategoryForIdentifier(categoryName);
			if (category != null) {
				mCategory = category;
			}
		}
	}

	protected void restoreRecentLayout() {
		SharedPreferences prefs = BaseKit.getDefaultPreferences();
		// Key "<subview>:<catalog id>:RecentLayout"; the layout is applied directly to the root
		// catalog view.
		String layoutName = prefs.getString(String.format("%s:%s:RecentLayout", this.getSubView(), mCatalog.getIdentifier()), null);

		if (layoutName != null) {
			mCatalogView.setLayout(layoutName);
		}
	}

	protected void saveRecentCatalog() {
		// Old value removed first, so a null catalog leaves no entry; apply writes asynchronously.
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		String key = String.format("%s:RecentCatalog", this.getSubView());

		editor.remove(key);
		if (mCatalog != null) {
			editor.putString(key, mCatalog.getIdentifier());
		}
		editor.apply();
	}

	protected void saveRecentSubcatalog() {
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		// Removing then writing only non-null values means clearing the subcatalog also clears the
		// stored one.
		String key = String.format("%s:%s:RecentSubcatalog", this.getSubView(), mCatalog.getIdentifier());

		editor.remove(key);
		if (mSubcatalog != null) {
			editor.putString(key, mSubcatalog);
		}
		editor.apply();
	}

	protected void saveRecentCategory() {
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		// Same remove-then-write pattern for the category identifier.
		String key = String.format("%s:%s:RecentCategory", this.getSubView(), mCatalog.getIdentifier());

		editor.remove(key);
		if (mCategory != null) {
			editor.putString(key, mCategory.getIdentifier());
		}
		editor.apply();
	}

	protected void saveRecentLayout() {
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		// Stores the root view's layout under the current catalog's key.
		String key = String.format("%s:%s:RecentLayout", this.getSubView(), mCatalog.getIdentifier());

		editor.remove(key);
		if (mCatalogView.getLayout() != null) {
			editor.putString(key, mCatalogView.getLayout());
		}
		editor.apply();
	}

	// Scheduled actions/scripts when done.

	public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
		// A new "action-when-done" replaces any earlier pending one; without it the earlier one
		// stays.
		String actionWhenDone = params.valueForProperty("action-when-done");
		if (actionWhenDone != null) {
			HashMap<String, Object> paramsWhenDone = params.paramsForProperty("params-when-done");

			mActionWhenDone = actionWhenDone;
			mParamsWhenDone = paramsWhenDone;
		}
	}

	public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
		// Records the script, its form and owner; the owner is taken from the current dispatcher.
		String scriptWhenDone = params.valueForProperty("script-when-done");
		if (scriptWhenDone != null) {
			String formWhenDone = params.valueForProperty("form-when-done");

			mScriptWhenDone	= scriptWhenDone;
			mFormWhenDone = formWhenDone;

			mScriptOwner = mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null;
		}
	}

	protected void saveImageWithParams(PapyrusActionParams params) {
	}

	protected boolean shouldPassToOtherSubViewForActionWithParams(String action, PapyrusActionParams params) {
		String subview = params.valueForProperty("subview");
		// A missing subview, "__CURRENT__" or this one keeps the action here.
		if (subview == null || subview.equals("__CURRENT__") || subview.equals(getSubView())) return false;

		// Only navigation actions can stay here; "play" with subview "other" passes on, while
		// "page" with subview "other" passes only when "switch-subview" is true.
		ArrayList actions = BKArrayList.getArrayWithObjects(new String[]{"subview", "catalog", "subcatalog", "category", "page", "detail", "popup"});
		boolean goesToOtherSubview = params.boolValueForProperty("switch-subview", false);

		// Navigation actions stay in this subview unless switching is requested.
		return !actions.contains(action) || goesToOtherSubview;
	}

	public void saveDisplayUnit(DisplayUnit unit) {
		// Stores the unit into the container of its type named by its owner; other types are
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

	/**
	 * Presents the unit on the current root catalog as a page, popup or detail view; a detail is
	 * pushed when a detail stack exists.
	 */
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
			if (getTopmostContainerView().getDetailStack().size() > 0) {
				pushDetailViewForDisplayUnit(unit, mCatalog);
				return;
			}
			presentDetailViewForDisplayUnit(unit, mCatalog, null);
		}
	}

	protected void sendToAnalyticsWithParams(PapyrusActionParams params) {
		// Sends only when "event" has entries, using its category, action, label and value.
		HashMap<String, Object> event = params.paramsForProperty("event");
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
		// Null identifier means the default bookcase.
		MyBooksItemList defaultBookcase = getBookcaseStorage().getDefaultBookcase();
		MyBooksItemList bookcase = identifier != null ? getBookcaseStorage().getBookcaseForIdentifier(identifier) : defaultBookcase;
		return new MyBooksItemList.Bridge(context, bookcase);
	}

	@Override
	public StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String identifier) {
		// Null identifier means the current root catalog.
		StoreCatalog catalog = identifier != null ? getMainStore().getCatalogForIdentifier(identifier) : mCatalog;
		return new StoreCatalog.Bridge(context, catalog);
	}

	@Override
	public Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier) {
		// Returns the data dictionary of the store object kind named by key; an unknown key or an
		// object not found gives null.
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
		// Script calls may come off the main thread, so the action is fired on the main thread
		// with no dispatcher, then close-popup and analytics are applied.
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
		// The membership is queried asynchronously; the script callback is queued on the script
		// context with a subscription bridge, or with no arguments when there is no subscription.
		getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
			@Override
			public void run(Object o) {
				StoreMembership membership = (StoreMembership)o;
				SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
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
		// Module "catalog" uses the first-version catalog bridge; "bookcase" and "jukebox" give
		// their bridge or shared instance; others null.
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
		// Looks the object up in the topmost store view; not found gives null.
		PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
		if (objectView != null) {
			return new PapyrusObjectView.Bridge(context, objectView);
		}
		return null;
	}

	@Override
	public void scriptPointsForIdentifier(BKScriptContext context, String identifier, JSValue handler) {
		// Same pattern as membership: query, convert to points info, and queue the script callback
		// with a bridge or with no arguments.
		getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
			@Override
			public void run(Object o) {
				StorePoints points = (StorePoints)o;
				PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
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
		// Network status is "offline", "cellular" or "wifi"; other keys give null.
		if (key.equals("network")) {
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
		// Device values come from the current device, and the token from the app delegate, which
		// must be a BookAppBaseDelegate.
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
			return ((BookAppBaseDelegate)BKAppDelegate.getSharedDelegate()).getDeviceToken();
		}
		if (key.equals("os-version")) {
			return BKDevice.getCurrentDevice().getSystemVersion();
		}
		return null;
	}

	@Override
	public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier) {
		// Searches the topmost store view for the identifier.
		StoreBaseView storeView = getStoreViewForIdentifier(identifier);
		if (storeView != null) {
			return new StoreBaseView.Bridge(context, storeView);
		}
		return null;
	}

	protected void startExpiryTimer() {
		// Every 30 seconds on the main looper; the null check ignores messages that arrive after
		// the timer was stopped.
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
		// Every 100 ms on the main looper, ignoring ticks after stopping.
		mDateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mDateTimer != null) {
					handleDateTimer();
				}
			}
		});
	}

    protected void startPlayingBGM() {
        MainStore store = getMainStore();

        // Only starts when the store allows music for the current catalog; otherwise mPlayingBGM
        // stays as it was.
        if (store.shouldPlayBGMForCatalog(mCatalog)) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            mPlayingBGM = true;
        }
    }

    protected void stopAudioWithParams(PapyrusActionParams params) {
        // Stops the player if it is active and matches, otherwise an active matching recording,
        // showing "message-when-stop" either way.
        Uri url = getURLForAudioWithParams(params, false);

        if (!mAudioPlayer.isStopped() && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.stop();
            String message = params.valueForProperty("message-when-stop");
            if (message != null) {
                showMessage(message);
            }
        }
        else {
            url = getURLForAudioWithParams(params, true);
            if (!mAudioRecorder.isStopped() && (url == null || url.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.stop();
                String message = params.valueForProperty("message-when-stop");
                if (message != null) {
                    showMessage(message);
                }
            }
        }
    }

    protected void stopDateTimer() {
        // Cancels and clears the timer so pending ticks are ignored.
        mDateTimer.cancel();
        mDateTimer = null;
    }

    protected void stopExpiryTimer() {
        mExpiryTimer.cancel();
        mExpiryTimer = null;
    }

    protected void stopVideoWithParams(PapyrusActionParams params) {
        Uri url = getURLForVideoWithParams(params, false);
        url = getURLForVideoWithParams(params, true);
    }

    /** ---------------------------------------------------------------------
     * 	StoreObserver Interface
     *  --------------------------------------------------------------------- */

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {}

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) {}

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) {}

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {}

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {}

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int error) {}

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) {}

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {}

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {}

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> fields, Uri url, int error) {
        // Only for submissions started here: shows the localized error, lifts the freeze, drops
        // scheduled work and forgets the parameters.
        if (mSubmittingToURL) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {}

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {}

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {}

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {}

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {}

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {}

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedBytes) {}

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedBytes) {}

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {}

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String identifier) {}

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints price, ArrayList<PaymentInvoice> invoices) {
        // A purchase changes points, so they are re-inquired when any view shows them.
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints price, ArrayList<PaymentInvoice> invoices) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {}

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String filepath) {
        updateCatalogView();
    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> fields, Uri url, HashMap<String, Object> result) {
        // On success the returned result is stored in the catalog under the original container
        // parameters before the when-done action and script run.
        if (mSubmittingToURL) {
            unfreeze();
            submitFormDataForCatalogWithParams(result, mCatalog, mParamsForSubmitting);
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {}

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {}

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {}

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {}

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {}

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String identifier) {}

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {}

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedBytes) {}

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {}

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> identifiers) {}

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {}

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String token) {}

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String token) {}

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {}

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {}

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {}

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {}

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {}

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {}

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {}

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) {}

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        // Reacts only to refreshes of the catalog shown at the root, compared by identifier.
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier()))
            didUpdateCatalog();
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {}

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {}

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {}

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {}

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {}

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {}

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {}

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {}

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {}

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {}

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error) {}

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {}

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int error) {}

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {}

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {}

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error) {}

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints price, int error) {}

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints price, int error) {}

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int error) {}

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int error) {}

    /** ------------------------------------------------------------------------
     * 	StoreFileStorage.Delegate Interface
     *  ------------------------------------------------------------------------ */

    @Override
    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage fileStorage, StoreFile file, long receivedBytes) {}

    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage fileStorage, StoreFile file) {
        // The main controller runs work scheduled for this file before the views refresh.
        getMainViewController().performActionWhenDoneForFile(file);
        getMainViewController().performScriptWhenDoneForFile(file);
        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage fileStorage, StoreFile file, int error) {
        // 206 is silent; -1001 shows a network message; other codes show the localized failure
        // with the file name.
        if (error != 206) {
            String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), file.getFilename());
            if (error == -1001) {
                message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(message, error);
        }
        updateCatalogView();
    }

    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage fileStorage, StoreFile file, long estimatedSize) {
        updateCatalogView();
    }

    /** ------------------------------------------------------------------------
     * 	StoreBaseView.Delegate Interface
     *  ------------------------------------------------------------------------ */

    @Override
    public void storeViewDidFireAction(StoreBaseView storeView, String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        didFireAction(action, dispatcher, params);
    }

    @Override
    public void storeViewAddOperation(StoreBaseView storeView, Runnable operation) {
        addOperation(operation);
    }

    @Override
    public void storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView parent) {
        // Reload cancellation and scheduling always go to the topmost container.
        getTopmostContainerView().cancelReloadingView(parent);
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper) {
        return null;
    }

    @Override
    public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesObjectView) {
        // Each pane that appears is tracked as its own screen.
        PanesPaneView paneView = panesObjectView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            trackScreenForStoreView(paneView);
        }
    }

    @Override
    public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean usePoints) {
        return getMainViewController().containsItemInPurchasedProducts(item, usePoints);
    }

    @Override
    public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean usePoints) {
        return getMainViewController().containsItemsForProductInPurchasedProducts(product, usePoints);
    }

    @Override
    public boolean storeViewCanPlayWithURLForMedia(Uri url, String type) {
        // Local audio is playable only when the file exists and the recorder is not writing it;
        // remote audio always counts as playable; non-audio never.
        if (type.equals("audio")) {
            if (URLUtils.isFileURL(url)) {
                if (!BKFileManager.fileExistsAtPath(url.getPath()))
                    return false;
                return (mAudioRecorder.isStopped() || ! url.equals(mAudioRecorder.getURL()));
            }
            else
                return true;
        }
        return false;
    }

    // StoreBaseView.Delegate
    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView view, String source) {
        return 0;
    }

    // StoreBaseView.Delegate
    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView view, String source) {
        return 0;
    }

    // StoreBaseView.Delegate
    @Override
    public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView view, StoreItem item) {
        return getMainViewController().getPurchasedProductContainsItem(item);
    }

    // StoreBaseView.Delegate
    @Override
    public boolean storeViewIsProductPurchased(StoreBaseView view, StoreProduct product) {
        return getMainViewController().isProductPurchased(product);
    }

    // StoreBaseView.Delegate
    @Override
    public boolean storeViewIsPlayingURLForMedia(Uri url, String mediaType) {
        if (mediaType.equals("audio")) {
            // A null URL means any playing audio counts.
            return mAudioPlayer.isPlaying() && (url == null || url.equals(mAudioPlayer.getURL()));
        } else {
            return false;
        }
    }

    // StoreBaseView.Delegate
    @Override
    public boolean storeViewIsRecordingURLForMedia(Uri videoUrl, String mediaType) {
        if (mediaType.equals("audio")) {
            // A null URL means any recording counts; non-audio media is never reported as
            // recording.
            return mAudioRecorder.isRecording() && (videoUrl == null || videoUrl.equals(mAudioRecorder.getURL()));
        } else {
            return false;
        }
    }

    // StoreBaseView.Delegate
    @Override
    public boolean storeViewIsLandscape(StoreBaseView view) {
        return isLandscape();
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToDismissPopupView(StoreBaseView view) {
        if (mPopupView != null) {
            dismissPopupView();
        }
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToUpdateCatalogView(StoreBaseView view) {
        updateCatalogView();
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToFreezeWithMessage(StoreBaseView view, String message) {
        freezeWithMessage(message);
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView view) {
        unfreeze();
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidScheduleToReloadView(StoreBaseView view, StoreObjectView scheduledView) {
        getTopmostContainerView().scheduleToReloadView(scheduledView);
    }

    // StoreBaseView.Delegate
    @Override
    public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView view, String identifier) {
        // A showcase unit with the identifier is preferred; otherwise a guide unit owned by
        // "__GUIDE__" is built.
        DisplayUnit displayUnit = view.getCatalog().getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            displayUnit = new DisplayUnit(identifier, "showcase", "__GUIDE__", dataDict);
        }
        // Units marked "snooze" by an earlier dismissal are not shown again.
        if (!BKHashMap.getBoolForKey(displayUnit.getDataDict(), "snooze")) {
            presentPopupViewForDisplayUnit(displayUnit, view.getCatalog());
            mPresentingGuidePopup = true;
        }
    }

    // MainStore.StoreObserver
    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long flags) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
        }
    }

    // MainStore.StoreObserver
    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long mode) {
    }

    // MainStore.StoreObserver
    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long mode) {
        updateCatalogView();
    }

    protected void trackScreenForStoreView(StoreBaseView storeView) {
        StoreCatalog catalog = storeView.getCatalog();
        String screenName = storeView.getScreenName();
        DisplayUnit displayUnit = storeView.getDisplayUnit();

        // Views without a screen name or display unit are not tracked.
        if (screenName != null && displayUnit != null) {
            getMainAnalytics().trackScreen(catalog, screenName, displayUnit);
        }
    }

    protected void updateDateLabels() {
        // Refreshes date labels throughout the hierarchy in the standard order.
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateDateLabels();
            }
            containerView.updateDateLabels();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateDateLabels();
        }
        if (mPopupView != null) {
            mPopupView.updateDateLabels();
        }
        mCatalogView.updateDateLabels();
    }

    protected void updateTimeViews() {
        // Same walk for time views.
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateTimeViews();
            }
            containerView.updateTimeViews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateTimeViews();
        }
        if (mPopupView != null) {
            mPopupView.updateTimeViews();
        }
        mCatalogView.updateTimeViews();
    }

    protected void updateExpiryLabels() {
        // Same walk for expiry labels, driven by the 30-second timer.
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateExpiryLabels();
            }
            containerView.updateExpiryLabels();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateExpiryLabels();
        }
        if (mPopupView != null) {
            mPopupView.updateExpiryLabels();
        }
        mCatalogView.updateExpiryLabels();
    }

    protected void updateMediaViews() {
        // Same walk for media views.
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateMediaViews();
            }
            containerView.updateMediaViews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateMediaViews();
        }
        if (mPopupView != null) {
            mPopupView.updateMediaViews();
        }
        mCatalogView.updateMediaViews();
    }

    // MARK: Overriding SubViewController

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Uses the catalog's default layout; a restored layout set in setSubView is applied later
        // by prepare or restore.
        mCatalogView.setLayout(mCatalog.getDefaultLayout());
        mCatalogView.setAvoidsUpdating(mContainerMode);
        mCatalogView.setDelegate(this);
        // The XML size of the detail container becomes the fixed size for flipped detail views.
        mDetailViewSize = mCatalogView.getDetailContainer().getBounds().size();
        // Tablets flip detail views into a centred frame.
        mFlipsDetailView = BaseKit.isTablet();

        prepareCatalogView();

        // 아날리틱스
        trackScreenForStoreView(mCatalogView);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Observers and delegates are registered while visible; the storage delegates are taken
        // over from whoever held them.
        getMainStore().addObserver(this);
        getMainCloud().addObserver(this);
        getBooksStorage().setDelegate(this);
        getFileStorage().setDelegate(this);

        updateCatalogView();
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        startExpiryTimer();
        startDateTimer();

        // Music paused on disappearing resumes here.
        if (mBgmPlayer.isPaused()) {
            mBgmPlayer.play();
        }

        // A rotation missed while hidden is applied now; rotateToOrientation clears the flag.
        if (mNeedsReloading) {
            Log.e(getClass().getName(), "mNeedsReloading is false");
            Log.e(getClass().getName(), "rotateToOrientation is called");
            rotateToOrientation(getOrientation());
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // The storage delegates are cleared only if still this controller, so another controller
        // that took them keeps them.
        if (getBooksStorage().getDelegate() == this) {
            getBooksStorage().setDelegate(null);
        }
        if (getFileStorage().getDelegate() == this) {
            getFileStorage().setDelegate(null);
        }
        getMainStore().removeObserver(this);
        getMainCloud().removeObserver(this);
        suspendObjectsOnCurrentView();
        stopExpiryTimer();
        stopDateTimer();
        // Only playing music is paused, so stopped music stays stopped.
        if (mBgmPlayer.isPlaying()) {
            mBgmPlayer.pause();
        }
    }

    // BKTouchResponder
    @Override
    public void touchesBegan(MotionEvent event) {

    }

    // BKTouchResponder
    @Override
    public void touchesMoved(MotionEvent event) {

    }

    // BKTouchResponder
    @Override
    public void touchesEnded(MotionEvent event) {
        // A tap ending outside the detail container's bounds dismisses the detail stack; this only
        // fires through the dim view set up for flipped detail views.
        int count = event.getPointerCount();
        if (count > 0) {
            StoreContainerView containerView = getTopmostContainerView();
            Point location = BKView.getLocationInView(event, containerView.getDetailContainer());
            if (!containerView.getDetailContainer().getBounds().contains(location)) {
                dismissDetailView();
            }
        }
    }

    // BKTouchResponder
    @Override
    public void touchesCancelled(MotionEvent event) {

    }

    protected void submitFormDataForCatalogWithParams(HashMap<String, Object> formData, StoreCatalog catalog, PapyrusActionParams params) {
        String name;

        // Stores form data as a display unit in the first container named, checked as collection,
        // showcase, panes, banner; without "display-unit" a fixed identifier per type is used.
        name = params.valueForProperty("collection");

        if (name != null) {
            DisplayUnit displayUnit;
            String identifier;
            HashMap<String, Object> dataDict;

            identifier = params.valueForProperty("display-unit", "__COLLECTION__");
            dataDict = getDataDictForFormData(formData, params);
            displayUnit = new DisplayUnit(identifier, "collection", name, dataDict);
            catalog.setDisplayUnitInCollectionOfName(displayUnit, name);
            // The new unit is cached as well as stored in its container.
            catalog.cacheDisplayUnit(displayUnit);
            
            return;
        }

        name = params.valueForProperty("showcase");

        if (name != null) {
            DisplayUnit displayUnit;
            String identifier;
            HashMap<String, Object> dataDict;

            identifier = params.valueForProperty("display-unit", "__SHOWCASE__");
            dataDict = getDataDictForFormData(formData, params);
            displayUnit = new DisplayUnit(identifier, "showcase", name, dataDict);
            catalog.setDisplayUnitInShowcaseOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);

            return;
        }

        name = params.valueForProperty("panes");

        if (name != null) {
            DisplayUnit displayUnit;
            String identifier;
            HashMap<String, Object> dataDict;

            identifier = params.valueForProperty("display-unit", "__PANES__");
            dataDict = getDataDictForFormData(formData, params);
            displayUnit = new DisplayUnit(identifier, "panes", name, dataDict);
            catalog.setDisplayUnitInPanesOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);

            return;
        }

        name = params.valueForProperty("banner");

        if (name != null) {
            DisplayUnit displayUnit;
            String identifier;
            HashMap<String, Object> dataDict;

            identifier = params.valueForProperty("display-unit", "__BANNER__");
            dataDict = getDataDictForFormData(formData, params);
            displayUnit = new DisplayUnit(identifier, "banner", name, dataDict);
            catalog.setDisplayUnitInBannerOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);

            return;
        }
    }

    protected void submitFormDataToCloudWithParams(HashMap<String, Object> formData, PapyrusActionParams params) {
        String identifier;

        // Requires "display-unit"; otherwise nothing is sent and the flag stays off, so the
        // success callbacks ignore this submission.
        identifier = params.valueForProperty("display-unit");

        if (identifier != null) {
            freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_registering, "\ub4f1\ub85d \uc911..."));
            getMainCloud().saveUserDataForIdentifier(formData, identifier);
            mSubmittingToCloud = true;
        }
    }

    protected void submitFormDataToURLWithParams(HashMap<String, Object> formData, Uri url, PapyrusActionParams params) {
        String identifier;

        identifier = params.valueForProperty("display-unit");

        // Same identifier requirement; the parameters are kept for storing the result on success.
        if (identifier != null) {
            freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_registering, "\ub4f1\ub85d \uc911..."));
            getMainStore().submitDataToURL(formData, url);
            mSubmittingToURL = true;
            mParamsForSubmitting = params;
        }
    }

    /**
     * Every store view updates status and subviews in the standard order, then date, media and
     * time views refresh.
     */
    public void updateCatalogView() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateStatus();
                detailView.updateSubviews();
            }
            containerView.updateStatus();
            containerView.updateSubviews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateStatus();
            detailView.updateSubviews();
        }
        if (mPopupView != null) {
            mPopupView.updateStatus();
            mPopupView.updateSubviews();
        }
        mCatalogView.updateStatus();
        mCatalogView.updateSubviews();

        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    public void updatePointsLabelsOnCurrentView() {
        // Points are inquired only when the topmost view shows them.
        if (getTopmostStoreView().needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public void suspendObjectsOnCurrentView() {
        getTopmostStoreView().didSuspend();
    }

    public void togglePlayingBGM() {
        // Toggling persists the disabled state per catalog and refreshes the bgm button.
        if (!mPlayingBGM) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            getMainStore().setBgmDisabled(false, mCatalog);
            mPlayingBGM = true;
        }
        else {
            mBgmPlayer.stop();
            getMainStore().setBgmDisabled(true, mCatalog);
            mPlayingBGM = false;
        }
        updateCatalogView();
    }

    /**
     * Script-facing object forwarding calls to the controller; each call checks mActivated under
     * the object's lock, so after deactivate every call does nothing or returns null.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreViewBaseController mController;
        private boolean mActivated;

        private HashMap<String, Object> toDictionary(JSValue object) {
            // Null script values give a null dictionary.
            return object != null ? JSValueUtils.toDictionary(object) : null;
        }

        private String toString(JSValue object) {
            // Non-string values give null.
            return object != null && object.isString() ? object.toString() : null;
        }

        public Bridge(BKScriptContext context, StoreViewBaseController controller) throws JSException {
            super(context, Export.class);
            mController = controller;
            // Active from creation until deactivate is called.
            mActivated = true;
        }

        @Override
        public void action(String action, JSValue context) {
            synchronized (this) {
                if (mActivated) {
                    HashMap<String, Object> ctx = toDictionary(context);
                    // The script context becomes the action's context dictionary, fired on the
                    // main thread by the controller.
                    mController.scriptDidFireAction((BKScriptContext) this.context, action, ctx);
                }
            }
        }

        @Override
        public void points(String sid, JSValue callback) {
            synchronized (this) {
                if (mActivated) {
                    mController.scriptPointsForIdentifier((BKScriptContext) context, sid, callback);
                }
            }
        }

        @Override
        public void membership(String sid, JSValue callback) {
            synchronized (this) {
                if (mActivated) {
                    mController.scriptMembershipForIdentifier((BKScriptContext) context, sid, callback);
                }
            }
        }

        @Override
        public Object module(String sid, JSValue key) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptModuleForKey((BKScriptContext) context, sid, toString(key));
                }
                return null;
            }
        }

        @Override
        public Object data(String sid, String name) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptDataForKeyWithIdentifier((BKScriptContext) context, sid, name);
                }
                return null;
            }
        }

        @Override
        public Object value(String key) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptValueForKey((BKScriptContext) context, key);
                }
                return null;
            }
        }

        @Override
        public Object status(String key) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptStatusForKey((BKScriptContext) context, key);
                }
                return null;
            }
        }

        @Override
        public StoreBaseView.Bridge view(String sid) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptViewForIdentifier((BKScriptContext) context, sid);
                }
                return null;
            }
        }

        @Override
        public PapyrusObjectView.Bridge object(String oid) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptObjectForIdentifier((BKScriptContext) context, oid);
                }
                return null;
            }
        }

        @Override
        public MyBooksItemList.Bridge bookcase(String sid) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptBookcaseForIdentifier((BKScriptContext) context, sid);
                }
                return null;
            }
        }

        @Override
        public StoreCatalog.Bridge catalog(String cid) {
            synchronized (this) {
                if (mActivated) {
                    return mController.scriptCatalogForIdentifier((BKScriptContext) context, cid);
                }
                return null;
            }
        }

        /**
         * Cuts the bridge off from the controller; already queued work is not cancelled.
         */
        public void deactivate() {
            synchronized (this) {
                mActivated = false;
            }
        }
    }

    // Methods exposed to scripts through Bridge
    public interface Export {
        /**
         * Methods callable from scripts; each maps to a script* method of the controller.
         */
        void action(String action, JSValue context);

        MyBooksItemList.Bridge bookcase(String sid);

        StoreCatalog.Bridge catalog(String cid);

        Object data(String sid, String name);

        void membership(String sid, JSValue callback);

        Object module(String sid, JSValue key);

        PapyrusObjectView.Bridge object(String oid);

        void points(String sid, JSValue callback);

        Object status(String key);

        Object value(String key);

        StoreBaseView.Bridge view(String sid);
    }
}
