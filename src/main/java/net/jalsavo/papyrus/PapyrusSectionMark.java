/*
 * A mark of a given type that also carries an identifier string, which is null until it is set.
 */
package net.jalsavo.papyrus;

public class PapyrusSectionMark extends PapyrusMark {

    private String mIdentifier;

    public String getIdentifier() {
        return mIdentifier;
    }
    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }


    public PapyrusSectionMark(String type) {
        super(type);
    }
}
