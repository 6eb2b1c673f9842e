/*
 * Gives read access to a section's properties, either as raw strings or parsed into a parameter
 * map.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusTopSection {
    private Section mSection;

//----------------------------------------------------------------
    public PapyrusTopSection(Section section) {
        mSection = section;
    }

//----------------------------------------------------------------
    public HashMap<String,Object> paramsForProperty(String parameter) {
        String paramsValue = mSection.getProperty(parameter);
        HashMap<String,Object> params;

        // A missing property yields an empty map rather than null, so callers can look up keys
        // without checking the map first.
        if (paramsValue != null) {
            params = BKString.toParams(paramsValue);
        } else {
            params = new HashMap<String,Object>();
        }

        return params;
    }

    public String valueForProperty(String parameter) {
        return mSection.getProperty(parameter);
    }
}
