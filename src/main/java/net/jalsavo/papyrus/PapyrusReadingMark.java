package net.jalsavo.papyrus;

/**
 * Base of the marks a reader leaves while reading (bookmarks and highlights), as opposed to the
 * input, section and audio marks.
 */
public class PapyrusReadingMark extends PapyrusMark {

    public PapyrusReadingMark(String type) {
        super(type);
    }
}
