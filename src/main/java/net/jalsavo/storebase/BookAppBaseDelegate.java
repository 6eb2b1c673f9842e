/*
 * Acts as the application delegate, hooking app lifecycle events, push registration and incoming
 * URLs into the main controller and the shared store. At launch, willFinishLaunching fetches the
 * MainStore singleton, subscribes this object as its observer and starts GCM registration, and
 * willTerminate drops that subscription again. Foreground, background and screen-off events go
 * first to the superclass and then to the MainViewBaseController returned by getMainController.
 * Incoming URLs are routed by host to app actions, scripts, events or coupons, and
 * registerObjectClasses binds view classes to type strings. Of the many store callbacks, only a
 * successful device-token registration does anything here.
 */
package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.ScreenLockerService;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Extends the Papyrus app delegate and implements every MainStore.StoreObserver callback, mostly
 * with empty bodies, so a subclass overrides only the ones it needs.
 */
public class BookAppBaseDelegate extends PapyrusAppDelegate implements MainStore.StoreObserver {
	/**
	 * Shared store singleton, assigned in willFinishLaunching once the superclass accepts the
	 * launch. It is null before that, and it is used by willTerminate and by the event URL branch.
	 */
	protected MainStore mMainStore;

	/**
	 * Store setup and GCM registration run only when the superclass accepts the launch. On false,
	 * nothing is subscribed and false is passed back to the caller.
	 */
	@Override
	public boolean willFinishLaunching(Intent intent) {
		if (super.willFinishLaunching(intent)) {
			mMainStore = MainStore.getMainStore();
			// Subscribes this delegate to store callbacks; the matching removeObserver call is in
			// willTerminate.
			mMainStore.addObserver(this);

			// The last launch step either requests a push token or caches the one GCM already
			// holds.
			registerGCM();

			return true;
		}

		return false;
	}

	/**
	 * Sends the first foreground notification during launch through this class's own override, so
	 * the main controller receives it as well as the superclass.
	 */
	@Override
	public boolean didFinishLaunching(Intent intent) {
		if (super.didFinishLaunching(intent)) {
			this.didEnterForeground();
			return true;
		}

		return false;
	}
	
	/**
	 * Reads the sender id from the app settings path Google/GCMSender. Without one, push
	 * registration is skipped entirely.
	 */
	private void registerGCM() {
		String senderID = AppSettings.getMainSettings().getStringAtPath("Google/GCMSender");
		if (senderID != null) {
            // GCMRegistrar returns an empty string when the device has no registration yet. That
            // empty token triggers a new registration request, and the token it yields is
            // delivered through the GCM library's callbacks rather than returned here.
            String deviceToken = GCMRegistrar.getRegistrationId(this);
            if (deviceToken.equals("")) {
                GCMRegistrar.register(this, senderID);
            }
			else {
				// An existing registration is only cached in preferences here; nothing is sent to
				// the store by this call.
				this.registerDeviceToken(deviceToken);
			}
		}
	}
	
	/**
	 * The screen locker service starts before the superclass finishes its boot handling, and only
	 * when the user has enabled it in UserSettings.
	 */
	@Override
	public void didCompleteBooting() {
		if (UserSettings.getMainSettings().isScreenLockerEnabled()) {
			this.startService(new Intent(this, ScreenLockerService.class));
		}
		super.didCompleteBooting();
	}

	/**
	 * Unsubscribes from the store after the superclass has handled termination; this pairs with
	 * addObserver in willFinishLaunching.
	 */
	@Override
	public void willTerminate() {
		super.willTerminate();
		
		mMainStore.removeObserver(this);
	}

	/**
	 * The superclass handles the event first, then it is forwarded to the main activity.
	 * didFinishLaunching also calls this once at launch.
	 */
	@Override
	public void didEnterForeground() {
		super.didEnterForeground();		
		this.getMainController().didEnterForeground();
	}

	@Override
	public void didEnterBackground() {
		super.didEnterBackground();
		// Mirrors didEnterForeground: superclass first, then the main controller.
		this.getMainController().didEnterBackground();
	}

	@Override
	public void didScreenTurnOff() {
		super.didScreenTurnOff();
		// With a passcode set, the app is locked until it is entered again.
		if (UserSettings.getMainSettings().hasPasscode()) {
			this.getMainController().presentPasscodeView();
		}
	}

	@Override
	protected void didChangeFromDeviceID(String oldDeviceID) {
		super.didChangeFromDeviceID(oldDeviceID);
		// The repair itself is requested once, by MainViewBaseController.configureDevice.
	}

	/**
	 * Alert button clicks are ignored for every alert id and button index.
	 */
	@Override
	protected void didClickButtonAtIndex(int alertID, int buttonIndex) {
	}

	@Override
	public boolean handleOpenURL(Uri openedURL) {
        // This holds the URL's host, not its scheme. For example, a URL with host app, path
        // /reader and query action=open gives identifier reader, and the action is scheduled for
        // that app.
        final String scheme = openedURL.getHost();
		final List<String> path = openedURL.getPathSegments();

		if (scheme != null && scheme.equals("app")) {			
			String identifier;
			// Only the first path segment becomes the app identifier; later segments are ignored,
			// and an empty path leaves the identifier null.
			if (path != null && path.size() > 0) {
				identifier = path.get(0);
			}
			else {
				identifier = null;
			}
            
			// The query parameters become the data dict that is handed to the main controller.
			HashMap<String,Object> dataDict = URLUtils.parseParams(openedURL.getQuery());
			// Sets subview to __MAIN__ when the query names none, so every dict that reaches the
			// controller carries a subview key.
			if (BKHashMap.getStringForKey(dataDict, "subview") == null)
				dataDict.put("subview", "__MAIN__");
            
			// An action takes precedence over a script when both keys are present. With an
			// identifier the action is scheduled for that app; without one it runs at once.
			if (BKHashMap.getStringForKey(dataDict, "action") != null) {
				if (identifier != null) {
					this.getMainController().scheduleActionForDataDictWithAppIdentifier(dataDict, identifier);
				}
				else {
					this.getMainController().performActionForDataDict(dataDict);
				}
				return true;
			}
			else if (BKHashMap.getStringForKey(dataDict, "script") != null) {
				if (identifier != null) {
					this.getMainController().scheduleScriptForDataDictWithAppIdentifier(dataDict, identifier);
				}
				else {
					this.getMainController().performScriptForDataDict(dataDict);
				}
				return true;
			}
			else {
				// With neither an action nor a script, the URL just opens the named app. Without
				// an identifier nothing happens, yet the URL is still reported as handled.
				if (identifier != null) {
					this.getMainController().openAppForIdentifier(identifier);
				}
			}
			return true;
		}
		else if (scheme != null && scheme.equals("event")) {
			// The event is looked up asynchronously by its identifier, and the callback prompts it
			// on the main controller. A URL with no path does nothing but is still reported as
			// handled.
			if (path != null && path.size() > 0) {
				final String identifier = path.get(0);
				RunBlock run = new RunBlock() {
					@Override
					public void run(Object arg) {
                        // The store passes its result as a plain Object, so it is cast back to
                        // StoreEvent before prompting.
                        StoreEvent event = (StoreEvent)arg;
						BookAppBaseDelegate.this.getMainController().promptEvent(event);
					}
				};
				mMainStore.queryEventForIdentifier(identifier, run);
			}
			return true;
		}
		else if (scheme != null && scheme.equals("coupon")) {
			if (path != null && path.size() > 0) {
				String identifier = path.get(0);
				// The coupon is built from the first path segment alone and handed to the main
				// controller for registration.
				StoreCoupon coupon = new StoreCoupon(identifier);
				this.getMainController().registerCoupon(coupon);
			}
			return true;
		}
        // Any other host, or a URL with no host, falls through to the superclass.
        return super.handleOpenURL(openedURL);
	}

	/**
	 * Superclass registrations run first, and then this method adds its own view classes under
	 * their type strings.
	 */
	@Override
	public void registerObjectClasses() {
		super.registerObjectClasses();

		// Top-level object types map to views through the PapyrusObjectView registry.
		PapyrusObjectView.registerObjectClassForType(PanesObjectView.class, "panes");
		PapyrusObjectView.registerObjectClassForType(BannerObjectView.class, "banner");
		PapyrusObjectView.registerObjectClassForType(ShowcaseObjectView.class, "showcase");
		PapyrusObjectView.registerObjectClassForType(CardObjectView.class, "card");
        PapyrusObjectView.registerObjectClassForType(CellObjectView.class, "cell");
        PapyrusObjectView.registerObjectClassForType(WidgetObjectView.class, "widget");

        // Showcase subtypes live in ShowcaseObjectView's own registry. Dotted names such as
        // rss.jukebox and podcast.media are keys separate from rss and podcast.
        ShowcaseObjectView.registerObjectClassForType(JukeboxObjectView.class, "jukebox");
		ShowcaseObjectView.registerObjectClassForType(MediaObjectView.class, "media");
		ShowcaseObjectView.registerObjectClassForType(EpisodeObjectView.class, "episode");
		ShowcaseObjectView.registerObjectClassForType(PackagesObjectView.class, "packages");
        ShowcaseObjectView.registerObjectClassForType(BookcaseObjectView.class, "bookcase");
		ShowcaseObjectView.registerObjectClassForType(BookcasesObjectView.class, "bookcases");
		ShowcaseObjectView.registerObjectClassForType(ReadingsObjectView.class, "readings");
		ShowcaseObjectView.registerObjectClassForType(AppsObjectView.class, "apps");
		ShowcaseObjectView.registerObjectClassForType(ItemsObjectView.class, "items");
		ShowcaseObjectView.registerObjectClassForType(StatisticsObjectView.class, "stats");
		ShowcaseObjectView.registerObjectClassForType(MarksObjectView.class, "marks");
		ShowcaseObjectView.registerObjectClassForType(ReviewsObjectView.class, "reviews");
		ShowcaseObjectView.registerObjectClassForType(PurchasesObjectView.class, "purchases");
		ShowcaseObjectView.registerObjectClassForType(CouponsObjectView.class, "coupons");
		ShowcaseObjectView.registerObjectClassForType(WishListObjectView.class, "wishlist");
		ShowcaseObjectView.registerObjectClassForType(FolderObjectView.class, "folder");
		ShowcaseObjectView.registerObjectClassForType(ContactsObjectView.class, "contacts");
		ShowcaseObjectView.registerObjectClassForType(PhotosObjectView.class, "photos");
		ShowcaseObjectView.registerObjectClassForType(CalendarObjectView.class, "calendar");
		ShowcaseObjectView.registerObjectClassForType(YouTubeObjectView.class, "youtube");
		ShowcaseObjectView.registerObjectClassForType(FacebookObjectView.class, "facebook");
		ShowcaseObjectView.registerObjectClassForType(RssObjectView.class, "rss");
		ShowcaseObjectView.registerObjectClassForType(RssJukeboxView.class, "rss.jukebox");
		ShowcaseObjectView.registerObjectClassForType(RssMediaView.class, "rss.media");
		ShowcaseObjectView.registerObjectClassForType(RssObjectView.class, "rss");
		ShowcaseObjectView.registerObjectClassForType(PodcastObjectView.class, "podcast");
        ShowcaseObjectView.registerObjectClassForType(PodcastJukeboxView.class, "podcast.jukebox");
        ShowcaseObjectView.registerObjectClassForType(PodcastMediaView.class, "podcast.media");

        // Image and chart views use their own registries, so one type string can map to different
        // classes in each. For example, youtube maps to a showcase view and to an image view, and
        // stats maps to a showcase view and to a chart view.
        PapyrusImageView.registerObjectClassForType(AppImageView.class, "app");
		PapyrusImageView.registerObjectClassForType(YouTubeImageView.class, "youtube");

        PapyrusChartView.registerObjectClassForType(StatisticsChartView.class, "stats");
	}

	/**
	 * Casts whatever BaseKit reports as the main activity. An activity of another type there makes
	 * this throw ClassCastException, and every controller forward in this class depends on this
	 * method.
	 */
	public MainViewBaseController getMainController() {
		return (MainViewBaseController)BaseKit.getMainActivity();
	}
	
	/**
	 * Prefers the token cached in preferences under BookApp:deviceToken, then falls back to the
	 * current GCM registration id. It returns an empty string only if both are null, and GCM
	 * itself yields an empty string when the device is not registered.
	 */
	public String getDeviceToken() {
		SharedPreferences defaultPrefs = BaseKit.getDefaultPreferences();
		String deviceToken = defaultPrefs.getString("BookApp:deviceToken", null);
		if (deviceToken != null) {
			return deviceToken;
		}
		
        deviceToken = GCMRegistrar.getRegistrationId(this.getBaseContext());
        if (deviceToken != null) {
            return deviceToken;
        }

		return "";
	}
	
	/**
	 * Stores the token under the same key that getDeviceToken reads. apply updates the in-memory
	 * preferences at once and writes them to disk in the background.
	 */
	public void registerDeviceToken(String deviceToken) {
		SharedPreferences defaultPrefs = BaseKit.getDefaultPreferences();
		SharedPreferences.Editor prefs = defaultPrefs.edit();
		prefs.putString("BookApp:deviceToken", deviceToken);
		prefs.apply();
	}

    /**
     * Every empty store callback from here on leaves its notification unhandled unless a subclass
     * overrides it.
     */
    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {
    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> pointsInvoices) {
    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String storeID, PointsInvoice invoice) {
    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String storeID, int errorCode) {
    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints storePoints, PointsInvoice invoice) {
    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints storePoints, int errorCode) {
    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> membershipInvoices) {
    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String storeID, MembershipInvoice invoice) {
    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String storeID, int errorCode) {
    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean isAdult) {
    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {
    }

    /**
     * Catalog, showcase, collection and banner updates, including progress and failure reports,
     * are all ignored here.
     */
    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
    }

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long totalBytes) {
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedBytes) {
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int errorCode) {
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerID) {
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerID, int errorCode) {
    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageID) {
    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageID, int errorCode) {
    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String productID) {
    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String productID, int errorCode) {
    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String appID) {
    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String appID, int errorCode) {
    }

    /**
     * File and item download progress callbacks do nothing here, so download state must be tracked
     * elsewhere.
     */
    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long contentsSize) {
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedBytes) {
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String filePath) {
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {
    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long totalBytes) {
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedBytes) {
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {
    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String storeID) {
    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> failedIdentifiers) {
    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String storeID, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> storeIDs, int errorCode) {
    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productDict) {
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productDict, int errorCode) {
    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String storeID) {
    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> series, ArrayList<String> failedIdentifiers) {
    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String storeID, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> storeIDs, int errorCode) {
    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String storeID) {
    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> failedIdentifiers) {
    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String storeID) {
    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String storeID, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> storeIDs, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String storeID, int errorCode) {
    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String storeID) {
    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> failedIdentifiers) {
    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String storeID, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> storeIDs, int errorCode) {
    }

    /**
     * Token and invoice processing results, along with their invoice lists, are ignored as well.
     */
    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken storeToken, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice paymentInvoice, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String storeID) {
    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> failedIdentifiers) {
    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String storeID, int errorCode) {
    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> storeIDs, int errorCode) {
    }

    /**
     * Purchase outcomes, for both single products and lists, are not acted on by this delegate.
     */
    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int errorCode) {
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {
    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date currentDate) {
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String appID) {
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> failedIdentifiers) {
    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String appID, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> appIDs, int errorCode) {
    }

    /**
     * The store's event result is ignored here; the event URL branch gets its event through the
     * RunBlock passed to queryEventForIdentifier instead.
     */
    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String eventID) {
    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String eventID, int errorCode) {
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String notificationID) {
    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String notificationID, int errorCode) {
    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int errorCode) {
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String adID) {
    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String adID, int errorCode) {
    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> dataDict, Uri url, HashMap<String, Object> returnDict) {
    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> dataDict, Uri url, int errorCode) {
    }

    /**
     * Coupon registration and exchange results are not handled here, even for coupons that arrive
     * through the coupon URL branch.
     */
    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
    }

    /**
     * This is the only store callback with a body. Once the store confirms the token, it marks the
     * GCM registration as known to the server through GCMRegistrar.
     */
    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {
        GCMRegistrar.setRegisteredOnServer(this, true);
    }

    /**
     * A failed registration leaves the GCM server flag as it was, because this callback does
     * nothing.
     */
    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
    }

    /**
     * Unregistering does not clear the server flag that storeDidRegisterDeviceToken sets.
     */
    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {
    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
    }

    /**
     * Repair results that follow a device id change are not acted on here.
     */
    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {
    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int errorCode) {
    }
}
