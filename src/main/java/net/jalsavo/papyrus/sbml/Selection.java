package net.jalsavo.papyrus.sbml;

/**
 * A range of text to draw highlighted: a highlightColor or textColor of 0 leaves that part as is.
 */
public class Selection {
    public long offset;
    public long length;
    public int highlightColor;
    public int textColor;

    public Selection() {
    }
}
