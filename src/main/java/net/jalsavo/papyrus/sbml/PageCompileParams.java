package net.jalsavo.papyrus.sbml;

/**
 * Input of Compiler.compilePage: the SBML files of one page, the screen they are laid out for and
 * the properties the caller adds (props starts empty).
 */
public class PageCompileParams {
    public String[] files;
    public ScreenSpec screen;
    public PropMap props;

    public PageCompileParams(String[] files, ScreenSpec screen) {
        this.files = files;
        this.screen = screen;
        this.props = new PropMap();
    }
}
