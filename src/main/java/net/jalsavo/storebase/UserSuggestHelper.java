/*
 * Decides when to suggest that the user log in, rate the app or update it, driven by callbacks
 * from reading, purchases, coupons, ad rewards, events, restores and saved notes. Each suggestion
 * is gated by an AppSettings switch, a permanent "ignore" flag and a "snooze until" timestamp kept
 * in the default SharedPreferences. The ignore* and snooze* methods write those keys and the
 * needs* methods read them. Login and rating prompts are scheduled after a delay, re-check
 * mFreezed and the login state when they fire, and are then handed to the Delegate, which also
 * supplies the login state and product lookups. setDelegate must be called before any event can
 * reach the delegate.
 */
package net.jalsavo.storebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreProduct;

public class UserSuggestHelper {

    /**
     * Host-side hooks: report the login state, resolve a product identifier to its StoreProduct
     * for invoice checks, and present the login or rating suggestion.
     */
    public interface Delegate {
        public boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper);
        public StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper helper, String productIdentifier);
        public void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper helper, String message);
        public void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper);
    }

    // Protected instance variables
    protected boolean mFreezed;
    /**
     * Start time recorded by didStartReadingBook and cleared by didEndReadingBook.
     */
    protected Date mReadingDate;

    // Private instance variables
    private UserSuggestHelper.Delegate mDelegate;

    // Public methods

    public void didEndReadingBook(PapyrusBook book, long location) {
        // Elapsed reading time in milliseconds; the threshold of 20 minutes is 1,200,000 ms, so
        // e.g. a 25-minute session (1,500,000 ms) qualifies.
        long currentTime = System.currentTimeMillis();
        long basisTime = (this.mReadingDate != null) ? this.mReadingDate.getTime() : 0;
        long readingTime = currentTime - basisTime;
        // Cleared so that each start is matched by a single end.
        this.mReadingDate = null;

        // 20분 이상 열심히 읽었으면,
        if (readingTime > 20 * 60 * 1000) {
            // Rating takes priority; the "Reading" login suggestion is considered only when no
            // rating prompt is due.
            if (this.needsRatingApp()) {
                // "앱 평가 제안" 메시지를 보여준다.
                BaseKit.performBlockAfterDelay(500, new Runnable() {
                    public void run() {
                        // No ignore flag is written on this path, so the rating prompt can come
                        // back after later sessions until ignoreRatingApp or snoozeRatingApp is
                        // called.
                        if (!mFreezed) {
                            mDelegate.userSuggestHelperDidSuggestToRateApp(UserSuggestHelper.this);
                        }
                    }
                });
            } else if (this.needsToLoginForReason("Reading")) {
                // "로그인 제안" 메시지를 보여준다.
                BaseKit.performBlockAfterDelay(500, new Runnable() {
                    public void run() {
                        // Login is checked again here because the user may have logged in during
                        // the 500 ms delay; the reason is marked ignored only once the message has
                        // actually been delivered.
                        if (!mFreezed && !isLoggedIn()) {
                            String msg = BKResources.getLocalizedString(R.string.msg_cloud_024, "방금 읽었던 부분을 다른 기기에서 이어서 읽을 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, msg);
                            ignoreReasonToLogin("Reading");
                        }
                    }
                });
            }
        }
    }

    public void didEnterBackground() {
    }

    public void didEnterForeground() {
    }

    public void didExchangeCouponWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // Offered only when the "Coupon" reason is neither ignored nor snoozed and at least one
        // invoice maps to a product that has items.
        if (this.needsToLoginForReason("Coupon")) {
            if (this.hasItemForInvoices(invoices)) {
                // The reason is marked ignored inside the callback, so it stays eligible if a
                // freeze or a login suppresses the prompt.
                BaseKit.performBlockAfterDelay(3000, new Runnable() {
                    public void run() {
                        if (!mFreezed && !isLoggedIn()) {
                            String msg = BKResources.getLocalizedString(R.string.msg_cloud_022, "쿠폰으로 등록한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, msg);
                            ignoreReasonToLogin("Coupon");
                        }
                    }
                });
            }
        }
    }

    public void didFailToDownloadItem(MyBooksItem mbItem) {
    }

    public void didFinishDownloadItem(MyBooksItem mbItem) {
    }

    public void didFreeze() {
        this.mFreezed = true;
    }

    public void didMoveToLocation(PapyrusBook book, long location) {
    }

    public void didPurchaseProductsWithInvoices(ArrayList<PaymentInvoice> invoices) {
        if (this.needsToLoginForReason("Purchases")) {
            if (this.hasItemForInvoices(invoices)) {
                BaseKit.performBlockAfterDelay(3000, new Runnable() {
                    public void run() {
                        if (!mFreezed && !isLoggedIn()) {
                            String msg = BKResources.getLocalizedString(R.string.msg_cloud_019, "구매한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, msg);
                        }
                    }
                });
                // Marked ignored right after scheduling, not inside the callback, so purchases
                // trigger this check at most once even when the delayed prompt is suppressed.
                this.ignoreReasonToLogin("Purchases");
            }
        }
    }

    public void didReceiveRewardForAdWithInvoices(ArrayList<PaymentInvoice> invoices) {
        if (this.needsToLoginForReason("Ad")) {
            if (this.hasItemForInvoices(invoices)) {
                BaseKit.performBlockAfterDelay(3000, new Runnable() {
                    public void run() {
                        if (!mFreezed && !isLoggedIn()) {
                            String msg = BKResources.getLocalizedString(R.string.msg_cloud_023, "리워드로 지급받은 도서를 다른 기기에서 다운로드할 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, msg);
                            ignoreReasonToLogin("Ad");
                        }
                    }
                });
            }
        }
    }

    public void didRegisterCouponWithInvoices(ArrayList<PaymentInvoice> invoices) {
        if (this.needsToLoginForReason("Coupon")) {
            if (this.hasItemForInvoices(invoices)) {
                BaseKit.performBlockAfterDelay(3000, new Runnable() {
                    public void run() {
                        if (!mFreezed && !isLoggedIn()) {
                            String msg = BKResources.getLocalizedString(R.string.msg_cloud_022, "쿠폰으로 등록한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, msg);
                        }
                    }
                });
                // Marked ignored right away, whereas didExchangeCouponWithInvoices sets the same
                // "Coupon" flag only after delivering its prompt.
                this.ignoreReasonToLogin("Coupon");
            }
        }
    }

    public void didRestoreProductsWithInvoices(ArrayList<PaymentInvoice> invoices) {
        if (this.needsToLoginForReason("Restoring")) {
            // hasItemForInvoices reads a copy of the caller's list.
            ArrayList<PaymentInvoice> tmp = new ArrayList<PaymentInvoice>(invoices);
            if (this.hasItemForInvoices(tmp)) {
                BaseKit.performBlockAfterDelay(3000, new Runnable() {
                    public void run() {
                        if (!mFreezed && !isLoggedIn()) {
                            String msg = BKResources.getLocalizedString(R.string.msg_cloud_020, "구매복원한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, msg);
                        }
                    }
                });
                // Marked ignored immediately, whether or not the delayed prompt is later shown.
                this.ignoreReasonToLogin("Restoring");
            }
        }
    }

    public void didSaveMark(PapyrusBook book, PapyrusMark papyrusMark) {
        if (this.needsToLoginForReason("Mark")) {
            // No invoice check here; any saved mark can trigger the prompt.
            BaseKit.performBlockAfterDelay(500, new Runnable() {
                public void run() {
                    if (!mFreezed && !isLoggedIn()) {
                        String msg = BKResources.getLocalizedString(R.string.msg_cloud_025, "기기를 변경하거나 앱을 삭제해도 독서노트가 보관됩니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, msg);
                        ignoreReasonToLogin("Mark");
                    }
                }
            });
        }
    }

    public void didStartReadingBook(PapyrusBook book, long location) {
        this.mReadingDate = new Date();
    }

    public void didSubmitEventWithInvoices(StoreEvent event, ArrayList<PaymentInvoice> invoices) {
        if (this.needsToLoginForReason("Event")) {
            if (this.hasItemForInvoices(invoices)) {
                BaseKit.performBlockAfterDelay(3000, new Runnable() {
                    public void run() {
                        if (!mFreezed && !isLoggedIn()) {
                            String msg = BKResources.getLocalizedString(R.string.msg_cloud_021, "이벤트로 받은 도서를 다른 기기에서 다운로드할 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, msg);
                        }
                    }
                });
                // Marked ignored immediately, so a suppressed prompt is not retried for later
                // events.
                this.ignoreReasonToLogin("Event");
            }
        }
    }

    public void didUnfreeze() {
        this.mFreezed = false;
    }

    public void willStartDownloadItem(MyBooksItem mbItem) {
    }

    // Protected methods

    protected boolean hasItemForInvoices(ArrayList<PaymentInvoice> invoices) {
        // Returns true at the first ProductInvoice whose product resolves through the delegate and
        // lists at least one item; other invoice kinds, unknown products, item-less products and
        // an empty list all give false.
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                StoreProduct product = this.mDelegate.userSuggestHelperGetProductForIdentifier(UserSuggestHelper.this, invoice.getIdentifier());
                ArrayList<String> items = (product != null) ? product.getItems() : null;
                if (items != null && items.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isLoggedIn() {
        // Delegates entirely to the host, so a delegate must be set.
        return this.mDelegate.isLoggedInForUserSuggestHelper(this);
    }

    // Public methods

    public void ignoreRatingApp() {
        SharedPreferences defaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = defaults.edit();
        editor.putBoolean("UserSuggest:IgnoreRatingApp", true);
        editor.apply();
    }

    public void ignoreReasonToLogin(String reason) {
        SharedPreferences defaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = defaults.edit();
        // The reason "Coupon" gives the key "UserSuggest:IgnoreToLogin:Coupon"; nothing in this
        // class clears the flag.
        editor.putBoolean(String.format("UserSuggest:IgnoreToLogin:%s", reason), true);
        editor.apply();
    }

    public void ignoreUpdatingApp(String versionId) {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(BaseKit.getApplication());
        SharedPreferences.Editor editor = defaults.edit();
        editor.putBoolean(String.format("UserSuggest:IgnoreUpdatingApp:%s", versionId), true);
        editor.apply();
    }

    public boolean needsRatingApp() {
        AppSettings settings = AppSettings.getMainSettings();
        // Off unless the app settings opt in through "Rate/AutoPrompt"; after that the ignore flag
        // wins, then the snooze date.
        boolean autoPrompt = settings.getBoolValueAtPath("Rate/AutoPrompt", false);
        if (!autoPrompt) {
            return false;
        } else {
            SharedPreferences defaults = BaseKit.getDefaultPreferences();
            boolean ignore = defaults.getBoolean("UserSuggest:IgnoreRatingApp", false);
            if (ignore) {
                return false;
            } else {
                long dateToRateApp = defaults.getLong("UserSuggest:DateToRateApp", 0);
                // A stored 0 or a missing date means never snoozed; otherwise the prompt is due
                // once the current time reaches the saved time.
                return (dateToRateApp <= 0 || System.currentTimeMillis() >= dateToRateApp);
            }
        }
    }

    public boolean needsToLoginForReason(String reason) {
        // 환경파일에 "Cloud/PromoteEnabled" 값이 정의되지 않았거나 false가 아니면,
        AppSettings settings = AppSettings.getMainSettings();
        // Enabled by default when the key is absent, whereas rating defaults to off.
        boolean promoteEnabled = settings.getBoolValueAtPath("Cloud/PromoteEnabled", true);
        if (!promoteEnabled) {
            // 로그인 제안을 하지 않는다.
            return false;
        } else {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(BaseKit.getApplication());
            boolean ignore = defaults.getBoolean(String.format("UserSuggest:IgnoreToLogin:%s", reason), false);
            if (ignore) {
                return false;
            } else {
                long dateToLogin = defaults.getLong(String.format("UserSuggest:DateToLogin:%s", reason), 0);
                return (dateToLogin <= 0 || System.currentTimeMillis() >= dateToLogin);
            }
        }
    }

    public boolean needsUpdatingApp(String versionId) {
        AppSettings settings = AppSettings.getMainSettings();
        // Update prompts default to on and are tracked per versionId, so ignoring or snoozing one
        // version leaves the next one due.
        boolean autoPrompt = settings.getBoolValueAtPath("Update/AutoPrompt", true);
        if (!autoPrompt) {
            return false;
        } else {
            SharedPreferences defaults = BaseKit.getDefaultPreferences();
            boolean ignore = defaults.getBoolean(String.format("UserSuggest:IgnoreUpdatingApp:%s", versionId), false);
            if (ignore) {
                return false;
            } else {
                long dateToUpdateApp = defaults.getLong(String.format("UserSuggest:DateToUpdateApp:%s", versionId), 0);
                return (dateToUpdateApp <= 0 || System.currentTimeMillis() >= dateToUpdateApp);
            }
        }
    }

    public void setDelegate(UserSuggestHelper.Delegate delegate) {
        this.mDelegate = delegate;
    }

    public void snoozeRatingApp() {
        AppSettings settings = AppSettings.getMainSettings();
        // Snooze length comes from "Rate/SnoozeDays", default 7: 7 × 86,400 s × 1000 = 604,800,000
        // ms added to the current time; fractional days work, e.g. 0.5 gives 43,200,000 ms.
        float snoozeDays = settings.getFloatValueAtPath("Rate/SnoozeDays", 7);
        int secsPerDay = 24 * 60 * 60;
        long snoozeInterval = (long) (snoozeDays * (float) secsPerDay * 1000);
        SharedPreferences defaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = defaults.edit();
        editor.putLong("UserSuggest:DateToRateApp", System.currentTimeMillis() + snoozeInterval);
        editor.apply();
    }

    public void snoozeReasonToLogin(String reason) {
        AppSettings settings = AppSettings.getMainSettings();
        // Uses "Suggest/SnoozeDays" and a per-reason key, so snoozing "Mark" leaves the other
        // reasons due.
        float snoozeDays = settings.getFloatValueAtPath("Suggest/SnoozeDays", 7);
        int secsPerDay = 24 * 60 * 60;
        long snoozeInterval = (long) (snoozeDays * (float) secsPerDay * 1000);
        SharedPreferences defaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = defaults.edit();
        editor.putLong(String.format("UserSuggest:DateToLogin:%s", reason), System.currentTimeMillis() + snoozeInterval);
        editor.apply();
    }

    public void snoozeUpdatingApp(String versionId) {
        AppSettings settings = AppSettings.getMainSettings();
        // Uses "Update/SnoozeDays" and stores the wake-up time under a per-version key, read back
        // by needsUpdatingApp.
        float snoozeDays = settings.getFloatValueAtPath("Update/SnoozeDays", 7);
        int secsPerDay = 24 * 60 * 60;
        long snoozeInterval = (long) (snoozeDays * (float) secsPerDay * 1000);
        SharedPreferences defaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = defaults.edit();
        long timeToUpdateApp = System.currentTimeMillis() + snoozeInterval;
        editor.putLong(String.format("UserSuggest:DateToUpdateApp:%s", versionId), timeToUpdateApp);
        editor.apply();
    }
}
