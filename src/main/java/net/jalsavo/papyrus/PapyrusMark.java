/*
 * Holds one marked span of a book, given as a start location and a length, along with its source,
 * volume, preview text and the time it was marked. Sorting uses getComparator, which orders by
 * location and then by length. equals also compares the preview text and requires the exact same
 * runtime class, and hashCode mixes the same three fields. intersectsWithRange treats both spans
 * as half-open.
 */
package net.jalsavo.papyrus;

import java.util.Comparator;
import java.util.Date;

import net.jalsavo.papyrus.basekit.Range;

public class PapyrusMark {
    private String mType;
    private String mSource;
    private long mLocation;
    private long mLength;
    private long mVolume;
    private String mPreviewText;
    private Date mMarkedTime;

    public PapyrusMark(String type) {
        mType = type;
    }

    /**
     * Marks sort by start, and ties go to the shorter one. For example, (10,5) comes before
     * (10,8), which comes before (12,1). The preview text is ignored here, so a result of 0 does
     * not imply equals.
     */
    public static Comparator<PapyrusMark> getComparator() {
        return new Comparator<PapyrusMark>() {
            @Override
            public int compare(PapyrusMark o1, PapyrusMark o2) {
                long location1 = o1.getLocation();
                long location2 = o2.getLocation();
                if (location1 < location2) {
                    return -1;
                }
                else if (location1 > location2) {
                    return 1;
                }
                long length1 = o1.getLength();
                long length2 = o2.getLength();
                if (length1 < length2) {
                    return -1;
                }
                else if (length1 > length2) {
                    return 1;
                }
                return 0;
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        // The exact class check means a subclass instance never equals a plain mark, even when
        // every field matches.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        PapyrusMark otherMark = (PapyrusMark) obj;

        if (mLocation != otherMark.getLocation()) {
            return false;
        } else if (mLength != otherMark.getLength()) {
            return false;
        } else if (!mPreviewText.equals(otherMark.getPreviewText())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR-ing its high and low halves. A null preview text
        // contributes 0.
        int result = (int) (mLocation ^ (mLocation >>> 32));
        result = 31 * result + (int) (mLength ^ (mLength >>> 32));
        result = 31 * result + (mPreviewText != null ? mPreviewText.hashCode() : 0);
        return result;
    }

    public long getLength() {
        return mLength;
    }

    public long getLocation() {
        return mLocation;
    }

    public Date getMarkedTime() {
        return mMarkedTime;
    }

    public String getPreviewText() {
        return mPreviewText;
    }

    public Range getRange() {
        return new Range(mLocation, mLength);
    }

    public String getSource() {
        return mSource;
    }

    public String getType() {
        return mType;
    }

    public long getVolume() {
        return mVolume;
    }

    /**
     * Spans are [location, location+length). For example, a mark at 10 with length 5 meets a range
     * at 12 (first test), but not one starting at 15, because 15 is not below 15. A mark starting
     * inside the range (10 >= 8 and 10 < 8+3) hits the second test.
     */
    public boolean intersectsWithRange(Range otherRange) {
        if (mLocation <= otherRange.location && (mLocation + mLength) > otherRange.location)
            return true;

        if (mLocation >= otherRange.location && mLocation < (otherRange.location + otherRange.length))
            return true;

        return false;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public void setMarkedTime(Date markedTime) {
        mMarkedTime = markedTime;
    }

    public void setPreviewText(String previewText) {
        mPreviewText = previewText;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setVolume(long volume) {
        mVolume = volume;
    }
}
