package net.jalsavo.papyrus;

/**
 * Section mark of type "clip": a section of the book the reader clipped, by its identifier.
 */
public class PapyrusClipMark extends PapyrusSectionMark {

    public PapyrusClipMark() {
        super(getMarkType());
    }

    public static String getMarkType() {
        return "clip";
    }
}
