/*
 * Describes one sprite motion by type string, delay, duration, reversibility and repeat count;
 * only the type can be read, and canReverse and canRepeat always return false.
 */
package net.jalsavo.papyrus.basekit;

public class BKSpriteViewMotion {

    // ==============================
    // Private Members
    // ==============================

    private String mType;
    private float mDelay;
    private float mDuration;
    private boolean mReversible;
    private int mRepeatCount;

    // ==============================
    // Public Methods
    // ==============================

    public String getType() { return mType; }

    public boolean canReverse() {
        return false;
    }

    public boolean canRepeat() {
        return false;
    }

}
