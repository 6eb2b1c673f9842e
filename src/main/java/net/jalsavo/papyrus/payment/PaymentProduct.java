package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreProduct;

public class PaymentProduct {
    private static PaymentProduct sInvalidProduct;

    /**
     * Lazily creates one shared instance with identifier "__INVALID__". Later calls return that
     * same object.
     */
    public static PaymentProduct getInvalidProduct() {
        if (sInvalidProduct == null) {
            sInvalidProduct = new PaymentProduct("__INVALID__");
        }
        return sInvalidProduct;
    }

    /**
     * getTitle, getType, promptsPurchase, isFreeOfCharge and consumable all read through the
     * owner. setOwner must be called before them, or they throw NullPointerException.
     */
    private StoreProduct    mOwner;
    private String          mIdentifier;

    public String getIdentifier() {
        return mIdentifier;
    }

    public PaymentProduct(String identifier) {
        mIdentifier = identifier;
    }

    public void setOwner(StoreProduct owner) {
        mOwner = owner;
    }

    public StoreProduct getOwner() {
        return mOwner;
    }

    public String getTitle() {
        return mOwner.getTitle();
    }

    public String getDescription() {
        return null;
    }

    public String getType() {
        return mOwner.getType();
    }

    /**
     * The base class has no price: null here and 0 in getRawPriceForPoints. Store products
     * override these.
     */
    public String getPriceForPoints(String points) {
        return null;
    }

    public float getRawPriceForPoints(String points) {
        return 0;
    }

    public boolean promptsPurchase() {
        return mOwner.promptsPurchase();
    }

    public boolean isFreeOfCharge() {
        return mOwner.isFreeOfCharge();
    }

    public boolean consumable() {
        return mOwner.consumable();
    }
}
