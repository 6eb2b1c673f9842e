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

/**
 * Store screen that binds views to store data. Each m...Dict registry maps an identifier to a key,
 * and each key to a list of objects. Later updates for one catalog, item, file, membership, points
 * source, product, time source or URL can then reach every object registered under it.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExport {
    protected ArrayList<PapyrusButton> mActionButtons;
    protected boolean mCancelExtending;
    private StoreCatalog mCatalog;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<PapyrusLabel, Date> mDatesDict;
    protected View mDefaultCoverView;
    protected Delegate mDelegate;
    protected boolean mDisappeared;
    private DisplayUnit mDisplayUnit;
    protected StoreFile mDownloadingFile;
    protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
    protected StoreItem mDownloadingItem;
    protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
    protected Timer mDownloadingTimer;
    private boolean mExpiryLabelsHidden;
    protected boolean mExtendingDisplayUnit;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
    protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
    protected boolean mInvertsStats;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
    private String mLayout;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
    protected boolean mNeedsInquiringPoints;
    protected ArrayList<PapyrusObject> mObjectCache;
    private ArrayList<PanesObjectView> mPanesViews;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
    protected RunBlock mPostExtendHandler;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
    protected PapyrusResourceLoader mResourceLoader;
    protected BKScriptContext mScriptContext;
    private ArrayList<ShowcaseObjectView> mShowcaseViews;
    protected BKGeometry.BKGravity mStatsGravity;
    protected BKLabel mStatsLabel;
    protected BKTimeProfile mStatsProfile;
    private ArrayList<StoreObjectView> mStoreViews;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;

    public StoreBaseView(Context context) {
        super(context);
    }

    /**
     * A reused view may still point at the owner and delegate of an earlier layout, so both are
     * reset before it is returned.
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
     * Looks for a cached object of the same type whose view reports itself equal to the requested
     * object. The view takes over the new object and is removed from the cache, so it is handed
     * out at most once. Returns null when nothing matches.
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
                    // The loop returns right after this removal, so iteration never continues over
                    // the shortened list.
                    mObjectCache.remove(cachedObject);
                    return view;
                }
            }
        }
        return null;
    }

    private ArrayList<Object> getObjectForKeyWithCatalogIdentifier(String key, String catalogIdentifier) {
        HashMap<String, ArrayList<Object>> dict = mCatalogsDict.get(catalogIdentifier);
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    /**
     * The composite key must be built exactly as in setObjectForKeyWithFilename. For example,
     * category "book" and filename "a.zip" give "book:a.zip".
     */
    private ArrayList<Object> getObjectForKeyWithFilename(String key, String filename, String category) {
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

    /**
     * Entries are keyed by the string form of the Uri, so two Uris only share an entry when
     * toString() gives the same text.
     */
    private ArrayList<Object> getObjectForKeyWithURL(String key, Uri uri) {
        HashMap<String, ArrayList<Object>> dict = mURLsDict.get(uri.toString());
        if (dict != null) {
            return dict.get(key);
        } else {
            return null;
        }
    }

    /**
     * Walks up from the parent, not from the descendant itself, and returns the nearest enclosing
     * StoreBaseView. Returns null once the chain of parents runs out.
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
     * Registration only appends. Registering the same object twice under one key puts it in the
     * list twice, and nothing here ever shrinks the lists.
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
     * Only buttons whose "type" property is "bgm" are touched. Their selected state mirrors
     * whether background music is playing.
     */
    private void updateActionButtons() {
        for (PapyrusButton button : mActionButtons) {
            if (button.valueForProperty("type").equals("bgm")) {
                boolean isPlaying = isPlayingBGM();
                button.setSelected(isPlaying);
            }
        }
    }

    /**
     * A date already stored for this label in mDatesDict wins over the date passed in.
     */
    private void updateDateLabel(PapyrusLabel label, Date date) {
        String format = label.valueForProperty("format", "yyyy-MM-dd HH:mm:ss");
        Locale locale = label.localeForProperty("locale");
        Date storedDate = mDatesDict.get(label);
        if (storedDate != null) {
            date = storedDate;
        }
        // "dday" and "ago" are special format names. Any other value is used as a date pattern.
        if (format.equals("dday")) {
            label.setText(getDDayStringFromDate(date));
        } else if (format.equals("ago")) {
            label.setText(getAgoStringFromDate(date));
        } else {
            label.setText(getStringFromDate(date, format, locale));
        }
    }

    /**
     * The branch order matters. A valid file hides the button before any download state is
     * checked. Downloading comes before queued, so a file in both states shows progress.
     */
    private void updateDownloadButtonForFile(PapyrusButton button, StoreFile file) {
        if (file.isValid()) {
            button.setSelected(false);
            button.setHidden(true);
        } else if (getFileStorage().isDownloadingFile(file)) {
            String downloadingText = BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중");
            button.setLabel(downloadingText);
            button.setSelected(true);
            button.setHidden(hidesWhenSelectedForButton(button));
            setDownloadingViewForFile(button, file);
            updateDownloadingButtonForFile(button, file);
            // Remembers the file whose progress is currently on screen.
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

    /**
     * Same state order as the file variant, with canOpenItem taking the place of file validity.
     */
    private void updateDownloadButtonForItem(PapyrusButton button, StoreItem item) {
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

    /**
     * Unlike the button, the label is hidden both when the file is valid and when it is idle. It
     * is only visible while downloading or queued.
     */
    private void updateDownloadLabelForFile(PapyrusLabel label, StoreFile file) {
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

    /**
     * No text is set until some bytes have arrived, so the button keeps its earlier selected label
     * until then.
     */
    private void updateDownloadingButtonForFile(PapyrusButton button, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0L) {
            // The float-to-int cast truncates. A progress of 0.376 shows "37%", and 0.999 shows
            // "99%", not "100%".
            String format = String.format("%d%%", (int)(progress * 100.0f));
            // Only a progress of exactly 1.0 switches to the processing text.
            if (progress == 1.0f) {
                format = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            button.setSelectedLabel(format);
        }
    }

    private void updateDownloadingButtonForItem(PapyrusButton button, StoreItem item) {
        // The result is used without a null check, so the item must be present in the books
        // storage whenever this runs.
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

    /**
     * With no subscription info or no expiry date, the text is cleared rather than left stale. The
     * format defaults to "yyyy-MM-dd".
     */
    private void updateExpiredDateLabelForMembership(PapyrusLabel label, StoreMembership membership) {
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

    /**
     * By default the view is shown only when the subscription has expired. Setting "inverts-value"
     * shows it only while the subscription is valid. With no info or no expiry date, the view is
     * hidden by default and shown when inverted.
     */
    private void updateExpiredViewForMembership(PapyrusObjectView view, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            // Expiry comes from the subscription's own validity, not from comparing the expiry
            // date with the clock.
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

    /**
     * Same show/hide rule as the membership variant, but expiry is decided from the product's
     * expiry date.
     */
    private void updateExpiredViewForProduct(PapyrusObjectView view, StoreProduct product) {
        Date expiredDate = getExpiredDateForProduct(product);
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (expiredDate != null) {
            // The expiry instant itself still counts as valid. Only a time strictly after it is
            // expired.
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

    /**
     * Shows the expired text or the remaining-time text. With no subscription info or expiry date,
     * the label is hidden.
     */
    private void updateExpiryLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            if (!subscriptionInfo.isValid()) {
                String expiredText = BKResources.getLocalizedString(R.string.label_expired, "기간 만료");
                label.setText(expiredText);
                // An expired label stays visible unless "hides-when-expired" is set.
                label.setHidden(hidesWhenExpired);
            } else {
                String expiryStr = getExpiryStringFromDate(subscriptionInfo.getExpiredDate());
                label.setText(expiryStr);
                label.setHidden(false);
            }
        } else {
            label.setHidden(true);
        }

        // This check comes last so that mExpiryLabelsHidden overrides every state decided above.
        if (mExpiryLabelsHidden) {
            label.setHidden(true);
        }
    }
}
