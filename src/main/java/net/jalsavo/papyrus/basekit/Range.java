/*
 * Describes a span of long values by its start and length, with value equality so spans can be
 * compared and used as hash keys.
 */
package net.jalsavo.papyrus.basekit;

public class Range {

    //------------------------------------------------------------------------------------------------------------------
    // Range interface
    //------------------------------------------------------------------------------------------------------------------

    public long location;
    public long length;

    //------------------------------------------------------------------------------------------------------------------
    // Range class
    //------------------------------------------------------------------------------------------------------------------

    public Range() {
    }

    public Range(long location, long length) {
        super();
        //
        this.location = location;
        this.length = length;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    public long getMax() {
        // A location of 10 and a length of 5 give 15.
        return location + length;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    public boolean containsLocation(long location) {
        // Both ends count: for location 10 and length 5, values 10 through 15 return true and 9 or
        // 16 return false, so the max itself is contained.
        if (location < this.location) {
            return false;
        }
        if (location <= this.location + this.length) {
            return true;
        }
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Object
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Range) {
            Range range = (Range) o;
            return this.location == range.location && this.length == range.length;
        }
        // Here o is not this, so the identity check in Object.equals gives false for every
        // non-Range, including null.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Folds each long's high 32 bits into its low 32 and mixes the two with 31, so equal
        // ranges, which equals compares field by field, get equal hashes.
        return 31 * (int) (location ^ (location >>> 32)) + (int) (length ^ (length >>> 32));
    }
}
