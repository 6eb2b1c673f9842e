/*
 * Plain holder of a requested font; ObjectHelper.makeFontSpec fills it, with weight as
 * Font.WEIGHT_* or a number and style 0 or Font.STYLE_ITALIC.
 */
package net.jalsavo.papyrus.sbml;

public class FontSpec {
    public String family;
    public float size;
    public int weight;
    public int style;
    public boolean noScale;

    public FontSpec(String family, float size, int weight, int style, boolean noScale) {
        this.family = family;
        this.size = size;
        this.weight = weight;
        this.style = style;
        this.noScale = noScale;
    }
}
