/*
 * Wraps a parsed Section and reads its episode properties, turning missing or empty values into
 * null. Its location and length are the section's offset and its volume minus one.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusEpisodeSection {

    private Section mImpl;

    private long   mLength;
    private String mIdentifier;
    private long   mLocation;
    private String mTitle;

    public PapyrusEpisodeSection(Section impl) {
        mImpl = impl;
    }

    /**
     * Builds a Range from the section's current offset and length on every call.
     */
    public boolean containsLocation(long location) {
        if (new Range(getLocation(), getLength()).containsLocation(location))
            return true;
        return false;
    }

    /**
     * An empty property counts the same as a missing one.
     */
    public String getIdentifier() {
        String value = mImpl.getProperty("episode");
        if (value != null && value.length() > 0)
            return value;
        return null;
    }

    public Section getImpl() {
        return mImpl;
    }

    /**
     * The section's volume minus one, e.g. a volume of 10 gives a length of 9.
     */
    public long getLength() {
        return (mImpl.getVolume() - 1L);
    }

    public long getLocation() {
        return mImpl.getOffset();
    }

    public String getTitle() {
        String value = mImpl.getProperty("episode-title");
        if (value != null && value.length() > 0)
            return value;
        return null;
    }

}
