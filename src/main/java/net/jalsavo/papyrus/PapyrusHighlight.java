/*
 * A reading mark of type "highlight" with a color index into a fixed palette and optional note
 * text. Equality adds the color index and note text to the base comparison.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;

public class PapyrusHighlight extends PapyrusReadingMark
{
    private int mColorIndex;
    private String mNoteText;

    private static int[] sColors;

    public PapyrusHighlight() {
        super(getMarkType());
    }

    /**
     * Builds the six-color palette once and returns the same array on every call, so writing to it
     * affects every highlight. The first five colors are semi-transparent at alpha 204 and the
     * last is opaque.
     */
    public static int[] getAvailableColors()
    {
        if (sColors == null) {
            sColors = new int[] {
                    Color.argb(204, 255, 219, 76),
                    Color.argb(204, 190, 221, 91),
                    Color.argb(204, 168, 203, 241),
                    Color.argb(204, 236, 171, 202),
                    Color.argb(204, 197, 164, 212),
                    Color.argb(255, 255, 0, 0)
            };
        }
        return sColors;
    }

    public static String getMarkType()
    {
        return "highlight";
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        PapyrusHighlight other = (PapyrusHighlight)o;
        if (mColorIndex != other.getColorIndex()) {
            return false;
        }
        // getNoteText turns null into "", so a null note equals an empty one.
        if (!getNoteText().equals(other.getNoteText())) {
            return false;
        }
        return true;
    }

    /**
     * The index starts at 0, so a new highlight uses the first palette color.
     */
    public int getColor() {
        return getAvailableColors()[mColorIndex];
    }

    public int getColorIndex() {
        return mColorIndex;
    }

    public String getNoteText() {
        return mNoteText != null ? mNoteText : "";
    }

    public void setColorIndex(int colorIndex) {
        // Indexes at or past the palette length are ignored and the current color is kept, so 6 is
        // rejected and 5 is accepted.
        if (mColorIndex != colorIndex && colorIndex < getAvailableColors().length) {
            mColorIndex = colorIndex;
        }
    }

    public void setNoteText(String noteText) {
        mNoteText = noteText;
    }
}
