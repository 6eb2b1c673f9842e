/*
 * Keeps the display units an owning ShowcaseObjectView shows, keyed by identifier, and answers
 * price and missing-product questions about them. A query goes from display units to product
 * identifiers, then to products from the owner's main store, then to those not yet purchased, and
 * finally to a summed, formatted price. Heavy steps are queued through the owner's addOperation,
 * and results are posted to the main thread. lock and commit bracket a batch of changes: meanwhile
 * removals are only recorded and key-based queries wait. commit applies the removals before
 * running the waiting queries.
 */
package net.jalsavo.storebase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.JalsavoProduct;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

//##################################################################################################

public class ShowcasePurchasesHelper {
    /**
     * Supplies the operation queue, the main store and the purchase checks used by the queries.
     */
    private ShowcaseObjectView mOwner;

    /**
     * Current units by identifier; key-based queries copy its values when they run.
     */
    protected HashMap<String, DisplayUnit> mDisplayUnits;
    /**
     * Removals recorded while locked; applied by commit and discarded by lock.
     */
    protected HashMap<String, DisplayUnit> mDisplayUnitsToRemove;
    /**
     * Key-based queries issued while locked, run in insertion order by commit.
     */
    protected ArrayList<Runnable> mDeferredHandlers;
    protected boolean mLocked;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    public ShowcasePurchasesHelper (ShowcaseObjectView owner) {
        mOwner = owner;

        mDisplayUnits = new HashMap<String, DisplayUnit>();
        mDisplayUnitsToRemove = new HashMap<String, DisplayUnit>();
        mDeferredHandlers = new ArrayList<Runnable>();
    }

    //==============================================================================================
    // Public
    //==============================================================================================

    public void addDisplayUnit (DisplayUnit unit) {
        // While locked, adding a unit whose identifier awaits removal only cancels that removal.
        // The unit already stored under that identifier stays rather than being replaced.
        if (mLocked) {
            if (mDisplayUnitsToRemove.containsKey(unit.getIdentifier())) {
                mDisplayUnitsToRemove.remove(unit.getIdentifier());
            } else {
                mDisplayUnits.put(unit.getIdentifier(), unit);
            }
        } else {
            // A unit with an existing identifier replaces the earlier one.
            mDisplayUnits.put(unit.getIdentifier(), unit);
        }
    }

    public void commit () {
        if (mLocked) {
            // Removals are applied first, so the deferred queries below see the final set of
            // units.
            BKHashMap.removeObjectsForKeys(mDisplayUnits, mDisplayUnitsToRemove.keySet());
            mDisplayUnitsToRemove.clear();
        }

        for (Runnable deferredHandler : mDeferredHandlers) {
            deferredHandler.run();
        }

        mDeferredHandlers.clear();
        mLocked = false;
    }

    public ArrayList<String> getProductIdentifiersForDisplayUnits (ArrayList<DisplayUnit> units, String productKey) {
        // Reads productKey from each unit's data and keeps only non-empty values, in unit order,
        // with duplicates kept. Units without the key contribute nothing.
        ArrayList<String> result = new ArrayList<String>();

        for (DisplayUnit unit : units) {
            HashMap<String, Object> dataDict = unit.getDataDict();
            String value = BKHashMap.getStringForKey(dataDict, productKey);

            if (value != null && value.length() > 0) {
                result.add(value);
            }
        }

        return result;
    }

    public void lock () {
        mLocked = true;
        // Because this clears, calling lock again before commit discards the removals recorded so
        // far.
        mDisplayUnitsToRemove.clear();
    }

    public void queryMissingListForProductListWithHandler (final ArrayList<StoreProduct> productList, final boolean allowsExpiry, final RunBlock handler) {
        // Filters on the owner's operation queue, then posts the products not yet purchased to
        // handler on the main thread; an empty input gives an empty list.
        Runnable runnable = new Runnable() {
            public void run () {
                final ArrayList<StoreProduct> missingList = new ArrayList<StoreProduct>();

                for (StoreProduct product : productList) {
                    if (!mOwner.containsItemsForProductInPurchasedProducts(product, allowsExpiry)) {
                        missingList.add(product);
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run () {
                        handler.run(missingList);
                    }
                });
            }
        };

        mOwner.addOperation(runnable);
    }

    public void queryPriceForProductKeyWithHandler (final String productKey, final StorePoints points, final boolean force, final RunBlock handler) {
        // Chains the key-based product query and the list price query. handler gets null when
        // there are no units or every matching product is already purchased; otherwise it gets the
        // formatted price.
        Runnable runnable = new Runnable() {
            public void run () {
                // The copy is taken when the runnable runs, which is at commit time if the helper
                // was locked.
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>(mDisplayUnits.values());

                if (displayUnits.size() > 0) {
                    queryProductListForDisplayUnitsWithHandler(displayUnits, productKey, force, new RunBlock() {
                        public void run (Object uncastedProductList) {
                            ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) uncastedProductList;

                            if (productList.size() > 0) {
                                queryPriceForProductListWithHandler(productList, points, new RunBlock() {
                                    public void run(Object uncastedPrice) {
                                        String price = (String) uncastedPrice;

                                        handler.run(price);
                                    }
                                });
                            } else {
                                handler.run(null);
                            }
                        }
                    });
                } else {
                    handler.run(null);
                }
            }
        };

        // While locked, the whole query waits for commit, so it works on the units left after
        // pending removals are applied.
        if (mLocked) {
            mDeferredHandlers.add(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Sums the raw prices of products not yet purchased, with expiry allowed. Example: prices 1200
     * and 300, with the second already owned, give "1,200" followed by the points name. If any
     * product lacks a valid "jalsavo" payment product, the operation returns and the handler is
     * not called.
     */
    public void queryPriceForProductListWithHandler (final ArrayList<StoreProduct> productList, final StorePoints points, final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run () {
                // Without points, the price and name lookups below get a null identifier.
                String pid = (points != null ? points.getIdentifier() : null);
                double sum = 0;
                String pointsName = null;

                for (StoreProduct product : productList) {
                    JalsavoProduct paymentProduct = (JalsavoProduct)product.getPaymentProductForStore("jalsavo");

                    if (paymentProduct != null && paymentProduct != PaymentProduct.getInvalidProduct()) {
                        if (!mOwner.containsItemsForProductInPurchasedProducts(product, true)) {
                            float price = paymentProduct.getRawPriceForPoints(pid);

                            sum += price;
                        }

                        // The points name comes from the last product in the list, whether or not
                        // that product was already purchased.
                        pointsName = paymentProduct.getPointsNameForPoints(pid);
                    } else {
                        return;
                    }
                }

                // Each float price was added into a double sum. Example: a sum of 1234.5 becomes
                // 1,234.5 before the points name is appended.
                final String sum1 = getDecimalFromNumber(sum);
                final String pointsName1 = pointsName;

                BaseKit.performBlockOnMainThread(new Runnable() {
                   public void run() {
                       handler.run(String.format("%s%s", sum1, pointsName1));
                   }
                });
            }
        };

        mOwner.addOperation(operation);
    }

    public void queryProductListForDisplayUnitsWithHandler (final ArrayList<DisplayUnit> displayUnits, final String productKey, final boolean force, final RunBlock handler) {
        // Runs on the owner's operation queue. It looks up the identifiers in the main store and
        // passes the result through the missing-product filter with expiry allowed, so handler
        // sees only products not yet purchased.
        Runnable runnable = new Runnable() {
            public void run () {
                ArrayList<String> pidList = getProductIdentifiersForDisplayUnits(displayUnits, productKey);

                // With no identifiers, the store is not asked and handler gets an empty list on
                // the main thread.
                if (pidList.size() > 0) {
                    mOwner.getMainStore().queryProductListForIdentifiers(pidList, force, new RunBlock() {
                        public void run (Object uncastedProductList) {
                            ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) uncastedProductList;

                            queryMissingListForProductListWithHandler(productList, true, new RunBlock() {
                                public void run (Object uncastedProductList) {
                                    final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) uncastedProductList;

                                    handler.run(productList);
                                }
                            });
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run () {
                            handler.run(new ArrayList<StoreProduct>());
                        }
                    });
                }
            }
        };

        mOwner.addOperation(runnable);
    }

    public void queryProductListForProductKeyWithHandler (final String productKey, final boolean force, final RunBlock handler) {
        // Unlike the price query, nothing is delivered to handler when there are no display units.
        Runnable runnable = new Runnable() {
            public void run () {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>(mDisplayUnits.values());

                if (displayUnits.size() > 0) {
                    queryProductListForDisplayUnitsWithHandler(displayUnits, productKey, force, new RunBlock() {
                        public void run (Object uncastedProductList) {
                            ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) uncastedProductList;

                            handler.run(productList);
                        }
                    });
                }
            }
        };

        // Deferred while locked, exactly as in queryPriceForProductKeyWithHandler.
        if (mLocked) {
            mDeferredHandlers.add(runnable);
        } else {
            runnable.run();
        }
    }

    public void removeAllDisplayUnits () {
        // Takes effect at once, even while locked, and leaves recorded removals in place for
        // commit.
        mDisplayUnits.clear();
    }

    public void removeDisplayUnit (DisplayUnit unit) {
        // While locked, the unit is only recorded and stays visible to queries until commit.
        if (mLocked) {
            mDisplayUnitsToRemove.put(unit.getIdentifier(), unit);
        } else {
            mDisplayUnits.remove(unit.getIdentifier());
        }
    }

    //==============================================================================================
    // Private
    //==============================================================================================

    private String getDecimalFromNumber (double sum) {
        // Groups thousands, keeps at least one integer digit and up to three decimals, using the
        // default locale's symbols: 1234.5 gives 1,234.5 and 2.0 gives 2.
        DecimalFormat formatter = new DecimalFormat("#,##0.###");
        String result = formatter.format(sum);

        return result;
    }
}

//##################################################################################################
