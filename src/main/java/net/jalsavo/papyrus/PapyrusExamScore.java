/*
 * Mutable record of one exam result, keyed by identifier: where it sits (location and length),
 * whether it was scored, and its points and score. Until the setters run, the numbers are 0 and it
 * is unscored, so containsLocation sees a zero-length range.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.Range;

public class PapyrusExamScore {

    private String  mIdentifier;
    private long    mLength;
    private long    mLocation;
    private boolean mScored;
    private int     mTotalPoints;
    private int     mTotalScore;

    public PapyrusExamScore(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * Uses whatever location and length were last set.
     */
    public boolean containsLocation(long location) {
        if (new Range(mLocation, mLength).containsLocation(location))
            return true;
        return false;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public long getLength() {
        return mLength;
    }

    public long getLocation() {
        return mLocation;
    }

    public int getTotalPoints() {
        return mTotalPoints;
    }

    public int getTotalScore() {
        return mTotalScore;
    }

    public boolean isScored() {
        return mScored;
    }

    public void setLength(long value) {
        mLength = value;
    }

    public void setLocation(long value) {
        mLocation = value;
    }

    public void setScored(boolean value) {
        mScored = value;
    }

    public void setTotalPoints(int value) {
        mTotalPoints = value;
    }

    public void setTotalScore(int value) {
        mTotalScore = value;
    }

}
