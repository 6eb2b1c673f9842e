/*
 * Holds the inputs for Compiler.compileBook: the source file list, the book layout, properties and
 * density. Instances come from load, which passes the path, file list and screen spec to the
 * engine.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;

public class BookCompileParams {

    public ArrayList<String> files;
    /**
     * Becomes the Book's layout in Compiler.compileBook.
     */
    public Book.Layout layout;
    public PropMap props;
    public float density;

    private BookCompileParams(ArrayList<String> files, Book.Layout layout, PropMap props, float density) {
        this.files = files;
        this.layout = layout;
        this.props = props;
        this.density = density;
    }

    public static BookCompileParams load(String path, ArrayList<String> files, ScreenSpec screenSpec) {
        return nativeLoad(path, files, screenSpec);
    }

    private static BookCompileParams nativeLoad(String path, ArrayList<String> files, ScreenSpec screenSpec) { return SbmlEngine.bookCompileParamsLoad(path, files, screenSpec); }
}
