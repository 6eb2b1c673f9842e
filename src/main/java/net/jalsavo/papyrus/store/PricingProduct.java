/*
 * Pairs a StoreProduct with one store and an optional ordered list of StorePoints, and answers
 * price questions for that pair. The price and raw-price lookups return early for free products.
 * Otherwise they delegate to the product, passing the store name and a points entry. The current
 * entry is picked by a cursor that setPointsList resets to zero and useNextPoints advances, while
 * the default entry is always the last element of the list.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;

public class PricingProduct {
    private StoreProduct mProduct;
    private String mStore;
    private HashMap<String,Object> mAdditional;

    /**
     * Ordered candidate points; stays null until setPointsList is called, and then every points
     * lookup yields null.
     */
    protected ArrayList<StorePoints> mPointsList;
    /**
     * Cursor into mPointsList used by getPoints, getPrice, getRawPrice and promptsPurchase.
     */
    protected int mPointsIndex;

    public PricingProduct(StoreProduct product, String store) {
        mProduct = product;
        mStore = store;
    }

    public boolean canPurchase() {
        return mProduct.canPurchaseInStore(mStore);
    }

    public StorePoints getDefaultPoints() {
        // The default is the last element, not the current one: with three entries it returns
        // index 2 whatever mPointsIndex is, and an empty or unset list gives null.
        if (mPointsList != null && mPointsList.size() > 0) {
            return mPointsList.get(mPointsList.size() - 1);
        }
        return null;
    }

    public String getDefaultPrice() {
        if (mProduct.isFreeOfCharge()) {
            // Free products skip the store and points entirely and return the localized label,
            // with the literal as the fallback text.
            return BKResources.getLocalizedString(R.string.label_free_of_charge, "무료");
        }
        return mProduct.getPriceForStore(mStore, getDefaultPoints());
    }

    public float getDefaultRawPrice() {
        if (mProduct.isFreeOfCharge()) {
            return 0;
        }
        return mProduct.getRawPriceForStore(mStore, getDefaultPoints());
    }

    public StorePoints getPoints() {
        // Returns null once the cursor is past the end, for example size 2 with index 2, so
        // pricing then runs with null points.
        if (mPointsList != null && mPointsList.size() > mPointsIndex) {
            return mPointsList.get(mPointsIndex);
        }
        return null;
    }

    public String getPrice() {
        if (mProduct.isFreeOfCharge()) {
            return BKResources.getLocalizedString(R.string.label_free_of_charge, "무료");
        }
        return mProduct.getPriceForStore(mStore, getPoints());
    }

    public StoreProduct getProduct() {
        return mProduct;
    }

    public float getRawPrice() {
        if (mProduct.isFreeOfCharge()) {
            return 0;
        }
        return mProduct.getRawPriceForStore(mStore, getPoints());
    }

    public String getStore() {
        return mStore;
    }

    public boolean hasNextPoints() {
        // True only if an entry follows the current one: with size 3 it is true at index 0 and 1
        // and false at 2.
        return (mPointsList != null && mPointsList.size() > mPointsIndex + 1);
    }

    public boolean promptsPurchase() {
        if (!mProduct.promptsPurchase()) {
            return false;
        }
        // The product must allow prompting first; with no current points entry it prompts,
        // otherwise the entry decides.
        return (getPoints() == null || getPoints().promptsPurchase());
    }

    public void setAdditional(HashMap<String,Object> additional) {
        mAdditional = additional;
    }

    public void setPointsList(ArrayList<StorePoints> pointsList) {
        mPointsList = pointsList;
        // Resetting the cursor makes each new list start from its first entry.
        mPointsIndex = 0;
    }

    public void useNextPoints() {
        // Check hasNextPoints first, because advancing past the end makes getPoints return null.
        mPointsIndex += 1;
    }
}
