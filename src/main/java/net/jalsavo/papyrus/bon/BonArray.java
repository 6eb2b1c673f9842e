/*
 * An ordered, growable list of BonValue items kept in an ArrayList.
 */
package net.jalsavo.papyrus.bon;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////
public final class BonArray {

    private final ArrayList<BonValue> mValues;

    public BonArray() {
        mValues = new ArrayList<>();
    }

    public void add(BonValue value) {
        mValues.add(value);
    }

    public BonValue get(int index) {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException, as ArrayList does.
        return mValues.get(index);
    }

    public int size() {
        return mValues.size();
    }

    /**
     * The live list, not a copy.
     */
    public ArrayList<BonValue> values() {
        return mValues;
    }
}
