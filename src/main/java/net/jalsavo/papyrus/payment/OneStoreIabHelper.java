/*
 * Wraps an in-app billing plugin behind a lazily created singleton that starts setup, looks up
 * product details, buys one product, and lists owned non-consumable items. startSetup creates the
 * plugin object kept in mIabPlugin, and every other request method calls through it, so setup must
 * run first and exit releases it. Each request passes an anonymous callback. A response counts as
 * success only when its d field carries the code "0000", and each outcome is wrapped in an
 * IabResult and posted to the caller's listener through BaseKit.performBlockOnMainThread. A
 * purchase is two chained requests: a state lookup that can stop on an already-owned
 * non-consumable item, then the purchase call itself.
 */
package net.jalsavo.papyrus.payment;

import android.util.Log;

import com.skplanet.dodo.b_2;
import com.skplanet.dodo.e_2;
import com.skplanet.dodo.pdu.d_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;

public class OneStoreIabHelper {
    /**
     * Outcome of one billing request as handed to a listener; non-static, so each instance belongs
     * to the helper instance that created it.
     */
    public class IabResult {
        private boolean mIsSuccess;
        private String mErrorCode;
        private String mErrorMessage;

        /**
         * Used with true for success and with false for failures that have no server code, such as
         * a null token, a caught IllegalArgumentException or an empty response; the error fields
         * then stay null.
         */
        public IabResult(boolean isSuccess) {
            mIsSuccess = isSuccess;
        }

        /**
         * Always a failure; the code and message come from a response or from onError and may
         * themselves be null.
         */
        public IabResult(String errorCode, String errorMessage) {
            mIsSuccess = false;
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
        }

        public boolean isSuccess() {
            return mIsSuccess;
        }

        public boolean isFailure() {
            return !isSuccess();
        }

        public String getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

    private static OneStoreIabHelper sInstance;

    /**
     * Private so that getInstance is the only way to obtain the helper.
     */
    private OneStoreIabHelper() {
        // do nothing
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static OneStoreIabHelper getInstance() {
        if (sInstance == null) {
            sInstance = new OneStoreIabHelper();
        }
        return sInstance;
    }

    // --------------------------------------------------

    public interface StartSetupFinishedListener {
        /**
         * Receives the setup outcome; a success result carries no data beyond isSuccess.
         */
        void onStartSetupFinished(IabResult result);
    }

    public interface QueryProductsFinishedListener {
        /**
         * productDetails is null on failure; on success it maps each requested identifier found in
         * the response to its item and leaves out identifiers with no match.
         */
        void onQueryProductsFinished(IabResult result, HashMap<String, d_2.a_2> productDetails);
    }

    public interface PurchaseProductFinishedListener {
        /**
         * purchase is the d field of the purchase response on success and null on every failure
         * path.
         */
        void onPurchaseProductFinished(IabResult result, d_2.b_2 purchase);
    }

    public interface RestorePurchasesFinishedListener {
        /**
         * purchases is null on failure; on success it holds only non-consumable items keyed by
         * product ID.
         */
        void onRestorePurchasesFinished(IabResult result, HashMap<String, d_2.a_2> purchases);
    }

    // --------------------------------------------------

    public void exit() {
        // Calls g on the plugin before dropping the reference; afterwards the request methods need
        // a fresh startSetup, since they call through mIabPlugin with no null check.
        if (mIabPlugin != null) {
            mIabPlugin.g();
        }
        mIabPlugin = null;
    }

    public void startSetup(final StartSetupFinishedListener listener) {
        // getPluginMode passes "development" when BaseKit.usesSandbox() is true and "release"
        // otherwise.
        mIabPlugin = b_2.h(BaseKit.getMainActivity(), getPluginMode());
        //Request Billing
        try {
            // The returned token is the only synchronous result; the outcome itself arrives later
            // through onResponse or onError.
            String token = mIabPlugin.k(new b_2.c_2() {
                @Override
                protected void onResponse(final d_2 serverResponse) {
                    // Three outcomes: code "0000" gives success, any other code gives a failure
                    // with that code and message, and a missing response or d field gives a
                    // failure with no code.
                    if (serverResponse != null) {
                        if (BaseKit.isDebuggable()) {
                            Log.d("OneStoreIabHelper", serverResponse.toString());
                        }
                        if (serverResponse.d != null) {
                            String errorCode = serverResponse.d.b;
                            if (errorCode != null && errorCode.equals("0000")) {
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStartSetupFinished(new IabResult(true));
                                    }
                                });
                                return;
                            }
                            // Same value as errorCode, copied into a final local so the Runnable
                            // can capture it.
                            final String errorCode2 = serverResponse.d.b;
                            final String errorMessage = serverResponse.d.a;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStartSetupFinished(new IabResult(errorCode2, errorMessage));
                                }
                            });
                            return;
                        }
                    }
                    // Reached only when the response or its d field is null.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStartSetupFinished(new IabResult(false));
                        }
                    });
                }

                @Override
                public void onError(String TAG, final String errorCode, final String errorMessage) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStartSetupFinished(new IabResult(errorCode, errorMessage));
                        }
                    });
                }
            }, e_2.BACKGROUND_ONLY, getAppID());
            // A null token is treated as failure, and here the listener is called directly on the
            // current thread rather than through performBlockOnMainThread.
            if (token == null) {
                listener.onStartSetupFinished(new IabResult(false));
                return;
            }
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the plugin becomes a failure with no code; other
            // exception types are not caught here.
            listener.onStartSetupFinished(new IabResult(false));
            return;
        }
    }

    /**
     * identifiers is not sent with the request; k is issued with only the app ID, and the list is
     * used afterwards to pick items out of the returned list.
     */
    public void queryProducts(final List<String> identifiers, final QueryProductsFinishedListener listener) {
        //Request Billing
        try {
            String token = mIabPlugin.k(new b_2.c_2() {
                @Override
                protected void onResponse(final d_2 serverResponse) {
                    if (serverResponse != null) {
                        if (BaseKit.isDebuggable()) {
                            Log.d("OneStoreIabHelper", serverResponse.toString());
                        }
                        if (serverResponse.d != null) {
                            String errorCode = serverResponse.d.b;
                            // Written as the negated test, so a null code counts as failure, the
                            // same result as in startSetup.
                            if (errorCode == null || !errorCode.equals("0000")) {
                                final String errorCode2 = serverResponse.d.b;
                                final String errorMessage = serverResponse.d.a;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onQueryProductsFinished(new IabResult(errorCode2, errorMessage), null);
                                    }
                                });
                                return;
                            }
                            // Keyed by requested identifier and filled only from items whose b
                            // field equals that identifier.
                            HashMap<String, d_2.a_2> productDetails = new HashMap<String, d_2.a_2>();
                            List<d_2.a_2> productItems = serverResponse.d.f;
                            // A success code with a null item list does not count as success;
                            // control falls through to the failure below.
                            if (productItems != null) {

                                // For each requested ID the first matching non-null item wins
                                // because of the break, and IDs with no match are left out rather
                                // than mapped to null; for example identifiers [A, B] against
                                // items with b = B and C yield {B → that item}.
                                for (String productId : identifiers) {
                                    for (d_2.a_2 productItem : productItems) {
                                        if (productItem != null && productId.equals(productItem.b)) {
                                            productDetails.put(productId, productItem);
                                            break;
                                        }
                                    }
                                }

                                final HashMap<String, d_2.a_2> productDetails2 = productDetails;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onQueryProductsFinished(new IabResult(true), productDetails2);
                                    }
                                });
                                return;
                            }
                        }
                    }
                    // Reached when the response, its d field or its item list is null.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryProductsFinished(new IabResult(false), null);
                        }
                    });
                }

                @Override
                public void onError(String TAG, final String errorCode, final String errorMessage) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryProductsFinished(new IabResult(errorCode, errorMessage), null);
                        }
                    });
                }
            }, e_2.BACKGROUND_ONLY, getAppID());
            // As in startSetup, a null token is reported directly on the calling thread.
            if (token == null) {
                listener.onQueryProductsFinished(new IabResult(false), null);
            }
        }
        catch (IllegalArgumentException e) {
            listener.onQueryProductsFinished(new IabResult(false), null);
            return;
        }
    }

    public void purchaseProduct(final String productId, final boolean initiatesRestore, final PurchaseProductFinishedListener listener) {
        // l takes product IDs as an array, so the single ID is wrapped in a one-element array.
        String[] productIds = new String[] {productId};
        //Request Billing
        try {
            // First request: looks up the state of this product; the purchase itself starts only
            // from inside this callback's success path.
            String token = mIabPlugin.l(new b_2.c_2() {
                @Override
                protected void onResponse(final d_2 serverResponse) {
                    if (serverResponse != null) {
                        if (BaseKit.isDebuggable()) {
                            Log.d("OneStoreIabHelper", serverResponse.toString());
                        }
                        if (serverResponse.d != null) {
                            String errorCode = serverResponse.d.b;
                            // Any code other than "0000", null included, ends the flow before a
                            // purchase is attempted.
                            if (errorCode == null || !errorCode.equals("0000")) {
                                final String errorCode2 = serverResponse.d.b;
                                final String errorMessage = serverResponse.d.a;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onPurchaseProductFinished(new IabResult(errorCode2, errorMessage), null);
                                    }
                                });
                                return;
                            }
                            //Check purchased state
                            List<d_2.a_2> productItems = serverResponse.d.f;
                            if (productItems != null) {
                                // Consumable items skip the state check, so only a non-consumable
                                // item whose k.a equals "PH00" stops the purchase; the loop does
                                // not break on a match and keeps scanning until such an item is
                                // found or the list ends.
                                for (d_2.a_2 productItem : productItems) {
                                    if (productItem != null && productItem.b.equals(productId)) {
                                        if (isConsumablePurchase(productItem) == false) {
                                            if (productItem.k != null) {
                                                String code = productItem.k.a;
                                                if (code != null && code.equals("PH00")) {
                                                    //Already purchased
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Reported with the fixed code "7" instead of a
                                                            // server code, which sets this case apart from codes
                                                            // passed through from the plugin.
                                                            listener.onPurchaseProductFinished(new IabResult("7", "중복 구매 오류"), null);
                                                        }
                                                    });
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                //Start IAP
                                final String appId = getAppID();
                                // Builder takes the app ID and product ID; the d and b calls add
                                // fixed literal values, and f builds the object handed to p.
                                com.skplanet.dodo.helper.e_2 userInfo = new com.skplanet.dodo.helper.e_2.b_2(appId, productId)
                                        .d("AA12345")
                                        .b("Test한글")
                                        .f();

                                try {
                                    String purchaseId;
                                    // Second request: p starts the purchase and returns a purchase
                                    // ID synchronously, while the result arrives through this
                                    // nested callback.
                                    purchaseId = mIabPlugin.p(new b_2.c_2() {
                                        @Override
                                        protected void onResponse(final d_2 serverResponse) {
                                            if (serverResponse != null) {
                                                if (BaseKit.isDebuggable()) {
                                                    Log.d("OneStoreIabHelper", serverResponse.toString());
                                                }
                                                if (serverResponse.d != null) {
                                                    String errorCode = serverResponse.d.b;
                                                    // On "0000" the whole d field of the purchase
                                                    // response is handed to the listener as the purchase
                                                    // record.
                                                    if (errorCode != null && errorCode.equals("0000")) {
                                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.onPurchaseProductFinished(new IabResult(true), serverResponse.d);
                                                            }
                                                        });
                                                        return;
                                                    }
                                                    final String errorCode2 = serverResponse.d.b;
                                                    final String errorMessage = serverResponse.d.a;
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            listener.onPurchaseProductFinished(new IabResult(errorCode2, errorMessage), null);
                                                        }
                                                    });
                                                    return;
                                                }
                                            }
                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onPurchaseProductFinished(new IabResult(false), null);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(String TAG, final String errorCode, final String errorMessage) {
                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onPurchaseProductFinished(new IabResult(errorCode, errorMessage), null);
                                                }
                                            });
                                        }
                                    }, userInfo);
                                    // A null ID or a caught IllegalArgumentException is reported
                                    // directly on the thread that runs the outer onResponse.
                                    if (purchaseId == null) {
                                        listener.onPurchaseProductFinished(new IabResult(false), null);
                                        return;
                                    }
                                }
                                catch (IllegalArgumentException e2) {
                                    listener.onPurchaseProductFinished(new IabResult(false), null);
                                    return;
                                }
                            }
                        }
                    }
                }

                // Errors from the state lookup are reported the same way as purchase errors, so a
                // listener cannot tell which of the two requests failed.
                @Override
                public void onError(String TAG, final String errorCode, final String errorMessage) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseProductFinished(new IabResult(errorCode, errorMessage), null);
                        }
                    });
                }
            }, e_2.BACKGROUND_ONLY, getAppID(), productIds);
            // Null token of the state lookup, reported directly on the calling thread.
            if (token == null) {
                listener.onPurchaseProductFinished(new IabResult(false), null);
            }
        }
        catch (IllegalArgumentException e1) {
            listener.onPurchaseProductFinished(new IabResult(false), null);
            return;
        }
    }


    public  void restorePurchases(final RestorePurchasesFinishedListener listener) {
        //Request Billing
        try {
            // Uses the same l request as the purchase check but passes null product IDs, and keeps
            // every non-consumable item from the result.
            String token = mIabPlugin.l(new b_2.c_2() {
                @Override
                protected void onResponse(final d_2 serverResponse) {
                    if (serverResponse != null) {
                        if (BaseKit.isDebuggable()) {
                            Log.d("OneStoreIabHelper", serverResponse.toString());
                        }
                        if (serverResponse.d != null) {
                            String errorCode = serverResponse.d.b;
                            if (errorCode == null || !errorCode.equals("0000")) {
                                final String errorCode2 = serverResponse.d.b;
                                final String errorMessage = serverResponse.d.a;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onRestorePurchasesFinished(new IabResult(errorCode2, errorMessage), null);
                                    }
                                });
                                return;
                            }
                            HashMap<String, d_2.a_2> purchases = new HashMap<String, d_2.a_2>();
                            List<d_2.a_2> productItems = serverResponse.d.f;
                            if (productItems != null) {
                                // Null items are skipped; each non-consumable item is stored under
                                // its b field, so two items with the same ID leave only the later
                                // one; for example items [X non-consumable, Y consumable] yield
                                // {X}.
                                for (d_2.a_2 productItem : productItems) {
                                    if (productItem == null) continue;

                                    String productId = productItem.b;
                                    if (isConsumablePurchase(productItem) == false) {
                                        purchases.put(productId, productItem);
                                    }
                                }
                                final HashMap<String, d_2.a_2> purchases2 = purchases;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onRestorePurchasesFinished(new IabResult(true), purchases2);
                                    }
                                });
                                return;
                            }
                        }
                    }
                    // Reached when the response, its d field or its item list is null.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRestorePurchasesFinished(new IabResult(false), null);
                        }
                    });
                }

                @Override
                public void onError(String TAG, final String errorCode, final String errorMessage) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRestorePurchasesFinished(new IabResult(errorCode, errorMessage), null);
                        }
                    });
                }
            }, e_2.BACKGROUND_ONLY, getAppID(), null);
            // A null token is reported directly on the calling thread.
            if (token == null) {
                listener.onRestorePurchasesFinished(new IabResult(false), null);
            }
        }
        catch (IllegalArgumentException e) {
            listener.onRestorePurchasesFinished(new IabResult(false), null);
            return;
        }
    }

    // --------------------------------------------------

    public static final int REQUEST_CODE = 9002;

    /**
     * Package-visible handle set by startSetup and cleared by exit; each request method reads it
     * without a null check.
     */
    b_2 mIabPlugin;

    /**
     * Read from the main settings on every call; the value goes with each request and into the
     * purchase builder.
     */
    final String getAppID() {
        return AppSettings.getMainSettings().getStringAtPath("OneStore/AppID");
    }

    // --------------------------------------------------

    private String getPluginMode() {
        // The returned string is the mode given to the plugin factory in startSetup.
        if (BaseKit.usesSandbox()) {
            return "development";
        } else {
            return "release";
        }
    }

    /**
     * Only the exact, case-sensitive value "consumable" in the item's e field counts; a null or
     * any other type is treated as non-consumable, which is the case that purchaseProduct checks
     * and restorePurchases keeps. item itself must not be null.
     */
    static boolean isConsumablePurchase(d_2.a_2 item) {
        final String CONSUMABLE = "consumable";

        String type = item.e;
        if (type != null && type.equals(CONSUMABLE)) {
            return true;
        } else {
            return false;
        }
    }

    /**--------------------------------------------
     * <p><b>주요 구매 조회 내역</b>
     *
     *  - <b>0000</b>: 정상 처리
     *  - <b>PH00</b>: 이전에 구매한 상품
     *--------------------------------------------*/
    private String buildCommandRequest(String method, List<String> productIds) {
        // Produces JSON shaped as {"method": method, "param": {"appid": ..., "product_id":
        // [...]}}; paramsDict is stored in payload before it is filled, which works because
        // payload holds a reference to the same map.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("method", method);
        HashMap<String, Object> paramsDict = new HashMap<>();
        payload.put("param", paramsDict);
        paramsDict.put("appid", getAppID());
        ArrayList<String> productIdList = new ArrayList<String>();
        // A null productIds gives an empty product_id array rather than leaving the key out.
        if (productIds != null) {
            for (String productId : productIds) {
                productIdList.add(productId);
            }
        }
        paramsDict.put("product_id", productIdList);
        String jsonParams = BKJsonWriter.stringWithDict(payload);
        // The built string is logged only in debuggable builds, as with the response logging
        // above.
        if (BaseKit.isDebuggable()) {
            Log.d("OneStoreIabHelper", String.format("jsonParams: %s", new String(jsonParams)));
        }
        return jsonParams;
    }

    private String buildPaymentRequest(String productId) {
        // Joins the values as given into a form-style string; for product p1 it yields appid=<app
        // ID>&product_id=p1.
        String postParams = "appid=" + getAppID() + "&product_id=" + productId;
        if (BaseKit.isDebuggable()) {
            Log.d("OneStoreIabHelper", String.format("postParams: %s", postParams));
        }
        return postParams;
    }
}
