/*
 * Records an amount of points against an identifier. The identifier is fixed at construction,
 * while the amount starts at zero and can be set later.
 */
package net.jalsavo.papyrus.store;

public class PointsUsage {
    private String mIdentifier;
    private long mAmount;

    //=============================================================================================
    // ■ Initializer(s)
    //=============================================================================================

    public PointsUsage(String identifier) {
        this.mIdentifier = identifier;
    }

    //=============================================================================================
    // ■ Accessor(s)
    //=============================================================================================

    public long getAmount() {
        return mAmount;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    //=============================================================================================
    // ■ Modifier(s).
    //=============================================================================================

    public void setAmount(long amount) {
        // No range check is made, so any long value is stored exactly as given.
        this.mAmount = amount;
    }

}
