package net.jalsavo.papyrus;

/**
 * A custom font face declared in the "fonts" list of book.bon: family, weight, style and the font
 * file name under Fonts/.
 */
public class PapyrusFontFace {
    public String family;
    public int weight;
    public int style;
    public String src;

    public PapyrusFontFace(String family, int weight, int style, String src) {
        this.family = family;
        this.weight = weight;
        this.style = style;
        this.src = src;
    }
}
