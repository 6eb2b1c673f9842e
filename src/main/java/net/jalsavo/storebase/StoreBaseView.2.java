package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * This store view serves as data source and delegate for the banner, pane, showcase, card, cell
 * and widget object views, and updates their controls from store and library state.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource, StoreBaseViewExport {
    private StoreCatalog mCatalog;
    protected Delegate mDelegate;
    protected ArrayList<PapyrusObject> mObjectCache;
    protected StoreItem mDownloadingItem;
    private String mLayout;
    private boolean mExpiryLabelsHidden;

    /**
     * Expired products read "expired" and are hidden only if the label sets hides-when-expired.
     * Unexpired ones show the remaining time. Products with no expiry date hide the label.
     */
    private void updateExpiryLabelForProduct(PapyrusLabel label, StoreProduct product) {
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

        // This runs last so that it overrides every branch above, including the visible ones.
        if (mExpiryLabelsHidden)
            label.setHidden(true);
    }

    private void updateInfoLabelForType(PapyrusLabel label, String type) {
        // "#_" marks where the value goes, so the default format yields the bare value. An unknown
        // type, or a missing session or user info, leaves the current text unchanged.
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
        String type = button.valueForProperty("type");
        String media = button.valueForProperty("media", "audio");

        // Play is enabled when the URL is playable and selected while it plays. Pause is enabled
        // only while playing and selected otherwise. Record only tracks selection and never
        // changes enablement.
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
        SubscriptionInfo info = getMainStore().getSubscriptionInfoForMembership(membership);
        if (info != null) {
            String membershipNumber = info.getNumber();
            String barcodeGuard = label.valueForProperty("barcode-guard", null);
            // The guard wraps both ends of the number. With guard "*" and number "123", the text
            // is "*123*". Without subscription info the text is cleared.
            label.setText((barcodeGuard != null) ? String.format("%s%s%s", barcodeGuard, membershipNumber, barcodeGuard) : membershipNumber);
        } else {
            label.setText(null);
        }
    }

    private void updateNoticeMarkForCatalog(PapyrusObjectView view, StoreCatalog catalog) {
        // The mark is visible only while the catalog has new notices.
        if (getMainStore().hasNewNoticesForCatalog(catalog))
            view.setHidden(false);
        else
            view.setHidden(true);
    }

    private void updateOpenButtonForItem(PapyrusButton button, StoreItem item) {
        StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
        // The button is enabled only when some purchased product contains the item.
        if (purchasedProduct != null) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    private void updatePointsButtonForPoints(PapyrusButton button, StorePoints points) {
        PricingProduct pricingProduct = getPricingProductForObjectView(button);
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            PointsInfo info = getMainStore().getPointsInfoForPoints(points);
            // The button is enabled only when the points total covers the raw price. A total equal
            // to the price is enough, so 500 points buys a price of 500.
            if (info != null && info.getTotalAmount() >= pricingProduct.getRawPrice())
                button.setEnabled(true);
            else
                button.setEnabled(false);
        } else {
            button.setEnabled(false);
        }
    }

    private void updatePointsLabelForPoints(PapyrusLabel label, StorePoints points) {
        PointsInfo info = getMainStore().getPointsInfoForPoints(points);
        // Points of type "time" are rendered as a clock string. All other types are rendered as a
        // decimal substituted into the "#_" format.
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
        long amount = getMainStore().getAmountOfPointsForProduct(product);
        String type = product.getPointsType();
        // A null points type is treated as numeric.
        if (type != null && type.equals("time")) {
            label.setText(getStringFromTime(amount, label.valueForProperty("format", "HH:mm:ss")));
        } else {
            int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            label.setText(label.formatForProperty("format", "#_").replace("#_", getDecimalFromNumber(amount, minFractionDigits)));
        }
        label.stopActivityIndicator();
    }

    private void updatePreviewButtonForProduct(PapyrusButton button, StoreProduct product) {
        // The preview is disabled once the product's items are already among purchased products,
        // counting expiring entitlements.
        if (containsItemsForProductInPurchasedProducts(product, true))
            button.setEnabled(false);
        else
            button.setEnabled(true);
    }

    /**
     * If no purchasable pricing exists, the text and activity indicator are left as they were.
     */
    private void updatePriceLabelForProduct(PapyrusLabel label, StoreProduct product) {
        PricingProduct pricingProduct = getPricingProductForObjectView(label);
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            String priceString = pricingProduct.getDefaultPrice();
            label.setText(priceString);
            label.stopActivityIndicator();
        }
    }

    private void updatePurchaseButtonForProduct(final PapyrusButton purchaseButton, StoreProduct product) {
        // A reward product attached to the button replaces the product whose ownership decides the
        // label.
        StoreProduct replacedProduct = getRewardProductForObjectView(purchaseButton);
        if (replacedProduct == null)
            replacedProduct = product;

        boolean allowsExpiry = purchaseButton.boolValueForProperty("allows-expiry", true);
        // Consumables never count as purchased through their items, so they stay buyable.
        boolean hasPurchased = !replacedProduct.consumable() && containsItemsForProductInPurchasedProducts(replacedProduct, allowsExpiry);

        // A non-consumable reward bought through a consumable product counts as owned once it is
        // purchased, even though item containment is skipped for consumables.
        if (replacedProduct.consumable() == false && product.consumable() && isProductPurchased(replacedProduct)) {
            hasPurchased = true;
        }

        if (hasPurchased) {
            // The product's main item takes precedence over the button's "item" property.
            String itemName = purchaseButton.valueForProperty("item", null);
            if (replacedProduct.hasMainItem())
                itemName = replacedProduct.getMainItem();

            if (itemName != null) {
                // The button's final state is set only in this callback. The checks run in
                // priority order: open, downloading, queued, then plain download.
                getMainStore().queryItemForIdentifier(itemName, false, new RunBlock() {
                    @Override
                    public void run(Object params) {
                        StoreItem item = (StoreItem)params;
                        StoreProduct product = getPurchasedProductContainsItem(item);

                        if (product.instantItem() || canOpenItem(item)) {
                            purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_open, "열기"));
                            purchaseButton.setSelected(false);
                            purchaseButton.setEnabled(true);
                        } else if (isDownloadingItem(item)) {
                            purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_downloading, "다운로드 중"));
                            purchaseButton.setSelected(true);
                            purchaseButton.setEnabled(!disableWhenSelectedForButton(purchaseButton));
                            setDownloadingViewForItem(purchaseButton, item);
                            updateDownloadingButtonForItem(purchaseButton, item);
                            // This records the item whose download this view is tracking, so the
                            // progress shown follows it.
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
                // This rechecks with expiry not allowed. Items held only by an entitlement that
                // passes with expiry allowed show as a rental, and the rest show as purchase done.
                // Both states disable the button.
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
                purchaseButton.setLabel(BKResources.getLocalizedString(AppResourceIds.string.label_restore, "복원"));
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
            }

            // In the purchased branch the spinner stops right away, even when the label is only
            // filled in later by the query callback.
            purchaseButton.stopActivityIndicator();
        } else {
            // If the product isn't purchased and no purchasable pricing exists, the button is left
            // untouched and keeps its activity indicator.
            PricingProduct pricingProduct = getPricingProductForObjectView(purchaseButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                // An explicit "label" property overrides the price text.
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
        PurchaseInfo info = getMainStore().getPurchaseInfoForProduct(product);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = label.localeForProperty("locale");

        // The date is cleared when there is no purchase info or no purchase date. The locale comes
        // from the label's "locale" property.
        if (info != null && info.getPurchaseDate() != null)
            label.setText(getStringFromDate(info.getPurchaseDate(), format, locale));
        else
            label.setText(null);
    }

    private void updateReadingDoneButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = button.boolValueForProperty("inverts-value", false);

        // The selected state equals reading-done, flipped when inverts-value is set.
        if (myBooksItem.isReadingDone())
            button.setSelected(!invertsValue);
        else
            button.setSelected(invertsValue);
    }

    private void updateReadingDoneViewForItem(PapyrusObjectView view, StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);

        // The view is shown when reading is done and hidden otherwise, reversed by inverts-value.
        if (myBooksItem.isReadingDone())
            view.setHidden(invertsValue);
        else
            view.setHidden(!invertsValue);
    }

    private void updateReadingProgressButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        // The progress is passed to the format as a floating value. With the default format, 42.6
        // becomes "43%".
        String format = button.valueForProperty("format", "%.0f%%");
        button.setLabel(String.format(format, myBooksItem.getReadingProgress()));
    }

    private void updateReadingProgressLabelForItem(PapyrusLabel label, StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        String format = label.valueForProperty("format", "%.0f%%");
        label.setText(String.format(format, myBooksItem.getReadingProgress()));
    }

    private void updateRefillLabelForPoints(PapyrusLabel label, StorePoints points) {
        PointsInfo info = getMainStore().getPointsInfoForPoints(points);

        // A refill date in the past hides the label, and a future one shows the time remaining.
        // With no refill date the label falls back to its "text" property.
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
        // A valid membership fixes the button as done and disabled. Otherwise it behaves like the
        // purchase button: price or "label" text, and untouched if no purchasable pricing exists.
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
        // The time is given in seconds and converted to milliseconds, so 90.5 s becomes 90500.
        label.setText(getStringFromTime((long)(time * 1000.0), label.valueForProperty("format", "HH:mm:ss")));
    }

    private void updateTimeProgressView(PapyrusProgressView view, double time, double duration) {
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        // When inverted, this shows the remaining time clamped at zero. For example, with duration
        // 60, time 45 gives 15 and time 70 gives 0.
        double position = (invertsValue) ? Math.max(duration - time, 0.0) : time;

        // Once the time reaches the duration, the view is hidden if the property is set. Nothing
        // here shows it again.
        if (time >= duration && view.boolValueForProperty("hides-when-expired", false))
            view.setHidden(true);

        view.setMinValue(0);
        view.setMaxValue((float)duration);
        view.setPosition((float)position);
    }

    private void updateUpdateButtonForItem(PapyrusButton button, StoreItem item) {
        // Items that can't be updated hide the button. The downloading and queued states hide it
        // only when hidesWhenSelectedForButton says so.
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
                // This restores the button's configured label, which may be null.
                button.setLabel(button.valueForProperty("label", null));
                button.setSelected(false);
                button.setHidden(false);
            }
        }
    }

    private void updateWishlistButtonForItem(PapyrusButton button, StoreItem item) {
        // The button is disabled when the item is already on the wish list.
        if (getWishList().containsItem(item))
            button.setEnabled(false);
        else
            button.setEnabled(true);
    }

    /**
     * Without a delegate the block is dropped and never runs.
     */
    public void addOperation(Runnable block) {
        if (mDelegate != null)
            mDelegate.storeViewAddOperation(this, block);
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BannerObjectView bannerView, int index) {
        // The page view may be null, in which case there is nothing to notify.
        BannerPageView pageView = bannerView.getViewForPageAtIndex(index);
        if (pageView != null)
            pageView.didAppearForOwner();
    }

    @Override
    public BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView bannerView, final DisplayUnit unit) {
        final BannerPageView pageView = new BannerPageView(getContext(), bannerView.getBounds());
        pageView.setDelegate(mDelegate);
        pageView.setOwner(bannerView);
        pageView.setLayout(mLayout);

        // Units that are not yet extended are loaded asynchronously. The page view is returned
        // empty at once and filled in the callback. didAppear fires only if the page has been
        // attached to a parent by then. A null unit goes straight to the else branch.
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
        // Each call replaces the cache. Views are detached from their superviews, but the objects
        // stay in the cache.
        mObjectCache = new ArrayList<>();

        for (PapyrusObject object : leaseObjects()) {
            mObjectCache.add(object);

            if (object.getView() != null)
                BKView.removeFromSuperview(object.getView());
        }
    }

    protected boolean canOpenItem(StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return myBooksItem.hasValidBook();
    }

    protected boolean canPlayWithURLForMedia(Uri url, String media) {
        // Without a delegate nothing counts as playable.
        if (getDelegate() != null)
            return getDelegate().storeViewCanPlayWithURLForMedia(url, media);
        else
            return false;
    }

    protected boolean canUpdateItem(StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return (getBooksStorage().canUpdateItem(myBooksItem)) ? true : false;
    }
}
