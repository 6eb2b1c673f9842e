/*
 * Builds a store page from SBML objects and keeps it current. sbmlViewCreateViewForObject reuses a
 * cached view, asks the delegate, or builds a stock one. It then files buttons, labels and image
 * views by role under product, item, file, membership, points, catalog, URL or time-source keys in
 * the m...Dict maps. Store queries answer through callbacks that register the view, usually after
 * checking that it was not destroyed, and updateStatus later walks every map to refresh each
 * registered view from the store, storage and cloud objects the delegate supplies. Nested
 * showcase, panes, banner, card, cell and widget views get their page, cell, header and toolbar
 * views from the data-source methods here, each extending its display unit before it is filled. A
 * lazily loaded script context runs the scripts named by controls and actions; it wraps include,
 * require and fetch and exposes this view through Bridge.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTimeProfile;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StorePoints;
import java.lang.reflect.Method;
import java.util.Calendar;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusWebView;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreModuleResourceLoader;
import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;
import android.view.ViewGroup;
import java.text.DecimalFormat;
import java.util.Set;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Sbml;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.tracker.MainTracker;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import java.util.TimeZone;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.WishList;
import android.graphics.Color;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.basekit.FontUtils;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import android.graphics.drawable.BitmapDrawable;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.basekit.TimerUtils;
import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import net.jalsavo.papyrus.basekit.BKScrollView;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExport {
    /**
     * Holds the buttons created with type "bgm". updateActionButtons, which runs at the end of
     * updateStatus, sets each one's selected state from isPlayingBGM so it follows
     * background-music playback.
     */
    protected ArrayList<PapyrusButton> mActionButtons;
    /**
     * Set true by release and reset to false at the start of each extendDisplayUnit. The extension
     * callbacks still mark the unit extended, but they skip didFinishExtendJobs while this is
     * true, so a released view never runs its completion or post-extend handlers.
     */
    protected boolean mCancelExtending;
    private StoreCatalog mCatalog;
    /**
     * Registration map for notice marks: catalog identifier, then role key, then the views
     * registered under it. The other m...Dict maps below have the same two-level shape. The
     * setObjectForKeyWith... helpers fill them and updateStatus walks them.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
    /**
     * Date labels created without text; updateDateLabels resets each of them to the current time.
     */
    protected ArrayList<PapyrusLabel> mDateLabels;
    /**
     * Per-label date that, when present, updateDateLabel shows instead of the date it is given.
     */
    protected HashMap<PapyrusLabel, Date> mDatesDict;
    /**
     * View used as the default cover. It is the last cover-type image, photo or button created
     * here, or a transparent centred view made on first request by getDefaultCoverView.
     * resetSubviews clears it.
     */
    protected View mDefaultCoverView;
    protected Delegate mDelegate;
    /**
     * Set by didDisappear and cleared by setDisplayUnit. While it is set, the script runners use
     * the context already loaded instead of calling getScriptContext, so a page that has gone away
     * never creates a new context.
     */
    protected boolean mDisappeared;
    private DisplayUnit mDisplayUnit;
    /**
     * The file last found downloading by a download button or label update. The progress timer
     * redraws every view in mDownloadingFileViews with this file's progress.
     */
    protected StoreFile mDownloadingFile;
    /**
     * Views showing file download progress. The list is created on first registration and is
     * cleared and set to null by resetDownloadingViews.
     */
    protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
    /**
     * The item last found downloading by a purchase, download or update control. The timer shows
     * its progress on every view in mDownloadingItemViews.
     */
    protected StoreItem mDownloadingItem;
    /**
     * Views showing item download progress, filled by setDownloadingViewForItem without
     * duplicates.
     */
    protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
    /**
     * Repeating timer that refreshes download progress. It is non-null exactly while it runs,
     * because startDownloadingTimer sets it and stopDownloadingTimer cancels it and sets it to
     * null.
     */
    protected Timer mDownloadingTimer;
    /**
     * When true, both expiry-label updaters hide the label after computing its text, whatever the
     * expiry state is.
     */
    private boolean mExpiryLabelsHidden;
    /**
     * True from the start of extendDisplayUnit until didFinishExtendJobs.
     * schedulePostExtendHandler defers its handler while this is set.
     */
    protected boolean mExtendingDisplayUnit;
    /**
     * File registrations keyed by "prefix:filename", where the prefix is the base path given at
     * registration. updateStatus splits the key at ":" to look the file up again.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
    /**
     * Info labels grouped by info type, such as "user-id" or "app-version". updateStatus reruns
     * updateInfoLabelForType on each of them.
     */
    protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
    /**
     * When profiling, switches the stats label to white text on black instead of black on
     * translucent white.
     */
    protected boolean mInvertsStats;
    /**
     * Item registrations: item identifier, then a role such as "downloadButton" or
     * "readingProgressLabel", then the views.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
    private String mLayout;
    /**
     * Membership registrations keyed by membership identifier, then by role.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
    /**
     * Set when a points label is bound to a product. needsInquiringPoints reports it, together
     * with the same flag from nested store views.
     */
    protected boolean mNeedsInquiringPoints;
    /**
     * Objects detached by cacheObjects so their views can be reused while reloadData rebuilds.
     * getCachedViewForObject removes each reused entry, and purgeCachedObjects releases the rest
     * and sets the list to null.
     */
    protected ArrayList<PapyrusObject> mObjectCache;
    /**
     * Panes views among the created store views, kept for unloadOffscreenViews.
     */
    private ArrayList<PanesObjectView> mPanesViews;
    /**
     * Points registrations keyed by points identifier, then by role.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
    /**
     * The single handler to run after the current extension finishes. A second schedule during the
     * same extension replaces the first.
     */
    protected RunBlock mPostExtendHandler;
    /**
     * Product registrations keyed by product identifier, then by role.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
    /**
     * Loader taken from the owning view by setOwner. When it is null, getResourceLoader asks the
     * topmost content view or the catalog instead.
     */
    protected PapyrusResourceLoader mResourceLoader;
    /**
     * Script context created lazily by getScriptContext. setDisplayUnit drops it, so the next use
     * loads a fresh one.
     */
    protected BKScriptContext mScriptContext;
    /**
     * Showcase views among the created store views. getShowcaseView returns the first one, and the
     * sort and unload methods walk all of them.
     */
    private ArrayList<ShowcaseObjectView> mShowcaseViews;
    /**
     * Corner or centre where layoutStatsLabel places the stats label; set to top-left when
     * profiling is on.
     */
    protected BKGeometry.BKGravity mStatsGravity;
    /**
     * Label showing profile timings. It is created in initSubviews only when BaseKit.usesProfile()
     * is true, so finishProfile and layoutStatsLabel need profiling enabled.
     */
    protected BKLabel mStatsLabel;
    /**
     * Timer reset by startProfile and read by finishProfile; it exists only when profiling is
     * enabled.
     */
    protected BKTimeProfile mStatsProfile;
    /**
     * Every StoreObjectView created through sbmlViewCreateViewForObject. Status, date, time,
     * media, form and lookup calls recurse into these.
     */
    private ArrayList<StoreObjectView> mStoreViews;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    /**
     * Time registrations keyed by time-source name, then by "timeLabel" or "timeProgressView".
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
    /**
     * Media registrations keyed by the URI's string form. updateMediaViews parses each key back
     * into a Uri.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;

    public StoreBaseView(Context context) {
        super(context);
    }

    /**
     * Reuses a cached view for the object, if there is one. It points the view's owner at this
     * store view and its delegate at the SBML view now asking, because the cached view belonged to
     * an earlier build. Returns null when nothing in the cache matches.
     */
    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusSbmlView delegate) {
        PapyrusObjectView view = getCachedViewForObject(object);
        if (view != null) {
            view.setOwner(this);
            view.setDelegate(delegate);
        }
        return view;
    }

    public StoreBaseView(Context context, Rect rect) {
        super(context, rect);
    }

    public StoreBaseView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public StoreBaseView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * Scans the cache for an object of the same type whose view reports itself equal to the new
     * object. The match takes over the new object through replaceObject, and its entry is removed
     * so that view is handed out only once. The loop returns right after the removal, so the list
     * is never changed while it is still being iterated.
     */
    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object) {
        for (PapyrusObject cachedObject : BKArrayList.safeArray(mObjectCache))
        {
            if (cachedObject.getType().equals(object.getType()))
            {
                PapyrusObjectView view = (PapyrusObjectView)cachedObject.getView();
                if (view != null && view.isEqualToObject(object))
                {
                    view.replaceObject(object);
                    mObjectCache.remove(cachedObject);
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Returns the views registered under key for a catalog, or null when the catalog or the key
     * was never registered. The seven lookups below work the same way on their own maps.
     */
    private ArrayList<Object> getObjectForKeyWithCatalogIdentifier(String key, String catalogIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mCatalogsDict.get(catalogIdentifier);
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    private ArrayList<Object> getObjectForKeyWithFilename(String key, String filename, String category) {
        // The key must be built exactly as setObjectForKeyWithFilename builds it; for example,
        // category "/data/shop" and filename "a.zip" give "/data/shop:a.zip".
        String str = String.format("%s:%s", category, filename);
        HashMap<String, ArrayList<Object>> dict = mFilesDict.get(str);
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    private ArrayList<Object> getObjectForKeyWithItemIdentifier(String key, String itemIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mItemsDict.get(itemIdentifier);
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    private ArrayList<Object> getObjectForKeyWithMembershipIdentifier(String key, String membershipIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mMembershipsDict.get(membershipIdentifier);
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    private ArrayList<Object> getObjectForKeyWithPointsIdentifier(String key, String pointsIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mPointsDict.get(pointsIdentifier);
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    private ArrayList<Object> getObjectForKeyWithProductIdentifier(String key, String productIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mProductsDict.get(productIdentifier);
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    private ArrayList<Object> getObjectForKeyWithTimeSource(String key, String time) {
        HashMap<String, ArrayList<Object>> dict = mTimesDict.get(time);
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    private ArrayList<Object> getObjectForKeyWithURL(String key, Uri uri) {
        // Keys are the URI's string form, so two URIs match only when toString gives the same
        // text.
        HashMap<String, ArrayList<Object>> dict = mURLsDict.get(uri.toString());
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    /**
     * Starts from the descendant's parent, so the descendant itself is never returned even if it
     * is a StoreBaseView. Returns the nearest StoreBaseView ancestor, or null once the parent
     * chain runs out.
     */
    public static StoreBaseView getStoreViewForDescendant(View descendant) {
        View parent = (View)descendant.getParent();
        while (true) {
            if (parent != null) {
                if (parent instanceof StoreBaseView) {
                    return (StoreBaseView)parent;
                }
                parent = (View)parent.getParent();
                continue;
            }
            break;
        }
        return null;
    }

    /**
     * Appends the object to the list under catalogIdentifier and key, creating the inner map and
     * the list on first use. Duplicates are kept, so a view registered twice is updated twice. The
     * seven setters below follow the same pattern.
     */
    private void setObjectForKeyWithCatalogIdentifier(Object object, String key, String catalogIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mCatalogsDict.get(catalogIdentifier);
        if (dict == null) {
            dict = new HashMap<>();
            mCatalogsDict.put(catalogIdentifier, dict);
        }

        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<>();
            dict.put(key, array);
        }

        array.add(object);
    }

    private void setObjectForKeyWithFilename(Object object, String key, String filename, String category) {
        // Uses the same composite "category:filename" key as the lookup, for example
        // "/data/shop:a.zip".
        String keyPath = String.format("%s:%s", category, filename);
        HashMap<String, ArrayList<Object>> dict = mFilesDict.get(keyPath);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mFilesDict.put(keyPath, dict);
        }
        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }
        array.add(object);
    }

    private void setObjectForKeyWithItemIdentifier(Object object, String key, String itemIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mItemsDict.get(itemIdentifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mItemsDict.put(itemIdentifier, dict);
        }
        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }
        array.add(object);
    }

    private void setObjectForKeyWithMembershipIdentifier(Object object, String key, String membershipIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mMembershipsDict.get(membershipIdentifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mMembershipsDict.put(membershipIdentifier, dict);
        }
        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }
        array.add(object);
    }

    private void setObjectForKeyWithPointsIdentifier(Object object, String key, String pointsIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mPointsDict.get(pointsIdentifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mPointsDict.put(pointsIdentifier, dict);
        }
        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }
        array.add(object);
    }

    private void setObjectForKeyWithProductIdentifier(Object object, String key, String productIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mProductsDict.get(productIdentifier);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mProductsDict.put(productIdentifier, dict);
        }
        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }
        array.add(object);
    }

    private void setObjectForKeyWithTimeSource(Object object, String key, String time) {
        HashMap<String, ArrayList<Object>> dict = mTimesDict.get(time);
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mTimesDict.put(time, dict);
        }
        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }
        array.add(object);
    }

    private void setObjectForKeyWithURL(Object object, String key, Uri uri) {
        // Keyed by the URI's string form, matching getObjectForKeyWithURL.
        HashMap<String, ArrayList<Object>> dict = mURLsDict.get(uri.toString());
        if (dict == null) {
            dict = new HashMap<String, ArrayList<Object>>();
            mURLsDict.put(uri.toString(), dict);
        }
        ArrayList<Object> array = dict.get(key);
        if (array == null) {
            array = new ArrayList<Object>();
            dict.put(key, array);
        }
        array.add(object);
    }

    /**
     * Sets each bgm button's selected state to whether background music is playing, as the
     * delegate reports; the answer is false when there is no delegate.
     */
    private void updateActionButtons() {
        for (PapyrusButton button : mActionButtons) {
            if (button.valueForProperty("type").equals("bgm")) {
                boolean isPlaying = isPlayingBGM();
                button.setSelected(isPlaying);
            }
        }
    }

    private void updateDateLabel(PapyrusLabel label, Date date) {
        // The default pattern is "yyyy-MM-dd HH:mm:ss", and a date stored in mDatesDict takes
        // precedence over the one passed in. The formats "dday" and "ago" produce relative text: a
        // date 3 days ahead shows as "D-3", and one 5 minutes back shows the minutes-ago text.
        String format = label.valueForProperty("format", "yyyy-MM-dd HH:mm:ss");
        Locale locale = label.localeForProperty("locale");
        Date storedDate = mDatesDict.get(label);
        if (storedDate != null) {
            date = storedDate;
        }
        if (format.equals("dday")) {
            label.setText(getDDayStringFromDate(date));
        } else if (format.equals("ago")) {
            label.setText(getAgoStringFromDate(date));
        } else {
            label.setText(getStringFromDate(date, format, locale));
        }
    }

    private void updateDownloadButtonForFile(PapyrusButton button, StoreFile file) {
        // The four states are checked in order. A valid file hides the button. A downloading file
        // shows the downloading text, registers for timer updates and becomes mDownloadingFile. A
        // queued file shows the waiting text. Otherwise the button returns to its own "label"
        // property, visible and unselected. Because validity is checked first, a finished file
        // hides the button before any download state is consulted.
        if (file.isValid()) {
            button.setSelected(false);
            button.setHidden(true);
        } else if (getFileStorage().isDownloadingFile(file)) {
            String downloadingText = BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중");
            button.setLabel(downloadingText);
            button.setSelected(true);
            // A selected button is hidden only when hidesWhenSelectedForButton says so.
            button.setHidden(hidesWhenSelectedForButton(button));
            setDownloadingViewForFile(button, file);
            updateDownloadingButtonForFile(button, file);
            mDownloadingFile = file;
        } else if (getFileStorage().containsFileInDownloadQueue(file)) {
            String waitingText = BKResources.getLocalizedString(R.string.label_waiting, "대기 중");
            button.setLabel(waitingText);
            button.setSelected(true);
            button.setHidden(hidesWhenSelectedForButton(button));
        } else {
            String label = button.valueForProperty("label", null);
            button.setLabel(label);
            button.setSelected(false);
            button.setHidden(false);
        }
    }

    private void updateDownloadButtonForItem(PapyrusButton button, StoreItem item) {
        // Same state order as the file version, decided through the books storage: an openable
        // item hides the button, then come downloading, queued and idle.
        if (canOpenItem(item)) {
            button.setSelected(false);
            button.setHidden(true);
        } else if (isDownloadingItem(item)) {
            String downloadingText = BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중");
            button.setLabel(downloadingText);
            button.setSelected(true);
            button.setHidden(hidesWhenSelectedForButton(button));
            setDownloadingViewForItem(button, item);
            updateDownloadingButtonForItem(button, item);
            mDownloadingItem = item;
        } else if (containsItemInDownloadQueue(item)) {
            String waitingText = BKResources.getLocalizedString(R.string.label_waiting, "대기 중");
            button.setLabel(waitingText);
            button.setSelected(true);
            button.setHidden(hidesWhenSelectedForButton(button));
        } else {
            String label = button.valueForProperty("label", null);
            button.setLabel(label);
            button.setSelected(false);
            button.setHidden(false);
        }
    }

    private void updateDownloadLabelForFile(PapyrusLabel label, StoreFile file) {
        // Label variant: it is hidden both when the file is valid and when it is idle, so it is
        // seen only while downloading or queued.
        if (file.isValid()) {
            label.setHidden(true);
        } else if (getFileStorage().isDownloadingFile(file)) {
            String downloadingText = BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중");
            label.setText(downloadingText);
            label.setHidden(false);
            setDownloadingViewForFile(label, file);
            updateDownloadingLabelForFile(label, file);
            mDownloadingFile = file;
        } else if (getFileStorage().containsFileInDownloadQueue(file)) {
            String waitingText = BKResources.getLocalizedString(R.string.label_waiting, "대기 중");
            label.setText(waitingText);
            label.setHidden(false);
        } else {
            label.setHidden(true);
        }
    }

    private void updateDownloadLabelForItem(PapyrusLabel label, StoreItem item) {
        // Like the file label, it is visible only while the item is downloading or waiting in the
        // queue.
        if (canOpenItem(item)) {
            label.setHidden(true);
        } else if (isDownloadingItem(item)) {
            String downloadingText = BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중");
            label.setText(downloadingText);
            label.setHidden(false);
            setDownloadingViewForItem(label, item);
            updateDownloadingLabelForItem(label, item);
            mDownloadingItem = item;
        } else if (containsItemInDownloadQueue(item)) {
            String waitingText = BKResources.getLocalizedString(R.string.label_waiting, "대기 중");
            label.setText(waitingText);
            label.setHidden(false);
        } else {
            label.setHidden(true);
        }
    }

    private void updateDownloadingButtonForFile(PapyrusButton button, StoreFile file) {
        // Writes a percentage only after some bytes have arrived, so the text the caller set stays
        // until then. For example, progress 0.437 gives (int)43.7 = 43 and "43%". Progress of
        // exactly 1.0 shows the processing text instead of "100%".
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0L) {
            String format = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1.0f) {
                format = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            button.setSelectedLabel(format);
        }
    }

    private void updateDownloadingButtonForItem(PapyrusButton button, StoreItem item) {
        // Same percentage rule, reading progress and received size from the MyBooksItem with the
        // item's identifier.
        MyBooksItem myItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = myItem.getFileProgress();
        if (myItem.getReceivedSize() > 0L) {
            String format = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1.0f) {
                format = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            button.setSelectedLabel(format);
        }
    }

    private void updateDownloadingLabelForFile(PapyrusLabel label, StoreFile file) {
        // Label counterpart of the file button update, with the same percentage and
        // processing-text rule.
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0L) {
            String format = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1.0f) {
                format = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            label.setText(format);
        }
    }

    private void updateDownloadingLabelForItem(PapyrusLabel label, StoreItem item) {
        // Label counterpart of the item button update, reading from the MyBooksItem.
        MyBooksItem myItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = myItem.getFileProgress();
        if (myItem.getReceivedSize() > 0L) {
            String format = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1.0f) {
                format = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            label.setText(format);
        }
    }

    private void updateExpiredDateLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        // Shows the subscription's expiry date using the label's "format" (default "yyyy-MM-dd")
        // and "locale". Clears the text when there is no subscription or no expiry date.
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = label.localeForProperty("locale");
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            Date expiredDate = subscriptionInfo.getExpiredDate();
            label.setText(getStringFromDate(expiredDate, format, locale));
        } else {
            label.setText(null);
        }
    }

    private void updateExpiredDateLabelForProduct(PapyrusLabel label, StoreProduct product) {
        // Same as the membership version, but reads the expiry date from the product's purchase
        // info.
        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = label.localeForProperty("locale");
        if (purchaseInfo != null && purchaseInfo.getExpiredDate() != null) {
            Date expiredDate = purchaseInfo.getExpiredDate();
            label.setText(getStringFromDate(expiredDate, format, locale));
        } else {
            label.setText(null);
        }
    }

    private void updateExpiredViewForMembership(PapyrusObjectView view, StoreMembership membership) {
        // With inverts-value false, the view is shown only for an expired subscription; with
        // inverts-value true, it is shown only while the subscription is valid. With no
        // subscription or no expiry date, the view is hidden unless inverts-value is true.
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            boolean expired = !subscriptionInfo.isValid();
            if (invertsValue) {
                view.setHidden(expired);
            } else {
                view.setHidden(!expired);
            }
        } else {
            view.setHidden(!invertsValue);
        }
    }

    private void updateExpiredViewForProduct(PapyrusObjectView view, StoreProduct product) {
        // Valid means now is not after the expiry date, so a product is still valid at the exact
        // expiry instant. For example, with expiry tomorrow and inverts-value false, valid is true
        // and the view is hidden; with inverts-value true it is shown. No expiry date hides the
        // view unless inverts-value is set.
        Date expiredDate = getExpiredDateForProduct(product);
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (expiredDate != null) {
            boolean valid = !new Date().after(expiredDate);
            if (invertsValue) {
                view.setHidden(valid);
            } else {
                view.setHidden(!valid);
            }
        } else {
            view.setHidden(!invertsValue);
        }
    }

    private void updateExpiryLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        // An expired subscription shows the label_expired text and honours hides-when-expired. A
        // valid one shows the time left from getExpiryStringFromDate. No expiry date hides the
        // label. The mExpiryLabelsHidden check runs last, so it overrides every case.
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            if (!subscriptionInfo.isValid()) {
                String expiredText = BKResources.getLocalizedString(R.string.label_expired, "기간 만료");
                label.setText(expiredText);
                label.setHidden(hidesWhenExpired);
            } else {
                String expiryStr = getExpiryStringFromDate(subscriptionInfo.getExpiredDate());
                label.setText(expiryStr);
                label.setHidden(false);
            }
        } else {
            label.setHidden(true);
        }

        if (mExpiryLabelsHidden) {
            label.setHidden(true);
        }
    }

    private void updateExpiryLabelForProduct(PapyrusLabel label, StoreProduct product) {
        // The expiry date comes from getExpiredDateForProduct, which prefers the cloud record of
        // the product's first item. Otherwise the rules of the membership version apply, including
        // the final mExpiryLabelsHidden override.
        Date expiryDate = getExpiredDateForProduct(product);
        boolean hidden = label.boolValueForProperty("hides-when-expired", false);

        if (expiryDate != null) {
            if (new java.util.Date().after(expiryDate)) {
                label.setText(BKResources.getLocalizedString(AppResourceIds.string.label_expired, "기간 만료"));
                label.setHidden(hidden);
            } else {
                label.setText(getExpiryStringFromDate(expiryDate));
                label.setHidden(false);
            }
        } else {
            label.setHidden(true);
        }

        if (mExpiryLabelsHidden)
            label.setHidden(true);
    }

    private void updateInfoLabelForType(PapyrusLabel label, String type) {
        // The "format" property uses "#_" as the spot for the value; for example, "v#_" with app
        // version 2.1 becomes "v2.1". User-based types leave the label untouched when there is no
        // session or user info, and an unknown type changes nothing.
        String format = label.formatForProperty("format", "#_");

        if (type.equals("user-id")) {
            CloudSession session = MainCloud.getMainCloud().getSession();
            if (session != null)
                label.setText(format.replace("#_", session.getUserID()));
        } else if (type.equals("user-email")) {
            UserInfo userInfo = MainCloud.getMainCloud().getUserInfo();
            if (userInfo != null)
                label.setText(format.replace("#_", userInfo.getEmail()));
        } else if (type.equals("device-id")) {
            label.setText(format.replace("#_", BKDevice.getCurrentDevice().getUniqueIdentifier()));
        } else if (type.equals("os-version")) {
            label.setText(format.replace("#_", BKDevice.getCurrentDevice().getSystemVersion()));
        } else if (type.equals("app-version")) {
            label.setText(format.replace("#_", PapyrusAppInfo.getSharedInfo().getAppVersion()));
        } else if (type.equals("catalog-version")) {
            label.setText(format.replace("#_", mCatalog.getVersion()));
        }
    }

    private void updateMediaButtonForURL(PapyrusButton button, Uri url) {
        // A "play" button is enabled when the delegate can play the URL and is selected while it
        // plays. A "pause" button is enabled only while the URL plays and is selected otherwise. A
        // "record" button is selected while recording. Without a delegate all of these checks are
        // false.
        String type = button.valueForProperty("type");
        String media = button.valueForProperty("media", "audio");

        if (type.equals("play")) {
            button.setEnabled(canPlayWithURLForMedia(url, media));
            button.setSelected(isPlayingURLForMedia(url, media));
        } else if (type.equals("pause")) {
            button.setEnabled(isPlayingURLForMedia(url, media));
            button.setSelected(!isPlayingURLForMedia(url, media));
        } else if (type.equals("record")) {
            button.setSelected(isRecordingURLForMedia(url, media));
        }
    }

    private void updateMediaLabelForURL(PapyrusLabel label, Uri url) {
        String type = label.valueForProperty("type");
        String media = label.valueForProperty("media", "audio");

        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    private void updateMediaProgressViewForURL(PapyrusProgressView view, Uri url) {
        String type = view.valueForProperty("type");
        String media = view.valueForProperty("media", "audio");

        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    private void updateMediaSliderForURL(PapyrusSlider slider, Uri url) {
        String type = slider.valueForProperty("type");
        String media = slider.valueForProperty("media", "audio");

        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    private void updateMembershipNumberLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        // A barcode-guard value wraps the number on both sides; for example, guard "*" and number
        // "1234" give "*1234*". Without subscription info the text is cleared.
        SubscriptionInfo info = getMainStore().getSubscriptionInfoForMembership(membership);
        if (info != null) {
            String membershipNumber = info.getNumber();
            String barcodeGuard = label.valueForProperty("barcode-guard", null);
            label.setText((barcodeGuard != null) ? String.format("%s%s%s", barcodeGuard, membershipNumber, barcodeGuard) : membershipNumber);
        } else {
            label.setText(null);
        }
    }

    private void updateNoticeMarkForCatalog(PapyrusObjectView view, StoreCatalog catalog) {
        // Visible only while the store reports new notices for the catalog.
        if (getMainStore().hasNewNoticesForCatalog(catalog))
            view.setHidden(false);
        else
            view.setHidden(true);
    }

    private void updateOpenButtonForItem(PapyrusButton button, StoreItem item) {
        // Enabled only when some purchased product contains the item, as answered by the delegate
        // or, without one, by the main store.
        StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
        if (purchasedProduct != null) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    private void updatePointsButtonForPoints(PapyrusButton button, StorePoints points) {
        // Enabled only when the pricing product can be bought and the points balance covers its
        // raw price. For example, a total of 500 against a price of 300 enables the button, while
        // 200 does not. A missing pricing product or missing points info disables it.
        PricingProduct pricingProduct = getPricingProductForObjectView(button);
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            PointsInfo info = getMainStore().getPointsInfoForPoints(points);
            if (info != null && info.getTotalAmount() >= pricingProduct.getRawPrice())
                button.setEnabled(true);
            else
                button.setEnabled(false);
        } else {
            button.setEnabled(false);
        }
    }

    private void updatePointsLabelForPoints(PapyrusLabel label, StorePoints points) {
        // Points of type "time" are shown as a duration through getStringFromTime (default
        // "HH:mm:ss"). Other types are formatted as a grouped decimal and put into "#_". Stopping
        // the activity indicator ends the spinner started when the label was created.
        PointsInfo info = getMainStore().getPointsInfoForPoints(points);
        if (points.getType().equals("time")) {
            String format = label.valueForProperty("format", "HH:mm:ss");
            label.setText(getStringFromTime(info.getTotalAmount(), format));
        } else {
            int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            label.setText(label.formatForProperty("format", "#_").replace("#_", getDecimalFromNumber(info.getTotalAmount(), minFractionDigits)));
        }
        label.stopActivityIndicator();
    }

    private void updatePointsLabelForProduct(PapyrusLabel label, StoreProduct product) {
        // Same formatting as the points label, except the amount is the points the product grants
        // and the type comes from the product. A null points type is formatted as a decimal.
        long amount = getMainStore().getAmountOfPointsForProduct(product);
        String type = product.getPointsType();
        if (type != null && type.equals("time")) {
            label.setText(getStringFromTime(amount, label.valueForProperty("format", "HH:mm:ss")));
        } else {
            int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            label.setText(label.formatForProperty("format", "#_").replace("#_", getDecimalFromNumber(amount, minFractionDigits)));
        }
        label.stopActivityIndicator();
    }

    private void updatePreviewButtonForProduct(PapyrusButton button, StoreProduct product) {
        // Disabled once the product's items are found among the purchased products, queried with
        // the second argument true.
        if (containsItemsForProductInPurchasedProducts(product, true))
            button.setEnabled(false);
        else
            button.setEnabled(true);
    }

    private void updatePriceLabelForProduct(PapyrusLabel label, StoreProduct product) {
        // Shows the pricing product's default price and stops the spinner. Without a purchasable
        // pricing product, the label and its spinner are left as they are, so a later updateStatus
        // can fill them.
        PricingProduct pricingProduct = getPricingProductForObjectView(label);
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            String priceString = pricingProduct.getDefaultPrice();
            label.setText(priceString);
            label.stopActivityIndicator();
        }
    }

    private void updatePurchaseButtonForProduct(final PapyrusButton purchaseButton, StoreProduct product) {
        // A "reward-product" property replaces the product for the purchased check; otherwise the
        // button's own product is used.
        StoreProduct replacedProduct = getRewardProductForObjectView(purchaseButton);
        if (replacedProduct == null)
            replacedProduct = product;

        boolean allowsExpiry = purchaseButton.boolValueForProperty("allows-expiry", true);
        // A consumable product never counts as purchased here. For other products the check passes
        // the button's allows-expiry property (default true) as the second argument.
        boolean hasPurchased = !replacedProduct.consumable() && containsItemsForProductInPurchasedProducts(replacedProduct, allowsExpiry);

        // A consumable product whose non-consumable reward has already been bought also counts as
        // purchased.
        if (replacedProduct.consumable() == false && product.consumable() && isProductPurchased(replacedProduct)) {
            hasPurchased = true;
        }

        if (hasPurchased) {
            // The item to act on comes from the button's "item" property, or from the product's
            // main item when it has one. With an item, the button becomes an open, downloading,
            // waiting or download control once the item query answers.
            String itemName = purchaseButton.valueForProperty("item", null);
            if (replacedProduct.hasMainItem())
                itemName = replacedProduct.getMainItem();

            if (itemName != null) {
                getMainStore().queryItemForIdentifier(itemName, false, new RunBlock() {
                    @Override
                    public void run(Object params) {
                        StoreItem item = (StoreItem)params;
                        StoreProduct product = getPurchasedProductContainsItem(item);

                        // An instant item or an openable book shows the open label and is enabled.
                        if (product.instantItem() || canOpenItem(item)) {
                            purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_open, "열기"));
                            purchaseButton.setSelected(false);
                            purchaseButton.setEnabled(true);
                        } else if (isDownloadingItem(item)) {
                            purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_downloading, "다운로드 중"));
                            purchaseButton.setSelected(true);
                            // While downloading or queued, the button is selected and stays
                            // enabled unless disable-when-selected is set. Downloading also
                            // registers the button for timer progress.
                            purchaseButton.setEnabled(!disableWhenSelectedForButton(purchaseButton));
                            setDownloadingViewForItem(purchaseButton, item);
                            updateDownloadingButtonForItem(purchaseButton, item);
                            mDownloadingItem = item;
                        } else if (containsItemInDownloadQueue(item)) {
                            purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_waiting, "대기 중"));
                            purchaseButton.setSelected(true);
                            purchaseButton.setEnabled(!disableWhenSelectedForButton(purchaseButton));
                        } else {
                            purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_download, "다운로드"));
                            purchaseButton.setSelected(false);
                            purchaseButton.setEnabled(true);
                        }
                    }
                });
            } else if (replacedProduct.instantItem() || containsItemsForProductInBookcase(replacedProduct, "normal")) {
                // Without an item, an instant product, or one whose items are all in the "normal"
                // bookcase, is finished. If the purchase check with the second argument false
                // fails, the label_rentaling text is shown; otherwise label_purchase_done is
                // shown. Both cases leave the button disabled.
                if (containsItemsForProductInPurchasedProducts(replacedProduct, false) == false) {
                    purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_rentaling, "대여 중"));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(false);
                } else {
                    purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_purchase_done, "구매 완료"));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(false);
                }
            } else {
                // Purchased but neither instant nor in the bookcase: the button offers the restore
                // label and is enabled.
                purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_restore, "복원"));
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
            }

            // Stopped right after the item query is issued, before its callback sets the final
            // label.
            purchaseButton.stopActivityIndicator();
        } else {
            // Not purchased: the button shows its "label" property, or else the default price, but
            // only once a purchasable pricing product exists. Until then it keeps its spinner.
            PricingProduct pricingProduct = getPricingProductForObjectView(purchaseButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String labelString = purchaseButton.valueForProperty("label", null);
                if (labelString == null)
                    labelString = pricingProduct.getDefaultPrice();

                purchaseButton.setLabel(labelString);
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
                purchaseButton.stopActivityIndicator();
            }
        }
    }

    private void updatePurchaseDateLabelForProduct(PapyrusLabel label, StoreProduct product) {
        // Shows the purchase date in the label's format (default "yyyy-MM-dd"); cleared when there
        // is no purchase info or no date.
        PurchaseInfo info = getMainStore().getPurchaseInfoForProduct(product);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = label.localeForProperty("locale");

        if (info != null && info.getPurchaseDate() != null)
            label.setText(getStringFromDate(info.getPurchaseDate(), format, locale));
        else
            label.setText(null);
    }

    private void updateReadingDoneButtonForItem(PapyrusButton button, StoreItem item) {
        // Selected when reading is done; inverts-value flips this.
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = button.boolValueForProperty("inverts-value", false);

        if (myBooksItem.isReadingDone())
            button.setSelected(!invertsValue);
        else
            button.setSelected(invertsValue);
    }

    private void updateReadingDoneViewForItem(PapyrusObjectView view, StoreItem item) {
        // Shown when reading is done; inverts-value instead shows it only while reading is not
        // done.
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);

        if (myBooksItem.isReadingDone())
            view.setHidden(invertsValue);
        else
            view.setHidden(!invertsValue);
    }

    private void updateReadingProgressButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        // The format receives the reading progress as its only argument; with the default
        // "%.0f%%", a progress of 42.6 shows as "43%".
        String format = button.valueForProperty("format", "%.0f%%");
        button.setLabel(String.format(format, myBooksItem.getReadingProgress()));
    }

    private void updateReadingProgressLabelForItem(PapyrusLabel label, StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        // Uses the same default "%.0f%%" format as the button, so 99.5 shows as "100%".
        String format = label.valueForProperty("format", "%.0f%%");
        label.setText(String.format(format, myBooksItem.getReadingProgress()));
    }

    private void updateRefillLabelForPoints(PapyrusLabel label, StorePoints points) {
        // A refill date still ahead shows the time left, and a passed one hides the label. Without
        // a refill date, the label shows its static "text" property.
        PointsInfo info = getMainStore().getPointsInfoForPoints(points);

        if (info.getRefillDate() != null) {
            if (new java.util.Date().after(info.getRefillDate())) {
                label.setHidden(true);
            } else {
                label.setText(getExpiryStringFromDate(info.getRefillDate()));
                label.setHidden(false);
            }
        } else {
            label.setText(label.valueForProperty("text"));
            label.setHidden(false);
        }
        label.stopActivityIndicator();
    }

    private void updateSubscribeButtonForMembership(PapyrusButton button, StoreMembership membership) {
        // A valid membership shows the label_membership_done text and disables the button.
        // Otherwise the button shows its "label" property, or the default price, once a
        // purchasable pricing product exists.
        if (getMainStore().isMembershipValid(membership)) {
            button.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_membership_done, "가입 완료"));
            button.setEnabled(false);
            button.stopActivityIndicator();
        } else {
            PricingProduct pricingProduct = getPricingProductForObjectView(button);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String labelString = button.valueForProperty("label", null);
                if (labelString == null)
                    labelString = pricingProduct.getDefaultPrice();

                button.setLabel(labelString);
                button.setEnabled(true);
                button.stopActivityIndicator();
            }
        }
    }

    private void updateSubscribeDateLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        // Shows the subscription's creation date in the label's format (default "yyyy-MM-dd");
        // cleared when missing.
        SubscriptionInfo info = getMainStore().getSubscriptionInfoForMembership(membership);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = label.localeForProperty("locale");

        if (info != null && info.getCreatedDate() != null)
            label.setText(getStringFromDate(info.getCreatedDate(), format, locale));
        else
            label.setText(null);
    }

    // time in seconds
    private void updateTimeLabel(PapyrusLabel label, double time) {
        // The seconds are turned into milliseconds and formatted in GMT, so they read as a
        // duration; for example, 3725 seconds with "HH:mm:ss" gives "01:02:05".
        label.setText(getStringFromTime((long)(time * 1000.0), label.valueForProperty("format", "HH:mm:ss")));
    }

    private void updateTimeProgressView(PapyrusProgressView view, double time, double duration) {
        // inverts-value shows remaining time instead of elapsed time, clamped at zero. Duration 60
        // and time 45 give position 15, and time 70 gives 0.
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        double position = (invertsValue) ? Math.max(duration - time, 0.0) : time;

        // hides-when-expired hides the view once time reaches the duration; nothing here shows it
        // again.
        if (time >= duration && view.boolValueForProperty("hides-when-expired", false))
            view.setHidden(true);

        view.setMinValue(0);
        view.setMaxValue((float)duration);
        view.setPosition((float)position);
    }

    private void updateUpdateButtonForItem(PapyrusButton button, StoreItem item) {
        // Hidden unless the books storage says the item can be updated. An updatable item then
        // shows downloading, waiting or its own "label", like the download button.
        if (canUpdateItem(item) == false) {
            button.setSelected(false);
            button.setHidden(true);
        } else {
            if (isDownloadingItem(item)) {
                button.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_downloading, "다운로드 중"));
                button.setSelected(true);
                button.setHidden(hidesWhenSelectedForButton(button));
                setDownloadingViewForItem(button, item);
                updateDownloadingButtonForItem(button, item);
                mDownloadingItem = item;
            } else if (containsItemInDownloadQueue(item)) {
                button.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_waiting, "대기 중"));
                button.setSelected(true);
                button.setHidden(hidesWhenSelectedForButton(button));
            } else {
                button.setLabel(button.valueForProperty("label", null));
                button.setSelected(false);
                button.setHidden(false);
            }
        }
    }

    private void updateWishlistButtonForItem(PapyrusButton button, StoreItem item) {
        // Disabled once the item is on the wish list.
        if (getWishList().containsItem(item))
            button.setEnabled(false);
        else
            button.setEnabled(true);
    }

    public void addOperation(Runnable block) {
        // Without a delegate the block is dropped, so operations queued through here run only when
        // a delegate is set.
        if (mDelegate != null)
            mDelegate.storeViewAddOperation(this, block);
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BannerObjectView bannerView, int index) {
        // Page views extend themselves, so this only tells the page it is now visible to its
        // owner.
        BannerPageView pageView = bannerView.getViewForPageAtIndex(index);
        if (pageView != null)
            pageView.didAppearForOwner();
    }

    @Override
    public BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView bannerView, final DisplayUnit unit) {
        // Builds a page view for the banner. It is filled at once when its unit is null or already
        // extended; otherwise it is filled after extension, and didAppear is called then only if
        // the page has been attached to a parent in the meantime.
        final BannerPageView pageView = new BannerPageView(getContext(), bannerView.getBounds());
        pageView.setDelegate(mDelegate);
        pageView.setOwner(bannerView);
        pageView.setLayout(mLayout);

        if (unit != null && !unit.isExtended()) {
            pageView.extendDisplayUnit(unit, bannerView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object params) {
                    pageView.setDisplayUnit(unit, bannerView.getCatalog());
                    if (pageView.getParent() != null)
                        pageView.didAppear();
                }
            });
        } else {
            pageView.setDisplayUnit(unit, bannerView.getCatalog());
        }

        return pageView;
    }

    public void cacheObjects() {
        // Takes the objects from leaseObjects, which returns an empty list in this class. It
        // detaches their views from the hierarchy so getCachedViewForObject can hand them out
        // again during reloadData.
        mObjectCache = new ArrayList<>();

        for (PapyrusObject object : leaseObjects()) {
            mObjectCache.add(object);

            if (object.getView() != null)
                BKView.removeFromSuperview(object.getView());
        }
    }

    protected boolean canOpenItem(StoreItem item) {
        // Openable means the MyBooksItem with the same identifier has a valid book.
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return myBooksItem.hasValidBook();
    }

    protected boolean canPlayWithURLForMedia(Uri url, String media) {
        // False when there is no delegate.
        if (getDelegate() != null)
            return getDelegate().storeViewCanPlayWithURLForMedia(url, media);
        else
            return false;
    }

    protected boolean canUpdateItem(StoreItem item) {
        // An item the store no longer holds (a reset discarded the cache that the status update
        // reads) has no update.
        if (item == null)
            return false;
        // The decision belongs to the books storage, applied to the MyBooksItem with the same
        // identifier.
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return (getBooksStorage().canUpdateItem(myBooksItem)) ? true : false;
    }

    public void cancelReloadingSubviews() {
        // Collects the subviews that reload on appear first, then tells the delegate about each
        // one. Nothing is reported without a delegate.
        ArrayList<StoreObjectView> canceledSubviews = new ArrayList<StoreObjectView>();
        for (StoreObjectView subview : mStoreViews) {
            if (subview.reloadsWhenAppear())
                canceledSubviews.add(subview);
        }
        if (mDelegate != null) {
            for (StoreObjectView subview : canceledSubviews)
                mDelegate.storeViewDidCancelReloadingView(this, subview);
        }
    }

    @Override
    public void cardViewDidAppearPageAtIndex(CardObjectView cardView, int pageIndex) {
        // Card page views extend themselves; this only reports the page as visible to its owner.
        CardPageView cardPageView = cardView.getViewForPageAtIndex(pageIndex);
        if (cardPageView != null)
            cardPageView.didAppearForOwner();
    }

    @Override
    public CardPageView cardViewGetPageViewForDisplayUnit(final CardObjectView cardView, final DisplayUnit displayUnit, int pageIndex) {
        // Same pattern as the banner page. The page at pageIndex is filled directly when its unit
        // is null or extended, and otherwise after extension, with didAppear only if it is already
        // attached.
        final CardPageView pageView = new CardPageView(getContext(), cardView.getBounds());
        pageView.setDelegate(getDelegate());
        pageView.setOwner(cardView);
        pageView.setLayout(mLayout);
        pageView.setIndex(pageIndex);
        if (displayUnit == null || displayUnit.isExtended()) {
            pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
        } else {
            pageView.extendDisplayUnit(displayUnit, cardView.getCatalog(), new RunBlock() {
                @Override public void run(Object response) {
                    pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
                    if (pageView.getParent() != null)
                        pageView.didAppear();
                }
            });
        }
        return pageView;
    }

    @Override
    public void cellViewDidSelectCell(CellObjectView cellView) {
    }

    @Override
    public StoreViewCell cellViewGetCellForDisplayUnit(final CellObjectView cellView, final DisplayUnit displayUnit) {
        // Builds a cell for the cell view using the same extend-then-fill pattern as the page
        // builders.
        final StoreViewCell cell = new StoreViewCell(getContext(), cellView.getBounds());
        cell.setDelegate(getDelegate());
        cell.setOwner(cellView);
        cell.setLayout(mLayout);
        if (displayUnit == null || displayUnit.isExtended()) {
            cell.setDisplayUnit(displayUnit, cellView.getCatalog());
        } else {
            cell.extendDisplayUnit(displayUnit, cellView.getCatalog(), new RunBlock() {
                @Override public void run(Object response) {
                    cell.setDisplayUnit(displayUnit, cellView.getCatalog());
                    if (cell.getParent() != null)
                        cell.didAppear();
                }
            });
        }
        return cell;
    }

    public void clearKeyboardRect() {
    }

    protected void configureScriptContext(BKScriptContext scriptContext) {
        // Each wrapper saves the runtime's own function under an "__internal_" name before
        // replacing it, and then calls that saved function. The save must happen before the
        // replacement, or the wrapper would end up calling itself.
        JSFunction includeFunction = new JSFunction(scriptContext, "function") {
            public JSValue function(String path) {
                // A plain path resolves against the context's base path; for example, base "/a/b"
                // and "x.js" give "/a/b/x.js".
                String filePath = BKString.getStringByAppendingPathComponent(((BKScriptContext)context).getBasePath(), path);
                // "~/" resolves against the base path, or against its parent when the resource
                // loader is a StoreModuleResourceLoader. With base "/a/b", "~/x.js" gives
                // "/a/b/x.js" or "/a/x.js" respectively.
                if (path.startsWith("~/")) {
                    String basePath = ((BKScriptContext)context).getBasePath();
                    if (getResourceLoader() instanceof StoreModuleResourceLoader)
                        basePath = BKString.getStringByDeletingLastPathComponent(((BKScriptContext)context).getBasePath());
                    filePath = BKString.getStringByAppendingPathComponent(basePath, path.substring(2));
                }
                // "./" resolves against the context's top path when it has one, and otherwise
                // against the base path.
                if (path.startsWith("./")) {
                    String basePath = ((BKScriptContext)context).getBasePath();
                    if (((BKScriptContext)context).getTopPath() != null)
                        basePath = ((BKScriptContext)context).getTopPath();
                    filePath = BKString.getStringByAppendingPathComponent(basePath, path.substring(2));
                }
                ((BKScriptContext)context).pushPath(BKString.getStringByDeletingLastPathComponent(filePath));
                {
                    // The included file's directory was pushed just before this call, so includes
                    // inside that file resolve relative to it. The runtime's include gets the
                    // resolved path and true, and the path is popped before returning.
                    JSValue origInclude = ((BKScriptContext)context).property("__internal_include");
                    JSValue result = ((BKScriptContext)context).callWithArguments(origInclude, BKArrayList.getArrayWithObjects(new Object[] {
                            filePath, true,
                    }));
                    ((BKScriptContext)context).popPath();
                    return result;
                }
            }
        };
        // Saves the runtime's include before installing the wrapper that calls it.
        scriptContext.property("__internal_include", scriptContext.property("include"));
        scriptContext.property("include", includeFunction);
        JSFunction requireFunction = new JSFunction(scriptContext, "function") {
            private String getStringWithContentsOfFile(String filePath) {
                String contents;
                // Relative paths are read from the app's assets, and absolute ones from the file
                // system.
                if (! filePath.startsWith("/")) {
                    contents = BKAssetManager.getStringWithContentsOfFile(filePath);
                } else {
                    contents = BKString.getStringWithContentsOfFile(filePath);
                }
                return contents;
            }
            public JSValue function(String path) {
                BKString.getStringByAppendingPathExtension(path, "js");

                // Module lookup order: the view's catalog, then the "MainApp" catalog when the
                // view's catalog is not it, then "MainApp" again when an app ID is set. Each
                // attempt looks for Scripts/<name>.js and then Scripts/<name>/index.js.
                String filePath = getScriptPathForModuleName(path, mCatalog);
                if (filePath == null && ! mCatalog.getName().equals("MainApp")) {
                    StoreCatalog mainAppCatalog = getMainStore().getCatalogForIdentifier("MainApp");
                    filePath = getScriptPathForModuleName(path, mainAppCatalog);
                }
                if (filePath == null && getAppID() != null) {
                    StoreCatalog mainAppCatalog = MainStore.getMainStore().getCatalogForIdentifier("MainApp");
                    filePath = getScriptPathForModuleName(path, mainAppCatalog);
                }
                String contents = (filePath != null) ? getStringWithContentsOfFile(filePath) : null;
                // A module found in a catalog is evaluated with its directory pushed as the
                // current path. Otherwise the runtime's own require receives the unchanged name.
                if (contents != null) {
                    ((BKScriptContext)context).pushPath(BKString.getStringByDeletingLastPathComponent(filePath));
                    JSValue result = context.evaluateScript(contents);
                    ((BKScriptContext)this.context).popPath();
                    return result;
                } else {
                    JSValue origRequire = ((BKScriptContext)context).property("__internal_require");
                    return ((BKScriptContext)context).callWithArguments(origRequire, BKArrayList.getArrayWithObjects(new Object[] {
                            path,
                    }));
                }
            }
        };
        scriptContext.property("__internal_require", scriptContext.property("require"));
        scriptContext.property("require", requireFunction);
        JSFunction fetchFunction = new JSFunction(scriptContext, "function") {
            private HashMap<String, Object> toDictionary(JSValue value) {
                if (value != null && value.isObject())
                    return JSValueUtils.toDictionary(value.toObject());
                return null;
            }
            public JSValue function(String path, JSValue options, JSValue sendsCommonParams) {
                // Options that are not a JS object become null. When the third argument is truthy,
                // device, app and session headers are merged in. The runtime's fetch then receives
                // the path alone, or the path plus options.
                ArrayList<Object> params = new ArrayList<Object>();
                HashMap<String, Object> aOptions = toDictionary(options);
                if (sendsCommonParams != null && sendsCommonParams.toBoolean())
                    aOptions = getFetchParamsAddingCommonHeaders(aOptions);
                params.add(path);
                if (aOptions != null)
                    params.add(aOptions);
                JSValue origFetch = ((BKScriptContext)context).property("__internal_fetch");
                return ((BKScriptContext)context).callWithArguments(origFetch, params);
            }
        };
        scriptContext.property("__internal_fetch", scriptContext.property("fetch"));
        scriptContext.property("fetch", fetchFunction);
        // $data and $env are snapshots taken when the context is configured; later changes to the
        // unit or the environment do not reach them.
        scriptContext.property("$data", getTemplateVariables());
        scriptContext.property("$env", getEnvironment());
        // The controller bridge is installed only when the delegate is a StoreViewBaseController.
        if (mDelegate instanceof StoreViewBaseController)
            scriptContext.property("controller", new StoreViewBaseController.Bridge(scriptContext, (StoreViewBaseController)mDelegate));
        scriptContext.property("view", new Bridge(scriptContext, this));
        // getOwner returns null in this class, so the owner bridge is set only when getOwner
        // returns a view.
        if (getOwner() != null) {
            scriptContext.property("owner", new PapyrusObjectView.Bridge(scriptContext, getOwner()));
        }
    }

    protected boolean containsItemInDownloadQueue(StoreItem item) {
        // Asks the books storage about the MyBooksItem with the item's identifier.
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        if (getBooksStorage().containsItemInDownloadQueue(myBooksItem))
            return true;
        return false;
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean extractsProductItems)
    {
        // When set, the delegate answers instead of the main store; the boolean is passed through
        // unchanged.
        if (mDelegate != null)
            return mDelegate.storeViewContainsItemInPurchasedProducts(this, item, extractsProductItems);
        return getMainStore().containsItemInPurchasedProducts(item, extractsProductItems);
    }

    protected boolean containsItemsForProductInBookcase(StoreProduct product, String storeID) {
        // True only when every item of the product is in the bookcase for storeID. A product with
        // an empty item list counts as contained.
        for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
            if (! getBookcaseStorage().containsItemForIdentifier(itemIdentifier, storeID))
                return false;
        }
        return true;
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean extractsProductItems)
    {
        // Delegate first, main store otherwise, as for single items.
        if (mDelegate != null)
            return mDelegate.storeViewContainsItemsForProductInPurchasedProducts(this, product, extractsProductItems);
        return getMainStore().containsItemsForProductInPurchasedProducts(product, extractsProductItems);
    }

    public PapyrusObjectView createViewForStockObject(PapyrusObject object, PapyrusSbmlView delegate, PapyrusObjectHelper objectHelper) {
        // The showcase class is looked up by "type.subtype" when a subtype is set, and by the type
        // alone otherwise; for example, type "grid" and subtype "wide" look up "grid.wide". An
        // unregistered name falls back to ShowcaseObjectView.
        if (object.getType().equals("showcase")) {
            String objectType = object.valueForProperty("type");
            String showcaseType = object.valueForProperty("subtype");
            if (showcaseType.length() > 0)
                showcaseType = String.format("%s.%s", objectType, showcaseType);
            else
                showcaseType = objectType;
            Class objectClass = ShowcaseObjectView.getObjectClassForType(showcaseType);
            if (objectClass == null)
                objectClass = ShowcaseObjectView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            ShowcaseObjectView objectView = (ShowcaseObjectView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        } else if (object.getType().equals("ad")) {
            // Ad, image, web and chart objects follow the same pattern, each falling back to its
            // Store... class when the type has no registered class.
            String adType = object.valueForProperty("type");
            Class objectClass = StoreAdView.getObjectClassForType(adType);
            if (objectClass == null)
                objectClass = StoreAdView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            StoreAdView objectView = (StoreAdView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        } else if (object.getType().equals("image")) {
            String objectType = object.valueForProperty("type");
            Class objectClass = PapyrusImageView.getObjectClassForType(objectType);
            if (objectClass == null)
                objectClass = StoreImageView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusImageView objectView = (PapyrusImageView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        } else if (object.getType().equals("web")) {
            String objectType = object.valueForProperty("type");
            Class objectClass = PapyrusWebView.getObjectClassForType(objectType);
            if (objectClass == null)
                objectClass = StoreWebView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusWebView objectView = (PapyrusWebView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        } else if (object.getType().equals("chart")) {
            String objectType = object.valueForProperty("type");
            Class objectClass = PapyrusChartView.getObjectClassForType(objectType);
            if (objectClass == null)
                objectClass = StoreChartView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusChartView objectView = (PapyrusChartView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        }
        // Any other object type is built by the SBML view itself, with this store view passed
        // along.
        return delegate.createViewForStockObject(object, this, objectHelper);
    }

    /**
     * Empty hook in this class; reloadData calls it after rebuilding.
     */
    public void didAppear() {
    }

    public void didDisappear() {
        // Stops download progress updates and deactivates the script bridges, but keeps
        // mScriptContext. Scripts that are already queued can still reach it while mDisappeared is
        // set.
        if (mDownloadingTimer != null)
            stopDownloadingTimer();
        if (mScriptContext != null)
            unloadScriptContext(mScriptContext);
        mDisappeared = true;
    }

    protected void didFinishExtendJobs(RunBlock completionHandler) {
        // The completion handler runs before any post-extend handler, so the view is filled before
        // post-extend work such as a deferred didAppear. Both flags are cleared last.
        completionHandler.run(null);
        if (mPostExtendHandler != null)
            mPostExtendHandler.run(null);
        mPostExtendHandler = null;
        mExtendingDisplayUnit = false;
    }

    protected void didFireAction(String actionId, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        // detail, page and popup actions that name no display unit get this view's unit; for
        // example, a "detail" action without display-unit is sent with mDisplayUnit's identifier.
        if (actionId.equals("detail") || actionId.equals("page") || actionId.equals("popup")) {
            if (mDisplayUnit != null && actionParams.valueForProperty("display-unit") == null)
                actionParams.setValueForProperty("display-unit", mDisplayUnit.getIdentifier());
        }
        if (mDelegate != null)
            mDelegate.storeViewDidFireAction(this, actionId, actionDispatcher, actionParams);
    }

    public void didLoadCoverImage(PapyrusImage coverImage, PapyrusObjectView objectView) {
        // Calls the view's public didLoadImage(PapyrusImage), or setImage(PapyrusImage) when that
        // fails. getMethod throws rather than returning null when the method is missing, so the
        // second attempt lives in the catch. An exception thrown inside didLoadImage also leads to
        // setImage, and a failure there is ignored.
        try {
            Method method = objectView.getClass().getMethod("didLoadImage", PapyrusImage.class);
            if (method != null)
                method.invoke(objectView, coverImage);
        } catch (Exception ignore) {
            // Fall back to setImage when the view has no didLoadImage
            try {
                Method method = objectView.getClass().getMethod("setImage", PapyrusImage.class);
                if (method != null)
                    method.invoke(objectView, coverImage);
            } catch (Exception ignored) {
                /* Do nothing */
            }
        }
    }

    public void didLoadIconImage(PapyrusImage coverImage, PapyrusObjectView objectView) {
        // Icon counterpart of didLoadCoverImage, with the same two reflective attempts.
        try {
            Method method = objectView.getClass().getMethod("didLoadImage", PapyrusImage.class);
            if (method != null)
                method.invoke(objectView, coverImage);
        } catch (Exception ignore) {
            // Fall back to setImage when the view has no didLoadImage
            try {
                Method method = objectView.getClass().getMethod("setImage", PapyrusImage.class);
                if (method != null)
                    method.invoke(objectView, coverImage);
            } catch (Exception ignored) {
                /* Do nothing */
            }
        }
    }

    public void didResume() {
    }

    public void didSuspend() {
    }

    protected boolean disableWhenSelectedForButton(PapyrusButton buttonView) {
        // Reads disable-when-selected, which defaults to false.
        if (buttonView.boolValueForProperty("disable-when-selected", false))  // "default=false"
            return true;
        return false;
    }

    public void discardCaches() {
    }

    public void dismissPopupView() {
        if (mDelegate != null)
            mDelegate.storeViewDidRequestToDismissPopupView(this);
    }

    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock completionHandler) {
        // Marks extension as running and clears any earlier cancel, so a new extension is not
        // blocked by a cancelled one.
        mExtendingDisplayUnit = true;
        mCancelExtending = false;
        // Units with downloadable data either fetch JSON from their "data-url" or ask the store
        // for a remote copy of the unit. Other units go straight to the store's own extension.
        if (displayUnit.dataDownloadable()) {
            final Uri dataURL = BKHashMap.getURLForKey(displayUnit.getDataDict(), "data-url");
            if (dataURL != null) {
                // The JSON is read on a background thread. A null parse result leaves the data
                // dict as it was, and extension continues.
                BaseKit.performBlockInBackground(new Runnable() {
                    @Override public void run() {
                        HashMap<String, Object> data = (HashMap)BKJsonParser.parseContentsOfURL(dataURL);
                        if (data != null)
                            displayUnit.appendDataDict(data);
                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override public void run(Object response) {
                                // The unit is marked extended even when the view was released, so
                                // later requests do not extend it again; only the finishing
                                // callbacks are skipped after release.
                                displayUnit.setExtended(true);
                                if (! mCancelExtending)
                                    didFinishExtendJobs(completionHandler);
                            }
                        });
                    }
                });
            } else {
                // Without a data URL, the remote unit, when found, is merged into this one before
                // the store extends it.
                getMainStore().queryDisplayUnitForIdentifierOfCatalog(displayUnit.getIdentifier(), catalog, new RunBlock() {
                    @Override public void run(Object response) {
                        DisplayUnit remoteUnit = (DisplayUnit)response;
                        if (remoteUnit != null)
                            displayUnit.updateDisplayUnit(remoteUnit);
                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override public void run(Object response) {
                                displayUnit.setExtended(true);
                                if (! mCancelExtending)
                                    didFinishExtendJobs(completionHandler);
                            }
                        });
                    }
                });
            }
        } else {
            getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override public void run(Object response) {
                    displayUnit.setExtended(true);
                    if (! mCancelExtending)
                        didFinishExtendJobs(completionHandler);
                }
            });
        }
    }

    protected void finishProfile() {
        // Needs profiling enabled, because the label and profile exist only then. The text is the
        // profile stats followed by the display unit identifier in parentheses.
        mStatsLabel.setText(String.format("%s (%s)", mStatsProfile.getStats(), getTitleForStats()));
        mStatsLabel.sizeToFit();
        layoutStatsLabel();
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null)
            mDelegate.storeViewDidRequestToFreezeWithMessage(this, message);
    }

    protected String getAgoStringFromDate(Date date) {
        // Calculate interval between date and now
        long interval = ((new Date().getTime()) - date.getTime()) / 1000;
        // Whole hours and minutes since the date, truncated; 150 minutes ago gives hours 2 and
        // minutes 150. A future date gives negative values and falls into the first branch.
        long hours = interval / 3600l;
        long minutes = interval / 60l;

        // Under an hour, 2 to 59 minutes use the minutes text, and anything below 2 minutes,
        // future dates included, uses the one-minute text. From 60 minutes up to 24 hours the same
        // split applies with hours, so 60 to 119 minutes show the one-hour text.
        if (minutes < 60l) {
            if (minutes > 1l)
                return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_ago_minutes, "%d분 전"), minutes);
            return BKResources.getLocalizedString(AppResourceIds.string.label_ago_1_minute, "1분 전");
        } else if (hours < 24l) {
            if (hours > 1l)
                return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_ago_hours, "%d시간 전"), hours);
            return BKResources.getLocalizedString(AppResourceIds.string.label_ago_1_hour, "1시간 전");
        } else {
            // Compare the date with yesterday
            Calendar dateCalendar = Calendar.getInstance();
            // Older dates are compared field by field with yesterday. A date 30 hours back that
            // falls on yesterday's calendar day uses the yesterday pattern. Otherwise the pattern
            // includes the year when the year differs from yesterday's, and shows only month and
            // day when it does not.
            Calendar yesterdayCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            yesterdayCalendar.add(Calendar.DATE, -1);
            int yearOfDate = dateCalendar.get(Calendar.YEAR);
            int monthOfDate = dateCalendar.get(Calendar.MONTH) + 1;
            int dayOfDate = dateCalendar.get(Calendar.DAY_OF_MONTH);
            int yearOfYesterday = yesterdayCalendar.get(Calendar.YEAR);
            int monthOfYesterday = yesterdayCalendar.get(Calendar.MONTH) + 1;
            int dayOfYesterday = yesterdayCalendar.get(Calendar.DAY_OF_MONTH);
            // Same day as yesterday
            if (yearOfDate == yearOfYesterday && monthOfDate == monthOfYesterday && dayOfDate == dayOfYesterday) {
                return getStringFromDate(date, BKResources.getLocalizedString(AppResourceIds.string.label_ago_yesterday, "어제 a hh:mm"), Locale.getDefault());
            }
            // Different year: include the year
            if (yearOfDate != yearOfYesterday) {
                return getStringFromDate(date, BKResources.getLocalizedString(AppResourceIds.string.label_ago_years, "yyyy년 MM월 dd일 a hh:mm"), Locale.getDefault());
            }
            return getStringFromDate(date, BKResources.getLocalizedString(AppResourceIds.string.label_ago_days, "MM월 dd일 a hh:mm"), Locale.getDefault());
        }
    }

    public View getDefaultCoverView() {
        // Created on first request as a transparent 50 dp view centred in this view, unless a
        // cover view was set first.
        if (mDefaultCoverView == null) {
            mDefaultCoverView = getPseudoCoverView();
        }
        return mDefaultCoverView;
    }

    public String getLayout() {
        return mLayout;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    public ArrayList<PapyrusLabel> getDateLabels() {
        return mDateLabels;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getAppID() {
        // These accessors call the delegate without a null check, so setDelegate must have run
        // first.
        return mDelegate.getAppIDForStoreView(this);
    }

    public AppSettings getAppSettings() {
        return mDelegate.getAppSettingsForStoreView(this);
    }

    public ArticleStore getArticleStore() {
        return mDelegate.getArticleStoreForStoreView(this);
    }

    public BookcaseStorage getBookcaseStorage() {
        return mDelegate.getBookcaseStorageForStoreView(this);
    }

    public MyBooksStorage getBooksStorage() {
        return mDelegate.getBooksStorageForStoreView(this);
    }

    public StoreFileStorage getFileStorage() {
        return mDelegate.getFileStorageForStoreView(this);
    }

    public MainAnalytics getMainAnalytics() {
        return mDelegate.getMainAnalyticsForStoreView(this);
    }

    public MainCloud getMainCloud() {
        return mDelegate.getMainCloudForStoreView(this);
    }

    public MainStore getMainStore() {
        return mDelegate.getMainStoreForStoreView(this);
    }

    public MainTracker getMainTracker() {
        return mDelegate.getMainTrackerForStoreView(this);
    }

    protected double getDurationForTimeSource(String timeSource) {
        // Returns 0 without a delegate.
        if (mDelegate != null) {
            return mDelegate.storeViewGetDurationForTimeSource(this, timeSource);
        }
        return 0;
    }

    protected double getExpireTimeForTimeSource(String timeSource) {
        // The value is read as seconds by updateTimeLabel; returns 0 without a delegate, so time
        // labels then show zero.
        if (mDelegate != null) {
            return mDelegate.storeViewGetExpireTimeForTimeSource(this, timeSource);
        }
        return 0;
    }

    public String getContainingSubview() {
        if (mDelegate != null) {
            return mDelegate.getContainingSubViewForStoreView(this);
        }
        return null;
    }

    public StoreCatalogBaseView getContainingCatalogView() {
        if (mDelegate != null) {
            return mDelegate.getContainingCatalogViewForStoreView(this);
        }
        return null;
    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalogIdentifier) {
        // Looks in the view's catalog, then in the subcatalog when one is named. When neither has
        // the category, a new category unit with "has-own-sbml" set to "yes" is built, so the
        // caller always gets a unit.
        DisplayUnit category = getCatalog().getCategoryForIdentifier(identifier);
        String catalogIdentifier = getCatalog().getIdentifier();
        if (category == null && subcatalogIdentifier != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogIdentifier);
            catalogIdentifier = subcatalogIdentifier;
        }
        if (category == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            category = new DisplayUnit(identifier, "category", catalogIdentifier, dataDict);
        }
        return category;
    }

    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        // Nested store views are asked first, so a view inside a nested page resolves to that
        // page's host. If none hosts it, this view is returned when one of its own subviews equals
        // it; otherwise the result is null.
        for (StoreObjectView storeView : mStoreViews) {
            StoreBaseView hostView = storeView.getHostViewForObjectView(objectView);
            if (hostView != null) {
                return hostView;
            }
            if (storeView.isEqualToObjectView(objectView)) {
                return this;
            }
        }
        return null;
    }

    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // Returns the first non-null form data for the identifier among the nested store views, in
        // creation order.
        for (StoreObjectView storeView : mStoreViews) {
            HashMap<String, Object> formData = storeView.getFormDataForIdentifier(identifier);
            if (formData != null) {
                return formData;
            }
        }
        return null;
    }

    /**
     * Role lookups: each returns the list that the matching set... method stored for the
     * identifier, or null when nothing was registered.
     */
    public ArrayList<Object> getMembershipNumberLabelsForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("membershipNumberLabel", identifier);
    }

    public ArrayList<Object> getDownloadButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("downloadButton", identifier);
    }

    public ArrayList<Object> getDownloadLabelsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("downloadLabel", identifier);
    }

    /**
     * The second argument becomes the prefix of the "prefix:filename" key, which at registration
     * is the base path, so it must be that same path.
     */
    public ArrayList<Object> getDownloadButtonsForFilename(String filename, String downloadUrl) {
        return getObjectForKeyWithFilename("downloadButton", filename, downloadUrl);
    }

    public ArrayList<Object> getDownloadLabelsForFilename(String filename, String downloadUrl) {
        return getObjectForKeyWithFilename("downloadLabel", filename, downloadUrl);
    }

    public ArrayList<Object> getExpiryLabelsForProductForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForMembership(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForProductForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredViewForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredView", identifier);
    }

    public ArrayList<Object> getExpiryLabelForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiryLabel", identifier);
    }

    public ArrayList<Object> getMediaSlidersForURL(Uri url) {
        return getObjectForKeyWithURL("mediaSlider", url);
    }

    public ArrayList<Object> getMediaButtonsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaButton", url);
    }

    public ArrayList<Object> getMediaLabelsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaLabel", url);
    }

    public ArrayList<Object> getMediaProgressViewsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaProgressView", url);
    }

    public HashMap<String, String> getEnvironment() {
        // Built-in keys are set first, and later putAll calls override them: delegate values
        // replace the built-ins, then display unit, membership, points and current-date values
        // replace those. So a delegate "LAYOUT" wins over mLayout, but a delegate "YEAR" is
        // replaced by the current year.
        HashMap<String, String> result = new HashMap<String, String>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        String hostAppID = appInfo.getAppID();
        // APPID is the delegate's app ID when there is one, and the host app's otherwise;
        // HOST_APPID is always the host's.
        String appID = (getAppID() != null) ? getAppID() : hostAppID;
        String language = Locale.getDefault().getLanguage();
        result.put("OS", "Android");
        result.put("LANGUAGE", language);
        result.put("STORE", getMainStore().getDefaultStore());
        result.put("APPID", appID);
        result.put("HOST_APPID", hostAppID);
        if (BaseKit.usesSandbox()) {
            result.put("SANDBOX", "yes");
        }
        result.put("ORIENTATION", isLandscape() ? "landscape":"portrait");
        result.put("LOGGED_IN", getMainCloud().isLoggedIn() ? "yes":"no");

        result.put("ADULT_STATUS", getMainStore().isAdult() ? "verified":"unknown");
        result.put("NETWORK_STATUS", getNetworkStatus());

        if (mLayout != null) {
            result.put("LAYOUT", mLayout);
            result.put("SHOWCASE_MODE", mLayout);
        }
        if (mCatalog.getAppID() != null) {
            result.put("CATALOG_APPID", mCatalog.getAppID());
        }
        if (mDelegate != null) {
            result.putAll(mDelegate.getEnvironmentForStoreView(this));
        }
        if (mDisplayUnit != null) {
            result.putAll(this.getEnvironmentForDisplayUnit(mDisplayUnit));
        }
        if (getMainStore().hasMemberships()) {
            result.putAll(this.getEnvironmentForMemberships());
        }
        if (getMainStore().hasPoints()) {
            result.putAll(this.getEnvironmentForPoints());
        }
        result.putAll(this.getEnvironmentsForCurrentDate());

        return result;
    }

    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        // Adds the newly-published and newly-updated flags when the catalog counts the parsed
        // "yyyy-MM-dd" date as new. Also maps the item identifier itself to "valid" when
        // "item.valid" is true.
        HashMap<String, String> result = new HashMap<>();

        result.put("DISPLAY_UNIT", displayUnit.getIdentifier());
        // published and updated dates
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.published-at") != null) {
            String string = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.published-at");
            Date date = this.getDateFromString(string, "yyyy-MM-dd", null);
            if (this.getCatalog().isNewlyDate(date)) {
                result.put("SERIES.NEWLY_PUBLISHED", "yes");
            }
        }
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.updated-at") != null) {
            String string = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.updated-at");
            Date date = this.getDateFromString(string, "yyyy-MM-dd", null);
            if (this.getCatalog().isNewlyDate(date)) {
                result.put("SERIES.NEWLY_UPDATED", "yes");
            }
        }
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.published-at") != null) {
            String string = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.published-at");
            Date date = this.getDateFromString(string, "yyyy-MM-dd", null);
            if (this.getCatalog().isNewlyDate(date)) {
                result.put("ITEM.NEWLY_PUBLISHED", "yes");
            }
        }
        // valid item
        if (BKHashMap.getBoolForKey(displayUnit.getDataDict(), "item.valid")) {
            String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.id");
            if (itemIdentifier != null) {
                result.put(itemIdentifier, "valid");
            }
        }
        return result;
    }

    public HashMap<String, String> getEnvironmentForMemberships() {
        // Each subscription identifier becomes a key with the value "valid" or "invalid", for
        // example {"gold": "valid"}.
        HashMap<String, String> result = new HashMap<>();
        Set<String> memberships = getMainStore().getSubscriptionList().keySet();
        for (String subscriptionIdentifier : memberships) {
            SubscriptionInfo subscriptionInfo = (SubscriptionInfo) getMainStore().getSubscriptionList().get(subscriptionIdentifier);
            result.put(subscriptionIdentifier, subscriptionInfo.isValid() ? "valid" : "invalid");
        }
        return result;
    }

    public HashMap<String, String> getEnvironmentForPoints() {
        // Each points identifier becomes a key with the value "activated" or "inactivated".
        HashMap<String, String> result = new HashMap<>();
        Set<String> allKeys = getMainStore().getPointsList().keySet();
        for (String pointsIdentifier : allKeys) {
            PointsInfo pointsInfo = (PointsInfo) getMainStore().getPointsList().get(pointsIdentifier);
            result.put(pointsIdentifier, pointsInfo.isActivated() ? "activated" : "inactivated");
        }
        return result;
    }

    public HashMap<String, String> getEnvironmentsForCurrentDate() {
        HashMap<String, String> result = new HashMap<String, String>();
        Calendar calendar = Calendar.getInstance();
        String[] weekday = new String[]{ "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        // Calendar.HOUR is the 12-hour field, so 15:30 gives "3" and noon gives "0".
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from 1 for Sunday, hence the -1 index into the names.
        int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);

        result.put("YEAR", String.valueOf(year));
        result.put("MONTH", String.valueOf(month));
        result.put("DAY", String.valueOf(day));
        result.put("HOUR", String.valueOf(hour));
        result.put("MINUTE", String.valueOf(minute));
        result.put("SECOND", String.valueOf(second));
        result.put("WEEKDAY", weekday[dayofweek-1]);

        long timestamp = new Date().getTime();
        result.put("TIMESTAMP", String.valueOf(timestamp));

        return result;
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        // Without a delegate there is no fullscreen container.
        if (mDelegate != null) {
            return mDelegate.getFullscreenViewForStoreView(this);
        }
        return null;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return getEnvironment();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    public ArrayList<PapyrusLabel> getInfoLabelsForType(String infoType) {
        // Null when no label of that type was registered.
        return mInfosDict.get(infoType);
    }

    protected String getCurrencyStringFromNumber(float number, Locale locale, int round) {
        return "";
    }

    protected String getDecimalFromNumber(float number, int round) {
        // Groups thousands and keeps up to three decimals; for example, 1234.5678 gives
        // "1,234.568" and 5 gives "5".
        DecimalFormat format = new DecimalFormat("#,##0.###");
        return format.format(number);
    }

    protected String getDDayStringFromDate(Date date) {
        // Seconds are truncated before dividing, then days are compared. 2.3 days ahead gives ceil
        // 3 and "D-3", and 0.2 days ahead gives "D-1". Anything from now back to exactly one day
        // past gives "D-DAY". 2.7 days past gives "D+2".
        float secondsFromDate = (float) ((date.getTime() - new Date().getTime()) / 1000);
        float days = secondsFromDate / (24 * 60 * 60);
        String dateString;
        if (days > 0) {
            dateString = String.format("D-%s", (int) Math.ceil(days));
        } else if (days < -1) {
            dateString = String.format("D+%s", (int) Math.abs(days));
        } else {
            dateString = "D-DAY";
        }
        return dateString;
    }

    protected Date getDateFromString(String string, String format, Locale locale) {
        // A null locale keeps the formatter's default locale.
        DateFormatter formatter = new DateFormatter();
        formatter.setDateFormat(format);
        if (locale != null) {
            formatter.setLocale(locale);
        }
        return formatter.getDateFromString(string);
    }

    protected Date getExpiredDateForProduct(StoreProduct product) {
        // The cloud record of the product's first item wins. The purchase info is used only when
        // there is no such item, and the result is null when neither source exists.
        String itemIdentifier = BKArrayList.safeArray(product.getItems()).size() > 0 ? (String) product.getItems().get(0) : null;
        CloudItem item = (itemIdentifier != null) ? this.getMainCloud().getItemForIdentifier(itemIdentifier) : null;
        if (item != null) {
            return item.getExpiredDate();
        } else {
            PurchaseInfo purchaseInfo = this.getMainStore().getPurchaseInfoForProduct(product);
            if (purchaseInfo != null) {
                return purchaseInfo.getExpiredDate();
            }
        }
        return null;
    }

    protected String getExpiryStringFromDate(Date date) {
        // Time left is truncated to whole days, hours and minutes. More than 3 days shows days, so
        // exactly 72 hours falls to hours. With 75 minutes left, hours is 1 and minutes is 75, so
        // "2 hours" is shown. Under an hour shows minutes, under a minute shows one minute, and a
        // past date shows the expired text.
        long millis = date.getTime() - System.currentTimeMillis();
        int days = (int) (millis / (1000 * 60 * 60 * 24));
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) (millis / (1000 * 60));

        if (days > 3) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_day, "%d일 남음"), days);
        } else if (hours > 1) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_hour, "%d시간 남음"), hours);
        } else if (hours == 1 && minutes > 30) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_hour, "%d시간 남음"), 2);
        } else if (minutes > 0) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_min, "%d분 남음"), minutes);
        } else if (millis > 0) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_expiry_min, "%d분 남음"), 1);
        } else {
            return BKResources.getLocalizedString(AppResourceIds.string.label_expired, "기간 만료");
        }
    }

    protected HashMap<String, Object> getFetchParamsAddingCommonHeaders(HashMap<String, Object> fetchParams) {
        // Copies the options and their headers at the top level, so the caller's maps are not
        // changed. It then adds device, OS, app and SBML version headers, plus Session-Key when
        // there is a session. These override any headers of the same name that the script passed.
        final String kHeadersKey = "headers";

        HashMap<String, Object> results = new HashMap<String, Object>(BKHashMap.safeDictionary(fetchParams));

        HashMap<String, Object> headers = new HashMap<String, Object>(BKHashMap.safeDictionary(BKHashMap.getDictionaryForKey(BKHashMap.safeDictionary(fetchParams), kHeadersKey)));
        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        headers.put("Device-Identifier", deviceIdentifier);
        headers.put("Device-Type", deviceType);
        headers.put("OS-Version", osVersion);
        headers.put("App-Identifier", appIdentifier);
        headers.put("App-Version", appVersion);
        headers.put("Sbml-Version", sbmlVersion);
        if (getMainCloud().getSession() != null) {
            headers.put("Session-Key", this.getMainCloud().getSession().getSessionKey());
        }
        results.put(kHeadersKey, headers);
        return results;
    }

    protected String getBasePathForObjectView(PapyrusObjectView objectView) {
        // root-path defaults to "catalog", and a non-empty dir-path is appended; for example, root
        // "/data/shop" and dir "books" give "/data/shop/books".
        String rootPath = this.getPathForRootPath(objectView.valueForProperty("root-path", "catalog"));
        String dirPath = objectView.valueForProperty("dir-path", null);
        String basePathForObjectView = (dirPath != null && dirPath.length() > 0) ? BKString.getStringByAppendingPathComponent(rootPath, dirPath) : rootPath;
        return basePathForObjectView;
    }

    protected PapyrusResourceLoader getModuleLoaderForDisplayUnit(DisplayUnit displayUnit) {
        // Uses the containing subview, unless the unit has an environment. In that case the unit's
        // "subview" data value is used, defaulting to the containing one. Null when no subview is
        // known.
        String subviewIdentifier = getContainingSubview();
        String dirPath = BKHashMap.getStringForKey(displayUnit.getDataDict(), "dir-path");
        if (displayUnit.getEnvironment() != null) {
            subviewIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "subview", subviewIdentifier);
        }
        if (subviewIdentifier != null) {
            return getModuleLoaderForSubView(subviewIdentifier, dirPath);
        }
        return null;
    }

    protected PapyrusResourceLoader getModuleLoaderForSubView(String subviewIdentifier, String dirPath) {
        // Resolves the subview through the MainApp catalog to its target catalog and subcatalog
        // module. A dir-path starting with "~/" replaces the module ("~/extra" gives "extra").
        // Otherwise it is appended ("mod" and "sub" give "mod/sub"), or used alone when there is
        // no module. Without any module, the catalog's own loader is returned.
        PapyrusResourceLoader loader = null;

        StoreCatalog subviewCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = subviewCatalog.getDisplayUnitForSubView(subviewIdentifier);
        if (displayUnit != null) {
            String catalogIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "catalog");
            String subcatalogIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "subcatalog");
            StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            String module = this.getModuleForSubcatalogOfCatalog(catalog, subcatalogIdentifier);
            if (dirPath != null) {
                if (dirPath.startsWith("~/")) {
                    module = dirPath.substring(2);  // remove prefix
                } else if (module != null) {
                    module = BKString.getStringByAppendingPathComponent(module, dirPath);
                } else {
                    module = dirPath;
                }
            }
            if (module != null) {
                loader = new StoreModuleResourceLoader(catalog, module);
            } else {
                loader = catalog.getResourceLoader();
            }
        }
        return loader;
    }

    protected String getModuleForSubcatalogOfCatalog(StoreCatalog catalog, String subcatalogIdentifier) {
        // A null or empty subcatalog means the catalog's main entry, looked up as "__MAIN__".
        if (subcatalogIdentifier == null || subcatalogIdentifier.length() == 0) {
            subcatalogIdentifier = "__MAIN__";
        }
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalogIdentifier);
        if (displayUnit != null) {
            return BKHashMap.getStringForKey(displayUnit.getDataDict(), "module");
        }
        return null;
    }

    //------------------------------------------------------------
    protected String getNetworkStatus()
    {
        String statusString;

        // A reachable network reports "cellular" or "wifi"; anything else reports "offline".
        if (BKNetwork.isNetworkReachable()) {
            statusString = BKNetwork.isCellularNetwork() ? "cellular" : "wifi";
        } else {
            statusString = "offline";
        }

        return statusString;
    }

    //------------------------------------------------------------
    public ArrayList<Object> getNoticeMarksForCatalogIdentifier(String identifier)
    {
        return getObjectForKeyWithCatalogIdentifier("noticeMark", identifier);
    }

    public StoreObjectView getObjectViewEqualToObjectView(StoreObjectView objectView)
    {
        // Matches with isEqualToObjectView, not by reference.
        for (StoreObjectView candidate : mStoreViews) {
            if (candidate.isEqualToObjectView(objectView)) {
                return candidate;
            }
        }
        return null;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        PapyrusObjectView objectView;

        // Nested contents are searched before checking whether a store view itself carries the
        // identifier.
        for (StoreObjectView candidate : mStoreViews) {
            objectView = candidate.getObjectViewForIdentifier(identifier);
            if (objectView != null) {
                return objectView;
            }
            if (candidate.getIdentifier().equals(identifier)) {
                return candidate;
            }
        }
        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        // Collects group members from every nested store view, in their creation order.
        ArrayList<PapyrusObjectView> result = new ArrayList<>();
        for (StoreObjectView candidate : mStoreViews) {
            result.addAll(candidate.getObjectViewsForGroup(group));
        }
        return result;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> result = new ArrayList<>();
        for (StoreObjectView candidate : mStoreViews) {
            result.addAll(candidate.getObjectViewsForOwner(owner));
        }
        return result;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return null;
    }

    public ArrayList<Object> getOpenButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("openButton", itemIdentifier);
    }

    public StoreObjectView getOwner() {
        return null;
    }

    public PackageStorage getPackageStorage()
    {
        return mDelegate.getPackageStorageForStoreView(this);
    }

    //------------------------------------------------------------
    protected String getPathForRootPath(String rootPath)
    {
        // Roots starting with "catalog" go through the regex. In "catalog.Shop@resource", group 2
        // "Shop" picks that catalog, and group 4 "resource" asks for its asset path when embedded
        // or its resource path otherwise; other catalog roots give the data path. "library" and
        // "cache" map to those directories, and any other value maps to the documents directory.
        if (rootPath.startsWith("catalog")) {
            StoreCatalog catalog = mCatalog;
            Matcher m = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            if (m != null && m.group(2) != null) {
                String identifier = m.group(2);
                if (identifier.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(identifier);
                }
            }
            if (m != null && m.group(4) != null && m.group(4).equals("resource")) {
                return catalog.isEmbeded() ? catalog.getAssetPath() : catalog.getResourcePath();
            } else {
                return catalog.getDataPath();
            }
        } else if (rootPath.equals("library")) {
            return BaseKit.getPathForLibraryDirectory();
        } else if (rootPath.equals("cache")) {
            return BaseKit.getPathForCacheDirectory();
        } else {
            return BaseKit.getPathForDocumentDirectory();
        }
    }

    //------------------------------------------------------------
    protected String getPercentStringFromNumber(float number, int digits)
    {
        return "";
    }

    public PlaylistStorage getPlaylistStorage()
    {
        return mDelegate.getPlaylistStorageForStoreView(this);
    }

    public ArrayList<Object> getPointsButtonsForPointsIdentifier(String pointsIdentifier)
    {
        return getObjectForKeyWithPointsIdentifier("pointsButton", pointsIdentifier);
    }

    public ArrayList<Object> getPointsLabelsForPointsIdentifier(String pointsIdentifier)
    {
        return getObjectForKeyWithPointsIdentifier("pointsLabel", pointsIdentifier);
    }

    public ArrayList<Object> getPointsLabelsForProductIdentifier(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("pointsLabel", productIdentifier);
    }

    protected ArrayList<StorePoints> getPointsListForObjectView(PapyrusObjectView objectView)
    {
        // Null when the view has no "points" property; identifiers the store does not know are
        // skipped.
        ArrayList<String> pointsIdentifiers = objectView.valuesForProperty("points");
        ArrayList<StorePoints> pointsList;

        if (pointsIdentifiers != null) {
            pointsList = new ArrayList<>();
            for (String pointsIdentifier : pointsIdentifiers) {
                StorePoints storePoints = getMainStore().getPointsForIdentifier(pointsIdentifier);
                if (storePoints != null) {
                    pointsList.add(storePoints);
                }
            }
        } else {
            pointsList = null;
        }
        return pointsList;
    }

    public ArrayList<Object> getPreviewButtonForProductIdentifier(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("previewButton", productIdentifier);
    }

    public ArrayList<Object> getPriceLabelsForProductIdentifier(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("priceLabel", productIdentifier);
    }

    protected PricingProduct getPricingProductForObjectView(PapyrusObjectView objectView)
    {
        // "pricing-product" wins over "product". The view's points list, possibly null, is
        // attached to the pricing product before it is returned.
        String productIdentifier = objectView.valueForProperty("pricing-product", null);
        if (productIdentifier == null) {
            productIdentifier = objectView.valueForProperty("product", null);
        }
        if (productIdentifier != null) {
            PricingProduct pricingProduct = getMainStore().getPricingProductForQualifiedIdentifier(productIdentifier);
            ArrayList<StorePoints> pointsList = getPointsListForObjectView(objectView);
            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }
            return pricingProduct;
        } else {
            return null;
        }
    }

    protected View getPseudoCoverView()
    {
        // A 50 dp square centred in this view's current size. For a 400x300 px view with 25 dp =
        // 50 px, the bounds are 150,100 to 250,200. It is transparent and added as a child.
        View view = new View(getContext());
        view.layout(
            (int)(getWidth() / 2.0f - DisplayUtils.DP2PX(25.0f)),
            (int)(getHeight() / 2.0f - DisplayUtils.DP2PX(25.0f)),
            (int)(getWidth() / 2.0f + DisplayUtils.DP2PX(25.0f)),
            (int)(getHeight() / 2.0f + DisplayUtils.DP2PX(25.0f))
        );
        view.setBackgroundColor(0);         // transparent
        addView(view);

        return view;
    }

    public ArrayList<Object> getPurchaseButtonForProductIdentifier(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("purchaseButton", productIdentifier);
    }

    public ArrayList<Object> getPurchaseDateLabelsForProduct(String productIdentifier)
    {
        return getObjectForKeyWithProductIdentifier("purchaseDateLabel", productIdentifier);
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item)
    {
        StoreProduct product;
        // Delegate answer first, main store otherwise.
        if (mDelegate != null) {
            product = mDelegate.storeViewGetPurchasedProductContainsItem(this, item);
        } else {
            product = getMainStore().getPurchasedProductContainsItem(item);
        }
        return product;
    }

    public ArrayList<Object> getReadingDoneButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("readingDoneButton", itemIdentifier);
    }

    public ArrayList<Object> getReadingDoneViewForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("readingDoneView", itemIdentifier);
    }

    public ReadingHistory getReadingHistory()
    {
        return mDelegate.getReadingHistoryForStoreView(this);
    }

    public ReadingNoteList getReadingNotes()
    {
        return mDelegate.getReadingNotesForStoreView(this);
    }

    public ArrayList<Object> getReadingProgressButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("readingProgressButton", itemIdentifier);
    }

    public ArrayList<Object> getReadingProgressLabelsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("readingProgressLabel", itemIdentifier);
    }

    public ReadingSeries getReadingSeries()
    {
        return mDelegate.getReadingSeriesForStoreView(this);
    }

    public RecentBookList getRecentBooks()
    {
        return mDelegate.getRecentBooksForStoreView(this);
    }

    public ArrayList<Object> getRefillLabelsForPointsIdentifier(String pointsIdentifier)
    {
        return getObjectForKeyWithPointsIdentifier("refillLabel", pointsIdentifier);
    }

    //------------------------------------------------------------
    protected PapyrusImage getResourceImageNamed(String name)
    {
        // The catalog's image wins. An app resource of the same name is wrapped at scale 1 only
        // when the catalog has none.
        PapyrusImage image = mCatalog.getResourceImageNamed(name);
        if (image == null) {
            Drawable drawable = ImageUtils.getResourceImageNamed(name);
            if (drawable != null) {
                image = new PapyrusImage(drawable, 1.0f);
            }
        }
        return image;
    }

    //------------------------------------------------------------
    public PapyrusResourceLoader getResourceLoader()
    {
        // A loader set through setOwner wins. Otherwise a view that is not the topmost content
        // view borrows that view's loader, and the topmost view, or a view without a delegate,
        // uses its catalog's loader.
        if (mResourceLoader == null) {
            StoreBaseView mainContentView = getTopmostContentView();
            if (mainContentView != null && this != mainContentView) {
                return mainContentView.getResourceLoader();
            } else {
                return mCatalog.getResourceLoader();
            }
        } else {
            return mResourceLoader;
        }
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        return getResourceLoader();
    }

    protected StoreProduct getRewardProductForObjectView(PapyrusObjectView objectView)
    {
        // Null when the view names no reward-product.
        String productIdentifier = objectView.valueForProperty("reward-product", null);
        if (productIdentifier != null) {
            return getMainStore().getProductForIdentifier(productIdentifier);
        } else {
            return null;
        }
    }

    //------------------------------------------------------------
    public BKViewController getRootViewController()
    {
        BKViewController vc;
        // The delegate's root controller first, the global one otherwise.
        if (mDelegate != null) {
            vc = mDelegate.getRootViewControllerForStoreView(this);
        } else {
            vc = BKViewController.getRootViewController();
        }
        return vc;
    }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView storeView)
    {
        return getRootViewController();
    }

    public String getScreenName() {
        return null;
    }

    public BKScriptContext getScriptContext()
    {
        // Created once under the view's lock. In this class loadScriptContext returns null, so the
        // field stays null and creation is tried again on each call.
        synchronized (this) {
            if (mScriptContext == null) {
                mScriptContext = loadScriptContext();
            }
        }
        return mScriptContext;
    }

    protected String getScriptPathForModuleName(String name, StoreCatalog catalog)
    {
        // Looks for Scripts/<name>.js first and then Scripts/<name>/index.js; for example, "util"
        // tries Scripts/util.js and then Scripts/util/index.js. Null when the catalog has neither.
        String fileName = BKString.getStringByAppendingPathExtension(name, "js");
        String pathRoot = "Scripts";
        String fileNamePath = catalog.getResourcePathWithName(fileName, pathRoot);
        if (fileNamePath == null) {
            String indexFileName = "index.js";
            String indexPathRoot = BKString.getStringByAppendingPathComponent("Scripts", name);
            fileNamePath = catalog.getResourcePathWithName(indexFileName, indexPathRoot);
        }
        return fileNamePath;
    }

    public BKScriptRuntime getScriptRuntime()
    {
        return mDelegate.getScriptRuntimeForStoreView(this);
    }

    public ShowcaseObjectView getShowcaseView()
    {
        // The first showcase view created, or null when there is none.
        return (mShowcaseViews.size() > 0) ? mShowcaseViews.get(0) : null;
    }

    public ArrayList<ShowcaseObjectView> getShowcaseViewsSortable()
    {
        ArrayList<ShowcaseObjectView> sortable = new ArrayList<>();
        for (ShowcaseObjectView showcaseView : mShowcaseViews) {
            if (showcaseView.isSortable()) {
                sortable.add(showcaseView);
            }
        }
        return sortable;
    }

    //------------------------------------------------------------
    protected String getSoundPathWithName(String name)
    {
        // Uses the catalog's Sounds file when it exists; otherwise returns the name unchanged.
        String path = mCatalog.getResourcePathWithName(name, "Sounds");
        return BKFileManager.fileExistsAtPath(path) ? path : name;
    }

    //------------------------------------------------------------
    public StoreBaseView getStoreViewForIdentifier(String identifier)
    {
        // Nested views are searched first; this view answers only when its own display unit has
        // the identifier.
        for (StoreObjectView candidate : mStoreViews) {
            StoreBaseView storeView = candidate.getStoreViewForIdentifier(identifier);
            if (storeView != null) {
                return storeView;
            }
        }
        if (mDisplayUnit != null && mDisplayUnit.getIdentifier().equals(identifier)) {
            return this;
        }
        return null;
    }

    //------------------------------------------------------------
    protected String getStringFromDate(Date date, String format, Locale locale)
    {
        // A null locale keeps the formatter's default.
        DateFormatter formatter = new DateFormatter();

        formatter.setDateFormat(format);
        if (locale != null) {
            formatter.setLocale(locale);
        }

        return formatter.getStringFromDate(date);
    }

    protected String getStringFromTime(long time, String format)
    {
        // The millisecond value is formatted in GMT so it reads as a duration. 90061000 ms with
        // "HH:mm:ss" gives "01:01:01", because the pattern drops the whole day.
        DateFormatter formatter = new DateFormatter();
        Date date = new Date(time);
        TimeZone gmt = TimeZone.getTimeZone("GMT");

        formatter.setTimeZone(gmt);
        formatter.setDateFormat(format);

        return formatter.getStringFromDate(date);
    }

    public ArrayList<Object> getSubscribeButtonsForMembershipIdentifier(String membershipIdentifier)
    {
        return getObjectForKeyWithMembershipIdentifier("subscribeButton", membershipIdentifier);
    }

    public ArrayList<Object> getSubscribeDateLabelsForMembership(String membershipIdentifier)
    {
        return getObjectForKeyWithMembershipIdentifier("subscribeDateLabel", membershipIdentifier);
    }

    //------------------------------------------------------------
    public HashMap<String, String> getTemplateVariables()
    {
        // As in getEnvironment, later putAll calls override earlier keys: delegate values replace
        // the app IDs, then display-unit data, user-session and date values replace those.
        HashMap<String, String> variables = new HashMap<>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();

        variables.put("APPID", (getAppID() != null) ? getAppID() : appInfo.getAppID());
        variables.put("HOST_APPID", appInfo.getAppID());

        if (mCatalog.getAppID() != null) {
            variables.put("CATALOG_APPID", mCatalog.getAppID());
        }

        if (mDelegate != null) {
            variables.putAll(mDelegate.getTemplateVariablesForStoreView(this));
        }
        if (mDisplayUnit != null) {
            variables.putAll(getTemplateVariablesForDisplayUnit(mDisplayUnit));
        }
        if (getMainCloud().isLoggedIn()) {
            variables.putAll(getTemplateVariablesForUserSession());
        }

        variables.putAll(getTemplateVariablesForCurrentDate());

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForCurrentDate()
    {
        HashMap<String, String> variables = new HashMap<>();
        Calendar calendar = Calendar.getInstance();

        String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        variables.put("YEAR",       String.valueOf(calendar.get(Calendar.YEAR)));
        variables.put("MONTH",      String.valueOf(calendar.get(Calendar.MONTH) + 1));
        variables.put("DAY",        String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        variables.put("HOUR",       String.valueOf(calendar.get(Calendar.HOUR)));
        variables.put("MINUTE",     String.valueOf(calendar.get(Calendar.MINUTE)));
        variables.put("SECOND",     String.valueOf(calendar.get(Calendar.SECOND)));
        variables.put("WEEKDAY",    weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        variables.put("TIMESTAMP",  String.valueOf((new Date()).getTime()));

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit)
    {
        HashMap<String, String> variables = new HashMap<>();

        if (displayUnit.getDataDict() != null) {
            // Only String values are copied; numbers, lists and maps in the data dict are skipped.
            for (String key : displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);
                if (value instanceof String) {
                    variables.put(key, (String)value);
                }
            }
        }
        // Set after the copy, so a data key named DISPLAY_UNIT is replaced by the identifier.
        variables.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForUserSession()
    {
        // Needs a session, which is why getTemplateVariables calls this only when logged in. Name
        // and email are added only when present.
        HashMap<String, String> variables = new HashMap<>();

        CloudSession session = getMainCloud().getSession();
        UserInfo userInfo = getMainCloud().getUserInfo();

        variables.put("USER.CHANNEL", session.getChannel());
        variables.put("USER.ID", session.getUserID());
        if (session.getExternalID() != null) {
            variables.put("USER.EXTERNAL_ID", session.getExternalID());
        }
        if (userInfo != null ) {
            if (userInfo.getName() != null) {
                variables.put("USER.NAME", userInfo.getName());
            }
            if (userInfo.getEmail() != null) {
                variables.put("USER.EMAIL", userInfo.getEmail());
            }
        }

        return variables;
    }

    public ArrayList<Object> getTimeLabelsForSource(String source)
    {
        return getObjectForKeyWithTimeSource("timeLabel", source);
    }

    public ArrayList<Object> getTimeProgressViewsForSource(String source)
    {
        return getObjectForKeyWithTimeSource("timeProgressView", source);
    }

    protected String getTitleForStats()
    {
        // Empty when there is no display unit.
        return (mDisplayUnit != null) ? mDisplayUnit.getIdentifier() : "";
    }

    public StoreBaseView getTopmostContentView()
    {
        if (mDelegate != null) {
            return mDelegate.getTopmostContentViewForStoreView(this);
        } else {
            return null;
        }
    }

    public StoreBaseView getTopmostStoreView()
    {
        if (mDelegate != null) {
            return mDelegate.getTopmostStoreViewForStoreView(this);
        } else {
            return null;
        }
    }

    public ArrayList<Object> getUpdateButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("updateButton", itemIdentifier);
    }

    public SharedPreferences getUserDefaults()
    {
        return mDelegate.getUserDefaultsForStoreView(this);
    }

    public UserSettings getUserSettings()
    {
        return mDelegate.getUserSettingsForStoreView(this);
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView)
    {
        return null;
    }

    public WishList getWishList()
    {
        return mDelegate.getWishListForStoreView(this);
    }

    public ArrayList<Object> getWishlistButtonsForItemIdentifier(String itemIdentifier)
    {
        return getObjectForKeyWithItemIdentifier("wishlistButton", itemIdentifier);
    }

    //------------------------------------------------------------
    @Override
    public boolean handleBackPressed()
    {
        // The first nested view that handles back stops the search.
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.handleBackPressed()) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------
    protected void handleDownloadingTimer()
    {
        // Each timer tick redraws the progress of the current downloading item and file.
        updateDownloadingViews();
    }

    public boolean hasValidContents()
    {
        return false;
    }

    protected boolean hidesWhenSelectedForButton(PapyrusButton button)
    {
        // hides-when-selected hides the button outright. Otherwise hides-when-disabled hides it
        // only when disable-when-selected is also set, since only then does a selected button
        // count as disabled.
        if (button.boolValueForProperty("hides-when-selected", false)) {
            return true;
        } else if (button.boolValueForProperty("hides-when-disabled", false)) {
            return button.boolValueForProperty("disable-when-selected", false);
        }
        return false;
    }

    // MARK: - Initializers
    @Override
	protected void initAttributes() {
        // All registration maps and view lists are created here, so the other methods can rely on
        // them existing. The stats fields are set only when profiling is on.
        super.initAttributes();

        mProductsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mItemsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mFilesDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mMembershipsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mPointsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mCatalogsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mURLsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mTimesDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mInfosDict = new HashMap<String, ArrayList<PapyrusLabel>>();
        mDateLabels = new ArrayList<PapyrusLabel>();
        mDatesDict = new HashMap<PapyrusLabel, Date>();
        mTimersDict = new HashMap<PapyrusLabel,HashMap<String, Object>>();

        mStoreViews = new ArrayList<StoreObjectView>();
        mPanesViews = new ArrayList<PanesObjectView>();
        mShowcaseViews = new ArrayList<ShowcaseObjectView>();
        mActionButtons = new ArrayList<PapyrusButton>();

        if (BaseKit.usesProfile()) {
            mStatsProfile = new BKTimeProfile();
            mStatsGravity = BKGeometry.BKGravity.TopLeft;
            mInvertsStats = false;
        }
    }

    
    @Override
    protected void initSubviews() {
        // The stats label exists only with profiling; inverted colours replace the defaults when
        // mInvertsStats is set.
        super.initSubviews();

        if (BaseKit.usesProfile()) {
            mStatsLabel = new BKLabel(getContext(), getBounds());
            mStatsLabel.setFont(FontUtils.getSystemFontWithSize(6.0f));
            mStatsLabel.setBackgroundColor(Color.argb(128, 255, 255, 255));
            mStatsLabel.setTextColor(Color.argb(255, 0, 0, 0));
            mStatsLabel.setContentEdgeInsets(
                    new Side(
                    	DisplayUtils.DP2PX(3.0f), DisplayUtils.DP2PX(3.0f), DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(3.0f)
                    ));

            if (mInvertsStats) {
                mStatsLabel.setBackgroundColor(Color.argb(255, 0, 0, 0));
                mStatsLabel.setTextColor(Color.argb(255, 255, 255, 255));
            }

            addView(mStatsLabel);
        }
    }

    // MARK: - Accessors (Read-Only)
    public boolean isDisappeared() {
        return mDisappeared;
    }

    protected boolean isDownloadingItem(StoreItem storeItem) {
        // Asks the books storage about the MyBooksItem with the item's identifier.
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (getBooksStorage().isDownloadingItem(booksItem)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isExtending() {
        return mExtendingDisplayUnit;
    }

    public boolean isLandscape() {
        if (mDelegate != null) {
            return mDelegate.storeViewIsLandscape(this);
        } else {
            return false;
        }
    }

    protected boolean isPlayingBGM() {
        boolean isPlaying = false;

        if (mDelegate != null) {
            isPlaying = mDelegate.isPlayingBGMForStoreView(this);
        }

        return isPlaying;
    }

    protected boolean isPlayingURLForMedia(Uri url, String media) {
        boolean isPlaying = false;

        if (getDelegate() != null) {
            isPlaying = getDelegate().storeViewIsPlayingURLForMedia(url, media);
        }

        return isPlaying;
    }

    public boolean isProductPurchased(StoreProduct product) {
        boolean isPurchased;

        if (mDelegate != null) {
            isPurchased = mDelegate.storeViewIsProductPurchased(this, product);
        } else {
            isPurchased = getMainStore().isProductPurchased(product);
        }
        return isPurchased;
    }

    protected boolean isRecordingURLForMedia(Uri url, String media) {
        boolean isRecording = false;

        if (getDelegate() != null) {
            isRecording = getDelegate().storeViewIsRecordingURLForMedia(url, media);
        }

        return isRecording;
    }

    // MARK: - Methods (Layout)
    protected void layoutStatsLabel() {
        // The label starts at the top-left and moves for right or bottom gravity; the centre
        // gravities are applied afterwards and win. For example, a 320-wide view and an 80-wide
        // label give x 240 for right gravity and x 120 for horizontal centre. The label is then
        // shown and brought to the front.
        float x = 0, y = 0, w, h;
        
        if (BKGeometry.BKGravity.isRight(mStatsGravity)) {
            x = getBounds().width - mStatsLabel.getBounds().width;
        }
        if (BKGeometry.BKGravity.isBottom(mStatsGravity)) {
            y = getBounds().height - mStatsLabel.getBounds().height;
        }
        w = mStatsLabel.getBounds().width;
        h = mStatsLabel.getBounds().height;

        if (BKGeometry.BKGravity.isHorzCenter(mStatsGravity)) {
            x = (getBounds().width - mStatsLabel.getBounds().width) / 2.0f;
        }
        if (BKGeometry.BKGravity.isVertCenter(mStatsGravity)) {
            y = (getBounds().height - mStatsLabel.getBounds().height) / 2.0f;
        }
        
        mStatsLabel.setFrame(
        	new Rect(x, y, w, h)
        );
        mStatsLabel.setHidden(false);
        bringChildToFront(mStatsLabel);
    }

    // MARK: - Methods
    public ArrayList<PapyrusObject> leaseObjects() {
    	// Returns a new empty list in this class, so cacheObjects caches nothing here.
    	return new ArrayList<PapyrusObject>();
    }

    // MARK: - Methods (Scripting)
    protected BKScriptContext loadScriptContentsOfFile(String filePath) {
        // The context is configured before the script runs, so the script can use include,
        // require, fetch, $data, $env and the bridges from its first line. Null when the file
        // cannot be read.
        String script = getResourceLoader().getStringWithContentsOfFile(filePath);
        if (script != null) {
            String basePath = BKString.getStringByDeletingLastPathComponent(filePath);
            BKScriptContext context = getScriptRuntime().createContext(basePath);
            configureScriptContext(context);
            context.evaluateScript(script);

            return context;
        } else {
            return null;
        }
    }

    protected BKScriptContext loadScriptContext() {
        return null;
    }

    public boolean needsBackgroundLoading() {
        return false;
    }

    public boolean needsInquiringPoints() {
        // True when a points label here was bound to a product, or when any nested store view
        // needs points.
        if (mNeedsInquiringPoints) {
            return true;
        } else {
            for (StoreObjectView storeView : this.mStoreViews) {
                if (storeView.needsInquiringPoints()) {
                    return true;
                }
            }

            return false;
        }
    }

    // MARK: - Methods (PanesObjectView.Delegate)
    @Override
    public void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index) {
        // Tells the pane it is visible, then reports the index to the delegate.
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didAppearForOwner();
        }

        if (mDelegate != null) {
            mDelegate.storeViewDidAppearPaneAtIndexForPanesView(this, index, panesView);
        }
    }

    // MARK: - Methods (PanesObjectView.DataSource)
    @Override
    public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(final PanesObjectView panesView, final DisplayUnit displayUnit) {
        // A positive header width or height from the panes view overrides the panes bounds. With
        // both at zero, the header sizes itself after its content is set.
        final PanesHeaderView headerView = new PanesHeaderView(getContext(), panesView.getBounds());
        Size headerSize = panesView.getBounds().size();

        if (panesView.getHeaderWidth() > 0) {
            headerSize.width = panesView.getHeaderWidth();
        }
        if (panesView.getHeaderHeight() > 0) {
            headerSize.height = panesView.getHeaderHeight();
        }

        headerView.setDelegate(mDelegate);
        headerView.setOwner(panesView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(headerSize));

        if (displayUnit != null && !displayUnit.isExtended()) {
            headerView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    headerView.setDisplayUnit(displayUnit, panesView.getCatalog());

                    if (headerView.getParent() != null) {
                        headerView.didAppear();
                    }
                    if (panesView.getHeaderWidth() == 0 && panesView.getHeaderHeight() == 0) {
                        headerView.sizeToFit();
                    }
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, panesView.getCatalog());
            if (panesView.getHeaderWidth() == 0 && panesView.getHeaderHeight() == 0) {
                headerView.sizeToFit();
            }
        }

        return headerView;
    }

    @Override
    public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(final PanesObjectView panesView, final DisplayUnit displayUnit, int index) {
        // Cells take the panes view's navibar cell size and the given index, then fill the same
        // way as other built views.
        final PanesNavibarViewCell cellView = new PanesNavibarViewCell(getContext(), new Rect(panesView.getNavibarCellSize()));
        cellView.setDelegate(mDelegate);
        cellView.setOwner(panesView);
        cellView.setLayout(mLayout);
        cellView.setIndex(index);

        if (displayUnit != null && !displayUnit.isExtended()) {
            cellView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    cellView.setDisplayUnit(displayUnit, panesView.getCatalog());

                    if (cellView.getParent() != null) {
                        cellView.didAppear();
                    }
                }
            });
        } else {
            cellView.setDisplayUnit(displayUnit, panesView.getCatalog());
        }

        return cellView;
    }

    @Override
    public PanesPaneView panesViewGetPaneViewForDisplayUnit(final PanesObjectView panesView, final DisplayUnit displayUnit, int index) {
        // Panes take the panes view's pane size and the index. An unextended unit fills after
        // extension, with didAppear only if the pane is attached by then.
        final PanesPaneView paneView = new PanesPaneView(getContext(), new Rect(panesView.getPaneSize()));
        paneView.setDelegate(mDelegate);
        paneView.setOwner(panesView);
        paneView.setLayout(mLayout);
        paneView.setIndex(index);

        if (displayUnit != null && !displayUnit.isExtended()) {
            paneView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    paneView.setDisplayUnit(displayUnit, panesView.getCatalog());

                    if (paneView.getParent() != null) {
                        paneView.didAppear();
                    }
                }
            });
        } else {
            paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
        }

        return paneView;
    }

    @Override
    public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(final PanesObjectView panesView, final DisplayUnit displayUnit) {
        // A positive toolbar height overrides the panes height; with zero height the toolbar sizes
        // to fit its content. The direct path calls didAppear at once, while the extended path
        // calls it only if the toolbar is attached.
        final PanesToolbarView toolbarView = new PanesToolbarView(getContext(), panesView.getBounds());
        Size frameSize = panesView.getBounds().size();

        if (panesView.getToolbarHeight() > 0) {
            frameSize.height = panesView.getToolbarHeight();
        }

        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(panesView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(frameSize));

        if (displayUnit != null && !displayUnit.isExtended()) {
            toolbarView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());

                    if (toolbarView.getParent() != null) {
                        toolbarView.didAppear();
                    }
                    if (panesView.getToolbarHeight() == 0) {
                        toolbarView.sizeToFit();
                    }
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());
            toolbarView.didAppear();
            if (panesView.getToolbarHeight() == 0) {
                toolbarView.sizeToFit();
            }
        }

        return toolbarView;
    }

    // MARK: - Methods (Actions)
    protected void performAction(String action, PapyrusActionParams params) {
        // Only "reload" is handled in this class; other actions are ignored.
        if (action.equals("reload")) {
            reloadData();
        }
    }

    public void performActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher sender) {
        // Runs 10 ms later through BaseKit. It passes the action to didFireAction, then dismisses
        // the popup when close-popup is set.
        final String action = params.valueForProperty("action");
        if (action != null) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, sender, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    public void performPostActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher sender) {
        // The post action fires with the "post-params" map only, while close-popup is still read
        // from the outer params.
        final String action = params.valueForProperty("post-action");
        if (action != null) {
            HashMap<String, Object> actionParams = params.paramsForProperty("post-params");
            final PapyrusDataActionParams subparams = new PapyrusDataActionParams(actionParams);

            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, sender, subparams);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    public void performPostScriptForParams(final PapyrusActionParams params) {
        // Skipped when post-action is "script". With a post-form, the form must validate; its data
        // is read now and passed to the script when the queued operation runs.
        final String script = params.valueForProperty("post-script");
        String action = params.valueForProperty("post-action", "noop");

        if (script != null && !action.equals("script")) {
            String formName = params.valueForProperty("post-form");

            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String , Object> formData = null;

                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                final HashMap<String , Object> finalFormData = formData;

                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, finalFormData);
                    }
                });
            }
        }
    }

    // MARK: - Methods (Scripting)
    public void performScript(final String script, final HashMap<String, Object> params) {
        // After didDisappear, only the context already loaded is used, and nothing runs if there
        // is none; otherwise the context is loaded on demand. The function is looked up by name on
        // the context's own queue and called with params as its single argument, or with no
        // arguments.
        final BKScriptContext scriptContext;
        
        if (mDisappeared) {
            scriptContext = mScriptContext;
        } else {
            scriptContext = getScriptContext();
        }
        if (scriptContext != null) {
        	scriptContext.addOperation(new Runnable() {
                @Override
                public void run() {
                    JSValue function = scriptContext.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null) {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{params}));
                        } else {
                            scriptContext.callWithArguments(function, null);
                        }
                    }
                }
            });
        }
    }

    public void performScriptForAction(final String script, final String action, final HashMap<String, Object> params) {
        // Same as performScript, but the function receives the action name first and params second
        // when present.
        final BKScriptContext scriptContext;

        if (mDisappeared) {
            scriptContext = mScriptContext;
        } else {
            scriptContext = getScriptContext();
        }
        if (scriptContext != null) {
        	scriptContext.addOperation(new Runnable() {
                @Override
                public void run() {
                    JSValue function = scriptContext.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null) {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{action, params}));
                        } else {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{action}));
                        }
                    }
                }
            });
        }
    }

    public void performScriptForDisplayUnit(final String script, final DisplayUnit displayUnit, final HashMap<String, Object> params) {
        // Same as performScript, but the function receives the unit's data dict first and params
        // second when present.
        final BKScriptContext scriptContext;

        if (mDisappeared) {
            scriptContext = mScriptContext;
        } else {
            scriptContext = getScriptContext();
        }
        if (scriptContext != null) {
        	scriptContext.addOperation(new Runnable() {
                @Override
                public void run() {
                    JSValue function = scriptContext.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null) {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{displayUnit.getDataDict(), params}));
                        } else {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{displayUnit.getDataDict()}));
                        }
                    }
                }
            });
        }
    }

    public void performScriptForParams(final PapyrusActionParams params) {
        // Skipped when action is "script"; action defaults to "noop". A form named by "form" must
        // validate, and its data becomes the script's argument.
        final String script = params.valueForProperty("script");
        String action = params.valueForProperty("action", "noop");
        
        if (script != null && !action.equals("script")) {
            String formName = params.valueForProperty("form");

            if (formName == null || validateFormDataForIdentifier(formName)) {
            	HashMap<String , Object> formData = null;
                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                final HashMap<String , Object> finalFormData = formData;

                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, finalFormData);
                    }
                });
            }
        }
    }

    // MARK: - Methods (Data Caching)
    public void purgeCachedObjects() {
        // Views not reused during the rebuild are deactivated and released, then the cache is
        // dropped.
        for (PapyrusObject object : BKArrayList.safeArray(mObjectCache)) {
            if (object.getView() != null) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.deactivate();
                    objectView.release();
                }
            }
        }

        mObjectCache = null;
    }

    // MARK: - Methods
    @Override
    public void release() {
        // Marks any running extension as cancelled, so its callbacks no longer run the completion
        // or post-extend handlers.
        super.release();

        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
        mCancelExtending = true;
    }

    public void reloadData() {
        // Order matters here. Views are cached before didDisappear. setDisplayUnit, with the same
        // unit and catalog, then clears every registration and the script context. didAppear
        // follows, and views not reused in the meantime are released last.
        cacheObjects();
        didDisappear();
        setDisplayUnit(mDisplayUnit, mCatalog);
        didAppear();
        purgeCachedObjects();
    }

    public void reloadMyBooksView() {
        for (StoreObjectView storeView: this.mStoreViews) {
            storeView.reloadMyBooksView();
        }
    }

    public void reloadPurchasesView() {
        for (StoreObjectView storeView: this.mStoreViews) {
            storeView.reloadPurchasesView();
        }
    }

    public void reloadReadingsView() {
        for (StoreObjectView storeView: this.mStoreViews) {
            storeView.reloadReadingsView();
        }
    }

    protected void resetDownloadingViews() {
        // Drops the progress view lists and stops the timer. Views register again when
        // updateStatus finds their item or file still downloading.
        if (mDownloadingItemViews != null) {
            mDownloadingItemViews.clear();
            mDownloadingItemViews = null;
        }
        if (mDownloadingFileViews != null) {
            mDownloadingFileViews.clear();
            mDownloadingFileViews = null;
        }
        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
    }

    public void resetSubviews() {
        // Clears every registration and nested view list, so a new display unit starts empty. The
        // download views and the object cache are handled by their own methods.
        mProductsDict.clear();
        mItemsDict.clear();
        mFilesDict.clear();
        mMembershipsDict.clear();
        mPointsDict.clear();
        mCatalogsDict.clear();
        mURLsDict.clear();
        mTimesDict.clear();
        mInfosDict.clear();
        mDateLabels.clear();
        mDatesDict.clear();
        mStoreViews.clear();
        mPanesViews.clear();
        mShowcaseViews.clear();
        mActionButtons.clear();
        mDefaultCoverView = null;
        mNeedsInquiringPoints = false;
    }

    // MARK: - Methods (PapyrusSbmlView.Delegate)
    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operationBlock) {
        // SBML operations use the same delegate queue as this view.
        addOperation(operationBlock);
    }

    
    // PapyrusSbmlView.Delegate
    
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // The view comes from the cache, then from the delegate, then from
        // createViewForStockObject. It is then registered according to its class and "type"
        // property, so updateStatus and the lookups can find it later.
        PapyrusObjectView view = getCachedViewForObject(object, sbmlView);
        if (view == null && mDelegate != null) {
            view = mDelegate.storeViewCreateViewForObject(this, object, sbmlView, helper);
        }
        
        if (view == null) {
            view = createViewForStockObject(object, sbmlView, helper);
        }
        
        // Store object views go into mStoreViews so status, date, time, media, form and lookup
        // calls recurse into them. Panes and showcase views also go into their own lists.
        if (view instanceof StoreObjectView) {
            StoreObjectView storeView = (StoreObjectView)view;
            
            if (view instanceof PanesObjectView) {
                PanesObjectView panesView = (PanesObjectView)storeView;
                mPanesViews.add(panesView);
                mStoreViews.add(panesView);
                return panesView;
            }
            
            if (view instanceof ShowcaseObjectView) {
                ShowcaseObjectView showcaseView = (ShowcaseObjectView)storeView;
                mShowcaseViews.add(showcaseView);
                mStoreViews.add(showcaseView);
                return showcaseView;
            }
            
            mStoreViews.add(storeView);
            return storeView;
        }
        
        if (view instanceof PapyrusImageView) {
            final PapyrusImageView imageView = (PapyrusImageView)view;
            // Image views are set up by their "type" property; types not handled below are
            // returned as created.
            String type = imageView.valueForProperty("type");
            
            // Icons load the app icon named by the "app" property, from the shared image cache
            // when it is there.
            if (type.equals("icon")) {
                String app = imageView.valueForProperty("app", null);
                if (app != null) {
                    updateIconViewWithAppIdentifier(imageView, app);
                }
                
                return imageView;
            }
            
            // Covers load their image and also become the default cover view, replacing any
            // earlier one.
            if (type.equals("cover")) {
                String cover = imageView.valueForProperty("cover", null);
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(imageView, cover);
                }
                
                setDefaultCoverView(imageView);
                return imageView;
            }

            // Any type ending in "expired" is bound to a product when one is named, and otherwise
            // to a membership. Registration happens in the query callback, so a view destroyed
            // before the answer is never registered.
            if (type.endsWith("expired")) {
                final String product = imageView.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = imageView.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (imageView.destroyed() == false) {
                                setExpiredViewForProductIdentifier(imageView, product);
                                updateExpiredViewForProduct(imageView, pro);
                            }
                        }
                    });
                    
                    return imageView;
                }
                
                final String membership = imageView.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (imageView.destroyed() == false) {
                                setExpiredViewForMembershipIdentifier(imageView, membership);
                                // While memberships are still being inquired, the view is
                                // registered but not updated.
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateExpiredViewForMembership(imageView, mem);
                                }
                            }
                        }
                    });
                }
                
                return imageView;
            }
            
            // Reading-done views are registered under the item and updated once the item query
            // answers.
            if (type.equals("reading-done")) {
                final String item = imageView.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (imageView.destroyed() == false) {
                                setReadingDoneViewForItemIdentifier(imageView, item);
                                updateReadingDoneViewForItem(imageView, it);
                            }
                        }
                    });
                }
                
                return imageView;
            }
            
            if (type.equals("notice")) {
                // Defaults to this view's catalog. The view is registered and updated at once,
                // without a query.
                String catalog = imageView.valueForProperty("catalog", mCatalog.getIdentifier());
                if (catalog != null) {
                    StoreCatalog cat = getMainStore().getCatalogForIdentifier(catalog);
                    setNoticeMarkForCatalogIdentifier(imageView, catalog);
                    updateNoticeMarkForCatalog(imageView, cat);
                }
                
                return imageView;
            }
            
            if (type.equals("profile")) {
                // Uses the cloud profile bitmap at scale 1 when one is loaded; otherwise nothing
                // changes.
                if (getMainCloud().getProfileImage() != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getMainCloud().getProfileImage());
                    imageView.setImage(new PapyrusImage(drawable, 1.0f));
                }
                
                return imageView;
            }
            
            return imageView;
        }
        
        if (view instanceof PapyrusPhotoView) {
            final PapyrusPhotoView photoView = (PapyrusPhotoView)view;
            // Photo views take their type from the object rather than from the view, but otherwise
            // follow the image-view rules.
            String type = object.valueForProperty("type");
            
            if (type.equals("cover")) {
                String cover = object.valueForProperty("cover");
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(photoView, cover);
                }
                
                setDefaultCoverView(photoView);
                return photoView;
            }
            
            if (type.endsWith("expired")) {
                final String product = photoView.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = photoView.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (photoView.destroyed() == false) {
                                setExpiredViewForProductIdentifier(photoView, product);
                                updateExpiredViewForProduct(photoView, pro);
                            }
                        }
                    });
                    
                    return photoView;
                }
                
                final String membership = photoView.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (photoView.destroyed() == false) {
                                setExpiredViewForMembershipIdentifier(photoView, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateExpiredViewForMembership(photoView, mem);
                                }
                            }
                        }
                    });
                }
                
                return photoView;
            }
            
            if (type.equals("reading-done")) {
                final String item = photoView.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (photoView.destroyed() == false) {
                                setReadingDoneViewForItemIdentifier(photoView, item);
                                updateReadingDoneViewForItem(photoView, it);
                            }
                        }
                    });
                }
                
                return photoView;
            }
            
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getMainCloud().getProfileImage());
                    photoView.setImage(new PapyrusImage(drawable, 1.0f));
                }
                
                return photoView;
            }
            
            return photoView;
        }
        
        if (view instanceof PapyrusButton) {
            final PapyrusButton button = (PapyrusButton)view;
            // Buttons are set up by their "type" property. Each store-backed type registers the
            // button under its identifier in the query callback and updates it there.
            String type = button.valueForProperty("type");
            
            if (type.equals("cover")) {
                String cover = button.valueForProperty("cover", null);
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(button, cover);
                }
                
                setDefaultCoverView(button);
                return button;
            }
            
            if (type.equals("purchase")) {
                // Product, pricing-product and reward-product are queried together, so
                // updatePurchaseButtonForProduct finds all of them when it runs. A spinner shows
                // until then only when the button has no static label.
                final String product = button.valueForProperty("product", null);
                if (product != null) {
                    ArrayList<String> products = button.valuesForProperties(BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product", "reward-product"}));
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductListForIdentifiers(products, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            if (button.destroyed() == false) {
                                setPurchaseButtonForProductIdentifier(button, product);
                                StoreProduct pro = getMainStore().getProductForIdentifier(product);
                                updatePurchaseButtonForProduct(button, pro);
                            }
                        }
                    });
                    
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
                
                return button;
            }
            
            if (type.equals("preview")) {
                // Preview buttons are registered under the product and updated once it is loaded.
                final String product = button.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (button.destroyed() == false) {
                                setPreviewButtonForProductIdentifier(button, product);
                                updatePreviewButtonForProduct(button, pro);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("open")) {
                // Open buttons are registered under the item, and the purchase check enables them.
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setOpenButtonForItemIdentifier(button, item);
                                updateOpenButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("update")) {
                // Update buttons are registered under the item and hidden unless the item can be
                // updated.
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, true, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setUpdateButtonForItemIdentifier(button, item);
                                updateUpdateButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("download")) {
                // An "item" property makes this an item download button. Otherwise a "filename"
                // binds it to a file under the view's base path, registered and updated at once.
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setDownloadButtonForItemIdentifier(button, item);
                                updateDownloadButtonForItem(button, it);
                            }
                        }
                    });
                    return button;
                }
                
                final String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    String basePath = getBasePathForObjectView(button);
                    StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);

                    setDownloadButtonForFilename(button, filename, basePath);
                    updateDownloadButtonForFile(button, file);
                }
                
                return button;
            }
            
            if (type.equals("reading-progress")) {
                // Reading-progress and reading-done buttons are registered under their item once
                // it is loaded.
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setReadingProgressButtonForItemIdentifier(button, item);
                                updateReadingProgressButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("reading-done")) {
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setReadingDoneButtonForItemIdentifier(button, item);
                                updateReadingDoneButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("points")) {
                // A points button is updated after a fresh inquiry when no points info is cached
                // or ignore-cache is set; otherwise it is updated from the cached info at once.
                final String points = button.valueForProperty("points", null);
                if (points != null) {
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(points, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StorePoints pts = (StorePoints)data;
                            if (getMainStore().getPointsInfoForPoints(pts) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(points, new RunBlock() {
                                    @Override
                                    public void run(Object data) {
                                        if (button.destroyed() == false) {
                                            setPointsButtonForPointsIdentifier(button, points);
                                            updatePointsButtonForPoints(button, pts);
                                        }
                                    }
                                });
                            } else {
                                if (button.destroyed() == false) {
                                    setPointsButtonForPointsIdentifier(button, points);
                                    updatePointsButtonForPoints(button, pts);
                                }
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("wishlist")) {
                // Wishlist buttons are disabled once the item is on the wish list.
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setWishlistButtonForItemIdentifier(button, item);
                                updateWishlistButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("subscribe")) {
                // The membership is loaded first, then the product and pricing product. The button
                // is registered then and updated unless memberships are still being inquired. A
                // spinner shows until then only when there is no static label.
                final String membership = button.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            final StoreMembership mem = (StoreMembership)data;
                            ArrayList<String> products = button.valuesForProperties(BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product"}));
                            final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                            getMainStore().queryProductListForIdentifiers(products, ignoreCache, new RunBlock() {
                                @Override
                                public void run(Object data) {
                                    if (button.destroyed() == false) {
                                        setSubscribeButtonForMembershipIdentifier(button, membership);
                                        if (getMainStore().isInquiringMemberships() == false) {
                                            updateSubscribeButtonForMembership(button, mem);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
                
                return button;
            }
            
            if (type.equals("play") || type.equals("pause")) {
                // A filename is looked up in "Audios" or "Videos", then in "Records" with the
                // extension changed to m4a or mp4. Without a filename the "url" property is used.
                // Media other than audio and video registers nothing.
                String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = button.valueForProperty("media", "audio");
                    
                    if (media.equals("audio")) {
                        String path = resourceLoader.getResourcePathWithName(filename, "Audios");
                        if (path == null) {
                            path = resourceLoader.getResourcePathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "m4a");
                        }
                        
                        Uri url = URLUtils.getFileURLWithPath(path);
                        setMediaButtonForURL(button, url);
                        
                        return button;
                    }
                    
                    if (media.equals("video")) {
                        String path = resourceLoader.getResourcePathWithName(filename, "Videos");
                        if (path == null) {
                            path = resourceLoader.getResourcePathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "mp4");
                        }
                        
                        Uri url = URLUtils.getFileURLWithPath(path);
                        setMediaButtonForURL(button, url);
                        
                        return button;
                    }
                } else {
                    Uri url = button.URLForProperty("url");
                    if (url != null) {
                        setMediaButtonForURL(button, url);
                    }
                }
                
                return button;
            }
            
            if (type.equals("record")) {
                // Record buttons use getDataPathWithName in "Records" rather than a resource path,
                // with the extension replaced by m4a or mp4.
                String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = button.valueForProperty("media", "audio");
                    
                    if (media.equals("audio")) {
                        String path = resourceLoader.getDataPathWithName(filename, "Records");
                        path = BKString.getStringByDeletingPathExtension(path);
                        path = BKString.getStringByAppendingPathExtension(path, "m4a");
                        
                        Uri url = URLUtils.getFileURLWithPath(path);
                        setMediaButtonForURL(button, url);
                        
                        return button;
                    }
                    
                    if (media.equals("video")) {
                        String path = resourceLoader.getDataPathWithName(filename, "Records");
                        path = BKString.getStringByDeletingPathExtension(path);
                        path = BKString.getStringByAppendingPathExtension(path, "mp4");
                        
                        Uri url = URLUtils.getFileURLWithPath(path);
                        setMediaButtonForURL(button, url);
                        
                        return button;
                    }
                } else {
                    Uri url = button.URLForProperty("url");
                    if (url != null) {
                        setMediaButtonForURL(button, url);
                    }
                }
                
                return button;
            }
            
            if (type.equals("bgm")) {
                // Selected while background music plays, and kept in mActionButtons so
                // updateStatus refreshes it.
                button.setSelected(isPlayingBGM());
                mActionButtons.add(button);
                return button;
            }
            
            if (type.equals("profile")) {
                // Uses the cloud profile bitmap when one is loaded.
                if (getMainCloud().getProfileImage() != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getMainCloud().getProfileImage());
                    button.setImage(new PapyrusImage(drawable, 1.0f));
                }
                
                return button;
            }
            
            return button;
        }
        
        if (view instanceof PapyrusLabel) {
            final PapyrusLabel label = (PapyrusLabel)view;
            // Labels are set up by their "type" property; the store-backed types register in their
            // query callbacks, as buttons do.
            String type = label.valueForProperty("type");
            
            if (type.equals("price")) {
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    // Product and pricing product are loaded together before the price is shown. A
                    // spinner runs until then unless the label has static text.
                    ArrayList<String> products = label.valuesForProperties(BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product"}));
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductListForIdentifiers(products, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            if (label.destroyed() == false) {
                                setPriceLabelForProductIdentifier(label, product);
                                StoreProduct pro = getMainStore().getProductForIdentifier(product);
                                updatePriceLabelForProduct(label, pro);
                            }
                        }
                    });
                    
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
                
                return label;
            }
            
            if (type.equals("download")) {
                // An item makes this an item download label. Otherwise a filename binds it at once
                // to a file under the view's base path.
                final String item = label.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (label.destroyed() == false) {
                                setDownloadLabelForItemIdentifier(label, item);
                                updateDownloadLabelForItem(label, it);
                            }
                        }
                    });
                    
                    return label;
                }
                
                final String filename = label.valueForProperty("filename", null);
                if (filename != null) {
                    String basePath = getBasePathForObjectView(label);
                    StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                    
                    setDownloadLabelForFilename(label, filename, basePath);
                    updateDownloadLabelForFile(label, file);
                }
                
                return label;
            }
            
            if (type.equals("reading-progress")) {
                final String item = label.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (label.destroyed() == false) {
                                setReadingProgressLabelForItemIdentifier(label, item);
                                updateReadingProgressLabelForItem(label, it);
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("reading-done")) {
                final String item = label.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (label.destroyed() == false) {
                                setReadingDoneViewForItemIdentifier(label, item);
                                updateReadingDoneViewForItem(label, it);
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("purchased-date")) {
                // Purchase-date, subscribe-date and expiry labels register under their product or
                // membership once it is loaded.
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (label.destroyed() == false) {
                                setPurchaseDateLabelForProductIdentifier(label, product);
                                updatePurchaseDateLabelForProduct(label, pro);
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("subscribe-date")) {
                final String membership = label.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (label.destroyed() == false) {
                                setSubscribeDateLabelForMembershipIdentifier(label, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateSubscribeDateLabelForMembership(label, mem);
                                }
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("expired-date")) {
                // A product is preferred; a membership is used only when no product is named.
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (label.destroyed() == false) {
                                setExpiredDateLabelForProductIdentifier(label, product);
                                updateExpiredDateLabelForProduct(label, pro);
                            }
                        }
                    });
                    
                    return label;
                }
                
                final String membership = label.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (label.destroyed() == false) {
                                setExpiredDateLabelForMembershipIdentifier(label, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateExpiredDateLabelForMembership(label, mem);
                                }
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("expiry")) {
                // Expiry labels prefer a product and fall back to a membership, like the expired
                // views.
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (label.destroyed() == false) {
                                setExpiryLabelForProductIdentifier(label, product);
                                updateExpiryLabelForProduct(label, pro);
                            }
                        }
                    });
                    
                    return label;
                }
                
                final String membership = label.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (label.destroyed() == false) {
                                setExpiryLabelForMembershipIdentifier(label, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateExpiryLabelForMembership(label, mem);
                                }
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("membership-number")) {
                // Membership number labels are filled unless memberships are still being inquired.
                final String membership = label.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (label.destroyed() == false) {
                                setMembershipNumberLabelForMembershipIdentifier(label, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateMembershipNumberLabelForMembership(label, mem);
                                }
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("points")) {
                // A product-bound points label sets mNeedsInquiringPoints and is updated only when
                // the store is not already inquiring points.
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (label.destroyed() == false) {
                                setPointsLabelForProductIdentifier(label, product);
                                if (getMainStore().isInquiringPoints() == false) {
                                    updatePointsLabelForProduct(label, pro);
                                }
                            }
                        }
                    });
                    
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                    
                    mNeedsInquiringPoints = true;
                    return label;
                }
                
                final String points = label.valueForProperty("points", null);
                // A points-bound label is updated after a fresh inquiry when no info is cached or
                // ignore-cache is set, and otherwise straight from the cached info.
                if (points != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(points, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StorePoints pts = (StorePoints)data;
                            if (getMainStore().getPointsInfoForPoints(pts) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(points, new RunBlock() {
                                    @Override
                                    public void run(Object data) {
                                        if (label.destroyed() == false) {
                                            setPointsLabelForPointsIdentifier(label, points);
                                            updatePointsLabelForPoints(label, pts);
                                        }
                                    }
                                });
                            } else {
                                setPointsLabelForPointsIdentifier(label, points);
                                updatePointsLabelForPoints(label, pts);
                            }
                        }
                    });
                    
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
                
                return label;
            }
            
            if (type.equals("refill")) {
                // Refill labels use the same inquire-or-cached rule as points labels.
                final String points = label.valueForProperty("points", null);
                if (points != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(points, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StorePoints pts = (StorePoints)data;
                            if (getMainStore().getPointsInfoForPoints(pts) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(points, new RunBlock() {
                                    @Override
                                    public void run(Object data) {
                                        if (label.destroyed() == false) {
                                            setRefillLabelForPointsIdentifier(label, points);
                                            updateRefillLabelForPoints(label, pts);
                                        }
                                    }
                                });
                            } else {
                                if (label.destroyed() == false) {
                                    setRefillLabelForPointsIdentifier(label, points);
                                    updateRefillLabelForPoints(label, pts);
                                }
                            }
                        }
                    });
                    
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
                
                return label;
            }
            
            if (type.equals("play")) {
                // A "url" property wins. Otherwise the filename is resolved in "Videos" or
                // "Audios", falling back to "Records" with the extension changed. A label with
                // neither is not registered.
                Uri url = label.URLForProperty("url");
                if (url == null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");
                        if (media.equals("video")) {
                            String path = resourceLoader.getResourcePathWithName(filename, "Videos");
                            if (path == null) {
                                path = resourceLoader.getResourcePathWithName(filename, "Records");
                                path = BKString.getStringByDeletingPathExtension(path);
                                path = BKString.getStringByAppendingPathExtension(path, "mp4");
                            }
                            
                            url = URLUtils.getFileURLWithPath(path);
                        } else {
                            String path = resourceLoader.getResourcePathWithName(filename, "Audios");
                            if (path == null) {
                                path = resourceLoader.getResourcePathWithName(filename, "Records");
                                path = BKString.getStringByDeletingPathExtension(path);
                                path = BKString.getStringByAppendingPathExtension(path, "m4a");
                            }
                            
                            url = URLUtils.getFileURLWithPath(path);
                        }
                    }
                }
                
                if (url != null) {
                    setMediaLabelForURL(label, url);
                }
                
                return label;
            }
            
            if (type.equals("record")) {
                // When there is no "url", record labels use the data path in "Records" with the
                // extension replaced.
                Uri url = label.URLForProperty("url");
                if (url == null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");
                        if (media.equals("video")) {
                            String path = resourceLoader.getDataPathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "mp4");
                            
                            url = URLUtils.getFileURLWithPath(path);
                        } else {
                            String path = resourceLoader.getDataPathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "m4a");
                            
                            url = URLUtils.getFileURLWithPath(path);
                        }
                    }
                }
                
                if (url != null) {
                    setMediaLabelForURL(label, url);
                }
                
                return label;
            }
            
            if (type.equals("info")) {
                // "subtype" names the info type, with "info-type" as the fallback.
                String infoType = label.valueForProperty("subtype", null);
                if (infoType == null) {
                    infoType = label.valueForProperty("info-type", null);
                }
                
                if (infoType != null) {
                    setInfoLabelForType(label, infoType);
                    updateInfoLabelForType(label, infoType);
                }
                
                return label;
            }
            
            if (type.equals("date")) {
                // Static text is parsed with source-format (default "EEE, d MMM yyyy HH:mm:ss Z")
                // and source-locale, and shown once. A label without text is registered in
                // mDateLabels and shows the current time, refreshed by updateDateLabels.
                String date = label.valueForProperty("text", null);
                if (date != null) {
                    String format = label.valueForProperty("source-format", "EEE, d MMM yyyy HH:mm:ss Z");
                    Locale locale = label.localeForProperty("source-locale");
                    Date dat = getDateFromString(date, format, locale);
                    updateDateLabel(label, dat);
                }
                else {
                    setDateLabel(label);
                    updateDateLabel(label, new Date());
                }
                
                return label;
            }
            
            if (type.equals("time")) {
                // Time labels show the source's expire time and are registered for
                // updateTimeViews.
                String source = label.valueForProperty("source", null);
                if (source != null) {
                    double interval = getExpireTimeForTimeSource(source);
                    setTimeLabelForSource(label, source);
                    updateTimeLabel(label, interval);
                }
                
                return label;
            }
            
            if (type.equals("number")) {
                // The text is read as a float and passed to the format; for example, "3.5" with
                // the default "%f" gives "3.500000".
                String text = label.valueForProperty("text", null);
                String format = label.formatForProperty("format", "%f");
                
                if (text != null) {
                    float value = BKString.getFloatValue(text);
                    String formattedText = String.format(format, value);
                    label.setText(formattedText);
                }
                
                return label;
            }
            
            if (type.equals("percent")) {
                // Percent, decimal and currency labels format the numeric text and put it where
                // "#_" stands in the format; for example, decimal "1234.5" with format "#_ pts"
                // gives "1,234.5 pts".
                String text = label.valueForProperty("text", null);
                
                if (text != null) {
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    float value = BKString.getFloatValue(text);
                    String value2 = getPercentStringFromNumber(value, minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    String formattedText = format.replace("#_", value2);
                    label.setText(formattedText);
                }
                
                return label;
            }
            
            if (type.equals("decimal")) {
                String text = label.valueForProperty("text", null);
                
                if (text != null) {
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    float value = BKString.getFloatValue(text);
                    String value2 = getDecimalFromNumber(value, minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    String formattedText = format.replace("#_", value2);
                    label.setText(formattedText);
                }
                
                return label;
            }
            
            if (type.equals("currency")) {
                String text = label.valueForProperty("text", null);
                
                if (text != null) {
                    Locale locale = label.localeForProperty("locale");
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    float value = BKString.getFloatValue(text);
                    String value2 = getCurrencyStringFromNumber(value, locale, minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    String formattedText = format.replace("#_", value2);
                    label.setText(formattedText);
                }
                
                return label;
            }
            
            return label;
        }
        
        if (view instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox)view;
            String type = checkBox.valueForProperty("type");
            
            if (type.equals("categorize")) {
                // Checked as the catalog reports for the listed categories and the display unit;
                // nothing is set unless both properties are present.
                String displayUnit = checkBox.valueForProperty("display-unit", null);
                ArrayList<String> categories = checkBox.valuesForProperty("categories-to-add");
                
                if (displayUnit != null && categories != null) {
                    boolean checked = mCatalog.hasCategoriesForIdentifier(categories, displayUnit);
                    checkBox.setSelected(checked);
                }
                
                return checkBox;
            }
            
            if (type.equals("display-unit")) {
                // Checked when the catalog has the display unit.
                String displayUnit = checkBox.valueForProperty("display-unit", null);
                
                if (displayUnit != null) {
                    boolean checked = mCatalog.hasDisplayUnitForIdentifier(displayUnit);
                    checkBox.setSelected(checked);
                }
                
                return checkBox;
            }
            
            return checkBox;
        }
        
        if (view instanceof PapyrusProgressView) {
            PapyrusProgressView progressView = (PapyrusProgressView)view;
            String type = progressView.valueForProperty("type");
            
            if (type.equals("play")) {
                String filename = view.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = view.valueForProperty("media", "audio");
                    
                    if (media.equals("audio")) {
                        String path = resourceLoader.getResourcePathWithName(filename, "Audios");
                        if (path == null) {
                            path = resourceLoader.getDataPathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "m4a");
                        }
                        
                        Uri url = Uri.parse(String.format("file://%s", path));
                        setMediaProgressViewForURL(progressView, url);
                        return view;
                    }
                    
                    if (media.equals("video")) {
                        String path = resourceLoader.getResourcePathWithName(filename, "Videos");
                        if (path == null) {
                            path = resourceLoader.getDataPathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "mp4");
                        }
                        
                        Uri url = Uri.parse(String.format("file://%s", path));
                        setMediaProgressViewForURL(progressView, url);
                        return view;
                    }
                    
                    return view;
                } else {
                    Uri url = view.URLForProperty("url");
                    if (url != null) {
                        setMediaProgressViewForURL(progressView, url);
                    }
                    
                    return view;
                }
            }
            
            if (type.equals("record")) {
                return view;
            }
            
            if (type.equals("time")) {
                return view;
            }
        }
        
        // Views of other classes are returned as created.
        return view;
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean isAnswer)
    {
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, PapyrusObject object)
    {
        // Entries of the control's "params" map are copied to the top level, so the action, the
        // script and their post variants can read them. Action and post-action run 10 ms later,
        // scripts are queued, and the analytics event is sent at once.
        PapyrusActionParams params = new PapyrusObjectActionParams(inputControl.getObject());
        HashMap<String, Object> obParams = params.paramsForProperty("params");
        for (String key : obParams.keySet()) {
            params.setValueForProperty(key, (String)obParams.get(key));
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(inputControl.getFrame());
        performActionForParams(params, dispatcher);
        performScriptForParams(params);
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
    {
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
    {
        // Loading has finished, so every registered view is brought up to date.
        updateStatus();
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params)
    {
        // As for controls, "params" entries are copied to the top level. The dispatcher gets a
        // zero rect because no control is involved.
        HashMap<String, Object> actionParams = params.paramsForProperty("params");
        for (String key : actionParams.keySet()) {
            params.setValueForProperty(key, (String)actionParams.get(key));
        }

        final String theAction = action;
        final PapyrusActionParams theParams = params;
        final PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(new Rect(0, 0, 0, 0));

        if (theAction != null) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(theAction, dispatcher, theParams);
                    if (theParams.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }

        // The post-action runs unless ignore-post-action is set, with "post-params" only. Its
        // close-popup comes from the post params, unlike in performPostActionForParams.
        final String postAction = params.valueForProperty("post-action");
        boolean ignorePostAction = params.boolValueForProperty("ignore-post-action", false);
        if (postAction != null && !ignorePostAction) {
            HashMap<String, Object> postParams = params.paramsForProperty("post-params");
            final PapyrusDataActionParams theParams2 = new PapyrusDataActionParams(postParams);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(postAction, dispatcher, theParams2);
                    if (theParams2.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
    {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object)
    {
        // A selected button swaps in its "@selected" action, script and params before anything
        // runs.
        PapyrusActionParams params = new PapyrusObjectActionParams(button.getObject());
        HashMap<String, Object> obParams = params.paramsForProperty("params");
        for (String key : obParams.keySet()) {
            params.setValueForProperty(key, (String)obParams.get(key));
        }
        if (button.isSelected()) {
            updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(button.getFrame());
        performActionForParams(params, dispatcher);
        performScriptForParams(params);
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects)
    {
        // Same flow as a button press, with the check box's selected state choosing the
        // "@selected" variants.
        PapyrusActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
        HashMap<String, Object> obParams = params.paramsForProperty("params");
        for (String key : obParams.keySet()) {
            params.setValueForProperty(key, (String)obParams.get(key));
        }
        if (checkBox.isSelected()) {
            updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(checkBox.getFrame());
        performActionForParams(params, dispatcher);
        performScriptForParams(params);
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        // The frame is converted into the topmost view's coordinates before re-parenting, so the
        // object keeps its place on screen. Nothing happens when there is no topmost view.
        BKView topmostView = getTopmostContentView();
        if (topmostView != null) {
            objectView.setFrame(convertRect(objectView.getFrame(),
                    (View)objectView.getParent(), topmostView));
            topmostView.addView(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView map, String message)
    {
        freezeWithMessage(message);
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, final String formName)
    {
        // An invalid form stops the script. The form data is read now, before the operation is
        // queued.
        if (formName != null) {
            if (!validateFormDataForIdentifier(formName)) {
                return ;
            }
        }

        final String theScript = script;
        final HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
        addOperation(new Runnable() {
            @Override
            public void run() {
                performScript(theScript, formData);
            }
        });
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView)
    {
        unfreeze();
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        // State is kept in the catalog under the view's state key. A view without a key or without
        // saved state is left alone.
        HashMap<String, Object> stateParams = null;
        String key = objectView.getStateKey();
        if (key != null) {
            stateParams = mCatalog.getStateParamsForIdentifier(key);
        }
        if (stateParams != null) {
            objectView.setStateParams(stateParams);
        }
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        // Saved only when the view has both a state key and state params.
        String key = objectView.getStateKey();
        if (key != null) {
            HashMap<String, Object> stateParams = objectView.getStateParams();
            if (stateParams != null) {
                mCatalog.setStateParamsForIdentifier(stateParams, key);
            }
        }
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String markID)
    {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object)
    {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String oid)
    {
        // Lookups go through the topmost store view, so scripts can reach objects anywhere on the
        // page; they fall back to this view when there is none.
        StoreBaseView storeView = getTopmostStoreView();
        if (storeView != null) {
            return storeView.getObjectViewForIdentifier(oid);
        }
        return getObjectViewForIdentifier(oid);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group)
    {
        StoreBaseView storeView = getTopmostStoreView();
        if (storeView != null) {
            return storeView.getObjectViewsForGroup(group);
        }
        return getObjectViewsForGroup(group);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner)
    {
        StoreBaseView storeView = getTopmostStoreView();
        if (storeView != null) {
            return storeView.getObjectViewsForOwner(owner);
        }
        return getObjectViewsForOwner(owner);
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView)
    {
        // Landscape as reported by the delegate; false without one.
        if (isLandscape()) {
            return true;
        }
        return false;
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView map, PapyrusObjectView backView)
    {
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView openView)
    {
    }

    public void schedulePostExtendHandler(RunBlock handler)
    {
        // While extending, only the latest handler is kept, and it runs after the extension;
        // otherwise the handler runs at once.
        if (mExtendingDisplayUnit) {
            mPostExtendHandler = handler;
        }
        else {
            handler.run(null);
        }
    }

    public void scheduleToReloadSubviews()
    {
        // Collects the subviews that reload on appear, then reports each one to the delegate.
        ArrayList<StoreObjectView> subviews = new ArrayList<StoreObjectView>();
        for (StoreObjectView view : mStoreViews) {
            if (view.reloadsWhenAppear()) {
                subviews.add(view);
            }
        }
        if (mDelegate != null) {
            for (StoreObjectView view : subviews) {
                mDelegate.storeViewDidScheduleToReloadView(this, view);
            }
        }
    }

    @Override
    public void scriptCallForName(final BKScriptContext callerContext, final String name,
                                  final ArrayList<Object> arguments, final JSValue completionTarget)
    {
        // Calls a function named name in this view's script context on behalf of another context,
        // running it on the callee's queue. When a completion target is given, a callback is
        // appended as the last argument. When called, that callback queues completionTarget on the
        // caller's context, so each side's code runs on its own context.
        final BKScriptContext calleeContext = mDisappeared ? mScriptContext : getScriptContext();
        if (calleeContext != null) {
            // Runs on the callee context's thread.
            calleeContext.addOperation(new Runnable() {
                @Override
                public void run() {
                    JSValue function = calleeContext.property(name);
                    if (function != null) {
                        // Appends a completion function that calls back into the caller's context.
                        ArrayList<Object> extendedArguments = new ArrayList<Object>(arguments);
                        if (completionTarget != null) {
                            JSFunction callback = new JSFunction(calleeContext, "function") {
                                public void function() {
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            callerContext.callWithArguments(completionTarget, null);
                                        }
                                    };
                                    callerContext.addOperation(task);
                                }
                            };
                            extendedArguments.add(callback);
                        }
                        calleeContext.callWithArguments(function, extendedArguments);
                    }
                }
            });
        }
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object argument)
    {
        // For "display-unit", a map argument is merged into the unit's data and null is returned,
        // while any other argument returns the data dict. Other keys, or no unit, return null.
        HashMap dataDict = null;
        if (key.equals("display-unit")) {
            if (mDisplayUnit != null) {
                if (argument instanceof HashMap) {
                    mDisplayUnit.appendDataDict((HashMap)argument);
                }
                else {
                    dataDict = mDisplayUnit.getDataDict();
                }
            }
        }
        return dataDict;
    }

    @Override
    public void scriptDidFireAction(BKScriptContext scriptContext, final String action, HashMap<String, Object> params)
    {
        // Runs on the main thread: performAction (which handles only "reload" here), then
        // close-popup, then the analytics event.
        final PapyrusDataActionParams dataParams = new PapyrusDataActionParams(BKHashMap.safeDictionary(params));

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                performAction(action, dataParams);
                if (dataParams.boolValueForProperty("close-popup", false)) {
                    dismissPopupView();
                }
                sendAnalyticsEventForParams(dataParams);
            }
        });
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext scriptContext, String identifier)
    {
        // Wraps the object view in a new bridge for the calling context; null when it is not
        // found.
        PapyrusObjectView ov = getObjectViewForIdentifier(identifier);
        if (ov != null) {
            return new PapyrusObjectView.Bridge(scriptContext, ov);
        } else {
            return null;
        }
    }

    @Override
    public Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier)
    {
        // Wraps the found store view in a new bridge; null when it is not found.
        StoreBaseView view = getStoreViewForIdentifier(identifier);
        if (view != null) {
            return new Bridge(scriptContext, view);
        }
        else {
            return null;
        }
    }

    
    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView)
    {
        // Scroll events are forwarded to the delegate when one is set; zoom events are ignored.
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDecelerating(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(scrollView, decelerate);
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View drawView, float scale)
    {
        // No implementation.
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView)
    {
        // No implementation.
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView)
    {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View drawView)
    {
        // No implementation.
    }

    public void sendAnalyticsEventForParams(PapyrusActionParams params)
    {
        // Sends category, action, label and value from "analytics-event"; nothing is sent for an
        // empty map.
        HashMap<String, Object> event = params.paramsForProperty("analytics-event");
        if (event.size() > 0) {
            getMainAnalytics().sendEventForCategory(BKHashMap.getStringForKey(event, "category"),
                    BKHashMap.getStringForKey(event, "action"),
                    BKHashMap.getStringForKey(event, "label"),
                    BKHashMap.getNumberForKey(event, "value"));
        }
    }

    public void setDateLabel(PapyrusLabel label)
    {
        // Adds the label to the list refreshed by updateDateLabels; duplicates are kept.
        mDateLabels.add(label);
    }

    public void setDefaultCoverView(View defaultCoverView)
    {
        mDefaultCoverView = defaultCoverView;
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public void setDisplayUnit(DisplayUnit item, StoreCatalog catalog)
    {
        mCatalog = catalog;
        mDisplayUnit = item;
        resetSubviews();
        mScriptContext = null;
        mDisappeared = false;
    }

    public void setDownloadButtonForFilename(PapyrusButton button, String filename, String extension)
    {
        // The third argument becomes the prefix of the "prefix:filename" key; callers pass the
        // base path.
        setObjectForKeyWithFilename(button, "downloadButton", filename, extension);
    }

    public void setDownloadButtonForItemIdentifier(PapyrusButton button, String itemIdentifier)
    {
        setObjectForKeyWithItemIdentifier(button, "downloadButton", itemIdentifier);
    }

    public void setDownloadLabelForFilename(PapyrusLabel label, String filename, String extension)
    {
        setObjectForKeyWithFilename(label, "downloadLabel", filename, extension);
    }

    public void setDownloadLabelForItemIdentifier(PapyrusLabel label, String itemIdentifier)
    {
        setObjectForKeyWithItemIdentifier(label, "downloadLabel", itemIdentifier);
    }

    protected void setDownloadingViewForFile(PapyrusObjectView view, StoreFile file)
    {
        if (mDownloadingFileViews == null) {
            mDownloadingFileViews = new ArrayList<PapyrusObjectView>();
        }
        if (!mDownloadingFileViews.contains(view)) {
            mDownloadingFileViews.add(view);
        }
        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }

    protected void setDownloadingViewForItem(PapyrusObjectView view, StoreItem item)
    {
        if (mDownloadingItemViews == null) {
            mDownloadingItemViews = new ArrayList<PapyrusObjectView>();
        }
        if (!mDownloadingItemViews.contains(view)) {
            mDownloadingItemViews.add(view);
        }
        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }

    public void setExpiredDateLabelForMembershipIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(label, "expiredDateLabel", identifier);
    }

    public void setExpiredDateLabelForProductIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithProductIdentifier(label, "expiredDateLabel", identifier);
    }

    public void setExpiredViewForMembershipIdentifier(PapyrusObjectView objectView, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(objectView, "expiredView", identifier);
    }

    public void setExpiredViewForProductIdentifier(PapyrusObjectView objectView, String identifier)
    {
        setObjectForKeyWithProductIdentifier(objectView, "expiredView", identifier);
    }

    public void setExpiryLabelForMembershipIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(label, "expiryLabel", identifier);
    }

    public void setExpiryLabelForProductIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithProductIdentifier(label, "expiryLabel", identifier);
    }

    public void setExpiryLabelsHidden(boolean hidden)
    {
        mExpiryLabelsHidden = hidden;
        updateExpiryLabels();
    }

    public void setInfoLabelForType(PapyrusLabel label, String key)
    {
        ArrayList<PapyrusLabel> labels = mInfosDict.get(key);
        if (labels == null) {
            labels = new ArrayList<PapyrusLabel>();
            mInfosDict.put(key, labels);
        }
        labels.add(label);
    }

    public void setKeyboardRect(Rect rect)
    {
    }

    public void setLayout(String layout)
    {
        mLayout = layout;
    }

    public void setMediaButtonForURL(PapyrusButton button, Uri URL)
    {
        setObjectForKeyWithURL(button, "mediaButton",URL);
    }

    public void setMediaLabelForURL(PapyrusLabel label, Uri URL)
    {
        setObjectForKeyWithURL(label, "mediaLabel", URL);
    }

    public void setMediaProgressViewForURL(PapyrusProgressView progressView, Uri URL)
    {
        setObjectForKeyWithURL(progressView, "mediaProgressView", URL);
    }

    public void setMediaSliderForURL(PapyrusLabel label, Uri URL)
    {
        setObjectForKeyWithURL(label, "mediaSlider", URL);
    }

    public void setMembershipNumberLabelForMembershipIdentifier(PapyrusLabel label, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(label, "membershipNumberLabel", identifier);
    }

    public void setNoticeMarkForCatalogIdentifier(PapyrusObjectView objectView, String catalogIdentifier)
    {
        setObjectForKeyWithCatalogIdentifier(objectView, "noticeMark", catalogIdentifier);
    }

    public void setOpenButtonForItemIdentifier(PapyrusButton button, String itemIdentifier)
    {
        setObjectForKeyWithItemIdentifier(button, "openButton", itemIdentifier);
    }

    public void setOwner(StoreObjectView view)
    {
        // Adopts the owner's resource loader, which getResourceLoader then prefers.
        mResourceLoader = view.getResourceLoader();
    }

    public void setPointsButtonForPointsIdentifier(PapyrusButton button, String pointsIdentifier)
    {
        setObjectForKeyWithPointsIdentifier(button, "pointsButton", pointsIdentifier);
    }

    public void setPointsLabelForPointsIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithPointsIdentifier(label, "pointsLabel", identifier);
    }

    public void setPointsLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "pointsLabel", identifier);
    }

    public void setPreviewButtonForProductIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithProductIdentifier(button, "previewButton", identifier);
    }

    public void setPriceLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "priceLabel", identifier);
    }

    public void setPurchaseButtonForProductIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithProductIdentifier(button, "purchaseButton", identifier);
    }

    public void setPurchaseDateLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "purchaseDateLabel", identifier);
    }

    public void setReadingDoneButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "readingDoneButton", identifier);
    }

    public void setReadingDoneViewForItemIdentifier(PapyrusObjectView view, String identifier) {
        setObjectForKeyWithItemIdentifier(view, "readingDoneView", identifier);
    }

    public void setReadingProgressButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "readingProgressButton", identifier);
    }

    public void setReadingProgressLabelForItemIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithItemIdentifier(label, "readingProgressLabel", identifier);
    }

    public void setRefillLabelForPointsIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithPointsIdentifier(label, "refillLabel", identifier);
    }

    public void setSubscribeButtonForMembershipIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithMembershipIdentifier(button, "subscribeButton", identifier);
    }

    public void setSubscribeDateLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "subscribeDateLabel", identifier);
    }

    public void setTimeLabelForSource(PapyrusLabel label, String source) {
        setObjectForKeyWithTimeSource(label, "timeLabel", source);
    }

    public void setTimeProgressViewForSource(PapyrusProgressView view, String source) {
        setObjectForKeyWithTimeSource(view, "timeProgressView", source);
    }

    public void setUpdateButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "updateButton", identifier);
    }

    public void setWishlistButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "wishlistButton", identifier);
    }

    protected boolean shouldNoticeMarksVisible() {
        // Mirrors the store's new-notice flag for this view's catalog.
        if (getMainStore().hasNewNoticesForCatalog(mCatalog)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ShowcaseObjectView.Delegate
     */

    @Override
    public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index) {
    }

    @Override
    public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index) {
    }

    @Override
    public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit, int index) {
        // The cell's class and size come from the showcase view for the index. With extendsData,
        // an unextended unit is extended first, and a cell still without a catalog gets the
        // transient unit meanwhile. Without extendsData, or for a null unit, the final check sets
        // the unit at once.
        final ShowcaseViewCell cell;
        Class clazz = showcaseView.getClassForCellAtIndex(index);
        Size size = showcaseView.getSizeForCellAtIndex(index);
        cell = ShowcaseViewCell.createViewForClass(clazz, getContext(), size);
        cell.setDelegate(mDelegate);
        cell.setOwner(showcaseView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        cell.setBackground(showcaseView.getBackgroundColorForCellAtIndex(index));
        cell.setExpiryLabelsHidden(showcaseView.isExpiryLabelsHidden());
        if (displayUnit != null) {
            cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
            cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
            if (displayUnit.selectable()) {
                cell.setSelectedColor(showcaseView.getSelectedColor());
            }
        }
        if (displayUnit != null && showcaseView.extendsData()) {
            if (!displayUnit.isExtended()) {
                cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                    // didDisappear clears the transient content before the extended unit is set.
                    public void run(Object result) {
                        cell.didDisappear();
                        cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    }
                });
            } else {
                cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            }
            if (cell.getCatalog() == null) {
                cell.setDisplayUnit(DisplayUnit.getTransient(), showcaseView.getCatalog());
            }
        }
        if (cell.getCatalog() == null) {
            cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }
        return cell;
    }

    @Override
    public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, final ShowcaseViewCell cell, final DisplayUnit displayUnit) {
        // Refreshes selection and focus, then reloads the cell through didDisappear,
        // setDisplayUnit and didAppear. This waits for extension when the showcase extends data
        // and the unit is not yet extended.
        if (displayUnit != null) {
            cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
            cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
            if (displayUnit.selectable()) {
                cell.setSelectedColor(showcaseView.getSelectedColor());
            }
        }
        if (displayUnit != null && showcaseView.extendsData()) {
            if (!displayUnit.isExtended()) {
                cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                    public void run(Object result) {
                        cell.didDisappear();
                        cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                        cell.didAppear();
                    }
                });
            } else {
                cell.didDisappear();
                cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                cell.didAppear();
            }
        } else {
            cell.didDisappear();
            cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            cell.didAppear();
        }
    }

    @Override
    public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        // After extension, an intro without content is removed and the showcase toolbar is shown
        // instead.
        final ShowcaseSearchIntroView introView = new ShowcaseSearchIntroView(getContext(), showcaseView.getBounds());
        introView.setDelegate(mDelegate);
        introView.setOwner(showcaseView);
        introView.setLayout(mLayout);
        if (displayUnit != null && !displayUnit.isExtended()) {
            introView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    introView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (!introView.hasValidContents()) {
                        introView.removeFromSuperview();
                        showcaseView.setToolbarHidden(false);
                    }
                    if (introView.getParent() != null) {
                        introView.didAppear();
                    }
                }
            });
        } else {
            introView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }
        return introView;
    }

    @Override
    public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        // After extension, an empty view without content is removed.
        final ShowcaseEmptyView emptyView = new ShowcaseEmptyView(getContext(), showcaseView.getBounds());
        emptyView.setDelegate(mDelegate);
        emptyView.setOwner(showcaseView);
        emptyView.setLayout(mLayout);
        if (displayUnit != null && !displayUnit.isExtended()) {
            emptyView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    emptyView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (!emptyView.hasValidContents()) {
                        emptyView.removeFromSuperview();
                    }
                    if (emptyView.getParent() != null) {
                        emptyView.didAppear();
                    }
                }
            });
        } else {
            emptyView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }
        return emptyView;
    }

    @Override
    public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        final ShowcaseHeaderView headerView = new ShowcaseHeaderView(getContext(), showcaseView.getBounds());
        // A positive header width or height overrides the showcase bounds. With both at zero the
        // header sizes to fit, and after a late fit an attached header asks the showcase to lay
        // out again.
        Size size = showcaseView.getBounds().size();
        if (showcaseView.getHeaderWidth() > 0) {
            size.width = showcaseView.getHeaderWidth();
        }
        if (showcaseView.getHeaderHeight() > 0) {
            size.height = showcaseView.getHeaderHeight();
        }
        headerView.setDelegate(mDelegate);
        headerView.setOwner(showcaseView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(size));
        if (displayUnit != null && !displayUnit.isExtended()) {
            headerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (headerView.getParent() != null) {
                        headerView.didAppear();
                    }
                    if (showcaseView.getHeaderWidth() == 0 && showcaseView.getHeaderHeight() == 0) {
                        headerView.sizeToFit();
                        if (headerView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getHeaderWidth() == 0 && showcaseView.getHeaderHeight() == 0) {
                headerView.sizeToFit();
            }
        }
        return headerView;
    }

    @Override
    public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        final ShowcaseFooterView footerView = new ShowcaseFooterView(getContext(), showcaseView.getBounds());
        // Footer sizing follows the header: explicit sizes win; otherwise the footer fits its
        // content and relays out the showcase when attached.
        Size size = showcaseView.getBounds().size();
        if (showcaseView.getFooterWidth() > 0) {
            size.width = showcaseView.getFooterWidth();
        }
        if (showcaseView.getFooterHeight() > 0) {
            size.height = showcaseView.getFooterHeight();
        }
        footerView.setDelegate(mDelegate);
        footerView.setOwner(showcaseView);
        footerView.setLayout(mLayout);
        footerView.setFrame(new Rect(size));
        if (displayUnit != null && !displayUnit.isExtended()) {
            footerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (footerView.getParent() != null) {
                        footerView.didAppear();
                    }
                    if (showcaseView.getFooterWidth() == 0 && showcaseView.getFooterHeight() == 0) {
                        footerView.sizeToFit();
                        if (footerView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getFooterWidth() == 0 && showcaseView.getFooterHeight() == 0) {
                footerView.sizeToFit();
            }
        }
        return footerView;
    }

    @Override
    public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        final ShowcaseToolbarView toolbarView = new ShowcaseToolbarView(getContext(), showcaseView.getBounds());
        // A positive toolbar height overrides the showcase height. Otherwise the toolbar sizes to
        // fit and relays out the showcase when attached.
        Size size = showcaseView.getBounds().size();
        if (showcaseView.getToolbarHeight() > 0) {
            size.height = showcaseView.getToolbarHeight();
        }
        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(showcaseView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(size));
        if (displayUnit != null && !displayUnit.isExtended()) {
            toolbarView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    toolbarView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (toolbarView.getParent() != null) {
                        toolbarView.didAppear();
                    }
                    if (showcaseView.getToolbarHeight() == 0) {
                        toolbarView.sizeToFit();
                        if (toolbarView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getToolbarHeight() == 0) {
                toolbarView.sizeToFit();
            }
        }
        return toolbarView;
    }

    @Override
    public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index) {
        // For showcases that load lazily or extend data, the cell's didAppear waits until its
        // extension finishes, or runs at once when none is running.
        if (!showcaseView.loadsImmediately() || showcaseView.extendsData()) {
            final ShowcaseViewCell cell = showcaseView.getViewForCellAtIndex(index);
            cell.schedulePostExtendHandler(new RunBlock() {
                public void run(Object result) {
                    cell.didAppear();
                }
            });
        }
    }

    public void sortShowcaseViews() {
        // Each sortable showcase is sorted by its own key ("id" when it has none) in its own
        // order.
        for (ShowcaseObjectView showcaseView : getShowcaseViewsSortable()) {
            String sortKey = showcaseView.getSortKey();
            if (sortKey == null) {
                sortKey = "id";
            }
            showcaseView.sortBySortKey(sortKey, showcaseView.getSortOrder());
        }
    }

    protected void startDownloadingTimer() {
        // A repeating timer (interval argument 100) posts to a main-looper handler. The null check
        // makes a tick that arrives after stopDownloadingTimer do nothing.
        mDownloadingTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (mDownloadingTimer != null) {
                    handleDownloadingTimer();
                }
            }
        });
    }

    protected void stopDownloadingTimer() {
        // Needs a running timer; every caller checks for null first.
        mDownloadingTimer.cancel();
        mDownloadingTimer = null;
    }

    protected void startProfile() {
        // Needs profiling enabled, since the profile exists only then.
        mStatsProfile.reset();
    }

    public void unfreeze() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToRequestToUnfreeze(this);
        }
    }

    public void updateDateLabels() {
        // All date labels get the same instant, then nested views refresh theirs.
        final Date date = new Date();
        for (PapyrusLabel dateLabel : mDateLabels) {
            updateDateLabel(dateLabel, date);
        }
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateDateLabels();
        }
    }

    protected void updateDownloadingViews() {
        // Every registered item view shows mDownloadingItem's progress and every file view shows
        // mDownloadingFile's, using the percentage rules of the updateDownloading... methods.
        if (mDownloadingItem != null) {
            for (PapyrusObjectView downloadingItemView : BKArrayList.safeArray(mDownloadingItemViews)) {
                if (downloadingItemView instanceof PapyrusButton) {
                    updateDownloadingButtonForItem((PapyrusButton) downloadingItemView, mDownloadingItem);
                } else if (downloadingItemView instanceof PapyrusLabel) {
                    updateDownloadingLabelForItem((PapyrusLabel) downloadingItemView, mDownloadingItem);
                }
            }
        }
        if (mDownloadingFile != null) {
            for (PapyrusObjectView downloadingFileView : BKArrayList.safeArray(mDownloadingFileViews)) {
                if (downloadingFileView instanceof PapyrusButton) {
                    updateDownloadingButtonForFile((PapyrusButton) downloadingFileView, mDownloadingFile);
                } else if (downloadingFileView instanceof PapyrusLabel) {
                    updateDownloadingLabelForFile((PapyrusLabel) downloadingFileView, mDownloadingFile);
                }
            }
        }
    }

    public void unloadOffscreenViews() {
        // Lets every panes and showcase view drop the panes and cells that are off screen.
        for (PanesObjectView panesView : mPanesViews) {
            panesView.unloadOffscreenPanes();
        }
        for (ShowcaseObjectView showcaseView : mShowcaseViews) {
            showcaseView.unloadOffscreenCells();
        }
    }

    protected void unloadScriptContext(BKScriptContext context) {
        // Deactivates the controller, view and owner bridges found in the context, so calls from
        // scripts that are still running become no-ops.
        StoreViewBaseController.Bridge controllerBridge = (StoreViewBaseController.Bridge) context.toObjectOfClass(context.property("controller"), StoreViewBaseController.Bridge.class);
        if (controllerBridge != null) {
            controllerBridge.deactivate();
        }
        Bridge viewBridge = (Bridge) context.toObjectOfClass(context.property("view"), Bridge.class);
        if (viewBridge != null) {
            viewBridge.deactivate();
        }
        PapyrusObjectView.Bridge ownerBridge = (PapyrusObjectView.Bridge) context.toObjectOfClass(context.property("owner"), PapyrusObjectView.Bridge.class);
        if (ownerBridge != null) {
            ownerBridge.deactivate();
        }
    }

    public void updateCoverViewWithCoverIdentifier(final PapyrusObjectView coverView, final String identifier) {
        // A cached image is applied at once. Otherwise loading runs as an operation of the cover
        // view. With uses-own-cover the image comes from the book itself and is cached only when
        // found; otherwise the store loads it, honouring ignore-adult. Store results are cached
        // even if the view was destroyed meanwhile, but are applied only to a live view.
        final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        PapyrusImage image = imageCache.getImageForKey(identifier);
        if (image == null) {
            if (coverView.boolValueForProperty("uses-own-cover", false)) {
                coverView.addOperation(new Runnable() {
                    public void run() {
                        final PapyrusBook book = new PapyrusBook(identifier);
                        final PapyrusImage coverImage = book.getCoverImage();
                        if (coverImage != null) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                public void run() {
                                    if (!coverView.destroyed()) {
                                        didLoadCoverImage(coverImage, coverView);
                                    }
                                }
                            });
                            imageCache.setImageForKey(identifier, coverImage);
                        }
                    }
                });
            } else {
                final boolean ignoreAdult = coverView.boolValueForProperty("ignore-adult", false);
                coverView.addOperation(new Runnable() {
                    public void run() {
                        getMainStore().loadCoverImageForIdentifier(identifier, ignoreAdult, new RunBlock() {
                            public void run(Object result) {
                                PapyrusImage image = (PapyrusImage) result;
                                if (!coverView.destroyed()) {
                                    didLoadCoverImage(image, coverView);
                                }
                                imageCache.setImageForKey(identifier, image);
                            }
                        });
                    }
                });
            }
        } else {
            didLoadCoverImage(image, coverView);
        }
    }

    public void updateCatalogView() {
        // Asks the delegate to update the catalog view; nothing happens without one.
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToUpdateCatalogView(this);
        }
    }

    public void updateExpiryLabels() {
        // Refreshes product and membership expiry labels and points refill labels, then nested
        // views, so a change to mExpiryLabelsHidden or the clock shows at once.
        for (String productIdentifier : mProductsDict.keySet()) {
            HashMap dict = BKHashMap.getSafeDictionaryForKey(mProductsDict, productIdentifier);
            StoreProduct product = getMainStore().getProductForIdentifier(productIdentifier);
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiryLabel")) {
                updateExpiryLabelForProduct((PapyrusLabel) label, product);
            }
        }
        for (String membershipIdentifier : mMembershipsDict.keySet()) {
            HashMap dict = BKHashMap.getSafeDictionaryForKey(mMembershipsDict, membershipIdentifier);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(membershipIdentifier);
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiryLabel")) {
                updateExpiryLabelForMembership((PapyrusLabel) label, membership);
            }
        }
        for (String pointsIdentifier : mPointsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mPointsDict, pointsIdentifier);
            StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "refillLabel")) {
                updateRefillLabelForPoints((PapyrusLabel) label, points);
            }
        }
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateExpiryLabels();
        }
    }

    public void updateIconViewWithAppIdentifier(final PapyrusObjectView iconView, final String identifier) {
        // A cache hit is applied at once. Otherwise the store loads the icon in an operation of
        // the icon view, caching it and applying it only to a live view.
        PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        final PapyrusImage iconImage = imageCache.getImageForKey(identifier);
        if (iconImage == null) {
            iconView.addOperation(new Runnable() {
                @Override
                public void run() {
                    getMainStore().loadAppIconForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(Object value) {
                            PapyrusImage iconImage = (PapyrusImage)value;
                            if (iconView.destroyed() == false) {
                                didLoadIconImage(iconImage, iconView);
                            }
                            imageCache.setImageForKey(identifier, iconImage);
                        }
                    });
                }
            });
        } else {
            didLoadIconImage(iconImage, iconView);
        }
    }

    public void updateMediaViews() {
        // Rebuilds a Uri from each key and refreshes its media buttons and labels; nested views
        // follow.
        for (String urlString : mURLsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mURLsDict, urlString);
            Uri url = Uri.parse(urlString);
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "mediaButton")) {
                updateMediaButtonForURL((PapyrusButton) button, url);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "mediaLabel")) {
                updateMediaLabelForURL((PapyrusLabel) label, url);
            }
        }
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateMediaViews();
        }
    }

    protected void updateParamsForSelectedState(PapyrusActionParams params) {
        // "action@selected", "script@selected" and "params@selected" replace their plain
        // counterparts; for example, a button with "action@selected" set to "pause" fires "pause"
        // while selected.
        String action = params.valueForProperty("action@selected");
        if (action != null) {
            params.setValueForProperty("action", action);
        }
        String script = params.valueForProperty("script@selected");
        if (script != null) {
            params.setValueForProperty("script", script);
        }
        HashMap<String, Object> extra = params.paramsForProperty("params@selected");
        for (String key : extra.keySet()) {
            params.setValueForProperty(key, (String)extra.get(key));
        }
    }

    public void updateStatus() {
        // Download progress registrations are reset first, so only views found downloading in this
        // pass are timed again. Each map is then walked, with its product, item, file, membership,
        // points, catalog or info type looked up afresh. Membership views and product points
        // labels are skipped while the store is inquiring. Action buttons and progress texts are
        // refreshed last.
        resetDownloadingViews();
        for (String productIdentifier : mProductsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mProductsDict, productIdentifier);
            StoreProduct product = getMainStore().getProductForIdentifier(productIdentifier);
            for (Object expiredView : BKHashMap.getSafeArrayForKey(dict, "expiredView")) {
                updateExpiredViewForProduct((PapyrusObjectView) expiredView, product);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "purchaseButton")) {
                updatePurchaseButtonForProduct((PapyrusButton) button, product);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "previewButton")) {
                updatePreviewButtonForProduct((PapyrusButton) button, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "priceLabel")) {
                updatePriceLabelForProduct((PapyrusLabel) label, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "purchaseDateLabel")) {
                updatePurchaseDateLabelForProduct((PapyrusLabel) label, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiredDateLabel")) {
                updateExpiredDateLabelForProduct((PapyrusLabel) label, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiryLabel")) {
                updateExpiryLabelForProduct((PapyrusLabel) label, product);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "pointsLabel")) {
                if (getMainStore().isInquiringPoints() == false) {
                    updatePointsLabelForProduct((PapyrusLabel) label, product);
                }
            }
        }
        for (String itemIdentifier : mItemsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mItemsDict, itemIdentifier);
            StoreItem item = getMainStore().getItemForIdentifier(itemIdentifier);
            // For items the "readingDoneView" role drives the reading-done state.
            for (Object expiredView : BKHashMap.getSafeArrayForKey(dict, "readingDoneView")) {
                updateReadingDoneViewForItem((PapyrusObjectView) expiredView, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "openButton")) {
                updateOpenButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "updateButton")) {
                updateUpdateButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "downloadButton")) {
                updateDownloadButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "readingProgressButton")) {
                updateReadingProgressButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "readingDoneButton")) {
                updateReadingDoneButtonForItem((PapyrusButton) button, item);
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "wishlistButton")) {
                updateWishlistButtonForItem((PapyrusButton) button, item);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "downloadLabel")) {
                updateDownloadLabelForItem((PapyrusLabel) label, item);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "readingProgressLabel")) {
                updateReadingProgressLabelForItem((PapyrusLabel) label, item);
            }
        }
        for (String filename : mFilesDict.keySet()) {
            HashMap dict = BKHashMap.getSafeDictionaryForKey(mFilesDict, filename);
            // The key "prefix:filename" is split at ":" into the base path and the file name, to
            // look the file up again.
            ArrayList<String> comps = BKString.getComponentsSeparatedByString(filename, ":");
            String filename2 = comps.get(1);
            StoreFile file = getFileStorage().getFileForFilename(filename2 ,comps.get(0), mCatalog);
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "downloadButton")) {
                updateDownloadButtonForFile((PapyrusButton) button, file);
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "downloadLabel")) {
                updateDownloadLabelForFile((PapyrusLabel) label, file);
            }
        }
        for (String membershipIdentifier : mMembershipsDict.keySet()) {
            HashMap dict = BKHashMap.getSafeDictionaryForKey(mMembershipsDict, membershipIdentifier);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(membershipIdentifier);
            for (Object expiredView : BKHashMap.getSafeArrayForKey(dict, "expiredView")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateExpiredViewForMembership((PapyrusObjectView) expiredView, membership);
                }
            }
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "subscribeButton")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateSubscribeButtonForMembership((PapyrusButton) button, membership);
                }
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "subscribeDateLabel")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateSubscribeDateLabelForMembership((PapyrusLabel) label, membership);
                }
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiredDateLabel")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateExpiredDateLabelForMembership((PapyrusLabel) label, membership);
                }
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "membershipNumberLabel")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateMembershipNumberLabelForMembership((PapyrusLabel) label, membership);
                }
            }
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "expiryLabel")) {
                if (getMainStore().isInquiringMemberships() == false) {
                    updateExpiryLabelForMembership((PapyrusLabel) label, membership);
                }
            }
        }
        for (String pointsIdentifier : mPointsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mPointsDict, pointsIdentifier);
            StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);
            for (Object button : BKHashMap.getSafeArrayForKey(dict, "pointsButton")) {
                updatePointsButtonForPoints((PapyrusButton) button, points);
            }
            for (Object pointsLabel : BKHashMap.getSafeArrayForKey(dict, "pointsLabel")) {
                updatePointsLabelForPoints((PapyrusLabel) pointsLabel, points);
            }
            for (Object refillLabel : BKHashMap.getSafeArrayForKey(dict, "refillLabel")) {
                updateRefillLabelForPoints((PapyrusLabel) refillLabel, points);
            }
        }
        for (String catalogIdentifier : mCatalogsDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mCatalogsDict, catalogIdentifier);
            StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            for (Object noticeMark : BKHashMap.getSafeArrayForKey(dict, "noticeMark")) {
                updateNoticeMarkForCatalog((PapyrusObjectView) noticeMark, catalog);
            }
        }
        for (String infoIdentifier : mInfosDict.keySet()) {
            for (Object infoLabel : BKHashMap.getSafeArrayForKey(mInfosDict, infoIdentifier)) {
                updateInfoLabelForType((PapyrusLabel) infoLabel, infoIdentifier);
            }
        }
        updateActionButtons();
        updateDownloadingViews();
    }

    public void updateSubviews() {
        // Lets every nested store view run its own status update.
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateStatus();
        }
    }

    public void updateTimeViews() {
        // Each time source's expire time and duration are read once and applied to its labels and
        // progress views; nested views follow.
        for (String identifier : mTimesDict.keySet()) {
            HashMap dict = BKHashMap.getDictionaryForKey(mTimesDict, identifier);
            double expireTime = getExpireTimeForTimeSource(identifier);
            double duration = getDurationForTimeSource(identifier);
            for (Object label : BKHashMap.getSafeArrayForKey(dict, "timeLabel")) {
                updateTimeLabel((PapyrusLabel) label, expireTime);
            }
            for (Object progressView : BKHashMap.getSafeArrayForKey(dict, "timeProgressView")) {
                updateTimeProgressView((PapyrusProgressView) progressView, expireTime, duration);
            }
        }
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateTimeViews();
        }
    }

    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Every nested store view must accept the form; with no store views, the form counts as
        // valid.
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.validateFormDataForIdentifier(formIdentifier) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * JavaScript object exposed to scripts as "view". Every entry point checks mActivated under
     * the bridge's lock, so once deactivate runs, calls return null or do nothing instead of
     * reaching the view.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreBaseView mStoreView;
        private boolean mActivated;

        public Bridge(BKScriptContext scriptContext, StoreBaseView storeView) throws JSException {
            super(scriptContext, Export.class);
            mStoreView = storeView;
            mActivated = true;
        }

        private ArrayList<Object> toArray(JSValue args) {
            if (args != null) {
                return JSValueUtils.toArray(args);
            } else {
                return null;
            }
        }

        private HashMap<String, Object> toDictionary(JSValue argument) {
            if (argument != null) {
                return JSValueUtils.toDictionary(argument);
            } else {
                return null;
            }
        }

        private Object toNative(JSValue argument) {
            if (argument != null) {
                return JSValueUtils.toNative(argument);
            } else {
                return null;
            }
        }

        /**
         * Converts the argument to a map and fires the action through scriptDidFireAction.
         */
        @Override
        public void action(String type, JSValue argument) {
            synchronized (this) {
                if (mActivated == true) {
                    mStoreView.scriptDidFireAction((BKScriptContext) context, type, toDictionary(argument));
                }
            }
        }

        /**
         * Passes the calling context along, so the completion callback returns to it.
         */
        @Override
        public void call(String identifier, JSValue args, JSValue callback) {
            synchronized (this) {
                if (mActivated == true) {
                    mStoreView.scriptCallForName((BKScriptContext) context, identifier, toArray(args), callback);
                }
            }
        }

        /**
         * Converts the argument to a native value before handing it to scriptDataForKey.
         */
        @Override
        public Object data(String key, JSValue arg) {
            synchronized (this) {
                if (mActivated == true) {
                    return mStoreView.scriptDataForKey((BKScriptContext) context, key, toNative(arg));
                } else {
                    return null;
                }
            }
        }

        /**
         * Called from unloadScriptContext. Nothing sets mActivated back to true, so a deactivated
         * bridge stays inactive.
         */
        public void deactivate() {
            synchronized (this) {
                mActivated = false;
            }
        }

        @Override
        public PapyrusObjectView.Bridge object(String arg) {
            synchronized (this) {
                if (mActivated == true) {
                    return mStoreView.scriptObjectForIdentifier((BKScriptContext) context, arg);
                } else {
                    return null;
                }
            }
        }

        @Override
        public Bridge view(String arg) {
            synchronized (this) {
                if (mActivated == true) {
                    return mStoreView.scriptViewForIdentifier((BKScriptContext) context, arg);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Methods that scripts can call on the bridge.
     */
    public interface Export {
        void action(String type, JSValue argument);
        void call(String identifier, JSValue args, JSValue callback);
        Object data(String identifier, JSValue argument);
        PapyrusObjectView.Bridge object(String identifier);
        Bridge view(String identifier);
    }

    @Override
    public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widgetView, StoreCatalog catalog) {
        StoreWidgetView widget = new StoreWidgetView(getContext(), widgetView.getBounds());
        widget.setDelegate(getDelegate());
        widget.setOwner(widgetView);
        widget.setLayout(mLayout);
        widget.setCatalog(catalog);
        return widget;
    }

	// Implemented by the host to supply lookups, callbacks and queries to the store view.
	public interface Delegate extends BKScrollView.Delegate
	{
		/**
		 * The service getters here are called by the store accessors without null checks; the
		 * remaining queries and notifications are used when a delegate is set.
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
		/**
		 * Receives the operations from addOperation and sbmlViewAddOperation.
		 */
		void storeViewAddOperation(StoreBaseView storeView, Runnable op);
		boolean storeViewIsPlayingURLForMedia(Uri url, String mediaType);
		boolean storeViewCanPlayWithURLForMedia(Uri url, String mediaType);

		void storeViewDidFireAction(StoreBaseView storeView, String actionType, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams);
		boolean storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product);
		/**
		 * The boolean is passed through unchanged from the containsItem... methods.
		 */
		boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean checkAllCards);
		boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean checkAllCards);
		StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem item);

		PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper);

		void storeViewDidRequestToDismissPopupView(StoreBaseView storeView);
		void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message);
		void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView);
		void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, String identifier);
		void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView);

		boolean storeViewIsLandscape(StoreBaseView storeView);

		void storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView view);
		void storeViewDidScheduleToReloadView(StoreBaseView storeView, StoreObjectView view);

		/**
		 * Values read by updateTimeViews; updateTimeLabel treats the expire time as seconds.
		 */
		double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource);
		double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource);

		boolean isPlayingBGMForStoreView(StoreBaseView storeView);
		boolean storeViewIsRecordingURLForMedia(Uri url, String mediaType);
		void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView);
	}
}
