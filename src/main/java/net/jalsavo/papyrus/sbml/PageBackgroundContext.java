/*
 * Holds a page's background: a color plus an image name and method.
 */
package net.jalsavo.papyrus.sbml;

public class PageBackgroundContext {
    public int color;
    public String imageName;
    public String imageMethod;

    public PageBackgroundContext() {
    }
}
