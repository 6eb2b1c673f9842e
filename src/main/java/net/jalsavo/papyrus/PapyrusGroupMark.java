/*
 * An input mark of type "group" that holds a group name, which stays null until setGroup is
 * called.
 */
package net.jalsavo.papyrus;

public class PapyrusGroupMark extends PapyrusInputMark
{
    private String mGroup;

    public PapyrusGroupMark() {
        super(getMarkType());
    }

    public static String getMarkType()
    {
        return "group";
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        mGroup = group;
    }
}
