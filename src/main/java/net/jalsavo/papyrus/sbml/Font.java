package net.jalsavo.papyrus.sbml;

/**
 * Metrics of a font as the layout engine sees them. ascent() is positive above the baseline and
 * descent() negative below it, so the line height is ascent() - descent().
 */
public abstract class Font {
    public static final int WEIGHT_NORMAL = 400;
    public static final int WEIGHT_BOLD = 700;
    public static final int STYLE_ITALIC = 1;

    public Font() {
    }

    public abstract float ascent();
    public abstract float descent();
    public abstract float measureText(String text);

    public float lineHeight() {
        return ascent() - descent();
    }
}
