package net.jalsavo.papyrus.sbml;

/**
 * Rect of a run of text on a page: the text starts at location and spans length characters.
 */
public class TextRect extends Rect {
    public boolean isVertical;
    public long location;
    public long length;

    public TextRect(float x, float y, float width, float height, long location, long length, boolean isVertical) {
        super(x, y, width, height);
        this.location = location;
        this.length = length;
        this.isVertical = isVertical;
    }
}
