package net.jalsavo.papyrus.payment;

import android.content.Intent;

import com.android.vending.billing.e_2;
import com.android.vending.billing.f_2;
import com.android.vending.billing.g_2;
import com.android.vending.billing.h_2;
import com.android.vending.billing.j_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * Process-wide singleton; startSetup must run before any other instance method, since it creates
 * both the helper and the query queue.
 */
public class GoogleIabHelper {

    /**
     * The same code is passed when launching a purchase and when matching activity results, so the
     * two must stay equal.
     */
    public static final int REQUEST_CODE = 9001;

    public interface StartSetupFinishedListener {
        void onStartSetupFinished(f_2 result);
    }

    public interface QueryProductsFinishedListener {
        void onQueryProductsFinished(f_2 result, HashMap<String,j_2> productDetails);
    }

    public interface PurchaseProductFinishedListener {
        void onPurchaseProductFinished(f_2 result, h_2 purchase);
    }

    public interface ConsumePurchaseFinishedListener {
        void onConsumePurchaseFinished(f_2 result, h_2 purchase);
    }

    public interface RestorePurchasesFinishedListener {
        void onRestorePurchasesFinished(f_2 result, HashMap<String,h_2> purchases);
    }

    public interface RestoreTransactionsFinishedListener {
        void onRestoreTransactionsFinished(f_2 result, HashMap<String,h_2> transactions);
    }

    private static GoogleIabHelper sInstance;

    private e_2 mIabHelper;
    private QueryProductsJob mQueryJob;
    private ArrayList<QueryProductsJob> mQueryQueue;

    private GoogleIabHelper () {

    }

    /**
     * Consumables get the "consumable." prefix, the same prefix that getIdentifierForPurchase
     * strips and isConsumablePurchase tests.
     */
    private static String buildPayload(String identifier, boolean consumable) {
        if (consumable)
            return String.format("consumable.%s", identifier);

        return identifier;
    }

    /**
     * Maps a purchase back to the app identifier, e.g. "consumable.book1" becomes "book1".
     */
    private static String getIdentifierForPurchase(h_2 purchase) {
        String sku = purchase.a();

        // With an empty sku the value in token is used, uppercased only when it starts with "p_".
        if (sku.length() == 0) {
            String token = purchase.i();

            if (token.startsWith("p_")) {
                token = token.toUpperCase();
            }

            return token;
        }

        if (sku.startsWith("consumable.")) {
            sku = sku.substring("consumable.".length());
        }

        return  sku;
    }

    public static GoogleIabHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleIabHelper();
        }

        return sInstance;
    }

    private String getPublicKey() {
        return AppSettings.getMainSettings().getStringAtPath("Google/PublicKey");
    }

    /**
     * Entries of type "subs" count as consumable too, so they are reported as transactions rather
     * than restored purchases.
     */
    private static boolean isConsumablePurchase(h_2 purchase) {
        if (purchase.a().startsWith("consumable.")) {
            return true;
        }

        if (purchase.b().equals("subs")) {
            return true;
        }

        return false;
    }

    /**
     * Every listener here is invoked on the main thread, whatever thread the billing callback
     * arrives on.
     */
    public void consumePurchase(final h_2 purchase, final ConsumePurchaseFinishedListener listener) {
        mIabHelper.d(purchase, new e_2.d_2() {
            @Override
            public void onConsumeFinished(final h_2 purchase, final f_2 result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumePurchaseFinished(result, purchase);
                    }
                });
            }
        });
    }

    public boolean handleActivityResult(int requestCode, Intent data) {
        return mIabHelper.o(REQUEST_CODE, requestCode, data);
    }

    public void purchaseProduct(String productId, boolean consumable, final PurchaseProductFinishedListener listener) {
        final BKViewController topmostViewController = BKViewController.getTopmostViewController();
        final String payload = buildPayload(productId, consumable);

        // Product ids are sent lowercased; the payload keeps the caller's original case.
        mIabHelper.q(topmostViewController, productId.toLowerCase(), REQUEST_CODE, new e_2.f_2() {
            @Override
            public void onIabPurchaseFinished(final f_2 result, final h_2 purchase) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseProductFinished(result, purchase);
                    }
                });
            }
        }, payload);
    }

    /**
     * Calling this directly bypasses the queue; scheduleToQueryProducts is the serialized entry
     * point.
     */
    public void queryProducts(final List<String> productIds, final QueryProductsFinishedListener listener) {
        ArrayList<String> lowerCaseProductIds = new ArrayList<String>();

        for (String productId : productIds) {
            lowerCaseProductIds.add(productId.toLowerCase());
        }

        mIabHelper.B(true, lowerCaseProductIds, new e_2.h_2() {
            @Override
            public void onQueryInventoryFinished(final f_2 result, final g_2 inventory) {
                final HashMap<String,j_2> productDetails = new HashMap<String, j_2>();

                if (result.d()) {
                    // Details are looked up lowercased but keyed by the caller's original id, so
                    // callers can use their own spelling.
                    for (String productId : productIds) {
                        j_2 detail = inventory.h(productId.toLowerCase());

                        if (detail != null) {
                            productDetails.put(productId, detail);
                        }
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryProductsFinished(result, productDetails);
                    }
                });

                // Finishes the current job and starts the next queued one, so only one scheduled
                // query is ever in flight. The listener is posted before the next query begins.
                synchronized (mQueryQueue) {
                    if (mQueryJob != null) {
                        mQueryQueue.remove(mQueryJob);
                        mQueryJob = null;
                    }

                    if (mQueryQueue.size() > 0) {
                        QueryProductsJob job = mQueryQueue.get(0);
                        queryProducts(job.identifiers, job.listener);
                        mQueryJob = job;
                    }
                }
            }
        });
    }

    public void restorePurchases(final RestorePurchasesFinishedListener listener) {
        mIabHelper.A(false, new e_2.h_2() {
            @Override
            public void onQueryInventoryFinished(final f_2 result, final g_2 inventory) {
                final HashMap<String,h_2> purchases = new HashMap<String,h_2>();

                if (result.d()) {
                    for (h_2 purchase : inventory.f()) {
                        // Only purchases whose f() is 0 are kept. The consumable split below makes
                        // this result and restoreTransactions disjoint.
                        if (purchase.f() == 0) {
                            String identifier = getIdentifierForPurchase(purchase);

                            // Map keyed by identifier, so a later purchase with the same
                            // identifier replaces an earlier one.
                            if (!isConsumablePurchase(purchase))
                                purchases.put(identifier, purchase);
                        }
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRestorePurchasesFinished(result, purchases);
                    }
                });
            }
        });
    }

    public void restoreTransactions(final RestoreTransactionsFinishedListener listener) {
        mIabHelper.A(false, new e_2.h_2() {
            @Override
            public void onQueryInventoryFinished(final f_2 result, final g_2 inventory) {
                final HashMap<String,h_2> transactions = new HashMap<String,h_2>();

                if (result.d()) {
                    for (h_2 purchase : inventory.f()) {
                        if (purchase.f() == 0) {
                            String identifier = getIdentifierForPurchase(purchase);

                            if (isConsumablePurchase(purchase))
                                transactions.put(identifier, purchase);
                        }
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRestoreTransactionsFinished(result, transactions);
                    }
                });
            }
        });
    }

    /**
     * Jobs run strictly in the order added; a job starts immediately only when none is running.
     */
    public void scheduleToQueryProducts(List<String> identifiers, QueryProductsFinishedListener listener) {
        QueryProductsJob job = new QueryProductsJob();
        job.identifiers = identifiers;
        job.listener = listener;

        synchronized (mQueryQueue) {
            mQueryQueue.add(job);

            if (mQueryJob == null) {
                this.queryProducts(job.identifiers, job.listener);
                mQueryJob = job;
            }
        }
    }

    public void startSetup(final StartSetupFinishedListener listener) {
        // Each call builds a new helper and an empty queue, discarding any queued jobs.
        mIabHelper = new e_2(BaseKit.getApplication(), this.getPublicKey());
        mQueryQueue = new ArrayList<QueryProductsJob>();
        mIabHelper.h(true);

        mIabHelper.E(new e_2.g_2() {
            @Override
            public void onIabSetupFinished(final f_2 result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartSetupFinished(result);
                    }
                });
            }
        });
    }

    private class QueryProductsJob {
        public List<String> identifiers;
        public QueryProductsFinishedListener listener;
    }
}
