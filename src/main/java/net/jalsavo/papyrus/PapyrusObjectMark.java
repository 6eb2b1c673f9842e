/*
 * An input mark of type "object" that also carries an identifier, which stays unset until
 * setIdentifier is called.
 */
package net.jalsavo.papyrus;

public class PapyrusObjectMark extends PapyrusInputMark
{
    private String mIdentifier;
    public static String getMarkType() { return "object"; }

    public PapyrusObjectMark()
    {
        super(getMarkType());
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }
}
