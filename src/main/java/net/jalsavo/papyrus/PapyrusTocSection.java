/*
 * Wraps a parsed section and exposes its table-of-contents data: the "toc" property serves as both
 * identifier and value, the section offset as its location, and the entry is hidden when "display"
 * is "none".
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.Section;

public class PapyrusTocSection {
    //----------------------------------------------------------------
    private Section mSection;

    //----------------------------------------------------------------
    public PapyrusTocSection(Section section) {
        mSection = section;
    }

    //----------------------------------------------------------------
    public String getIdentifier() {
        // An empty "toc" value is reported as null, so callers need only a single null check.
        String value = mSection.getProperty("toc");
        if (value != null && value.length() > 0) {
            return value;
        } else {
            return null;
        }
    }
    public long getLocation() {
        return mSection.getOffset();
    }
    public String getValue() {
        String value;
        value = mSection.getProperty("toc");
        if (value != null && value.length() > 0) {
            return value;
        } else {
            return null;
        }
    }
    public boolean isHidden() {
        String value;
        value = mSection.getProperty("display");
        // Any other display value, or none at all, leaves the entry visible.
        if (value != null && value.equals("none")) {
            return true;
        } else {
            return false;
        }
    }
}
