/*
 * Plain holder describing the screen a page is laid out for, as PageCompileParams carries it.
 */
package net.jalsavo.papyrus.sbml;

public class ScreenSpec {
    public float width;
    public float height;
    public float scale;
    public float dpFactor;
    public float statusBarHeight;
    public float edgeBottom;
    public int density;

    public ScreenSpec() {
    }
}
