/*
 * Reads an exam section's settings from a parsed Section's properties. Most getters return the raw
 * property, which may be null or empty. The time limit and total points default to 0 when absent,
 * and the length is the section's volume minus one, as for episode sections.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusExamSection {

    private Section mSection;

    public PapyrusExamSection(Section section) {
        mSection = section;
    }

    public String alertMessage() {
        return mSection.getProperty("alert-message");
    }

    public boolean containsLocation(long location) {
        if (new Range(getLocation(), getLength()).containsLocation(location))
            return true;
        return false;
    }

    public String getAudio() {
        return mSection.getProperty("audio");
    }

    public String getIdentifier() {
        return mSection.getProperty("exam");
    }

    public long getLength() {
        return (mSection.getVolume() - 1L);
    }

    /**
     * Returns 0 when there is no "limit-time" property; otherwise BKString.toTimeInterval turns
     * the text into a number.
     */
    public long getLimitTime() {
        String value = mSection.getProperty("limit-time");
        long t = 0;
        if (value != null)
            t = BKString.toTimeInterval(value);
        return t;
    }

    public long getLocation() {
        return mSection.getOffset();
    }

    public String getScoreSbml() {
        return mSection.getProperty("score-sbml");
    }

    public String getScoreTitle() {
        return mSection.getProperty("score-title");
    }

    public String getTitle() {
        return mSection.getProperty("title");
    }

    /**
     * Returns 0 when there is no "total-points" property; otherwise the text goes through
     * BKString.getIntegerValue.
     */
    public int getTotalPoints() {
        String value = mSection.getProperty("total-points");
        int n = 0;
        if (value != null)
            n = BKString.getIntegerValue(value);
        return n;
    }

}
