package net.jalsavo.papyrus;

/**
 * Reading mark of type "bookmark" set on a page location.
 */
public class PapyrusBookmark extends PapyrusReadingMark {

    public PapyrusBookmark() {
        super(getMarkType());
    }

    public static String getMarkType() {
        return "bookmark";
    }
}
